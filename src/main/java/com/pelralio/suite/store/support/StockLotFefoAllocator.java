/*
 * Splits one sale line across supply lots in the order the caller supplies them, tagging each part
 * with a lot number and lot id. Any quantity the lots can't cover goes on a final part without a
 * lot. Lines that are not products, have a null, zero or negative quantity, or already name a lot
 * are returned unchanged as a single element. A lot's remaining stock is its entered quantity
 * minus the withdrawals reported by the caller's lookup.
 */
package com.pelralio.suite.store.support;

import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.enums.EquipementType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Ventile une ligne de vente de produit sur les lots d’approvisionnement en ordre FEFO,
 * uniquement lorsque la ligne ne cible pas déjà un lot précis. Le reliquat non couvert
 * par les lots reste sans lot.
 */
public final class StockLotFefoAllocator {

    private StockLotFefoAllocator() {
    }

    /**
     * @param retraitSumByHistoriqueApprovId somme des {@code quantite} des mouvements {@code RETRAIT}
     *                                       liés au lot, null ou NaN = traiter comme 0.
     * @param lotsOrderedFefo             lots déjà triés en ordre FEFO par l'appelant.
     */
    public static List<MouvementDetails> allocateVenteLine(
            MouvementDetails template,
            List<HistoriqueApprov> lotsOrderedFefo,
            Function<String, Double> retraitSumByHistoriqueApprovId) {
        // A null template gives an empty list; a null or negative quantity passes through
        // untouched rather than failing.
        if (template == null || template.getQuantite() == null || template.getQuantite() < 0) {
            return template == null ? List.of() : List.of(template);
        }
        if (template.getQuantite() == 0) {
            return List.of(template);
        }
        if (template.getEquipementType() != EquipementType.PRODUIT) {
            return List.of(template);
        }
        if (hasExplicitLotChoice(template)) {
            return List.of(template);
        }
        if (lotsOrderedFefo == null || lotsOrderedFefo.isEmpty()) {
            // With no lots, the whole quantity becomes one copy without lot fields, not the
            // template itself.
            return List.of(copyQuantiteOnly(template, template.getQuantite()));
        }

        double need = template.getQuantite();
        List<MouvementDetails> out = new ArrayList<>();

        for (HistoriqueApprov ha : lotsOrderedFefo) {
            if (need <= 0) {
                break;
            }
            if (ha == null || ha.getId() == null || ha.getId().isEmpty()) {
                continue;
            }
            double entered = ha.getQuantityModifier() != null ? Math.max(0.0, ha.getQuantityModifier()) : 0.0;
            // The lookup is called once per usable lot and must not be null here. Example: need
            // 10, lot A with 4 left, lot B with 0 left and lot C with 8 left gives parts A 4 and C
            // 6, and the loop stops before any later lots.
            Double soldObj = retraitSumByHistoriqueApprovId.apply(ha.getId());
            double sold = soldObj == null || soldObj.isNaN() ? 0.0 : soldObj;
            double rem = Math.max(0.0, entered - sold);
            if (rem <= 0) {
                continue;
            }
            double take = Math.min(need, rem);
            out.add(copyForLot(template, take, ha.getNumeroDeLot(), ha.getId()));
            need -= take;
        }

        // Leftover need, for example 3 when lots held only 7, becomes a part without a lot, so the
        // parts add up to the template quantity.
        if (need > 0) {
            out.add(copyQuantiteOnly(template, need));
        }
        return out;
    }

    private static boolean hasExplicitLotChoice(MouvementDetails d) {
        if (d.getHistoriqueApprovId() != null && !d.getHistoriqueApprovId().isBlank()) {
            return true;
        }
        return d.getNumeroDeLot() != null && !d.getNumeroDeLot().isBlank();
    }

    /**
     * Copies only the identifying, price, client and variant fields; a null lot number becomes an
     * empty string.
     */
    private static MouvementDetails copyForLot(
            MouvementDetails src,
            double qte,
            String numeroDeLot,
            String historiqueApprovId) {
        MouvementDetails d = new MouvementDetails();
        d.setEquipementId(src.getEquipementId());
        d.setQuantite(qte);
        d.setEquipementType(src.getEquipementType());
        d.setPrixAchat(src.getPrixAchat());
        d.setPrixVente(src.getPrixVente());
        d.setMargeProduit(src.getMargeProduit());
        d.setNumeroDeLot(numeroDeLot != null ? numeroDeLot : "");
        d.setHistoriqueApprovId(historiqueApprovId);
        d.setClientId(src.getClientId());
        d.setDeclinaisonId(src.getDeclinaisonId());
        return d;
    }

    private static MouvementDetails copyQuantiteOnly(MouvementDetails src, double qte) {
        MouvementDetails d = new MouvementDetails();
        d.setEquipementId(src.getEquipementId());
        d.setQuantite(qte);
        d.setEquipementType(src.getEquipementType());
        d.setPrixAchat(src.getPrixAchat());
        d.setPrixVente(src.getPrixVente());
        d.setMargeProduit(src.getMargeProduit());
        d.setNumeroDeLot(null);
        d.setHistoriqueApprovId(null);
        d.setClientId(src.getClientId());
        d.setDeclinaisonId(src.getDeclinaisonId());
        return d;
    }
}
