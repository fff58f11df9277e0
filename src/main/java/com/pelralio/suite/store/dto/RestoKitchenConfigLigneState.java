package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Per print config: sent, still to send and still cancelable quantities of a line. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoKitchenConfigLigneState {
    /**
     * Print config that these three quantities belong to.
     */
    private String printConfigId;
    private double envoyee;
    private double pending;
    private double annulable;
}
