/*
 * Defines category operations: create, update and delete; lookups scoped by a structure and a user
 * id; and paged listings that narrow by search text, type, a list of types or a creation-date
 * range. Several listings come in pairs where the longer form adds a List<ColumnFilterDTO>, so
 * column filters can only be passed through that form.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.ColumnFilterDTO;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.enums.CategoryType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CategoryService {

    public Category createCategory(final Category category);

    public Category createCategoryInOtherStructure(final Category category);

    public Category updateCategory(final Category category);

    public void deleteCategory(final String id);

    /**
     * Lookups return Optional, so a missing category comes back as an empty result that callers
     * must handle.
     */
    public Optional<Category> getCategoryById(final String id, final String structureId, final String userId);

    public Optional<Category> getCategoryByNameAndType(final String name, final CategoryType type,
            final String structureId, final String userId);

    public List<Category> findCategoryByListId(final List<String> categorysId, final String structureId,
            final String userId);

    /**
     * Returns a Category, not an Optional. The first argument is a String and the second is the
     * CategoryType enum, so swapping them does not compile.
     */
    public Category saveIfNotExist(final String categoryType, final CategoryType type, final String structureId,
            final String userId);

    public Page<Category> findAllCategorys(final String structureId, final String search, final Pageable pageable,
            final String lang);

    public Page<Category> findAllCategorys(final String structureId, final String search, final Pageable pageable,
            final String lang,
            final List<ColumnFilterDTO> columnFilters);

    public Page<Category> findAllCategorysByCreateDateBetween(
            final String structureId,
            final String search,
            final OffsetDateTime startDate,
            final OffsetDateTime endDate, final Pageable pageable);

    public Page<Category> findAllCategorysByType(final CategoryType type,
            final String structureId, final String search, final Pageable pageable,
            final String lang);

    /**
     * This overload takes searchField in the position where the overload above takes lang. Both
     * are Strings, so a call that mixes them up still compiles.
     */
    public Page<Category> findAllCategorysByType(final CategoryType type,
            final String structureId, final String search, final Pageable pageable,
            final String searchField,
            final List<ColumnFilterDTO> columnFilters);

    public Page<Category> findAllCategorysByListType(final List<CategoryType> types, final String structureId,
            final String search, final Pageable pageable);

    public Page<Category> findAllCategorysByListType(final List<CategoryType> types, final String structureId,
            final String search, final Pageable pageable, final String searchField,
            final List<ColumnFilterDTO> columnFilters);

}
