package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Contrôleur REST pour la gestion des informations d'abonnement.
 * Fournit un endpoint pour récupérer les détails des coûts, remises et
 * autres paramètres liés aux abonnements.
 */
@RestController
@RequestMapping("/api/abonnement-infos")
@CrossOrigin(origins = "*")
public class AbonnementInfosController {

    /** Coût utilisateur par défaut (EUR). */
    private static final double DEFAULT_USER_COST_BASE_EUR = 7.6229;
    /**
     * Fallback EUR values, used only when the stored user cost is null. They are multiplied by the
     * rate like the stored values.
     */
    private static final double DEFAULT_USER_COST_MIN_EUR = 3.8114;

    private final AbonnementInfosService abonnementInfosService;
    private final CurrencyConverterService currencyConverterService;
    /**
     * Optional bean. When it is absent or disabled, the database path below is always used.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    /**
     * Injection des dépendances via le constructeur.
     * 
     * @param abonnementInfosService Service de gestion des informations
     *                               d'abonnement.
     * @param currencyConverterService Service de conversion de devises pour
     *                               adapter les montants selon le pays.
     */
    @Autowired
    public AbonnementInfosController(AbonnementInfosService abonnementInfosService,
            CurrencyConverterService currencyConverterService) {
        this.abonnementInfosService = abonnementInfosService;
        this.currencyConverterService = currencyConverterService;
    }

    /**
     * Récupère les informations d'abonnement, via l'API distante si elle est
     * active et répond avec succès, sinon depuis la base de données.
     * Convertit les montants (baseCost, formationCostPeerDays,
     * suiteCarePlusPeerMonthCost, freeModeMaxFactureAmountPeerMonth, et les champs
     * userCostBase / userCostMin) dans la devise du pays. Le pourcentage de
     * dégression et le nombre d'utilisateurs par défaut ne sont pas convertis.
     * 
     * @param countryCode Code pays (ex: "CM", "FR") pour déterminer la devise.
     * @return ResponseEntity contenant l'objet AbonnementInfos avec montants
     *         convertis ou une erreur 404/500
     */
    @GetMapping
    public ResponseEntity<?> getAbonnementInfos(@RequestParam("countryCode") String countryCode) {
        // When enabled, the remote answer is tried first and returned unchanged on any 2xx,
        // without local conversion. Any other status falls through to the database.
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            ResponseEntity<?> remote = remoteApiProxyService.forwardGet("/api/abonnement-infos", Object.class,
                    Map.of("countryCode", countryCode == null ? "" : countryCode));
            if (remote.getStatusCode().is2xxSuccessful()) {
                return remote;
            }
        }
        try {
            Optional<AbonnementInfos> abonnementInfos = abonnementInfosService.getAbonnementInfos();
            if (abonnementInfos.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, "Informations d'abonnement non trouvées"));
            }
            AbonnementInfos source = abonnementInfos.get();
            // The conversion mutates its argument, so it works on a copy. The instance returned by
            // the service is never changed here.
            AbonnementInfos response = copyForResponse(source);
            applyFullCurrencyConversion(response, countryCode);
            return ResponseEntity.ok().body(response);

        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
                            "Erreur lors de la récupération des informations d'abonnement: " + e.getMessage()));
        }
    }

    /**
     * Field-by-field copy. A field added to AbonnementInfos but not listed here will be missing
     * from the response.
     */
    private static AbonnementInfos copyForResponse(AbonnementInfos source) {
        AbonnementInfos copy = new AbonnementInfos();
        copy.setId(source.getId());
        copy.setBaseCost(source.getBaseCost());
        copy.setTreeMonthReduction(source.getTreeMonthReduction());
        copy.setSixMonthReduction(source.getSixMonthReduction());
        copy.setNineMonthReduction(source.getNineMonthReduction());
        copy.setOneYearReduction(source.getOneYearReduction());
        copy.setTryDaysDuration(source.getTryDaysDuration());
        copy.setFormationCostPeerDays(source.getFormationCostPeerDays());
        copy.setFormationMinDays(source.getFormationMinDays());
        copy.setSuiteCarePlusPeerMonthCost(source.getSuiteCarePlusPeerMonthCost());
        copy.setUserCostBase(source.getUserCostBase());
        copy.setUserCostMin(source.getUserCostMin());
        copy.setUserCostDecrementPercent(source.getUserCostDecrementPercent());
        copy.setDefaultNumberOfUsers(source.getDefaultNumberOfUsers());
        copy.setAvailableCountryCodeForFormation(source.getAvailableCountryCodeForFormation());
        copy.setFreeModeMaxUser(source.getFreeModeMaxUser());
        copy.setFreeModeMaxFacture(source.getFreeModeMaxFacture());
        copy.setFreeModeMaxFactureAmountPeerMonth(source.getFreeModeMaxFactureAmountPeerMonth());
        copy.setFreeModeMaxInventairePeerMonth(source.getFreeModeMaxInventairePeerMonth());
        copy.setFreeModeMaxRapportPeerMonth(source.getFreeModeMaxRapportPeerMonth());
        // This value is overwritten by applyFullCurrencyConversion with the currency of the
        // requested country.
        copy.setCurrencyCode(source.getCurrencyCode());
        return copy;
    }

    private void applyFullCurrencyConversion(AbonnementInfos infos, String countryCode) {
        String currencyCode = currencyConverterService.getCurrencyFromCountry(countryCode);
        // Stored amounts are taken to be in EUR. With rate 2, a baseCost of 10 becomes 20.
        double rate = currencyConverterService.getRate("EUR", currencyCode);

        infos.setBaseCost(infos.getBaseCost() * rate);
        infos.setFormationCostPeerDays(infos.getFormationCostPeerDays() * rate);
        infos.setSuiteCarePlusPeerMonthCost(infos.getSuiteCarePlusPeerMonthCost() * rate);
        infos.setFreeModeMaxFactureAmountPeerMonth(infos.getFreeModeMaxFactureAmountPeerMonth() * rate);

        // Coût utilisateur : base/min en EUR (valeurs par défaut si absentes) × rate
        double userBaseEur = infos.getUserCostBase() != null ? infos.getUserCostBase().doubleValue() : DEFAULT_USER_COST_BASE_EUR;
        double userMinEur = infos.getUserCostMin() != null ? infos.getUserCostMin().doubleValue() : DEFAULT_USER_COST_MIN_EUR;
        infos.setUserCostBase(userBaseEur * rate);
        infos.setUserCostMin(userMinEur * rate);

        // userCostDecrementPercent et defaultNumberOfUsers ne sont pas convertis ; valeurs par défaut si absents
        if (infos.getUserCostDecrementPercent() == null) {
            infos.setUserCostDecrementPercent(10.0);
        }
        // Values below 1 are treated like null. For example, 0 or -2 both become 3.
        if (infos.getDefaultNumberOfUsers() == null || infos.getDefaultNumberOfUsers() < 1) {
            infos.setDefaultNumberOfUsers(3);
        }

        infos.setCurrencyCode(currencyCode);
    }
}
