package com.alvolor.util;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.spring.container.ContainerManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers for the host's temporary files and downloads.
 */
public class ZenFile {

  private static final String DOWNLOAD_PATH = "/download/temp/";

  public static File getConfluenceTempDirectoryPath(String fileName) {
    BootstrapManager bootstrap = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
    return new File(bootstrap.getTempDirectory(), fileName);
  }

  public static void write(String data, File file) throws IOException {
    Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
  }

  public static String readFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * The URL path under which the host serves a file of its temp folder.
   */
  public static String prepareDownloadPath(String path) {
    return DOWNLOAD_PATH + new File(path).getName();
  }

  /**
   * The host serves only readable files, so the file is made readable to all.
   */
  public static void allowUserToDownload(File file) {
    file.setReadable(true, false);
  }
}
