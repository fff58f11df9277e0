/*
 * Converts the equipment carried by a purchase order between three forms: the JSON array held on
 * the order, Equipement objects, and BonCommandeEquipement rows stored per order. readEquipements
 * parses the JSON with the injected ObjectMapper, and toLignes turns each Equipement into a row,
 * replacing nulls with defaults. toEquipements and toJsonNode rebuild the JSON from stored rows.
 * The only shared state is the ObjectMapper; apart from it, every method works on its arguments
 * and returns new objects.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelralio.suite.store.models.BonCommandeEquipement;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.support.NoteProduit;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class BonCommandeEquipementMapper {

  /**
   * Used for both reading and writing, so its configuration decides how Equipement fields are
   * named in both directions of the JSON.
   */
  private final ObjectMapper objectMapper;

  public BonCommandeEquipementMapper(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * Anything other than a non-empty array, including null, yields an empty immutable list. A parse
   * failure is logged at warn level and also yields an empty list, so callers see a malformed
   * payload the same way as no equipment.
   */
  public List<Equipement> readEquipements(JsonNode equipements) {
    if (equipements == null || !equipements.isArray() || equipements.isEmpty()) {
      return List.of();
    }
    try {
      return objectMapper.readerForListOf(Equipement.class).readValue(equipements);
    } catch (Exception ex) {
      log.warn("Lecture des equipements du bon de commande impossible : {}", ex.getMessage());
      return List.of();
    }
  }

  public JsonNode toJsonNode(List<Equipement> equipements) {
    // Serializes the list as a JSON tree; an empty list gives an empty array node.
    return objectMapper.valueToTree(equipements);
  }

  public List<BonCommandeEquipement> toLignes(String bonCommandeId, List<Equipement> equipements) {
    // With no parent structure, a row whose equipment has a blank structureId ends up with an
    // empty structureId.
    return toLignes(bonCommandeId, null, equipements);
  }

  public List<BonCommandeEquipement> toLignes(
      String bonCommandeId, String parentStructureId, List<Equipement> equipements) {
    // Null or empty input returns an empty immutable list; otherwise rows keep the input order,
    // and the list from the stream's toList is unmodifiable.
    if (equipements == null || equipements.isEmpty()) {
      return List.of();
    }
    return equipements.stream()
        .map(equipement -> toLigne(bonCommandeId, parentStructureId, equipement))
        .toList();
  }

  public List<Equipement> toEquipements(List<BonCommandeEquipement> lignes) {
    if (lignes == null || lignes.isEmpty()) {
      return List.of();
    }
    return lignes.stream().map(this::toEquipement).toList();
  }

  public BonCommandeEquipement toLigne(String bonCommandeId, Equipement equipement) {
    return toLigne(bonCommandeId, null, equipement);
  }

  /**
   * Builds a fresh row for one equipment, which must not be null. Null strings become empty, and
   * null quantities and prices become 0. Priority, alertPeremption and suiteDataVersion become 0,
   * availableOnWeb becomes false and the type defaults to PRODUIT. costumPrix, remisePrix, the
   * promotion dates and perimeAt are passed through unchanged and may stay null.
   */
  public BonCommandeEquipement toLigne(
      String bonCommandeId, String parentStructureId, Equipement equipement) {
    BonCommandeEquipement ligne = new BonCommandeEquipement();
    ligne.setBonCommandeId(bonCommandeId);
    ligne.setEquipementId(nonNull(equipement.getId()));
    ligne.setQteSelectionne(defaultDouble(equipement.getQteSelectionne()));
    ligne.setEquipementType(defaultEquipementType(equipement.getEquipementType()));
    ligne.setApiObjetId(nonNull(equipement.getApiObjetId()));
    // The equipment's value wins over the parent, and both are trimmed: "  S1 " gives "S1"; a
    // blank "  " with parent "P" gives "P"; both blank or null gives "".
    ligne.setStructureId(firstNonBlank(equipement.getStructureId(), parentStructureId));
    ligne.setFourniseurId(nonNull(equipement.getFourniseurId()));
    ligne.setCategoryId(nonNull(equipement.getCategoryId()));
    ligne.setUniteId(nonNull(equipement.getUniteId()));
    ligne.setGarantyId(nonNull(equipement.getGarantyId()));
    // When sourceId is null or blank, the equipment id is used instead: sourceId null and id "E9"
    // gives "E9"; both null gives "".
    ligne.setSourceId(nonNull(equipement.getSourceId(), equipement.getId()));
    ligne.setName(nonNull(equipement.getName()));
    ligne.setTrockName(nonNull(equipement.getTrockName()));
    ligne.setSubCategory(nonNull(equipement.getSubCategory()));
    ligne.setCodeBar(nonNull(equipement.getCodeBar()));
    ligne.setCodeNPIU(nonNull(equipement.getCodeNPIU()));
    ligne.setNumeroDeLot(nonNull(equipement.getNumeroDeLot()));
    // The note is stored in the row's list form via NoteProduit.toList; toEquipement turns it back
    // with NoteProduit.toText.
    ligne.setNoteProduit(NoteProduit.toList(equipement.getNoteProduit()));
    ligne.setQteInitial(defaultDouble(equipement.getQteInitial()));
    ligne.setQteRestante(defaultDouble(equipement.getQteRestante()));
    ligne.setQteAlertStock(defaultDouble(equipement.getQteAlertStock()));
    ligne.setNbreVente(defaultDouble(equipement.getNbreVente()));
    ligne.setNbreArticleVendu(defaultDouble(equipement.getNbreArticleVendu()));
    ligne.setDescription(nonNull(equipement.getDescription()));
    ligne.setCategory(nonNull(equipement.getCategory()));
    ligne.setGaranty(nonNull(equipement.getGaranty()));
    ligne.setUnite(nonNull(equipement.getUnite()));
    ligne.setPrix(defaultDouble(equipement.getPrix()));
    ligne.setPrixPromotion(defaultDouble(equipement.getPrixPromotion()));
    ligne.setCostumPrix(equipement.getCostumPrix());
    ligne.setRemisePrix(equipement.getRemisePrix());
    ligne.setDebutPromotion(equipement.getDebutPromotion());
    ligne.setFinPromotion(equipement.getFinPromotion());
    ligne.setMargeProduit(defaultDouble(equipement.getMargeProduit()));
    // Boolean.TRUE.equals maps both null and false to false.
    ligne.setAvailableOnWeb(Boolean.TRUE.equals(equipement.getAvailableOnWeb()));
    ligne.setNombreLivree(defaultDouble(equipement.getNombreLivree()));
    ligne.setPriority(equipement.getPriority() != null ? equipement.getPriority() : 0);
    ligne.setUrlMedia(nonNull(equipement.getUrlMedia()));
    ligne.setServiceRangeType(nonNull(equipement.getServiceRangeType()));
    // A new list is made so the row and the equipment never share one list instance; null becomes
    // an empty mutable list.
    ligne.setDepartementList(
        equipement.getDepartementList() != null
            ? new ArrayList<>(equipement.getDepartementList())
            : new ArrayList<>());
    ligne.setAlertPeremption(
        equipement.getAlertPeremption() != null ? equipement.getAlertPeremption() : 0);
    ligne.setPerimeAt(equipement.getPerimeAt());
    ligne.setSuiteDataVersion(
        equipement.getSuiteDataVersion() != null ? equipement.getSuiteDataVersion() : 0);
    return ligne;
  }

  /**
   * Reverse mapping that copies stored values as they are and applies no defaults. Unlike toLigne,
   * it also carries createAt, updateAt and deleteAt; bonCommandeId is not copied.
   */
  public Equipement toEquipement(BonCommandeEquipement ligne) {
    Equipement equipement = new Equipement();
    equipement.setId(ligne.getEquipementId());
    equipement.setApiObjetId(ligne.getApiObjetId());
    equipement.setStructureId(ligne.getStructureId());
    equipement.setFourniseurId(ligne.getFourniseurId());
    equipement.setCategoryId(ligne.getCategoryId());
    equipement.setUniteId(ligne.getUniteId());
    equipement.setGarantyId(ligne.getGarantyId());
    equipement.setSourceId(ligne.getSourceId());
    equipement.setName(ligne.getName());
    equipement.setTrockName(ligne.getTrockName());
    equipement.setSubCategory(ligne.getSubCategory());
    equipement.setCodeBar(ligne.getCodeBar());
    equipement.setCodeNPIU(ligne.getCodeNPIU());
    equipement.setNumeroDeLot(ligne.getNumeroDeLot());
    equipement.setNoteProduit(NoteProduit.toText(ligne.getNoteProduit()));
    equipement.setQteSelectionne(ligne.getQteSelectionne());
    equipement.setQteInitial(ligne.getQteInitial());
    equipement.setQteRestante(ligne.getQteRestante());
    equipement.setQteAlertStock(ligne.getQteAlertStock());
    equipement.setNbreVente(ligne.getNbreVente());
    equipement.setNbreArticleVendu(ligne.getNbreArticleVendu());
    equipement.setDescription(ligne.getDescription());
    equipement.setCategory(ligne.getCategory());
    equipement.setGaranty(ligne.getGaranty());
    equipement.setUnite(ligne.getUnite());
    equipement.setPrix(ligne.getPrix());
    equipement.setPrixPromotion(ligne.getPrixPromotion());
    equipement.setCostumPrix(ligne.getCostumPrix());
    equipement.setRemisePrix(ligne.getRemisePrix());
    equipement.setDebutPromotion(ligne.getDebutPromotion());
    equipement.setFinPromotion(ligne.getFinPromotion());
    equipement.setMargeProduit(ligne.getMargeProduit());
    equipement.setAvailableOnWeb(ligne.getAvailableOnWeb());
    equipement.setNombreLivree(ligne.getNombreLivree());
    equipement.setPriority(ligne.getPriority());
    equipement.setUrlMedia(ligne.getUrlMedia());
    equipement.setServiceRangeType(ligne.getServiceRangeType());
    // Copied into a new list for the same reason as in toLigne; null becomes an empty list.
    equipement.setDepartementList(
        ligne.getDepartementList() != null
            ? new ArrayList<>(ligne.getDepartementList())
            : new ArrayList<>());
    equipement.setAlertPeremption(ligne.getAlertPeremption());
    equipement.setPerimeAt(ligne.getPerimeAt());
    equipement.setEquipementType(ligne.getEquipementType());
    equipement.setSuiteDataVersion(ligne.getSuiteDataVersion());
    equipement.setCreateAt(ligne.getCreateAt());
    equipement.setUpdateAt(ligne.getUpdateAt());
    equipement.setDeleteAt(ligne.getDeleteAt());
    return equipement;
  }

  /**
   * Returns the trimmed string rather than the original, so surrounding spaces are removed from
   * structureId.
   */
  private String firstNonBlank(String value, String fallback) {
    if (value != null && !value.trim().isEmpty()) {
      return value.trim();
    }
    if (fallback != null && !fallback.trim().isEmpty()) {
      return fallback.trim();
    }
    return "";
  }

  private String nonNull(String value) {
    return value != null ? value : "";
  }

  /**
   * Unlike firstNonBlank, a non-blank value is returned untrimmed, and the fallback is used even
   * when blank; only a null fallback is replaced by "".
   */
  private String nonNull(String value, String fallback) {
    if (value != null && !value.trim().isEmpty()) {
      return value;
    }
    return fallback != null ? fallback : "";
  }

  private Double defaultDouble(Double value) {
    return value != null ? value : 0d;
  }

  private EquipementType defaultEquipementType(EquipementType equipementType) {
    // PRODUIT is the type given to rows whose equipment has no type.
    return equipementType != null ? equipementType : EquipementType.PRODUIT;
  }
}
