/*
 * Prices a subscription upgrade, opens a payment for it, and once the payment succeeds, applies
 * the new limits and a new licence key to the subscription. initiateUpgrade checks the renew
 * permission, prices the request through getAmount and getReduction, and applies any recursive
 * promo codes linked to the subscription and then the code in the request. It stores a PENDING
 * PaymentHistory whose id is the payment transaction id. confirmPaymentAndActivate later checks
 * that transaction's deposit status and, on success, calls activateUpgradeAfterSucceeded.
 * adminForceConfirmPaymentAndActivate skips the deposit check, marks the record SUCCEEDED and
 * reports failures as exceptions instead of error responses.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.config.security.api.ApiSecurityContext;
import com.pelralio.suite.store.dto.RegisterPayloadRequest;
import com.pelralio.suite.store.dto.UpgradeSubscriptionRequest;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RegistrationPromocodeAbonnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;
import com.pelralio.suite.store.payment.models.enums.TransactionType;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.ApiAuthorizationService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.MultiStructureException;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;
import com.pelralio.suite.store.services.ShortLicenceService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.SubscriptionUpgradeService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.services.UserSubscriptionPricing;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SubscriptionUpgradeServiceImpl implements SubscriptionUpgradeService {

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private PaymentHistoryService paymentHistoryService;

    @Autowired
    private PaymentService paymentService;

    @Autowired
    private AbonnementInfosService abonnementInfosService;

    @Autowired
    private CurrencyConverterService currencyConverterService;

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private ApiAuthorizationService apiAuthorizationService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ShortLicenceService shortLicenceService;

    @Autowired
    RegistrationPromoCodeService registrationPromoCodeService;

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionUpgradeServiceImpl.class);

    RegistrationPromoCode validatedPromoCode = null;

    double discountAmount = 0.00;
    double restourneAmount = 0.00;


    /**
     * Follows a fixed order: permission check, subscription lookup, refusal of fewer structures,
     * refusal of a promo code already used on this subscription, region taken from the last
     * payment, pricing, recursive promo codes, the request's promo code, usage recording, then the
     * payment link. Lookup failures throw and roll back the transaction. A null link or a
     * validation refusal returns an error response without throwing, so writes already made, such
     * as the promo usage record, are not rolled back by rollbackFor.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> initiateUpgrade(UpgradeSubscriptionRequest request) {

        // Initialiser l'état promo propre à cette requête
        RegistrationPromoCode validatedPromoCode = null;
        double discountAmount = 0.00;
        double restourneAmount = 0.00;

        // Throws MultiStructureException with FORBIDDEN before any pricing work if the caller is
        // not authenticated or lacks the renew role on any live structure of this subscription.
        requireAbonnementRenewPermission(request);

        Abonnement abonnement = abonnementService.getAbonnementById(request.getAbonnementId())
                .orElseThrow(() -> new RuntimeException("Abonnement non trouvé"));

        RegisterPayloadRequest.Step2Data step2Data=request.getStep2Data();
        AbonnementInfos abonnementInfos = abonnementInfosService.getAbonnementInfos()
                .orElseThrow(() -> new RuntimeException("Impossible de trouver l'abonnement Info"));


        // 1. Récupérer le dernier paiement de l'abonnement
        PaymentHistory lastPayment =paymentHistoryService.getLastByApiObjetIdOrderByCreateAtDesc(abonnement.getApiObjetId())
                .stream()
                .findFirst()
                .orElse(null);

        System.out.println(abonnement.getMaxStructure());
        System.out.println(step2Data.getNumberOfStructures());
        // Only an equal or larger structure count may continue. For example, with a current
        // maximum of 3, a request for 2 returns a 500 error, while 3 or more goes on to pricing.
        if (abonnement.getMaxStructure()>step2Data.getNumberOfStructures()) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                        new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Imposible de reduire le nombre de structure")
                );
        }


        // 2. Déterminer la devise et la région
        String currencyCode = "XAF";
        // These defaults are kept only when the subscription has no earlier payment; otherwise the
        // last payment's region replaces them below.
        String countryCode = "CM";
        String callingCode = "237";

        // ✅ Vérifier si le code promo a déjà été utilisé pour cet abonnement
        String codePromoFromRequest = request.getStep2Data().getPromoCode();
        // Lists the codes already linked to this subscription, so one code can be used at most
        // once per subscription.
        List<String> codesPromos = registrationPromoCodeService.findAllPromoCodesWithAbonnements(abonnement.getId());
        if (codePromoFromRequest != null && !codePromoFromRequest.isEmpty()) {
            for (String code : codesPromos) {
                // The match uses String.equals, so it is exact and case-sensitive: a request for
                // "promo10" is not refused when "PROMO10" was used before.
                if (code.equals(codePromoFromRequest)) {
                    return ResponseEntity.status(HttpStatus.CONFLICT).body(
                            new com.pelralio.suite.store.models.response.ReponseError(
                                    HttpStatus.CONFLICT,
                                    "CODE_PROMO_DEJAS_UTILISER: VOUS AVEZ DEJAS UTILISER CE CODE PROMO"


                            )
                    );
                }
            }
        }


        // Reusing the last payment's currency, country and calling code keeps renewals in the
        // currency the customer already paid in. That currency is also the target of the EUR
        // conversion rate below.
        if (lastPayment != null) {
            // Utiliser les infos du dernier paiement
            currencyCode = lastPayment.getCurrency();
            countryCode = lastPayment.getCountryCode();
            callingCode = lastPayment.getCallingCode();
        }

        // 3. Récupérer le taux de conversion
        double eurToTargetRate = currencyConverterService.getRate("EUR",currencyCode);

        // 4. Calculer le montant total
        double amount=getAmount(abonnementInfos,step2Data,eurToTargetRate);



        // Declared outside the loop, so when a linked promo code id is not found, the value from
        // the previous iteration is reused for that link.
        RegistrationPromoCode registrationPromoCode = null;
        List<RegistrationPromocodeAbonnement> abonnementList = registrationPromoCodeService.findByAbonnement(abonnement.getId());
        for (RegistrationPromocodeAbonnement list : abonnementList) {

            String idPromoCode = list.getIdPromoCode();
            Optional<RegistrationPromoCode> registrationPromoCodeOptional = registrationPromoCodeService.findById(idPromoCode);
            if(registrationPromoCodeOptional.isPresent()){
                registrationPromoCode = registrationPromoCodeOptional.get();
            }
            assert registrationPromoCode != null;
            // Only codes flagged recursive are applied again automatically, and only in
            // DIRECT_PAYMENT mode after they pass validation for the requested duration. Each
            // valid code reduces the amount already reduced by the codes before it.
            if(registrationPromoCode.getRecursif()){
                    // ✅ Appliquer le code promo récursif si présent
                    assert registrationPromoCode != null;
                    String promoCodeInput=   registrationPromoCode.getCodePromo();
                    if (promoCodeInput != null && !promoCodeInput.trim().isEmpty() &&
                            request.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

                        RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validation =
                                registrationPromoCodeService.validatePromoCode(
                                        promoCodeInput,
                                        request.getStep2Data().getDurationMonths()
                                );

                        if (validation.isValid()) {
                            validatedPromoCode = validation.getPromoCode();
                            // The order matters: the discount is measured on the amount before the
                            // reduction, the reduced amount replaces amount, and the restourne is
                            // then computed on the reduced amount.
                            discountAmount = registrationPromoCodeService.calculateDiscountAmount(amount, validatedPromoCode);
                            amount = registrationPromoCodeService.applyDiscount(amount, validatedPromoCode);
                            restourneAmount = registrationPromoCodeService.calculateRestourne(amount, validatedPromoCode);

                            logger.info("Code promo '{}' appliqué pour le réabonnement :\n" +
                                            "- Montant original    : {} {}\n" +
                                            "- Réduction appliquée : -{} {}\n" +
                                            "- Montant final       : {} {}\n" +
                                            "- Restourne promoteur : {} {}\n",
                                    promoCodeInput,
                                    amount, currencyCode,
                                    discountAmount, currencyCode,
                                    amount, currencyCode,
                                    restourneAmount, currencyCode);

                        } else {
                            logger.warn("Code promo '{}' non applicable  : {} - Continuation sans réduction",
                                    promoCodeInput, validation.getMessage());
                        }
                    }
                }
        }

        // The request's code is applied after the recursive codes, on the amount they already
        // reduced. A valid code here overwrites discountAmount and restourneAmount, so the stored
        // values describe only the last code applied.
        if (codePromoFromRequest != null && !codePromoFromRequest.isEmpty()) {
            if (codePromoFromRequest != null && !codePromoFromRequest.trim().isEmpty() &&
                    request.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

                RegistrationPromoCodeServiceImpl.PromoCodeValidationResult validation =
                        registrationPromoCodeService.validatePromoCode(
                                codePromoFromRequest,
                                request.getStep2Data().getDurationMonths()
                        );

                if (validation.isValid()) {
                    validatedPromoCode = validation.getPromoCode();
                    discountAmount = registrationPromoCodeService.calculateDiscountAmount(amount, validatedPromoCode);
                    amount = registrationPromoCodeService.applyDiscount(amount, validatedPromoCode);
                    restourneAmount = registrationPromoCodeService.calculateRestourne(amount, validatedPromoCode);

                    logger.info("Code promo '{}' appliqué pour le réabonnement :\n" +
                                    "- Montant original    : {} {}\n" +
                                    "- Réduction appliquée : -{} {}\n" +
                                    "- Montant final       : {} {}\n" +
                                    "- Restourne promoteur : {} {}\n",
                            codePromoFromRequest,
                            amount, currencyCode,
                            discountAmount, currencyCode,
                            amount, currencyCode,
                            restourneAmount, currencyCode);

                } else {
                    logger.warn("Code promo '{}' non applicable au renouvellement : {} - Continuation sans réduction",
                            codePromoFromRequest, validation.getMessage());
                }
            }

            // Usage is recorded only inside the request-code branch. If the request's code is
            // invalid but a recursive code was valid, the recursive code is the one recorded here
            // with the final amount.
            if (validatedPromoCode != null) {
                registrationPromoCodeService.savePromoCodeUsageAndUpdateStats(
                        validatedPromoCode,
                        abonnement.getId(), // ID de l'abonnement
                        amount,
                        restourneAmount
                );
            }

        }


        // The users count goes through UserSubscriptionPricing.sanitize, the same normalisation
        // used for the stored numberOfUsers, so the description and the record agree.
        String description = String.format("Mise à niveau Abonnement - %s structures, %s utilisateurs pour %d mois",
                step2Data.getNumberOfStructures(),
                UserSubscriptionPricing.sanitize(step2Data.getNumberOfUsers()),
                step2Data.getDurationMonths());

        // The record starts as PENDING in DIRECT_PAYMENT mode. Its id is not set until a payment
        // link exists, and confirmPaymentAndActivate later sends that id to the deposit status
        // check.
        PaymentHistory paymentHistory = new PaymentHistory();
        paymentHistory.setApiObjetId(abonnement.getApiObjetId());
        paymentHistory.setAbonnementId(abonnement.getId());
        paymentHistory.setAmount(amount);
        paymentHistory.setDiscountAmount(discountAmount);
        paymentHistory.setRestourneAmount(restourneAmount);
        paymentHistory.setPromoCode(validatedPromoCode != null ?  validatedPromoCode.getCodePromo()  : null);
        paymentHistory.setCurrency(currencyCode);
        paymentHistory.setCallingCode(callingCode);
        paymentHistory.setCountryCode(countryCode);
        paymentHistory.setPaymentMethod(PaymentMethod.PAWA_PAY);
        paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
        paymentHistory.setSubscriptionMode(SubscriptionMode.DIRECT_PAYMENT);
        paymentHistory.setPaymentDate(OffsetDateTime.now());
        paymentHistory.setDurationMonths(step2Data.getDurationMonths());
        paymentHistory.setNumberOfStructures(step2Data.getNumberOfStructures());
        paymentHistory.setNumberOfUsers(UserSubscriptionPricing.sanitize(step2Data.getNumberOfUsers()));
        paymentHistory.setDescription(description);

        // Without a previous payment, fixed placeholder contact values are stored and appName
        // stays unset. The activation notifications later go to these contact fields.
        if (lastPayment != null) {
            paymentHistory.setCustomerEmail(lastPayment.getCustomerEmail());
            paymentHistory.setCustomerPhone(lastPayment.getCustomerPhone());
            paymentHistory.setAppName(lastPayment.getAppName());
        } else {
            paymentHistory.setCustomerEmail("upgrade@unknown.com");
            paymentHistory.setCustomerPhone("000000000");
        }


        paymentHistory.setEmailSent(false);
        paymentHistory.setWhatsappSent(false);
        paymentHistory.setCreateAt(OffsetDateTime.now());
        paymentHistory.setUpdateAt(OffsetDateTime.now());

        // 5. Générer le lien de paiement
        PaymentLinkResult paymentLinkResult = paymentService.getPaymentLink(
                PaymentLinkRequest.builder()
                        .title("Suiite Business +")
                        .subTitle(paymentHistory.getDurationMonths()+" Months")
                        .orderId(paymentHistory.getAbonnementId())
                        .amount(BigDecimal.valueOf(paymentHistory.getAmount()))
                        .netAmount(BigDecimal.valueOf(paymentHistory.getAmount()))
                        .currency(paymentHistory.getCurrency())
                        .fees(BigDecimal.ZERO)
                        .taxPercentage(BigDecimal.ZERO)
                        .type(TransactionType.CASH_IN)
                        .countryCode(countryCode)
                        .callingCode(callingCode)
                        .metadata(buildPaymentDiscountMetadata(paymentHistory))
                        .build()
        );

        // The history is saved only when the payment service returns a link. The provider
        // transaction id becomes the record's primary key, and the saved entity is returned to the
        // caller.
        if(paymentLinkResult!=null) {
            paymentHistory.setId(paymentLinkResult.getTransactionId());
            paymentHistory.setPaiementUrl(paymentLinkResult.getUrl());
            return ResponseEntity.ok(paymentHistoryService.createPaymentHistory(paymentHistory));
        }

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de la génération du lien de paiement")
        );
    }



    /**
     * Meant to be called, possibly more than once, after the customer pays. Every exception,
     * including the lookups' RuntimeExceptions, is caught and turned into a 500 response carrying
     * the exception message, so callers always get a response body and never a thrown error.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> confirmPaymentAndActivate(String paymentHistoryId) {
        try {
            // 1. Valider les données
            if (paymentHistoryId == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                        new ReponseError(HttpStatus.BAD_REQUEST, "Données manquantes")
                );
            }

            PaymentHistory paymentHistory = paymentHistoryService.getPaymentHistoryById(paymentHistoryId)
                    .orElseThrow(() -> new RuntimeException("Historique de paiement non trouvé"));
            Abonnement abonnement = abonnementService.getAbonnementById(paymentHistory.getAbonnementId())
                    .orElseThrow(() -> new RuntimeException("Abonnement non trouvé"));

            // Only records created as DIRECT_PAYMENT can upgrade a subscription; any other mode is
            // refused.
            if (paymentHistory.getSubscriptionMode() != SubscriptionMode.DIRECT_PAYMENT) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                        new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Impossible de changer l'abonnement vers une version gratuite")
                );
            }

            // 2. Vérifier le statut du dépôt
            PawaPayDepositStatusResponse pawaPayDepositStatusResponse = paymentService.checkDepositStatus(paymentHistory.getId());

            // The status is updated only when the provider finds the deposit. COMPLETED maps to
            // SUCCEEDED; PROCESSING, IN_RECONCILIATION and ACCEPTED stay PENDING; any other
            // deposit status becomes FAILED. When the deposit is not found, the stored status is
            // left unchanged.
            if (pawaPayDepositStatusResponse.getStatus() == PawaPayDepositStatusResponse.GlobalStatus.FOUND) {

                if(pawaPayDepositStatusResponse.getData().getStatus()== PawaPayDepositStatusResponse.DepositStatus.COMPLETED){
                    paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
                }else{
                    if(pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.PROCESSING || pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.IN_RECONCILIATION || pawaPayDepositStatusResponse.getData().getStatus() == PawaPayDepositStatusResponse.DepositStatus.ACCEPTED){
                        paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
                    }else{
                        paymentHistory.setPaymentStatus(PaymentStatus.FAILED);
                    }
                }

                paymentHistoryService.updatePaymentHistory(paymentHistory);


            }

            // A licence key is required because activation decodes the current key to find the
            // previous expiry date.
            if(abonnement.getLicenceKey()==null || abonnement.getLicenceKey().isEmpty()) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                        new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Impossible de mettre a jour un abonnement pas encore active")
                );
            }

            // Any status other than SUCCEEDED returns 200 with the record, so a client can show
            // PENDING or FAILED and ask again later.
            if (paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED) {
                return ResponseEntity.ok().body(paymentHistory);
            }

            return activateUpgradeAfterSucceeded(paymentHistory, abonnement);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage())
            );
        }
    }

    /**
     * Administrative path that trusts the payment without asking the provider and does not check
     * the subscription mode. IllegalStateExceptions are rethrown as they are, and other exceptions
     * are wrapped with their message. Because activation errors are turned into exceptions here,
     * the forced SUCCEEDED update can be rolled back with the transaction.
     */
    @Override
    @Transactional(rollbackFor = {Exception.class, RuntimeException.class})
    public ResponseEntity<?> adminForceConfirmPaymentAndActivate(String paymentHistoryId) {
        try {
            if (paymentHistoryId == null) {
                throw new IllegalStateException("Données manquantes");
            }
            PaymentHistory paymentHistory = paymentHistoryService.getPaymentHistoryById(paymentHistoryId)
                    .orElseThrow(() -> new IllegalStateException("Historique de paiement non trouvé"));
            // A record with no subscription id cannot be applied to anything, so it is refused
            // before the lookup.
            if (paymentHistory.getAbonnementId() == null || paymentHistory.getAbonnementId().isBlank()) {
                throw new IllegalStateException("Aucun abonnement lié à ce paiement. Impossible de forcer un renouvellement.");
            }
            Abonnement abonnement = abonnementService.getAbonnementById(paymentHistory.getAbonnementId())
                    .orElseThrow(() -> new IllegalStateException("Abonnement non trouvé"));
            if (abonnement.getLicenceKey() == null || abonnement.getLicenceKey().isEmpty()) {
                throw new IllegalStateException("Impossible de mettre à jour un abonnement pas encore activé.");
            }
            paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
            paymentHistoryService.updatePaymentHistory(paymentHistory);
            ResponseEntity<?> result = activateUpgradeAfterSucceeded(paymentHistory, abonnement);
            // activateUpgradeAfterSucceeded reports errors as responses, not exceptions. A non-2xx
            // result is turned into an exception carrying the ReponseError message, or a generic
            // message when the body has another type.
            if (!result.getStatusCode().is2xxSuccessful()) {
                Object body = result.getBody();
                String msg = body instanceof ReponseError err ? err.getMessage() : "Échec de l'activation forcée.";
                throw new IllegalStateException(msg);
            }
            return result;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Échec du forçage renouvellement : " + e.getMessage(), e);
        }
    }

    /**
     * Generates a licence key from the previous expiry, copies the paid limits onto the
     * subscription, saves both records, then notifies the structure's first user. Errors before
     * the notification step come back as a 500 response with the exception message. Notification
     * errors are only logged.
     */
    private ResponseEntity<?> activateUpgradeAfterSucceeded(PaymentHistory paymentHistory, Abonnement abonnement) {
        try {
            if(abonnement.getLicenceKey()==null || abonnement.getLicenceKey().isEmpty()) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Impossible de mettre a jour un abonnement pas encore active"));
            }

            // 3. Récupérer les structures de l'abonnement
            List<String> structureIds = abonnement.getStructureIds();
            if (structureIds == null || structureIds.isEmpty()) {
                throw new RuntimeException("Aucune structure associée à l'abonnement");
            }
            // Only the first structure id is used; its users supply the names for the
            // notification.
            Structure structure = structureService.getStructureById(structureIds.getFirst())
                    .orElseThrow(() -> new RuntimeException("Structure non trouvée"));

            // 4. Récupérer les utilisateurs de la structure
            Pageable pageable = PageRequest.of(0, 10);
            // Fetches only the first page of 10 users; the first user of that page is used as the
            // recipient name below.
            Page<UserAccount> usersPage = userAccountService.getUserAccountsByStructureId(structure.getId(), pageable);
            List<UserAccount> users = usersPage.getContent();

            // 8. Générer la nouvelle clé de licence

            ShortLicenceService.LicenceData lastLicenceData = shortLicenceService.decodeLicenceKey(abonnement.getLicenceKey());

            // The new term starts now, unless the subscription is currently DIRECT_PAYMENT and its
            // licence has not expired, in which case it starts at the old expiry. Example: with 2
            // months left and 6 months bought, the new expiry is 8 months from now; with an
            // expired licence it is 6 months from now.
            OffsetDateTime initialDate = OffsetDateTime.now();

            if (abonnement.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
                initialDate = lastLicenceData.expireAt.isBefore(OffsetDateTime.now()) ? OffsetDateTime.now() : lastLicenceData.expireAt;
            }

            // The same expiry is written to the licence key and to abonnement.expireAt, so the two
            // stay consistent.
            String licenceKey = shortLicenceService.generateLicenceKey(paymentHistory.getApiObjetId(), paymentHistory.getCreateAt(),
                    initialDate.plusMonths(paymentHistory.getDurationMonths()),paymentHistory.getSubscriptionMode());
            paymentHistory.setLicenceKey(licenceKey);
            paymentHistoryService.updatePaymentHistory(paymentHistory);


            // These fields are replaced, not added to: total becomes this payment's amount, and
            // the structure and user limits become the purchased counts. The usage caps and the
            // shop count are set to fixed values whatever was bought.
            abonnement.setTotal(paymentHistory.getAmount());
            abonnement.setSubscriptionMode(paymentHistory.getSubscriptionMode());
            abonnement.setLicenceKey(paymentHistory.getLicenceKey());
            abonnement.setExpireAt(initialDate.plusMonths(paymentHistory.getDurationMonths()));
            abonnement.setMaxStructure(paymentHistory.getNumberOfStructures());
            abonnement.setFreeModeMaxUser(UserSubscriptionPricing.sanitize(paymentHistory.getNumberOfUsers()));
            abonnement.setFreeModeMaxFacture(1000000000);
            abonnement.setFreeModeMaxFactureAmountPeerMonth(1000000000.0);
            abonnement.setFreeModeMaxInventairePeerMonth(1000000000);
            abonnement.setFreeModeMaxRapportPeerMonth(1000000000);
            abonnement.setNbrShop(1);
            abonnement.setCurrency(paymentHistory.getCurrency());
            abonnement =abonnementService.updateAbonnement(abonnement);

            // 9. Envoyer les notifications
            if (users.isEmpty()) {
                // The subscription and the licence key are already saved at this point, so this
                // error response does not undo the upgrade in the confirm path.
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                        new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Aucun utilisateur trouvé pour la structure: " + structure.getId())
                );
            }
            UserAccount adminUser = users.getFirst();

            try {

                // The message is skipped when whatsappSent is already true, so repeating an
                // activation does not send it again.
                if (!Boolean.TRUE.equals(paymentHistory.getWhatsappSent())) {
                    notificationService.sendCompleteNotification(
                            paymentHistory.getCustomerEmail(),
                            paymentHistory.getCustomerPhone(),
                            adminUser.getFirstName(),
                            adminUser.getLastName(),
                            paymentHistory.getLicenceKey(),
                            structure.getName(),
                            paymentHistory.getTransactionReference(),
                            paymentHistory.getAmount(),
                            paymentHistory.getCurrency(),
                            OffsetDateTime.now().plusMonths(paymentHistory.getDurationMonths()),
                            abonnement.getCreateAt(),
                            abonnement.getSubscriptionMode()
                    );
                }
                // These flags are set only when the send did not throw. After a failure they stay
                // false, so a later activation tries to send again.
                paymentHistory.setEmailSent(true);
                paymentHistory.setWhatsappSent(true);
                paymentHistory.setPaymentDate(OffsetDateTime.now());
                paymentHistoryService.updatePaymentHistory(paymentHistory);

            } catch (Exception e) {
                // Failures are logged and swallowed, so the activation still returns 200 with the
                // updated record.
                logger.error("Erreur lors de l'envoi des notifications", e);
            }

            return ResponseEntity.ok(paymentHistory);
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                    new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage())
            );
        }
    }

    /**
     * Adds three parts: base cost × duration reduction × structures × months, the user cost for
     * every structure, and formation cost per day × days. EUR prices are converted with the rate.
     * Example: base 10, rate 655 → 6550; 12 months with a 20% one-year reduction → ×0.8; 2
     * structures → 6550 × 0.8 × 2 × 12 = 125760, plus the user and formation costs.
     */
    private double getAmount(AbonnementInfos abonnementInfos,
                            RegisterPayloadRequest.Step2Data step2Data,
                             double eurToTargetRate){

        // Prix de base
        double baseCost = abonnementInfos.getBaseCost() * eurToTargetRate;
        double formationCostPeerDays = 0.00;
        // The daily formation price is charged only when includeFormation is true. It still adds
        // nothing when formationDays is missing, since the day count then defaults to 0.
        if (step2Data.getIncludeFormation() != null && step2Data.getIncludeFormation()) {
            formationCostPeerDays = abonnementInfos.getFormationCostPeerDays() * eurToTargetRate;
        }


        // The users count is normalised with a default taken from AbonnementInfos, or 3 when that
        // is missing.
        int numberOfUsers = UserSubscriptionPricing.sanitize(
                step2Data.getNumberOfUsers(),
                (abonnementInfos.getDefaultNumberOfUsers() != null ? abonnementInfos.getDefaultNumberOfUsers() : 3));
        // Missing structure or duration counts default to 1, so the price never becomes zero just
        // because a field is absent.
        int numberOfStructures = step2Data.getNumberOfStructures() != null
                ? step2Data.getNumberOfStructures()
                : 1;
        int durationMonths = step2Data.getDurationMonths() != null
                ? step2Data.getDurationMonths()
                : 1;
        int formationDays = step2Data.getFormationDays() != null
                ? step2Data.getFormationDays()
                : 0;

        // Each pricing parameter falls back to a built-in value when AbonnementInfos lacks it.
        // Base and minimum per-user costs are converted with the rate, but the decrement
        // percentage is not. The result is multiplied by the number of structures.
        double usersCost = UserSubscriptionPricing.totalCost(
                numberOfUsers,
                durationMonths,
                (abonnementInfos.getUserCostBase() != null ? abonnementInfos.getUserCostBase().doubleValue() : 7.6229) * eurToTargetRate,
                (abonnementInfos.getUserCostMin() != null ? abonnementInfos.getUserCostMin().doubleValue() : 3.8114) * eurToTargetRate,
                (abonnementInfos.getUserCostDecrementPercent() != null ? abonnementInfos.getUserCostDecrementPercent().doubleValue() : 10.0)) * numberOfStructures;

        // Calcul du total
        return (baseCost * getReduction(abonnementInfos, durationMonths) * numberOfStructures * durationMonths)
                + usersCost
                + (formationCostPeerDays * formationDays);
    }

    /**
     * Picks the highest threshold the duration reaches and turns the percentage into a multiplier.
     * Example: 8 months uses the six-month reduction, so 15 gives 0.85; 2 months reaches no
     * threshold and gives 1.0, the full price.
     */
    private double getReduction(AbonnementInfos abonnementInfos, int durationInMonths) {
        double reduction = 0.0;
        if (durationInMonths >= 12)
            reduction = abonnementInfos.getOneYearReduction();
        else if (durationInMonths >= 9)
            reduction = abonnementInfos.getNineMonthReduction();
        else if (durationInMonths >= 6)
            reduction = abonnementInfos.getSixMonthReduction();
        else if (durationInMonths >= 3)
            reduction = abonnementInfos.getTreeMonthReduction();

        return 1.0 - (reduction / 100.0);
    }

    /** Métadonnées de paiement : sous-total avant remise, remise, code promo. */
    private static Map<String, String> buildPaymentDiscountMetadata(PaymentHistory paymentHistory) {
        // Missing values count as 0, and the subtotal adds the discount back to the final amount:
        // amount 9000 with discount 1000 gives "10000.0". A missing promo code is sent as an empty
        // string.
        Map<String, String> metadata = new HashMap<>();
        double discount = paymentHistory.getDiscountAmount() != null ? paymentHistory.getDiscountAmount() : 0.0;
        double amount = paymentHistory.getAmount() != null ? paymentHistory.getAmount() : 0.0;
        metadata.put("discountAmount", String.valueOf(discount));
        metadata.put("subtotalBeforeDiscount", String.valueOf(amount + discount));
        metadata.put("promoCode", paymentHistory.getPromoCode() != null ? paymentHistory.getPromoCode() : "");
        return metadata;
    }

    /**
     * Every failure throws MultiStructureException with FORBIDDEN: no authentication, a blank user
     * id, a blank subscription id, an unknown subscription, or no live structure. The id is
     * trimmed before the lookup. A live structure is one that is not deleted and has a non-blank
     * id.
     */
    private void requireAbonnementRenewPermission(UpgradeSubscriptionRequest request) {
        if (!ApiSecurityContext.isAuthenticated()) {
            throw new MultiStructureException(HttpStatus.FORBIDDEN,
                    "Authentification requise pour renouveler l'abonnement");
        }
        String userId = ApiSecurityContext.currentUserId()
                .filter(id -> !id.isBlank())
                .orElseThrow(() -> new MultiStructureException(HttpStatus.FORBIDDEN,
                        "Authentification requise pour renouveler l'abonnement"));
        if (request == null || request.getAbonnementId() == null || request.getAbonnementId().isBlank()) {
            throw new MultiStructureException(HttpStatus.FORBIDDEN, "Abonnement requis");
        }
        var abonnement = abonnementService.getAbonnementById(request.getAbonnementId().trim())
                .orElseThrow(() -> new MultiStructureException(HttpStatus.FORBIDDEN, "Abonnement introuvable"));
        List<Structure> alive = new ArrayList<>();
        List<Structure> structures = structureService.getStructuresByAbonnementId(abonnement.getId());
        if (structures != null) {
            for (Structure structure : structures) {
                if (structure != null && structure.getDeleteAt() == null
                        && structure.getId() != null && !structure.getId().isBlank()) {
                    alive.add(structure);
                }
            }
        }
        if (alive.isEmpty()) {
            throw new MultiStructureException(HttpStatus.FORBIDDEN, "Aucune structure pour cet abonnement");
        }
        // La permission accordée sur l'une des structures actives de l'abonnement suffit.
        String roleName = RoleKey.ABONNEMENT_RENOUVELER.getName();
        // A FORBIDDEN on one structure does not end the loop; the next structure is tried, and the
        // first one that grants the role is used. Any other status is rethrown at once. If no
        // structure grants the role, the last FORBIDDEN seen is thrown, so its message reaches the
        // caller.
        MultiStructureException denied = null;
        Structure grantedOn = null;
        for (Structure structure : alive) {
            try {
                apiAuthorizationService.requirePermission(userId, structure.getId(), roleName);
                grantedOn = structure;
                break;
            } catch (MultiStructureException ex) {
                if (ex.getStatus() == HttpStatus.FORBIDDEN) {
                    denied = ex;
                } else {
                    throw ex;
                }
            }
        }
        if (grantedOn == null) {
            if (denied != null) {
                throw denied;
            }
            throw new MultiStructureException(HttpStatus.FORBIDDEN,
                    "Permission refusée pour cette structure: " + roleName);
        }
        // A second check runs on the structure that granted the role, this time passing the
        // RoleKey itself instead of its name.
        apiAuthorizationService.requirePermissionOnStructureOrSameAbonnementIfAuthenticated(
                grantedOn.getId(), RoleKey.ABONNEMENT_RENOUVELER);
    }
}
