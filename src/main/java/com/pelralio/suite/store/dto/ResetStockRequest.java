package com.pelralio.suite.store.dto;

import java.util.List;

/**
 * Requête de réinitialisation du stock des équipements indiqués.
 * @param equipementIds identifiants des équipements concernés
 */
public record ResetStockRequest(List<String> equipementIds) {
}
