/*
 * Spring Data repository giving CRUD access to WhatsAppEmbeddedSignupSession entities by String
 * id, with no custom queries.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.WhatsAppEmbeddedSignupSession;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface WhatsAppEmbeddedSignupSessionRepository extends JpaRepository<WhatsAppEmbeddedSignupSession, String> {
}
