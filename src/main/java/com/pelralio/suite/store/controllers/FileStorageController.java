/*
 * Serves stored-file records under /api/file-storage, passing each request to FileStorageDbService
 * and turning the outcome into HTTP responses, with ReponseError bodies on failure. Create and
 * update answer with only the record id. The lookup by structure and id returns the file name,
 * extension, MIME type, base64 content and size. IllegalArgumentException from the service maps to
 * 400, an empty Optional to 404, and any other exception to 500.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.FileStorage;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.FileStorageDbService;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/file-storage")
@CrossOrigin(origins = "*")
public class FileStorageController {

    /**
     * The service is injected into the field rather than through a constructor.
     */
    @Autowired
    private FileStorageDbService fileStorageDbService;

    /**
     * Crée un enregistrement de fichier.
     * POST /api/file-storage
     */
    @PostMapping
    public ResponseEntity<?> create(@RequestBody FileStorage body) {
        try {
            // The id is supplied by the client, not generated here, and must contain a
            // non-whitespace character.
            if (body.getId() == null || body.getId().trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, "L'identifiant id est requis"));
            }
            // These seven fields are checked only for null, so empty strings pass; for example, a
            // fileName of "" is accepted and sent to the service.
            if (body.getApiObjetId() == null || body.getStructureId() == null
                    || body.getFileName() == null || body.getExtension() == null
                    || body.getMimeType() == null || body.getBase64() == null || body.getSize() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST,
                                "apiObjetId, structureId, fileName, extension, mimeType, base64 et size sont requis"));
            }
            // Only the saved record's id goes back to the caller, so the potentially large base64
            // content is not echoed.
            FileStorage saved = fileStorageDbService.save(body);
            return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("id", saved.getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'enregistrement du fichier: " + e.getMessage()));
        }
    }

    /**
     * Met à jour un enregistrement existant.
     * PUT /api/file-storage/{id}
     */
    @PutMapping("/{id}")
    public ResponseEntity<?> update(@PathVariable String id, @RequestBody FileStorage body) {
        try {
            // The controller does no field validation on update; the service decides, and an empty
            // Optional is read as no record for that id, giving 404.
            Optional<FileStorage> updated = fileStorageDbService.update(id, body);
            if (updated.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Fichier non trouvé pour l'id: " + id));
            }
            return ResponseEntity.ok(Map.of("id", updated.get().getId()));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la mise à jour du fichier: " + e.getMessage()));
        }
    }

    /**
     * Récupère un fichier par structureId et son id (avec base64).
     * GET /api/file-storage/{structureId}/{id}
     */
    @GetMapping("/{structureId}/{id}")
    public ResponseEntity<?> getByStructureIdAndId(@PathVariable String structureId, @PathVariable String id) {
        try {
            // Both path segments must match the same record, so an existing id requested under a
            // different structureId returns 404.
            Optional<FileStorage> opt = fileStorageDbService.findByStructureIdAndId(structureId, id);
            if (opt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Fichier non trouvé pour structureId=" + structureId + ", id=" + id));
            }
            FileStorage f = opt.get();
            // Map.of throws NullPointerException if any of these values is null, so a stored
            // record with a missing field is answered by the 500 handler below. Map.of also fixes
            // no key order in the JSON.
            return ResponseEntity.ok(Map.of(
                    "id", f.getId(),
                    "fileName", f.getFileName(),
                    "extension", f.getExtension(),
                    "mimeType", f.getMimeType(),
                    "base64", f.getBase64(),
                    "size", f.getSize()
            ));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la récupération du fichier: " + e.getMessage()));
        }
    }
}
