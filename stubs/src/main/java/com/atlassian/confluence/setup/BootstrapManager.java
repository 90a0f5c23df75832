// Stand-in for Confluence's BootstrapManager: the home folder, from the confluence.home system
// property or else a new folder under the system temp folder.
package com.atlassian.confluence.setup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BootstrapManager {
    private File home;

    public File getConfluenceHome() {
        if (home == null) {
            try {
                String configured = System.getProperty("confluence.home");
                home = configured != null ? new File(configured) : Files.createTempDirectory("confluence-home").toFile();
            } catch (IOException ex) {
                throw new IllegalStateException("Can't make a Confluence home folder", ex);
            }
        }
        return home;
    }

    /** The folder for temporary files; the host serves them under /download/temp/. */
    public File getTempDirectory() {
        File temp = new File(getConfluenceHome(), "temp");
        temp.mkdirs();
        return temp;
    }
}
