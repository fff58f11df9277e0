package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;

/**
 * Normalisation prix de vente / marge pour les prestations directes.
 *
 * <ul>
 *   <li>{@code costumPrix} = prix de vente client TTC.</li>
 *   <li>{@code prix} = prix saisi conservé avec une marge calculée sur le prix de vente HT,
 *       ou à défaut le prix HT déduit du TTC avec une marge nulle.</li>
 * </ul>
 */
public final class ServiceDirectPricing {

    private ServiceDirectPricing() {}

    /** Harmonise prix TTC, prix et marge d'un équipement selon le taux de TVA donné. */
    public static void apply(Equipement equipement, double tvaPercent) {
        if (equipement == null) {
            return;
        }
        // The selling price incl. VAT (TTC) is the stored costumPrix, or else prix, or else 0.
        double saleTtc = equipement.getCostumPrix() != null
                ? equipement.getCostumPrix().doubleValue()
                : equipement.getPrix() != null ? equipement.getPrix().doubleValue() : 0d;
        equipement.setCostumPrix(saleTtc);

        // Saisie historique : prix absent, ou prix égal au TTC avec une marge nulle.
        Double prixSaisi = equipement.getPrix();
        Double margeSaisie = equipement.getMargeProduit();
        // Legacy entry means prix is missing, or prix equals the TTC price within 0.0001 and the
        // margin is null or zero. Such an entry is treated as if prix held TTC.
        boolean legacy = prixSaisi == null
                || (Math.abs(prixSaisi - saleTtc) < 0.0001
                && (margeSaisie == null || Math.abs(margeSaisie) < 0.0001));

        double divisor = 1d + (tvaPercent / 100d);
        // A negative entered prix goes the legacy route and is replaced by the HT price.
        if (!legacy && prixSaisi >= 0d) {
            equipement.setPrix(prixSaisi);
            if (prixSaisi > 0d) {
                double saleHt = divisor > 0d ? saleTtc / divisor : saleTtc;
                // The margin is taken on the price excl. VAT (HT). Example: TTC 120 at 20% gives
                // HT 100; prix 80 gives (100-80)/80 = 25%.
                equipement.setMargeProduit(((saleHt - prixSaisi) / prixSaisi) * 100d);
            } else {
                equipement.setMargeProduit(0d);
            }
            return;
        }

        // Example: TTC 118 at 18% VAT gives prix 100 with margin 0. A divisor of zero or less (VAT
        // at -100% or lower) leaves TTC unchanged.
        double prixHt = divisor > 0d ? saleTtc / divisor : saleTtc;
        equipement.setPrix(prixHt);
        equipement.setMargeProduit(0d);
    }
}
