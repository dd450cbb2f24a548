/*
 * Detects the operating system once, when the class loads, from the lower-cased os.name property,
 * and records for each platform whether it counts as Unix-like, which holds for all but windows.
 */
package com.nortetix.infrastructure;

import java.util.Locale;

public enum Platform {
    mac(true), windows(false), linux(true), other(true);

    public static Platform current;
    public boolean unixLike;

    static {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Tests run in the order mac, windows, linux; any other name, or a missing property read
        // as empty, gives other.
        current = os.startsWith("mac") ? mac : os.startsWith("windows") ? windows : os.contains("linux") ? linux : other;
    }

    Platform(boolean unixLike) {
        this.unixLike = unixLike;
    }

    public static boolean isMac() {
        return current == mac;
    }

    public static boolean isWin() {
        return current == windows;
    }

    public static boolean isLin() {
        return current == linux;
    }
}
