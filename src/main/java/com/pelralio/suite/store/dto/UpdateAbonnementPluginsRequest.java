/*
 * An immutable record that carries a list of app key strings.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

public record UpdateAbonnementPluginsRequest(
    List<String> appKeys
) {}
