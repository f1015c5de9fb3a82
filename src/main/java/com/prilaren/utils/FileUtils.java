/*
 * Static helpers for copying, creating, deleting, reading, writing and zipping files. Most
 * operations call prepareFile first so that missing parent folders exist, and they move bytes
 * through copy with an 8 KB buffer. Failures are reported as false or null after printing the
 * stack trace rather than thrown. readFile and writeFile are plain aliases of readText and
 * writeText.
 */
package com.prilaren.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static boolean copyFile(File src, File dst) {
        // Returns false without creating anything when either file is null or the source is
        // missing.
        if (src == null || dst == null || !src.exists()) {
            return false;
        }
        prepareFile(dst);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String src, String dst) {
        // Short-circuits to false on a null path before any File is built.
        return src != null && dst != null && copyFile(new File(src), new File(dst));
    }

    public static boolean copyFile(String src, String dst, boolean overwrite) {
        // With overwrite off, an existing destination counts as success even if its content
        // differs from the source.
        if (!overwrite && new File(dst).exists()) {
            return true;
        }
        return copyFile(src, dst);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at the end of the stream, and n may be smaller than the buffer, so
        // only n bytes are written each time.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static File createFile(String path) {
        File file = new File(path);
        prepareFile(file);
        try {
            // createNewFile returns false for an existing file; either way the File is returned,
            // and an IOException is only logged.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void prepareFile(File file) {
        File parent = file.getParentFile();
        // Creates all missing ancestors; a bare file name has a null parent and needs nothing.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles returns null for a plain file, so recursion only walks directories; children
        // go first because a non-empty directory cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // The result reflects only this entry; a child that could not be removed makes its
        // directory's delete fail as well.
        return file.delete();
    }

    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1, so the whole path is returned.
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public static long getFileSize(Context context, String path) {
        if (path == null) {
            return 0;
        }
        if (path.startsWith("content://")) {
            try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(path), "r")) {
                return fd == null ? 0 : fd.getLength();
            } catch (Exception e) {
                return 0;
            }
        }
        // File.length gives 0 for a missing file.
        return new File(path).length();
    }

    public static String readText(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            // The whole file is buffered in memory, then decoded as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readFile(String path) {
        return readText(path);
    }

    public static boolean writeText(String text, String path) {
        // A null text returns false before any folder or file is created.
        if (text == null) {
            return false;
        }
        File file = new File(path);
        prepareFile(file);
        // An existing file is truncated and replaced, not appended to.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean writeFile(String text, String path) {
        return writeText(text, path);
    }

    public static boolean zipFiles(String[] paths, String zipPath) {
        prepareFile(new File(zipPath));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : paths) {
                File file = new File(path);
                // Entries are named by file name only; two inputs with the same name make
                // putNextEntry throw, and the method returns false.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
            // Any missing or unreadable input stops the loop and returns false, and the archive
            // written so far stays on disk.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
