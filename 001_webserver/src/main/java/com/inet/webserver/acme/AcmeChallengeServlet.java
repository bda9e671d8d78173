/*
 * Serves ACME http-01 challenge answers by taking the token from the request path and looking it
 * up in a shared synchronized map. AcmeClient puts each token's authorization bytes into that map
 * before triggering the challenge and removes them afterwards, so a token is only answerable while
 * its challenge is being validated.
 */
package com.inet.webserver.acme;

import com.inet.http.PluginServlet;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a servlet to answer a http-chalenge
 */
public class AcmeChallengeServlet implements PluginServlet {

    /**
     * acme tokens and the responding response bytes
     */
    public static final Map<String, byte[]> challengeResponses = Collections.synchronizedMap( new HashMap<>() );

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "/.well-known/acme-challenge";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        if (pathInfo != null && pathInfo.startsWith( "/" )) {
            // Strips the leading slash, so a path info of "/abc" yields the token "abc".
            String token = pathInfo.substring( 1 );
            byte[] responses = challengeResponses.get( token );
            if (responses != null) {
                // Writes the stored authorization bytes as the whole response body.
                response.getOutputStream().write( responses );
                return;
            }
        }
        // Reached when the path info is missing, lacks a leading slash, or names a token that is
        // not in the map.
        ServletUtils.sendFileNotExist( request, response );
    }

}
