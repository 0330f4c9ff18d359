package com.dallavan.filemanagerv2.models;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;

/**
 * One row of a file list: a file or folder on disk, or an ad placeholder row.
 */
public class FileItem implements Serializable {
    private String path;
    private String name;
    private boolean directory;
    private long size;
    private long dateModified;
    private boolean ad;

    public FileItem(boolean ad) {
        this.ad = ad;
    }

    public FileItem(File file) {
        path = file.getAbsolutePath();
        name = file.getName();
        directory = file.isDirectory();
        size = directory ? 0 : file.length();
        dateModified = file.lastModified();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFolder() {
        return isDirectory();
    }

    public long getSize() {
        return size;
    }

    public long getDateModified() {
        return dateModified;
    }

    public boolean isAd() {
        return ad;
    }

    /**
     * Items listed under a home shortcut need no mark of their own here.
     */
    public void setShortcut(boolean shortcut) {
    }

    /**
     * True when the item lies outside the primary external storage, on a removable volume.
     */
    public boolean isOnSdCard() {
        return path != null && !path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public FileItem copy() {
        FileItem item = new FileItem(ad);
        item.path = path;
        item.name = name;
        item.directory = directory;
        item.size = size;
        item.dateModified = dateModified;
        return item;
    }
}
