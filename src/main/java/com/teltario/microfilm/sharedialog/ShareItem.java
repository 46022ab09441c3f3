package com.teltario.microfilm.sharedialog;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * Holds one share target with its usage count accmulate, ordered so that larger counts come first.
 */
public class ShareItem implements Comparable<ShareItem>{
    public String appName;
    public Drawable icon;
    public String clsName;
    public String pkgName;
    public int accmulate;

    public ShareItem(String appName, Drawable icon, String clsName, String pkgName, int accmulate) {
        this.appName = appName;
        this.icon = icon;
        this.clsName = clsName;
        this.pkgName = pkgName;
        this.accmulate = accmulate;
    }

    public static class Comparators {
        public static Comparator<ShareItem> ACCMULATE = new Comparator<ShareItem>() {
            @Override
            public int compare(ShareItem item1, ShareItem item2) {
                // Subtracting item1 from item2 sorts in descending order: counts 5 and 3 give 3 -
                // 5 = -2, so the item with 5 goes first.
                return (item2.accmulate - item1.accmulate);
            }
        };
    }

    @Override
    public int compareTo(ShareItem another) {
        // Natural order reuses the same comparator, so Collections.sort on a list of these also
        // sorts descending.
        return Comparators.ACCMULATE.compare(this, another);
    }

}
