/*
 * Lists the mounted storage-volume roots and wraps FileCryptor's stream routines for pairs of
 * java.io.File files. Each encrypt or decrypt method opens src for reading and dst for writing in
 * one try-with-resources block. It hands both streams to FileCryptor with a fixed key size and
 * closes both whether the cipher succeeds or throws. Nothing is cached; every call works on the
 * files as they are at that moment.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import base.crypto.FileCryptor;

import app.fileio.file.FileInfo;

/**
 * The app's shared storage helpers: the mounted storage-volume roots, and AES encryption of
 * java.io.File files in base.crypto.FileCryptor's format, so both file-system modes read each
 * other's outputs. dst must exist; it is written from its start.
 */
public class StorageHelpers {

    /**
     * Returns one entry per mounted storage volume, the volume's root taken from the app's external
     * files folder on it (the part before "/Android/data/"). A root the app may write is marked selected.
     */
    public static ArrayList<FileInfo> getStorageRoots(Context context) {
        ArrayList<FileInfo> roots = new ArrayList<>();
        // getExternalFilesDirs gives one folder per volume and may hold null for a volume that is
        // not available, hence the null check before the state query.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
                continue;
            String path = dir.getAbsolutePath();
            // For example /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0;
            // when the marker is missing (-1) or sits at index 0, the whole path is used.
            int cut = path.indexOf("/Android/data/");
            FileInfo root = new FileInfo(cut > 0 ? path.substring(0, cut) : path);
            root.selected = root.canWrite();
            roots.add(root);
        }
        return roots;
    }

    /** Encrypts src into dst with a 256-bit key. */
    public static void encrypt256(String password, File src, File dst) throws IOException, GeneralSecurityException {
        // If opening dst fails, the already opened src is still closed. The key size is not stored
        // in the output, so a file must be decrypted with the size it was encrypted with.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            FileCryptor.encrypt(in, out, password, 256);
        }
    }

    /** Encrypts src into dst with a 128-bit key. */
    public static void encrypt128(String password, File src, File dst) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            FileCryptor.encrypt(in, out, password, 128);
        }
    }

    /** Decrypts src into dst with a 256-bit key. */
    public static void decrypt256(String password, File src, File dst) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            FileCryptor.decrypt(in, out, password, 256);
        }
    }

    /** Decrypts src into dst with a 128-bit key. */
    public static void decrypt128(String password, File src, File dst) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            FileCryptor.decrypt(in, out, password, 128);
        }
    }
}
