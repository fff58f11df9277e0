/*
 * Forwards JSON POST, PUT and GET calls, binary GET downloads and one multipart upload to a remote
 * HTTP API whose base URL comes from configuration, and turns most outcomes into a ResponseEntity.
 * Every public forward method first goes through requireEnabled, which throws
 * IllegalStateException when the proxy is not configured or the circuit is open. A shared
 * AtomicLong acts as a simple circuit breaker. Connection failures and 502, 503 or 504 replies set
 * it to now plus circuitOpenMs, during which isEnabled reports false. A reply passed to onSuccess,
 * or a 2xx binary reply, clears it. Other HTTP errors are relayed with their status and a parsed
 * body.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.exception.ClientErrorMessages;
import com.pelralio.suite.store.services.RemoteApiProxyService;

import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Relais HTTP vers l'API distante.
 * <p>
 * Le proxy n'est actif que sur les profils local/localdev, avec une URL configurée.
 * Quand l'API distante est injoignable, il bascule temporairement en mode local.
 */
@Service
@Slf4j
public class RemoteApiProxyServiceImpl implements RemoteApiProxyService {

    /**
     * Used by forwardPost, forwardPut and every JSON or binary GET; its timeouts and error
     * handling come from the injected bean.
     */
    private final RestTemplate restTemplate;
    /**
     * Only used by forwardPostForSync, so sync traffic can have different settings from the
     * regular template.
     */
    private final RestTemplate syncRestTemplate;
    /**
     * Built in the constructor with its own connect and read timeouts, and only used for the
     * header-media multipart upload.
     */
    private final RestTemplate multipartRestTemplate;
    private final Environment environment;
    /**
     * Only used by buildErrorResponse, to turn JSON error bodies into maps or lists.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final String baseUrl;
    private final boolean remoteApiEnabled;
    /**
     * Length of the local fallback window in milliseconds, never below 5000.
     */
    private final long circuitOpenMs;

    /** 0 = proxy actif ; sinon epoch ms jusqu’à quand la bascule reste locale */
    private final java.util.concurrent.atomic.AtomicLong circuitOpenUntilMs = new java.util.concurrent.atomic.AtomicLong(0L);

    /**
     * The connect timeout property only feeds the multipart template here. The injected templates
     * keep whatever timeouts their beans were given.
     */
    @Autowired
    public RemoteApiProxyServiceImpl(
            @Qualifier("restTemplate") RestTemplate restTemplate,
            @Qualifier("syncRestTemplate") RestTemplate syncRestTemplate,
            Environment environment,
            @Value("${remote.api.base-url:}") String baseUrl,
            @Value("${remote.api.enabled:true}") boolean remoteApiEnabled,
            @Value("${remote.api.circuit-open-ms:120000}") long circuitOpenMs,
            @Value("${remote.api.timeout:3000}") int connectTimeoutMs,
            @Value("${remote.api.multipart-read-timeout:900000}") int multipartReadTimeoutMs) {
        this.restTemplate = restTemplate;
        this.syncRestTemplate = syncRestTemplate;
        int connect = Math.max(500, connectTimeoutMs);
        // The read timeout is never shorter than the connect timeout. With timeout=200 and
        // multipart-read-timeout=300, connect becomes 500 and read 500. The defaults give 3000 and
        // 900000.
        int read = Math.max(connect, multipartReadTimeoutMs);
        this.multipartRestTemplate = multipartRestTemplate(connect, read);
        this.environment = environment;
        // A missing or blank URL becomes "", which isConfigured treats as "not configured".
        this.baseUrl = baseUrl != null ? baseUrl.trim() : "";
        this.remoteApiEnabled = remoteApiEnabled;
        // For example, circuit-open-ms=1000 is raised to 5000, while the default 120000 is kept.
        this.circuitOpenMs = Math.max(5000L, circuitOpenMs);
    }

    @Override
    public boolean isProxyConfigured() {
        return isConfigured();
    }

    @Override
    public boolean isEnabled() {
        // Reports false when the proxy is not configured, or while the stored deadline is still in
        // the future. Once the deadline has passed, it reports true and clears the deadline.
        if (!isConfigured()) {
            return false;
        }
        long until = circuitOpenUntilMs.get();
        if (until > 0 && System.currentTimeMillis() < until) {
            return false;
        }
        if (until > 0) {
            // compareAndSet only clears the exact expired deadline it read. If another thread has
            // just stored a new deadline through markRemoteUnavailable, that deadline survives.
            circuitOpenUntilMs.compareAndSet(until, 0L);
        }
        return true;
    }

