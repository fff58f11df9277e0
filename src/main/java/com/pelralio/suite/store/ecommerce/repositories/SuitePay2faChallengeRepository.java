/*
 * Stores SuitePay 2FA challenge rows keyed by a String id, which the 2FA service sets to the
 * structure id.
 */
package com.pelralio.suite.store.ecommerce.repositories;

import com.pelralio.suite.store.ecommerce.models.SuitePay2faChallenge;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SuitePay2faChallengeRepository extends JpaRepository<SuitePay2faChallenge, String> {}
