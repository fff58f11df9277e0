/*
 * A public endpoint, GET /api/public/stats, that returns the site statistics object from
 * PublicSiteStatsService unchanged, serialized as JSON.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiPublic;
import com.pelralio.suite.store.dto.PublicSiteStatsDto;
import com.pelralio.suite.store.services.media.PublicSiteStatsService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ApiPublic
@RestController
@RequestMapping("/api/public")
public class PublicSiteStatsController {

    private final PublicSiteStatsService publicSiteStatsService;

    public PublicSiteStatsController(PublicSiteStatsService publicSiteStatsService) {
        this.publicSiteStatsService = publicSiteStatsService;
    }

    @GetMapping("/stats")
    public PublicSiteStatsDto stats() {
        // There is no try/catch here, so a failure in the service goes to Spring's default error
        // handling instead of a ReponseError body.
        return publicSiteStatsService.stats();
    }
}
