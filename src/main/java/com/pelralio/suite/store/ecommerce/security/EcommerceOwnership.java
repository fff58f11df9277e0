/*
 * Static guards that stop a request from touching another structure's data by throwing
 * ResponseStatusException: 400 when the expected or path structure id is blank, 403 on a mismatch.
 */
package com.pelralio.suite.store.ecommerce.security;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

public final class EcommerceOwnership {

	private EcommerceOwnership() {}

	public static void requireStructureId(String structureId) {
		if (!StringUtils.hasText(structureId)) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "structureId requis");
		}
	}

	/**
	 * A blank actual id counts as a mismatch here and yields 403, so a resource with no structure
	 * is never accepted.
	 */
	public static void assertOwned(String expectedStructureId, String actualStructureId) {
		requireStructureId(expectedStructureId);
		if (!StringUtils.hasText(actualStructureId) || !expectedStructureId.equals(actualStructureId)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Ressource non accessible pour cette structure");
		}
	}

	/**
	 * A blank body id is tolerated, so only a present, differing id fails; e.g. path "A" with body
	 * null passes, while body "B" gets 403.
	 */
	public static void assertSameStructure(String pathStructureId, String bodyStructureId) {
		requireStructureId(pathStructureId);
		if (StringUtils.hasText(bodyStructureId) && !pathStructureId.equals(bodyStructureId)) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "structureId du corps incohérent avec l'URL");
		}
	}
}
