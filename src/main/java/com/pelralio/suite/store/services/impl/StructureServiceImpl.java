/*
 * Manages Structure records through Spring Data repositories. Creation enforces a per-subscription
 * structure limit for FREE plans. Updates fill gaps from the stored row and keep the payout
 * settings. Deletion only stamps deleteAt, and listing methods choose between a filtered
 * Specification and a plain repository query. A tax-rate change walks the structure's active
 * products and services through PricingFormulaService to re-derive margins. mergeStructures
 * accepts synced copies only when their suiteDataVersion is higher than the stored one.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.SubscriptionMode;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.specifications.StructureSpecification;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;

@Service
public class StructureServiceImpl implements StructureService {

    @Autowired
    private StructureRepository structureRepository;

    /**
     * Source of source-to-destination structure links, read only by findAllStructuresTransfer to
     * find the structures a transfer may target.
     */
    @Autowired
    private StructureAssocierRepository structureAssocierRepository;

    /**
     * Holds a user's role links to structures; both user-based listings read its live rows
     * (deleteAt null) to find which structure ids belong to a user.
     */
    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Autowired
    private AbonnementRepository abonnementRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    /**
     * Used only by updateTvaAndRecomputeMargins, which rebuilds a TTC sale price from a margin and
     * then derives a margin back from a price.
     */
    @Autowired
    private PricingFormulaService pricingFormulaService;

    /**
     * Read only by getAllStructuresNoByUserId, which needs the user's apiObjetId to scope the
     * search.
     */
    @Autowired
    private UserAccountRepository userAccountRepository;

    /**
     * The limit applies only when the subscription id is non-blank, resolves to a stored
     * subscription in FREE mode, and has maxStructure above zero. An unknown id, a paid mode, or a
     * maxStructure of 0 lets creation go through unchecked.
     */
    @Override
    public Structure createStructure(Structure structure) {
        // Vérifier la limite de structures pour les abonnements FREE
        String abonnementId = structure.getAbonnementId();
        if (abonnementId != null && !abonnementId.isBlank()) {
            Optional<Abonnement> abonnementOpt = abonnementRepository.findById(abonnementId);
            if (abonnementOpt.isPresent()) {
                Abonnement abonnement = abonnementOpt.get();
                if (abonnement.getSubscriptionMode() == SubscriptionMode.FREE) {
                    int maxStructure = abonnement.getMaxStructure();
                    if (maxStructure > 0) {
                        List<Structure> structures = structureRepository.findByAbonnementId(abonnementId);
                        // Soft-deleted structures (deleteAt set) do not count. With maxStructure
                        // 2, two live rows and one deleted row give a count of 2, so the next
                        // creation is refused.
                        long currentCount = structures.stream()
                                .filter(s -> s.getDeleteAt() == null)
                                .count();
                        // The check uses >= because the structure being created would be one more.
                        // A count of 2 against a limit of 2 already fails.
                        if (currentCount >= maxStructure) {
                            throw new IllegalStateException(
                                    "Limite de structures atteinte (" + currentCount + "/" + maxStructure
                                            + "). Passez à un abonnement payant pour ajouter des points de vente.");
                        }
                    }
                }
            }
        }

        // Both timestamps are set here, overwriting whatever the caller sent.
        structure.setCreateAt(OffsetDateTime.now());
        structure.setUpdateAt(OffsetDateTime.now());
        return structureRepository.save(structure);
    }

    /**
     * Treats the incoming object as a full replacement, but nullable fields the caller left null
     * keep their stored values. If the id is null, empty, or not found, the object is saved
     * exactly as received and nothing is merged.
     */
    @Override
    public Structure updateStructure(Structure structure) {
        if (structure.getId() != null && !structure.getId().isEmpty()) {
            structureRepository.findById(structure.getId()).ifPresent(existing -> {
                // Each of these four fields is restored only when the incoming value is null. A
                // caller can still change them by sending any non-null value.
                if (structure.getOnboardingCompleted() == null) {
                    structure.setOnboardingCompleted(existing.getOnboardingCompleted());
                }
                if (structure.getOnboardingAnswers() == null) {
                    structure.setOnboardingAnswers(existing.getOnboardingAnswers());
                }
                if (structure.getNumeroCaissiereWhatsapp() == null) {
                    structure.setNumeroCaissiereWhatsapp(existing.getNumeroCaissiereWhatsapp());
                }
                if (structure.getStorefrontCommandeTemplateId() == null) {
                    structure.setStorefrontCommandeTemplateId(existing.getStorefrontCommandeTemplateId());
                }
                // Unlike the null checks above, the payment and payout fields are always taken
                // from the stored row. A request to this method therefore can never change or
                // clear them.
                preserveSuitePayFields(existing, structure);
            });
        }
        structure.setUpdateAt(OffsetDateTime.now());
        return structureRepository.save(structure);
    }

    /**
     * Copies the stored values over the incoming ones unconditionally, including nulls. An
     * incoming API key is replaced by whatever is stored, even when nothing is stored.
     */
    private void preserveSuitePayFields(Structure existing, Structure incoming) {
        incoming.setSuitePayApplicationId(existing.getSuitePayApplicationId());
        incoming.setSuitePayApiKey(existing.getSuitePayApiKey());
        incoming.setSuitePaySecretKey(existing.getSuitePaySecretKey());
        incoming.setSuitePayTotpSecret(existing.getSuitePayTotpSecret());
        incoming.setClientPaysWithdrawalFees(existing.getClientPaysWithdrawalFees());
        incoming.setWithdrawalFeeRate(existing.getWithdrawalFeeRate());
        incoming.setPayoutMethod(existing.getPayoutMethod());
        incoming.setPayoutPhone(existing.getPayoutPhone());
        incoming.setPayoutProvider(existing.getPayoutProvider());
        incoming.setPayoutBankName(existing.getPayoutBankName());
        incoming.setPayoutAccountHolder(existing.getPayoutAccountHolder());
        incoming.setPayoutAccountNumber(existing.getPayoutAccountNumber());
        incoming.setWeeklyPayoutNotice(existing.getWeeklyPayoutNotice());
        incoming.setPayoutProfileJson(existing.getPayoutProfileJson());
        incoming.setPayoutAccountsJson(existing.getPayoutAccountsJson());
    }

    @Override
    public Structure updateTvaAndRecomputeMargins(String structureId, Double tva) {
        // A missing structure stops the method before anything is written.
        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new IllegalArgumentException("Structure introuvable"));

        // A null new rate is stored as 0. A null previous rate is also read as 0, so equipment
        // priced before any rate was set is rebuilt as if the rate had been 0.
        double tvaValue = (tva != null) ? tva : 0.0d;
        Double previousTvaValue = structure.getTva();
        double previousTva = (previousTvaValue != null) ? previousTvaValue : 0.0d;
        structure.setTva(tvaValue);
        structure.setUpdateAt(OffsetDateTime.now());
        // The structure is saved before any equipment is touched. Its new rate is already
        // persisted when the margin loop runs.
        Structure savedStructure = structureRepository.save(structure);

        // Only equipment the repository reports as active for this structure is recalculated.
        List<Equipement> equipements = equipementRepository.findAllActiveByStructureId(structureId);
        for (Equipement equipement : equipements) {
            // Types other than PRODUIT and SERVICE are skipped but stay in the list. saveAll below
            // writes them back unchanged.
            if (equipement.getEquipementType() != EquipementType.PRODUIT
                    && equipement.getEquipementType() != EquipementType.SERVICE) {
                continue;
            }

            // A null purchase price is treated as 0 in both pricing calls.
            double purchasePrice = (equipement.getPrix() != null) ? equipement.getPrix() : 0.0d;
            double salePriceTtc;

            // A custom price is taken as the fixed TTC sale price. Otherwise the TTC price is
            // rebuilt from the stored margin with the previous rate, and the margin is then derived
            // again with the new rate. The sale price stays the same and the margin absorbs the
            // rate change.
            if (equipement.getCostumPrix() != null) {
                salePriceTtc = equipement.getCostumPrix();
            } else {
                // The stored margin is read as a percentage; null becomes 0. It is combined with
                // the previous rate because that was the rate in force when the margin was set.
                double marginPercent = (equipement.getMargeProduit() != null) ? equipement.getMargeProduit() : 0.0d;
                salePriceTtc = pricingFormulaService.computeSalePriceTtc(
                        purchasePrice,
                        marginPercent,
                        previousTva
                );
            }

            // The margin is always re-derived with the new rate, whichever branch produced the
            // sale price.
            double margin = pricingFormulaService.computeMarginPercent(purchasePrice, salePriceTtc, tvaValue);
            equipement.setMargeProduit(margin);
        }

        // One batch save covers every active item loaded above, including the skipped types.
        equipementRepository.saveAll(equipements);
        return savedStructure;
    }

    /**
     * Soft delete: the row stays in the table with deleteAt set. An unknown id is ignored silently
     * rather than raising an error.
     */
    @Override
    public void deleteStructure(String id) {
        Optional<Structure> structureOpt = structureRepository.findById(id);
        if (structureOpt.isPresent()) {
            Structure structure = structureOpt.get();
            structure.setDeleteAt(OffsetDateTime.now());
            structureRepository.save(structure);
        }
    }

    @Override
    public Optional<Structure> getStructureById(String id) {
        return structureRepository.findById(id);
    }

    @Override
    public Optional<Structure> getStructureByName(String name) {
        return structureRepository.findByName(name);
    }

    @Override
    public Optional<Structure> getStructureByEmail(String email) {
        return structureRepository.findByEmail(email);
    }

    @Override
    public List<Structure> getAllStructures() {
        return structureRepository.findAll();
    }

    @Override
    public List<Structure> getStructuresByBusinessId(String businessId) {
        return structureRepository.findByBusinessId(businessId);
    }

    @Override
    public Page<Structure> getStructuresByBusinessId(String businessId, Pageable pageable) {
        return structureRepository.findByBusinessId(businessId, pageable);
    }

    @Override
    public List<Structure> getStructuresByAbonnementId(String abonnementId) {
        return structureRepository.findByAbonnementId(abonnementId);
    }

    @Override
    public List<Structure> getStructuresByApiObjetId(String apiObjetId) {
        // The AndDeleteAtIsNull suffix in the derived query name drops soft-deleted structures
        // from this list.
        return structureRepository.findByApiObjetIdAndDeleteAtIsNull(apiObjetId);
    }

    @Override
    public List<Structure> getStructuresByCity(String city) {
        return structureRepository.findByCity(city);
    }

    /**
     * An unknown structure id raises a RuntimeException. The subscription id is stored as given,
     * and updateAt is not refreshed here.
     */
    @Override
    public Structure associateStructureToAbonnement(String structureId, String abonnementId) {
        Structure structure = structureRepository.findById(structureId)
            .orElseThrow(() -> new RuntimeException("Structure not found"));
        structure.setAbonnementId(abonnementId);
        return structureRepository.save(structure);
    }

    @Override
    public boolean existsByName(String name) {
        return structureRepository.existsByName(name);
    }

    @Override
    public boolean existsByEmail(String email) {
        return structureRepository.existsByEmail(email);
    }

    /**
     * Gathers structure ids from the user's live role links, dropping null or blank ids and
     * collapsing duplicates. Links to A, A and a blank id give {A}.
     */
    @Override
    public List<Structure> getAllStructuresByUserId(String userId) {
        List<RoleIdStructureId> roleIdStructureIds = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId);
        Set<String> structureIds = roleIdStructureIds.stream()
            .map(RoleIdStructureId::getStructureId)
            .filter(id -> id != null && !id.isBlank())
            .collect(Collectors.toSet());
        // With no ids, the method returns an empty list without querying. The repository never
        // receives an empty IN collection.
        if (structureIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The structure query also drops soft-deleted structures, so a live link to a deleted
        // structure returns nothing.
        return structureRepository.findByIdInAndDeleteAtIsNull(new ArrayList<>(structureIds));
    }

    /**
     * Pages through the structures of the user's apiObjetId that the user has no live role link
     * to. An unknown user id raises a RuntimeException before any lookup.
     */
    @Override
    public Page<Structure> getAllStructuresNoByUserId(String userId, Pageable pageable) {
        UserAccount userAccount = userAccountRepository.findById(userId).orElseThrow(() -> new RuntimeException("Structure not found"));
        List<RoleIdStructureId> roleIdStructureIds = roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId);
        Set<String> structureIds = roleIdStructureIds.stream()
            .map(RoleIdStructureId::getStructureId)
            .filter(id -> id != null && !id.isBlank())
            .collect(Collectors.toSet());
        // A user with no linked ids uses the overload that takes no exclusion list, so the NOT IN
        // query is never given an empty collection.
        if (structureIds.isEmpty()) {
            return structureRepository.findByIdNotInAndDeleteAtIsNullAndApiObjetId(userAccount.getApiObjetId(), pageable);
        }
        return structureRepository.findByIdNotInAndDeleteAtIsNullAndApiObjetId(new ArrayList<>(structureIds), userAccount.getApiObjetId(), pageable);
    }

    @Override
    public List<Structure> getAllMyStructuresMongo(String userId) {
        // Same result as getAllStructuresByUserId; it only delegates.
        return getAllStructuresByUserId(userId);
    }

    @Override
    public Page<Structure> findAllStructures(String apiObjetId, String currentStructureId, Pageable pageable, String filter) {
        // A non-null filter with only spaces counts as no filter. The plain branch passes only
        // apiObjetId, so currentStructureId is used only when a filter is present.
        if (filter != null && !filter.trim().isEmpty()) {
            Specification<Structure> spec = StructureSpecification.findAllStructuresSpec(apiObjetId, currentStructureId, filter);
            return structureRepository.findAll(spec, pageable);
        } else {
            return structureRepository.findAllStructure(apiObjetId, pageable);
        }
    }

    @Override
    public Page<Structure> findAllStructuresLiason(String apiObjetId, String currentStructureId, List<String> linkedStructureIds, Pageable pageable, String filter) {
        // Valeur sentinelle pour ne jamais passer une liste vide à la requête
        List<String> safeLinkedIds = (linkedStructureIds != null && !linkedStructureIds.isEmpty())
                ? linkedStructureIds
                : Collections.singletonList("__NONE__");

        if (filter != null && !filter.trim().isEmpty()) {
            Specification<Structure> spec = StructureSpecification.findUnlinkedStructuresSpec(apiObjetId, currentStructureId, safeLinkedIds, filter);
            return structureRepository.findAll(spec, pageable);
        } else {
            return structureRepository.findAllUnlinkedStructures(apiObjetId, currentStructureId, safeLinkedIds, pageable);
        }
    }

    @Override
    public Page<Structure> findAllStructuresTransfer(String apiObjetId,  String currentStructureId, Pageable pageable, String filter) {
        // On récupère la liste des IDs liés depuis la table d'association
        List<String> linkedStructureIds = structureAssocierRepository.findByStructureSourceIdAndDeleteAtIsNull(currentStructureId)
                .stream()
                .map(StructureAssocier::getStructureDestinationId)
                .distinct()
                .collect(Collectors.toList());

        // With no links, an empty page is built from the caller's Pageable with total 0, and the
        // structure table is not queried.
        if (linkedStructureIds.isEmpty()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        // Recherche filtrée (Specification) ou requête simple dans les structures liées
        if (filter != null && !filter.trim().isEmpty()) {
            Specification<Structure> spec = StructureSpecification.findLinkedStructuresSpec(apiObjetId, currentStructureId, linkedStructureIds, filter);
            return structureRepository.findAll(spec, pageable);
        } else {
            return structureRepository.findAllLinkedStructures(apiObjetId, currentStructureId, linkedStructureIds, pageable);
        }
    }

    /**
     * The Specification is always built, even when the filter is null or blank. The filter is not
     * checked here.
     */
    @Override
    @Deprecated
    public Page<Structure> findAllStructures(String apiObjetId, Pageable pageable, String filter) {
        Specification<Structure> spec = StructureSpecification.findByApiObjetIdWithFilters(apiObjetId, filter);
        return structureRepository.findAll(spec, pageable);
    }

    @Override
    public List<Structure> saveAllStructures(List<Structure> structures) {
        // A null or empty input returns a new empty list without calling the repository.
        if (structures != null && !structures.isEmpty()) {
            return structureRepository.saveAll(structures);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Fusionne les structures reçues en conservant leur id tel quel ; une structure existante
     * n'est mise à jour que si la version reçue est plus récente.
     */
    @Override
    public List<Structure> mergeStructures(List<Structure> structures) throws InterruptedException {
        // Returns one entry per input, in input order: the saved row, the unchanged stored row, or
        // the newly inserted one. For example, stored version 3 and incoming 5 copy the fields and
        // persist version 6, while incoming 3 or a null version leaves the stored row as is.
        // saveAndFlush writes each change immediately.
        List<Structure> result = new ArrayList<>();
        for (Structure structure : structures) {
            Optional<Structure> existingOpt = structureRepository.findById(structure.getId());
            if (existingOpt.isPresent()) {
                Structure existing = existingOpt.get();
                if (structure.getSuiteDataVersion() != null
                        && existing.getSuiteDataVersion() != null
                        && structure.getSuiteDataVersion() > existing.getSuiteDataVersion()) {
                    copyStructureFields(structure, existing);
                    // The stored version becomes the incoming version plus one, not the old stored
                    // version plus one.
                    existing.setSuiteDataVersion(structure.getSuiteDataVersion() + 1);
                    result.add(structureRepository.saveAndFlush(existing));
                } else {
                    result.add(existing);
                }
                continue;
            }

            existingOpt = structureRepository.findById(structure.getId());
            if (existingOpt.isPresent()) {
                Structure existing = existingOpt.get();
                if (structure.getSuiteDataVersion() != null
                        && existing.getSuiteDataVersion() != null
                        && structure.getSuiteDataVersion() > existing.getSuiteDataVersion()) {
                    copyStructureFields(structure, existing);
                    existing.setSuiteDataVersion(structure.getSuiteDataVersion() + 1);
                    result.add(structureRepository.saveAndFlush(existing));
                } else {
                    result.add(existing);
                }
                continue;
            }

            // A new structure always starts at version 1, discarding the version it arrived with,
            // and gets fresh timestamps.
            structure.setSuiteDataVersion(1);
            structure.setCreateAt(OffsetDateTime.now());
            structure.setUpdateAt(OffsetDateTime.now());
            try {
                Structure saved = structureRepository.saveAndFlush(structure);
                result.add(saved);
            } catch (ObjectOptimisticLockingFailureException e) {
                Optional<Structure> refetched = structureRepository.findById(structure.getId());
                if (refetched.isPresent()) {
                    Structure existing = refetched.get();
                    if (structure.getSuiteDataVersion() != null
                            && existing.getSuiteDataVersion() != null
                            && structure.getSuiteDataVersion() > existing.getSuiteDataVersion()) {
                        copyStructureFields(structure, existing);
                        existing.setSuiteDataVersion(structure.getSuiteDataVersion() + 1);
                        result.add(structureRepository.saveAndFlush(existing));
                    } else {
                        result.add(existing);
                    }
                } else {
                    // If the row still cannot be found, the original exception propagates and
                    // stops the whole merge.
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Overwrites each listed field with the source value, nulls included. Fields left out keep
     * their stored values: id, version, timestamps, deleteAt, onboarding data, the WhatsApp
     * cashier number, the storefront template, and the payment and payout fields.
     */
    private void copyStructureFields(Structure source, Structure target) {
        target.setApiObjetId(source.getApiObjetId());
        target.setFactureCounter(source.getFactureCounter());
        target.setEmail(source.getEmail());
        target.setEmailsRapport(source.getEmailsRapport());
        target.setName(source.getName());
        target.setSlogan(source.getSlogan());
        target.setUrlMediaLogo(source.getUrlMediaLogo());
        target.setUrlMediaLogoStructure(source.getUrlMediaLogoStructure());
        target.setUrlMediaProformatStructure(source.getUrlMediaProformatStructure());
        target.setUrlMediaCachetStructure(source.getUrlMediaCachetStructure());
        target.setMargeProduit(source.getMargeProduit());
        target.setTva(source.getTva());
        target.setRemise(source.getRemise());
        target.setCollaborateurCount(source.getCollaborateurCount());
        target.setAlertStock(source.getAlertStock());
        target.setAbonnementId(source.getAbonnementId());
        target.setFactureBottomText(source.getFactureBottomText());
        target.setModelFacture(source.getModelFacture());
        target.setSignatureDeLaDirectionPath(source.getSignatureDeLaDirectionPath());
        target.setStructureNUI(source.getStructureNUI());
        target.setStructureNC(source.getStructureNC());
        target.setBoitePostal(source.getBoitePostal());
        target.setSocieteType(source.getSocieteType());
        target.setCurrencyName(source.getCurrencyName());
        target.setCurrencyCode(source.getCurrencyCode());
        target.setCurrencyFlag(source.getCurrencyFlag());
        target.setAdresse(source.getAdresse());
        target.setPhone(source.getPhone());
        target.setNumeroGerantWhatsapp(source.getNumeroGerantWhatsapp());
        target.setVille(source.getVille());
        target.setPays(source.getPays());
        target.setLatitude(source.getLatitude());
        target.setLongitude(source.getLongitude());
        target.setMessagesCredit(source.getMessagesCredit());
        target.setMessageSenderId(source.getMessageSenderId());
        target.setFermetureDeCaisse(source.getFermetureDeCaisse());
        target.setFermetureAutoDeCaisse(source.getFermetureAutoDeCaisse());
        target.setBusinessId(source.getBusinessId());
        target.setRapportMode(source.getRapportMode());
        target.setCatalogueUrlLogo(source.getCatalogueUrlLogo());
        target.setCatalogueColor(source.getCatalogueColor());
        target.setCatalogueUrlBGImage(source.getCatalogueUrlBGImage());
    }

    /**
     * A blank or unknown id fails with IllegalArgumentException. A null time records the current
     * instant, so at = null and at = now give the same result.
     */
    @Override
    public void updateDernierRegressementStockAt(String structureId, OffsetDateTime at) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + structureId));
        structure.setDernierRegressementStockAt(at != null ? at : OffsetDateTime.now());
        structure.setUpdateAt(OffsetDateTime.now());
        structureRepository.save(structure);
    }

}
