/*
 * Exposes read-only accounting reports over HTTP GET under one base path, each endpoint binding
 * query parameters and handing them unchanged to one of seven injected report services. Every
 * handler follows the same pattern: it calls the service, wraps the returned DTO in a 200
 * response, and turns an IllegalArgumentException thrown by the service into an empty 400
 * response. Optional parameters reach the services as null, so any defaulting, such as a missing
 * prior exercise or an open date range, is decided inside the services. No request state is kept
 * in the controller beyond the injected services.
 */
package com.pelralio.suite.store.controllers.compta;

import com.pelralio.suite.store.dto.compta.BalanceDto;
import com.pelralio.suite.store.dto.compta.BalanceTiersDto;
import com.pelralio.suite.store.dto.compta.BilanDto;
import com.pelralio.suite.store.dto.compta.CompteResultatDto;
import com.pelralio.suite.store.dto.compta.GrandLivreCompteDto;
import com.pelralio.suite.store.dto.compta.GrandLivreDto;
import com.pelralio.suite.store.dto.compta.GrandLivreTiersDto;
import com.pelralio.suite.store.dto.compta.JournalComptableDto;
import com.pelralio.suite.store.dto.compta.SyntheseComptableDto;
import com.pelralio.suite.store.models.enums.ComptaTypeTiers;
import com.pelralio.suite.store.services.compta.ComptaBalanceService;
import com.pelralio.suite.store.services.compta.ComptaBilanService;
import com.pelralio.suite.store.services.compta.ComptaCompteResultatService;
import com.pelralio.suite.store.services.compta.ComptaEtatsTiersService;
import com.pelralio.suite.store.services.compta.ComptaGrandLivreService;
import com.pelralio.suite.store.services.compta.ComptaJournalComptableService;
import com.pelralio.suite.store.services.compta.ComptaSyntheseService;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates a constructor over the final fields, and Spring uses it to inject the services,
 * so adding a final field adds a constructor argument that must be resolvable as a bean.
 */
@Slf4j
@RestController
@RequestMapping("/api/compta/reporting")
@RequiredArgsConstructor
public class ComptaReportingController {

  /**
   * The services are split by report, and each handler uses exactly one of them; the journal,
   * grand-livre, balance and tiers services each serve more than one endpoint.
   */
  private final ComptaSyntheseService syntheseService;
  private final ComptaBilanService bilanService;
  private final ComptaJournalComptableService journalService;
  private final ComptaGrandLivreService grandLivreService;
  private final ComptaBalanceService balanceService;
  private final ComptaCompteResultatService compteResultatService;
  private final ComptaEtatsTiersService etatsTiersService;

  // ===== SYNTHÈSE COMPTABLE =====

  @GetMapping("/synthese")
  public ResponseEntity<SyntheseComptableDto> getSynthese(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam(required = false) String exerciceIdNMoins1
  ) {
    // Only IllegalArgumentException is caught, so any other exception thrown by the service
    // escapes the handler and is answered by Spring's default error handling rather than a 400.
    try {
      SyntheseComptableDto synthese = syntheseService.getSynthese(structureId, exerciceId, exerciceIdNMoins1);
      return ResponseEntity.ok(synthese);
    } catch (IllegalArgumentException e) {
      // The 400 carries no body, so the exception message never reaches the caller.
      return ResponseEntity.badRequest().build();
    }
  }

  // ===== BILAN COMPTABLE =====

