package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AnnouncementSeen;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Records of which users have seen which announcement; counts and lookups are per announcement,
 * and no soft-delete filter applies.
 */
@Repository
public interface AnnouncementSeenRepository extends JpaRepository<AnnouncementSeen, String> {

    /** Nombre de vues enregistrées pour une annonce */
    long countByAnnouncementId(String announcementId);

    /** Vérifie si un utilisateur a déjà marqué une annonce comme vue */
    Optional<AnnouncementSeen> findByAnnouncementIdAndUserId(String announcementId, String userId);
}
