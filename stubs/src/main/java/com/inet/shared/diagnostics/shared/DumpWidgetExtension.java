// Stand-in for the host server (not the real framework): a dump offered on the diagnostics page.
package com.inet.shared.diagnostics.shared;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A dump offered for download on the diagnostics page, registered as extension {@code DumpWidgetExtension.class}.
 * The diagnostics page calls {@link #generateDump()} and then {@link #includeDump(HttpServletResponse)}.
 */
public interface DumpWidgetExtension
{
    /**
     * Returns the key of the dump.
     * @return the key
     */
    String getKey();

    /**
     * Returns the title.
     * @return the title
     */
    String getTitle();

    /**
     * Returns the description.
     * @return the description
     */
    String getDescription();

    /**
     * Returns the label of the download button.
     * @return the label
     */
    String getButtonLabel();

    /**
     * Prepares the dump.
     * @throws IOException if preparing fails
     */
    void generateDump() throws IOException;

    /**
     * Writes the dump as the response.
     * @param response the response
     * @throws IOException if writing fails
     */
    void includeDump( HttpServletResponse response ) throws IOException;
}
