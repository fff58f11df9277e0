package com.pelralio.suite.store.services.impl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.CocktailShot;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoHistoriqueStatutCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.RestoZone;
import com.pelralio.suite.store.models.TransactionCommande;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.models.enums.StatutTransactionCommande;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoHistoriqueStatutCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.RestoZoneRepository;
import com.pelralio.suite.store.repositories.TransactionCommandeRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.CocktailShotService;
import com.pelralio.suite.store.services.MessageService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.VenteSousPrixAchat;
import com.pelralio.suite.store.util.StockTrackedEquipements;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private static final Logger log = LoggerFactory.getLogger(RestoCommandeServiceImpl.class);

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    private final RestoHistoriqueStatutCommandeRepository historiqueRepository;
    private final RestoTableRepository tableRepository;

    @Autowired
    private RestoZoneRepository zoneRepository;

    private final EquipementRepository equipementRepository;
    private final ProduitForfaitsService produitForfaitsService;
    private final TransactionCommandeRepository transactionCommandeRepository;
    private final ObjectMapper objectMapper;

    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    @Autowired
    private MessageService messageService;

    @Autowired
    private CocktailShotService cocktailShotService;

    /**
     * Adds the stock movement for a drink line. Untracked drinks add nothing. The quantity is in
     * bottles and may be fractional when the line is a shot.
     */
    private void appendBoissonMouvement(
            List<MouvementDetails> details,
            Equipement boisson,
            RestoLigneCommande ligne,
            double qteCmd,
            String clientId) {
        if (!StockTrackedEquipements.isTracked(boisson)) {
            return;
        }
        // A missing bottle volume becomes 0.0, which only matters when a shot option is present;
        // without one, whole bottles are consumed whatever the volume.
        double bottleVolume = boisson.getBoissonVolumeLitres() != null
                ? boisson.getBoissonVolumeLitres().doubleValue()
                : 0.0;
        // Default when no shot option applies: one bottle per ordered unit.
        double consumeBottles = qteCmd;
        try {
            if (ligne.getOptionsChoisies() != null && !ligne.getOptionsChoisies().isBlank()) {
                JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
                if (options.isArray()) {
                    for (JsonNode option : options) {
                        String type = option.path("type").asText("");
                        if (!"BOISSON_SHOT".equalsIgnoreCase(type)) {
                            continue;
                        }
                        double shotVol = option.path("quantite").asDouble(0.0);
                        if (shotVol <= 0 || bottleVolume <= 0) {
                            log.warn(
                                    "Shot boisson sans volumes valides (shot={}, bottle={}) — skip déstockage boisson {}",
                                    shotVol, bottleVolume, boisson.getId());
                            // A shot with no usable volume (shot or bottle ≤ 0) takes nothing from
                            // stock rather than a whole bottle, so a missing volume never
                            // over-consumes.
                            consumeBottles = 0.0;
                            break;
                        }
                        // Shot option: the bottle is drawn down by the share of its volume one
                        // shot uses, per ordered unit. Example: shot 0.04 L from a 0.7 L bottle
                        // with qteCmd 3 gives 0.04 / 0.7 * 3 ≈ 0.171 bottles. Only the first
                        // BOISSON_SHOT option counts; later ones are never read.
                        consumeBottles = (shotVol / bottleVolume) * qteCmd;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Unparseable options fall back to whole-bottle consumption (qteCmd), the reverse of
            // the zero-volume case above.
            log.warn("optionsChoisies invalides pour ligne {} — déstockage bouteille entière: {}", ligne.getId(), e.getMessage());
            consumeBottles = qteCmd;
        }
        // The 1e-9 cut-off keeps zero or rounding-level quantities out of the movement list; the
        // same threshold recurs in every destock helper.
        if (consumeBottles <= 1e-9) {
            return;
        }
        details.add(buildDetail(
                boisson.getId(),
                consumeBottles,
                EquipementType.BOISSON,
                boisson.getPrix(),
                boisson.getCostumPrix(),
                boisson.getMargeProduit(),
                clientId));
    }

    /**
     * Picks which composition drives a cocktail's destocking: the forfait lines first, otherwise
     * the shot recipe.
     */
    private void appendCocktailDestock(
            List<MouvementDetails> details,
            List<MouvementDetails> cocktailComposition,
            Equipement cocktail,
            double qteCmd,
            String clientId) {
        // The produit_forfaits composition wins over cocktail shots: when both exist, only the
        // forfait lines are destocked and the shots are just logged, so the same cocktail is never
        // counted twice.
        List<ProduitForfaits> composition = produitForfaitsService.getProduitForfaitsByForfaitId(cocktail.getId());
        if (composition != null && !composition.isEmpty()) {
            List<CocktailShot> shots = cocktailShotService.findByCocktailId(cocktail.getId());
            if (shots != null && !shots.isEmpty()) {
                log.warn(
                        "Cocktail {} : composition produit_forfaits et cocktail_shots actifs — déstockage uniquement des lignes forfait ({} shot(s) ignoré(s))",
                        cocktail.getId(),
                        shots.size());
            }
            // Forfait components go into cocktailComposition, not details; the caller therefore
            // gets them in a separate list.
            appendCocktailComposition(cocktailComposition, composition, qteCmd, clientId);
            return;
        }
        appendCocktailMouvement(details, cocktail, qteCmd, clientId);
    }

    /**
     * Turns forfait lines into movements. Lines with no equipment id, zero quantity, a deleted
     * equipment or untracked stock are skipped silently.
     */
    private void appendCocktailComposition(
            List<MouvementDetails> details,
            List<ProduitForfaits> composition,
            double qteCmd,
            String clientId) {

        for (ProduitForfaits pf : composition) {
            if (isBlank(pf.getEquipementId())) {
                continue;
            }
            double qteLigne = pf.getQteSelectionne() != null ? pf.getQteSelectionne().doubleValue() : 0.0;
            // Example: a component with qteSelectionne 2 on a cocktail ordered 3 times consumes 6
            // units.
            double consume = qteLigne * qteCmd;
            if (consume <= 1e-9) {
                continue;
            }
            Equipement component = equipementRepository.findByIdAndDeleteAtIsNull(pf.getEquipementId()).orElse(null);
            if (component == null || !StockTrackedEquipements.isTracked(component)) {
                continue;
            }
            // A component with no type is recorded as PRODUIT.
            EquipementType type = component.getEquipementType() != null
                    ? component.getEquipementType()
                    : EquipementType.PRODUIT;
            details.add(buildDetail(
                    component.getId(),
                    consume,
                    type,
                    component.getPrix(),
                    component.getCostumPrix(),
                    component.getMargeProduit(),
                    clientId));
        }
    }

    /**
     * Destocks a cocktail from its shot recipe. With no recipe it only logs a warning and consumes
     * nothing.
     */
    private void appendCocktailMouvement(
            List<MouvementDetails> details,
            Equipement cocktail,
            double qteCmd,
            String clientId) {
        List<CocktailShot> composition = cocktailShotService.findByCocktailId(cocktail.getId());
        if (composition == null || composition.isEmpty()) {
            log.warn("Cocktail {} sans composition — pas de déstockage", cocktail.getId());
            return;
        }
        Map<String, Double> consumeByBoisson = new HashMap<>();
        Map<String, Equipement> boissonCache = new HashMap<>();
        for (CocktailShot cs : composition) {
            if (cs.getBoissonId() == null || cs.getBoissonId().isBlank()) {
                continue;
            }
            double qteRecette = cs.getQteSelectionne() != null ? cs.getQteSelectionne().doubleValue() : 0.0;
            double volumeShot = cs.getVolumeLitres() != null ? cs.getVolumeLitres().doubleValue() : 0.0;
            if (qteRecette <= 1e-9 || volumeShot <= 1e-9) {
                continue;
            }
            // The cache also stores null for missing drinks, so each id hits the repository only
            // once per call.
            Equipement boisson = boissonCache.computeIfAbsent(
                    cs.getBoissonId(),
                    id -> equipementRepository.findByIdAndDeleteAtIsNull(id).orElse(null));
            if (boisson == null || !StockTrackedEquipements.isTracked(boisson)) {
                continue;
            }
            double bottleVolume = boisson.getBoissonVolumeLitres() != null
                    ? boisson.getBoissonVolumeLitres().doubleValue()
                    : 0.0;
            if (bottleVolume <= 1e-9) {
                log.warn("Boisson {} sans volume pour déstockage cocktail {} — skip", boisson.getId(), cocktail.getId());
                continue;
            }
            // Converts recipe volume to bottles. Example: qteCmd 2, qteRecette 1.5, shot 0.04 L,
            // bottle 0.7 L gives 2 * 1.5 * 0.04 / 0.7 ≈ 0.171 bottles.
            double consume = qteCmd * qteRecette * volumeShot / bottleVolume;
            if (consume <= 1e-9) {
                continue;
            }
            // Several shots of the same drink are summed, so each bottle gets one movement per
            // cocktail line.
            consumeByBoisson.merge(boisson.getId(), consume, Double::sum);
        }
        for (Map.Entry<String, Double> entry : consumeByBoisson.entrySet()) {
            Equipement boisson = boissonCache.get(entry.getKey());
            if (boisson == null || entry.getValue() <= 1e-9) {
                continue;
            }
            details.add(buildDetail(
                    boisson.getId(),
                    entry.getValue(),
                    EquipementType.BOISSON,
                    boisson.getPrix(),
                    boisson.getCostumPrix(),
                    boisson.getMargeProduit(),
                    clientId));
        }
    }

    /**
     * Destocks accompaniment and supplement options listed in the line's optionsChoisies JSON
     * array. Other option types are left to the drink helpers.
     */
    private void appendOptionsMouvements(
            List<MouvementDetails> details,
            RestoLigneCommande ligne,
            double qteCmd,
            String structureId,
            String apiObjetId,
            String clientId) {
        if (ligne.getOptionsChoisies() == null || ligne.getOptionsChoisies().isBlank()) {
            return;
        }
        try {
            JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
            if (!options.isArray()) {
                return;
            }
            for (JsonNode option : options) {
                String type = option.path("type").asText("");
                if (!"ACCOMPAGNEMENT".equalsIgnoreCase(type)
                        && !"SUPPLEMENT".equalsIgnoreCase(type)) {
                    continue;
                }
                // equipementId is used first; choixId is the fallback when it is absent.
                String equipementId = option.path("equipementId").asText("");
                if (equipementId == null || equipementId.isBlank()) {
                    equipementId = option.path("choixId").asText("");
                }
                if (equipementId == null || equipementId.isBlank()) {
                    continue;
                }
                // A missing option quantity means 1. A zero or negative quantity is also forced to
                // 1, so the check on the product just below can only skip when qteCmd itself is ≤
                // 0.
                double optionQty = option.path("quantite").asDouble(1.0);
                if (optionQty <= 1e-9) {
                    optionQty = 1.0;
                }
                double consume = optionQty * qteCmd;
                if (consume <= 1e-9) {
                    continue;
                }
                Equipement optEq = equipementRepository
                        .findByIdAndStructureIdAndDeleteAtIsNull(equipementId, structureId)
                        .orElse(null);
                // The option equipment must belong to the same structure and the same apiObjetId
                // as the order; any other id is ignored.
                if (optEq == null || !Objects.equals(optEq.getApiObjetId(), apiObjetId)) {
                    continue;
                }
                // With no stored type, the option kind decides between SUPPLEMENT and
                // ACCOMPAGNEMENT.
                EquipementType eqType = optEq.getEquipementType() != null
                        ? optEq.getEquipementType()
                        : ("SUPPLEMENT".equalsIgnoreCase(type) ? EquipementType.SUPPLEMENT : EquipementType.ACCOMPAGNEMENT);
                details.add(buildDetail(
                        optEq.getId(),
                        consume,
                        eqType,
                        optEq.getPrix(),
                        optEq.getCostumPrix(),
                        optEq.getMargeProduit(),
                        clientId));
            }
        } catch (Exception e) {
            // A parse error only logs; no option movement is added for the line, and the order
            // write is not blocked.
            log.warn("Impossible de lire optionsChoisies pour ligne {}: {}", ligne.getId(), e.getMessage());
        }
    }

    private MouvementDetails buildDetail(
            String equipementId,
            double quantite,
            EquipementType type,
            Double prixAchat,
            Double prixVente,
            Double marge,
            String clientId) {
        MouvementDetails detail = new MouvementDetails();
        detail.setEquipementId(equipementId);
        detail.setQuantite(quantite);
        detail.setEquipementType(type);
        // Missing prices and margin are stored as 0.0 so the movement never carries null amounts.
        detail.setPrixAchat(prixAchat != null ? prixAchat : 0.0);
        detail.setPrixVente(prixVente != null ? prixVente : 0.0);
        detail.setMargeProduit(marge != null ? marge : 0.0);
        detail.setClientId(clientId);
        return detail;
    }

    /**
     * Appends one active history row carrying the order's tenant keys. A null ligneId records an
     * order-level change.
     */
    private void writeHistory(RestoCommande commande, String ligneId, String statut, String auteurUserAccountId) {
        RestoHistoriqueStatutCommande historique = new RestoHistoriqueStatutCommande();
        historique.setCommandeId(commande.getId());
        historique.setLigneId(ligneId);
        historique.setStatut(statut);
        historique.setDateHeure(OffsetDateTime.now());
        historique.setAuteurUserAccountId(auteurUserAccountId);
        historique.setStructureId(commande.getStructureId());
        historique.setApiObjetId(commande.getApiObjetId());
        historique.setActif(true);
        historiqueRepository.save(historique);
    }

    /**
     * Ordinary edits are allowed on collected orders; only deleted, cancelled and closed orders
     * are refused.
     */
    private void assertCommandeModifiable(RestoCommande commande) {
        assertGelCommande(commande, false);
    }

    /**
     * Gel d'une commande sur lignes/table. Une commande encaissée reste <em>modifiable</em>,
     * sauf si {@code refuserEncaissee=true}.
     */
    private void assertGelCommande(RestoCommande commande, boolean refuserEncaissee) {
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande annulée");
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
        if (refuserEncaissee && commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande encaissée");
        }
    }

    /**
     * Le dû net ne peut pas descendre sous la somme encaissée. Tolérance 1 centime.
     */
    static void assertNetCouvrePlancher(double netDue, double plancher) {
        // The 0.009 margin absorbs rounding on double amounts. Example: a net of 49.995 against
        // 50.00 paid still passes.
        if (netDue + 0.009 < plancher) {
            throw new IllegalArgumentException("Le montant ne peut pas descendre sous les paiements déjà enregistrés");
        }
    }

    /**
     * Écriture de dû (lignes/table) sur une commande après encaissement : conforme/rouvre le statut.
     *
     * <p>Une commande sans ligne commerciale ni encaissé est annulée. {@code netAvant} est le dû net
     * <em>avant</em> l'écriture : une commande encaissée ne rouvre que si l'écriture fait <strong>monter</strong>
     * le net au-dessus de ce niveau ; sinon elle reste encaissée.
     */
    private void conserverEncaissee(RestoCommande commande, boolean etaitEncaissee, String auteurUserAccountId, double netAvant) {
        if (commande == null) return;
        if (etaitEncaissee) {
            // Runs before any status change, so an order that is now below what was paid throws
            // without cancelling or reopening anything.
            assertNetCouvrePlancher(netDue(commande), plancherEncaisse(commande));
        }
        // An order left with no commercial line and nothing collected (≤ 0.009) is cancelled and
        // its table freed. This check runs before the reopen logic.
        if (!aLigneCommerciale(commande) && plancherEncaisse(commande) <= 0.009) {
            commande.setStatut(StatutCommandeResto.ANNULEE);
            commandeRepository.save(commande);
            libererTableSiPlusDeCommandeOuverte(commande);
            writeHistory(commande, null, StatutCommandeResto.ANNULEE.name(), auteurUserAccountId);
            return;
        }
        // Reopening needs a real rise in the amount due. The status is rebuilt from the lines, and
        // an OFFERT, DEGUSTATION or PAYE invoice drops back to AVANCES because it is no longer
        // fully settled.
        if (etaitEncaissee && doitRouvrir(commande, netAvant)) {
            StatutCommandeResto ouvert = resolveOpenStatutFromLignes(commande);
            FactureStatus fs = commande.getFactureStatus();
            if (fs == FactureStatus.OFFERT || fs == FactureStatus.DEGUSTATION || fs == FactureStatus.PAYE) {
                commande.setFactureStatus(FactureStatus.AVANCES);
            }
            commande.setStatut(ouvert);
            commandeRepository.save(commande);
            writeHistory(commande, null, ouvert.name(), auteurUserAccountId);
            occuperTableSiCommandeOuverte(commande);
            return;
        }
        // Otherwise a previously collected order is forced back to ENCAISSEE, even if the write
        // changed its status.
        if (etaitEncaissee && commande.getStatut() != StatutCommandeResto.ENCAISSEE) {
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            commandeRepository.save(commande);
        }
    }

    /** Rouvre UNIQUEMENT si l'écriture fait monter le dû net au-dessus du niveau d'avant (vrai dû supplémentaire). */
    private boolean doitRouvrir(RestoCommande commande, double netAvant) {
        return netDepasseSeuilRouverture(netDue(commande), netAvant);
    }

    /** Pur : rouvre ssi {@code netDue} dépasse {@code seuil} de plus de 0,009. */
    static boolean netDepasseSeuilRouverture(double netDue, double seuil) {
        return netDue > seuil + 0.009;
    }

    /** Vrai si la commande a au moins une ligne commerciale non supprimée. */
    private boolean aLigneCommerciale(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return false;
        return ligneRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId()).stream()
                .anyMatch(RestoCommandeServiceImpl::isLigneCommerciale);
    }

    private List<TransactionCommande> toutesTransactions(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return List.of();
        List<TransactionCommande> toutes = transactionCommandeRepository.findByCommandeIdAndStructureIdAndApiObjetId(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        return toutes == null ? List.of() : toutes;
    }

    private boolean aUneTransactionActive(String commandeId, String structureId, String apiObjetId) {
        return transactionCommandeRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId).stream()
                .anyMatch(t -> t.getStatut() != StatutTransactionCommande.ANNULEE);
    }

    /**
     * Plancher d'encaissé propre à cette commande :
     * <ul>
     *   <li>transactions <strong>actives</strong> existent → Σ des paiements actifs ;</li>
     *   <li>transactions existent mais <strong>toutes annulées</strong> → 0 ;</li>
     *   <li>sinon l'agrégat {@code montantPaye}, si la facture est {@code AVANCES}/{@code PAYE} ;</li>
     *   <li>autrement → 0.</li>
     * </ul>
     */
    private double plancherEncaisse(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return 0.0;
        // Active transactions take precedence over the montantPaye aggregate, which is only
        // trusted when no transaction exists at all.
        if (aUneTransactionActive(commande.getId(), commande.getStructureId(), commande.getApiObjetId())) {
            return sumActivePayments(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        }
        if (!toutesTransactions(commande).isEmpty()) {
            // Toutes les transactions sont annulées : rien n'est couvert.
            return 0.0;
        }
        double montantPaye = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye();
        if (montantPaye > 0.009
                && (commande.getFactureStatus() == FactureStatus.PAYE
                || commande.getFactureStatus() == FactureStatus.AVANCES)) {
            return montantPaye;
        }
        return 0.0;
    }

    /**
     * Same refusals as assertGelCommande with refuserEncaissee false.
     */
    private void assertPaiementCommandeOuverte(RestoCommande commande) {
        if (commande.getDeleteAt() != null) {
            throw new IllegalArgumentException("Impossible de modifier une commande supprimée");
        }
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) {
            throw new IllegalArgumentException("Impossible de modifier une commande annulée");
        }
        if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
            throw new IllegalArgumentException("Impossible de modifier une commande clôturée");
        }
    }

    /**
     * Blocks a sale below purchase price. Cancelled lines are left out of the check.
     */
    private void assertPrixAchatSurLignes(RestoCommande commande, List<RestoLigneCommande> lignes) {
        if (commande == null || lignes == null || lignes.isEmpty()) {
            return;
        }
        List<VenteSousPrixAchat.Ligne> controle = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            if (ligne == null || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
                continue;
            }
            // Lines with a quantity of 0.009 or less are skipped; this also keeps the unit-price
            // division away from zero.
            double quantite = ligne.getQuantite();
            if (quantite <= 0.009) {
                continue;
            }
            // Unit price is derived from the line total. Example: a total of 30 for 4 units is
            // compared as 7.5 each.
            double unitaire = lineTotal(ligne) / quantite;
            controle.add(new VenteSousPrixAchat.Ligne(
                    unitaire, 0.0, prixAchatLigneCommande(ligne), quantite));
        }
        if (!VenteSousPrixAchat.encaisseSousPrixAchat(controle, 0.0)) {
            return;
        }
        // Selling below cost is refused unless the user holds CAISSE_VENDRE_SOUS_PRIX_ACHAT on the
        // structure. A null service counts as no permission.
        if (apiAuthorizationService != null
                && apiAuthorizationService.hasPermissionOnStructure(
                commande.getStructureId(), RoleKey.CAISSE_VENDRE_SOUS_PRIX_ACHAT)) {
            return;
        }
        // A null message service falls back to the built-in French text.
        String message = messageService != null
                ? messageService.get("vente.sous.prix.achat.refusee")
                : "Vous ne pouvez pas vendre en dessous du prix d'achat.";
        throw new IllegalArgumentException(message);
    }

    /**
     * Règle pure : la table d'une zone est accessible si {@code toutesZones} (voit toute la salle), {@code serveurIds} est vide
     * (zone ouverte à tous), ou {@code userId} y figure.
     */
    static boolean zoneVisiblePourServeur(String serveurIds, String userId, boolean toutesZones) {
        if (toutesZones) return true;
        // Without toutesZones, a blank user sees nothing, even in an open zone.
        if (blank(userId)) return false;
        String raw = serveurIds == null ? "" : serveurIds;
        if (raw.isBlank()) return true;
        String cible = userId.trim();
        // serveurIds holds one id per line. Any line break splits it, and each entry is trimmed
        // before comparison.
        for (String id : raw.split("\\R")) {
            if (cible.equals(id.trim())) return true;
        }
        return false;
    }

    /** Aucune restriction : toute table est accessible au serveur. */
    static boolean tableAccessiblePourServeur(
            List<RestoCommande> open,
            String commandeId,
            String serveurId,
            boolean voirToutes) {
        // Always true; the parameters are not read.
        return true;
    }

    /**
     * Vérifie que le serveur destinataire ({@code serveurId}) a droit à la table cible : table du tenant, table active,
     * et zone accessible à ce serveur (sauf rôle {@code RESTO_TABLES_TOUTES_ZONES}).
     */
    private void assertTableCiblePourServeur(
            String tableId,
            String serveurId,
            String commandeId,
            String structureId,
            String apiObjetId) {
        if (isBlank(serveurId)) {
            throw new IllegalArgumentException("Le serveur destinataire est requis");
        }
        RestoTable table = tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        tableId, structureId, apiObjetId)
                .orElseThrow(() -> new IllegalArgumentException("La table est introuvable pour ce tenant"));
        if (!table.isActif()) {
            throw new IllegalArgumentException("Cette table n'est pas active");
        }
        // The role is checked for the receiving server, not for the caller.
        boolean toutesZones = userHasRole(serveurId, structureId, "RESTO_TABLES_TOUTES_ZONES");
        // A table with no zone is open to any server.
        if (!isBlank(table.getZoneId())) {
            // A table with a zone cannot be checked when the zone repository is absent, so the
            // call fails instead of allowing it.
            if (zoneRepository == null) {
                throw new IllegalArgumentException("La zone de la table est introuvable");
            }
            RestoZone zone = zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                            table.getZoneId(), structureId, apiObjetId)
                    .orElseThrow(() -> new IllegalArgumentException("La zone de la table est introuvable"));
            if (!zoneVisiblePourServeur(zone.getServeurId(), serveurId, toutesZones)) {
                throw new IllegalArgumentException("Cette zone n'est pas accessible à ce serveur");
            }
        }
    }

    /**
     * Called when a server leaves a table: releases the edit lock and frees the table if nothing
     * is still open there.
     */
    private void relacherVerrouSourceSiServeurParti(
            String tableId,
            String structureId,
            String apiObjetId,
            String serveurSortantId) {
        if (isBlank(tableId)) {
            return;
        }
        List<RestoCommande> open = findOpenCommandesForTable(tableId, structureId, apiObjetId);
        String sortant = serveurSortantId == null ? "" : serveurSortantId.trim();
        // The table stays locked while the leaving server still has an open order on it. A blank
        // leaving id never counts as staying.
        boolean sortantReste = open.stream().anyMatch(c ->
                !sortant.isEmpty() && c.getServeurId() != null && sortant.equals(c.getServeurId().trim()));
        if (sortantReste) {
            return;
        }
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                        tableId, structureId, apiObjetId)
                .ifPresent(t -> {
                    // The table is set to LIBRE only when no open order is left and it was in a
                    // busy state. The edit lock is cleared and the table saved in both cases.
                    if (open.isEmpty()
                            && (t.getStatut() == StatutTable.OCCUPEE
                            || t.getStatut() == StatutTable.EN_PREPARATION
                            || t.getStatut() == StatutTable.PRETE_A_PAYER)) {
                        t.setStatut(StatutTable.LIBRE);
                    }
                    clearTableEditLock(t);
                    tableRepository.save(t);
                });
    }

}
