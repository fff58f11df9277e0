/*
 * Spring Security provider for the admin login. It accepts only AdminLoginAuthenticationToken,
 * looks the account up by case-insensitive username, then checks the password and then the secret
 * key against their stored hashes with the same PasswordEncoder. On success it returns an
 * authenticated token carrying an AdminPrincipal and its authorities. Every failure throws the
 * same BadCredentialsException message.
 */
package com.pelralio.suite.store.admin.security;

import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class AdminAuthenticationProvider implements AuthenticationProvider {

    private final AdminAccountRepository adminAccountRepository;
    private final PasswordEncoder passwordEncoder;

    public AdminAuthenticationProvider(AdminAccountRepository adminAccountRepository, PasswordEncoder passwordEncoder) {
        this.adminAccountRepository = adminAccountRepository;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Returning null for any other token type tells Spring Security's ProviderManager that
        // this provider cannot handle it, so the next provider is tried.
        if (!(authentication instanceof AdminLoginAuthenticationToken adminAuth)) {
            return null;
        }
        String username = adminAuth.getUsername();
        // The token has already trimmed the username and turned null into "", so this single check
        // rejects null, empty and all-blank usernames.
        if (username.isEmpty()) {
            throw new BadCredentialsException("Identifiants invalides.");
        }
        // An unknown username raises the same message as a wrong password, so the response does
        // not reveal which check failed.
        AdminAccount account = adminAccountRepository.findByUsernameIgnoreCase(username)
                .orElseThrow(() -> new BadCredentialsException("Identifiants invalides."));
        if (!passwordEncoder.matches(adminAuth.getCredentials().toString(), account.getPasswordHash())) {
            throw new BadCredentialsException("Identifiants invalides.");
        }
        // Reached only after the password matches; the secret key is verified with the same
        // encoder against its own hash.
        if (!passwordEncoder.matches(adminAuth.getSecretKey(), account.getSecretKeyHash())) {
            throw new BadCredentialsException("Identifiants invalides.");
        }
        AdminPrincipal principal = new AdminPrincipal(account);
        // The credentials are set to null, so the authenticated token keeps neither the password
        // nor the secret key.
        return UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Matches the token class and any subclass of it.
        return AdminLoginAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
