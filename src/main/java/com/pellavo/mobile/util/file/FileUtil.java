/*
 * Reads and writes whole files as UTF-8 text. Each public overload resolves a File, either under
 * Context.getFilesDir or under a given directory path, and passes it to the private read or write.
 * A read failure is thrown to the caller as IOException, but a write failure is only logged and
 * reported as false.
 */
package com.pellavo.mobile.util.file;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes small text files, in the app's files folder or in a given folder.
 */
public class FileUtil {

    public static String readFile(Context context, String name) throws IOException {
        return read(new File(context.getFilesDir(), name));
    }

    public static String readFile(String dir, String name) throws IOException {
        return read(new File(dir, name));
    }

    public static boolean writeFile(Context context, String content, String name) {
        return write(new File(context.getFilesDir(), name), content);
    }

    public static boolean writeFile(String content, String dir, String name) {
        return write(new File(dir, name), content);
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file's length when the file is opened, so the whole
            // file is read into memory at once.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the loop keeps filling from off. It stops
            // when the buffer is full or the stream returns no more bytes. off then counts the
            // bytes actually read.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            // Only the first off bytes are decoded, so a file that shrank after being measured
            // gives a shorter string rather than trailing zero bytes.
            return new String(data, 0, off, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static boolean write(File file, String content) {
        try {
            File parent = file.getParentFile();
            // Missing parent folders are created first. If mkdirs fails, the failure shows up as
            // an IOException from the FileOutputStream constructor and ends in the false return.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // FileOutputStream without an append flag truncates an existing file, so each write
            // replaces the whole content.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
