/*
 * Turns a CRM campaign into a list of phone contacts. The contacts come from one structure's
 * clients and prospects, suppliers, staff accounts and promo-code holders, and rows from an
 * imported name/phone list are added after them. The audience source is picked in order: the
 * campaign's explicit peer JSON, then a static segment's stored members, then the segment's
 * criteria tree. A criteria tree is loaded pool by pool, filtered through matches and matchRule,
 * deduplicated by normalized phone and then stripped of excluded ids. Facts that need extra
 * queries are cached in an AudienceFacts instance that lives for one filter call only. Each source
 * passes through dedupe, which keeps one contact per phone and prefers lower-ranked peer types.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.CrmCampaign;
import com.pelralio.suite.store.models.CrmCampaignSegment;
import com.pelralio.suite.store.models.CrmCampaignSegmentMember;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.ClientStatus;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.CodePromoClientRepository;
import com.pelralio.suite.store.repositories.CrmCampaignSegmentMemberRepository;
import com.pelralio.suite.store.repositories.CrmWhatsAppMessageRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.repositories.PaymentFournisseurRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Résolveur d'audience CRM. Résout une campagne vers son audience concrète
 * (pairs explicites, membres statiques ou requête du constructeur visuel), avec
 * dédoublonnage par téléphone, et colle les contacts importés (liste par
 * nom/téléphone).
 * <p>
 * Types de pair ciblés par une campagne :
 * <ul>
 *   <li>{@code CLIENT} / {@code PROSPECT} → {@code Client} (le prospect est
 *       déterminé par {@code clientStatus}) ;</li>
 *   <li>{@code FOURNISSEUR} → {@code Fourniseur}
 *       ({@code findAllActiveByStructureId}) ;</li>
 *   <li>{@code COLLABORATEUR} → {@code UserAccount}
 *       ({@code findActiveByStructureIdOrderByCreateAtAsc}) ;</li>
 *   <li>{@code CODE_PROMO} → {@code CodePromoClient} (contacté sur le numéro du
 *       promoteur).</li>
 * </ul>
 * <p>
 * Un champ de filtre ne s'applique qu'au type de pair qu'il décrit : une règle
 * dont le champ ne correspond pas au type de la pair ne correspond jamais à
 * cette pair.
 * <p>
 * Les champs structurels ({@code peertype}, {@code clientstatus}, {@code hasphone},
 * {@code name}, {@code companyid}, {@code createdafter}, {@code createdbefore}) sont
 * résolus depuis le contact. Les champs de faits (achats, impayés, messages, etc.)
 * dépendent du type de pair :
 * <ul>
 *   <li>{@code unpaid} / {@code bought} / {@code neverbought} / {@code minspent} /
 *       {@code minpurchases} / {@code city} → CLIENT/PROSPECT ;</li>
 *   <li>{@code wrote} / {@code outbound} → tout pair ayant reçu ou envoyé un
 *       message ;</li>
 *   <li>{@code supplierdue} / {@code supplierbuy} / {@code suppliername} →
 *       FOURNISSEUR ;</li>
 *   <li>{@code staffactive} / {@code staffname} → COLLABORATEUR.</li>
 * </ul>
 */
@Service
@AllArgsConstructor
public class CrmCampaignAudienceService {

    private final ClientRepository clientRepository;
    private final FactureRepository factureRepository;
    private final FactureEquipementRepository factureEquipementRepository;
    private final FourniseurRepository fourniseurRepository;
    private final PaymentFournisseurRepository paymentFournisseurRepository;
    private final CrmWhatsAppMessageRepository messageRepository;
    private final UserAccountRepository userAccountRepository;
    private final CodePromoClientRepository codePromoClientRepository;
    private final CrmCampaignSegmentMemberRepository memberRepository;
    /**
     * Parses explicit peers, criteria trees and the stored imported list, and serializes the
     * cleaned imported list in encodeImportedContacts.
     */
    private final ObjectMapper objectMapper;

    /**
     * Une cible de campagne : la pair source ({@code peerType}+{@code peerId}), un
     * libellé d'affichage, et le {@code phone} de contact. Non persisté : résolu à
     * la volée depuis la source CRM d'origine.
     */
    public record CampaignContact(String peerType, String peerId, String name, String phone) {
    }

    /**
     * Résout une campagne vers ses contacts, avec l'union de la liste importée.
     */
    public List<CampaignContact> resolve(CrmCampaign campaign, CrmCampaignSegment segment) {
        // The current audience is computed first and the imported list is merged after it, so an
        // imported row never displaces a directory contact that shares its phone. The discarded
        // count carried by ImportedAudience is dropped here.
        return unionImported(campaign.getStructureId(),
                currentAudience(campaign, segment),
                campaign.getImportedContactsJson()).contacts();
    }

    /**
     * Résolution de l'audience courante, avant la liste importée. L'ordre est le
     * chemin explicite, puis statique, puis requête.
     */
    private List<CampaignContact> currentAudience(CrmCampaign campaign, CrmCampaignSegment segment) {
        // A non-blank explicit peer list wins over any segment. A campaign that carries both
        // ignores the segment's mode and criteria, including its exclude list.
        if (campaign.getExplicitPeersJson() != null && !campaign.getExplicitPeersJson().isBlank()) {
            return resolveExplicit(campaign.getStructureId(), campaign.getExplicitPeersJson());
        }
        // Static members are resolved again one by one through lookup. A member deleted since it
        // was stored, or one belonging to another structure, drops out of the audience without any
        // error.
        if (segment != null && "STATIC".equalsIgnoreCase(segment.getMode())) {
            List<CampaignContact> out = new ArrayList<>();
            for (CrmCampaignSegmentMember m : memberRepository.findBySegmentId(segment.getId())) {
                CampaignContact c = lookup(campaign.getStructureId(), m.getPeerType(), m.getPeerId());
                if (c != null) out.add(c);
            }
            return dedupe(out);
        }
        // Mode requête (ou sans segment).
        JsonNode criteria = parse(segment == null ? null : segment.getCriteriaJson());
        List<CampaignContact> pool = load(campaign.getStructureId(), peerTypes(criteria));
        // Exclusions run after dedupe, so an excluded id removes the contact that won its phone. A
        // lower-ranked peer sharing that phone was already dropped and does not come back.
        return dropExcluded(dedupe(filter(campaign.getStructureId(), pool, criteria)), criteria);
    }

