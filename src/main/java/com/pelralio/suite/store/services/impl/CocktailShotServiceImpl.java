/*
 * Stores a cocktail's composition as CocktailShot rows, each copying the details of a Shot.
 * replaceCocktailComposition soft-deletes the current rows and then inserts one new row per line,
 * all stamped with the same time. Reads and soft-deletes only touch rows whose deleteAt is null,
 * so the most recent composition is the only one visible.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.CocktailShot;
import com.pelralio.suite.store.models.CreateCocktailRequest;
import com.pelralio.suite.store.models.Shot;
import com.pelralio.suite.store.repositories.CocktailShotRepository;
import com.pelralio.suite.store.repositories.ShotRepository;
import com.pelralio.suite.store.services.CocktailShotService;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CocktailShotServiceImpl implements CocktailShotService {

    @Autowired
    private CocktailShotRepository cocktailShotRepository;

    @Autowired
    private ShotRepository shotRepository;

    @Override
    public List<CocktailShot> findByCocktailId(String cocktailId) {
        // A null or blank id returns an empty list without querying.
        if (cocktailId == null || cocktailId.isBlank()) {
            return List.of();
        }
        return cocktailShotRepository.findByCocktailIdAndDeleteAtIsNull(cocktailId);
    }

    /**
     * rollbackFor covers checked exceptions too. Lines are validated only after the old rows are
     * soft-deleted, so a bad line anywhere in the list relies on the rollback to restore the
     * previous composition.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void replaceCocktailComposition(String cocktailId, String structureId, String apiObjetId,
            List<CreateCocktailRequest.CocktailShotLine> lines) {
        if (cocktailId == null || cocktailId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant du cocktail est requis");
        }
        if (lines == null || lines.isEmpty()) {
            throw new IllegalArgumentException("Le cocktail doit contenir au moins un shot");
        }

        OffsetDateTime now = OffsetDateTime.now();
        List<CocktailShot> existing = cocktailShotRepository.findByCocktailIdAndDeleteAtIsNull(cocktailId);
        for (CocktailShot old : existing) {
            old.setDeleteAt(now);
            old.setUpdateAt(now);
        }
        if (!existing.isEmpty()) {
            cocktailShotRepository.saveAll(existing);
        }

        List<CocktailShot> toInsert = new ArrayList<>();
        for (CreateCocktailRequest.CocktailShotLine line : lines) {
            if (line == null || line.getShotId() == null || line.getShotId().isBlank()) {
                throw new IllegalArgumentException("Chaque ligne du cocktail doit référencer un shot");
            }
            // A null quantity becomes 0 and is then rejected. Any quantity below 1, such as 0.5,
            // fails the whole replacement.
            double qte = line.getQteSelectionne() != null ? line.getQteSelectionne().doubleValue() : 0d;
            if (qte < 1d) {
                throw new IllegalArgumentException("Chaque shot du cocktail doit avoir une quantité >= 1");
            }
            Shot shot = shotRepository.findByIdAndDeleteAtIsNull(line.getShotId())
                    .orElseThrow(() -> new EntityNotFoundException("Shot introuvable: " + line.getShotId()));

            CocktailShot row = new CocktailShot();
            row.setCocktailId(cocktailId);
            row.setShotId(shot.getId());
            row.setQteSelectionne(qte);
            // An explicit structureId or apiObjetId wins; when it is null, the shot's own value is
            // used.
            row.setStructureId(structureId != null ? structureId : shot.getStructureId());
            row.setApiObjetId(apiObjetId != null ? apiObjetId : shot.getApiObjetId());
            // Label, volume, price and drink id are copied into the row at save time, so the row
            // keeps these values even if the shot is edited later through other code.
            row.setLibelle(shot.getLibelle());
            row.setVolumeLitres(shot.getVolumeLitres());
            row.setPrix(shot.getPrix());
            row.setBoissonId(shot.getBoissonId());
            row.setCreateAt(now);
            row.setUpdateAt(now);
            toInsert.add(row);
        }
        cocktailShotRepository.saveAll(toInsert);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void softDeleteByCocktailId(String cocktailId) {
        // A null or blank id is a no-op rather than an error.
        if (cocktailId == null || cocktailId.isBlank()) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        List<CocktailShot> existing = cocktailShotRepository.findByCocktailIdAndDeleteAtIsNull(cocktailId);
        for (CocktailShot old : existing) {
            old.setDeleteAt(now);
            old.setUpdateAt(now);
        }
        if (!existing.isEmpty()) {
            cocktailShotRepository.saveAll(existing);
        }
    }
}
