/*
 * Assembles the public site figures: counts of non-deleted structures, subscriptions and user
 * accounts, and the number of active, non-deleted local partners. It adds a count and a total from
 * the paid-invoice turnover query, tagged with the XAF currency. The first row of that query is
 * read as the count in column 0 and the amount in column 1. Missing rows or cells become zero.
 */
package com.pelralio.suite.store.services.media;

import com.pelralio.suite.store.dto.PublicSiteStatsDto;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Agrégats publics de la vitrine boutique. */
@Service
public class PublicSiteStatsService {

	/**
	 * Currency code sent with the turnover total.
	 */
	static final String DEVISE = "XAF";

	private final StructureRepository structureRepository;

	private final AbonnementRepository abonnementRepository;

	private final UserAccountRepository userAccountRepository;

	private final LocalPartnerRepository localPartnerRepository;

	private final FactureRepository factureRepository;

	public PublicSiteStatsService(
		StructureRepository structureRepository,
		AbonnementRepository abonnementRepository,
		UserAccountRepository userAccountRepository,
		LocalPartnerRepository localPartnerRepository,
		FactureRepository factureRepository) {
		this.structureRepository = structureRepository;
		this.abonnementRepository = abonnementRepository;
		this.userAccountRepository = userAccountRepository;
		this.localPartnerRepository = localPartnerRepository;
		this.factureRepository = factureRepository;
	}

	@Transactional(readOnly = true)
	public PublicSiteStatsDto stats() {
		// Only the first row of the aggregate result is used.
		Object[] turnoverRow = firstTurnoverRow(factureRepository.sumPaidXafTurnover());
		return new PublicSiteStatsDto(
			structureRepository.countByDeleteAtIsNull(),
			abonnementRepository.countByDeleteAtIsNull(),
			userAccountRepository.countByDeleteAtIsNull(),
			localPartnerRepository.countByStatutAndDeleteAtIsNull(LocalPartnerStatus.ACTIVE),
			countOf(turnoverRow),
			amountOf(turnoverRow),
			DEVISE);
	}

	private static Object[] firstTurnoverRow(List<Object[]> rows) {
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		return rows.getFirst();
	}

	private static long countOf(Object[] row) {
		if (row == null || row.length == 0 || row[0] == null) {
			return 0L;
		}
		// Casting through Number accepts whichever numeric type the query returns, such as Long or
		// BigDecimal.
		return ((Number) row[0]).longValue();
	}

	private static double amountOf(Object[] row) {
		// A row with fewer than two columns yields an amount of 0.0, even when a count is present.
		if (row == null || row.length < 2 || row[1] == null) {
			return 0.0;
		}
		return ((Number) row[1]).doubleValue();
	}
}