    /**
     * All three are needed: the enabled flag, a non-blank URL and an active profile named local or
     * localdev (compared ignoring case). Any other profile disables the proxy even when a URL is
     * set.
     */
    private boolean isConfigured() {
        if (!remoteApiEnabled || !StringUtils.hasText(baseUrl)) {
            return false;
        }
        for (String profile : environment.getActiveProfiles()) {
            if ("local".equalsIgnoreCase(profile) || "localdev".equalsIgnoreCase(profile)) {
                return true;
            }
        }
        return false;
    }

    private void markRemoteHealthy() {
        // getAndSet returns the old deadline, so the info line is only logged on the transition
        // from fallback back to proxy, not on every success.
        long prev = circuitOpenUntilMs.getAndSet(0L);
        if (prev > 0) {
            log.info("API distante de nouveau joignable → proxy réactivé ({})", baseUrl);
        }
    }

    /**
     * Each failure pushes the deadline to now plus circuitOpenMs, so repeated failures keep
     * extending the fallback window.
     */
    private void markRemoteUnavailable(String reason) {
        long until = System.currentTimeMillis() + circuitOpenMs;
        long prev = circuitOpenUntilMs.getAndSet(until);
        // The warning is only logged when the circuit was closed or its old deadline had already
        // passed. Further failures inside an open window stay silent. With 120000 ms the message
        // reads 120s.
        if (prev == 0 || System.currentTimeMillis() >= prev) {
            log.warn("API distante indisponible ({}), bascule locale pour {}s — {}",
                    reason, circuitOpenMs / 1000, baseUrl);
        }
    }

    /**
     * Only these three gateway or availability codes open the circuit. 4xx and other 5xx errors
     * are relayed without affecting it.
     */
    private boolean isGatewayOrUnavailable(HttpStatusCodeException e) {
        int code = e.getStatusCode().value();
        return code == 502 || code == 503 || code == 504;
    }

    private <T> ResponseEntity<T> onSuccess(ResponseEntity<T> response) {
        markRemoteHealthy();
        return response;
    }

    private ResponseEntity<?> onHttpStatusError(String url, HttpStatusCodeException e) {
        if (isGatewayOrUnavailable(e)) {
            markRemoteUnavailable(e.getStatusCode().value() + " " + e.getStatusCode());
            // The remote body is discarded for these codes and replaced by the generic unreachable
            // message, keeping the remote status.
            return unavailableBody(e.getStatusCode().value());
        }
        return buildErrorResponse(e);
    }

    private ResponseEntity<?> onConnectError(String url, ResourceAccessException e) {
        markRemoteUnavailable("connexion: " + e.getMessage());
        // Timeouts and refused connections surface as ResourceAccessException and are reported as
        // 503.
        return unavailableBody(HttpStatus.SERVICE_UNAVAILABLE.value());
    }

    /**
     * The body is a one-key map whose "message" holds client-facing text from ClientErrorMessages.
     * The status is passed through unchanged.
     */
    private static ResponseEntity<?> unavailableBody(int status) {
        return ResponseEntity.status(status)
                .body(Map.of("message", ClientErrorMessages.forClient("remote api unreachable")));
    }

    @Override
    public <T> ResponseEntity<?> forwardPost(String path, Object body, Class<T> responseType) {
        return post(restTemplate, path, body, responseType);
    }

    @Override
    public <T> ResponseEntity<?> forwardPostForSync(String path, Object body, Class<T> responseType) {
        return post(syncRestTemplate, path, body, responseType);
    }

    @Override
    public ResponseEntity<?> forwardHeaderMedia(String structureId, byte[] bytes, String fileName, String contentType) {
        // The guard runs before anything is built, so a disabled proxy throws instead of returning
        // a response.
        requireEnabled();
        String url = baseUrl + "/api/crm-campaigns/header-media";
        // ByteArrayResource has no filename of its own, so getFilename is overridden to name the
        // file part. A null or blank name falls back to file.bin.
        String safeName = fileName != null && !fileName.isBlank() ? fileName : "file.bin";

        // Null bytes are sent as an empty file part.
        org.springframework.core.io.ByteArrayResource resource = new org.springframework.core.io.ByteArrayResource(bytes != null ? bytes : new byte[0]) {
            @Override
            public String getFilename() {
                return safeName;
            }
        };
        HttpHeaders fileHeaders = new HttpHeaders();
        // The part's content type is only set when one is given. A malformed value makes
        // parseMediaType throw here, outside the try block, so that exception reaches the caller.
        if (StringUtils.hasText(contentType)) {
            fileHeaders.setContentType(MediaType.parseMediaType(contentType));
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("structureId", structureId);
        form.add("file", new HttpEntity<>(resource, fileHeaders));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(form, headers);
        try {
            // The reply is read as a raw Map regardless of its content.
            return onSuccess(multipartRestTemplate.exchange(url, HttpMethod.POST, entity, Map.class));
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            return onHttpStatusError(url, e);
        } catch (ResourceAccessException e) {
            return onConnectError(url, e);
        } catch (Exception e) {
            log.error("Erreur lors de l'appel multipart {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", ClientErrorMessages.forClient(e)));
        }
    }

