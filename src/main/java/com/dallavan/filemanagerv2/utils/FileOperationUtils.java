package com.dallavan.filemanagerv2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.dallavan.filemanagerv2.models.FileItem;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class FileOperationUtils {

    /**
     * False when the folder already exists or can't be made.
     */
    public static boolean createFolder(Activity activity, File folder) {
        return !folder.exists() && folder.mkdir();
    }

    /**
     * The name of a pending-operation code, or null for codes without one.
     */
    public static String getActionName(Context context, int action) {
        switch (action) {
            case 17:
                return context.getString(R.string.copy);
            case 18:
                return context.getString(R.string.move);
            case 19:
                return context.getString(R.string.delete);
            case 21:
                return context.getString(R.string.restore);
            case 22:
                return context.getString(R.string.rename);
            default:
                return null;
        }
    }

    public static ArrayList<String> toNameList(ArrayList<FileItem> items) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * One numbered line per name: "\n1. a\n2. b".
     */
    public static String formatNames(ArrayList<String> names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sb.append("\n").append(i + 1).append(". ").append(names.get(i));
        }
        return sb.toString();
    }

    public static boolean containsFolder(ArrayList<FileItem> items) {
        for (FileItem item : items) {
            if (item.isDirectory()) return true;
        }
        return false;
    }

    /**
     * Sends the files through the share chooser. False, with nothing sent, when the list is empty
     * or holds a folder.
     */
    public static boolean share(Context context, ArrayList<FileItem> items) {
        if (items.isEmpty() || containsFolder(items)) return false;
        ArrayList<Uri> uris = new ArrayList<>();
        String type = null;
        for (FileItem item : items) {
            File file = new File(item.getPath());
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
            String fileType = getMimeType(file);
            type = type == null || type.equals(fileType) ? fileType : "*/*";
        }
        Intent intent;
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        return true;
    }

    /**
     * Renames src to dst; false when dst exists and overwrite is off. The path and store
     * arguments are the caller's (it updates the stores itself).
     */
    public static boolean renameFile(Context context, File src, File dst, boolean overwrite, String newPath,
                                     boolean updateStores, String oldPath) {
        if (dst.exists()) {
            if (!overwrite) return false;
            dst.delete();
        }
        return src.renameTo(dst);
    }

    static String getMimeType(File file) {
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }
}
