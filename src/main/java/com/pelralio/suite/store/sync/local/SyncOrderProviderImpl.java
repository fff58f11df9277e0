/*
 * Works out from the live database schema the order in which sync tables are processed, so
 * referenced tables come before the tables that point at them. The order is computed once, cached
 * in a volatile field and rebuilt only after invalidate clears it. Computing it reads
 * information_schema, builds a child-to-parent graph and sorts it. It then applies fixed placement
 * rules for structure, company and a set of CRM tables.
 */
package com.pelralio.suite.store.sync.local;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"local", "localdev"})
@Slf4j
public class SyncOrderProviderImpl implements SyncOrderProvider {

    @PersistenceContext
    private EntityManager entityManager;

    private volatile List<String> cachedOrder;

    @Override
    public void invalidate() {
        cachedOrder = null;
    }

    @Override
    public List<String> getSyncOrder() {
        // Reading the volatile field once into a local avoids a second read that could see a
        // concurrent invalidate; the synchronized block checks again, so only one thread runs the
        // queries.
        List<String> order = cachedOrder;
        if (order != null) {
            return order;
        }
        synchronized (this) {
            if (cachedOrder != null) {
                return cachedOrder;
            }
            cachedOrder = computeSyncOrder();
            return cachedOrder;
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> computeSyncOrder() {
        // 1. Tables sync = celles qui ont une colonne suite_data_version
        List<Object> tablesRows = entityManager.createNativeQuery(
                "SELECT DISTINCT table_name FROM information_schema.columns "
                        + "WHERE table_schema = 'public' AND column_name = 'suite_data_version' "
                        + "AND table_name NOT LIKE 'sync_%' "
                        + "ORDER BY table_name"
        ).getResultList();

        // Names are lowercased here and for foreign keys below so that they match. In LIKE the
        // underscore matches any one character, so every name starting with sync plus one more
        // character is excluded.
        Set<String> syncable = new HashSet<>();
        for (Object r : tablesRows) {
            syncable.add(r.toString().toLowerCase());
        }

        if (syncable.isEmpty()) {
            return List.of();
        }

        // 2. FK entre tables : child -> parent
        List<Object[]> fkRows = entityManager.createNativeQuery(
                "SELECT tc.table_name AS child_tbl, ccu.table_name AS parent_tbl "
                        + "FROM information_schema.table_constraints tc "
                        + "JOIN information_schema.constraint_column_usage ccu "
                        + "  ON tc.constraint_name = ccu.constraint_name AND tc.table_schema = ccu.table_schema "
                        + "WHERE tc.constraint_type = 'FOREIGN KEY' "
                        + "AND tc.table_schema = 'public' "
                        + "AND tc.table_name != ccu.table_name"
        ).getResultList();

        // 3. Construire le graphe : pour chaque table sync, quelles sont ses tables parentes sync (doivent être traitées avant)
        Map<String, Set<String>> parentOf = new HashMap<>();
        for (String t : syncable) {
            parentOf.put(t, new HashSet<>());
        }
        for (Object[] row : fkRows) {
            String child = row[0].toString().toLowerCase();
            String parent = row[1].toString().toLowerCase();
            // Only keys linking two sync tables become edges; self-references are already dropped
            // by the query.
            if (syncable.contains(child) && syncable.contains(parent)) {
                parentOf.get(child).add(parent);
            }
        }

        // 4. Tri topologique : parents d'abord, enfants ensuite
        List<String> order = new ArrayList<>();
        Set<String> remaining = new HashSet<>(syncable);

        while (!remaining.isEmpty()) {
            String chosen = null;
            for (String t : remaining) {
                // A table is ready once all its parents are placed. The first ready one in HashSet
                // iteration wins, so unrelated tables have no fixed order. For example, if a
                // references b, b goes first.
                if (parentOf.get(t).stream().allMatch(order::contains)) {
                    chosen = t;
                    break;
                }
            }
            // Each forced pick still removes one table, so the loop ends after as many passes as
            // there are tables.
            if (chosen == null) {
                // Dépendance circulaire : on ajoute quand même la table de plus petit nom
                chosen = remaining.stream().min(String::compareTo).orElseThrow();
                log.warn("Sync order: dépendance circulaire ou manquante, ordre partiel pour: {}", chosen);
            }
            order.add(chosen);
            remaining.remove(chosen);
        }

        // 5. La structure en tête de liste (toujours)
        if (order.contains("structure")) {
            order.remove("structure");
            order.add(0, "structure");
        }

        // 6. Placer "company" juste avant "client" (sinon avant "fourniseur", sinon en tête)
        ensureCompanyOrder(order);

        // 7. Tables CRM WhatsApp juste après "client" (sinon en fin de liste)
        ensureCrmWhatsAppOrder(order);

        return order;
    }

    // Reinserting at client's index puts company directly before client, otherwise before
    // fourniseur, otherwise at index 0, ahead of structure. For example, [structure, company, x,
    // client] becomes [structure, x, client] and then [structure, x, company, client].
    private void ensureCompanyOrder(List<String> order) {
        if (!order.contains("company")) {
            return;
        }
        order.remove("company");
        int idx = order.indexOf("client");
        if (idx < 0) {
            idx = order.indexOf("fourniseur");
        }
        order.add(idx >= 0 ? idx : 0, "company");
    }

    private void ensureCrmWhatsAppOrder(List<String> order) {
        // Moved tables keep this list's order, not the foreign-key order.
        List<String> crm = List.of(
                "crm_whatsapp_template",
                "crm_whatsapp_meta_template",
                "crm_campaign_segment",
                "crm_campaign_segment_member",
                "crm_campaign",
                "crm_campaign_run",
                "crm_whatsapp_campaign",
                "crm_whatsapp_scheduled",
                "crm_whatsapp_message",
                "crm_whatsapp_delivery"
        );
        List<String> present = new ArrayList<>();
        for (String table : crm) {
            if (order.contains(table)) {
                present.add(table);
            }
        }
        if (present.isEmpty()) {
            return;
        }
        order.removeAll(present);
        int idx = order.indexOf("client");
        // For example, [structure, crm_campaign, client, y] becomes [structure, client, y]; client
        // is at index 1, so crm_campaign goes in at index 2. With no client, the tables are
        // appended at the end.
        int insertAt = idx >= 0 ? idx + 1 : order.size();
        order.addAll(insertAt, present);
    }
}
