/*
 * Decodes byte arrays as UTF-8 and declares native entry points next to public static methods
 * whose bodies are empty or return fixed values (getStatus 0, isPathAllowed and canAccess false).
 * The static initializer reads the external storage directory once, at class load, into a private
 * field. Native methods have no Java body; the runtime binds them to a loaded library, and calling
 * one before then throws UnsatisfiedLinkError.
 */
package com.alterel.util;

import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class a {
    private static String defaultSdCardPath;

    static {
        // Runs once at class initialization, so the stored path reflects storage state when the
        // class is first used, not at later calls.
        defaultSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void initialize() {

    }

    public static void insertRecord(String table, String value) {

    }


    public static int getStatus() {
        return 0;
    }

    public static String getDescription() {
        return "";
    }

    /**
     * Returns null, after printing the stack trace, if the charset name is rejected; a null array
     * makes the String constructor throw NullPointerException.
     */
    public static String bytesToString(byte[] b) {
        String string = null;
        try {
            string = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }
    public static void logMessage(String msg, String info) {

    }

    public static boolean isPathAllowed(String path) {
        return false;

    }
    public static boolean canAccess(String path) {
        return false;
    }

    /**
     * Same-named overloads differ only by parameter list, so the argument types fix at compile
     * time which native entry runs.
     */
    public static native boolean a(String path);
    public static native boolean b(String path, int flags);
    public static native boolean a(
            String path,
            int flags,
            IProgressCtrl ctrl,
            List<String> paths,
            List<String> keywords);

    public static native void b(
            String path,
            int flags,
            IProgressCtrl ctrl,
            long[] result,
            List<String> list,
            d callback );

    public static native void b(
            String path,
            int flags,
            IProgressCtrl ctrl,
            long[] result,
            List<String> list,
            d callback,
            boolean flag);

    public static native void b(int[] ids, List<String> names);
    public static native void c(
            int[] ids,
            List<String> filters,
            int flags,
            int mode,
            List<String> pathList,
            List<String> nameList,
            d callback);

    public static native boolean c(
            String path, //0
            int flags,   //1
            boolean continueOnError, //2
            boolean followLink,   //3
            int mode, //4
            IProgressCtrl ctrl, // 5
            long[] result, //6
            long[] result2,  // 7
            List<String> excludes, // 8
            List<String> includes, // 9
            g filter   // 10
            );

    public static native f a(
            String path, INameFilter filter
            );

    public static native void b(
            String path,
            IProgressCtrl ctrl,
            int maxDepth,
            int maxDepth2,
            int flag1,
            List<String> folders,
            List<SpecialFolder> files,
            int flag2,
            IPathScanCallback callback
            );

    public static native void a(
            String path,
            int flags,
            IProgressCtrl ctrl,
            long[] result,
            List<String> list);

    public static native long b(String path);
}
