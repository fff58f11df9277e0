/*
 * Turns exceptions escaping request handling into HTTP responses, most of them carrying a
 * ReponseError body with a status, a user-facing message and a short error code string. Spring
 * picks the handler whose declared exception type is closest to the thrown one, so the
 * Exception.class handler only receives what no narrower handler matches. Several handlers share
 * one flow: ClientErrorMessages derives a client text from the exception message, and when
 * isGeneric flags that text, a MessageSource key resolved for the request Locale replaces it. The
 * 499 paths return no body.
 */
package com.pelralio.suite.store.exception;

import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.MultiStructureException;

import jakarta.persistence.EntityNotFoundException;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.apache.catalina.connector.ClientAbortException;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

/**
 * Applies to exceptions from every controller, and each returned ResponseEntity is written
 * directly as the response.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

	/**
	 * Supplies the localized fallback texts; each lookup passes no arguments and the request
	 * Locale, so the keys used below must exist in the message bundles.
	 */
	@Autowired
	private MessageSource messageSource;

	private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	private static final String CODE_VALIDATION = "VALIDATION_ERROR";
	private static final String CODE_NOT_FOUND = "NOT_FOUND";
	/**
	 * Also sent with the 400 database-constraint responses, so codes and statuses do not map one
	 * to one.
	 */
	private static final String CODE_CONFLICT = "CONFLICT";
	private static final String CODE_SERVER = "INTERNAL_ERROR";
	private static final String CODE_PAYLOAD_TOO_LARGE = "PAYLOAD_TOO_LARGE";

	// =========================================================================
	// Fichier trop volumineux / envoi multipart — 413 / 400
	// =========================================================================
	@ExceptionHandler({ MaxUploadSizeExceededException.class, MultipartException.class })
	public ResponseEntity<ReponseError> handleMultipartSize(MultipartException e) {
		// Walks to the innermost cause, because the size limit is often reported by a wrapped
		// container exception rather than by the outer MultipartException.
		Throwable root = e;
		while (root.getCause() != null) {
			root = root.getCause();
		}
		// An empty string keeps the toLowerCase checks from failing when the root cause has no
		// message.
		String rootMsg = root.getMessage() != null ? root.getMessage() : "";
		// A keyword heuristic: a root message such as "the request was rejected because its size
		// exceeds the limit" contains "size" and yields 413, while a message with neither "size"
		// nor "upload" yields 400.
		boolean sizeExceeded = e instanceof MaxUploadSizeExceededException
				|| rootMsg.toLowerCase().contains("size")
				|| rootMsg.toLowerCase().contains("upload");
		if (!sizeExceeded) {
			logger.warn("Erreur multipart: {}", e.getMessage());
			return ResponseEntity.status(HttpStatus.BAD_REQUEST)
					.body(new ReponseError(HttpStatus.BAD_REQUEST,
							"Le fichier envoyé n'a pas pu être lu. Vérifiez-le, puis réessayez.",
							CODE_VALIDATION, null));
		}
		logger.warn("Fichier trop volumineux: {}", e.getMessage());
		return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE)
				.body(new ReponseError(HttpStatus.PAYLOAD_TOO_LARGE,
						"Le fichier dépasse la taille maximale autorisée (1 Go). Réduisez l'archive ou contactez l'administrateur.",
						CODE_PAYLOAD_TOO_LARGE, null));
	}

	// =========================================================================
	// Données invalides / argument illégal — 400
	// =========================================================================
	@ExceptionHandler(IllegalArgumentException.class)
	public ResponseEntity<ReponseError> handleIllegalArgument(IllegalArgumentException e, Locale locale) {
		// The client text is derived from the raw exception message, and the raw message itself is
		// only logged.
		String specific = ClientErrorMessages.forClient(e.getMessage(), locale);
		String message = ClientErrorMessages.isGeneric(specific)
				? messageSource.getMessage("error.invalid.data", null, locale)
				: specific;
		logger.warn("Requête invalide: {}", e.getMessage());
		return ResponseEntity.status(HttpStatus.BAD_REQUEST)
				.body(new ReponseError(HttpStatus.BAD_REQUEST, message, CODE_VALIDATION, null));
	}

	// =========================================================================
	// Corps JSON invalide ou validation @Valid — 400
	// =========================================================================
	@ExceptionHandler({ HttpMessageNotReadableException.class, MethodArgumentNotValidException.class })
	public ResponseEntity<ReponseError> handleBadJson(Exception e) {
		// Both exception types share one fixed text, and the last ReponseError argument is null,
		// so no per-field validation detail reaches the client.
		logger.warn("Corps JSON invalide: {}", e.getMessage());
		return ResponseEntity.status(HttpStatus.BAD_REQUEST)
				.body(new ReponseError(HttpStatus.BAD_REQUEST,
						"Les informations envoyées sont incomplètes ou incorrectes. Vérifiez le formulaire, puis réessayez.",
						CODE_VALIDATION, null));
	}

	// =========================================================================
	// Statut HTTP explicite (ResponseStatusException) et accès multi-structure
	// =========================================================================
	@ExceptionHandler(ResponseStatusException.class)
	public ResponseEntity<ReponseError> handleResponseStatus(ResponseStatusException e) {
		// resolve returns null for codes HttpStatus does not list, so a ResponseStatusException
		// built with a raw 499 is answered as 500 here.
		HttpStatus status = HttpStatus.resolve(e.getStatusCode().value());
		if (status == null) {
			status = HttpStatus.INTERNAL_SERVER_ERROR;
		}
		// Without an explicit reason the standard phrase is used, for example "Not Found" for 404.
		String reason = e.getReason() != null ? e.getReason() : status.getReasonPhrase();
		logger.warn("ResponseStatusException {}: {}", status.value(), reason);
		// Any 4xx, including 403 and 404, is tagged VALIDATION_ERROR; every other status, 3xx
		// included, is tagged INTERNAL_ERROR.
		return ResponseEntity.status(status)
				.body(new ReponseError(status, reason, status.is4xxClientError() ? CODE_VALIDATION : CODE_SERVER, null));
	}

	@ExceptionHandler(MultiStructureException.class)
	public ResponseEntity<ReponseError> handleMultiStructure(MultiStructureException e) {
		// Falls back to 403 when the exception carries no status, and uses the two-argument
		// ReponseError constructor, so no error code is set.
		HttpStatus status = e.getStatus() != null ? e.getStatus() : HttpStatus.FORBIDDEN;
		String message = e.getMessage() != null && !e.getMessage().isBlank()
				? e.getMessage()
				: "Accès multi-structure refusé";
		logger.warn("MultiStructureException {}: {}", status.value(), message);
		return ResponseEntity.status(status).body(new ReponseError(status, message));
	}

	// =========================================================================
	// Ressource non trouvée — 404
	// =========================================================================
	@ExceptionHandler(EntityNotFoundException.class)
	public ResponseEntity<ReponseError> handleEntityNotFound(EntityNotFoundException e, Locale locale) {
		// Same derive-then-fallback flow as for IllegalArgumentException, with "items.not.found"
		// as the fallback key and 404 as the status.
		String specific = ClientErrorMessages.forClient(e.getMessage(), locale);
		String message = ClientErrorMessages.isGeneric(specific)
				? messageSource.getMessage("items.not.found", null, locale)
				: specific;
		logger.warn("Ressource non trouvée: {}", e.getMessage());
		return ResponseEntity.status(HttpStatus.NOT_FOUND)
				.body(new ReponseError(HttpStatus.NOT_FOUND, message, CODE_NOT_FOUND, null));
	}

	// =========================================================================
	// État métier invalide — 409
	// =========================================================================
	@ExceptionHandler(IllegalStateException.class)
	public ResponseEntity<ReponseError> handleIllegalState(IllegalStateException e, Locale locale) {
		// IllegalStateException is treated as a business-state conflict, so it answers 409 with
		// "operation.impossible.in.the.current.state" as the fallback.
		String specific = ClientErrorMessages.forClient(e.getMessage(), locale);
		String message = ClientErrorMessages.isGeneric(specific)
				? messageSource.getMessage("operation.impossible.in.the.current.state", null, locale)
				: specific;
		logger.warn("État invalide: {}", e.getMessage());
		return ResponseEntity.status(HttpStatus.CONFLICT)
				.body(new ReponseError(HttpStatus.CONFLICT, message, CODE_CONFLICT, null));
	}

	// =========================================================================
	// Routes inexistantes / ressources statiques absentes — 404
	// =========================================================================
	@ExceptionHandler({ NoResourceFoundException.class, NoHandlerFoundException.class })
	public ResponseEntity<?> handleNoEndpointFound(Exception e, HttpServletRequest request) {
		// The path comes first from the exception itself and only then from the request URI, which
		// covers exceptions that report no path.
		String path = "";
		if (e instanceof NoHandlerFoundException nhe) {
			path = nhe.getRequestURL() != null ? nhe.getRequestURL() : "";
			logger.debug("Endpoint non trouvé (ignoré): {} {}", nhe.getHttpMethod(), path);
		} else if (e instanceof NoResourceFoundException nre) {
			path = nre.getResourcePath() != null ? nre.getResourcePath() : "";
			logger.debug("Ressource statique non trouvée (ignorée): {}", path);
		}
		if (path.isBlank() && request != null && request.getRequestURI() != null) {
			path = request.getRequestURI();
		}
		// Only API paths get a JSON body; a missing static file such as "/static/app.js" gets a
		// bare 404 with no body.
		if (isApiRequest(path)) {
			// Revocation and WhatsApp message paths get a message-specific text; every other API
			// path gets the general one.
			String message = path.contains("/revoke") || path.contains("/crm-whatsapp/messages/")
					? "Message introuvable"
					: "Ressource introuvable.";
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body(new ReponseError(HttpStatus.NOT_FOUND, message, CODE_NOT_FOUND, null));
		}
		return ResponseEntity.notFound().build();
	}

	/**
	 * Matches "/api/" anywhere in the path, and also a path with no leading slash such as
	 * "api/items".
	 */
	private static boolean isApiRequest(String path) {
		return path != null && !path.isBlank()
				&& (path.contains("/api/") || path.startsWith("api/"));
	}

	// =========================================================================
	// Token de rafraîchissement invalide / expiré — 403
	// =========================================================================
	@ExceptionHandler(TokenRefreshException.class)
	public ResponseEntity<ReponseError> handleTokenRefresh(TokenRefreshException e, Locale locale) {
		String message = "Session expirée ou token invalide. Veuillez vous reconnecter.";
		logger.warn("Token refresh: {}", e.getMessage());
		// The body text comes from the "Session.expired" key for the request locale, with the
		// dedicated code "TOKEN_INVALID" so clients can tell it apart from ACCESS_DENIED.
		return ResponseEntity.status(HttpStatus.FORBIDDEN)
				.body(new ReponseError(HttpStatus.FORBIDDEN,
						messageSource.getMessage("Session.expired", null, locale), "TOKEN_INVALID", null));
	}

	// =========================================================================
	// Accès refusé (AccessDeniedException, AuthorizationDeniedException) — 403
	// =========================================================================
	@ExceptionHandler({ AccessDeniedException.class, AuthorizationDeniedException.class })
	public ResponseEntity<ReponseError> handleAccessDenied(Exception e) {
		// The same fixed text is returned whatever the request locale or the exception detail.
		String message = "Accès refusé. Vous n'avez pas les droits nécessaires pour cette action.";
		logger.warn("Accès API refusé: {}", e.getMessage());
		return ResponseEntity.status(HttpStatus.FORBIDDEN)
				.body(new ReponseError(HttpStatus.FORBIDDEN, message, "ACCESS_DENIED", null));
	}

	// =========================================================================
	// Connexion client interrompue pendant la réponse — 499
	// =========================================================================
	@ExceptionHandler(ClientAbortException.class)
	public ResponseEntity<Void> handleClientAbort(ClientAbortException e) {
		logger.warn("Connexion interrompue côté client pendant la réponse: {}", e.getMessage());
		// 499 has no HttpStatus constant, so the int overload is used, and no body is built since
		// the client has already gone.
		return ResponseEntity.status(499).build();
	}

	// =========================================================================
	// Autre exception non gérée — 500 (ou 409 si message technique intercepté)
	// =========================================================================
	@ExceptionHandler(Exception.class)
	public ResponseEntity<ReponseError> handleGeneric(Exception e, Locale locale) {
		// Une écriture sur un flux déjà fermé par le client ("broken pipe") ne
		// concerne qu'un client disparu : elle n'est pas remontée comme une erreur 500.
		if (ClientConnectionExceptions.isBrokenPipe(e)) {
			logger.debug("Connexion interrompue pendant l'écriture de la réponse (client déconnecté)");
			return ResponseEntity.status(499).build();
		}

		// Passing e after the placeholder argument makes SLF4J log the full stack trace as well as
		// the message.
		logger.error("Erreur non gérée: {}", e.getMessage(), e);
		// Messages from the whole cause chain are searched, since the meaningful text is often in
		// a wrapped database or driver exception.
		String raw = causeText(e);
		String specific = ClientErrorMessages.forClient(raw, locale);
		// A technical message that ClientErrorMessages still maps to a specific text is reported
		// as a 409 conflict instead of a server failure.
		if (ClientErrorMessages.isTechnical(raw) && !ClientErrorMessages.isGeneric(specific)) {
			return ResponseEntity.status(HttpStatus.CONFLICT)
					.body(new ReponseError(HttpStatus.CONFLICT, specific, CODE_CONFLICT, null));
		}
		// Otherwise the answer is 500, with the specific text when one exists and the
		// "Unexpected.error" text when the mapping is generic.
		String message = ClientErrorMessages.isGeneric(specific)
				? messageSource.getMessage("Unexpected.error", null, locale)
				: specific;
		return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
				.body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, message, CODE_SERVER, null));
	}

	private static String causeText(Throwable error) {
		StringBuilder all = new StringBuilder();
		int guard = 0;
		// guard++ < 8 is checked with values 0 to 7, so at most eight throwables are read; a chain
		// of ten causes contributes only its first eight messages, and a cyclic chain still ends.
		for (Throwable current = error; current != null && guard++ < 8; current = current.getCause()) {
			if (current.getMessage() != null) {
				// Each message is prefixed with a space, so the result starts with a space and is
				// empty when no throwable in the chain has a message.
				all.append(' ').append(current.getMessage());
			}
		}
		return all.toString();
	}

	// =========================================================================
	// Contraintes base de données — 400
	// =========================================================================
	@ExceptionHandler(DataIntegrityViolationException.class)
	public ResponseEntity<ReponseError> handleDataIntegrity(DataIntegrityViolationException ex) {
		// getMostSpecificCause returns the innermost cause, or the exception itself when it has
		// none, so the log shows the database's own message.
		logger.warn("Intégrité des données: {}", ex.getMostSpecificCause().getMessage());
		// This overload takes the whole exception, not just its message, to build the client text.
		String message = ClientErrorMessages.forClient(ex);
		// Integrity violations answer 400 while keeping the CONFLICT code.
		return ResponseEntity.badRequest()
				.body(new ReponseError(HttpStatus.BAD_REQUEST, message, CODE_CONFLICT, null));
	}

	/**
	 * This is Hibernate's ConstraintViolationException, not the Jakarta validation type, so
	 * bean-validation failures do not reach this handler.
	 */
	@ExceptionHandler(ConstraintViolationException.class)
	public ResponseEntity<ReponseError> handleConstraintViolation(ConstraintViolationException ex) {
		logger.warn("Contrainte non respectée: {}", ex.getMessage());
		String message = ClientErrorMessages.forClient(ex);
		return ResponseEntity.badRequest()
				.body(new ReponseError(HttpStatus.BAD_REQUEST, message, CODE_CONFLICT, null));
	}
}
