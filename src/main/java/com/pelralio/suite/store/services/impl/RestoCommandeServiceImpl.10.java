package com.pelralio.suite.store.services.impl;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.RestoEncaissementResume;
import com.pelralio.suite.store.dto.RestoKitchenActionResponse;
import com.pelralio.suite.store.dto.RestoKitchenCancelRequest;
import com.pelralio.suite.store.dto.RestoKitchenDelta;
import com.pelralio.suite.store.dto.RestoKitchenStateResponse;
import com.pelralio.suite.store.exceptions.RestoKitchenConflictException;
import com.pelralio.suite.store.models.RestoBonCommande;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoKitchenClientRequest;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.models.enums.RestoKitchenOperation;
import com.pelralio.suite.store.models.enums.StatutLigneCommande;
import com.pelralio.suite.store.repositories.RestoCommandeRepository;
import com.pelralio.suite.store.repositories.RestoKitchenClientRequestRepository;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.RestoCommandeSseHub;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
@Transactional
@RequiredArgsConstructor
public class RestoCommandeServiceImpl implements RestoCommandeService {

	private final RestoCommandeRepository commandeRepository;
	private final RestoKitchenClientRequestRepository kitchenClientRequestRepository;
	private final ObjectMapper objectMapper;
	private final RestoCommandeSseHub restoCommandeSseHub;

	@PersistenceContext
	private EntityManager entityManager;

	/* ------------------------------------------------------------------
	 * Annulation (categories + quantites par ligne)
	 * ------------------------------------------------------------------ */

