/*
 * Builds a daily in-app stock report for each non-deleted structure. A native query finds tracked
 * items at or below their alert threshold, and StockSnapshot splits them into out-of-stock and
 * low-stock lists. One notification is then saved per active user of the structure, unless that
 * user already got one of this type during the current UTC day. sendDailyStockAlerts drives the
 * loop and calls the transactional per-structure step through the injected self proxy, so each
 * structure runs in its own transaction and a failure is logged without stopping the others.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.messaging.templates.notifications.StockAlertNotificationTemplate;
import com.pelralio.suite.store.models.NotificationMessage;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.NotificationMessageService;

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

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile({"local", "localdev"})
@Slf4j
public class StockAlertService {

    // Stored as the type of every report and also used as the key of the same-day lookup, so
    // changing it hides reports already sent from that check.
    static final String TYPE_STOCK_RAPPORT_JOUR = "STOCK_ALERTE_RAPPORT_JOUR";
    private static final String ROUTE_STOCK = "/gestion_equipements/gestion_equipement";
    // Applied separately to the rupture list and the seuil list when rendering; the remainder is
    // summarised in one extra line.
    private static final int MAX_PRODUCTS_IN_NOTIFICATION = 12;
    // Row limit on the query; since rows come sorted by remaining quantity ascending, the most
    // depleted items are the ones kept.
    private static final int MAX_STOCK_ITEMS_LOAD = 50;

    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final NotificationMessageRepository notificationMessageRepository;
    private final NotificationMessageService notificationMessageService;
    private final EntityManager entityManager;
    // Proxy of this bean, injected lazily so the self-reference does not block construction; calls
    // made through it pass the Spring transaction interceptor, which a plain this call would skip.
    private final StockAlertService self;

    public StockAlertService(
            StructureRepository structureRepository,
            UserAccountRepository userAccountRepository,
            NotificationMessageRepository notificationMessageRepository,
            NotificationMessageService notificationMessageService,
            EntityManager entityManager,
            @Lazy StockAlertService self) {
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
        this.notificationMessageRepository = notificationMessageRepository;
        this.notificationMessageService = notificationMessageService;
        this.entityManager = entityManager;
        this.self = self;
    }

    // Loads every structure whose deleteAt is null and processes them one by one; an exception
    // from one structure is caught and logged with its id, so the remaining structures still get
    // their reports.
    public void sendDailyStockAlerts() {
        List<Structure> structures = structureRepository.findByDeleteAtIsNull();
        for (Structure structure : structures) {
            try {
                // Going through self makes @Transactional apply; with rollbackFor = Exception, any
                // failure rolls back only the messages written for this structure.
                self.prepareAndPersistNotifications(structure);
            } catch (Exception ex) {
                log.error("Erreur traitement alerte stock structure={}", structure != null ? structure.getId() : null, ex);
            }
        }
    }

    // Empty means a blank id, no active recipients or no item at threshold; otherwise the snapshot
    // is returned, even when every recipient was skipped as already notified today.
    @Transactional(rollbackFor = Exception.class)
    public Optional<StockSnapshot> prepareAndPersistNotifications(Structure structure) {
        if (structure == null || structure.getId() == null || structure.getId().isBlank()) {
            return Optional.empty();
        }

        // Recipients are checked before the stock query, so a structure without active users costs
        // no product lookup.
        List<UserAccount> recipients = resolveInAppRecipients(structure);
        if (recipients.isEmpty()) {
            log.warn("Aucun utilisateur actif pour alertes stock structure={}", structure.getId());
            return Optional.empty();
        }

        Optional<StockSnapshot> snapshotOpt = StockSnapshot.fromItems(loadStockItems(structure.getId()));
        if (snapshotOpt.isEmpty()) {
            log.info("Stock structure={} : aucun produit au seuil d'alerte.", structure.getId());
            return Optional.empty();
        }

        StockSnapshot data = snapshotOpt.get();
        log.info("Stock structure={} : {} produit(s) ({} en rupture, {} sous le seuil).",
                structure.getId(),
                data.allItems().size(),
                data.ruptureItems().size(),
                data.seuilItems().size());

        // Resolved once and shared by every recipient's message.
        UserAccount sender = resolveSender(structure, recipients);
        for (UserAccount recipient : recipients) {
            createRapportNotificationIfNeeded(
                    structure, recipient, sender, data.ruptureItems(), data.seuilItems());
        }

        return snapshotOpt;
    }

    private void createRapportNotificationIfNeeded(
            Structure structure,
            UserAccount recipient,
            UserAccount sender,
            List<StockItem> ruptureItems,
            List<StockItem> seuilItems) {
        // The window covers the current UTC calendar day: a run at 07:15 UTC checks from 00:00
        // that day to 00:00 the next, so a second run the same day creates nothing for users
        // already notified.
        OffsetDateTime startOfDay = LocalDate.now(ZoneOffset.UTC)
                .atStartOfDay()
                .atOffset(ZoneOffset.UTC);
        OffsetDateTime endOfDay = startOfDay.plusDays(1);

        boolean alreadySentToday = notificationMessageRepository
                .existsByTypeAndStructureIdAndUserIdAndCreateAtBetweenAndDeleteAtIsNull(
                        TYPE_STOCK_RAPPORT_JOUR,
                        structure.getId(),
                        recipient.getId(),
                        startOfDay,
                        endOfDay);
        if (alreadySentToday) {
            return;
        }

        List<String> ruptureLines = toDisplayLines(ruptureItems);
        List<String> seuilLines = toDisplayLines(seuilItems);

        NotificationMessage message = new NotificationMessage();
        // Both the section and structure fields carry the structure id; apiObjetId gets a fresh
        // random UUID for each message.
        message.setSection_id(structure.getId());
        message.setApiObjetId(UUID.randomUUID().toString());
        message.setStructureId(structure.getId());
        message.setType(TYPE_STOCK_RAPPORT_JOUR);
        message.setUserId(recipient.getId());
        // Falls back to the recipient's own id when the resolved sender has no id.
        String senderId = sender != null && sender.getId() != null ? sender.getId() : recipient.getId();
        message.setSenderId(senderId);
        message.setRoute(ROUTE_STOCK);
        message.setLabel("Alerte de stock");
        message.setTitle(StockAlertNotificationTemplate.titleRapport());
        message.setSubtitle(StockAlertNotificationTemplate.subtitleRapport(ruptureItems.size(), seuilItems.size()));
        message.setContent(StockAlertNotificationTemplate.contentRapport(
                structure.getName(),
                ruptureLines,
                seuilLines));
        notificationMessageService.createNotificationMessage(message);
        log.info("Notification stock créée structure={} userId={}", structure.getId(), recipient.getId());
    }

    // Returns at most 50 items of the structure, most depleted first, then by name. PRODUIT and
    // BOISSON rows count unless their mode is SANS_SUIVI (a null mode counts), and PLAT rows count
    // only when the mode is DEFINI or null. A row qualifies only with a threshold above zero and
    // remaining ≤ threshold, with nulls read as 0: for example, remaining 3 with threshold 5 is
    // kept, while a threshold of 0 or null is never kept.
    private List<StockItem> loadStockItems(String structureId) {
        String sql = """
                SELECT e.name, COALESCE(e.qte_restante, 0), COALESCE(e.qte_alert_stock, 0)
                FROM equipement e
                WHERE e.delete_at IS NULL
                AND e.structure_id = :structureId
                AND ((e.equipement_type = 'PRODUIT' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') OR (e.equipement_type = 'BOISSON' AND COALESCE(e.plat_qte_mode, '') <> 'SANS_SUIVI') OR (e.equipement_type = 'PLAT' AND COALESCE(e.plat_qte_mode, 'DEFINI') = 'DEFINI'))
                AND COALESCE(e.qte_alert_stock, 0) > 0
                AND COALESCE(e.qte_restante, 0) <= COALESCE(e.qte_alert_stock, 0)
                ORDER BY COALESCE(e.qte_restante, 0) ASC, e.name ASC
                """;

        Query query = entityManager.createNativeQuery(sql);
        query.setParameter("structureId", structureId);
        query.setMaxResults(MAX_STOCK_ITEMS_LOAD);
        @SuppressWarnings("unchecked")
        List<Object[]> rows = query.getResultList();
        List<StockItem> results = new ArrayList<>();
        for (Object[] row : rows) {
            // Column order follows the SELECT: name, remaining, threshold; a null name is shown as
            // "Produit".
            String productName = Objects.toString(row[0], "Produit");
            double qteRestante = toDouble(row[1]);
            double qteAlertStock = toDouble(row[2]);
            results.add(new StockItem(productName, qteRestante, qteAlertStock));
        }
        return results;
    }

    // Active users of the structure, oldest account first; that order decides the fallback sender.
    private List<UserAccount> resolveInAppRecipients(Structure structure) {
        if (structure == null || structure.getId() == null) {
            return List.of();
        }
        return userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structure.getId());
    }

    // Prefers the user found by the structure's manager WhatsApp number (spaces removed), but only
    // if that user belongs to the same structure and is not deleted; otherwise the oldest
    // recipient is used.
    private UserAccount resolveSender(Structure structure, List<UserAccount> recipients) {
        if (recipients == null || recipients.isEmpty()) {
            return null;
        }
        if (structure == null) {
            return recipients.getFirst();
        }
        String managerPhone = normalizePhone(structure.getNumeroGerantWhatsapp());
        if (managerPhone == null || managerPhone.isEmpty()) {
            return recipients.getFirst();
        }
        Optional<UserAccount> manager = userAccountRepository.findByPhone(managerPhone)
                .filter(user -> Objects.equals(user.getStructureId(), structure.getId()))
                .filter(user -> user.getDeleteAt() == null);
        return manager.orElse(recipients.getFirst());
    }

    // Example: 15 items give 12 lines such as "Name (Stock: 2 / Seuil: 10)" plus "+3 autre(s)
    // produit(s)"; a null or empty list gives an empty list.
    private List<String> toDisplayLines(List<StockItem> items) {
        List<String> lines = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return lines;
        }
        int limit = Math.min(items.size(), MAX_PRODUCTS_IN_NOTIFICATION);
        for (int i = 0; i < limit; i++) {
            StockItem item = items.get(i);
            lines.add(item.productName()
                    + " (Stock: " + trimQuantity(item.qteRestante())
                    + " / Seuil: " + trimQuantity(item.qteAlertStock()) + ")");
        }
        if (items.size() > limit) {
            lines.add("+" + (items.size() - limit) + " autre(s) produit(s)");
        }
        return lines;
    }

    // Values within 1e-6 of a whole number print as integers (4.0000001 gives "4"); others get two
    // decimals in the default locale (2.5 gives "2.50" or "2,50").
    private static String trimQuantity(double value) {
        if (Math.abs(value - Math.rint(value)) < 1e-6) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format("%.2f", value);
    }

    // Native query columns may come back as any Number subtype depending on the driver; null or
    // unparseable values read as 0.
    private static double toDouble(Object raw) {
        if (raw == null) {
            return 0D;
        }
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(raw.toString());
        } catch (NumberFormatException ex) {
            return 0D;
        }
    }

    // Only spaces are stripped; null becomes an empty string, which resolveSender treats as no
    // manager number.
    private static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        return phone.replace(" ", "").trim();
    }

    record StockItem(String productName, double qteRestante, double qteAlertStock) {
    }

    public record StockSnapshot(
            List<StockItem> allItems,
            List<StockItem> ruptureItems,
            List<StockItem> seuilItems) {
        /**
         * Every item lands in exactly one list: remaining ≤ 0 (negative included) is rupture, and
         * above 0 is seuil. For example, remaining 0 and remaining 2 against threshold 5 give one
         * item each. Both lists keep the query order, and allItems is the input list itself.
         */
        static Optional<StockSnapshot> fromItems(List<StockItem> items) {
            if (items == null || items.isEmpty()) {
                return Optional.empty();
            }
            List<StockItem> rupture = items.stream().filter(i -> i.qteRestante() <= 0).toList();
            List<StockItem> seuil = items.stream().filter(i -> i.qteRestante() > 0).toList();
            return Optional.of(new StockSnapshot(items, rupture, seuil));
        }
    }
}
