/*
 * A country with the list of cities it covers.
 */
package com.pelralio.suite.store.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LocalPartnerZoneCoverage {
    private String country;
    /**
     * Starts as an empty list; the all-args constructor replaces it, even with null.
     */
    private List<String> cities = new ArrayList<>();
}
