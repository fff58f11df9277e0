/*
 * Declares handling of image files attached to product suggestions. This covers preparing uploads,
 * storing them under a suggestion id, deleting stored files or a whole suggestion directory, and
 * listing or grouping media per suggestion. One media item can be served as a Spring Resource,
 * with its content type and an inline flag.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.ProductSuggestionMedia;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.web.multipart.MultipartFile;

public interface ProductSuggestionMediaService {

    /**
     * Returns a list of the same type that storeAll accepts.
     */
    List<MultipartFile> prepare(MultipartFile[] files);

    List<ProductSuggestionMedia> storeAll(String productSuggestionId, List<MultipartFile> images);

    void discardSuggestionDirectory(String productSuggestionId);

    void deleteStoredPaths(Collection<String> storedRelativePaths);

    void deleteContents(Collection<String> contentUrls);

    List<ProductSuggestionMedia> listForSuggestion(String productSuggestionId);

    Map<String, List<ProductSuggestionMedia>> groupedBySuggestion(Collection<String> suggestionIds);

    ProductSuggestionMedia requireById(String mediaId);

    Resource loadAsResource(ProductSuggestionMedia media);

    String contentTypeFor(ProductSuggestionMedia media);

    boolean serveInline(ProductSuggestionMedia media);
}
