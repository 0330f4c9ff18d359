/*
 * Maps a path to one of the int kind constants using the lowercase text after its last dot;
 * folders return FOLDER without looking at the name. Unknown extensions, and names without one,
 * come out as OTHER.
 */
package com.dallavan.filemanagerv2.utils;

import java.util.Locale;

/**
 * The kind of a file, by its extension.
 */
public class FileKindUtils {
    public static final int FOLDER = 0;
    public static final int OTHER = 1;
    public static final int VIDEO = 2;
    public static final int AUDIO = 3;
    public static final int DOCUMENT = 4;
    public static final int APK = 5;
    public static final int ARCHIVE = 6;
    public static final int IMAGE = 8;

    public static int getKind(String path, boolean isDirectory) {
        if (isDirectory) return FOLDER;
        // With no dot, lastIndexOf gives -1 and the whole path is used, so "/a/README" is OTHER; a
        // dot in a folder name gives "b/file" for "/a.b/file", also OTHER. Locale.ROOT keeps "GIF"
        // as "gif" even in a Turkish locale.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return IMAGE;
            case "mp4": case "mkv": case "avi": case "mov": case "3gp": case "webm":
                return VIDEO;
            case "mp3": case "wav": case "ogg": case "m4a": case "aac": case "flac":
                return AUDIO;
            case "pdf": case "doc": case "docx": case "xls": case "xlsx": case "ppt": case "pptx":
            case "txt": case "rtf": case "odt":
                return DOCUMENT;
            case "apk":
                return APK;
            // Only the last extension counts, so "x.tar.gz" is ARCHIVE through "gz".
            case "zip": case "rar": case "7z": case "tar": case "gz":
                return ARCHIVE;
            default:
                return OTHER;
        }
    }
}
