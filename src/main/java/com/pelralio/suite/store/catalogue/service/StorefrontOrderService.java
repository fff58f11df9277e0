/*
 * Handles storefront orders from public checkout through back-office follow-up. createPublicOrder
 * reads a loosely keyed request body, re-prices every line from the catalogue through priceLines,
 * and saves the order. After saving, it either requests a payment link from suitePayAccountService
 * or claims the cashier alert and sends a WhatsApp message. syncPaymentFromSuitePay later polls
 * the deposit status of linked orders; it marks them paid and alerts the cashier only when the
 * repository claim returns 1. Back-office actions change statut through setStatut, and
 * envoyerRestauration turns orders into restaurant commands. Lines go to and from lignesJson
 * through writeLines and readLines.
 */
package com.pelralio.suite.store.catalogue.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.catalogue.dto.ProductDTO;
import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;
import com.pelralio.suite.store.catalogue.mapper.StorefrontMapper;
import com.pelralio.suite.store.catalogue.repositories.StorefrontOrderRepository;
import com.pelralio.suite.store.catalogue.repositories.StorefrontOrderSpecifications;
import com.pelralio.suite.store.config.security.StringUtils;
import com.pelralio.suite.store.ecommerce.services.SuitePayAccountService;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppMetaTemplateService;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppPhoneNormalizer;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppVariableRenderer;
import com.pelralio.suite.store.messaging.crm.service.WhatsAppMessageTemplateGraphService;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RestoCommande;
import com.pelralio.suite.store.models.RestoLigneCommande;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.ModeServiceResto;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;
import com.pelralio.suite.store.payment.models.enums.TransactionType;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.RestoCommandeService;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Commandes de la vitrine : création publique (prix relus au catalogue), paiement Duka Pay par
 * lien Suite Pay sur le compte du marchand, alerte WhatsApp au caissier (une seule fois, réservée
 * par le dépôt), suivi back-office et envoi vers le module restauration.
 *
 * <p>Lignes stockées dans {@code lignesJson} : {@code [{id, nom, quantite, prixUnitaire, total,
 * options, notes}]}. Dans le corps d'une commande publique, chaque ligne donne l'{@code id} du
 * produit, sa quantité, et au besoin {@code offerId} (offre boisson), {@code accompagnements}
 * (ids), {@code options} et {@code notes}.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StorefrontOrderService {

    /**
     * Compared case-insensitively against paymentStatut, so "paye" also counts as paid.
     */
    public static final String PAYE = "PAYE";
    private static final DateTimeFormatter REF_DATE = DateTimeFormatter.ofPattern("yyMMdd");
    /**
     * Type token that lets Jackson read lignesJson back as a list of maps rather than untyped
     * objects.
     */
    private static final TypeReference<List<Map<String, Object>>> LINES = new TypeReference<>() {};

    private final StorefrontOrderRepository orderRepository;
    private final StructureRepository structureRepository;
    private final EquipementRepository equipementRepository;
    private final RestoTableRepository restoTableRepository;
    private final StorefrontMapper mapper;
    private final SuitePayAccountService suitePayAccountService;
    private final RestoCommandeService restoCommandeService;
    private final CrmWhatsAppMetaTemplateService metaTemplateService;
    private final CrmWhatsAppVariableRenderer variableRenderer;
    private final WhatsAppMessageTemplateGraphService graphService;
    /**
     * A plain ObjectMapper with default settings, built here rather than injected. It is used only
     * to write and read lignesJson.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Même règle que la requête des commandes Duka Pay en attente du dépôt. */
    public static boolean isDukaPay(String paymentMode) {
        // A null mode is treated as not online, so the order follows the counter path with an
        // immediate cashier alert.
        if (paymentMode == null) {
            return false;
        }
        // Normalizes before matching. " Duka-Pay " becomes "duka_pay", which contains "duka", so
        // it is true. "Orange" becomes "orange" and is true. "orange money" is false, because
        // "orange" must match exactly and neither "suite" nor "duka" appears. "cash" is false.
        String m = paymentMode.trim().replace('-', '_').toLowerCase(Locale.ROOT);
        return m.contains("suite") || m.contains("duka") || m.equals("mtn") || m.equals("orange") || m.equals("card");
    }

    // ─── Lecture ────────────────────────────────────────────────────────────

    public List<StorefrontOrder> between(String structureId, OffsetDateTime debut, OffsetDateTime fin) {
        // Excludes soft-deleted orders and keeps only those created between debut and fin, scoped
        // to the structure.
        return orderRepository.findByStructureIdAndDeleteAtIsNullAndCreateAtBetween(structureId, debut, fin);
    }

    public Page<StorefrontOrder> search(String structureId, String statut, String filter, OffsetDateTime debut,
                                        OffsetDateTime fin, Pageable pageable) {
        // Delegates all filtering to the specification built from the structure, status, free-text
        // filter and date range, paged by pageable.
        return orderRepository.findAll(
                StorefrontOrderSpecifications.filtrees(structureId, statut, filter, debut, fin), pageable);
    }

    public StorefrontOrder get(String structureId, String orderId) {
        // Scoped to the structure: an existing order of another structure, or a soft-deleted one,
        // gives the same 404.
        return orderRepository.findByIdAndStructureIdAndDeleteAtIsNull(orderId, structureId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Commande introuvable"));
    }

    // ─── Commande publique ──────────────────────────────────────────────────

    @Transactional
    public StorefrontOrder createPublicOrder(String structureId, Map<String, Object> body) {
        // A soft-deleted structure is treated as missing and gives 404.
        Structure structure = structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Boutique introuvable"));
        // A null body becomes an empty map, so the phone check below answers 400 rather than
        // failing on null.
        Map<String, Object> b = body == null ? Map.of() : body;
        // The first non-blank of three alias keys is used, trimmed; the phone is the only required
        // customer field.
        String phone = firstNonBlank(text(b.get("clientPhone")), text(b.get("telephone")), text(b.get("phone")));
        if (phone == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Le téléphone est requis.");
        }
        // Prices come only from the catalogue, and the body's lines supply ids, quantities and
        // choices. Missing lines, bad quantities or unknown products stop here with 400, before
        // anything is saved.
        List<Map<String, Object>> lignes = priceLines(structureId, rawLines(b));
        // Each total is stored as a Double by priceLines, so the cast holds. Lines of 1500×2 and
        // 500×1 give 3500.
        double montant = lignes.stream().mapToDouble(l -> ((Number) l.get("total")).doubleValue()).sum();
        String paymentMode = firstNonBlank(text(b.get("paymentMode")), text(b.get("modePaiement")));
        boolean dukaPay = isDukaPay(paymentMode);
        // Checked before saving, so a refused online payment leaves no order behind.
        if (dukaPay && !SuitePayAccountService.isRegistered(structure)) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "Le paiement Duka Pay n'est pas disponible pour cette boutique.");
        }
        OffsetDateTime now = OffsetDateTime.now();
        // The reference is "WEB-", the creation date as yyMMdd, a dash, then six characters from
        // StringUtils.generateRandomString.
        StorefrontOrder order = StorefrontOrder.builder()
                .id(UUID.randomUUID().toString())
                .structureId(structureId)
                .reference("WEB-" + now.format(REF_DATE) + "-" + StringUtils.generateRandomString(6))
                .clientName(firstNonBlank(text(b.get("clientName")), text(b.get("clientNom")), text(b.get("nom"))))
                .clientPhone(phone)
                .clientEmail(firstNonBlank(text(b.get("clientEmail")), text(b.get("email"))))
                .montant(montant)
                .statut("EN_ATTENTE")
                .paymentStatut("NON_PAYE")
                .paymentMode(paymentMode)
                .lignesJson(writeLines(lignes))
                .notes(text(b.get("notes")))
                .tableId(text(b.get("tableId")))
                .cashierAlertSent(false)
                .createAt(now)
                .updateAt(now)
                .build();
        // Saved first so the id and reference exist when the payment link is requested; the link
        // data goes in a second save.
        order = orderRepository.save(order);

        // Online orders get no cashier alert here; syncPaymentFromSuitePay sends it once the
        // deposit succeeds.
        if (dukaPay) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put("source", "VITRINE");
            metadata.put("reference", order.getReference());
            metadata.put("clientPhone", phone);
            // The full amount is sent as both gross and net with zero fees and tax. The currency
            // falls back to "XAF" when the structure has none.
            PaymentLinkResult link = suitePayAccountService.createPaymentLink(structure, PaymentLinkRequest.builder()
                    .title(firstNonBlank(structure.getName(), "Boutique"))
                    .subTitle("Commande " + order.getReference())
                    .orderId(order.getId())
                    .amount(BigDecimal.valueOf(montant))
                    .netAmount(BigDecimal.valueOf(montant))
                    .fees(BigDecimal.ZERO)
                    .taxPercentage(BigDecimal.ZERO)
                    .currency(structure.getCurrencyCode() == null || structure.getCurrencyCode().isBlank()
                            ? "XAF" : structure.getCurrencyCode().trim())
                    .type(TransactionType.CASH_IN)
                    .metadata(metadata)
                    .build());
            // The transaction id returned with the link is what syncPaymentFromSuitePay later
            // polls.
            order.setSuitePayRef(link.getTransactionId());
            order.setPaymentUrl(link.getUrl());
            return orderRepository.save(order);
        }
        // Other modes are paid at the counter or on delivery: the cashier is told right away.
        if (orderRepository.claimCashierAlert(order.getId(), OffsetDateTime.now()) == 1) {
            // Re-read after the claim, so the alert is built from the stored row rather than the
            // instance built above.
            order = get(structureId, order.getId());
            // alertCashier catches runtime exceptions, so a failed WhatsApp send does not undo the
            // order creation.
            alertCashier(structure, order);
        }
        return order;
    }

    /**
     * Relit le paiement Duka Pay de la commande ; payé, la commande passe PAYE et le caissier est
     * alerté (une seule fois grâce à la réservation du dépôt).
     */
    @Transactional
    public void syncPaymentFromSuitePay(StorefrontOrder order) {
        // Nothing to poll without a transaction reference, and an order already PAYE is never
        // re-checked.
        if (order == null || order.getSuitePayRef() == null || order.getSuitePayRef().isBlank()
                || PAYE.equalsIgnoreCase(order.getPaymentStatut())) {
            return;
        }
        Structure structure = structureRepository.findById(order.getStructureId()).orElse(null);
        // Without a usable account the order is left untouched, whatever its payment state.
        if (!SuitePayAccountService.isRegistered(structure)) {
            return;
        }
        // Any state other than SUCCESS or FAILED, such as a still-pending deposit, leaves the
        // order unchanged, so the method can be called repeatedly.
        String state = SuitePayAccountService.paymentState(
                suitePayAccountService.depositStatus(structure, order.getSuitePayRef().trim()));
        if (SuitePayAccountService.SUCCESS.equals(state)) {
            // The paid status and the alert flag are claimed in one repository call. The WhatsApp
            // message goes out only when that call returns 1, so another call getting any other
            // count sends nothing.
            if (orderRepository.claimPaidAndCashierAlert(order.getId(), OffsetDateTime.now()) == 1) {
                alertCashier(structure, get(order.getStructureId(), order.getId()));
            }
        } else if (SuitePayAccountService.FAILED.equals(state) && !"ECHOUE".equalsIgnoreCase(order.getPaymentStatut())) {
            // Re-read before writing, so the save starts from the stored row rather than the
            // possibly stale argument.
            StorefrontOrder fresh = get(order.getStructureId(), order.getId());
            fresh.setPaymentStatut("ECHOUE");
            orderRepository.save(fresh);
        }
    }

    // ─── Back-office ────────────────────────────────────────────────────────

    @Transactional
    public StorefrontOrder valider(String structureId, String orderId) {
        // Sets "VALIDEE" whatever the current status.
        return setStatut(get(structureId, orderId), "VALIDEE");
    }

    @Transactional
    public StorefrontOrder updateStatut(String structureId, String orderId, String statut) {
        // Any non-blank value is accepted and upper-cased: " annulee " is stored as "ANNULEE".
        if (statut == null || statut.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "statut requis");
        }
        return setStatut(get(structureId, orderId), statut.trim().toUpperCase(Locale.ROOT));
    }

    /** Termine la commande ; le corps peut porter la facture créée (factureId, factureReference) et le paiement. */
    @Transactional
    public StorefrontOrder terminer(String structureId, String orderId, Map<String, Object> body) {
        // The body must not be null. Only keys present and non-blank overwrite the invoice fields;
        // absent ones keep the stored values.
        StorefrontOrder order = get(structureId, orderId);
        String factureId = text(body.get("factureId"));
        if (factureId != null) {
            order.setFactureId(factureId);
        }
        String factureRef = text(body.get("factureReference"));
        if (factureRef != null) {
            order.setFactureReference(factureRef);
        }
        Object paye = body.get("paye");
        String paymentStatut = text(body.get("paymentStatut"));
        // "paye" wins over "paymentStatut": true or the text "TRUE" gives PAYE. paye false with
        // paymentStatut "non_paye" stores "NON_PAYE", and with neither the payment status is left
        // as is.
        if (Boolean.TRUE.equals(paye) || "true".equalsIgnoreCase(String.valueOf(paye))) {
            order.setPaymentStatut(PAYE);
        } else if (paymentStatut != null) {
            order.setPaymentStatut(paymentStatut.toUpperCase(Locale.ROOT));
        }
        // TERMINE is set even when the payment stays unpaid.
        return setStatut(order, "TERMINE");
    }

    /**
     * Crée une commande du module restauration pour chaque commande vitrine pas encore envoyée
     * (sur place si la commande porte une table, sinon à emporter) ; renvoie les commandes demandées.
     */
    @Transactional
    public List<StorefrontOrder> envoyerRestauration(String structureId, List<String> ids, String actor) {
        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Structure introuvable"));
        List<StorefrontOrder> out = new ArrayList<>();
        // A null id list is treated as empty, and an unknown id stops the whole call with 404.
        for (String id : ids == null ? List.<String>of() : ids) {
            StorefrontOrder order = get(structureId, id);
            // An order already sent (restoCommandeId set), cancelled (status containing "ANNUL")
            // or "TERMINE" is skipped but still returned. This way, repeating the call never
            // creates a second restaurant command.
            String statut = order.getStatut() == null ? "" : order.getStatut().toUpperCase(Locale.ROOT);
            if (order.getRestoCommandeId() == null && !statut.contains("ANNUL") && !"TERMINE".equals(statut)) {
                // The restaurant command is created before the link is stored. The order then
                // moves to EN_PREPARATION in the same transaction.
                RestoCommande created = restoCommandeService.create(toRestoCommande(structure, order, actor), actor);
                order.setRestoCommandeId(created.getId());
                order = setStatut(order, "EN_PREPARATION");
            }
            out.add(order);
        }
        return out;
    }

    /**
     * Several values appear under both an English and a French key so either client naming works.
     * paye, dukaPay and cashierAlertSent are derived booleans, and dates are ISO strings or null.
     */
    public Map<String, Object> toMap(StorefrontOrder o) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", o.getId());
        m.put("reference", o.getReference());
        m.put("clientName", o.getClientName());
        m.put("clientNom", o.getClientName());
        m.put("clientPhone", o.getClientPhone());
        m.put("telephone", o.getClientPhone());
        m.put("clientEmail", o.getClientEmail());
        m.put("montant", o.getMontant());
        m.put("total", o.getMontant());
        m.put("statut", o.getStatut());
        m.put("paymentStatut", o.getPaymentStatut());
        m.put("paye", PAYE.equalsIgnoreCase(o.getPaymentStatut()));
        m.put("paymentMode", o.getPaymentMode());
        m.put("modePaiement", o.getPaymentMode());
        m.put("dukaPay", isDukaPay(o.getPaymentMode()));
        // Unreadable or empty JSON yields an empty list rather than an error.
        m.put("lignes", readLines(o.getLignesJson()));
        m.put("suitePayRef", o.getSuitePayRef());
        m.put("paymentUrl", o.getPaymentUrl());
        m.put("notes", o.getNotes());
        m.put("factureId", o.getFactureId());
        m.put("factureReference", o.getFactureReference());
        m.put("restoCommandeId", o.getRestoCommandeId());
        m.put("tableId", o.getTableId());
        m.put("cashierAlertSent", Boolean.TRUE.equals(o.getCashierAlertSent()));
        m.put("createAt", o.getCreateAt() != null ? o.getCreateAt().toString() : null);
        m.put("updateAt", o.getUpdateAt() != null ? o.getUpdateAt().toString() : null);
        return m;
    }

    // ─── Internes ───────────────────────────────────────────────────────────

    private StorefrontOrder setStatut(StorefrontOrder order, String statut) {
        // Every back-office status change goes through here; updateAt is also refreshed by the
        // entity's @PreUpdate on save.
        order.setStatut(statut);
        order.setUpdateAt(OffsetDateTime.now());
        return orderRepository.save(order);
    }

    /** Each line is priced from the catalogue: product (or chosen drink offer) plus accompaniments. */
    private List<Map<String, Object>> priceLines(String structureId, List<Map<String, Object>> raw) {
        // Catalogue prices are applied line by line. Unit price starts at the product price; a
        // drink offer replaces it and each accompaniment adds its price.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> line : raw) {
            String id = firstNonBlank(text(line.get("id")), text(line.get("productId")), text(line.get("equipementId")));
            // The quantity defaults to 1 when no alias key is present, and text such as "2,5" is
            // read as 2.5. Zero or a negative quantity is rejected with 400.
            double qty = number(firstNonNull(line.get("quantite"), line.get("quantity"), line.get("qty")), 1);
            if (id == null || qty <= 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Ligne de commande invalide.");
            }
            // The product must belong to the structure, not be soft-deleted, and have
            // availableOnWeb exactly TRUE; null counts as unavailable.
            Equipement e = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId)
                    .filter(eq -> Boolean.TRUE.equals(eq.getAvailableOnWeb()))
                    .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Produit indisponible : " + id));
            ProductDTO dto = mapper.toProductDTO(e);
            double unit = dto.price();
            List<String> extras = new ArrayList<>();
            String offerId = text(line.get("offerId"));
            if (offerId != null) {
                ProductDTO.BoissonOffer offer = dto.boissonOffers().stream()
                        .filter(o -> offerId.equals(o.id())).findFirst()
                        .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Offre inconnue : " + offerId));
                // Example: product 1000, offer 1200, two sides at 300 give a unit price of 1800;
                // quantity 2 gives a total of 3600.
                unit = offer.price();
                extras.add(offer.libelle());
            }
            if (line.get("accompagnements") instanceof List<?> sides) {
                for (Object side : sides) {
                    // A side may be an object with an "id" or a bare id; blank entries are skipped
                    // rather than rejected.
                    String sideId = side instanceof Map<?, ?> sm ? text(sm.get("id")) : text(side);
                    if (sideId == null) continue;
                    ProductDTO.ChoiceItem choice = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(sideId, structureId)
                            .map(mapper::toSideChoice)
                            .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "Accompagnement inconnu : " + sideId));
                    unit += choice.price();
                    extras.add(choice.label());
                }
            }
            // Options come as a list or a single text and are appended after the offer and side
            // labels, all joined with ", " into one field.
            Object options = line.get("options");
            if (options instanceof List<?> list) {
                list.forEach(o -> extras.add(String.valueOf(o)));
            } else if (text(options) != null) {
                extras.add(text(options));
            }
            // LinkedHashMap keeps the key order in the stored JSON.
            Map<String, Object> priced = new LinkedHashMap<>();
            priced.put("id", e.getId());
            priced.put("nom", e.getName());
            priced.put("quantite", qty);
            priced.put("prixUnitaire", unit);
            priced.put("total", unit * qty);
            priced.put("options", String.join(", ", extras));
            priced.put("notes", firstNonBlank(text(line.get("notes")), text(line.get("note"))));
            out.add(priced);
        }
        // Reached when the body had no list of line objects, so an order without lines is refused.
        if (out.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "La commande ne contient aucun produit.");
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rawLines(Map<String, Object> body) {
        // The first key present wins even if it is not a list; in that case no lines are read and
        // priceLines answers 400.
        Object raw = firstNonNull(body.get("lignes"), body.get("items"), body.get("panier"));
        List<Map<String, Object>> out = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                // Items that are not JSON objects are dropped silently.
                if (item instanceof Map<?, ?> m) {
                    out.add((Map<String, Object>) m);
                }
            }
        }
        return out;
    }

    private RestoCommande toRestoCommande(Structure structure, StorefrontOrder order, String actor) {
        RestoCommande c = new RestoCommande();
        c.setStructureId(structure.getId());
        c.setApiObjetId(structure.getApiObjetId());
        // A blank tableId counts as no table, giving a takeaway command with no table id.
        boolean table = order.getTableId() != null && !order.getTableId().isBlank();
        c.setModeService(table ? ModeServiceResto.SUR_PLACE : ModeServiceResto.A_EMPORTER);
        c.setTableId(table ? order.getTableId() : null);
        c.setClientNom(order.getClientName());
        c.setClientTelephone(order.getClientPhone());
        c.setUserAccountId(actor);
        // Yields "Commande en ligne <reference>", followed by " — " and the notes when the order
        // has any.
        c.setNote(("Commande en ligne " + order.getReference()
                + (order.getNotes() != null && !order.getNotes().isBlank() ? " — " + order.getNotes() : "")).trim());
        List<RestoLigneCommande> lignes = new ArrayList<>();
        // Lines come from the stored JSON, so the prices sent are those fixed at order time, not
        // current catalogue prices.
        for (Map<String, Object> l : readLines(order.getLignesJson())) {
            RestoLigneCommande ligne = new RestoLigneCommande();
            ligne.setPlatId(text(l.get("id")));
            ligne.setLibellePlat(text(l.get("nom")));
            ligne.setQuantite(number(l.get("quantite"), 1));
            ligne.setPrixUnitaire(number(l.get("prixUnitaire"), 0));
            // Options and line notes are joined with a space. When both are empty the trimmed text
            // is empty, and the note is set to null.
            String note = String.join(" ", List.of(nullToEmpty(text(l.get("options"))), nullToEmpty(text(l.get("notes"))))).trim();
            ligne.setNote(note.isEmpty() ? null : note);
            lignes.add(ligne);
        }
        c.setLignes(lignes);
        return c;
    }

    /** WhatsApp au numéro du caissier, sur le modèle de commande choisi par la structure. */
    private void alertCashier(Structure structure, StorefrontOrder order) {
        try {
            // Without a cashier WhatsApp number or a chosen template, the method returns and
            // nothing is sent or logged.
            String to = CrmWhatsAppPhoneNormalizer.toWaId(structure.getNumeroCaissiereWhatsapp());
            String templateId = structure.getStorefrontCommandeTemplateId();
            if (to == null || to.isBlank() || templateId == null || templateId.isBlank()) {
                return;
            }
            // The table name is looked up only when the order has a table; an unknown table id
            // gives null.
            String tableName = order.getTableId() == null ? null
                    : restoTableRepository.findById(order.getTableId()).map(t -> t.getNom()).orElse(null);
            // An empty result from preparePhoneSend means nothing is sent.
            metaTemplateService.preparePhoneSend(structure.getId(), templateId, variableRenderer.orderVariables(order, tableName))
                    .ifPresent(p -> {
                        var result = graphService.sendTemplate(p.account(), to, p.templateName(), p.language(), p.components());
                        // A failed or missing send result is only logged; the order and its alert
                        // flag are not changed here.
                        if (result == null || !result.success()) {
                            log.warn("Alerte caissier commande {} non envoyée: {}", order.getReference(),
                                    result == null ? null : result.error());
                        }
                    });
        } catch (RuntimeException e) {
            log.warn("Alerte caissier commande {} ignorée: {}", order.getReference(), e.getMessage());
        }
    }

    private String writeLines(List<Map<String, Object>> lignes) {
        try {
            return objectMapper.writeValueAsString(lignes);
        } catch (JsonProcessingException e) {
            // Lines are maps of plain values built in priceLines, so a write failure is reported
            // as an internal state error.
            throw new IllegalStateException("Lignes de commande illisibles", e);
        }
    }

    private List<Map<String, Object>> readLines(String json) {
        // Null, blank or unparseable JSON all give an empty list, so toMap and toRestoCommande do
        // not fail on bad stored lines.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            return objectMapper.readValue(json, LINES);
        } catch (JsonProcessingException e) {
            return List.of();
        }
    }

    private static double number(Object v, double fallback) {
        // Numbers are used as is. Text is trimmed and a comma decimal accepted, so "1,5" gives
        // 1.5. Null gives the fallback, and anything else, such as "abc", answers 400.
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return v == null ? fallback : Double.parseDouble(v.toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Nombre invalide : " + v);
        }
    }

    /**
     * Returns the first non-null argument even if it is empty or blank, unlike firstNonBlank.
     */
    private static Object firstNonNull(Object... values) {
        for (Object v : values) {
            if (v != null) return v;
        }
        return null;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        // Text is trimmed and an empty result becomes null, so "   " counts as absent everywhere
        // it is used.
        String t = value.toString().trim();
        return t.isEmpty() ? null : t;
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                // Returns the value trimmed; null when every argument is null or blank.
                return v.trim();
            }
        }
        return null;
    }
}
