/*
 * Spring Data JPA repository for AdditionEquipements rows, keyed by String, read and removed by
 * their addition id.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AdditionEquipements;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdditionEquipementRepository extends JpaRepository<AdditionEquipements, String> {
    List<AdditionEquipements> findAllByAdditionId(String additionId);
    /**
     * Derived delete of every row of the addition; it must run inside a transaction.
     */
    void deleteByAdditionId(String additionId);
}
