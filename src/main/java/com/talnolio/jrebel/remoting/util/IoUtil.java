/*
 * Inflates a whole gzip byte array into memory, 8 KB at a time, and closes the stream even when
 * decoding fails.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class IoUtil {

  public static byte[] decodeGzip(byte[] bytes) throws IOException {
    InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // read returns -1 only at the end of the gzip data; for a shorter read, only its n bytes are
      // written.
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
