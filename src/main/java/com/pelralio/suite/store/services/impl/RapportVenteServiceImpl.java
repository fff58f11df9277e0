/*
 * Manages sales reports (RapportVente) for a structure: creation, partial update, soft deletion,
 * lookups, settling of off-machine amounts, and the work that follows a cash register closing.
 * When an update first sets the closing date, cashed restaurant orders are converted to invoices
 * inside the same transaction. Only after that transaction commits are WhatsApp outbox jobs or a
 * financial summary handed to the task executor. Financial summary e-mails and outbox payloads
 * share one builder that validates the request and resolves the structure, its report recipients
 * and the date range. Background tasks log their own failures instead of propagating them.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.config.StringListConverter;
import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.OutboxFinancialEmailPayload;
import com.pelralio.suite.store.dto.SendPdfStatsRequest;
import com.pelralio.suite.store.messaging.core.EmailService;
import com.pelralio.suite.store.messaging.dto.EmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.emails.DailyFinancialSummaryEmailTemplate;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.RapportVenteRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.RapportVenteService;
import com.pelralio.suite.store.services.RestoCommandeService;
import com.pelralio.suite.store.services.SyncMessageOutboxService;
import com.pelralio.suite.store.specifications.RapportVenteSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class RapportVenteServiceImpl implements RapportVenteService {

    private static final Logger log = LoggerFactory.getLogger(RapportVenteServiceImpl.class);

    @Autowired
    private RapportVenteRepository rapportVenteRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private FactureRepository factureRepository;

    @Autowired
    private DailyFinancialSummaryService dailyFinancialSummaryService;

    @Autowired
    private EmailService emailService;

    /**
     * Runs e-mail sending and post-closure jobs outside the caller's thread; exceptions inside
     * those tasks are caught and logged in the task bodies below.
     */
    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * Optional bean that stays null when no outbox service is configured; that null switches
     * closure jobs from the WhatsApp outbox path to the direct financial summary path.
     */
    @Autowired(required = false)
    private SyncMessageOutboxService syncMessageOutboxService;

    /**
     * Resolved lazily at closing time; when no RestoCommandeService bean exists, the resto
     * conversion step is skipped.
     */
    @Autowired
    private ObjectProvider<RestoCommandeService> restoCommandeServiceProvider;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente createRapportVente(RapportVente rapportVente) {
        if (rapportVente == null) {
            throw new IllegalArgumentException("Les informations du rapport de vente sont requises");
        }

        if (rapportVente.getStructureId() == null || rapportVente.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Fails fast with EntityNotFoundException, so no report is saved for a structure that does
        // not exist.
        Optional<Structure> structureOpt = structureRepository.findById(rapportVente.getStructureId());
        if (structureOpt.isEmpty()) {
            throw new EntityNotFoundException("Structure introuvable avec l'identifiant: " + rapportVente.getStructureId());
        }

        Structure structure = structureOpt.get();
        rapportVente.setApiObjetId(structure.getApiObjetId());
        rapportVente.setCreateAt(OffsetDateTime.now());
        rapportVente.setUpdateAt(OffsetDateTime.now());

        return rapportVenteRepository.save(rapportVente);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente updateRapportVente(RapportVente rapportVente) {
        if (rapportVente == null || rapportVente.getId() == null || rapportVente.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis pour la mise à jour");
        }

        Optional<RapportVente> existingOpt = rapportVenteRepository.findById(rapportVente.getId());
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport de vente introuvable avec l'identifiant: " + rapportVente.getId());
        }

        RapportVente existing = existingOpt.get();
        if (existing.getDeleteAt() != null) {
            throw new EntityNotFoundException("Le rapport de vente a été supprimé");
        }

        if (rapportVente.getStructureId() != null) {
            existing.setStructureId(rapportVente.getStructureId());
        }

        if (rapportVente.getMontantHorsMachine() != null) {
            existing.setMontantHorsMachine(rapportVente.getMontantHorsMachine());
        }

        if (rapportVente.getUserId() != null) {
            existing.setUserId(rapportVente.getUserId());
        }

        if (rapportVente.getFaitPar() != null) {
            existing.setFaitPar(rapportVente.getFaitPar());
        }

        if (rapportVente.getFileUrl() != null) {
            existing.setFileUrl(rapportVente.getFileUrl());
        }

        if (rapportVente.getMontantCaisse() != null) {
            existing.setMontantCaisse(rapportVente.getMontantCaisse());
        }

        if (rapportVente.getMontantReelCaisse() != null) {
            existing.setMontantReelCaisse(rapportVente.getMontantReelCaisse());
        }

        if (rapportVente.getMontantFondDeCaisse() != null) {
            existing.setMontantFondDeCaisse(rapportVente.getMontantFondDeCaisse());
        }

        if (rapportVente.getDateOuvertureCaisse() != null) {
            existing.setDateOuvertureCaisse(rapportVente.getDateOuvertureCaisse());
        }

        // Evaluated before the closing date is copied, because afterwards the stored value is no
        // longer null. Example: a stored null closing date and a request carrying one give true.
        // An already closed report that receives a new closing date gives false, so the date is
        // overwritten but no conversion or closure jobs run.
        boolean closingNow = rapportVente.getDateFermetureCaisse() != null
                && existing.getDateFermetureCaisse() == null;
        if (rapportVente.getDateFermetureCaisse() != null) {
            existing.setDateFermetureCaisse(rapportVente.getDateFermetureCaisse());
        }

        // Each selection list replaces the stored list as a whole when provided; an empty list is
        // non-null and therefore clears that selection.
        if (rapportVente.getSelectedDepartementIds() != null) {
            existing.setSelectedDepartementIds(rapportVente.getSelectedDepartementIds());
        }

        if (rapportVente.getSelectedCategoryIds() != null) {
            existing.setSelectedCategoryIds(rapportVente.getSelectedCategoryIds());
        }

        if (rapportVente.getSelectedUserIds() != null) {
            existing.setSelectedUserIds(rapportVente.getSelectedUserIds());
        }

        if (rapportVente.getSelectedClientIds() != null) {
            existing.setSelectedClientIds(rapportVente.getSelectedClientIds());
        }

        if (rapportVente.getClosedBy() != null) {
            existing.setClosedBy(rapportVente.getClosedBy());
        }

        // Refreshes apiObjetId from the possibly changed structure; if that structure is missing,
        // the previous apiObjetId is kept. This must run before the conversion below, which uses
        // that apiObjetId.
        Optional<Structure> structureOpt = structureRepository.findById(existing.getStructureId());
        structureOpt.ifPresent(structure -> existing.setApiObjetId(structure.getApiObjetId()));

        // Conversion runs before save and inside this transaction, so a failure there throws and
        // rolls back the whole update, leaving the report open.
        if (closingNow) {
            convertRestoCommandesOnClose(existing.getStructureId(), existing.getApiObjetId());
        }

        RapportVente savedRapportVente = rapportVenteRepository.save(existing);
        // The post-closure jobs are scheduled only on the closing update of a report that has both
        // dates set. A later edit of a closed report does not schedule them again.
        if (closingNow
                && savedRapportVente.getStructureId() != null
                && savedRapportVente.getDateOuvertureCaisse() != null
                && savedRapportVente.getDateFermetureCaisse() != null
                && savedRapportVente.getId() != null
                && !savedRapportVente.getId().isBlank()) {
            // Jobs are only registered at this point and run after commit, so a rollback of this
            // update discards them.
            scheduleClosureJobsAfterCommit(
                    savedRapportVente.getStructureId(),
                    savedRapportVente.getId(),
                    savedRapportVente.getDateOuvertureCaisse(),
                    savedRapportVente.getDateFermetureCaisse()
            );
        }
        return savedRapportVente;
    }

    /**
     * <p>À la fermeture de caisse : convertit les commandes resto encaissées en factures.</p>
     */
    private void convertRestoCommandesOnClose(String structureId, String apiObjetId) {
        // Without both identifiers, the conversion is skipped silently rather than failing the
        // closing.
        if (structureId == null || structureId.isBlank()
                || apiObjetId == null || apiObjetId.isBlank()) {
            return;
        }
        RestoCommandeService resto = restoCommandeServiceProvider.getIfAvailable();
        if (resto == null) {
            return;
        }
        // An IllegalArgumentException from the resto service passes through unchanged. Any other
        // exception is logged and wrapped in an IllegalArgumentException carrying its message, so
        // callers see one exception type and the surrounding transaction rolls back either way.
        try {
            // n is the number of orders converted; zero is a normal outcome and is not logged.
            int n = resto.convertEncaissesToFactures(structureId, apiObjetId);
            if (n > 0) {
                log.info(
                        "Fermeture caisse : {} commande(s) resto convertie(s) en factures (structure={})",
                        n,
                        structureId
                );
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            log.error("Fermeture caisse : échec conversion commandes resto structure={}", structureId, e);
            throw new IllegalArgumentException(
                    "Impossible de générer les factures des commandes terminées: " + e.getMessage(),
                    e
            );
        }
    }

    /**
     * Construit le payload puis planifie l'envoi de l'e-mail après commit.
     */
    @Override
    public void scheduleFinancialSummaryEmailAfterCommit(SendPdfStatsRequest request) {
        // The payload is built and validated synchronously, so a missing PDF, structure or
        // recipient throws to the caller before anything is scheduled.
        FinancialSummaryEmailPayload payload = buildFinancialSummaryEmailPayload(request);
        // Outside an active transaction synchronization there is no commit to wait for, so the
        // send is handed to the executor at once.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            sendFinancialSummaryEmailAsync(payload);
            return;
        }

        // afterCommit is not invoked when the transaction rolls back, so no e-mail goes out for a
        // rolled-back change.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                sendFinancialSummaryEmailAsync(payload);
            }
        });
    }

    /**
     * Construit le payload outbox (PDF + destinataires) du résumé financier.
     */
    @Override
    public OutboxFinancialEmailPayload prepareOutboxFinancialEmailPayload(SendPdfStatsRequest request) {
        // Reuses the same validation and resolution as the direct e-mail path, but renders the
        // HTML body and returns it instead of sending. The subject matches
        // sendFinancialSummaryEmail, so both channels produce the same message.
        FinancialSummaryEmailPayload p = buildFinancialSummaryEmailPayload(request);
        String htmlBody = DailyFinancialSummaryEmailTemplate.builder()
                .startDate(p.getStartDate())
                .endDate(p.getEndDate())
                .structureName(p.getStructure().getName())
                .build()
                .buildBody();
        return OutboxFinancialEmailPayload.builder()
                .structureId(p.getStructure().getId())
                .rapportVenteId(request.getRapportVenteId())
                .recipients(p.getRecipients())
                .subject("Resume financier")
                .htmlBody(htmlBody)
                .attachmentName(p.getAttachmentName())
                .pdf(request.getPdf())
                .startDate(p.getStartDate())
                .endDate(p.getEndDate())
                .build();
    }

    /**
     * Planifie les traitements post-fermeture après commit.
     * L'envoi WhatsApp est priorisé via l'outbox quand elle est disponible.
     */
    private void scheduleClosureJobsAfterCommit(String structureId,
                                                String rapportVenteId,
                                                OffsetDateTime ouverture,
                                                OffsetDateTime fermeture) {
        // Picks one channel per closing. With the outbox service present, the WhatsApp summary and
        // the péremption notice are queued as two independent tasks and the direct financial
        // summary is skipped. Without it, only the financial summary runs.
        Runnable dispatch = () -> {
            if (syncMessageOutboxService != null) {
                executeClosureJobAsync("synthèse WhatsApp", structureId,
                        () -> syncMessageOutboxService.enqueueWhatsAppSummary(
                                structureId, rapportVenteId, ouverture, fermeture));
                executeClosureJobAsync("péremption WhatsApp", structureId,
                        () -> syncMessageOutboxService.enqueueWhatsAppPeremption(structureId, rapportVenteId));
                return;
            }
            executeClosureJobAsync("synthèse financière", structureId,
                    () -> dailyFinancialSummaryService.sendDailySummariesForSingleStructures(
                            structureId, rapportVenteId, ouverture, fermeture));
        };

        // Same rule as for e-mails: without transaction synchronization, the jobs are dispatched
        // immediately.
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            dispatch.run();
            return;
        }

        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCommit() {
                dispatch.run();
            }
        });
    }

    /**
     * Handles failures at two levels. Exceptions inside the job are logged on the executor thread,
     * and a RuntimeException thrown while submitting the task is logged here. Neither propagates
     * to the code that dispatched the jobs.
     */
    private void executeClosureJobAsync(String jobName, String structureId, Runnable job) {
        try {
            taskExecutor.execute(() -> {
                try {
                    job.run();
                } catch (Exception e) {
                    log.error("Erreur du traitement post-fermeture {} pour structure={}", jobName, structureId, e);
                }
            });
        } catch (RuntimeException e) {
            log.error("Impossible de planifier le traitement post-fermeture {} pour structure={}", jobName, structureId, e);
        }
    }

    /**
     * Any exception thrown while sending is logged with the structure id and stays on the executor
     * thread.
     */
    private void sendFinancialSummaryEmailAsync(FinancialSummaryEmailPayload payload) {
        taskExecutor.execute(() -> {
            try {
                sendFinancialSummaryEmail(payload);
            } catch (Exception e) {
                log.error(
                        "Erreur lors de l'envoi asynchrone du rapport financier par email structure={}",
                        payload.getStructure().getId(),
                        e
                );
            }
        });
    }

    /**
     * Renders one HTML body and sends a separate message to each recipient, each carrying the same
     * PDF attachment. A null or unsuccessful response is logged and the loop moves on to the next
     * recipient. An exception from sendEmail ends the loop and is caught by
     * sendFinancialSummaryEmailAsync.
     */
    private void sendFinancialSummaryEmail(FinancialSummaryEmailPayload payload) {
        String subject = "Resume financier";
        String body = DailyFinancialSummaryEmailTemplate.builder()
                .startDate(payload.getStartDate())
                .endDate(payload.getEndDate())
                .structureName(payload.getStructure().getName())
                .build()
                .buildBody();

        for (String recipient : payload.getRecipients()) {
            EmailRequest emailRequest = EmailRequest.builder()
                    .to(recipient)
                    .isHtml(true)
                    .subject(subject)
                    .body(body)
                    .attachment(payload.getPdf())
                    .attachmentName(payload.getAttachmentName())
                    .attachmentContentType("application/pdf")
                    .build();

            MessagingResponse response = emailService.sendEmail(emailRequest);
            if (response == null || !response.isSuccess()) {
                log.error(
                        "Envoi du rapport financier échoué vers {}: {}",
                        recipient,
                        response == null ? "réponse vide" : response.getErrorDetails()
                );
            }
        }
    }

    /**
     * Checks run in this order: request present, PDF non-empty, report found if an id is given,
     * structure id present, structure found, and at least one recipient.
     */
    private FinancialSummaryEmailPayload buildFinancialSummaryEmailPayload(SendPdfStatsRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Les donnees du rapport PDF sont requises");
        }
        if (request.getPdf() == null || request.getPdf().length == 0) {
            throw new IllegalArgumentException("Le PDF du rapport est requis");
        }

        RapportVente rapport = null;
        if (request.getRapportVenteId() != null && !request.getRapportVenteId().isBlank()) {
            rapport = rapportVenteRepository.findById(request.getRapportVenteId())
                    .orElseThrow(() -> new EntityNotFoundException(
                            "Rapport de vente introuvable avec l'identifiant: " + request.getRapportVenteId()
                    ));
        }

        // When a report id is given, the report's structure wins and request.getStructureId() is
        // ignored.
        String structureId = rapport != null ? rapport.getStructureId() : request.getStructureId();
        if (structureId == null || structureId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable avec l'identifiant: " + structureId));

        List<String> recipients = resolveReportEmails(structure);
        if (recipients.isEmpty()) {
            throw new IllegalArgumentException("Aucun email de rapport configure pour la structure");
        }

        // The end date comes from the request, else the report's closing date, else the current
        // time.
        OffsetDateTime endDate = request.getEndDate();
        if (endDate == null && rapport != null) {
            endDate = rapport.getDateFermetureCaisse();
        }
        if (endDate == null) {
            endDate = OffsetDateTime.now();
        }

        // The start date comes from the request, else the report's opening date, else one day
        // before the end date. Example: with no dates and no report, the end is now and the start
        // is exactly 24 hours earlier.
        OffsetDateTime startDate = request.getStartDate();
        if (startDate == null && rapport != null) {
            startDate = rapport.getDateOuvertureCaisse();
        }
        if (startDate == null) {
            startDate = endDate.minusDays(1);
        }

        // A blank file name is replaced by "resume-financier-", then the start date formatted as
        // yyyyMMdd-HHmm, then ".pdf". The name therefore follows the start of the range, not the
        // send time.
        String attachmentName = request.getFileName();
        if (attachmentName == null || attachmentName.isBlank()) {
            attachmentName = "resume-financier-"
                    + startDate.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
                    + ".pdf";
        }

        return new FinancialSummaryEmailPayload(structure, request.getPdf(), attachmentName, startDate, endDate, recipients);
    }

    /**
     * Emails configurés au niveau structure (champ {@code emailsRapport}, converti via {@link StringListConverter}).
     */
    private List<String> resolveReportEmails(Structure structure) {
        // LinkedHashSet keeps the configured order while dropping duplicates. Entries are trimmed
        // before insertion, so two entries differing only by surrounding spaces become one; null
        // and blank entries are skipped.
        Set<String> emails = new LinkedHashSet<>();
        StringListConverter converter = new StringListConverter();
        for (String email : converter.convertToEntityAttribute(structure.getEmailsRapport())) {
            if (email != null && !email.isBlank()) {
                emails.add(email.trim());
            }
        }
        return new ArrayList<>(emails);
    }

    /**
     * Immutable holder for the values resolved by buildFinancialSummaryEmailPayload. The async
     * send uses values fixed at scheduling time instead of reading the repositories again on the
     * executor thread. The PDF array is stored as passed, not copied.
     */
    private static class FinancialSummaryEmailPayload {
        private final Structure structure;
        private final byte[] pdf;
        private final String attachmentName;
        private final OffsetDateTime startDate;
        private final OffsetDateTime endDate;
        private final List<String> recipients;

        private FinancialSummaryEmailPayload(
                Structure structure,
                byte[] pdf,
                String attachmentName,
                OffsetDateTime startDate,
                OffsetDateTime endDate,
                List<String> recipients
        ) {
            this.structure = structure;
            this.pdf = pdf;
            this.attachmentName = attachmentName;
            this.startDate = startDate;
            this.endDate = endDate;
            this.recipients = recipients;
        }

        private Structure getStructure() {
            return structure;
        }

        private byte[] getPdf() {
            return pdf;
        }

        private String getAttachmentName() {
            return attachmentName;
        }

        private OffsetDateTime getStartDate() {
            return startDate;
        }

        private OffsetDateTime getEndDate() {
            return endDate;
        }

        private List<String> getRecipients() {
            return recipients;
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public RapportVente solderHorsMachine(String id, String structureId) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis");
        }

        RapportVente existing = rapportVenteRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Rapport de vente introuvable avec l'identifiant: " + id));

        double montantHorsMachine = existing.getMontantHorsMachine() != null
                ? existing.getMontantHorsMachine()
                : 0.0;

        if (montantHorsMachine == 0.0) {
            return existing;
        }

        // The caller's structure id scopes the invoice sum when given; otherwise the report's own
        // structure is used.
        String scopeStructureId = structureId != null && !structureId.isBlank()
                ? structureId
                : existing.getStructureId();
        Double somme = factureRepository.sumMontantTotalByHorsMachineRapportId(id, scopeStructureId);
        double montantEnregistre = somme != null ? somme : 0.0;

        // A tolerance of 0.009 absorbs double rounding. Example: 150.0 expected against 149.995
        // recorded differs by 0.005 and passes. Against 149.99 it differs by about 0.01 and
        // throws, leaving the amount untouched.
        if (Math.abs(montantHorsMachine - montantEnregistre) > 0.009) {
            throw new IllegalStateException(
                    "Les ventes hors machine ne sont pas complètes : " + montantEnregistre + " enregistré sur " + montantHorsMachine
            );
        }

        existing.setMontantHorsMachine(0.0);
        existing.setUpdateAt(OffsetDateTime.now());
        return rapportVenteRepository.save(existing);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteRapportVente(String id, Boolean localNetwork) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis pour la suppression");
        }

        Optional<RapportVente> existingOpt = rapportVenteRepository.findById(id);
        if (existingOpt.isEmpty()) {
            throw new EntityNotFoundException("Rapport de vente introuvable avec l'identifiant: " + id);
        }

        RapportVente existing = existingOpt.get();
        existing.setDeleteAt(OffsetDateTime.now());
        rapportVenteRepository.save(existing);
    }

    @Override
    public Optional<RapportVente> findRapportVenteById(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du rapport de vente est requis");
        }

        // Soft-deleted reports are treated as absent.
        return rapportVenteRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    public Page<RapportVente> findAllRapportVentes(
            String structureId,
            Boolean hasOffMachineSales,
            String filter,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable
    ) {
        // Delegates to the full overload with no column filters.
        return findAllRapportVentes(structureId, hasOffMachineSales, filter, startDate, endDate, pageable, null);
    }

    @Override
    public Page<RapportVente> findAllRapportVentes(
            String structureId,
            Boolean hasOffMachineSales,
            String filter,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            Pageable pageable,
            java.util.List<ColumnFilterDTO> columnFilters
    ) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Page<RapportVente> result =  rapportVenteRepository.findAll(
                RapportVenteSpecification.findByStructureWithFilters(
                        structureId,
                        hasOffMachineSales,
                        filter,
                        startDate,
                        endDate,
                        columnFilters
                ),
                pageable
        );

        // Attaches the account that closed each report on the returned page, using one repository
        // lookup per report that has closedBy. An unknown id leaves userWhoClosed unset.
        result.getContent().forEach(rapportVente -> {
            Optional<UserAccount> userAccountOptional = Optional.empty();
            if (rapportVente.getClosedBy() != null) {
                userAccountOptional = userAccountRepository.findById(rapportVente.getClosedBy());
            }

            if (userAccountOptional.isPresent()) {
                rapportVente.setUserWhoClosed(userAccountOptional.orElse(null));
            }
        });

        return result;
    }

    @Override
    public Page<RapportVente> findAllRapportVentesByCreateDateBetween(
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String structureId,
            Pageable pageable
    ) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (startDate == null || endDate == null) {
            throw new IllegalArgumentException("Les dates de début et de fin sont requises");
        }

        return rapportVenteRepository.findAllRapportVentesByCreateDateBetween(startDate, endDate, structureId, pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Optional<RapportVente> findRapportVenteOuvertByUserId(String userId, String structureId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        List<RapportVente> ouverts = rapportVenteRepository.findRapportsVenteOuvertsByUserId(userId, structureId);
        if (ouverts.isEmpty()) {
            return Optional.empty();
        }
        if (ouverts.size() > 1) {
            // Plusieurs rapports ouverts : clôturer les doublons et garder le premier
            java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
            // Duplicates are closed by setting only the closing date, all with the same timestamp,
            // and saved directly. Unlike a closing through updateRapportVente, no resto conversion
            // or closure jobs run for them.
            for (int i = 1; i < ouverts.size(); i++) {
                RapportVente nouveau = ouverts.get(i);
                nouveau.setDateFermetureCaisse(now);
                rapportVenteRepository.save(nouveau);
            }
        }
        return Optional.of(ouverts.getFirst());
    }
}
