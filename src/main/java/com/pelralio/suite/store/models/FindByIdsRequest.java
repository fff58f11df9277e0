package com.pelralio.suite.store.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Corps de requête : liste d'identifiants à charger. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FindByIdsRequest {
    /**
     * Null when the request body omits the field.
     */
    private List<String> ids;
}
