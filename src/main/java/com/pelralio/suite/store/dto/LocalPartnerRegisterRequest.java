/*
 * Mutable Lombok bean holding a local partner's registration form fields.
 */
package com.pelralio.suite.store.dto;

import lombok.Data;

@Data
public class LocalPartnerRegisterRequest {

    private String raisonSociale;
    private String nomCommercial;
    private String email;
    private String telephone;
    private String pays;
    private String ville;
    private String adresse;
    private String description;
    /**
     * Boxed, so an omitted value stays null rather than false.
     */
    private Boolean acceptCgu;
}
