/*
 * Declares kitchen-ticket operations for one cart, and each call is scoped by structure id, user
 * id and cart id. Reading and syncing both return a state response, while printing and cancelling
 * return an action response. Each call that changes the ticket also takes its own request object.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.PanierKitchenActionResponse;
import com.pelralio.suite.store.dto.PanierKitchenCancelRequest;
import com.pelralio.suite.store.dto.PanierKitchenPrintRequest;
import com.pelralio.suite.store.dto.PanierKitchenStateResponse;
import com.pelralio.suite.store.dto.PanierKitchenSyncRequest;

/**
 * Ticket cuisine d'un panier : état, synchronisation, impression et annulation.
 */
public interface PanierKitchenService {

    PanierKitchenStateResponse getKitchenState(String structureId, String userId, String panierId);

    PanierKitchenStateResponse kitchenSync(String structureId, String userId, String panierId, PanierKitchenSyncRequest request);

    PanierKitchenActionResponse kitchenPrint(String structureId, String userId, String panierId, PanierKitchenPrintRequest request);

    PanierKitchenActionResponse kitchenCancel(String structureId, String userId, String panierId, PanierKitchenCancelRequest request);
}
