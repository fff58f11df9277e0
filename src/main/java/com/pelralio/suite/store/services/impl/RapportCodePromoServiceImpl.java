/*
 * Stores promo code report records for a structure and builds report data from promo code usages.
 * Create and update check the input, clean the selection lists and copy the structure's apiObjetId
 * onto the report. Delete only sets deleteAt, and the single lookup skips rows where deleteAt is
 * set. preview groups the usages in a period by promo code client id: the latest usage supplies
 * each line's display fields, and all usages in the group feed the BigDecimal totals. options
 * merges the structure's still-valid codes with codes used in the period and flags which ones were
 * used.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.dto.RapportCodePromoLine;
import com.pelralio.suite.store.dto.RapportCodePromoOption;
import com.pelralio.suite.store.dto.RapportCodePromoOptionsResponse;
import com.pelralio.suite.store.dto.RapportCodePromoRequest;
import com.pelralio.suite.store.dto.RapportCodePromoResponse;
import com.pelralio.suite.store.dto.RapportCodePromoSummary;
import com.pelralio.suite.store.models.CodePromoClient;
import com.pelralio.suite.store.models.CodePromoUsage;
import com.pelralio.suite.store.models.RapportCodePromo;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.repositories.CodePromoClientRepository;
import com.pelralio.suite.store.repositories.CodePromoUsageRepository;
import com.pelralio.suite.store.repositories.RapportCodePromoRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.RapportCodePromoService;
import com.pelralio.suite.store.specifications.RapportCodePromoSpecification;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RapportCodePromoServiceImpl implements RapportCodePromoService {

   @Autowired
   private RapportCodePromoRepository rapportCodePromoRepository;

   @Autowired
   private StructureRepository structureRepository;

   @Autowired
   private CodePromoClientRepository codePromoClientRepository;

   @Autowired
   private CodePromoUsageRepository codePromoUsageRepository;

   /**
    * Saves the given object itself, after mutating it. Validation runs first, then the id and type
    * selections are cleaned, then the structure lookup fills apiObjetId. An unknown structure
    * throws EntityNotFoundException, and rollbackFor = Exception.class rolls the transaction back.
    */
   @Override
   @Transactional(rollbackFor = Exception.class)
   public RapportCodePromo createRapportCodePromo(RapportCodePromo rapportCodePromo) {
      if (rapportCodePromo == null) {
         throw new IllegalArgumentException("Les informations du rapport de code promo sont requises");
      }

      if (rapportCodePromo.getStructureId() == null || rapportCodePromo.getStructureId().trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }

      // One usable id is enough to pass: [null, "", "A"] is accepted and becomes ["A"] after
      // normalizeSelection, while [null, " "] is rejected.
      if (rapportCodePromo.getSelectedCodePromoIds() == null
            || rapportCodePromo.getSelectedCodePromoIds().stream().noneMatch(id -> id != null && !id.isBlank())) {
         throw new IllegalArgumentException("Au moins un code promo doit être sélectionné");
      }
      rapportCodePromo.setSelectedCodePromoIds(normalizeSelection(rapportCodePromo.getSelectedCodePromoIds()));
      // Types may be absent; normalizeSelection turns null into an empty list, so the saved types
      // list is never null.
      rapportCodePromo.setSelectedCodePromoTypes(normalizeSelection(rapportCodePromo.getSelectedCodePromoTypes()));

      Optional<Structure> structureOpt = structureRepository.findById(rapportCodePromo.getStructureId());
      if (structureOpt.isEmpty()) {
         throw new EntityNotFoundException(
               "Structure introuvable avec l'identifiant: " + rapportCodePromo.getStructureId());
      }
      Structure structure = structureOpt.get();

      rapportCodePromo.setApiObjetId(structure.getApiObjetId());
      // The two now() calls are separate, so createAt and updateAt can differ by a few
      // nanoseconds.
      rapportCodePromo.setCreateAt(OffsetDateTime.now());
      rapportCodePromo.setUpdateAt(OffsetDateTime.now());

      return rapportCodePromoRepository.save(rapportCodePromo);
   }

   /**
    * Partial update: every non-null field of the argument overwrites the stored value, and a null
    * field leaves it unchanged. A report with deleteAt set is treated as not found, so
    * soft-deleted reports cannot be edited or revived here.
    */
   @Override
   @Transactional(rollbackFor = Exception.class)
   public RapportCodePromo updateRapportCodePromo(RapportCodePromo rapportCodePromo) {
      if (rapportCodePromo == null || rapportCodePromo.getId() == null || rapportCodePromo.getId().trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant du rapport de code promo est requis pour la mise à jour");
      }

      Optional<RapportCodePromo> existingOpt = rapportCodePromoRepository.findById(rapportCodePromo.getId());
      if (existingOpt.isEmpty()) {
         throw new EntityNotFoundException(
               "Rapport de code promo introuvable avec l'identifiant: " + rapportCodePromo.getId());
      }

      RapportCodePromo existing = existingOpt.get();

      if (existing.getDeleteAt() != null) {
         throw new EntityNotFoundException("Le rapport de code promo a été supprimé");
      }

      if (rapportCodePromo.getStructureId() != null) {
         existing.setStructureId(rapportCodePromo.getStructureId());
      }
      if (rapportCodePromo.getUserId() != null) {
         existing.setUserId(rapportCodePromo.getUserId());
      }
      if (rapportCodePromo.getFaitPar() != null) {
         existing.setFaitPar(rapportCodePromo.getFaitPar());
      }
      if (rapportCodePromo.getFileUrl() != null) {
         existing.setFileUrl(rapportCodePromo.getFileUrl());
      }
      if (rapportCodePromo.getDateDebut() != null) {
         existing.setDateDebut(rapportCodePromo.getDateDebut());
      }
      if (rapportCodePromo.getDateFin() != null) {
         existing.setDateFin(rapportCodePromo.getDateFin());
      }
      if (rapportCodePromo.getSelectedCodePromoTypes() != null) {
         existing.setSelectedCodePromoTypes(normalizeSelection(rapportCodePromo.getSelectedCodePromoTypes()));
      }
      // Null means keep the stored ids, but a list that is given must still hold at least one
      // non-blank id. An empty list is rejected instead of clearing the selection.
      if (rapportCodePromo.getSelectedCodePromoIds() != null) {
         if (rapportCodePromo.getSelectedCodePromoIds().stream().noneMatch(id -> id != null && !id.isBlank())) {
            throw new IllegalArgumentException("Au moins un code promo doit être sélectionné");
         }
         existing.setSelectedCodePromoIds(normalizeSelection(rapportCodePromo.getSelectedCodePromoIds()));
      }

      // Uses the possibly new structureId. If no structure matches, the old apiObjetId stays and
      // the save still happens, whereas create throws in that case.
      Optional<Structure> structureOpt = structureRepository.findById(existing.getStructureId());
      structureOpt.ifPresent(structure -> existing.setApiObjetId(structure.getApiObjetId()));

      return rapportCodePromoRepository.save(existing);
   }

   /**
    * Soft delete: the row stays and only gets a deleteAt stamp. Deleting an already deleted report
    * stamps it again with the current time. The localNetwork argument is not read.
    */
   @Override
   @Transactional(rollbackFor = Exception.class)
   public void deleteRapportCodePromo(String id, Boolean localNetwork) {
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant du rapport de code promo est requis pour la suppression");
      }

      Optional<RapportCodePromo> existingOpt = rapportCodePromoRepository.findById(id);
      if (existingOpt.isEmpty()) {
         throw new EntityNotFoundException("Rapport de code promo introuvable avec l'identifiant: " + id);
      }

      RapportCodePromo existing = existingOpt.get();
      existing.setDeleteAt(OffsetDateTime.now());
      rapportCodePromoRepository.save(existing);
   }

   /**
    * Blank or null ids are rejected up front. Soft-deleted reports come back as an empty Optional,
    * not as an error.
    */
   @Override
   public Optional<RapportCodePromo> findRapportCodePromoById(String id) {
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant du rapport de code promo est requis");
      }

      return rapportCodePromoRepository.findByIdAndDeleteAtIsNull(id);
   }

   /**
    * Builds one line per promo code used in the period, plus a summary over those lines. Nothing
    * is written to the database.
    */
   @Override
   @Transactional(readOnly = true)
   public RapportCodePromoResponse preview(RapportCodePromoRequest request) {
      // The null-safe arguments let a null request fail with the structure id message before any
      // getter is called on it.
      validatePeriod(request != null ? request.getStructureId() : null,
            request != null ? request.getStartDate() : null, request != null ? request.getEndDate() : null);
      List<String> selectedIds = request.getSelectedCodePromoIds() == null
            ? List.of()
            : request.getSelectedCodePromoIds().stream().filter(id -> id != null && !id.isBlank()).distinct().toList();
      if (selectedIds.isEmpty()) {
         throw new IllegalArgumentException("Au moins un code promo doit être sélectionné");
      }

      // groupingBy on codePromoClientId gives each code its own list of usages in the period,
      // restricted to the selected ids.
      Map<String, List<CodePromoUsage>> usagesByCode = codePromoUsageRepository.findActiveUsagesForReport(
            request.getStructureId(), request.getStartDate(), request.getEndDate(), selectedIds)
            .stream()
            .collect(Collectors.groupingBy(CodePromoUsage::getCodePromoClientId));

      List<RapportCodePromoLine> lines = usagesByCode.values().stream().map(usages -> {
         // groupingBy never produces an empty group, so orElseThrow cannot fire. The most recent
         // usage supplies the code, promoter and configured values. Example: usages at 10:00 with
         // remise 5 and at 12:00 with remise 10 give a line showing 10, while the amount sums
         // still add up both usages.
         CodePromoUsage snapshot = usages.stream()
               .max(Comparator.comparing(CodePromoUsage::getAppliedAt))
               .orElseThrow();
         return new RapportCodePromoLine(
               snapshot.getCodePromoClientId(),
               snapshot.getCodePromoSnapshot(),
               snapshot.getCodePromoTypeSnapshot() != null ? snapshot.getCodePromoTypeSnapshot().name() : "",
               snapshot.getNomPromoteurSnapshot(),
               snapshot.getTelephonePromoteurSnapshot(),
               snapshot.getEmailPromoteurSnapshot(),
               snapshot.getDescriptionSnapshot(),
               decimal(snapshot.getRemiseValueSnapshot()),
               Boolean.TRUE.equals(snapshot.getRemisePercentModeSnapshot()),
               decimal(snapshot.getRistourneValueSnapshot()),
               Boolean.TRUE.equals(snapshot.getRistournePercentModeSnapshot()),
               sum(usages, CodePromoUsage::getMontantFactureBrut),
               sum(usages, CodePromoUsage::getMontantRemiseApplique),
               sum(usages, CodePromoUsage::getMontantRistourneApplique),
               sum(usages, CodePromoUsage::getMontantFactureNet),
               usages.size(),
               null,
               null,
               false);
      }).sorted(Comparator.comparing(RapportCodePromoLine::codePromo, String.CASE_INSENSITIVE_ORDER)).toList();

      // Summary example: two lines with 3 and 2 usages give a code count of 2 and a usage count of
      // 5. Each money total is the sum of the same field over all lines.
      RapportCodePromoSummary summary = new RapportCodePromoSummary(
            lines.size(),
            lines.stream().mapToLong(RapportCodePromoLine::nombreUtilisations).sum(),
            sumLines(lines, RapportCodePromoLine::totalFacturesBrut),
            sumLines(lines, RapportCodePromoLine::totalFacturesNet),
            sumLines(lines, RapportCodePromoLine::remiseRealisee),
            sumLines(lines, RapportCodePromoLine::ristourneRealisee));

      return new RapportCodePromoResponse(request.getStartDate(), request.getEndDate(), summary, lines);
   }

   /**
    * Lists the codes a report can select: codes that are still valid now, plus any code used in
    * the period even if it has since expired or been deleted.
    */
   @Override
   @Transactional(readOnly = true)
   public RapportCodePromoOptionsResponse options(String structureId, OffsetDateTime startDate, OffsetDateTime endDate) {
      validatePeriod(structureId, startDate, endDate);
      // Captured once so every code is checked against the same instant.
      OffsetDateTime now = OffsetDateTime.now();
      Map<String, RapportCodePromoOption> options = new LinkedHashMap<>();

      for (CodePromoClient code : codePromoClientRepository.findAllByStructureIdAndDeleteAtIsNullOrderByCodePromoAsc(structureId)) {
         // A code with no expiry is available. So is a code whose expireAt equals now exactly,
         // because isBefore is false for equal instants.
         boolean disponible = code.getExpireAt() == null || !code.getExpireAt().isBefore(now);
         if (disponible) {
            options.put(code.getId(), optionFromCode(code, false));
         }
      }

      // Keeps one usage per code: the merge function returns the one with the later appliedAt.
      // When the two times are equal it keeps the right-hand one.
      Map<String, CodePromoUsage> snapshots = codePromoUsageRepository.findActiveUsagesForPeriod(
            structureId,
            startDate,
            endDate).stream()
            .collect(Collectors.toMap(
                  CodePromoUsage::getCodePromoClientId,
                  usage -> usage,
                  (left, right) -> left.getAppliedAt().isAfter(right.getAppliedAt()) ? left : right));

      // A code found in both sources keeps its catalogue data and is only flagged as used. A code
      // found only in usages is built from its snapshot with disponible false and null dates.
      snapshots.forEach((id, usage) -> options.compute(id, (ignored, current) -> current != null
            ? withPeriodUsage(current)
            : optionFromUsage(usage)));

      List<RapportCodePromoOption> sorted = new ArrayList<>(options.values());
      // Re-sorting is needed because merged usage-only codes are appended after the catalogue
      // codes in the LinkedHashMap.
      sorted.sort(Comparator.comparing(RapportCodePromoOption::codePromo, String.CASE_INSENSITIVE_ORDER));
      return new RapportCodePromoOptionsResponse(startDate, endDate, sorted);
   }

   /**
    * The start must be strictly before the end, so a period where startDate equals endDate is
    * rejected as invalid.
    */
   private static void validatePeriod(String structureId, OffsetDateTime startDate, OffsetDateTime endDate) {
      if (structureId == null || structureId.isBlank()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }
      if (startDate == null || endDate == null || !startDate.isBefore(endDate)) {
         throw new IllegalArgumentException("La période du rapport est invalide");
      }
   }

   /**
    * Maps a catalogue code to an option. A null type becomes "", null amounts become zero and null
    * percent flags become false. disponible is always true here.
    */
   private static RapportCodePromoOption optionFromCode(CodePromoClient code, boolean used) {
      return new RapportCodePromoOption(
            code.getId(),
            code.getCodePromo(),
            code.getCodePromoType() != null ? code.getCodePromoType().name() : "",
            code.getNomDuPromoteur(),
            code.getNumeroDuPromoteur(),
            code.getEmailPromoteur(),
            code.getDescription(),
            decimal(code.getRemise()),
            Boolean.TRUE.equals(code.getRemisePercentMode()),
            decimal(code.getRestourne()),
            Boolean.TRUE.equals(code.getRestournePercentMode()),
            code.getCreateAt(),
            code.getExpireAt(),
            true,
            used);
   }

   /**
    * Builds an option from a usage snapshot, for codes that are no longer in the available
    * catalogue. There are no create or expiry dates, disponible is false and used is true.
    */
   private static RapportCodePromoOption optionFromUsage(CodePromoUsage usage) {
      return new RapportCodePromoOption(
            usage.getCodePromoClientId(),
            usage.getCodePromoSnapshot(),
            usage.getCodePromoTypeSnapshot() != null ? usage.getCodePromoTypeSnapshot().name() : "",
            usage.getNomPromoteurSnapshot(),
            usage.getTelephonePromoteurSnapshot(),
            usage.getEmailPromoteurSnapshot(),
            usage.getDescriptionSnapshot(),
            decimal(usage.getRemiseValueSnapshot()),
            Boolean.TRUE.equals(usage.getRemisePercentModeSnapshot()),
            decimal(usage.getRistourneValueSnapshot()),
            Boolean.TRUE.equals(usage.getRistournePercentModeSnapshot()),
            null,
            null,
            false,
            true);
   }

   /**
    * Options are rebuilt rather than changed, so this copies every component and only forces the
    * final used flag to true.
    */
   private static RapportCodePromoOption withPeriodUsage(RapportCodePromoOption option) {
      return new RapportCodePromoOption(
            option.codePromoId(),
            option.codePromo(),
            option.type(),
            option.nomPromoteur(),
            option.telephonePromoteur(),
            option.emailPromoteur(),
            option.description(),
            option.remiseConfiguree(),
            option.remisePercentMode(),
            option.ristourneConfiguree(),
            option.ristournePercentMode(),
            option.createAt(),
            option.expireAt(),
            option.disponible(),
            true);
   }

   /**
    * Null amounts count as zero through decimal. An empty list gives BigDecimal.ZERO.
    */
   private static BigDecimal sum(List<CodePromoUsage> usages,
         Function<CodePromoUsage, Double> amount) {
      return usages.stream().map(amount).map(RapportCodePromoServiceImpl::decimal)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
   }

   private static BigDecimal sumLines(List<RapportCodePromoLine> lines,
         Function<RapportCodePromoLine, BigDecimal> amount) {
      return lines.stream().map(amount).reduce(BigDecimal.ZERO, BigDecimal::add);
   }

   /**
    * BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 and 0.1 + 0.2
    * sums to 0.3 instead of 0.30000000000000004.
    */
   private static BigDecimal decimal(Double value) {
      return value == null ? BigDecimal.ZERO : BigDecimal.valueOf(value);
   }

   /**
    * Drops null and blank entries and removes duplicates while keeping first-seen order. Example:
    * [" ", "A", "B", "A"] becomes ["A", "B"]. Values are not trimmed, so " A" and "A" both stay.
    * The result is always a new mutable list.
    */
   private static List<String> normalizeSelection(List<String> values) {
      if (values == null) {
         return new ArrayList<>();
      }
      return new ArrayList<>(values.stream().filter(value -> value != null && !value.isBlank()).distinct().toList());
   }

   /**
    * Same search with no column filters.
    */
   @Override
   public Page<RapportCodePromo> findAllRapportCodePromos(String structureId, String filter,
         OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable) {
      return findAllRapportCodePromos(structureId, filter, startDate, endDate, pageable, null);
   }

   /**
    * The structure id is required, and all other filtering is built by
    * RapportCodePromoSpecification. Deleted rows are included or excluded according to that
    * specification.
    */
   @Override
   public Page<RapportCodePromo> findAllRapportCodePromos(String structureId, String filter,
         OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable,
         List<ColumnFilterDTO> columnFilters) {
      if (structureId == null || structureId.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }

      Specification<RapportCodePromo> spec = RapportCodePromoSpecification.findByStructureWithFilters(structureId,
            filter, startDate, endDate, columnFilters);
      return rapportCodePromoRepository.findAll(spec, pageable);
   }

   /**
    * Both dates are required, but unlike validatePeriod their order is not checked here.
    */
   @Override
   public Page<RapportCodePromo> findAllRapportCodePromosByCreateDateBetween(OffsetDateTime startDate,
         OffsetDateTime endDate, String structureId, Pageable pageable) {
      if (structureId == null || structureId.trim().isEmpty()) {
         throw new IllegalArgumentException("L'identifiant de la structure est requis");
      }

      if (startDate == null || endDate == null) {
         throw new IllegalArgumentException("Les dates de début et de fin sont requises");
      }

      return rapportCodePromoRepository.findAllRapportCodePromosByCreateDateBetween(startDate, endDate, structureId,
            pageable);
   }
}
