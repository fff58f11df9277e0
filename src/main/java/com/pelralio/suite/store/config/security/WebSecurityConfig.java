package com.pelralio.suite.store.config.security;

import com.pelralio.suite.store.config.security.api.ApiJwtAuthenticationFilter;
import com.pelralio.suite.store.config.security.api.ApiJwtService;
import com.pelralio.suite.store.config.security.api.ApiPublic;
import com.pelralio.suite.store.config.security.api.ApiSecurityProperties;
import com.pelralio.suite.store.config.security.api.ApiUserPrincipal;
import com.pelralio.suite.store.config.security.jwt.AuthEntryPointJwt;
import com.pelralio.suite.store.admin.security.AdminLoginAuthenticationToken;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Joins the security pieces: the admin portal (form login through {@code adminAuthenticationManager}),
 * the {@code /api/**} JWT chain ({@link ApiPublic} routes stay open) and the public rest.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class WebSecurityConfig {

    /**
     * The custom login filter replaces the stock username/password one so that a third form field,
     * secretKey, reaches the admin authentication manager inside an AdminLoginAuthenticationToken.
     */
    @Bean
    @Order(1)
    public SecurityFilterChain adminChain(HttpSecurity http,
                                          @Qualifier("adminAuthenticationManager") AuthenticationManager adminAuthenticationManager)
            throws Exception {
        // The login filter and the chain's securityContext setting share this one repository, so
        // the context saved into the HTTP session at login is the one read back on later admin
        // requests.
        HttpSessionSecurityContextRepository contextRepository = new HttpSessionSecurityContextRepository();
        UsernamePasswordAuthenticationFilter login = new UsernamePasswordAuthenticationFilter() {
            @Override
            public org.springframework.security.core.Authentication attemptAuthentication(
                    HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
                return getAuthenticationManager().authenticate(new AdminLoginAuthenticationToken(
                        request.getParameter("username"), request.getParameter("password"),
                        request.getParameter("secretKey")));
            }
        };
        login.setAuthenticationManager(adminAuthenticationManager);
        // Only a POST to /admin/login authenticates; a GET to the same path passes this filter
        // untouched and is permitted by the rules below.
        login.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher("/admin/login", "POST"));
        login.setSecurityContextRepository(contextRepository);
        login.setSessionAuthenticationStrategy(new ChangeSessionIdAuthenticationStrategy());
        // A failed login redirects to /admin/login?error. A successful one returns to the admin
        // page first requested before the login redirect, or to /admin when there was none.
        login.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler("/admin/login?error"));
        SavedRequestAwareAuthenticationSuccessHandler success = new SavedRequestAwareAuthenticationSuccessHandler();
        success.setDefaultTargetUrl("/admin");
        login.setAuthenticationSuccessHandler(success);
        http.securityMatcher("/admin/**")
                .securityContext(sc -> sc.securityContextRepository(contextRepository))
                .authorizeHttpRequests(a -> a.requestMatchers("/admin/login").permitAll().anyRequest().authenticated())
                .addFilterAt(login, UsernamePasswordAuthenticationFilter.class)
                .exceptionHandling(e -> e.authenticationEntryPoint(new LoginUrlAuthenticationEntryPoint("/admin/login")))
                .logout(l -> l.logoutUrl("/admin/logout").logoutSuccessUrl("/admin/login?logout"));
        return http.build();
    }

    @Bean
    @Order(2)
    public SecurityFilterChain apiChain(HttpSecurity http, ApiJwtService apiJwtService, ApiSecurityProperties properties,
                                        AuthEntryPointJwt authEntryPointJwt, ApplicationContext context) throws Exception {
        // Access is granted when enforcement is off, when the filter stored an ApiUserPrincipal,
        // or when the handler carries ApiPublic. The checks short-circuit left to right, so the
        // handler lookup runs only for requests the first two tests refuse. An anonymous principal
        // fails the second test.
        AuthorizationManager<RequestAuthorizationContext> apiAccess = (auth, ctx) -> new AuthorizationDecision(
                !properties.isEnforceApiAuth()
                        || auth.get() != null && auth.get().getPrincipal() instanceof ApiUserPrincipal
                        || isApiPublic(ctx.getRequest(), context));
        http.securityMatcher("/api/**")
                .csrf(c -> c.disable())
                // Answers CORS preflights from the controllers' @CrossOrigin before the token check.
                .cors(Customizer.withDefaults())
                .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .addFilterBefore(new ApiJwtAuthenticationFilter(apiJwtService), UsernamePasswordAuthenticationFilter.class)
                .authorizeHttpRequests(a -> a.requestMatchers("/api/public/**").permitAll().anyRequest().access(apiAccess))
                .exceptionHandling(e -> e.authenticationEntryPoint(authEntryPointJwt));
        return http.build();
    }

    @Bean
    @Order(3)
    public SecurityFilterChain publicChain(HttpSecurity http) throws Exception {
        http.csrf(c -> c.disable()).authorizeHttpRequests(a -> a.anyRequest().permitAll());
        return http.build();
    }

    /** True when the controller method (or its class) that serves the request carries {@link ApiPublic}. */
    private static boolean isApiPublic(HttpServletRequest request, ApplicationContext context) {
        try {
            // Runs Spring MVC's own handler lookup for this request from inside the security
            // filter, before the dispatcher reaches the controller.
            HandlerExecutionChain chain = context.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class)
                    .getHandler(request);
            // A request with no mapped handler, or one served by something other than a controller
            // method, is not public.
            return chain != null && chain.getHandler() instanceof HandlerMethod hm
                    && (hm.hasMethodAnnotation(ApiPublic.class) || hm.getBeanType().isAnnotationPresent(ApiPublic.class));
        } catch (Exception e) {
            // Any lookup failure counts as not public, so the request falls back to the other two
            // conditions.
            return false;
        }
    }
}
