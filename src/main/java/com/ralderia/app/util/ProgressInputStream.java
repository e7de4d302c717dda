/*
 * Wraps an input stream and reports the running byte count to a transfer listener, tagged
 * "FTP_UPLOAD_LOADING" with the file, each time more than 10240 bytes have arrived since the last
 * report. Both read overloads pass their result through updateProgress. It ignores -1 (end of
 * stream), so end of input adds nothing.
 */
package com.ralderia.app.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class ProgressInputStream extends InputStream {
  private InputStream input;
  private long bytesRead;
  /**
   * Byte count at the time of the last report. It starts at 0.
   */
  private long lastReported;
  private FileUploader.TransferListener listener;
  private File file;
  private boolean closed;

  public ProgressInputStream(InputStream input, FileUploader.TransferListener listener, File file) {
    this.input = input;
    this.bytesRead = 0;
    this.lastReported = 0;
    this.listener = listener;
    this.file = file;
    this.closed = false;
  }

  public int read() throws IOException {
    return this.updateProgress(this.input.read());
  }

  public int read(byte[] buffer, int offset, int length) throws IOException {
    return this.updateProgress(this.input.read(buffer, offset, length));
  }

  /**
   * A second close throws instead of closing the wrapped stream again.
   */
  public void close() throws IOException {
    super.close();
    if (this.closed) {
      throw new IOException("already closed");
    }
    this.closed = true;
    this.input.close();
  }

  private int updateProgress(int b) {
    if (b > 0) {
      this.bytesRead += b;
    }
    this.lastReported = this.reportProgress(this.bytesRead, this.lastReported);
    return b;
  }

  // reports only after more than 10 KB were read since the last report
  private long reportProgress(long hasRead, long lastReported) {
      // For example, reads totalling 10241 bytes trigger the first report and set lastReported to
      // 10241. The next report needs a total above 20481.
      if (hasRead - lastReported > 10240) {
          listener.onProgress("FTP_UPLOAD_LOADING", hasRead, file);
      } else {
          return lastReported;
      }
      return hasRead;
  }
}
