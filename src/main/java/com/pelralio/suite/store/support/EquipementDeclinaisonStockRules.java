/*
 * Holds the pure checks and helpers the stock code applies to product variants. The parent stock
 * must equal the sum of its variants within TOLERANCE, and the methods test whether a movement, a
 * deletion or an opening split keeps that balance. It also builds composite stock keys from an
 * equipment id and a variant id joined by the U+001F control character, splits them back, and
 * computes per-key stock differences. The message constants let callers raise the imbalance error
 * and later recognise it.
 */
package com.pelralio.suite.store.support;

import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Règles pures du stock des déclinaisons produit.
 */
public final class EquipementDeclinaisonStockRules {

    /**
     * Absolute margin used by the floating-point comparisons in this class, so rounding noise such
     * as 0.1 + 0.2 - 0.3 does not count as a difference.
     */
    public static final double TOLERANCE = 1e-9d;

    public static final String MESSAGE_ECART_INVARIANT =
            "La somme des d\u00e9clinaisons n'est pas \u00e9gale au stock du produit.";

    public static final String MESSAGE_OPERATION_ECART =
            "Cette op\u00e9ration d\u00e9salignerait le stock des d\u00e9clinaisons. Aucune quantit\u00e9 n'a \u00e9t\u00e9 modifi\u00e9e.";

    public static final String MESSAGE_APPRO_DECLINAISON =
            "L'approvisionnement doit r\u00e9partir la quantit\u00e9 sur les d\u00e9clinaisons. Aucune quantit\u00e9 n'a \u00e9t\u00e9 modifi\u00e9e.";

    private EquipementDeclinaisonStockRules() {
    }

    /**
     * True only if the gap grows by more than TOLERANCE; a gap that stays equal or shrinks is
     * accepted.
     */
    public static boolean ecartAugmente(double avant, double apres) {
        return apres > avant + TOLERANCE;
    }

    public static boolean mouvementNonEtiqueteDesaligne(boolean nonEtiquete, double deltaSigne) {
        return nonEtiquete && Math.abs(deltaSigne) > TOLERANCE;
    }

    /**
     * Walks the whole cause chain and matches on message text, so the imbalance raised by
     * assertInvariant is still recognised when it is wrapped in another exception.
     */
    public static boolean estEcartInvariant(Throwable erreur) {
        for (Throwable courant = erreur; courant != null; courant = courant.getCause()) {
            String message = courant.getMessage();
            if (message != null && message.contains(MESSAGE_ECART_INVARIANT)) {
                return true;
            }
        }
        return false;
    }

    /** Variation signée du stock parent selon le sens métier du mouvement. */
    public static double signed(MouvementStockType type, double quantite) {
        // REBON counts as an addition. Any other type, including null, yields 0 and so leaves the
        // parent stock unchanged.
        if (type == MouvementStockType.AJOUT || type == MouvementStockType.REBON) {
            return quantite;
        }
        if (type == MouvementStockType.RETRAIT) {
            return -quantite;
        }
        return 0d;
    }

    /**
     * Quantité d'ouverture pour atteindre {@code quantiteVoulue} une fois ajoutés
     * les mouvements déjà liés aux déclinaisons.
     */
    public static double ouverturePourQuantiteVoulue(double quantiteVoulue, double mouvementsEtiquetes) {
        // Example: a target of 10 with 4 already tagged to variants gives an opening of 6. The
        // result can be negative.
        return quantiteVoulue - mouvementsEtiquetes;
    }

    /**
     * Vérifie que la ventilation choisie couvre exactement la part non étiquetée du stock.
     */
    public static void assertVentilation(double sommeOuvertures, double sommeNonEtiquetee) {
        // Same test as ouverturesExpliquentNonEtiquete, but it fails with an exception instead of
        // returning false.
        if (Math.abs(sommeOuvertures - sommeNonEtiquetee) > TOLERANCE) {
            throw new IllegalStateException("La somme des quantit\u00e9s de d\u00e9clinaisons ne correspond pas au stock d\u00e9j\u00e0 enregistr\u00e9. Aucune quantit\u00e9 n'a \u00e9t\u00e9 modifi\u00e9e.");
        }
    }

    public static void assertInvariant(double stockParent, double sommeDeclinaisons) {
        if (Math.abs(stockParent - sommeDeclinaisons) > TOLERANCE) {
            throw new IllegalStateException(MESSAGE_ECART_INVARIANT);
        }
    }

    /**
     * Indique si un mouvement peut être enregistré sans déclinaison alors que des déclinaisons
     * existent : seul {@link MouvementStockRaisonType#creationProduit} l'est.
     */
    public static boolean mouvementSansDeclinaisonAutorise(
            boolean declinaisonsActives,
            String declinaisonId,
            MouvementStockRaisonType raison) {
        if (!declinaisonsActives) {
            return true;
        }
        // Any non-blank variant id is accepted; only untagged movements fall through to the reason
        // check.
        if (declinaisonId != null && !declinaisonId.isBlank()) {
            return true;
        }
        return raison == MouvementStockRaisonType.creationProduit;
    }

    /** Suppression d'un mouvement : refusée pour un mouvement non étiqueté si des déclinaisons existent. */
    public static boolean suppressionMouvementNonEtiqueteAutorisee(
            boolean declinaisonsActives,
            String declinaisonId) {
        if (!declinaisonsActives) {
            return true;
        }
        return declinaisonId != null && !declinaisonId.isBlank();
    }

