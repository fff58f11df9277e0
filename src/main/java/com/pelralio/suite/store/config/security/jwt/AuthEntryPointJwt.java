package com.pelralio.suite.store.config.security.jwt;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

/**
 * AuthEntryPointJwt class is used to send an error message
 * when an unauthorized request (error 401) is made to the API by
 * an unauthenticated user.
 */
@Component
public class AuthEntryPointJwt implements AuthenticationEntryPoint {

    /**
     * Called by Spring Security when an unauthenticated request reaches a protected route.
     */
    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException
    ) throws IOException, ServletException {

        authException.printStackTrace();
        // sendError hands the 401 to the servlet container's error handling. The body therefore
        // comes from that error page, not from this method.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Error: Unauthorized");
    }
}
