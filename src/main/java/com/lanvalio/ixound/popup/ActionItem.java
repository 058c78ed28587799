/*
 * Holds the id, title and optional icon that QuickAction.addActionItem reads straight from these
 * package-private fields to build one row.
 */
package com.lanvalio.ixound.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction}: its id, title and optional icon.
 */
public class ActionItem {

    int mActionId;
    String mTitle;
    Drawable mIcon;

    public ActionItem(int actionId, String title, Drawable icon) {
        mActionId = actionId;
        mTitle = title;
        mIcon = icon;
    }
}
