/*
 * Checks that WebConfigFileManager.write stores the protocol, host, port, URL and UUID as lines in
 * the config file under the base directory, and that read returns the same URL and UUID. It also
 * checks that write rewrites the URLs inside the shell launcher and the VB proxy.
 */
package com.inet.webserver.webconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.BaseLocator;

class WebConfigFileManagerTest
{
    @Test
    void writeAndRead( @TempDir Path base ) throws Exception
    {
        // Must come before the files are created and the manager runs, so that all paths resolve
        // inside the temporary directory.
        BaseLocator.setBaseDirectory( base.toFile() );
        Files.writeString( base.resolve( "OpenServerGUI.sh" ), "#!/bin/sh\nURL=a\nopen $URL\nURL=b\n" );
        Files.createDirectories( base.resolve( "IIS" ) );
        Files.writeString( base.resolve( "IIS/ClientProxy.vb" ), "a.Connect(\"http://old:1/\")\nb.Connect(\"x\")\nEnd\n" );
        UUID uuid = UUID.randomUUID();
        WebConfigFileManager manager = new WebConfigFileManager();
        manager.write( new WebConfig( new URL( "https://host.example:8443/ctx" ), uuid ) );

        assertEquals( "PROTOCOL https\nADDRESS host.example\nPORT 8443\nURL https://host.example:8443/ctx\nUUID " + uuid + "\n",
                      Files.readString( WebConfigFileManager.getWebConfigFile().toPath() ) );
        WebConfig read = manager.read();
        assertEquals( "https://host.example:8443/ctx", read.getUrl().toString() );
        assertEquals( uuid, read.UUID() );
        // Both URL= lines are replaced, not just the first, and the written value gains a trailing
        // slash ("/ctx" becomes "/ctx/").
        assertEquals( "#!/bin/sh\nURL=https://host.example:8443/ctx/\nopen $URL\nURL=https://host.example:8443/ctx/\n",
                      Files.readString( base.resolve( "OpenServerGUI.sh" ) ) );
        assertEquals( "a.Connect(\"https://host.example:8443/ctx/\")\nb.Connect(\"https://host.example:8443/ctx/\")\nEnd\n",
                      Files.readString( base.resolve( "IIS/ClientProxy.vb" ) ) );

        // without a URL line the address is built from the single fields
        Files.writeString( base.resolve( "webconfig.txt" ), "PROTOCOL http\nADDRESS h\nPORT 81\nUUID " + uuid + "\n" );
        // Built from the separate fields http, h and 81, and the path defaults to "/".
        assertEquals( "http://h:81/", manager.read().getUrl().toString() );
    }
}
