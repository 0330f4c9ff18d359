package com.dallavan.filemanagerv2.models;

import java.io.Serializable;

/**
 * A storage root shown on the home screen: internal storage (kind 0) or a removable volume (kind 1).
 */
public class StorageModel implements Serializable {
    public static final int KIND_INTERNAL = 0;
    public static final int KIND_REMOVABLE = 1;

    public String name;
    public String path;
    public int kind;

    public StorageModel(String name, String path, int kind) {
        this.name = name;
        this.path = path;
        this.kind = kind;
    }
}
