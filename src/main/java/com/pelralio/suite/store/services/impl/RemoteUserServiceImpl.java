/*
 * Calls a remote login endpoint to fetch a user's completed initial data, and turns every outcome
 * into a ResponseEntity that callers can pass on as is. Credentials are checked first, then a JSON
 * POST is built from a ConnexionRequest and headers from buildHeaders. The remote status and body
 * are mapped either to the fetched CompletedInitialDatas or to a ReponseError. For 401 and other
 * 4xx errors, messageFromRemoteBody pulls the remote "message" text so the caller sees the
 * server's own wording. The bean exists only under the local and localdev profiles.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.RemoteUserService;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Implémentation du service de récupération des données depuis une API externe
 * pour les profils local/localdev.
 */
@Service
@Slf4j
@Profile({"local", "localdev"})
public class RemoteUserServiceImpl implements RemoteUserService {

    // Supplied by the constructor, so any RestTemplate bean's timeouts and error handling apply to
    // every call made here.
    private final RestTemplate restTemplate;

    // Has no default, so the property must be set for this bean to start. The request URL is this
    // value joined directly to completedEndpoint, with no slash added between them.
    @Value("${remote.api.base-url}")
    private String baseUrl;

    @Value("${remote.api.connexion.completed.endpoint:/api/connexion/completed}")
    private String completedEndpoint;

    // Defaults to true and is also exposed through isEnabled. When false, every call stops at the
    // first guard and gets the same 400 as missing credentials.
    @Value("${remote.api.enabled:true}")
    private boolean enabled;

    @Autowired
    public RemoteUserServiceImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<?> getCompletedInitialDatasFromRemote(String phone, String password, String licenceKey) {
        // Blank or whitespace-only phone or password is rejected before any network call. A null
        // licenceKey is allowed and is sent as is.
        if (!enabled || phone == null || phone.trim().isEmpty() || password == null || password.trim().isEmpty()) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ReponseError(HttpStatus.BAD_REQUEST, "Phone et password sont requis"));
        }

        // Unauthorized and NotFound are subclasses of HttpClientErrorException, so their catches
        // must come before the general one, or Java would refuse to compile.
        // ResourceAccessException covers I/O failures such as timeouts and refused connections.
        // Anything else, including 5xx exceptions, ends in the final catch as a 500.
        try {
            String url = baseUrl + completedEndpoint;

            // Créer la requête avec les paramètres
            ConnexionRequest request = new ConnexionRequest();
            request.setPhone(phone);
            request.setPassword(password);
            request.setLicenceKey(licenceKey);
            request.setPreferRemote(false);

            HttpEntity<ConnexionRequest> entity = new HttpEntity<>(request, buildHeaders());

            ResponseEntity<CompletedInitialDatas> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    CompletedInitialDatas.class
            );

            // Only a 200 with a non-null body counts as success; a 201 or a 204, for example, goes
            // to the error branch.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                return ResponseEntity.ok(response.getBody());
            } else {
                // Keeps the remote status code but pairs it with an "empty response" error, even
                // when the status was 2xx.
                return ResponseEntity.status(response.getStatusCode())
                        .body(new ReponseError(HttpStatus.valueOf(response.getStatusCode().value()), "Réponse vide de l'API externe"));
            }

        } catch (HttpClientErrorException.Unauthorized e) {
            // 401 : mauvais mot de passe / identifiants refusés par le serveur distant
            String remoteBody = e.getResponseBodyAsString();
            log.warn("Erreur d'authentification API externe pour {}: {}", phone, remoteBody);
            // Uses the server's "message" text when one can be read, else "Identifiants
            // invalides".
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageFromRemoteBody(remoteBody, "Identifiants invalides")));
            
        } catch (HttpClientErrorException.NotFound e) {
            // Utilisateur non trouvé sur l'API externe
            log.debug("Utilisateur non trouvé via API externe: {}", phone);
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ReponseError(HttpStatus.NOT_FOUND, "Utilisateur non trouvé"));
            
        } catch (HttpClientErrorException e) {
            // Autres erreurs HTTP 4xx
            String remoteBody = e.getResponseBodyAsString();
            log.warn("Erreur HTTP API externe pour {}: {} - {}", phone, e.getStatusCode(), remoteBody);
            // Repeats the remote 4xx status, e.g. a 403 stays 403. The fallback message includes
            // the exception's own message.
            return ResponseEntity.status(e.getStatusCode())
                    .body(new ReponseError(HttpStatus.valueOf(e.getStatusCode().value()), messageFromRemoteBody(remoteBody, "Erreur lors de l'appel API externe: " + e.getMessage())));
            
        } catch (ResourceAccessException e) {
            // Timeout ou erreur de connexion
            log.warn("⚠️ Timeout ou erreur de connexion lors de l'appel API externe pour {}: {}", phone, e.getMessage());
            // Mapped to 503 so callers can tell an unreachable server from refused credentials and
            // fall back to the locally stored password.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(new ReponseError(HttpStatus.SERVICE_UNAVAILABLE,
                            "Serveur distant injoignable (hors ligne ou sans Internet). Utilisez le mot de passe enregistré localement, ou reconnectez-vous dès que le réseau est disponible."));
            
        } catch (Exception e) {
            // Autres erreurs inattendues
            log.error("❌ Erreur inattendue lors de l'appel API externe pour {}: {}", phone, e.getMessage(), e);
            // Returns 500 with the exception message appended.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, "Erreur lors de l'appel API externe: " + e.getMessage()));
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    // Declares a JSON body and asks for JSON back, which the exchange needs to deserialize into
    // CompletedInitialDatas.
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }

    /** Extrait la valeur du champ "message" du JSON de réponse distant (ex: {"message":"...","code":"..."}). */
    private static String messageFromRemoteBody(String body, String fallback) {
        // Scans the raw text with indexOf instead of a JSON parser; any failure along the way
        // returns the fallback.
        if (body == null || body.isBlank()) {
            return fallback;
        }
        try {
            // For {"message":"Compte bloqué","code":"X"}, the key is found at 1, the colon at 10
            // and the quotes at 11 and 24, giving "Compte bloqué". The value ends at the very next
            // double quote.
            int key = body.indexOf("\"message\"");
            if (key < 0) {
                return fallback;
            }
            int colon = body.indexOf(':', key);
            int firstQuote = body.indexOf('"', colon + 1);
            int secondQuote = body.indexOf('"', firstQuote + 1);
            // Covers a "message" key with no quoted value after it, e.g. {"message":null}, which
            // yields the fallback.
            if (firstQuote < 0 || secondQuote <= firstQuote) {
                return fallback;
            }
            String extracted = body.substring(firstQuote + 1, secondQuote).trim();
            // A value that is empty after trimming also yields the fallback.
            return extracted.isEmpty() ? fallback : extracted;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