    /** Contacts importés valides + abonnés déjà chargés, sans doublon phone. */
    public ImportedAudience unionImported(String structureId,
                                           List<CampaignContact> current,
                                           String importedJson) {
        // A null current list is treated as empty, so the merge below needs no null check.
        List<CampaignContact> base = current == null ? List.of() : current;
        if (importedJson == null || importedJson.isBlank()) {
            return new ImportedAudience(base, 0);
        }
        // Un JSON illisible ou d'une forme inattendue laisse l'audience courante seule.
        JsonNode root;
        try {
            root = objectMapper.readTree(importedJson);
        } catch (Exception e) {
            return new ImportedAudience(base, 0);
        }
        // In these early returns the discarded count stays 0 even when the JSON held rows. Callers
        // see discards only for array rows whose phone was rejected.
        if (root == null || !root.isArray() || root.isEmpty()) {
            return new ImportedAudience(base, 0);
        }

        // Un numéro importé déjà présent dans le carnet d'adresses (CLIENT/PROSPECT, FOURNISSEUR,
        // COLLABORATEUR, CODE_PROMO) reprend la fiche existante.
        Map<String, CampaignContact> directory = directoryByPhone(structureId);

        // The directory uses the same normalized key that acceptImportedPhone returns, so the
        // lookup below compares like with like. Building it runs the four full pool queries on
        // each call, whether or not any imported row turns out valid.
        List<CampaignContact> extra = new ArrayList<>();
        int discarded = 0;
        for (JsonNode row : root) {
            // text returns an empty string for a missing phone, and acceptImportedPhone rejects
            // that. A row that has a name but no phone is therefore counted as discarded.
            String phone = acceptImportedPhone(text(row, "phone"));
            if (phone == null) {
                discarded++;
                continue;
            }
            CampaignContact existing = directory.get(phone);
            if (existing != null) {
                // The existing contact is added unchanged: it keeps its directory peer type, id
                // and name, and the imported name for that row is ignored.
                extra.add(existing);
                continue;
            }
            // Numéro inconnu : contact importé, identifié par son numéro.
            extra.add(new CampaignContact("IMPORT", phone, text(row, "name"), phone));
        }
        // When nothing usable was imported, the current list is returned as is, with no second
        // dedupe pass.
        if (extra.isEmpty()) return new ImportedAudience(base, discarded);
        List<CampaignContact> merged = new ArrayList<>(base);
        merged.addAll(extra);
        // dedupe collapses repeats inside the import and against the current audience. Because
        // IMPORT ranks last, an imported row survives only for phones that no other contact holds.
        // Example: two rows with the same unknown number yield one IMPORT contact, which keeps the
        // first row's name.
        return new ImportedAudience(dedupe(merged), discarded);
    }

    /** Valide la liste importée et la compacte en JSON. */
    public String encodeImportedContacts(Object raw) {
        // null means there is no import list and is stored as null.
        if (raw == null) return null;
        // Anything other than a List, such as a map or a plain string, is rejected as unreadable
        // rather than coerced.
        if (!(raw instanceof List<?> values)) {
            throw new IllegalArgumentException(IMPORTED_UNREADABLE);
        }
        // The raw row count is checked before any cleaning, so an oversized upload fails at once
        // even if many of its rows would be skipped.
        if (values.size() > MAX_IMPORTED_ROWS) {
            throw new IllegalArgumentException(IMPORTED_TOO_BIG);
        }
        List<Map<String, String>> clean = new ArrayList<>();
        // Estimation de la taille JSON : crochets, puis clés et ponctuation par ligne.
        int approximateBytes = 2;
        for (Object value : values) {
            // Non-map entries are skipped without being counted, so a list mixing maps and scalars
            // is accepted as long as at least one map row survives.
            if (!(value instanceof Map<?, ?> row)) continue;
            String name = row.get("name") == null ? "" : row.get("name").toString().trim();
            // phone is read first, with telephone as an alternate key. toString turns a numeric
            // cell into its decimal text.
            Object phoneValue = row.get("phone") != null ? row.get("phone") : row.get("telephone");
            String phone = phoneValue == null ? "" : phoneValue.toString().trim();
            // A row is kept if it has a name or a phone. A name-only row is stored here but is
            // later discarded by unionImported because its phone is empty.
            if (name.isEmpty() && phone.isEmpty()) continue;
            // The estimate adds both string lengths plus 24 for keys, quotes and separators. With
            // 2000 rows averaging 100 characters it reaches 2 + 2000 × 124 = 248002, under the
            // 262144 limit. It counts characters rather than UTF-8 bytes or escapes, and the exact
            // check after serialization covers those.
            approximateBytes += name.length() + phone.length() + 24;
            if (approximateBytes > MAX_IMPORTED_JSON_BYTES) {
                throw new IllegalArgumentException(IMPORTED_TOO_BIG);
            }
            Map<String, String> item = new LinkedHashMap<>();
            item.put("name", name);
            item.put("phone", phone);
            clean.add(item);
        }
        // An empty input list returns null, like a missing one. A non-empty list with no usable
        // row is an error, so a file of blank rows is reported as unreadable.
        if (clean.isEmpty()) {
            if (values.isEmpty()) {
                return null;
            }
            throw new IllegalArgumentException(IMPORTED_UNREADABLE);
        }
        if (clean.size() > MAX_IMPORTED_ROWS) {
            throw new IllegalArgumentException(IMPORTED_TOO_BIG);
        }
        try {
            // The serialized text is measured in UTF-8 bytes. Accented names or characters that
            // Jackson escapes can therefore exceed the limit even after the estimate passed.
            String json = objectMapper.writeValueAsString(clean);
            if (json.getBytes(StandardCharsets.UTF_8).length > MAX_IMPORTED_JSON_BYTES) {
                throw new IllegalArgumentException(IMPORTED_TOO_BIG);
            }
            return json;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(IMPORTED_UNREADABLE);
        }
    }

