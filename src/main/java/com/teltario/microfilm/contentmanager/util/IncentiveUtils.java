/*
 * Stores per-content incentive flags (invite and auto_download) in the IncentiveContentTable
 * provider, keyed by content id. queryIncentiveInfo reads a row back. setIncentiveAutoDownload
 * uses that read to choose between update and insert, under a static lock so two of its calls do
 * not both insert the same id. removeIncentiveInfo deletes by id.
 */
package com.teltario.microfilm.contentmanager.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.teltario.microfilm.contentmanager.data.IncentiveInfo;
import com.teltario.microfilm.contentmanager.provider.IncentiveContentTable;

public class IncentiveUtils {

    /**
     * Serializes setIncentiveAutoDownload only; reads and deletes do not take it.
     */
    private static final Object DBLock = new Object();

    /**
     * Returns the matching row as an IncentiveInfo. It returns null when nothing matches, the
     * cursor is null or the query fails. Flags are true only for a stored value that reads as "1".
     */
    public static IncentiveInfo queryIncentiveInfo(Context context, String id) {
        String[] projection = new String[]{"id", "invite", "auto_download"};
        String selection = "id = ?";
        String[] selectionArgs = {id};

        IncentiveInfo repairItem = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    IncentiveContentTable.CONTENT_URI,
                    projection, selection, selectionArgs, null);

            if (cursor != null) {
                int idIndex = cursor.getColumnIndex("id");
                int inviteIndex = cursor.getColumnIndex("invite");
                int autoDownloadIndex = cursor.getColumnIndex("auto_download");
                // Each row replaces repairItem, so with duplicate ids the last row read is
                // returned.
                while (cursor.moveToNext()) {
                    String resultID = cursor.getString(idIndex);
                    boolean invite = "1".equals(cursor.getString(inviteIndex));
                    boolean autoDownload = "1".equals(cursor.getString(autoDownloadIndex));

                    repairItem = new IncentiveInfo();
                    repairItem.setId(resultID);
                    repairItem.setInvite(invite);
                    repairItem.setAutoDownload(autoDownload);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return repairItem;
    }

    public static void setIncentiveAutoDownload(Context context, String cid, boolean isAutoDownload) {
        synchronized (DBLock) {
            ContentValues values = new ContentValues();
            values.put("id", cid);
            // invite is set to 1 on both update and insert, so changing auto download also marks
            // the content as invited.
            values.put("invite", 1);
            values.put("auto_download", isAutoDownload ? 1 : 0);

            try {
                // A failed query also yields null, which leads to an insert rather than an update.
                IncentiveInfo info = queryIncentiveInfo(context, cid);
                if (info != null) {
                    String selection = "id = ?";
                    String[] selectionArgs = {cid};
                    context.getContentResolver().update(IncentiveContentTable.CONTENT_URI, values, selection, selectionArgs);
                } else {
                    context.getContentResolver().insert(IncentiveContentTable.CONTENT_URI, values);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes every row with this id. Errors are printed and ignored, and the lock is not taken.
     */
    public static void removeIncentiveInfo(Context context, String contentId) {
        Log.d("IncentiveUtils", "removeIncentiveInfo contentId=" + contentId);
        try {
            String selection = "id=?";
            String[] selectionArgs = {contentId};
            context.getContentResolver().delete(IncentiveContentTable.CONTENT_URI, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
