package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Currency;
import com.pelralio.suite.store.models.Pays;
import com.pelralio.suite.store.repositories.CurrencyRepository;
import com.pelralio.suite.store.repositories.PaysRepository;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Devise d'un pays (référentiel pays/devises, puis ISO 4217 du JDK) et conversion entre devises
 * à parité fixe avec l'euro (francs CFA BEAC/BCEAO, etc.). Les tarifs sont définis en EUR :
 * {@code getRate("EUR", code)} donne le nombre d'unités de {@code code} pour 1 EUR.
 */
@Service
public class CurrencyConverterService {

    /** Parités fixes officielles : unités de la devise pour 1 EUR. */
    private static final Map<String, Double> EUR_PEGS = Map.of(
            "EUR", 1.0,
            "XAF", 655.957,
            "XOF", 655.957,
            "KMF", 491.96775,
            "CVE", 110.265,
            "XPF", 119.331742,
            "BAM", 1.95583,
            "STN", 24.5);

    /**
     * Used only when the repository has no active default currency with a non-blank code.
     */
    private static final String FALLBACK_CURRENCY = "XAF";

    private final PaysRepository paysRepository;
    private final CurrencyRepository currencyRepository;

    public CurrencyConverterService(PaysRepository paysRepository, CurrencyRepository currencyRepository) {
        this.paysRepository = paysRepository;
        this.currencyRepository = currencyRepository;
    }

    /**
     * Code devise du pays (code ISO 3166 alpha-2). Parmi les devises rattachées au pays dans le
     * référentiel, la devise ISO du pays est préférée, puis la devise par défaut, puis la première
     * par ordre ; un pays absent du référentiel prend sa devise ISO, sinon la devise par défaut.
     */
    @Transactional(readOnly = true)
    public String getCurrencyFromCountry(String countryCode) {
        if (countryCode == null || countryCode.isBlank()) {
            return defaultCurrency();
        }
        String iso = countryCode.trim().toUpperCase(Locale.ROOT);
        String jdk = isoCurrency(iso);
        // A country missing from the repository yields an empty set, so the JDK currency is tried
        // below.
        Set<Currency> linked = paysRepository.findByCodeIso(iso).map(Pays::getCurrencies).orElse(Set.of());
        if (linked != null && !linked.isEmpty()) {
            // The JDK currency wins only if it is among the currencies linked to the country.
            if (jdk != null && linked.stream().anyMatch(c -> jdk.equalsIgnoreCase(c.getCode()))) {
                return jdk;
            }
            // The default currency comes first (its negated flag is false, which sorts first),
            // then the lowest ordre, with a null ordre last. Blank codes are skipped, and if none
            // are left the default currency is used.
            return linked.stream()
                    .filter(c -> c.getCode() != null && !c.getCode().isBlank())
                    .min(Comparator.comparing((Currency c) -> !Boolean.TRUE.equals(c.getDefaut()))
                            .thenComparing(c -> c.getOrdre() == null ? Integer.MAX_VALUE : c.getOrdre()))
                    .map(c -> c.getCode().trim().toUpperCase(Locale.ROOT))
                    .orElseGet(this::defaultCurrency);
        }
        // For a country that is unknown or has no links: its JDK currency if it has one, else the
        // configured default.
        return jdk != null ? jdk : defaultCurrency();
    }

    /**
     * Nombre d'unités de {@code to} pour une unité de {@code from}, calculé via l'euro. Refuse une
     * devise sans parité fixe connue.
     */
    public double getRate(String from, String to) {
        String f = normalize(from);
        String t = normalize(to);
        // This is checked before the peg lookup, so identical codes give 1 even without a known
        // peg.
        if (f.equals(t)) {
            return 1.0;
        }
        // Both pegs are per 1 EUR, so this converts through the euro: getRate("EUR","XAF") =
        // 655.957, getRate("XAF","EUR") = 1/655.957, getRate("KMF","XAF") = 655.957/491.96775 ≈
        // 1.3333.
        return peg(t) / peg(f);
    }

    private static double peg(String code) {
        Double rate = EUR_PEGS.get(code);
        if (rate == null) {
            throw new IllegalArgumentException("Taux de change indisponible pour la devise " + code);
        }
        return rate;
    }

    private static String normalize(String code) {
        if (code == null || code.isBlank()) {
            throw new IllegalArgumentException("Code devise requis");
        }
        return code.trim().toUpperCase(Locale.ROOT);
    }

    private String defaultCurrency() {
        return currencyRepository.findByDefautTrueAndActifTrue()
                .map(Currency::getCode)
                .filter(Objects::nonNull)
                .filter(c -> !c.isBlank())
                .map(c -> c.trim().toUpperCase(Locale.ROOT))
                .orElse(FALLBACK_CURRENCY);
    }

    private static String isoCurrency(String countryIso) {
        try {
            // Unknown or malformed country codes throw IllegalArgumentException. A country without
            // a currency gives null.
            java.util.Currency c = java.util.Currency.getInstance(Locale.of("", countryIso));
            return c == null ? null : c.getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
