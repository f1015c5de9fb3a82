/*
 * Holds a single Context in a mutable static field for global access.
 */
package com.prilaren.utils;

import android.content.Context;

public class AppContext {

    public static Context context;
}
