/*
 * Reads, writes and adjusts subscription records through AbonnementRepository, with extra lookups
 * in user, structure and payment-history repositories. Single-record reads pass through
 * enrichAbonnementWithUsage. It may first convert a FREE subscription's monthly invoice-amount cap
 * from EUR into the subscription currency and save it. It then overwrites the user, invoice,
 * invoiced-amount and report figures with the current calendar month's usage and stamps the server
 * time. The admin methods decode the current licence key with ShortLicenceService to find the
 * expiry to move from, generate a new key and save it. They keep payment history in step by
 * rewriting the newest payment that carried the old key, by adding a payment record, or both. The
 * class holds no mutable state besides its injected collaborators.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionParams;
import com.pelralio.suite.store.admin.dto.AdminRenewSubscriptionResult;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.ShortLicenceService;

import jakarta.persistence.EntityNotFoundException;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class AbonnementServiceImpl implements AbonnementService {

	@Autowired
	private AbonnementRepository abonnementRepository;

	@Autowired
	private UserAccountRepository userAccountRepository;

	@Autowired
	private StructureRepository structureRepository;

	/**
	 * Used only by the three admin methods, to decode the current key's expiry and to encode the
	 * replacement key.
	 */
	@Autowired
	private ShortLicenceService shortLicenceService;

	@Autowired
	private PaymentHistoryRepository paymentHistoryRepository;

	/**
	 * Used with abonnementInfosService only by repairUnconvertedFreeModeMaxFactureAmount, to turn
	 * the global EUR cap into the subscription's own currency.
	 */
	@Autowired
	private CurrencyConverterService currencyConverterService;

	@Autowired
	private AbonnementInfosService abonnementInfosService;

	/**
	 * Enrichit l'abonnement avec les stats du mois courant
	 * (nbrUser, nbrFacture, montant facturé, rapports) et l'heure serveur.
	 */
	private Abonnement enrichAbonnementWithUsage(Abonnement abonnement) {
		if (abonnement == null) {
			return abonnement;
		}
		// Runs before the stats query, so a FREE subscription that is only being read may be
		// written back to the database with a converted cap.
		repairUnconvertedFreeModeMaxFactureAmount(abonnement);
		String apiObjetId = abonnement.getApiObjetId();
		// The month window is built from the server's local date but pinned to UTC. For a 30-day
		// month, start is the 1st at 00:00 UTC and end is the 30th at 23:59:59.999999999 UTC, one
		// nanosecond before the next month begins.
		LocalDate firstDay = LocalDate.now().withDayOfMonth(1);
		OffsetDateTime startMonth = firstDay.atStartOfDay().atOffset(ZoneOffset.UTC);
		OffsetDateTime endMonth = firstDay.plusMonths(1).atStartOfDay().minusNanos(1).atOffset(ZoneOffset.UTC);

		// A null apiObjetId is sent as an empty string so the query still runs. Only the first
		// returned row is read, and its columns are taken in the order users, invoices, invoiced
		// amount, reports.
		List<Object[]> rows = abonnementRepository.getUsageStatsForAbonnement(
				apiObjetId != null ? apiObjetId : "",
				startMonth,
				endMonth
		);
		if (rows != null && !rows.isEmpty()) {
			Object[] row = rows.getFirst();
			// With no rows, a null row or fewer than four columns, the figures already on the
			// entity are kept and only the server time changes.
			if (row != null && row.length >= 4) {
				abonnement.setNbrUser(toInt(row[0]));
				abonnement.setNbrFacture(toInt(row[1]));
				abonnement.setFactureAmountThisMonth(toDouble(row[2]));
				abonnement.setNbrRapportThisMonth(toInt(row[3]));
			}
		}
		// Server time uses the JVM default offset, unlike the UTC month bounds used for the query.
		abonnement.setServerNow(OffsetDateTime.now());
		return abonnement;
	}

	/**
	 * Corrige en BD un plafond « facture EUR » resté tel quel alors que la devise de l'abonnement est autre que EUR,
	 * lorsque la valeur correspond au forfait global admin (en euros).
	 */
	private void repairUnconvertedFreeModeMaxFactureAmount(Abonnement abonnement) {
		// Only FREE subscriptions are repaired; a null mode also returns here.
		if (abonnement.getSubscriptionMode() != SubscriptionMode.FREE) {
			return;
		}
		String currency = abonnement.getCurrency();
		// A missing, blank or EUR currency needs no conversion, whatever its letter case.
		if (currency == null || currency.isBlank() || "EUR".equalsIgnoreCase(currency)) {
			return;
		}
		Optional<AbonnementInfos> infosOpt = abonnementInfosService.getAbonnementInfos();
		if (infosOpt.isEmpty()) {
			return;
		}
		double eurRef = infosOpt.get().getFreeModeMaxFactureAmountPeerMonth();
		double stored = abonnement.getFreeModeMaxFactureAmountPeerMonth();
		// The stored cap counts as unconverted when it lies within 1 of the EUR reference. With a
		// reference of 100, stored values from 99 to 101 are treated as still in euros, while 5000
		// is left alone as already converted.
		if (Math.abs(stored - eurRef) > 1d) {
			return;
		}
		Double rate = currencyConverterService.getRate("EUR", currency);
		// Without a positive rate nothing changes, so the EUR value stays until a later read finds
		// a rate.
		if (rate == null || rate <= 0) {
			return;
		}
		// Example: a reference of 100 EUR and a rate of 2.0 store a cap of 200. That value is then
		// more than 1 away from the reference, so later reads skip the save.
		double converted = eurRef * rate;
		abonnement.setFreeModeMaxFactureAmountPeerMonth(converted);
		abonnement.setUpdateAt(OffsetDateTime.now());
		abonnementRepository.save(abonnement);
		log.info("Réparé freeModeMaxFactureAmountPeerMonth abonnement {} : {} EUR → {} {}",
				abonnement.getId(), eurRef, converted, currency);
	}

	/**
	 * Converts one usage column. Numbers are truncated by intValue, so a decimal 3.9 gives 3, and
	 * numeric text such as "12" is parsed. Null or text such as "12.5" yields 0 instead of an
	 * exception.
	 */
	private static int toInt(Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Number n) {
			return n.intValue();
		}
		try {
			return Integer.parseInt(o.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Same rule as toInt for the invoiced amount: null or unparseable text yields 0.0, so a
	 * missing sum reads as no invoicing.
	 */
	private static double toDouble(Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Number n) {
			return n.doubleValue();
		}
		try {
			return Double.parseDouble(o.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public Abonnement createAbonnement(Abonnement abonnement) {
		abonnement.setCreateAt(OffsetDateTime.now());
		abonnement.setUpdateAt(OffsetDateTime.now());
		// A missing licence key is stored as an empty string, the same default updateAbonnement
		// applies.
		if (abonnement.getLicenceKey() == null) {
			abonnement.setLicenceKey("");
		}
		return abonnementRepository.save(abonnement);
	}

	@Override
	public Abonnement updateAbonnement(Abonnement abonnement) {
		// Préserver les valeurs existantes si elles sont présentes dans l'ancien abonnement mais pas dans le nouveau
		if (abonnement.getId() != null && !abonnement.getId().isEmpty()) {
			// The stored record is read only to carry over a non-empty licence key when the
			// incoming one is null or empty. Every other field is taken from the argument as
			// passed.
			Optional<Abonnement> existingOpt = abonnementRepository.findById(abonnement.getId());
			if (existingOpt.isPresent()) {
				Abonnement existing = existingOpt.get();
				// Préserver la licenceKey si elle existe dans l'ancien mais pas dans le nouveau
				String existingLicenceKey = existing.getLicenceKey();
				if (existingLicenceKey != null && !existingLicenceKey.isEmpty() && 
					(abonnement.getLicenceKey() == null || abonnement.getLicenceKey().isEmpty())) {
					abonnement.setLicenceKey(existingLicenceKey);
				}
			}
		}
		
		abonnement.setUpdateAt(OffsetDateTime.now());
		// Copier les collections dans des listes modifiables
		if (abonnement.getPlugInsKeys() != null) {
			// Plugin keys are always copied into a fresh ArrayList, while structure ids are copied
			// only when they are not already an ArrayList. Either way the entity handed to save
			// holds modifiable lists.
			abonnement.setPlugInsKeys(new ArrayList<>(abonnement.getPlugInsKeys()));
		}
		if (abonnement.getStructureIds() != null && !(abonnement.getStructureIds() instanceof ArrayList)) {
			abonnement.setStructureIds(new ArrayList<>(abonnement.getStructureIds()));
		}
		// S'assurer que licenceKey n'est pas null
		if (abonnement.getLicenceKey() == null) {
			abonnement.setLicenceKey("");
		}
		return abonnementRepository.save(abonnement);
	}

	@Override
	public void deleteAbonnement(String id) {
		abonnementRepository.deleteById(id);
	}

	@Override
	public Optional<Abonnement> getAbonnementById(String id) {
		// Single-record lookups are enriched with current-month usage and may save a repaired cap.
		// The list, page, active and expiring methods below return records as stored, without
		// usage figures or repair.
		return abonnementRepository.findById(id).map(this::enrichAbonnementWithUsage);
	}

	@Override
	public Optional<Abonnement> getAbonnementByLicenceKey(String licenceKey) {
		return abonnementRepository.findByLicenceKey(licenceKey).map(this::enrichAbonnementWithUsage);
	}

	@Override
	public Optional<Abonnement> getAbonnementByApiObjetId(String apiObjetId) {
		return abonnementRepository.findByApiObjetId(apiObjetId).map(this::enrichAbonnementWithUsage);
	}

	@Override
	public List<Abonnement> getAllAbonnements() {
		return abonnementRepository.findAll();
	}

	@Override
	public List<Abonnement> getAbonnementsBySubscriptionMode(SubscriptionMode subscriptionMode) {
		return abonnementRepository.findBySubscriptionMode(subscriptionMode);
	}

	@Override
	public Page<Abonnement> getAbonnementsBySubscriptionMode(SubscriptionMode subscriptionMode, Pageable pageable) {
		return abonnementRepository.findBySubscriptionMode(subscriptionMode, pageable);
	}

	@Override
	public List<Abonnement> getActiveAbonnements() {
		// The instant of the call is passed as the reference time for the repository query.
		return abonnementRepository.findActiveAbonnements(OffsetDateTime.now());
	}

	@Override
	public List<Abonnement> getExpiringTrials(OffsetDateTime start, OffsetDateTime end) {
		return abonnementRepository.findExpiringTrials(start, end);
	}

	@Override
	public Abonnement addStructureToAbonnement(String abonnementId, String structureId) {
		// A missing subscription raises a plain RuntimeException here, unlike the
		// EntityNotFoundException used by the admin methods. These membership methods do not touch
		// updateAt.
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new RuntimeException("Abonnement not found"));

		if (abonnement.getStructureIds() == null) {
			abonnement.setStructureIds(new ArrayList<>());
		}

		// An id already present is not added twice, but the record is still saved.
		if (!abonnement.getStructureIds().contains(structureId)) {
			abonnement.getStructureIds().add(structureId);
		}

		return abonnementRepository.save(abonnement);
	}

	@Override
	public Abonnement removeStructureFromAbonnement(String abonnementId, String structureId) {
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new RuntimeException("Abonnement not found"));

		// Removing an absent id, or removing from a null list, changes nothing but still saves.
		if (abonnement.getStructureIds() != null) {
			abonnement.getStructureIds().remove(structureId);
		}

		return abonnementRepository.save(abonnement);
	}

	@Override
	public Abonnement addPluginToAbonnement(String abonnementId, String pluginId) {
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new RuntimeException("Abonnement not found"));

		if (abonnement.getPlugInsKeys() == null) {
			abonnement.setPlugInsKeys(new ArrayList<>());
		}

		// Same rule as for structures: a duplicate plugin key is skipped and the record is saved
		// anyway.
		if (!abonnement.getPlugInsKeys().contains(pluginId)) {
			abonnement.getPlugInsKeys().add(pluginId);
		}

		return abonnementRepository.save(abonnement);
	}

	@Override
	public boolean existsByLicenceKey(String licenceKey) {
		return abonnementRepository.existsByLicenceKey(licenceKey);
	}

	@Override
	public boolean existsByApiObjetId(String apiObjetId) {
		return abonnementRepository.existsByApiObjetId(apiObjetId);
	}

	@Override
	public Abonnement mergeAbonnement(Abonnement request) {
		// resolveAbonnement needs a non-blank id and returns an enriched record, so it may already
		// have saved a repaired cap. Its enriched usage figures are overwritten by the request
		// values below.
		Abonnement abonnement = resolveAbonnement(request);

		// Each field named here is replaced from the request, nulls included; id, createAt and
		// unnamed fields keep their stored values. Unlike createAbonnement and updateAbonnement, a
		// null licence key is stored as null.
		abonnement.setApiObjetId(request.getApiObjetId());
		abonnement.setApiBaseRefObjectId(request.getApiBaseRefObjectId());
		abonnement.setSubscriptionMode(request.getSubscriptionMode());
		abonnement.setLicenceKey(request.getLicenceKey());
		// Lists are copied, with null becoming an empty list, so later edits to the request's
		// collections do not reach the entity.
		abonnement.setPlugInsKeys(request.getPlugInsKeys() != null ? new ArrayList<>(request.getPlugInsKeys()) : new ArrayList<>());
		abonnement.setStructureIds(request.getStructureIds() != null ? new ArrayList<>(request.getStructureIds()) : new ArrayList<>());
		abonnement.setTotal(request.getTotal());
		abonnement.setExpireAt(request.getExpireAt());
		abonnement.setDeleteAt(request.getDeleteAt());

		abonnement.setFreeModeMaxUser(request.getFreeModeMaxUser());
		abonnement.setFreeModeMaxFacture(request.getFreeModeMaxFacture());
		abonnement.setMaxStructure(request.getMaxStructure());
		abonnement.setFreeModeMaxFactureAmountPeerMonth(request.getFreeModeMaxFactureAmountPeerMonth());
		abonnement.setFreeModeMaxInventairePeerMonth(request.getFreeModeMaxInventairePeerMonth());
		abonnement.setFreeModeMaxRapportPeerMonth(request.getFreeModeMaxRapportPeerMonth());

		abonnement.setFactureAmountThisMonth(request.getFactureAmountThisMonth());
		abonnement.setNbrInventaireThisMonth(request.getNbrInventaireThisMonth());
		abonnement.setNbrRapportThisMonth(request.getNbrRapportThisMonth());
		abonnement.setNbrUser(request.getNbrUser());
		abonnement.setNbrShop(request.getNbrShop());
		abonnement.setNbrFacture(request.getNbrFacture());

		abonnement.setCurrency(request.getCurrency());
		abonnement.setUpdateAt(OffsetDateTime.now());

		Abonnement saved = abonnementRepository.save(abonnement);
		// The repair runs after the save because the request may have changed the currency or the
		// cap. If it converts, it mutates and saves the same instance again, so the returned
		// object already holds the converted value.
		repairUnconvertedFreeModeMaxFactureAmount(saved);
		return saved;
	}

	/**
	 * Récupère l'abonnement à partir du body fourni :
	 * - un id est requis, la requête est strictement filtrée par id ;
	 * - lève une exception si aucun id n'est fourni ou si aucun abonnement n'est trouvé.
	 */
	private Abonnement resolveAbonnement(Abonnement request) {
		if (request == null) {
			throw new IllegalArgumentException("Le corps de la requête est requis");
		}

		Optional<Abonnement> abonnementOpt = Optional.empty();

		// Only the id is consulted; a request with a licence key or apiObjetId but no id still
		// ends in IllegalArgumentException.
		if (StringUtils.hasText(request.getId())) {
			abonnementOpt = abonnementRepository.findById(request.getId()).map(this::enrichAbonnementWithUsage);
			// An unknown id raises EntityNotFoundException. updateAbonnementStats catches this
			// exception and the IllegalArgumentException to fall back to a full update.
			return abonnementOpt
					.orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable avec les informations fournies"));
		}

		throw new IllegalArgumentException("abonnementId, licenceKey ou apiObjetId doit être fourni");
	}

	@Override
	public Optional<Abonnement> getCurrentAbonnement(String userId) {
		// Resolves user, then apiObjetId, then subscription. An unknown user or one without
		// apiObjetId yields empty rather than an error, and a found subscription is enriched like
		// other single lookups.
		Optional<UserAccount> userAccountOpt = userAccountRepository.findById(userId);
		if (userAccountOpt.isEmpty()) {
			return Optional.empty();
		}

		UserAccount userAccount = userAccountOpt.get();
		if (userAccount.getApiObjetId() == null) {
			return Optional.empty();
		}

		return getAbonnementByApiObjetId(userAccount.getApiObjetId());
	}

	@Override
	public Optional<Abonnement> getAbonnementByStructureId(String structureId) {
		// Blank ids short-circuit, and a structure with a null or empty abonnementId also yields
		// empty. The subscription found is returned as stored, not enriched.
		if (structureId == null || structureId.trim().isEmpty()) {
			return Optional.empty();
		}
		return structureRepository.findById(structureId)
				.filter(s -> s.getAbonnementId() != null && !s.getAbonnementId().isEmpty())
				.flatMap(s -> abonnementRepository.findById(s.getAbonnementId()));
	}

	@Override
	public Abonnement updateAbonnementStats(Abonnement abonnement) {
		Abonnement existingAbonnement;
		// On the normal path only the six usage fields and updateAt are copied onto the stored
		// record, so licence, limits and mode stay as stored. When the id is missing or unknown,
		// the whole argument goes through updateAbonnement instead, so every field comes from the
		// caller.
		try {
			// Résoudre l'abonnement existant
			existingAbonnement = resolveAbonnement(abonnement);
			
			// Mettre à jour uniquement les statistiques
			existingAbonnement.setFactureAmountThisMonth(abonnement.getFactureAmountThisMonth());
			existingAbonnement.setNbrInventaireThisMonth(abonnement.getNbrInventaireThisMonth());
			existingAbonnement.setNbrRapportThisMonth(abonnement.getNbrRapportThisMonth());
			existingAbonnement.setNbrUser(abonnement.getNbrUser());
			existingAbonnement.setNbrShop(abonnement.getNbrShop());
			existingAbonnement.setNbrFacture(abonnement.getNbrFacture());
			existingAbonnement.setUpdateAt(OffsetDateTime.now());
		} catch (EntityNotFoundException e) {
			// Si l'abonnement n'est pas trouvé, utiliser updateAbonnement qui peut créer un nouvel abonnement
			return enrichAbonnementWithUsage(updateAbonnement(abonnement));
		} catch (IllegalArgumentException e) {
			// Si aucun identifiant n'est fourni, utiliser updateAbonnement
			return enrichAbonnementWithUsage(updateAbonnement(abonnement));
		}

		// The returned user, invoice, amount and report figures are recomputed from the month
		// query when it yields a row, so they can differ from what the caller sent. Inventory and
		// shop counts come back as sent.
		Abonnement saved = abonnementRepository.save(existingAbonnement);
		return enrichAbonnementWithUsage(saved);
	}

	@Override
	public Abonnement activerLaDecouverte(String abonnementId) {
		// Only updateAt changes. The record is saved and returned enriched, and an unknown id
		// raises EntityNotFoundException.
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
		abonnement.setUpdateAt(OffsetDateTime.now());
		Abonnement saved = abonnementRepository.save(abonnement);
		return enrichAbonnementWithUsage(saved);
	}

	/**
	 * Under Spring's default rollback rules, a runtime exception thrown in this method rolls back
	 * the subscription save and the payment update together.
	 */
	@Override
	@Transactional
	public Abonnement renewSubscriptionLicenceForAdmin(String abonnementId, int monthsValid) {
		// Both bounds are inclusive: 1 and 120 are accepted, 0 and 121 are rejected before any
		// lookup.
		if (monthsValid < 1 || monthsValid > 120) {
			throw new IllegalArgumentException("La prolongation doit être comprise entre 1 et 120 mois.");
		}
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
		if (abonnement.getDeleteAt() != null) {
			throw new IllegalStateException("Cet abonnement est désactivé (suppression logique).");
		}
		String apiOid = abonnement.getApiObjetId();
		if (!StringUtils.hasText(apiOid)) {
			throw new IllegalStateException("Impossible de générer une licence sans api_objet_id sur l'abonnement.");
		}
		// Without a stored mode the new key is encoded as DIRECT_PAYMENT, but the stored mode
		// itself is not changed.
		SubscriptionMode mode = abonnement.getSubscriptionMode() != null
				? abonnement.getSubscriptionMode()
				: SubscriptionMode.DIRECT_PAYMENT;

		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		String oldKey = abonnement.getLicenceKey();
		// Extension starts from the later of now and the expiry decoded from the current key. A
		// valid key expiring in 3 months plus 6 gives 9 months from now, while a key that expired
		// last week plus 6 gives 6 months from now. The entity's expireAt counts only when there
		// is no key at all, and a key that fails to decode makes the extension start from now.
		OffsetDateTime baseExtendFrom = now;
		if (StringUtils.hasText(oldKey)) {
			ShortLicenceService.LicenceData decoded = shortLicenceService.decodeLicenceKey(oldKey.trim());
			if (decoded.isValid() && decoded.getExpireAt() != null) {
				baseExtendFrom = decoded.getExpireAt().isBefore(now) ? now : decoded.getExpireAt();
			}
		} else if (abonnement.getExpireAt() != null && abonnement.getExpireAt().isAfter(now)) {
			baseExtendFrom = abonnement.getExpireAt();
		}

		// The key's creation anchor stays the subscription's createAt across renewals and falls
		// back to now only when that is null.
		OffsetDateTime licenceCreatedAnchor = abonnement.getCreateAt() != null ? abonnement.getCreateAt() : now;
		// plusMonths clamps to the last valid day: an expiry on the 31st moved by one month into a
		// 30-day month lands on the 30th.
		OffsetDateTime newExpireAt = baseExtendFrom.plusMonths(monthsValid);
		String newLicenceKey = shortLicenceService.generateLicenceKey(apiOid.trim(), licenceCreatedAnchor, newExpireAt, mode);

		abonnement.setLicenceKey(newLicenceKey);
		abonnement.setExpireAt(newExpireAt);
		abonnement.setUpdateAt(now);
		Abonnement saved = abonnementRepository.save(abonnement);

		// Only the newest payment record is considered. It is rewritten only if its trimmed key
		// equals the old trimmed key, so a payment issued for another key keeps it. This method
		// creates no payment record.
		List<PaymentHistory> lastPayments = paymentHistoryRepository.findLastByAbonnementIdOrderByCreateAtDesc(abonnementId);
		if (!lastPayments.isEmpty()) {
			PaymentHistory ph = lastPayments.getFirst();
			String phKey = ph.getLicenceKey();
			boolean aligned = Objects.equals(normalizeLicenceKey(phKey), normalizeLicenceKey(oldKey));
			if (aligned) {
				ph.setLicenceKey(newLicenceKey);
				paymentHistoryRepository.save(ph);
			}
		}
		return saved;
	}

	@Override
	@Transactional
	public AdminRenewSubscriptionResult renewSubscriptionForAdmin(String abonnementId, AdminRenewSubscriptionParams params) {
		if (params == null) {
			throw new IllegalArgumentException("Paramètres de renouvellement requis.");
		}
		// All ranges are checked before any lookup and are inclusive: months 1 to 120, structures
		// 1 to 999, users 1 to 9999.
		int months = params.months();
		int maxStructures = params.maxStructures();
		int maxUsers = params.maxUsers();

		if (months < 1 || months > 120) {
			throw new IllegalArgumentException("La durée doit être comprise entre 1 et 120 mois.");
		}
		if (maxStructures < 1 || maxStructures > 999) {
			throw new IllegalArgumentException("Le nombre de structures doit être compris entre 1 et 999.");
		}
		if (maxUsers < 1 || maxUsers > 9999) {
			throw new IllegalArgumentException("Le nombre d'utilisateurs doit être compris entre 1 et 9999.");
		}

		Double amountPaid = params.amountPaid();
		// Only a strictly positive amount counts as paid. A null, zero or negative amount leaves
		// the stored total unchanged and records 0.0.
		boolean hasPaidAmount = amountPaid != null && amountPaid > 0;

		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
		if (abonnement.getDeleteAt() != null) {
			throw new IllegalStateException("Cet abonnement est désactivé (suppression logique).");
		}
		String apiOid = abonnement.getApiObjetId();
		if (!StringUtils.hasText(apiOid)) {
			throw new IllegalStateException("Impossible de générer une licence sans api_objet_id sur l'abonnement.");
		}

		// A paid renewal switches the subscription to DIRECT_PAYMENT. An unpaid one keeps the
		// stored mode, or uses TRIAL when none is stored, whereas the other two admin methods
		// default to DIRECT_PAYMENT.
		SubscriptionMode mode = hasPaidAmount
				? SubscriptionMode.DIRECT_PAYMENT
				: (abonnement.getSubscriptionMode() != null
						? abonnement.getSubscriptionMode()
						: SubscriptionMode.TRIAL);

		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		String oldKey = abonnement.getLicenceKey();
		OffsetDateTime baseExtendFrom = now;
		// Same starting-point rule as renewSubscriptionLicenceForAdmin: the later of now and the
		// decoded expiry, or the stored expiry only when there is no key.
		if (StringUtils.hasText(oldKey)) {
			ShortLicenceService.LicenceData decoded = shortLicenceService.decodeLicenceKey(oldKey.trim());
			if (decoded.isValid() && decoded.getExpireAt() != null) {
				baseExtendFrom = decoded.getExpireAt().isBefore(now) ? now : decoded.getExpireAt();
			}
		} else if (abonnement.getExpireAt() != null && abonnement.getExpireAt().isAfter(now)) {
			baseExtendFrom = abonnement.getExpireAt();
		}

		OffsetDateTime licenceCreatedAnchor = abonnement.getCreateAt() != null ? abonnement.getCreateAt() : now;
		OffsetDateTime newExpireAt = baseExtendFrom.plusMonths(months);
		String newLicenceKey = shortLicenceService.generateLicenceKey(apiOid.trim(), licenceCreatedAnchor, newExpireAt, mode);

		abonnement.setLicenceKey(newLicenceKey);
		abonnement.setExpireAt(newExpireAt);
		// Unlike the licence-only renewal, this method stores the mode and overwrites the
		// structure and user limits with the requested values.
		abonnement.setSubscriptionMode(mode);
		abonnement.setMaxStructure(maxStructures);
		abonnement.setFreeModeMaxUser(maxUsers);

		if (hasPaidAmount) {
			abonnement.setTotal(amountPaid);
		}

		// This branch is taken whenever the resulting mode is DIRECT_PAYMENT, including an unpaid
		// renewal of a subscription already in that mode. The shop count is raised to at least 1;
		// other modes keep their quotas as stored.
		if (mode == SubscriptionMode.DIRECT_PAYMENT) {
			// Abonnement payant : quotas quasi illimités pour les factures/inventaires/rapports.
			abonnement.setFreeModeMaxFacture(1_000_000_000);
			abonnement.setFreeModeMaxFactureAmountPeerMonth(1_000_000_000);
			abonnement.setFreeModeMaxInventairePeerMonth(1_000_000_000);
			abonnement.setFreeModeMaxRapportPeerMonth(1_000_000_000);
			abonnement.setNbrShop(Math.max(abonnement.getNbrShop(), 1));
		}

		abonnement.setUpdateAt(now);
		Abonnement saved = abonnementRepository.save(abonnement);

		// A new payment record is always written, even for an unpaid renewal, and the previous
		// payment's key is not rewritten here.
		PaymentHistory payment = new PaymentHistory();
		payment.setApiObjetId(apiOid.trim());
		payment.setAbonnementId(abonnementId);
		payment.setAmount(hasPaidAmount ? amountPaid.doubleValue() : 0.0);
		// A null or blank subscription currency is recorded as "XAF".
		payment.setCurrency(saved.getCurrency() != null && !saved.getCurrency().isBlank() ? saved.getCurrency() : "XAF");
		payment.setCountryCode("");
		payment.setCallingCode("");
		payment.setPaymentMethod(PaymentMethod.ESPECE);
		payment.setPaymentStatus(PaymentStatus.SUCCEEDED);
		payment.setSubscriptionMode(mode);
		payment.setPaymentDate(now);
		payment.setDurationMonths(months);
		payment.setNumberOfStructures(maxStructures);
		payment.setDescription(String.format(
				"Renouvellement admin — %d mois, %d structure(s), %d utilisateur(s)",
				months,
				maxStructures,
				maxUsers));
		payment.setLicenceKey(newLicenceKey);
		payment.setCustomerEmail("admin-renewal@suite.local");
		payment.setCustomerPhone("");
		payment.setAppName("SUITE");
		payment.setEmailSent(false);
		payment.setWhatsappSent(false);
		paymentHistoryRepository.save(payment);

		// The result is built from the saved entity: a null total is reported as 0.0 and a null
		// mode as an empty string.
		return new AdminRenewSubscriptionResult(
				saved.getLicenceKey(),
				saved.getExpireAt(),
				saved.getSubscriptionMode() != null ? saved.getSubscriptionMode().name() : "",
				saved.getTotal() != null ? saved.getTotal() : 0.0,
				saved.getMaxStructure(),
				saved.getFreeModeMaxUser());
	}

	@Override
	@Transactional
	public AdminRenewSubscriptionResult subtractSubscriptionMonthsForAdmin(String abonnementId, int months) {
		// Both bounds are inclusive, as in the renewal methods.
		if (months < 1 || months > 120) {
			throw new IllegalArgumentException("Le nombre de mois à retirer doit être compris entre 1 et 120.");
		}
		Abonnement abonnement = abonnementRepository.findById(abonnementId)
				.orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
		if (abonnement.getDeleteAt() != null) {
			throw new IllegalStateException("Cet abonnement est désactivé (suppression logique).");
		}
		String apiOid = abonnement.getApiObjetId();
		if (!StringUtils.hasText(apiOid)) {
			throw new IllegalStateException("Impossible de régénérer la licence sans api_objet_id sur l'abonnement.");
		}
		// As in the licence-only renewal, a missing mode only affects how the key is encoded and
		// is not stored.
		SubscriptionMode mode = abonnement.getSubscriptionMode() != null
				? abonnement.getSubscriptionMode()
				: SubscriptionMode.DIRECT_PAYMENT;

		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		String oldKey = abonnement.getLicenceKey();
		// Unlike renewal, a decoded expiry is used even when already past, and the entity's
		// expireAt is used whenever there is no key, past or not. Nothing clamps the result, so
		// removing 5 months from an expiry 2 months ahead yields an expiry 3 months in the past.
		OffsetDateTime currentExpireAt = now;
		if (StringUtils.hasText(oldKey)) {
			ShortLicenceService.LicenceData decoded = shortLicenceService.decodeLicenceKey(oldKey.trim());
			if (decoded.isValid() && decoded.getExpireAt() != null) {
				currentExpireAt = decoded.getExpireAt();
			}
		} else if (abonnement.getExpireAt() != null) {
			currentExpireAt = abonnement.getExpireAt();
		}

		OffsetDateTime licenceCreatedAnchor = abonnement.getCreateAt() != null ? abonnement.getCreateAt() : now;
		OffsetDateTime newExpireAt = currentExpireAt.minusMonths(months);
		String newLicenceKey = shortLicenceService.generateLicenceKey(apiOid.trim(), licenceCreatedAnchor, newExpireAt, mode);

		abonnement.setLicenceKey(newLicenceKey);
		abonnement.setExpireAt(newExpireAt);
		abonnement.setUpdateAt(now);
		Abonnement saved = abonnementRepository.save(abonnement);

		// This lookup runs before the adjustment record below is saved, so it sees the previous
		// payment. That payment gets the new key only if it carried the old one.
		List<PaymentHistory> lastPayments = paymentHistoryRepository.findLastByAbonnementIdOrderByCreateAtDesc(abonnementId);
		if (!lastPayments.isEmpty()) {
			PaymentHistory ph = lastPayments.getFirst();
			boolean aligned = Objects.equals(normalizeLicenceKey(ph.getLicenceKey()), normalizeLicenceKey(oldKey));
			if (aligned) {
				ph.setLicenceKey(newLicenceKey);
				paymentHistoryRepository.save(ph);
			}
		}

		PaymentHistory payment = new PaymentHistory();
		payment.setApiObjetId(apiOid.trim());
		payment.setAbonnementId(abonnementId);
		payment.setAmount(0.0);
		payment.setCurrency(saved.getCurrency() != null && !saved.getCurrency().isBlank() ? saved.getCurrency() : "XAF");
		payment.setCountryCode("");
		payment.setCallingCode("");
		payment.setPaymentMethod(PaymentMethod.ESPECE);
		payment.setPaymentStatus(PaymentStatus.SUCCEEDED);
		payment.setSubscriptionMode(mode);
		payment.setPaymentDate(now);
		// The removal is recorded as a negative duration with a zero amount: removing 3 months
		// stores -3.
		payment.setDurationMonths(-months);
		// A structure limit that is zero or negative is recorded as 1.
		payment.setNumberOfStructures(saved.getMaxStructure() > 0 ? saved.getMaxStructure() : 1);
		payment.setDescription(String.format("Réduction admin — %d mois retirés", months));
		payment.setLicenceKey(newLicenceKey);
		payment.setCustomerEmail("admin-adjustment@suite.local");
		payment.setCustomerPhone("");
		payment.setAppName("SUITE");
		payment.setEmailSent(false);
		payment.setWhatsappSent(false);
		paymentHistoryRepository.save(payment);

		// Reported limits fall back to 1 structure and 5 users when the stored values are not
		// positive. The stored entity keeps its original values.
		return new AdminRenewSubscriptionResult(
				saved.getLicenceKey(),
				saved.getExpireAt(),
				saved.getSubscriptionMode() != null ? saved.getSubscriptionMode().name() : "",
				saved.getTotal() != null ? saved.getTotal() : 0.0,
				saved.getMaxStructure() > 0 ? saved.getMaxStructure() : 1,
				saved.getFreeModeMaxUser() > 0 ? saved.getFreeModeMaxUser() : 5);
	}

	/**
	 * Null becomes an empty string and other keys are trimmed, so a payment with no key matches a
	 * subscription whose old key was null or empty, and " K " matches "K".
	 */
	private static String normalizeLicenceKey(String key) {
		return key == null ? "" : key.trim();
	}
}
