/*
 * Spring Data repository giving plain CRUD access to ComptaBalance entities keyed by String id.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaBalance;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaBalanceRepository extends JpaRepository<ComptaBalance, String> {
}
