package com.dallavan.filemanagerv2.models;

/**
 * A home shortcut (category) by position, with its title.
 */
public class ShortcutItem {
    public int position;
    public String name;

    public ShortcutItem(int position, String name) {
        this.position = position;
        this.name = name;
    }
}
