/*
 * Runs two-factor checks for a structure's SuitePay configuration, either by a six-digit code sent
 * over WhatsApp or by a TOTP authenticator. challenge sends a WhatsApp code or, for totp, hands
 * out a pending secret to enroll; verify then accepts, in order, a live WhatsApp code, the
 * enrolled TOTP secret, or the pending secret, which on success becomes the enrolled one. Codes
 * and pending secrets are kept both in a per-structure database row and in in-memory maps, and
 * reads prefer the row. TOTP uses HMAC-SHA1, 30-second steps, six digits and base32 secrets.
 */
package com.pelralio.suite.store.ecommerce.services;

import com.pelralio.suite.store.ecommerce.models.SuitePay2faChallenge;
import com.pelralio.suite.store.ecommerce.repositories.SuitePay2faChallengeRepository;
import com.pelralio.suite.store.messaging.crm.service.CrmWhatsAppPhoneNormalizer;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.NotificationService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@Service
@RequiredArgsConstructor
public class SuitePayConfig2faService {

	private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
	/**
	 * Lifetime of an unconfirmed TOTP secret, one hour; after it a request generates a fresh
	 * secret.
	 */
	private static final long PENDING_TOTP_TTL_SEC = 3_600L;

	private final StructureRepository structureRepository;
	private final UserAccountRepository userAccountRepository;
	private final SuitePay2faChallengeRepository challengeRepository;
	private final NotificationService notificationService;
	private final SecureRandom random = new SecureRandom();
	/**
	 * In-memory copies of WhatsApp codes by structure id, used only when the database row holds no
	 * unexpired code.
	 */
	private final ConcurrentHashMap<String, Challenge> challenges = new ConcurrentHashMap<>();
	/**
	 * In-memory copies of pending TOTP secrets by structure id, with the same fallback role as
	 * challenges.
	 */
	private final ConcurrentHashMap<String, PendingTotp> pendingTotp = new ConcurrentHashMap<>();

	public Map<String, Object> challenge(String structureId, String method) {
		Structure structure = structureRepository.findById(structureId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		// Null or blank means whatsapp, and any value other than totp, unknown ones included,
		// takes the WhatsApp path.
		String normalizedMethod = method != null && !method.isBlank() ? method.trim().toLowerCase() : "whatsapp";
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("ok", true);
		body.put("method", normalizedMethod);
		body.put("expiresInSec", 300);
		// Set before branching so a totp response also carries a hint; the WhatsApp path later
		// replaces it with the number actually used.
		body.put("phoneHint", maskPhone(structure.getPhone()));
		boolean totpEnrolled = isTotpEnrolled(structure);
		body.put("totpEnrolled", totpEnrolled);

		if ("totp".equals(normalizedMethod)) {
			body.putAll(totpChallenge(structureId, structure));
			return body;
		}

		// May save a fallback number onto the structure as a side effect.
		String phone = resolveWhatsAppPhone(structure);
		if (phone == null) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
					"Aucun numéro WhatsApp. Renseignez le téléphone de la structure ou du gérant.");
		}
		body.put("phoneHint", maskPhone(phone));

		// Zero-padded so small values keep six digits, e.g. 4271 becomes 004271.
		String code = String.format("%06d", random.nextInt(1_000_000));
		Instant expires = Instant.now().plusSeconds(300);
		// Written to memory and to the row before sending; a new challenge overwrites the previous
		// code, so only the latest one is accepted.
		challenges.put(structureId, new Challenge(code, expires));
		saveOtp(structureId, code, expires);

