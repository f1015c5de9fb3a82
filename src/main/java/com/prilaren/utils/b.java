package com.prilaren.utils;

public class b {

    // File name of a path without folder and extension.
    public static String k(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 keeps the whole name, so ".nomedia" stays ".nomedia", while
        // "a/b.tar.gz" gives "b.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
