/*
 * Manages payment vouchers tied to an invoice and a structure. Creation checks both ids, assigns a
 * random five-digit reference and stamps both dates, while update keeps the stored createAt.
 * Disable clears the enabled flag, and delete only sets deleteAt, so the row stays in the table.
 * Lookups by code or invoice and the filtered page skip rows with deleteAt set, while
 * getBonPaymentById returns a row whatever its deleteAt.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.BonPayment;
import com.pelralio.suite.store.repositories.BonPaymentRepository;
import com.pelralio.suite.store.services.BonPaymentService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class BonPaymentServiceImpl implements BonPaymentService {

  @Autowired private BonPaymentRepository bonPaymentRepository;

  @Override
  public BonPayment createBonPayment(BonPayment bonPayment) {
    // Validation de base
    if (bonPayment.getStructureId() == null || bonPayment.getStructureId().trim().isEmpty()) {
      throw new IllegalArgumentException("L'identifiant de la structure est requis");
    }

    // factureId is checked like structureId: null or whitespace-only is rejected before a
    // reference is generated.
    if (bonPayment.getFactureId() == null || bonPayment.getFactureId().trim().isEmpty()) {
      throw new IllegalArgumentException("L'identifiant de la facture est requis");
    }

    // Générer une référence aléatoire
    bonPayment.setReference(generateReferenceNumber());

    // Définir les dates de création et mise à jour
    bonPayment.setCreateAt(OffsetDateTime.now());
    bonPayment.setUpdateAt(OffsetDateTime.now());

    // Sauvegarder le bon de paiement
    return bonPaymentRepository.save(bonPayment);
  }

  @Override
  public BonPayment updateBonPayment(BonPayment bonPayment) {
    // Vérifier que l'ID est fourni
    if (bonPayment.getId() == null || bonPayment.getId().trim().isEmpty()) {
      throw new IllegalArgumentException(
          "L'identifiant du bon de paiement est requis pour la mise à jour");
    }

    // Vérifier que le bon de paiement existe
    BonPayment existingBonPayment =
        bonPaymentRepository
            .findById(bonPayment.getId())
            .orElseThrow(
                () ->
                    new EntityNotFoundException(
                        "Bon de paiement non trouvé avec l'ID: " + bonPayment.getId()));

    // Préserver la date de création existante
    bonPayment.setCreateAt(existingBonPayment.getCreateAt());
    // updateAt is the only date this update sets; every other field, enabled and deleteAt
    // included, is saved from the caller's object.
    bonPayment.setUpdateAt(OffsetDateTime.now());

    // Sauvegarder les modifications
    return bonPaymentRepository.save(bonPayment);
  }

  @Override
  public BonPayment disableBonPayment(String bonPaymentId) {
    // Vérifier que l'ID est fourni
    if (bonPaymentId == null || bonPaymentId.trim().isEmpty()) {
      throw new IllegalArgumentException(
          "L'identifiant du bon de paiement est requis pour la mise à jour");
    }

    // Vérifier que le bon de paiement existe
    BonPayment existingBonPayment =
        bonPaymentRepository
            .findById(bonPaymentId)
            .orElseThrow(
                () ->
                    new EntityNotFoundException(
                        "Bon de paiement non trouvé avec l'ID: " + bonPaymentId));

    // Only the flag changes on the loaded entity, so all other stored fields are kept; the voucher
    // is not soft-deleted.
    existingBonPayment.setEnabled(false);

    // Sauvegarder les modifications
    return bonPaymentRepository.save(existingBonPayment);
  }

  @Override
  public void deleteBonPayment(String id) {
    // Vérifier que le bon de paiement existe
    BonPayment bonPayment =
        bonPaymentRepository
            .findById(id)
            .orElseThrow(
                () -> new EntityNotFoundException("Bon de paiement non trouvé avec l'ID: " + id));

    // Utiliser une suppression logique en définissant deleteAt
    bonPayment.setDeleteAt(OffsetDateTime.now());
    // The row stays in the table; the DeleteAtIsNull lookups and the filtered page no longer
    // return it, but getBonPaymentById still does.
    bonPaymentRepository.save(bonPayment);
  }

  @Override
  public Optional<BonPayment> getBonPaymentById(String id) {
    return bonPaymentRepository.findById(id);
  }

  @Override
  public Optional<BonPayment> getBonPaymentByCode(String structureId, String code) {
    // The code is matched against the reference field; when several live rows in the structure
    // share it, the repository returns the first.
    return bonPaymentRepository.findFirstByStructureIdAndReferenceAndDeleteAtIsNull(
        structureId, code);
  }

  @Override
  public Optional<BonPayment> getBonPaymentByFactureId(String factureId, String structureId) {
    return bonPaymentRepository.findFirstByFactureIdAndStructureIdAndDeleteAtIsNull(
        factureId, structureId);
  }

  @Override
  public Page<BonPayment> findAllBonPayments(String structureId, Pageable pageable, String filter) {
    // Builds the page query from a JPA Specification. Structure equality and deleteAt null always
    // apply, and a non-empty filter adds a case-insensitive substring match on referenceFacture or
    // factureId.
    Specification<BonPayment> spec =
        (root, query, cb) -> {
          // Prédicats de base
          List<Predicate> predicates = new ArrayList<>();

          // Filtre sur la structure
          predicates.add(cb.equal(root.get("structureId"), structureId));

          // Filtre sur les bons de paiement non supprimés
          predicates.add(cb.isNull(root.get("deleteAt")));

          // Filtre de recherche si fourni
          if (filter != null && !filter.isEmpty()) {

            // Both sides are lowercased so matching ignores case: filter "Ab" becomes "%ab%" and
            // matches "XABY".
            String filterPattern = "%" + filter.toLowerCase() + "%";

            Predicate referenceFilter = cb.like(cb.lower(root.get("referenceFacture")), filterPattern);

            Predicate factureIdFilter =
                cb.like(cb.lower(root.get("factureId")), filterPattern);

            // The two text matches are OR-ed together, then AND-ed with the structure and deletion
            // conditions.
            predicates.add(cb.or(referenceFilter, factureIdFilter));
          }

          // Combinaison des prédicats
          return cb.and(predicates.toArray(new Predicate[0]));
        };

    return bonPaymentRepository.findAll(spec, pageable);
  }

  @Override
  public Page<BonPayment> findAllBonPaymentsByCreateDateBetween(
      String structureId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      Pageable pageable,
      String filter) {

    Page<BonPayment> page =
        bonPaymentRepository.findAllByStructureIdAndCreateDateBetween(
            structureId, startDate, endDate, pageable);
    return page;
  }

  @Override
  public Page<BonPayment> findAllBonPaymentsByCreateDateBetweenByUserId(
      String structureId,
      String userId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      Pageable pageable,
      String filter) {
    // Narrows the creation-date range to one user's vouchers within the structure.
    return bonPaymentRepository.findAllByStructureIdAndUserIdAndCreateDateBetween(
        structureId, userId, startDate, endDate, pageable);
  }

  @Override
  public Page<BonPayment> findAllBonPaymentsByUpdateDateBetweenByUserId(
      String structureId,
      String userId,
      OffsetDateTime startDate,
      OffsetDateTime endDate,
      Pageable pageable,
      String filter) {
    // Same as the creation-date lookup by user, but ranged on updateAt.
    return bonPaymentRepository.findAllByStructureIdAndUserIdAndUpdateDateBetween(
        structureId, userId, startDate, endDate, pageable);
  }

  @Override
  public Page<BonPayment> findAllBonPaymentByFactureId(
      List<String> factureIds, String structureId, Pageable pageable, String filter) {
    // Selects vouchers in the structure whose factureId is in the given list.
    return bonPaymentRepository.findAllByStructureIdAndFactureIdIn(
        structureId, factureIds, pageable);
  }

  /**
   * nextInt(100000) gives 0 to 99999, padded to five digits, so 42 becomes "00042"; a new Random
   * is made on each call.
   */
  private String generateReferenceNumber() {
    Random random = new Random();
    int nombre = random.nextInt(100000);
    return String.format("%05d", nombre);
  }
}
