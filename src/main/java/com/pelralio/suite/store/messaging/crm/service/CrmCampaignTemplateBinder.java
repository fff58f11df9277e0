/*
 * Binds the placeholders of a WhatsApp Meta template to per-contact CRM values for a campaign.
 * Slots are pulled from the TEXT header and the body with the VAR pattern. Each slot gets its
 * source from an explicit binding or, for a named placeholder, from its own name. Values come from
 * the map that CrmWhatsAppVariableRenderer builds for each contact, matched by normalized key.
 * columns, rowValues and summarize feed previews and readiness checks, and prepare builds the send
 * components for one contact. The components JSON is parsed again on every call, and unreadable
 * JSON gives empty results instead of errors.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.messaging.templates.whatsapp.WhatsAppTemplateParser;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.CrmWhatsAppMetaTemplate;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.StructureRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Lie les variables d'un modèle Meta ({@code {{1}}}, {@code {{prenom}}}) aux données CRM de chaque
 * contact d'une campagne. Une correspondance ({@code variableBindings}) associe la clé d'une variable
 * ({@code body.1}, {@code header.prenom}) à une variable CRM ({@code NomComplet}, ...) ou, à défaut de
 * variable CRM de ce nom, à un texte fixe. Sans correspondance, une variable nommée est cherchée parmi
 * les variables CRM ; une variable numérotée reste sans valeur.
 */
@Service
@RequiredArgsConstructor
public class CrmCampaignTemplateBinder {

