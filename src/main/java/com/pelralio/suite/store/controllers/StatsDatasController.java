package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.FinancialStatsDataToSaveService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.StatsDatasService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.validation.Valid;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller REST pour la gestion des statistiques financières
 */
@RestController
@RequestMapping("/api/stats-datas")
@CrossOrigin(origins = "*")
public class StatsDatasController {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(StatsDatasController.class);

    private final StatsDatasService statsDatasService;
    private final FinancialStatsDataToSaveService financialStatsDataToSaveService;
    private final RapportVenteService rapportVenteService;
    private final SyncMessageOutboxService syncMessageOutboxService;
    private final ApiAuthorizationService apiAuthorizationService;

    @Autowired
    public StatsDatasController(StatsDatasService statsDatasService,
                                FinancialStatsDataToSaveService financialStatsDataToSaveService,
                                RapportVenteService rapportVenteService,
                                @Autowired(required = false) SyncMessageOutboxService syncMessageOutboxService,
                                ApiAuthorizationService apiAuthorizationService) {
        this.statsDatasService = statsDatasService;
        this.financialStatsDataToSaveService = financialStatsDataToSaveService;
        this.rapportVenteService = rapportVenteService;
        this.syncMessageOutboxService = syncMessageOutboxService;
        this.apiAuthorizationService = apiAuthorizationService;
    }

    private void authorizeFinancialStats(FinancialStatsRequest request) {
        String roleKey = request.getRoleKey() != null && !request.getRoleKey().isBlank() ? request.getRoleKey() : RoleKey.DASHBOARD_VIEW.getName();
        List<String> selected = request.getStructureIds() == null
                ? List.of()
                : request.getStructureIds().stream().filter(id -> id != null && !id.isBlank()).distinct().toList();
        if (!selected.isEmpty()) {
            for (String structureId : selected) {
                apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(structureId, roleKey);
            }
        } else {
            apiAuthorizationService.requirePermissionOnStructureIfAuthenticated(request.getStructureId(), roleKey);
        }
    }

    /**
     * Construit les statistiques financières pour une structure et une période données
     * 
     * @param request Les paramètres de la demande (structureId, startDate, endDate)
     * @return Les statistiques financières complètes
     */
    @PostMapping("/financial")
    public ResponseEntity<?> buildFinancialStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            // Validation de base
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Vérification des permissions sur les structures demandées
            authorizeFinancialStats(request);

            // Construction des statistiques
            FinancialStatsDatas result = statsDatasService.buildFinancialStats(request);
            
