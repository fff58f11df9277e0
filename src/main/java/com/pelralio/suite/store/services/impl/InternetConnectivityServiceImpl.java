/*
 * Answers whether Internet access is available; this bean exists only under the local and localdev
 * profiles. It first sends an HTTP GET to a configured URL through a RestTemplate whose connect
 * and read timeouts share one configured value, and any 2xx answer counts as success. If that
 * fails, it tries a plain TCP connection to the configured mail server with the same timeout. Each
 * probe turns every failure into false, so callers get a boolean rather than an exception.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.InternetConnectivityService;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Détection d'accès Internet via une requête HTTP GET légère.
 *
 * <p>URL de test configurable (défaut : {@code https://connectivitycheck.gstatic.com/generate_204}).
 * Si la sonde HTTP échoue, la joignabilité du serveur SMTP configuré sert de signal secondaire.</p>
 */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class InternetConnectivityServiceImpl implements InternetConnectivityService {

    private final RestTemplate restTemplate;
    private final String checkUrl;
    private final String smtpHost;
    private final int smtpPort;
    // One value in milliseconds governs the HTTP connect, the HTTP read and the SMTP socket
    // connect, so a call where every step stalls waits through each of them in turn.
    private final int timeoutMs;

    public InternetConnectivityServiceImpl(
            @Value("${app.outbox.connectivity-check-url:https://connectivitycheck.gstatic.com/generate_204}")
            String checkUrl,
            @Value("${app.outbox.connectivity-check-timeout-ms:4000}") int timeoutMs,
            @Value("${spring.mail.host:}") String smtpHost,
            @Value("${spring.mail.port:587}") int smtpPort) {
        // Null values become empty strings, which later disable the matching probe instead of
        // causing errors.
        this.checkUrl = checkUrl == null ? "" : checkUrl.trim();
        this.smtpHost = smtpHost == null ? "" : smtpHost.trim();
        this.smtpPort = smtpPort;
        this.timeoutMs = timeoutMs;

        // An Apache HttpClient backs the RestTemplate, and the timeouts set on this factory apply
        // to its connections.
        HttpComponentsClientHttpRequestFactory factory =
                new HttpComponentsClientHttpRequestFactory(HttpClients.createDefault());
        factory.setConnectTimeout(Duration.ofMillis(timeoutMs));
        factory.setReadTimeout(Duration.ofMillis(timeoutMs));
        this.restTemplate = new RestTemplate(factory);
    }

    @Override
    public boolean isInternetReachable() {
        // 1) Sonde HTTP
        if (httpProbe()) {
            return true;
        }
        // 2) Signal SMTP de secours
        return smtpPortReachable();
    }

    private boolean httpProbe() {
        // An empty URL, e.g. a property set to blank, skips the HTTP probe and leaves the answer
        // to SMTP.
        if (checkUrl.isEmpty()) {
            return false;
        }
        try {
            ResponseEntity<Void> r = restTemplate.exchange(
                    checkUrl,
                    HttpMethod.GET,
                    null,
                    Void.class);
            // With the default URL a 204 reply counts as success; error statuses that RestTemplate
            // raises as exceptions end up in the catch below.
            boolean ok = r.getStatusCode().is2xxSuccessful();
            log.trace("Outbox connectivité: GET {} → {}", checkUrl, r.getStatusCode());
            return ok;
        } catch (Exception e) {
            log.trace("Outbox connectivité HTTP indisponible: {}", e.getMessage());
            return false;
        }
    }

    private boolean smtpPortReachable() {
        // spring.mail.host defaults to empty, so with it unset only the HTTP probe can report
        // access.
        if (smtpHost.isEmpty() || smtpPort <= 0) {
            return false;
        }
        // Only the TCP connection is tested, with no SMTP exchange, and try-with-resources closes
        // the socket right after.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(smtpHost, smtpPort), timeoutMs);
            log.trace("Outbox connectivité: SMTP {}:{} joignable", smtpHost, smtpPort);
            return true;
        } catch (Exception e) {
            log.trace("Outbox connectivité SMTP indisponible: {}", e.getMessage());
            return false;
        }
    }
}
