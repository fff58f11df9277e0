package com.pelralio.suite.store.admin.dto;

/**
 * Lien d’onglet dans la barre de navigation interne admin.
 */
public record AdminTabLink(String id, String label, String href) {
}
