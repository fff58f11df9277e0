/*
 * Recompresses every non-empty base64 file in file_storage toward the compression service's target
 * size and returns a report for each file. Ids are read in pages of BATCH_SIZE ordered by id, and
 * each file is passed to FileStorageDbService.recompressStoredFile. Its result row gains a
 * structure name cached for the run. A file counts as processed only when its row status is "OK";
 * anything else is an error, so scanned equals processed plus errors.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.FileRecompressionResultRow;
import com.pelralio.suite.store.services.FileStorageDbService;
import com.pelralio.suite.store.services.media.TargetSizeMediaCompressionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AdminMediaCompressionAdminService {

	private static final Logger log = LoggerFactory.getLogger("MEDIA_COMPRESSION");

	private static final int BATCH_SIZE = 20;

	private final JdbcTemplate jdbcTemplate;
	private final FileStorageDbService fileStorageDbService;
	private final TargetSizeMediaCompressionService compressionService;

	public AdminMediaCompressionAdminService(
			JdbcTemplate jdbcTemplate,
			FileStorageDbService fileStorageDbService,
			TargetSizeMediaCompressionService compressionService) {
		this.jdbcTemplate = jdbcTemplate;
		this.fileStorageDbService = fileStorageDbService;
		this.compressionService = compressionService;
	}

	public CompressionReport compressAllStoredMedia() {
		if (!tableExists("file_storage")) {
			log.warn("Compression admin: table file_storage absente");
			// Without the table there is nothing to scan, so an empty report with zero counts is
			// returned.
			return new CompressionReport(0, 0, 0, List.of());
		}

		int scanned = 0;
		int processed = 0;
		int errors = 0;
		List<FileRecompressionResultRow> rows = new ArrayList<>();
		Map<String, String> structureNames = new HashMap<>();

		// The target is integer-divided for the log only, so 300000 bytes is logged as 292 Ko.
		int targetKo = compressionService.getTargetBytes() / 1024;
		int offset = 0;
		log.info("=== Compression admin file_storage DÉMARRÉE — cible ~{} Ko, lots de {} ===", targetKo, BATCH_SIZE);

		while (true) {
			// Offset paging depends on ORDER BY id giving a stable order between pages, and the
			// offset advances by the number of ids read.
			List<String> ids = jdbcTemplate.queryForList("""
					SELECT id FROM file_storage
					WHERE base64 IS NOT NULL
					  AND length(trim(base64)) > 0
					ORDER BY id
					LIMIT ? OFFSET ?
					""",
					String.class,
					BATCH_SIZE,
					offset);

			if (ids.isEmpty()) {
				break;
			}

			for (String id : ids) {
				scanned++;
				log.info("Compression admin: traitement file_storage id={}", id);
				// Each file has its own try block, so one failure is recorded as an error row and
				// the loop goes on with the next id.
				try {
					Optional<FileRecompressionResultRow> rowOpt = fileStorageDbService.recompressStoredFile(id);
					if (rowOpt.isEmpty()) {
						errors++;
						// The id stands in for the file name because no stored row exists to
						// supply one.
						rows.add(FileRecompressionResultRow.error(id, id, "", "", "Fichier introuvable"));
						continue;
					}
					FileRecompressionResultRow row = enrichStructureName(rowOpt.get(), structureNames);
					rows.add(row);
					if ("OK".equals(row.status())) {
						processed++;
					} else {
						errors++;
					}
				} catch (Exception e) {
					errors++;
					log.error("Compression admin file_storage#{}: {}", id, e.getMessage(), e);
					rows.add(FileRecompressionResultRow.error(id, id, "", "", e.getMessage()));
				}
			}

			offset += ids.size();
			// A short page ends the loop without another query. With 45 files the pages hold 20,
			// 20 and 5, and the loop stops after the third. With exactly 40 files a third query
			// returns nothing and the empty-page check ends it.
			if (ids.size() < BATCH_SIZE) {
				break;
			}
		}

		log.info("=== Compression admin file_storage TERMINÉE: parcourus={}, traités={}, erreurs={} ===",
				scanned, processed, errors);
		return new CompressionReport(scanned, processed, errors, rows);
	}

	private FileRecompressionResultRow enrichStructureName(FileRecompressionResultRow row, Map<String, String> cache) {
		String structureId = row.structureId();
		if (structureId == null || structureId.isBlank()) {
			return row;
		}
		// The map lives for one run, so each structure id is looked up at most once, and fallback
		// values are cached too.
		String name = cache.computeIfAbsent(structureId, this::loadStructureName);
		return new FileRecompressionResultRow(
				row.fileId(),
				row.fileName(),
				structureId,
				name,
				row.oldBytes(),
				row.newBytes(),
				row.compressionRatePercent(),
				row.status(),
				row.errorMessage());
	}

	/**
	 * The name falls back to the id itself when the structure table is absent, no row matches, or
	 * the query throws.
	 */
	private String loadStructureName(String structureId) {
		if (!tableExists("structure")) {
			return structureId;
		}
		try {
			List<String> names = jdbcTemplate.queryForList(
					"SELECT COALESCE(NULLIF(trim(name), ''), id::text) FROM structure WHERE id::text = ? LIMIT 1",
					String.class,
					structureId);
			if (names.isEmpty() || names.getFirst() == null) {
				return structureId;
			}
			return names.getFirst();
		} catch (Exception e) {
			log.debug("Nom structure non résolu pour {}: {}", structureId, e.getMessage());
			return structureId;
		}
	}

	/**
	 * Only the public schema is checked, and a null count is treated as absent.
	 */
	private boolean tableExists(String tableName) {
		Integer count = jdbcTemplate.queryForObject("""
				SELECT COUNT(*) FROM information_schema.tables
				WHERE table_schema = 'public' AND table_name = ?
				""",
				Integer.class,
				tableName);
		return count != null && count > 0;
	}

	/**
	 * scanned counts every id read, processed the rows with status "OK", and errors everything
	 * else. rows holds one entry per scanned id in processing order.
	 */
	public record CompressionReport(
			int scanned,
			int processed,
			int errors,
			List<FileRecompressionResultRow> rows) {
	}
}