		MessagingResponse wa = notificationService.sendResetCodeWhatsApp(phone, code);
		// On failure both copies are removed so an undelivered code cannot be used, and the error
		// detail, else the message, else a default text becomes the 500 reason.
		if (wa == null || !wa.isSuccess()) {
			challenges.remove(structureId);
			clearOtp(structureId);
			String detail = wa != null ? wa.getErrorDetails() : null;
			if (detail == null || detail.isBlank()) {
				detail = wa != null ? wa.getMessage() : null;
			}
			String msg = detail != null && !detail.isBlank() ? detail : "Échec envoi WhatsApp OTP";
			log.warn("SuitePay 2FA WhatsApp OTP failed structure={} msg={}", structureId, msg);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, msg);
		}
		log.info("SuitePay 2FA WhatsApp OTP envoyé structure={} phoneHint={}", structureId, maskPhone(phone));
		body.put("sent", true);
		return body;
	}

	/**
	 * Returns on the first source that matches and throws 401 when none does; each successful path
	 * clears the state it used.
	 */
	public Map<String, Object> verify(String structureId, String code) {
		if (code == null || code.isBlank()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Code requis");
		}
		// Non-digits are stripped, so "123 456" and "123-456" both become 123456; input with no
		// digits is rejected like a blank one.
		String normalized = digitsOnly(code);
		if (normalized.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Code requis");
		}

		Challenge otp = loadOtp(structureId);
		if (otp != null && otp.expiresAt().isAfter(Instant.now()) && codesMatch(otp.code(), normalized)) {
			challenges.remove(structureId);
			clearOtp(structureId);
			return Map.of("ok", true, "method", "otp");
		}

		Structure structure = structureRepository.findById(structureId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		String enrolledSecret = structure.getSuitePayTotpSecret();
		// A match against the enrolled secret also drops any leftover pending secret.
		if (enrolledSecret != null && !enrolledSecret.isBlank() && verifyTotp(enrolledSecret, normalized)) {
			pendingTotp.remove(structureId);
			clearPending(structureId);
			return Map.of("ok", true, "method", "totp");
		}

		PendingTotp pending = loadPending(structureId);
		if (pending != null && pending.expiresAt().isAfter(Instant.now())
				&& verifyTotp(pending.secret(), normalized)) {
			// A code matching the pending secret confirms enrollment: the secret is copied to the
			// structure and saved, then the pending state is cleared so it cannot be confirmed
			// twice.
			structure.setSuitePayTotpSecret(pending.secret());
			structureRepository.save(structure);
			pendingTotp.remove(structureId);
			clearPending(structureId);
			log.info("SuitePay TOTP enrolled (one-time) structure={}", structureId);
			return Map.of("ok", true, "method", "totp", "enrolled", true);
		}

		throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Code 2FA invalide");
	}

	/**
	 * Throws whatever verify throws and discards its result, for callers that only need the check.
	 */
	public void requireValidCode(String structureId, String code) {
		verify(structureId, code);
	}

	/**
	 * Refuses with 409 when a secret is already enrolled; otherwise returns the same setup data as
	 * a totp challenge.
	 */
	public Map<String, Object> enrollTotp(String structureId) {
		Structure structure = structureRepository.findById(structureId)
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
		if (isTotpEnrolled(structure)) {
			throw new ResponseStatusException(HttpStatus.CONFLICT, "Authenticator déjà configuré");
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.putAll(totpChallenge(structureId, structure));
		return body;
	}

	/**
	 * When enrolled, clears any pending secret and reports no setup; otherwise reuses a live
	 * pending secret, so repeated calls within the hour return the same secret and otpauth URI.
	 */
	private Map<String, Object> totpChallenge(String structureId, Structure structure) {
		Map<String, Object> out = new LinkedHashMap<>();
		if (isTotpEnrolled(structure)) {
			pendingTotp.remove(structureId);
			clearPending(structureId);
			out.put("ok", true);
			out.put("totpEnrolled", true);
			out.put("setupRequired", false);
			return out;
		}
		PendingTotp pending = loadPending(structureId);
		if (pending == null || !pending.expiresAt().isAfter(Instant.now())) {
			// 20 random bytes encode to exactly 32 base32 characters (160 bits / 5).
			byte[] raw = new byte[20];
			random.nextBytes(raw);
			pending = new PendingTotp(toBase32(raw), Instant.now().plusSeconds(PENDING_TOTP_TTL_SEC));
			pendingTotp.put(structureId, pending);
			savePending(structureId, pending);
		}
		out.put("ok", true);
		out.put("totpEnrolled", false);
		out.put("setupRequired", true);
		out.put("secret", pending.secret());
		out.put("otpauth", otpAuthUri(structureId, pending.secret()));
		return out;
	}

	private static boolean isTotpEnrolled(Structure structure) {
		String secret = structure.getSuitePayTotpSecret();
		return secret != null && !secret.isBlank();
	}

	private static String otpAuthUri(String structureId, String secret) {
		// The structure id is the account label; digits and period match what hotp and verifyTotp
		// use.
		return "otpauth://totp/DukaPay:" + structureId + "?secret=" + secret + "&issuer=DukaPay&digits=6&period=30";
	}

	/**
	 * Tries the structure phone, then getNumeroGerantWhatsapp, then active users; a fallback is
	 * saved onto the structure in E.164 form, so later calls take the first branch.
	 */
	private String resolveWhatsAppPhone(Structure structure) {
		String fromStructure = waId(structure.getPhone());
		if (fromStructure != null) {
			return fromStructure;
		}
		String fallback = waId(structure.getNumeroGerantWhatsapp());
		if (fallback == null) {
			fallback = ownerWaId(structure);
		}
		if (fallback == null) {
			return null;
		}
		// Le numéro de repli est enregistré comme téléphone de la structure.
		structure.setPhone(CrmWhatsAppPhoneNormalizer.toE164(fallback));
		structureRepository.save(structure);
		log.info("SuitePay 2FA: structure.phone renseigné depuis le gérant structure={}", structure.getId());
		return fallback;
	}

	/**
	 * Looks for active users by structure id, oldest first, and only when there are none falls
	 * back to users found by apiObjetId; the first with a usable WhatsApp id wins.
	 */
	private String ownerWaId(Structure structure) {
		List<UserAccount> users = userAccountRepository.findActiveByStructureIdOrderByCreateAtAsc(structure.getId());
		if (users.isEmpty() && structure.getApiObjetId() != null && !structure.getApiObjetId().isBlank()) {
			users = userAccountRepository.findActiveByApiObjetIdOrderByCreateAtAsc(structure.getApiObjetId());
		}
		for (UserAccount u : users) {
			String id = waId(u.getPhone());
			if (id != null) {
				return id;
			}
		}
		return null;
	}

	private static String waId(String phone) {
		String id = CrmWhatsAppPhoneNormalizer.toWaId(phone);
		// Ids shorter than 11 characters are treated as missing.
		return id != null && id.length() >= 11 ? id : null;
	}

	/**
	 * Returns the stored row or a new unsaved one whose id is the structure id; callers fill it in
	 * and save it.
	 */
	private SuitePay2faChallenge row(String structureId) {
		return challengeRepository.findById(structureId).orElseGet(() -> {
			SuitePay2faChallenge created = new SuitePay2faChallenge();
			created.setId(structureId);
			return created;
		});
	}

	private void saveOtp(String structureId, String code, Instant expires) {
		SuitePay2faChallenge row = row(structureId);
		row.setOtpCode(code);
		// Stored at UTC offset; the load methods turn it back into an Instant.
		row.setOtpExpiresAt(OffsetDateTime.ofInstant(expires, ZoneOffset.UTC));
		challengeRepository.save(row);
	}

	/**
	 * Only the OTP fields are nulled and the row is kept, because it may still hold the pending
	 * TOTP fields.
	 */
	private void clearOtp(String structureId) {
		challengeRepository.findById(structureId).ifPresent(row -> {
			row.setOtpCode(null);
			row.setOtpExpiresAt(null);
			challengeRepository.save(row);
		});
	}

	/**
	 * Prefers a non-blank, unexpired code from the row and refreshes the memory copy from it;
	 * otherwise uses the memory copy only if it is also unexpired, else returns null.
	 */
	private Challenge loadOtp(String structureId) {
		Challenge stored = challengeRepository.findById(structureId)
				.filter(row -> row.getOtpCode() != null && !row.getOtpCode().isBlank())
				.filter(row -> row.getOtpExpiresAt() != null && row.getOtpExpiresAt().isAfter(OffsetDateTime.now()))
				.map(row -> new Challenge(row.getOtpCode(), row.getOtpExpiresAt().toInstant()))
				.orElse(null);
		if (stored != null) {
			challenges.put(structureId, stored);
			return stored;
		}
		Challenge memory = challenges.get(structureId);
		if (memory != null && memory.expiresAt().isAfter(Instant.now())) {
			return memory;
		}
		return null;
	}

	/**
	 * Same lookup order as loadOtp, applied to pending TOTP secrets.
	 */
	private PendingTotp loadPending(String structureId) {
		PendingTotp stored = challengeRepository.findById(structureId)
				.filter(row -> row.getTotpPending() != null && !row.getTotpPending().isBlank())
				.filter(row -> row.getTotpPendingExpiresAt() != null && row.getTotpPendingExpiresAt().isAfter(OffsetDateTime.now()))
				.map(row -> new PendingTotp(row.getTotpPending(), row.getTotpPendingExpiresAt().toInstant()))
				.orElse(null);
		if (stored != null) {
			pendingTotp.put(structureId, stored);
			return stored;
		}
		PendingTotp memory = pendingTotp.get(structureId);
		if (memory != null && memory.expiresAt().isAfter(Instant.now())) {
			return memory;
		}
		return null;
	}

	private void savePending(String structureId, PendingTotp pending) {
		SuitePay2faChallenge row = row(structureId);
		row.setTotpPending(pending.secret());
		row.setTotpPendingExpiresAt(OffsetDateTime.ofInstant(pending.expiresAt(), ZoneOffset.UTC));
		challengeRepository.save(row);
	}

	/**
	 * Only the pending TOTP fields are nulled, leaving any OTP fields in the row intact.
	 */
	private void clearPending(String structureId) {
		challengeRepository.findById(structureId).ifPresent(row -> {
			row.setTotpPending(null);
			row.setTotpPendingExpiresAt(null);
			challengeRepository.save(row);
		});
	}

	private static String digitsOnly(String code) {
		if (code == null) {
			return "";
		}
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	// Pour les codes courts, la comparaison numérique ignore les zéros de tête.
	private static boolean codesMatch(String expected, String actual) {
		String expectedDigits = digitsOnly(expected);
		String actualDigits = digitsOnly(actual);
		// An empty side never matches, so a blank stored code cannot match blank input.
		if (expectedDigits.isEmpty() || actualDigits.isEmpty()) {
			return false;
		}
		if (expectedDigits.equals(actualDigits)) {
			return true;
		}
		// Differing strings of at most six digits are compared as integers, e.g. expected 004271
		// and typed 4271 both parse to 4271 and match.
		if (expectedDigits.length() <= 6 && actualDigits.length() <= 6) {
			try {
				return Integer.parseInt(expectedDigits) == Integer.parseInt(actualDigits);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Accepts codes from the current 30-second step and two steps on either side, five steps or
	 * 150 seconds in all; any exception, such as a malformed secret, counts as no match.
	 */
	private boolean verifyTotp(String base32Secret, String code) {
		try {
			byte[] key = fromBase32(base32Secret);
			long timestep = Instant.now().getEpochSecond() / 30;
			for (long i = -2; i <= 2; i++) {
				if (codesMatch(hotp(key, timestep + i), code)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			log.warn("TOTP verify error: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * Standard dynamic truncation: the last byte's low 4 bits choose an offset of at most 15, the
	 * four bytes there form a positive 31-bit value, and its last six decimal digits are kept.
	 */
	private static String hotp(byte[] key, long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24)
				| ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);
		return String.format("%06d", binary % 1_000_000);
	}

	/**
	 * Feeds 8 bits per byte into a buffer and emits 5 bits per character; leftover bits are
	 * zero-filled into one final character, and no = padding is added.
	 */
	private static String toBase32(byte[] data) {
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bitsLeft = 0;
		for (byte b : data) {
			buffer = (buffer << 8) | (b & 0xff);
			bitsLeft += 8;
			while (bitsLeft >= 5) {
				sb.append(BASE32_ALPHABET.charAt((buffer >> (bitsLeft - 5)) & 0x1f));
				bitsLeft -= 5;
			}
		}
		if (bitsLeft > 0) {
			sb.append(BASE32_ALPHABET.charAt((buffer << (5 - bitsLeft)) & 0x1f));
		}
		return sb.toString();
	}

	/**
	 * Upper-cases, drops = padding and skips characters outside the alphabet, then emits a byte
	 * whenever 8 bits are buffered; fewer than 8 trailing bits are discarded.
	 */
	private static byte[] fromBase32(String encoded) {
		String s = encoded.trim().toUpperCase().replace("=", "");
		int buffer = 0;
		int bitsLeft = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			int val = BASE32_ALPHABET.indexOf(s.charAt(i));
			if (val < 0) {
				continue;
			}
			buffer = (buffer << 5) | val;
			bitsLeft += 5;
			if (bitsLeft >= 8) {
				out.write((buffer >> (bitsLeft - 8)) & 0xff);
				bitsLeft -= 8;
			}
		}
		return out.toByteArray();
	}

	private record Challenge(String code, Instant expiresAt) {}

	private record PendingTotp(String secret, Instant expiresAt) {}

	/**
	 * Shows only the last four characters; null or anything shorter than four gives just ****.
	 */
	private static String maskPhone(String phone) {
		if (phone == null || phone.length() < 4) {
			return "****";
		}
		return "****" + phone.substring(phone.length() - 4);
	}
}
