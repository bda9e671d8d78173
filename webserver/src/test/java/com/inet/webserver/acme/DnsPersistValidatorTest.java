/*
 * Calls the static helpers of DnsPersistValidator directly: normalizing and checking domain names,
 * unquoting TXT strings, and matching the accounturi parameter of a TXT value to an account. The
 * last test builds real acme4j DnsPersist01Challenge objects from JSON maps through a Login, then
 * checks the issuer rules, the TXT value built from a challenge, and its binding to an account
 * URL.
 */
package com.inet.webserver.acme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.shredzone.acme4j.Login;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.challenge.DnsPersist01Challenge;
import org.shredzone.acme4j.toolbox.JSON;

/**
 * Rules of dns-persist-01: domain names, TXT values as JNDI returns them, binding of the TXT value to the account.
 */
class DnsPersistValidatorTest
{
    /**
     * Serves both as the login's account URL and as the accounturi value that the binding checks
     * must match exactly.
     */
    private static final String ACCOUNT = "https://acme.example.test/acct/1";

    @Test
    void domainRules()
    {
        // Names are lower-cased, and a non-ASCII label becomes its ASCII form with the xn--
        // prefix.
        assertArrayEquals( new String[] { "shop.example.test", "xn--bcher-kva.example" },
                           DnsPersistValidator.normalizeDomains( new String[] { "Shop.Example.TEST", "bücher.example" } ) );
        // Labels of 63, 63, 63 and 41 characters plus three dots come to 233 characters, the
        // largest length accepted. Both longest + "d" (234) and a 64-character label are refused.
        String longest = "a".repeat( 63 ) + "." + "b".repeat( 63 ) + "." + "c".repeat( 63 ) + "." + "d".repeat( 41 );
        assertEquals( 233, DnsPersistValidator.normalizeDomain( longest ).length() ); // _validation-persist. + 233 = 253
        // Refused: null, empty, surrounding whitespace, wildcards, a trailing dot, IPv4 and IPv6
        // addresses, single-label names, empty labels, hyphens at the start or end of a label, and
        // underscores.
        for( String bad : new String[] { null, "", " shop.example.test", "*.example.test", "example.test.", "1.2.3.4", "::1",
                                         "localhost", ".example.test", "a..example", "-a.example", "a-.example", "a_b.example",
                                         "a".repeat( 64 ) + ".example", longest + "d" } )
        {
            assertThrows( IllegalArgumentException.class, () -> DnsPersistValidator.normalizeDomain( bad ), bad );
        }
        // An empty list is an error, not a no-op. Two names that are equal after lower-casing
        // count as duplicates.
        assertThrows( IllegalArgumentException.class, () -> DnsPersistValidator.normalizeDomains( new String[0] ) );
        assertThrows( IllegalArgumentException.class,
                      () -> DnsPersistValidator.validateDomains( new String[] { "shop.example.test", "SHOP.example.test" } ) );
    }

    @Test
    void txtUnquoting()
    {
        // A single quoted string loses its quotes.
        assertEquals( "letsencrypt.org; accounturi=u", DnsPersistValidator.unquoteTxt( "\"letsencrypt.org; accounturi=u\"" ) );
        // Several quoted strings separated by a space are joined without the separator, so a value
        // split into two strings reads as one.
        assertEquals( "letsencrypt.org; accounturi=u", DnsPersistValidator.unquoteTxt( "\"letsencrypt.org; \" \"accounturi=u\"" ) );
        // Inside quotes, backslash escapes an embedded quote or backslash.
        assertEquals( "a\"b\\c", DnsPersistValidator.unquoteTxt( "\"a\\\"b\\\\c\"" ) );
        // An unquoted value is only trimmed.
        assertEquals( "plain", DnsPersistValidator.unquoteTxt( " plain " ) );
        // An unclosed quote, text after a closing quote, or an escaped final quote leaves the
        // input returned unchanged.
        for( String malformed : new String[] { "\"open", "\"a\" b", "\"a\\\"" } )
        {
            assertEquals( malformed, DnsPersistValidator.unquoteTxt( malformed ) );
        }
    }

    @Test
    void accountBinding() throws Exception
    {
        // Passes only when the value contains exactly one accounturi that equals the account URL.
        DnsPersistValidator.verifyAccountBinding( "letsencrypt.org; accounturi=" + ACCOUNT, ACCOUNT );
        // Refused: no value, no accounturi, a URL that only starts with the account URL, and the
        // parameter given twice even with the right URL.
        for( String bad : new String[] { null, "letsencrypt.org", "letsencrypt.org; accounturi=" + ACCOUNT + "2",
                                         "letsencrypt.org; accounturi=" + ACCOUNT + "; accounturi=" + ACCOUNT } )
        {
            assertThrows( IllegalArgumentException.class, () -> DnsPersistValidator.verifyAccountBinding( bad, ACCOUNT ), bad );
        }
        // An empty accounturi is refused even when the expected URL is empty too.
        assertThrows( IllegalArgumentException.class, () -> DnsPersistValidator.verifyAccountBinding( "letsencrypt.org; accounturi=", "" ) );

        // challenges as acme4j creates them from the server's JSON, through the registered challenge provider
        Login login = new Session( "acme://letsencrypt.org" ).login( new URL( ACCOUNT ),
                                                                     KeyPairGenerator.getInstance( "EC" ).generateKeyPair() );
        // Two distinct issuer names are accepted, and the TXT value built from them names
        // letsencrypt.org.
        DnsPersist01Challenge challenge = challenge( login, "letsencrypt.org", "other.example" );
        DnsPersistValidator.validateChallenge( challenge );
        assertEquals( "letsencrypt.org; accounturi=" + ACCOUNT, DnsPersistValidator.buildTxtValue( challenge ) );
        DnsPersistValidator.verifyBinding( challenge, ACCOUNT );
        // The same challenge bound to any other account URL is refused.
        assertThrows( IllegalArgumentException.class, () -> DnsPersistValidator.verifyBinding( challenge, ACCOUNT + "2" ) );
        // An issuer name that is not lower case, or one listed twice, makes validateChallenge
        // refuse the challenge.
        for( String[] issuers : new String[][] { { "LetsEncrypt.org" }, { "letsencrypt.org", "letsencrypt.org" } } )
        {
            assertThrows( IllegalArgumentException.class, () -> DnsPersistValidator.validateChallenge( challenge( login, issuers ) ) );
        }
    }

    private static DnsPersist01Challenge challenge( Login login, String... issuers )
    {
        // acme4j picks the challenge class from the "type" field through its registered provider;
        // the cast depends on dns-persist-01 mapping to DnsPersist01Challenge.
        return (DnsPersist01Challenge)login.createChallenge( JSON.fromMap( Map.of( "type", "dns-persist-01", "status", "pending",
                                                                                 "url", "https://acme.example.test/chall/1",
                                                                                 "issuer-domain-names", List.of( issuers ) ) ) );
    }
}
