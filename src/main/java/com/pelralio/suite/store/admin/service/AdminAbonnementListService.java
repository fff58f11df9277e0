/*
 * Serves the admin subscription list, either as one page or as an export capped at 50,000 rows.
 * Both paths build the same WHERE clause with positional arguments in buildFilterContext and
 * select ordered ids with raw SQL through JdbcTemplate. They then load the entities through the
 * repository and put them back into the SQL order. toListRows turns each subscription into a row
 * with its alphabetically first live structure name, the count of other structures, and the
 * partner's id, code and display name. Paging first runs a COUNT with the same clause, so the
 * total matches the filter.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.config.AdminStructureActivityProperties;
import com.pelralio.suite.store.admin.dto.AdminAbonnementListRow;
import com.pelralio.suite.store.admin.support.AdminAbonnementFilterSupport;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class AdminAbonnementListService {

	/**
	 * Matches subscriptions that have at least one live structure and no live structure whose
	 * latest activity reaches the bound threshold. Latest activity is the later of the newest live
	 * invoice creation and the newest live user login, with 1970 as the fallback for each. A
	 * structure with neither therefore counts as inactive. The fragment holds exactly one
	 * placeholder, so exactly one argument must follow it.
	 */
	private static final String STALE_STRUCTURES_SQL = """
			EXISTS (SELECT 1 FROM structure s WHERE s.abonnement_id = a.id AND s.delete_at IS NULL)
			AND NOT EXISTS (
			  SELECT 1 FROM structure s
			  WHERE s.abonnement_id = a.id AND s.delete_at IS NULL
			  AND GREATEST(
			    COALESCE((SELECT MAX(f.create_at) FROM facture f WHERE f.structure_id = s.id AND f.delete_at IS NULL),
			             TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00'),
			    COALESCE((SELECT MAX(u.last_connected_at) FROM user_account u WHERE u.structure_id = s.id AND u.delete_at IS NULL),
			             TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00+00')
			  ) >= ?
			)
			""";

	private final JdbcTemplate jdbcTemplate;

	private final AbonnementRepository abonnementRepository;

	private final StructureRepository structureRepository;

	private final LocalPartnerRepository localPartnerRepository;

	private final AdminStructureActivityProperties structureActivityProperties;

	public AdminAbonnementListService(JdbcTemplate jdbcTemplate,
			AbonnementRepository abonnementRepository,
			StructureRepository structureRepository,
			LocalPartnerRepository localPartnerRepository,
			AdminStructureActivityProperties structureActivityProperties) {
		this.jdbcTemplate = jdbcTemplate;
		this.abonnementRepository = abonnementRepository;
		this.structureRepository = structureRepository;
		this.localPartnerRepository = localPartnerRepository;
		this.structureActivityProperties = structureActivityProperties;
	}

	/**
	 * Fetches one page in three steps: a COUNT for the total, an id query with OFFSET/LIMIT, then
	 * entity loading. The count and id queries share one filter context, so their WHERE clause and
	 * arguments are identical.
	 */
	public Page<AdminAbonnementListRow> loadPage(Pageable pageable, String qRaw, String filterStatus, String filterMode,
	                                               Boolean staleStruct72h, String filterPartner) {
		AdminAbonnementFilterContext ctx = buildFilterContext(qRaw, filterStatus, filterMode, staleStruct72h, filterPartner);
		String whereSql = ctx.whereSql();
		List<Object> args = ctx.args();

		Long total = jdbcTemplate.queryForObject(
				"SELECT COUNT(*) FROM abonnement a WHERE " + whereSql,
				Long.class,
				args.toArray()
		);
		// queryForObject may yield null for the Long, so null is treated as zero.
		long t = total != null ? total : 0L;
		// When nothing matches, the id query and the entity loading are skipped.
		if (t == 0L) {
			return new PageImpl<>(List.of(), pageable, 0L);
		}

		// The copy leaves the count arguments untouched while the paging values are appended after
		// the filter placeholders.
		List<Object> listArgs = new ArrayList<>(args);
		String orderBy = orderByAbonnement(pageable);
		String idSql = "SELECT a.id FROM abonnement a WHERE " + whereSql + " ORDER BY " + orderBy
				   + " OFFSET ? LIMIT ?";
		// OFFSET then LIMIT, matching the placeholder order; page 3 of size 20 gives OFFSET 60
		// LIMIT 20.
		listArgs.add((int) pageable.getOffset());
		listArgs.add(pageable.getPageSize());

		List<String> ids = jdbcTemplate.query(idSql, (RowMapper<String>) (rs, rowNum) -> rs.getString(1), listArgs.toArray());
		// A page past the end returns no content but still reports the real total.
		if (ids.isEmpty()) {
			return new PageImpl<>(List.of(), pageable, t);
		}

		// The map keyed by id lets the next line rebuild the SQL order whatever order the
		// repository returns.
		Map<String, Abonnement> byId = abonnementRepository.findAllById(ids).stream()
				.collect(Collectors.toMap(Abonnement::getId, x -> x, (a, b) -> a, LinkedHashMap::new));
		// Ids with no loaded entity are dropped, so a page can hold fewer rows than ids selected.
		List<Abonnement> ordered = ids.stream().map(byId::get).filter(Objects::nonNull).toList();
		return new PageImpl<>(toListRows(ordered), pageable, t);
	}

	/**
	 * Batches lookups so structures and partners are fetched once for the whole list rather than
	 * once per row.
	 */
	private List<AdminAbonnementListRow> toListRows(List<Abonnement> abonnements) {
		if (abonnements.isEmpty()) {
			return List.of();
		}

		Set<String> structureIds = new LinkedHashSet<>();
		Map<String, List<Structure>> structuresByAbonnementId = new HashMap<>();
		// Subscriptions with a stored structure id list only add those ids to the batch. The
		// others are looked up by subscription id, filtered to non-deleted, and cached for
		// resolveStructures.
		for (Abonnement abonnement : abonnements) {
			List<String> ids = abonnement.getStructureIds();
			if (ids != null && !ids.isEmpty()) {
				structureIds.addAll(ids);
			} else {
				List<Structure> linked = structureRepository.findByAbonnementId(abonnement.getId()).stream()
						.filter(s -> s.getDeleteAt() == null)
						.toList();
				structuresByAbonnementId.put(abonnement.getId(), linked);
				linked.forEach(s -> structureIds.add(s.getId()));
			}
		}

		// The batch query only returns non-deleted structures, so stored ids of deleted structures
		// resolve to nothing; an empty id set skips the query.
		Map<String, Structure> structureById = structureIds.isEmpty()
				? Map.of()
				: structureRepository.findByIdInAndDeleteAtIsNull(new ArrayList<>(structureIds)).stream()
						.collect(Collectors.toMap(Structure::getId, s -> s, (a, b) -> a, LinkedHashMap::new));

		// Blank partner ids are left out of the lookup.
		Set<String> partnerIds = abonnements.stream()
				.map(Abonnement::getLocalPartnerId)
				.filter(id -> id != null && !id.isBlank())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Deleted partners are filtered out, so their rows get null partner fields as if
		// unassigned.
		Map<String, LocalPartner> partnerById = partnerIds.isEmpty()
				? Map.of()
				: localPartnerRepository.findAllById(partnerIds).stream()
						.filter(p -> p.getDeleteAt() == null)
						.collect(Collectors.toMap(LocalPartner::getId, p -> p, (a, b) -> a, LinkedHashMap::new));

		// Case-insensitive name order, with unnamed structures placed last.
		Comparator<Structure> byName = Comparator.comparing(Structure::getName,
				Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));

		List<AdminAbonnementListRow> rows = new ArrayList<>(abonnements.size());
		for (Abonnement abonnement : abonnements) {
			List<Structure> structures = resolveStructures(abonnement, structureById, structuresByAbonnementId);
			structures = structures.stream().sorted(byName).toList();

			// With structures named "beta", "Alpha" and "gamma", firstName is "Alpha" and extra is
			// 2; with none, null and 0.
			String firstName = structures.isEmpty() ? null : structures.getFirst().getName();
			int extra = Math.max(0, structures.size() - 1);
			// A blank partner id was never looked up, so get returns null for it.
			LocalPartner partner = abonnement.getLocalPartnerId() != null
					? partnerById.get(abonnement.getLocalPartnerId())
					: null;
			String partnerCode = partner != null ? partner.getCode() : null;
			// The commercial name is shown unless it is null or blank, in which case
			// getRaisonSociale is used.
			String partnerName = partner != null
					? (partner.getNomCommercial() != null && !partner.getNomCommercial().isBlank()
							? partner.getNomCommercial()
							: partner.getRaisonSociale())
					: null;

			rows.add(new AdminAbonnementListRow(
					abonnement,
					firstName,
					extra,
					partner != null ? partner.getId() : null,
					partnerCode,
					partnerName
			));
		}
		return rows;
	}

	/**
	 * Stored ids take priority; ids missing from the batch map drop out. Without stored ids, the
	 * cached lookup is used, or an empty list.
	 */
	private static List<Structure> resolveStructures(
			Abonnement abonnement,
			Map<String, Structure> structureById,
			Map<String, List<Structure>> structuresByAbonnementId) {
		List<String> ids = abonnement.getStructureIds();
		if (ids != null && !ids.isEmpty()) {
			return ids.stream()
					.map(structureById::get)
					.filter(Objects::nonNull)
					.toList();
		}
		return structuresByAbonnementId.getOrDefault(abonnement.getId(), List.of());
	}

	/**
	 * Only the first sort order is used. Properties map to fixed column names and unknown ones
	 * fall back to a.create_at, so only those names and ASC/DESC reach the SQL. For example,
	 * expireAt ascending gives "a.expire_at ASC", and no sort gives newest first.
	 */
	private static String orderByAbonnement(Pageable pageable) {
		if (pageable.getSort().isEmpty()) {
			return "a.create_at DESC";
		}
		Sort.Order o = pageable.getSort().iterator().next();
		String col = switch (o.getProperty()) {
			case "licenceKey" -> "a.licence_key";
			case "subscriptionMode" -> "a.subscription_mode";
			case "expireAt" -> "a.expire_at";
			case "apiObjetId" -> "a.api_objet_id";
			case "createAt" -> "a.create_at";
			default -> "a.create_at";
		};
		return col + " " + (o.getDirection().isAscending() ? "ASC" : "DESC");
	}

	/**
	 * Uses the same filter but no COUNT. The pageable only supplies the sort, and at most the
	 * first 50,000 matching ids in that order are loaded.
	 */
	public List<AdminAbonnementListRow> loadAllForExport(Pageable sortPageable, String qRaw, String filterStatus, String filterMode,
	                                                     Boolean staleStruct72h, String filterPartner) {
		AdminAbonnementFilterContext ctx = buildFilterContext(qRaw, filterStatus, filterMode, staleStruct72h, filterPartner);
		String whereSql = ctx.whereSql();
		List<Object> listArgs = new ArrayList<>(ctx.args());
		String orderBy = orderByAbonnement(sortPageable);
		String idSql = "SELECT a.id FROM abonnement a WHERE " + whereSql + " ORDER BY " + orderBy + " LIMIT ?";
		listArgs.add(50_000);
		List<String> ids = jdbcTemplate.query(idSql, (RowMapper<String>) (rs, rowNum) -> rs.getString(1), listArgs.toArray());
		if (ids.isEmpty()) {
			return List.of();
		}
		Map<String, Abonnement> byId = abonnementRepository.findAllById(ids).stream()
				.collect(Collectors.toMap(Abonnement::getId, x -> x, (a, b) -> a, LinkedHashMap::new));
		List<Abonnement> ordered = ids.stream().map(byId::get).filter(Objects::nonNull).toList();
		return toListRows(ordered);
	}

	/**
	 * Appends conditions in a fixed order, adding each argument right after its fragment so
	 * argument positions match the placeholders. The base condition excludes deleted
	 * subscriptions.
	 */
	private AdminAbonnementFilterContext buildFilterContext(String qRaw, String filterStatus, String filterMode,
	                                                        Boolean staleStruct72h, String filterPartner) {
		// A single UTC instant is used for every time comparison in this clause.
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
		int thresholdH = structureActivityProperties.getOnlineThresholdHours();
		// With a threshold of 72 hours, a structure counts as active if its last invoice or login
		// is within the 72 hours before now.
		OffsetDateTime activityThreshold = now.minusHours(thresholdH);

		StringBuilder where = new StringBuilder("a.delete_at IS NULL");
		List<Object> args = new ArrayList<>();

		if (qRaw != null && !qRaw.isBlank()) {
			where.append(" AND (LOWER(a.licence_key) LIKE ? OR LOWER(a.api_objet_id) LIKE ?)");
			// The trimmed, lowercased term is matched as a substring, and the same value is bound
			// to both placeholders.
			String qp = "%" + qRaw.trim().toLowerCase() + "%";
			args.add(qp);
			args.add(qp);
		}

		// Status is case-insensitive. ACTIVE includes subscriptions with no expiry, and INACTIVE
		// and EXPIRED add the same condition. Null or any other value adds no condition.
		String status = filterStatus != null ? filterStatus.trim().toUpperCase() : "";
		switch (status) {
			case "ACTIVE" -> {
				where.append(" AND (a.expire_at IS NULL OR a.expire_at > ?)");
				args.add(Timestamp.from(now.toInstant()));
			}
			case "INACTIVE" -> {
				where.append(" AND (a.expire_at IS NOT NULL AND a.expire_at <= ?)");
				args.add(Timestamp.from(now.toInstant()));
			}
			case "EXPIRED" -> {
				where.append(" AND (a.expire_at IS NOT NULL AND a.expire_at <= ?)");
				args.add(Timestamp.from(now.toInstant()));
			}
			default -> {
				// ALL : pas de condition sur l'expiration
			}
		}

		// The mode is uppercased and compared for exact equality; null or blank adds no condition.
		String mode = filterMode != null ? filterMode.trim().toUpperCase() : "";
		if (!mode.isEmpty()) {
			where.append(" AND a.subscription_mode = ?");
			args.add(mode);
		}

		// Only an explicit TRUE enables the stale filter; null behaves like false.
		if (Boolean.TRUE.equals(staleStruct72h)) {
			where.append(" AND (").append(STALE_STRUCTURES_SQL).append(")");
			args.add(Timestamp.from(activityThreshold.toInstant()));
		}

		// The partner filter is appended last, after every other placeholder argument.
		AdminAbonnementFilterSupport.appendAbonnementPartnerFilter(where, args, filterPartner);

		return new AdminAbonnementFilterContext(where.toString(), args);
	}
}
