package com.dallavan.filemanagerv2.models;

/**
 * One level of a folder history: the folder and the list position to return to.
 */
public class PathEntry {
    public String path;
    public int position;

    public PathEntry(String path, int position) {
        this.path = path;
        this.position = position;
    }
}
