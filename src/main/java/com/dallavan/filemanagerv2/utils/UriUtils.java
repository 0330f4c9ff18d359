package com.dallavan.filemanagerv2.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

public class UriUtils {

    /**
     * The file path a document tree grant stands for. A tree id reads "volumeId:rest": "primary"
     * is the external storage, any other id the storage volume of that uuid. Null when the volume
     * isn't found.
     */
    public static String getPathFromTreeUri(Uri treeUri) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String root = getVolumeRoot(parts[0]);
        if (root == null) return null;
        String rest = parts.length > 1 ? parts[1] : "";
        return rest.isEmpty() ? root : root + "/" + rest;
    }

    private static String getVolumeRoot(String volumeId) {
        if ("primary".equals(volumeId)) return Environment.getExternalStorageDirectory().getAbsolutePath();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        StorageManager manager = (StorageManager) Preferences.getContext().getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (volumeId.equals(volume.getUuid()) && dir != null) return dir.getAbsolutePath();
        }
        return null;
    }
}
