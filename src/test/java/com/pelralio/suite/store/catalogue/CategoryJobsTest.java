/*
 * Creates one PRODUIT and one UNITE category for a new shop, then checks that a search for PRODUIT
 * and SERVICE types returns only the first.
 */
package com.pelralio.suite.store.catalogue;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.POST;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The shop's categories (/api/category), as the product and service screens list them by type. */
class CategoryJobsTest extends IntegrationTest {

    @Test
    void createdCategoryIsFoundByTypeSearch() throws Exception {
        ShopFixture shop = ShopFixture.register(mvc);
        String id = shop.call(POST, "/api/category", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "titre", "Boissons", "categoryType", "PRODUIT"), 201).get("id").asText();
        shop.call(POST, "/api/category", Map.of("structureId", shop.structureId, "apiObjetId", shop.apiObjetId,
                "titre", "Kilogramme", "categoryType", "UNITE"), 201);

        // The shop is new, so the only match is the PRODUIT category, because UNITE is not among
        // the requested types. This gives totalElements 1, with the created id first in content.
        JsonNode found = shop.call(POST, "/api/category/search?structureId=" + shop.structureId + "&apiObjetId=" + shop.apiObjetId,
                Map.of("categoryTypes", List.of("PRODUIT", "SERVICE")), 200);
        assertThat(found.at("/page/totalElements").asInt()).isEqualTo(1);
        assertThat(found.at("/content/0/id").asText()).isEqualTo(id);
    }
}
