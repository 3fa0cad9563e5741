package com.mireto.sdk;

import android.os.SystemClock;

/**
 * Process-wide clock that measures elapsed time from a fixed base, so later changes to the device
 * wall clock do not shift its result.
 */
public final class SyncedClock {

  public static TimeSource clock =
      new TimeSource() {

        // elapsed time since system boot, as of the moment this clock was created
        public long bootElapsed = SystemClock.elapsedRealtime();

        // device wall time since epoch, as of the moment this clock was created
        public long startWallTime = System.currentTimeMillis();

        // server time at the point the server time was set if the server time was set, -1 otherwise
        public long serverTime = -1;

        // amount of time that passed since system boot, as of the moment when the server time was
        // set
        public long serverTimeSetElapsed;

        @Override
        public final synchronized long getTime(boolean forceMonotonic) {
          long time;
          long elapsed;
          // Server time is the base only when it is positive and monotonic time was requested.
          // Example: server time 1000 set at elapsed 50, read at elapsed 80, gives 1030.
          if (serverTime <= 0 || !forceMonotonic) {
            time = startWallTime;
            elapsed = bootElapsed;
          } else {
            time = serverTime;
            elapsed = serverTimeSetElapsed;
          }

          return time + SystemClock.elapsedRealtime() - elapsed;
        }

        @Override
        public final synchronized void setServerTime(long serverTime) {
          this.serverTime = serverTime;
          this.serverTimeSetElapsed = SystemClock.elapsedRealtime();
        }

        @Override
        public final boolean hasServerTime() {
          return serverTime > -1;
        }
      };

  public static long getTime(boolean forceMonotonic) {
    return clock.getTime(forceMonotonic);
  }

  public static void setServerTime(long serverTime) {
    clock.setServerTime(serverTime);
  }

  public static boolean hasServerTime() {
    return clock.hasServerTime();
  }
}
