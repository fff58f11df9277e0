/*
 * Builds the text that replaces placeholders in WhatsApp messages. catalog() lists every
 * placeholder key with a label, a group and a description. variables() turns a client and a
 * structure into an ordered key-to-text map. render() substitutes that map into {{Key}} markers,
 * and resolve() looks up one parameter, first by exact key and then by a loosened key match. Order
 * keys come only from orderVariables(), which shows "-" for missing data, whereas client and
 * structure values fall back to an empty string. Amounts and counts share one French-locale number
 * format, guarded by a lock.
 */
package com.pelralio.suite.store.messaging.crm.service;

import com.pelralio.suite.store.catalogue.entity.StorefrontOrder;
import com.pelralio.suite.store.messaging.crm.dto.CrmWhatsAppDtos;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Company;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.CompanyRepository;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Résolution des variables CRM ({@code {{Civilite}}}, {@code {{NomComplet}}}, etc.)
 * depuis la fiche client CRM et la structure.
 */
@Service
public class CrmWhatsAppVariableRenderer {

    /**
     * These are the keys that orderVariables() fills, in the same order. variables() never
     * contains them, so render() and resolve() leave them unresolved.
     */
    public static final List<String> ORDER_KEYS = List.of(
            "CommandeReference",
            "CommandeClientNom",
            "CommandeClientTelephone",
            "CommandeMontant",
            "CommandeTable");

    /**
     * Used only by companyName(). Because of that, each variables(), render() or resolve() call
     * for a client with a company id does one repository lookup.
     */
    private final CompanyRepository companyRepository;

    public CrmWhatsAppVariableRenderer(CompanyRepository companyRepository) {
        this.companyRepository = companyRepository;
    }

    /**
     * A new list is built on each call, so callers may modify it. Each entry's first value is the
     * key used by variables() or orderVariables(), and its group is "Client", "Structure" or
     * "Commande", matching the map that produces it.
     */
    public List<CrmWhatsAppDtos.VariableInfo> catalog() {
        List<CrmWhatsAppDtos.VariableInfo> list = new ArrayList<>();
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Civilite", "Civilité", "Client", "Civilité du destinataire (M., Mme, etc.)."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Societe", "Société", "Client", "Nom de la société associée au client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "NomComplet", "Nom complet", "Client", "Nom et prénom du client destinataire."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Telephone", "Téléphone", "Client", "Numéro de téléphone WhatsApp du client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Email", "Email", "Client", "Adresse e-mail du client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Adresse", "Adresse", "Client", "Adresse postale du client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Ville", "Ville", "Client", "Ville du client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "Pays", "Pays", "Client", "Pays du client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "NonPaye", "Non payé", "Client", "Montant restant dû par le client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "AmountFacture", "Montant facturé", "Client", "Total facturé au client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "NbrAchat", "Nombre d'achats", "Client", "Nombre d'achats réalisés par le client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "NbrProduit", "Nombre de produits", "Client", "Nombre de produits achetés par le client."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "StructureNom", "Nom structure", "Structure", "Nom de votre entreprise ou magasin."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "StructureAdresse", "Adresse structure", "Structure", "Adresse de votre établissement."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "StructureVille", "Ville structure", "Structure", "Ville de votre établissement."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "StructurePays", "Pays structure", "Structure", "Pays de votre établissement."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "StructureTelephone", "Téléphone structure", "Structure", "Téléphone de votre établissement."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "CommandeReference", "Référence commande", "Commande", "Référence de la commande vitrine."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "CommandeClientNom", "Client commande", "Commande", "Nom du client saisi sur la commande vitrine."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "CommandeClientTelephone", "Téléphone commande", "Commande", "Téléphone du client saisi sur la commande vitrine."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "CommandeMontant", "Montant commande", "Commande", "Montant de la commande vitrine."));
        list.add(new CrmWhatsAppDtos.VariableInfo(
                "CommandeTable", "Table commande", "Commande", "Table associée à la commande vitrine."));
        return list;
    }

