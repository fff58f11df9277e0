/*
 * Publishes update releases and manages them afterwards. Both publish paths validate platform,
 * extension and version fields and hand the file to storage. They build a public download link
 * from the stored file name and clear the new-update flag on earlier releases of the same app and
 * extension. They then save a fresh UpdateConfig tagged with the default suite product. Listing,
 * paging and the latest-release lookup load every config ordered by createAt descending and filter
 * in memory, while deletion removes a release's files, logging file errors, before removing its
 * row.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.admin.support.AdminListSortHelper;
import com.pelralio.suite.store.dto.PublishedUpdateReleaseDto;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;
import com.pelralio.suite.store.services.UpdateConfigService;
import com.pelralio.suite.store.services.UpdatePublicUrlBuilder;
import com.pelralio.suite.store.services.UpdateReleasePlatformRules;
import com.pelralio.suite.store.services.UpdateReleasePublicationService;
import com.pelralio.suite.store.services.storage.FileStorageService;
import com.pelralio.suite.store.services.storage.StoredUpdateArtifact;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class UpdateReleasePublicationServiceImpl implements UpdateReleasePublicationService {

    /**
     * Suite product written on every published release, and the default when a list or
     * latest-release query names no product.
     */
    private static final String SUITE_PRODUCT_DUKA = "DUKA";

    @Autowired
    private FileStorageService fileStorageService;

    @Autowired
    private UpdateConfigService updateConfigService;

    @Autowired
    private UpdateConfigRepository updateConfigRepository;

    @Autowired
    private UpdatePublicUrlBuilder updatePublicUrlBuilder;

    @Override
    @Transactional
    public PublishedUpdateReleaseDto publishMultipart(
            MultipartFile file,
            String platform,
            String extension,
            String versionName,
            String versionNumber,
            String releaseNote
    ) {
        // Rejected before any normalization or storage, so nothing is written for an empty upload.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("Le fichier est vide ou absent");
        }

        // Platform and extension are normalized before the pair check, and the normalized forms
        // are what gets stored and compared later.
        String normalizedPlatform = UpdateReleasePlatformRules.normalizePlatform(platform);
        String normalizedExtension = UpdateReleasePlatformRules.normalizeExtension(extension);
        UpdateReleasePlatformRules.validatePlatformExtensionPair(normalizedPlatform, normalizedExtension);

        if (versionName == null || versionName.isBlank()) {
            throw new IllegalArgumentException("Le nom de version est requis");
        }
        if (versionNumber == null || versionNumber.isBlank()) {
            throw new IllegalArgumentException("Le numero de version est requis");
        }

        // Checks only the client-supplied file name; when that name is null or blank the check is
        // skipped.
        validateUploadedFileExtension(file, normalizedExtension);

        StoredUpdateArtifact stored = fileStorageService.storeUpdateReleaseArtifact(
                file,
                normalizedPlatform,
                normalizedExtension,
                versionNumber.trim()
        );

        String absPath = stored.absolutePath().toString();
        // The link is built from the name storage assigned rather than from the uploaded file's
        // name.
        String publicDownloadLink = updatePublicUrlBuilder.buildUpdateFileDownloadUrl(stored.fileName());

        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setId(UUID.randomUUID().toString());
        updateConfig.setVersion(versionName.trim());
        // version holds the display name and shortVersion the version number, both trimmed; app
        // and appPlatform both take the normalized platform.
        updateConfig.setShortVersion(versionNumber.trim());
        updateConfig.setApp(normalizedPlatform);
        updateConfig.setSuiteProduct(SUITE_PRODUCT_DUKA);
        updateConfig.setDownloadLink(publicDownloadLink);
        updateConfig.setArtifactPath(absPath);
        updateConfig.setReleaseNote(releaseNote == null ? "" : releaseNote);
        updateConfig.setExtension(normalizedExtension);
        updateConfig.setAppPlatform(normalizedPlatform);
        // A fresh release starts as the new update, not downloaded, with no local copy,
        // confirmation or installation time.
        updateConfig.setIsNewUpdate(true);
        updateConfig.setIsDownloaded(false);
        updateConfig.setFileDownloadedPath(null);
        updateConfig.setUpdateConfirmation(null);
        updateConfig.setInstallationTime(null);
        updateConfig.setDeleted(false);

        // Runs before the insert so the new record is not itself reset. Afterwards it is the only
        // non-deleted release of this app and extension with the new-update flag set.
        clearNewUpdateFlagsForOlderReleases(normalizedPlatform, normalizedExtension);
        UpdateConfig saved = updateConfigService.createUpdateConfig(updateConfig);
        return PublishedUpdateReleaseDto.from(saved);
    }

    @Override
    @Transactional
    public PublishedUpdateReleaseDto publishAssembledFile(
            Path assembledFile,
            String originalFileName,
            String platform,
            String extension,
            String versionName,
            String versionNumber,
            String releaseNote
    ) {
        // Same pipeline as publishMultipart but reading from an existing file. A null path throws
        // NullPointerException, and a missing or non-regular file throws IllegalArgumentException.
        Objects.requireNonNull(assembledFile, "assembledFile");
        if (!Files.isRegularFile(assembledFile)) {
            throw new IllegalArgumentException("Fichier assemblé introuvable");
        }

        String normalizedPlatform = UpdateReleasePlatformRules.normalizePlatform(platform);
        String normalizedExtension = UpdateReleasePlatformRules.normalizeExtension(extension);
        UpdateReleasePlatformRules.validatePlatformExtensionPair(normalizedPlatform, normalizedExtension);

        if (versionName == null || versionName.isBlank()) {
            throw new IllegalArgumentException("Le nom de version est requis");
        }
        if (versionNumber == null || versionNumber.isBlank()) {
            throw new IllegalArgumentException("Le numero de version est requis");
        }

        // The extension check runs only when an original file name is supplied.
        if (originalFileName != null && !originalFileName.isBlank()) {
            validateFileNameExtension(originalFileName, normalizedExtension);
        }

        StoredUpdateArtifact stored = fileStorageService.storeUpdateReleaseArtifactFromPath(
                assembledFile,
                normalizedPlatform,
                normalizedExtension,
                versionNumber.trim()
        );

        String absPath = stored.absolutePath().toString();
        String publicDownloadLink = updatePublicUrlBuilder.buildUpdateFileDownloadUrl(stored.fileName());

        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setId(UUID.randomUUID().toString());
        updateConfig.setVersion(versionName.trim());
        updateConfig.setShortVersion(versionNumber.trim());
        updateConfig.setApp(normalizedPlatform);
        updateConfig.setSuiteProduct(SUITE_PRODUCT_DUKA);
        updateConfig.setDownloadLink(publicDownloadLink);
        updateConfig.setArtifactPath(absPath);
        updateConfig.setReleaseNote(releaseNote == null ? "" : releaseNote);
        updateConfig.setExtension(normalizedExtension);
        updateConfig.setAppPlatform(normalizedPlatform);
        updateConfig.setIsNewUpdate(true);
        updateConfig.setIsDownloaded(false);
        updateConfig.setFileDownloadedPath(null);
        updateConfig.setUpdateConfirmation(null);
        updateConfig.setInstallationTime(null);
        updateConfig.setDeleted(false);

        clearNewUpdateFlagsForOlderReleases(normalizedPlatform, normalizedExtension);
        UpdateConfig saved = updateConfigService.createUpdateConfig(updateConfig);
        return PublishedUpdateReleaseDto.from(saved);
    }

    /**
     * Matches app and extension case-insensitively after trimming and ignores the suite product,
     * so records with a null app or extension never match. Each flagged match is saved
     * individually.
     */
    private void clearNewUpdateFlagsForOlderReleases(String app, String extension) {
        for (UpdateConfig existing : updateConfigRepository.findAllByOrderByCreateAtDesc()) {
            if (existing.isDeleted()) {
                continue;
            }
            if (!equalsIgnore(existing.getApp(), app) || !equalsIgnore(existing.getExtension(), extension)) {
                continue;
            }
            if (!Boolean.TRUE.equals(existing.getIsNewUpdate())) {
                continue;
            }
            existing.setIsNewUpdate(false);
            updateConfigRepository.save(existing);
        }
    }

    @Override
    public List<UpdateConfig> listReleases(
            Optional<String> suiteProduct,
            Optional<String> app,
            Optional<String> appPlatform,
            Optional<String> extension
    ) {
        // An absent filter accepts everything, except suite product, which falls back to the
        // default. Releases of other products therefore appear only when asked for, and records
        // with a null product never match. The appPlatform filter accepts a match on either
        // appPlatform or app.
        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(uc -> matches(uc.getSuiteProduct(), suiteProduct.or(() -> Optional.of(SUITE_PRODUCT_DUKA))))
                .filter(uc -> matches(uc.getApp(), app))
                .filter(uc -> appPlatform
                        .map(f -> equalsIgnore(uc.getAppPlatform(), f) || equalsIgnore(uc.getApp(), f))
                        .orElse(true))
                .filter(uc -> matches(uc.getExtension(), extension))
                .toList();
    }

    @Override
    public Page<UpdateConfig> listReleasesPage(
            Optional<String> suiteProduct,
            Optional<String> app,
            Optional<String> appPlatform,
            Optional<String> extension,
            Pageable pageable
    ) {
        // Paging is done in memory over the full filtered list.
        List<UpdateConfig> filtered = listReleases(suiteProduct, app, appPlatform, extension);
        Sort sort = pageable.getSort();
        // Only the first sort order is used. With no sort the list is ordered by createAt
        // descending, and a requested property goes through AdminListSortHelper.pickField with
        // createAt as the fallback argument.
        String field = AdminListSortHelper.pickField(
                sort.isEmpty() ? "createAt" : sort.iterator().next().getProperty(),
                AdminListSortHelper.UPDATE_CONFIG,
                "createAt");
        Sort.Direction dir = sort.isEmpty() ? Sort.Direction.DESC : sort.iterator().next().getDirection();
        // Copied because Stream.toList returns an unmodifiable list that cannot be sorted in
        // place.
        filtered = new java.util.ArrayList<>(filtered);
        filtered.sort(AdminListSortHelper.updateConfigComparator(field, dir));
        int total = filtered.size();
        int start = (int) pageable.getOffset();
        // An offset at or past the end gives an empty page that still reports the total.
        if (start >= total || total == 0) {
            return new PageImpl<>(List.of(), pageable, total);
        }
        // For example, 25 releases with page size 10 and offset 20 give end = min(30, 25) = 25, so
        // the page holds 5 items; the slice is copied rather than kept as a view.
        int end = Math.min(start + pageable.getPageSize(), total);
        return new PageImpl<>(new java.util.ArrayList<>(filtered.subList(start, end)), pageable, total);
    }

    @Override
    public Optional<UpdateConfig> findLatestRelease(String suiteProduct, String app, String extension) {
        // app and extension are mandatory, and a null or blank suite product falls back to the
        // default.
        if (app == null || app.isBlank() || extension == null || extension.isBlank()) {
            throw new IllegalArgumentException("app et extension sont requis pour la derniere version");
        }
        String product = suiteProduct == null || suiteProduct.isBlank() ? SUITE_PRODUCT_DUKA : suiteProduct;
        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
                .filter(uc -> !uc.isDeleted())
                .filter(uc -> equalsIgnore(uc.getSuiteProduct(), product))
                .filter(uc -> equalsIgnore(uc.getApp(), app))
                .filter(uc -> equalsIgnore(uc.getExtension(), extension))
                .max(Comparator.comparing(UpdateConfig::getCreateAt,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    @Override
    @Transactional
    public void deleteRelease(String id) {
        UpdateConfig uc = updateConfigRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Version introuvable: " + id));

        // Holds the trimmed local paths already tried, so a file is not deleted twice when
        // artifactPath, fileDownloadedPath and a local download link coincide.
        Set<String> attemptedAbsPaths = new LinkedHashSet<>();

        tryDeleteLocalReleaseFile(uc.getArtifactPath(), attemptedAbsPaths);
        tryDeleteLocalReleaseFile(uc.getFileDownloadedPath(), attemptedAbsPaths);

        String dl = uc.getDownloadLink();
        if (dl != null && !dl.isBlank()) {
            // An HTTP(S) link is mapped back to a file by its last path segment, looked up under
            // the storage root; any other non-blank link is treated as a local path.
            if (dl.trim().startsWith("http://") || dl.trim().startsWith("https://")) {
                String fn = extractFileNameFromDownloadUrl(dl);
                if (fn != null && !fn.isBlank()) {
                    fileStorageService.findReleaseArtifactUnderStorageRoot(fn)
                            .ifPresent(path -> {
                                try {
                                    Files.deleteIfExists(path);
                                    log.info("Artifact supprimé (résolu depuis lien HTTP) : {}",
                                            path.toAbsolutePath());
                                } catch (IOException e) {
                                    log.warn("Suppression fichier impossible {} : {}", path, e.getMessage());
                                }
                            });
                }
            } else {
                tryDeleteLocalReleaseFile(dl, attemptedAbsPaths);
            }
        }

        // The row is deleted even when some file deletions failed, since those failures are only
        // logged.
        updateConfigRepository.delete(uc);
        log.info("Release supprimée de la base : id={}", id);
    }

    /**
     * Skips null, blank and HTTP(S) values and paths already in the set; deleteReleaseFile
     * failures are logged, not thrown.
     */
    private void tryDeleteLocalReleaseFile(String absolutePathCandidate, Set<String> dedupPaths) {
        if (absolutePathCandidate == null || absolutePathCandidate.isBlank()) {
            return;
        }
        String trimmed = absolutePathCandidate.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return;
        }
        if (!dedupPaths.add(trimmed)) {
            return;
        }
        try {
            fileStorageService.deleteReleaseFile(trimmed);
        } catch (Exception e) {
            log.warn("Suppression fichier impossible pour {} : {}", trimmed, e.getMessage());
        }
    }

    /**
     * Returns the last segment of the URI path, ignoring any query string: a path of
     * /files/app-1.2.zip gives app-1.2.zip. A malformed URI, a blank path or a bare / (whose file
     * name is null) yields null through the catch.
     */
    private static String extractFileNameFromDownloadUrl(String url) {
        try {
            URI uri = URI.create(url.trim());
            String path = uri.getPath();
            if (path == null || path.isBlank()) {
                return null;
            }
            Path p = Paths.get(path);
            return p.getFileName().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skipped when the client sent no file name.
     */
    private static void validateUploadedFileExtension(MultipartFile file, String expectedExtension) {
        String originalName = file.getOriginalFilename();
        if (originalName == null || originalName.isBlank()) {
            return;
        }
        validateFileNameExtension(originalName, expectedExtension);
    }

    private static void validateFileNameExtension(String originalName, String expectedExtension) {
        // Case-insensitive suffix test: expected extension zip builds .zip, so Setup.ZIP passes
        // and Setup.zip.bak fails.
        String suffix = "." + expectedExtension.toLowerCase();
        if (!originalName.toLowerCase().endsWith(suffix)) {
            throw new IllegalArgumentException(
                    "Le fichier doit avoir l'extension " + suffix
            );
        }
    }

    /**
     * An empty filter accepts every value.
     */
    private static boolean matches(String actual, Optional<String> filter) {
        return filter.map(f -> equalsIgnore(actual, f)).orElse(true);
    }

    /**
     * Trims both sides and compares ignoring case; a null on either side is never equal, not even
     * to another null.
     */
    private static boolean equalsIgnore(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.trim().equalsIgnoreCase(b.trim());
    }
}
