/*
 * Spring Data JPA repository for the link rows between subscriptions and promo codes, keyed by
 * String. One native query returns the promo code strings attached to a subscription id through
 * the link table, while the derived finders return link rows by either side.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface AbonnementPromoCodeRepository extends JpaRepository<RegistrationPromocodeAbonnement, String> {

    /**
     * Joins code, link table and abonnement; an id with no link yields an empty list.
     */
    @Query(value = "SELECT c.code_promo FROM registration_promo_code c " +
            "JOIN registration_promo_code_abonnement r ON c.id = r.id_promo_code " +
            "JOIN abonnement a ON a.id = r.id_abonnement " +
            "WHERE a.id = :abonnementId",
            nativeQuery = true)
    List<String> findAllPromoCodesWithAbonnements(@Param("abonnementId") String abonnementId);

    List<RegistrationPromocodeAbonnement> findByIdAbonnement(String idAbonnement);

    List<RegistrationPromocodeAbonnement> findByIdPromoCode(String idPromoCode);
}
