package com.mireto.sdk;

import java.io.IOException;
import java.io.OutputStream;

// Counts the request body bytes written through it into the tracker.
public final class TrackingOutputStream extends OutputStream {
  public final OutputStream stream;
  public final RequestTracker tracker;

  public TrackingOutputStream(OutputStream stream, RequestTracker tracker) {
    this.stream = stream;
    this.tracker = tracker;
  }

  @Override
  public final void write(int b) throws IOException {
    stream.write(b);
    tracker.requestBytes++;
  }

  @Override
  public final void write(byte[] buffer, int offset, int length) throws IOException {
    stream.write(buffer, offset, length);
    tracker.requestBytes += length;
  }

  @Override
  public final void flush() throws IOException {
    stream.flush();
  }

  @Override
  public final void close() throws IOException {
    stream.close();
  }
}
