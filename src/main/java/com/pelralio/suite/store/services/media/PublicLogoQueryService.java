/*
 * Builds the public lists of structure and partner logos from repository projections, keeping only
 * rows whose logo reference PublicLogoUrlResolver turns into a URL. Structure logos come from a
 * 12-month window ending at the given time. They are reduced to one representative per licence key
 * through PublicLogoRepresentative, ranked by licence turnover and capped at STRUCTURE_LIMIT.
 * Partner logos keep repository order and are capped at LIMIT. Both methods return immutable
 * lists.
 */
package com.pelralio.suite.store.services.media;

import com.pelralio.suite.store.dto.PublicPartnerLogoDto;
import com.pelralio.suite.store.dto.PublicPartnerLogoProjection;
import com.pelralio.suite.store.dto.PublicStructureLogoDto;
import com.pelralio.suite.store.dto.PublicStructureLogoProjection;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Accès aux projections publiques logos (structure, partenaire) — fenêtre de 12 mois pour les structures.
 */
@Service
public class PublicLogoQueryService {

	/**
	 * Maximum number of partner logos returned.
	 */
	static final int LIMIT = 20;

	/**
	 * Maximum number of structure logos returned.
	 */
	static final int STRUCTURE_LIMIT = 30;

	private final StructureRepository structureRepository;

	private final LocalPartnerRepository localPartnerRepository;

	private final PublicLogoUrlResolver resolver;

	public PublicLogoQueryService(
		StructureRepository structureRepository,
		LocalPartnerRepository localPartnerRepository,
		PublicLogoUrlResolver resolver) {
		this.structureRepository = structureRepository;
		this.localPartnerRepository = localPartnerRepository;
		this.resolver = resolver;
	}

	@Transactional(readOnly = true)
	public List<PublicStructureLogoDto> recentStructureLogos() {
		return logosAt(OffsetDateTime.now(ZoneOffset.UTC));
	}

	@Transactional(readOnly = true)
	public List<PublicStructureLogoDto> logosAt(OffsetDateTime asOf) {
		// The window starts 12 calendar months before asOf; both bounds are passed to the
		// repository query.
		OffsetDateTime windowStartInclusive = asOf.minusMonths(12L);
		List<PublicStructureLogoProjection> raw =
			structureRepository.findRecentPublicStructureLogos(windowStartInclusive, asOf);
		if (raw == null || raw.isEmpty()) {
			return List.of();
		}
		// Une représentante par licence (CA de licence positif, logo résolu), triées par CA de
		// licence décroissant puis id décroissant, limitées à STRUCTURE_LIMIT cartes.
		Map<String, List<PublicStructureLogoProjection>> byLicence = new LinkedHashMap<>();
		// A LinkedHashMap keeps licences in first-seen order. Rows without an id or licence key,
		// without a positive licence turnover, or with an unresolvable logo are dropped before
		// grouping.
		for (PublicStructureLogoProjection row : raw) {
			if (!countsTowardRanking(row)) {
				continue;
			}
			if (resolver.structureLogoUrl(row.getRawlogo()).isEmpty()) {
				continue;
			}
			byLicence.computeIfAbsent(row.getLicensekey(), k -> new ArrayList<>()).add(row);
		}
		List<PublicStructureLogoProjection> representatives = new ArrayList<>();
		for (List<PublicStructureLogoProjection> group : byLicence.values()) {
			// Each non-empty group yields at most one row.
			PublicLogoRepresentative.pickA(group).ifPresent(representatives::add);
		}
		// Ties on licence turnover are broken by id in descending string order, so id "9" sorts
		// before "10".
		representatives.sort(
			Comparator.comparingDouble(PublicLogoQueryService::licenseCa)
				.reversed()
				.thenComparing(PublicStructureLogoProjection::getId, Comparator.reverseOrder()));
		List<PublicStructureLogoDto> mapped = new ArrayList<>();
		for (PublicStructureLogoProjection row : representatives) {
			// Stops once STRUCTURE_LIMIT cards have been built.
			if (mapped.size() >= STRUCTURE_LIMIT) {
				break;
			}
			// The URL is resolved again here; every row reaching this point already resolved
			// during filtering.
			resolver.structureLogoUrl(row.getRawlogo()).ifPresent(url ->
				mapped.add(new PublicStructureLogoDto(
					row.getId(),
					row.getName(),
					row.getVille(),
					row.getPays(),
					commerceType(row.getCommercetype()),
					url)));
		}
		return List.copyOf(mapped);
	}

	@Transactional(readOnly = true)
	public List<PublicPartnerLogoDto> recentPartnerLogos() {
		// Repository order is kept. Rows with a blank id or an unresolvable logo are skipped and
		// do not count toward LIMIT.
		List<PublicPartnerLogoProjection> raw = localPartnerRepository.findRecentPublicPartnerLogos();
		if (raw == null) {
			return List.of();
		}
		List<PublicPartnerLogoDto> mapped = new ArrayList<>();
		for (PublicPartnerLogoProjection row : raw) {
			if (mapped.size() >= LIMIT) {
				break;
			}
			if (row == null || row.getId() == null || row.getId().isBlank()) {
				continue;
			}
			resolver.partnerLogoUrl(row.getRawlogo(), row.getId()).ifPresent(url ->
				mapped.add(new PublicPartnerLogoDto(
					row.getId(),
					row.getCode(),
					row.getDisplayname(),
					row.getVille(),
					row.getPays(),
					url)));
		}
		return List.copyOf(mapped);
	}

	private static boolean countsTowardRanking(PublicStructureLogoProjection row) {
		if (row == null || row.getId() == null || row.getId().isBlank()) {
			return false;
		}
		String licenseKey = row.getLicensekey();
		if (licenseKey == null || licenseKey.isBlank()) {
			return false;
		}
		Double licenseCa = row.getLicenseca();
		// A null, zero or NaN turnover fails this test, since NaN > 0.0 is false.
		return licenseCa != null && licenseCa > 0.0;
	}

	private static double licenseCa(PublicStructureLogoProjection row) {
		Double value = row.getLicenseca();
		// Null and NaN map to 0.0 so the sort comparator always gets a defined value.
		return value != null && !value.isNaN() ? value : 0.0;
	}

	private static String commerceType(String raw) {
		// A null or blank type becomes an empty string in the DTO.
		return raw != null && !raw.isBlank() ? raw : "";
	}
}
