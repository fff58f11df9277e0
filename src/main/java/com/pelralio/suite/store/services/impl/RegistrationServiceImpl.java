/*
 * Runs self-service sign-up from a multi-step payload to a working account. completeRegistration
 * validates and prices the request, then stores one PaymentHistory that carries the serialized
 * payload. A paid request gets a payment link. A free or trial request is marked succeeded and
 * gets a licence key and notifications at once. confirmPaymentAndActivate polls the deposit status
 * and issues the licence. validateLicenceAndCreateAccount later turns that licence into an
 * abonnement, structure, super-admin role, user and role link. The PaymentHistory is the shared
 * state: its licenceKey, abonnementId and sent flags tell each later step what is already done.
 * When remoteApiProxyService is present and enabled, completeRegistration,
 * confirmPaymentAndActivate, validateLicenceAndCreateAccount and both resend methods forward the
 * call instead of running locally.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.RegisterPayloadRequest;
import com.pelralio.suite.store.dto.ResendLicenceEmailRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AbonnementInfos;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.RegistrationPromoCode;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.AppKey;
import com.pelralio.suite.store.models.enums.PaymentMethod;
import com.pelralio.suite.store.models.enums.PaymentStatus;
import com.pelralio.suite.store.models.enums.RoleKey;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.payment.PaymentService;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse.DepositStatus;
import com.pelralio.suite.store.payment.models.PawaPayDepositStatusResponse.GlobalStatus;
import com.pelralio.suite.store.payment.models.PaymentLinkRequest;
import com.pelralio.suite.store.payment.models.PaymentLinkResult;
import com.pelralio.suite.store.payment.models.enums.TransactionType;
import com.pelralio.suite.store.repositories.RegistrationPromoCodeRepository;
import com.pelralio.suite.store.services.AbonnementInfosService;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.AppKeyRoleMapping;
import com.pelralio.suite.store.services.BusinessTypeAppPresetService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.CurrencyConverterService;
import com.pelralio.suite.store.services.LocalPartnerService;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.PartnerCommissionService;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RegistrationPromoCodeService;
import com.pelralio.suite.store.services.RegistrationService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.ShortLicenceService;
import com.pelralio.suite.store.services.ShortLicenceService.LicenceData;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.services.UserSubscriptionPricing;
import com.pelralio.suite.store.services.impl.RegistrationPromoCodeServiceImpl.PromoCodeValidationResult;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton shared by all requests. Its only mutable members are the injected services and
 * the two helpers built below, so per-registration state such as the promo code lives in local
 * variables and on the PaymentHistory row.
 */
@Service
@Slf4j
public class RegistrationServiceImpl implements RegistrationService {

	private static final Logger logger = LoggerFactory.getLogger(RegistrationServiceImpl.class);

	@Autowired
	private UserAccountService userAccountService;

	@Autowired
	private StructureService structureService;

	@Autowired
	private AbonnementService abonnementService;

	@Autowired
	private AccessRoleService accessRoleService;

	@Autowired
	private AbonnementInfosService abonnementInfosService;

	@Autowired
	private RoleIdStructureIdService roleIdStructureIdService;

	@Autowired
	private NotificationService notificationService;

	@Autowired
	private ShortLicenceService shortLicenceService;

	@Autowired
	private CurrencyConverterService currencyConverterService;

	@Autowired
	private PaymentHistoryService paymentHistoryService;

	@Autowired
	private PaymentService paymentService;

	@Autowired
	private RegistrationPromoCodeService registrationPromoCodeService;

	@Autowired
	private RegistrationPromoCodeRepository registrationPromoCodeRepository;

	@Autowired
	private LocalPartnerService localPartnerService;

	@Autowired
	private PartnerCommissionService partnerCommissionService;

	@Autowired
	private BusinessTypeAppPresetService businessTypeAppPresetService;

	/**
	 * The lazy proxy resolves the real service on its first call, so that bean need not exist yet
	 * when this one is built. It is only called from the provisioning path.
	 */
	@Autowired
	@Lazy
	private CompletedInitialDatasService completedInitialDatasService;

	/**
	 * Optional bean that stays null when no implementation is registered. Every forwarding check
	 * tests for null before calling isEnabled().
	 */
	@Autowired(required = false)
	private RemoteApiProxyService remoteApiProxyService;

	/**
	 * Hashes the password of newly created users. Its matches() call compares a plain password
	 * against a stored BCrypt hash, never two hashes.
	 */
	private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
	/**
	 * Default-configured mapper used for both writing the payload JSON into PaymentHistory and
	 * reading it back. Both sides use the same settings, so the round trip keeps the same field
	 * names.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Read-only licence check that answers 402 for any kind of failure. A bad signature, an expiry
	 * in the past, or any exception (such as a null expiry date) all return PAYMENT_REQUIRED. Only
	 * the expiry case carries the EXPIRED_LICENCE code. A valid licence returns the decoded
	 * LicenceData itself with 200.
	 */
	@Transactional(rollbackFor = { Exception.class, RuntimeException.class })
	@Override
	public ResponseEntity<?> validateLicence(String licenceKey) {

		try {

			// Decoding does not reach the database. It only parses and checks the key, so the
			// transaction around this method has nothing to write.
			LicenceData licenceData = shortLicenceService.decodeLicenceKey(licenceKey);

			if (!licenceData.isValid()) {

				return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
						.body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, "Clé de licence invalide ou signature incorrecte"));

			}
			// Vérifier l'expiration
			boolean isExpired = licenceData.getExpireAt().isBefore(OffsetDateTime.now());
			
