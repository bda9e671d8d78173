package com.inet.webserver.structure;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.TempConfiguration;
import com.inet.config.internal.PrivateCloudLicenseTimerTask;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.FileUploadConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.http.ClientMessageException;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.ProcessStarter;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.trigger.FileChangeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.time.RepeatInterval;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.webserver.ListenerSettings;
import com.inet.webserver.SSLSelfSignedCertificateGenerator;
import com.inet.webserver.SslCertificateReader;
import com.inet.webserver.WebLog;
import com.inet.webserver.WebServer;
import com.inet.webserver.WebServerPlugin;
import com.inet.webserver.acme.AcmeChallengeServlet;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.acme.DnsPersistValidator;
import com.inet.webserver.webconfig.WebConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Custom definition of the configuration structure.
 *
 */
public class WebServerStructureProvider extends AbstractStructureProvider
{

    /**
     * Adds nothing: the web server category is hung into the existing "categorygroup.system" group
     * by addCategoriesTo rather than into a group of its own.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean filter, @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * Contributes a category only when asked for "categorygroup.system"; every other group key
     * leaves the set unchanged. The order 200 places the category among the system categories, and
     * "category.webserver" is the key that getCategoryIcon, addPropertyGroupsTo, addConditionsTo
     * and validate switch on.
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String group, boolean filter,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( group )
        {
            case "categorygroup.system" :
                categories.add( new ConfigCategory( 200, "category.webserver", //$NON-NLS-1$
                                                    translate( settings, "category.webserver" ), "system-webserver" ) );  //$NON-NLS-1$//$NON-NLS-2$
                break;
            default :
                break;
        }
    }

    /**
     * Returns the class-path resource webserver_48.png, resolved relative to this class's package,
     * for the web server category; any other category gets null.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        switch( category )
        {
            case "category.webserver" : //$NON-NLS-1$
                return getClass().getResource( "webserver_48.png" ); //$NON-NLS-1$
            default :
                return null;
        }
    }

    /**
     * Builds the groups of the web server category and the single group of each dialog category.
     * The orders from 100 to 501 decide the display sequence. Groups created with a null label and
     * a ConfigAction carry that action key, which is exactly the key action() switches on, so
     * renaming one side alone disconnects the button from its handler.
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groups, @Nonnull String category, boolean filter,
                                     @Nonnull ConfigStructureSettings settings )
    {
        switch( category )
        {
            case "category.webserver" : //$NON-NLS-1$
                groups.add( new ConfigPropertyGroup( 100, "group.webserver.connections", //$NON-NLS-1$
                                                     translate( settings, "group.webserver.connections" ) ) ); //$NON-NLS-1$
                // Group keys and action keys are crossed over here: group ".fix" carries the
                // action that generates a pair in memory and puts it into the upload fields, while
                // group ".fix.file" carries the action that writes key and certificate files into
                // a folder. Both buttons share the translated label
                // "action.webserver.certificate".
                groups.add( new ConfigPropertyGroup( 150, "group.webserver.certificates.fix", null, //$NON-NLS-1$
                                                     new ConfigAction( "action.webserver.uploaded.certificate", //$NON-NLS-1$
                                                                       translate( settings,
                                                                                  "action.webserver.certificate" ) ) ) ); //$NON-NLS-1$
                groups.add( new ConfigPropertyGroup( 155, "group.webserver.certificates.fix.file", null, //$NON-NLS-1$
                                                     new ConfigAction( "action.webserver.certificate", //$NON-NLS-1$
                                                                       translate( settings,
                                                                                  "action.webserver.certificate" ) ) ) ); //$NON-NLS-1$
                // Both Let's Encrypt groups exist only when isLetsEncryptAvailable holds;
                // addConditionsTo narrows their visibility further to the matching certificate
                // type.
                if( isLetsEncryptAvailable( settings ) )
                {
                    groups.add( new ConfigPropertyGroup( 160, "group.webserver.certificates.letsencrypt", null, //$NON-NLS-1$
                                                         new ConfigAction( "action.webserver.letsencrypt", //$NON-NLS-1$
                                                                           translate( settings,
                                                                                      "action.webserver.letsencrypt" ) ) ) ); //$NON-NLS-1$
                    groups.add( new ConfigPropertyGroup( 165, "group.webserver.certificates.letsencrypt.dns", null, //$NON-NLS-1$
                                                         new ConfigAction( "action.webserver.letsencrypt.dns", //$NON-NLS-1$
                                                                           translate( settings,
                                                                                      "action.webserver.letsencrypt.dns" ) ) ) ); //$NON-NLS-1$
                }
                // The group key equals its action key; addConditionsTo uses the same string to
                // show the validate button only while a secure listener is selected.
                groups.add( new ConfigPropertyGroup( 170, "action.validate.certificate", null, //$NON-NLS-1$
                                                     new ConfigAction( "action.validate.certificate", //$NON-NLS-1$
                                                                       translate( settings,
                                                                                  "action.validate.certificate" ) ) ) ); //$NON-NLS-1$

                // Performance and security groups are added only when filter is true; with filter
                // false the category keeps connections, certificates and, if the process starter
                // runs, restart.
                if( filter )
                {
                    groups.add( new ConfigPropertyGroup( 200, "group.webserver.performance", //$NON-NLS-1$
                                                         translate( settings, "group.webserver.performance" ) ) ); //$NON-NLS-1$
                    groups.add( new ConfigPropertyGroup( 400, "group.webserver.security", //$NON-NLS-1$
                                                         translate( settings, "group.webserver.security" ) ) ); //$NON-NLS-1$
                }
                // The restart group and its button exist only while the process starter is
                // running; the button's action produces an AskRestart message in action().
                if( ProcessStarter.isProcessStarterRunning() )
                {
                    ConfigAction restartAction = new ConfigAction( "action.webserver.restart", //$NON-NLS-1$
                                                                   translate( settings, "action.webserver.restart" ) ); //$NON-NLS-1$
                    groups.add( new ConfigPropertyGroup( 300, "group.webserver.restart", //$NON-NLS-1$
                                                         translate( settings, "group.webserver.restart" ), //$NON-NLS-1$
                                                         restartAction ) );
                }
                // The two header table groups follow the same filter rule; addConditionsTo adds
                // their visibility rules under the same flag.
                if( filter )
                {
                    groups.add( new ConfigPropertyGroup( 500, "group.header.http", //$NON-NLS-1$
                                                         translate( settings, "group.header.http" ) ) ); //$NON-NLS-1$
                    groups.add( new ConfigPropertyGroup( 501, "group.header.https", //$NON-NLS-1$
                                                         translate( settings, "group.header.https" ) ) ); //$NON-NLS-1$
                }
                break;
            // Dialog categories opened by Popup messages from action(): each gets one unlabeled
            // group at order 100 whose key is the category itself, so the cases for these keys in
            // addPropertiesTo supply the dialog fields.
            case "action.webserver.certificate" : //$NON-NLS-1$
            case "action.webserver.uploaded.certificate" : //$NON-NLS-1$
            case "action.webserver.letsencrypt" : //$NON-NLS-1$
            case "action.webserver.letsencrypt.dns" : //$NON-NLS-1$
            case "action.webserver.letsencrypt.dns.verify" : //$NON-NLS-1$
                groups.add( new ConfigPropertyGroup( 100, category ) );
                break;
            default :
                break;
        }
    }

    /**
     * Turns the listener connection type and the certificate type into visibility rules. Each
     * visibleActionFor pairs one condition with a property key or a group key, and the resulting
     * actions are appended in the order built here.
     */
    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> actions, @Nonnull String category, boolean filter,
                                 @Nonnull ConfigStructureSettings settings )
    {
        ConditionGenerator g = new ConditionGenerator();
        switch( category )
        {
            case "category.webserver" : //$NON-NLS-1$
                // The three connection types are "plain", "plain_and_secure" and "secure", the
                // same keys the select in addPropertiesTo offers. listenHTTP holds for plain or
                // both, listenSecure for secure or both; with "plain_and_secure" both port fields,
                // the redirect switch and the certificate type become visible.
                ConfigCondition isListenPlainAndSecure =
                                g.createCondition().property( ConfigKey.LISTENER_CONNECTION_TYPE ).equals().value( "plain_and_secure" ); //$NON-NLS-1$
                ConfigCondition isListenPlain =
                                g.createCondition().property( ConfigKey.LISTENER_CONNECTION_TYPE ).equals().value( "plain" ); //$NON-NLS-1$
                ConfigCondition isListenSecure =
                                g.createCondition().property( ConfigKey.LISTENER_CONNECTION_TYPE ).equals().value( "secure" ); //$NON-NLS-1$
                ConfigCondition listenHTTP = g.createCondition().or( isListenPlain, isListenPlainAndSecure );
                ConfigCondition listenSecure = g.createCondition().or( isListenSecure, isListenPlainAndSecure );
                // Every certificate-type condition also requires listenSecure, so with connection
                // type "plain" none of the certificate groups appear even when a certificate type
                // is still stored.
                ConfigCondition certTypeFix = g.createCondition().and( listenSecure,
                                                                       g.createCondition()
                                                                                       .property( WebConfigKeys.CERTIFICATE_TYPE )
                                                                                       .equals()
                                                                                       .value( "fix" ) ); //$NON-NLS-1$
                ConfigCondition certTypeFixUpload = g.createCondition().and( listenSecure,
                                                                             g.createCondition()
                                                                                             .property( WebConfigKeys.CERTIFICATE_TYPE )
                                                                                             .equals()
                                                                                             .value( "fix.upload" ) ); //$NON-NLS-1$
                ConfigCondition certTypeLetsEncrypt =
                                g.createCondition().and( listenSecure,
                                                         g.createCondition()
                                                                         .property( WebConfigKeys.CERTIFICATE_TYPE )
                                                                         .equals()
                                                                         .value( "letsencrypt" ) ); //$NON-NLS-1$
                ConfigCondition certTypeLetsEncryptDns =
                                g.createCondition().and( listenSecure,
                                                         g.createCondition()
                                                                         .property( WebConfigKeys.CERTIFICATE_TYPE )
                                                                         .equals()
                                                                         .value( "letsencrypt.dns" ) );//$NON-NLS-1$

                // The rule for the context field is added only when Let's Encrypt is offered and
                // filter is true; otherwise this method adds no condition for LISTENER_CONTEXT.
                if( isLetsEncryptAvailable( settings ) && filter )
                {
                    ConfigCondition letsEncryptCertType = g.createCondition().or(
                                                                                  g.createCondition()
                                                                                                  .property( WebConfigKeys.CERTIFICATE_TYPE )
                                                                                                  .equals()
                                                                                                  .value( "letsencrypt" ), //$NON-NLS-1$
                                                                                  g.createCondition()
                                                                                                  .property( WebConfigKeys.CERTIFICATE_TYPE )
                                                                                                  .equals()
                                                                                                  .value( "letsencrypt.dns" ) ); //$NON-NLS-1$
                    // the context is visible if Let's Encrypt is off, the context is not the root context or only plain HTTP is used
                    ConfigCondition isLetsEncryptOff = g.createCondition().not( letsEncryptCertType );
                    ConfigCondition isNotRootContext =
                                    g.createCondition().not( g.createCondition().property( WebConfigKeys.LISTENER_CONTEXT )
                                                                              .equals()
                                                                              .value( "/" ) ); //$NON-NLS-1$
                    ConfigCondition isListenerPlain = g.createCondition().property( ConfigKey.LISTENER_CONNECTION_TYPE )
                                                                       .equals()
                                                                       .value( "plain" ); //$NON-NLS-1$

                    // Example: type "letsencrypt", context "/" and connection "secure" make all
                    // three alternatives false and hide the field; a context of "/app" or a
                    // "plain" connection shows it again.
                    actions.add( g.visibleActionFor( g.createCondition().or( isLetsEncryptOff, isNotRootContext, isListenerPlain ), //
                                 WebConfigKeys.LISTENER_CONTEXT ) );
                }
                // Each Let's Encrypt group is shown only for its own type value, "letsencrypt" or
                // "letsencrypt.dns", combined with a secure listener.
                actions.add( g.visibleActionFor( certTypeLetsEncrypt,
                                                 "group.webserver.certificates.letsencrypt" ) ); //$NON-NLS-1$
                actions.add( g.visibleActionFor( certTypeLetsEncryptDns,
                                                 "group.webserver.certificates.letsencrypt.dns" ) ); //$NON-NLS-1$
                // The redirect switch is bound to isListenPlainAndSecure alone, so it is hidden
                // both for "plain" and for "secure".
                actions.add( g.visibleActionFor( isListenPlainAndSecure, ConfigKey.LISTENER_SSL_REDIRECT ) );
                actions.add( g.visibleActionFor( listenHTTP, ConfigKey.LISTENER_PORT ) );
                // Port fields follow the listener that uses them: the plain port with listenHTTP,
                // the SSL port and the certificate type select with listenSecure.
                actions.add( g.visibleActionFor( listenSecure, ConfigKey.LISTENER_SSL_PORT ) );
                actions.add( g.visibleActionFor( listenSecure, WebConfigKeys.CERTIFICATE_TYPE ) );
                // Note the crossing of names: type "fix" shows the group ".fix.file" with
                // certificate and key paths, while type "fix.upload" shows the group ".fix" with
                // the upload fields.
                actions.add( g.visibleActionFor( certTypeFix, "group.webserver.certificates.fix.file" ) ); //$NON-NLS-1$
                actions.add( g.visibleActionFor( certTypeFixUpload, "group.webserver.certificates.fix" ) ); //$NON-NLS-1$
                actions.add( g.visibleActionFor( listenSecure, "action.validate.certificate" ) ); //$NON-NLS-1$

                if( filter )
                {
                    // Header tables are filtered per listener: HTTP rows only with a plain
                    // listener, HTTPS rows only with a secure one, and both with
                    // "plain_and_secure". Each rule is added for the group key and for the table's
                    // property key.
                    actions.add( g.visibleActionFor( listenHTTP, "group.header.http" ) ); //$NON-NLS-1$
                    actions.add( g.visibleActionFor( listenHTTP, ConfigKey.HTTP_HEADER_FIELDS ) );
                    actions.add( g.visibleActionFor( listenSecure, "group.header.https" ) ); //$NON-NLS-1$
                    actions.add( g.visibleActionFor( listenSecure, ConfigKey.HTTPS_HEADER_FIELDS ) );
                }

                break;
            default :
                break;
        }
    }

    /**
     * Fills each group with its fields. Where a pending, not yet saved edit matters for display,
     * the value comes from settings.getChangedValue and falls back to the stored or effective
     * value; other fields read settings.getValue. The group keys must match those produced in
     * addPropertyGroupsTo, including the dialog keys starting with "action.".
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> propertyList, @Nonnull String group, boolean filter,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( group )
        {
            case "group.webserver.connections" : //$NON-NLS-1$
            {
                // The option keys must stay equal to the strings compared in addConditionsTo and
                // validate, because those methods compare the raw key, not the translated label.
                List<LocalizedKey> keys = new ArrayList<>();
                keys.add( new LocalizedKey( "plain", translate( settings, "plain" ) ) ); //$NON-NLS-1$//$NON-NLS-2$
                keys.add( new LocalizedKey( "plain_and_secure", translate( settings, "plain_and_secure" ) ) ); //$NON-NLS-1$//$NON-NLS-2$
                keys.add( new LocalizedKey( "secure", translate( settings, "secure" ) ) ); //$NON-NLS-1$//$NON-NLS-2$
                addSelectTo( propertyList, ConfigKey.LISTENER_CONNECTION_TYPE, settings, keys ); //$NON-NLS-1$
                if( filter )
                {
                    // Bind address and context appear only when filter is true; their placeholders
                    // are translated from the property key plus ".placeholder".
                    addTo( propertyList, ConfigKey.LISTENER_BIND_ADDRESS, "SimpleText", settings, //$NON-NLS-1$
                           translate( settings, ConfigKey.LISTENER_BIND_ADDRESS.getKey() + ".placeholder" ) ); //$NON-NLS-1$
                    addTo( propertyList, WebConfigKeys.LISTENER_CONTEXT, "SimpleText", settings, //$NON-NLS-1$
                           translate( settings, WebConfigKeys.LISTENER_CONTEXT.getKey() + ".placeholder" ) ); //$NON-NLS-1$
                }
                // The port shown is the pending edit if there is one, otherwise the effective port
                // ListenerSettings derives from the current configuration, so the field shows a
                // number even when no port is stored. The SSL port below uses the same two-step
                // lookup.
                String httpPortString = settings.getChangedValue( ConfigKey.LISTENER_PORT.getKey() );
                if( StringFunctions.isEmpty( httpPortString ) )
                {
                    httpPortString = String.valueOf( ListenerSettings.getPlainPort( settings.getConfiguration() ) );
                }
                addTo( propertyList, ConfigKey.LISTENER_PORT.getKey(), "FixNumber", httpPortString, settings ); //$NON-NLS-1$

                String httpsPortString = settings.getChangedValue( ConfigKey.LISTENER_SSL_PORT.getKey() );
                if( StringFunctions.isEmpty( httpsPortString ) )
                {
                    httpsPortString = String.valueOf( ListenerSettings.getSslPort( settings.getConfiguration() ) );
                }
                addTo( propertyList, ConfigKey.LISTENER_SSL_PORT.getKey(), "FixNumber", httpsPortString, settings ); //$NON-NLS-1$

                // The redirect flag is passed as a string to a "Boolean" field; saving it is
                // handled in save(), which returns RELOAD for this key.
                String redirectValue = settings.getValue( ConfigKey.LISTENER_SSL_REDIRECT );
                addTo( propertyList, ConfigKey.LISTENER_SSL_REDIRECT.getKey(), "Boolean", redirectValue, settings ); //$NON-NLS-1$
                if( filter )
                {
                    // The server URL is read straight from the stored configuration rather than
                    // through settings.getValue, and the key's default is handed to addTo as an
                    // extra argument.
                    String configSessionServerUrl = settings.getConfiguration().get( ConfigKey.SERVER_URL.getKey() );
                    addTo( propertyList, ConfigKey.SERVER_URL.getKey(), "SimpleText", configSessionServerUrl, //$NON-NLS-1$
                           settings, ConfigKey.SERVER_URL.getDefault() );
                }
                // select certificate type
                List<LocalizedKey> certTypeKeys = new ArrayList<>();
                // Options are "fix.upload" and "fix" in every case, plus the two ACME types only
                // when isLetsEncryptAvailable holds. These keys drive the visibility rules and the
                // switches in loadCertificate and loadPrivateKey, which return null for any other
                // value.
                certTypeKeys.add( new LocalizedKey( "fix.upload", //$NON-NLS-1$
                        translate( settings, "fix.upload" ) ) ); //$NON-NLS-1$
                certTypeKeys.add( new LocalizedKey( "fix", //$NON-NLS-1$
                        translate( settings, "fix" ) ) ); //$NON-NLS-1$
                if( isLetsEncryptAvailable( settings ) )
                {
                    certTypeKeys.add( new LocalizedKey( "letsencrypt", //$NON-NLS-1$
                            translate( settings, "letsencrypt" ) ) ); //$NON-NLS-1$
                    certTypeKeys.add( new LocalizedKey( "letsencrypt.dns", //$NON-NLS-1$
                            translate( settings, "letsencrypt.dns" ) ) ); //$NON-NLS-1$
                }
                addSelectTo( propertyList, WebConfigKeys.CERTIFICATE_TYPE, settings, certTypeKeys );
                break;
            }
            // Type "fix": the two path fields plus a status label listing the names found in the
            // certificate file at the configured path.
            case "group.webserver.certificates.fix.file" : //$NON-NLS-1$
                addTo( propertyList, ConfigKey.LISTENER_SSL_CERTIFICATE, "File", settings ); //$NON-NLS-1$
                addTo( propertyList, ConfigKey.LISTENER_SSL_PRIVATEKEY, "File", settings ); //$NON-NLS-1$
                addCertificateFileStatusTo( propertyList, settings );
                break;
            case "group.webserver.certificates.fix" : { //$NON-NLS-1$
                // The pending upload values are used only if both are present and both start with
                // the data URL prefix; otherwise both fields fall back together to the content
                // stored in CertificateStore, or "" when nothing is stored. Example: a newly
                // uploaded certificate without a new key shows the stored pair, not the new
                // certificate.
                String uploadValueCert = settings.getChangedValue( WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD.getKey() );
                String uploadValueKey = settings.getChangedValue( WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD.getKey() );
                if( uploadValueCert == null || uploadValueKey == null
                                || !uploadValueCert.startsWith( "data:application/ssl-certificate-reader" ) //$NON-NLS-1$
                                || !uploadValueKey.startsWith( "data:application/ssl-certificate-reader" ) ) //$NON-NLS-1$
                {
                    uploadValueCert = Objects.toString( CertificateStore.forCertificate().getContentUrl(), "" );
                    uploadValueKey = Objects.toString( CertificateStore.forPrivateKey().getContentUrl(), "" );
                }

                // add upload field for public certificate
                addFileUploadTo( propertyList, WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD.getKey(),
                                 settings, "*", uploadValueCert ); //$NON-NLS-1$
                // add upload field for private key
                addFileUploadTo( propertyList, WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD.getKey(),
                                 settings, "*", uploadValueKey ); //$NON-NLS-1$

                // compute the state of the stored certificate and private key
                int state = CertificateStore.forCertificate().hasContent() ? 1 : 0;
                // The state packs both stores into one number: 1 for a stored certificate plus 2
                // for a stored private key. Example: only a key stored gives 2, both give 3,
                // neither gives 0; the number is the argument of the "listener.ssl.status.upload"
                // message.
                state += CertificateStore.forPrivateKey().hasContent() ? 2 : 0;

                // Decodes the certificate field and lists its subject and alternative names under
                // the domains status key. When decoding throws, for instance on an empty value,
                // the names line is left out and only the status message below is added under the
                // same key.
                try
                {
                    byte[] certRaw = FileUploadConfigProperty.decodeUploadDataAsBytes( uploadValueCert );
                    Set<String> names = extractCertificateNames( certRaw );
                    addTo( propertyList,
                           WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".status", //$NON-NLS-1$
                           "KeyLabel", String.join( "; ", names ), //$NON-NLS-1$ //$NON-NLS-2$
                           settings );
                }
                catch( Exception e )
                {
                    // certificate is not a valid PEM file
                }
                // show status message
                addTo( propertyList,
                       WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".status", //$NON-NLS-1$
                       "KeyLabel", WebServerPlugin.MSG.getMsg( "listener.ssl.status.upload", state ), //$NON-NLS-1$ //$NON-NLS-2$
                       settings );
                break;
            }
            // The domain list is only displayed here; it is changed through the Let's Encrypt
            // dialog, whose ".ok" action in action() writes the dialog's entry back into
            // CERTIFICATE_DOMAINS.
            case "group.webserver.certificates.letsencrypt" : //$NON-NLS-1$
            case "group.webserver.certificates.letsencrypt.dns" : //$NON-NLS-1$

                // add domains for let's encrypt as KeyLabel instead of SimpleText
                String domains = settings.getValue( WebConfigKeys.CERTIFICATE_DOMAINS );
                // An empty domain list is shown as the translated placeholder text instead of an
                // empty label.
                if( StringFunctions.isEmpty( domains ) )
                {
                    domains = translate( settings, WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".placeholder" ); //$NON-NLS-1$
                }
                // Only the DNS variant adds the beta notice, placed before the domains label.
                if( "group.webserver.certificates.letsencrypt.dns" //$NON-NLS-1$
                                                                  .equals( group ) )
                {
                    addTo( propertyList, "acme.dns-persist.beta", "Label", settings ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // add status of domain names label
                addTo( propertyList, WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".status", "KeyLabel", //$NON-NLS-1$ //$NON-NLS-2$
                       domains, settings );

                // hide the CERTIFICATE_DOMAINS property because we only need the label
                addTo( propertyList, WebConfigKeys.CERTIFICATE_DOMAINS, "Hidden", settings ); //$NON-NLS-1$

                break;
            // Request limits and HTTP/2 are listed in every case; validate keeps the limits within
            // 5 to 10000 and 3 to 1000 and flags HTTP/2 changes as needing a restart.
            case "group.webserver.performance" : //$NON-NLS-1$
                addTo( propertyList, ConfigKey.MAX_CONCURRENT_REQUESTS, settings );
                addTo( propertyList, ConfigKey.MAX_HTTP_REQUESTS, settings );
                addTo( propertyList, WebConfigKeys.HTTP2_ENABLED, settings );
                // JVM settings (heap, language, country, VM arguments) are offered only with file
                // persistence and while in recovery mode or under the process starter. The heap
                // placeholder shows the current JVM limit in MB: a maxMemory of 4294967296 bytes
                // divided by 1024 twice gives 4096. The units use factor 1.0 for MB and 1/1024 for
                // GB, both relative to MB.
                if( Persistence.isFilePersistence()
                                && ( ConfigurationManager.isRecoveryMode() || ProcessStarter.isProcessStarterRunning() ) )
                {
                    addUnitTo( propertyList, WebConfigKeys.MAX_HEAP_MEMORY, settings,
                               Arrays.asList( new UnitConfigProperty.Unit( 1.0, "MB" ), //$NON-NLS-1$
                                              new UnitConfigProperty.Unit( 1.0 / 1024, "GB" ) ), //$NON-NLS-1$
                               translate( settings, WebConfigKeys.MAX_HEAP_MEMORY.getKey() + ".placeholder", //$NON-NLS-1$
                                          Runtime.getRuntime().maxMemory() / 1024 / 1024 ) );
                    // Language and country default to the JVM's default locale when nothing is
                    // stored; validate checks the country code and flags both for restart.
                    addTo( propertyList, WebConfigKeys.USER_LANGUAGE, settings, Locale.getDefault().getLanguage() );
                    addTo( propertyList, WebConfigKeys.USER_COUNTRY, settings, Locale.getDefault().getCountry() );
                    addTo( propertyList, WebConfigKeys.VM_ARGUMENTS, settings, "" ); //$NON-NLS-1$
                }
                break;
            case "group.webserver.restart": //$NON-NLS-1$
                // A single hint label; the restart itself is the group's button, handled in
                // action().
                addTo( propertyList, "webserver.restart.hint", "Label", settings ); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case "group.webserver.security" : //$NON-NLS-1$
                // SameSite offers None, Lax and Strict, frame embedding None, SameOrigin and Deny;
                // the option key is what gets stored, the label is translated separately.
                addTo( propertyList, "cookie.sameSite.hint", "Label", settings );//$NON-NLS-1$ //$NON-NLS-2$
                final List<LocalizedKey> cookieSameSite = new ArrayList<>();
                cookieSameSite.add( new LocalizedKey( "None", translate( settings, "cookie.sameSite.None" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
                cookieSameSite.add( new LocalizedKey( "Lax", translate( settings, "cookie.sameSite.Lax" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
                cookieSameSite.add( new LocalizedKey( "Strict", translate( settings, "cookie.sameSite.Strict" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
                addSelectTo( propertyList, ConfigKey.COOKIE_SAME_SITE, settings, cookieSameSite );

                final List<LocalizedKey> frameEmbedding = new ArrayList<>();
                frameEmbedding.add( new LocalizedKey( "None", translate( settings, "listener.frameembedding.None" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
                frameEmbedding.add( new LocalizedKey( "SameOrigin", translate( settings, "listener.frameembedding.SameOrigin" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$
                frameEmbedding.add( new LocalizedKey( "Deny", translate( settings, "listener.frameembedding.Deny" ) ) ); //$NON-NLS-1$ //$NON-NLS-2$

                addSelectTo( propertyList, ConfigKey.ALLOW_FRAME_EMBEDDING, settings, frameEmbedding );

                // Allowed origin is a single line, crossdomain.xml, robots.txt and security.txt
                // are multi-line text. validate does not check any of these; of this group it only
                // flags SameSite changes for restart.
                addTo( propertyList, WebConfigKeys.ALLOW_ORIGIN, "SimpleText", settings ); //$NON-NLS-1$
                addTo( propertyList, ConfigKey.CROSSDOMAIN_XML, "MultiLineText", settings ); //$NON-NLS-1$
                addTo( propertyList, ConfigKey.ROBOTS_TXT, "MultiLineText", settings ); //$NON-NLS-1$
                addTo( propertyList, ConfigKey.SECURITY_TXT, "MultiLineText", settings ); //$NON-NLS-1$
                break;
            case "action.webserver.certificate" : //$NON-NLS-1$
            case "action.webserver.uploaded.certificate" : //$NON-NLS-1$
                // Fields of both self-signed certificate dialogs, prefilled by the resolve
                // methods, with location starting empty. resolveHostname throws
                // IllegalStateException when neither a "hostname" value nor a current request
                // exists, so building this dialog needs one of them.
                addTo( propertyList, "hostname", "SimpleText", //$NON-NLS-1$ //$NON-NLS-2$
                       resolveHostname( settings ), settings );
                addTo( propertyList, "organization", "SimpleText", //$NON-NLS-1$ //$NON-NLS-2$
                       resolveOrganization( settings ), settings );
                addTo( propertyList, "location", "SimpleText", //$NON-NLS-1$ //$NON-NLS-2$
                       "", settings ); //$NON-NLS-1$
                addTo( propertyList, "countryCode", "SimpleText", //$NON-NLS-1$ //$NON-NLS-2$
                       resolveCountryCode( settings ), settings );
                // Only the file-writing variant asks for a target folder; the upload variant keeps
                // the generated pair in the upload fields.
                if( "action.webserver.certificate".equals( group ) )
                {
                    addTo( propertyList, "targetFolder", "Directory", //$NON-NLS-1$ //$NON-NLS-2$
                           resolveTargetFolder( settings ), settings );
                }
                break;
            case "action.webserver.letsencrypt" : //$NON-NLS-1$
            case "action.webserver.letsencrypt.dns" : //$NON-NLS-1$
                String domain = settings.getValue( "acme.domain" ); //$NON-NLS-1$

                // get value of WebConfigKeys.CERTIFICATE_DOMAINS if not already set
                if( StringFunctions.isEmpty( domain ) )
                {
                    domain = settings.getValue( WebConfigKeys.CERTIFICATE_DOMAINS );
                }
                if( "action.webserver.letsencrypt.dns" //$NON-NLS-1$
                                                      .equals( group ) )
                {
                    addTo( propertyList, "acme.dns-persist.beta", "Label", settings ); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // add input field domain
                ConfigProperty acmeDomain =
                                new ConfigProperty( 50, "acme.domain", //$NON-NLS-1$
                                                    "MultiLineText", //$NON-NLS-1$
                                                    translate( settings,
                                                               WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".status" ), //$NON-NLS-1$
                                                    domain, null,
                                                    translate( settings,
                                                               WebConfigKeys.CERTIFICATE_DOMAINS.getKey()
                                                                       + ".placeholder" ) );//$NON-NLS-1$
                // The domain field is multi-line; validate splits its text on any whitespace, so
                // names may be separated by spaces or line breaks. Its label reuses the
                // translation of the domains status key, its placeholder that of the domains
                // placeholder.
                propertyList.add( acmeDomain );

                // add help link
                ConfigProperty helplink =
                                new ConfigProperty( 100, "acme.agreement.link", "Link", //$NON-NLS-1$ //$NON-NLS-2$
                                                    translate( settings,
                                                               "acme.agreement" ), //$NON-NLS-1$
                                                    new AcmeClient().getTermsOfService2(), null, null );
                // The link target is fetched from a new AcmeClient each time the dialog is built.
                propertyList.add( helplink );

                // add checkbox
                BooleanConfigProperty acmeClientAgreement =
                                new BooleanConfigProperty( 200, "acme.agreement", //$NON-NLS-1$
                                                           translate( settings,
                                                                      "acme.agreement.accept" ), //$NON-NLS-1$
                                                           null, null, "false" );//$NON-NLS-1$
                // The agreement defaults to "false"; validate refuses both ACME dialogs until it
                // parses as true.
                propertyList.add( acmeClientAgreement );

                // add reset checkbox
                BooleanConfigProperty acmeReset =
                                new BooleanConfigProperty( 300, "acme.reset", translate( settings, "acme.reset" ), //$NON-NLS-1$ //$NON-NLS-2$
                                                           null, null, "false" );//$NON-NLS-1$
                // The reset flag is read in validate: for DNS it resets the ACME credentials
                // before validating the domains, for HTTP it is passed on to obtainCertificate.
                propertyList.add( acmeReset );
                break;
            // Lists the DNS TXT records AcmeClient expects for the domains, four properties per
            // record: a bold heading, the name, the type "TXT" and the value. Each property's
            // order is the set size times 100 at the moment it is added, so it sorts after those
            // already present.
            case "action.webserver.letsencrypt.dns.verify" : {//$NON-NLS-1$
                try
                {
                    String dnsDomain = settings.getValue( "acme.domain" ); //$NON-NLS-1$
                    // get value of WebConfigKeys.CERTIFICATE_DOMAINS if not already set
                    if( StringFunctions.isEmpty( dnsDomain ) )
                    {
                        dnsDomain = settings.getValue( WebConfigKeys.CERTIFICATE_DOMAINS );
                    }
                    addTo( propertyList, "acme.dns-persist.records", "Label", settings ); //$NON-NLS-1$ //$NON-NLS-2$
                    // The map keys are record names and the values the TXT contents; if this call
                    // throws, only the heading label added just before remains.
                    Map<String /*Name*/, String /*value*/> records = new AcmeClient().getValidationRecords( dnsDomain );

                    int recordNumber = 0;
                    for( Map.Entry<String, String> entry : records.entrySet() )
                    {
                        String numStr;
                        // A single record gets an unnumbered heading and the id suffix 0; with
                        // several, numbering starts at 1. Example: two records give headings
                        // ending in " 1" and " 2" and ids "acme.dns-persist.record.1" and
                        // "acme.dns-persist.record.2".
                        if( records.size() == 1 )
                        {
                            numStr = "";
                        }
                        else
                        {
                            recordNumber++;
                            numStr = " " + recordNumber; //$NON-NLS-1$
                        }
                        String recordId = "acme.dns-persist.record." + recordNumber;
                        propertyList.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.bold ),
                                                                         propertyList.size() * 100, recordId,
                                                                         translate( settings,
                                                                                    "acme.dns-persist.record",
                                                                                    numStr ) ) );

                        // add the record name
                        propertyList.add( new ConfigProperty( propertyList.size() * 100, recordId + ".name",
                                                              "KeyLabel",
                                                              translate( settings, "acme.dns-persist.record.name" ),
                                                              entry.getKey(), null, null ) );

                        // add the record type
                        propertyList.add( new ConfigProperty( propertyList.size() * 100, recordId + ".type",
                                                              "KeyLabel",
                                                              translate( settings, "acme.dns-persist.record.type" ), "TXT",
                                                              null, null ) );

                        // add the record value
                        propertyList.add( new ConfigProperty( propertyList.size() * 100, recordId + ".value",
                                                              "KeyLabel",
                                                              translate( settings, "acme.dns-persist.record.value" ),
                                                              entry.getValue(), null, null ) );
                    }
                }
                catch( Exception e )
                {
                    // Any failure is logged at debug level and answered with a "not prepared"
                    // notice; properties already added for earlier records stay in the set.
                    WebLog.LOG.debug( e );
                    addTo( propertyList, "acme.dns-persist.notprepared", "Label", settings ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                break;
            }
            case "group.header.http" : //$NON-NLS-1$
            case "group.header.https" : { //$NON-NLS-1$
                // sorts the header fields by key
                Comparator<String[]> comparator = ( String[] o1, String[] o2 ) -> {
                    String k1 = o1[0];
                    String k2 = o2[0];
                    // Rows with a null name sort after all named rows; two null names count as
                    // equal.
                    if( k1 == null )
                    {
                        return k2 == null ? 0 : 1;
                    }
                    if( k2 == null )
                    {
                        return -1;
                    }
                    return k1.compareTo( k2 );
                };

                // Column headings for the two table columns; their key is empty and they only
                // provide the translated titles.
                ConfigProperty keyHeader = new ConfigProperty( 0, "", "SimpleText", //$NON-NLS-1$ //$NON-NLS-2$
                                                               translate( settings, "group.http.header.key" ), null, null, //$NON-NLS-1$
                                                               null );
                ConfigProperty valueHeader = new ConfigProperty( 0, "", "SimpleText", //$NON-NLS-1$ //$NON-NLS-2$
                                                                 translate( settings, "group.http.header.value" ), null, //$NON-NLS-1$
                                                                 null, null );

                ConfigAction[] headerFieldActions =
                                new ConfigAction[] { new ConfigAction( translate( settings, "group.http.header.add" ) ) }; //$NON-NLS-1$
                // Relative column widths: the name column gets 33, the value column 67.
                int[] headerFieldWidths = new int[] { 33, 67 };

                // One case serves both tables; the group key picks which header key is shown and
                // edited.
                ConfigKey key = "group.header.http".equals( group ) ? ConfigKey.HTTP_HEADER_FIELDS //$NON-NLS-1$
                                : ConfigKey.HTTPS_HEADER_FIELDS;

                // Rows come from loadHeaderFields, which prefers a pending edit, and are sorted by
                // name because rows from the stored JSON map arrive in HashMap order.
                List<String[]> headerFields = loadHeaderFields( key, settings );
                Collections.sort( headerFields, comparator );
                addTableTo( propertyList, key.getKey(), "", settings, headerFields, headerFieldActions, //$NON-NLS-1$
                            headerFieldWidths, keyHeader, valueHeader );
                break;
            }
            default :
                break;
        }
    }

    /**
     * Shows the names in the configured certificate file. The file is read only when the path is
     * non-empty and names a regular file; a read failure leaves the set empty and the label falls
     * back to the translated placeholder. A file that is not a certificate shows the parser's
     * error text, because extractCertificateNames returns it as a name.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The path is provided by an adminstrative user.")
    private void addCertificateFileStatusTo( Set<ConfigProperty> propertyList, ConfigStructureSettings settings )
    {
        String fileName = settings.getValue( ConfigKey.LISTENER_SSL_CERTIFICATE );
        Set<String> domains = Set.of();
        if( !StringFunctions.isEmpty( fileName ) && new File( fileName ).isFile() )
        {
            try
            {
                byte[] bytes = IOFunctions.readBytes( new File( fileName ) );
                domains = extractCertificateNames( bytes );
            }
            catch( Throwable e )
            {
                // ignore
            }
        }

        String domainTxt = String.join( "; ", domains );
        if( domains.isEmpty() )
        {
            domainTxt = translate( settings, WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".placeholder" ); //$NON-NLS-1$
        }

        addTo( propertyList,
               WebConfigKeys.CERTIFICATE_DOMAINS.getKey() + ".status", //$NON-NLS-1$
               "KeyLabel", domainTxt, settings ); //$NON-NLS-1$
    }

    /**
     * Collects the names a certificate covers, parsing one X.509 certificate from the bytes. The
     * CN is cut out of the RFC 2253 subject: "CN=host.example.org,O=Example,C=DE" gives
     * "host.example.org"; without a CN the text before the first comma is kept, so
     * "O=Example,C=DE" gives "O=Example". Each subject alternative name adds the value at index 1
     * of its entry, and the HashSet drops a SAN equal to the CN.
     */
    private Set<String> extractCertificateNames( byte @Nullable [] bytes )
    {
        Set<String> domains = new HashSet<>();
        if( bytes == null )
        {
            return domains;
        }

        try
        {
            X509Certificate cert = (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( //$NON-NLS-1$
                                                                                                                   new ByteArrayInputStream(
                                                                                                                                             bytes ) );
            String name = cert.getSubjectX500Principal().getName();
            String cn = "CN="; //$NON-NLS-1$
            int pos = name.indexOf( cn );
            if( pos >= 0 )
            {
                name = name.substring( pos + cn.length() );
            }
            pos = name.indexOf( ',' );
            if( pos >= 0 )
            {
                name = name.substring( 0, pos );
            }
            domains.add( name );

            Collection<List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
            if( subjectAlternativeNames != null )
            {
                for( List<?> entry : subjectAlternativeNames )
                {
                    // each entry has the form { Integer type, value }
                    domains.add( entry.get( 1 ).toString() );
                }
            }
        }
        catch( Throwable e )
        {
            // Parse errors are not thrown: the exception's localized message is added as an entry,
            // so callers show it in place of the names. A null input returns an empty set.
            domains.add( e.getLocalizedMessage() );
        }
        return domains;
    }

    /**
     * Determine the hostname to used by the SSL certificate.
     * 
     * @param settings the source
     * @return the hostname which should be used by the certificate
     * @throws IllegalStateException if hostname cannot be determined from the servlet context.
     */
    @SuppressFBWarnings(value = "SERVLET_SERVER_NAME", justification = "server name only used for user data")
    private static @Nonnull String resolveHostname( @Nonnull ConfigStructureSettings settings ) throws IllegalStateException
    {
        // An explicit "hostname" value wins, even an empty one, since only null triggers the
        // lookup. Otherwise the host name of the current request is used; with no current request
        // an IllegalStateException is thrown.
        String hostname = settings.getValue( "hostname" ); //$NON-NLS-1$
        if( hostname == null )
        {
            HttpServletRequest req = SessionStore.getHttpServletRequest();
            if( req != null )
            {
                hostname = req.getServerName();
                if( hostname.equalsIgnoreCase( "localhost" ) || hostname.equals( "127.0.0.1" ) || hostname.equals( "::1" ) ) //$NON-NLS-1$//$NON-NLS-2$
                {
                    InetAddress[] addresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
                    for( InetAddress addr : addresses )
                    {
                        String host = addr.getHostName();
                        if( host.length() > 0 )
                        {
                            // do not accept IP addresses as host name
                            if( Character.isLetter( host.charAt( 0 ) ) )
                            {
                                return host;
                            }
                        }
                    }
                    // no host name found, use the server name of the request
                    return hostname;
                }
            }
            else
            {
                throw new IllegalStateException();
            }
        }
        return hostname;
    }

    /**
     * Determine the organization to used by the SSL certificate.
     * 
     * @param settings the source
     * @return the organisation name (can be the empty string)
     */
    private static @Nonnull String resolveOrganization( @Nonnull ConfigStructureSettings settings )
    {
        // An explicit "organization" value wins. Otherwise the first line of the licensee is used,
        // trimmed: "Example Org \nMain Street 1" gives "Example Org". The cut needs the newline
        // after position 0, so "\nExample Org" is not cut and trims to "Example Org". No licensee
        // gives "".
        String organization = settings.getValue( "organization" );
        if( organization == null )
        {
            String licensee = settings.getLicense().getLicensee();
            if( licensee == null )
            {
                organization = "";
            }
            else
            {
                int pos = licensee.indexOf( '\n' );
                if( pos > 0 )
                {
                    licensee = licensee.substring( 0, pos );
                }
                organization = licensee.trim();
            }
        }
        return organization;
    }

    /**
     * Determine the country code to used by the SSL certificate.
     * 
     * @param settings the source
     * @return the country code
     */
    private static @Nonnull String resolveCountryCode( @Nonnull ConfigStructureSettings settings )
    {
        // An explicit "countryCode" value wins; otherwise the JVM default locale's country, which
        // is "" when the locale has none.
        String countryCode = settings.getValue( "countryCode" ); //$NON-NLS-1$
        if( countryCode == null )
        {
            countryCode = Locale.getDefault().getCountry();
        }
        return countryCode;
    }

    /**
     * Determine the target folder to used by the SSL certificate.
     * 
     * @param settings the source
     * @return the folder to store the files
     */
    public static @Nonnull String resolveTargetFolder( @Nonnull ConfigStructureSettings settings )
    {
        // An explicit "targetFolder" value wins. With file persistence the default is the ".ssh"
        // folder inside the persistence folder, otherwise the base directory. The folder is not
        // created here; validate calls mkdirs for the file-writing dialog.
        String targetFolder = settings.getValue( "targetFolder" ); //$NON-NLS-1$
        if( targetFolder == null )
        {
            if( Persistence.isFilePersistence() )
            {
                targetFolder = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder().resolve( ".ssh" ).toString();
            }
            else
            {
                targetFolder = BaseLocator.getBaseDirectory().getPath();
            }
        }
        return targetFolder;
    }

    /**
     * Runs the web server checks when category is null or the web server category, then the checks
     * of whichever certificate dialog category is given. Messages are appended to the caller's
     * list; several checks compare its size before and after, so messages already in the list also
     * count.
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only admin set the directory") //$NON-NLS-1$
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
    {
        if( category == null || category.equals( "category.webserver" ) ) //$NON-NLS-1$
        {
            URL serverURL = null;
            boolean knownHostname = false;
            // The server URL is parsed only outside recovery mode. Any failure, such as a missing
            // or malformed URL, resets both values, which skips the host name check at the end.
            try
            {
                if( !ConfigurationManager.isRecoveryMode() )
                {
                    serverURL = new URL( settings.getValue( ConfigKey.SERVER_URL ) );

                    knownHostname = PrivateCloudLicenseTimerTask.isKnown( serverURL );
                    PrivateCloudLicenseTimerTask.externalUrlAssignable( serverURL );
                }
            }
            catch( Throwable t )
            {
                // ignore any problems
                serverURL = null;
                knownHostname = false;
            }

            ConfigValidator validator = new ConfigValidator( messages, settings );
            ConfigKey changedPort = null;
            // Works out which configured port the current admin request arrived on by comparing
            // the request's local port with the current plain and SSL ports. Example: a request on
            // 8443 with SSL port 8443 sets LISTENER_SSL_PORT, and validateListenerPort then asks
            // for confirmation if that port is changed. Without a request changedPort stays null.
            HttpServletRequest req = SessionStore.getHttpServletRequest();
            if( req != null )
            {
                int localPort = req.getLocalPort();
                if( localPort == ListenerSettings.getPlainPort( settings.getConfiguration() ) )
                {
                    changedPort = ConfigKey.LISTENER_PORT;
                }
                else if( localPort == ListenerSettings.getSslPort( settings.getConfiguration() ) )
                {
                    changedPort = ConfigKey.LISTENER_SSL_PORT;
                }
            }

            // Changes to connection type, bind address and context are flagged as needing a
            // restart.
            validator.checkNeedRestart( ConfigKey.LISTENER_CONNECTION_TYPE );
            validator.checkNeedRestart( ConfigKey.LISTENER_BIND_ADDRESS );
            validator.checkNeedRestart( WebConfigKeys.LISTENER_CONTEXT );
            // check context name
            String context = settings.getValue( WebConfigKeys.LISTENER_CONTEXT );
            // The context must be non-empty, start with "/" and, unless it is exactly "/", not end
            // with "/"; && binds tighter than ||. Examples: "/" and "/app" pass, "app" and "/app/"
            // are invalid.
            if( StringFunctions.isEmpty( context ) || !context.startsWith( "/" ) //$NON-NLS-1$
                            || context.length() > 1 && context.endsWith( "/" ) ) //$NON-NLS-1$
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( settings, "error.validator.context" ), //$NON-NLS-1$
                                                       WebConfigKeys.LISTENER_CONTEXT ) );
            }

            //check change of context name
            if( settings.getChangedValue( WebConfigKeys.LISTENER_CONTEXT.getKey() ) != null )
            {
                // Any pending context change, valid or not, also asks the user for confirmation.
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                       translate( settings, "listener.context.change" ), //$NON-NLS-1$
                                                       WebConfigKeys.LISTENER_CONTEXT.getKey() ) );
            }
            // Two separate switches let "plain_and_secure" run both port checks. Only the secure
            // types check the certificate pair, here with doTest false, whereas the validate
            // button passes true.
            String connType = settings.getValue( ConfigKey.LISTENER_CONNECTION_TYPE );
            switch( connType )
            {
                case "plain" : //$NON-NLS-1$
                case "plain_and_secure" ://$NON-NLS-1$
                    validateListenerPort( false, changedPort, messages, settings, validator );
                    break;
            }
            switch( connType )
            {
                case "plain_and_secure" ://$NON-NLS-1$
                case "secure" :
                    validateListenerPort( true, changedPort, messages, settings, validator );
                    validateCertificatePair( messages, settings, false );
                    break;
            }
            // The server URL must be an HTTP URL; request limits stay within 5 to 10000 concurrent
            // and 3 to 1000 HTTP requests.
            validator.validateHttpURL( ConfigKey.SERVER_URL );
            validator.validateNumberRange( ConfigKey.MAX_CONCURRENT_REQUESTS, 5, 10000 );
            validator.validateNumberRange( ConfigKey.MAX_HTTP_REQUESTS, 3, 1000 );
            validator.checkNeedRestart( WebConfigKeys.HTTP2_ENABLED );
            // Heap memory is range-checked only when set: a whole number in MB units of at least
            // 128 and at most Long.MAX_VALUE.
            String heapMemory = settings.getValue( WebConfigKeys.MAX_HEAP_MEMORY );
            if( heapMemory != null && !heapMemory.isEmpty() )
            {
                validator.validateUnitNumberRangeWholeNumbers( WebConfigKeys.MAX_HEAP_MEMORY, 128, Long.MAX_VALUE, "MB" ); //$NON-NLS-1$
            }
            validator.checkNeedRestart( WebConfigKeys.MAX_HEAP_MEMORY );

            // The country code is checked by asking for the currency of a locale with that
            // country: Currency.getInstance throws for a code that is not a supported ISO 3166
            // country, and that exception becomes an Invalid message naming the code. An empty
            // value is allowed.
            String country = settings.getValue( WebConfigKeys.USER_COUNTRY );
            if( !StringFunctions.isEmpty( country ) )
            {
                try
                {
                    Currency.getInstance( new Locale( "", country ) ); //$NON-NLS-1$
                }
                catch( Exception e )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "error.validator.country", country ), //$NON-NLS-1$
                                                           WebConfigKeys.USER_COUNTRY ) );
                }
            }
            validator.checkNeedRestart( WebConfigKeys.USER_LANGUAGE );
            validator.checkNeedRestart( WebConfigKeys.USER_COUNTRY );
            // Header tables for both listeners are checked whatever the connection type;
            // validateHeaderFields reports at most one problem per table.
            validateHeaderFields( ConfigKey.HTTP_HEADER_FIELDS, messages, settings, validator );
            validateHeaderFields( ConfigKey.HTTPS_HEADER_FIELDS, messages, settings, validator );
            validator.checkNeedRestart( ConfigKey.COOKIE_SAME_SITE );

            // check new hostname
            if( serverURL != null )
            {
                // The external URL check runs only when no message has been collected so far and
                // outside recovery mode. For a host not yet known, externalUrlAssignable is polled
                // up to 20 times with 1 ms pauses while it still returns a reason; the final
                // reason, if any, becomes a warning on the server URL. An interrupt ends validate
                // at once.
                if( messages.size() == 0 && !ConfigurationManager.isRecoveryMode() )
                {
                    if( !knownHostname )
                    {
                        for( int i = 0; i < 20 && PrivateCloudLicenseTimerTask.externalUrlAssignable( serverURL ) != null; i++ )
                        {
                            try
                            {
                                Thread.sleep( 1 );
                            }
                            catch( InterruptedException e )
                            {
                                return;
                            }
                        }
                    }
                    String reason = PrivateCloudLicenseTimerTask.externalUrlAssignable( serverURL );
                    if( reason != null )
                    {
                        String message = reason;
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Warning, message, ConfigKey.SERVER_URL ) );
                    }
                }
            }
        }

        // For the file-writing self-signed dialog the target folder is created first and then
        // checked, so a folder that cannot be created shows up as a failed directory check.
        if( "action.webserver.certificate".equals( category ) ) //$NON-NLS-1$
        {
            ConfigValidator validator = new ConfigValidator( messages, settings );
            String target = resolveTargetFolder( settings );
            new File( target ).mkdirs(); // ensure folder exists
            validator.checkDirectoryExists( "targetFolder", target ); //$NON-NLS-1$
        }

        // Both ACME dialogs need the agreement accepted and a non-blank domain; each failure adds
        // one message and ends validate. The domain text is split on runs of whitespace:
        // "a.example.org  b.example.org\nc.example.org" gives three names.
        if( "action.webserver.letsencrypt".equals( category ) //$NON-NLS-1$
                        || "action.webserver.letsencrypt.dns".equals( category ) ) //$NON-NLS-1$
        {
            String agreement = settings.getValue( "acme.agreement" ); //$NON-NLS-1$

            // check acceptance of Let's Encrypt agreement
            if( !Boolean.parseBoolean( agreement ) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( settings,
                                                                  "action.webserver.letsencrypt.aggreement.accept" ), //$NON-NLS-1$
                                                       "acme.agreement" ) ); //$NON-NLS-1$
                return;
            }

            String domain = settings.getValue( "acme.domain" ); //$NON-NLS-1$
            if( domain == null || domain.trim().isEmpty() )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( settings, "action.webserver.letsencrypt.nodomain" ), //$NON-NLS-1$
                                                       "acme.domain" ) ); //$NON-NLS-1$
                return;
            }
            String[] domains = domain.trim().split( "\\s+" ); //$NON-NLS-1$

            String reset = settings.getValue( "acme.reset" ); //$NON-NLS-1$
            boolean acceptedReset = Boolean.parseBoolean( reset );

            try
            {
                // The DNS dialog only validates the domains here and resets the credentials if
                // asked; the certificate is requested later from the verify dialog. The HTTP
                // dialog first proves reachability via checkAcmeChallenge, then obtains the
                // certificate, makes sure a daily renewal task exists and schedules a reload.
                if( !"action.webserver.letsencrypt".equals( category ) ) //$NON-NLS-1$

                {
                    DnsPersistValidator.validateDomains( domains );
                    if( acceptedReset )
                    {
                        AcmeClient.resetCredentials();
                    }
                }
                else
                {
                    // validate Let's Encrypt Challenge: check availability of "/.well-known/acme-challenge" under given domain
                    if( !checkAcmeChallenge( domains, messages, settings ) )
                    {
                        return;
                    }
                    new AcmeClient().obtainCertificate( domains, acceptedReset );
                    ensureRenewalTask( settings );
                    CertificateReloadTask.scheduleReload();
                }
            }
            catch( Exception e )
            {
                // Any failure is logged at debug level and reported on the domain field with the
                // message key category plus ".error", so each dialog has its own error text.
                WebLog.LOG.debug( e );
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( settings, category + ".error", //$NON-NLS-1$
                                                                  StringFunctions.getUserFriendlyErrorMessage( e ) ),
                                                       "acme.domain" ) ); //$NON-NLS-1$
            }

        }

        // The verify dialog requests the DNS-validated certificate for the CERTIFICATE_DOMAINS
        // value, which the dns.ok action wrote from the dialog's domain field, then ensures the
        // renewal task and schedules a reload. Failures are logged at info level and reported
        // without a target field.
        if( "action.webserver.letsencrypt.dns.verify".equals( category ) ) //$NON-NLS-1$
        {
            try
            {
                String domains = settings.getValue( WebConfigKeys.CERTIFICATE_DOMAINS );
                AcmeClient client = new AcmeClient();
                client.requestDnsCertificate( domains );
                ensureRenewalTask( settings );
                CertificateReloadTask.scheduleReload();

            }
            catch( Exception e )
            {
                WebLog.LOG.info( e );
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings,
                                                                                                    "action.webserver.letsencrypt.dns.verify.error", //$NON-NLS-1$
                                                                                                    StringFunctions.getUserFriendlyErrorMessage( e ) ),
                                                       (String)null ) );
            }
        }
    }

    /**
     * Checks each header row and stops at the first problem, so a table yields at most one
     * message. Rules in order: non-empty name, no ':' or line feed in the name, no leading or
     * trailing whitespace in the name, no CR or LF in the value, and every character of name and
     * value between 32 and 127 inclusive.
     */
    private void validateHeaderFields( ConfigKey key, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings,
                                       ConfigValidator validator )
    {
        List<String[]> headers = loadHeaderFields( key, settings );
        for( String[] header : headers )
        {
            String headerKey = header[0];
            String headerValue = header[1];

            if( headerKey.length() <= 0 )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, //
                                                       translate( settings, "group.http.header.key.empty" ), key ) ); //$NON-NLS-1$
                break;
            }
            if( headerKey.contains( ":" ) || headerKey.contains( "\n" ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, //
                                                       translate( settings, "group.http.header.key.colonNewLine" ), //$NON-NLS-1$
                                                       key ) );
                break;
            }

            if( !headerKey.trim().equals( headerKey ) )
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, //
                                                       translate( settings, "group.http.header.key.whitespace" ), //$NON-NLS-1$
                                                       key ) );
                break;
            }

            if( headerValue.contains( "\r" ) || headerValue.contains( "\n" ) ) //$NON-NLS-1$ //$NON-NLS-2$
            {
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, //
                                                       translate( settings, "group.http.header.value.newLine" ), //$NON-NLS-1$
                                                       key ) );
                break;
            }

            // header name and header value may only contain characters in the range from 0x20 up to 0x7f
            char[] chars = ( headerKey + headerValue ).toCharArray();

            StringBuilder illegal = new StringBuilder();
            // Every offending character is collected and shown in the message. Example: the value
            // "café" collects 'é' (233); a tab (9) anywhere is collected too.
            for( int i = 0; i < chars.length; i++ )
            {
                char c = chars[i];
                if( c < 32 || c > 127 )
                {
                    illegal.append( c );
                }
            }

            if( illegal.length() > 0 )
            {
                messages.add( new ConfigValidationMsg( //
                                                       ConfigValidationMsg.Type.Invalid, //
                                                       translate( settings, "group.http.header.allowedCharsRange", //$NON-NLS-1$
                                                                  illegal.toString() ),
                                                       key ) );
                break;
            }
        }
    }

    /**
     * Returns the header rows as name/value pairs. A pending edit, a JSON list of two-entry lists,
     * is preferred; if it is absent or not valid JSON, the stored value is read as a JSON object
     * of name to value. A stored value that is not valid JSON gives an empty list. Rows from the
     * stored map come in HashMap order, so callers sort when order matters.
     */
    protected static List<String[]> loadHeaderFields( ConfigKey key, ConfigStructureSettings settings )
    {
        List<String[]> result = new ArrayList<>();

        @SuppressWarnings("unchecked")
        ArrayList<ArrayList<String>> changedList = null;
        try
        {
            changedList = settings.getChangedValue( key, ArrayList.class );
        }
        catch( JsonException e )
        {
            // in case of wrong config
            result.clear();
        }
        if( changedList == null )
        {
            try
            {
                @SuppressWarnings("unchecked")
                Map<String, String> headerMap = new Json().fromJson( settings.getValue( key ), HashMap.class );

                if( headerMap != null )
                {
                    headerMap.forEach( ( k, v ) -> {
                        result.add( new String[] { k, v } );
                    } );
                }
            }
            catch( JsonException e )
            {
                // in case of wrong config
                result.clear();
            }
        }
        else
        {
            // iterate all keys
            for( ArrayList<String> pair : changedList )
            {
                // Each pending row must have at least two entries; entries beyond the second are
                // ignored.
                result.add( new String[] { pair.get( 0 ), pair.get( 1 ) } );
            }
        }
        return result;
    }

    /**
     * Checks one listener port. An empty value is replaced by the default port before the restart
     * check, so clearing the field compares the default with the current effective port. A
     * non-empty value must lie between 1 and WebConfig.MAX_PORT.
     */
    private void validateListenerPort( boolean isHttps, ConfigKey changedPort, ArrayList<ConfigValidationMsg> messages,
                                       ConfigStructureSettings settings, ConfigValidator validator )
    {
        ConfigKey portKey = isHttps ? ConfigKey.LISTENER_SSL_PORT : ConfigKey.LISTENER_PORT;
        String portStr = settings.getValue( portKey );
        // The old value is the currently effective port rather than the stored text, so an unset
        // port compares as its default.
        String oldPortStr = String.valueOf( ListenerSettings.getPort( isHttps, settings.getConfiguration() ) );
        if( portStr.isEmpty() )
        {
            // The default is computed from an empty temporary configuration; for HTTPS the stored
            // plain port is copied in so that ListenerSettings.getPort works with it available.
            TempConfiguration config = new TempConfiguration( "" ); //$NON-NLS-1$
            if( isHttps )
            {
                config.put( ConfigKey.LISTENER_PORT, settings.getConfiguration().get( ConfigKey.LISTENER_PORT ) );
            }
            // fill the port with its default value
            portStr = String.valueOf( ListenerSettings.getPort( isHttps, config ) );
        }
        else
        {
            validator.validateNumberRange( portKey.getKey(), portStr, 1, WebConfig.MAX_PORT );
        }
        // Only messages added by checkNeedRestart are counted. If the port being changed is the
        // one this request arrived on and a restart message was added, a confirmation is inserted
        // in front of it at the recorded index. Example: browsing on plain port 8080 and changing
        // it to 9090 yields the confirmation followed by the restart message.
        int validationSize = messages.size();
        validator.checkNeedRestart( portKey, portStr, oldPortStr );
        if( changedPort == portKey )
        {
            // the port of the current connection changes, then add a confirmation dialog
            if( validationSize != messages.size() )
            {
                messages.add( validationSize, new ConfigValidationMsg( ConfigValidationMsg.Type.Confirmation,
                                                                       translate( settings, "listener.portchange" ), portKey ) ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Loads both parts and checks they belong together. If either load fails it has already added
     * its message and nothing more is checked. A mismatch is Invalid, or only a Warning when the
     * checker throws ClientMessageException; either way it is attached to the private key path
     * field.
     */
    private void validateCertificatePair( @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ConfigStructureSettings settings,
                                          boolean doTest )
    {
        Certificate certificate = loadCertificate( messages, settings, doTest );
        PrivateKey privateKey = loadPrivateKey( messages, settings );
        if( certificate == null || privateKey == null )
        {
            return;
        }

        try
        {
            SslCertificateReader.checkKeyMatch( certificate, privateKey );
        }
        catch( Exception e )
        {
            ConfigValidationMsg.Type type = ConfigValidationMsg.Type.Invalid;
            if( e instanceof ClientMessageException )
            {
                // a ClientMessageException is only reported as a warning
                type = ConfigValidationMsg.Type.Warning;
            }
            messages.add( new ConfigValidationMsg( type, StringFunctions.getUserFriendlyErrorMessage( e ), //
                                                   ConfigKey.LISTENER_SSL_PRIVATEKEY ) );
        }
    }

    /**
     * Resolves the certificate source for the current certificate type and parses it. "fix.upload"
     * uses the pending upload or else the stored content, rewrapped as a data URL; "fix" requires
     * an existing file path; both ACME types use the URL from AcmeClient and report its absence.
     * Any other type returns null without a message. certKey names the field messages attach to; a
     * failure before it is assigned, such as decoding an upload, carries no target field.
     */
    private @Nullable Certificate loadCertificate( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                                   @Nonnull ConfigStructureSettings settings, boolean doTest )
    {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        String type = settings.getValue( WebConfigKeys.CERTIFICATE_TYPE );
        ConfigKey certKey = null;
        URL url;
        try
        {
            switch( type )
            {
                case "fix.upload" : //$NON-NLS-1$
                    String value = settings.getChangedValue( WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD.getKey() );
                    if( StringFunctions.isEmpty( value ) )
                    {
                        value = Objects.toString( CertificateStore.forCertificate().getContentUrl(), "" );
                    }
                    // The upload's decoded bytes are wrapped again with the
                    // "application/ssl-certificate-reader" media type so SslCertificateReader can
                    // open them like any other URL.
                    url = IOFunctions.getDataUrl( "application/ssl-certificate-reader", FileUploadConfigProperty.decodeUploadDataAsBytes( value ) ); //$NON-NLS-1$
                    certKey = WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD;
                    break;
                case "fix" : { //$NON-NLS-1$
                    if( !validator.checkNotEmpty( ConfigKey.LISTENER_SSL_CERTIFICATE ) )
                    {
                        return null;
                    }
                    if( !validator.checkFileExists( ConfigKey.LISTENER_SSL_CERTIFICATE ) )
                    {
                        return null;
                    }
                    url = IOFunctions.getFileURL( settings.getValue( ConfigKey.LISTENER_SSL_CERTIFICATE ) );
                    certKey = ConfigKey.LISTENER_SSL_CERTIFICATE;
                    break;
                }
                case "letsencrypt" : //$NON-NLS-1$
                    url = AcmeClient.getCertificateUrl();
                    certKey = WebConfigKeys.CERTIFICATE_DOMAINS;
                    if( url == null )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "error.validator.certificate.noLetsencrypt", //$NON-NLS-1$
                                                                          "" ), //$NON-NLS-1$
                                                               certKey ) );
                        return null;
                    }
                    break;
                case "letsencrypt.dns" :
                    url = AcmeClient.getCertificateUrl();
                    certKey = WebConfigKeys.CERTIFICATE_DOMAINS;
                    if( url == null )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "error.validator.certificate.noLetsencrypt", //$NON-NLS-1$
                                                                          "" ), //$NON-NLS-1$
                                                               certKey ) );
                        return null;
                    }
                    break;
                default :
                    return null;
            }

            try
            {
                // A null result adds a not-a-valid-certificate message while still returning null;
                // a CertificateException goes through createCertificateErrorMessage, which can
                // turn trust problems into a warning.
                Certificate cert = SslCertificateReader.loadCertificate( url, doTest, messages );
                if( cert == null )
                {
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                           translate( settings, "error.validator.certificate.notAValidCertificate", //$NON-NLS-1$
                                                                      "" ), //$NON-NLS-1$
                                                           certKey ) );
                }
                return cert;
            }
            catch( CertificateException e )
            {
                messages.add( createCertificateErrorMessage( e, settings.getLocale(), certKey ) );
                return null;
            }
        }
        catch( Throwable th )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                   translate( settings, "error.validator.certificate.notAValidCertificate", //$NON-NLS-1$
                                                              StringFunctions.getUserFriendlyErrorMessage( th ) ),
                                                   certKey ) );
            return null;
        }
    }

    /**
     * Create a ConfigValidationMsg to describe the exception.
     * 
     * @param e The exception to describe
     * @param locale the locale to use
     * @param targetKey the key of the target property
     * @return a ConfigValidationMsg. Type can be invalid or warning
     */
    public static @Nonnull ConfigValidationMsg createCertificateErrorMessage( @Nonnull Exception e, //
                                                                              @Nonnull Locale locale, //
                                                                              @Nonnull ConfigKey targetKey )
    {
        // Walks the cause chain from e and stops at the first throwable without a message. If any
        // message on the way equals exactly the Java PKIX text for a missing certification path,
        // the result is the translated noTrust text as a Warning; otherwise the user-friendly
        // message of e as Invalid. A matching cause below a throwable with a null message is not
        // reached.
        String message = StringFunctions.getUserFriendlyErrorMessage( e );
        ConfigValidationMsg.Type type = ConfigValidationMsg.Type.Invalid;

        check: for( Throwable t = e; t != null && t.getMessage() != null; t = t.getCause() )
        {
            String m = t.getMessage();
            if( m != null )
            {
                switch( m )
                {
                    case "unable to find valid certification path to requested target" :
                        message = WebServerPlugin.MSG.getMsg( "error.validator.certificate.noTrust" );
                        type = ConfigValidationMsg.Type.Warning;
                        break check;
                }
            }
        }
        return new ConfigValidationMsg( type, message, targetKey );
    }

    /**
     * Mirrors loadCertificate for the private key: the same type switch, the same sources and
     * target fields, and null for an unknown type.
     */
    private @Nullable PrivateKey loadPrivateKey( @Nonnull ArrayList<ConfigValidationMsg> messages,
                                                 @Nonnull ConfigStructureSettings settings )
    {
        ConfigValidator validator = new ConfigValidator( messages, settings );
        String type = settings.getValue( WebConfigKeys.CERTIFICATE_TYPE );
        ConfigKey certKey = null;
        URL url;
        try
        {
            switch( type )
            {
                case "fix.upload" : //$NON-NLS-1$
                    String value = settings.getChangedValue( WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD.getKey() );
                    if( StringFunctions.isEmpty( value ) )
                    {
                        value = Objects.toString( CertificateStore.forPrivateKey().getContentUrl(), "" );
                    }
                    url = IOFunctions.getDataUrl( "application/ssl-certificate-reader", FileUploadConfigProperty.decodeUploadDataAsBytes( value ) ); //$NON-NLS-1$
                    certKey = WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD;
                    break;
                case "fix" : { //$NON-NLS-1$
                    if( !validator.checkNotEmpty( ConfigKey.LISTENER_SSL_PRIVATEKEY ) )
                    {
                        return null;
                    }
                    if( !validator.checkFileExists( ConfigKey.LISTENER_SSL_PRIVATEKEY ) )
                    {
                        return null;
                    }
                    url = IOFunctions.getFileURL( settings.getValue( ConfigKey.LISTENER_SSL_PRIVATEKEY ) );
                    certKey = ConfigKey.LISTENER_SSL_PRIVATEKEY;
                    break;
                }
                case "letsencrypt" : //$NON-NLS-1$
                    url = AcmeClient.getDomainKeyUrl();
                    certKey = WebConfigKeys.CERTIFICATE_DOMAINS;
                    if( url == null )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "error.validator.privatekey.noLetsencrypt", //$NON-NLS-1$
                                                                          "" ), //$NON-NLS-1$
                                                               certKey ) );
                        return null;
                    }
                    break;
                case "letsencrypt.dns" :
                    url = AcmeClient.getDomainKeyUrl();
                    certKey = WebConfigKeys.CERTIFICATE_DOMAINS;
                    if( url == null )
                    {
                        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                               translate( settings, "error.validator.privatekey.noLetsencrypt", //$NON-NLS-1$
                                                                          "" ), //$NON-NLS-1$
                                                               certKey ) );
                        return null;
                    }
                    break;
                default :
                    return null;
            }

            PrivateKey key = SslCertificateReader.loadPrivateKey( url );
            if( key == null )
            {
                // When the key cannot be read from a data URL, the URL in the message is replaced
                // by one built from a fixed placeholder text, so the uploaded key bytes are not
                // echoed into the message. File URLs are shown as they are.
                if( "data".equals( url.getProtocol() ) )
                {
                    url = IOFunctions.getDataUrl( "application/ssl-certificate-reader", "<redacted>".getBytes() ); //$NON-NLS-1$
                }
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       translate( settings, "error.validator.privatekey.notAValidPrivateKey", //
                                                                  url ),
                                                       certKey ) );
            }
            return key;
        }
        catch( Throwable th )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                   translate( settings, "error.validator.privatekey.notAValidPrivateKey", //$NON-NLS-1$
                                                              StringFunctions.getUserFriendlyErrorMessage( th ) ),
                                                   certKey ) );
            return null;
        }
    }

    /**
     * Handles buttons and dialog confirmations. Buttons that open a dialog answer with a Popup
     * message whose key names the dialog category; the matching ".ok" key does the work and writes
     * results into the Properties from settings.getValues(). Generation failures are logged and
     * rethrown as ClientMessageException with a readable message.
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "administrator user input is used")
    public void action( @Nonnull String action, @Nonnull ArrayList<ConfigValidationMsg> messages,
                        @Nonnull ConfigStructureSettings settings )
    {
        Properties values = settings.getValues();
        switch( action )
        {
            case "action.webserver.certificate" :
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, "", //
                                                       "action.webserver.certificate" ) ); //$NON-NLS-1$
                break;
            case "action.webserver.uploaded.certificate" :
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, "", //
                                                       "action.webserver.uploaded.certificate" ) );
                break;
            // Generates a self-signed pair in memory and puts both into the upload fields as data
            // URLs. Nothing is stored in CertificateStore yet: save() decodes these values into it
            // when the upload keys are saved.
            case "action.webserver.uploaded.certificate.ok" : {
                SSLSelfSignedCertificateGenerator generator = new SSLSelfSignedCertificateGenerator();
                String hostname = resolveHostname( settings );
                String organization = resolveOrganization( settings );
                String location = settings.getValue( "location" ); //$NON-NLS-1$
                String country = resolveCountryCode( settings );
                // generate key
                try (FastByteArrayOutputStream keyStream = new FastByteArrayOutputStream();
                                FastByteArrayOutputStream certificateStream = new FastByteArrayOutputStream();)
                {
                    generator.createCertificateAndPrivateKey( keyStream, certificateStream, //
                                                              hostname, organization, location, country );
                    URL certificate = IOFunctions.getDataUrl( "application/ssl-certificate-reader", certificateStream.toByteArray() ); //$NON-NLS-1$
                    URL privateKey = IOFunctions.getDataUrl( "application/ssl-certificate-reader", keyStream.toByteArray() ); //$NON-NLS-1$
                    // The null checks cover the two data URLs and the values object before
                    // anything is written; a failure lands in the catch and reaches the client as
                    // a message.
                    Objects.requireNonNull( certificate );
                    Objects.requireNonNull( privateKey );
                    Objects.requireNonNull( values );
                    values.setProperty( WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD.getKey(), certificate.toExternalForm() );
                    values.setProperty( WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD.getKey(), privateKey.toExternalForm() );
                }
                catch( Throwable e )
                {
                    WebLog.LOG.error( e );
                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
                break;
            }

            // Generates a self-signed pair as files in the target folder. The file name joins
            // hostname, organization, location and country with '_', skipping empty parts, and
            // turns characters unfit for file names into '_'. Example: "srv.example.org", "Example
            // Org", "", "DE" gives srv.example.org_Example_Org_DE.key and .crt. Existing files of
            // that name are overwritten; on any failure both files are deleted.
            case "action.webserver.certificate.ok" : //$NON-NLS-1$
                SSLSelfSignedCertificateGenerator generator = new SSLSelfSignedCertificateGenerator();
                String hostname = resolveHostname( settings );
                String organization = resolveOrganization( settings );
                String location = settings.getValue( "location" ); //$NON-NLS-1$
                String country = resolveCountryCode( settings );
                String target = resolveTargetFolder( settings );

                StringBuilder builder = new StringBuilder();
                builder.append( hostname );
                if( organization != null && organization.length() > 0 )
                {
                    builder.append( '_' ).append( organization );
                }
                if( location != null && location.length() > 0 )
                {
                    builder.append( '_' ).append( location );
                }
                if( country != null && country.length() > 0 )
                {
                    builder.append( '_' ).append( country );
                }
                String name = builder.toString();
                // remove all characters that may cause problems on a file system
                char[] ignore = " /\\?*:<>|\"".toCharArray(); //$NON-NLS-1$
                for( char c : ignore )
                {
                    name = name.replace( c, '_' );
                }
                File keyFile = new File( target, name + ".key" ); //$NON-NLS-1$
                File certificateFile = new File( target, name + ".crt" ); //$NON-NLS-1$
                // generate key
                try (FileOutputStream keyStream = new FileOutputStream( keyFile );
                                FileOutputStream certificateStream = new FileOutputStream( certificateFile ))
                {
                    generator.createCertificateAndPrivateKey( keyStream, certificateStream, //
                                                              hostname, organization, location, country );
                }
                catch( Throwable e )
                {
                    // there is a problem with the location cannot be written or similar
                    WebLog.LOG.error( e );
                    // ensure that no files are left as error state
                    //noinspection ResultOfMethodCallIgnored
                    keyFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    certificateFile.delete();

                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( e ) );
                }
                // The absolute paths go into the pending values of the file path fields; saving
                // those keys updates the reload task in save().
                if( values != null )
                {
                    values.setProperty( ConfigKey.LISTENER_SSL_CERTIFICATE.getKey(), certificateFile.getAbsolutePath() );
                    values.setProperty( ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey(), keyFile.getAbsolutePath() );
                }
                break;
            // Only asks the client to confirm a restart; the restart itself is not started here.
            case "action.webserver.restart" : //$NON-NLS-1$
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.AskRestart,
                                                       translate( settings, "action.webserver.restart.msg" ), //$NON-NLS-1$
                                                       (String)null ) );
                break;
            case "action.webserver.letsencrypt" : //$NON-NLS-1$
            case "action.webserver.letsencrypt.dns" :
            case "action.webserver.letsencrypt.dns.verify" :
                // The Popup message's key is the action itself, which addPropertyGroupsTo also
                // uses as the dialog category.
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Popup, "", action ) ); //$NON-NLS-1$
                break;
            // Copies the dialog's domain text, untrimmed, into the pending CERTIFICATE_DOMAINS
            // value; a blank entry leaves it unchanged. The certificate itself is obtained in
            // validate for this dialog's category.
            case "action.webserver.letsencrypt.ok" :
                String domain = settings.getValue( "acme.domain" ); //$NON-NLS-1$

                if( domain == null || domain.trim().isEmpty() )
                {
                    // no warning for an empty domain
                }
                else
                {
                    if( values != null )
                    {
                        values.setProperty( WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), domain );
                    }
                }
                break;
            // Same copy as for the HTTP variant, then opens the verify dialog, which lists the
            // required TXT records and, in validate, requests the certificate.
            case "action.webserver.letsencrypt.dns.ok" :
                String dnsDomain = settings.getValue( "acme.domain" ); //$NON-NLS-1$

                if( dnsDomain == null || dnsDomain.trim().isEmpty() )
                {
                    // no warning for an empty domain
                }
                else
                {
                    if( values != null )
                    {
                        values.setProperty( WebConfigKeys.CERTIFICATE_DOMAINS.getKey(), dnsDomain );
                    }
                }
                // The verify dialog is opened right after the domain is stored, with its
                // translated title as message text.
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Popup,
                                                       translate( settings,
                                                                  "action.webserver.letsencrypt.dns.verify" ), //$NON-NLS-1$
                                                       "action.webserver.letsencrypt.dns.verify" ) );//$NON-NLS-1$
                break;
            // Cancelling the verify dialog resets the ACME credentials; confirming it needs no
            // work here because the certificate request is made in validate for that category.
            case "action.webserver.letsencrypt.dns.verify.cancel" :
                AcmeClient.resetCredentials();
                break;
            case "action.webserver.letsencrypt.dns.verify.ok" :
                break; // nothing to do
            // Runs the full pair check with doTest true. The success message is added only if the
            // list is empty afterwards, so any warning, such as an untrusted chain, suppresses it.
            case "action.validate.certificate" : // validate what is configured
                validateCertificatePair( messages, settings, true );
                if( messages.size() == 0 )
                {
                    // all is ok
                    messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                                           translate( settings, "action.validate.success" ), //
                                                           "action.validate.certificate" ) );
                }
                break;
            default :
                // do nothing
                break;
        }
    }

    /**
     * Makes sure a scheduled task runs the ACME renewal job. Without the task planner plugin
     * nothing happens. If any task already contains a "job.acme" job it is left as it is;
     * otherwise a task named after the translated "letsencrypt" text is added, triggered daily at
     * 03:13. Repeated calls therefore add the task once.
     */
    private void ensureRenewalTask( @Nonnull ConfigStructureSettings settings )
    {
        if( !ServerPluginManager.getInstance().isPluginLoaded( "taskplanner" ) )
        {
            return;
        }

        TaskPlanner planner = TaskPlanner.getInstance();
        List<GUID> allTasks = planner.getAllTaskIDs();
        for( GUID guid : allTasks )
        {
            TaskDefinition task = planner.getTaskDefinition( guid );
            if( task == null )
            {
                continue;
            }
            List<JobDefinition> jobs = task.getJobs();
            for( JobDefinition job : jobs )
            {
                if( "job.acme".equals( job.getExtensionName() ) ) //$NON-NLS-1$
                {
                    return; // task exists, nothing to do
                }
            }
        }
        TaskDefinition def = new TaskDefinition( translate( settings, "letsencrypt" ) ); //$NON-NLS-1$
        def.addTrigger( new TimeTriggerBuilder().withHourAndMinute( 3, 13 ).withRepeating( RepeatInterval.DAILY ).create() );
        def.addJob( new JobDefinition( "job.acme" ) ); //$NON-NLS-1$
        TaskPlannerForUsers.getInstance().addTask( def );
    }

    /**
     * Rebuilds the task that reloads SSL certificates when their files change; it requires task
     * planner permission. Every task containing a "job.SSLReload" job loses its file-change
     * triggers and is updated, and the last one found receives the new triggers. If none exists, a
     * task named after the translated "fix" text is added.
     */
    private void updateSslReloadTask( @Nonnull ConfigStructureSettings settings, File... files )
    {
        if( !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) )
        {
            return;
        }
        TaskPlanner planner = TaskPlanner.getInstance();
        TaskDefinition def = null;
        GUID taskId = null;
        List<GUID> allTasks = planner.getAllTaskIDs();
        for( GUID guid : allTasks )
        {
            TaskDefinition task = planner.getTaskDefinition( guid );
            if( task == null )
            {
                continue;
            }
            List<JobDefinition> jobs = task.getJobs();
            for( JobDefinition job : jobs )
            {
                if( "job.SSLReload".equals( job.getExtensionName() ) ) //$NON-NLS-1$
                {
                    def = task;
                    taskId = guid;
                    // The trigger list is copied before iterating because removeTrigger changes
                    // the definition's triggers during the loop.
                    for( TriggerDefinition trigger : new ArrayList<>( def.getTriggers() ) )
                    {
                        if( "trigger.filechange".equals( trigger.getExtensionName() ) ) //$NON-NLS-1$
                        {
                            def.removeTrigger( trigger );
                        }
                    }
                    TaskPlannerForUsers.getInstance().updateTask( taskId, def );
                    break;
                }
            }
        }
        if( def == null )
        {
            def = new TaskDefinition( translate( settings, "fix" ) ); //$NON-NLS-1$
            def.addJob( new JobDefinition( "job.SSLReload" ) ); //$NON-NLS-1$
            taskId = TaskPlannerForUsers.getInstance().addTask( def );
        }
        if( taskId == null )
        {
            // the task could not be added
            return;
        }
        // One file-change trigger per non-empty path; if no path qualifies the task is removed
        // instead of being kept without triggers. Example: certificate "/etc/ssl/srv.crt" and an
        // empty key path give one trigger.
        boolean hasFile = false;
        for( File f : files )
        {
            if( f != null && !f.getPath().isEmpty() )
            {
                def.addTrigger( FileChangeTriggerBuilder.createForFile( f.getPath() ) );
                hasFile = true;
            }
        }
        if( hasFile )
        {
            TaskPlannerForUsers.getInstance().updateTask( taskId, def );
        }
        else
        {
            TaskPlannerForUsers.getInstance().removeTask( taskId );
        }
    }

    /**
     * Custom saving for certificate and listener keys; cases ending in break continue to
     * super.save, cases that return bypass it.
     */
    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "only administrator input is used") //$NON-NLS-1$
    public ConfigStructure.SaveState save( String saveKey, String value, @Nonnull ConfigStructureSettings settings )
    {
        switch( saveKey )
        {
            // Changing the certificate type or the ACME domains only schedules a reload on top of
            // the normal save.
            case "listener.ssl.certificate.type" :
            case "listener.ssl.domains" :
                CertificateReloadTask.scheduleReload();
                break;
            case "listener.ssl.certificate" :
            case "listener.ssl.privatekey" :
                // Both paths are read from the settings whatever key is being saved, so the reload
                // task watches the certificate and the key file together.
                File cert = new File( settings.getValue( ConfigKey.LISTENER_SSL_CERTIFICATE ) );
                File key = new File( settings.getValue( ConfigKey.LISTENER_SSL_PRIVATEKEY ) );
                if( ServerPluginManager.getInstance().isPluginLoaded( "taskplanner" ) )
                {
                    updateSslReloadTask( settings, cert, key );
                }
                CertificateReloadTask.scheduleReload();
                break;
            case "listener.ssl.certificate.upload" :
            case "listener.ssl.privatekey.upload" :
                // Either upload key stores both decoded values into CertificateStore, so saving
                // one upload also writes the other. Decoding or storing errors are only logged;
                // the method still returns SAVE without calling super.save.
                try
                {
                    String certificateData = settings.getValue( WebConfigKeys.LISTENER_SSL_CERTIFICATE_UPLOAD );
                    String keyData = settings.getValue( WebConfigKeys.LISTENER_SSL_PRIVATEKEY_UPLOAD );
                    byte[] certificateBytes = FileUploadConfigProperty.decodeUploadDataAsBytes( certificateData );
                    byte[] keyBytes = FileUploadConfigProperty.decodeUploadDataAsBytes( keyData );
                    CertificateStore privateKeyStore = CertificateStore.forPrivateKey();
                    CertificateStore certificateStore = CertificateStore.forCertificate();
                    privateKeyStore.setContent( keyBytes );
                    certificateStore.setContent( certificateBytes );
                    CertificateReloadTask.scheduleReload();
                }
                catch( Exception e )
                {
                    WebLog.LOG.error( e );
                }
                return ConfigStructure.SaveState.SAVE;
            case "serverURL" : { //$NON-NLS-1$
                // A URL equal to the default is saved as null, so no explicit value is kept for
                // it.
                if( Objects.equals( value, ConfigKey.SERVER_URL.getDefault() ) )
                {
                    value = null;
                }
                settings.save( ConfigKey.SERVER_URL, value );
                return ConfigStructure.SaveState.SAVE;
            }
            case "listener.header.http" : //$NON-NLS-1$
            case "listener.header.https" : { //$NON-NLS-1$

                // Converts the table's list of [name, value] rows into a JSON object of name to
                // value. Rows without exactly two entries are dropped, and a later row with the
                // same name replaces an earlier one. Example: [["X-A","1"],["X-A","2"],["X-B"]] is
                // saved as {"X-A":"2"}.
                Json json = new Json();
                @SuppressWarnings("unchecked")
                List<List<String>> input = json.fromJson( value, ArrayList.class );
                Map<String, String> httpHeader = new HashMap<>();
                if( input != null )
                {
                    for( List<String> keyValue : input )
                    {
                        if( keyValue.size() != 2 )
                        {
                            continue;
                        }

                        httpHeader.put( keyValue.get( 0 ), keyValue.get( 1 ) );
                    }
                }

                value = json.toJson( httpHeader );
                settings.save( saveKey, value );
                return ConfigStructure.SaveState.SAVE;
            }
            // The redirect flag is saved directly and RELOAD is returned instead of SAVE.
            case "listener.ssl.redirect" :
                settings.save( ConfigKey.LISTENER_SSL_REDIRECT, value );
                return ConfigStructure.SaveState.RELOAD;
            default :
                break;
        }
        return super.save( saveKey, value, settings );
    }

    /**
     * Checks that every domain serves this server's challenge path. A token and expected content,
     * derived from the hash codes of the domain array and the settings object, are registered with
     * AcmeChallengeServlet. Each domain is fetched over HTTP, and an IOException retries over
     * HTTPS. Failing domains are joined into one Invalid message, and the challenge is removed
     * afterwards. Returns true only if no message was added.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Only admin input is used")
    private boolean checkAcmeChallenge( String[] domains, @Nonnull ArrayList<ConfigValidationMsg> messages,
                                        @Nonnull ConfigStructureSettings settings )
    {
        int len = messages.size();
        String token = "" + domains.hashCode(); //$NON-NLS-1$
        byte[] expectedContent = ( "" + settings.hashCode() ).getBytes(); //$NON-NLS-1$
        AcmeChallengeServlet.storeChallenge( token, expectedContent );
        StringBuilder errorDomains = null;
        for( String domain : domains )
        {
            try
            {
                byte[] response;
                try
                {
                    URL url = new URL( "http://" + domain + "/.well-known/acme-challenge/" + token ); //$NON-NLS-1$//$NON-NLS-2$
                    response = IOFunctions.getFileBuffer( url );
                }
                catch( IOException e )
                {
                    // fall back to HTTPS, the certificate of the host is not checked
                    URL url = new URL( "https://" + domain + "/.well-known/acme-challenge/" + token ); //$NON-NLS-1$ //$NON-NLS-2$
                    URLConnection conn = url.openConnection();
                    TrustAllTrustManager.trustAllCertificates( conn, false );

                    try (InputStream is = conn.getInputStream())
                    {
                        response = IOFunctions.readBytes( is );
                    }
                }
                // Byte-for-byte equality with the registered content counts as success; any other
                // body, for instance another server's page, lists the domain without an error
                // note.
                if( Arrays.equals( response, expectedContent ) )
                {
                    // validation is ok
                    continue;
                }
            }
            catch( IOException e )
            {
                WebLog.LOG.debug( e );
                // An I/O failure annotates the domain with its error text; other failures add
                // their own message and list the bare domain too. Example: a.example.org answers
                // correctly and b.example.org times out, so the message ends with "b.example.org
                // (error: ...)".
                domain += " (error: " + StringFunctions.getUserFriendlyErrorMessage( e ) + ")"; //$NON-NLS-2$
            }
            catch( Throwable th )
            {
                WebLog.LOG.debug( th );
                messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                       StringFunctions.getUserFriendlyErrorMessage( th ), "acme.domain" ) ); //$NON-NLS-1$
            }
            if( errorDomains == null )
            {
                errorDomains = new StringBuilder();
            }
            else
            {
                errorDomains.append( ", " ); //$NON-NLS-1$
            }
            errorDomains.append( domain );
        }
        if( errorDomains != null )
        {
            messages.add( new ConfigValidationMsg(
                                                   ConfigValidationMsg.Type.Invalid,
                                                   "The following hosts are not listening on port 80 or 443: " //$NON-NLS-1$
                                                           + errorDomains,
                                                   "acme.domain" ) ); //$NON-NLS-1$
        }
        AcmeChallengeServlet.removeChallenge( token ); // remove it after the test again
        // True exactly when the message list did not grow during the check.
        return len - messages.size() == 0;
    }

    /**
     * With settings.isFilter() true every option is offered. Otherwise Let's Encrypt stays offered
     * when one of its types is already configured, so a stored choice keeps its options, and else
     * only when AcmeClient reports it available.
     */
    private static boolean isLetsEncryptAvailable( @Nonnull ConfigStructureSettings settings )
    {
        if( settings.isFilter() ) // if filter is true, then the restriction of allowed options is disabled
        {
            return true;
        }

        return settings.isFilter() //
                        || "letsencrypt".equals( settings.getValue( WebConfigKeys.CERTIFICATE_TYPE ) ) //
                        || "letsencrypt.dns".equals( settings.getValue( WebConfigKeys.CERTIFICATE_TYPE ) ) //
                        || new AcmeClient().isAvailable();
    }

    /**
     * Order the reloading of the ssl certificate.
     *
     */
    private static class CertificateReloadTask extends DefaultTimerTask
    {
        /**
         * The one pending reload, or null. It is set under the class lock in scheduleReload and
         * cleared by runImpl when the reload finishes, so calls in between are absorbed into that
         * reload.
         */
        private static CertificateReloadTask scheduled;

        /**
         * Schedules a reload 500 ms ahead unless one is pending. Example: saving the certificate
         * type and the domains together calls this twice, but only one reload runs.
         */
        static synchronized void scheduleReload()
        {
            if( scheduled != null )
            {
                // already a reload scheduled
                return;
            }
            DefaultTimer.getInstance().schedule( scheduled = new CertificateReloadTask(), 500 );
        }

        @Override
        public void runImpl() throws Throwable
        {
            try
            {
                // Reads the certificate and key URLs from the current configuration, index 0 for
                // the certificate and 1 for the key, and reloads only when both are present;
                // errors are logged rather than thrown.
                URL[] urls = ListenerSettings.getCertificateURLs( ConfigurationManager.getInstance().getCurrent() );
                URL certificateUrl = urls[0];
                URL privateKeyUrl = urls[1];
                if( certificateUrl != null && privateKeyUrl != null )
                {
                    SslCertificateReader ssl = new SslCertificateReader( certificateUrl, privateKeyUrl );
                    WebServer.reloadCertificates( ssl );
                }
            }
            catch( Exception e )
            {
                // ignore any problems, but log it
                WebLog.LOG.error( e );
            }
            finally
            {
                // Cleared in finally so a failed reload does not block later scheduling.
                scheduled = null;
            }
        }
    }
}