    /**
     * Group 1 holds the placeholder name, with surrounding spaces allowed, so "{{ 1 }}" yields
     * "1". A name holding any character other than a letter, digit or underscore (a hyphen, for
     * instance) never becomes a slot.
     */
    private static final Pattern VAR = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_]+)\\s*}}");

    private final ClientRepository clientRepository;
    private final StructureRepository structureRepository;
    private final CrmWhatsAppVariableRenderer variableRenderer;
    private final ObjectMapper objectMapper;

    /** Composants d'envoi, corps rendu et libellés des variables sans valeur pour un contact. */
    public record Prepared(List<Map<String, Object>> components, String renderedBody, List<String> missingLabels) {
    }

    /**
     * key is component + "." + name, for example "body.1", and is the key looked up in the
     * bindings map. label is what users see: "Corps {{1}}" for a numbered placeholder, or the bare
     * name for a named one.
     */
    private record Slot(String component, String name, String key, String label) {
    }

    /**
     * Accepts only a JSON object. Any parse error, or a JSON array, gives an empty map. Entries
     * with a null key or a blank value are dropped, non-string values are kept through toString,
     * and values are trimmed. For example {"body.1":" NomComplet ","body.2":""} gives
     * {body.1=NomComplet}, and file order is kept.
     */
    public Map<String, String> readBindings(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        if (json == null || json.isBlank()) {
            return out;
        }
        try {
            Map<String, Object> raw = objectMapper.readValue(json, new TypeReference<Map<String, Object>>() { });
            raw.forEach((key, value) -> {
                if (key != null && value != null && !value.toString().isBlank()) {
                    out.put(key, value.toString().trim());
                }
            });
        } catch (Exception ignored) {
            // correspondance illisible : aucune
        }
        return out;
    }

    /**
     * Produces one column per slot, in slot order. source is the explicit binding, the
     * placeholder's own name when it is named, or "" for a numbered placeholder with no binding.
     */
    public List<Map<String, String>> columns(CrmWhatsAppMetaTemplate template, Map<String, String> bindings) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Slot slot : slots(template)) {
            Map<String, String> column = new LinkedHashMap<>();
            column.put("key", slot.key());
            column.put("label", slot.label());
            String source = source(slot, bindings);
            column.put("source", source == null ? "" : source);
            out.add(column);
        }
        return out;
    }

    /**
     * Returns an empty list when there is no template or no contacts. variables() loads the
     * structure and its clients once, and that function then renders every contact, so one row
     * costs no extra client query. A blank cell means the contact has no value for that slot.
     */
    public List<Map<String, String>> rowValues(CrmWhatsAppMetaTemplate template, String structureId,
            List<CrmCampaignAudienceService.CampaignContact> contacts, Map<String, String> bindings) {
        if (template == null || contacts == null || contacts.isEmpty()) {
            return List.of();
        }
        List<Slot> slots = slots(template);
        Function<CrmCampaignAudienceService.CampaignContact, Map<String, String>> vars = variables(structureId);
        List<Map<String, String>> out = new ArrayList<>();
        for (CrmCampaignAudienceService.CampaignContact contact : contacts) {
            Map<String, String> values = vars.apply(contact);
            Map<String, String> row = new LinkedHashMap<>();
            for (Slot slot : slots) {
                row.put(slot.key(), value(slot, bindings, values));
            }
            out.add(row);
        }
        return out;
    }

    /**
     * {@code ready} : contacts ayant toutes les valeurs ; {@code missingFields} : variables absentes
     * chez au moins un contact ; {@code blocked} : motif non vide quand une variable n'a aucune source.
     */
    public Map<String, Object> summarize(CrmWhatsAppMetaTemplate template, String structureId,
            List<CrmCampaignAudienceService.CampaignContact> audience, Map<String, String> bindings) {
        List<Slot> slots = slots(template);
        // A slot lands here when it has no binding and its name matches no catalog variable. Even
        // one such slot blocks the whole campaign.
        List<String> unbound = new ArrayList<>();
        for (Slot slot : slots) {
            if (!resolvable(slot, bindings)) {
                unbound.add(slot.label());
            }
        }
        Function<CrmCampaignAudienceService.CampaignContact, Map<String, String>> vars = variables(structureId);
        int total = audience == null ? 0 : audience.size();
        int ready = 0;
        Set<String> missingFields = new LinkedHashSet<>();
        // Contacts are checked only when every slot can be resolved. Otherwise ready stays 0,
        // missing equals total, and missingFields lists the unbound labels. For example, 3
        // contacts and an unbound {{1}} give total 3, ready 0, missing 3.
        if (unbound.isEmpty() && audience != null) {
            for (CrmCampaignAudienceService.CampaignContact contact : audience) {
                Map<String, String> values = vars.apply(contact);
                boolean complete = true;
                for (Slot slot : slots) {
                    if (value(slot, bindings, values).isBlank()) {
                        complete = false;
                        // The set keeps each label once, even when many contacts lack the same
                        // value.
                        missingFields.add(slot.label());
                    }
                }
                if (complete) {
                    ready++;
                }
            }
        } else {
            missingFields.addAll(unbound);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", total);
        out.put("ready", ready);
        out.put("missing", total - ready);
        out.put("missingFields", new ArrayList<>(missingFields));
        // The reason is an empty string when everything is bound, so callers can test for blank
        // instead of null.
        out.put("blocked", unbound.isEmpty() ? ""
                : "Variable(s) du modèle sans correspondance : " + String.join(", ", unbound) + ".");
        return out;
    }

    public Prepared prepare(CrmWhatsAppMetaTemplate template, CrmCampaignAudienceService.CampaignContact contact,
            Structure structure, Map<String, String> bindings, String headerMediaId) {
        // A null clients map makes toClient load a CLIENT/PROSPECT contact by id from the
        // repository. That lookup is skipped when there is no structure, and the contact then
        // falls back to a transient record.
        Map<String, String> values = variableRenderer.variables(toClient(contact, null,
                structure == null ? null : structure.getId()), structure);
        List<String> missing = new ArrayList<>();
        Map<String, List<Map<String, Object>>> params = new LinkedHashMap<>();
        String body = bodyText(template);
        for (Slot slot : slots(template)) {
            String value = value(slot, bindings, values);
            // A missing value is still sent as an empty parameter. It is only reported in
            // missingLabels, and the caller decides whether to send.
            if (value.isBlank()) {
                missing.add(slot.label());
            }
            Map<String, Object> param = new LinkedHashMap<>();
            param.put("type", "text");
            // Named placeholders carry parameter_name. Numbered ones are positional, in the order
            // the slots were first seen in the text.
            if (!slot.name().matches("\\d+")) {
                param.put("parameter_name", metaName(slot.name()));
            }
            param.put("text", WhatsAppTemplateParser.sanitizeTemplateTextParameter(value));
            // Parameters are grouped by component ("header" or "body"), keeping slot order inside
            // each group.
            params.computeIfAbsent(slot.component(), k -> new ArrayList<>()).add(param);
            if ("body".equals(slot.component())) {
                // Replaces every occurrence of this body placeholder in the preview text with the
                // unsanitized value. quoteReplacement keeps "$" and "\" literal. For example
                // "Bonjour {{1}}" with "Awa" becomes "Bonjour Awa". Header placeholders are not
                // applied to this text.
                body = body.replaceAll("\\{\\{\\s*" + Pattern.quote(slot.name()) + "\\s*}}", Matcher.quoteReplacement(value));
            }
        }
        List<Map<String, Object>> components = new ArrayList<>();
        String mediaKind = CrmCampaignHeaderMedia.kind(template);
        // A media header with an uploaded id takes the place of the text header parameters. The
        // lowercased kind is used both as the parameter type and as the key holding the id, so
        // IMAGE gives {"type":"image","image":{"id":…}}. A media kind with a blank id falls back
        // to the text header parameters, if there are any.
        if (mediaKind != null && headerMediaId != null && !headerMediaId.isBlank()) {
            String kind = mediaKind.toLowerCase(Locale.ROOT);
            components.add(Map.of("type", "header",
                    "parameters", List.of(Map.of("type", kind, kind, Map.of("id", headerMediaId)))));
        } else if (params.containsKey("header")) {
            components.add(Map.of("type", "header", "parameters", params.get("header")));
        }
        if (params.containsKey("body")) {
            components.add(Map.of("type", "body", "parameters", params.get("body")));
        }
        // Button components always come after the header and the body.
        components.addAll(buttonComponents(template));
        return new Prepared(components, body.trim(), missing);
    }

    /** Boutons à paramètre : URL variable ou code à copier (valeur d'exemple du modèle), catalogue. */
    private List<Map<String, Object>> buttonComponents(CrmWhatsAppMetaTemplate template) {
        // The index counts every item in every BUTTONS component, including non-map items and
        // skipped buttons. Each index therefore stays equal to the button's position in the
        // template.
        List<Map<String, Object>> out = new ArrayList<>();
        int index = 0;
        for (Map<?, ?> component : components(template)) {
            if (!"BUTTONS".equalsIgnoreCase(str(component.get("type"))) || !(component.get("buttons") instanceof List<?> list)) {
                continue;
            }
            for (Object item : list) {
                String buttonIndex = String.valueOf(index++);
                if (!(item instanceof Map<?, ?> button)) {
                    continue;
                }
                String type = str(button.get("type")).toUpperCase(Locale.ROOT);
                String example = example(button.get("example"));
                Map<String, Object> buttonParam = new LinkedHashMap<>();
                buttonParam.put("type", "button");
                buttonParam.put("index", buttonIndex);
                // A CATALOG button needs only its index and sub_type, with no parameters.
                if ("CATALOG".equals(type)) {
                    buttonParam.put("sub_type", "CATALOG");
                } else if ("URL".equals(type) && str(button.get("url")).contains("{{") && !example.isBlank()) {
                    String url = str(button.get("url"));
                    String prefix = url.substring(0, url.indexOf("{{"));
                    String suffix = !prefix.isEmpty() && example.startsWith(prefix)
                            ? example.substring(prefix.length()) : example;
                    buttonParam.put("sub_type", "url");
                    buttonParam.put("parameters", List.of(Map.of("type", "text", "text", suffix)));
                } else if ("COPY_CODE".equals(type) && !example.isBlank()) {
                    buttonParam.put("sub_type", "copy_code");
                    buttonParam.put("parameters", List.of(Map.of("type", "coupon_code", "coupon_code", example)));
                } else {
                    // Other button types, and buttons lacking a usable example, add no component.
                    continue;
                }
                out.add(buttonParam);
            }
        }
        return out;
    }

    /**
     * Header slots come first, and only when the header format is TEXT. The same name in both
     * header and body gives two slots with different keys, while repeats inside one component
     * collapse into one slot.
     */
    private List<Slot> slots(CrmWhatsAppMetaTemplate template) {
        List<Slot> out = new ArrayList<>();
        if (template == null) {
            return out;
        }
        if ("TEXT".equalsIgnoreCase(str(template.getHeaderFormat()))) {
            addSlots(out, "header", "En-tête", componentText(template, "HEADER"));
        }
        addSlots(out, "body", "Corps", bodyText(template));
        return out;
    }

    private static void addSlots(List<Slot> out, String component, String prefix, String text) {
        Set<String> seen = new LinkedHashSet<>();
        Matcher matcher = VAR.matcher(text == null ? "" : text);
        while (matcher.find()) {
            String name = matcher.group(1);
            if (seen.add(name)) {
                String label = name.matches("\\d+") ? prefix + " {{" + name + "}}" : name;
                out.add(new Slot(component, name, component + "." + name, label));
            }
        }
    }

    /** Source d'une variable : correspondance explicite, sinon son propre nom si elle est nommée. */
    private static String source(Slot slot, Map<String, String> bindings) {
        // A blank binding counts as no binding.
        String bound = bindings == null ? null : bindings.get(slot.key());
        if (bound != null && !bound.isBlank()) {
            return bound;
        }
        return slot.name().matches("\\d+") ? null : slot.name();
    }

    private boolean resolvable(Slot slot, Map<String, String> bindings) {
        String source = source(slot, bindings);
        // An explicit binding always makes the slot resolvable, because it can act as fixed text.
        // An implicit name must match a catalog key through lookup's normalized comparison.
        boolean explicit = bindings != null && bindings.get(slot.key()) != null && !bindings.get(slot.key()).isBlank();
        return source != null && (explicit || lookup(catalogKeys(), source) != null);
    }

    /**
     * Looks up the source among the contact's variable keys and returns the trimmed value, which
     * may be blank. When no key matches, an explicit binding is used as literal text, so body.1
     * bound to "Merci" yields "Merci" if no CRM variable is named that. An unmatched implicit name
     * yields "".
     */
    private String value(Slot slot, Map<String, String> bindings, Map<String, String> values) {
        String source = source(slot, bindings);
        if (source == null) {
            return "";
        }
        String key = lookup(values.keySet(), source);
        if (key != null) {
            String v = values.get(key);
            return v == null ? "" : v.trim();
        }
        boolean explicit = bindings != null && source.equals(bindings.get(slot.key()));
        return explicit ? source : "";
    }

    private Set<String> catalogKeys() {
        Set<String> keys = new LinkedHashSet<>();
        variableRenderer.catalog().forEach(v -> keys.add(v.key()));
        return keys;
    }

    /**
     * Returns the first key in iteration order that equals the wanted value or matches it after
     * normalization. "nom_complet", "Nom complet" and "NomComplet" all normalize to "nomcomplet"
     * and so match each other.
     */
    private static String lookup(Set<String> keys, String wanted) {
        String normalized = normalize(wanted);
        for (String key : keys) {
            if (key.equals(wanted) || normalize(key).equals(normalized)) {
                return key;
            }
        }
        return null;
    }

    /** Variables CRM par contact ; les clients de la structure sont chargés une seule fois. */
    private Function<CrmCampaignAudienceService.CampaignContact, Map<String, String>> variables(String structureId) {
        // One structure read and one client query per call, whatever the number of contacts. With
        // no structureId the map stays empty and every contact becomes a transient record.
        Structure structure = structureId == null ? null : structureRepository.findById(structureId).orElse(null);
        Map<String, Client> clients = new LinkedHashMap<>();
        if (structureId != null) {
            clientRepository.findAllByStructureIdAndDeleteAtIsNull(structureId).forEach(c -> clients.put(c.getId(), c));
        }
        return contact -> variableRenderer.variables(toClient(contact, clients, structureId), structure);
    }

    /** Fiche client du contact CLIENT/PROSPECT, sinon fiche transitoire (nom, téléphone). */
    private Client toClient(CrmCampaignAudienceService.CampaignContact contact, Map<String, Client> clients,
            String structureId) {
        if (contact == null) {
            return null;
        }
        // A missing peer type is treated as CLIENT, so the contact is looked up as a client
        // record.
        String type = contact.peerType() == null ? "CLIENT" : contact.peerType().toUpperCase(Locale.ROOT);
        if (("CLIENT".equals(type) || "PROSPECT".equals(type)) && contact.peerId() != null) {
            // With a preloaded map, the contact is found only in that map, with no per-contact
            // query. Without the map, one query runs per contact when the structure is known.
            Client found = clients != null ? clients.get(contact.peerId())
                    : structureId == null ? null
                    : clientRepository.findByIdAndStructureIdAndDeleteAtIsNull(contact.peerId(), structureId).orElse(null);
            if (found != null) {
                return found;
            }
        }
        // Fallback record for suppliers, collaborators, contacts not found, or contacts without an
        // id. Only id, structure, name and phone are set here, and nothing in this class saves it.
        Client transientClient = new Client();
        transientClient.setId(contact.peerId());
        transientClient.setStructureId(structureId);
        transientClient.setNomComplet(contact.name());
        transientClient.setTelephone(contact.phone());
        return transientClient;
    }

    private String bodyText(CrmWhatsAppMetaTemplate template) {
        if (template == null) {
            return "";
        }
        // A non-blank bodyPreview takes priority over the BODY component's text.
        return template.getBodyPreview() != null && !template.getBodyPreview().isBlank()
                ? template.getBodyPreview() : componentText(template, "BODY");
    }

    private String componentText(CrmWhatsAppMetaTemplate template, String type) {
        for (Map<?, ?> component : components(template)) {
            // The first component whose type matches wins, compared without regard to case. "" is
            // returned when none matches.
            if (type.equalsIgnoreCase(str(component.get("type")))) {
                return str(component.get("text"));
            }
        }
        return "";
    }

    private List<Map<?, ?>> components(CrmWhatsAppMetaTemplate template) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (template == null || template.getComponentsJson() == null || template.getComponentsJson().isBlank()) {
            return out;
        }
        try {
            // Only a top-level JSON array is used. Its non-object items are dropped, and a parse
            // failure leaves the list empty.
            Object parsed = objectMapper.readValue(template.getComponentsJson(), Object.class);
            if (parsed instanceof List<?> list) {
                list.stream().filter(Map.class::isInstance).forEach(item -> out.add((Map<?, ?>) item));
            }
        } catch (Exception ignored) {
            // composants illisibles : aucun
        }
        return out;
    }

    private static String example(Object raw) {
        // A list example gives its first non-blank element, so ["", "X"] gives "X". Any other
        // value gives its string form, and null gives "".
        if (raw instanceof List<?> list) {
            return list.stream().filter(v -> v != null && !v.toString().isBlank()).map(Object::toString)
                    .findFirst().orElse("");
        }
        return raw == null ? "" : raw.toString();
    }

    private static String metaName(String name) {
        // Since VAR already limits names to letters, digits and underscores, this mostly
        // lowercases the name: "Prenom" becomes "prenom".
        return name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
    }

    private static String normalize(String key) {
        // Strips everything but lowercase letters and digits, and null gives "". Both sides of
        // lookup's comparison go through it.
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}
