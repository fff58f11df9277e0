/*
 * Unit test of `ApiJwtService` with no Spring context. It issues token pairs and shows that
 * parsing refuses a token of the wrong kind, a token signed with another secret, one with an
 * altered signature, and one already past its expiry.
 */
package com.pelralio.suite.store.config.security.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class ApiJwtServiceTest {

    private static final String SECRET = "0123456789abcdef0123456789abcdef-test";

    @Test
    void refusesWrongKindTamperedAndExpiredTokens() {
        // The service is built directly from a secret and two durations, the same way the expired
        // instance below is built.
        ApiJwtService service = new ApiJwtService(SECRET, Duration.ofMinutes(5), Duration.ofDays(1));
        // The subject passed at issue comes back as userId when the access token is parsed.
        ApiJwtService.TokenPair pair = service.issueTokenPair("user-1");
        assertThat(service.parseAccess(pair.accessToken()).userId()).isEqualTo("user-1");

        // A refresh token is not an access token, and the reverse.
        assertThatThrownBy(() -> service.parseAccess(pair.refreshToken())).isInstanceOf(JwtException.class);
        // The two kinds are told apart on parse, so a token cannot be used in place of the other
        // kind even though both carry the same signature.
        assertThatThrownBy(() -> service.parseRefresh(pair.accessToken())).isInstanceOf(JwtException.class);

        // Signed with another secret, or with an altered signature.
        ApiJwtService other = new ApiJwtService(SECRET + "-other", Duration.ofMinutes(5), Duration.ofDays(1));
        // A token from a service with a different secret fails signature checking.
        assertThatThrownBy(() -> service.parseAccess(other.issueTokenPair("user-1").accessToken()))
                .isInstanceOf(JwtException.class);
        String token = pair.accessToken();
        // The last two characters are swapped for a pair that surely differs: a token ending in AA
        // gets BB, any other ending gets AA.
        String tampered = token.substring(0, token.length() - 2) + (token.endsWith("AA") ? "BB" : "AA");
        assertThatThrownBy(() -> service.parseAccess(tampered)).isInstanceOf(JwtException.class);

        // Past its expiry.
        ApiJwtService expired = new ApiJwtService(SECRET, Duration.ofSeconds(-5), Duration.ofSeconds(-5));
        assertThatThrownBy(() -> expired.parseAccess(expired.issueTokenPair("user-1").accessToken()))
                .isInstanceOf(ExpiredJwtException.class);
    }
}
