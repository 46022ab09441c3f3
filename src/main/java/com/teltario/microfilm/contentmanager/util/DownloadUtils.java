/*
 * Keeps the record of downloaded content in the DownloadedContentTable provider in step with the
 * matching files on disk. queryDownloadList reads rows back as DownloadedInfo objects, and
 * isDwonloaded checks whether an id is present. setDownloadedInfo copies a content's thumbnail and
 * preview into internal storage, builds a row with the next list_order for its type and inserts
 * it. It then hands the extracted content file to ContentLoader and deletes that file once the
 * loader accepts it. removeDownloadedInfo deletes the extracted folder, every row with the id and
 * the loader's copy, in that order.
 */
package com.teltario.microfilm.contentmanager.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.contentmanager.data.ContentInfo;
import com.teltario.microfilm.contentmanager.data.DownloadedInfo;
import com.teltario.microfilm.contentmanager.provider.DownloadedContentTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DownloadUtils {
    /**
     * Held for the whole of setDownloadedInfo, so two calls through this class cannot interleave
     * reading list_order and inserting; the other methods here run without it.
     */
    private static final Object DBLock = new Object();

    /**
     * Returns every row of the given type, or only rows with id cid and that type when cid is
     * non-null. Each column is copied as text into a new DownloadedInfo. Any exception is printed
     * and the rows read so far are returned, so an empty list can mean either no rows or a failed
     * query.
     */
    public static ArrayList<DownloadedInfo> queryDownloadList(Context context, String type, String cid) {
        String[] projection = new String[]{
                "id",
                "version",
                "name",
                "default_name",
                
                "content_path",
                "thumbnail_path",
                "preview_path",
                "publish_date",
                "expired_duration",
                "available_date",
                "download_date",
                "type",
                "sub_type",
                "enable",
                "ispurchase",
                "list_order",
                "country",
                "size",
                
                "instagram",
                "incentive",
                "common1",
                "common2",
                "common3",
                "common4",
                "common5"};
        String selection = null;
        String[] selectionArgs = null;
        if (cid != null) {
            selection = "id = ?" + " AND " +
                    "type = ?";
            selectionArgs = new String[]{cid, type};
        } else {
            selection = "type = ?";
            selectionArgs = new String[]{type};
        }
        // Sorts on the _id column rather than the content id column, so the rows inserted last
        // come first.
        String sortOrder = "_id DESC";


        Cursor cursor = null;
        ArrayList<DownloadedInfo> repairList = new ArrayList<DownloadedInfo>();

        try {
        	
        	cursor = context.getContentResolver().query(
        			DownloadedContentTable.CONTENT_URI,
        			projection, selection, selectionArgs, sortOrder);
        	
        	// A null cursor leaves the list empty.
        	if (cursor != null) {
	        	// Indexes are looked up once before the loop; getColumnIndex gives -1 for a column
	        	// missing from the result.
	        	int idIndex = cursor.getColumnIndex("id");
				int versionIndex = cursor.getColumnIndex("version");
				int nameIndex = cursor.getColumnIndex("name");
				int defaultNameIndex = cursor.getColumnIndex("default_name");
				
				int contentPathIndex = cursor.getColumnIndex("content_path");
				int thumbnailPathIndex = cursor.getColumnIndex("thumbnail_path");
				int previewPathIndex = cursor.getColumnIndex("preview_path");
				
				int publishDateIndex = cursor.getColumnIndex("publish_date");
				int expiredDurationIndex = cursor.getColumnIndex("expired_duration");
				int availableDateIndex = cursor.getColumnIndex("available_date");
				int downloadDateIndex = cursor.getColumnIndex("download_date");
				int typeIndex = cursor.getColumnIndex("type");
				int subtypeIndex = cursor.getColumnIndex("sub_type");
				int enableIndex = cursor.getColumnIndex("enable");
				int ispurchaseIndex = cursor.getColumnIndex("ispurchase");
				int listOrderIndex = cursor.getColumnIndex("list_order");
				int countryIndex = cursor.getColumnIndex("country");
				int sizeIndex = cursor.getColumnIndex("size");
				int instagramIndex = cursor.getColumnIndex("instagram");

                int incentiveIndex = cursor.getColumnIndex("incentive");
				int common1Index = cursor.getColumnIndex("common1");
				int common2Index = cursor.getColumnIndex("common2");
				int common3Index = cursor.getColumnIndex("common3");
				int common4Index = cursor.getColumnIndex("common4");
				int common5Index = cursor.getColumnIndex("common5");

                while (cursor.moveToNext()) {
                    String id = cursor.getString(idIndex);
                    String version = cursor.getString(versionIndex);
                    String name = cursor.getString(nameIndex);
                    String default_name = cursor.getString(defaultNameIndex);
                    
                    String content_path = cursor.getString(contentPathIndex);
                    String thumb_path = cursor.getString(thumbnailPathIndex);
                    String preview_path = cursor.getString(previewPathIndex);
                    
                    String publish_date = cursor.getString(publishDateIndex);
                    String expired_date = cursor.getString(expiredDurationIndex);
                    String available_date = cursor.getString(availableDateIndex);
                    String download_date = cursor.getString(downloadDateIndex);
                    String content_type = cursor.getString(typeIndex);
                    String sub_type = cursor.getString(subtypeIndex);
                    // Flags are compared as text: only a stored value that reads as "1" yields
                    // true, and 0, null or anything else yields false.
                    boolean enable = "1".equals(cursor.getString(enableIndex));
                    boolean is_purchase = "1".equals(cursor.getString(ispurchaseIndex));
                    String list_order = cursor.getString(listOrderIndex);
					String country = cursor.getString(countryIndex);
					String size = cursor.getString(sizeIndex);
					boolean instagram = "1".equals(cursor.getString(instagramIndex));

                    boolean incentive = "1".equals(cursor.getString(incentiveIndex));
					String common1 = cursor.getString(common1Index);
					String common2 = cursor.getString(common2Index);
					String common3 = cursor.getString(common3Index);
					String common4 = cursor.getString(common4Index);
					String common5 = cursor.getString(common5Index);
					
	    			DownloadedInfo downloadItem = new DownloadedInfo();
	    			downloadItem.setId(id);
	    			downloadItem.setVersion(version);
	    			downloadItem.setName(name);
	    			downloadItem.setDefaultName(default_name);
	    			downloadItem.setContentPath(content_path);
	    			downloadItem.setThumbnailPath(thumb_path);
	    			downloadItem.setPreviewPath(preview_path);
	    			downloadItem.setPublishDate(publish_date);
	    			downloadItem.setExpiredDuration(expired_date);
	    			downloadItem.setAvailableDate(available_date);
	    			downloadItem.setDownloadDate(download_date);
	    			downloadItem.setType(content_type);
	    			downloadItem.setSubType(sub_type);
	    			downloadItem.setEnable(enable);
	    			downloadItem.setIsPurchase(is_purchase);
	    			downloadItem.setListOrder(list_order);
	    			downloadItem.setCountry(country);
	    			downloadItem.setSize(size);
	    			
	    			downloadItem.setInstagram(instagram);

                    downloadItem.setIncentive(incentive);
	    			downloadItem.setCommon1(common1);
	    			downloadItem.setCommon2(common2);
	    			downloadItem.setCommon3(common3);
	    			downloadItem.setCommon4(common4);
	    			downloadItem.setCommon5(common5);
	    			repairList.add(downloadItem);
		        }
        	}
        } catch (Exception e) {
        	// Errors are only printed; the partial list is still returned to the caller.
        	e.printStackTrace();
        } finally {
       		if (cursor != null) {
        		cursor.close();
       		}
        }
        return repairList;
    }
    
    /**
     * Records a finished download of cInfo and registers it with ContentLoader. Returns true only
     * when the loader is ready and accepts the content. A failed loader check returns false but
     * leaves the inserted row and the copied thumbnail and preview in place.
     */
    public static boolean setDownloadedInfo(Context context, ContentInfo cInfo) {
    	synchronized (DBLock) {

	    	String extractFolderPath = cInfo.getContentDataItem().getContentZip().getExtractFolder();
	    	
    		// Internal storage root for this content type, e.g. <filesDir>/Theme for type Theme.
    		String InternalFilePath = context.getFilesDir().getAbsolutePath() + "/" + cInfo.getType();
    		
    		String cacheThumbnailPath = cInfo.getContentDataItem().getThumbnail().getLocalPath();
    		String[] splitThumbnail = cacheThumbnailPath.split("/");
    		// The last path segment is the file name: /cache/x/thumb.png gives thumb.png, which is
    		// stored as <filesDir>/<type>/thumbnail/<id>/thumb.png.
    		String thumbnail_name = splitThumbnail[splitThumbnail.length-1];
    		String thumb_store = InternalFilePath + "/thumbnail/" + cInfo.getContentDataItem().getID() + "/" + thumbnail_name;
    		boolean boolThumbnail = false;
    		// copyfile creates no directories, so a missing <id> folder makes it return false; the
    		// cache path is then recorded instead.
    		if ( copyfile(cacheThumbnailPath, thumb_store) ) {
    			boolThumbnail = true;
    		}
    		
    		String cachePreviewPath = cInfo.getContentDataItem().getPreview().getLocalPath();
    		String[] splitPreview = cachePreviewPath.split("/");
    		String preview_name = splitPreview[splitPreview.length-1];
    		String preview_store = InternalFilePath + "/preview/" + cInfo.getContentDataItem().getID() + "/" + preview_name;
    		boolean boolPreview = false;
    		if ( copyfile(cachePreviewPath, preview_store) ) {
    			boolPreview = true;
    		}
    		
    		String id = cInfo.getContentDataItem().getID();
    		String version = cInfo.getContentDataItem().getVersion();
    		// This parse sits outside any try, so a non-numeric version throws
    		// NumberFormatException out of the method before anything is inserted.
    		int iVersion = Integer.parseInt(version);
    		String name = cInfo.getContentDataItem().getName();
    		String type = cInfo.getType();
    		String subType = cInfo.getSubType();
    		
    		String zipPath = cInfo.getContentDataItem().getContentZip().getLocalZipPath();
    		// The content name is the zip file name without its extension: /dl/abc.zip gives abc,
    		// so content_path becomes <extractFolder>/abc. A zip path with no dot, or whose last
    		// dot comes before the last slash, makes substring throw.
    		int last = zipPath.lastIndexOf('/');
    		int dot = zipPath.lastIndexOf('.');
    		String contentName = zipPath.substring(last + 1, dot);
    		String content_file = extractFolderPath + "/" + contentName;
    		
    		ContentValues values = new ContentValues();
    		values.put("id", id);
    		values.put("version", version);
    		values.put("name", name);
    		values.put("default_name", cInfo.getDefaultName());
    		// The extract folder is stored so that removeDownloadedInfo can delete the whole
    		// folder later.
    		values.put("content_extract__path", extractFolderPath);
    		values.put("content_path", content_file);
    		// Fall back to the cache paths when copying into internal storage failed
    		values.put("thumbnail_path", (boolThumbnail) ? thumb_store : cacheThumbnailPath);
            values.put("preview_path", (boolPreview) ? preview_store : cachePreviewPath);
    		
            values.put("category", cInfo.getCategory());
            values.put("type", type);
            values.put("sub_type", subType);
            values.put("publish_date", cInfo.getPublishDate());
            values.put("expired_duration", cInfo.getExpiredDuration());
            values.put("available_date", cInfo.getAvailableDate());
            // Insert time in epoch milliseconds.
            values.put("download_date", Long.valueOf(System.currentTimeMillis()));
            values.put("ispurchase", Boolean.valueOf(cInfo.getContentDataItem().getIsPurchase()));
            values.put("enable", Boolean.valueOf(cInfo.getContentDataItem().getEnable()));
            values.put("size", Float.valueOf(cInfo.getContentDataItem().getSize()));

            values.put("instagram", Boolean.valueOf(cInfo.getInstagram()));
            values.put("incentive", Boolean.valueOf(cInfo.getIncentive()));
    		// The spare columns hold the literal text "null", not SQL NULL.
    		values.put("common1", "null");
    		values.put("common2", "null");
    		values.put("common3", "null");
    		values.put("common4", "null");
    		values.put("common5", "null");
    		values.put("country", "");
    		
    		String[] projection = new String[]{
    				"type",
    				"list_order"};
    		String selection = "type=?";
    		String[] selectionArgs = {cInfo.getType()};
    		Cursor cursor = null;
    		// list_order becomes one more than the highest existing order for this type. For
    		// example, orders 1, 4, 2 give 2, then 5, then stay 5. No rows give 0, and a null
    		// cursor gives 1.
    		int list_order = 0;
    		try {
    			cursor = context.getContentResolver().query(
            			DownloadedContentTable.CONTENT_URI,
            			projection,
            			selection,
            			selectionArgs, null);
    
    			if ( cursor != null ) { 
    				int listOrderIndex = cursor.getColumnIndex("list_order");
    				while ( cursor.moveToNext() ) {
    					String strOrder = cursor.getString(listOrderIndex);
    					// A null or non-numeric stored order throws here. The catch below returns
    					// false before the insert, though the thumbnail and preview copies have
    					// already been made.
    					int intOrder = Integer.parseInt(strOrder);
    					if ( intOrder >= list_order ) {
    						list_order = intOrder + 1;
    					}
    				}
    			} else {
    				list_order = 1;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			return false;
    		} finally {
    			if ( cursor != null ) {
    				cursor.close();
    			}
    		}
    		values.put("list_order", Integer.valueOf(list_order));
    		
    		try {
                // An existing id is only logged; the insert still runs, so one id can end up in
                // several rows.
                if ( isDwonloaded(context, id) ) {
                	Log.d("DownloadUtils", "Content already exists: " + id);
                }
    			context.getContentResolver().insert(DownloadedContentTable.CONTENT_URI, values);
    
                // The cast needs an Activity. Any other Context throws ClassCastException after
                // the insert, and the outer catch does not handle it, so it reaches the caller.
                ContentLoader mLoader = new ContentLoader((Activity) context);
    			try {
    	    		// Unknown types map to -1. A Sticker with a null subType throws, which the
    	    		// inner catch turns into false.
    	    		int loadType = convertContentType(type, subType);
    	    		// Both the loader's readiness and its acceptance of this id, file, type code
    	    		// and numeric version are needed for success. Only then is the extracted file
    	    		// removed and the font cleanup run.
    	    		if (mLoader.getIsReady() && mLoader.checkContent(id, content_file, loadType, iVersion)) {
    	    			Log.e("DownloadUtils", "Load success");
    	    			File file = new File(content_file);
    	    			if ( file.exists() ) {
    	    				deleteFile(file);
    	    			}
    	    			try {
    		    			// getExternalFilesDir returns null when shared storage is unavailable,
    		    			// and the font cleanup is then skipped.
    		    			file = context.getExternalFilesDir(null);
    		    			if ( file != null ) {
    		    				String path = file.getPath();
    		    				File fontFiles = new File(path + "/Content/ffe688a5014306635cd935f7169187b7db387cd5");
    		    				if (fontFiles.isDirectory()) {
    		    					// Deletes each name listed in
    		    					// ContentLoader.Content_Delete_Font that exists in that
    		    					// folder. Failures are ignored, and errors here still end in a
    		    					// true return.
    		    					for(String fontFile : ContentLoader.Content_Delete_Font) {
    		    					    File f = new File(fontFiles, fontFile);
    		    					    if(f.exists()) {
    		    					    	Log.e("DownloadUtils", "delete: " + f.toString());
    		    					    	f.delete();
    		    					    }
    		    					}
    		    				}
    	    				}
    	    			} catch (Exception e) {
    	    				e.printStackTrace();
    	    			}
    	    			return true;
    	    		}
    	    		// Reached when the loader is not ready or rejects the content; the inserted
    	    		// row stays in the table.
    	    		Log.e("DownloadUtils", "Load fail");
    	    		return false;
    			} catch (Exception e) {
    				e.printStackTrace();
    				return false;
    			}
    		} catch (IllegalStateException | SQLException e) {
    			e.printStackTrace();
    			return false;
    		}
    	}
    }

    /**
     * Copies srFile to dtFile through a 1 KB buffer, replacing any existing dtFile. Returns true
     * only if every read and write succeeds. Any exception, such as a missing source file or a
     * missing destination folder, is logged and gives false.
     */
    private static boolean copyfile(String srFile, String dtFile){
        InputStream inStream = null;
        OutputStream outStream = null;
        try{
            File srcFile = new File(srFile);
            File dstFile = new File(dtFile);

            inStream = new FileInputStream(srcFile);
            outStream = new FileOutputStream(dstFile);

            byte[] buffer = new byte[1024];

            int length;
            //copy the file content in bytes
            while ( (length = inStream.read(buffer)) > 0){
                outStream.write(buffer, 0, length);
            }

            // The streams are closed here and again in finally; a second close of an already
            // closed file stream has no effect.
            inStream.close();
            outStream.close();

            return true;
        } catch (Exception e) {
            Log.w("DownloadUtils","Copy file error: " + e.toString());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
    // Maps the store's type and sub type to the content type code used by ContentLoader
    private static int convertContentType(String type, String subType) {
    	// Matching is exact and case-sensitive; unknown types keep -1. For example, ("Sticker",
    	// "SoundSticker") gives 7, a Sticker with any other sub type gives 5, and Font shares code
    	// 6 with AnimSticker.
    	int loadType = -1;
    	if ( type.equals("Theme") ) {
    		loadType = 1;
    	} else if ( type.equals("Sticker") ) {
    		if ( subType.equals("AnimSticker") ) {
    			loadType = 6;
    		} else if ( subType.equals("SoundSticker") ) {
    			loadType = 7;
    		} else {
    			loadType = 5;
    		}
    	} else if ( type.equals("Font") ) {
    		loadType = 6;
    	} else if ( type.equals("Music") ) {
    		loadType = 3;
    	} else if ( type.equals("Slideshow") ) {
    		loadType = 13;
        } else if ( type.equals("VideoShow") ) {
            loadType = 14;
        }
    	return loadType;
    }
    
    /**
     * True when at least one row has id downloadId. A null cursor, no match or a query error all
     * give false.
     */
    public static boolean isDwonloaded(Context context, String downloadId) {
    	String[] projection = new String[]{"id"};
    	String selection = "id=?";
    	String[] selectionArgs = {downloadId};
    	Cursor cursor = null;
    	try {
    		cursor = context.getContentResolver().query(DownloadedContentTable.CONTENT_URI,
    				projection, selection, selectionArgs, null);
    		if ( cursor == null ) {
    			return false;
    		}
    		if ( cursor.getCount() >= 1 ) {
    			return true;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if ( cursor != null ) {
    			cursor.close();
    		}
    	}
    	return false;
    }

    /**
     * Reads the first row for downloadId and deletes its extract folder recursively. It then
     * deletes every row with that id and asks ContentLoader to drop the content. Nothing happens
     * when no row matches, and all errors are only printed.
     */
    public static void removeDownloadedInfo(Context context, String downloadId) {
        Log.d("DownloadUtils", "removeDownloadedInfo id=" + downloadId);
        String[] projection = new String[]{"id",
               "content_extract__path"};
        String selection = "id=?";
        String[] selectionArgs = {downloadId};

        Cursor cursor = null;
        String contentPath;
        try {
            cursor = context.getContentResolver().query(
                    DownloadedContentTable.CONTENT_URI,
                    projection, selection, selectionArgs, null);
            if (cursor != null) {
                int contentPathIndex = cursor.getColumnIndex("content_extract__path");
                if ( cursor.moveToFirst() ) {
                    // A null stored path makes new File throw NullPointerException. The outer
                    // catch handles it, and the row is then left undeleted.
                    contentPath = cursor.getString(contentPathIndex);
                    Log.i("DownloadUtils", "removeDownloadedInfo contentPath=" + contentPath);
                    File file = new File(contentPath);
                    if (file.exists()) {
                        deleteFile(file);
                    }
                    // Runs only after the folder delete, and removes every row with the id, not
                    // just the first one read.
                    context.getContentResolver().delete(DownloadedContentTable.CONTENT_URI,
                            selection, selectionArgs);
                    // A non-Activity context throws ClassCastException here, after the rows are
                    // already gone. A DelContent failure is likewise printed without restoring
                    // them.
                    ContentLoader mLoader = new ContentLoader((Activity) context);
                    try {
                        mLoader.DelContent(downloadId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes depth-first, with children before their directory, because File.delete removes only
     * empty directories. Delete results are not checked, so failures pass silently.
     */
    private static void deleteFile(File file) {
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for(File f : files) {
                deleteFile(f);
            }
        }
        file.delete();
    }
}
