/*
 * Contract for uploading partner logos, either alone or for a fiche id, and for reading one
 * publicly by partner id and file name.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.services.storage.PartnerLogoFile;

import java.util.Optional;

import org.springframework.web.multipart.MultipartFile;

public interface LocalPartnerLogoService {

    String upload(MultipartFile file);

    String uploadForFiche(String ficheId, MultipartFile file);

    Optional<PartnerLogoFile> readPublic(String partnerId, String fileName);
}
