/*
 * Finds products in a structure that are expired or close to expiry and tells people about them in
 * two ways. The daily path writes one in-app report notification per active user per UTC day and
 * then sends a WhatsApp template to the manager. The cash-closure path only builds that WhatsApp
 * request and returns it for the caller to send. Both paths call
 * mouvementStockService.regressement before running the native SQL query that builds the snapshot.
 * The daily path reaches the transactional method through the self proxy, so its notifications
 * commit before the WhatsApp send.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.core.WhatsAppService;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.messaging.templates.notifications.PeremptionNotificationTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.PeremptionWhatsAppTemplate;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateRequest;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.NotificationMessageService;
import com.pelralio.suite.store.sql.PeremptionSqlFragments;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Alertes de péremption : notifications internes et envoi WhatsApp au gérant.
 */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class PeremptionAlertService {

    // Type tag written on every daily report notification and used again to detect whether a
    // recipient already got one today.
    static final String TYPE_PEREMPTION_RAPPORT_JOUR = "PEREMPTION_RAPPORT_JOUR";
    private static final String ROUTE_PEREMPTION = "/gestion_equipements/produits_perimes";
    // Display cap shared by the WhatsApp text and the notification lines; for example, 15 products
    // show 12 names followed by "+3".
    private static final int MAX_PRODUCTS_IN_NOTIFICATION = 12;
    // Row limit of the SQL query, set high enough that a snapshot holds every matching product
    // and totals stay exact; only the display cap shortens the lists when rendering.
    private static final int MAX_PEREMPTION_ITEMS_LOAD = Integer.MAX_VALUE;

    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final NotificationMessageRepository notificationMessageRepository;
    private final NotificationMessageService notificationMessageService;
    private final MouvementStockService mouvementStockService;
    private final WhatsAppService whatsAppService;
    private final EntityManager entityManager;
    // Lazily injected proxy of this same bean; calls through it pass Spring's proxy so
    // @Transactional applies, which a plain this-call would bypass, and @Lazy avoids a circular
    // construction error.
    private final PeremptionAlertService self;

    public PeremptionAlertService(
            StructureRepository structureRepository,
            UserAccountRepository userAccountRepository,
            NotificationMessageRepository notificationMessageRepository,
            NotificationMessageService notificationMessageService,
            MouvementStockService mouvementStockService,
            WhatsAppService whatsAppService,
            EntityManager entityManager,
            @Lazy PeremptionAlertService self) {
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
        this.notificationMessageRepository = notificationMessageRepository;
        this.notificationMessageService = notificationMessageService;
        this.mouvementStockService = mouvementStockService;
        this.whatsAppService = whatsAppService;
        this.entityManager = entityManager;
        this.self = self;
    }

    /**
     * Traitement quotidien : rapport péremption par structure + WhatsApp immédiat au gérant.
     */
    public void sendDailyPeremptionAlerts() {
        // Only structures that are not soft-deleted are processed.
        List<Structure> structures = structureRepository.findByDeleteAtIsNull();
        for (Structure structure : structures) {
            // Each structure gets its own try block, so one failure is logged and the loop moves
            // on to the next structure.
            try {
                processStructureForDailyJob(structure);
            } catch (Exception ex) {
                log.error("Erreur traitement péremption structure={}", structure != null ? structure.getId() : null, ex);
            }
        }
    }

    /**
     * Après fermeture de caisse : construit la requête template WhatsApp destinée au gérant.
     */
    public Optional<WhatsAppTemplateRequest> buildClosurePeremptionWhatsAppRequest(String structureId) {
        // A null or blank id returns empty before any database access.
        if (structureId == null || structureId.isBlank()) {
            return Optional.empty();
        }
        Optional<Structure> structureOpt = structureRepository.findById(structureId);
        if (structureOpt.isEmpty()) {
            return Optional.empty();
        }
        Structure structure = structureOpt.get();
        // Runs before the snapshot is loaded, so the query below sees whatever stock state this
        // call leaves.
        mouvementStockService.regressement(structureId);
        Optional<PeremptionSnapshot> snapshot = loadPeremptionSnapshot(structureId);
        if (snapshot.isEmpty()) {
            log.debug("Péremption fermeture caisse : aucun produit structure={}", structureId);
            return Optional.empty();
        }
        // Returns empty when neither the structure's manager number nor a fallback user phone
        // exists; nothing is sent here.
        return resolveManagerPhone(structure)
                .filter(phone -> !phone.isBlank())
                .map(phone -> buildWhatsAppPeremptionRequest(structure, phone, snapshot.get()));
    }

    private void processStructureForDailyJob(Structure structure) {
        if (structure == null || structure.getId() == null || structure.getId().isBlank()) {
            return;
        }
        mouvementStockService.regressement(structure.getId());
        // Goes through self so the notifications are written in a transaction. An empty result
        // means there were no active users or no products, and then the WhatsApp message is
        // skipped as well.
        Optional<PeremptionSnapshot> snapshot = self.prepareAndPersistNotifications(structure);
        if (snapshot.isEmpty()) {
            return;
        }
        // Called after the transactional method has returned, so the notifications are already
        // committed when the send is attempted.
        sendWhatsAppPeremptionDirect(structure, snapshot.get());
    }

    // rollbackFor Exception also rolls back on checked exceptions, discarding every notification
    // created for this structure in this call.
    @Transactional(rollbackFor = Exception.class)
    public Optional<PeremptionSnapshot> prepareAndPersistNotifications(Structure structure) {
        // Recipients are checked before the product query, so a structure with no active users
        // never runs the SQL.
        List<UserAccount> recipients = resolveInAppRecipients(structure);
        if (recipients.isEmpty()) {
            log.warn("Aucun utilisateur actif pour alertes péremption structure={}", structure.getId());
            return Optional.empty();
        }

        Optional<PeremptionSnapshot> snapshot = loadPeremptionSnapshot(structure.getId());
        if (snapshot.isEmpty()) {
            log.info("Péremption structure={} : aucun produit en cours ou périmé (filtre TOUS).", structure.getId());
            return Optional.empty();
        }

        PeremptionSnapshot data = snapshot.get();
        log.info("Péremption structure={} : {} produit(s) ({} en cours, {} périmé(s)).",
                structure.getId(),
                data.allItems().size(),
                data.soonItems().size(),
                data.expiredItems().size());

        // The sender is resolved once and reused for every recipient's notification.
        UserAccount sender = resolveSender(structure, recipients);
        for (UserAccount recipient : recipients) {
            // Each recipient gets a separate notification, and a recipient who already has today's
            // report is skipped.
            createRapportNotificationIfNeeded(structure, recipient, sender, data.soonItems(), data.expiredItems());
        }

        return snapshot;
    }

    private void sendWhatsAppPeremptionDirect(Structure structure, PeremptionSnapshot snapshot) {
        Optional<String> toOpt = resolveManagerPhone(structure).filter(p -> !p.isBlank());
        if (toOpt.isEmpty()) {
            log.warn("WhatsApp péremption non envoyé : aucun numéro gérant / fallback structure={}", structure.getId());
            return;
        }
        String to = toOpt.get();
        WhatsAppTemplateRequest request = buildWhatsAppPeremptionRequest(structure, to, snapshot);
        // Send failures, whether a thrown exception or an unsuccessful response, are only logged,
        // so the daily loop continues.
        try {
            MessagingResponse response = whatsAppService.sendTemplatedMessage(request);
            if (response != null && response.isSuccess()) {
                log.info("WhatsApp péremption envoyé structure={} destinataire={}", structure.getId(), to);
            } else {
                log.warn("WhatsApp péremption échoué structure={} destinataire={} détails={}",
                        structure.getId(), to, response != null ? response.getErrorDetails() : "null");
            }
        } catch (Exception ex) {
            log.error("Erreur envoi WhatsApp péremption structure={} destinataire={}", structure.getId(), to, ex);
        }
    }

    private WhatsAppTemplateRequest buildWhatsAppPeremptionRequest(
            Structure structure,
            String to,
            PeremptionSnapshot snapshot) {
        List<PeremptionItem> allItems = snapshot.allItems();
        List<PeremptionItem> soonItems = snapshot.soonItems();
        List<PeremptionItem> expiredItems = snapshot.expiredItems();

        // Takes the first 12 items in name order and shows both quantities for each, for example
        // "Name (enc:3, pér:0)".
        String topProducts = allItems.stream()
                .limit(MAX_PRODUCTS_IN_NOTIFICATION)
                .map(i -> i.productName()
                        + " (enc:" + trimQuantity(i.encourDePermemtion()) + ", pér:" + trimQuantity(i.dejaPerime()) + ")")
                .collect(Collectors.joining(" | "));
        // For example, with 20 products the 12 listed names are followed by " | +8 autre(s)".
        if (allItems.size() > MAX_PRODUCTS_IN_NOTIFICATION) {
            topProducts += " | +" + (allItems.size() - MAX_PRODUCTS_IN_NOTIFICATION) + " autre(s)";
        }
        // An item with both quantities positive is counted in both lists, so these two counts can
        // add up to more than totalProducts.
        String alertType = "En cours: " + soonItems.size() + " | Périmés: " + expiredItems.size();

        PeremptionWhatsAppTemplate template = PeremptionWhatsAppTemplate.builder()
                .structureName(structure.getName() != null ? structure.getName() : "")
                .alertType(alertType)
                .totalProducts(String.valueOf(allItems.size()))
                .topProducts(topProducts)
                .build();

        return WhatsAppTemplateRequest.builder()
                .to(to)
                .templateName(template.getTemplateName())
                .languageCode(template.getTemplateLanguageCode())
                .whatsAppTemplate(template.getTemplate())
                .build();
    }

    private void createRapportNotificationIfNeeded(
            Structure structure,
            UserAccount recipient,
            UserAccount sender,
            List<PeremptionItem> soonItems,
            List<PeremptionItem> expiredItems) {
        // The window covers the current UTC calendar day, from midnight to the next midnight.
        OffsetDateTime startOfDay = LocalDate.now(ZoneOffset.UTC)
                .atStartOfDay()
                .atOffset(ZoneOffset.UTC);
        OffsetDateTime endOfDay = startOfDay.plusDays(1);
        boolean alreadySentToday = notificationMessageRepository
                .existsByTypeAndStructureIdAndUserIdAndCreateAtBetweenAndDeleteAtIsNull(
                        TYPE_PEREMPTION_RAPPORT_JOUR,
                        structure.getId(),
                        recipient.getId(),
                        startOfDay,
                        endOfDay
                );
        // The duplicate check is per type, structure, user and day, and it ignores soft-deleted
        // notifications, so deleting today's report lets a new one be created on the same day.
        if (alreadySentToday) {
            return;
        }

        // Expired lines prefer the expired quantity, while expiring-soon lines show the expiring
        // quantity.
        List<String> soonLines = toDisplayLines(soonItems, false);
        List<String> expiredLines = toDisplayLines(expiredItems, true);

        NotificationMessage message = new NotificationMessage();
        message.setSection_id(structure.getId());
        // A new random apiObjetId is generated for every message.
        message.setApiObjetId(UUID.randomUUID().toString());
        message.setStructureId(structure.getId());
        message.setType(TYPE_PEREMPTION_RAPPORT_JOUR);
        message.setUserId(recipient.getId());
        // When there is no sender, or the sender has no id, the recipient is recorded as its own
        // sender.
        String senderId = sender != null && sender.getId() != null ? sender.getId() : recipient.getId();
        message.setSenderId(senderId);
        message.setRoute(ROUTE_PEREMPTION);
        message.setLabel("Rapport de péremption");
        message.setTitle(PeremptionNotificationTemplate.titleRapport());
        message.setSubtitle(PeremptionNotificationTemplate.subtitleRapport(soonItems.size(), expiredItems.size()));
        message.setContent(PeremptionNotificationTemplate.contentRapport(structure.getName(), soonLines, expiredLines));

        notificationMessageService.createNotificationMessage(message);
        log.info("Notification péremption créée structure={} userId={}", structure.getId(), recipient.getId());
    }

    private Optional<PeremptionSnapshot> loadPeremptionSnapshot(String structureId) {
        List<PeremptionItem> items = loadPeremptionItemsTous(structureId);
        return PeremptionSnapshot.fromItems(items);
    }

    @SuppressWarnings("unchecked")
    private List<PeremptionItem> loadPeremptionItemsTous(String structureId) {
        // Builds a CTE from shared fragments around a per-product aggregation. It covers only
        // non-deleted PRODUIT equipment of one structure, and the structure id is bound as a
        // parameter rather than concatenated. The LEFT JOIN keeps products that have no supply
        // history.
        StringBuilder cteSql = new StringBuilder();
        cteSql.append("WITH stats_peremption_per_equipment AS (\n");
        PeremptionSqlFragments.beginStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append("    FROM equipement e\n");
        cteSql.append("    LEFT JOIN historique_approv ha ON ha.equipement_id = e.id");
        cteSql.append(" AND ha.structure_id = e.structure_id AND ha.delete_at IS NULL\n");
        cteSql.append("    WHERE e.delete_at IS NULL\n");
        cteSql.append("    AND e.structure_id = :structureId\n");
        cteSql.append("    AND e.equipement_type = 'PRODUIT'\n");
        cteSql.append("    GROUP BY e.id, e.qte_restante, e.alert_peremption\n");
        PeremptionSqlFragments.endStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append(")\n");
        // Only products with a positive expired or expiring quantity are kept. Rows are ordered
        // by name, so the display cap keeps the first products alphabetically.
        cteSql.append("SELECT e.name, s.deja_perime, s.encour_de_permemtion\n");
        cteSql.append("FROM stats_peremption_per_equipment s\n");
        cteSql.append("JOIN equipement e ON e.id = s.equipement_id\n");
        cteSql.append("WHERE (s.deja_perime > 0 OR s.encour_de_permemtion > 0)\n");
        cteSql.append("ORDER BY e.name ASC\n");

        Query query = entityManager.createNativeQuery(cteSql.toString());
        query.setParameter("structureId", structureId);
        query.setMaxResults(MAX_PEREMPTION_ITEMS_LOAD);
        List<Object[]> rows = query.getResultList();

        List<PeremptionItem> results = new ArrayList<>();
        for (Object[] row : rows) {
            // A null product name is shown as "Produit".
            String productName = Objects.toString(row[0], "Produit");
            double deja = toDouble(row[1]);
            double encour = toDouble(row[2]);
            if (deja <= 0 && encour <= 0) {
                continue;
            }
            results.add(new PeremptionItem(productName, deja, encour));
        }
        return results;
    }

    private List<UserAccount> resolveInAppRecipients(Structure structure) {
        if (structure == null || structure.getId() == null) {
            return List.of();
        }
        return userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structure.getId());
    }

    // Prefers the user whose phone matches the structure's normalized manager number, provided
    // that user belongs to the same structure and is not soft-deleted. Otherwise it falls back to
    // the earliest-created active user, which is the first entry of the list.
    private UserAccount resolveSender(Structure structure, List<UserAccount> recipients) {
        if (recipients == null || recipients.isEmpty()) {
            return null;
        }
        if (structure == null) {
            return recipients.getFirst();
        }
        String managerPhone = normalizePhone(structure.getNumeroGerantWhatsapp());
        if (managerPhone != null && !managerPhone.isEmpty()) {
            Optional<UserAccount> manager = userAccountRepository.findByPhone(managerPhone)
                    .filter(user -> Objects.equals(user.getStructureId(), structure.getId()))
                    .filter(user -> user.getDeleteAt() == null);
            if (manager.isPresent()) {
                return manager.get();
            }
        }
        return recipients.getFirst();
    }

    // The structure's own manager number wins; otherwise the phone of the earliest-created active
    // user is used. Blank results become empty.
    private Optional<String> resolveManagerPhone(Structure structure) {
        if (structure == null || structure.getId() == null) {
            return Optional.empty();
        }
        String direct = normalizePhone(structure.getNumeroGerantWhatsapp());
        if (direct != null && !direct.isBlank()) {
            return Optional.of(direct);
        }
        List<UserAccount> users = userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structure.getId());
        if (users.isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(normalizePhone(users.getFirst().getPhone())).filter(p -> !p.isBlank());
    }

    // Renders at most 12 lines, plus one line counting the rest; null or empty input gives an
    // empty list.
    private List<String> toDisplayLines(List<PeremptionItem> items, boolean preferDejaPerime) {
        List<String> lines = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return lines;
        }
        int limit = Math.min(items.size(), MAX_PRODUCTS_IN_NOTIFICATION);
        for (int i = 0; i < limit; i++) {
            PeremptionItem item = items.get(i);
            // For example, an item with 2 expired and 5 expiring shows 2 in the expired list and 5
            // in the soon list. An item with 0 expiring in the soon list falls back to its expired
            // quantity.
            double qty = preferDejaPerime && item.dejaPerime() > 0
                    ? item.dejaPerime()
                    : (item.encourDePermemtion() > 0 ? item.encourDePermemtion() : item.dejaPerime());
            lines.add(item.productName() + " (Qté: " + trimQuantity(qty) + ")");
        }
        if (items.size() > limit) {
            lines.add("+" + (items.size() - limit) + " autre(s) produit(s)");
        }
        return lines;
    }

    private static String trimQuantity(double value) {
        // Values within 1e-6 of a whole number print as integers, so 3.0000004 gives "3". Others
        // use two decimals, so 2.5 gives "2.50", with the decimal separator taken from the default
        // locale.
        if (Math.abs(value - Math.rint(value)) < 0.000001) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format("%.2f", value);
    }

    // One product row: its name, the quantity already expired and the quantity expiring soon.
    record PeremptionItem(String productName, double dejaPerime, double encourDePermemtion) {
    }

    public record PeremptionSnapshot(
            List<PeremptionItem> allItems,
            List<PeremptionItem> soonItems,
            List<PeremptionItem> expiredItems
    ) {
        /**
         * Null or empty input yields empty. Otherwise allItems keeps the query's name order, and
         * the two filtered lists keep that order and may share items.
         */
        static Optional<PeremptionSnapshot> fromItems(List<PeremptionItem> items) {
            if (items == null || items.isEmpty()) {
                return Optional.empty();
            }
            List<PeremptionItem> soon = items.stream()
                    .filter(i -> i.encourDePermemtion() > 0)
                    .toList();
            List<PeremptionItem> expired = items.stream()
                    .filter(i -> i.dejaPerime() > 0)
                    .toList();
            return Optional.of(new PeremptionSnapshot(items, soon, expired));
        }
    }

    // Returns 0 for null or unparseable values; Number types, such as the numeric values a native
    // query may return, convert through doubleValue.
    private static double toDouble(Object raw) {
        if (raw == null) {
            return 0;
        }
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(raw.toString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    // Null becomes an empty string and only ASCII spaces are removed; no other characters are
    // changed.
    private static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        return phone.replace(" ", "").trim();
    }
}
