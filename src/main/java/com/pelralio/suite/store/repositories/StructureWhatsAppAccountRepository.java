package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.StructureWhatsAppAccount;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Links between a structure and a WhatsApp phone account. Deleted links are kept as soft-deleted
 * rows.
 */
@Repository
public interface StructureWhatsAppAccountRepository
        extends JpaRepository<StructureWhatsAppAccount, String> {

    /**
     * Retrouve le lien actif (non supprimé) d'une structure
     */
    Optional<StructureWhatsAppAccount> findByStructureIdAndDeleteAtIsNull(String structureId);

    /**
     * Retrouve le lien actif pour un phone_account donné
     */
    Optional<StructureWhatsAppAccount> findByPhoneAccountIdAndDeleteAtIsNull(String phoneAccountId);
}
