package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.CrmClientFormAnswer;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Valeurs des champs d'une reponse. Au plus une valeur par couple (reponse, champ).
 */
public interface CrmClientFormAnswerRepository extends JpaRepository<CrmClientFormAnswer, String> {

    /**
     * Every stored value of one response, in no guaranteed order.
     */
    List<CrmClientFormAnswer> findByResponseId(String responseId);

    /**
     * Relies on the one-value-per-field rule. A duplicate pair would make this lookup fail.
     */
    Optional<CrmClientFormAnswer> findByResponseIdAndFieldId(String responseId, String fieldId);

    /** Supprime toutes les valeurs d'une reponse. */
    void deleteByResponseId(String responseId);
}
