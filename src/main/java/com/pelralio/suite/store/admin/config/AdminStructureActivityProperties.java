/*
 * Binds admin.structure-activity with one integer, onlineThresholdHours, which defaults to 72
 * hours.
 */
package com.pelralio.suite.store.admin.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "admin.structure-activity")
public class AdminStructureActivityProperties {

    private int onlineThresholdHours = 72;
}
