/*
 * Reads the plugin's main Java sources as plain text and checks that every literal message key
 * they use exists in the bundle it is looked up in. A first pass maps each Class.field that holds
 * an I18nMessages to its bundle name. A second pass resolves getMsg calls through that map and
 * sends translate and addTo keys to the i18n.ConfigStructure bundle of the file's package. Missing
 * keys are collected so one failure lists them all, and the count guard stops a wrong source path
 * from passing with nothing checked.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Every literal message key of the plugin's sources resolves to a text in the bundle it is read from.
 */
public class MessageKeysTest
{
    /**
     * Group 1 is the field name and group 2 the bundle name.
     */
    private static final Pattern BUNDLE = Pattern.compile( "(\\w+)\\s*=\\s*new I18nMessages\\(\\s*\"([^\"]+)\"" );

    /**
     * Groups are the optional owner class, the field and the key. The key must be followed by a
     * comma or a closing parenthesis, so a key built by concatenation is not matched.
     */
    private static final Pattern GET_MSG = Pattern.compile( "(?:(\\w+)\\.)?(\\w+)\\.getMsg\\(\\s*\"([^\"]+)\"\\s*[,)]" );

    /** Keys translated with the bundle of the structure provider: translate( settings, "key" ) and labels of addTo( list, "key" ). */
    private static final Pattern TRANSLATE = Pattern.compile( "(?:translate\\(\\s*settings|addTo\\(\\s*propertyList)\\s*,\\s*\"([^\"]+)\"\\s*[,)]" );

    @Test
    void literalKeysResolve() throws Exception
    {
        // Without the basedir property, the path is resolved from the working directory.
        Path src = Path.of( System.getProperty( "basedir", "." ), "src/main/java" );
        Map<String, String> sources = new HashMap<>();
        try( Stream<Path> files = Files.walk( src ) )
        {
            for( Path file : files.filter( f -> f.toString().endsWith( ".java" ) ).collect( Collectors.toList() ) )
            {
                sources.put( file.getFileName().toString().replace( ".java", "" ), Files.readString( file ) );
            }
        }
        // not built (Jetty 10)
        Stream.of( "WebListener", "JettyWebServer", "ServerConnector2", "JettyLogAdapter" ).forEach( sources::remove );
        Map<String, String> bundles = new HashMap<>();
        sources.forEach( ( cls, code ) -> {
            for( Matcher m = BUNDLE.matcher( code ); m.find(); )
            {
                // Keyed as Class.field, for example WebServerPlugin.MSG, which is the form the
                // qualified getMsg calls resolve to.
                bundles.put( cls + "." + m.group( 1 ), m.group( 2 ) );
            }
        } );

        List<String> missing = new ArrayList<>();
        int checked = 0;
        for( Map.Entry<String, String> source : sources.entrySet() )
        {
            String cls = source.getKey(), code = source.getValue();
            for( Matcher m = GET_MSG.matcher( code ); m.find(); checked++ )
            {
                // An unqualified call is looked up on its own class. A field that is not found
                // gives a null bundle, which check() reports as missing.
                String bundle = bundles.get( ( m.group( 1 ) == null ? cls : m.group( 1 ) ) + "." + m.group( 2 ) );
                check( bundle, m.group( 3 ), cls, missing );
            }
            // find(0) resets the matcher and searches from the start on every loop pass, so
            // group(1) is valid for each key. A file without a package line ends the loop.
            Matcher pkg = Pattern.compile( "package ([\\w.]+);" ).matcher( code );
            for( Matcher m = TRANSLATE.matcher( code ); m.find() && pkg.find( 0 ); checked++ )
            {
                check( pkg.group( 1 ) + ".i18n.ConfigStructure", m.group( 1 ), cls, missing );
            }
        }
        // More than 100 keys are required, so an empty or wrong source directory cannot pass
        // without checking anything.
        assertTrue( checked > 100, "keys found in " + src.toAbsolutePath() + ": " + checked );
        assertEquals( List.of(), missing );
    }

    private static void check( String bundle, String key, String cls, List<String> missing )
    {
        // ResourceBundle.getBundle throws MissingResourceException for an unknown bundle name,
        // which fails the test instead of adding an entry.
        if( bundle == null || !ResourceBundle.getBundle( bundle, Locale.ROOT ).containsKey( key ) )
        {
            missing.add( cls + ": " + key + " in " + bundle );
        }
    }
}
