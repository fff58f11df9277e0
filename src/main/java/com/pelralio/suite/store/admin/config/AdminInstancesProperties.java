/*
 * Binds the admin.instances settings: a list of probe URLs, empty unless configured, and a probe
 * timeout that defaults to four seconds.
 */
package com.pelralio.suite.store.admin.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "admin.instances")
public class AdminInstancesProperties {

    private List<String> probeUrls = new ArrayList<>();
    private Duration probeTimeout = Duration.ofSeconds(4);
}
