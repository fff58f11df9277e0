package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Splits one equipment's quantity into three buckets; each is a boxed Double and may be null.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EquipementPeremptionRowDto {

  private Equipement equipement;

  /** Quantité déjà périmée. */
  private Double dejaPerime;

  /** Quantité en cours de péremption. */
  private Double encourDePermemtion;

  /** Quantité encore bonne. */
  private Double encorBien;
}
