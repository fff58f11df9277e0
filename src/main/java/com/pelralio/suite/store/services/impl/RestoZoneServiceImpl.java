package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.RestoTable;
import com.pelralio.suite.store.models.RestoZone;
import com.pelralio.suite.store.repositories.RestoTableRepository;
import com.pelralio.suite.store.repositories.RestoZoneRepository;
import com.pelralio.suite.store.services.RestoZoneService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RestoZoneServiceImpl implements RestoZoneService {

    @Autowired
    private RestoZoneRepository zoneRepository;
    @Autowired
    private RestoTableRepository tableRepository;

    @Autowired
    private com.pelralio.suite.store.services.ApiAuthorizationService apiAuthorizationService;

    @Override
    public RestoZone createZone(RestoZone zone) {
        // Tenant ids are checked before anything else, so a zone without a structure or API object
        // id is refused before the name lookup runs.
        validateTenant(zone.getStructureId(), zone.getApiObjetId());

        if (zone.getNom() == null || zone.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de la zone est requis");
        }

        // Vérifier si une zone avec ce nom existe déjà pour cette structure/entité
        Optional<RestoZone> existingZone = zoneRepository.findByNomIgnoreCaseAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                zone.getNom().trim(),
                zone.getStructureId(),
                zone.getApiObjetId());

        if (existingZone.isPresent()) {
            throw new IllegalArgumentException("Une zone portant ce nom existe déjà");
        }

        // The stored name is the trimmed one, matching the value the duplicate check used.
        zone.setNom(zone.getNom().trim());
        // A new zone always starts active, whatever the caller sent.
        zone.setActif(true);
        zone.setCreateAt(OffsetDateTime.now());
        zone.setUpdateAt(OffsetDateTime.now());

        return zoneRepository.save(zone);
    }

    @Override
    public RestoZone updateZone(RestoZone zone) {
        if (zone.getId() == null || zone.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la zone est requis pour la mise à jour");
        }

        // The lookup is scoped by the structure and API object ids from the payload, so a zone
        // from another tenant, or a soft-deleted one, gives EntityNotFoundException.
        RestoZone existingZone = zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                zone.getId(),
                zone.getStructureId(),
                zone.getApiObjetId())
                .orElseThrow(() -> new EntityNotFoundException("Zone non trouvée avec l'ID: " + zone.getId()));

        if (zone.getNom() == null || zone.getNom().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom de la zone est requis");
        }

        existingZone.setNom(zone.getNom().trim());
        existingZone.setActif(zone.isActif());
        // These fields are copied as given, so a null serveurId, photo or photos in the payload
        // clears the stored value.
        existingZone.setServeurId(zone.getServeurId());
        existingZone.setPhoto(zone.getPhoto());
        existingZone.setPhotos(zone.getPhotos());
        existingZone.setUpdateAt(OffsetDateTime.now());

        return zoneRepository.save(existingZone);
    }

    @Override
    public void deleteZone(String id, String structureId, String apiObjetId) {
        // Only a zone that is not yet soft-deleted can be deleted; a second call on the same id
        // throws EntityNotFoundException.
        RestoZone zone = zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                id,
                structureId,
                apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Zone non trouvée avec l'ID: " + id));

        // Vérifier qu'aucune table active n'est associée à cette zone
        List<RestoTable> tables = tableRepository.findByZoneIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(
                id, structureId, apiObjetId);
        // Any non-deleted table in the zone blocks the deletion, and the message reports how many
        // there are.
        if (!tables.isEmpty()) {
            throw new IllegalArgumentException(
                    "Impossible de supprimer cette zone : elle contient encore " + tables.size()
                            + " table(s). Déplacez ou supprimez les tables d'abord.");
        }

        // The delete is soft: deleteAt is stamped and the row is kept, so every lookup filtering
        // on deleteAt null stops returning it.
        zone.setDeleteAt(OffsetDateTime.now());
        zoneRepository.save(zone);
    }

    @Override
    public Optional<RestoZone> getZoneById(String id, String structureId, String apiObjetId) {
        // Un serveur sans RESTO_TABLES_TOUTES_ZONES ne voit que ses zones assignées
        // — même borne que findAllZonesPaged.
        return zoneRepository.findByIdAndStructureIdAndApiObjetIdAndDeleteAtIsNull(id, structureId, apiObjetId)
                .filter(zone -> isVisibleForCurrentUser(zone, structureId));
    }

    @Override
    public List<RestoZone> findAllZones(String structureId, String apiObjetId) {
        return restrictToVisible(
                zoneRepository.findAllByStructureIdAndApiObjetIdAndDeleteAtIsNull(structureId, apiObjetId),
                structureId);
    }

    @Override
    public Page<RestoZone> findAllZonesPaged(String structureId, String apiObjetId, Pageable pageable, String filter) {
        Specification<RestoZone> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtres obligatoires : structureId, apiObjetId, deleteAt is null
            predicates.add(cb.equal(root.get("structureId"), structureId));
            predicates.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre optionnel : recherche par nom
            if (filter != null && !filter.isEmpty()) {
                // The filter is lowercased and matched against the lowercased name, so the search
                // ignores case; for example "ter" matches "Terrasse".
                String pattern = "%" + filter.toLowerCase() + "%";
                predicates.add(cb.like(cb.lower(root.get("nom")), pattern));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };

        // Sans restriction de visibilité : page du dépôt intacte.
        if (!shouldRestrictZones(structureId)) {
            // When nothing can be hidden, the repository page is returned with its original totals.
            return zoneRepository.findAll(spec, pageable);
        }
        // Visibility is applied before paging, so totals count only the visible zones.
        List<RestoZone> visible = restrictToVisible(zoneRepository.findAll(spec, pageable.getSort()), structureId);
        if (pageable.isUnpaged()) {
            return new PageImpl<>(visible, pageable, visible.size());
        }
        // Le filtrage en mémoire précède la pagination : on découpe la page pour que
        // les métadonnées (totalElements, totalPages…) collent aux zones réellement visibles.
        int from = (int) Math.min(pageable.getOffset(), visible.size());
        int to = Math.min(from + pageable.getPageSize(), visible.size());
        return new PageImpl<>(visible.subList(from, to), pageable, visible.size());
    }

    /**
     * Restreint la liste des zones de la structure à celles assignées à l'utilisateur
     * connecté, quand celui-ci ne détient pas {@code RESTO_TABLES_TOUTES_ZONES}. Un
     * utilisateur avec la permission voit la liste telle quelle.
     */
    private List<RestoZone> restrictToVisible(List<RestoZone> zones, String structureId) {
        if (zones == null || zones.isEmpty() || !shouldRestrictZones(structureId)) {
            // When no restriction applies, the input list is returned as is, and that includes a
            // null list.
            return zones;
        }
        // A missing user id becomes "", which isVisibleForServeur treats as nothing to hide.
        String userId = com.pelralio.suite.store.config.security.api.ApiSecurityContext.currentUserId().orElse("");
        List<RestoZone> visible = new ArrayList<>();
        for (RestoZone zone : zones) {
            if (isVisibleForServeur(zone, userId)) {
                visible.add(zone);
            }
        }
        return visible;
    }

    /** Variante unitaire de {@link #restrictToVisible(List, String)} pour une zone seule. */
    private boolean isVisibleForCurrentUser(RestoZone zone, String structureId) {
        if (zone == null || !shouldRestrictZones(structureId)) {
            return true;
        }
        return isVisibleForServeur(zone,
                com.pelralio.suite.store.config.security.api.ApiSecurityContext.currentUserId().orElse(""));
    }

    /**
     * Faut-il restreindre la zone aux seules zones assignées à l'utilisateur ? Oui
     * pour un utilisateur authentifié qui ne détient pas {@code RESTO_TABLES_TOUTES_ZONES}
     * sur la structure.
     */
    private boolean shouldRestrictZones(String structureId) {
        // An unauthenticated context is never restricted, so calls without a security context see
        // every zone.
        if (!com.pelralio.suite.store.config.security.api.ApiSecurityContext.isAuthenticated()) {
            // Pas de contexte d'authentification : jamais de restriction.
            return false;
        }
        return !apiAuthorizationService.hasPermissionOnStructure(structureId,
                com.pelralio.suite.store.models.enums.RoleKey.RESTO_TABLES_TOUTES_ZONES);
    }

    /**
     * Une zone est visible pour un serveur si elle lui est assignée
     * ({@code serveurId} contient son id) ou si elle n'est assignée à personne
     * ({@code serveurId} vide = zone partagée).
     */
    private static boolean isVisibleForServeur(RestoZone zone, String userId) {
        if (userId == null || userId.isBlank()) {
            // Utilisateur authentifié mais sans identité : on ne masque rien plutôt
            // que de tout cacher.
            return true;
        }
        String raw = zone.getServeurId() == null ? "" : zone.getServeurId();
        if (raw.isBlank()) {
            // Zone non assignée = partagée entre tous les serveurs.
            return true;
        }
        // serveurId est un ensemble d'ids séparé par des retours ligne.
        for (String id : raw.split("\\R")) {
            if (userId.equals(id.trim())) {
                return true;
            }
        }
        return false;
    }

    private void validateTenant(String structureId, String apiObjetId) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant API objet est requis");
        }
    }
}
