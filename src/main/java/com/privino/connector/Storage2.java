/*
 * Looks up Environment.getExternalStoragePublicDirectory by reflection once, when the class loads,
 * so the call can be made only where the platform provides it. When the method is absent the field
 * stays null, and calling getExternalStoragePublicDirectory then throws NullPointerException to
 * the caller.
 */
package com.privino.connector;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Storage2 {

    public static Method mGetExternalStoragePublicDirectory;
    static {
        initCompatibility();
    }
    private static void initCompatibility() {
        try {
            mGetExternalStoragePublicDirectory = Environment.class.getMethod("getExternalStoragePublicDirectory",
                    new Class[] { String.class });
        } catch (NoSuchMethodException e) {
        }
    }
    
    /**
     * Returns null when the invoked method throws or is inaccessible.
     */
    static File getExternalStoragePublicDirectory(String type) {
        File path = null;
        try {
            path = (File) mGetExternalStoragePublicDirectory.invoke(null, type);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return path;
    }
}
