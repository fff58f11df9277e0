/*
 * Builds a short French-language summary of one client for the WhatsApp CRM view. The client must
 * belong to the given structure and not be soft-deleted. The summary combines the unpaid balance,
 * the purchase count, the next task, a preview of the latest WhatsApp message (found by normalized
 * phone) and up to three form answers flagged for the summary. The fragments are joined into
 * sentences and returned in a DTO, together with the raw next-task label and time and the raw
 * last-message preview and time.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CrmClientForm;
import com.pelralio.suite.store.models.CrmClientFormAnswer;
import com.pelralio.suite.store.models.CrmClientFormField;
import com.pelralio.suite.store.models.CrmClientFormResponse;
import com.pelralio.suite.store.models.CrmWhatsAppMessage;
import com.pelralio.suite.store.models.Tache;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CrmClientFormAnswerRepository;
import com.pelralio.suite.store.repositories.CrmClientFormFieldRepository;
import com.pelralio.suite.store.repositories.CrmClientFormRepository;
import com.pelralio.suite.store.repositories.CrmClientFormResponseRepository;
import com.pelralio.suite.store.repositories.TacheRepository;

import jakarta.persistence.EntityNotFoundException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CrmWhatsAppSummaryService {

    /**
     * Timestamps in the DTO keep their offset, so clients in other time zones can read them
     * unambiguously.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    /**
     * DecimalFormat is not thread-safe, and this shared instance is used by every call of the
     * singleton service, so every use goes through formatAmount, which locks on it.
     */
    private static final DecimalFormat AMOUNT_FMT;

    static {
        // French symbols plus the "#,##0.##" pattern give a comma decimal, a locale grouping
        // character and at most two decimals with trailing zeros dropped; for example 1234.5
        // becomes "1 234,5".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.FRANCE);
        AMOUNT_FMT = new DecimalFormat("#,##0.##", symbols);
    }

    private final ClientRepository clientRepository;
    private final TacheRepository tacheRepository;
    private final CrmClientFormRepository formRepository;
    private final CrmClientFormFieldRepository fieldRepository;
    private final CrmClientFormResponseRepository responseRepository;
    private final CrmClientFormAnswerRepository answerRepository;
    private final CrmWhatsAppService crmWhatsAppService;

    /**
     * Throws EntityNotFoundException when the id is unknown, the client belongs to another
     * structure or deleteAt is set; structureId must be non-null because equals is called on it.
     */
    public CrmWhatsAppDtos.ClientSummaryResponse summary(String structureId, String clientId) {
        Client client =
            clientRepository.findById(clientId)
                .filter(c -> structureId.equals(c.getStructureId()) && c.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Client introuvable."));

        String phone = CrmWhatsAppPhoneNormalizer.normalize(client.getTelephone());

        // The lookup uses the normalized form of the stored telephone, so the phone's raw
        // formatting does not affect the match.
        CrmWhatsAppMessage last = crmWhatsAppService.latestMessageByPhone(structureId, phone);
        String lastPreview = last != null ? previewFor(last) : null;
        // lastAt stays null when there is no message or the message has no creation time.
        String lastAt = last != null && last.getCreateAt() != null ? last.getCreateAt().format(ISO) : null;

        // next upcoming task (starting from one day ago)
        String nextLabel = null;
        String nextAt = null;
        List<Tache> upcoming =
            tacheRepository.findUpcomingByClient(structureId, clientId, OffsetDateTime.now().minusDays(1), PageRequest.of(0, 1));
        if (!upcoming.isEmpty()) {
            Tache t = upcoming.get(0);
            nextLabel = t.getLabel();
            nextAt = t.getStartAt() != null ? t.getStartAt().format(ISO) : null;
        }

        // Client balance and stats
        List<String> parts = new ArrayList<>();
        String name = client.getNomComplet() != null && !client.getNomComplet().isBlank() ? client.getNomComplet() : "Ce client";
        parts.add(name);
        // A null balance counts as zero, and so does any non-positive value, so a negative balance
        // also yields "n'a pas d'impayé".
        double nonPaye = client.getNonPaye() == null ? 0.0 : client.getNonPaye().doubleValue();
        if (nonPaye > 0) parts.add("a un impayé de " + formatAmount(nonPaye));
        else parts.add("n'a pas d'impayé");

        if (client.getNbrAchat() != null && client.getNbrAchat() > 0) {
            // The count goes through the shared formatter, so 1500 purchases render as "1 500".
            parts.add("avec " + formatAmount(client.getNbrAchat()) + " achat(s)");
        }

        if (nextLabel != null && !nextLabel.isBlank()) parts.add("Prochaine tâche : " + nextLabel);
        else parts.add("Aucune tâche à venir");

        if (lastPreview != null && !lastPreview.isBlank()) {
            // The summary caps the preview tighter than previewFor does: a preview over 80
            // characters becomes its first 77 characters plus an ellipsis.
            String shortMsg = lastPreview.length() > 80 ? lastPreview.substring(0, 77) + "…" : lastPreview;
            parts.add("Dernier message : « " + shortMsg + " »");
        }

        // Form responses highlight (if includeInSummary fields exist)
        List<String> formBits = summaryFormAnswers(structureId, clientId);
        if (!formBits.isEmpty()) {
            parts.add("Infos dossier : " + String.join(", ", formBits));
        }

        // With no name, no balance, no task and no message, the result reads "Ce client. n'a pas
        // d'impayé. Aucune tâche à venir."
        String summary = String.join(". ", parts) + ".";
        return new CrmWhatsAppDtos.ClientSummaryResponse(clientId, summary, nextLabel, nextAt, lastPreview, lastAt);
    }

    private static String formatAmount(Object value) {
        // The lock serializes access to the single static DecimalFormat.
        synchronized (AMOUNT_FMT) {
            return AMOUNT_FMT.format(value);
        }
    }

    /**
     * The type defaults to TEXT and is trimmed and uppercased, so "image " and "IMAGE" match the
     * same case. Media types map to fixed labels, and DOCUMENT prefers the file name. CONTACT
     * keeps the body only when it starts with "Contact:". EVENT and the default case take the
     * first non-blank line and cut it to 97 characters plus an ellipsis when it exceeds 100.
     */
    private static String previewFor(CrmWhatsAppMessage last) {
        String type = last.getMessageType() == null ? "TEXT" : last.getMessageType().trim().toUpperCase();
        String body = last.getBody() == null ? "" : last.getBody().trim();
        return switch (type) {
            case "IMAGE" -> "Photo";
            case "VIDEO" -> "Vidéo";
            case "AUDIO" -> "Message vocal";
            case "DOCUMENT" -> last.getFileName() != null && !last.getFileName().isBlank() ? last.getFileName().trim() : "Document";
            case "STICKER" -> "Sticker";
            case "LOCATION" -> "Localisation";
            case "CONTACT" -> body.startsWith("Contact:") ? body : "Contact";
            case "EVENT" -> {
                if (body.isEmpty()) yield "Rendez-vous";
                String first = body.lines().map(String::trim).filter(l -> !l.isEmpty()).findFirst().orElse(body);
                yield first.length() > 100 ? first.substring(0, 97) + "…" : first;
            }
            default -> {
                if (body.isEmpty()) yield "Message";
                String first = body.lines().map(String::trim).filter(l -> !l.isEmpty()).findFirst().orElse(body);
                yield first.length() > 100 ? first.substring(0, 97) + "…" : first;
            }
        };
    }

    /**
     * Walks active forms by sort order and then name, and their fields by sort order, skipping
     * forms the client has not answered. Each field flagged includeInSummary with a non-blank
     * answer adds a "label=value" entry.
     */
    private List<String> summaryFormAnswers(String structureId, String clientId) {
        List<String> out = new ArrayList<>();
        List<CrmClientForm> forms = formRepository.findByStructureIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAscNameAsc(structureId);
        for (CrmClientForm form : forms) {
            List<CrmClientFormField> fields = fieldRepository.findByFormIdAndActiveTrueAndDeleteAtIsNullOrderBySortOrderAsc(form.getId());
            Optional<CrmClientFormResponse> respOpt = responseRepository.findByFormIdAndClientId(form.getId(), clientId);
            if (respOpt.isEmpty()) continue;
            CrmClientFormResponse resp = respOpt.get();
            for (CrmClientFormField f : fields) {
                if (!f.isIncludeInSummary()) continue;
                Optional<CrmClientFormAnswer> ansOpt = answerRepository.findByResponseIdAndFieldId(resp.getId(), f.getId());
                if (ansOpt.isEmpty()) continue;
                String v = ansOpt.get().getValueText();
                if (v != null && !v.isBlank()) {
                    out.add(f.getLabel() + "=" + v);
                    // The limit of three applies across all forms combined, so later forms
                    // contribute nothing once it is reached.
                    if (out.size() >= 3) return out;
                }
            }
        }
        return out;
    }
}