	private Map<String, Double> resolveCancelQuantities(RestoKitchenCancelRequest request,
			List<RestoLigneCommande> lignes,
			Map<String, String> categorieByPlat,
			java.util.Set<String> categoryIds,
			Map<String, Map<String, Double>> ledger,
			String printConfigId) {

		// Entries keep the request's order, so the deltas built from this map list lines in the
		// order the caller sent or the order of the lignes.
		Map<String, Double> result = new LinkedHashMap<>();
		// If two lines share an id, the first one is kept rather than failing on the duplicate
		// key.
		Map<String, RestoLigneCommande> byId = lignes.stream()
				.collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));

		// When explicit per-line quantities are given, they take over entirely and the function
		// returns here. The ledger-based cancelable amount is not consulted on this path.
		if (request.getCancelQuantities() != null && !request.getCancelQuantities().isEmpty()) {
			for (Map.Entry<String, Double> entry : request.getCancelQuantities().entrySet()) {
				// Blank keys are skipped. Other keys are trimmed before lookup, so " L1 " matches
				// line "L1".
				if (isBlank(entry.getKey())) {
					continue;
				}
				RestoLigneCommande ligne = byId.get(entry.getKey().trim());
				// Unknown ids, and lines outside the ligneIds or category filter, are dropped
				// silently rather than rejected.
				if (ligne == null || !matchesCancelFilter(ligne, categorieByPlat, categoryIds, request.getLigneIds())) {
					continue;
				}
				// A null quantity counts as zero. Zero and negative values fall below the 1e-9
				// tolerance and never reach the result.
				double qty = entry.getValue() == null ? 0 : entry.getValue();
				if (qty > 1e-9) {
					result.put(ligne.getId(), qty);
				}
			}
			return result;
		}

		// A null targetIds means no id filter, and every line is a candidate. An empty or
		// all-blank ligneIds list behaves the same as an absent one only when the list itself is
		// empty.
		java.util.Set<String> targetIds = null;
		if (request.getLigneIds() != null && !request.getLigneIds().isEmpty()) {
			targetIds = request.getLigneIds().stream()
					.filter(id -> !isBlank(id))
					.map(String::trim)
					.collect(Collectors.toCollection(java.util.LinkedHashSet::new));
		}

		for (RestoLigneCommande ligne : lignes) {
			if (targetIds != null && !targetIds.contains(ligne.getId())) {
				continue;
			}
			// A non-null categoryIds set restricts the lines to those whose plat has a known
			// category in the set. A plat with no category mapping is then excluded, never
			// included by default.
			if (categoryIds != null) {
				String cat = categorieByPlat.getOrDefault(ligne.getPlatId(), "");
				if (isBlank(cat) || !categoryIds.contains(cat)) {
					continue;
				}
			}
			// Without explicit quantities, everything still sent but not yet served is cancelled.
			// For example, 3 sent and 1 served gives 2.
			double cancelable = cancelableQuantity(ligne, printConfigId, ledger);
			if (cancelable > 1e-9) {
				result.put(ligne.getId(), cancelable);
			}
		}
		return result;
	}

	/**
	 * Unlike the id filter above, ligne ids here are compared without trimming.
	 */
	private boolean matchesCancelFilter(RestoLigneCommande ligne,
			Map<String, String> categorieByPlat,
			java.util.Set<String> categoryIds,
			List<String> ligneIds) {
		if (ligneIds != null && !ligneIds.isEmpty() && ligneIds.stream().noneMatch(id -> Objects.equals(id, ligne.getId()))) {
			return false;
		}
		if (categoryIds != null) {
			String cat = categorieByPlat.getOrDefault(ligne.getPlatId(), "");
			return !isBlank(cat) && categoryIds.contains(cat);
		}
		return true;
	}

	/**
	 * This returns true as soon as one non-cancelled line has more sent than served. A line's
	 * ledger entries, when present, take precedence over its own quantiteEnvoyee. Any single entry
	 * exceeding the served quantity is enough.
	 */
	private boolean hasElementsEnCuisine(String commandeId, String structureId, String apiObjetId) {
		List<RestoLigneCommande> lignes = loadLignes(commandeId, structureId, apiObjetId);
		Map<String, Map<String, Double>> ledger = loadLedgerNetByLigne(commandeId, structureId, apiObjetId);
		for (RestoLigneCommande ligne : lignes) {
			if (ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
				continue;
			}
			Map<String, Double> byConfig = ledger.get(ligne.getId());
			if (byConfig != null && !byConfig.isEmpty()) {
				for (var envoyee : byConfig.values()) {
					// The 1e-9 tolerance keeps floating-point residue, such as 2.0000000001 vs 2,
					// from counting as pending.
					if (envoyee - ligne.getQuantiteServie() > 1e-9) {
						return true;
					}
				}
			} else if (ligne.getQuantiteEnvoyee() - ligne.getQuantiteServie() > 1e-9) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancelled or null lines yield 0. The result is clamped at 0 so that over-served lines never
	 * produce a negative cancel.
	 */
	private double cancelableQuantity(RestoLigneCommande ligne, String printConfigId,
			Map<String, Map<String, Double>> ledger) {
		if (ligne == null || ligne.getStatutLigne() == StatutLigneCommande.ANNULEE) {
			return 0;
		}
		double envoyee = effectiveEnvoyee(ligne.getId(), printConfigId, ledger);
		return Math.max(0, envoyee - ligne.getQuantiteServie());
	}

	private RestoKitchenActionResponse buildActionResponse(String commandeId, RestoBonCommande bon,
			String clientRequestId, String printConfigId, boolean alreadyProcessed,
			Map<String, Double> qtyByLigneId, List<RestoLigneCommande> lignes,
			Map<String, String> categorieByPlat) {

		Map<String, RestoLigneCommande> byId = lignes.stream()
				.collect(Collectors.toMap(RestoLigneCommande::getId, Function.identity(), (a, b) -> a));
		List<RestoKitchenDelta> deltas = new ArrayList<>();
		for (Map.Entry<String, Double> e : qtyByLigneId.entrySet()) {
			RestoLigneCommande ligne = byId.get(e.getKey());
			if (ligne == null) {
				continue;
			}
			deltas.add(RestoKitchenDelta.builder()
					.ligneId(ligne.getId())
					.platId(ligne.getPlatId())
					.categorieId(categorieByPlat.get(ligne.getPlatId()))
					.libellePlat(ligne.getLibellePlat())
					.quantite(e.getValue())
					.optionsChoisies(ligne.getOptionsChoisies())
					.note(ligne.getNote())
					.allergiesJson(ligne.getAllergiesJson())
					.build());
		}

		// The returned state is rebuilt from the commande as it stands now, after the action, not
		// from the lignes passed in.
		RestoCommande commande = findCommande(commandeId, bon.getStructureId(), bon.getApiObjetId());
		return RestoKitchenActionResponse.builder()
				.commandeId(commandeId)
				.bonId(bon.getId())
				.typeBon(bon.getType() == null ? null : bon.getType().name())
				.clientRequestId(clientRequestId)
				.printConfigId(printConfigId)
				.alreadyProcessed(alreadyProcessed)
				.deltas(deltas)
				.state(buildKitchenState(commande))
				.build();
	}

	/**
	 * The save is the idempotence barrier. A concurrent request with the same clientRequestId
	 * makes it fail, and the row found afterwards turns that failure into a conflict rather than a
	 * double action.
	 */
	private void persistClientRequest(String commandeId, String clientRequestId,
			RestoKitchenOperation operation, String printConfigId, String bonId,
			String structureId, String apiObjetId, RestoKitchenActionResponse response) {
		try {
			RestoKitchenClientRequest row = new RestoKitchenClientRequest();
			row.setCommandeId(commandeId);
			row.setClientRequestId(clientRequestId);
			row.setOperation(operation);
			// A null printConfigId is stored as an empty string, so the column always holds a
			// value.
			row.setPrintConfigId(printConfigId == null ? "" : printConfigId);
			row.setBonId(bonId);
			row.setResultJson(objectMapper.writeValueAsString(response));
			row.setStructureId(structureId);
			row.setApiObjetId(apiObjetId);
			kitchenClientRequestRepository.save(row);
		} catch (Exception e) {
			Optional<RestoKitchenClientRequest> winner = kitchenClientRequestRepository
					.findByStructureIdAndApiObjetIdAndClientRequestId(structureId, apiObjetId, clientRequestId);
			if (winner.isPresent()) {
				throw conflict("Requête cuisine déjà traitée (concurrence)", "KITCHEN_ALREADY_PROCESSED",
						buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
			}
			// If no competing row exists, the failure had another cause and is rethrown with the
			// original exception attached.
			throw new IllegalStateException("Impossible d'enregistrer l'idempotence cuisine: " + e.getMessage(), e);
		}
	}

	/**
	 * A replay only happens for the same operation on the same commande. A reused clientRequestId
	 * on anything else is a conflict.
	 */
	private RestoKitchenActionResponse replayOrConflict(RestoKitchenClientRequest existing,
			RestoKitchenOperation expected, String commandeId, String structureId, String apiObjetId) {
		if (existing.getOperation() == expected && Objects.equals(existing.getCommandeId(), commandeId)) {
			try {
				RestoKitchenActionResponse stored = objectMapper.readValue(
						existing.getResultJson(), RestoKitchenActionResponse.class);
				// The stored deltas are returned as they were, but the flag and the state are
				// refreshed, so the client sees the current kitchen state and not the state at
				// first processing.
				stored.setAlreadyProcessed(true);
				stored.setState(buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
				return stored;
			} catch (Exception e) {
				throw conflict("clientRequestId déjà traité mais réponse non relisible", "KITCHEN_ALREADY_PROCESSED",
						buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
			}
		}
		throw conflict("clientRequestId déjà utilisé pour une autre opération cuisine",
				"KITCHEN_ALREADY_PROCESSED",
				buildKitchenState(findCommande(commandeId, structureId, apiObjetId)));
	}

	private RestoKitchenConflictException conflict(String message, String code, RestoKitchenStateResponse state) {
		return new RestoKitchenConflictException(message, code, state);
	}

	/* ------------------------------------------------------------------
	 * Tenant / lookup
	 * ------------------------------------------------------------------ */

	private RestoCommande findCommande(String id, String structureId, String apiObjetId) {
		validateTenant(structureId, apiObjetId);
		return commandeRepository
				.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
				.orElseThrow(() -> new EntityNotFoundException("Commande non trouvée avec l'ID: " + id));
	}

	/**
	 * Matching is case-insensitive and ignores surrounding spaces, and a blank filter matches no
	 * mode. Underscores may be typed as spaces, so "a emp" matches A_EMPORTER.
	 */
	private List<ModeServiceResto> modesMatchingFilter(String raw) {
		String f = raw == null ? "" : raw.toLowerCase(Locale.ROOT).trim();
		if (f.isEmpty()) {
			return List.of();
		}
		List<ModeServiceResto> matched = new ArrayList<>();
		for (ModeServiceResto mode : ModeServiceResto.values()) {
			String code = mode.name().toLowerCase(Locale.ROOT);
			String spaced = code.replace('_', ' ');
			if (code.contains(f) || spaced.contains(f)) {
				matched.add(mode);
				continue;
			}
			for (String alias : modeSearchAliases(mode)) {
				// Aliases need an exact match or at least 3 characters for a partial match. This
				// stops one- or two-letter input from matching through aliases, although it can
				// still match through the enum name above.
				if (alias.equals(f) || (f.length() >= 3 && alias.contains(f))) {
					matched.add(mode);
					break;
				}
			}
		}
		return matched;
	}

	private List<String> modeSearchAliases(ModeServiceResto mode) {
		return switch (mode) {
			case SUR_PLACE -> List.of("sur place", "salle", "table");
			case A_EMPORTER -> List.of("a emporter", "à emporter", "emporter", "takeaway");
			case LIVRAISON -> List.of("livraison", "delivery");
			case RAPIDE -> List.of("rapide", "express");
		};
	}

	@Override
	@Transactional(readOnly = true)
	public RestoEncaissementResume resumeEncaissementsTermines(
			String structureId, String apiObjetId, List<ModeServiceResto> modeServices,
			String filter, String serveurId, OffsetDateTime startDate, OffsetDateTime endDate) {
		validateTenant(structureId, apiObjetId);
		// The same WHERE fragment is appended to every subquery below. The named parameters it
		// introduces are bound once per query and serve all occurrences.
		String where = commandeTermineeFilterSql(modeServices, filter, serveurId, startDate, endDate);

		// In both queries, net is the total minus the discount, floored at 0; a negative discount
		// counts as 0. Paid is capped at net. Take total 50, remise 5, montant_paye 60: net 45,
		// encaisse 45, reste 0. OFFERT and DEGUSTATION orders never add to reste. Avances count
		// only orders not yet ENCAISSEE.
		Query totals = entityManager.createNativeQuery("""
				SELECT COUNT(*),
				       COALESCE(SUM(x.net), 0),
				       COALESCE(SUM(LEAST(x.net, x.montant_paye)), 0),
				       COALESCE(SUM(CASE
				         WHEN x.facture_status = 'AVANCES' AND x.statut <> 'ENCAISSEE'
				         THEN LEAST(x.net, x.montant_paye) ELSE 0 END), 0),
				       COALESCE(SUM(CASE
				         WHEN x.facture_status IN ('OFFERT', 'DEGUSTATION') THEN 0
				         ELSE GREATEST(0, x.net - LEAST(x.net, x.montant_paye))
				       END), 0)
				FROM (
				  SELECT GREATEST(0, COALESCE(c.total, 0) - GREATEST(COALESCE(c.remise, 0), 0)) AS net,
				         GREATEST(COALESCE(c.montant_paye, 0), 0) AS montant_paye,
				         c.statut,
				         COALESCE(c.facture_status, '') AS facture_status
				  FROM resto_commande c
				  WHERE c.delete_at IS NULL
				    AND c.structure_id = :structureId
				    AND c.api_objet_id = :apiObjetId
						AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')
						AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')
						""" + where + ") x\n");
		bindCommandeTermineeParams(totals, structureId, apiObjetId, modeServices, filter, serveurId, startDate, endDate);
		Object[] row = (Object[]) totals.getSingleResult();
		double vente = toDouble(row[1]);
		double encaisse = toDouble(row[2]);
		double avances = toDouble(row[3]);
		double reste = toDouble(row[4]);

		// Recorded VENTE transactions are summed per payment type, with a null type counted as
		// ESPECE. The UNION ALL branch adds the part of the capped paid amount that has no
		// transaction behind it, as ESPECE. With net 45, montant_paye 45 and transactions of 30,
		// it adds 15 ESPECE.
		Query modes = entityManager.createNativeQuery("""
				SELECT s.payement_type, COALESCE(SUM(s.montant), 0)
				FROM (
				  SELECT COALESCE(t.payement_type, 'ESPECE') AS payement_type,
				         COALESCE(t.montant, 0) AS montant
				  FROM resto_transaction_commande t
				  JOIN resto_commande c ON c.id = t.commande_id
				  WHERE t.delete_at IS NULL
				    AND t.statut = 'ENREGISTREE'
				    AND COALESCE(NULLIF(t.transaction_type, ''), 'VENTE') = 'VENTE'
				    AND c.delete_at IS NULL
				    AND c.structure_id = :structureId
				    AND c.api_objet_id = :apiObjetId
						AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')
						AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')
				"""
				+ where
				+ """
				  UNION ALL
				  SELECT 'ESPECE',
				         GREATEST(0, LEAST(g.net, g.montant_paye) - COALESCE(g.paid, 0))
				  FROM (
				    SELECT GREATEST(0, COALESCE(c.total, 0) - GREATEST(COALESCE(c.remise, 0), 0)) AS net,
				           GREATEST(COALESCE(c.montant_paye, 0), 0) AS montant_paye,
				           COALESCE((
				             SELECT SUM(t.montant) FROM resto_transaction_commande t
				             WHERE t.commande_id = c.id
				               AND t.delete_at IS NULL
				               AND t.statut = 'ENREGISTREE'
				               AND COALESCE(NULLIF(t.transaction_type, ''), 'VENTE') = 'VENTE'
				           ), 0) AS paid
				    FROM resto_commande c
				    WHERE c.delete_at IS NULL
				      AND c.structure_id = :structureId
				      AND c.api_objet_id = :apiObjetId
							AND c.statut NOT IN ('ANNULEE', 'CLOTUREE')
							AND (c.statut = 'ENCAISSEE' OR COALESCE(c.facture_status, '') = 'AVANCES')
				"""
				+ where
				+ """
				  ) g
				  WHERE LEAST(g.net, g.montant_paye) > COALESCE(g.paid, 0) + 0.009
				) s
				GROUP BY s.payement_type
				ORDER BY SUM(s.montant) DESC
				""");
		bindCommandeTermineeParams(modes, structureId, apiObjetId, modeServices, filter, serveurId, startDate, endDate);
		Map<String, Double> parMode = new LinkedHashMap<>();
		List<Object[]> paymentRows = modes.getResultList();
		for (Object[] payment : paymentRows) {
			String type = payment[0] == null ? "ESPECE" : payment[0].toString();
			double montant = toDouble(payment[1]);
			// Amounts at or under 0.009 are treated as rounding noise and omitted. Merging guards
			// against the same type appearing twice.
			if (montant > 0.009) {
				parMode.merge(type, montant, Double::sum);
			}
		}

		return RestoEncaissementResume.builder()
				.venteTotale(vente)
				.encaisse(encaisse)
				.avances(avances)
				.reste(Math.max(0, reste))
				.nombre(toLong(row[0]))
				.parModePaiement(parMode)
				.build();
	}

	/**
	 * Every placeholder appended here must be bound by bindCommandeTermineeParams under exactly
	 * the same conditions. A mismatch makes the native query fail on a missing or unknown
	 * parameter.
	 */
	private String commandeTermineeFilterSql(
			List<ModeServiceResto> modeServices, String filter, String serveurId,
			OffsetDateTime startDate, OffsetDateTime endDate) {

		StringBuilder sql = new StringBuilder();
		if (startDate != null && endDate != null) {
			sql.append(" AND c.create_at BETWEEN :startDate AND :endDate");
		} else if (startDate != null) {
			sql.append(" AND c.create_at >= :startDate");
		} else if (endDate != null) {
			sql.append(" AND c.create_at <= :endDate");
		}
		if (modeServices != null && !modeServices.isEmpty()) {
			sql.append(" AND c.mode_service IN (:modeServices)");
		}
		if (!isBlank(serveurId)) {
			// The one serveurId value matches either the serveur or the vendeur of the order.
			sql.append(" AND (c.serveur_id = :serveurId OR c.vendeur_id = :serveurId)");
		}
		if (!isBlank(filter)) {
			sql.append("""
					 AND (
					   LOWER(COALESCE(c.client_nom, '')) LIKE :filter
					   OR LOWER(COALESCE(c.client_telephone, '')) LIKE :filter
					   OR LOWER(COALESCE(c.note, '')) LIKE :filter
					   OR CAST(c.numero_sequentiel AS text) LIKE :filter
					   OR EXISTS (
					     SELECT 1 FROM resto_table tb
					     WHERE tb.id = c.table_id
					       AND tb.delete_at IS NULL
					       AND LOWER(COALESCE(tb.nom, '')) LIKE :filter
					   )
					   OR EXISTS (
					     SELECT 1 FROM resto_ligne_commande l
					     WHERE l.commande_id = c.id
					       AND l.delete_at IS NULL
					       AND (
					         LOWER(COALESCE(l.libelle_plat, '')) LIKE :filter
					         OR LOWER(COALESCE(l.options_choisies, '')) LIKE :filter
					       )
					   )
					 )
					""");
		}
		return sql.toString();
	}

	private void bindCommandeTermineeParams(
			Query query, String structureId, String apiObjetId,
			List<ModeServiceResto> modeServices, String filter, String serveurId,
			OffsetDateTime startDate, OffsetDateTime endDate) {
		query.setParameter("structureId", structureId);
		query.setParameter("apiObjetId", apiObjetId);
		if (startDate != null) {
			query.setParameter("startDate", startDate);
		}
		if (endDate != null) {
			query.setParameter("endDate", endDate);
		}
		if (modeServices != null && !modeServices.isEmpty()) {
			query.setParameter("modeServices", modeServices.stream().map(Enum::name).toList());
		}
		if (!isBlank(serveurId)) {
			// The id is trimmed before binding, so surrounding spaces in the request do not
			// prevent a match.
			query.setParameter("serveurId", serveurId.trim());
		}
		if (!isBlank(filter)) {
			// The filter is wrapped as %term%, lowercased, for a substring match against the
			// lowercased columns. Wildcard characters typed by the user keep their LIKE meaning.
			query.setParameter("filter", "%" + filter.trim().toLowerCase(Locale.ROOT) + "%");
		}
	}

	/**
	 * Native query results may come back as any Number subtype or as text, depending on the driver
	 * and column type. A null, such as an empty aggregate, counts as 0.
	 */
	private double toDouble(Object value) {
		if (value == null) {
			return 0d;
		}
		if (value instanceof Number n) {
			return n.doubleValue();
		}
		return Double.parseDouble(value.toString());
	}

	private long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		if (value instanceof Number n) {
			return n.longValue();
		}
		return Long.parseLong(value.toString());
	}

	private void validateTenant(String structureId, String apiObjetId) {
		if (isBlank(structureId)) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (isBlank(apiObjetId)) {
			throw new IllegalArgumentException("L'identifiant API objet est requis");
		}
	}

	/**
	 * Events without a structureId are not published. Inside a transaction, publishing waits until
	 * after commit so that listeners never see changes that could still roll back. If registration
	 * fails, or there is no transaction, publishing is immediate.
	 */
	private void publishChange(String structureId, String type, String commandeId) {
		if (isBlank(structureId)) {
			return;
		}
		if (TransactionSynchronizationManager.isSynchronizationActive()) {
			try {
				TransactionSynchronizationManager.registerSynchronization(
						new AfterCommitSsePublish(restoCommandeSseHub, structureId, type, commandeId));
				return;
			} catch (Throwable ignored) {
				// repli sur une publication immédiate
			}
		}
		// Publishing failures are swallowed, so a live-notification problem never fails or rolls
		// back the business operation.
		try {
			restoCommandeSseHub.publish(structureId, type, commandeId);
		} catch (Throwable ignored) {
			// notification live best-effort
		}
	}

	/**
	 * This runs only after a successful commit. On rollback nothing is published.
	 */
	private static final class AfterCommitSsePublish implements TransactionSynchronization {
		private final RestoCommandeSseHub hub;
		private final String structureId;
		private final String type;
		private final String commandeId;

		AfterCommitSsePublish(RestoCommandeSseHub hub, String structureId, String type, String commandeId) {
			this.hub = hub;
			this.structureId = structureId;
			this.type = type;
			this.commandeId = commandeId;
		}

		@Override
		public void afterCommit() {
			try {
				hub.publish(structureId, type, commandeId);
			} catch (Throwable ignored) {
			}
		}
	}

	private static boolean blank(String value) {
		return value == null || value.trim().isEmpty();
	}

	private boolean isBlank(String value) {
		return blank(value);
	}
}
