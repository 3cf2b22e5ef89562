package com.tallelor.headsettrackr.util;

/**
 * Convenience Log class for centralizing commonly used logging
 * functionality. All messages are currently suppressed.
 */
public final class Log {
    private static final String HALO = "TalleLor/TrackRHeadset";

    /**
     * Every method has an empty body, so messages callers build are discarded and nothing,
     * including a Throwable, is written.
     */
    public static void e(String pfx, Object message) {
    }


    public static void e(String pfx, Object message, Throwable t) {
    }

    public static void v(String pfx, Object message) {
    }

    public static void i(String pfx, Object message) {
    }

    public static void w(String pfx, Object message) {
    }
}
