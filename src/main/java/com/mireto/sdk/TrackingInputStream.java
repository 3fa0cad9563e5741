/*
 * Wraps a response body stream and reports to a shared RequestTracker. Each successful read adds
 * the number of bytes delivered, and both end of stream and close call tracker.finish. finish can
 * therefore run more than once: for example, a read that returns -1 and then close.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.io.InputStream;

// Reports reads and the end of the stream to the tracker.
public final class TrackingInputStream extends InputStream {
  public final InputStream stream;
  public final RequestTracker tracker;

  public TrackingInputStream(InputStream stream, RequestTracker tracker) {
    this.stream = stream;
    this.tracker = tracker;
  }

  @Override
  public final int available() throws IOException {
    return stream.available();
  }

  /**
   * The stream is closed first; if close throws, finish is skipped.
   */
  @Override
  public final void close() throws IOException {
    stream.close();
    tracker.finish();
  }

  @Override
  public final void mark(int readlimit) {
    stream.mark(readlimit);
  }

  @Override
  public final boolean markSupported() {
    return stream.markSupported();
  }

  /**
   * A single-byte read counts 1 unless it returns -1.
   */
  @Override
  public final int read() throws IOException {
    int result = stream.read();
    if (result == -1) {
      tracker.finish();
    } else {
      // read() returns the byte's value, so one byte is counted.
      tracker.addBytes(1);
    }
    return result;
  }

  @Override
  public final int read(byte[] buffer) throws IOException {
    // The count added is whatever the stream returned, so a zero-length read adds 0.
    int result = stream.read(buffer);
    if (result == -1) {
      tracker.finish();
    } else {
      tracker.addBytes(result);
    }
    return result;
  }

  @Override
  public final int read(byte[] buffer, int offset, int length) throws IOException {
    int result = stream.read(buffer, offset, length);
    if (result == -1) {
      tracker.finish();
    } else {
      tracker.addBytes(result);
    }
    return result;
  }

  @Override
  public final void reset() throws IOException {
    stream.reset();
  }

  /**
   * Skipped bytes do not go through addBytes, so they are not counted.
   */
  @Override
  public final long skip(long byteCount) throws IOException {
    return stream.skip(byteCount);
  }
}
