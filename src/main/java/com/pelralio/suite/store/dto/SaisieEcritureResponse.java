/*
 * Lombok data holder grouping a numeroDossier and a saisieId with a list of ComptaEcriture
 * entries, with accessors, equals, hashCode and toString.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.compta.ComptaEcriture;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SaisieEcritureResponse {
    private String numeroDossier;
    private String saisieId;
    private List<ComptaEcriture> ecritures;
}
