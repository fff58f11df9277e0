/*
 * Public read-only endpoints under /api/public that serve logos, marked with ApiPublic. Two of
 * them pass through lists of recent structure and partner logos from PublicLogoQueryService. A
 * third returns the raw bytes of one partner logo file from LocalPartnerLogoService, with an ETag
 * and cache headers that make clients revalidate before reuse.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.config.security.api.ApiPublic;
import com.pelralio.suite.store.dto.PublicPartnerLogoDto;
import com.pelralio.suite.store.dto.PublicStructureLogoDto;
import com.pelralio.suite.store.services.LocalPartnerLogoService;
import com.pelralio.suite.store.services.media.PublicLogoQueryService;
import com.pelralio.suite.store.services.storage.PartnerLogoFile;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@ApiPublic
@RestController
@RequestMapping("/api/public")
public class PublicLogoController {

    private final PublicLogoQueryService publicLogoQueryService;
    private final LocalPartnerLogoService localPartnerLogoService;

    public PublicLogoController(
            PublicLogoQueryService publicLogoQueryService, LocalPartnerLogoService localPartnerLogoService) {
        this.publicLogoQueryService = publicLogoQueryService;
        this.localPartnerLogoService = localPartnerLogoService;
    }

    @GetMapping("/structures/logos")
    public List<PublicStructureLogoDto> recentStructureLogos() {
        return publicLogoQueryService.recentStructureLogos();
    }

    @GetMapping("/local-partners/logos")
    public List<PublicPartnerLogoDto> recentPartnerLogos() {
        return publicLogoQueryService.recentPartnerLogos();
    }

    @GetMapping("/local-partners/{partnerId}/logo/{fileId}")
    public ResponseEntity<byte[]> partnerLogo(@PathVariable String partnerId, @PathVariable String fileId) {
        // readPublic yields an Optional. When it is empty, the client gets 404 with no body.
        return localPartnerLogoService
                .readPublic(partnerId, fileId)
                .map(file -> partnerLogoResponse(partnerId, fileId, file))
                .orElseGet(() -> ResponseEntity.notFound().build());
    }

    /**
     * The ETag joins the partner id, file id and modification time. For example, partner "p1",
     * file "f2" and time 1700000000000 give "\"p1-f2-1700000000000\"", so any change to the file's
     * modification time produces a new tag. max-age=0 with must-revalidate lets clients store the
     * image but makes them revalidate on every use. parseMediaType throws if the stored content
     * type cannot be parsed, and that exception is not caught here.
     */
    private static ResponseEntity<byte[]> partnerLogoResponse(String partnerId, String fileId, PartnerLogoFile file) {
        return ResponseEntity.ok()
                .header("Cache-Control", "public, max-age=0, must-revalidate")
                .eTag("\"" + partnerId + "-" + fileId + "-" + file.lastModifiedEpochMilli() + "\"")
                .contentType(MediaType.parseMediaType(file.contentType()))
                .body(file.bytes());
    }
}
