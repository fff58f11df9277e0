/*
 * Public view of a local partner, holding its identifiers and location, built through Lombok's
 * builder or either constructor.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalPartnerPublicDto {

    private String id;
    private String code;
    private String displayName;

    private String ville;

    private String pays;
}