    /** RestTemplate avec ses propres timeouts de connexion et de lecture pour les envois multipart. */
    private static RestTemplate multipartRestTemplate(int connectTimeoutMs, int readTimeoutMs) {
        // The client uses default settings. Timeouts are applied only through the request factory.
        CloseableHttpClient client = HttpClients.custom().build();
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(client);
        factory.setConnectTimeout(Duration.ofMillis(connectTimeoutMs));
        factory.setReadTimeout(Duration.ofMillis(readTimeoutMs));
        return new RestTemplate(factory);
    }

    private <T> ResponseEntity<?> post(RestTemplate template, String path, Object body, Class<T> responseType) {
        requireEnabled();
        String url = baseUrl + path;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
        // A null body yields an entity with headers only.
        HttpEntity<Object> entity = new HttpEntity<>(body, headers);
        try {
            return onSuccess(template.exchange(url, HttpMethod.POST, entity, responseType));
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            return onHttpStatusError(url, e);
        } catch (ResourceAccessException e) {
            return onConnectError(url, e);
        } catch (Exception e) {
            log.error("Erreur lors de l'appel POST {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", ClientErrorMessages.forClient(e)));
        }
    }

    @Override
    public <T> ResponseEntity<?> forwardPut(String path, Object body, Class<T> responseType) {
        // Same flow as post but always on restTemplate with PUT, and with the same error mapping.
        requireEnabled();
        String url = baseUrl + path;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
        HttpEntity<Object> entity = new HttpEntity<>(body, headers);
        try {
            return onSuccess(restTemplate.exchange(url, HttpMethod.PUT, entity, responseType));
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            return onHttpStatusError(url, e);
        } catch (ResourceAccessException e) {
            return onConnectError(url, e);
        } catch (Exception e) {
            log.error("Erreur lors de l'appel PUT {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", ClientErrorMessages.forClient(e)));
        }
    }

    @Override
    public <T> ResponseEntity<?> forwardGet(String path, Class<T> responseType, Map<String, String> queryParams) {
        // Wraps the Class in a ParameterizedTypeReference so plain and generic response types
        // share one GET path.
        return forwardGet(path, ParameterizedTypeReference.forType(responseType), queryParams);
    }

    @Override
    public <T> ResponseEntity<?> forwardJustGet(String path, Class<T> responseType) {
        return forwardGet(path, ParameterizedTypeReference.forType(responseType));
    }

    @Override
    public <T> ResponseEntity<?> forwardGet(String path, ParameterizedTypeReference<T> typeRef, Map<String, String> queryParams) {
        requireEnabled();
        org.springframework.web.util.UriComponentsBuilder builder = org.springframework.web.util.UriComponentsBuilder
                .fromUriString(baseUrl + path);
        if (queryParams != null && !queryParams.isEmpty()) {
            // Each map entry becomes one query parameter. A null or empty map adds no query
            // string. toUriString encodes the values, so {"q":"a b"} yields ?q=a%20b.
            queryParams.forEach(builder::queryParam);
        }
        String url = builder.toUriString();
        return doGet(url, typeRef);
    }

    @Override
    public <T> ResponseEntity<?> forwardGet(String path, ParameterizedTypeReference<T> typeRef) {
        requireEnabled();
        // Runs the URL through the builder even without parameters, so it is encoded the same way
        // as the parameterised variant.
        String url = org.springframework.web.util.UriComponentsBuilder.fromUriString(baseUrl + path).toUriString();
        return doGet(url, typeRef);
    }

    /**
     * Only an Accept header is sent, with no content type, and the call always uses restTemplate.
     */
    private <T> ResponseEntity<?> doGet(String url, ParameterizedTypeReference<T> typeRef) {
        log.debug("forwardGet {}", url);
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
        HttpEntity<Void> entity = new HttpEntity<>(headers);
        try {
            return onSuccess(restTemplate.exchange(url, HttpMethod.GET, entity, typeRef));
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            return onHttpStatusError(url, e);
        } catch (ResourceAccessException e) {
            return onConnectError(url, e);
        } catch (Exception e) {
            log.error("Erreur lors de l'appel GET {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("message", ClientErrorMessages.forClient(e)));
        }
    }

    /**
     * Uses execute with a request callback and a response extractor instead of exchange, so it can
     * forward a Range header, keep the remote status and copy selected headers. Unlike the JSON
     * paths, error cases return byte bodies or empty bodies rather than message maps.
     */
    @Override
    public ResponseEntity<byte[]> forwardGetBinary(String path, String rangeHeader) {
        requireEnabled();
        String url = org.springframework.web.util.UriComponentsBuilder.fromUriString(baseUrl + path).toUriString();
        try {
            ResponseEntity<byte[]> response = restTemplate.execute(url, HttpMethod.GET, request -> {
                // Accepts any media type, since the payload is binary of unknown kind.
                request.getHeaders().setAccept(java.util.Collections.singletonList(MediaType.ALL));
                if (StringUtils.hasText(rangeHeader)) {
                    // The Range value is forwarded verbatim, letting the remote answer 206 with a
                    // Content-Range.
                    request.getHeaders().set(HttpHeaders.RANGE, rangeHeader);
                }
            }, remote -> {
                byte[] body;
                try (InputStream in = remote.getBody()) {
                    // The whole body is buffered in memory, and a null stream becomes an empty
                    // array.
                    body = in == null ? new byte[0] : in.readAllBytes();
                }
                HttpHeaders out = new HttpHeaders();
                if (remote.getHeaders().getContentType() != null) {
                    out.setContentType(remote.getHeaders().getContentType());
                }
                // Besides the content type, only these three headers are copied. Blank values are
                // skipped and all other remote headers are dropped.
                copyHeader(remote.getHeaders(), out, HttpHeaders.CONTENT_RANGE);
                copyHeader(remote.getHeaders(), out, HttpHeaders.ACCEPT_RANGES);
                copyHeader(remote.getHeaders(), out, HttpHeaders.CONTENT_DISPOSITION);
                // The remote status is kept, so a 206 partial reply passes through with
                // Content-Length set to the buffered length.
                return ResponseEntity.status(remote.getStatusCode())
                        .headers(out)
                        .contentLength(body.length)
                        .body(body);
            });
            // A null result is treated like an outage: it opens the circuit and returns an empty
            // 502.
            if (response == null) {
                markRemoteUnavailable("réponse binaire nulle");
                return ResponseEntity.status(HttpStatus.BAD_GATEWAY).build();
            }
            // Here only a 2xx status closes the circuit. A non-2xx status that reaches this point
            // without an exception is returned as is, and a 502, 503 or 504 still opens the
            // circuit.
            if (response.getStatusCode().is2xxSuccessful()) {
                markRemoteHealthy();
            } else if (response.getStatusCode().value() == 502
                    || response.getStatusCode().value() == 503
                    || response.getStatusCode().value() == 504) {
                markRemoteUnavailable(String.valueOf(response.getStatusCode().value()));
            }
            return response;
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            if (isGatewayOrUnavailable(e)) {
                markRemoteUnavailable(e.getStatusCode().value() + " " + e.getStatusCode());
            }
            // The error body is relayed as raw bytes with the remote status, even for 502 to 504,
            // instead of the generic message used by the JSON paths.
            return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsByteArray());
        } catch (ResourceAccessException e) {
            markRemoteUnavailable("connexion: " + e.getMessage());
            // Connection failures return an empty 503 after opening the circuit.
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
        } catch (Exception e) {
            log.error("Erreur lors de l'appel GET binaire {}: {}", url, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * The exception is not converted to a response, so callers must be ready for
     * IllegalStateException when the proxy is off or in fallback.
     */
    private void requireEnabled() {
        if (!isEnabled()) {
            throw new IllegalStateException(
                    "Le lien avec le serveur distant n'est pas disponible sur ce poste. "
                            + "Réessayez quand la connexion Internet du serveur est revenue.");
        }
    }

    private static void copyHeader(HttpHeaders from, HttpHeaders to, String name) {
        // Only the first value of a multi-valued header is copied.
        String value = from.getFirst(name);
        if (StringUtils.hasText(value)) {
            to.set(name, value);
        }
    }

    private ResponseEntity<?> buildErrorResponse(HttpStatusCodeException e) {
        // HttpStatus.valueOf throws IllegalArgumentException for codes it does not know, such as
        // 499, and that exception propagates out of the calling catch block.
        HttpStatus status = HttpStatus.valueOf(e.getStatusCode().value());
        String bodyStr = e.getResponseBodyAsString();
        // Bodies starting with "<", such as HTML error pages, are replaced by the generic message
        // while keeping the status.
        if (bodyStr != null && bodyStr.trim().startsWith("<")) {
            return unavailableBody(status.value());
        }
        Object body = bodyStr;
        if (StringUtils.hasText(bodyStr)) {
            try {
                // A JSON body is parsed so it is re-serialised as JSON. For example, {"error":"x"}
                // becomes a map, while "not json" fails to parse and is returned as the raw
                // string.
                body = objectMapper.readValue(bodyStr, Object.class);
            } catch (Exception ignored) {
            }
        }
        return ResponseEntity.status(status).body(body);
    }
}
