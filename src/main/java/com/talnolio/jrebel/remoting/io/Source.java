package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A local file of the project.
 */
public class Source {
  private final File file;

  public Source(File file) {
    this.file = file.getAbsoluteFile();
  }

  public String getPath() {
    return file.getPath();
  }

  public long lastModified() {
    return file.lastModified();
  }

  /**
   * The content that is uploaded.
   */
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  /**
   * The MD5 hash of the content, or null when the file can't be read.
   */
  public String getHash() {
    try {
      return DigestUtils.md5Hex(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      return null;
    }
  }
}
