/*
 * Keeps a local replica of the update catalogue for the local and localdev profiles, picks which
 * releases to offer, downloads release ZIPs, and hands an installed-ready Java ZIP to
 * UpdaterManager. A poll first reconciles the recorded Java version, then reads the online
 * catalogue or, if that is unavailable, the replica, and filters it through selectOffered. A
 * download validates the request, turns a disk path into an HTTP URL, and fetches the file into
 * deploymentDirectory through a resumable ".part" file. It then checks the ZIP header, copies the
 * file into the updater's pending directory, and records the path on the matching row in a
 * transaction. makeUpdate later picks the highest on-disk Java release, and markAsUpdated records
 * it as installed. deploymentDirectory is fixed at startup before any download, and the installed
 * Java version shared by these paths lives in the state file read and written through
 * InstalledUpdateState.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.ProgressTrackingBodyHandler;
import com.pelralio.suite.store.models.UpdateConfig;
import com.pelralio.suite.store.repositories.UpdateConfigRepository;
import com.pelralio.suite.store.services.DownloadProgressService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.UpdateConfigArtifactPathService;
import com.pelralio.suite.store.services.UpdateConfigDistributionArtifacts;
import com.pelralio.suite.store.services.UpdateConfigService;
import com.pelralio.suite.store.services.UpdateDownloadUrlSupport;
import com.pelralio.suite.store.services.UpdateVersionComparator;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Mode local (profil {@code local} ou {@code localdev}) : même contrat {@link UpdateConfigService}
 * que l'implémentation centrale.
 */
@Slf4j
@Service
@Profile({"local", "localdev"})
public class LocalUpdateConfigServiceImpl implements UpdateConfigService {

    // Local replica of the catalogue; polls, lookups, installs and the replica pull all read or
    // rewrite it.
    @Autowired
    private UpdateConfigRepository updateConfigRepository;

    @Autowired
    private UpdateConfigArtifactPathService updateConfigArtifactPathService;

    @Autowired
    private DownloadProgressService downloadProgressService;

    // Used so that only the final row update of an async download runs inside a transaction, not
    // the long network transfer before it.
    @Autowired
    private TransactionTemplate transactionTemplate;

    // Optional bean; when it is absent or disabled, fetchOnlineUpdates returns null and polls fall
    // back to the replica.
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    // Optional injection, so the provider itself may be null; installedJavaVersion checks both the
    // provider and getIfAvailable before using the build version.
    @Autowired(required = false)
    private ObjectProvider<BuildProperties> buildProperties;

    // Only used when the pending-update directory cannot be created at startup; defaults to an
    // empty value.
    @Value("${app.deployment.directory:}")
    private String configuredDeploymentDirectory;

    // Set once by alignDeploymentDirectoryWithUpdater; downloadFileFromUrl places both the ".part"
    // file and the finished ZIP in it.
    private String deploymentDirectory;

    // Runs after injection, before any download; pointing downloads at the updater's pending
    // directory makes mirrorZipBesideJarForUpdater normally find its source and target to be the
    // same file and skip the copy.
    @PostConstruct
    void alignDeploymentDirectoryWithUpdater() {
        try {
            Path pendingDir = UpdaterManager.getPendingUpdateDirectory();
            // createDirectories does nothing when the directory already exists, so only a real I/O
            // failure reaches the fallback.
            Files.createDirectories(pendingDir);
            this.deploymentDirectory = pendingDir.toAbsolutePath().toString();
            log.info("Repertoire telechargement MAJ aligne sur last-update : {}", deploymentDirectory);
        } catch (IOException e) {
            // Fallback keeps the service usable, but downloads then land outside the pending
            // directory and must be copied there by mirrorZipBesideJarForUpdater.
            this.deploymentDirectory = configuredDeploymentDirectory;
            log.warn("Impossible d'aligner last-update, utilisation de app.deployment.directory : {}", deploymentDirectory);
        }
    }

    // Clamped to 1..8 in downloadFileFromUrl, so the default of 1000000 yields 8 attempts and zero
    // or a negative value yields 1.
    @Value("${app.download.max-retries:1000000}")
    private int maxRetries;

    // Seconds slept between attempts after an I/O failure during a download.
    @Value("${app.download.retry-delay:3}")
    private long retryDelaySeconds;

    // Per-attempt request timeout, clamped by downloadAttemptTimeout to 30..900 seconds; the
    // default becomes 900.
    @Value("${app.download.timeout:50000000}")
    private int downloadTimeoutSeconds;

    // Used to build a download URL for a disk path only when localPublicBaseUrl is blank.
    @Value("${remote.api.base-url:}")
    private String remoteApiBaseUrl;

    // Appended after the base URL; resolveDownloadUrl adds a missing leading slash and drops a
    // trailing one.
    @Value("${remote.api.update-file-endpoint:/api/update-config/file}")
    private String remoteUpdateFileEndpoint;

    // When set, takes precedence over remote.api.base-url for turning disk paths into download
    // URLs.
    @Value("${app.update.local-public-base-url:}")
    private String localPublicBaseUrl;

