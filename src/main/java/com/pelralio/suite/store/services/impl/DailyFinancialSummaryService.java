/*
 * Builds an end-of-shift financial summary for a structure and delivers it as a WhatsApp template
 * message. For a cash-register period given by its opening and closing times, it first finds the
 * recipient phone. It then asks StatsDatasService for the period's figures with every optional
 * section switched off. It looks up the sales report (RapportVente) for the counted cash and the
 * cashier's name, and has DailyFinancialSummaryText turn all of that into text.
 * buildWhatsAppClosureRequest returns the request for the caller to send, while the two send
 * methods pass it to WhatsAppService themselves.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.FinancialStatsRequest;
import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.templates.whatsapp.DailyFinancialSummaryWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.RapportVente;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.dto.FinancialStatsDatas;
import com.pelralio.suite.store.repositories.RapportVenteRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.StatsDatasService;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Service de génération de synthèse quotidienne.
 * Utilise directement la réponse brute de buildFinancialStats sur la période de travail (ouverture→clôture).
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DailyFinancialSummaryService {

    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final RapportVenteRepository rapportVenteRepository;
    private final StatsDatasService statsDatasService;
    private final WhatsAppService whatsAppService;
  
    /**
     * Loads the structure by id and sends its summary, logging any exception instead of throwing
     * it, so a failed message does not reach the caller.
     */
    public void sendDailySummariesForSingleStructures(String structureId,String rapportVenteId,OffsetDateTime heureOuvertureCaisse,OffsetDateTime heureFertureCaisse){
        
         Structure structure = null;
         Optional<Structure> structureOpt = structureRepository.findById(structureId);
        if(structureOpt.isPresent()){
         structure = structureOpt.get();
        }

        try {
            sendDailySummaryForStructure(structure,rapportVenteId,heureOuvertureCaisse,heureFertureCaisse);
        } catch (Exception e) {
            log.error("Erreur envoi synthese quotidienne structure={}", structure.getId(), e);
        }
    }

    /**
     * Construit la requête WhatsApp de clôture sans l'envoyer.
     */
    public Optional<WhatsAppTemplateRequest> buildWhatsAppClosureRequest(String structureId,
                                                                         String rapportVenteId,
                                                                         OffsetDateTime heureOuvertureCaisse,
                                                                         OffsetDateTime heureFermetureCaisse) {
        // A blank id or an unknown structure yields an empty Optional, so nothing is built.
        if (structureId == null || structureId.isBlank()) {
            return Optional.empty();
        }
        Optional<Structure> structureOpt = structureRepository.findById(structureId);
        return structureOpt.flatMap(structure -> buildWhatsAppTemplateRequestForPeriod(
                structure, rapportVenteId, heureOuvertureCaisse, heureFermetureCaisse));
    }

    public void sendDailySummaryForStructure(Structure structure,String rapportVenteId,OffsetDateTime heureOuvertureCaisse,OffsetDateTime heureFemetureCaisse) {
        Optional<WhatsAppTemplateRequest> built =
                buildWhatsAppTemplateRequestForPeriod(structure,rapportVenteId, heureOuvertureCaisse,heureFemetureCaisse);
        // An empty result means there is no structure id or no recipient number, and the method
        // returns without sending.
        if (built.isEmpty()) {
            return;
        }
        WhatsAppTemplateRequest waRequest = built.get();
        whatsAppService.sendTemplatedMessage(waRequest);
        log.info("Synthese quotidienne WhatsApp envoyee structure={} vers={}", structure.getId(), waRequest.getTo());
    }

    private Optional<WhatsAppTemplateRequest> buildWhatsAppTemplateRequestForPeriod(
            Structure structure, String rapportVenteId, OffsetDateTime heureOuvertureCaisse, OffsetDateTime heureFemetureCaisse) {
        if (structure == null || structure.getId() == null || structure.getId().isBlank()) {
            return Optional.empty();
        }
        // With no recipient, the stats query never runs, so a structure with no reachable number
        // costs no statistics work.
        String to = resolveManagerPhone(structure);
        if (to == null || to.isBlank()) {
            log.info("Aucun numero destinataire pour structure={}", structure.getId());
            return Optional.empty();
        }

        FinancialStatsRequest request = new FinancialStatsRequest();
        request.setStructureId(structure.getId());
        // A null apiObjetId is sent as an empty string rather than null.
        request.setApiObjetId(structure.getApiObjetId() == null ? "" : structure.getApiObjetId());
        request.setStartDate(heureOuvertureCaisse);
        request.setEndDate(heureFemetureCaisse);
        // All thirteen include and compute flags are set to false, leaving only the structure,
        // apiObjetId and the opening-to-closing range to shape the query.
        request.setComputeProductStats(false);
        request.setIncludeFactures(false);
        request.setIncludeDepenses(false);
        request.setIncludeFactureEquipements(false);
        request.setIncludeFondsCaisse(false);
        request.setIncludeTransactions(false);
        request.setIncludeBonPayment(false);
        request.setIncludeBonCommande(false);
        request.setIncludeProduitsModifPrix(false);
        request.setComputeStockStats(false);
        request.setComputePeremptionStats(false);
        request.setComputeSparklineStats(false);
        request.setComputeChangesStats(false);

        // The stats object is passed to the text builder exactly as buildFinancialStats returns
        // it.
        FinancialStatsDatas stats = statsDatasService.buildFinancialStats(request);
        Optional<RapportVente> rapport = findRapport(rapportVenteId);

        // The counted cash (montantReelCaisse) and the cashier name come from the sales report.
        // With no report id, or no matching report, they become null and an empty name.
        String summaryText = buildNarrativeSummary(
                structure.getName(),
                resolveCaissiere(rapport.orElse(null)),
                heureOuvertureCaisse,
                heureFemetureCaisse,
                stats,
                rapport.map(RapportVente::getMontantReelCaisse).orElse(null)
        );
        DailyFinancialSummaryWhatsAppTemplate template = DailyFinancialSummaryWhatsAppTemplate.builder()
                .summaryText(summaryText)
                .build();

        // The template name, language and body all come from the template just built, so the
        // request carries the text produced above.
        WhatsAppTemplateRequest waRequest = WhatsAppTemplateRequest.builder()
                .to(to)
                .templateName(template.getTemplateName())
                .languageCode(template.getTemplateLanguageCode())
                .whatsAppTemplate(template.getTemplate())
                .build();
        return Optional.of(waRequest);
    }

    private String resolveManagerPhone(Structure structure) {
        // The structure's own manager WhatsApp number is used first. Otherwise the phone of the
        // first active user the repository returns is used, and an empty result means there is no
        // recipient.
        String direct = normalizePhone(structure.getNumeroGerantWhatsapp());
        if (!direct.isBlank()) return direct;
        List<UserAccount> users = userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structure.getId());
        if (users.isEmpty()) return "";
        return normalizePhone(users.getFirst().getPhone());
    }

    private String normalizePhone(String phone) {
        if (phone == null) return "";
        // Only spaces are removed, e.g. "06 12 34" becomes "061234"; dashes or dots are kept.
        return phone.replace(" ", "").trim();
    }

    private Optional<RapportVente> findRapport(String rapportVenteId) {
        // A blank id skips the lookup and gives an empty Optional.
        if (rapportVenteId == null || rapportVenteId.isBlank()) {
            return Optional.empty();
        }
        return rapportVenteRepository.findById(rapportVenteId);
    }

    private String resolveCaissiere(RapportVente rapport) {
        if (rapport == null) return "";
        // The cashier name is taken in this order: the display name of the closing account, then
        // the free-text faitPar, then the display name of the report's userId. It is "" if all
        // three are missing.
        String fromClosedBy = accountDisplayName(rapport.getClosedBy());
        if (!fromClosedBy.isBlank()) return fromClosedBy;
        if (rapport.getFaitPar() != null && !rapport.getFaitPar().isBlank()) {
            return rapport.getFaitPar().trim();
        }
        return accountDisplayName(rapport.getUserId());
    }

    private String accountDisplayName(String userId) {
        // A blank or unknown user id gives "", so the caller falls through to the next source.
        if (userId == null || userId.isBlank()) return "";
        return userAccountRepository.findById(userId)
                .map(DailyFinancialSummaryService::formatUserName)
                .orElse("");
    }

    private static String formatUserName(UserAccount user) {
        if (user == null) return "";
        String first = user.getFirstName() == null ? "" : user.getFirstName().trim();
        String last = user.getLastName() == null ? "" : user.getLastName().trim();
        // Joins the trimmed names with one space, or returns whichever is present, e.g. first name
        // "Ana" with no last name gives "Ana".
        if (first.isEmpty()) return last;
        if (last.isEmpty()) return first;
        return first + " " + last;
    }

    private String buildNarrativeSummary(
            String structureName,
            String cashierName,
            OffsetDateTime startUtc,
            OffsetDateTime endUtc,
            FinancialStatsDatas stats,
            Double montantSaisiCaissier) {
        return DailyFinancialSummaryText.build(
                structureName,
                cashierName,
                startUtc,
                endUtc,
                stats,
                montantSaisiCaissier
        );
    }

    public static OffsetDateTime formatLocalOffsetDateTime(OffsetDateTime dateTime) {
        // Gives the same instant in the JVM's default time zone, e.g. 10:00Z becomes 11:00+01:00
        // when that zone is at +01:00 on that date.
        return dateTime.atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime();
    }
}
