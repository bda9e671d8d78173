// Stand-in for the host server (not the real framework): the locale of the current client.
package com.inet.http.servlet;

import java.util.Locale;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The locale of the client the current thread serves.
 */
public class ClientLocale
{
    /**
     * The locale of the current request, or the default locale outside a request.
     *
     * @return the locale
     */
    @Nonnull
    public static Locale getThreadLocale()
    {
        HttpServletRequest request = SessionStore.getHttpServletRequest();
        return request != null ? request.getLocale() : Locale.getDefault();
    }
}