    /**
     * Builds a phone-keyed index of the whole directory for unionImported. Contacts whose phone
     * does not normalize are left out. When several contacts share a phone, the one with the
     * lowest contactRank is kept, the same rule dedupe uses, so an imported number maps to the
     * contact that would win deduplication.
     */
    private Map<String, CampaignContact> directoryByPhone(String structureId) {
        Map<String, CampaignContact> byPhone = new LinkedHashMap<>();
        for (CampaignContact person : load(structureId, DIRECTORY_TYPES)) {
            String key = CrmWhatsAppPhoneNormalizer.waIdForSend(person.phone());
            if (key == null || key.isBlank()) continue;
            CampaignContact current = byPhone.get(key);
            if (current == null || contactRank(person) < contactRank(current)) {
                byPhone.put(key, person);
            }
        }
        return byPhone;
    }

    /**
     * Returns the normalized id for an imported phone, or null to mark the row as discarded.
     * Values in exponent notation are refused before normalization: for example, 3.3612E+10
     * matches SCIENTIFIC and is rejected. After normalization, only ids of 8 to 36 characters are
     * accepted.
     */
    static String acceptImportedPhone(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty()) return null;
        // Whitespace is removed only for the pattern test, so 3.36 E+10 is still caught. The
        // trimmed original, not the compact form, goes to the normalizer.
        String compact = value.replaceAll("\\s+", "");
        if (SCIENTIFIC.matcher(compact).find()) return null;
        String waId = CrmWhatsAppPhoneNormalizer.waIdForSend(value);
        return waId != null && waId.length() >= 8 && waId.length() <= 36 ? waId : null;
    }

    /** Aperçu des contacts d'un critère, limité à {@code limit} s'il est positif. */
    public List<CampaignContact> previewCriteria(String structureId, String criteriaJson, int limit) {
        List<CampaignContact> all = resolveCriteria(structureId, criteriaJson);
        // A limit of zero or less returns everything. A positive limit returns a subList view of
        // the full resolved list, so the whole audience is still loaded and filtered before
        // trimming.
        return limit > 0 && all.size() > limit ? all.subList(0, limit) : all;
    }

    /**
     * Runs only the query path on a raw criteria string, with no campaign involved. Explicit
     * peers, static members and imported rows play no part, so for the same criteria the result
     * equals the query branch of currentAudience.
     */
    public List<CampaignContact> resolveCriteria(String structureId, String criteriaJson) {
        JsonNode criteria = parse(criteriaJson);
        List<CampaignContact> pool = load(structureId, peerTypes(criteria));
        return dropExcluded(dedupe(filter(structureId, pool, criteria)), criteria);
    }

    /**
     * Applique les exclusions optionnelles {@code exclude:[{peerId,...}]} posées
     * par le constructeur.
     */
    private List<CampaignContact> dropExcluded(List<CampaignContact> contacts, JsonNode criteria) {
        // Exclusions are read only at the root of the tree; an exclude array inside a nested group
        // is not consulted.
        JsonNode exclude = criteria == null ? null : criteria.get("exclude");
        if (exclude == null || !exclude.isArray() || exclude.isEmpty()) return contacts;
        Set<String> ids = new HashSet<>();
        for (JsonNode e : exclude) {
            // Each entry may give the id as peerId or as id, and entries with neither are skipped.
            // Ids are compared without the peer type, so an excluded id removes any contact
            // carrying it, whatever its type. Contacts with a null id are always kept.
            String id = text(e, "peerId");
            if (id.isBlank()) id = text(e, "id");
            if (!id.isBlank()) ids.add(id);
        }
        if (ids.isEmpty()) return contacts;
        List<CampaignContact> kept = new ArrayList<>();
        for (CampaignContact c : contacts) {
            if (c.peerId() == null || !ids.contains(c.peerId())) kept.add(c);
        }
        return kept;
    }

    // ------------------------------------------------------------------ explicit

    private List<CampaignContact> resolveExplicit(String structureId, String json) {
        List<CampaignContact> out = new ArrayList<>();
        // Any parse error, and any exception thrown while looking up entries, returns an empty
        // audience rather than the entries resolved so far.
        try {
            JsonNode arr = objectMapper.readTree(json);
            // Valid JSON that is not an array also yields an empty list.
            if (!arr.isArray()) return out;
            for (JsonNode e : arr) {
                String peerType = text(e, "peerType");
                // id is read before peerId. A missing peerType normalizes to CLIENT inside lookup.
                String peerId = text(e, "id");
                if (peerId.isBlank()) peerId = text(e, "peerId");
                CampaignContact c = lookup(structureId, peerType, peerId);
                if (c != null) out.add(c);
            }
        } catch (Exception ignored) {
            return List.of();
        }
        return dedupe(out);
    }

    /**
     * Fetches one peer by id and adapts it to a contact. It returns null when the id is blank, the
     * row is missing or soft-deleted, or the row belongs to another structure. Supplier, staff and
     * promo rows are fetched by id and then checked against structureId, while clients are queried
     * with the structure inside the query condition.
     */
    private CampaignContact lookup(String structureId, String peerType, String peerId) {
        if (peerId == null || peerId.isBlank()) return null;
        String pt = normalizeType(peerType);
        return switch (pt) {
            case "FOURNISSEUR" -> fourniseurRepository.findByIdAndDeleteAtIsNull(peerId)
                    .filter(f -> structureId.equals(f.getStructureId())).map(this::fromFournisseur).orElse(null);
            case "COLLABORATEUR" -> userAccountRepository.findByIdAndDeleteAtIsNull(peerId)
                    .filter(u -> structureId.equals(u.getStructureId())).map(this::fromUser).orElse(null);
            case "CODE_PROMO" -> codePromoClientRepository.findByIdAndDeleteAtIsNull(peerId)
                    .filter(c -> structureId.equals(c.getStructureId())).map(this::fromPromo).orElse(null);
            // PROSPECT and any unrecognized type land here, because normalizeType maps unknown
            // values to CLIENT. fromClient then chooses CLIENT or PROSPECT from the stored status,
            // not from the requested type.
            default -> clientRepository.findByIdAndStructureIdAndDeleteAtIsNull(peerId, structureId)
                    .map(this::fromClient).orElse(null);
        };
    }

    // ------------------------------------------------------------------ query AST

    /** Charge les pools d'abonnés pour les types cités (ou tous si aucun restricteur). */
    private List<CampaignContact> load(String structureId, List<String> types) {
        // Each type in the list triggers a full query for the structure, and CLIENT and PROSPECT
        // both use the same client query. A list naming both therefore loads every client twice;
        // the copies share a phone or peerType:peerId key and collapse in dedupe.
        List<CampaignContact> out = new ArrayList<>();
        for (String pt : types) {
            switch (pt) {
                case "FOURNISSEUR" -> fourniseurRepository.findAllActiveByStructureId(structureId)
                        .forEach(f -> out.add(fromFournisseur(f)));
                case "COLLABORATEUR" -> userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structureId)
                        .forEach(u -> out.add(fromUser(u)));
                case "CODE_PROMO" -> codePromoClientRepository
                        .findAllByStructureIdAndDeleteAtIsNullOrderByCodePromoAsc(structureId)
                        .forEach(p -> out.add(fromPromo(p)));
                default -> clientRepository.findAllByStructureIdAndDeleteAtIsNull(structureId)
                        .forEach(c -> out.add(fromClient(c)));
            }
        }
        return out;
    }

    private List<CampaignContact> filter(String structureId, List<CampaignContact> contacts, JsonNode criteria) {
        // A missing tree keeps every contact. An empty object keeps everyone too, because matches
        // treats a group with no parts as a match.
        if (criteria == null || criteria.isNull() || criteria.isMissingNode()) return contacts;
        // One AudienceFacts is created per call, so its cached sets are shared by every contact of
        // this pass and discarded afterwards.
        AudienceFacts facts = new AudienceFacts(structureId);
        List<CampaignContact> out = new ArrayList<>();
        for (CampaignContact c : contacts) {
            if (matches(c, criteria, facts)) out.add(c);
        }
        return out;
    }

    /** Le groupe [criteria] correspond-il à la pair (gère les combinateurs imbriqués). */
    private boolean matches(CampaignContact contact, JsonNode criteria, AudienceFacts facts) {
        // Any op other than OR, including unknown values, combines the parts with AND.
        String op = text(criteria, "op");
        if (op.isBlank()) op = "AND";
        boolean and = !"OR".equalsIgnoreCase(op);
        boolean result = false;
        boolean all = true;
        boolean any = false;
        JsonNode rules = criteria.get("rules");
        // Rules and child groups feed the same all and any accumulators, so the group's op applies
        // across both lists together. Every part is evaluated; nothing short-circuits.
        if (rules != null && rules.isArray()) {
            for (JsonNode r : rules) {
                boolean ok = matchRule(contact, r, facts);
                all = all && ok;
                any = any || ok;
            }
        }
        JsonNode groups = criteria.get("groups");
        if (groups != null && groups.isArray()) {
            for (JsonNode g : groups) {
                boolean ok = matches(contact, g, facts);
                all = all && ok;
                any = any || ok;
            }
        }
        boolean hasParts = (rules != null && rules.isArray() && !rules.isEmpty())
                || (groups != null && groups.isArray() && !groups.isEmpty());
        // A group with no rules and no groups counts as a match. Example: {op:OR, rules:[]}
        // matches every contact, while the same group with not:true matches none, since
        // groupApplies is true for it and the result is then inverted.
        result = hasParts ? (and ? all : any) : true;
        if (!isNot(criteria)) return result;
        // Un groupe nié dont un champ ne s'applique pas à ce type de pair ne correspond pas.
        if (!groupApplies(contact, criteria)) return false;
        return !result;
    }

    private boolean matchRule(CampaignContact contact, JsonNode rule, AudienceFacts facts) {
        // Field names are compared in lower case and comparison names in upper case, so the
        // spelling's case does not matter. A missing cmp acts as EQ.
        String field = text(rule, "field").toLowerCase(Locale.ROOT);
        String cmp = text(rule, "cmp").toUpperCase(Locale.ROOT);
        if (cmp.isBlank()) cmp = "EQ";
        String value = text(rule, "value");

        // Un champ qui ne décrit pas ce type de pair ne correspond jamais.
        if (!applies(contact, field)) {
            return false;
        }

        // Champs de faits qui dépendent du type de pair.
        Boolean fact = switch (field) {
            case "bought" -> hasBought(contact, value, facts);
            case "neverbought" -> neverBought(contact, facts);
            case "unpaid" -> hasUnpaid(contact, facts);
            // minspent and minpurchases read the client's stored totals, which count as 0 for a
            // null total.
            case "minspent" -> atLeast(spent(contact, facts), value);
            case "minpurchases" -> atLeast(purchases(contact, facts), value);
            // city matches a case-insensitive substring of the stored ville, and a blank value
            // never matches.
            case "city" -> !value.isBlank() && cityOf(contact, facts).toLowerCase(Locale.ROOT)
                    .contains(value.toLowerCase(Locale.ROOT));
            case "wrote" -> messaged(contact, "IN", facts);
            case "outbound" -> messaged(contact, "OUT", facts);
            case "supplierdue" -> supplierDue(contact, facts);
            case "supplierbuy" -> supplierBuy(contact, facts);
            // suppliername and staffname need a non-blank value and test for a case-insensitive
            // substring of the contact's display name.
            case "suppliername" -> contains(contact.name(), value);
            case "staffactive" -> staffActive(contact, facts);
            case "staffname" -> contains(contact.name(), value);
            // null marks a structural or unknown field and sends the rule to the contact-based
            // checks below.
            default -> null;
        };
        // Only fact rules read a rule-level not flag: unpaid with not:true matches clients missing
        // from the unpaid set. The structural comparisons below return their result as is.
        if (fact != null) return isNot(rule) ? !fact : fact;

        // Champs structurels (basés sur le contact).
        String actual = switch (field) {
            // Structural fields are compared as text. clientstatus, companyid and the created
            // fields each query a repository per contact, outside the AudienceFacts cache.
            case "peertype" -> contact.peerType();
            case "clientstatus" -> clientStatus(contact);
            // hasphone yields the text true or false, which the default EQ compares
            // case-insensitively with the rule's value.
            case "hasphone" -> CrmWhatsAppPhoneNormalizer.isValid(contact.phone()) ? "true" : "false";
            case "name" -> contact.name() == null ? "" : contact.name();
            case "companyid" -> companyId(contact);
            case "createdafter", "createdbefore" -> createdAt(contact);
            default -> "";
        };
        // A blank field never matches. The created fields bypass cmp and compare the ISO-8601 text
        // from OffsetDateTime.toString with the value lexicographically, so the value must use the
        // same layout to order correctly. A contact with no stored date never matches. An unknown
        // field leaves actual empty and falls through to cmp, where EQ matches only an empty
        // value.
        if (field.isBlank() || "createdafter".equals(field) || "createdbefore".equals(field)) {
            boolean ok;
            if ("createdafter".equals(field)) ok = !createdAt(contact).isBlank() && createdAt(contact).compareTo(value) >= 0;
            else if ("createdbefore".equals(field)) ok = !createdAt(contact).isBlank() && createdAt(contact).compareTo(value) <= 0;
            else ok = false;
            return ok;
        }
        // GTE and LTE compare strings, not numbers, so 9 sorts after 10. Any other cmp, including
        // EQ, is a case-insensitive equality test.
        return switch (cmp) {
            case "CONTAINS" -> actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            case "GTE" -> actual.compareTo(value) >= 0;
            case "LTE" -> actual.compareTo(value) <= 0;
            default -> actual.equalsIgnoreCase(value);
        };
    }

    /**
     * Reads not as a boolean that defaults to false; Jackson's asBoolean also accepts the text
     * true.
     */
    private static boolean isNot(JsonNode criteria) {
        return criteria != null && criteria.has("not") && criteria.get("not").asBoolean(false);
    }

    /**
     * Maps each fact field to the peer types it describes. Structural fields, wrote, outbound and
     * unknown names apply to every type.
     */
    private boolean applies(CampaignContact contact, String field) {
        return switch (field) {
            case "unpaid", "bought", "neverbought", "minspent", "minpurchases", "city" -> isClientPeer(contact);
            case "supplierdue", "supplierbuy", "suppliername" -> "FOURNISSEUR".equals(contact.peerType());
            case "staffactive", "staffname" -> "COLLABORATEUR".equals(contact.peerType());
            default -> true;
        };
    }

    /** Vrai si tous les champs du groupe et de ses sous-groupes s'appliquent au type de la pair. */
    private boolean groupApplies(CampaignContact contact, JsonNode group) {
        // Returns true only when every non-blank rule field in this group and its nested groups
        // applies to the contact's type. An inapplicable field sets sawUnknown and clears
        // unknownExcludes at the same time, so the result is true exactly when none was seen.
        // Example: a negated group holding a supplierdue rule returns false here for a CLIENT, so
        // negation cannot turn an inapplicable rule into a match.
        boolean sawUnknown = false;
        boolean unknownExcludes = true;
        JsonNode rules = group.get("rules");
        if (rules != null && rules.isArray()) {
            for (JsonNode rule : rules) {
                String field = text(rule, "field").toLowerCase(Locale.ROOT);
                if (!field.isBlank() && !applies(contact, field)) { sawUnknown = true; unknownExcludes = false; }
            }
        }
        JsonNode groups = group.get("groups");
        if (groups != null && groups.isArray()) {
            for (JsonNode child : groups) {
                if (!groupApplies(contact, child)) { sawUnknown = true; unknownExcludes = false; }
            }
        }
        return !sawUnknown || unknownExcludes;
    }

    /**
     * Null or blank search text never matches, so an empty name filter selects nobody rather than
     * everyone.
     */
    private static boolean contains(String actual, String value) {
        return value != null && !value.isBlank() && actual != null
                && actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
    }

    /** La pair (par id ou téléphone) apparaît-elle dans un message de cette direction ? */
    private boolean messaged(CampaignContact contact, String direction, AudienceFacts facts) {
        // The first call for a direction loads and caches its message endpoints, and later
        // contacts reuse those sets.
        facts.ensureMessages(direction);
        String pid = contact.peerId();
        String peerKey = contact.peerType() + ":" + pid;
        // A contact matches by its peerType:peerId key or by its bare id; the bare id also covers
        // rows that carry only a client id. Otherwise its normalized phone is tried against the
        // numbers seen in that direction.
        if (facts.messagePeers.get(direction).contains(peerKey) || facts.messagePeers.get(direction).contains(pid)) {
            return true;
        }
        String phone = CrmWhatsAppPhoneNormalizer.waIdForSend(contact.phone());
        if (phone != null && facts.messagePhones.get(direction).contains(phone)) {
            return true;
        }
        return false;
    }

    /** Un fournisseur a-t-il un solde dû ? */
    private boolean supplierDue(CampaignContact contact, AudienceFacts facts) {
        facts.ensureSuppliers();
        // Both supplier sets load together on first use. applies has already restricted these
        // fields to FOURNISSEUR contacts.
        return facts.supplierDue.contains(contact.peerId());
    }

    /** Un fournisseur a-t-il un achat ? */
    private boolean supplierBuy(CampaignContact contact, AudienceFacts facts) {
        facts.ensureSuppliers();
        return facts.supplierBuy.contains(contact.peerId());
    }

    /** Collaborateur encore actif dans l'entreprise ? */
    private boolean staffActive(CampaignContact contact, AudienceFacts facts) {
        facts.ensureStaff();
        // Only accounts returned by the active-staff query are indexed, so any other account
        // counts as inactive here. A null enabled or accountNonLocked flag counts as active.
        UserAccount u = facts.staff.get(contact.peerId());
        if (u == null) return false;
        return !Boolean.FALSE.equals(u.getEnabled()) && !Boolean.FALSE.equals(u.getAccountNonLocked());
    }

    private boolean hasUnpaid(CampaignContact contact, AudienceFacts facts) {
        if (!"CLIENT".equals(contact.peerType()) && !"PROSPECT".equals(contact.peerType())) return false;
        // The unpaid set is the union of the client repository's unpaid ids and the invoice
        // repository's client ids with a balance, loaded once per filter pass.
        facts.ensureUnpaid();
        return facts.unpaidIds.contains(contact.peerId());
    }

    /**
     * Le client a-t-il acheté un article correspondant au texte ? Les acheteurs
     * sont mémoïsés par texte recherché.
     */
    private boolean hasBought(CampaignContact contact, String articleText, AudienceFacts facts) {
        if (articleText == null || articleText.isBlank()) return false;
        if (!"CLIENT".equals(contact.peerType()) && !"PROSPECT".equals(contact.peerType())) return false;
        // Retire "%" et "_" pour qu'ils ne servent pas de caractères génériques.
        String token = articleText.replace("%", "").replace("_", "").trim();
        if (token.isBlank()) return false;
        String key = token.toLowerCase(Locale.ROOT);
        // The cache key is the lower-cased token, while the query uses the token as typed. A later
        // search that differs only in case reuses the first query's result.
        Set<String> buyers = facts.buyers.get(key);
        if (buyers == null) {
            // The query is scoped to the structure held in facts and returns client ids, which are
            // matched against the contact id for clients and prospects alike.
            buyers = new HashSet<>(factureEquipementRepository.findClientIdsWhoBought(facts.structureId, token));
            facts.buyers.put(key, buyers);
        }
        return buyers.contains(contact.peerId());
    }

    private boolean neverBought(CampaignContact contact, AudienceFacts facts) {
        if (!isClientPeer(contact)) return false;
        facts.ensureInvoiced();
        // Matches clients and prospects whose id is absent from the structure's invoiced client
        // ids; other peer types never match.
        return !facts.invoiced.contains(contact.peerId());
    }

    private double spent(CampaignContact contact, AudienceFacts facts) {
        Client c = clientOf(contact, facts);
        // Falls back to 0 for a non-client or a null total, so minspent with value 0 matches every
        // client.
        return c != null && c.getAmountFacture() != null ? c.getAmountFacture() : 0d;
    }

    private double purchases(CampaignContact contact, AudienceFacts facts) {
        Client c = clientOf(contact, facts);
        return c != null && c.getNbrAchat() != null ? c.getNbrAchat() : 0d;
    }

    private String cityOf(CampaignContact contact, AudienceFacts facts) {
        Client c = clientOf(contact, facts);
        return c != null && c.getVille() != null ? c.getVille() : "";
    }

    /**
     * Loads every non-deleted client of the structure once. spent, purchases and cityOf all read
     * from the same map afterwards.
     */
    private Client clientOf(CampaignContact contact, AudienceFacts facts) {
        if (!isClientPeer(contact)) return null;
        facts.ensureClients();
        return facts.clients.get(contact.peerId());
    }

    private boolean isClientPeer(CampaignContact contact) {
        return "CLIENT".equals(contact.peerType()) || "PROSPECT".equals(contact.peerType());
    }

    /**
     * Parses the threshold with a comma accepted as the decimal separator, and adds a small
     * tolerance for floating-point totals. Example: value 1500,5 becomes 1500.5, and a stored
     * 1500.49995 passes because 1500.50005 ≥ 1500.5. Blank or unparsable thresholds never match.
     */
    private boolean atLeast(double actual, String value) {
        if (value == null || value.isBlank()) return false;
        try {
            double threshold = Double.parseDouble(value.replace(',', '.').trim());
            return actual + 0.0001d >= threshold;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private String clientStatus(CampaignContact contact) {
        // A non-client peer or a missing row gives an empty string, which matches only an empty
        // value under EQ. A null stored status is reported as CLIENT.
        if (!"CLIENT".equals(contact.peerType()) && !"PROSPECT".equals(contact.peerType())) return "";
        return clientRepository.findById(contact.peerId())
                .map(c -> c.getClientStatus() == null ? ClientStatus.CLIENT.name()
                        : c.getClientStatus().name())
                .orElse("");
    }

    private String companyId(CampaignContact contact) {
        // Empty for non-client peers, missing rows or a null company id.
        if (!"CLIENT".equals(contact.peerType()) && !"PROSPECT".equals(contact.peerType())) return "";
        return clientRepository.findById(contact.peerId()).map(c -> c.getCompanyId() == null ? "" : c.getCompanyId()).orElse("");
    }

    /**
     * The creation date is looked up by id alone in the repository for the contact's type. A
     * missing row or a null date yields an empty string.
     */
    private String createdAt(CampaignContact contact) {
        OffsetDateTime date = switch (contact.peerType()) {
            case "FOURNISSEUR" -> fourniseurRepository.findById(contact.peerId()).map(Fourniseur::getCreateAt).orElse(null);
            case "COLLABORATEUR" -> userAccountRepository.findById(contact.peerId()).map(UserAccount::getCreateAt).orElse(null);
            case "CODE_PROMO" -> codePromoClientRepository.findById(contact.peerId()).map(CodePromoClient::getCreateAt).orElse(null);
            default -> clientRepository.findById(contact.peerId()).map(Client::getCreateAt).orElse(null);
        };
        return date == null ? "" : date.toString();
    }

    /** Types de pair à charger depuis un arbre de critères (tous s'il ne les restreint pas). */
    private List<String> peerTypes(JsonNode criteria) {
        // With no peertype rule anywhere, all four pools load; the CLIENT pool also holds
        // prospects.
        List<String> out = new ArrayList<>();
        collectTypes(criteria, out);
        if (out.isEmpty()) {
            out.add("CLIENT");
            out.add("FOURNISSEUR");
            out.add("COLLABORATEUR");
            out.add("CODE_PROMO");
        }
        return out;
    }

    private void collectTypes(JsonNode node, List<String> out) {
        // Children add their types to this group's found list, so peer types named deep in the
        // tree bubble up and can trigger the widening at each ancestor.
        if (node == null || node.isNull()) return;
        List<String> found = new ArrayList<>();
        JsonNode rules = node.get("rules");
        if (rules != null && rules.isArray()) {
            for (JsonNode r : rules) {
                if (!"peertype".equalsIgnoreCase(text(r, "field"))) continue;
                // Values are normalized: prospect becomes PROSPECT and an unknown type becomes
                // CLIENT, and load maps both to the client pool.
                String type = normalizeType(text(r, "value"));
                if (!found.contains(type)) found.add(type);
            }
        }
        JsonNode groups = node.get("groups");
        if (groups != null && groups.isArray()) {
            for (JsonNode g : groups) collectTypes(g, found);
        }
        // An OR or negated group that mentions a peer type can match any type, so every pool loads.
        if (!found.isEmpty() && ("OR".equalsIgnoreCase(text(node, "op")) || isNot(node))) {
            // Example: {op:OR, rules:[{field:peertype,value:FOURNISSEUR},{field:name,value:shop}]}
            // could match a client by name, so all four pools load instead of suppliers only.
            found = DIRECTORY_TYPES;
        }
        for (String type : found) {
            if (!out.contains(type)) out.add(type);
        }
    }

    // ------------------------------------------------------------------ adaptation

    private CampaignContact fromClient(Client c) {
        // Only a stored PROSPECT status becomes a PROSPECT contact; a null or any other status
        // gives a CLIENT contact.
        String status = c.getClientStatus() == null ? "CLIENT" : c.getClientStatus().name();
        return new CampaignContact("PROSPECT".equals(status) ? "PROSPECT" : "CLIENT",
                c.getId(), c.getNomComplet(), c.getTelephone());
    }

    private CampaignContact fromFournisseur(Fourniseur f) {
        return new CampaignContact("FOURNISSEUR", f.getId(), f.getNom(), f.getPhone());
    }

    private CampaignContact fromUser(UserAccount u) {
        // Missing name parts become empty strings and the result is trimmed. A user with only a
        // last name gets no leading space, and one with neither gets an empty name.
        String name = (u.getFirstName() == null ? "" : u.getFirstName()) + " "
                + (u.getLastName() == null ? "" : u.getLastName());
        return new CampaignContact("COLLABORATEUR", u.getId(), name.trim(), u.getPhone());
    }

    private CampaignContact fromPromo(CodePromoClient p) {
        // Nom du promoteur, à défaut le code promo ; contacté sur le numéro du promoteur.
        String name = p.getNomDuPromoteur() != null && !p.getNomDuPromoteur().isBlank()
                ? p.getNomDuPromoteur() : p.getCodePromo();
        return new CampaignContact("CODE_PROMO", p.getId(), name, p.getNumeroDuPromoteur());
    }

    /**
     * Keys contacts by normalized phone, falling back to peerType:peerId when the phone does not
     * normalize, so phoneless contacts merge only when they are the same peer. The map keeps the
     * position where a key first appeared but may swap in a better-ranked contact. A PROSPECT at
     * index 0 and a CLIENT with the same phone at index 3 leave the CLIENT at position 0; equal
     * ranks keep the first.
     */
    private List<CampaignContact> dedupe(List<CampaignContact> contacts) {
        Map<String, CampaignContact> unique = new LinkedHashMap<>();
        for (CampaignContact c : contacts) {
            String key = CrmWhatsAppPhoneNormalizer.waIdForSend(c.phone());
            if (key == null || key.isBlank()) key = c.peerType() + ":" + c.peerId();
            CampaignContact current = unique.get(key);
            if (current == null || contactRank(c) < contactRank(current)) unique.put(key, c);
        }
        return new ArrayList<>(unique.values());
    }

    private int contactRank(CampaignContact contact) {
        // The lower rank wins in dedupe and directoryByPhone. CODE_PROMO and any other type fall
        // to 4, and IMPORT ranks last, so imported rows never replace a directory contact.
        return switch (contact.peerType()) {
            case "CLIENT" -> 0;
            case "PROSPECT" -> 1;
            case "FOURNISSEUR" -> 2;
            case "COLLABORATEUR" -> 3;
            case "IMPORT" -> 5;
            default -> 4;
        };
    }

    private JsonNode parse(String criteriaJson) {
        // Blank and unparsable criteria both return null, which callers treat as no filter at all.
        if (criteriaJson == null || criteriaJson.isBlank()) return null;
        try {
            return objectMapper.readTree(criteriaJson);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JsonNode node, String field) {
        // Returns the trimmed text of a field, or an empty string when the node or field is
        // missing or JSON null. Callers therefore test isBlank instead of null.
        return node != null && node.get(field) != null && !node.get(field).isNull()
                ? node.get(field).asText("").trim() : "";
    }

    /**
     * IMPORTED_TOO_BIG spells out these same two limits in its text, so the numbers and the
     * message have to change together.
     */
    public static final int MAX_IMPORTED_ROWS = 2000;
    /**
     * 256 × 1024 = 262144 bytes of serialized UTF-8 JSON.
     */
    public static final int MAX_IMPORTED_JSON_BYTES = 256 * 1024;
    public static final String IMPORTED_TOO_BIG =
            "Le fichier dépasse 2000 lignes ou 256 Ko.";
    public static final String IMPORTED_UNREADABLE = "Liste importée illisible.";
    /**
     * Matches a digit, an optional decimal part with a point or comma, then e or E, an optional
     * sign and a digit, anywhere in the value.
     */
    private static final Pattern SCIENTIFIC = Pattern.compile("(?i).*\\d(?:[.,]\\d+)?e[+-]?\\d.*");
    /**
     * The four directory pools in load order. collectTypes also uses this list to widen peer
     * types.
     */
    private static final List<String> DIRECTORY_TYPES = List.of("CLIENT", "FOURNISSEUR", "COLLABORATEUR", "CODE_PROMO");

    /** État partagé pendant une résolution de requête (évite le N+1). */
    private final class AudienceFacts {
        /**
         * Every cached query in this class is scoped to this structure.
         */
        private final String structureId;
        /**
         * Client ids keyed by lower-cased article token, filled lazily by hasBought.
         */
        private final Map<String, Set<String>> buyers = new HashMap<>();
        private final Map<String, Client> clients = new HashMap<>();
        /**
         * Null until ensureUnpaid runs; it is read only after that call.
         */
        private Set<String> unpaidIds;
        private Set<String> invoiced;
        /**
         * Each loaded flag is set before its query runs, so each query is issued at most once per
         * AudienceFacts.
         */
        private boolean unpaidLoaded;
        private boolean clientsLoaded;
        private boolean invoicedLoaded;

        private AudienceFacts(String structureId) {
            this.structureId = structureId;
        }

        private void ensureUnpaid() {
            if (unpaidLoaded) return;
            unpaidLoaded = true;
            unpaidIds = new HashSet<>(clientRepository.findIdsWithUnpaidByStructureId(structureId));
            unpaidIds.addAll(factureRepository.findClientIdsWithBalance(structureId));
        }

        private void ensureClients() {
            if (clientsLoaded) return;
            clientsLoaded = true;
            for (Client c : clientRepository.findAllByStructureIdAndDeleteAtIsNull(structureId)) {
                clients.put(c.getId(), c);
            }
        }

        private void ensureInvoiced() {
            if (invoicedLoaded) return;
            invoicedLoaded = true;
            invoiced = new HashSet<>(factureRepository.findClientIdsWithInvoice(structureId));
        }

        /**
         * Endpoint ids and normalized phones per direction, keyed by IN or OUT. A direction's key
         * in messagePeers marks that direction as loaded.
         */
        private final Map<String, Set<String>> messagePeers = new HashMap<>();
        private final Map<String, Set<String>> messagePhones = new HashMap<>();
        private boolean suppliersLoaded;
        /**
         * Empty until ensureSuppliers replaces them with the repository results.
         */
        private Set<String> supplierDue = Set.of();
        private Set<String> supplierBuy = Set.of();
        private boolean staffLoaded;
        private final Map<String, UserAccount> staff = new HashMap<>();

        /** Mémoïse chaque direction séparément pour ne lire qu'une seule fois. */
        private void ensureMessages(String direction) {
            if (messagePeers.containsKey(direction)) return;
            Set<String> peers = new HashSet<>();
            Set<String> phones = new HashSet<>();
            // Each row is read by position as peer type, peer id, client id and phone, and null
            // cells become empty strings.
            for (Object[] row : messageRepository.findEndpointsByDirection(structureId, direction)) {
                String peerType = row[0] == null ? "" : row[0].toString();
                String peerId = row[1] == null ? "" : row[1].toString();
                String clientId = row[2] == null ? "" : row[2].toString();
                // Phones are normalized with the same function as contact phones so the sets
                // compare like with like. A null result from the normalizer is skipped below.
                String waId = row[3] == null ? "" : CrmWhatsAppPhoneNormalizer.waIdForSend(row[3].toString());
                if (!peerId.isBlank()) {
                    peers.add(peerId);
                    if (!peerType.isBlank()) {
                        // Both the bare id and the typed key are stored so that messaged can match
                        // with or without the type.
                        peers.add(peerType + ":" + peerId);
                    }
                }
                if (!clientId.isBlank()) peers.add(clientId);
                if (waId != null && !waId.isBlank()) phones.add(waId);
            }
            messagePeers.put(direction, peers);
            messagePhones.put(direction, phones);
        }

        /** Charge une fois les ids des fournisseurs avec solde dû et avec achat. */
        private void ensureSuppliers() {
            if (suppliersLoaded) return;
            suppliersLoaded = true;
            supplierDue = new HashSet<>(paymentFournisseurRepository.findSupplierIdsWithBalance(structureId));
            supplierBuy = new HashSet<>(paymentFournisseurRepository.findSupplierIdsWithPurchase(structureId));
        }

        /**
         * Collaborateurs indexés par id (chargés une fois pour staffactive).
         */
        private void ensureStaff() {
            if (staffLoaded) return;
            staffLoaded = true;
            // Reuses the active-staff query from load, so staffactive only sees accounts that
            // query returns.
            for (UserAccount u : userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structureId)) {
                staff.put(u.getId(), u);
            }
        }
    }

    /**
     * Normalise un type de pair, y compris les entrées non familières :
     * les types inconnus retombent sur CLIENT.
     */
    static String normalizeType(String raw) {
        // lookup and collectTypes rely on this. Null, blank and unknown values all fall back to
        // CLIENT, and case is ignored, so fournisseur maps to FOURNISSEUR.
        if (raw == null || raw.isBlank()) return "CLIENT";
        String v = raw.trim().toUpperCase(Locale.ROOT);
        return switch (v) {
            case "CLIENT", "PROSPECT", "FOURNISSEUR", "COLLABORATEUR", "CODE_PROMO" -> v;
            default -> "CLIENT";
        };
    }

    /**
     * contacts is the merged audience. discarded counts the imported array rows whose phone
     * acceptImportedPhone rejected.
     */
    public record ImportedAudience(List<CampaignContact> contacts, int discarded) {
    }
}
