/*
 * Manages storefront reservations scoped by structureId: public creation from a loosely typed
 * body, filtered paged search, lookup, status changes and linking to a quote or task. valider,
 * annuler and patchLinks all load through get, which only finds a row of the given structure that
 * has not been soft-deleted and raises 404 otherwise. These mutations set updateAt to now and save
 * the entity inside a transaction. toMap flattens a reservation for responses.
 */
package com.pelralio.suite.store.catalogue.service;

import com.pelralio.suite.store.catalogue.entity.StorefrontReservation;
import com.pelralio.suite.store.catalogue.repositories.StorefrontReservationRepository;
import com.pelralio.suite.store.catalogue.repositories.StorefrontReservationSpecifications;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class StorefrontReservationService {

    private final StorefrontReservationRepository reservationRepository;

    @Transactional
    public StorefrontReservation createPublic(String structureId, Map<String, Object> body) {
        String id = UUID.randomUUID().toString();
        LocalDate dateRdv = null;
        // dateRdv takes precedence over date. Only the first 10 characters are parsed as an ISO
        // date, so a full yyyy-MM-ddTHH:mm timestamp is reduced to its date. A shorter or
        // unparseable value leaves dateRdv null.
        Object rawDate = body.get("dateRdv") != null ? body.get("dateRdv") : body.get("date");
        if (rawDate != null && !rawDate.toString().isBlank()) {
            try {
                dateRdv = LocalDate.parse(rawDate.toString().substring(0, 10));
            } catch (Exception ignored) {
                // date illisible : la réservation est créée sans date
            }
        }
        StorefrontReservation r = StorefrontReservation.builder()
                .id(id)
                .structureId(structureId)
                .clientName(text(body, "clientName"))
                .clientPhone(text(body, "clientPhone"))
                .type(text(body, "type") != null ? text(body, "type") : "RENDEZ_VOUS")
                .libelle(firstNonBlank(text(body, "libelle"), text(body, "serviceName"), text(body, "tableName")))
                .serviceId(firstNonBlank(text(body, "serviceId"), text(body, "tableId")))
                .dateRdv(dateRdv)
                .heureRdv(text(body, "heureRdv") != null ? text(body, "heureRdv") : text(body, "heure"))
                .statut("EN_ATTENTE")
                .notes(text(body, "notes"))
                .createAt(OffsetDateTime.now())
                .build();
        return reservationRepository.save(r);
    }

    /**
     * Returns the first value that is not null or blank, trimmed, or null when none qualifies.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }

    /**
     * All filtering is left to the specification, and paging and sorting come from the caller's
     * Pageable.
     */
    public Page<StorefrontReservation> search(
            String structureId,
            String statut,
            String type,
            String filter,
            OffsetDateTime debut,
            OffsetDateTime fin,
            Pageable pageable
    ) {
        return reservationRepository.findAll(
                StorefrontReservationSpecifications.filtrees(structureId, statut, type, filter, debut, fin),
                pageable
        );
    }

    /**
     * Responds with 404 both for an unknown id and for an id that belongs to another structure.
     */
    public StorefrontReservation get(String structureId, String id) {
        return reservationRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Réservation introuvable"));
    }

    /**
     * Sets VALIDEE whatever the current status, including a cancelled reservation.
     */
    @Transactional
    public StorefrontReservation valider(String structureId, String id) {
        StorefrontReservation r = get(structureId, id);
        r.setStatut("VALIDEE");
        r.setUpdateAt(OffsetDateTime.now());
        return reservationRepository.save(r);
    }

    @Transactional
    public StorefrontReservation annuler(String structureId, String id) {
        StorefrontReservation r = get(structureId, id);
        r.setStatut("ANNULEE");
        r.setUpdateAt(OffsetDateTime.now());
        return reservationRepository.save(r);
    }

    /**
     * Only keys present in the body are touched: a present null or blank value clears the field,
     * and other values are trimmed. A non-null devisId or tacheId after the update promotes the
     * status to VALIDEE unless it is ANNULEE, checked case-insensitively. For example, a body with
     * tacheId " T1 " on an EN_ATTENTE reservation stores T1 and sets VALIDEE. References alone
     * never change the status.
     */
    @Transactional
    public StorefrontReservation patchLinks(String structureId, String id, Map<String, Object> body) {
        StorefrontReservation r = get(structureId, id);
        boolean linked = false;
        if (body.containsKey("devisId")) {
            Object raw = body.get("devisId");
            r.setDevisId(raw != null && !raw.toString().isBlank() ? raw.toString().trim() : null);
            linked = r.getDevisId() != null;
        }
        if (body.containsKey("devisReference")) {
            Object raw = body.get("devisReference");
            r.setDevisReference(raw != null && !raw.toString().isBlank() ? raw.toString().trim() : null);
        }
        if (body.containsKey("tacheId")) {
            Object raw = body.get("tacheId");
            r.setTacheId(raw != null && !raw.toString().isBlank() ? raw.toString().trim() : null);
            // Clearing tacheId does not undo a link already established by devisId in the same
            // call.
            linked = linked || r.getTacheId() != null;
        }
        if (body.containsKey("tacheReference")) {
            Object raw = body.get("tacheReference");
            r.setTacheReference(raw != null && !raw.toString().isBlank() ? raw.toString().trim() : null);
        }
        if (linked && !"ANNULEE".equalsIgnoreCase(nullToEmpty(r.getStatut()))) {
            r.setStatut("VALIDEE");
        }
        r.setUpdateAt(OffsetDateTime.now());
        return reservationRepository.save(r);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Several fields are exposed under two names with the same value. Dates and timestamps become
     * their ISO strings, or null.
     */
    public Map<String, Object> toMap(StorefrontReservation r) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", r.getId());
        m.put("clientName", r.getClientName());
        m.put("clientNom", r.getClientName());
        m.put("clientPhone", r.getClientPhone());
        m.put("telephone", r.getClientPhone());
        m.put("type", r.getType());
        m.put("libelle", r.getLibelle());
        m.put("prestation", r.getLibelle());
        m.put("serviceId", r.getServiceId());
        m.put("dateRdv", r.getDateRdv() != null ? r.getDateRdv().toString() : null);
        m.put("dateReservation", r.getDateRdv() != null ? r.getDateRdv().toString() : null);
        m.put("heureRdv", r.getHeureRdv());
        m.put("heureReservation", r.getHeureRdv());
        m.put("statut", r.getStatut());
        m.put("notes", r.getNotes());
        m.put("devisId", r.getDevisId());
        m.put("devisReference", r.getDevisReference());
        m.put("tacheId", r.getTacheId());
        m.put("tacheReference", r.getTacheReference());
        m.put("createAt", r.getCreateAt() != null ? r.getCreateAt().toString() : null);
        m.put("updateAt", r.getUpdateAt() != null ? r.getUpdateAt().toString() : null);
        return m;
    }

    /**
     * Missing or null keys give null, while a blank value gives an empty string.
     */
    private static String text(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v == null ? null : v.toString().trim();
    }
}
