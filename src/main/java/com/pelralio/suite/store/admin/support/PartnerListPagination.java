/*
 * Builds previous/next links for paged admin lists. A caller first collects the shared GET
 * parameters with params, which keeps only non-blank values in a fixed order. It then passes them
 * to of, which adds the page size and encodes each pair after the page number. Templates read the
 * two URLs, which are null when no such page exists, along with the page itself.
 */
package com.pelralio.suite.store.admin.support;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.data.domain.Page;

/**
 * Liens précédent / suivant pour la pagination des listes admin.
 */
public final class PartnerListPagination {

    private final String prevUrl;
    private final String nextUrl;
    private final Page<?> page;

    private PartnerListPagination(String prevUrl, String nextUrl, Page<?> page) {
        this.prevUrl = prevUrl;
        this.nextUrl = nextUrl;
        this.page = page;
    }

    /**
     * Fabrique une instance à partir d'un chemin de base, d'une page Spring et de paramètres URL communs.
     *
     * @param basePath Chemin de la vue (ex: "/admin/partners")
     * @param page     Page Spring Data retournée par la requête
     * @param params   paramètres GET partagés (q, filterValidity, fromDate, toDate, sort, dir…)
     */
    public static PartnerListPagination of(String basePath, Page<?> page, Map<String, String> params) {
        // Copies the parameters, so adding "size" leaves the caller's map untouched. A null map is
        // treated as empty.
        Map<String, String> base = new LinkedHashMap<>(params != null ? params : Map.of());
        // Replaces any "size" entry already in params. It keeps its insertion position if present
        // and goes last otherwise.
        base.put("size", String.valueOf(page.getSize()));
        // Page numbers are zero-based as in Spring Data. On page 2 with a following page, prev
        // uses page=1 and next uses page=3.
        String prev = page.hasPrevious() ? buildUrl(basePath, page.getNumber() - 1, base) : null;
        String next = page.hasNext()     ? buildUrl(basePath, page.getNumber() + 1, base) : null;
        return new PartnerListPagination(prev, next, page);
    }

    /**
     * Same as the full overload with no period parameter.
     */
    public static Map<String, String> params(String q, String filterMode, String filterValidity, String filterStatus, String fromDate, String toDate, String sortCol, String sortDir) {
        return params(q, filterMode, filterValidity, filterStatus, fromDate, toDate, sortCol, sortDir, null);
    }

    public static Map<String, String> params(String q, String filterMode, String filterValidity, String filterStatus, String fromDate, String toDate, String sortCol, String sortDir, String period) {
        // Insertion order fixes the order in the query string. The keys are "sort" and "dir", not
        // the argument names.
        Map<String, String> m = new LinkedHashMap<>();
        putIfPresent(m, "q", q);
        putIfPresent(m, "filterMode", filterMode);
        putIfPresent(m, "filterValidity", filterValidity);
        putIfPresent(m, "filterStatus", filterStatus);
        putIfPresent(m, "fromDate", fromDate);
        putIfPresent(m, "toDate", toDate);
        putIfPresent(m, "sort", sortCol);
        putIfPresent(m, "dir", sortDir);
        putIfPresent(m, "period", period);
        return m;
    }

    private static void putIfPresent(Map<String, String> m, String key, String value) {
        if (value != null && !value.isBlank()) m.put(key, value);
    }

    /**
     * "/admin/partners", page 1 and {q: "a b", size: "20"} give
     * "/admin/partners?page=1&q=a+b&size=20". URLEncoder turns spaces into "+". basePath is
     * appended without encoding.
     */
    private static String buildUrl(String basePath, int page, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(basePath)
                .append("?page=").append(page);
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append("&").append(encode(e.getKey())).append("=").append(encode(e.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    public String getPrevUrl()        { return prevUrl; }
    public String getNextUrl()        { return nextUrl; }
    public Page<?> getPage()          { return page; }
    /**
     * Reads the page, not the stored URLs. The two agree because of builds the URLs from this same
     * page.
     */
    public boolean hasPrevious()      { return page.hasPrevious(); }
    public boolean hasNext()          { return page.hasNext(); }
}