            return ResponseEntity.ok(result);

        } catch (MultiStructureException mse) {
            throw mse;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de la construction des statistiques financières: " + e.getMessage()));
        }
    }

    /**
     * Envoi du PDF du rapport stats-datas par email
     *
     * @return confirmation d'envoi
     */
    @PostMapping(value = "/send-pdf-stats", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<?> sendPdfStatsMultipart(
            @RequestParam(value = "file", required = false) MultipartFile file,
            @RequestParam(value = "pdf", required = false) MultipartFile pdf,
            @RequestParam(value = "structureId", required = false) String structureId,
            @RequestParam(value = "rapportVenteId", required = false) String rapportVenteId,
            @RequestParam(value = "fileName", required = false) String fileName,
            @RequestParam(value = "startDate", required = false) OffsetDateTime startDate,
            @RequestParam(value = "endDate", required = false) OffsetDateTime endDate) {
        try {
            MultipartFile multipartFile = file != null ? file : pdf;
            byte[] pdfBytes = multipartFile == null ? null : multipartFile.getBytes();

            String attachmentName = fileName;
            if ((attachmentName == null || attachmentName.isBlank()) && multipartFile != null) {
                attachmentName = multipartFile.getOriginalFilename();
            }

            SendPdfStatsRequest request = new SendPdfStatsRequest(
                    structureId,
                    rapportVenteId,
                    pdfBytes,
                    attachmentName,
                    startDate,
                    endDate
            );

            return handleSendPdfStats(request);
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Impossible de lire le fichier PDF envoye"));
        }
    }

    private ResponseEntity<?> handleSendPdfStats(SendPdfStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateSendPdfStatsRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Le rapport de vente, s'il est donné, fixe la structure du rapport envoyé.
            String structureId = request.getRapportVenteId() == null || request.getRapportVenteId().isBlank()
                    ? request.getStructureId()
                    : rapportVenteService.findRapportVenteById(request.getRapportVenteId())
                            .map(RapportVente::getStructureId)
                            .orElseThrow(() -> new EntityNotFoundException(
                                    "Rapport de vente introuvable avec l'identifiant: " + request.getRapportVenteId()));
            apiAuthorizationService.requireLinkedToStructureIfAuthenticated(structureId);

            if (syncMessageOutboxService != null) {
                syncMessageOutboxService.enqueueEmailPdf(request);
                return ResponseEntity.ok(Map.of("message", "Rapport PDF enregistre dans sync_message_outbox"));
            }

            rapportVenteService.scheduleFinancialSummaryEmailAfterCommit(request);
            return ResponseEntity.ok(Map.of("message", "Rapport PDF envoye par email"));
        } catch (MultiStructureException mse) {
            throw mse;
        } catch (IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
        } catch (EntityNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, e.getMessage()));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de l'envoi du rapport PDF: " + e.getMessage()));
        }
    }

    /**
     * Récupère les statistiques financières sauvegardées
     * 
     * @param request Les paramètres de la demande
     * @return Les statistiques financières sauvegardées
     */
    @PostMapping("/financial/get")
    public ResponseEntity<?> getFinancialStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            authorizeFinancialStats(request);
            FinancialStatsDatas result = financialStatsDataToSaveService.getFinancialStats(request);
            return ResponseEntity.ok(result);

        } catch (MultiStructureException mse) {
            throw mse;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, 
                            "Erreur lors de l'enregistrement des statistiques financières: " + e.getMessage()));
        }
    }

    @PostMapping("/financial/overview")
    public ResponseEntity<?> buildFinancialOverviewStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Vérification des permissions sur les structures demandées
            authorizeFinancialStats(request);

            FinancialStatsDatas result = statsDatasService.buildFinancialOverviewStats(request);
            return ResponseEntity.ok(result);

        } catch (MultiStructureException mse) {
            throw mse;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la construction des statistiques financières (overview): " + e.getMessage()));
        }
    }

    @PostMapping("/financial/products")
    public ResponseEntity<?> buildFinancialProductsStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Vérification des permissions sur les structures demandées
            authorizeFinancialStats(request);

            FinancialStatsDatas result = statsDatasService.buildFinancialProductsStats(request);
            return ResponseEntity.ok(result);

        } catch (MultiStructureException mse) {
            throw mse;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la construction des statistiques financières (products): " + e.getMessage()));
        }
    }

    @PostMapping("/financial/details")
    public ResponseEntity<?> buildFinancialDetailsStats(@Valid @RequestBody FinancialStatsRequest request) {
        try {
            ResponseEntity<ReponseError> validationError = validateFinancialRequest(request);
            if (validationError != null) {
                return validationError;
            }

            // Vérification des permissions sur les structures demandées
            authorizeFinancialStats(request);

            FinancialStatsDatas result = statsDatasService.buildFinancialDetailsStats(request);
            return ResponseEntity.ok(result);

        } catch (MultiStructureException mse) {
            throw mse;
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la construction des statistiques financières (details): " + e.getMessage()));
        }
    }

    @ExceptionHandler(MultiStructureException.class)
    public ResponseEntity<ReponseError> onMultiStructure(MultiStructureException exception) {
        return ResponseEntity.status(exception.getStatus())
                .body(new ReponseError(exception.getStatus(), exception.getMessage()));
    }

    /**
     * Valide la demande de statistiques financières
     * 
     * @param request Les paramètres à valider
     * @return ResponseEntity d'erreur si validation échouée, null sinon
     */
    private ResponseEntity<ReponseError> validateFinancialRequest(FinancialStatsRequest request) {
        if (request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "L'identifiant de la structure est requis"));
        }

        if (request.getStartDate() == null || request.getEndDate() == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "Les dates de début et de fin sont requises"));
        }

        if (request.getStartDate().isAfter(request.getEndDate())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, 
                            "La date de début doit être antérieure à la date de fin"));
        }

        return null;
    }

    private ResponseEntity<ReponseError> validateSendPdfStatsRequest(SendPdfStatsRequest request) {
        if (request == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Les donnees du rapport PDF sont requises"));
        }

        boolean hasStructureId = request.getStructureId() != null && !request.getStructureId().trim().isEmpty();
        boolean hasRapportVenteId = request.getRapportVenteId() != null && !request.getRapportVenteId().trim().isEmpty();

        if (!hasStructureId && !hasRapportVenteId) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "L'identifiant de la structure ou du rapport de vente est requis"));
        }

        if (request.getPdf() == null || request.getPdf().length == 0) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "Le PDF du rapport est requis"));
        }

        if (request.getStartDate() != null && request.getEndDate() != null
                && request.getStartDate().isAfter(request.getEndDate())) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST,
                            "La date de debut doit etre anterieure a la date de fin"));
        }

        return null;
    }
}