    /**
     * A null order still yields all five keys, four of them set to "-". tableName is handled
     * separately from the order, so a table can be shown without an order. For example, a montant
     * of 1234.5 gives "1 234,5".
     */
    public Map<String, String> orderVariables(StorefrontOrder order, String tableName) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("CommandeReference", dash(order != null ? order.getReference() : null));
        map.put("CommandeClientNom", dash(order != null ? order.getClientName() : null));
        map.put("CommandeClientTelephone", dash(order != null ? order.getClientPhone() : null));
        // A missing amount becomes "" rather than null, so that dash() turns it into "-" like the
        // other missing fields.
        String amount = order != null && order.getMontant() != null
                ? formatAmount(order.getMontant())
                : "";
        map.put("CommandeMontant", dash(amount));
        map.put("CommandeTable", dash(tableName));
        return map;
    }

    /** Affiche un tiret quand une donnée est absente. */
    private static String dash(String value) {
        // A whitespace-only value counts as missing. Any other value is returned trimmed.
        if (value == null || value.isBlank()) {
            return "-";
        }
        return value.trim();
    }

    /**
     * The full variable map, including the company lookup, is rebuilt on every call. An exact key
     * with a non-blank value wins. Otherwise the loop accepts a case-insensitive match or equal
     * normalized keys. For example, "Nom Complet" and "{{nomcomplet}}" both normalize to
     * "nomcomplet" and match NomComplet, while "Civilité" normalizes to "civilit" and matches
     * nothing. Unknown or blank names give "".
     */
    public String resolve(String paramName, Client client, Structure structure) {
        if (paramName == null || paramName.isBlank()) {
            return "";
        }
        Map<String, String> variables = variables(client, structure);
        String direct = variables.get(paramName);
        if (direct != null && !direct.isBlank()) {
            return direct;
        }
        String wanted = normalizeKey(paramName);
        // The map iterates in insertion order, so the first matching key in variables() order
        // wins. A known key whose value is blank is found again here, and its empty value is
        // returned.
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            if (entry.getKey() != null
                    && (entry.getKey().equalsIgnoreCase(paramName) || normalizeKey(entry.getKey()).equals(wanted))) {
                return entry.getValue() == null ? "" : entry.getValue();
            }
        }
        return "";
    }

    /** Remplace {{Cle}} dans un texte. */
    public String render(String input, Client client, Structure structure) {
        // Replacement is exact and case-sensitive, so "{{nomcomplet}}" or an order key stays in
        // the text unchanged. An empty value erases its placeholder.
        if (input == null || input.isBlank()) {
            return "";
        }
        String out = input;
        for (Map.Entry<String, String> entry : variables(client, structure).entrySet()) {
            out = out.replace("{{" + entry.getKey() + "}}", entry.getValue());
        }
        return out;
    }

    /**
     * A null client or structure gives "" for each of its keys, and the map is never missing a
     * key. The counts NbrAchat and NbrProduit go through the amount formatter too, so 1500 becomes
     * "1 500".
     */
    public Map<String, String> variables(Client client, Structure structure) {
        Map<String, String> map = new LinkedHashMap<>();
        // Unlike the other client fields, this value is neither trimmed nor passed through safe().
        map.put("Civilite", client != null ? client.civilite() : "");
        map.put("Societe", companyName(client));
        map.put("NomComplet", safe(client != null ? client.getNomComplet() : null));
        map.put("Telephone", safe(client != null ? client.getTelephone() : null));
        map.put("Email", safe(client != null ? client.getEmail() : null));
        map.put("Adresse", safe(client != null ? client.getAdresse() : null));
        map.put("Ville", safe(client != null ? client.getVille() : null));
        map.put("Pays", safe(client != null ? client.getPays() : null));
        map.put("NonPaye", formatAmount(client != null ? client.getNonPaye() : null));
        map.put("AmountFacture", formatAmount(client != null ? client.getAmountFacture() : null));
        map.put("NbrAchat", formatAmount(client != null ? client.getNbrAchat() : null));
        map.put("NbrProduit", formatAmount(client != null ? client.getNbrProduit() : null));
        map.put("StructureNom", safe(structure != null ? structure.getName() : null));
        map.put("StructureAdresse", safe(structure != null ? structure.getAdresse() : null));
        map.put("StructureVille", safe(structure != null ? structure.getVille() : null));
        map.put("StructurePays", safe(structure != null ? structure.getPays() : null));
        map.put("StructureTelephone", safe(structure != null ? structure.getPhone() : null));
        return map;
    }

    /**
     * A null or blank company id skips the repository. An unknown id, or a company whose name is
     * null, yields "" through the empty Optional.
     */
    private String companyName(Client client) {
        if (client == null || client.getCompanyId() == null || client.getCompanyId().isBlank()) {
            return "";
        }
        return companyRepository.findById(client.getCompanyId())
                .map(Company::getNom)
                .orElse("");
    }

    /**
     * Unlike dash(), this maps missing data to "", so an unfilled placeholder simply disappears
     * from the rendered text.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeKey(String raw) {
        if (raw == null) {
            return "";
        }
        // Trims, lowercases with the root locale, then drops every character outside a-z, 0-9 and
        // underscore, including spaces, braces and accented letters. For example, "Nom_Complet"
        // becomes "nom_complet", which does not equal "nomcomplet".
        return raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
    }

    /**
     * DecimalFormat is not thread-safe, yet this shared instance is used by a singleton service;
     * every use is therefore synchronized on it.
     */
    private static final DecimalFormat AMOUNT_FMT;
    static {
        // French symbols give a decimal comma and the French grouping character. The pattern
        // groups thousands and keeps up to two optional decimals, so 10.0 gives "10" and 1234.567
        // gives "1 234,57".
        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.FRANCE);
        AMOUNT_FMT = new DecimalFormat("#,##0.##", s);
    }
    private static String formatAmount(Double value) {
        // Null becomes "". Callers wrap it with dash() when "-" is wanted instead.
        if (value == null) {
            return "";
        }
        synchronized (AMOUNT_FMT) {
            return AMOUNT_FMT.format(value);
        }
    }
}
