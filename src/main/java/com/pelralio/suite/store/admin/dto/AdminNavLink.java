package com.pelralio.suite.store.admin.dto;

/**
 * Lien du menu latéral admin (libellé + href).
 */
public record AdminNavLink(String label, String href) {
}
