package com.inet.webserver.webconfig;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

/**
 * Run time configuration of the Web-Server.
 */
@InternalApi
public class WebConfig {

    /**
     * Minimal port number
     */
    public static final int MIN_PORT = 0;

    /**
     * Maximal port number
     */
    public static final int MAX_PORT = 65535;

    private URL url;

    private UUID uuid;

    /**
     * Constructor
     *
     * @param url the address of the web server
     * @param uuid the unique id of this web server instance
     */
    public WebConfig(URL url, UUID uuid) {
        // A null url or uuid fails here with NullPointerException, so getUrl and UUID never return
        // null.
        this.url = Objects.requireNonNull(url);
        this.uuid = Objects.requireNonNull(uuid);
    }

    /**
     * @return the webserver address
     */
    public URL getUrl() {
        return url;
    }

    /**
     * @return ID as UUID
     */
    public UUID UUID() {
        return uuid;
    }
}
