/*
 * Exposes GET and POST on /api/compta/automatisation to read a structure's hydrated automation DTO
 * and to save one, both delegating to ComptaAutomatisationService. Only IllegalArgumentException
 * is mapped, to 400 with a ReponseError; any other exception leaves the method unhandled.
 */
package com.pelralio.suite.store.controllers.compta;

import com.pelralio.suite.store.dto.ComptaAutomatisationHydratedDto;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.compta.ComptaAutomatisationService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/compta/automatisation")
@CrossOrigin(origins = "*")
@RequiredArgsConstructor
public class ComptaAutomatisationController {

  private final ComptaAutomatisationService automatisationService;

  @GetMapping
  public ResponseEntity<?> getHydrated(@RequestParam String structureId) {
    try {
      // structureId is a required query parameter, and the service result is returned as 200
      // without further checks.
      return ResponseEntity.ok(automatisationService.getHydrated(structureId));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
    }
  }

  @PostMapping
  public ResponseEntity<?> save(@RequestBody ComptaAutomatisationHydratedDto dto) {
    try {
      // The DTO carries no @Valid, so no bean validation runs before the service call; success
      // answers 200 with the service's result.
      return ResponseEntity.ok(automatisationService.save(dto));
    } catch (IllegalArgumentException e) {
      return ResponseEntity.status(HttpStatus.BAD_REQUEST)
        .body(new ReponseError(HttpStatus.BAD_REQUEST, e.getMessage()));
    }
  }

}
