/*
 * Spring Data repository for UserAccount rows keyed by a String id, mixing derived queries, JPQL
 * queries and default methods. Soft deletion is read from deleteAt: a null value means the account
 * is active. Phone, email and matricule can each match several rows, so a sorted query ranks the
 * matches and a default method returns the first one as the preferred account. The admin queries
 * page through active accounts with an optional free-text term, and some of them join Structure to
 * read its name.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.admin.dto.AdminBusinessAccountListRow;
import com.pelralio.suite.store.models.UserAccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserAccountRepository extends JpaRepository<UserAccount, String>,
		JpaSpecificationExecutor<UserAccount> {

	/**
	 * Matches are ranked first by active before soft-deleted, then by enabled before disabled,
	 * then by non-blank password before a null or blank one, then by newest updateAt and then
	 * newest createAt. For example, a deleted enabled row and an active disabled row with the same
	 * phone put the active disabled row first, because the first key decides. A null enabled makes
	 * the equality unknown, so it falls to ELSE 0 and sorts like an enabled row.
	 */
	@Query("""
			SELECT u FROM UserAccount u
			WHERE u.phone = :phone
			ORDER BY CASE WHEN u.deleteAt IS NULL THEN 0 ELSE 1 END ASC,
			         CASE WHEN u.enabled = false THEN 1 ELSE 0 END ASC,
			         CASE WHEN u.password IS NULL OR TRIM(u.password) = '' THEN 1 ELSE 0 END ASC,
			         u.updateAt DESC,
			         u.createAt DESC
			""")
	List<UserAccount> findAllByPhoneSorted(@Param("phone") String phone);

	/**
	 * Loads every match for the phone and keeps index 0, so the result is the top-ranked account
	 * from findAllByPhoneSorted. It is empty when nothing matches.
	 */
	default Optional<UserAccount> findByPhone(String phone) {
		List<UserAccount> matches = findAllByPhoneSorted(phone);
		if (matches == null || matches.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(matches.get(0));
	}

	/**
	 * Uses the same ranking as the phone query, without the password key.
	 */
	@Query("""
			SELECT u FROM UserAccount u
			WHERE u.email = :email
			ORDER BY CASE WHEN u.deleteAt IS NULL THEN 0 ELSE 1 END ASC,
			         CASE WHEN u.enabled = false THEN 1 ELSE 0 END ASC,
			         u.updateAt DESC,
			         u.createAt DESC
			""")
	List<UserAccount> findAllByEmailSorted(@Param("email") String email);

	/**
	 * Returns the top-ranked email match from findAllByEmailSorted, or empty when there is none.
	 */
	default Optional<UserAccount> findByEmail(String email) {
		List<UserAccount> matches = findAllByEmailSorted(email);
		if (matches == null || matches.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(matches.get(0));
	}

	/**
	 * This derived query applies no deleteAt filter, so soft-deleted accounts are returned too.
	 */
	List<UserAccount> findAllByApiObjetId(String apiObjetId);

	/**
	 * Returns only active rows, oldest first, so element 0 is the earliest-created active account
	 * for this apiObjetId.
	 */
	@Query("""
			SELECT u FROM UserAccount u
			WHERE u.apiObjetId = :apiObjetId
			  AND u.deleteAt IS NULL
			ORDER BY u.createAt ASC
			""")
	List<UserAccount> findActiveByApiObjetIdOrderByCreateAtAsc(@Param("apiObjetId") String apiObjetId);

	/**
	 * Returns soft-deleted accounts only, with the most recently updated first.
	 */
	List<UserAccount> findByApiObjetIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(String apiObjetId);

	/**
	 * Unlike the inherited findById, this hides an account whose deleteAt is set.
	 */
	@Query("SELECT u FROM UserAccount u WHERE u.id = :id AND u.deleteAt IS NULL")
	Optional<UserAccount> findByIdAndDeleteAtIsNull(@Param("id") String id);

	/**
	 * Returns soft-deleted accounts as well as active ones.
	 */
	List<UserAccount> findByStructureId(String structureId);

	@Query("SELECT u FROM UserAccount u WHERE u.structureId = :structureId AND u.deleteAt IS NULL ORDER BY u.createAt ASC")
	List<UserAccount> findActiveByStructureIdOrderByCreateAtAsc(@Param("structureId") String structureId);

	List<UserAccount> findByStructureIdAndDeleteAtIsNotNullOrderByUpdateAtDesc(String structureId);

	/**
	 * The paged form applies no deleteAt filter either, and its order comes from the Pageable.
	 */
	Page<UserAccount> findByStructureId(String structureId, Pageable pageable);

	boolean existsByPhone(String phone);

	boolean existsByEmail(String email);

	/**
	 * Returns true when an active account in the structure holds the matricule, comparing both
	 * sides trimmed and lowercased, so " AB12" equals "ab12 ". A null excludeId checks every
	 * account. A non-null excludeId skips that id, which lets an account keep its own matricule
	 * when it is edited.
	 */
	@Query("""
			SELECT CASE WHEN COUNT(u) > 0 THEN true ELSE false END
			FROM UserAccount u
			WHERE u.deleteAt IS NULL
			  AND u.structureId = :structureId
			  AND LOWER(TRIM(u.matricule)) = LOWER(TRIM(:matricule))
			  AND (:excludeId IS NULL OR u.id <> :excludeId)
			""")
	boolean existsActiveMatriculeInStructure(
			@Param("structureId") String structureId,
			@Param("matricule") String matricule,
			@Param("excludeId") String excludeId);

	/**
	 * Uses the same trimmed, case-insensitive match as the existence check, with the most recently
	 * updated account first.
	 */
	@Query("""
			SELECT u FROM UserAccount u
			WHERE u.deleteAt IS NULL
			  AND u.structureId = :structureId
			  AND LOWER(TRIM(u.matricule)) = LOWER(TRIM(:matricule))
			ORDER BY u.updateAt DESC, u.createAt DESC
			""")
	List<UserAccount> findAllActiveByStructureIdAndMatriculeSorted(
			@Param("structureId") String structureId,
			@Param("matricule") String matricule);

	/**
	 * Returns the first row of the sorted list, which is the most recently updated active account
	 * with that matricule, or empty.
	 */
	default Optional<UserAccount> findActiveByStructureIdAndMatricule(String structureId, String matricule) {
		List<UserAccount> matches = findAllActiveByStructureIdAndMatriculeSorted(structureId, matricule);
		if (matches == null || matches.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(matches.get(0));
	}

	/**
	 * Counts only accounts whose deleteAt is null.
	 */
	long countByDeleteAtIsNull();

	Page<UserAccount> findAllByDeleteAtIsNullOrderByCreateAtDesc(Pageable pageable);

	Page<UserAccount> findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(Pageable pageable);

	/**
	 * Rows map to AdminBusinessAccountListRow through the column aliases. The LEFT JOIN keeps
	 * accounts with no structure, or with a soft-deleted one, and gives them an empty
	 * structureName. There is no ORDER BY, so the order comes only from the Pageable's sort.
	 */
	@Query("""
			SELECT u.id AS id, u.createAt AS createAt, u.firstName AS firstName, u.lastName AS lastName,
			       u.phone AS phone, u.structureId AS structureId,
			       COALESCE(s.name, '') AS structureName, u.lastConnectedAt AS lastConnectedAt
			FROM UserAccount u
			LEFT JOIN Structure s ON s.id = u.structureId AND s.deleteAt IS NULL
			WHERE u.deleteAt IS NULL
			""")
	Page<AdminBusinessAccountListRow> findAllForAdminList(Pageable pageable);

	/**
	 * A null or empty q disables the filter. Otherwise q matches as a case-insensitive substring
	 * of phone, of "firstName lastName" with null parts as empty, of structureId, of id, or of the
	 * structure name. For example, "dup" matches "Jean Dupont". q is not trimmed, and a missing
	 * structure makes only the name term fail.
	 */
	@Query("""
			SELECT u.id AS id, u.createAt AS createAt, u.firstName AS firstName, u.lastName AS lastName,
			       u.phone AS phone, u.structureId AS structureId,
			       COALESCE(s.name, '') AS structureName, u.lastConnectedAt AS lastConnectedAt
			FROM UserAccount u
			LEFT JOIN Structure s ON s.id = u.structureId AND s.deleteAt IS NULL
			WHERE u.deleteAt IS NULL
			  AND (:q IS NULL OR :q = ''
			       OR LOWER(u.phone) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(CONCAT(COALESCE(u.firstName,''), ' ', COALESCE(u.lastName,''))) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(u.structureId) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(u.id) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(s.name) LIKE LOWER(CONCAT('%', :q, '%')))
			""")
	Page<AdminBusinessAccountListRow> searchActiveForAdminList(@Param("q") String q, Pageable pageable);

	/**
	 * Uses the same text filter as the admin search, without the structure name, in a fixed order
	 * of newest createAt first.
	 */
	@Query("""
			SELECT u FROM UserAccount u
			WHERE u.deleteAt IS NULL
			  AND (:q IS NULL OR :q = ''
			       OR LOWER(u.phone) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(CONCAT(COALESCE(u.firstName,''), ' ', COALESCE(u.lastName,''))) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(u.structureId) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(u.id) LIKE LOWER(CONCAT('%', :q, '%')))
			ORDER BY u.createAt DESC
			""")
	Page<UserAccount> searchActive(@Param("q") String q, Pageable pageable);

	/**
	 * The mirror of searchActive for soft-deleted accounts, with the most recently updated first.
	 */
	@Query("""
			SELECT u FROM UserAccount u
			WHERE u.deleteAt IS NOT NULL
			  AND (:q IS NULL OR :q = ''
			       OR LOWER(u.phone) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(CONCAT(COALESCE(u.firstName,''), ' ', COALESCE(u.lastName,''))) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(u.structureId) LIKE LOWER(CONCAT('%', :q, '%'))
			       OR LOWER(u.id) LIKE LOWER(CONCAT('%', :q, '%')))
			ORDER BY u.updateAt DESC
			""")
	Page<UserAccount> searchDeleted(@Param("q") String q, Pageable pageable);

	/**
	 * Neither role lookup filters on deleteAt, so soft-deleted accounts are included.
	 */
	List<UserAccount> findByRoleId(String roleId);

	List<UserAccount> findByRoleIdAndStructureId(String roleId, String structureId);
}
