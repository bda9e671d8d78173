// Stand-in for acme4j (not acme4j itself): the dns-persist-01 challenge class that acme4j 4.0.0 lacks.
package org.shredzone.acme4j.challenge;

import org.shredzone.acme4j.Login;
import org.shredzone.acme4j.provider.ChallengeProvider;
import org.shredzone.acme4j.provider.ChallengeType;
import org.shredzone.acme4j.toolbox.JSON;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The "dns-persist-01" challenge: the domain owner publishes a lasting TXT record that names the issuer and binds
 * the domain to the ACME account, {@code <issuer domain name>; accounturi=<account URL>}. acme4j creates it for
 * this type through {@link Provider}, registered as {@link ChallengeProvider} service.
 */
public class DnsPersist01Challenge extends Challenge
{
    /**
     * The challenge type.
     */
    public static final String TYPE = "dns-persist-01";

    /**
     * Creates the challenge.
     * @param login the login of the account
     * @param data the challenge JSON
     */
    public DnsPersist01Challenge( Login login, JSON data )
    {
        super( login, data );
    }

    /**
     * Returns the issuer domain names the server accepts, from the challenge's "issuer-domain-names".
     * @return the names in the server's order
     */
    public List<String> getIssuerDomainNames()
    {
        return getJSON().get( "issuer-domain-names" ).asArray().stream().map( JSON.Value::asString ).collect( Collectors.toList() );
    }

    /**
     * Starts building the TXT record value for this challenge's account; the issuer is the first issuer domain name
     * unless set.
     * @return the builder
     */
    public RDataBuilder buildRData()
    {
        return new RDataBuilder();
    }

    @Override
    protected boolean acceptable( String type )
    {
        return TYPE.equals( type );
    }

    /**
     * Builds the TXT record value {@code <issuer domain name>; accounturi=<account URL>}.
     */
    public class RDataBuilder
    {
        private String issuerDomainName;

        private boolean quotes = true;

        private RDataBuilder()
        {
        }

        /**
         * Sets the issuer domain name.
         * @param issuerDomainName one of the challenge's issuer domain names
         * @return this builder
         */
        public RDataBuilder issuerDomainName( String issuerDomainName )
        {
            this.issuerDomainName = Objects.requireNonNull( issuerDomainName, "issuerDomainName" );
            return this;
        }

        /**
         * Leaves the value without the enclosing double quotes.
         * @return this builder
         */
        public RDataBuilder noQuotes()
        {
            quotes = false;
            return this;
        }

        /**
         * Returns the TXT record value.
         * @return the value, in double quotes unless {@link #noQuotes()} was called
         */
        public String build()
        {
            String issuer = issuerDomainName != null ? issuerDomainName : getIssuerDomainNames().get( 0 );
            String value = issuer + "; accounturi=" + getLogin().getAccountLocation();
            return quotes ? '"' + value + '"' : value;
        }
    }

    /**
     * Creates {@link DnsPersist01Challenge} for the type "dns-persist-01"; found by acme4j through the service file.
     */
    @ChallengeType( TYPE )
    public static class Provider implements ChallengeProvider
    {
        @Override
        public Challenge create( Login login, JSON data )
        {
            return new DnsPersist01Challenge( login, data );
        }
    }
}
