/*
 * Holds a structure id, an object id and a start and end time that together select the data for a
 * statistics request, with Lombok accessors and constructors.
 */
package com.pelralio.suite.store.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class GetStatsDatasRequestDto {
    private String structureId;
    
    private String apiObjetId;
    
    private OffsetDateTime startDate;
    
    private OffsetDateTime endDate;
}
