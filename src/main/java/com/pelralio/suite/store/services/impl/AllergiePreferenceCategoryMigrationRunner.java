/*
 * Moves categories of type ALLERGIE and PREFERENCE into their own tables when the application
 * starts. run calls migrate, logs the counts only when rows were created, and turns any exception
 * into a warning so startup continues. migrate copies each category that is not yet deleted into
 * an Allergie or Preference with the same id, skips ids that already exist there, and then
 * soft-deletes the category by setting deleteAt. Soft-deleted categories leave the query and
 * existing ids are skipped, so a rerun creates no duplicates.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Allergie;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.Preference;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.repositories.AllergieRepository;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.PreferenceRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Migration idempotente : copie les categories de type ALLERGIE/PREFERENCE
 * vers les tables dediees puis soft-delete le libelle Category.
 */
@Component
public class AllergiePreferenceCategoryMigrationRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(AllergiePreferenceCategoryMigrationRunner.class);

    private final CategoryRepository categoryRepository;
    private final AllergieRepository allergieRepository;
    private final PreferenceRepository preferenceRepository;

    public AllergiePreferenceCategoryMigrationRunner(
        CategoryRepository categoryRepository,
        AllergieRepository allergieRepository,
        PreferenceRepository preferenceRepository
    ) {
        this.categoryRepository = categoryRepository;
        this.allergieRepository = allergieRepository;
        this.preferenceRepository = preferenceRepository;
    }

    @Override
    public void run(ApplicationArguments args) {
        try {
            var result = migrate();
            // migrate always returns both keys. The log line is written only when at least one row
            // was created, so reruns with nothing to do stay silent.
            if (result.getOrDefault("allergies", 0) > 0 || result.getOrDefault("preferences", 0) > 0) {
                log.info("Migration Category→Allergie/Preference: {} allergies, {} preferences",
                    result.get("allergies"), result.get("preferences"));
            }
        } catch (Exception e) {
            // Only the message is logged. The exception does not stop application startup.
            log.warn("Migration Category→Allergie/Preference ignorée: {}", e.getMessage());
        }
    }

    @Transactional
    public Map<String, Integer> migrate() {
        // Only categories with a null deleteAt are read. Categories retired by this method in an
        // earlier run are not selected again.
        List<Category> categories = categoryRepository.findAllByCategoryTypeInAndDeleteAtIsNull(
            List.of(CategoryType.ALLERGIE, CategoryType.PREFERENCE)
        );
        int allergies = 0;
        int preferences = 0;
        // One timestamp serves as the fallback for missing create and update times and as the
        // deleteAt of every category in this run.
        OffsetDateTime now = OffsetDateTime.now();

        for (Category cat : categories) {
            if (cat.getCategoryType() == CategoryType.ALLERGIE) {
                // The allergy reuses the category id. If that id already exists, no copy is made
                // and it is not counted.
                if (!allergieRepository.existsById(cat.getId())) {
                    Allergie a = new Allergie();
                    a.setId(cat.getId());
                    a.setApiObjetId(cat.getApiObjetId());
                    a.setStructureId(cat.getStructureId());
                    // A null title or description becomes an empty string. The copy is always
                    // marked active, and a missing timestamp falls back to now.
                    a.setNom(cat.getTitre() != null ? cat.getTitre() : "");
                    a.setDescription(cat.getDescription() != null ? cat.getDescription() : "");
                    a.setActif(true);
                    a.setPriority(cat.getPriority());
                    a.setSuiteDataVersion(cat.getSuiteDataVersion());
                    a.setCreateAt(cat.getCreateAt() != null ? cat.getCreateAt() : now);
                    a.setUpdateAt(cat.getUpdateAt() != null ? cat.getUpdateAt() : now);
                    allergieRepository.save(a);
                    allergies++;
                }
            } else if (cat.getCategoryType() == CategoryType.PREFERENCE) {
                if (!preferenceRepository.existsById(cat.getId())) {
                    Preference p = new Preference();
                    p.setId(cat.getId());
                    p.setApiObjetId(cat.getApiObjetId());
                    p.setStructureId(cat.getStructureId());
                    p.setNom(cat.getTitre() != null ? cat.getTitre() : "");
                    p.setDescription(cat.getDescription() != null ? cat.getDescription() : "");
                    p.setActif(true);
                    p.setPriority(cat.getPriority());
                    p.setSuiteDataVersion(cat.getSuiteDataVersion());
                    p.setCreateAt(cat.getCreateAt() != null ? cat.getCreateAt() : now);
                    p.setUpdateAt(cat.getUpdateAt() != null ? cat.getUpdateAt() : now);
                    preferenceRepository.save(p);
                    preferences++;
                }
            }
            // Every selected category is soft-deleted, including those whose copy already existed.
            cat.setDeleteAt(now);
            categoryRepository.save(cat);
        }

        // Only newly created rows are counted. For example, 3 ALLERGIE categories with 1 already
        // copied give allergies=2, while all 3 are soft-deleted.
        return Map.of("allergies", allergies, "preferences", preferences);
    }
}
