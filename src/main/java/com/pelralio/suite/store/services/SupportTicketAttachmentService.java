package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.SupportTicketAttachment;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface SupportTicketAttachmentService {

    /**
     * Lists the attachments stored for one ticket.
     */
    List<SupportTicketAttachment> listForTicket(String ticketId);

    /** Rattache les fichiers téléversés au ticket. */
    void addToTicket(String ticketId, MultipartFile[] files);

    /** Charge la ressource binaire d'une pièce jointe. */
    Resource loadAsResource(String attachmentId);

    /** Retourne la pièce jointe correspondant à l'identifiant. */
    SupportTicketAttachment requireById(String id);

    /** ContentType à exposer lors du téléchargement. */
    String contentTypeFor(SupportTicketAttachment attachment);
}
