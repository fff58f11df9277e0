/*
 * Gives plain create, read, update and delete access to general ledger rows keyed by a string id.
 */
package com.pelralio.suite.store.repositories.compta;

import com.pelralio.suite.store.models.compta.ComptaGrandLivre;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ComptaGrandLivreRepository extends JpaRepository<ComptaGrandLivre, String> {
}
