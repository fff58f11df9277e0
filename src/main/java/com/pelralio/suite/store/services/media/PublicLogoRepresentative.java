/*
 * Picks, from one licence's logo rows, the row with the highest structure turnover, breaking ties
 * by the greatest id in string order. Rows with a blank id are ignored, and an empty result means
 * none qualified.
 */
package com.pelralio.suite.store.services.media;

import com.pelralio.suite.store.dto.PublicStructureLogoProjection;

import java.util.List;
import java.util.Optional;

/** Représentante logo d'une licence : plus haut CA de structure, puis id le plus grand. */
public final class PublicLogoRepresentative {

	private PublicLogoRepresentative() {
	}

	public static Optional<PublicStructureLogoProjection> pickA(
		List<PublicStructureLogoProjection> validLogos) {
		if (validLogos == null || validLogos.isEmpty()) {
			return Optional.empty();
		}
		PublicStructureLogoProjection best = null;
		for (PublicStructureLogoProjection candidate : validLogos) {
			if (candidate == null || candidate.getId() == null || candidate.getId().isBlank()) {
				continue;
			}
			if (best == null || outranks(candidate, best)) {
				best = candidate;
			}
		}
		return Optional.ofNullable(best);
	}

	private static boolean outranks(
		PublicStructureLogoProjection candidate,
		PublicStructureLogoProjection best) {
		int byTurnover = Double.compare(structureCa(candidate), structureCa(best));
		if (byTurnover != 0) {
			return byTurnover > 0;
		}
		// With equal turnover, for example 500 and 500 with ids a1 and b2, b2 is kept.
		return candidate.getId().compareTo(best.getId()) > 0;
	}

	private static double structureCa(PublicStructureLogoProjection row) {
		Double value = row.getStructureca();
		// Null or NaN turnover counts as 0.0, so such rows lose to any positive turnover.
		return value != null && !value.isNaN() ? value : 0.0;
	}
}
