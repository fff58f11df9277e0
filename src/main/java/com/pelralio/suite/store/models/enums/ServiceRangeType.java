/*
 * Labour billing units, each with a name string, a unit label and its length in hours.
 */
package com.pelralio.suite.store.models.enums;

public enum ServiceRangeType {
    /**
     * nombreHeure converts a unit to hours: a day is 24, a week is 24*7 = 168, a month is 24*30 =
     * 720, and the global unit carries 0.
     */
    MAIN_OEUVRE_GLOBALE("MAIN_OEUVRE_GLOBALE","unité",0),
    MAIN_OEUVRE_PAR_HEURE("MAIN_OEUVRE_PAR_HEURE","heure",1),
    MAIN_OEUVRE_PAR_JOUR("MAIN_OEUVRE_PAR_JOUR","jour",24),
    MAIN_OEUVRE_PAR_SEMAINE("MAIN_OEUVRE_PAR_SEMAINE","semain",24*7),
    MAIN_OEUVRE_PAR_MOIS("MAIN_OEUVRE_PAR_MOIS","mois",24*30);

    /**
     * For every constant this field holds the same text as name(), and getName returns it.
     */
    private final String name;
    private final String unite;

    public String getName() {
        return name;
    }

    public String getUnite() {
        return unite;
    }

    public int getNombreHeure() {
        return nombreHeure;
    }

    private final int nombreHeure;

    ServiceRangeType(String name, String unite, int nombreHeure) {
        this.name=name;
        this.nombreHeure=nombreHeure;
        this.unite=unite;
    }
}
