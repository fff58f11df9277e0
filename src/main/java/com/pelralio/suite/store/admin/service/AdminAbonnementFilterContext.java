/*
 * Carries a finished SQL WHERE fragment together with its positional arguments, in placeholder
 * order.
 */
package com.pelralio.suite.store.admin.service;

import java.util.List;

record AdminAbonnementFilterContext(String whereSql, List<Object> args) {
}
