/*
 * Spring Data JPA repository for DocumentLiee entities with String ids, relying only on the
 * inherited CRUD and paging methods.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.DocumentLiee;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentLieeRepository extends JpaRepository<DocumentLiee, String> {
}
