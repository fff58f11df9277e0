package com.pelralio.suite.store.services.media;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Résout des références logo (https ou DB) en URL publiques.
 */
@Component
public class PublicLogoUrlResolver {

	public Optional<String> structureLogoUrl(String rawReference) {
		String ref = btrim(rawReference);
		if (isHttps(ref)) {
			return Optional.of(ref);
		}
		Optional<String[]> parts = dbSegments(ref, "file_storage");
		if (parts.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of("/boutique/media/" + parts.get()[0] + "/" + parts.get()[1]);
	}

	public Optional<String> partnerLogoUrl(String rawReference, String partnerId) {
		if (partnerId == null || partnerId.isBlank()) {
			return Optional.empty();
		}
		if (partnerId.indexOf('/') >= 0
			|| partnerId.indexOf('\\') >= 0
			|| partnerId.contains("..")) {
			return Optional.empty();
		}
		String ref = btrim(rawReference);
		if (isHttps(ref)) {
			return Optional.of(ref);
		}
		Optional<String[]> parts = dbSegments(ref, "local_partner_logo");
		if (parts.isEmpty() || !partnerId.equals(parts.get()[0])) {
			return Optional.empty();
		}
		return Optional.of("/api/public/local-partners/" + partnerId + "/logo/" + parts.get()[1]);
	}

	static String btrim(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		int start = 0;
		int end = value.length();
		while (start < end && value.charAt(start) == ' ') {
			start++;
		}
		while (end > start && value.charAt(end - 1) == ' ') {
			end--;
		}
		return value.substring(start, end);
	}

	private static boolean isHttps(String ref) {
		return ref.startsWith("https://")
			&& ref.length() > "https://".length()
			&& !containsPosixSpace(ref);
	}

	private static Optional<String[]> dbSegments(String ref, String bucket) {
		String prefix = "db://" + bucket + "/";
		if (!ref.startsWith(prefix) || ref.contains("..") || ref.indexOf('\\') >= 0) {
			return Optional.empty();
		}
		if (containsPosixSpace(ref)) {
			return Optional.empty();
		}
		String rest = ref.substring(prefix.length());
		int slash = rest.indexOf('/');
		if (slash <= 0 || slash != rest.lastIndexOf('/')) {
			return Optional.empty();
		}
		String first = rest.substring(0, slash);
		String second = rest.substring(slash + 1);
		if (first.isEmpty() || second.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new String[] {first, second});
	}

	private static boolean containsPosixSpace(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == ' '
				|| c == '\t'
				|| c == '\n'
				|| c == '\r'
				|| c == '\f'
				|| c == '\u000B') {
				return true;
			}
		}
		return false;
	}
}
