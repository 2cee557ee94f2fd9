package com.mivorio.dev742675.app874712;

/** Formats a position or duration in milliseconds as "m:ss". */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        int s = seconds % 60;
        return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
    }
}
