/*
 * Takes a partner's logo upload, checks its size and image type, writes the bytes through the
 * storage, and saves the returned reference on the partner. It then returns the public URL that
 * the resolver builds from that reference. upload takes the partner from the session, and
 * uploadForFiche takes an explicit id. Both go through replaceLogo. readPublic serves a file only
 * while the partner is ACTIVE and not deleted, and only while that file's reference equals the
 * partner's current logoUrl.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.admin.support.PartnerScopeHelper;
import com.pelralio.suite.store.models.LocalPartner;
import com.pelralio.suite.store.models.enums.LocalPartnerStatus;
import com.pelralio.suite.store.repositories.LocalPartnerRepository;
import com.pelralio.suite.store.services.LocalPartnerLogoService;
import com.pelralio.suite.store.services.media.PublicLogoUrlResolver;
import com.pelralio.suite.store.services.storage.LocalPartnerLogoStorage;
import com.pelralio.suite.store.services.storage.PartnerLogoFile;
import com.pelralio.suite.store.services.storage.StoredPartnerLogo;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

@Service
public class LocalPartnerLogoServiceImpl implements LocalPartnerLogoService {

    /**
     * 5 MiB, that is 5,242,880 bytes. It is checked both against the declared size and against the
     * bytes actually read.
     */
    static final long MAX_LOGO_BYTES = 5L * 1024 * 1024;
    /**
     * Carries the bytes that were read once, together with the extension found for them.
     */
    private record ImagePayload(byte[] bytes, String extension) {}

    private final LocalPartnerRepository localPartnerRepository;
    private final LocalPartnerLogoStorage storage;
    private final PublicLogoUrlResolver resolver;

    public LocalPartnerLogoServiceImpl(LocalPartnerRepository localPartnerRepository,
                                       LocalPartnerLogoStorage storage, PublicLogoUrlResolver resolver) {
        this.localPartnerRepository = localPartnerRepository;
        this.storage = storage;
        this.resolver = resolver;
    }

    @Override
    @Transactional
    public String upload(MultipartFile file) {
        // The partner id comes from the session scope. A missing scope becomes a 403 in
        // sessionPartnerId.
        return replaceLogo(sessionPartnerId(), file);
    }

    @Override
    @Transactional
    public String uploadForFiche(String partnerId, MultipartFile file) {
        // The partner id is taken as given. No session scope is checked in this method.
        return replaceLogo(partnerId, file);
    }

    private String replaceLogo(String partnerId, MultipartFile file) {
        // An unknown partner, a deleted partner and a non-ACTIVE partner all give the same 403.
        LocalPartner partner = localPartnerRepository.findByIdAndDeleteAtIsNull(partnerId)
                .orElseThrow(LocalPartnerLogoServiceImpl::forbidden);
        if (partner.getDeleteAt() != null || partner.getStatut() != LocalPartnerStatus.ACTIVE) {
            throw forbidden();
        }
        // The partner checks run before the file is read. Validation runs before anything is
        // written to storage.
        ImagePayload image = validateImage(file);
        StoredPartnerLogo stored = storage.store(partnerId, image.bytes(), image.extension());
        // The URL is resolved before logoUrl changes. A reference the resolver rejects therefore
        // fails the call while the partner still holds its old logo.
        String publicUrl = resolver.partnerLogoUrl(stored.reference(), partnerId)
                .orElseThrow(() -> new IllegalStateException("Référence de logo invalide."));
        String previousLogoUrl = partner.getLogoUrl();
        // The storage reference is stored, not the public URL. readPublic compares against this
        // exact reference.
        partner.setLogoUrl(stored.reference());
        try {
            localPartnerRepository.save(partner);
        } catch (RuntimeException ex) {
            // Puts the old value back on the in-memory entity, then rethrows so the transaction
            // still fails.
            partner.setLogoUrl(previousLogoUrl);
            throw ex;
        }
        return publicUrl;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<PartnerLogoFile> readPublic(String partnerId, String fileId) {
        // Ids that fail the storage's segment check return empty before they are used in the
        // reference string or in storage.
        if (!LocalPartnerLogoStorage.isSafeSegment(partnerId) || !LocalPartnerLogoStorage.isSafeSegment(fileId)) {
            return Optional.empty();
        }
        // Only the file that is the partner's current logo is served. Any other fileId for the
        // same partner gives empty.
        String expected = "db://local_partner_logo/" + partnerId + "/" + fileId;
        return localPartnerRepository.findByIdAndDeleteAtIsNull(partnerId)
                .filter(p -> p.getDeleteAt() == null && p.getStatut() == LocalPartnerStatus.ACTIVE)
                .filter(p -> expected.equals(p.getLogoUrl()))
                .flatMap(p -> storage.read(partnerId, fileId));
    }

    /**
     * Converts a missing session partner (IllegalStateException) into a 403.
     */
    private static String sessionPartnerId() {
        try {
            return PartnerScopeHelper.requirePartnerId();
        } catch (IllegalStateException ex) {
            throw forbidden();
        }
    }

    private static ImagePayload validateImage(MultipartFile file) {
        // The declared size is checked before reading. The length is checked again after getBytes
        // in case it differs from what getSize reported.
        if (file == null || file.isEmpty() || file.getSize() < 1 || file.getSize() > MAX_LOGO_BYTES) {
            throw new IllegalArgumentException("Le logo doit contenir entre 1 octet et 5 Mo.");
        }
        String extension = imageExtension(file);
        byte[] bytes;
        try {
            bytes = file.getBytes();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Logo illisible.");
        }
        if (bytes.length < 1 || bytes.length > MAX_LOGO_BYTES) {
            throw new IllegalArgumentException("Le logo doit contenir entre 1 octet et 5 Mo.");
        }
        return new ImagePayload(bytes, extension);
    }

    /**
     * The type is taken from the content type or the filename, and either one is enough. When
     * several match, the order is webp, png, jpg, gif. Example: content type "image/png" with the
     * name "logo.jpg" sets both png and jpeg, and returns "png".
     */
    private static String imageExtension(MultipartFile file) {
        String mime = file.getContentType() == null ? "" : file.getContentType().toLowerCase(Locale.ROOT);
        String original = file.getOriginalFilename() == null ? "" : file.getOriginalFilename().toLowerCase(Locale.ROOT);
        boolean jpeg = mime.contains("jpeg") || mime.contains("jpg") || original.endsWith(".jpg") || original.endsWith(".jpeg");
        boolean png = mime.contains("png") || original.endsWith(".png");
        boolean webp = mime.contains("webp") || original.endsWith(".webp");
        boolean gif = mime.contains("gif") || original.endsWith(".gif");
        if (webp) return "webp";
        if (png) return "png";
        if (jpeg) return "jpg";
        if (gif) return "gif";
        throw new IllegalArgumentException("Le logo doit être un JPEG, un PNG, un WebP ou un GIF.");
    }

    /**
     * Builds a new exception on each call, so it can serve both as an orElseThrow supplier and in
     * a throw statement.
     */
    private static ResponseStatusException forbidden() {
        return new ResponseStatusException(HttpStatus.FORBIDDEN, "Accès refusé.");
    }
}
