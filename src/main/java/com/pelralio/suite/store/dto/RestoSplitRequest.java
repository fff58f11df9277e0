/*
 * Bill split request: a list of parts, each given as a RestoSplitPartRequest.
 */
package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RestoSplitRequest {
    private List<RestoSplitPartRequest> parts;
}
