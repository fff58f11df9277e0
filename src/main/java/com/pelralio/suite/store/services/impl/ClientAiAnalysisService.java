/*
 * Analyzes a client's WhatsApp thread with a chat-completion API. It stores a prospect
 * qualification, a satisfaction level, a pain point and a summary on the client, then upserts a
 * follow-up recommendation and, when a follow-up is advised, drafts a suggested message with a
 * second model call. Control runs from analyzeClient or analyzeStale through
 * loadMessagesForClient, the prompt builders and callOpenAi, into applyAiResult, then
 * persistFollowUpRecommendation, then draftFollowUpMessage. The client's aiLastAnalyzedAt acts as
 * a cursor: later runs send only messages newer than it, along with the previously stored results.
 * Without an API key, every analysis is skipped before any repository access.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppPhoneNormalizer;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.ClientFollowUpRecommendation;
import com.pelralio.suite.store.models.CrmWhatsAppMessage;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.ProspectQualification;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FollowUpPriority;
import com.pelralio.suite.store.repositories.ClientFollowUpRecommendationRepository;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMessageRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.ProspectQualificationRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class ClientAiAnalysisService {

    private final ClientRepository clientRepository;
    private final CrmWhatsAppMessageRepository messageRepository;
    private final ProspectQualificationRepository qualificationRepository;
    private final ClientFollowUpRecommendationRepository followUpRepository;
    private final EquipementRepository equipementRepository;
    private final StructureRepository structureRepository;
    private final ObjectMapper objectMapper;
    /**
     * Built here rather than injected, with RestTemplate's default settings; one instance serves
     * every model call made by this service.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * An empty default makes isConfigured false, so every entry point returns a skipped or
     * unconfigured result.
     */
    @Value("${openai.api.key:}")
    private String openAiApiKey;

    /**
     * Sent as the "model" field of every request body.
     */
    @Value("${openai.model:gpt-4o-mini}")
    private String openAiModel;

    /**
     * Used twice: as the page size of the peer-id fallback query, and as the cap on the list
     * loadMessagesForClient returns, which keeps only the newest entries.
     */
    private static final int MAX_MESSAGES = 100;
    /**
     * Number of newest thread messages given to the draft call and used as the keyword source for
     * catalog matching.
     */
    private static final int DRAFT_MESSAGE_WINDOW = 10;
    /**
     * Upper bound on catalog lines sent to the draft call after scoring.
     */
    private static final int CATALOG_MAX_ITEMS = 12;
    @Value("${openai.api-url:https://api.openai.com/v1/chat/completions}")
    private String OPENAI_URL;
    /**
     * A last inbound message older than this marks the recommendation as needing a template
     * message.
     */
    private static final Duration TEMPLATE_WINDOW = Duration.ofHours(24);
    /**
     * Renders message times in the draft payload, e.g. 5 March at 14:30 becomes "05/03 14:30"; the
     * year is dropped.
     */
    private static final DateTimeFormatter MSG_TIME = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    /**
     * Splits on every run of characters that are neither letters nor digits, so "écran-tactile,
     * 24V" lowercased yields "écran", "tactile" and "24v".
     */
    private static final Pattern TOKEN_SPLIT = Pattern.compile("[^\\p{L}0-9]+");

    /**
     * Checked by tokenize after lowercasing. Tokenize also drops every token shorter than 3
     * characters, so the one- and two-letter entries here never reach this check.
     */
    private static final Set<String> STOPWORDS = Set.of(
            "le", "la", "les", "un", "une", "des", "du", "de", "d", "et", "ou", "a", "à", "au", "aux",
            "en", "dans", "pour", "par", "sur", "avec", "sans", "ce", "cet", "cette", "ces",
            "je", "tu", "il", "elle", "on", "nous", "ils", "elles", "mon", "ma", "mes", "ton", "ta", "tes",
            "son", "sa", "ses", "est", "suis", "es", "sont", "pas", "plus", "très", "tres", "bien",
            "bonjour", "bonsoir", "salut", "merci", "oui", "non", "ok", "okay", "svp", "sil", "vous", "votre", "vos",
            "the", "and", "for", "with", "this", "that", "have", "has", "was", "please", "hello", "hi", "hey",
            "quoi", "comment", "quand", "aussi", "alors", "donc", "mais", "car", "que", "qui", "dont", "tout", "toute", "tous", "toutes"
    );

    public ClientAiAnalysisService(ClientRepository clientRepository,
                                   CrmWhatsAppMessageRepository messageRepository,
                                   ProspectQualificationRepository qualificationRepository,
                                   ClientFollowUpRecommendationRepository followUpRepository,
                                   EquipementRepository equipementRepository,
                                   StructureRepository structureRepository,
                                   ObjectMapper objectMapper) {
        this.clientRepository = clientRepository;
        this.messageRepository = messageRepository;
        this.qualificationRepository = qualificationRepository;
        this.followUpRepository = followUpRepository;
        this.equipementRepository = equipementRepository;
        this.structureRepository = structureRepository;
        this.objectMapper = objectMapper;
    }

    private boolean isConfigured() {
        // A blank key counts as missing, the same as null.
        return openAiApiKey != null && !openAiApiKey.isBlank();
    }

    /**
     * Every construction in this class sets exactly one of the three flags; client is null only
     * when the key is missing or the client was not found.
     */
    public record AnalyzeOutcome(boolean analyzed, boolean skipped, boolean failed, Client client) {}
    /**
     * configured is false only on the early return, where all counts are zero and both lists are
     * empty.
     */
    public record StaleAnalyzeResult(int analyzed, int skipped, int failed, boolean configured,
                                     List<Client> updatedClients, List<ClientFollowUpRecommendation> updatedRecommendations) {}

    @Transactional
    public AnalyzeOutcome analyzeClient(String clientId) {
        // Passing null for catalog and structure name makes the overload load both for this one
        // client.
        return analyzeClient(clientId, null, null);
    }

    /**
     * analyzeStale passes a shared catalog and structure name so they are loaded once per batch;
     * null arguments are loaded here from the client's structure. Ends with analyzed, skipped or
     * failed.
     */
    private AnalyzeOutcome analyzeClient(String clientId, List<Equipement> catalog, String structureName) {
        if (!isConfigured()) {
            log.warn("analyzeClient: clé OpenAI non configurée, analyse ignorée");
            return new AnalyzeOutcome(false, true, false, null);
        }

        Client client = clientRepository.findByIdAndDeleteAtIsNull(clientId).orElse(null);
        if (client == null) {
            log.warn("analyzeClient: client {} introuvable", clientId);
            return new AnalyzeOutcome(false, true, false, null);
        }

        // With no cursor, the whole thread is loaded; otherwise only messages created strictly
        // after the cursor are loaded.
        boolean firstAnalysis = client.getAiLastAnalyzedAt() == null;
        List<CrmWhatsAppMessage> messages = loadMessagesForClient(client, firstAnalysis ? null : client.getAiLastAnalyzedAt());

        // Nothing new leaves the cursor and stored fields untouched and counts as skipped, not
        // failed.
        if (messages.isEmpty()) {
            log.info("analyzeClient: aucun nouveau message pour {} (tel={}), skip", clientId, client.getTelephone());
            return new AnalyzeOutcome(false, true, false, client);
        }

        log.info("analyzeClient: {} message(s) à analyser pour {} (incremental={})", messages.size(), clientId, !firstAnalysis);

        // Loaded once and used both in the prompt and to validate the qualificationId the model
        // returns.
        List<ProspectQualification> qualifications = qualificationRepository
                .findAllByStructureId(client.getStructureId());
        String conversation = formatConversation(messages, client);
        String systemPrompt = buildSystemPrompt(formatQualifications(qualifications), client, !firstAnalysis);
        if (catalog == null) {
            catalog = loadCatalog(client.getStructureId());
        }
        if (structureName == null) {
            structureName = loadStructureName(client.getStructureId());
        }

        // Only the model call can land in this catch: applyAiResult traps its own errors, so a
        // reply that cannot be parsed still yields an analyzed outcome. After an HTTP error or an
        // invalid reply the cursor is not advanced, so the next run resends the same messages.
        try {
            // Low temperature for the classification call; the draft call uses 0.45.
            String response = callOpenAi(systemPrompt, conversation, 0.3);
            applyAiResult(client, response, qualifications, messages, catalog, structureName);
            return new AnalyzeOutcome(true, false, false, client);
        } catch (Exception e) {
            log.error("analyzeClient: erreur IA pour client {}: {}", clientId, e.getMessage(), e);
            return new AnalyzeOutcome(false, false, true, client);
        }
    }

    /**
     * Looks up messages by phone thread first and by peer id as a fallback. It then drops
     * duplicates, keeps only messages newer than since when it is given, sorts oldest first and
     * keeps the newest MAX_MESSAGES.
     */
    private List<CrmWhatsAppMessage> loadMessagesForClient(Client client, OffsetDateTime since) {
        List<CrmWhatsAppMessage> all = new ArrayList<>();

        String phone = client.getTelephone();
        // Only a phone the normalizer accepts is used to query by thread key and phone values.
        if (phone != null && !phone.isBlank() && CrmWhatsAppPhoneNormalizer.isValid(phone)) {
            String waId = CrmWhatsAppPhoneNormalizer.toWaId(phone);
            String threadKey = CrmWhatsAppPhoneNormalizer.threadKey(phone);
            // Matches stored phones written either as the WhatsApp id or as digits only.
            List<String> phones = phoneQueryValues(waId);
            all = messageRepository.findThreadByPhone(
                    client.getStructureId(), List.of(threadKey), phones);
        }

        // Runs when the phone is missing or invalid, or when the phone query found nothing; this
        // path is already limited to one page of MAX_MESSAGES.
        if (all.isEmpty()) {
            all = messageRepository.findRecentByPeerId(
                    client.getStructureId(),
                    client.getId(),
                    PageRequest.of(0, MAX_MESSAGES));
        }

        // Insertion order is kept and the first copy of each id wins; messages without an id are
        // dropped.
        Map<String, CrmWhatsAppMessage> byId = new LinkedHashMap<>();
        for (CrmWhatsAppMessage m : all) {
            if (m.getId() != null) {
                byId.putIfAbsent(m.getId(), m);
            }
        }

        List<CrmWhatsAppMessage> deduped = new ArrayList<>(byId.values());
        // In incremental mode messages without createAt are excluded; in full mode they are kept.
        if (since != null) {
            deduped = deduped.stream()
                    .filter(m -> m.getCreateAt() != null && m.getCreateAt().isAfter(since))
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
        }
        // Ascending by creation time, with undated messages placed before dated ones.
        deduped.sort((a, b) -> {
            if (a.getCreateAt() == null) return -1;
            if (b.getCreateAt() == null) return 1;
            return a.getCreateAt().compareTo(b.getCreateAt());
        });

        // Keeps the tail, e.g. 130 messages leaves indices 30 to 129. Copying detaches the result
        // from the larger list's subList view.
        if (deduped.size() > MAX_MESSAGES) {
            deduped = new ArrayList<>(deduped.subList(deduped.size() - MAX_MESSAGES, deduped.size()));
        }
        return deduped;
    }

    /**
     * Returns the waId plus its digits-only form without duplicates, e.g. a waId that is already
     * all digits gives a one-element list. Returns an empty list for a null or blank waId.
     */
    private static List<String> phoneQueryValues(String waId) {
        java.util.LinkedHashSet<String> phones = new java.util.LinkedHashSet<>();
        if (waId == null || waId.isBlank()) {
            return new ArrayList<>();
        }
        phones.add(waId);
        String digits = CrmWhatsAppPhoneNormalizer.digitsOnly(waId);
        if (!digits.isBlank()) {
            phones.add(digits);
        }
        return new ArrayList<>(phones);
    }

    /**
     * Batch analysis for one structure. An explicit id list takes precedence over the status
     * filter. The catalog and structure name are loaded once from structureId and shared by every
     * candidate. Each client goes through the same per-client pipeline and is tallied as analyzed,
     * failed or skipped.
     */
    @Transactional
    public StaleAnalyzeResult analyzeStale(String structureId, List<String> clientIds, String status) {
        if (!isConfigured()) {
            log.warn("analyzeStale: OpenAI non configuré");
            return new StaleAnalyzeResult(0, 0, 0, false, List.of(), List.of());
        }

        List<Client> candidates;
        if (clientIds != null && !clientIds.isEmpty()) {
            candidates = new ArrayList<>();
            for (String id : clientIds) {
                // Unknown or soft-deleted ids are silently left out rather than counted as
                // skipped.
                clientRepository.findByIdAndDeleteAtIsNull(id).ifPresent(candidates::add);
            }
            log.info("analyzeStale: {} candidat(s) fournis explicitement", candidates.size());
        } else {
            ClientStatus cs = null;
            if (status != null && !status.isBlank()) {
                try {
                    // Trimmed and uppercased, so " prospect " matches PROSPECT; an unknown value
                    // leaves cs null, which selects all analyzable clients of the structure.
                    cs = ClientStatus.valueOf(status.trim().toUpperCase());
                } catch (IllegalArgumentException ignored) {}
            }
            candidates = cs != null
                    ? clientRepository.findAnalyzableByStructureIdAndStatus(structureId, cs)
                    : clientRepository.findAnalyzableByStructureId(structureId);
            log.info("analyzeStale: {} candidat(s) structure={} status={}", candidates.size(), structureId, status);
        }

        List<Equipement> catalog = loadCatalog(structureId);
        String structureName = loadStructureName(structureId);

        int analyzed = 0;
        int skipped = 0;
        int failed = 0;
        List<Client> updatedClients = new ArrayList<>();
        List<ClientFollowUpRecommendation> updatedRecs = new ArrayList<>();

        for (Client c : candidates) {
            try {
                AnalyzeOutcome outcome = analyzeClient(c.getId(), catalog, structureName);
                if (outcome.analyzed()) {
                    analyzed++;
                    // The returned recommendation is looked up with the batch structureId and
                    // appears only if one exists for that pair.
                    if (outcome.client() != null) {
                        updatedClients.add(outcome.client());
                        followUpRepository
                                .findByClientIdAndStructureId(outcome.client().getId(), structureId)
                                .ifPresent(updatedRecs::add);
                    }
                } else if (outcome.failed()) {
                    failed++;
                } else {
                    skipped++;
                }
            } catch (Exception e) {
                failed++;
                log.error("analyzeStale: erreur client {}: {}", c.getId(), e.getMessage());
            }
        }

        log.info("analyzeStale: terminé analyzed={} skipped={} failed={}", analyzed, skipped, failed);
        return new StaleAnalyzeResult(analyzed, skipped, failed, true, updatedClients, updatedRecs);
    }

    /**
     * Sends a POST with a bearer key and a body holding the model, the temperature, one system
     * message and one user message. It returns the text at choices[0].message.content. A null body
     * or a body without "choices" throws; HTTP error statuses are raised by RestTemplate.
     */
    private String callOpenAi(String systemPrompt, String userMessage, double temperature) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(openAiApiKey);

        // Map.of rejects null values, so the model name and both prompts must be non-null here.
        Map<String, Object> body = Map.of(
                "model", openAiModel,
                "temperature", temperature,
                "messages", List.of(
                        Map.of("role", "system", "content", systemPrompt),
                        Map.of("role", "user", "content", userMessage)
                )
        );

        HttpEntity<Map<String, Object>> request = new HttpEntity<>(body, headers);
        ResponseEntity<JsonNode> resp = restTemplate.exchange(OPENAI_URL, HttpMethod.POST, request, JsonNode.class);
        JsonNode respBody = resp.getBody();

        if (respBody != null && respBody.has("choices")) {
            return respBody.get("choices").get(0).get("message").get("content").asText();
        }
        throw new RuntimeException("Réponse OpenAI invalide");
    }

    /**
     * Writes one "sender: body" line per message in list order. Inbound messages are labeled with
     * the client's full name or "Client", all others with "Structure", and a message without a
     * body shows its type in brackets.
     */
    private String formatConversation(List<CrmWhatsAppMessage> messages, Client client) {
        StringBuilder sb = new StringBuilder();
        for (CrmWhatsAppMessage msg : messages) {
            String sender = "IN".equals(msg.getDirection())
                    ? (client.getNomComplet() != null && !client.getNomComplet().isBlank() ? client.getNomComplet() : "Client")
                    : "Structure";
            String body = msg.getBody() != null ? msg.getBody() : "[" + msg.getMessageType() + "]";
            sb.append(sender).append(": ").append(body).append("\n");
        }
        return sb.toString();
    }

    /**
     * Lists each qualification as its id and title so the model can answer with one of those ids;
     * an empty list still gives the prompt a readable line.
     */
    private String formatQualifications(List<ProspectQualification> qualifications) {
        if (qualifications.isEmpty()) return "Aucune qualification configurée.";
        return qualifications.stream()
                .map(q -> "- id: \"" + q.getId() + "\", titre: \"" + q.getTitre() + "\"")
                .collect(Collectors.joining("\n"));
    }

    /**
     * Builds the classification prompt. In incremental mode it adds the stored summary,
     * qualification, satisfaction and pain point so the model updates them instead of starting
     * over. The requested JSON keys are exactly the ones applyAiResult and
     * persistFollowUpRecommendation read.
     */
    private String buildSystemPrompt(String qualificationsPrompt, Client client, boolean incremental) {
        String previousContext = "";
        if (incremental) {
            previousContext = """

                    Contexte de l'analyse précédente (à mettre à jour avec les NOUVEAUX messages ci-dessous) :
                    - Résumé précédent : %s
                    - Qualification actuelle (id) : %s
                    - Satisfaction actuelle : %s
                    - Point de douleur actuel : %s

                    Intègre les nouveaux messages dans ce contexte. Ne réécris pas tout depuis zéro : mets à jour le résumé et les champs.
                    """.formatted(
                    client.getAiSummary() != null ? client.getAiSummary() : "(aucun)",
                    client.getProspectQualificationId() != null ? client.getProspectQualificationId() : "null",
                    client.getSatisfactionLevel() != null ? client.getSatisfactionLevel().toString() : "null",
                    client.getClientPainPoint() != null ? client.getClientPainPoint() : "null"
            );
        }

        // Tells the model whether it sees only the new messages or the full conversation.
        String messageHint = incremental
                ? "Les messages ci-dessous sont UNIQUEMENT les nouveaux messages depuis la dernière analyse."
                : "Analyse la conversation WhatsApp ci-dessous entre une structure (entreprise/salon) et un contact.";

        // The placeholders are filled in order: the message hint, the previous context, the
        // qualification list, the contact name and the status.
        return """
                Tu es un assistant CRM. %s
                %s
                Détermine :
                1. La qualification du prospect parmi les options suivantes :
                %s
                Si aucune qualification ne correspond, retourne null pour qualificationId.

                2. Le niveau de satisfaction du contact (1 à 5) :
                   1 = Très insatisfait, 2 = Insatisfait, 3 = Neutre, 4 = Satisfait, 5 = Très satisfait

                3. Le besoin / problème à résoudre (painPoint) : 1 à 3 phrases concrètes.
                   Décris clairement ce que le contact veut obtenir ou ce qui bloque (installation, devis, délai, prix, panne, etc.).
                   Ne résume pas vague ("besoin d'aide") : sois précis. Si aucun besoin identifiable, null.

                4. Un résumé de l'historique du contact avec la structure (3 à 5 phrases max). Ce résumé doit raconter l'histoire de la relation.

                5. Faut-il relancer ce contact ? Détermine si la structure devrait le recontacter maintenant.
                   - shouldFollowUp : true si le contact mérite une relance (question sans réponse, devis en attente, intérêt exprimé, etc.)
                   - priority : HIGH, MEDIUM ou LOW
                   - reason : une phrase qui cite le besoin/problème et pourquoi relancer maintenant

                N'écris PAS de message WhatsApp : un autre appel s'en charge.

                Contexte sur le contact :
                - Nom : %s
                - Statut actuel : %s

                Réponds UNIQUEMENT avec un JSON valide (pas de markdown, pas de texte autour) :
                {
                  "qualificationId": "uuid-ou-null",
                  "satisfactionLevel": 1-5,
                  "painPoint": "texte ou null",
                  "summary": "résumé de l'historique",
                  "shouldFollowUp": true,
                  "priority": "HIGH",
                  "reason": "texte ou null"
                }
                """.formatted(
                messageHint,
                previousContext,
                qualificationsPrompt,
                client.getNomComplet() != null ? client.getNomComplet() : "Inconnu",
                client.getClientStatus() != null ? client.getClientStatus().name() : "PROSPECT"
        );
    }

    /**
     * Parses the model reply and copies each field to the client only when it is present and
     * non-null. It then advances the cursor, saves the client and upserts the follow-up
     * recommendation. Any exception, including one from the follow-up step, still advances the
     * cursor and saves.
     */
    private void applyAiResult(Client client, String response, List<ProspectQualification> qualifications,
                               List<CrmWhatsAppMessage> deltaMessages, List<Equipement> catalog, String structureName) {
        try {
            String cleaned = response.strip();
            // Strips a markdown fence, e.g. a reply wrapped as ```json on the first line and ```
            // on the last becomes the bare JSON object.
            if (cleaned.startsWith("```")) {
                cleaned = cleaned.replaceAll("^```[a-z]*\\n?", "").replaceAll("```$", "").strip();
            }

            JsonNode json = objectMapper.readTree(cleaned);

            String qualId = json.has("qualificationId") && !json.get("qualificationId").isNull()
                    ? json.get("qualificationId").asText() : null;
            if (qualId != null) {
                // An id the model invents, or one from another structure, is ignored and the
                // previous qualification is kept.
                boolean valid = qualifications.stream().anyMatch(q -> q.getId().equals(qualId));
                if (valid) {
                    client.setProspectQualificationId(qualId);
                }
            }

            if (json.has("satisfactionLevel") && !json.get("satisfactionLevel").isNull()) {
                // Jackson's asInt turns a numeric string such as "4" into 4 and non-numeric text
                // into 0, which the range check below then rejects; 7 is rejected too.
                int level = json.get("satisfactionLevel").asInt();
                if (level >= 1 && level <= 5) {
                    client.setSatisfactionLevel(level);
                }
            }

            if (json.has("painPoint") && !json.get("painPoint").isNull()) {
                client.setClientPainPoint(json.get("painPoint").asText());
            }

            if (json.has("summary") && !json.get("summary").isNull()) {
                client.setAiSummary(json.get("summary").asText());
            }

            // The cursor becomes the newest createAt among the analyzed messages, so the next run
            // starts after them; if none carries a time, the current time is used.
            client.setAiLastAnalyzedAt(latestCreateAt(deltaMessages));
            client.setUpdateAt(OffsetDateTime.now());
            // The client is saved before the recommendation step, so its fields persist even if
            // that step throws.
            clientRepository.save(client);

            persistFollowUpRecommendation(client, json, deltaMessages, catalog, structureName);

            log.info("applyAiResult: client {} analysé avec succès", client.getId());
        } catch (Exception e) {
            // On failure the cursor is still advanced and saved, so the same messages are not
            // resent on every run; field updates made before the error are saved with it.
            log.error("applyAiResult: erreur parsing réponse IA pour client {}: {}", client.getId(), e.getMessage(), e);
            client.setAiLastAnalyzedAt(latestCreateAt(deltaMessages));
            clientRepository.save(client);
        }
    }

    /**
     * Newest non-null creation time, or now when the list has no dated message.
     */
    private static OffsetDateTime latestCreateAt(List<CrmWhatsAppMessage> messages) {
        return messages.stream()
                .map(CrmWhatsAppMessage::getCreateAt)
                .filter(t -> t != null)
                .max(OffsetDateTime::compareTo)
                .orElse(OffsetDateTime.now());
    }

    /**
     * Keeps one recommendation per client and structure, reusing the stored row if there is one.
     * It records the follow-up decision, the last inbound and outbound times and whether a
     * template is required, then saves. When a follow-up is advised it hands the full thread on
     * for drafting.
     */
    private void persistFollowUpRecommendation(Client client, JsonNode json, List<CrmWhatsAppMessage> deltaMessages,
                                               List<Equipement> catalog, String structureName) {
        // A missing or non-true value means no follow-up.
        boolean shouldFollowUp = json.has("shouldFollowUp") && json.get("shouldFollowUp").asBoolean(false);

        ClientFollowUpRecommendation rec = followUpRepository
                .findByClientIdAndStructureId(client.getId(), client.getStructureId())
                .orElse(new ClientFollowUpRecommendation());

        rec.setClientId(client.getId());
        rec.setStructureId(client.getStructureId());
        rec.setShouldFollowUp(shouldFollowUp);
        rec.setAnalyzedAt(OffsetDateTime.now());
        rec.setSourceMessageCount(deltaMessages.size());

        if (shouldFollowUp) {
            // A missing priority falls back to MEDIUM; case is ignored, so "high" maps to HIGH,
            // and any unknown value also becomes MEDIUM.
            String priorityStr = json.has("priority") ? json.get("priority").asText("MEDIUM") : "MEDIUM";
            try {
                rec.setPriority(FollowUpPriority.valueOf(priorityStr.toUpperCase()));
            } catch (IllegalArgumentException e) {
                rec.setPriority(FollowUpPriority.MEDIUM);
            }
            rec.setReason(json.has("reason") && !json.get("reason").isNull() ? json.get("reason").asText() : null);
            // Any earlier draft is cleared here; draftFollowUpMessage fills it only if drafting
            // succeeds.
            rec.setSuggestedMessage(null);
        } else {
            rec.setPriority(null);
            rec.setReason(null);
            rec.setSuggestedMessage(null);
        }

        // The whole thread is reloaded, not just the new messages, because the last-seen times and
        // the draft context must cover all history.
        List<CrmWhatsAppMessage> thread = loadMessagesForClient(client, null);
        OffsetDateTime lastInbound = thread.stream()
                .filter(m -> "IN".equals(m.getDirection()))
                .map(CrmWhatsAppMessage::getCreateAt)
                .filter(t -> t != null)
                .max(OffsetDateTime::compareTo)
                .orElse(null);
        OffsetDateTime lastOutbound = thread.stream()
                .filter(m -> "OUT".equals(m.getDirection()))
                .map(CrmWhatsAppMessage::getCreateAt)
                .filter(t -> t != null)
                .max(OffsetDateTime::compareTo)
                .orElse(null);
        rec.setLastInboundAt(lastInbound);
        rec.setLastOutboundAt(lastOutbound);
        // True when no inbound message exists or the last one is more than 24 hours old, e.g. 30
        // hours ago gives true and 2 hours ago gives false.
        rec.setRequiresTemplate(
                lastInbound == null
                        || Duration.between(lastInbound, OffsetDateTime.now()).compareTo(TEMPLATE_WINDOW) > 0
        );

        // Saved before drafting so the decision survives a failed draft call.
        followUpRepository.save(rec);

        if (shouldFollowUp) {
            draftFollowUpMessage(client, rec, thread, catalog, structureName);
        }
    }

    /**
     * Returns the structure's saleable items, or an empty list when the id is blank or the query
     * throws, so analysis continues without catalog context.
     */
    private List<Equipement> loadCatalog(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return List.of();
        }
        try {
            return equipementRepository.findSaleableForAi(structureId);
        } catch (Exception e) {
            log.warn("loadCatalog: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Returns an empty string when the id is blank, the structure is missing or the structure is
     * soft-deleted.
     */
    private String loadStructureName(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return "";
        }
        return structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .map(Structure::getName)
                .orElse("");
    }

    /**
     * Brouillon ciblé : 10 derniers messages + catalogue filtré.
     * N'écrase pas la décision de relance (shouldFollowUp / priority / reason).
     */
    private void draftFollowUpMessage(Client client, ClientFollowUpRecommendation rec,
                                      List<CrmWhatsAppMessage> thread, List<Equipement> catalog,
                                      String structureName) {
        // Failures at any step, including the model call, are logged only; the recommendation then
        // keeps the null suggestion set earlier.
        try {
            List<CrmWhatsAppMessage> lastTen = lastMessages(thread, DRAFT_MESSAGE_WINDOW);
            List<Equipement> matched = matchCatalog(catalog, lastTen, client);
            String userPayload = buildDraftUserPayload(client, rec, lastTen, matched, structureName);
            String response = callOpenAi(buildDraftSystemPrompt(), userPayload, 0.45);

            // An unparseable reply gives null here, and the recommendation is saved with no
            // suggestion.
            JsonNode json = parseJsonObject(response);
            String suggested = json != null && json.has("suggestedMessage")
                    && !json.get("suggestedMessage").isNull()
                    ? json.get("suggestedMessage").asText() : null;
            rec.setSuggestedMessage(sanitizeSuggestedMessage(suggested, client.getClientPainPoint()));
            followUpRepository.save(rec);
            log.info("draftFollowUpMessage: brouillon généré pour client {} ({} msgs, {} articles)",
                    client.getId(), lastTen.size(), matched.size());
        } catch (Exception e) {
            log.error("draftFollowUpMessage: échec client {}: {}", client.getId(), e.getMessage(), e);
        }
    }

    /**
     * The thread is sorted oldest first, so the tail holds the newest, e.g. 25 messages with limit
     * 10 gives indices 15 to 24.
     */
    private List<CrmWhatsAppMessage> lastMessages(List<CrmWhatsAppMessage> thread, int limit) {
        if (thread == null || thread.isEmpty() || limit <= 0) {
            return List.of();
        }
        int from = Math.max(0, thread.size() - limit);
        return new ArrayList<>(thread.subList(from, thread.size()));
    }

    /**
     * Scores each catalog item against words from the recent message bodies, the pain point and
     * the summary. A full name found in the text adds 50 (names of 4 or more characters); each
     * name token adds 8, each category token 4, each description token of 5 or more characters 2,
     * and being in stock 3. Only scores of 8 or more are kept. For example, "Perceuse sans fil"
     * named in the text scores 50 + 8 + 8 ("sans" is a stopword) + 3 when in stock = 69.
     */
    private List<Equipement> matchCatalog(List<Equipement> catalog, List<CrmWhatsAppMessage> lastTen, Client client) {
        if (catalog == null || catalog.isEmpty()) {
            return List.of();
        }
        StringBuilder hay = new StringBuilder();
        for (CrmWhatsAppMessage m : lastTen) {
            if (m.getBody() != null) {
                hay.append(' ').append(m.getBody());
            }
        }
        if (client.getClientPainPoint() != null) {
            hay.append(' ').append(client.getClientPainPoint());
        }
        if (client.getAiSummary() != null) {
            hay.append(' ').append(client.getAiSummary());
        }
        Set<String> tokens = tokenize(hay.toString());
        // With no usable words, nothing can match, so the draft gets no catalog lines.
        if (tokens.isEmpty()) {
            return List.of();
        }

        // Catalogue item paired with its relevance score.
        record ScoredEquipement(Equipement item, int score) {}

        List<ScoredEquipement> scored = new ArrayList<>();
        for (Equipement e : catalog) {
            if (e.getName() == null || e.getName().isBlank()) {
                continue;
            }
            int score = 0;
            String nameLower = e.getName().toLowerCase(Locale.ROOT);
            if (hay.toString().toLowerCase(Locale.ROOT).contains(nameLower) && nameLower.length() >= 4) {
                score += 50;
            }
            for (String t : tokenize(e.getName())) {
                if (tokens.contains(t)) {
                    score += 8;
                }
            }
            if (e.getDescription() != null) {
                for (String t : tokenize(e.getDescription())) {
                    if (t.length() >= 5 && tokens.contains(t)) {
                        score += 2;
                    }
                }
            }
            if (e.getCategory() != null) {
                for (String t : tokenize(e.getCategory())) {
                    if (tokens.contains(t)) {
                        score += 4;
                    }
                }
            }
            // In-stock items rank slightly higher.
            if (isInStock(e)) {
                score += 3;
            }
            // A category match plus stock alone (4 + 3 = 7) is not enough; at least one name token
            // or two category tokens are needed.
            if (score >= 8) {
                scored.add(new ScoredEquipement(e, score));
            }
        }

        // List.sort is stable, so items with equal scores keep their catalog order.
        scored.sort(Comparator.comparingInt(ScoredEquipement::score).reversed());
        return scored.stream().limit(CATALOG_MAX_ITEMS).map(ScoredEquipement::item).toList();
    }

    /**
     * Services and packages always count as available; other items need a remaining quantity above
     * zero.
     */
    private static boolean isInStock(Equipement e) {
        EquipementType type = e.getEquipementType();
        if (type == EquipementType.SERVICE || type == EquipementType.FORFAITS) {
            return true;
        }
        return e.getQteRestante() != null && e.getQteRestante() > 0;
    }

    /**
     * Lowercases, splits on TOKEN_SPLIT and keeps distinct tokens of 3 or more characters that are
     * not stopwords. Because the result is a set, a word repeated in a name or description scores
     * only once.
     */
    private Set<String> tokenize(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : TOKEN_SPLIT.split(text.toLowerCase(Locale.ROOT))) {
            if (raw.length() >= 3 && !STOPWORDS.contains(raw)) {
                out.add(raw);
            }
        }
        return out;
    }

    /**
     * The reply must be a single JSON object with a "suggestedMessage" key, which
     * draftFollowUpMessage reads.
     */
    private String buildDraftSystemPrompt() {
        return """
                Tu rédiges UN brouillon WhatsApp de relance pour un vendeur.
                Tu n'analyses plus : la décision de relancer est déjà prise.

                Règles STRICTES :
                - Appuie-toi UNIQUEMENT sur les faits fournis (fil, besoin, catalogue).
                - INTERDIT d'inventer un produit, un prix, un stock, un délai ou une promo.
                - Si un article du catalogue correspond : cite son nom exact. Tu peux mentionner le stock (en stock / plus que X / rupture) UNIQUEMENT s'il est fourni.
                - N'affirme JAMAIS qu'un article en rupture est disponible.
                - Si le catalogue est vide : pose une question précise sur le besoin, sans citer d'article inventé.
                - Rappelle en 1 phrase le sujet réel du fil (produit, devis, question, panne…).
                - Une seule prochaine étape (créneau, confirmation, pièce manquante, alternative en stock).
                - 2 à 4 phrases, ton WhatsApp naturel. Calque tutoiement/vouvoiement sur le fil.
                - INTERDIT : "j'espère que vous allez bien", "je voulais simplement faire un suivi", politesse creuse.
                - Tu peux commencer par le prénom.
                - Si la fenêtre 24h Meta est fermée, écris quand même un brouillon court utilisable comme corps de relance.

                Réponds UNIQUEMENT avec un JSON valide :
                {"suggestedMessage": "texte"}
                """;
    }

    /**
     * Lays out the contact facts, the recommendation reason and the window state, then the recent
     * messages as "[time] sender : body", then the matched catalog lines. Blank text fields show
     * as a dash. A null requiresTemplate is reported as an open window.
     */
    private String buildDraftUserPayload(Client client, ClientFollowUpRecommendation rec,
                                         List<CrmWhatsAppMessage> lastTen, List<Equipement> matched,
                                         String structureName) {
        StringBuilder sb = new StringBuilder();
        sb.append("Boutique : ").append(blankToDash(structureName)).append('\n');
        sb.append("Contact : ").append(blankToDash(client.getNomComplet())).append('\n');
        sb.append("Prénom : ").append(firstName(client.getNomComplet())).append('\n');
        sb.append("Statut : ").append(client.getClientStatus() != null
                ? client.getClientStatus().name() : "PROSPECT").append('\n');
        if (client.getVille() != null && !client.getVille().isBlank()) {
            sb.append("Ville : ").append(client.getVille().trim()).append('\n');
        }
        sb.append("Nombre d'achats : ").append(formatNumber(client.getNbrAchat())).append('\n');
        sb.append("Impayés : ").append(formatNumber(client.getNonPaye())).append('\n');
        sb.append("Besoin (painPoint) : ").append(blankToDash(client.getClientPainPoint())).append('\n');
        sb.append("Résumé CRM : ").append(blankToDash(client.getAiSummary())).append('\n');
        sb.append("Raison de relance : ").append(blankToDash(rec.getReason())).append('\n');
        sb.append("Fenêtre 24h Meta ouverte : ")
                .append(Boolean.TRUE.equals(rec.getRequiresTemplate()) ? "non (template requis)" : "oui")
                .append("\n\n");

        // The header text names ten messages and must be kept in step with DRAFT_MESSAGE_WINDOW.
        sb.append("10 derniers messages (du plus ancien au plus récent) :\n");
        if (lastTen.isEmpty()) {
            sb.append("(aucun message)\n");
        } else {
            String clientLabel = firstName(client.getNomComplet());
            for (CrmWhatsAppMessage msg : lastTen) {
                String when = msg.getCreateAt() != null
                        ? MSG_TIME.format(msg.getCreateAt()) : "??/??";
                String sender = "IN".equals(msg.getDirection()) ? clientLabel : "Boutique";
                // An empty body is shown as its message type in brackets, or as [MEDIA] when the
                // type is also null.
                String body = msg.getBody() != null && !msg.getBody().isBlank()
                        ? msg.getBody().strip()
                        : "[" + (msg.getMessageType() != null ? msg.getMessageType() : "MEDIA") + "]";
                sb.append('[').append(when).append("] ").append(sender).append(" : ").append(body).append('\n');
            }
        }

        sb.append("\nCatalogue pertinent (ne rien inventer hors de cette liste) :\n");
        if (matched.isEmpty()) {
            sb.append("Aucun article du catalogue ne correspond à la conversation.\n");
        } else {
            for (Equipement e : matched) {
                sb.append("- ").append(formatCatalogLine(e)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Renders "[TYPE] name — stock — price — description". The description is cut to 117
     * characters plus "..." (120 in all), and the price is shown only when positive.
     */
    private String formatCatalogLine(Equipement e) {
        String type = e.getEquipementType() != null ? e.getEquipementType().name() : "PRODUIT";
        String desc = e.getDescription() == null ? "" : e.getDescription().strip();
        if (desc.length() > 120) {
            desc = desc.substring(0, 117) + "...";
        }
        String stock;
        // Services and packages always read "disponible"; other items read unknown, out of stock,
        // or their quantity.
        if (e.getEquipementType() == EquipementType.SERVICE || e.getEquipementType() == EquipementType.FORFAITS) {
            stock = "disponible";
        } else if (e.getQteRestante() == null) {
            stock = "stock inconnu";
        } else if (e.getQteRestante() <= 0) {
            stock = "rupture";
        } else {
            stock = "stock: " + formatNumber(e.getQteRestante());
        }
        String price = "";
        Double p = effectivePrice(e);
        if (p != null && p > 0) {
            price = " — " + formatNumber(p);
        }
        StringBuilder line = new StringBuilder();
        line.append('[').append(type).append("] ").append(e.getName()).append(" — ").append(stock).append(price);
        if (!desc.isBlank()) {
            line.append(" — ").append(desc);
        }
        return line.toString();
    }

    /**
     * Uses the promotional price when it is positive and now lies within the promotion start and
     * end, both inclusive; otherwise returns the regular price, which may be null.
     */
    private static Double effectivePrice(Equipement e) {
        OffsetDateTime now = OffsetDateTime.now();
        if (e.getPrixPromotion() != null && e.getPrixPromotion() > 0
                && e.getDebutPromotion() != null && e.getFinPromotion() != null
                && !now.isBefore(e.getDebutPromotion()) && !now.isAfter(e.getFinPromotion())) {
            return e.getPrixPromotion();
        }
        return e.getPrix();
    }

    /**
     * Takes the first whitespace-separated word, e.g. "  Prénom Nom " gives "Prénom"; null or
     * blank gives "Client".
     */
    private static String firstName(String nomComplet) {
        if (nomComplet == null || nomComplet.isBlank()) {
            return "Client";
        }
        String[] parts = nomComplet.trim().split("\\s+");
        return parts.length == 0 ? "Client" : parts[0];
    }

    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "—" : value.strip();
    }

    /**
     * Whole values print without decimals, e.g. 12.0 gives "12" and 12.5 gives "12.50"; null
     * prints "0".
     */
    private static String formatNumber(Double value) {
        if (value == null) {
            return "0";
        }
        if (value == Math.rint(value)) {
            return String.valueOf(value.longValue());
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Strips a fence the same way applyAiResult does, but returns null instead of throwing on
     * empty or invalid JSON.
     */
    private JsonNode parseJsonObject(String response) {
        if (response == null || response.isBlank()) {
            return null;
        }
        try {
            String cleaned = response.strip();
            if (cleaned.startsWith("```")) {
                cleaned = cleaned.replaceAll("^```[a-z]*\\n?", "").replaceAll("```$", "").strip();
            }
            return objectMapper.readTree(cleaned);
        } catch (Exception e) {
            log.warn("parseJsonObject: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Removes stock openings from the draft, then makes sure the pain point is mentioned. Each
     * pattern is anchored at the start, case-insensitive and applied once, in order, so a greeting
     * removed by the first pattern can expose a "je voulais faire un suivi" that the third pattern
     * then removes. A null or blank message is returned unchanged.
     */
    private String sanitizeSuggestedMessage(String message, String painPoint) {
        if (message == null || message.isBlank()) {
            return message;
        }
        String cleaned = message.strip();
        // Removes a greeting followed, within 80 characters containing no period or newline, by
        // "j'espère que vous allez bien", e.g. "Bonjour, j'espère que vous allez bien. Votre
        // devis…" leaves "Votre devis…".
        cleaned = cleaned.replaceFirst("(?is)^(bonjour|bonsoir|salut)[^\\n.]{0,80}?j['']esp[eè]re que (vous|tu) (allez|vas) bien[.!]?\\s*", "");
        cleaned = cleaned.replaceFirst("(?is)^(bonjour|bonsoir|salut)[^\\n.]{0,40}?j['']esp[eè]re que tout va bien[.!]?\\s*", "");
        cleaned = cleaned.replaceFirst("(?is)^je (voulais|me permets de) (simplement )?(faire un suivi|vous recontacter)[.!]?\\s*", "");
        cleaned = cleaned.strip();
        // If stripping removed everything, the original text is kept rather than saving an empty
        // draft.
        if (cleaned.isBlank()) {
            cleaned = message.strip();
        }
        if (painPoint != null && !painPoint.isBlank()) {
            String lower = cleaned.toLowerCase();
            String painLower = painPoint.toLowerCase();
            // The need counts as mentioned when the message contains the first 24 characters of
            // the pain point, or any of its first three words longer than 5 characters. A pain
            // point of 12 characters or fewer never counts as mentioned, so it is always prefixed.
            boolean mentionsNeed = painLower.length() > 12
                    && (lower.contains(painLower.substring(0, Math.min(24, painLower.length())))
                    || Arrays.stream(painLower.split("[\\s,;.]+"))
                    .filter(w -> w.length() > 5)
                    .limit(3)
                    .anyMatch(lower::contains));
            if (!mentionsNeed) {
                // Adds a lead-in such as "Concernant Panne écran. " before the draft; a pain point
                // already ending with a period gets only a space.
                cleaned = "Concernant " + painPoint.trim() + (painPoint.trim().endsWith(".") ? " " : ". ") + cleaned;
            }
        }
        return cleaned;
    }

}