    /** Suppression d'une déclinaison : impossible tant que sa quantité courante n'est pas soldée. */
    public static boolean suppressionDeclinaisonAutorisee(double sommeEtiquetee) {
        // A sum of zero within TOLERANCE allows deletion; a negative tagged sum blocks it just as
        // a positive one does.
        return Math.abs(sommeEtiquetee) <= TOLERANCE;
    }

    public record DestockageLigne(String declinaisonId, double quantite) {
    }

    /**
     * Sélectionne les lignes de déstockage ayant une déclinaison et une quantité non nulle
     * (strictement positive si {@code seulementPositives}).
     */
    public static List<DestockageLigne> mouvementsDestockage(
            List<DestockageLigne> declinaisons,
            boolean seulementPositives) {
        List<DestockageLigne> lignes = new ArrayList<>();
        if (declinaisons == null) {
            return lignes;
        }
        for (DestockageLigne ligne : declinaisons) {
            // Null lines and lines with a null or blank variant id are dropped silently. With
            // seulementPositives false, a negative quantity such as -2 is kept, but 0.0000000001
            // is not.
            if (ligne == null || ligne.declinaisonId() == null || ligne.declinaisonId().isBlank()) {
                continue;
            }
            if (seulementPositives) {
                if (ligne.quantite() > TOLERANCE) {
                    lignes.add(ligne);
                }
            } else if (Math.abs(ligne.quantite()) > TOLERANCE) {
                lignes.add(ligne);
            }
        }
        return lignes;
    }

    /**
     * Joins the trimmed axis values with a middle dot and drops an empty side, so (" S ", null)
     * gives "S" and two blanks give an empty string.
     */
    public static String libelle(String axe1Valeur, String axe2Valeur) {
        String v1 = axe1Valeur == null ? "" : axe1Valeur.trim();
        String v2 = axe2Valeur == null ? "" : axe2Valeur.trim();
        if (v1.isEmpty()) {
            return v2;
        }
        if (v2.isEmpty()) {
            return v1;
        }
        return v1 + " · " + v2;
    }

    /** Clé technique de stock d’un produit, suffixée de la déclinaison le cas échéant. */
    public static String cleStock(String equipementId, String declinaisonId) {
        if (declinaisonId == null || declinaisonId.isBlank()) {
            return equipementId;
        }
        // Only the variant id is trimmed; the equipment id is used as given. equipementDeCle and
        // declinaisonDeCle split on the first separator.
        return equipementId + '\u001f' + declinaisonId.trim();
    }

    public static String equipementDeCle(String cle) {
        if (cle == null) {
            return null;
        }
        int separateur = cle.indexOf('\u001f');
        return separateur < 0 ? cle : cle.substring(0, separateur);
    }

    public static String declinaisonDeCle(String cle) {
        if (cle == null) {
            return null;
        }
        int separateur = cle.indexOf('\u001f');
        // A key that ends with the separator, or has only blanks after it, has no variant and
        // yields null.
        if (separateur < 0 || separateur >= cle.length() - 1) {
            return null;
        }
        String declinaisonId = cle.substring(separateur + 1).trim();
        return declinaisonId.isEmpty() ? null : declinaisonId;
    }

    /**
     * Normalises a movement's variant id: a blank id becomes null and any other id is trimmed,
     * matching the convention used by cleStock.
     */
    public static String declinaisonDuMouvement(String declinaisonId) {
        if (declinaisonId == null || declinaisonId.isBlank()) {
            return null;
        }
        return declinaisonId.trim();
    }

    /**
     * Ne conserve dans le retour que les clés dont la valeur a réellement changé.
     */
    public static Map<String, Double> ecartsStock(
            Map<String, Double> ancien, Map<String, Double> nouveau) {
        Map<String, Double> ecarts = new LinkedHashMap<>();
        Set<String> cles = new LinkedHashSet<>();
        if (nouveau != null) {
            cles.addAll(nouveau.keySet());
        }
        if (ancien != null) {
            cles.addAll(ancien.keySet());
        }
        // Keys come from the new map first, then from the old one, in insertion order, and a
        // missing entry counts as 0. Example: old {A:5, B:2} and new {A:5, C:1} give {C:1.0,
        // B:-2.0}.
        for (String cle : cles) {
            double valeur = (nouveau == null ? 0d : nouveau.getOrDefault(cle, 0d))
                    - (ancien == null ? 0d : ancien.getOrDefault(cle, 0d));
            if (Math.abs(valeur) > TOLERANCE) {
                ecarts.put(cle, valeur);
            }
        }
        return ecarts;
    }

    /** Vérifie qu'une ventilation saisie couvre exactement l'écart constaté. */
    public static boolean ouverturesExpliquentNonEtiquete(double sommeOuvertures, double sommeNonEtiquetee) {
        return Math.abs(sommeOuvertures - sommeNonEtiquetee) <= TOLERANCE;
    }

    /**
     * Same joining rule as libelle, applied to the product name and the variant label.
     */
    public static String nomLigne(String nomProduit, String libelleDeclinaison) {
        String nom = nomProduit == null ? "" : nomProduit.trim();
        String libelle = libelleDeclinaison == null ? "" : libelleDeclinaison.trim();
        if (libelle.isEmpty()) {
            return nom;
        }
        if (nom.isEmpty()) {
            return libelle;
        }
        return nom + " · " + libelle;
    }
}
