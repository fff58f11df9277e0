/*
 * Contract for BusinessTypeModel entries: create, update, delete and an availability toggle by
 * string id, lookups and existence checks by id or name, and listings by availability,
 * BusinessCategory, app name or free text. A combined search filters on category, available flag,
 * app name and search together.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.BusinessTypeModel;
import com.pelralio.suite.store.models.enums.BusinessCategory;

import java.util.List;
import java.util.Optional;

public interface BusinessTypeService {

    BusinessTypeModel createBusinessType(BusinessTypeModel businessType);

    List<BusinessTypeModel> getAllBusinessTypes();

    Optional<BusinessTypeModel> getBusinessTypeById(String id);

    Optional<BusinessTypeModel> getBusinessTypeByName(String name);

    List<BusinessTypeModel> getAvailableBusinessTypes();

    List<BusinessTypeModel> getBusinessTypesByCategory(BusinessCategory category);

    List<BusinessTypeModel> getBusinessTypesByAppName(String appName);

    List<BusinessTypeModel> searchBusinessTypes(String search);

    List<BusinessTypeModel> searchBusinessTypesWithFilters(BusinessCategory category, Boolean available, String appName, String search);

    BusinessTypeModel updateBusinessType(String id, BusinessTypeModel businessType);

    void deleteBusinessType(String id);

    BusinessTypeModel toggleBusinessTypeAvailability(String id);

    boolean existsBusinessType(String id);

    boolean existsBusinessTypeByName(String name);

}
