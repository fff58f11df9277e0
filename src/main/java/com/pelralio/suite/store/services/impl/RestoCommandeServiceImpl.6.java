package com.pelralio.suite.store.services.impl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoCommandeEmballage;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.StatutCommandeResto;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.models.enums.StatutTable;
import com.pelralio.suite.store.models.enums.StatutTransactionCommande;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoCommandeEmballageRepository;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoLigneCommandeRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.TransactionCommandeRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MessageService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.VenteSousPrixAchat;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.ToDoubleFunction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoCommandeServiceImpl implements RestoCommandeService {

    private final RestoCommandeRepository commandeRepository;
    private final RestoLigneCommandeRepository ligneRepository;
    @Autowired
    private RestoCommandeEmballageRepository emballageRepository;
    private final RestoTableRepository tableRepository;
    private final EquipementRepository equipementRepository;
    private final TransactionCommandeRepository transactionCommandeRepository;
    private final ObjectMapper objectMapper;

    @Autowired
    private ApiAuthorizationService apiAuthorizationService;
    @Autowired
    private MessageService messageService;

    /**
     * Total d'une commande = Σ lignes commerciales + Σ emballages + frais de livraison.
     */
    static double sumMontantCommande(List<RestoLigneCommande> lignes,
                                      ToDoubleFunction<RestoLigneCommande> lineTotalFn,
                                      List<RestoCommandeEmballage> emballages,
                                      double fraisLivraison) {
        // A null list or function contributes 0. Only commercial lines count, and delivery fees
        // are added as given.
        double lignesTotal = lignes == null || lineTotalFn == null
                ? 0.0
                : lignes.stream()
                .filter(RestoCommandeServiceImpl::isLigneCommerciale)
                .mapToDouble(lineTotalFn)
                .sum();
        // Null packaging entries are skipped. Each entry adds price × quantity.
        double emballagesTotal = emballages == null ? 0.0 : emballages.stream()
                .filter(java.util.Objects::nonNull)
                .mapToDouble(e -> e.getPrixUnitaire() * e.getQuantite())
                .sum();
        return lignesTotal + emballagesTotal + fraisLivraison;
    }

    private void recalculateTotal(RestoCommande commande) {
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        // The total must be set before clampRemise, which caps against it. resyncFacturation then
        // reads the saved net.
        commande.setTotal(sumMontantCommande(lignes, this::lineTotal, emballages, commande.getFraisLivraison()));
        // Remise plafonnée au total de la commande.
        clampRemise(commande);
        commandeRepository.save(commande);
        resyncFacturation(commande);
    }

    /**
     * Refuse une vente à perte sauf autorisation explicite CAISSE_VENDRE_SOUS_PRIX_ACHAT.
     */
    private void assertPeutEncaisserAuPrixAchat(RestoCommande commande, Double remiseDemandee) {
        if (commande == null || isBlank(commande.getId())) return;
        List<RestoLigneCommande> lignes = ligneRepository.findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        List<VenteSousPrixAchat.Ligne> controle = new ArrayList<>();
        for (RestoLigneCommande ligne : lignes) {
            if (ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) continue;
            double quantite = ligne.getQuantite();
            // Lines with a quantity of 0.009 or less are skipped, which also avoids dividing by
            // zero.
            if (quantite <= 0.009) continue;
            // The unit price includes option supplements. A line totalling 16 for quantity 2 is
            // checked at 8 per unit. An invalid options JSON throws here before the shot check
            // runs.
            double unitaire = lineTotal(ligne) / quantite;
            Double achat = prixAchatLigneCommande(ligne);
            controle.add(new VenteSousPrixAchat.Ligne(unitaire, 0.0, achat, quantite));
        }
        List<RestoCommandeEmballage> emballages = emballageRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        for (RestoCommandeEmballage em : emballages) {
            // A packaging quantity of zero or less is checked as 1. In sumMontantCommande the same
            // entry adds price × 0, which is nothing.
            double q = em.getQuantite() <= 0 ? 1.0 : em.getQuantite();
            // Packaging and delivery fees are passed with a null purchase price.
            controle.add(new VenteSousPrixAchat.Ligne(em.getPrixUnitaire(), 0.0, null, q));
        }
        if (commande.getFraisLivraison() > 0.009) {
            controle.add(new VenteSousPrixAchat.Ligne(commande.getFraisLivraison(), 0.0, null, 1.0));
        }
        // A negative requested discount is treated as 0. A null request falls back to the discount
        // stored on the commande.
        double remise = remiseDemandee != null
                ? Math.max(0.0, remiseDemandee)
                : remiseOf(commande);
        // The permission is looked up only when the sale is found to be below purchase price.
        if (!VenteSousPrixAchat.encaisseSousPrixAchat(controle, remise)) return;
        if (apiAuthorizationService != null
                && apiAuthorizationService.hasPermissionOnStructure(
                commande.getStructureId(), RoleKey.CAISSE_VENDRE_SOUS_PRIX_ACHAT)) {
            return;
        }
        // Without a MessageService, the French default text is used.
        String message = messageService != null
                ? messageService.get("vente.sous.prix.achat.refusee")
                : "Vous ne pouvez pas vendre en dessous du prix d'achat.";
        throw new IllegalArgumentException(message);
    }

    private Double prixAchatLigneCommande(RestoLigneCommande ligne) {
        if (ligne.getPrixAchat() != null) return ligne.getPrixAchat();
        // Ligne avec une option BOISSON_SHOT : pas de prix d'achat de référence.
        if (optionsContiennentShot(ligne)) return null;
        String platId = ligne.getPlatId();
        if (platId == null || platId.isBlank()) return null;
        // A missing Equipement yields a null purchase price rather than an error.
        return equipementRepository.findById(platId).map(Equipement::getPrix).orElse(null);
    }

    private boolean optionsContiennentShot(RestoLigneCommande ligne) {
        if (isBlank(ligne.getOptionsChoisies())) return false;
        try {
            JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
            if (!options.isArray()) return false;
            for (JsonNode option : options) {
                if ("BOISSON_SHOT".equalsIgnoreCase(option.path("type").asText(""))) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Remise courante de la commande (jamais négative ; 0 si absente). */
    private double remiseOf(RestoCommande commande) {
        // A null, zero or negative discount yields 0.
        if (commande == null || commande.getRemise() == null || commande.getRemise() <= 0) return 0.0;
        return commande.getRemise();
    }

    /** Net à régler = total − remise (plancher 0). */
    private double netDue(RestoCommande commande) {
        // With a total of 50 and a discount of 8, the net is 42. A discount above the total still
        // yields 0.
        return Math.max(0.0, commande.getTotal() - remiseOf(commande));
    }

    /** Borne la remise dans [0, total] pour que le net reste ≥ 0. */
    private void clampRemise(RestoCommande commande) {
        double remise = commande.getRemise() == null ? 0.0 : commande.getRemise();
        if (remise < 0) remise = 0.0;
        // A negative total caps at 0. With a total of 20 and a discount of 25, the discount
        // becomes 20, so the net is 0.
        double cap = Math.max(0.0, commande.getTotal());
        if (remise > cap) remise = cap;
        commande.setRemise(remise);
    }

    /** Règlement / rendu à exposer sur une commande. */
    record AffichageEncaissement(Double montantRecu, Double montantRemis) {}

    /**
     * Valide et résout le règlement / rendu affichables.
     * <ul>
     *   <li>Couvert → règlement et rendu requis, règlement ≥ montant payé,
     *       rendu dans [0, règlement − montant payé].</li>
     *   <li>Non couvert → aucun rendu accepté ; résultat (null, 0).</li>
     * </ul>
     */
    static AffichageEncaissement resoudreAffichageEncaissement(
            boolean couvert, double montantPaye, Double montantRecu, Double montantRemis) {
        if (!couvert) {
            // Net non couvert : aucun rendu ne peut être déclaré ni exposé.
            if (montantRemis != null && montantRemis > 0.009) {
                throw new IllegalArgumentException("Aucun rendu tant que le règlement ne couvre pas le net");
            }
            // The règlement is always cleared and the rendu forced to 0 when the net is not
            // covered.
            return new AffichageEncaissement(null, 0.0);
        }
        // On a covered commande, both values must be provided, even when the rendu is 0.
        if (montantRecu == null || montantRemis == null) {
            throw new IllegalArgumentException(
                    "Le règlement et le rendu sont requis lorsque la commande est soldée");
        }
        if (montantRemis < 0) {
            throw new IllegalArgumentException("Le rendu ne peut pas être négatif");
        }
        // Le règlement doit couvrir le montant payé.
        if (montantRecu + 0.009 < montantPaye) {
            throw new IllegalArgumentException("Le règlement ne peut pas être inférieur au montant payé");
        }
        // Rendu cohérent : le rendu ne peut pas dépasser l'écart entre le règlement et le montant payé.
        double maxRemis = Math.max(0.0, montantRecu - montantPaye);
        if (montantRemis > maxRemis + 0.009) {
            throw new IllegalArgumentException(
                    "Le rendu dépasse l'écart entre le règlement et le montant payé");
        }
        return new AffichageEncaissement(montantRecu, montantRemis);
    }

    /** Règlement à exposer sur la facture : montant saisi sur la commande, sinon le montant payé. */
    static double montantRecuFacture(Double montantRecuCommande, double montantPaye) {
        // A null règlement falls back to the amount paid, so the invoice shows an exact payment.
        return montantRecuCommande != null ? montantRecuCommande : montantPaye;
    }

    /** Rendu à exposer sur la facture : montant saisi sur la commande, sinon 0. */
    static double montantRemisFacture(Double montantRemisCommande) {
        return montantRemisCommande != null ? montantRemisCommande : 0.0;
    }

    /**
     * Indique si l'affichage Règlement / Rendu doit être effacé : seulement quand le net
     * n'est pas couvert et que la commande n'est pas clôturée.
     */
    static boolean doitEffacerAffichageEncaissement(boolean couvert, StatutCommandeResto statut) {
        if (couvert) return false;
        return statut != StatutCommandeResto.CLOTUREE;
    }

    private void resyncFacturation(RestoCommande commande) {
        if (commande == null || isBlank(commande.getId())) return;

        // Annulled, offered and dégustation commandes keep their montantPaye and statuses
        // untouched.
        if (commande.getStatut() == StatutCommandeResto.ANNULEE) return;
        if (commande.getFactureStatus() == FactureStatus.OFFERT
                || commande.getFactureStatus() == FactureStatus.DEGUSTATION) return;

        double paidSum = sumActivePayments(commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        // Le seuil de soldement se compare au net (total − remise), pas au total brut.
        double due = netDue(commande);
        // Sans aucune transaction, un montant payé déjà enregistré sur une commande PAYE ou AVANCES
        // prime sur la somme des transactions.
        boolean aucuneTransaction = !aUneTransactionActive(
                commande.getId(), commande.getStructureId(), commande.getApiObjetId())
                && toutesTransactions(commande).isEmpty();
        double montantDejaEnregistre = commande.getMontantPaye() == null ? 0.0 : commande.getMontantPaye();
        boolean argentSansTransaction = aucuneTransaction
                && montantDejaEnregistre > 0.009
                && (commande.getFactureStatus() == FactureStatus.PAYE
                || commande.getFactureStatus() == FactureStatus.AVANCES);
        // Money recorded on a PAYE or AVANCES commande with no transaction at all is kept as the
        // reference. Otherwise the sum of active transactions replaces montantPaye, even when that
        // sum is lower.
        double reference = argentSansTransaction ? montantDejaEnregistre : paidSum;
        // Le montant déjà enregistré n'est pas réécrit.
        if (!argentSansTransaction) commande.setMontantPaye(reference);

        // Couverture à 0,009 près.
        boolean fullyCovered = reference + 0.009 >= due;
        // The display is cleared only when the net is not covered and the commande is not
        // CLOTUREE. A closed commande keeps its règlement and rendu even after being reopened for
        // payment.
        if (doitEffacerAffichageEncaissement(fullyCovered, commande.getStatut())) {
            commande.setMontantRecu(null);
            commande.setMontantRemis(0.0);
        }
        if (fullyCovered) {
            commande.setFactureStatus(FactureStatus.PAYE);
            // A CLOTUREE or ENCAISSEE commande that is covered keeps its statut and returns before
            // the table check. Only the transition into ENCAISSEE can release the table.
            if (commande.getStatut() == StatutCommandeResto.CLOTUREE) {
                commandeRepository.save(commande);
                return;
            }
            if (commande.getStatut() == StatutCommandeResto.ENCAISSEE) {
                commandeRepository.save(commande);
                return;
            }
            commande.setStatut(StatutCommandeResto.ENCAISSEE);
            // Un paiement couvrant à l'arrondi près est relevé jusqu'au net.
            if (reference < due) {
                commande.setMontantPaye(due);
            }
            commandeRepository.save(commande);
            libererTableSiPlusDeCommandeOuverte(commande);
            return;
        }

        // A commande that was never sold and has received nothing keeps its current factureStatus.
        // Once it has been encaissée, clôturée or invoiced, or holds money, it falls back to
        // AVANCES if it holds money and to NON_PAYE otherwise.
        boolean dejaVendue = commande.getStatut() == StatutCommandeResto.ENCAISSEE
                || commande.getStatut() == StatutCommandeResto.CLOTUREE
                || commande.getFactureStatus() == FactureStatus.AVANCES
                || commande.getFactureStatus() == FactureStatus.NON_PAYE
                || commande.getFactureStatus() == FactureStatus.PAYE
                || reference > 0.009;
        if (dejaVendue) {
            commande.setFactureStatus(reference > 0.009 ? FactureStatus.AVANCES : FactureStatus.NON_PAYE);
        }
        commandeRepository.save(commande);
    }

    /**
     * Annulled transactions are excluded, and a null montant counts as 0.
     */
    private double sumActivePayments(String commandeId, String structureId, String apiObjetId) {
        return transactionCommandeRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commandeId, structureId, apiObjetId)
                .stream()
                .filter(t -> t.getStatut() != StatutTransactionCommande.ANNULEE)
                .mapToDouble(t -> t.getMontant() == null ? 0.0 : t.getMontant())
                .sum();
    }

    /** Statut ouvert déduit des quantités envoyées et servies des lignes. */
    private StatutCommandeResto resolveOpenStatutFromLignes(RestoCommande commande) {
        List<RestoLigneCommande> lignes = ligneRepository
                .findByCommandeIdAndStructureIdAndApiObjetIdAndDeleteAtIsNullOrderByCreateAtAsc(
                        commande.getId(), commande.getStructureId(), commande.getApiObjetId());
        // A commande without lines stays OUVERTE.
        if (lignes.isEmpty()) return StatutCommandeResto.OUVERTE;
        boolean anySent = lignes.stream().anyMatch(l -> l.getQuantiteEnvoyee() > 0);
        // Served quantity may fall short by 1e-9 and still count as fully served.
        boolean allServed = lignes.stream().allMatch(l -> l.getQuantiteServie() + 1e-9 >= l.getQuantite());
        // SERVIE needs at least one line sent. Lines fully served but never sent leave the
        // commande OUVERTE.
        if (allServed && anySent) return StatutCommandeResto.SERVIE;
        if (anySent) return StatutCommandeResto.EN_PREPARATION;
        return StatutCommandeResto.OUVERTE;
    }

    // --- Libération de la table ---

    private static boolean isStatutClos(StatutCommandeResto statut) {
        return statut == StatutCommandeResto.ENCAISSEE
                || statut == StatutCommandeResto.CLOTUREE
                || statut == StatutCommandeResto.ANNULEE;
    }

    /** Une commande occupe encore la table tant qu'elle n'est ni encaissée, clôturée ni annulée. */
    private static boolean occupeEncoreLaTable(RestoCommande commande) {
        return commande != null && !isStatutClos(commande.getStatut());
    }

    /**
     * Ne libère la table que si plus aucune autre commande de la même table n'est encore ouverte.
     */
    private void libererTableSiPlusDeCommandeOuverte(RestoCommande commande) {
        if (commande == null || isBlank(commande.getTableId())) return;
        String structureId = commande.getStructureId();
        String apiObjetId = commande.getApiObjetId();
        // The id is trimmed before lookup. The comparison below uses commande ids, not the table
        // id.
        String tableId = commande.getTableId().trim();
        List<RestoCommande> autres = commandeRepository
                .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId);
        // The commande being settled is excluded by id. Its statut may already be closed, but this
        // keeps the check independent of that.
        boolean stillOpen = autres.stream()
                .anyMatch(c -> !java.util.Objects.equals(c.getId(), commande.getId()) && occupeEncoreLaTable(c));
        if (!stillOpen) {
            libererTable(tableId, structureId, apiObjetId);
        }
    }

    private void libererTable(String tableId, String structureId, String apiObjetId) {
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .ifPresent(t -> {
                    // Only occupied, in-preparation or ready-to-pay tables become LIBRE. Other
                    // statuses are kept, but the edit lock is cleared in every case.
                    if (t.getStatut() == StatutTable.OCCUPEE
                            || t.getStatut() == StatutTable.EN_PREPARATION
                            || t.getStatut() == StatutTable.PRETE_A_PAYER) {
                        t.setStatut(StatutTable.LIBRE);
                    }
                    clearTableEditLock(t);
                    tableRepository.save(t);
                });
    }

    /** Libère les tables occupées sans commande ouverte ; renvoie le nombre de tables libérées. */
    private int libererTablesSansCommandeOuverte(String structureId, String apiObjetId) {
        // The intersection cast makes the lambda both Serializable and a Specification. The query
        // only targets live tables in the three occupied statuses.
        List<RestoTable> tables = tableRepository.findAll((Serializable & Specification<RestoTable>) (root, query, cb) -> cb.and(
                cb.equal(root.get("structureId"), structureId),
                cb.equal(root.get("apiObjetId"), apiObjetId),
                cb.isNull(root.get("deleteAt")),
                root.get("statut").in(StatutTable.OCCUPEE, StatutTable.EN_PREPARATION, StatutTable.PRETE_A_PAYER)
        ));
        int freed = 0;
        for (RestoTable table : tables) {
            // Tables without an id are left untouched and not counted.
            if (isBlank(table.getId())) continue;
            boolean stillOpen = commandeRepository
                    .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(table.getId(), structureId, apiObjetId)
                    .stream()
                    .anyMatch(RestoCommandeServiceImpl::occupeEncoreLaTable);
            // A table stays occupied while any of its commandes is neither ENCAISSEE, CLOTUREE nor
            // ANNULEE.
            if (stillOpen) continue;
            table.setStatut(StatutTable.LIBRE);
            clearTableEditLock(table);
            tableRepository.save(table);
            freed++;
        }
        return freed;
    }

    /** Relâche le verrou de la table et la libère si plus aucune commande ne l'occupe. */
    private void relacherVerrouTablePourPassation(String tableId, String structureId, String apiObjetId) {
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                .ifPresent(t -> {
                    boolean stillOpen = commandeRepository
                            .findByTableIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(tableId, structureId, apiObjetId)
                            .stream()
                            .anyMatch(RestoCommandeServiceImpl::occupeEncoreLaTable);
                    // The lock is released even when the table stays occupied. Only the status
                    // change depends on there being no open commande.
                    if (!stillOpen && (t.getStatut() == StatutTable.OCCUPEE
                            || t.getStatut() == StatutTable.EN_PREPARATION
                            || t.getStatut() == StatutTable.PRETE_A_PAYER)) {
                        t.setStatut(StatutTable.LIBRE);
                    }
                    clearTableEditLock(t);
                    tableRepository.save(t);
                });
    }

    private static void clearTableEditLock(RestoTable table) {
        table.setEditLockUserId(null);
        table.setEditLockExpiresAt(null);
        // A table lock holds the commande id as well. clearCommandeEditLock has no such field to
        // reset.
        table.setEditLockCommandeId(null);
    }

    private static void clearCommandeEditLock(RestoCommande commande) {
        commande.setEditLockUserId(null);
        commande.setEditLockExpiresAt(null);
    }

    private void reoccuperTableSiBesoin(RestoCommande commande) {
        if (isBlank(commande.getTableId())) return;
        tableRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                commande.getTableId(), commande.getStructureId(), commande.getApiObjetId())
                .ifPresent(t -> {
                    // Only a LIBRE table is moved back to PRETE_A_PAYER. Any other status is kept
                    // and nothing is saved.
                    if (t.getStatut() == StatutTable.LIBRE) {
                        t.setStatut(StatutTable.PRETE_A_PAYER);
                        tableRepository.save(t);
                    }
                });
    }

    // --- Helpers ---

    private double lineTotal(RestoLigneCommande ligne) {
        double supplements = 0;
        if (!isBlank(ligne.getOptionsChoisies())) {
            try {
                JsonNode options = objectMapper.readTree(ligne.getOptionsChoisies());
                if (!options.isArray()) {
                    // This is rethrown unchanged by the first catch, so it is not wrapped in the
                    // generic invalid-JSON message.
                    throw new IllegalArgumentException("Les options choisies doivent être un tableau JSON");
                }
                for (JsonNode option : options) {
                    double prix = option.path("prixSupplement").asDouble(0);
                    double qteOption = option.path("quantite").asDouble(1.0);
                    // An option quantity of zero, of less, or absent counts as 1.
                    if (qteOption <= 0) qteOption = 1.0;
                    supplements += prix * qteOption;
                }
            } catch (IllegalArgumentException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException("Le JSON des options choisies est invalide", e);
            }
        }
        // Supplements are added per unit before multiplying. A price of 5 with one option at 1.5 ×
        // 2 and quantity 2 gives (5 + 3) × 2 = 16.
        return (ligne.getPrixUnitaire() + supplements) * ligne.getQuantite();
    }

    private RestoCommande hydrate(RestoCommande commande) {
        if (commande == null) return null;
        // A null commande returns null without hydration.
        hydrateAll(List.of(commande));
        return commande;
    }
}
