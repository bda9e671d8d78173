package com.inet.webserver.webconfig;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.webserver.WebLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Handle webconfig.txt file and update OpenServerGUI resources.
 */
@InternalApi
public class WebConfigFileManager {

    private static final String[] openServerFiles = {"OpenServerGUI.url", "OpenServerGUI.sh"};

    /** key protocol */
    public static final String KEY_PROTOCOL = "PROTOCOL";

    /** key address */
    public static final String KEY_ADDRESS = "ADDRESS";

    /** key port */
    public static final String KEY_PORT = "PORT";

    /** key url */
    public static final String KEY_URL = "URL";

    /** key uuid */
    public static final String KEY_UUID = "UUID";


    static {
        // clear the config file when the JVM shuts down
        Runtime.getRuntime().addShutdownHook(new Thread(() -> clearConfigFile()));
    }

    /**
     * Write the webconfig.txt file.
     *
     * @param webConfig the config to write
     * @throws IOException if writing failed
     * @throws SecurityException if file writing is not allowed
     */
    public void write(WebConfig webConfig) throws IOException, SecurityException {
        if (webConfig == null) {
            throw new IllegalArgumentException("web config must not be null");
        }
        List<String> lines = new ArrayList<>();
        URL url = webConfig.getUrl();
        lines.add(KEY_PROTOCOL + " " + url.getProtocol());
        lines.add(KEY_ADDRESS + " " + url.getHost());
        lines.add(KEY_PORT + " " + url.getPort());
        lines.add(KEY_URL + " " + url);
        lines.add(KEY_UUID + " " + webConfig.UUID());
        Path file = resolveConfigFile("webconfig.txt").toPath();
        // Files.write creates or truncates the file, so each write fully replaces the earlier
        // content.
        Files.write(file, lines, StandardCharsets.ISO_8859_1);
        // toRealPath is only called after the write, so the file exists and its resolved path can
        // be logged.
        WebLog.LOG.status("Saved webconfig.txt to " + file.toRealPath().toString());
        // The client files are updated only after webconfig.txt was written; if that write throws,
        // they keep their old URL.
        updateClientUrls(webConfig);
    }

    /**
     * Read the webconfig.txt file.
     *
     * @return the read data
     * @throws IOException if reading failed
     */
    public WebConfig read() throws IOException {
        String protocol = null;
        String address = null;
        int port = 0;
        UUID uuid = null;
        URL url = null;
        List<String> lines = Files.readAllLines(resolveConfigFile("webconfig.txt").toPath(), StandardCharsets.ISO_8859_1);
        for (String line : lines) {
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            String key = line.substring(0, space);
            String value = line.substring(space + 1);
            // A key that appears more than once keeps its last value; unknown keys are ignored.
            switch (key) {
                case KEY_PROTOCOL:
                    protocol = value;
                    break;
                case KEY_ADDRESS:
                    address = value;
                    break;
                case KEY_PORT:
                    // A non-numeric PORT value throws NumberFormatException, which is not an
                    // IOException.
                    port = Integer.parseInt(value);
                    break;
                case KEY_UUID:
                    uuid = UUID.fromString(value);
                    break;
                case KEY_URL:
                    url = new URL(value);
                    break;
                default:
                    break;
            }
        }

        // The URL line takes precedence; the single fields are only used when no URL line exists.
        // If protocol is also missing, the URL constructor throws MalformedURLException.
        if (url == null) {
            url = new URL(protocol, address, port, "/"); // create URL from the single parameters
        }
        // A file without a UUID line makes WebConfig throw NullPointerException, as does a file
        // emptied by clearConfigFile.
        return new WebConfig(url, uuid);
    }

    /**
     * Resolve the path to the web config file.
     * <p>
     * Caller must check that the file can be used without problems.
     *
     * @return file, never null
     * @throws MalformedURLException if the address of the file is wrong
     */
    @Nonnull
    public static File getWebConfigFile() throws MalformedURLException {
        return resolveConfigFile("webconfig.txt");
    }

    /**
     * Resolve the path to a file in the base directory.
     * <p>
     * Caller must check that the file can be used without problems.
     *
     * @param filename name of file
     * @return file
     * @throws MalformedURLException if the address of the file is wrong
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private static File resolveConfigFile(String filename) throws MalformedURLException {
        File file = IOFunctions.getFile(BaseLocator.getBaseDirectory().getURL());
        return new File(file, filename);
    }

    /**
     * update all operating system links and files with the new url
     *
     * @param webConfig the config with new url
     *
     * @throws IOException if writing is failed
     */
    private void updateClientUrls(WebConfig webConfig) throws IOException {
        String connectLink = webConfig.getUrl().toString();
        if (!connectLink.endsWith("/")) {
            connectLink+='/';
        }
        for (String filename : openServerFiles) {
            File file = resolveConfigFile(filename);
            if (file.exists()) {
                List<String> data = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
                for (int i = 0; i < data.size(); i++) {
                    // Every line starting with "URL=" is replaced, and the file is rewritten after
                    // each match.
                    if (data.get(i).startsWith("URL=")) {
                        data.set(i, "URL=" + connectLink);
                        Files.write(file.toPath(), data, StandardCharsets.ISO_8859_1);
                    }
                }
            }
        }

        File file = resolveConfigFile("IIS/ClientProxy.vb");
        if (file.exists()) {
            String content = IOFunctions.readAsciiString(file);
            // Splitting on Connect("...") drops each call; the loop below puts back
            // Connect("<link>") between the parts, so only the quoted address changes.
            String[] parts = content.split("Connect\\(\\\".+\\\"\\)");
            // With no match there is a single part and the file is left untouched.
            if (parts.length > 1) {
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    fout.write(parts[0].getBytes(StandardCharsets.ISO_8859_1));
                    for (int i = 1; i < parts.length; i++) {
                        fout.write("Connect(\"".getBytes(StandardCharsets.ISO_8859_1));
                        fout.write(connectLink.getBytes(StandardCharsets.ISO_8859_1));
                        fout.write("\")".getBytes(StandardCharsets.ISO_8859_1));
                        fout.write(parts[i].getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            }
        }
    }

    /**
     * Remove all content from webconfig.txt.
     */
    static void clearConfigFile() {
        // Runs from the shutdown hook, so errors are logged instead of thrown.
        try {
            File file = resolveConfigFile("webconfig.txt");
            // A missing file is not created; only an existing one is emptied.
            if (file.isFile()) {
                PrintWriter writer = new PrintWriter(file);
                writer.print("");
                writer.close();
            }
        } catch (MalformedURLException | FileNotFoundException e) {
            LogManager.getConfigLogger().error(e);
        }
    }
}
