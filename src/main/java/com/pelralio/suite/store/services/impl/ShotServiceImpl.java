/*
 * Keeps a drink's Shot rows in step with the shots JSON array stored on its Equipement, and writes
 * that JSON back from the active rows. syncShotsFromBoissonJson parses the JSON, updates or
 * creates a Shot for each entry, soft-deletes active shots no longer listed, and saves in one
 * transaction. It then rebuilds the JSON from the repository so generated ids appear in it. The
 * hydrate methods only go the other way, filling the JSON from active shots; the list form uses a
 * single batched lookup. parseShotsJson and buildShotsJson share the keys id, libelle,
 * volumeLitres and prix, so built JSON parses back to the same entries.
 */
package com.pelralio.suite.store.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Shot;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.ShotRepository;
import com.pelralio.suite.store.services.ShotService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ShotServiceImpl implements ShotService {

    @Autowired
    private ShotRepository shotRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public List<Shot> findByBoissonId(String boissonId) {
        // A null or blank key returns an empty result without calling the repository.
        if (boissonId == null || boissonId.isBlank()) {
            return List.of();
        }
        return shotRepository.findByBoissonIdAndDeleteAtIsNull(boissonId);
    }

    @Override
    public List<Shot> findByBoissonIds(Collection<String> boissonIds) {
        if (boissonIds == null || boissonIds.isEmpty()) {
            return List.of();
        }
        return shotRepository.findByBoissonIdInAndDeleteAtIsNull(boissonIds);
    }

    @Override
    public List<Shot> findActiveByStructureId(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return List.of();
        }
        return shotRepository.findActiveByStructureId(structureId);
    }

    @Override
    public Optional<Shot> findById(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return shotRepository.findByIdAndDeleteAtIsNull(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncShotsFromBoissonJson(Equipement boisson) {
        if (boisson == null || boisson.getId() == null || boisson.getId().isBlank()) {
            return;
        }

        List<ParsedShot> incoming = parseShotsJson(boisson.getBoissonShotsJson());
        // Unparseable JSON saves nothing and replaces the drink's JSON with its stored active
        // shots, discarding the invalid text.
        if (incoming == null) {
            boisson.setBoissonShotsJson(buildShotsJson(shotRepository.findByBoissonIdAndDeleteAtIsNull(boisson.getId())));
            return;
        }
        List<Shot> existing = shotRepository.findByBoissonIdAndDeleteAtIsNull(boisson.getId());
        // Indexes active shots by id; when ids are duplicated, the first shot is kept.
        Map<String, Shot> byId = existing.stream()
                .filter(s -> s.getId() != null)
                .collect(Collectors.toMap(Shot::getId, s -> s, (a, b) -> a));

        Set<String> keepIds = new HashSet<>();
        OffsetDateTime now = OffsetDateTime.now();
        List<Shot> toSave = new ArrayList<>();

        for (ParsedShot parsed : incoming) {
            // Incoming ids that are not active for this drink create a new Shot with that id, or
            // with a fresh id when the id belongs to another drink's shot.
            Shot shot = byId.get(parsed.id);
            if (shot == null) {
                shot = new Shot();
                // findById is not limited to active rows, so the id of a soft-deleted shot of this
                // same drink is kept. Only an id owned by another drink's shot is replaced with a
                // new UUID.
                boolean foreign = shotRepository.findById(parsed.id)
                        .filter(s -> !boisson.getId().equals(s.getBoissonId()))
                        .isPresent();
                shot.setId(foreign ? UUID.randomUUID().toString() : parsed.id);
                shot.setCreateAt(now);
            }

            shot.setBoissonId(boisson.getId());
            shot.setStructureId(boisson.getStructureId());
            // A null apiObjetId is stored as an empty string.
            shot.setApiObjetId(boisson.getApiObjetId() != null ? boisson.getApiObjetId() : "");
            shot.setLibelle(parsed.libelle);
            shot.setVolumeLitres(parsed.volumeLitres);
            shot.setPrix(parsed.prix);
            // Clearing deleteAt makes a listed shot active again even if it had been soft-deleted.
            shot.setDeleteAt(null);
            shot.setUpdateAt(now);
            keepIds.add(shot.getId());
            toSave.add(shot);
        }

        // Active shots missing from the JSON are soft-deleted. Empty or non-array JSON therefore
        // deletes every shot of the drink; unparseable JSON leaves them untouched.
        for (Shot old : existing) {
            if (old.getId() != null && !keepIds.contains(old.getId())) {
                old.setDeleteAt(now);
                old.setUpdateAt(now);
                toSave.add(old);
            }
        }

        if (!toSave.isEmpty()) {
            shotRepository.saveAll(toSave);
        }

        // Reads back after saving rather than reusing toSave, so the JSON holds only active rows,
        // in repository order, with any generated ids.
        List<Shot> active = shotRepository.findByBoissonIdAndDeleteAtIsNull(boisson.getId());
        boisson.setBoissonShotsJson(buildShotsJson(active));
    }

    @Override
    public void hydrateBoissonShotsJson(Equipement boisson) {
        // Non-drink items, and drinks with no active shots, keep their current JSON unchanged.
        if (boisson == null || boisson.getEquipementType() != EquipementType.BOISSON
                || boisson.getId() == null || boisson.getId().isBlank()) {
            return;
        }
        List<Shot> active = shotRepository.findByBoissonIdAndDeleteAtIsNull(boisson.getId());
        if (active == null || active.isEmpty()) {
            return;
        }
        boisson.setBoissonShotsJson(buildShotsJson(active));
    }

    @Override
    public void hydrateBoissonShotsJson(List<Equipement> boissons) {
        if (boissons == null || boissons.isEmpty()) {
            return;
        }
        // Collects the distinct ids of drink items only, so one IN query serves the whole list.
        List<String> ids = boissons.stream()
                .filter(e -> e != null
                        && e.getEquipementType() == EquipementType.BOISSON
                        && e.getId() != null
                        && !e.getId().isBlank())
                .map(Equipement::getId)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return;
        }
        Map<String, List<Shot>> byBoisson = shotRepository.findByBoissonIdInAndDeleteAtIsNull(ids).stream()
                .collect(Collectors.groupingBy(Shot::getBoissonId));
        // Items excluded by the filter find no group and are skipped, as are drinks without active
        // shots.
        for (Equipement boisson : boissons) {
            if (boisson == null || boisson.getId() == null) {
                continue;
            }
            List<Shot> shots = byBoisson.get(boisson.getId());
            if (shots != null && !shots.isEmpty()) {
                boisson.setBoissonShotsJson(buildShotsJson(shots));
            }
        }
    }

    /**
     * Has three outcomes. Null, blank, non-array or empty-array JSON gives an empty list, which
     * makes sync delete every active shot. Unparseable text gives null, which makes sync keep
     * them. Otherwise there is one entry per array element.
     */
    private List<ParsedShot> parseShotsJson(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            JsonNode arr = objectMapper.readTree(json);
            if (!arr.isArray() || arr.isEmpty()) {
                return List.of();
            }
            List<ParsedShot> result = new ArrayList<>();
            for (JsonNode node : arr) {
                String id = node.path("id").asText("").trim();
                if (id.isEmpty()) {
                    // An entry without an id gets a random UUID and so always becomes a new shot.
                    id = UUID.randomUUID().toString();
                }
                String libelle = node.path("libelle").asText("").trim();
                // Volume is read from volumeLitres, falling back to volume and then 0; for
                // example, {"volume":0.33} gives 0.33. A missing prix becomes 0 and a missing
                // libelle becomes "".
                double volume = node.path("volumeLitres").asDouble(node.path("volume").asDouble(0d));
                double prix = node.path("prix").asDouble(0d);
                result.add(new ParsedShot(id, libelle, volume, prix));
            }
            return result;
        } catch (Exception e) {
            log.warn("parseShotsJson: JSON invalide — {}", e.getMessage());
            return null;
        }
    }

    private String buildShotsJson(List<Shot> shots) {
        ArrayNode arr = objectMapper.createArrayNode();
        if (shots != null) {
            for (Shot shot : shots) {
                ObjectNode node = objectMapper.createObjectNode();
                // Null fields are written as "" or 0, so every element has all four keys.
                node.put("id", shot.getId() != null ? shot.getId() : "");
                node.put("libelle", shot.getLibelle() != null ? shot.getLibelle() : "");
                node.put("volumeLitres", shot.getVolumeLitres() != null ? shot.getVolumeLitres().doubleValue() : 0d);
                node.put("prix", shot.getPrix() != null ? shot.getPrix().doubleValue() : 0d);
                arr.add(node);
            }
        }
        return arr.toString();
    }

    /**
     * Holds entries parsed from the JSON, with defaults already applied.
     */
    private record ParsedShot(String id, String libelle, double volumeLitres, double prix) {
    }
}
