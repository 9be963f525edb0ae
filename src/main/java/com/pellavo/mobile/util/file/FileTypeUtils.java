/*
 * Maps a file name to a numeric file type and to a MIME type, and adds an extension to a title
 * when needed. All three public methods share the private extension helper, which yields the
 * lowercased text after the last dot, or "" when there is none.
 */
package com.pellavo.mobile.util.file;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File type codes from a file name's extension, as the lists show them: 0 unknown, 1 text,
 * 2 word, 3 image, 4 pdf, 5 ppt, 6 audio, 7 video, 8 excel, 9 archive.
 */
public class FileTypeUtils {
    /**
     * The row index is the type code that getFileType returns. All entries are lowercase because
     * extension lowercases its result before matching.
     */
    private static final String[][] EXTENSIONS = {
            {},
            {"txt", "log", "md", "csv", "json", "xml", "html", "htm"},
            {"doc", "docx", "wps", "rtf"},
            {"jpg", "jpeg", "png", "gif", "bmp", "webp", "svg"},
            {"pdf"},
            {"ppt", "pptx"},
            {"mp3", "wav", "flac", "aac", "ogg", "m4a", "wma", "ape"},
            {"mp4", "mkv", "avi", "mov", "wmv", "flv", "rmvb", "3gp", "ts", "webm"},
            {"xls", "xlsx"},
            {"zip", "rar", "7z", "tar", "gz", "bz2", "xz"},
    };

    private static String extension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // lastIndexOf takes only the final suffix: "Report.PDF" gives "pdf" and type 4, and
        // "backup.tar.gz" gives "gz" and type 9. A name with no dot gives "", which matches no
        // listed extension.
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static int getFileType(String fileName) {
        String ext = extension(fileName);
        // Rows are scanned from 1, so type 0 is returned only after every list fails.
        for (int type = 1; type < EXTENSIONS.length; type++) {
            for (String candidate : EXTENSIONS[type]) {
                if (candidate.equals(ext)) {
                    return type;
                }
            }
        }
        return 0;
    }

    public static String getMimeType(File file) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(file.getName()));
        // Extensions that MimeTypeMap does not know fall back to the wildcard type, so callers
        // always get a non-null string.
        return mime != null ? mime : "*/*";
    }

    /**
     * The title as the file name, with the first of the given types as its extension when the
     * title does not already end with one of them.
     */
    public static String buildFileName(String title, ArrayList<String> fileTypes) {
        if (title == null || fileTypes == null || fileTypes.isEmpty()) {
            return title;
        }
        String ext = extension(title);
        for (String type : fileTypes) {
            // The check ignores case on both sides: "notes.TXT" with ["txt"] is returned
            // unchanged, while "notes" with ["txt", "md"] becomes "notes.txt". The first entry is
            // appended exactly as given.
            if (type != null && type.toLowerCase(Locale.ROOT).equals(ext)) {
                return title;
            }
        }
        return title + "." + fileTypes.get(0);
    }
}
