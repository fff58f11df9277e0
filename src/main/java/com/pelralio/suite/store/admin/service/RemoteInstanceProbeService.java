/*
 * Sends a GET to the "/test" path of each configured probe base URL, using one client whose
 * connect and read timeouts both come from the probe timeout property. It returns one outcome per
 * non-blank URL, in configuration order, and never throws for a failed request.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.config.AdminInstancesProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class RemoteInstanceProbeService {

    private final AdminInstancesProperties properties;

    public RemoteInstanceProbeService(AdminInstancesProperties properties) {
        this.properties = properties;
    }

    /**
     * A statusCode of 0 with ok false means the request threw, and summary then holds the
     * exception message.
     */
    public record ProbeOutcome(String probeUrl, int statusCode, boolean ok, String summary) {}

    public List<ProbeOutcome> probeAll() {
        List<ProbeOutcome> list = new ArrayList<>();
        RestTemplate rt = new RestTemplateBuilder(new RestTemplateCustomizer[0])
                .setConnectTimeout(properties.getProbeTimeout())
                .setReadTimeout(properties.getProbeTimeout())
                .build();
        for (String base : properties.getProbeUrls()) {
            if (base == null || base.isBlank()) {
                continue;
            }
            String trimmed = base.replaceAll("/+$", "");
            String url = trimmed + "/test";
            try {
                ResponseEntity<String> res = rt.getForEntity(url, String.class);
                int code = res.getStatusCode().value();
                boolean ok = res.getStatusCode().is2xxSuccessful();
                String body = res.getBody();
                // Keeps at most the first 120 characters with newlines turned into spaces; a null
                // body gives "(vide)".
                String sum = body != null ? body.substring(0, Math.min(body.length(), 120)).replace('\n', ' ') : "(vide)";
                list.add(new ProbeOutcome(url, code, ok, sum));
            } catch (RestClientException ex) {
                // With the default error handler, 4xx and 5xx responses also land here.
                list.add(new ProbeOutcome(url, 0, false, ex.getMessage()));
            }
        }
        return list;
    }
}
