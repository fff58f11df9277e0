/*
 * Exposes the REST endpoints for accounting entries: saisies and their lines, validation, filtered
 * queries, guided entry builders, financial analyses, third-party balances, reversals, journals
 * and workflow checks. Each handler reads `structureId` (and usually `exerciceId`) from the query
 * string and hands the work to one of the injected services. It returns the service result either
 * as is or wrapped in a response DTO built with its builder. The controller keeps no state besides
 * the injected services, and it checks no order between calls. Most handlers turn any exception
 * into HTTP 400 carrying the exception message. Validation, create-and-validate and reversal
 * instead separate `IllegalArgumentException` (400) from `IllegalStateException` (422).
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.compta.AnalyseSoldeCompteDto;
import com.pelralio.suite.store.dto.compta.AnalyseTresorerieTotaleDto;
import com.pelralio.suite.store.dto.compta.ContrePassationResponseDto;
import com.pelralio.suite.store.dto.compta.ErrorResponseDto;
import com.pelralio.suite.store.dto.compta.JournalDeduitResponseDto;
import com.pelralio.suite.store.dto.compta.MessageResponseDto;
import com.pelralio.suite.store.dto.compta.ResultatNetResponseDto;
import com.pelralio.suite.store.dto.compta.SaisieStatutResponseDto;
import com.pelralio.suite.store.dto.compta.SoldeComptePeriodeResponseDto;
import com.pelralio.suite.store.dto.compta.SoldeTiersResponseDto;
import com.pelralio.suite.store.dto.compta.ValidationResponseDto;
import com.pelralio.suite.store.dto.compta.WorkflowPeutAnnulerResponseDto;
import com.pelralio.suite.store.dto.compta.WorkflowPeutValiderResponseDto;
import com.pelralio.suite.store.models.compta.ComptaEcriture;
import com.pelralio.suite.store.models.compta.SaisieComptable;
import com.pelralio.suite.store.services.compta.ComptaEcritureAnalyseService;
import com.pelralio.suite.store.services.compta.ComptaEcritureBuilderService;
import com.pelralio.suite.store.services.compta.ComptaEcritureCorrectionService;
import com.pelralio.suite.store.services.compta.ComptaEcritureJournalService;
import com.pelralio.suite.store.services.compta.ComptaEcritureLettrageService;
import com.pelralio.suite.store.services.compta.ComptaEcriturePostingService;
import com.pelralio.suite.store.services.compta.ComptaEcritureQueryService;
import com.pelralio.suite.store.services.compta.ComptaEcritureService;
import com.pelralio.suite.store.services.compta.ComptaEcritureWorkflowService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/compta/ecritures")
@RequiredArgsConstructor
public class ComptaEcritureController {

    /**
     * Each service covers one area of the API, and each handler calls only the service of its own
     * section.
     */
    private final ComptaEcritureService ecritureService;
    private final ComptaEcritureQueryService queryService;
    private final ComptaEcritureAnalyseService analyseService;
    private final ComptaEcritureLettrageService lettrageService;
    private final ComptaEcritureBuilderService builderService;
    private final ComptaEcritureCorrectionService correctionService;
    private final ComptaEcritureWorkflowService workflowService;
    @SuppressWarnings("unused")
    private final ComptaEcriturePostingService postingService;
    private final ComptaEcritureJournalService journalService;

    /**
     * Builds the paging request shared by the filtered search, turning client-supplied page, size
     * and sort into a Spring Data `Pageable`.
     */
    private Pageable buildPageable(int page, int size, String sortBy, boolean asc) {
        // `sortBy` is used as the entity property name, so it must name a sortable property of the
        // queried entity. With the defaults (`dateOperation`, `asc=false`) rows come newest first.
        Sort sort = asc ? Sort.by(sortBy).ascending() : Sort.by(sortBy).descending();
        // The size is capped at 500 whatever the client asks, so size=1000 yields pages of 500.
        // `PageRequest.of` rejects a negative page or a size below 1 with
        // `IllegalArgumentException`, which the caller turns into a 400.
        return PageRequest.of(page, Math.min(size, 500), sort);
    }

    // ═══════════════════════════════════════════════════════════════════
    // SAISIE COMPTABLE
    // ═══════════════════════════════════════════════════════════════════

    @PostMapping("/saisies")
    public ResponseEntity<?> createSaisie(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateOperation,
            @RequestParam(required = false, defaultValue = "") String reference,
            @RequestParam(required = false, defaultValue = "") String numeroDossier) {
        // When `dateOperation` is absent it reaches the service as null. Absent `reference` and
        // `numeroDossier` arrive as empty strings rather than null, because of `defaultValue`.
        try {
            // The created saisie entity returned by the service is serialized directly as the
            // response body.
            SaisieComptable saisie = ecritureService.createSaisie(
                    structureId, exerciceId, dateOperation, reference, numeroDossier);
            return ResponseEntity.ok(saisie);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * The lookup is scoped by `structureId` as well as the id, and both go to the service. Any
     * failure the service raises, such as an unknown id, comes back as a 400 with its message, not
     * a 404.
     */
    @GetMapping("/saisies/{id}")
    public ResponseEntity<?> getSaisie(@PathVariable String id,
                                        @RequestParam String structureId) {
        try {
            return ResponseEntity.ok(ecritureService.getSaisieById(structureId, id));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * The success message is built only after `deleteSaisie` returns without throwing, so a 200
     * means the service call itself completed.
     */
    @DeleteMapping("/saisies/{id}")
    public ResponseEntity<?> deleteSaisie(@PathVariable String id,
                                           @RequestParam String structureId) {
        try {
            ecritureService.deleteSaisie(structureId, id);
            return ResponseEntity.ok(MessageResponseDto.builder().message("Saisie supprimée avec succès").build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * Only the status string comes from the workflow service. The `saisieId` in the response is
     * echoed back from the path variable.
     */
    @GetMapping("/saisies/{id}/statut")
    public ResponseEntity<?> getStatutSaisie(@PathVariable String id,
                                              @RequestParam String structureId) {
        try {
            String statut = workflowService.getStatutSaisie(structureId, id);
            return ResponseEntity.ok(SaisieStatutResponseDto.builder().saisieId(id).statut(statut).build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // LIGNES D'ÉCRITURE
    // ═══════════════════════════════════════════════════════════════════

    @GetMapping("/saisies/{saisieId}/lignes")
    public ResponseEntity<?> getLignes(@PathVariable String saisieId,
                                       @RequestParam String structureId) {
        // Returns the lines of one saisie as the service provides them, scoped by `structureId`.
        try {
            return ResponseEntity.ok(ecritureService.getLignesBySaisie(structureId, saisieId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * The JSON body is bound directly onto the `ComptaEcriture` entity; the target saisie comes
     * from the path, not from the body.
     */
    @PostMapping("/saisies/{saisieId}/lignes")
    public ResponseEntity<?> addLigne(@PathVariable String saisieId,
                                      @RequestParam String structureId,
                                      @RequestBody ComptaEcriture ligne) {
        try {
            // The response carries the entity returned by the service, not the deserialized
            // request body.
            ComptaEcriture saved = ecritureService.addLigne(structureId, saisieId, ligne);
            return ResponseEntity.ok(saved);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * The full body object is passed to the service, which decides which of its fields are applied
     * to the stored line.
     */
    @PutMapping("/lignes/{id}")
    public ResponseEntity<?> updateLigne(@PathVariable String id,
                                          @RequestParam String structureId,
                                          @RequestBody ComptaEcriture data) {
        try {
            return ResponseEntity.ok(ecritureService.updateLigne(structureId, id, data));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * As with saisie deletion, the fixed message is returned only when `deleteLigne` completes
     * without an exception.
     */
    @DeleteMapping("/lignes/{id}")
    public ResponseEntity<?> deleteLigne(@PathVariable String id,
                                          @RequestParam String structureId) {
        try {
            ecritureService.deleteLigne(structureId, id);
            return ResponseEntity.ok(MessageResponseDto.builder().message("Ligne supprimée").build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * The line is fetched by its own id, independent of any saisie id, with `structureId` passed
     * along for scoping.
     */
    @GetMapping("/lignes/{id}")
    public ResponseEntity<?> getLigne(@PathVariable String id,
                                       @RequestParam String structureId) {
        try {
            return ResponseEntity.ok(ecritureService.getLigneById(structureId, id));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // VALIDATION & POSTING
    // ═══════════════════════════════════════════════════════════════════

    @PostMapping("/saisies/{id}/valider")
    public ResponseEntity<?> validerSaisie(@PathVariable String id,
                                            @RequestParam String structureId) {
        // Only `IllegalArgumentException` and `IllegalStateException` are caught here. Any other
        // exception propagates out of the handler to Spring's default error handling instead of
        // becoming a 400.
        try {
            ecritureService.validerSaisie(structureId, id);
            // The `VALIDE` status in the response is a fixed literal written after the call
            // succeeds; it is not read back from the saisie.
            return ResponseEntity.ok(ValidationResponseDto.builder()
                    .message("Saisie validée avec succès")
                    .saisieId(id)
                    .statut("VALIDE")
                    .build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        } catch (IllegalStateException e) {
            // An `IllegalStateException` from validation is reported as 422 Unprocessable Entity.
            // This keeps it apart from the 400 used for `IllegalArgumentException`.
            return ResponseEntity.unprocessableEntity().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * Creates a saisie and validates it in one request, with the lines sent as a JSON array body
     * and the header fields as query parameters.
     */
    @PostMapping("/saisies/create-and-validate")
    public ResponseEntity<?> createAndValidate(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateOperation,
            @RequestParam(required = false, defaultValue = "") String reference,
            @RequestParam(required = false, defaultValue = "") String numeroDossier,
            @RequestBody List<ComptaEcriture> lignes) {
        // Everything is delegated to a single service call, and the saved saisie is returned as
        // is. The same two-way exception mapping as `validerSaisie` applies, so other exception
        // types propagate.
        try {
            SaisieComptable saisie = ecritureService.createAndValidate(
                    structureId, exerciceId, dateOperation, reference, numeroDossier, lignes);
            return ResponseEntity.ok(saisie);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        } catch (IllegalStateException e) {
            return ResponseEntity.unprocessableEntity().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // REQUÊTES
    // ═══════════════════════════════════════════════════════════════════

    @GetMapping
    public ResponseEntity<?> findEcritures(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam(required = false) String statut,
            @RequestParam(required = false) String typeJournal,
            @RequestParam(required = false) String typeJournalConfigId,
            @RequestParam(required = false) String compteId,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateDebut,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateFin,
            @RequestParam(required = false) String filter,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(defaultValue = "dateOperation") String sortBy,
            @RequestParam(defaultValue = "false") boolean isAscending) {
        // Every optional filter that is not supplied reaches the query service as null. Defaults
        // are page 0, size 20, sorted by `dateOperation` descending.
        try {
            // For example page=2, size=50, sortBy absent and isAscending absent gives the third
            // page of 50 rows ordered by `dateOperation` descending. A size of 800 would be capped
            // to 500.
            Pageable pageable = buildPageable(page, size, sortBy, isAscending);
            // The argument order must match the service signature exactly. Several parameters are
            // plain Strings, so swapping two of them compiles but filters on the wrong field.
            Page<ComptaEcriture> result = queryService.findWithFilters(
                    structureId, exerciceId, statut, typeJournal, typeJournalConfigId,
                    compteId, dateDebut, dateFin, filter, pageable);
            // The Spring Data `Page` is serialized as is, so the client receives the content list
            // together with the paging metadata.
            return ResponseEntity.ok(result);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * Unlike the filtered search, this lookup takes no paging or sort parameters.
     */
    @GetMapping("/by-compte")
    public ResponseEntity<?> getByCompte(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam String compteId) {
        // The service result for the three identifiers is returned as is.
        try {
            return ResponseEntity.ok(queryService.getByCompte(structureId, exerciceId, compteId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // BUILDERS (Écritures guidées)
    // ═══════════════════════════════════════════════════════════════════

    @PostMapping("/builder/vente-credit")
    public ResponseEntity<?> buildVenteCredit(
            @RequestParam String structureId,
            @RequestParam String compteClientId,
            @RequestParam String compteVenteId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        // `montant` is bound as a double before the method runs. A missing or non-numeric amount
        // fails parameter binding before the try block, so it does not produce the
        // `ErrorResponseDto` body. Absent `libele` and `reference` arrive as empty strings.
        try {
            return ResponseEntity.ok(builderService.buildVenteCredit(
                    structureId, compteClientId, compteVenteId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/builder/vente-cash")
    public ResponseEntity<?> buildVenteCash(
            @RequestParam String structureId,
            @RequestParam String compteTresorerieId,
            @RequestParam String compteVenteId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        try {
            // The treasury account id comes before the sales account id, in the order the service
            // expects. Both are Strings, so swapping them compiles silently and swaps the
            // accounts.
            return ResponseEntity.ok(builderService.buildVenteCash(
                    structureId, compteTresorerieId, compteVenteId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/builder/achat-credit")
    public ResponseEntity<?> buildAchatCredit(
            @RequestParam String structureId,
            @RequestParam String compteChargeId,
            @RequestParam String compteFournisseurId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        try {
            // The charge account id is passed before the supplier account id. Keep this positional
            // order in line with the service signature, since the compiler cannot tell the two
            // String ids apart.
            return ResponseEntity.ok(builderService.buildAchatCredit(
                    structureId, compteChargeId, compteFournisseurId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/builder/achat-cash")
    public ResponseEntity<?> buildAchatCash(
            @RequestParam String structureId,
            @RequestParam String compteChargeId,
            @RequestParam String compteTresorerieId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        try {
            // The charge account id is passed before the treasury account id, the reverse of the
            // sale-for-cash builder where treasury comes first.
            return ResponseEntity.ok(builderService.buildAchatCash(
                    structureId, compteChargeId, compteTresorerieId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/builder/paiement-client")
    public ResponseEntity<?> buildPaiementClient(
            @RequestParam String structureId,
            @RequestParam String compteTresorerieId,
            @RequestParam String compteClientId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        try {
            // The treasury account id precedes the client account id here, as in the sale-for-cash
            // builder.
            return ResponseEntity.ok(builderService.buildPaiementClient(
                    structureId, compteTresorerieId, compteClientId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/builder/paiement-fournisseur")
    public ResponseEntity<?> buildPaiementFournisseur(
            @RequestParam String structureId,
            @RequestParam String compteFournisseurId,
            @RequestParam String compteTresorerieId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        try {
            // The supplier account id precedes the treasury account id. This is the opposite
            // position from the client payment builder, so copying one call into the other needs
            // care.
            return ResponseEntity.ok(builderService.buildPaiementFournisseur(
                    structureId, compteFournisseurId, compteTresorerieId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @PostMapping("/builder/salaire")
    public ResponseEntity<?> buildSalaire(
            @RequestParam String structureId,
            @RequestParam String compteChargeId,
            @RequestParam String compteSalarieId,
            @RequestParam double montant,
            @RequestParam(defaultValue = "") String libele,
            @RequestParam(defaultValue = "") String reference) {
        try {
            // The charge account id is passed before the employee account id, and `montant`
            // follows the two account ids as in every builder.
            return ResponseEntity.ok(builderService.buildSalaire(
                    structureId, compteChargeId, compteSalarieId, montant, libele, reference));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // ANALYSE FINANCIÈRE
    // ═══════════════════════════════════════════════════════════════════

    @GetMapping("/analyse/dashboard")
    public ResponseEntity<?> getDashboard(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The dashboard object produced by the analysis service is returned unchanged.
            return ResponseEntity.ok(analyseService.getDashboard(structureId, exerciceId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/balance")
    public ResponseEntity<?> getBalance(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The balance for the given structure and exercise is returned as the service builds
            // it.
            return ResponseEntity.ok(analyseService.getBalance(structureId, exerciceId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/solde-compte")
    public ResponseEntity<?> getSoldeCompte(@RequestParam String structureId, @RequestParam String exerciceId, @RequestParam String compteId) {
        try {
            // The service returns a bare double, which is wrapped with the requested `compteId` so
            // the client can match the figure to its account.
            double solde = analyseService.getSoldeCompte(structureId, exerciceId, compteId);
            return ResponseEntity.ok(AnalyseSoldeCompteDto.builder().compteId(compteId).solde(solde).build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    /**
     * Unlike the other analyses, this one takes no `exerciceId`. Both dates are required here;
     * omitting either fails parameter binding before the handler runs.
     */
    @GetMapping("/analyse/solde-compte-periode")
    public ResponseEntity<?> getSoldeComptePeriode(
            @RequestParam String structureId,
            @RequestParam String compteId,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateDebut,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateFin) {
        try {
            double solde = analyseService.getSoldeComptePeriode(structureId, compteId, dateDebut, dateFin);
            // The response echoes the requested period bounds alongside the computed balance.
            return ResponseEntity.ok(SoldeComptePeriodeResponseDto.builder()
                    .compteId(compteId)
                    .solde(solde)
                    .dateDebut(dateDebut)
                    .dateFin(dateFin)
                    .build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/par-journal")
    public ResponseEntity<?> getAnalyseParJournal(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The per-journal analysis is returned as produced by the service.
            return ResponseEntity.ok(analyseService.getAnalyseParJournal(structureId, exerciceId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/par-categorie")
    public ResponseEntity<?> getAnalyseParCategorie(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The per-category analysis is returned as produced by the service.
            return ResponseEntity.ok(analyseService.getAnalyseParCategorie(structureId, exerciceId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/resultat")
    public ResponseEntity<?> getResultat(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            double resultat = analyseService.getResultatNet(structureId, exerciceId);
            // Zero counts as positive. A result of 0.0 is labelled `Bénéfice`, while -150.0 gives
            // `positif=false` and the label `Perte`.
            boolean positif = resultat >= 0;
            // `benefice` and `resultatPositif` are both set from the same flag, so they always
            // carry equal values.
            return ResponseEntity.ok(ResultatNetResponseDto.builder()
                    .resultatNet(resultat)
                    .benefice(positif)
                    .resultatPositif(positif)
                    .libele(positif ? "Bénéfice" : "Perte")
                    .build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/tresorerie")
    public ResponseEntity<?> getTresorerie(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The treasury figure is computed inside the builder chain, so a service exception is
            // raised before any DTO exists and lands in the catch block.
            return ResponseEntity.ok(AnalyseTresorerieTotaleDto.builder()
                    .tresorerie(analyseService.getTresorerie(structureId, exerciceId))
                    .build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/comptes-debiteurs")
    public ResponseEntity<?> getComptesDebiteurs(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The debtor-account list comes straight from the analysis service.
            return ResponseEntity.ok(analyseService.getComptesDebiteurs(structureId, exerciceId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/analyse/comptes-crediteurs")
    public ResponseEntity<?> getComptesCrediteurs(@RequestParam String structureId, @RequestParam String exerciceId) {
        try {
            // The creditor-account list comes straight from the analysis service.
            return ResponseEntity.ok(analyseService.getComptesCrediteurs(structureId, exerciceId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // LETTRAGE
    // ═══════════════════════════════════════════════════════════════════

    @GetMapping("/lettrage/solde-tiers")
    public ResponseEntity<?> getSoldeTiers(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam String compteTiersId) {
        try {
            // The balance and the settled flag come from two separate service calls. `soldeZero`
            // is whatever `isTiersSolde` returns; it is not derived here from `solde`.
            double solde = lettrageService.getSoldeTiers(structureId, exerciceId, compteTiersId);
            boolean soldeZero = lettrageService.isTiersSolde(structureId, exerciceId, compteTiersId);
            return ResponseEntity.ok(SoldeTiersResponseDto.builder()
                    .compteTiersId(compteTiersId)
                    .solde(solde)
                    .soldeZero(soldeZero)
                    .build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/lettrage/ecritures-tiers")
    public ResponseEntity<?> getEcrituresTiers(
            @RequestParam String structureId,
            @RequestParam String exerciceId,
            @RequestParam String compteTiersId) {
        try {
            // The entries for the third-party account are returned as provided by the lettrage
            // service.
            return ResponseEntity.ok(lettrageService.getEcrituresTiers(structureId, exerciceId, compteTiersId));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // CORRECTION
    // ═══════════════════════════════════════════════════════════════════

    @PostMapping("/correction/contre-passer/{saisieId}")
    public ResponseEntity<?> contrePasserSaisie(@PathVariable String saisieId,
                                                 @RequestParam String structureId,
                                                 @RequestParam(required = false, defaultValue = "") String libele,
                                                 @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) java.time.OffsetDateTime dateCorrection) {
        // The reversal is created by the correction service, which returns the id of the new
        // saisie. An absent `libele` arrives as an empty string, and an absent `dateCorrection` as
        // null.
        try {
            String newSaisieId = correctionService.contrePasserSaisie(structureId, saisieId, libele, dateCorrection);
            // The response links the reversed saisie id from the path to the new reversal saisie
            // id returned by the service.
            return ResponseEntity.ok(ContrePassationResponseDto.builder()
                    .message("Contre-passation créée avec succès")
                    .saisieOriginaleId(saisieId)
                    .saisieContrePassationId(newSaisieId)
                    .build());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        } catch (IllegalStateException e) {
            // As with validation, an `IllegalStateException` maps to 422 and an
            // `IllegalArgumentException` to 400. Other exception types propagate out of the
            // handler.
            return ResponseEntity.unprocessableEntity().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @DeleteMapping("/correction/annuler-brouillon/{saisieId}")
    public ResponseEntity<?> annulerSaisieBrouillon(@PathVariable String saisieId,
                                                     @RequestParam String structureId) {
        try {
            // Unlike reversal, this handler catches every exception and reports each one as a 400
            // with its message.
            correctionService.annulerSaisieBrouillon(structureId, saisieId);
            return ResponseEntity.ok(MessageResponseDto.builder().message("Saisie brouillon annulée").build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // JOURNAUX
    // ═══════════════════════════════════════════════════════════════════

    @GetMapping("/journaux")
    public ResponseEntity<?> getJournaux() {
        // Takes no parameters and has no try/catch, so any exception from the journal service
        // propagates to Spring's default error handling.
        return ResponseEntity.ok(journalService.getJournauxDisponibles());
    }

    @PostMapping("/journaux/deduire")
    public ResponseEntity<?> deduireJournal(@RequestParam String structureId, @RequestBody List<ComptaEcriture> lignes) {
        try {
            // The service takes the lines first and `structureId` second, the reverse of the
            // parameter order used by the other services in this controller.
            String journal = journalService.deduireJournal(lignes, structureId);
            return ResponseEntity.ok(JournalDeduitResponseDto.builder().journalDeduit(journal).build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // WORKFLOW — contrôles d'actions selon le statut
    // ═══════════════════════════════════════════════════════════════════

    @GetMapping("/workflow/{saisieId}/peut-valider")
    public ResponseEntity<?> peutValider(@PathVariable String saisieId, @RequestParam String structureId) {
        try {
            // The workflow service answers whether the saisie can be validated; the boolean is
            // wrapped in its response DTO.
            boolean peut = workflowService.peutValider(structureId, saisieId);
            return ResponseEntity.ok(WorkflowPeutValiderResponseDto.builder().peutValider(peut).build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }

    @GetMapping("/workflow/{saisieId}/peut-annuler")
    public ResponseEntity<?> peutAnnuler(@PathVariable String saisieId, @RequestParam String structureId) {
        try {
            // The same pattern as `peutValider`, for cancellation. Lookup failures come back as a
            // 400 rather than as `false`.
            boolean peut = workflowService.peutAnnuler(structureId, saisieId);
            return ResponseEntity.ok(WorkflowPeutAnnulerResponseDto.builder().peutAnnuler(peut).build());
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(ErrorResponseDto.builder().error(e.getMessage()).build());
        }
    }
}
