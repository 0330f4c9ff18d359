package com.dallavan.filemanagerv2.models;

/**
 * A chip of a type row: an icon, a label and the file extension it filters by ("" for all).
 */
public class FileType {
    public int icon;
    public String name;
    public String extension;
}
