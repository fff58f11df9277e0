package com.pelralio.suite.store.catalogue.dto;

import java.util.List;

/**
 * price and the add-on prices are whole amounts in the smallest unit; gradient and icon fields are
 * used only when imageUrl is absent.
 */
public record ProductDTO(
        String id,
        String name,
        String description,
        long price,
        String categoryKey,
        String imageUrl,                // optional remote picture
        String gradientFrom,            // CSS hex — fallback when no image
        String gradientTo,              // CSS hex — fallback when no image
        String icon,                    // material icon name (fallback)
        List<VariantGroup> variants,
        List<OptionGroup> optionGroups, // optional add-ons
        boolean notesEnabled,           // whether to show a notes field
        String notesLabel,
        boolean accompanimentsEnabled,  // whether to show accompaniment section
        Integer accompanimentMin,       // min items to select
        Integer accompanimentMax,       // max items allowed
        List<ChoiceItem> sideChoices,   // accompagnement choices
        List<BoissonOffer> boissonOffers // drink offers
) {

    public record VariantGroup(
            String label,
            List<String> options
    ) {}

    public record OptionGroup(
            String label,
            List<OptionItem> items
    ) {}

    public record OptionItem(
            String label,
            long price
    ) {}

    /** Accompaniment / simple choice item with price. */
    public record ChoiceItem(
            String id,
            String label,
            long price
    ) {}

    /**
     * A drink offer with its volume and price.
     */
    public record BoissonOffer(
            String id,
            String libelle,
            double volumeLitres,
            long price,
            boolean bottle
    ) {}
}
