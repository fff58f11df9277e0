/*
 * Exposes HTTP endpoints that create, list, read, update and delete PaymentFournisseur records and
 * compute statistics and period totals over them, delegating all data work to
 * PaymentFournisseurService. Each endpoint checks its identifiers first and answers 400 with a
 * ReponseError when one is blank, then maps exceptions to statuses: IllegalArgumentException to
 * 400, EntityNotFoundException to 404 where caught, and anything else to 500 with the exception
 * message appended. The stats endpoint has two paths: a single structure, checked through
 * ApiAuthorizationService, or two or more distinct structure ids. In the second path the caller is
 * authorized over the whole set, each structure's stats are fetched in turn, and the private merge
 * helpers fold them into one result.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.models.PaymentFournisseur;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.dto.FournisseurPaymentStat;
import com.pelralio.suite.store.models.dto.PaymentFournisseurStatsDatas;
import com.pelralio.suite.store.models.dto.PaymentFournisseurTotauxPeriode;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.PaymentFournisseurService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/paiement-fournisseur")
@CrossOrigin(origins = "*")
public class PaymentFournisseurController {

    /**
     * Spring injects this field; every endpoint reads or writes payments only through this
     * service.
     */
    @Autowired
    private PaymentFournisseurService paymentFournisseurService;

    /**
     * Used only by getStats, to resolve the user and check the role before any statistics are
     * read.
     */
    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    /**
     * Used only in the multi-structure branch of getStats, to load the open structure and read its
     * abonnement id for authorization.
     */
    @Autowired
    private StructureRepository structureRepository;

    /**
     * Returns 201 with the entity the service produced, not the request body, so ids or values the
     * service fills in are what the client sees.
     */
    @PostMapping
    public ResponseEntity<?> createPaymentFournisseur(@RequestBody PaymentFournisseur payment) {
        try {
            // A null body is answered with 400 before the service is called.
            if (payment == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "Le corps de la requête est requis"));
            }

            PaymentFournisseur created = paymentFournisseurService.createPaymentFournisseur(payment);
            return ResponseEntity.status(HttpStatus.CREATED).body(created);

        } catch (IllegalArgumentException e) {
            // The service signals invalid payment data with IllegalArgumentException; its message
            // goes back unchanged as a 400.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la création du paiement: " + e.getMessage()));
        }
    }

    /**
     * Paged listing for one structure; page defaults to 0 and size to 20, and every filter
     * parameter is optional and passed to the service as received, null included.
     */
    @GetMapping
    public ResponseEntity<?> findAllByStructureId(
            @RequestParam(required = false) String filter,
            @RequestParam(required = false) List<String> fournisseurId,
            @RequestParam(required = false) String sortBy,

            @RequestParam(required = false) Boolean isPaymentFail,
            @RequestParam(required = false) Boolean isPaymentCompleted,
            @RequestParam(required = false) Boolean isPaymentNotCompleted,
            @RequestParam(required = false) List<PayementType> payementTypes,

            @RequestParam(required = false) Boolean isAscending,

            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,

            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        try {
            // A structureId that is present but blank, such as "  ", is rejected here with 400.
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The default order is most recently updated first; it applies whenever sortBy is
            // absent or blank.
            Sort sort = Sort.by(Sort.Direction.DESC, "updateAt");

            // sortBy arrives in snake case and goes through Utils.snakeToCamel before being used
            // as the sort property. The direction is ascending only when isAscending is exactly
            // true; null and false both give descending.
            if (sortBy != null && !sortBy.trim().isEmpty()) {
                String camelCaseSortBy = Utils.snakeToCamel(sortBy);
                Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
                sort = Sort.by(direction, camelCaseSortBy);
            }

            // PageRequest.of throws IllegalArgumentException for a negative page or a size below
            // 1; no specific catch handles it here, so it reaches the generic handler and becomes
            // a 500.
            Pageable pageable = PageRequest.of(page, size, sort);

            Page<PaymentFournisseur> result = paymentFournisseurService.findAllByStructureId(
                    isPaymentFail,
                    isPaymentCompleted,
                    isPaymentNotCompleted,
                    payementTypes,
                    structureId,
                    filter,
                    fournisseurId,
                    startDate,
                    endDate,
                    pageable);

            return ResponseEntity.ok(result);

        } catch (Exception e) {
            // Every failure in this endpoint, including a sort property the repository cannot
            // resolve, is reported as 500 with the exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des paiements: " + e.getMessage()));
        }
    }

    /**
     * Both dates are required here, unlike in getTotauxPeriode. The structureIds, userId and
     * roleKey parameters are only used to choose between single-structure and aggregated
     * statistics.
     */
    @GetMapping("/stats")
    public ResponseEntity<?> getStats(
            @RequestParam String structureId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(required = false) List<String> fournisseurId,
            @RequestParam(required = false) List<String> structureIds,
            @RequestParam(required = false) String userId,
            @RequestParam(required = false) String roleKey) {
        try {
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Equal start and end dates pass; only a start strictly after the end gives 400.
            if (startDate.isAfter(endDate)) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La date de début doit être antérieure ou égale à la date de fin"));
            }

            // structureIds may come as repeated parameters, as comma-separated values, or as both.
            // Each value is split on commas, blank parts are dropped and the rest are trimmed, so
            // ["a, b", "b"] gives [a, b, b] before the duplicates are removed.
            List<String> ids = new ArrayList<>();
            if (structureIds != null) {
                for (String raw : structureIds) {
                    if (raw == null) continue;
                    for (String part : raw.split(",")) {
                        if (!part.isBlank()) ids.add(part.trim());
                    }
                }
            }
            // distinct keeps first-occurrence order, so ids are later queried and merged in the
            // order the client sent them.
            ids = ids.stream().distinct().toList();
            // Aggregation needs at least two distinct ids. With zero or one, the code falls
            // through to the single-structure path, which uses structureId and ignores a lone
            // structureIds entry.
            if (ids.size() > 1) {
                // An unknown open structure raises MultiStructureException with 400; the catch
                // below turns it into that response.
                Structure current = structureRepository.findById(structureId)
                        .orElseThrow(() -> new MultiStructureException(HttpStatus.BAD_REQUEST,
                                "Structure ouverte introuvable"));
                // When roleKey is missing or blank, the name of DASHBOARD_FOURNISSEUR_VIEW is
                // checked instead.
                String aggregateRole = roleKey == null || roleKey.isBlank()
                        ? RoleKey.DASHBOARD_FOURNISSEUR_VIEW.getName()
                        : roleKey;
                // Authorization runs once for the whole id set, before any statistics are read. A
                // MultiStructureException thrown here is answered with the status it carries.
                String resolvedUserId = apiAuthorizationService.resolveUserId(userId);
                apiAuthorizationService.authorizeAtLeastTwo(
                        resolvedUserId,
                        current.getAbonnementId(),
                        aggregateRole,
                        ids);

                // The first structure's result is kept as the accumulator and each later one is
                // folded into it, so merged is that first object, mutated. structureId itself is
                // included only if it also appears in ids.
                PaymentFournisseurStatsDatas merged = null;
                for (String id : ids) {
                    PaymentFournisseurStatsDatas part =
                            paymentFournisseurService.getStats(id, startDate, endDate, fournisseurId);
                    merged = merged == null ? part : mergeFournisseurStats(merged, part);
                }
                return ResponseEntity.ok(merged);
            }

            // Same default role as in the aggregated path, but the check covers structureId only.
            String singleRole = roleKey == null || roleKey.isBlank()
                    ? RoleKey.DASHBOARD_FOURNISSEUR_VIEW.getName()
                    : roleKey;
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, singleRole);

            PaymentFournisseurStatsDatas result =
                    paymentFournisseurService.getStats(structureId, startDate, endDate, fournisseurId);
            return ResponseEntity.ok(result);

        } catch (MultiStructureException exception) {
            // Uses the status carried by the exception rather than a fixed one, so authorization
            // and lookup failures keep their own codes.
            return ResponseEntity.status(exception.getStatus())
                    .body(new ReponseError(exception.getStatus(), exception.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du calcul des statistiques fournisseur: " + e.getMessage()));
        }
    }

    @GetMapping("/totaux-periode")
    public ResponseEntity<?> getTotauxPeriode(
            @RequestParam String structureId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startDate,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endDate,
            @RequestParam(required = false) List<String> fournisseurId) {
        try {
            if (structureId == null || structureId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // Both dates are optional here; the order check runs only when both are given, and a
            // null on either side goes to the service as is.
            if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "La date de début doit être antérieure ou égale à la date de fin"));
            }

            PaymentFournisseurTotauxPeriode result = paymentFournisseurService.getTotauxPeriode(
                    structureId, startDate, endDate, fournisseurId);
            return ResponseEntity.ok(result);

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the service, for example on inputs it rejects, becomes
            // a 400 with its message.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors du calcul des totaux fournisseur: " + e.getMessage()));
        }
    }

    /**
     * No blank check is made on either identifier, and page and size go to the service as
     * received; every failure, including a missing record, comes back as 500.
     */
    @GetMapping("/fournisseur/{fournisseurId}")
    public ResponseEntity<?> findAllByFournisseurId(
            @PathVariable String fournisseurId,
            @RequestParam String structureId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        try {
            Page<PaymentFournisseur> result = paymentFournisseurService.findAllByFournisseurId(
                    fournisseurId, structureId, page, size);
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des paiements du fournisseur: " + e.getMessage()));
        }
    }

    /**
     * Only seven values are taken from the body: montantPayer, borderauxUrl, structureId,
     * employeAccountId, payementTypes, dateEcheance and the path id. Any other field the client
     * sends is ignored.
     */
    @PatchMapping("/{id}")
    public ResponseEntity<?> updatePaymentFournisseur(
            @PathVariable String id,
            @RequestBody PaymentFournisseur patch) {

        try {
            if (id == null || id.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du paiement est requis"));
            }

            // The structure id must come inside the body. A null body throws when getStructureId
            // is called and ends in the generic 500 handler.
            if (patch.getStructureId() == null || patch.getStructureId().isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de la structure est requis"));
            }

            // The service takes these values positionally, so the argument order must match its
            // parameter order exactly.
            PaymentFournisseur updated = paymentFournisseurService.updatePaymentFournisseur(
                    id,
                    patch.getMontantPayer(),
                    patch.getBorderauxUrl(),
                    patch.getStructureId(),
                    patch.getEmployeAccountId(),
                    patch.getPayementTypes(),
                    patch.getDateEcheance());

            return ResponseEntity.ok(updated);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));

        } catch (EntityNotFoundException e) {
            // The service reports an unknown payment id with EntityNotFoundException, mapped here
            // to 404.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du paiement: " + e.getMessage()));
        }
    }

    /** Modifie une ligne d'achat. */
    @PutMapping("/{id}/achat")
    public ResponseEntity<?> updateAchatFournisseur(
            @PathVariable String id,
            @RequestBody PaymentFournisseur patch) {
        // Unlike updatePaymentFournisseur, the whole body goes to the service unchanged and no
        // structure id is checked at this level.
        try {
            if (id == null || id.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant de l'achat est requis"));
            }
            return ResponseEntity.ok(paymentFournisseurService.updateAchatFournisseur(id, patch));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la modification de l'achat: " + e.getMessage()));
        }
    }

    /**
     * Read-only lookup scoped by structureId. Only the path id is checked for blankness;
     * structureId is passed to the service as received.
     */
    @GetMapping("/{id}")
    public ResponseEntity<?> justGetPaymentFournisseur(
            @PathVariable String id,
            @RequestParam String structureId) {

        try {
            if (id == null || id.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du paiement est requis"));
            }

            PaymentFournisseur updated = paymentFournisseurService.justGetPaymentFournisseur(
                    id, structureId);

            return ResponseEntity.ok(updated);

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));

        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la mise à jour du paiement: " + e.getMessage()));
        }
    }

    /**
     * On success the body is a plain text confirmation rather than the deleted entity.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<?> deletePaymentFournisseur(
            @PathVariable String id,
            @RequestParam String structureId) {

        try {
            if (id == null || id.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant du paiement est requis"));
            }

            // The structureId is passed along so the service can scope the deletion; not-found and
            // argument errors map to 404 and 400.
            paymentFournisseurService.deletePaymentFournisseur(id, structureId);
            return ResponseEntity.ok("Paiement supprimé avec succès");

        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));

        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la suppression du paiement: " + e.getMessage()));
        }
    }

    /**
     * Folds right into left and returns left, which is mutated in place. Null numbers count as
     * zero, and counts and amounts are added field by field.
     */
    private PaymentFournisseurStatsDatas mergeFournisseurStats(
            PaymentFournisseurStatsDatas left,
            PaymentFournisseurStatsDatas right) {

        double montant = sum(left.getTotalMontantPayer(), right.getTotalMontantPayer());
        double reste = sum(left.getTotalResteApaye(), right.getTotalResteApaye());
        double echoue = sum(left.getTotalPaiementEchoue(), right.getTotalPaiementEchoue());
        double marchandise = sum(left.getTotalMarchandiseCommandee(), right.getTotalMarchandiseCommandee());

        // Previous-period figures are summed too, so the change percentages below are recomputed
        // from the merged totals. Adding the parts' own percentages would be wrong: left 100 vs 50
        // (+100%) with right 50 vs 50 (0%) merges to 150 vs 100, which is +50%.
        double prevMontant = sum(left.getPreviousMontantPayer(), right.getPreviousMontantPayer());
        double prevReste = sum(left.getPreviousResteApaye(), right.getPreviousResteApaye());
        double prevEchoue = sum(left.getPreviousPaiementEchoue(), right.getPreviousPaiementEchoue());
        double prevMarchandise = sum(left.getPreviousMarchandiseCommandee(), right.getPreviousMarchandiseCommandee());

        left.setTotalMontantPayer(montant);
        left.setTotalResteApaye(reste);
        left.setTotalPaiementEchoue(echoue);
        left.setTotalMarchandiseCommandee(marchandise);
        left.setNbrPaiements(sumInt(left.getNbrPaiements(), right.getNbrPaiements()));
        left.setNbrFournisseursConcernes(sumInt(left.getNbrFournisseursConcernes(), right.getNbrFournisseursConcernes()));
        left.setNbrEcheancesDepassees(sumInt(left.getNbrEcheancesDepassees(), right.getNbrEcheancesDepassees()));

        left.setPreviousMontantPayer(prevMontant);
        left.setPreviousResteApaye(prevReste);
        left.setPreviousPaiementEchoue(prevEchoue);
        left.setPreviousMarchandiseCommandee(prevMarchandise);
        left.setChangeMontantPayer(changePercent(montant, prevMontant));
        left.setChangeResteApayer(changePercent(reste, prevReste));
        left.setChangePaiementEchoue(changePercent(echoue, prevEchoue));
        left.setChangeMarchandiseCommandee(changePercent(marchandise, prevMarchandise));

        // Labels and period type come from the first side that has them; the two sides are not
        // checked for agreement.
        if (left.getBucketLabels() == null || left.getBucketLabels().isEmpty()) {
            left.setBucketLabels(right.getBucketLabels());
        }
        if (left.getPeriodType() == null || left.getPeriodType().isBlank()) {
            left.setPeriodType(right.getPeriodType());
        }

        // Sparklines are added index by index, so buckets are assumed to line up positionally
        // across structures.
        left.setSparklineMontantPayerData(sumIntList(left.getSparklineMontantPayerData(), right.getSparklineMontantPayerData()));
        left.setSparklineResteApayerData(sumIntList(left.getSparklineResteApayerData(), right.getSparklineResteApayerData()));
        left.setSparklinePaiementEchoueData(sumIntList(left.getSparklinePaiementEchoueData(), right.getSparklinePaiementEchoueData()));
        left.setSparklineMarchandiseCommandeeData(sumIntList(
                left.getSparklineMarchandiseCommandeeData(),
                right.getSparklineMarchandiseCommandeeData()));
        // expectedPoints follows the merged montantPayer sparkline length when that list exists.
        // Otherwise left's value is kept, or right's is taken if left has none.
        if (left.getSparklineMontantPayerData() != null) {
            left.setExpectedPoints(left.getSparklineMontantPayerData().size());
        } else if (left.getExpectedPoints() == null) {
            left.setExpectedPoints(right.getExpectedPoints());
        }

        left.setPayementTypeStats(sumMap(left.getPayementTypeStats(), right.getPayementTypeStats()));
        left.setCategorieStats(sumMap(left.getCategorieStats(), right.getCategorieStats()));
        left.setTopFournisseurs(mergeTopFournisseurs(left.getTopFournisseurs(), right.getTopFournisseurs()));
        return left;
    }

    /**
     * Combines both lists by fournisseurId, sorts by montantPayer descending with null as 0, and
     * keeps the top 8. The stream sort is stable, so ties keep first-seen order, left before
     * right.
     */
    private List<FournisseurPaymentStat> mergeTopFournisseurs(
            List<FournisseurPaymentStat> left,
            List<FournisseurPaymentStat> right) {
        // A LinkedHashMap keeps insertion order, which is what decides the order of tied amounts.
        java.util.Map<String, FournisseurPaymentStat> merged = new java.util.LinkedHashMap<>();
        addTop(merged, left);
        addTop(merged, right);
        return merged.values().stream()
                .sorted((a, b) -> Double.compare(
                        b.getMontantPayer() == null ? 0d : b.getMontantPayer(),
                        a.getMontantPayer() == null ? 0d : a.getMontantPayer()))
                .limit(8)
                .toList();
    }

    /**
     * Adds one list into the accumulator, summing the amounts of entries that share a
     * fournisseurId. A null list is skipped.
     */
    private void addTop(java.util.Map<String, FournisseurPaymentStat> merged, List<FournisseurPaymentStat> list) {
        if (list == null) return;
        for (FournisseurPaymentStat item : list) {
            // Null items and items without a fournisseurId are skipped, since they cannot be
            // keyed.
            if (item == null || item.getFournisseurId() == null || item.getFournisseurId().isBlank()) {
                continue;
            }
            FournisseurPaymentStat current = merged.get(item.getFournisseurId());
            if (current == null) {
                // A new stat is built with only fournisseurId, nom and montantPayer, so later
                // additions mutate this copy and never the caller's item.
                merged.put(item.getFournisseurId(), FournisseurPaymentStat.builder()
                        .fournisseurId(item.getFournisseurId())
                        .nom(item.getNom())
                        .montantPayer(item.getMontantPayer() == null ? 0d : item.getMontantPayer())
                        .build());
            } else {
                current.setMontantPayer(sum(current.getMontantPayer(), item.getMontantPayer()));
                // The name is filled from a later item only when the stored one is null or blank;
                // an existing name is never overwritten.
                if ((current.getNom() == null || current.getNom().isBlank()) && item.getNom() != null) {
                    current.setNom(item.getNom());
                }
            }
        }
    }

    /**
     * Returns a new map with left's entries first, then right's keys added or summed. A key
     * present only in left keeps its value unchanged, even if that value is null.
     */
    private java.util.Map<String, Double> sumMap(
            java.util.Map<String, Double> left,
            java.util.Map<String, Double> right) {
        java.util.Map<String, Double> result = new java.util.LinkedHashMap<>();
        if (left != null) result.putAll(left);
        if (right != null) {
            for (java.util.Map.Entry<String, Double> entry : right.entrySet()) {
                result.put(entry.getKey(), sum(result.get(entry.getKey()), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * When one side is null, the other list itself is returned, not a copy. Otherwise the result
     * is as long as the longer list, with missing or null slots counted as 0: [1,2,3] and [4,5]
     * give [5,7,3].
     */
    private List<Integer> sumIntList(List<Integer> left, List<Integer> right) {
        if (left == null) return right;
        if (right == null) return left;
        int size = Math.max(left.size(), right.size());
        List<Integer> summed = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int a = i < left.size() && left.get(i) != null ? left.get(i) : 0;
            int b = i < right.size() && right.get(i) != null ? right.get(i) : 0;
            summed.add(a + b);
        }
        return summed;
    }

    /**
     * Treats null as zero so that a partial DTO from one structure still merges.
     */
    private double sum(Double a, Double b) {
        return (a == null ? 0d : a) + (b == null ? 0d : b);
    }

    private int sumInt(Integer a, Integer b) {
        return (a == null ? 0 : a) + (b == null ? 0 : b);
    }

    /**
     * With no previous value, the change is 0 when current is also 0 and 100 otherwise, whatever
     * the sign of current. Otherwise it is the relative change: current 150 against previous 100
     * gives 50, and current 50 against 100 gives -50.
     */
    private double changePercent(double current, double previous) {
        if (previous == 0d) return current == 0d ? 0d : 100d;
        return ((current - previous) / previous) * 100d;
    }
}
