/*
 * Lombok value holder for a message and a flag.
 */
package com.pelralio.suite.store.dto.compta;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class InitResponseDto {

    private String message;
    /**
     * Primitive, so the getter is isDejaInitialise and the default is false.
     */
    private boolean dejaInitialise;
}
