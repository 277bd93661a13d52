/*
 * Plain data holder for one drawer menu row: its click identifier, title string resource, row type
 * and whether help is shown. The shorter constructors leave help hidden, and the two-argument one
 * also sets the identifier to -1 for rows created without an id.
 */
package com.jalmetor.mask.chatroom.menu;

/**
 * A simple POJO to represent an item in a drawer menu/submenu.
 *
 */
public class MenuItem {
    // Identifiers
    public int mIdentifier;
    public int mTitleResource;
    public int mType;

    public boolean mHelpVisible;

    public MenuItem(int titleResource, int type) {
        this(-1, titleResource, type, false);
    }

    public MenuItem(int id, int titleResource, int type) {
        this(id, titleResource, type, false);
    }

    public MenuItem(int identifier, int titleResource, int type, boolean helpVisible) {
        mIdentifier = identifier;
        mTitleResource = titleResource;
        mType = type;

        mHelpVisible = helpVisible;
    }
}
