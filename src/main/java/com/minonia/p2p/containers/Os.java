/*
 * Lists the phone platforms a peer may report, each with its lowercase wire name; fromString
 * matches a name exactly and case-sensitively, and anything unmatched becomes unknown.
 */
package com.minonia.p2p.containers;

public enum Os {
    android("android"),
    ios("ios"),
    blackberry("blackberry"),
    windows("windows"),
    unknown("unknown");

    private final String name;

    private Os(String s) {
        name = s;
    }

    public final String toString() {
        return name;
    }

    static public Os fromString(String osName) {
        return osName.equals(android.toString()) ? android:
               osName.equals(ios.toString()) ? ios:
               osName.equals(blackberry.toString()) ? blackberry:
               osName.equals(windows.toString()) ? windows : unknown;
    }
};