			// isBefore is strict, so a licence whose expiry equals the current instant still
			// counts as valid.
			if (isExpired) {

				return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED).body(new ReponseError(HttpStatus.PAYMENT_REQUIRED,
						"La licence a expiré le " + licenceData.getExpireAt().toString(), "EXPIRED_LICENCE", null));

			} else {

				return ResponseEntity.ok(licenceData);

			}

		} catch (Exception e) {

			// The full licence key is written to the log together with the stack trace, and the
			// exception message is echoed back to the caller.
			logger.error("Erreur lors de la validation de la licence: {}", licenceKey, e);

			return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
					.body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, "Erreur lors de la validation: " + e.getMessage()));
		}
	}

	@Override
	public ResponseEntity<?> completeRegistration(RegisterPayloadRequest payload) {
		// When forwarding is on, the whole local flow is skipped and the remote response is
		// returned as-is.
		if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
			return remoteApiProxyService.forwardPost("/api/register/complete", payload, PaymentHistory.class);
		}
		try {

			// État du code promo propre à cette inscription
			RegistrationPromoCode validatedPromoCode = null;
			// Both amounts stay at 0 unless a valid promo code is applied in DIRECT_PAYMENT mode.
			// They are stored on the record either way.
			double discountAmount = 0.0;
			double restourneAmount = 0.0;

			// Validation du payload
			String validationError = validatePayload(payload);

			// validatePayload returns the first failing rule's message. It is wrapped with a
			// VALIDATION_ERROR prefix so clients can tell it from other 400s.
			if (validationError != null) {

				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "VALIDATION_ERROR: " + validationError));

			}

			// Vérifier si le téléphone existe déjà : seul un compte dont la structure
			// existe encore bloque la réinscription.
			String phone = payload.getStep3Data().getUserInfo().getPhone();
			// Only a phone whose account points to a non-deleted structure blocks registration. A
			// user with a blank structureId, or whose structure has deleteAt set, may register
			// again under the same number.
			if (phoneHasLiveStructure(phone)) {

				return ResponseEntity.status(HttpStatus.CONFLICT)
						.body(new ReponseError(HttpStatus.CONFLICT,
								"PHONE_ALREADY_EXISTS: Un compte actif existe déjà avec ce numéro de téléphone. Veuillez vous connecter."));
			}

			// Forcer la durée et le nombre de structures pour les modes FREE et TRIAL
			if(payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.FREE) {

				// These overrides also change the payload that is serialized below, so later steps
				// read 1200 months (100 years) and 1 structure back from the stored JSON.
				// Validation has already run, so the request still had to send a positive number
				// of structures.
				payload.getStep2Data().setDurationMonths(1200);
				payload.getStep2Data().setNumberOfStructures(1);
				payload.getStep2Data().setFormationDays(0);
			}else if(payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.TRIAL) {

				// Trial keeps whatever formation days were sent. Only the duration and the
				// structure count are forced.
				payload.getStep2Data().setDurationMonths(1);
				payload.getStep2Data().setNumberOfStructures(1);
			}

			// This UUID becomes the apiObjetId shared by the payment record, and later by the
			// abonnement, structure, role, user and role link. It is also the payment order id and
			// an input to the licence key.
			String apiObjectId = UUID.randomUUID().toString();
			AbonnementInfos abonnementInfos;
			// A missing pricing configuration throws. The outer catch turns that into a 500
			// REGISTRATION_FAILED before anything is stored.
			abonnementInfos = abonnementInfosService.getAbonnementInfos()
					.orElseThrow(() -> new RuntimeException("error.abonnement.info.not.found"));

			// The currency code comes from the request country. The rate converts EUR-based
			// configuration prices into that currency, and only DIRECT_PAYMENT is priced; other
			// modes cost 0.
			String currencyCode = currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode());
			double rate = currencyConverterService.getRate("EUR", currencyCode);
			double amount = payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT ? getAmount(abonnementInfos, payload, rate) : 0;

			// Vérifier et appliquer le code promo si présent
			String promoCodeInput = payload.getStep2Data().getPromoCode();
			// A blank code, or any code sent with FREE or TRIAL, is ignored.
			if (promoCodeInput != null && !promoCodeInput.trim().isEmpty() && payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {
				// Validity can depend on the requested duration, so the month count is passed
				// along with the code.
				PromoCodeValidationResult validation = registrationPromoCodeService.validatePromoCode(promoCodeInput, payload.getStep2Data().getDurationMonths());
				if (validation.isValid()) {
					validatedPromoCode = validation.getPromoCode();
					// The order matters here. The discount is measured on the undiscounted amount,
					// applyDiscount then replaces amount, and the restourne is computed from the
					// discounted amount. Reordering these lines would change both stored figures.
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
							restourneAmount, currencyCode
					);
				} else {
					// An invalid code does not stop registration. The user pays the full price,
					// and no promo code, discount or restourne is stored.
					logger.warn("Le code promo {} est invalide", promoCodeInput);
				}
			}

			// Créer l'entrée PaymentHistory avec statut PENDING
			PaymentHistory paymentHistory = new PaymentHistory();
			// apiObjetId is the stable business key. The record's own id is assigned further down,
			// from the payment link or a fresh UUID.
			paymentHistory.setApiObjetId(apiObjectId);
			// A null abonnementId is how the later steps recognise a payment that has not been
			// provisioned into an account yet.
			paymentHistory.setAbonnementId(null);
			paymentHistory.setAmount(amount);
			paymentHistory.setCurrency(currencyCode);
			paymentHistory.setCallingCode(payload.getMetadata().getCallingCode());
			paymentHistory.setCountryCode(payload.getMetadata().getCountryCode());
			paymentHistory.setPaymentMethod(PaymentMethod.PAWA_PAY);
			// Every record starts as PENDING. Non-paid modes are flipped to SUCCEEDED just before
			// saving.
			paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
			paymentHistory.setSubscriptionMode(payload.getStep2Data().getSubscriptionMode());
			paymentHistory.setDurationMonths(payload.getStep2Data().getDurationMonths());
			paymentHistory.setNumberOfStructures(payload.getStep2Data().getNumberOfStructures());
			// The same sanitized user count is used in the description below, so both stored
			// values agree.
			paymentHistory.setNumberOfUsers(UserSubscriptionPricing.sanitize(payload.getStep2Data().getNumberOfUsers()));
			paymentHistory.setDescription(String.format("Abonnement %s - %s structures, %s utilisateurs pour %d mois - %s",
				payload.getStep2Data().getSubscriptionMode(),
				payload.getStep2Data().getNumberOfStructures(),
				UserSubscriptionPricing.sanitize(payload.getStep2Data().getNumberOfUsers()),
				payload.getStep2Data().getDurationMonths(),
				payload.getStep3Data().getCompanyInfo().getCompanyName()));
			paymentHistory.setCustomerEmail(payload.getStep3Data().getUserInfo().getEmail());
			paymentHistory.setCustomerPhone(phone);
			paymentHistory.setAppName(payload.getMetadata().getPackageName());
			// Both flags start false. sendLicenceNotification returns early once whatsappSent is
			// true, which keeps repeated activations from sending duplicate messages.
			paymentHistory.setEmailSent(false);
			paymentHistory.setWhatsappSent(false);
			paymentHistory.setDiscountAmount(discountAmount);
			paymentHistory.setRestourneAmount(restourneAmount);
			// Only the code text is stored. Provisioning looks the promo entity up again by this
			// text, ignoring case.
			paymentHistory.setPromoCode(validatedPromoCode != null ? validatedPromoCode.getCodePromo() : null);

			// Sauvegarder le payload complet pour pouvoir activer le compte plus tard
			try {

				// The serialized request, including the user block with phone and password, is
				// what later activation and provisioning steps read back to build the account.
				paymentHistory.setRegistrationPayload(objectMapper.writeValueAsString(payload));

			} catch (Exception e) {

				logger.error("Erreur lors de la sérialisation du payload", e);

				// Serialization fails before anything is persisted, so no payment record is left
				// behind.
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "SERIALIZATION_ERROR: Erreur lors du traitement des données. Veuillez réessayer."));
			}


			// Only paid mode talks to the payment provider. The gross and net amounts are equal,
			// fees and tax are zero, and the discount details travel in the metadata map.
			if(payload.getStep2Data().getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

				PaymentLinkResult paymentLinkResult = paymentService.getPaymentLink(PaymentLinkRequest.builder()
						.title("Suite Business +")
						.subTitle(paymentHistory.getDurationMonths() + " Months")
						.orderId(apiObjectId)
						.amount(BigDecimal.valueOf(paymentHistory.getAmount()))
						.netAmount(BigDecimal.valueOf(paymentHistory.getAmount()))
						.currency(paymentHistory.getCurrency())
						.fees(BigDecimal.ZERO)
						.taxPercentage(BigDecimal.ZERO)
						.type(TransactionType.CASH_IN)
						.countryCode(payload.getMetadata().getCountryCode())
						.callingCode(payload.getMetadata().getCallingCode())
						.metadata(buildPaymentDiscountMetadata(paymentHistory))
						.build());

				// The record's primary key becomes the provider transaction id. This is why
				// confirmPaymentAndActivate can pass paymentHistory.getId() straight to
				// checkDepositStatus.
				paymentHistory.setId(paymentLinkResult.getTransactionId());
				paymentHistory.setPaiementUrl(paymentLinkResult.getUrl());

			}else {

				// Free and trial records get a random id and are final at once, since there is
				// nothing to confirm.
				paymentHistory.setId(UUID.randomUUID().toString());
				paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
			}

			// createAt is not set in this method. The code reads it from the returned record for
			// the licence dates, so the saved instance must be used from here on.
			paymentHistory = paymentHistoryService.createPaymentHistory(paymentHistory);
			
			// Modes FREE / TRIAL : licence générée et envoyée immédiatement
			
			if (paymentHistory.getSubscriptionMode() == SubscriptionMode.FREE || paymentHistory.getSubscriptionMode() == SubscriptionMode.TRIAL) {

				// The licence validity runs from createAt for durationMonths, falling back to 1
				// when the value is null. For example, FREE gives createAt plus 1200 months and
				// TRIAL gives createAt plus 1 month.
				String licenceKey = shortLicenceService.generateLicenceKey(paymentHistory.getApiObjetId(), paymentHistory.getCreateAt(),
						paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths() != null ?  paymentHistory.getDurationMonths() : 1),
						paymentHistory.getSubscriptionMode()
						);
				
				paymentHistory.setLicenceKey(licenceKey);
				// paymentDate marks when the licence was issued. The record is saved before
				// notifying, so the licence key survives even if sending fails.
				paymentHistory.setPaymentDate(OffsetDateTime.now());
				paymentHistoryService.updatePaymentHistory(paymentHistory);

				// Notification errors are caught inside sendLicenceNotification, so a sending
				// failure still returns 200 here.
				sendLicenceNotification(paymentHistory, payload);
			}


			// For paid mode the client needs paiementUrl from this body to pay. For FREE and TRIAL
			// the body already carries the licence key.
			return ResponseEntity.ok(paymentHistory);

		} catch (Exception e) {

			// Any unexpected failure, including a payment-link or database error, ends as a
			// generic 500.
			logger.error("Erreur lors de l'inscription", e);

			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
							"REGISTRATION_FAILED: Une erreur est survenue lors de l'inscription. Veuillez réessayer. Si le problème persiste, contactez le support."));
		}
	}

	/**
	 * Idempotent activation step that can be polled. For paid mode it refreshes the status from
	 * the provider. While not SUCCEEDED it returns the record with 200. Once succeeded, it either
	 * completes an already provisioned payment or issues the licence for an unprovisioned one. It
	 * never creates the account; that happens in validateLicenceAndCreateAccount.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class, RuntimeException.class })
	public ResponseEntity<?> confirmPaymentAndActivate( String paymentHistoryId) {
		if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
			// A null id is forwarded as an empty query value, so the remote side applies its own
			// missing-id rule.
			String path = "/api/register/confirm-payment?paymentHistoryId=" + (paymentHistoryId != null ? paymentHistoryId : "");
			return remoteApiProxyService.forwardPost(path, null, PaymentHistory.class);
		}
		try {
			// Vérifier l'identifiant de paiement
			if (paymentHistoryId == null || paymentHistoryId.trim().isEmpty()) {
				// A blank id is rejected before any lookup. An unknown id throws instead and
				// becomes a 500 ACTIVATION_FAILED.
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "MISSING_PAYMENT_ID: L'identifiant de paiement est requis."));
			}

			// Récupérer le PaymentHistory
			PaymentHistory paymentHistory = paymentHistoryService.getPaymentHistoryById(paymentHistoryId)
					.orElseThrow(() -> new RuntimeException("error.payment.history.not.found : " + paymentHistoryId));

			// Only DIRECT_PAYMENT asks the provider. FREE and TRIAL were stored as SUCCEEDED at
			// registration and go straight to the checks below.
			if(paymentHistory.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

				 // Vérifier le statut du dépôt via PawaPay
				PawaPayDepositStatusResponse pawaPayDepositStatusResponse = paymentService.checkDepositStatus(paymentHistory.getId());

				// When the provider reports anything other than FOUND, the stored status is left
				// unchanged. A pending payment then stays pending for this call.
				if(pawaPayDepositStatusResponse.getStatus() == GlobalStatus.FOUND) {

					// COMPLETED maps to SUCCEEDED. PROCESSING, IN_RECONCILIATION and ACCEPTED map
					// to PENDING. Every other deposit status, for example a rejected one, maps to
					// FAILED.
					if(pawaPayDepositStatusResponse.getData().getStatus() == DepositStatus.COMPLETED) {

						paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);

					}else if(pawaPayDepositStatusResponse.getData().getStatus() == DepositStatus.PROCESSING 
							|| pawaPayDepositStatusResponse.getData().getStatus() == DepositStatus.IN_RECONCILIATION
							|| pawaPayDepositStatusResponse.getData().getStatus() == DepositStatus.ACCEPTED) {
						paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
					}else {
						// A FAILED status is persisted like any other. A later poll can still move
						// it back to SUCCEEDED if the provider then reports COMPLETED.
						paymentHistory.setPaymentStatus(PaymentStatus.FAILED);
					}
					// The status is saved on every FOUND response, even when it did not change.
					paymentHistoryService.updatePaymentHistory(paymentHistory);
				}

			}

			// Si le paiement n'est pas réussi, retourner l'état actuel
			if (paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED) {

				// Callers must read paymentStatus in the body, because PENDING and FAILED also
				// come back as HTTP 200.
				return ResponseEntity.ok().body(paymentHistory);
			}

			// Vérifier si l'abonnement existe déjà
			if (paymentHistory.getAbonnementId() != null && !paymentHistory.getAbonnementId().isEmpty()) {
				// L'abonnement existe déjà, récupérer les informations
				Abonnement existingAbonnement = abonnementService.getAbonnementById(paymentHistory.getAbonnementId())
						.orElseThrow(() -> new RuntimeException("error.subscription.not.found"));

				// Générer et ajouter la clé de licence si ce n'est pas déjà fait
				if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isEmpty()) {
					// Générer la clé de licence
					String licenceKey = shortLicenceService.generateLicenceKey(paymentHistory.getApiObjetId(), paymentHistory.getCreateAt(),
							paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths()), paymentHistory.getSubscriptionMode());
					// This branch runs for a payment that already has an abonnement. The key is
					// written to both the payment and the abonnement only when the payment had
					// none, so an existing key is never replaced here.
					paymentHistory.setLicenceKey(licenceKey);
					existingAbonnement.setLicenceKey(licenceKey);

					// Mettre à jour l'abonnement avec la clé de licence
					abonnementService.updateAbonnement(existingAbonnement);

					// Mettre à jour le PaymentHistory
					paymentHistoryService.updatePaymentHistory(paymentHistory);
				}

				// Envoyer les notifications (email + WhatsApp)
				sendNotifications(paymentHistory, existingAbonnement);

				// The existing-abonnement case returns before the payload is read, so it does not
				// depend on the stored JSON.
				return ResponseEntity.ok(paymentHistory);
			}

			// Récupérer le payload depuis le PaymentHistory
			if (paymentHistory.getRegistrationPayload() == null || paymentHistory.getRegistrationPayload().isEmpty()) {
				// Without the stored payload there are no names or company details for the
				// notification, so activation stops with a 500.
				logger.error("RegistrationPayload manquant pour PaymentHistory ID: {}", paymentHistoryId);
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "MISSING_REGISTRATION_DATA: Les données d'inscription sont manquantes. Veuillez contacter le support."));
			}

			RegisterPayloadRequest payload;
			try {
				// This reads back the JSON written by completeRegistration, including the
				// FREE/TRIAL overrides applied before it was saved.
				payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
			} catch (Exception e) {
				logger.error("Erreur lors de la désérialisation du payload pour PaymentHistory ID: {}", paymentHistoryId, e);
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "INVALID_REGISTRATION_DATA: Les données d'inscription sont invalides. Veuillez contacter le support."));
			}

			// Générer et ajouter la clé de licence
			String licenceKey = shortLicenceService.generateLicenceKey(paymentHistory.getApiObjetId(), paymentHistory.getCreateAt(),
					paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths()),paymentHistory.getSubscriptionMode());
			// This runs on every call that reaches it, so the stored licence key and paymentDate
			// are rewritten each time an unprovisioned succeeded payment is confirmed.
			paymentHistory.setLicenceKey(licenceKey);
			paymentHistory.setPaymentDate(OffsetDateTime.now());
			// After saving, sendLicenceNotification sends the email and WhatsApp messages. It
			// skips them when whatsappSent is already true, so polling does not resend.
			paymentHistoryService.updatePaymentHistory(paymentHistory);


			// Envoyer les notifications (email + WhatsApp)
			sendLicenceNotification(paymentHistory, payload);

			return ResponseEntity.ok(paymentHistory);

		} catch (Exception e) {

			// Covers the not-found RuntimeException thrown by the lookups as well as provider or
			// persistence errors.
			logger.error("Erreur lors de l'activation du compte pour PaymentHistory ID: {}", paymentHistoryId, e);

			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
							"ACTIVATION_FAILED: Une erreur est survenue lors de l'activation de votre compte. Veuillez contacter le support."));
		}
	}

	/**
	 * Administrative path that marks a payment SUCCEEDED without asking the provider, then creates
	 * the account if none exists. It always runs locally. Every failure is raised as an
	 * IllegalStateException rather than returned as an error body, which lets the transactional
	 * proxy roll back on it.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class, RuntimeException.class })
	public ResponseEntity<?> adminForceSucceededAndProvision(String paymentHistoryId) {
		try {
			// Both the missing-id and unknown-id cases throw IllegalStateException. The catch
			// below rethrows those unchanged.
			if (paymentHistoryId == null || paymentHistoryId.isBlank()) {
				throw new IllegalStateException("Identifiant de paiement manquant.");
			}
			PaymentHistory paymentHistory = paymentHistoryService.getPaymentHistoryById(paymentHistoryId)
					.orElseThrow(() -> new IllegalStateException("Paiement introuvable: " + paymentHistoryId));

			// The status is forced regardless of what the provider last reported.
			paymentHistory.setPaymentStatus(PaymentStatus.SUCCEEDED);
			// An existing key is kept. A new one uses a 1-month fallback when durationMonths is
			// null, for example createAt plus 1 month.
			if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isBlank()) {
				int months = paymentHistory.getDurationMonths() != null ? paymentHistory.getDurationMonths().intValue() : 1;
				String licenceKey = shortLicenceService.generateLicenceKey(
						paymentHistory.getApiObjetId(),
						paymentHistory.getCreateAt(),
						paymentHistory.getCreateAt().plusMonths(months),
						paymentHistory.getSubscriptionMode());
				paymentHistory.setLicenceKey(licenceKey);
			}
			// A payment date that is already set is kept, so an earlier confirmation time is not
			// lost.
			if (paymentHistory.getPaymentDate() == null) {
				paymentHistory.setPaymentDate(OffsetDateTime.now());
			}
			// The forced state is saved before the provisioning checks. A throw later in this
			// method still rolls the transaction back.
			paymentHistoryService.updatePaymentHistory(paymentHistory);

			// Déjà provisionné via abonnement
			if (paymentHistory.getAbonnementId() != null && !paymentHistory.getAbonnementId().isBlank()) {
				// Already provisioned when the linked abonnement has at least one structure
				// without deleteAt. In that case it returns the payment only, not login data.
				List<Structure> existing = structureService.getStructuresByAbonnementId(paymentHistory.getAbonnementId());
				boolean hasStructure = existing != null && existing.stream().anyMatch(s -> s.getDeleteAt() == null);
				if (hasStructure) {
					return ResponseEntity.ok(paymentHistory);
				}
			}

			// Déjà une structure active avec ce même apiObjetId (sans abonnementId sur le paiement)
			List<Structure> byApi = structureService.getStructuresByApiObjetId(paymentHistory.getApiObjetId());
			// A second check by apiObjetId covers structures created for this payment while the
			// payment itself lacks an abonnementId.
			if (byApi != null && byApi.stream().anyMatch(s -> s.getDeleteAt() == null)) {
				return ResponseEntity.ok(paymentHistory);
			}

			// Provisioning needs the stored registration, because the phone and password used for
			// the account come from it.
			if (paymentHistory.getRegistrationPayload() == null || paymentHistory.getRegistrationPayload().isBlank()) {
				throw new IllegalStateException("Impossible de créer la structure : données d'inscription absentes sur ce paiement.");
			}
			// A parse failure here is not an IllegalStateException. It is wrapped by the generic
			// catch below with its message.
			RegisterPayloadRequest payload = objectMapper.readValue(
					paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);

			// Phone and password are the only fields checked here. Other missing parts surface
			// inside provisioning as its own error responses.
			if (payload.getStep3Data() == null || payload.getStep3Data().getUserInfo() == null
					|| payload.getStep3Data().getUserInfo().getPhone() == null
					|| payload.getStep3Data().getUserInfo().getPassword() == null) {
				throw new IllegalStateException("Données d'inscription incomplètes (téléphone / mot de passe manquants).");
			}

			String phone = payload.getStep3Data().getUserInfo().getPhone();
			String password = payload.getStep3Data().getUserInfo().getPassword();

			// This calls the local variant directly, so the remote proxy is bypassed. Being a
			// private call, it runs inside this method's transaction.
			ResponseEntity<?> provisioned = validateLicenceAndCreateAccountLocal(
					paymentHistory.getLicenceKey(), phone, password);
			// Non-2xx responses become exceptions, taking the ReponseError message when the body
			// is one. For example, a 409 PHONE_ALREADY_EXISTS body turns into an
			// IllegalStateException with that message.
			if (!provisioned.getStatusCode().is2xxSuccessful()) {
				Object body = provisioned.getBody();
				String msg = body instanceof ReponseError err ? err.getMessage() : "Échec de la création du compte / structure.";
				throw new IllegalStateException(msg);
			}
			return provisioned;
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			// Any other exception is logged and then wrapped, keeping the original as its cause.
			logger.error("Admin force provision échoué pour paymentHistoryId={}", paymentHistoryId, e);
			throw new IllegalStateException("Échec du forçage / création : " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the combined email and WhatsApp licence notice for a payment that has not been
	 * provisioned yet. Names and company come from the registration payload. Once sending
	 * succeeds, both flags are set and saved, so later calls return without sending again. Any
	 * failure is only logged, which leaves the flags false so a later activation can retry.
	 */
	public void sendLicenceNotification(PaymentHistory paymentHistory, RegisterPayloadRequest payload){

		try {

			// The Boolean flag may be null on older records. Null is treated as not sent.
			if(paymentHistory.getWhatsappSent() != null && paymentHistory.getWhatsappSent()) return;

			// The payload must hold user and company info. That holds for anything that passed
			// validatePayload; otherwise the exception lands in the catch below.
			String firstName = payload.getStep3Data().getUserInfo().getFirstName();
			String lastName = payload.getStep3Data().getUserInfo().getLastName();
			String companyName = payload.getStep3Data().getCompanyInfo().getCompanyName();
			// This expiry has no fallback for a null duration. A null durationMonths throws and is
			// caught below, so nothing is sent.
			OffsetDateTime expireAt = paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths());

			notificationService.sendCompleteNotification(
					paymentHistory.getCustomerEmail(),
					paymentHistory.getCustomerPhone(),
					firstName,
					lastName,
					paymentHistory.getLicenceKey(),
					companyName,
					paymentHistory.getTransactionReference(),
					paymentHistory.getAmount(),
					paymentHistory.getCurrency(),
					expireAt,
					paymentHistory.getCreateAt(),
					paymentHistory.getSubscriptionMode());

			// The flags are set only after sendCompleteNotification returns. An exception from it
			// skips the update.
			paymentHistory.setEmailSent(true);
			paymentHistory.setWhatsappSent(true);
			paymentHistoryService.updatePaymentHistory(paymentHistory);

		} catch (Exception e) {
			// Errors are not rethrown, so the calling registration or activation still succeeds.
			logger.error("Erreur envoi notifications licence PaymentHistory ID: {}", paymentHistory.getId(), e);
		}
	}

	/**
	 * Sends the same notice for a payment that is already provisioned, reading names from the
	 * saved account rather than the payload. It uses the abonnement's first structure and the
	 * first user of the first page (size 10) of that structure's users. Missing structures or
	 * users end the method with a warning and nothing is sent.
	 */
	private void sendNotifications(PaymentHistory paymentHistory, Abonnement abonnement) {
		try {
			// Vérifier si les notifications n'ont pas déjà été envoyées
			if (paymentHistory.getWhatsappSent() != null && paymentHistory.getWhatsappSent()) {
				return;
			}

			// Récupérer les informations de l'utilisateur et de la structure
			List<String> structureIds = abonnement.getStructureIds();
			// With no structure linked there is no name to address, so the flags stay false and a
			// later call may try again.
			if (structureIds == null || structureIds.isEmpty()) {
				logger.warn("Aucune structure associée à l'abonnement ID: {}", abonnement.getId());
				return;
			}

			// getFirst() requires a Java version with sequenced collections. The first structure
			// id stands for the whole abonnement.
			Structure structure = structureService.getStructureById(structureIds.getFirst())
					.orElseThrow(() -> new RuntimeException("error.structure.not.found"));

			// Récupérer l'utilisateur administrateur
			org.springframework.data.domain.Pageable pageable = org.springframework.data.domain.PageRequest.of(0, 10);
			// Only the first page is fetched. Which user counts as first depends on the order the
			// service returns.
			Page<UserAccount> usersPage = userAccountService.getUserAccountsByStructureId(structure.getId(), pageable);
			List<UserAccount> users = usersPage.getContent();
			if (users.isEmpty()) {
				logger.warn("Aucun utilisateur trouvé pour la structure ID: {}", structure.getId());
				return;
			}
			// The first user listed is used as the recipient's name. The email and phone still
			// come from the payment record.
			UserAccount adminUser = users.getFirst();

			// Envoyer les notifications (email + WhatsApp)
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
					abonnement.getExpireAt(),
					abonnement.getCreateAt(),
					abonnement.getSubscriptionMode());

			// Marquer les notifications comme envoyées
			paymentHistory.setEmailSent(true);
			// Both flags are set together, matching sendLicenceNotification, because one call
			// sends both channels.
			paymentHistory.setWhatsappSent(true);
			paymentHistoryService.updatePaymentHistory(paymentHistory);

		} catch (Exception e) {
			// Failures are logged with the payment id and swallowed, as in
			// sendLicenceNotification.
			logger.error("Erreur envoi notifications PaymentHistory ID: {}", paymentHistory.getId(), e);
		}
	}

	/**
	 * Builds a PaymentHistory tied to an existing abonnement without saving it. It prices the
	 * request the same way completeRegistration does, using the abonnement's subscription mode.
	 * Unlike completeRegistration, it sets createAt, updateAt and paymentDate itself and uses the
	 * abonnement id as the payment order id. Non-paid modes keep the PENDING status.
	 */
	private PaymentHistory createPaymentHistoryRecord(AbonnementInfos abonnementInfos, Abonnement abonnement, RegisterPayloadRequest payload) {

		String description = String.format("Abonnement %s - %s structures, %s utilisateurs pour %d mois - %s",
				payload.getStep2Data().getSubscriptionMode(),
				payload.getStep2Data().getNumberOfStructures(),
				UserSubscriptionPricing.sanitize(payload.getStep2Data().getNumberOfUsers()),
				payload.getStep2Data().getDurationMonths(),
				payload.getStep3Data().getCompanyInfo().getCompanyName());

		// The currency and rate are looked up the same way as in completeRegistration, so the
		// amounts match for the same payload.
		String currencyCode = currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode());
		double rate = currencyConverterService.getRate("EUR", currencyCode);
		double amount = abonnement.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT ? getAmount(abonnementInfos, payload, rate) : 0;

		PaymentHistory paymentHistory = new PaymentHistory();
		paymentHistory.setApiObjetId(abonnement.getApiObjetId());
		paymentHistory.setAbonnementId(abonnement.getId());
		paymentHistory.setAmount(amount);
		// The currency is resolved a second time from the same country code, giving the same value
		// as currencyCode above.
		paymentHistory.setCurrency(currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode()));
		paymentHistory.setCallingCode(payload.getMetadata().getCallingCode());
		paymentHistory.setCountryCode(payload.getMetadata().getCountryCode());
		paymentHistory.setPaymentMethod(PaymentMethod.PAWA_PAY);
		paymentHistory.setPaymentStatus(PaymentStatus.PENDING);
		paymentHistory.setSubscriptionMode(abonnement.getSubscriptionMode());
		// paymentDate is set at build time here, while completeRegistration sets it only once a
		// licence is issued.
		paymentHistory.setPaymentDate(OffsetDateTime.now());
		paymentHistory.setDurationMonths(payload.getStep2Data().getDurationMonths());
		paymentHistory.setNumberOfStructures(payload.getStep2Data().getNumberOfStructures());
		paymentHistory.setNumberOfUsers(UserSubscriptionPricing.sanitize(payload.getStep2Data().getNumberOfUsers()));
		paymentHistory.setDescription(description);
		paymentHistory.setCustomerEmail(payload.getStep3Data().getUserInfo().getEmail());
		paymentHistory.setCustomerPhone(payload.getStep3Data().getUserInfo().getPhone());
		paymentHistory.setAppName(payload.getMetadata().getPackageName());
		paymentHistory.setEmailSent(false);
		paymentHistory.setWhatsappSent(false);
		// createAt is set explicitly because this record is not saved in this method, and the
		// later licence dates read it.
		paymentHistory.setCreateAt(OffsetDateTime.now());
		paymentHistory.setUpdateAt(OffsetDateTime.now());


		// Only paid mode creates a payment link. No discount is set on this record, so the
		// metadata reports a discount of 0.
		if (abonnement.getSubscriptionMode() == SubscriptionMode.DIRECT_PAYMENT) {

			PaymentLinkResult paymentLinkResult = paymentService.getPaymentLink(PaymentLinkRequest.builder()
					.title("Suiite Business +")
					.subTitle(paymentHistory.getDurationMonths() + " Months")
					.orderId(paymentHistory.getAbonnementId())
					.amount(BigDecimal.valueOf(paymentHistory.getAmount()))
					.netAmount(BigDecimal.valueOf(paymentHistory.getAmount()))
					.currency(paymentHistory.getCurrency())
					.fees(BigDecimal.ZERO)
					.taxPercentage(BigDecimal.ZERO)
					.type(TransactionType.CASH_IN)
					.countryCode(payload.getMetadata().getCountryCode())
					.callingCode(payload.getMetadata().getCallingCode())
					.metadata(buildPaymentDiscountMetadata(paymentHistory))
					.build());

			paymentHistory.setId(paymentLinkResult.getTransactionId());
			paymentHistory.setPaiementUrl(paymentLinkResult.getUrl());

		}else {

			// The non-paid branch only assigns an id. The status stays PENDING, unlike in
			// completeRegistration.
			paymentHistory.setId(UUID.randomUUID().toString());
		}

		// The caller receives an unsaved entity and is responsible for persisting it.
		return paymentHistory;
	}

	/**
	 * Price in local currency. It adds the base cost times the duration reduction times structures
	 * times months, the per-user cost times structures, and the formation cost per day times days.
	 * Example with rate 2, base 10, 12 months and a 20% one-year reduction over 2 structures: 20 ×
	 * 0.8 × 2 × 12 = 384. If formation is included at 5 per day for 3 days, that adds 10 × 3 = 30.
	 * The user cost, also times 2, comes on top.
	 */
	private static double getAmount(AbonnementInfos abonnementInfos, RegisterPayloadRequest payload, double rate) {
		double baseCost = abonnementInfos.getBaseCost() * rate;
		// Boolean.TRUE.equals treats null as false. Without formation the per-day cost is 0, so
		// any formationDays value adds nothing.
		double formationCostPeerDays = Boolean.TRUE.equals(payload.getStep2Data().getIncludeFormation())
				? abonnementInfos.getFormationCostPeerDays() * rate : 0;

		// The user count falls back to the configured default, or to 3 when the configuration has
		// none.
		int numberOfUsers = UserSubscriptionPricing.sanitize(payload.getStep2Data().getNumberOfUsers(),
				abonnementInfos.getDefaultNumberOfUsers() != null ? abonnementInfos.getDefaultNumberOfUsers() : 3);
		// A null structure count or duration is priced as 1 instead of failing.
		int numberOfStructures = payload.getStep2Data().getNumberOfStructures() != null
				? payload.getStep2Data().getNumberOfStructures() : 1;
		int durationMonths = payload.getStep2Data().getDurationMonths() != null
				? payload.getStep2Data().getDurationMonths() : 1;

		// The unit prices are configured in EUR and multiplied by the rate. Fixed fallback values
		// apply when the configuration leaves them null. The decrement stays a percentage and is
		// not converted.
		double userUnitCostBase = (abonnementInfos.getUserCostBase() != null
				? abonnementInfos.getUserCostBase().doubleValue() : 7.6229) * rate;
		double userUnitCostMin = (abonnementInfos.getUserCostMin() != null
				? abonnementInfos.getUserCostMin().doubleValue() : 3.8114) * rate;
		double userDecrement = abonnementInfos.getUserCostDecrementPercent() != null
				? abonnementInfos.getUserCostDecrementPercent().doubleValue() : 10.0;

		// UserSubscriptionPricing.totalCost prices the users of a single structure over the
		// duration. The result is then multiplied by the structure count.
		double usersCost = UserSubscriptionPricing.totalCost(numberOfUsers, durationMonths,
				userUnitCostBase, userUnitCostMin, userDecrement) * numberOfStructures;

		// The reduction multiplies only the base cost. The user and formation parts are not
		// reduced by duration.
		return (baseCost * getReduction(abonnementInfos, durationMonths) * numberOfStructures * durationMonths)
				+ usersCost + (formationCostPeerDays * (payload.getStep2Data().getFormationDays() != null
						? payload.getStep2Data().getFormationDays() : 0));
	}

	/**
	 * Turns the configured reduction percentage for the longest tier reached into a multiplier.
	 * Tiers start at 12, 9, 6 and 3 months; below 3 months the multiplier is 1.0. For example, 8
	 * months uses the six-month reduction, and a value of 15 gives 1 − 15/100 = 0.85.
	 */
	private static double getReduction(AbonnementInfos abonnementInfos, int durationInMonths) {
		double reduction = 0;
		// The checks run longest tier first, so 14 months matches the one-year tier and not a
		// shorter one.
		if (durationInMonths >= 12) {
			reduction = abonnementInfos.getOneYearReduction();
		} else if (durationInMonths >= 9) {
			reduction = abonnementInfos.getNineMonthReduction();
		} else if (durationInMonths >= 6) {
			reduction = abonnementInfos.getSixMonthReduction();
		} else if (durationInMonths >= 3) {
			reduction = abonnementInfos.getTreeMonthReduction();
		}
		// The division is floating-point because reduction is a double, so 15 gives 0.15 and not
		// 0.
		return 1 - reduction / 100;
	}

	/**
	 * Returns a French message for the first rule that fails, or null when all pass. It logs each
	 * failure. The order is: steps 1–3 present, user fields, optional email format, company name,
	 * address, structure count, optional partner, user count (except FREE), then metadata and
	 * country code. Partner lookup is the only check that touches the database, and it never fails
	 * validation.
	 */
	public String validatePayload(RegisterPayloadRequest payload) {

		// A null payload gets the generic incomplete-data message.
		if (payload == null) {

			logger.error("Payload null");

			return "Les informations fournies sont incomplètes.";
		}

		// The business type is required here because the structure's businessId is read from it
		// later without a null check.
		if (payload.getStep1Data() == null || payload.getStep1Data().getBusinessType() == null) {

			logger.error("Step1Data manquant ou invalide - Type d'activité requis");

			return "Le type d'activité est requis.";
		}

		if (payload.getStep2Data() == null || payload.getStep2Data().getSubscriptionMode() == null) {

			logger.error("Step2Data manquant ou invalide - Mode d'abonnement requis");

			return "Le mode d'abonnement est requis.";
		}

		// The three sub-blocks of step 3 are checked one by one before any of their fields are
		// read, so the field checks below cannot hit a null block.
		if (payload.getStep3Data() == null) {

			logger.error("Step3Data manquant");

			return "Les informations de facturation sont requises.";
		}

		if (payload.getStep3Data().getUserInfo() == null) {

			logger.error("UserInfo manquant");

			return "Les informations utilisateur sont requises.";
		}

		if (payload.getStep3Data().getCompanyInfo() == null) {

			logger.error("CompanyInfo manquant");

			return "Les informations de la société sont requises.";
		}

		if (payload.getStep3Data().getAddressInfo() == null) {

			logger.error("AddressInfo manquant");

			return "L'adresse est requise.";
		}

		// Validation des champs User
		var user = payload.getStep3Data().getUserInfo();

		// Required text fields are trimmed before the emptiness test, so a value of only spaces
		// counts as missing.
		if (user.getFirstName() == null || user.getFirstName().trim().isEmpty()) {

			logger.error("Prénom manquant");

			return "Le prénom est obligatoire.";
		}

		if (user.getLastName() == null || user.getLastName().trim().isEmpty()) {

			logger.error("Nom manquant");

			return "Le nom est obligatoire.";
		}

		if (user.getPhone() == null || user.getPhone().trim().isEmpty()) {

			logger.error("Téléphone manquant");

			return "Le numéro de téléphone est obligatoire.";
		}

		// Vérifier le format du téléphone avec indicatif international
		if (!user.getPhone().matches("^\\+?[0-9]{8,15}$")) {

			// Reached when the phone does not match the pattern: an optional leading +, then 8 to
			// 15 digits and nothing else. So "+12345678" passes, while spaces, dashes or 16 digits
			// fail.
			logger.error("Format téléphone invalide: {}", user.getPhone());

			return "Le format du numéro de téléphone est invalide.";
		}

		// The blank check trims, but the length rule below counts the raw string, spaces included.
		if (user.getPassword() == null || user.getPassword().trim().isEmpty()) {

			logger.error("Mot de passe manquant");

			return "Le mot de passe est obligatoire.";
		}

		// The minimum is 8 characters of the untrimmed password. Nine characters that start with
		// spaces still pass.
		if (user.getPassword().length() < 8) {

			logger.error("Mot de passe trop court (minimum 8 caractères)");

			return "Le mot de passe doit contenir au moins 8 caractères.";
		}

		// Validation email (optionnelle mais format valide si fournie)
		if (user.getEmail() != null && !user.getEmail().trim().isEmpty()) {

			// Vérifier le format de l'email
			String emailRegex = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
			// Checked only when an email is given. The pattern needs a local part, an @, a domain
			// and a final part of at least two letters.
			if (!user.getEmail().matches(emailRegex)) {

				logger.error("Format email invalide: {}", user.getEmail());

				return "Le format de l'adresse email est invalide.";
			}
		}

		// Validation des champs Company
		var company = payload.getStep3Data().getCompanyInfo();

		// The company name is required because it is used in the payment description and as the
		// structure name.
		if (company.getCompanyName() == null || company.getCompanyName().trim().isEmpty()) {

			logger.error("Nom de société manquant");

			return "Le nom de l'entreprise est obligatoire.";
		}

		// Validation des champs Address
		var address = payload.getStep3Data().getAddressInfo();

		// Street, city and country are required. The postal code is copied to the structure but
		// not checked.
		if (address.getStreet() == null || address.getStreet().trim().isEmpty()) {

			logger.error("Rue manquante");

			return "L'adresse (rue) est obligatoire.";
		}

		if (address.getCity() == null || address.getCity().trim().isEmpty()) {

			logger.error("Ville manquante");

			return "La ville est obligatoire.";
		}

		if (address.getCountry() == null || address.getCountry().trim().isEmpty()) {

			logger.error("Pays manquant");

			return "Le pays est obligatoire.";
		}

		// Validation nombre de structures
		if (payload.getStep2Data().getNumberOfStructures() == null || payload.getStep2Data().getNumberOfStructures() <= 0) {

			// Reached when the structure count is null or not positive. It applies to FREE and
			// TRIAL too, even though they are later forced to 1.
			logger.error("Le nombre de structures doit être supérieur à 0");

			return "Le nombre de structures doit être supérieur à 0.";
		}

		// Prestataire local/commercial : optionnel (inscription publique sans prestataire autorisée)
		if (payload.getStep2Data().getLocalPartnerId() != null && !payload.getStep2Data().getLocalPartnerId().isBlank()) {
			// An unknown or inactive partner id only logs a warning. resolveLocalPartnerId drops
			// it again during provisioning.
			if (!localPartnerService.isActivePartner(payload.getStep2Data().getLocalPartnerId())) {
				logger.warn("Prestataire local inconnu ou inactif, inscription poursuivie: {}",
						payload.getStep2Data().getLocalPartnerId());
			}
		}

		// Validation nombre d'utilisateurs (sauf FREE mode)
		if (payload.getStep2Data().getSubscriptionMode() != SubscriptionMode.FREE) {

			// FREE requests skip this rule, so they may send no user count at all.
			Integer numberOfUsers = payload.getStep2Data().getNumberOfUsers();
			// A null count is rejected, so every non-FREE request names at least one user.
			if (numberOfUsers == null || numberOfUsers < 1) {

				logger.error("Le nombre d'utilisateurs doit être supérieur ou égal à {}", 1);

				return "Le nombre d'utilisateurs doit être supérieur ou égal à 1.";
			}
		}

		// Validation countryCode dans metadata
		if (payload.getMetadata() == null) {

			// Metadata is checked last. None of the earlier rules read it, and
			// completeRegistration needs its country code for the currency.
			logger.error("Metadata manquant");

			return "Les métadonnées sont requises.";
		}

		// The country code drives both the currency and the exchange rate, so a blank value is
		// rejected.
		if (payload.getMetadata().getCountryCode() == null || payload.getMetadata().getCountryCode().trim().isEmpty()) {

			logger.error("CountryCode manquant dans metadata");

			return "Le code pays est requis.";
		}

		// Toutes les validations sont passées
		return null;
	}

	/** Numéro déjà lié à un compte dont la structure est encore active. */
	private boolean phoneHasLiveStructure(String phone) {
		// No account for this phone means the number is free to use.
		Optional<UserAccount> existingUser = userAccountService.getUserAccountByPhone(phone);
		if (existingUser.isEmpty()) {
			return false;
		}
		// Accounts that were never linked to a structure do not block a new registration.
		String structureId = existingUser.get().getStructureId();
		if (structureId == null || structureId.isBlank()) {
			return false;
		}
		// Only a structure that still exists and has no deleteAt counts as live. A missing
		// structure id is treated as not live.
		return structureService.getStructureById(structureId)
				.filter(s -> s.getDeleteAt() == null)
				.isPresent();
	}

	/**
	 * Builds an unsaved administrator account from the payload. The password is hashed and flags
	 * enable the account. structureId, roleId and structureListIds are placeholders that the
	 * provisioning step overwrites before saving.
	 */
	private UserAccount createUserAccountFromPayload(RegisterPayloadRequest payload, String apiObjectId) {

		var userInfo = payload.getStep3Data().getUserInfo();

		UserAccount user = new UserAccount();
		user.setApiObjetId(apiObjectId);
		user.setFirstName(userInfo.getFirstName());
		user.setLastName(userInfo.getLastName());
		user.setPhone(userInfo.getPhone());
		user.setEmail(userInfo.getEmail() != null ? userInfo.getEmail() : "");
		// Only the BCrypt hash is stored on the account, so logins are checked later with
		// passwordEncoder.matches.
		user.setPassword(passwordEncoder.encode(userInfo.getPassword()));
		user.setAccountNonExpired(true);
		user.setCredentialsNonExpired(true);
		user.setEnabled(true);
		user.setAccountNonLocked(true);
		OffsetDateTime now = OffsetDateTime.now();
		user.setCreateAt(now);
		user.setUpdateAt(now);
		user.setLastConnectedAt(now);
		// Empty strings stand in until the structure and role exist. The "ADMIN" role name is
		// later replaced by the super-admin role name.
		user.setStructureId("");
		user.setRole("ADMIN");
		user.setRoleId("");
		user.setProfileImage("");
		user.setColor("#2196F3");
		user.setPhoneVerifiedAt(now);
		user.setAccessToken("");
		user.setRefreshToken("");
		user.setMatricule("");
		user.setSignaturePath("");
		user.setCurrentAddress("");
		// List.of is immutable. The caller replaces it with a new list rather than adding to it.
		user.setStructureListIds(List.of());
		user.setCheckInAt(now);
		user.setCheckOutAt(now);
		return user;

	}

	/**
	 * Builds an unsaved structure from the company and address blocks, plus fixed defaults for
	 * settings and empty strings for optional fields. It is tied to the given abonnement and
	 * apiObjetId.
	 */
	private Structure createStructureFromPayload(RegisterPayloadRequest payload, String apiObjectId, String abonnementId) {

		var companyInfo = payload.getStep3Data().getCompanyInfo();
		var addressInfo = payload.getStep3Data().getAddressInfo();

		Structure structure = new Structure();
		// The abonnementId is set here, and provisioning sets it again after creation to the same
		// id.
		structure.setAbonnementId(abonnementId);
		structure.setApiObjetId(apiObjectId);
		structure.setName(companyInfo.getCompanyName());
		structure.setEmail(companyInfo.getCompanyEmail());
		structure.setPhone(companyInfo.getCompanyPhone());
		// The company phone also serves as the manager's WhatsApp number.
		structure.setNumeroGerantWhatsapp(companyInfo.getCompanyPhone());
		structure.setAdresse(addressInfo.getStreet());
		structure.setVille(addressInfo.getCity());
		structure.setPays(addressInfo.getCountry());
		structure.setBoitePostal(addressInfo.getPostalCode());
		// Reads the business type without a null check, relying on the validation that passed at
		// registration.
		structure.setBusinessId(payload.getStep1Data().getBusinessType().getId());

        structure.setTva(companyInfo.getTva());
		structure.setDisplayTVA(true);

		// Valeurs par défaut
		structure.setMargeProduit(10.0);
		structure.setRemise(0.0);
		structure.setAlertStock(10);
		structure.setCollaborateurCount(1);
		structure.setFermetureDeCaisse("24:00");
		structure.setFermetureAutoDeCaisse(false);
		// The currency is fixed to XAF whatever the registration country was. The abonnement takes
		// its own currency from the payment record instead.
		structure.setCurrencyCode("XAF"); // Par défaut FCFA
		structure.setCurrencyName("Franc CFA");

		structure.setCreateAt(OffsetDateTime.now());
		structure.setUpdateAt(OffsetDateTime.now());
		structure.setStructureNUI("");
		structure.setStructureNC("");
		structure.setCatalogueUrlBGImage("");
		structure.setEmailsRapport("");
		structure.setSlogan("");
		structure.setUrlMediaLogo("");
		structure.setUrlMediaLogoStructure("");
		structure.setUrlMediaProformatStructure("");
		structure.setUrlMediaCachetStructure("");
		structure.setFactureBottomText("");
		structure.setModelFacture("");
		structure.setSignatureDeLaDirectionPath("");
		structure.setSocieteType("");
		structure.setCurrencyFlag("");
		structure.setLatitude(0.0);
		structure.setLongitude(0.0);
		structure.setMessagesCredit(0.0);
		structure.setMessageSenderId("");
		structure.setRapportMode("");
		structure.setCatalogueUrlLogo("");
		structure.setCatalogueColor("");
		structure.setOnboardingCompleted(false);
		// New structures start without a deletion mark. The live-structure checks elsewhere rely
		// on deleteAt being null.
		structure.setDeleteAt(null);
		return structure;
	}

	/**
	 * Builds an unsaved abonnement. It takes the app keys from the business-type preset, sets
	 * quotas by mode, an expiry by mode, and the local partner. FREE gets configured quotas, with
	 * the monthly invoice cap converted to local currency. Other modes get caps of one billion and
	 * the requested user and structure counts. The provisioning caller overrides total, mode,
	 * expiry and currency afterwards.
	 */
	private Abonnement createAbonnementFromPayload(RegisterPayloadRequest payload, String apiObjectId, RegistrationPromoCode validatedPromoCode) {

		var step2 = payload.getStep2Data();
		// A missing pricing configuration throws. The caller's catch then returns
		// ACCOUNT_CREATION_FAILED.
		var infos = abonnementInfosService.getAbonnementInfos()
				.orElseThrow(() -> new RuntimeException("error.abonnement.info.not.found"));
		SubscriptionMode mode = step2.getSubscriptionMode();

		Abonnement abonnement = new Abonnement();
		abonnement.setApiObjetId(apiObjectId);
		abonnement.setApiBaseRefObjectId(apiObjectId);
		abonnement.setSubscriptionMode(mode);
		String businessTypeId = null;
		if (payload.getStep1Data() != null && payload.getStep1Data().getBusinessType() != null) {
			businessTypeId = payload.getStep1Data().getBusinessType().getId();
		}
		// The preset result is copied so the additions below do not change the list returned by
		// the preset service.
		List<String> appKeys = new ArrayList<>(
				businessTypeAppPresetService.resolveDefaultAppKeys(businessTypeId));
		// SUITE_PAY and RESSOURCES_HUMAINES are added to every abonnement when the preset lacks
		// them. Each is added once, even if called on a list that already has it.
		if (!appKeys.contains(AppKey.SUITE_PAY.name())) {
			appKeys.add(AppKey.SUITE_PAY.name());
		}
		if (!appKeys.contains(AppKey.RESSOURCES_HUMAINES.name())) {
			appKeys.add(AppKey.RESSOURCES_HUMAINES.name());
		}
		abonnement.setPlugInsKeys(appKeys);
		abonnement.setStructureIds(new ArrayList<>());
		// totalFinal comes from the client. Provisioning then replaces it with the amount stored
		// on the payment.
		abonnement.setTotal(step2.getTotalFinal());
		abonnement.setCreateAt(OffsetDateTime.now());
		abonnement.setUpdateAt(OffsetDateTime.now());
		abonnement.setFactureAmountThisMonth(0.0);
		abonnement.setNbrInventaireThisMonth(0);
		abonnement.setNbrRapportThisMonth(0);
		abonnement.setNbrUser(0);
		abonnement.setNbrFacture(0);

		// Mode spécifique
		if (mode == SubscriptionMode.FREE) {
			// FREE quotas come straight from the configuration. Only the monthly invoice amount is
			// converted below.
			abonnement.setFreeModeMaxUser(infos.getFreeModeMaxUser());
			abonnement.setFreeModeMaxFacture(infos.getFreeModeMaxFacture());
			double maxAmountEur = infos.getFreeModeMaxFactureAmountPeerMonth();
			double maxAmountLocal = maxAmountEur;
			// Without a country code, or with a rate that is null or not positive, the cap stays
			// at its EUR value. For example, a cap of 100 at rate 2 becomes 200.
			if (payload.getMetadata() != null && payload.getMetadata().getCountryCode() != null && !payload.getMetadata().getCountryCode().isBlank()) {
				String currencyCode = currencyConverterService.getCurrencyFromCountry(payload.getMetadata().getCountryCode());
				Double rate = currencyConverterService.getRate("EUR", currencyCode);
				if (rate != null && rate > 0) {
					maxAmountLocal = maxAmountEur * rate;
				}
			}
			abonnement.setFreeModeMaxFactureAmountPeerMonth(maxAmountLocal);
			abonnement.setFreeModeMaxInventairePeerMonth(infos.getFreeModeMaxInventairePeerMonth());
			abonnement.setFreeModeMaxRapportPeerMonth(infos.getFreeModeMaxRapportPeerMonth());
			abonnement.setMaxStructure(1);
		} else {
			// For paid and trial modes the user cap is the requested count, falling back to the
			// configured default or 3.
			abonnement.setFreeModeMaxUser(UserSubscriptionPricing.sanitize(step2.getNumberOfUsers(),
					infos.getDefaultNumberOfUsers() != null ? infos.getDefaultNumberOfUsers() : 3));
			// One billion acts as the cap for invoices, amount, inventories and reports outside
			// FREE mode.
			abonnement.setFreeModeMaxFacture(1_000_000_000);
			abonnement.setFreeModeMaxFactureAmountPeerMonth(1_000_000_000.0);
			abonnement.setFreeModeMaxInventairePeerMonth(1_000_000_000);
			abonnement.setFreeModeMaxRapportPeerMonth(1_000_000_000);
			abonnement.setMaxStructure(step2.getNumberOfStructures());
		}

		OffsetDateTime expireAt;
		// This expiry is provisional. The caller replaces it with createAt plus durationMonths, so
		// a TRIAL ends after the stored 1 month rather than after tryDaysDuration days.
		if (mode == SubscriptionMode.TRIAL) {
			expireAt = OffsetDateTime.now().plusDays((long) infos.getTryDaysDuration());
		} else if (mode == SubscriptionMode.FREE) {
			expireAt = OffsetDateTime.now().plusYears(100);
		} else {
			expireAt = OffsetDateTime.now().plusMonths(step2.getDurationMonths());
		}
		abonnement.setExpireAt(expireAt);

		// The partner is set only when one resolves. Otherwise the field keeps its default.
		String localPartnerId = resolveLocalPartnerId(payload, validatedPromoCode);
		if (localPartnerId != null) {
			abonnement.setLocalPartnerId(localPartnerId);
		}

		return abonnement;
	}

	/**
	 * Picks the partner to credit, in this order: an explicit partner id, then a partner code,
	 * then the promo code's partner. An explicit id that is inactive returns null and does not
	 * fall back to the code or the promo. A code that finds no active partner also returns null
	 * and ignores the promo.
	 */
	private String resolveLocalPartnerId(RegisterPayloadRequest payload, RegistrationPromoCode validatedPromoCode) {
		if (payload == null || payload.getStep2Data() == null) {
			return null;
		}
		RegisterPayloadRequest.Step2Data step2 = payload.getStep2Data();
		String selectedId = step2.getLocalPartnerId();
		// Only a non-blank selected id takes this path. A blank id moves on to the code lookup.
		if (selectedId != null && !selectedId.isBlank()) {
			// An inactive or unknown selected partner yields no partner at all.
			if (!localPartnerService.isActivePartner(selectedId)) {
				logger.warn("Prestataire local invalide ou inactif: {}", selectedId);
				return null;
			}
			// When the promo code belongs to a different partner, the promo's partner wins over
			// the one selected in the form.
			if (validatedPromoCode != null && validatedPromoCode.getLocalPartnerId() != null
					&& !validatedPromoCode.getLocalPartnerId().equals(selectedId)) {
				logger.warn("Conflit prestataire / code promo — utilisation du prestataire du code promo");
				return validatedPromoCode.getLocalPartnerId();
			}
			return selectedId;
		}
		// A code lookup that finds no active partner returns null and does not fall through to the
		// promo partner below.
		if (step2.getLocalPartnerCode() != null && !step2.getLocalPartnerCode().isBlank()) {
			return localPartnerService.findActiveByCode(step2.getLocalPartnerCode())
					.map(dto -> dto.getId())
					.orElse(null);
		}
		// The promo's partner applies only when the form named no partner by id or code.
		if (validatedPromoCode != null && validatedPromoCode.getLocalPartnerId() != null) {
			return validatedPromoCode.getLocalPartnerId();
		}
		return null;
	}

	/**
	 * Builds the super-admin role for a new structure. It starts from every product role name;
	 * when that list is empty, it uses the roles mapped from the abonnement's app keys, or from
	 * all app keys. It then adds the dashboard tab roles and the structure, settings and profile
	 * views when missing. The role opens on the dashboard page.
	 */
	private AccessRole createSuperAdminRole(String structureId, String apiObjectId, List<String> plugInsKeys) {
		// Rôles produit (AppKeyRoleMapping)
		List<String> allPermissions = new ArrayList<>(AppKeyRoleMapping.allProductRoleNames());

		// Fallback : rôles dérivés des clés d'application
		if (allPermissions.isEmpty()) {
			// The fallback uses the given app keys, or all app keys when that list is null or
			// empty.
			allPermissions = AppKeyRoleMapping.roleNamesForAppKeys(
					plugInsKeys != null && !plugInsKeys.isEmpty() ? plugInsKeys : AppKey.allNames());
		}
		// The mapping may return a list that cannot grow. Copying it into an ArrayList lets the
		// add calls below work.
		if (!(allPermissions instanceof ArrayList)) {
			allPermissions = new ArrayList<>(allPermissions);
		}

		// Each dashboard tab role is added once. The contains check keeps names from being
		// duplicated.
		for (RoleKey tab : RoleKey.dashboardTabRoles()) {
			if (!allPermissions.contains(tab.getName())) {
				allPermissions.add(tab.getName());
			}
		}

		// These three views are added when missing, so the super admin can always reach structure,
		// settings and profile screens.
		if (!allPermissions.contains(RoleKey.STRUCTURE_VIEW.getName())) {
			allPermissions = new ArrayList<>(allPermissions);
			allPermissions.add(RoleKey.STRUCTURE_VIEW.getName());
		}
		if (!allPermissions.contains(RoleKey.PARAMETRE_VIEW.getName())) {
			allPermissions = new ArrayList<>(allPermissions);
			allPermissions.add(RoleKey.PARAMETRE_VIEW.getName());
		}
		if (!allPermissions.contains(RoleKey.PROFIL_VIEW.getName())) {
			allPermissions = new ArrayList<>(allPermissions);
			allPermissions.add(RoleKey.PROFIL_VIEW.getName());
		}

		// The role is returned unsaved. The caller persists it and uses its generated id for the
		// user and the role link.
		AccessRole role = new AccessRole();
		role.setApiObjetId(apiObjectId);
		role.setStructureId(structureId);
		role.setRoleName("Super Admin");
		role.setRoles(allPermissions);
		// The initial route is the page of the dashboard role key, not a role name.
		role.setInitialRoutes(RoleKey.DASHBOARD_VIEW.getPage());
		OffsetDateTime now = OffsetDateTime.now();
		role.setCreateAt(now);
		role.setUpdateAt(now);
		return role;
	}

	/**
	 * Convenience form that derives roles from all app keys instead of an abonnement's keys.
	 */
	private AccessRole createSuperAdminRole(String structureId, String apiObjectId) {
		return createSuperAdminRole(structureId, apiObjectId, AppKey.allNames());
	}

	/**
	 * Builds the Comptable role from a fixed list of role keys across stock, reports, invoicing,
	 * expenses, contacts, settings, cash desk and the matching tab views. The list is filtered and
	 * de-duplicated before use.
	 */
	private AccessRole createComptableRole(String structureId, String apiObjectId) {
		List<String> managerPermissions = Stream.of(
				//Magasin
				RoleKey.MAGASIN_LIER_STRUCTURES.getName(),
				RoleKey.MAGASIN_TRANSFERT_PRODUITS.getName(),
				RoleKey.MAGASIN_RESTOCKAGE.getName(),
				RoleKey.MAGASIN_DESTOCKAGE.getName(),
				RoleKey.MAGASIN_RAPPORT_APPROVISIONNEMENT.getName(),
				RoleKey.MAGASIN_GARANTIE.getName(),
				RoleKey.MAGASIN_CATEGORIES.getName(),
				RoleKey.MAGASIN_DEPARTEMENTS.getName(),
				RoleKey.MAGASIN_REGRESSION_STOCK.getName(),
				RoleKey.MAGASIN_NETTOYER_DOUBLONS.getName(),
				RoleKey.MAGASIN_AJOUT_PRODUIT.getName(),
				RoleKey.MAGASIN_IMPRESSION.getName(),
				RoleKey.MAGASIN_MODIFIER_PRODUIT.getName(),
				RoleKey.MAGASIN_SUPPRIMER_PRODUIT.getName(),
				RoleKey.MAGASIN_DETAILS_PRODUIT.getName(),
				//Journal
				RoleKey.JOURNAL_IMPRESSION.getName(),
				RoleKey.JOURNAL_DETAILS_FACTURE.getName(),
				RoleKey.JOURNAL_DETAILS_EQUIPEMENT.getName(),
				//Inventaire
				RoleKey.INVENTAIRE_IMPRESSION.getName(),
				//Rapport de vente
				RoleKey.RAPPORT_VENTE_AJOUT.getName(),
				RoleKey.RAPPORT_VENTE_PREVISUALISER.getName(),
				RoleKey.RAPPORT_VENTE_IMPRIMER.getName(),
				RoleKey.RAPPORT_VENTE_PRODUITS_VENDUS.getName(),
				//Rapport de depense
				RoleKey.RAPPORT_DEPENSE_AJOUT.getName(),
				RoleKey.RAPPORT_DEPENSE_PREVISUALISER.getName(),
				RoleKey.RAPPORT_DEPENSE_IMPRIMER.getName(),
				RoleKey.RAPPORT_DEPENSE_IMPRIMER_EXCEL.getName(),
				//Rapport de code promo
				RoleKey.RAPPORT_CODE_PROMO_AJOUT.getName(),
				RoleKey.RAPPORT_CODE_PROMO_PREVISUALISER.getName(),
				RoleKey.RAPPORT_CODE_PROMO_IMPRIMER.getName(),
				RoleKey.RAPPORT_CODE_PROMO_IMPRIMER_EXCEL.getName(),
				//Planning
				RoleKey.PLANNING_AJOUT_TACHE.getName(),
				RoleKey.PLANNING_IMPRESSION.getName(),
				RoleKey.PLANNING_DETAILS_TACHE.getName(),
				RoleKey.PLANNING_MODIFIER_TACHE.getName(),
				RoleKey.PLANNING_SUPPRIMER_TACHE.getName(),
				RoleKey.PLANNING_CHANGER_STATUT_TACHE.getName(),
				//Designation de produit
				RoleKey.DESIGNATION_PRODUIT_AJOUT.getName(),
				RoleKey.DESIGNATION_PRODUIT_IMPRESSION.getName(),
				RoleKey.DESIGNATION_PRODUIT_RESTOCKAGE.getName(),
				RoleKey.DESIGNATION_PRODUIT_DESTOCKAGE.getName(),
				RoleKey.DESIGNATION_PRODUIT_RAPPORT_APPROVISIONNEMENT.getName(),
				RoleKey.DESIGNATION_PRODUIT_GARANTIE.getName(),
				RoleKey.DESIGNATION_PRODUIT_DEPARTEMENTS.getName(),
				RoleKey.DESIGNATION_PRODUIT_REGRESSION_STOCK.getName(),
				RoleKey.DESIGNATION_PRODUIT_NETTOYER_DOUBLONS.getName(),
				RoleKey.DESIGNATION_PRODUIT_DETAILS.getName(),
				RoleKey.DESIGNATION_PRODUIT_MODIFIER.getName(),
				RoleKey.DESIGNATION_PRODUIT_SUPPRIMER.getName(),
				//Service
				RoleKey.SERVICE_AJOUT.getName(),
				RoleKey.SERVICE_IMPRESSION.getName(),
				RoleKey.SERVICE_DETAILS.getName(),
				RoleKey.SERVICE_MODIFIER.getName(),
				RoleKey.SERVICE_SUPPRIMER.getName(),
				//Forfait
				RoleKey.FORFAIT_AJOUT.getName(),
				RoleKey.FORFAIT_IMPRESSION.getName(),
				RoleKey.FORFAIT_DETAILS.getName(),
				RoleKey.FORFAIT_MODIFIER.getName(),
				RoleKey.FORFAIT_SUPPRIMER.getName(),
				//Facture
				RoleKey.FACTURE_IMPRESSION.getName(),
				RoleKey.FACTURE_DETAILS.getName(),
				RoleKey.CAN_EDIT_INVOICE.getName(),
				RoleKey.FACTURE_NOUVEAU_PAIEMENT.getName(),
				RoleKey.FACTURE_LIVRER.getName(),
				RoleKey.FACTURE_PREVISUALISER.getName(),
				RoleKey.FACTURE_IMPRIMER.getName(),
				//Recouvrement
				RoleKey.RECOUVREMENT_VIEW.getName(),
				RoleKey.RECOUVREMENT_IMPRESSION.getName(),
				RoleKey.RECOUVREMENT_DETAILS_FACTURE.getName(),
				//Dépense
				RoleKey.DEPENSE_AJOUT.getName(),
				RoleKey.DEPENSE_IMPRESSION.getName(),
				RoleKey.DEPENSE_DETAILS.getName(),
				RoleKey.DEPENSE_MODIFIER.getName(),
				RoleKey.DEPENSE_SUPPRIMER.getName(),
				RoleKey.DEPENSE_APPROUVER.getName(),
				RoleKey.DEPENSE_REJETER.getName(),
				//Import
				RoleKey.IMPORT_CONFIGURER.getName(),
				RoleKey.IMPORT_SAUVEGARDER.getName(),
				//Client
				RoleKey.CLIENT_AJOUT.getName(),
				RoleKey.CLIENT_IMPRESSION.getName(),
				RoleKey.CLIENT_DETAILS.getName(),
				RoleKey.CLIENT_MODIFIER.getName(),
				RoleKey.CLIENT_SUPPRIMER.getName(),
				//Collaborateur
				RoleKey.COLLABORATEUR_AJOUT.getName(),
				RoleKey.COLLABORATEUR_IMPRESSION.getName(),
				RoleKey.COLLABORATEUR_DETAILS.getName(),
				RoleKey.COLLABORATEUR_MODIFIER.getName(),
				RoleKey.COLLABORATEUR_SUPPRIMER.getName(),
				RoleKey.COLLABORATEUR_APPELER.getName(),
				//Fournisseur
				RoleKey.FOURNISSEUR_AJOUT.getName(),
				RoleKey.FOURNISSEUR_IMPRESSION.getName(),
				RoleKey.FOURNISSEUR_MODIFIER.getName(),
				RoleKey.FOURNISSEUR_SUPPRIMER.getName(),
				//Code promo
				RoleKey.CODE_PROMO_AJOUT.getName(),
				RoleKey.CODE_PROMO_IMPRESSION.getName(),
				RoleKey.CODE_PROMO_DETAILS.getName(),
				RoleKey.CODE_PROMO_MODIFIER.getName(),
				RoleKey.CODE_PROMO_SUPPRIMER.getName(),
				//Structure
				RoleKey.STRUCTURE_MODIFIER.getName(),
				//Parametre
				RoleKey.PARAMETRE_AJOUT.getName(),
				RoleKey.PARAMETRE_MODIFIER.getName(),
				RoleKey.PARAMETRE_SUPPRIMER.getName(),
				//Parametre - imprimante
				RoleKey.PARAMETRE_AJOUT_IMPRIMANTE.getName(),
				RoleKey.PARAMETRE_MODIFIER_IMPRIMANTE.getName(),
				RoleKey.PARAMETRE_SUPPRIMER_IMPRIMANTE.getName(),
				//Ecran secondaire / VFD
				RoleKey.VFD_CONFIG.getName(),

				//Onglets
				RoleKey.MAGASIN_VIEW.getName(),
				RoleKey.JOURNAL_VIEW.getName(),
				RoleKey.INVENTAIRE_VIEW.getName(),
				RoleKey.RAPPORT_VENTE_VIEW.getName(),
				RoleKey.RAPPORT_DEPENSE_VIEW.getName(),
				RoleKey.RAPPORT_CODE_PROMO_VIEW.getName(),
				RoleKey.PLANNING_VIEW.getName(),
				RoleKey.DESIGNATION_PRODUIT_VIEW.getName(),
				RoleKey.SERVICE_VIEW.getName(),
				RoleKey.FORFAIT_VIEW.getName(),
				RoleKey.FACTURE_VIEW.getName(),
				RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(),
				RoleKey.REGISTRE_BON_IMPRESSION_IMPRIMER.getName(),
				RoleKey.REGISTRE_BON_IMPRESSION_SUPPRIMER.getName(),
				RoleKey.DEPENSE_VIEW.getName(),
				RoleKey.IMPORT_VIEW.getName(),
				RoleKey.CLIENT_VIEW.getName(),
				RoleKey.COLLABORATEUR_VIEW.getName(),
				RoleKey.FOURNISSEUR_VIEW.getName(),
				RoleKey.CODE_PROMO_VIEW.getName(),
				RoleKey.PROFIL_VIEW.getName(),
				RoleKey.STRUCTURE_VIEW.getName(),
				RoleKey.PARAMETRE_VIEW.getName(),
				//Comptabilité (onglet dédié)
				RoleKey.COMPTABILITE_VIEW.getName(),
				//Commande
				RoleKey.COMMANDE_VIEW.getName(),
				//Sous-routes Magasin : catégories / départements / stocks
				RoleKey.CATEGORIE_VIEW.getName(),
				RoleKey.DEPARTEMENT_VIEW.getName(),
				RoleKey.GARANTIE_VIEW.getName(),
				RoleKey.RAPPORT_APPROVISIONNEMENT_VIEW.getName(),
				//Caisse (vente directe)
				RoleKey.CAISSE_VIEW.getName(),
				RoleKey.CAISSE_VENTE_LIBRE.getName(),
				RoleKey.CAISSE_INFOS_PRODUIT.getName(),
				RoleKey.CAISSE_CUSTOMER_NOTE.getName(),
				RoleKey.CAISSE_REMISE.getName(),
				RoleKey.CAISSE_MODIFIER_PRIX.getName(),
				RoleKey.CAISSE_LIVRAISONS.getName(),
				RoleKey.CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER.getName(),
				RoleKey.CAISSE_CODE_PROMO.getName(),
				RoleKey.CAISSE_VENTE_ACOMPTE.getName(),
				RoleKey.CAISSE_VENTE_NON_PAYEE.getName(),
				RoleKey.CAISSE_MES_VENTES.getName(),
				RoleKey.CAISSE_BONS_IMPRESSION.getName(),
				//Catégorie
				RoleKey.CATEGORIE_AJOUT.getName(),
				RoleKey.CATEGORIE_UPDATE.getName(),
				RoleKey.CATEGORIE_DELETE.getName(),
				//Département / garantie
				RoleKey.DEPARTEMENT_AJOUT.getName(),
				RoleKey.GARANTIE_AJOUT.getName()
		)
				.filter(page -> (page != null && !page.isEmpty()))
				.distinct()
				.collect(Collectors.toList());

		// Reached after the names were collected. Null or empty names are dropped and repeats are
		// removed by distinct(), so the stored role list has unique, non-empty names.
		AccessRole role = new AccessRole();
		role.setApiObjetId(apiObjectId);
		role.setStructureId(structureId);
		role.setRoleName("Comptable");
		role.setRoles(managerPermissions);
		// The Comptable role opens on the accounting page rather than the dashboard.
		role.setInitialRoutes(RoleKey.COMPTABILITE_VIEW.getPage());
		OffsetDateTime now = OffsetDateTime.now();
		role.setCreateAt(now);
		role.setUpdateAt(now);
		return role;
	}

	/**
	 * Profil « Caissier » : permissions métier (rôles UI) englobant caisse, mes ventes,
	 * bons (impression + registre), journal, factures, recouvrement et clients.
	 */
	private AccessRole createCaissierRole(String structureId, String apiObjectId) {
		// The same filter and distinct steps as the Comptable role drop empty names and repeats
		// from this shorter cash-desk list.
		List<String> caissierPermissions = Stream.of(
				//Lecture / onglets
				RoleKey.JOURNAL_VIEW.getName(),
				RoleKey.FACTURE_VIEW.getName(),
				RoleKey.REGISTRE_BON_IMPRESSION_VIEW.getName(),
				RoleKey.REGISTRE_BON_IMPRESSION_IMPRIMER.getName(),
				//Caisse (vente directe)
				RoleKey.CAISSE_VIEW.getName(),
				RoleKey.CAISSE_VENTE_LIBRE.getName(),
				RoleKey.CAISSE_INFOS_PRODUIT.getName(),
				RoleKey.CAISSE_CUSTOMER_NOTE.getName(),
				RoleKey.CAISSE_REMISE.getName(),
				RoleKey.CAISSE_MODIFIER_PRIX.getName(),
				RoleKey.CAISSE_LIVRAISONS.getName(),
				RoleKey.CAISSE_SUPPRIMER_PRODUITS_SERVIS_PANIER.getName(),
				RoleKey.CAISSE_CODE_PROMO.getName(),
				RoleKey.CAISSE_VENTE_ACOMPTE.getName(),
				RoleKey.CAISSE_VENTE_NON_PAYEE.getName(),
				RoleKey.CAISSE_MES_VENTES.getName(),
				RoleKey.CAISSE_BONS_IMPRESSION.getName(),
				//Factures
				RoleKey.FACTURE_DETAILS.getName(),
				RoleKey.CAN_EDIT_INVOICE.getName(),
				RoleKey.FACTURE_NOUVEAU_PAIEMENT.getName(),
				//Recouvrement
				RoleKey.RECOUVREMENT_VIEW.getName(),
				RoleKey.RECOUVREMENT_DETAILS_FACTURE.getName(),

				RoleKey.FACTURE_LIVRER.getName(),
				RoleKey.FACTURE_PREVISUALISER.getName(),
				RoleKey.FACTURE_IMPRIMER.getName(),

				RoleKey.FACTURE_IMPRESSION.getName(),
				//Clients
				RoleKey.CLIENT_VIEW.getName(),
				RoleKey.CLIENT_DETAILS.getName(),
				RoleKey.CLIENT_AJOUT.getName(),
				RoleKey.JOURNAL_DETAILS_FACTURE.getName()
		)
				.filter(page -> (page != null && !page.isEmpty()))
				.distinct()
				.collect(Collectors.toList());

		AccessRole role = new AccessRole();
		role.setApiObjetId(apiObjectId);
		role.setStructureId(structureId);
		role.setRoleName("Caissier");
		role.setRoles(caissierPermissions);
		// The Caissier role opens on the cash-desk page.
		role.setInitialRoutes(RoleKey.CAISSE_VIEW.getPage());
		OffsetDateTime now = OffsetDateTime.now();
		role.setCreateAt(now);
		role.setUpdateAt(now);
		return role;
	}

	/**
	 * Public entry for turning a licence into an account. When forwarding is on, the licence,
	 * phone and password go to the remote API in a ConnexionRequest. Otherwise the local
	 * provisioning runs inside this method's transaction.
	 */
	@Override
	@Transactional(rollbackFor = { Exception.class, RuntimeException.class })
	public ResponseEntity<?> validateLicenceAndCreateAccount(String licenceKey, String phone, String password) {
		// The remote response body is typed as CompletedInitialDatas, the same kind of data the
		// local path returns on success.
		if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
			ConnexionRequest request = new ConnexionRequest();
			request.setLicenceKey(licenceKey);
			request.setPhone(phone);
			request.setPassword(password);
			return remoteApiProxyService.forwardPost("/api/register/validate-licence-and-create-account", request, CompletedInitialDatas.class);
		}
		// The local variant is also used directly by adminForceSucceededAndProvision.
		return validateLicenceAndCreateAccountLocal(licenceKey, phone, password);
	}

	/**
	 * Provisions everything for a paid or free licence and returns the login data. It validates
	 * the licence and payment, handles an already provisioned payment, checks the phone against
	 * the stored payload, then creates or reuses the abonnement. After that it creates the
	 * structure, super-admin role and user (or rebinds an existing one) and the role link, then
	 * updates the relations, commission and promo statistics. Errors come back as coded error
	 * bodies; any exception becomes a 500.
	 */
	private ResponseEntity<?> validateLicenceAndCreateAccountLocal(String licenceKey, String phone, String password) {
		try {
			// Décoder et valider la licence
			LicenceData licenceData = shortLicenceService.decodeLicenceKey(licenceKey);
			// Licence failures answer 400 here, while validateLicence uses 402 for the same cases.
			if (!licenceData.isValid()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "INVALID_LICENCE: Clé de licence invalide ou signature incorrecte"));
			}

			// Vérifier l'expiration
			if (licenceData.getExpireAt().isBefore(OffsetDateTime.now())) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "EXPIRED_LICENCE: La licence a expiré le " + licenceData.getExpireAt()));
			}

			// Récupérer le PaymentHistory correspondant
			Optional<PaymentHistory> paymentHistoryOpt = paymentHistoryService.getPaymentHistoryByLicenceKey(licenceKey);
			if (paymentHistoryOpt.isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ReponseError(HttpStatus.NOT_FOUND, "LICENCE_NOT_FOUND: Aucun paiement trouvé pour cette licence. Veuillez contacter le support."));
			}

			PaymentHistory paymentHistory = paymentHistoryOpt.get();

			// Vérifier que le paiement est confirmé
			if (paymentHistory.getPaymentStatus() != PaymentStatus.SUCCEEDED) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST, "PAYMENT_NOT_CONFIRMED: Le paiement n'est pas encore confirmé. Statut: " + paymentHistory.getPaymentStatus()));
			}

			// Compte / structure déjà provisionnés pour ce paiement
			if (paymentHistory.getAbonnementId() != null && !paymentHistory.getAbonnementId().isEmpty()) {
				Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountByPhone(phone);
				// A matching phone and password returns the login data again without creating
				// anything.
				if (userAccountOpt.isPresent() && passwordEncoder.matches(password, userAccountOpt.get().getPassword())) {
					return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(phone, password, licenceKey, true);
				}
				// Wrong credentials are rejected only while a live structure exists. If all of the
				// abonnement's structures are deleted, the flow falls through and builds a new
				// structure under the same abonnement.
				List<Structure> structs = structureService.getStructuresByAbonnementId(paymentHistory.getAbonnementId());
				boolean hasLive = structs != null && structs.stream().anyMatch(s -> s.getDeleteAt() == null);
				if (hasLive) {
					return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new ReponseError(HttpStatus.UNAUTHORIZED,
							"INVALID_CREDENTIALS: Identifiants incorrects. Vérifiez votre numéro et votre mot de passe."));
				}
			}

			// Récupérer le payload depuis le PaymentHistory
			if (paymentHistory.getRegistrationPayload() == null || paymentHistory.getRegistrationPayload().isEmpty()) {
				logger.error("RegistrationPayload manquant pour PaymentHistory ID: {}", paymentHistory.getId());
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
						"MISSING_REGISTRATION_DATA: Les données d'inscription sont manquantes. Veuillez contacter le support."));
			}

			RegisterPayloadRequest payload;
			try {
				// This reads back the JSON saved at registration, including the FREE/TRIAL
				// overrides.
				payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
			} catch (Exception e) {
				logger.error("Erreur lors de la désérialisation du payload pour PaymentHistory ID: {}", paymentHistory.getId(), e);
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
						"INVALID_REGISTRATION_DATA: Les données d'inscription sont invalides. Veuillez contacter le support."));
			}

			// Vérifier que le téléphone correspond UNIQUEMENT au payload
			if (!payload.getStep3Data().getUserInfo().getPhone().equals(phone)) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ReponseError(HttpStatus.BAD_REQUEST,
						"PHONE_MISMATCH: Le numéro de téléphone ne correspond pas à celui utilisé lors de l'inscription."));
			}

			// Vérifier si l'utilisateur existe déjà
			if (userAccountService.existsByPhone(phone) && (paymentHistory.getAbonnementId() == null || paymentHistory.getAbonnementId().isEmpty())) {
				return ResponseEntity.status(HttpStatus.CONFLICT).body(new ReponseError(HttpStatus.CONFLICT,
						"PHONE_ALREADY_EXISTS: Un compte avec ce numéro de téléphone existe déjà. Veuillez vous connecter."));
			}

			// Code promo enregistré sur ce paiement lors de l'inscription
			RegistrationPromoCode validatedPromoCode = paymentHistory.getPromoCode() != null && !paymentHistory.getPromoCode().isBlank()
					? registrationPromoCodeRepository.findByCodePromoIgnoreCaseAndDeleteAtIsNull(paymentHistory.getPromoCode()).orElse(null) : null;

			// Créer ou récupérer l'abonnement
			String apiObjectId = paymentHistory.getApiObjetId();
			// The promo code was re-read above from its stored text, ignoring case and skipping
			// deleted codes. A code that was since deleted resolves to null, so no usage is
			// recorded. An existing abonnement is reused; otherwise a new one is built and saved.
			Abonnement abonnement;
			if (paymentHistory.getAbonnementId() != null && !paymentHistory.getAbonnementId().isEmpty()) {
				abonnement = abonnementService.getAbonnementById(paymentHistory.getAbonnementId())
						.orElseThrow(() -> new RuntimeException("error.subscription.not.found"));
			} else {

				// The mode-based values from createAbonnementFromPayload are overridden with what
				// was actually paid: the licence, total, mode and currency.
				abonnement = createAbonnementFromPayload(payload, apiObjectId, validatedPromoCode);
				abonnement.setLicenceKey(licenceKey);
				abonnement.setTotal(paymentHistory.getAmount());
				abonnement.setSubscriptionMode(paymentHistory.getSubscriptionMode());
				// The expiry follows the payment: createAt plus durationMonths, or 1 month when
				// null. For example, FREE with its forced 1200 months ends 100 years after the
				// payment's createAt.
				abonnement.setExpireAt(paymentHistory.getCreateAt().plusMonths(paymentHistory.getDurationMonths() != null ?  paymentHistory.getDurationMonths() : 1));
				abonnement.setCurrency(paymentHistory.getCurrency());
				abonnement.setNbrShop(1);

				// Saving first yields the abonnement id that the structure, payment and promo
				// usage need.
				abonnement = abonnementService.createAbonnement(abonnement);
			}
			
			// Créer la structure
			Structure structure = createStructureFromPayload(payload, abonnement.getApiObjetId(), abonnement.getId());
			// The structure is saved before the role, user and link, because each of them stores
			// its id.
			structure = structureService.createStructure(structure);

			// Créer le rôle Super Admin
			AccessRole superAdminRole = createSuperAdminRole(structure.getId(), abonnement.getApiObjetId(), abonnement.getPlugInsKeys());
			// The role draws its permissions from the abonnement's plug-in keys, which already
			// include the two apps added in createAbonnementFromPayload.
			superAdminRole = accessRoleService.createAccessRole(superAdminRole);

			// Créer ou mettre à jour l'utilisateur
			UserAccount userAccount;
			// An existing account is rebound to the new structure. Its password and profile stay
			// as they were.
			Optional<UserAccount> existingUser = userAccountService.getUserAccountByPhone(phone);
			if (existingUser.isPresent()) {
				// Mettre à jour l'utilisateur existant
				userAccount = existingUser.get();
				// The structure list is replaced, not extended, so the account ends up tied only
				// to this new structure.
				userAccount.setStructureId(structure.getId());
				userAccount.setRoleId(superAdminRole.getId());
				userAccount.setRole(superAdminRole.getRoleName());
				userAccount.setStructureListIds(List.of(structure.getId()));
				userAccount = userAccountService.updateUserAccount(userAccount);
			} else {
				// Créer un nouvel utilisateur
				userAccount = createUserAccountFromPayload(payload, abonnement.getApiObjetId());
				// A new account takes the same structure, role and list as the rebind branch
				// above.
				userAccount.setStructureId(structure.getId());
				userAccount.setRoleId(superAdminRole.getId());
				userAccount.setRole(superAdminRole.getRoleName());
				userAccount.setStructureListIds(List.of(structure.getId()));

				// Saving returns the account with its generated id, which the role link needs.
				userAccount = userAccountService.createUserAccount(userAccount);
			}

			// Créer l'entrée RoleIdStructureId
			RoleIdStructureId roleIdStructureId = new RoleIdStructureId();
			// The link record ties user, structure and role together under the abonnement's
			// apiObjetId, with names copied for display.
			roleIdStructureId.setApiObjetId(abonnement.getApiObjetId());
			roleIdStructureId.setUserAccountId(userAccount.getId());
			roleIdStructureId.setStructureId(structure.getId());
			roleIdStructureId.setRoleId(superAdminRole.getId());
			roleIdStructureId.setRoleName(superAdminRole.getRoleName());
			roleIdStructureId.setStructureName(structure.getName());
			roleIdStructureIdService.createRoleIdStructureId(roleIdStructureId);

			// Mettre à jour les relations de l'abonnement
			structure.setAbonnementId(abonnement.getId());
			// The structure already carries this abonnement id from creation. This update writes
			// it again.
			structureService.updateStructure(structure);
			// The abonnement's structure list is replaced by this single structure, and its user
			// count is set to 1, even when an abonnement is being reused.
			abonnement.setStructureIds(Collections.singletonList(structure.getId()));
			abonnement.setNbrUser(1);
			// A reused abonnement that lacks a licence gets this one. An existing key is left in
			// place.
			if (abonnement.getLicenceKey() == null || abonnement.getLicenceKey().isBlank()) {
				abonnement.setLicenceKey(licenceKey);
			}
			abonnement = abonnementService.updateAbonnement(abonnement);
			
			// Mettre à jour le PaymentHistory avec l'ID de l'abonnement
			paymentHistory.setAbonnementId(abonnement.getId());
			// Saving the abonnementId marks the payment as provisioned. The checks in this and the
			// other methods test this field.
			paymentHistoryService.updatePaymentHistory(paymentHistory);

			// The commission is recorded after the payment is linked, so it receives the final
			// abonnement id.
			partnerCommissionService.recordCommissionIfApplicable(paymentHistory, abonnement.getId());

			// Usage is recorded with the paid amount and restourne saved at registration, not
			// recomputed here.
			if (validatedPromoCode != null) {
				// Enregistrer l'utilisation du code promo et mettre à jour les statistiques
				registrationPromoCodeService.savePromoCodeUsageAndUpdateStats(
					validatedPromoCode, 
					abonnement.getId(), 
					paymentHistory.getAmount(), 
					paymentHistory.getRestourneAmount()
				);
			}

			// The response is the same login data a returning user gets, built from the phone,
			// plain password and licence.
			return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(phone, password, licenceKey, true);

		} catch (Exception e) {

			// Any exception ends as a generic 500. With rollbackFor on the public method, the
			// partial records are rolled back.
			logger.error("Erreur lors de la création du compte après validation de licence", e);

			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR,
					"ACCOUNT_CREATION_FAILED: Une erreur est survenue lors de la création de votre compte. Veuillez contacter le support."));
		}
	}

	/**
	 * Re-sends the licence email for the first succeeded payment found for a phone. It checks the
	 * password first, then picks the email address, then sends. When forwarding is on, the three
	 * values go to the remote API instead.
	 */
	@Override
	public ResponseEntity<?> resendLicenceByEmail(String phone, String password, String email) {
		// The remote body type is Object, so whatever the remote side returns passes through
		// unchanged.
		if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
			ResendLicenceEmailRequest request = new ResendLicenceEmailRequest(phone, password, email);
			return remoteApiProxyService.forwardPost("/api/register/resend-licence-email", request, Object.class);
		}
		try {
			// Récupérer les PaymentHistory réussies par téléphone
			java.util.List<PaymentHistory> paymentHistories = paymentHistoryService.getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(phone);
			
			// Only SUCCEEDED payments are searched, so a pending registration cannot have its
			// licence resent.
			if (paymentHistories.isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ReponseError(HttpStatus.NOT_FOUND, "NO_PAYMENT_FOUND: Aucun paiement réussi trouvé pour ce numéro de téléphone."));
			}

			// Si plusieurs paiements, prendre le premier de la liste
			PaymentHistory paymentHistory = paymentHistories.get(0);

			// Vérifier qu'il y a une licence key
			if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isEmpty()) {
				// A succeeded payment without a key (for example, one not yet confirmed) gets a
				// 404 NO_LICENCE.
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ReponseError(HttpStatus.NOT_FOUND, "NO_LICENCE: Aucune licence générée pour ce paiement. Veuillez contacter le support."));
			}

			// Vérifier le mot de passe depuis le registrationPayload si disponible
			RegisterPayloadRequest payload = null;
			// A payload that cannot be parsed is only logged. Names then default to empty strings
			// below.
			if (paymentHistory.getRegistrationPayload() != null && !paymentHistory.getRegistrationPayload().isEmpty()) {
				try {
					payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
				} catch (Exception e) {
					logger.error("Erreur désérialisation payload PaymentHistory ID: {}", paymentHistory.getId(), e);
				}
			}

			// Vérifier le mot de passe si le payload est disponible
			if (payload != null && paymentHistory.getAbonnementId() == null) {
				// Si pas encore de compte créé, vérifier contre le mot de passe du payload
				String expectedPassword = payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null 
						? payload.getStep3Data().getUserInfo().getPassword() : null;
				// Before provisioning, the password is compared as plain text with the one stored
				// in the payload. After provisioning, the BCrypt check below is used instead.
				if (expectedPassword == null || !password.equals(expectedPassword)) {
					return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
							.body(new ReponseError(HttpStatus.UNAUTHORIZED, "INVALID_PASSWORD: Mot de passe incorrect."));
				}
			} else if (paymentHistory.getAbonnementId() != null) {
				// Si le compte est créé, vérifier contre le mot de passe de l'utilisateur
				java.util.Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountByPhone(phone);
				// After provisioning, the password is checked against the saved account's hash.
				if (userAccountOpt.isPresent()) {
					// A mismatch returns 401 INVALID_PASSWORD before anything is sent.
					if (!passwordEncoder.matches(password, userAccountOpt.get().getPassword())) {
						return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
								.body(new ReponseError(HttpStatus.UNAUTHORIZED, "INVALID_PASSWORD: Mot de passe incorrect."));
					}
				}
			}

			// Déterminer l'email à utiliser (fourni ou depuis le payment history)
			String emailToUse = (email != null && !email.trim().isEmpty()) ? email.trim() : paymentHistory.getCustomerEmail();
			
			// The email given in the request wins after trimming. Otherwise the address stored at
			// registration is used, and with neither the request gets a 400.
			if (emailToUse == null || emailToUse.isEmpty()) {
				return ResponseEntity.status(HttpStatus.BAD_REQUEST)
						.body(new ReponseError(HttpStatus.BAD_REQUEST, "NO_EMAIL: Aucune adresse email disponible. Veuillez fournir une adresse email."));
			}

			// Récupérer les informations pour l'email
			String firstName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null 
					? payload.getStep3Data().getUserInfo().getFirstName() : "";
			String lastName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null 
					? payload.getStep3Data().getUserInfo().getLastName() : "";
			String companyName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getCompanyInfo() != null 
					? payload.getStep3Data().getCompanyInfo().getCompanyName() : "";
			// The expiry shown is createAt plus durationMonths, or 1 month when null. It is not
			// read from the abonnement.
			int durationMonths = paymentHistory.getDurationMonths() != null ? paymentHistory.getDurationMonths() : 1;
			OffsetDateTime expireAt = paymentHistory.getCreateAt().plusMonths(durationMonths);

			// Envoyer l'email avec la clé de licence
			MessagingResponse response = notificationService.sendWelcomeEmail(
					emailToUse,
					firstName,
					lastName,
					paymentHistory.getLicenceKey(),
					companyName != null ? companyName : "",
					expireAt,
					paymentHistory.getCreateAt(),
					paymentHistory.getSubscriptionMode());

			// A null response counts as success. Only emailSent is set; the WhatsApp flag is
			// untouched.
			if (response == null || response.isSuccess()) {
				// Mettre à jour le statut d'envoi
				paymentHistory.setEmailSent(true);
				paymentHistoryService.updatePaymentHistory(paymentHistory);
				return ResponseEntity.ok().build();
			} else {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "EMAIL_SEND_FAILED: Erreur lors de l'envoi de l'email. Veuillez réessayer plus tard."));
			}

		} catch (Exception e) {
			logger.error("Erreur lors du renvoi de la licence par email pour le téléphone: {}", phone, e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "RESEND_FAILED: Une erreur est survenue lors du renvoi de la licence. Veuillez contacter le support."));
		}
	}

	/**
	 * WhatsApp version of the resend. It uses the same payment selection and password checks, then
	 * sends the licence to the phone stored on the payment, and sets only whatsappSent once
	 * sending succeeds.
	 */
	@Override
	public ResponseEntity<?> resendLicenceByWhatsApp( String phone, String password) {
		if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
			ConnexionRequest request = new ConnexionRequest();
			request.setPhone(phone);
			request.setPassword(password);
			return remoteApiProxyService.forwardPost("/api/register/resend-licence-whatsapp", request, Object.class);
		}
		try {
			// Récupérer les PaymentHistory réussies par téléphone
			java.util.List<PaymentHistory> paymentHistories = paymentHistoryService.getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(phone);
			
			// No succeeded payment for the phone gives 404, as in the email variant.
			if (paymentHistories.isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ReponseError(HttpStatus.NOT_FOUND, "NO_PAYMENT_FOUND: Aucun paiement réussi trouvé pour ce numéro de téléphone."));
			}

			// Si plusieurs paiements, prendre le premier de la liste
			PaymentHistory paymentHistory = paymentHistories.get(0);

			// Vérifier qu'il y a une licence key
			if (paymentHistory.getLicenceKey() == null || paymentHistory.getLicenceKey().isEmpty()) {
				return ResponseEntity.status(HttpStatus.NOT_FOUND)
						.body(new ReponseError(HttpStatus.NOT_FOUND, "NO_LICENCE: Aucune licence générée pour ce paiement. Veuillez contacter le support."));
			}

			// Vérifier le mot de passe depuis le registrationPayload si disponible
			RegisterPayloadRequest payload = null;
			// Parse errors only drop the names. They do not stop the resend.
			if (paymentHistory.getRegistrationPayload() != null && !paymentHistory.getRegistrationPayload().isEmpty()) {
				try {
					payload = objectMapper.readValue(paymentHistory.getRegistrationPayload(), RegisterPayloadRequest.class);
				} catch (Exception e) {
					logger.error("Erreur lors de la désérialisation du payload pour PaymentHistory ID: {}", paymentHistory.getId(), e);
				}
			}

			// Vérifier le mot de passe si le payload est disponible
			if (payload != null && paymentHistory.getAbonnementId() == null) {
				// Si pas encore de compte créé, vérifier contre le mot de passe du payload
				String expectedPassword = payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null 
						? payload.getStep3Data().getUserInfo().getPassword() : null;
				// The same plain-text comparison before provisioning as in the email variant, with
				// its own error text.
				if (expectedPassword == null || !password.equals(expectedPassword)) {
					return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
							.body(new ReponseError(HttpStatus.UNAUTHORIZED, "INVALID_PASSWORD 01: Mot de passe incorrect."));
				}
			} else if (paymentHistory.getAbonnementId() != null) {
				// Si le compte est créé, vérifier contre le mot de passe de l'utilisateur
				java.util.Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountByPhone(phone);
				// When no account exists for the phone, this block does nothing.
				if (userAccountOpt.isPresent()) {
					UserAccount userAccount = userAccountOpt.get();
					if (!passwordEncoder.matches(password, userAccount.getPassword())) {
						return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
								.body(new ReponseError(HttpStatus.UNAUTHORIZED, "INVALID_PASSWORD: Mot de passe incorrect."));
					}
				}
			}

			// Récupérer les informations pour le message
			String firstName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getUserInfo() != null 
					? payload.getStep3Data().getUserInfo().getFirstName() : "";
			// When there is no company name, the first name is sent in its place.
			String companyName = payload != null && payload.getStep3Data() != null && payload.getStep3Data().getCompanyInfo() != null 
					? payload.getStep3Data().getCompanyInfo().getCompanyName() : "";

			// Envoyer la clé de licence via WhatsApp
			MessagingResponse response = notificationService.sendLicenceKeyWhatsApp(
					paymentHistory.getCustomerPhone(),
					firstName,
					paymentHistory.getLicenceKey(),
					companyName != null ? companyName : firstName);

			// Only whatsappSent is updated. Once it is true, sendLicenceNotification also skips
			// later sends.
			if (response.isSuccess()) {
				// Mettre à jour le statut d'envoi
				paymentHistory.setWhatsappSent(true);
				paymentHistoryService.updatePaymentHistory(paymentHistory);
				return ResponseEntity.ok().build();
			} else {
				return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
						.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "WHATSAPP_SEND_FAILED: Erreur lors de l'envoi WhatsApp. Veuillez réessayer plus tard."));
			}

		} catch (Exception e) {
			logger.error("Erreur lors du renvoi de la licence par WhatsApp pour le téléphone: {}", phone, e);
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
					.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "RESEND_FAILED: Une erreur est survenue lors du renvoi de la licence. Veuillez contacter le support."));
		}
	}

	/**
	 * Builds the string metadata sent with a payment link: the discount, the pre-discount
	 * subtotal, and the promo code or an empty string. Null amounts count as 0. For example, a
	 * paid amount of 90 with a discount of 10 gives "10.0" and "100.0".
	 */
	private static Map<String, String> buildPaymentDiscountMetadata(PaymentHistory paymentHistory) {

		Map<String, String> metadata = new HashMap<>();

		// The wrapper getters are unboxed with null guards, so a record without a discount still
		// produces "0.0".
		double discount = paymentHistory.getDiscountAmount() != null ? paymentHistory.getDiscountAmount().doubleValue() : 0d;
		double amount = paymentHistory.getAmount() != null ? paymentHistory.getAmount().doubleValue() : 0d;
		metadata.put("discountAmount", String.valueOf(discount));
		// The subtotal is rebuilt as amount plus discount, because the stored amount is already
		// discounted.
		metadata.put("subtotalBeforeDiscount", String.valueOf(amount + discount));
		metadata.put("promoCode", paymentHistory.getPromoCode() != null ? paymentHistory.getPromoCode() : "");

		return metadata;
	}
}
