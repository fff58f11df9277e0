/*
 * A labelled diagnostic value together with its mono display flag.
 */
package com.pelralio.suite.store.admin.dto;

public record DiagnosticLedgerCell(String label, String value, boolean mono) {}
