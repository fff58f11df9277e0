package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.EquipementDeclinaison;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.PlatQteMode;
import com.pelralio.suite.store.repositories.EquipementDeclinaisonRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.support.EquipementDeclinaisonStockRules;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EquipementDeclinaisonService {

    private static final String SIGNED_SUM =
            "COALESCE(SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite "
                    + "WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite "
                    + "WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END), 0)";

    private final EquipementDeclinaisonRepository declinaisonRepository;
    private final EquipementRepository equipementRepository;

    @PersistenceContext
    private EntityManager entityManager;

    public EquipementDeclinaisonService(EquipementDeclinaisonRepository declinaisonRepository,
                                        EquipementRepository equipementRepository) {
        this.declinaisonRepository = declinaisonRepository;
        this.equipementRepository = equipementRepository;
    }

    public List<EquipementDeclinaison> findActive(String equipementId) {
        if (equipementId == null || equipementId.isBlank()) return List.of();
        return declinaisonRepository.findByEquipementIdAndDeleteAtIsNullOrderByOrdreAsc(equipementId);
    }

    public boolean hasActive(String equipementId) {
        return equipementId != null
                && !equipementId.isBlank()
                && declinaisonRepository.countActiveByEquipementId(equipementId) > 0;
    }

    public void hydrate(List<Equipement> equipements) {
        if (equipements == null || equipements.isEmpty()) return;
        List<String> ids = equipements.stream()
                .map(Equipement::getId)
                .filter(id -> id != null && !id.isBlank())
                .distinct()
                .toList();
        if (ids.isEmpty()) return;

        Map<String, List<EquipementDeclinaison>> byEquipement = new LinkedHashMap<>();
        for (EquipementDeclinaison declinaison : declinaisonRepository.findByEquipementIdInAndDeleteAtIsNullOrderByOrdreAsc(ids)) {
            byEquipement.computeIfAbsent(declinaison.getEquipementId(), key -> new ArrayList<>()).add(declinaison);
        }
        for (Equipement equipement : equipements) {
            equipement.setDeclinaisons(byEquipement.getOrDefault(equipement.getId(), List.of()));
        }
    }

    public void hydrate(Equipement equipement) {
        if (equipement == null || equipement.getId() == null) return;
        equipement.setDeclinaisons(findActive(equipement.getId()));
    }

    public EquipementDeclinaison findUniqueByCodeBar(String structureId, String codeBar) {
        if (structureId == null || codeBar == null || codeBar.isBlank()) return null;
        List<EquipementDeclinaison> found = declinaisonRepository.findActiveByStructureAndCodeBar(structureId, codeBar);
        if (found.isEmpty()) return null;
        if (found.size() > 1) {
            throw new IllegalStateException("Ce code-barres désigne plusieurs déclinaisons.");
        }
        return found.get(0);
    }

    public void assertCodeBarUnique(String structureId,
                                    String codeBar,
                                    String excludeEquipementId,
                                    String excludeDeclinaisonId) {
        if (structureId == null || codeBar == null || codeBar.isBlank()) return;
        String normalized = codeBar.trim().toLowerCase(Locale.ROOT);
        if (countActiveByCodeBar("equipement", structureId, normalized, excludeEquipementId) > 0) {
            throw new IllegalArgumentException("Ce code-barres est déjà utilisé par un produit.");
        }
        if (countActiveByCodeBar("equipement_declinaison", structureId, normalized, excludeDeclinaisonId) > 0) {
            throw new IllegalArgumentException("Ce code-barres est déjà utilisé par une déclinaison.");
        }
    }

    private long countActiveByCodeBar(String table, String structureId, String normalizedCode, String excludeId) {
        if (!"equipement".equals(table) && !"equipement_declinaison".equals(table)) {
            throw new IllegalArgumentException("Table de contrôle du code-barres inconnue.");
        }
        boolean exclude = excludeId != null && !excludeId.isBlank();
        String sql = """
                SELECT COUNT(*) FROM %s
                WHERE structure_id = :structureId
                  AND delete_at IS NULL
                  AND code_bar IS NOT NULL
                  AND TRIM(code_bar) <> ''
                  AND LOWER(TRIM(code_bar)) = :code
                """.formatted(table);
        if (exclude) sql += " AND id <> :excludeId";
        Query query = entityManager.createNativeQuery(sql)
                .setParameter("structureId", structureId)
                .setParameter("code", normalizedCode);
        if (exclude) query.setParameter("excludeId", excludeId);
        return ((Number) query.getSingleResult()).longValue();
    }

    public void assertMovementAllowed(String equipementId,
                                      String declinaisonId,
                                      MouvementStockRaisonType raison) {
        boolean actives = hasActive(equipementId);
        if (!EquipementDeclinaisonStockRules.mouvementSansDeclinaisonAutorise(actives, declinaisonId, raison)) {
            throw new IllegalStateException("Une déclinaison est requise pour ce mouvement de stock.");
        }
        if (declinaisonId == null || declinaisonId.isBlank()) return;
        EquipementDeclinaison declinaison = declinaisonRepository.findByIdAndDeleteAtIsNull(declinaisonId)
                .orElseThrow(() -> new IllegalArgumentException("Déclinaison introuvable."));
        if (!declinaison.getEquipementId().equals(equipementId)) {
            throw new IllegalArgumentException("La déclinaison n'appartient pas à ce produit.");
        }
    }

    public void assertSuppressionMouvementAutorisee(String equipementId, String declinaisonId) {
        if (!EquipementDeclinaisonStockRules.suppressionMouvementNonEtiqueteAutorisee(
                hasActive(equipementId), declinaisonId)) {
            throw new IllegalStateException(
                    "Un mouvement sans déclinaison ne peut plus être supprimé après la ventilation.");
        }
    }

    public EquipementDeclinaison requireActive(String declinaisonId) {
        if (declinaisonId == null || declinaisonId.isBlank()) {
            throw new IllegalArgumentException("La déclinaison est requise.");
        }
        return declinaisonRepository.findByIdAndDeleteAtIsNull(declinaisonId)
                .orElseThrow(() -> new IllegalArgumentException("Déclinaison introuvable."));
    }

    public double quantiteRestante(String declinaisonId) {
        if (declinaisonId == null || declinaisonId.isBlank()) return 0;
        return declinaisonRepository.findByIdAndDeleteAtIsNull(declinaisonId)
                .map(EquipementDeclinaison::getQteRestante)
                .orElse(0D);
    }

    public List<EquipementDeclinaisonStockRules.DestockageLigne> lignesDestockage(String equipementId, boolean seulementPositives) {
        List<EquipementDeclinaisonStockRules.DestockageLigne> brut = new ArrayList<>();
        for (EquipementDeclinaison declinaison : findActive(equipementId)) {
            double qte = declinaison.getQteRestante() != null ? declinaison.getQteRestante() : 0;
            brut.add(new EquipementDeclinaisonStockRules.DestockageLigne(declinaison.getId(), qte));
        }
        return EquipementDeclinaisonStockRules.mouvementsDestockage(brut, seulementPositives);
    }

    public void assertStockNonEtiqueteExplique(String equipementId) {
        double ouvertures = 0;
        for (EquipementDeclinaison declinaison : findActive(equipementId)) {
            ouvertures += declinaison.getQteOuverture() != null ? declinaison.getQteOuverture() : 0;
        }
        double nonEtiquete = sommeSignee(equipementId, null, false);
        if (!EquipementDeclinaisonStockRules.ouverturesExpliquentNonEtiquete(ouvertures, nonEtiquete)) {
            throw new IllegalStateException(
                    "Le produit cible a du stock qui n'est pas réparti en déclinaisons. "
                            + "Répartissez-le avant le transfert. Aucun mouvement n'a été créé.");
        }
    }

    @Transactional
    public EquipementDeclinaison findOrCreateCible(Equipement cible, EquipementDeclinaison source) {
        if (cible == null || cible.getId() == null || source == null) {
            throw new IllegalArgumentException("La déclinaison cible ne peut pas être déterminée.");
        }
        String cle = cleAxes(source.getAxe1Valeur(), source.getAxe2Valeur());
        for (EquipementDeclinaison existante : findActive(cible.getId())) {
            if (cleAxes(existante.getAxe1Valeur(), existante.getAxe2Valeur()).equals(cle)) return existante;
        }
        EquipementDeclinaison cree = new EquipementDeclinaison();
        cree.setApiObjetId(cible.getApiObjetId() != null ? cible.getApiObjetId() : "");
        cree.setStructureId(cible.getStructureId());
        cree.setEquipementId(cible.getId());
        cree.setAxe1Libelle(blank(source.getAxe1Libelle()));
        cree.setAxe1Valeur(blank(source.getAxe1Valeur()));
        cree.setAxe2Libelle(blank(source.getAxe2Libelle()));
        cree.setAxe2Valeur(blank(source.getAxe2Valeur()));
        cree.setLibelle(EquipementDeclinaisonStockRules.libelle(cree.getAxe1Valeur(), cree.getAxe2Valeur()));
        cree.setCodeBar("");
        cree.setOrdre(source.getOrdre() != null ? source.getOrdre() : 0);
        cree.setQteOuverture(0.0);
        cree.setQteRestante(0.0);
        return declinaisonRepository.save(cree);
    }

    @Transactional(rollbackFor = Exception.class)
    public void ventiler(Equipement equipement, List<EquipementDeclinaison> saisies) {
        if (equipement == null || equipement.getId() == null || saisies == null) return;

        List<EquipementDeclinaison> actifs = findActive(equipement.getId());
        if (saisies.isEmpty()) {
            retirerToutes(actifs);
            refreshAfterRegressement(equipement.getStructureId(), List.of(equipement.getId()));
            return;
        }

        assertProduitEligible(equipement);
        List<SaisieNormalisee> normalisees = normaliser(equipement, saisies);

        double nonEtiquete = sommeSignee(equipement.getId(), null, false);
        double sommeOuvertures = 0;
        List<Double> ouvertures = new ArrayList<>();
        for (SaisieNormalisee saisie : normalisees) {
            double etiquete = saisie.idExistant == null
                    ? 0
                    : sommeSignee(equipement.getId(), saisie.idExistant, true);
            double ouverture = EquipementDeclinaisonStockRules.ouverturePourQuantiteVoulue(
                    saisie.quantiteVoulue, etiquete);
            ouvertures.add(ouverture);
            sommeOuvertures += ouverture;
        }
        EquipementDeclinaisonStockRules.assertVentilation(sommeOuvertures, nonEtiquete);

        Set<String> conserves = new HashSet<>();
        for (SaisieNormalisee saisie : normalisees) {
            if (saisie.idExistant != null) conserves.add(saisie.idExistant);
        }
        for (EquipementDeclinaison actif : actifs) {
            if (conserves.contains(actif.getId())) continue;
            double etiquete = sommeSignee(equipement.getId(), actif.getId(), true);
            if (!EquipementDeclinaisonStockRules.suppressionDeclinaisonAutorisee(etiquete)) {
                throw new IllegalStateException("La déclinaison " + actif.getLibelle()
                        + " a encore des mouvements de stock.");
            }
            actif.setDeleteAt(OffsetDateTime.now());
            declinaisonRepository.save(actif);
        }

        Map<String, EquipementDeclinaison> parId = new LinkedHashMap<>();
        for (EquipementDeclinaison actif : actifs) parId.put(actif.getId(), actif);

        for (int i = 0; i < normalisees.size(); i++) {
            SaisieNormalisee saisie = normalisees.get(i);
            EquipementDeclinaison ligne = saisie.idExistant != null ? parId.get(saisie.idExistant) : null;
            if (ligne == null) {
                ligne = new EquipementDeclinaison();
                ligne.setEquipementId(equipement.getId());
                ligne.setStructureId(equipement.getStructureId());
                ligne.setApiObjetId(equipement.getApiObjetId() != null ? equipement.getApiObjetId() : "");
            }

            ligne.setAxe1Libelle(saisie.axe1Libelle);
            ligne.setAxe1Valeur(saisie.axe1Valeur);
            ligne.setAxe2Libelle(saisie.axe2Libelle);
            ligne.setAxe2Valeur(saisie.axe2Valeur);
            ligne.setLibelle(saisie.libelle);
            ligne.setCodeBar(saisie.codeBar);
            ligne.setOrdre(saisie.ordre);
            ligne.setQteOuverture(ouvertures.get(i));
            ligne.setDeleteAt(null);
            declinaisonRepository.save(ligne);
        }

        entityManager.flush();
        refreshAfterRegressement(equipement.getStructureId(), List.of(equipement.getId()));
    }

    @Transactional(rollbackFor = Exception.class)
    public void mettreAJourSansQuantite(Equipement equipement, List<EquipementDeclinaison> saisies) {
        if (equipement == null || equipement.getId() == null) return;
        List<EquipementDeclinaison> actifs = findActive(equipement.getId());
        if (saisies == null || saisies.isEmpty()) {
            for (EquipementDeclinaison actif : actifs) refuserRetraitDeStock(actif);
            retirerToutes(actifs);
            return;
        }
        assertProduitEligible(equipement);
        List<SaisieNormalisee> normalisees = normaliser(equipement, saisies);
        Set<String> conserves = new HashSet<>();
        for (SaisieNormalisee saisie : normalisees) {
            if (saisie.idExistant != null) conserves.add(saisie.idExistant);
        }
        for (EquipementDeclinaison actif : actifs) {
            if (!conserves.contains(actif.getId())) {
                refuserRetraitDeStock(actif);
                actif.setDeleteAt(OffsetDateTime.now());
                declinaisonRepository.save(actif);
            }
        }
        Map<String, EquipementDeclinaison> parId = new LinkedHashMap<>();
        for (EquipementDeclinaison actif : actifs) parId.put(actif.getId(), actif);
        for (SaisieNormalisee saisie : normalisees) {
            EquipementDeclinaison ligne = saisie.idExistant != null ? parId.get(saisie.idExistant) : null;
            boolean creation = ligne == null;
            if (creation) {
                ligne = new EquipementDeclinaison();
                ligne.setEquipementId(equipement.getId());
                ligne.setStructureId(equipement.getStructureId());
                ligne.setApiObjetId(equipement.getApiObjetId() != null ? equipement.getApiObjetId() : "");
                ligne.setQteOuverture(0D);
                ligne.setQteRestante(0D);
            }
            ligne.setAxe1Libelle(saisie.axe1Libelle);
            ligne.setAxe1Valeur(saisie.axe1Valeur);
            ligne.setAxe2Libelle(saisie.axe2Libelle);
            ligne.setAxe2Valeur(saisie.axe2Valeur);
            ligne.setLibelle(saisie.libelle);
            ligne.setCodeBar(saisie.codeBar);
            ligne.setOrdre(saisie.ordre);
            ligne.setDeleteAt(null);
            declinaisonRepository.save(ligne);
        }
    }

    private void refuserRetraitDeStock(EquipementDeclinaison actif) {
        double etiquete = sommeSignee(actif.getEquipementId(), actif.getId(), true);
        double restante = actif.getQteRestante() == null ? 0 : actif.getQteRestante();
        if (!EquipementDeclinaisonStockRules.suppressionDeclinaisonAutorisee(etiquete)
                || Math.abs(restante) > 1e-9) {
            throw new IllegalStateException("La déclinaison " + actif.getLibelle()
                    + " a encore du stock.");
        }
    }

    static String filtreRegressementDeclinaison() {
        return " AND NOT EXISTS (SELECT 1 FROM equipement parent_svc"
                + " WHERE parent_svc.id = d.equipement_id"
                + " AND parent_svc.equipement_type IN ('SERVICE', 'SERVICE_DIRECT'))";
    }

    static String filtreRegressementParentService() {
        return " AND e.equipement_type NOT IN ('SERVICE', 'SERVICE_DIRECT')";
    }

    public void refreshAfterRegressement(String structureId, List<String> equipementIds) {
        if (structureId == null || structureId.isBlank()) return;
        if (equipementIds == null || equipementIds.isEmpty()) return;

        String sql = """
                UPDATE equipement_declinaison d
                SET qte_restante = COALESCE(d.qte_ouverture, 0) + COALESCE((
                        SELECT SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite
                                        WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite
                                        WHEN ms.mouvement_type = 'REBON' THEN ms.quantite
                                        ELSE 0 END)
                        FROM mouvement_stock ms
                        WHERE ms.delete_at IS NULL
                          AND ms.structure_id = d.structure_id
                          AND ms.equipement_id = d.equipement_id
                          AND ms.declinaison_id = d.id
                    ), 0),
                    update_at = CURRENT_TIMESTAMP
                WHERE d.delete_at IS NULL
                  AND d.structure_id = :structureId
                  AND d.equipement_id IN :equipementIds
                  AND d.qte_restante IS DISTINCT FROM (
                        COALESCE(d.qte_ouverture, 0) + COALESCE((
                            SELECT SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite
                                            WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite
                                            WHEN ms.mouvement_type = 'REBON' THEN ms.quantite
                                            ELSE 0 END)
                            FROM mouvement_stock ms
                            WHERE ms.delete_at IS NULL
                              AND ms.structure_id = d.structure_id
                              AND ms.equipement_id = d.equipement_id
                              AND ms.declinaison_id = d.id
                        ), 0)
                  )
                """ + filtreRegressementDeclinaison();
        entityManager.createNativeQuery(sql)
                .setParameter("structureId", structureId)
                .setParameter("equipementIds", equipementIds)
                .executeUpdate();
        assertInvariant(structureId, equipementIds);
    }

    public void refreshAfterRegressementAll(String structureId) {
        if (structureId == null || structureId.isBlank()) return;
        List<String> ids = entityManager.createNativeQuery(
                        "SELECT DISTINCT equipement_id FROM equipement_declinaison\n"
                                + "WHERE structure_id = :structureId AND delete_at IS NULL\n")
                .setParameter("structureId", structureId)
                .getResultList();
        if (ids != null && !ids.isEmpty()) {
            refreshAfterRegressement(structureId, ids);
        }
    }

    private void assertInvariant(String structureId, List<String> equipementIds) {
        List<?> ecarts = entityManager.createNativeQuery("""
                SELECT e.id
                FROM equipement e
                WHERE e.structure_id = :structureId
                  AND e.delete_at IS NULL
                  AND e.id IN :equipementIds
                """ + filtreRegressementParentService() + """
                  AND EXISTS (
                        SELECT 1 FROM equipement_declinaison d
                        WHERE d.equipement_id = e.id AND d.delete_at IS NULL
                  )
                  AND ABS(COALESCE(e.qte_restante, 0) - (
                        SELECT COALESCE(SUM(d.qte_restante), 0)
                        FROM equipement_declinaison d
                        WHERE d.equipement_id = e.id AND d.delete_at IS NULL
                  )) > 1e-9
                """)
                .setParameter("structureId", structureId)
                .setParameter("equipementIds", equipementIds)
                .getResultList();
        if (ecarts != null && !ecarts.isEmpty()) {
            throw new IllegalStateException("La somme des déclinaisons n'est pas égale au stock du produit.");
        }
    }

    private void retirerToutes(List<EquipementDeclinaison> actifs) {
        for (EquipementDeclinaison actif : actifs) {
            double etiquete = sommeSignee(actif.getEquipementId(), actif.getId(), true);
            if (!EquipementDeclinaisonStockRules.suppressionDeclinaisonAutorisee(etiquete)) {
                throw new IllegalStateException("La déclinaison " + actif.getLibelle()
                        + " a encore des mouvements de stock.");
            }
            actif.setDeleteAt(OffsetDateTime.now());
            declinaisonRepository.save(actif);
        }
    }

    private List<SaisieNormalisee> normaliser(Equipement equipement, List<EquipementDeclinaison> saisies) {
        List<SaisieNormalisee> lignes = new ArrayList<>();
        Set<String> cles = new HashSet<>();
        Set<String> codes = new HashSet<>();
        int ordre = 0;

        for (EquipementDeclinaison saisie : saisies) {
            if (saisie == null) continue;
            String v1 = blank(saisie.getAxe1Valeur());
            String v2 = blank(saisie.getAxe2Valeur());
            if (v1.isEmpty() && v2.isEmpty()) {
                throw new IllegalArgumentException("Chaque déclinaison doit avoir une valeur.");
            }
            String cle = cleAxes(v1, v2);
            if (!cles.add(cle)) {
                throw new IllegalArgumentException("Deux déclinaisons portent les mêmes valeurs.");
            }
            String code = blank(saisie.getCodeBar());
            if (!code.isEmpty() && !codes.add(code.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Deux déclinaisons portent le même code-barres.");
            }

            String idExistant = null;
            if (saisie.getId() != null && !saisie.getId().isBlank()) {
                EquipementDeclinaison existante = declinaisonRepository.findByIdAndDeleteAtIsNull(saisie.getId()).orElse(null);
                if (existante != null && equipement.getId().equals(existante.getEquipementId())) {
                    idExistant = existante.getId();
                }
            }
            if (idExistant == null) {
                for (EquipementDeclinaison existante : findActive(equipement.getId())) {
                    if (cleAxes(existante.getAxe1Valeur(), existante.getAxe2Valeur()).equals(cle)) {
                        idExistant = existante.getId();
                        break;
                    }
                }
            }
            assertCodeBarUnique(equipement.getStructureId(), code, null, idExistant);

            double voulu = saisie.getQteRestante() != null ? saisie.getQteRestante() : 0;
            lignes.add(new SaisieNormalisee(
                    idExistant,
                    blank(saisie.getAxe1Libelle()),
                    v1,
                    blank(saisie.getAxe2Libelle()),
                    v2,
                    EquipementDeclinaisonStockRules.libelle(v1, v2),
                    code,
                    saisie.getOrdre() != null ? saisie.getOrdre() : ordre,
                    voulu));
            ordre++;
        }

        if (lignes.isEmpty()) {
            throw new IllegalArgumentException("Aucune déclinaison exploitable.");
        }
        return lignes;
    }

    private void assertProduitEligible(Equipement equipement) {
        if (equipement.getEquipementType() != EquipementType.PRODUIT) {
            throw new IllegalArgumentException("Les déclinaisons sont réservées aux produits.");
        }
        if (equipement.getPlatQteMode() == PlatQteMode.SANS_SUIVI) {
            throw new IllegalArgumentException("Les déclinaisons sont refusées sur un article sans suivi de stock.");
        }
        Equipement persiste = equipementRepository.findById(equipement.getId()).orElse(equipement);
        if (persiste.getEquipementType() != EquipementType.PRODUIT
                || persiste.getPlatQteMode() == PlatQteMode.SANS_SUIVI) {
            throw new IllegalArgumentException("Les déclinaisons sont réservées aux produits suivis.");
        }
    }

    public boolean laisserEcartExistant(MouvementStock mouvement, double deltaSigne) {
        if (mouvement == null || mouvement.getEquipementId() == null
                || mouvement.getEquipementId().isBlank()) {
            return false;
        }
        if (!hasActive(mouvement.getEquipementId())) return false;

        entityManager.flush();
        boolean nonEtiquete = mouvement.getDeclinaisonId() == null || mouvement.getDeclinaisonId().isBlank();
        if (EquipementDeclinaisonStockRules.mouvementNonEtiqueteDesaligne(nonEtiquete, deltaSigne)) {
            throw new IllegalArgumentException(
                    "Cette opération désalignerait le stock des déclinaisons. Aucune quantité n'a été modifiée.");
        }
        double ecart = ecartFormule(mouvement.getEquipementId());
        if (ecart > 1e-9) {
            appliquerDeltaEnregistre(mouvement.getEquipementId(), mouvement.getDeclinaisonId(), deltaSigne);
            return true;
        }
        return false;
    }

    private double ecartFormule(String equipementId) {
        Object result = entityManager.createNativeQuery("""
                SELECT ABS(
                    COALESCE((
                        SELECT SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite
                                        WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite
                                        WHEN ms.mouvement_type = 'REBON' THEN ms.quantite
                                        ELSE 0 END)
                        FROM mouvement_stock ms
                        WHERE ms.delete_at IS NULL AND ms.equipement_id = :equipementMouvements
                    ), 0)
                    - COALESCE((
                        SELECT SUM(
                            COALESCE(d.qte_ouverture, 0) + COALESCE((
                                SELECT SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite
                                                WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite
                                                WHEN ms.mouvement_type = 'REBON' THEN ms.quantite
                                                ELSE 0 END)
                                FROM mouvement_stock ms
                                WHERE ms.delete_at IS NULL
                                  AND ms.equipement_id = d.equipement_id
                                  AND ms.declinaison_id = d.id
                            ), 0)
                        )
                        FROM equipement_declinaison d
                        WHERE d.equipement_id = :equipementDeclinaisons AND d.delete_at IS NULL
                    ), 0)
                )
                """).setParameter("equipementMouvements", equipementId)
                .setParameter("equipementDeclinaisons", equipementId)
                .getSingleResult();
        return result instanceof Number number ? number.doubleValue() : 0;
    }

    private void appliquerDeltaEnregistre(String equipementId, String declinaisonId, double delta) {
        if (Math.abs(delta) <= 1e-9) return;
        entityManager.createNativeQuery("""
                UPDATE equipement
                SET qte_restante = COALESCE(qte_restante, 0) + :delta,
                    update_at = CURRENT_TIMESTAMP
                WHERE id = :equipementId AND delete_at IS NULL
                """).setParameter("delta", delta)
                .setParameter("equipementId", equipementId)
                .executeUpdate();
        if (declinaisonId != null && !declinaisonId.isBlank()) {
            entityManager.createNativeQuery("""
                    UPDATE equipement_declinaison
                    SET qte_restante = COALESCE(qte_restante, 0) + :delta,
                        update_at = CURRENT_TIMESTAMP
                    WHERE id = :declinaisonId
                      AND equipement_id = :equipementId
                      AND delete_at IS NULL
                    """).setParameter("delta", delta)
                    .setParameter("declinaisonId", declinaisonId.trim())
                    .setParameter("equipementId", equipementId)
                    .executeUpdate();
        }
    }

    private double sommeSignee(String equipementId, String declinaisonId, boolean etiquete) {
        String filtre = etiquete
                ? " AND ms.declinaison_id = :declinaisonId "
                : " AND (ms.declinaison_id IS NULL OR TRIM(ms.declinaison_id) = '') ";
        Query query = entityManager.createNativeQuery(
                "SELECT " + SIGNED_SUM + " FROM mouvement_stock ms "
                        + "WHERE ms.delete_at IS NULL AND ms.equipement_id = :equipementId "
                        + filtre);
        query.setParameter("equipementId", equipementId);
        if (etiquete) query.setParameter("declinaisonId", declinaisonId);
        Object result = query.getSingleResult();
        return result instanceof Number number ? number.doubleValue() : 0;
    }

    private static String blank(String value) {
        return value == null ? "" : value.trim();
    }

    private static String cleAxes(String axe1, String axe2) {
        return blank(axe1).toLowerCase(Locale.ROOT) + "\u0000" + blank(axe2).toLowerCase(Locale.ROOT);
    }

    private record SaisieNormalisee(String idExistant,
                                    String axe1Libelle,
                                    String axe1Valeur,
                                    String axe2Libelle,
                                    String axe2Valeur,
                                    String libelle,
                                    String codeBar,
                                    int ordre,
                                    double quantiteVoulue) {
    }
}
