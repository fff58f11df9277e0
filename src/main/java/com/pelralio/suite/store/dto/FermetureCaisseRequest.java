/*
 * Cash closing request: a user id and a nullable amount.
 */
package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FermetureCaisseRequest {

  private String userId;
  private Double enCaisse;
}
