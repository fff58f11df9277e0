/*
 * Declares a single operation that takes a ProcessPaymentRequest and returns the resulting
 * Facture.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ProcessPaymentRequest;
import com.pelralio.suite.store.models.Facture;

/**
 * Création d'une facture rectificative.
 */
public interface RectificativeFactureService {

    Facture rectifier(ProcessPaymentRequest request);
}
