/*
 * Streams a support-ticket attachment to admins with the support view role. download first reads
 * the attachment's metadata, then loads its content as a resource, and answers with the content
 * type the service derives from that metadata and an inline Content-Disposition carrying the
 * stored file name.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.models.SupportTicketAttachment;
import com.pelralio.suite.store.services.SupportTicketAttachmentService;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/admin/tickets/attachments")
public class AdminTicketAttachmentController {

    private final SupportTicketAttachmentService attachmentService;

    public AdminTicketAttachmentController(SupportTicketAttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @GetMapping("/{attachmentId}/file")
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_SUPPORT_VIEW')")
    public ResponseEntity<Resource> download(@PathVariable String attachmentId) {
        SupportTicketAttachment meta = attachmentService.requireById(attachmentId);
        Resource resource = attachmentService.loadAsResource(attachmentId);
        String contentType = attachmentService.contentTypeFor(meta);
        // A null original name falls back to "fichier". Double quotes are removed so the quoted
        // filename in the header stays well formed, so a"b.pdf is sent as ab.pdf. The inline
        // disposition lets the browser display the file when it can.
        String fileName = meta.getOriginalFileName() != null ? meta.getOriginalFileName() : "fichier";
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType))
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + fileName.replace("\"", "") + "\"")
                .body(resource);
    }
}
