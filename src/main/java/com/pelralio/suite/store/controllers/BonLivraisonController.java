/*
 * Exposes /api/bon-livraison endpoints that create BondLivraison records, list those tied to a
 * facture id within a structure, and patch one record's status. Each endpoint forwards straight to
 * BondLivraisonService. None of the handlers checks its input or catches exceptions, so errors
 * reach Spring's default error handling.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.BondLivraison;
import com.pelralio.suite.store.services.BondLivraisonService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/bon-livraison")
@CrossOrigin(origins = "*")
public class BonLivraisonController {
/**
 * Field-injected service used by all three handlers.
 */
@Autowired
private BondLivraisonService bondLivraisonService;
/**
 * The method returns void, so a successful create answers 200 with an empty body, and the saved
 * record is not sent back.
 */
@PostMapping
public void creteBondLivraison(@RequestBody BondLivraison bondLivraison){
    bondLivraisonService.create(bondLivraison);
}

@GetMapping("facture/{factureId}") 
    public ResponseEntity<?> findBondLivraison(@PathVariable String factureId , @RequestParam String structureId) {
        List<BondLivraison> bonds = bondLivraisonService.getAllBondLivraisonsWithFactureIdAndStructureId(factureId, structureId);
        return ResponseEntity.ok(bonds);
       
}

  /**
   * The whole JSON object is bound as a string-to-string map and handed to the service, which
   * decides which keys it reads.
   */
  @PatchMapping("/{id}/status")
    public ResponseEntity<?> updateBondLivraisonStatus(
            @PathVariable String id,
            @RequestBody Map<String, String> status) {
        BondLivraison updated = bondLivraisonService.updateBondLivraison(id, status);
        return ResponseEntity.ok(updated);
    }
}
