/*
 * Publishes the certificate upload handler under the WebAPI extension name "webserver". The
 * constructor registers the handler, and getRequiredPermission demands CONFIGURATION for every
 * request whatever its path, so uploads need the same right as the reload job. Display name and
 * description come from the webserver i18n bundle.
 */
package com.inet.webserver.webapi;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.webserver.webapi.certificates.CertificateUploadHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The WebAPI to add server certificates.
 */
public class WebServerApi extends WebAPIExtension
{
    /**
     * Translations
     */
    public static final I18nMessages messages = new I18nMessages( "com.inet.webserver.webapi.i18n.webserver", WebServerApi.class );

    public WebServerApi()
    {
        registerRequestHandler( new CertificateUploadHandler() );
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return "webserver";
    }

    @Override
    public @Nullable Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> path )
    {
        return Permission.CONFIGURATION;
    }

    @Override
    public String extensionDisplayName()
    {
        return messages.getMsg( "webapi.displayName" );
    }

    @Override
    public String extensionDescription()
    {
        return messages.getMsg( "webapi.description" );
    }

    @Override
    public String getHelpPageKey()
    {
        // Key of the extension's help page; the handler itself uses the more specific
        // webapi.webserver.certificates.
        return "webapi.webserver";
    }

}
