package com.veldevik.redalertwallpaper;

import android.os.Bundle;

/**
 * A notification posted or removed in the system, as the notification listener service reports
 * it. extras holds every extra of the report (ticker text, icon id, content view...), or null for
 * a removal.
 */
public class PostedNotification {
    public final String packageName;
    public final int id;
    public final long postTime;
    public final String tag;
    public final String key;
    public final String groupKey;
    public final String shortcut;
    public final String title;
    public final int flags;
    public final int visibility;
    public final String category;
    public final boolean canMarkReadOrReply;
    /**
     * Kept as passed, not copied: later changes to the caller's Bundle show through here.
     */
    public final Bundle extras;

    /**
     * Only copies its arguments; none is checked, so any reference may be null.
     */
    public PostedNotification(String packageName, int id, long postTime, String tag, String key,
            String groupKey, String shortcut, String title, int flags, int visibility,
            String category, boolean canMarkReadOrReply, Bundle extras) {
        this.packageName = packageName;
        this.id = id;
        this.postTime = postTime;
        this.tag = tag;
        this.key = key;
        this.groupKey = groupKey;
        this.shortcut = shortcut;
        this.title = title;
        this.flags = flags;
        this.visibility = visibility;
        this.category = category;
        this.canMarkReadOrReply = canMarkReadOrReply;
        this.extras = extras;
    }
}
