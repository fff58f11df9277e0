/*
 * Exposes read-only lookup lists under /api/reference-data, all taken from ReferenceDataService.
 * The country and city endpoints turn entities into lists of names, societe-types and currencies
 * each pick one entry from the getAllReferenceData map, and /all returns that whole map. No
 * handler catches exceptions, so service failures fall through to Spring's default error handling.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.models.Pays;
import com.pelralio.suite.store.models.Ville;
import com.pelralio.suite.store.services.ReferenceDataService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/reference-data")
@CrossOrigin(origins = "*")
public class ReferenceDataController {


    private final ReferenceDataService referenceDataService;

    @Autowired
    public ReferenceDataController(ReferenceDataService referenceDataService) {
        this.referenceDataService = referenceDataService;
    }

    @GetMapping("/pays")
    public ResponseEntity<List<String>> getAllPays() {
        // Names keep the order in which the service returns the countries; nothing here sorts them
        // or removes duplicates.
        List<String> paysNoms = referenceDataService.getAllPays().stream()
                .map(Pays::getNom)
                .collect(Collectors.toList());
        return ResponseEntity.ok(paysNoms);
    }

    @GetMapping("/villes")
    public ResponseEntity<List<String>> getVillesByPays(@RequestParam String pays) {
        // pays is a required query parameter passed to the service unchanged, and only the city
        // names are returned.
        List<String> villesNoms = referenceDataService.getVillesByPays(pays).stream()
                .map(Ville::getNom)
                .collect(Collectors.toList());
        return ResponseEntity.ok(villesNoms);
    }

    @GetMapping("/societe-types")
    public ResponseEntity<List<String>> getSocieteTypes() {
        // The value stored under "societeTypes" is cast to a list of strings; if the key is absent
        // the result is null, and the response is 200 with an empty body.
        List<String> societeTypes = (List<String>) referenceDataService.getAllReferenceData().get("societeTypes");
        return ResponseEntity.ok(societeTypes);
    }


    @GetMapping("/currencies")
    public ResponseEntity<?> getCurrencies() {
        // Currencies are returned exactly as the list of string maps stored under "currencies".
        List<Map<String, String>> currencies = (List<Map<String, String>>) referenceDataService.getAllReferenceData()
                .get("currencies");
        return ResponseEntity.ok(currencies);
    }

    @GetMapping("/all")
    public ResponseEntity<Map<String, Object>> getAllReferenceData() {
        return ResponseEntity.ok(referenceDataService.getAllReferenceData());
    }
}
