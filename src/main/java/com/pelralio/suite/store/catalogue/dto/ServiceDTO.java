/*
 * Carries one bookable service to the storefront: price, category key, image with gradient
 * fallback, and the day and hour labels offered for booking.
 */
package com.pelralio.suite.store.catalogue.dto;

import java.util.List;

public record ServiceDTO(
        String id,
        String name,
        String description,
        long price,
        String categoryKey,
        String durationLabel,
        String locationLabel,
        String icon,
        String imageUrl,            // optional hero image
        String gradientFrom,        // CSS hex — fallback
        String gradientTo,          // CSS hex — fallback
        List<String> availableDays,
        List<String> availableHours
) {}
