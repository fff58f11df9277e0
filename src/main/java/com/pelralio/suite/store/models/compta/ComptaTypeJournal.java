/*
 * Enumerates the accounting journal types, each with a display label and a two-letter default
 * code, and converts between constants and the constant name used by the API. fromString, and
 * through it matches, compare only against the constant name, never the label or default code.
 */
package com.pelralio.suite.store.models.compta;

public enum ComptaTypeJournal {
  ACHAT("Journal des achats", "AC"),
  VENTE("Journal des ventes", "VE"),
  TRESORERIE("Journal de trésorerie", "TR"),
  GENERAL("Journal général", "GE"),
  SITUATION("Journal de situation (clôture)", "SI"),
  OD("Opérations diverses", "OD"),
  SALAIRE("Journal de paie", "SA"),
  STOCK("Journal des stocks", "ST"),
  HAO("Journal des opérations hors activités ordinaires", "HA");

  private final String label;
  private final String codeDefaut;

  ComptaTypeJournal(String label, String codeDefaut) {
    this.label = label;
    this.codeDefaut = codeDefaut;
  }

  public String getLabel() {
    return label;
  }

  public String getCodeDefaut() {
    return codeDefaut;
  }

  /** Conversion depuis le payload API (nom de la constante, sans tenir compte de la casse). */
  public static ComptaTypeJournal fromString(String value) {
    if (value == null || value.isBlank()) return null;
    // Trimming and upper-casing make " vente " and "Vente" both resolve to VENTE, while the code
    // "VE" does not match.
    var upper = value.trim().toUpperCase();
    for (var t : values()) {
      if (t.name().equals(upper)) return t;
    }
    // Unknown names yield null instead of throwing, so matches returns false for them.
    return null;
  }

  /** Valeur envoyée au client API. */
  public String getApiValue() {
    return name();
  }

  public boolean isAchat() {
    return this == ACHAT;
  }

  public boolean isVente() {
    return this == VENTE;
  }

  public boolean isTresorerie() {
    return this == TRESORERIE;
  }

  /**
   * GENERAL, OD and SITUATION are grouped together here, and the other six types are not.
   */
  public boolean isOrdre() {
    return this == GENERAL || this == OD || this == SITUATION;
  }

  public boolean matches(String value) {
    return this == fromString(value);
  }
}
