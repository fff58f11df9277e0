/*
 * Spring Data JPA repository for AdminAccount, keyed by String. Accounts whose localPartnerId is
 * null or blank after trimming are returned by findConsoleAdmins, as a list or a page, while
 * findFirstByLocalPartnerId fetches one account tied to a partner.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AdminAccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AdminAccountRepository extends JpaRepository<AdminAccount, String> {

    /**
     * Username lookup ignores case.
     */
    Optional<AdminAccount> findByUsernameIgnoreCase(String username);

    Optional<AdminAccount> findFirstByLocalPartnerId(String localPartnerId);

    @Query("""
            SELECT a FROM AdminAccount a
            WHERE a.localPartnerId IS NULL OR TRIM(a.localPartnerId) = ''
            """)
    List<AdminAccount> findConsoleAdmins();

    @Query("""
            SELECT a FROM AdminAccount a
            WHERE a.localPartnerId IS NULL OR TRIM(a.localPartnerId) = ''
            """)
    Page<AdminAccount> findConsoleAdmins(Pageable pageable);

    /**
     * Counts every account, partner-bound ones included.
     */
    @Override
    long count();
}