    @Override
    public UpdateConfig createUpdateConfig(UpdateConfig updateConfig) {
        if (updateConfig == null) {
            throw new IllegalArgumentException("Le corps de la requete est requis");
        }
        if (updateConfig.getAppPlatform() == null || updateConfig.getAppPlatform().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        // A null or blank id gets a random UUID, so callers may omit it.
        if (updateConfig.getId() == null || updateConfig.getId().isBlank()) {
            updateConfig.setId(UUID.randomUUID().toString());
        }
        // One timestamp for both fields, so a new row has createAt equal to updateAt.
        OffsetDateTime now = OffsetDateTime.now();
        updateConfig.setCreateAt(now);
        updateConfig.setUpdateAt(now);
        updateConfig.setDeleted(false);
        return updateConfigRepository.save(updateConfig);
    }

    /**
     * Local tray updater: applies the available Java release by handing its ZIP
     * to {@link UpdaterManager}. The installable release is the highest-version
     * new-update Java row whose ZIP is on disk.
     */
    @Override
    public UpdateConfig makeUpdate() {
        // Null when no row qualifies, including when a row exists but its ZIP file is no longer on
        // disk.
        UpdateConfig target = findInstallableJavaRelease();
        if (target == null) {
            throw new IllegalStateException("Aucune mise à jour serveur prête. Le ZIP JAVA doit d'abord être téléchargé.");
        }
        // findInstallableJavaRelease already checked that this path names a regular file.
        Path zip = Path.of(target.getFileDownloadedPath());
        log.info("Installation JAVA {} depuis {}", comparableVersion(target), zip);
        // A non-null return is treated as an error message and rethrown; null lets the method
        // return the chosen row.
        String error = UpdaterManager.scheduleUpdateAndHalt(zip, comparableVersion(target));
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return target;
    }

    @Override
    public UpdateConfig markAsUpdated(UpdateConfig updateConfig) {
        // Only the download link of the argument is used for the lookup; its other fields are
        // ignored.
        Optional<UpdateConfig> updateConfigOpt = updateConfigRepository.findByDownloadLink(updateConfig.getDownloadLink());
        UpdateConfig retrieveUpdate = updateConfigOpt
                .orElseThrow(() -> new IllegalArgumentException("Aucune configuration trouvee pour: " + updateConfig.getDownloadLink()));
        if (retrieveUpdate.isDeleted()) {
            throw new IllegalArgumentException("La configuration est supprimee ou retiree: " + updateConfig.getDownloadLink());
        }
        // The stored row, not the argument, is marked as no longer new.
        retrieveUpdate.setIsNewUpdate(false);
        UpdateConfig saved = updateConfigRepository.save(retrieveUpdate);

        // A Java release that was just installed becomes the recorded installed
        // Java version (used to filter consumed releases on future polls).
        if ("JAVA".equals(normalizeApp(saved.getApp()))) {
            try {
                // Uses the same comparable version that selectOffered and
                // preserveLocalInstallState test against, so this release and older ones stop
                // being offered.
                InstalledUpdateState.write(UpdaterManager.getAppDirectory(), comparableVersion(saved),
                    "applied", "");
            } catch (java.io.IOException e) {
                // A failed write is only logged; the row stays marked installed even though the
                // state file was not updated.
                log.warn("Impossible d'écrire update-state.json : {}", e.getMessage());
            }
        }
        return saved;
    }

    @Override
    public List<UpdateConfig> findTop2ByIsNewUpdateOrderByCreateAtDesc() {
        reconcileConsumedJavaArchive();
        List<UpdateConfig> online = fetchOnlineUpdates();
        // Only null triggers the replica fallback; an empty online list is taken as a real answer
        // and offers nothing.
        if (online != null) {
            log.info("Catalogue de mise a jour lu en ligne ({} ligne(s))", online.size());
            return selectOffered(online);
        }
        return selectOffered(updateConfigRepository.findLatestByDistinctApp(true));
    }

    /**
     * Reads the server's catalogue over the network. Returns {@code null} when the
     * remote proxy is missing, disabled, fails, or returns a non-success HTTP
     * response so the caller keeps the local replica behaviour. A successful
     * response without a list body returns an empty list.
     */
    private List<UpdateConfig> fetchOnlineUpdates() {
        // A missing or disabled proxy is not an error here, just the signal to use the replica.
        if (remoteApiProxyService == null || !remoteApiProxyService.isEnabled()) {
            return null;
        }
        try {
            ResponseEntity<?> response = remoteApiProxyService.forwardGet(
                "/api/update-config/get-update",
                new ParameterizedTypeReference<List<UpdateConfig>>() {});
            // A null response or a non-2xx status is logged and falls back, as does any exception
            // caught below.
            if (response == null || !response.getStatusCode().is2xxSuccessful()) {
                log.warn("Catalogue en ligne indisponible (HTTP {}), repli sur la copie locale",
                    response == null ? "?" : response.getStatusCode().value());
                return null;
            }
            Object body = response.getBody();
            // A body that is not a List, including a null body, gives an empty list rather than
            // the fallback.
            if (!(body instanceof List<?> rawRows)) {
                return List.of();
            }
            List<UpdateConfig> rows = new ArrayList<>();
            for (Object item : rawRows) {
                // Elements of any other type are dropped silently.
                if (item instanceof UpdateConfig row) {
                    rows.add(row);
                }
            }
            return rows;
        } catch (Exception e) {
            log.warn("Catalogue en ligne indisponible, repli sur la copie locale : {}", e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the latest release per application, drops hidden, non-auto-update
     * and already-installed JAVA releases. Works on both the online catalogue
     * and the local replica rows.
     */
    private List<UpdateConfig> selectOffered(List<UpdateConfig> retrieveUpdate) {
        // Read once, so every row in this call is checked against the same installed version.
        String installedJava = installedJavaVersion();
        List<UpdateConfig> updateConfigList = new ArrayList<>();
        Map<String, UpdateConfig> latestByApp = new LinkedHashMap<>();
        for (UpdateConfig updateConfig : retrieveUpdate) {
            if (updateConfig == null) {
                continue;
            }
            // putIfAbsent keeps the first row seen for each normalized app, so input order decides
            // which is latest: rows "java" then "Java" share the key JAVA and only the first is
            // kept.
            latestByApp.putIfAbsent(normalizeApp(updateConfig.getApp()), updateConfig);
        }
        for (UpdateConfig updateConfig : latestByApp.values()) {
            // Skip hidden releases (never shown to the local tray user).
            if (updateConfig.isDeleted()) {
                continue;
            }
            // Only auto-update artifacts are offered by this flow.
            if (!UpdateConfigDistributionArtifacts.isAutoUpdateArtifact(updateConfig)) {
                continue;
            }
            // Only JAVA rows are compared with the installed version; rows of other apps pass this
            // check.
            if ("JAVA".equals(normalizeApp(updateConfig.getApp()))
                && UpdateVersionComparator.installedCovers(installedJava, comparableVersion(updateConfig))) {
                continue;
            }
            updateConfigList.add(updateConfig);
        }
        return updateConfigList;
    }

    /**
     * Version of the Java release installed on this machine, read from the local
     * {@code update-state.json}, falling back to the packaged build version.
     * Empty when unknown.
     */
    private String installedJavaVersion() {
        // Prefers the state file when UpdateVersionComparator.parse yields at least one part for
        // its value, then the packaged build version.
        String installed = InstalledUpdateState.readJavaVersion(UpdaterManager.getAppDirectory());
        if (installed != null && UpdateVersionComparator.parse(installed).size() > 0) {
            return installed;
        }
        if (buildProperties != null) {
            BuildProperties props = buildProperties.getIfAvailable();
            if (props != null && props.getVersion() != null
                && UpdateVersionComparator.parse(props.getVersion()).size() > 0) {
                // The build version is returned trimmed; the state file value is returned as read.
                return props.getVersion().trim();
            }
        }
        // When neither source parses, the raw state file value is still returned if present,
        // otherwise an empty string.
        return installed == null ? "" : installed;
    }

    @Override
    public Optional<String> resolveUpdateConfigIdByDownloadLink(String downloadLink) {
        // Same matching as downloads use, so a link found here is the row a download would update.
        return resolveUpdateConfigForDownloadUrl(downloadLink).map(UpdateConfig::getId);
    }

    /**
     * Match exact sur downloadLink (hors lignes supprimées), puis fallback sur le nom
     * de fichier ZIP.
     */
    private Optional<UpdateConfig> resolveUpdateConfigForDownloadUrl(String fileUrl) {
        // A deleted row with the exact link is ignored and the search continues by file name.
        Optional<UpdateConfig> exact = updateConfigRepository.findByDownloadLink(fileUrl)
            .filter(uc -> !uc.isDeleted());
        if (exact.isPresent()) {
            return exact;
        }
        // A URL without a ZIP file name cannot match by name, so nothing is found.
        String fileName = UpdateDownloadUrlSupport.extractZipFileName(fileUrl);
        if (fileName.isBlank()) {
            return Optional.empty();
        }
        // Scans newest-created first, so the most recent matching row wins when several share the
        // file name.
        return updateConfigRepository.findAllByOrderByCreateAtDesc().stream()
            .filter(uc -> !uc.isDeleted())
            .filter(uc -> UpdateDownloadUrlSupport.matchesUpdateConfig(uc, fileUrl))
            .findFirst();
    }

    /** Only available on the central server. */
    @Override
    public List<UpdateConfig> exportAllForReplicaPull() {
        // Always throws in this profile.
        throw new UnsupportedOperationException(
            "exportAllForReplicaPull() n'est disponible que sur le serveur central"
        );
    }

    /**
     * Replaces the local registry with a snapshot pulled from the central server.
     * The snapshot is otherwise taken verbatim, but the local per-machine install
     * state is preserved:
     * <ul>
     *   <li>{@code isDownloaded}/{@code fileDownloadedPath} are kept from the local
     *       row with the same download link;</li>
     *   <li>a release already marked installed ({@code isNewUpdate=false}) stays so;</li>
     *   <li>a JAVA release whose version is covered by the installed version
     *       stays non-pending.</li>
     * </ul>
     * A {@code null} or empty snapshot leaves the local registry empty.
     */
    @Override
    @Transactional
    public void applyReplicaPull(List<UpdateConfig> rows) {
        // The previous rows are captured before deleteAll because preserveLocalInstallState needs
        // them to carry local state onto the new rows.
        List<UpdateConfig> previous = updateConfigRepository.findAll();
        Map<String, UpdateConfig> previousById = new LinkedHashMap<>();
        Map<String, UpdateConfig> previousByLink = new LinkedHashMap<>();
        for (UpdateConfig prev : previous) {
            if (prev == null) {
                continue;
            }
            // The id map keeps the last row per id (put) while the link map keeps the first row
            // per link (putIfAbsent).
            if (prev.getId() != null) {
                previousById.put(prev.getId(), prev);
            }
            if (prev.getDownloadLink() != null && !prev.getDownloadLink().isBlank()) {
                previousByLink.putIfAbsent(prev.getDownloadLink(), prev);
            }
        }
        String installedJava = installedJavaVersion();

        // With @Transactional, when called through the Spring proxy, this delete and the saveAll
        // below commit together, so a failing save also rolls back the delete.
        updateConfigRepository.deleteAll();
        // The delete has already run, so a null or empty snapshot leaves the replica empty.
        if (rows == null || rows.isEmpty()) {
            log.info("Replica pull update-config : inventaire local vide");
            return;
        }
        List<UpdateConfig> toSave = new ArrayList<>();
        for (UpdateConfig row : rows) {
            // Rows without an id cannot be matched or saved and are skipped.
            if (row == null || row.getId() == null || row.getId().isBlank()) {
                continue;
            }
            // Fills null releaseNote and deleted before saving.
            ensurePersistable(row);
            // Passes both possible previous rows; the id match takes precedence over the link
            // match.
            preserveLocalInstallState(row, previousById.get(row.getId()), previousByLink.get(row.getDownloadLink()), installedJava);
            toSave.add(row);
        }
        updateConfigRepository.saveAll(toSave);
        log.info("Replica pull update-config : {} ligne(s) ecrites en local", toSave.size());
    }

    /**
     * Keeps the local per-machine install state over a subsequent central pull, so
     * a replica never re-offers a release it already downloaded, installed or
     * consumed.
     */
    private void preserveLocalInstallState(UpdateConfig row, UpdateConfig byId, UpdateConfig byLink, String installedJava) {
        // Falls back to the row with the same link when no previous row has this id.
        UpdateConfig prev = byId != null ? byId : byLink;

        // Download state belongs to the local machine: never let the central clear it
        // (and keep the local artifact path so the updater can still find the ZIP).
        boolean sameLink = prev != null && prev.getDownloadLink() != null
            && prev.getDownloadLink().equals(row.getDownloadLink());
        // Boolean.TRUE.equals treats a null flag as not downloaded.
        if (sameLink && Boolean.TRUE.equals(prev.getIsDownloaded())) {
            row.setIsDownloaded(true);
            row.setFileDownloadedPath(prev.getFileDownloadedPath());
        }

        // An already-installed release must never flip back to "new update".
        if (sameLink && Boolean.FALSE.equals(prev.getIsNewUpdate())) {
            row.setIsNewUpdate(false);
        }

        // A Java release covered by the locally installed version is never re-offered.
        if ("JAVA".equals(normalizeApp(row.getApp())) && UpdateVersionComparator.installedCovers(installedJava, comparableVersion(row))) {
            row.setIsNewUpdate(false);
        }
    }

    /**
     * The installable release is the highest-version new-update JAVA row whose ZIP
     * is on disk, whether or not it is marked downloaded, while still refusing to
     * install when nothing was actually downloaded.
     */
    private UpdateConfig findInstallableJavaRelease() {
        UpdateConfig best = null;
        // Visits rows newest-created first; best changes only when
        // UpdateVersionComparator.isNewer(best, candidate) returns true.
        for (UpdateConfig candidate : updateConfigRepository.findAllByOrderByCreateAtDesc()) {
            // Deleted rows, non-JAVA rows, rows not flagged new (null counts as not new) and
            // non-auto-update artifacts are never installed.
            if (candidate == null || candidate.isDeleted()
                || !"JAVA".equals(normalizeApp(candidate.getApp()))
                || !Boolean.TRUE.equals(candidate.getIsNewUpdate())
                || !UpdateConfigDistributionArtifacts.isAutoUpdateArtifact(candidate)) {
                continue;
            }
            String path = candidate.getFileDownloadedPath();
            // The file on disk decides, not the isDownloaded flag: a row with a path to an
            // existing regular file qualifies, and a row whose file was removed does not.
            if (path == null || path.isBlank() || !Files.isRegularFile(Path.of(path))) {
                continue;
            }
            if (best == null || UpdateVersionComparator.isNewer(comparableVersion(best), comparableVersion(candidate))) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * When the installed-state file has no version but the ZIP of a downloaded Java
     * row is already gone, re-populates the installed version from that row so it
     * is never re-downloaded.
     */
    private void reconcileConsumedJavaArchive() {
        Path appDir = UpdaterManager.getAppDirectory();
        // Does nothing once the state file holds a version that parses to at least one part.
        if (UpdateVersionComparator.parse(InstalledUpdateState.readJavaVersion(appDir)).size() > 0) {
            return;
        }
        // Newest-created first, so the most recent consumed JAVA archive sets the baseline.
        for (UpdateConfig candidate : updateConfigRepository.findAllByOrderByCreateAtDesc()) {
            if (candidate == null || !"JAVA".equals(normalizeApp(candidate.getApp()))
                || !Boolean.TRUE.equals(candidate.getIsDownloaded())) {
                continue;
            }
            String path = candidate.getFileDownloadedPath();
            // Skips rows without a path and rows whose file still exists; only a downloaded row
            // whose ZIP has disappeared counts as consumed.
            if (path == null || path.isBlank() || Files.exists(Path.of(path))) {
                continue;
            }
            String version = comparableVersion(candidate);
            if (UpdateVersionComparator.parse(version).isEmpty()) {
                // Without a real version there is no safe baseline: never guess one
                // (a blank value is treated as never-installed and would re-arm the
                // download loop on the next poll).
                continue;
            }
            // The state file is written before the row is saved, so if the write fails the row
            // stays unchanged and the method stops without trying older rows.
            try {
                InstalledUpdateState.write(appDir, version, "applied", "ZIP déjà consommé");
            } catch (IOException e) {
                log.warn("Réconciliation version JAVA impossible : {}", e.getMessage());
                return;
            }
            candidate.setIsNewUpdate(false);
            updateConfigRepository.save(candidate);
            // Stops after the first successful reconciliation.
            return;
        }
    }

    /** Version to use for comparisons: prefer shortVersion over version. */
    private static String comparableVersion(UpdateConfig updateConfig) {
        // A non-blank shortVersion wins: shortVersion " 2.3 " with version "2.3.0" gives "2.3";
        // with both null the result is an empty string.
        if (updateConfig.getShortVersion() != null && !updateConfig.getShortVersion().isBlank()) {
            return updateConfig.getShortVersion().trim();
        }
        return updateConfig.getVersion() == null ? "" : updateConfig.getVersion().trim();
    }

    private Duration downloadAttemptTimeout() {
        // Zero or negative means 120 seconds; then capped at 900 and raised to at least 30:
        // 50000000 gives 900, 10 gives 30, 0 gives 120.
        int configured = downloadTimeoutSeconds > 0 ? downloadTimeoutSeconds : 120;
        int capped = Math.min(configured, 900);
        return Duration.ofSeconds(Math.max(capped, 30));
    }

    // Replaces null releaseNote and deleted with empty text and false, so snapshot rows can be
    // saved as received.
    private static void ensurePersistable(UpdateConfig row) {
        if (row.getReleaseNote() == null) {
            row.setReleaseNote("");
        }
        if (row.getDeleted() == null) {
            row.setDeleted(Boolean.FALSE);
        }
    }

    // Null or blank names all share the key UNKNOWN; otherwise the name is trimmed and uppercased
    // with the default locale, so " java " becomes JAVA.
    private static String normalizeApp(String app) {
        if (app == null || app.isBlank()) {
            return "UNKNOWN";
        }
        return app.trim().toUpperCase();
    }

    @Override
    public Path resolveUpdateFile(String fileName) {
        // Path resolution is left entirely to UpdateConfigArtifactPathService.
        return updateConfigArtifactPathService.resolveUpdateFile(fileName);
    }

    @Override
    @Async
    public CompletableFuture<UpdateConfig> uploadAndRegisterVersion(
            String fileUrl,
            OffsetDateTime installTime,
            Boolean updateConfirmed,
            String downloadId) {

        log.info("download initialization");

        // Runs before the try block, so a validation error reaches the caller without a sendError
        // on the progress channel.
        validateParameters(fileUrl, installTime, updateConfirmed);

        try {
            // Disk paths become HTTP URLs here; the original fileUrl is still what
            // persistDownloadedUpdateConfig matches the row by.
            String downloadUrl = resolveDownloadUrl(fileUrl);
            String destinationPath = downloadFileFromUrl(downloadUrl, downloadId);
            log.info("Fichier telecharge : {}", destinationPath);

            // Checked before the copy and the row update, so a non-ZIP response is deleted and
            // never recorded.
            verifyZipMagicHeader(Path.of(destinationPath));
            // The recorded path and the path sent to the progress channel are both this
            // pending-directory copy, not the download location.
            Path pendingZip = mirrorZipBesideJarForUpdater(Path.of(destinationPath));

            // Only the row lookup and save run inside the transaction; the result is the saved
            // row.
            UpdateConfig savedVersion = transactionTemplate.execute(status ->
                persistDownloadedUpdateConfig(fileUrl, pendingZip, installTime, updateConfirmed));

            downloadProgressService.sendCompleted(downloadId, pendingZip.toAbsolutePath().toString());

            log.info("============= CONNEXION SSE FERMER AVEC SUCCES =================")
            ;
            return CompletableFuture.completedFuture(savedVersion);

        } catch (Exception e) {
            // Every failure after validation is reported on the progress channel before being
            // rethrown; checked exceptions are wrapped in RuntimeException.
            downloadProgressService.sendError(downloadId, e.getMessage());
            if (e instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(e);
        }
    }

    private UpdateConfig persistDownloadedUpdateConfig(
            String fileUrl,
            Path pendingZip,
            OffsetDateTime installTime,
            Boolean updateConfirmed) {

        // Matched by the URL or path the caller sent, with fallback on the ZIP file name, so a
        // download with no registered row fails after the file is already on disk.
        UpdateConfig updateConfig = resolveUpdateConfigForDownloadUrl(fileUrl)
            .orElseThrow(() -> new IllegalArgumentException(
                "Aucune configuration trouvee pour cette release (URL ou nom de fichier ZIP) : " + fileUrl));

        // makeUpdate and reconcileConsumedJavaArchive later test this path on disk.
        updateConfig.setFileDownloadedPath(pendingZip.toAbsolutePath().toString());
        updateConfig.setIsDownloaded(true);
        updateConfig.setUpdateConfirmation(updateConfirmed);
        updateConfig.setInstallationTime(installTime);
        updateConfig.setUpdateAt(OffsetDateTime.now());

        UpdateConfig savedVersion = updateConfigRepository.save(updateConfig);
        log.info("information de la nouvelle version mis a jour, downloadLink: {}", savedVersion.getDownloadLink());
        return savedVersion;
    }

    // Accepts http or https URLs, absolute Unix paths and Windows drive paths: "C:\dir\a.zip" and
    // "/srv/a.zip" pass, "dir/a.zip" is rejected.
    private void validateParameters(String fileUrl, OffsetDateTime installTime, Boolean updateConfirmed) {
        if (fileUrl == null || fileUrl.isBlank()) {
            throw new IllegalArgumentException("L'URL du fichier ne peut pas etre vide.");
        }
        boolean isHttp = fileUrl.startsWith("http://") || fileUrl.startsWith("https://");
        boolean isUnixAbs = fileUrl.startsWith("/");
        // A drive path needs a letter, a colon and a slash or backslash as its first three
        // characters.
        boolean isWinAbs = fileUrl.length() >= 3
            && Character.isLetter(fileUrl.charAt(0))
            && fileUrl.charAt(1) == ':'
            && (fileUrl.charAt(2) == '\\' || fileUrl.charAt(2) == '/');
        if (!isHttp && !isUnixAbs && !isWinAbs) {
            throw new IllegalArgumentException(
                "L'URL doit etre http(s), un chemin absolu Unix (/) ou Windows (C:\\...): " + fileUrl);
        }
        if (installTime == null) {
            throw new IllegalArgumentException("L'heure d'installation ne peut pas etre nulle.");
        }
        if (updateConfirmed == null) {
            throw new IllegalArgumentException("La confirmation de mise a jour ne peut pas etre nulle.");
        }
        // Every accepted form must also end in ".zip", case-insensitively.
        validateZipArtifactForRequest(fileUrl);
    }

    private String resolveDownloadUrl(String fileUrlOrPath) {
        // HTTP URLs are used unchanged; only disk paths are rewritten.
        if (fileUrlOrPath.startsWith("http://") || fileUrlOrPath.startsWith("https://")) {
            return fileUrlOrPath;
        }

        if (localPublicBaseUrl != null && !localPublicBaseUrl.isBlank()) {
            String fileName = updateConfigArtifactPathService.extractFileName(fileUrlOrPath);
            if (fileName == null || fileName.isBlank()) {
                throw new IllegalArgumentException("Nom de fichier introuvable dans le chemin: " + fileUrlOrPath);
            }
            // URLEncoder writes spaces as "+", which is replaced by "%20" for a URL path: "a
            // b.zip" becomes "a%20b.zip".
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            // With one trailing slash dropped from the base and the endpoint normalized, the URL
            // is base, then /api/update-config/file by default, then "/a%20b.zip".
            String base = localPublicBaseUrl.endsWith("/")
                ? localPublicBaseUrl.substring(0, localPublicBaseUrl.length() - 1)
                : localPublicBaseUrl;
            String endpoint = remoteUpdateFileEndpoint.startsWith("/") ? remoteUpdateFileEndpoint : "/" + remoteUpdateFileEndpoint;
            if (endpoint.endsWith("/")) {
                endpoint = endpoint.substring(0, endpoint.length() - 1);
            }
            return base + endpoint + "/" + encoded;
        }

        if (remoteApiBaseUrl != null && !remoteApiBaseUrl.isBlank()) {
            String fileName;
            try {
                // Paths.get can throw for text that is not a valid path on this platform, and
                // getFileName is null for a root path; both fall back to the text after the last
                // '/', which is blank for "/" and so rejected.
                fileName = Paths.get(fileUrlOrPath).getFileName().toString();
            } catch (Exception e) {
                int idx = fileUrlOrPath.lastIndexOf('/');
                fileName = idx >= 0 ? fileUrlOrPath.substring(idx + 1) : fileUrlOrPath;
            }
            if (fileName == null || fileName.isBlank()) {
                throw new IllegalArgumentException("Nom de fichier introuvable dans le chemin: " + fileUrlOrPath);
            }
            String encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
            String base = remoteApiBaseUrl.endsWith("/")
                ? remoteApiBaseUrl.substring(0, remoteApiBaseUrl.length() - 1)
                : remoteApiBaseUrl;
            String endpoint = remoteUpdateFileEndpoint.startsWith("/") ? remoteUpdateFileEndpoint : "/" + remoteUpdateFileEndpoint;
            if (endpoint.endsWith("/")) {
                endpoint = endpoint.substring(0, endpoint.length() - 1);
            }
            return base + endpoint + "/" + encoded;
        }

        // A disk path cannot be downloaded when neither base URL is configured.
        throw new IllegalStateException(
            "Configurer app.update.local-public-base-url ou remote.api.base-url pour telecharger un chemin disque.");
    }

    private String downloadFileFromUrl(String fileUrl, String downloadId) {
        try {
            // The ZIP check repeats on the resolved URL, whose file name may differ from the
            // request.
            String fileName = extractFileName(fileUrl);
            assertZipArtifactName(fileName);

            Path targetDir = Paths.get(deploymentDirectory);
            Files.createDirectories(targetDir);
            Path finalDestination = targetDir.resolve(fileName);
            // Bytes accumulate in the ".part" file and only the finished file gets the real name,
            // so a partial download never looks complete.
            Path tempDestination = targetDir.resolve(fileName + ".part");

            HttpClient headClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(20))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

            // -1 when the size is unknown, which is reported to the progress service as null.
            long totalFileSize = getTotalFileSize(headClient, fileUrl);
            downloadProgressService.markDownloading(downloadId, tempDestination.toAbsolutePath().toString(), totalFileSize > 0 ? totalFileSize : null);

            HttpClient httpClient = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(30))
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build();

            // All attempts share one 45-minute deadline, checked at the start of each attempt and
            // before each retry sleep.
            int attemptLimit = Math.min(Math.max(maxRetries, 1), 8);
            long deadlineNanos = System.nanoTime() + Duration.ofMinutes(45).toNanos();

            for (int attempt = 0; attempt < attemptLimit; attempt++) {
                if (System.nanoTime() >= deadlineNanos) {
                    throw new RuntimeException("Telechargement echoue.");
                }

                // Resumes from whatever ".part" file exists, including one left by an earlier call
                // for the same file name.
                long resumeFrom = Files.exists(tempDestination) ? Files.size(tempDestination) : 0L;

                log.info("Tentative {} depuis l'octet {}", attempt + 1, resumeFrom);

                try {
                    HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                        .uri(URI.create(fileUrl))
                        .timeout(downloadAttemptTimeout())
                        .GET();

                    if (resumeFrom > 0) {
                        // Open-ended range asks for everything from the first missing byte.
                        requestBuilder.header("Range", "bytes=" + resumeFrom + "-");
                    }

                    // Resuming appends to the partial file; a fresh attempt truncates it.
                    OpenOption[] openOptions = resumeFrom > 0
                            ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                            :
                            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                    StandardOpenOption.TRUNCATE_EXISTING};
                    // Effectively final copy so the progress lambda can capture it.
                    long expectedTotal = totalFileSize; // FINAL pour lambda

                    HttpResponse.BodyHandler<Path> progressHandler = new ProgressTrackingBodyHandler(
                            tempDestination,
                            openOptions,
                            expectedTotal,
                            resumeFrom,
                            percent -> {
                                // Bytes received are read from the ".part" size at each callback;
                                // a failed read reports 0.
                                long received = 0L;
                                try {
                                    if (Files.exists(tempDestination)) received = Files.size(tempDestination);
                                } catch (IOException ignored) {
                                }
                                downloadProgressService.sendProgress(downloadId, percent.intValue(), received,
                                        (expectedTotal > 0 ? expectedTotal : null));
                            }

                    );

                    HttpResponse<Path> response = httpClient.send(requestBuilder.build(), progressHandler);

                    int statusCode = response.statusCode();
                    // Thrown as a RuntimeException, which the IOException handler below does not
                    // catch, so a bad status ends the download without further retries.
                    if (statusCode != 200 && statusCode != 206) {
                        throw new RuntimeException("Code HTTP : " + statusCode);
                    }

                    // A 200 while resuming means the range was ignored and the full body was
                    // appended after existing bytes; the corrupt file is deleted and the next
                    // attempt restarts from 0, using up one attempt.
                    if (statusCode == 200 && resumeFrom > 0) {
                        Files.deleteIfExists(tempDestination);
                        continue;
                    }

                    // Reached only after a 206 or a 200 on a fresh attempt, once the body handler
                    // has finished writing.
                    Files.move(tempDestination, finalDestination, StandardCopyOption.REPLACE_EXISTING);
                    return finalDestination.toAbsolutePath().toString();

                } catch (IOException e) {
                    // I/O failures, timeouts included, are retried after the delay until the
                    // attempts or the deadline run out; the last one is wrapped with the attempt
                    // count.
                    log.warn("Coupure reseau (tentative {}/{}) : {}", attempt + 1, attemptLimit, e.getMessage());
                    if (attempt < attemptLimit - 1 && System.nanoTime() < deadlineNanos) {
                        // An interrupt during this sleep is handled by the InterruptedException
                        // handler below.
                        Thread.sleep(Duration.ofSeconds(retryDelaySeconds).toMillis());
                    } else {
                        throw new RuntimeException("Echec apres " + (attempt + 1) + " tentatives.", e);
                    }
                }
            }

            // Reached only when every attempt ended by discarding a full response that ignored the
            // range.
            throw new RuntimeException("Telechargement echoue.");

        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up the thread can still
            // see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Telechargement interrompu.", e);
        } catch (IOException e) {
            throw new RuntimeException("Erreur I/O.", e);
        }
    }

    private long getTotalFileSize(HttpClient httpClient, String fileUrl) {
        try {
            // A HEAD request with its own 20-second timeout, separate from the download attempts.
            HttpRequest headRequest = HttpRequest.newBuilder()
                    .uri(URI.create(fileUrl))
                    .method("HEAD", HttpRequest.BodyPublishers.noBody())
                    .timeout(Duration.ofSeconds(20))
                    .build();
            HttpResponse<Void> response = httpClient.send(headRequest, HttpResponse.BodyHandlers.discarding());
            // A missing Content-Length gives -1, as does any exception caught below; the download
            // then proceeds without a known total.
            return response.headers().firstValueAsLong("Content-Length").orElse(-1);
        } catch (Exception e) {
            log.warn("Impossible de recuperer la taille du fichier : {}", e.getMessage());
            return -1;
        }
    }

    private String extractFileName(String fileUrl) {
        // Uses only the URI path, so a query string does not become part of the file name.
        String path = URI.create(fileUrl).getPath();
        String fileName = Paths.get(path).getFileName().toString();
        if (fileName.isBlank()) {
            throw new IllegalArgumentException("Impossible d'extraire le nom du fichier depuis l'URL : " + fileUrl);
        }
        return fileName;
    }

    private void validateZipArtifactForRequest(String fileUrl) {
        String fileName;
        // HTTP URLs take the file name from the URI path; anything else is read directly as a file
        // path.
        if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            try {
                String path = URI.create(fileUrl).getPath();
                fileName = Paths.get(path == null ? "" : path).getFileName().toString();
            } catch (Exception e) {
                // A URL that cannot be parsed is reported as an invalid argument like the other
                // validation failures.
                throw new IllegalArgumentException("URL de mise a jour invalide : " + fileUrl, e);
            }
        } else {
            fileName = Paths.get(fileUrl).getFileName().toString();
        }
        if (fileName.isBlank()) {
            throw new IllegalArgumentException("Nom de fichier ZIP introuvable : " + fileUrl);
        }
        assertZipArtifactName(fileName);
    }

    private static void assertZipArtifactName(String fileName) {
        // Case-insensitive with the root locale, so "A.ZIP" is accepted.
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            throw new IllegalArgumentException("Seuls les fichiers .zip sont acceptes pour la mise a jour : " + fileName);
        }
    }

    private static void verifyZipMagicHeader(Path zipPath) throws IOException {
        try (InputStream is = Files.newInputStream(zipPath)) {
            byte[] buf = new byte[4];
            int n = is.read(buf);
            // Fewer than four bytes or a first pair other than 'P','K' rejects the file; it is
            // deleted before the exception so it cannot be picked up later.
            if (n < 4 || buf[0] != 'P' || buf[1] != 'K') {
                Files.deleteIfExists(zipPath);
                throw new IllegalStateException("Le fichier telecharge n'est pas une archive ZIP (en-tete invalide).");
            }
        }
    }

    /**
     * ZIP telecharge dans {@code last-update/} avant echange des JAR.
     */
    private Path mirrorZipBesideJarForUpdater(Path downloadedZip) throws IOException {
        // The directory is created if needed, since the download may have gone to the configured
        // fallback directory.
        Path pendingDir = UpdaterManager.getPendingUpdateDirectory();
        Files.createDirectories(pendingDir);
        Path dest = pendingDir.resolve(downloadedZip.getFileName());
        if (Files.exists(downloadedZip) && Files.exists(dest)) {
            try {
                // When both paths are the same file the copy is skipped; if the comparison itself
                // fails, the copy runs anyway.
                if (Files.isSameFile(downloadedZip, dest)) {
                    log.debug("ZIP deja present dans last-update/ : {}", dest.toAbsolutePath());
                    return dest;
                }
            } catch (IOException ignored) {
                // copier
            }
        }
        // Overwrites any earlier ZIP with the same name in the pending directory.
        Files.copy(downloadedZip, dest, StandardCopyOption.REPLACE_EXISTING);
        log.info("ZIP copie pour l'updater : {}", dest.toAbsolutePath());
        return dest;
    }
}
