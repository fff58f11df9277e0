/*
 * Shows and edits the single subscription pricing record held by AbonnementInfosService, with
 * amounts stored in EUR. The GET handler loads the record, gets an EUR-to-XAF rate from safeRate,
 * and adds XAF previews and a comma-joined country list to the model. The POST handler checks a
 * few inputs, copies the submitted values onto the loaded record, turns the country text back into
 * a list with parseCountryCodes, and saves the record. Every POST outcome, success or error,
 * redirects back to the GET page with a flash message.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.CurrencyConverterService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/admin/abonnement-pricing")
public class AdminAbonnementPricingController {

    private final AbonnementInfosService abonnementInfosService;
    private final CurrencyConverterService currencyConverterService;

    public AdminAbonnementPricingController(AbonnementInfosService abonnementInfosService,
                                            CurrencyConverterService currencyConverterService) {
        this.abonnementInfosService = abonnementInfosService;
        this.currencyConverterService = currencyConverterService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SUBSCRIPTIONS','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String form(Model model) {
        // A missing record is not caught in this handler, so the IllegalStateException leaves the
        // method and the page is not rendered.
        AbonnementInfos infos = abonnementInfosService.getAbonnementInfos()
                .orElseThrow(() -> new IllegalStateException("AbonnementInfos introuvable"));

        // Taux de conversion EUR → XAF (si service indisponible, on garde une valeur par défaut)
        double rateXaf = safeRate("XAF");

        model.addAttribute("infos", infos);
        model.addAttribute("rateXaf", rateXaf);
        // Aperçus en XAF
        model.addAttribute("previewBaseXaf", infos.getBaseCost() * rateXaf);
        // Each preview is the EUR amount times the rate, so a base cost of 10 at the fallback rate
        // 655.957 previews as 6559.57. When a user cost is null, a fixed fallback amount is used
        // for the preview only and is never written back to the record.
        model.addAttribute("previewUserBaseXaf", ( infos.getUserCostBase()==null? 7.6229 : infos.getUserCostBase().doubleValue() ) * rateXaf);
        model.addAttribute("previewUserMinXaf",  ( infos.getUserCostMin() ==null? 3.8114 : infos.getUserCostMin().doubleValue()  ) * rateXaf);
        model.addAttribute("previewFormationXaf", infos.getFormationCostPeerDays() * rateXaf);
        // Pour le formulaire (liste éditable sous forme CSV)
        model.addAttribute("availableCountries", infos.getAvailableCountryCodeForFormation()==null
                ? "" : String.join(",", infos.getAvailableCountryCodeForFormation()));
        // The country list reaches the view as one comma-joined string, or an empty string when
        // the list is null, so that save can split it back with parseCountryCodes.
        return "admin/abonnement-pricing/form";
    }

    /**
     * Spring rejects a request before this method runs if a parameter without a default is missing
     * or not a number. suiteCarePlusPeerMonthCost defaults to 0, and an absent country text is
     * stored as an empty list.
     */
    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_MANAGE_SUBSCRIPTIONS')")
    public String save(
            @RequestParam double baseCost,
            @RequestParam double treeMonthReduction,
            @RequestParam double sixMonthReduction,
            @RequestParam double nineMonthReduction,
            @RequestParam double oneYearReduction,
            @RequestParam double tryDaysDuration,
            @RequestParam double formationCostPeerDays,
            @RequestParam double formationMinDays,
            @RequestParam(required = false, defaultValue = "0") double suiteCarePlusPeerMonthCost,

            @RequestParam double userCostBase,
            @RequestParam double userCostMin,
            @RequestParam double userCostDecrementPercent,
            @RequestParam int    defaultNumberOfUsers,

            @RequestParam int freeModeMaxUser,
            @RequestParam int freeModeMaxFacture,
            @RequestParam double freeModeMaxFactureAmountPeerMonth,
            @RequestParam int freeModeMaxInventairePeerMonth,
            @RequestParam int freeModeMaxRapportPeerMonth,

            // Liste CSV des pays autorisés pour les tarifs Formation (optionnelle)
            @RequestParam(required = false, defaultValue = "") String availableCountryCodeForFormation,

            RedirectAttributes ra
    ) {
        // A missing record or a failure inside the service becomes an "error" flash message
        // instead of an error page.
        try {
            AbonnementInfos infos = abonnementInfosService.getAbonnementInfos()
                    .orElseThrow(() -> new IllegalStateException("AbonnementInfos introuvable"));

            // Sécurité : valeurs non négatives
            if (baseCost < 0 || userCostBase < 0 || userCostMin < 0 || formationCostPeerDays < 0) {
                // Only these four amounts are checked for sign. Because the checks run before any
                // setter, a rejected request leaves the record unchanged.
                ra.addFlashAttribute("error", "Les montants EUR ne peuvent pas être négatifs.");
                return "redirect:/admin/abonnement-pricing";
            }
            // Values from 0 up to, but not including, 100 are accepted, so 99.5 passes and 100 is
            // rejected.
            if (userCostDecrementPercent < 0 || userCostDecrementPercent >= 100) {
                ra.addFlashAttribute("error", "Le décrément utilisateurs doit être entre 0 et 99 %.");
                return "redirect:/admin/abonnement-pricing";
            }
            if (defaultNumberOfUsers < 1) {
                ra.addFlashAttribute("error", "Le nombre d'utilisateurs par défaut doit être ≥ 1.");
                return "redirect:/admin/abonnement-pricing";
            }

            // The record is changed in memory first and is persisted only by updateAbonnementInfos
            // below, so the success message is added only if that call returns normally.
            infos.setBaseCost(baseCost);
            infos.setTreeMonthReduction(treeMonthReduction);
            infos.setSixMonthReduction(sixMonthReduction);
            infos.setNineMonthReduction(nineMonthReduction);
            infos.setOneYearReduction(oneYearReduction);
            infos.setTryDaysDuration(tryDaysDuration);
            infos.setFormationCostPeerDays(formationCostPeerDays);
            infos.setFormationMinDays(formationMinDays);

            infos.setSuiteCarePlusPeerMonthCost(suiteCarePlusPeerMonthCost);

            infos.setUserCostBase(userCostBase);
            infos.setUserCostMin(userCostMin);
            infos.setUserCostDecrementPercent(userCostDecrementPercent);
            infos.setDefaultNumberOfUsers(defaultNumberOfUsers);

            infos.setFreeModeMaxUser(freeModeMaxUser);
            infos.setFreeModeMaxFacture(freeModeMaxFacture);
            infos.setFreeModeMaxFactureAmountPeerMonth(freeModeMaxFactureAmountPeerMonth);
            infos.setFreeModeMaxInventairePeerMonth(freeModeMaxInventairePeerMonth);
            infos.setFreeModeMaxRapportPeerMonth(freeModeMaxRapportPeerMonth);

            // CSV -> liste
            infos.setAvailableCountryCodeForFormation(parseCountryCodes(availableCountryCodeForFormation));

            abonnementInfosService.updateAbonnementInfos(infos);
            ra.addFlashAttribute("msg", "Tarification enregistrée (montants en EUR).");
        } catch (Exception e) {
            ra.addFlashAttribute("error", "Erreur : " + e.getMessage());
        }
        return "redirect:/admin/abonnement-pricing";
    }

    /**
     * Any exception from the converter returns 655.957, whatever the currency. Only "XAF" is
     * passed in, so this fallback matches the comment in form.
     */
    private double safeRate(String currency) {
        try {
            return currencyConverterService.getRate("EUR", currency);
        } catch (Exception e) {
            // Taux par défaut si le service de conversion échoue
            return 655.957; // EUR→XAF
        }
    }

    /**
     * Splits on runs of commas, semicolons and whitespace, drops empty pieces, upper-cases the
     * codes and removes duplicates while keeping the first occurrence. For example, " fr; cm, fr"
     * gives [FR, CM], and the empty piece from the leading space is filtered out. Null or blank
     * input returns List.of().
     */
    private static List<String> parseCountryCodes(String raw) {
        if (raw == null || raw.isBlank()) return List.of();
        return Arrays.stream(raw.split("[,;\\s]+"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(String::toUpperCase)
                .distinct()
                .collect(Collectors.toList());
    }
}