  @GetMapping("/bilan")
  public ResponseEntity<BilanDto> getBilan(
    @RequestParam String structureId,
    @RequestParam String exerciceId
  ) {
    try {
      BilanDto bilan = bilanService.getBilan(structureId, exerciceId);
      return ResponseEntity.ok(bilan);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  // ===== JOURNAL COMPTABLE =====

  @GetMapping("/journal")
  public ResponseEntity<JournalComptableDto> getJournal(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam(required = false) String statut
  ) {
    try {
      // statut is optional and is forwarded as null when absent, leaving the choice of which
      // entries to include to the service.
      JournalComptableDto journal = journalService.getJournal(structureId, exerciceId, statut);
      return ResponseEntity.ok(journal);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Same as /journal, but typeJournal is required here, so a request without it is rejected by
   * Spring with a 400 before the method runs.
   */
  @GetMapping("/journal/by-type")
  public ResponseEntity<JournalComptableDto> getJournalByType(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam String typeJournal,
    @RequestParam(required = false) String statut
  ) {
    try {
      JournalComptableDto journal = journalService.getJournalByType(structureId, exerciceId, typeJournal, statut);
      return ResponseEntity.ok(journal);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Both bounds are required and must be ISO-8601 date-times with an offset; a value that fails to
   * parse is rejected by Spring with a 400 before the service is called, and whether dateDebut may
   * come after dateFin is left to the service.
   */
  @GetMapping("/journal/periode")
  public ResponseEntity<JournalComptableDto> getJournalPeriode(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateDebut,
    @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateFin,
    @RequestParam(required = false) String statut
  ) {
    try {
      JournalComptableDto journal = journalService.getJournalPeriode(structureId, exerciceId, dateDebut, dateFin, statut);
      return ResponseEntity.ok(journal);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  // ===== GRAND LIVRE =====

  @GetMapping("/grand-livre")
  public ResponseEntity<GrandLivreDto> getGrandLivre(
    @RequestParam String structureId,
    @RequestParam String exerciceId
  ) {
    try {
      // The whole-exercise ledger; this endpoint accepts no date or account filter.
      GrandLivreDto grandLivre = grandLivreService.getGrandLivre(structureId, exerciceId);
      return ResponseEntity.ok(grandLivre);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Unlike /journal/periode, both bounds are optional here, so either one may reach the service as
   * null while compteId stays mandatory.
   */
  @GetMapping("/grand-livre/compte")
  public ResponseEntity<GrandLivreCompteDto> getGrandLivreCompte(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam String compteId,
    @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateDebut,
    @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateFin
  ) {
    try {
      GrandLivreCompteDto grandLivreCompte = grandLivreService.getGrandLivreCompte(structureId, exerciceId, compteId, dateDebut, dateFin);
      return ResponseEntity.ok(grandLivreCompte);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  // ===== BALANCE COMPTABLE =====

  @GetMapping("/balance")
  public ResponseEntity<BalanceDto> getBalance(
    @RequestParam String structureId,
    @RequestParam String exerciceId
  ) {
    try {
      BalanceDto balance = balanceService.getBalance(structureId, exerciceId);
      return ResponseEntity.ok(balance);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Period variant of /balance, in which both bounds are required, unlike the optional bounds of
   * the tiers endpoints.
   */
  @GetMapping("/balance/periode")
  public ResponseEntity<BalanceDto> getBalancePeriode(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateDebut,
    @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateFin
  ) {
    try {
      BalanceDto balance = balanceService.getBalancePeriode(structureId, exerciceId, dateDebut, dateFin);
      return ResponseEntity.ok(balance);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  // ===== COMPTE DE RÉSULTAT =====

  @GetMapping("/compte-resultat")
  public ResponseEntity<CompteResultatDto> getCompteResultat(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam(required = false) String exerciceIdNMoins1
  ) {
    try {
      CompteResultatDto compteResultat = compteResultatService.getCompteResultat(structureId, exerciceId, exerciceIdNMoins1);
      return ResponseEntity.ok(compteResultat);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  // ===== ÉTATS DE DÉTAILS TIERS =====

  @GetMapping("/grand-livre-tiers")
  public ResponseEntity<GrandLivreTiersDto> getGrandLivreTiers(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam(required = false) ComptaTypeTiers typeTiers,
    @RequestParam(required = false) String compteTiersId,
    @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateDebut,
    @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateFin
  ) {
    // typeTiers is bound from the request string to a ComptaTypeTiers constant by name; an unknown
    // name fails conversion and yields a 400 from Spring, while an absent one arrives as null, as
    // does an absent compteTiersId.
    try {
      GrandLivreTiersDto grandLivreTiers = etatsTiersService.getGrandLivreTiers(
        structureId, exerciceId, typeTiers, compteTiersId, dateDebut, dateFin);
      return ResponseEntity.ok(grandLivreTiers);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * Takes the same filters as /grand-livre-tiers except compteTiersId, so there is no per-account
   * filter on this endpoint.
   */
  @GetMapping("/balance-tiers")
  public ResponseEntity<BalanceTiersDto> getBalanceTiers(
    @RequestParam String structureId,
    @RequestParam String exerciceId,
    @RequestParam(required = false) ComptaTypeTiers typeTiers,
    @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateDebut,
    @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime dateFin
  ) {
    try {
      BalanceTiersDto balanceTiers = etatsTiersService.getBalanceTiers(
        structureId, exerciceId, typeTiers, dateDebut, dateFin);
      return ResponseEntity.ok(balanceTiers);
    } catch (IllegalArgumentException e) {
      return ResponseEntity.badRequest().build();
    }
  }

}
