/*
 * Manages CRM folders for the admin side using soft deletion. Every read filters on deleteAt being
 * null, and delete stamps the current time instead of removing the row. Create and update both
 * pass the name through requireName. They then reject a name already used, ignoring case, by
 * another live folder of the same type. Blank descriptions and colors are stored as an empty
 * string, and colors are checked and given a leading hash.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.models.CrmFolder;
import com.pelralio.suite.store.models.enums.CrmFolderType;
import com.pelralio.suite.store.repositories.CrmFolderRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AdminCrmFolderService {

	private final CrmFolderRepository crmFolderRepository;

	public AdminCrmFolderService(CrmFolderRepository crmFolderRepository) {
		this.crmFolderRepository = crmFolderRepository;
	}

	public Page<CrmFolder> list(CrmFolderType type, String q, Pageable pageable) {
		// normalizeQuery turns a null or blank search text into null before it reaches the
		// repository query, and trims any other text.
		return crmFolderRepository.searchActiveByType(type, normalizeQuery(q), pageable);
	}

	public long count(CrmFolderType type) {
		return crmFolderRepository.countByFolderTypeAndDeleteAtIsNull(type);
	}

	public CrmFolder getActiveOrThrow(String id) {
		return crmFolderRepository.findByIdAndDeleteAtIsNull(id)
				.orElseThrow(() -> new EntityNotFoundException("Dossier introuvable."));
	}

	@Transactional
	public CrmFolder create(CrmFolderType type, String name, String description, Integer sortOrder,
			String color, boolean active) {
		String trimmedName = requireName(name);
		if (crmFolderRepository.existsByFolderTypeAndNameIgnoreCaseAndDeleteAtIsNull(type,
				trimmedName)) {
			throw new IllegalArgumentException("Un dossier portant ce nom existe déjà.");
		}
		CrmFolder folder = new CrmFolder();
		folder.setFolderType(type);
		folder.setName(trimmedName);
		folder.setDescription(normalizeText(description));
		folder.setColor(normalizeColor(color));
		// A null sortOrder becomes 0 on create, while update keeps the stored order when it
		// receives null.
		folder.setSortOrder(sortOrder != null ? sortOrder : 0);
		folder.setActive(active);
		return crmFolderRepository.save(folder);
	}

	@Transactional
	public CrmFolder update(String id, String name, String description, Integer sortOrder,
			String color, boolean active) {
		// Going through getActiveOrThrow makes an unknown or already deleted id fail with
		// EntityNotFoundException before any validation. The type comes from the stored folder, so
		// update cannot move a folder to another type.
		CrmFolder folder = getActiveOrThrow(id);
		String trimmedName = requireName(name);
		// The folder's own id is excluded from the check, so saving a folder under its current
		// name, even with different case, does not count as a duplicate.
		if (crmFolderRepository.existsByFolderTypeAndNameIgnoreCaseAndDeleteAtIsNullAndIdNot(
				folder.getFolderType(), trimmedName, folder.getId())) {
			throw new IllegalArgumentException("Un dossier portant ce nom existe déjà.");
		}
		folder.setName(trimmedName);
		folder.setDescription(normalizeText(description));
		folder.setColor(normalizeColor(color));
		if (sortOrder != null) {
			folder.setSortOrder(sortOrder);
		}
		folder.setActive(active);
		return crmFolderRepository.save(folder);
	}

	@Transactional
	public void delete(String id) {
		CrmFolder folder = getActiveOrThrow(id);
		// The row stays in place, but list, count, getActiveOrThrow and the duplicate-name checks
		// all ignore rows with deleteAt set. The name is therefore free for a new folder of the
		// same type.
		folder.setDeleteAt(OffsetDateTime.now());
		crmFolderRepository.save(folder);
	}

	private static String requireName(String name) {
		if (name == null || name.isBlank()) {
			throw new IllegalArgumentException("Le nom du dossier est obligatoire.");
		}
		String trimmed = name.trim();
		// The length is checked after trimming, so surrounding spaces do not count toward the
		// 128-character limit; "  abc  " is stored as "abc".
		if (trimmed.length() > 128) {
			throw new IllegalArgumentException(
					"Le nom du dossier ne peut pas dépasser 128 caractères.");
		}
		return trimmed;
	}

	private static String normalizeText(String value) {
		if (value == null || value.isBlank()) {
			return "";
		}
		return value.trim();
	}

	private static String normalizeColor(String color) {
		if (color == null || color.isBlank()) {
			return "";
		}
		String trimmed = color.trim();
		// The pattern accepts 3 to 8 hex digits with an optional leading hash: "fff", "#ABCDEF"
		// and "11223344" pass, while "#12" or "ggg" throw.
		if (!trimmed.matches("^#?[0-9A-Fa-f]{3,8}$")) {
			throw new IllegalArgumentException("Couleur invalide (format attendu : #RRGGBB).");
		}
		// A bare value gains the hash, so "abc" is stored as "#abc".
		return trimmed.startsWith("#") ? trimmed : "#" + trimmed;
	}

	private static String normalizeQuery(String q) {
		if (q == null || q.isBlank()) {
			return null;
		}
		return q.trim();
	}
}
