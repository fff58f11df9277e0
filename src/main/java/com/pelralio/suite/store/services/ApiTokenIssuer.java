/*
 * Issues API JWT pairs via ApiJwtService and writes them onto user accounts and login payloads.
 * For a login, attachToLoginResponse passes a CompletedInitialDatas body to
 * attachTokensToMatchingUsers, which stores the pair and the authenticated id on the data and the
 * pair on each listed account with that id. attachTokens does the same for one account. A null
 * input or a null or blank id returns early without issuing tokens.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.config.security.api.ApiJwtService;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.UserAccount;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ApiTokenIssuer {

    private static final Logger log = LoggerFactory.getLogger(ApiTokenIssuer.class);

    private final ApiJwtService apiJwtService;

    public ApiTokenIssuer(ApiJwtService apiJwtService) {
        this.apiJwtService = apiJwtService;
    }

    public void attachTokens(UserAccount user) {
        if (user == null || user.getId() == null || user.getId().isBlank()) {
            return;
        }
        ApiJwtService.TokenPair pair = apiJwtService.issueTokenPair(user.getId());
        user.setAccessToken(pair.accessToken());
        user.setRefreshToken(pair.refreshToken());
    }

    /** Émet des JWT pour l'utilisateur authentifié et les rattache aux données et au compte correspondant. */
    public void attachTokensToMatchingUsers(CompletedInitialDatas data, String authenticatedUserId) {
        if (data == null || authenticatedUserId == null || authenticatedUserId.isBlank()) {
            return;
        }
        // One pair is issued per call, so the data object and every matching account carry
        // identical tokens.
        ApiJwtService.TokenPair pair = apiJwtService.issueTokenPair(authenticatedUserId);
        data.setAccessToken(pair.accessToken());
        data.setRefreshToken(pair.refreshToken());
        data.setAuthenticatedUserId(authenticatedUserId);
        List<UserAccount> users = data.getUserAccountList();
        if (users != null) {
            for (UserAccount user : users) {
                // Null entries and accounts of other users are skipped; if several entries share
                // the authenticated id, each receives the pair.
                if (user == null || !authenticatedUserId.equals(user.getId())) {
                    continue;
                }
                user.setAccessToken(pair.accessToken());
                user.setRefreshToken(pair.refreshToken());
            }
        }
        // Logs only token lengths, 0 when a token is null, never the token values.
        log.info(
                "api_jwt_issued userId={} accessLen={} refreshLen={}",
                authenticatedUserId,
                pair.accessToken() != null ? pair.accessToken().length() : 0,
                pair.refreshToken() != null ? pair.refreshToken().length() : 0
        );
    }

    public ResponseEntity<?> attachToLoginResponse(ResponseEntity<?> response, String authenticatedUserId) {
        if (response == null || authenticatedUserId == null || authenticatedUserId.isBlank()) {
            return response;
        }
        Object body = response.getBody();
        // Other body types pass through without tokens.
        if (body instanceof CompletedInitialDatas data) {
            attachTokensToMatchingUsers(data, authenticatedUserId);
        }
        return response;
    }
}
