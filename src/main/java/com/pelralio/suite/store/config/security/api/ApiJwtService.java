/*
 * Issues and verifies the REST API's signed tokens with one HMAC key built from the configured
 * secret. Access and refresh tokens are signed together at one instant. Parsing checks signature
 * and expiry through the library, then rejects the wrong kind, so neither token can stand in for
 * the other.
 */
package com.pelralio.suite.store.config.security.api;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * JWT signés (HMAC-SHA) de l'API REST : un jeton d'accès court et un jeton de rafraîchissement
 * long, distingués par la claim {@code typ}. Le sujet est l'id du UserAccount.
 */
@Service
public class ApiJwtService {

    private static final String KIND_CLAIM = "typ";
    private static final String ACCESS = "access";
    private static final String REFRESH = "refresh";

    private final SecretKey key;
    private final Duration accessTtl;
    private final Duration refreshTtl;

    /** Le secret doit faire au moins 32 octets (HS256) ; sinon le démarrage échoue. */
    public ApiJwtService(@Value("${app.security.jwt.secret}") String secret,
                         @Value("${app.security.jwt.access-token-ttl:PT1H}") Duration accessTtl,
                         @Value("${app.security.jwt.refresh-token-ttl:P30D}") Duration refreshTtl) {
        if (secret == null || secret.isBlank()) {
            throw new IllegalStateException("app.security.jwt.secret est requis");
        }
        // Keys.hmacShaKeyFor throws when the UTF-8 bytes are fewer than 32. It picks the HMAC-SHA
        // variant from the key length, e.g. 64 bytes or more gives HS512.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.accessTtl = accessTtl;
        this.refreshTtl = refreshTtl;
    }

    public TokenPair issueTokenPair(String userId) {
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("userId requis pour émettre un jeton");
        }
        Instant now = Instant.now();
        // Both tokens share one issued-at time, so with the default durations the access token
        // expires one hour after issue and the refresh token thirty days after.
        return new TokenPair(sign(userId, ACCESS, now, accessTtl), sign(userId, REFRESH, now, refreshTtl));
    }

    /** Vérifie signature, expiration et type ; lève une JwtException sinon. */
    public ParsedToken parseAccess(String token) {
        return parse(token, ACCESS);
    }

    public ParsedToken parseRefresh(String token) {
        return parse(token, REFRESH);
    }

    private String sign(String userId, String kind, Instant now, Duration ttl) {
        // The random UUID token id makes two tokens issued in the same second for the same user
        // differ.
        return Jwts.builder()
                .id(UUID.randomUUID().toString())
                .subject(userId)
                .claim(KIND_CLAIM, kind)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(ttl)))
                .signWith(key)
                .compact();
    }

    private ParsedToken parse(String token, String expectedKind) {
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Jeton absent");
        }
        Claims claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(token.trim()).getPayload();
        // claims.get returns null when typ is absent, and null never equals the expected kind, so
        // tokens without typ are also rejected.
        if (!expectedKind.equals(claims.get(KIND_CLAIM, String.class))) {
            throw new JwtException("Type de jeton inattendu (attendu : " + expectedKind + ")");
        }
        String userId = claims.getSubject();
        if (userId == null || userId.isBlank()) {
            throw new JwtException("Jeton sans utilisateur");
        }
        return new ParsedToken(userId, claims.getExpiration().toInstant());
    }

    public record TokenPair(String accessToken, String refreshToken) {
    }

    public record ParsedToken(String userId, Instant expiresAt) {
    }
}
