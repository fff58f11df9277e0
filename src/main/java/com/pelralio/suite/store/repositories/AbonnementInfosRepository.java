/*
 * Spring Data JPA repository for AbonnementInfos keyed by Integer, offering only the inherited
 * CRUD and paging methods.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AbonnementInfos;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AbonnementInfosRepository extends JpaRepository<AbonnementInfos, Integer> {
}
