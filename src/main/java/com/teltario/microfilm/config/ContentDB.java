/*
 * Manages the app's local SQLite content database. onCreate builds four tables (content items,
 * content elements, drafts and recommendations), seeds fixed preloaded content rows, and registers
 * any default draft or recommendation folder found in external storage. onUpgrade runs some steps
 * gated on the old version, then a fall-through switch that replays the schema changes from the
 * old version onward, moving draft describe.json files into Recommend folders. The helpers share
 * the Context held in mContext for external-file paths and assets. Each helper works on the
 * SQLiteDatabase that SQLiteOpenHelper passes in, inside its create or upgrade transaction.
 */
package com.teltario.microfilm.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.JsonReader;
import android.util.Log;

import com.teltario.microfilm.util.SHA1;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The superclass calls onCreate when Content.db does not exist yet, and onUpgrade when the stored
 * schema version is below VERSION.
 */
public class ContentDB extends SQLiteOpenHelper{
	private final static String TAG = "ContentDB";
	private final static String TABLE1_CONTENT = "contentbox";
	private final static String TABLE2_ELEMENT = "contentelement";
	private final static String TABLE3_DRAFT = "mydraft";
	private final static String TABLE4_RECOMMEND = "myrecommend";
	/**
	 * Raising this value makes the superclass call onUpgrade on existing installs with their old
	 * version number, so each new version needs a matching step there.
	 */
	private final static int VERSION = 6;
	private final static String DATABASE_NAME = "Content.db";
	/**
	 * Used by the migration helpers for external-files paths, bundled assets and the storage
	 * check.
	 */
	private Context mContext;
	public ContentDB(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column is declared LONG PRIMARY KEY rather than INTEGER PRIMARY KEY, so SQLite
		// does not make it a rowid alias and assigns no value itself. Every insert into this table
		// in this class supplies an explicit id.
		db.execSQL( "CREATE TABLE " + TABLE1_CONTENT + " (" + 
				"id LONG PRIMARY KEY, " +
				"type INTEGER, " + 
				"version INTEGER, " +
				"showindex INTEGER, " +

				"newicon BOOL, " +
				"contentid TEXT, " +
				"adddate LONG, " +
				"ispreload BOOL, " +
				"incentive INTEGER, " +
				"expiredate LONG, " +
				"common1 INTEGER, " +
				"common2 INTEGER, " +
				"common3 INTEGER, " +
				"common4 INTEGER, " +
				"common5 INTEGER " +
                ")" );
		
		// This table has no primary key, so several element rows may share an id. updateMusic
		// finds rows here by type and path.
		db.execSQL( "CREATE TABLE " + TABLE2_ELEMENT + " (" + 
				"id LONG," +
				"refid LONG," + 
				"type INTEGER, " +
				"path TEXT, " +
				"lmdfytime LONG, " +
				"isencrypt BOOL," +
				"ratio INTEGER  " +
                ")" );
		
		
		// Here id is INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it, as
		// InsertDraftInfo does. That assigned id then names the draft's folder under Project.
		db.execSQL( "CREATE TABLE " + TABLE3_DRAFT + " (" +
				"id INTEGER PRIMARY KEY," +
				"type INTEGER, " +
				"lmdfytime LONG, " +
				"selectid LONG," +
				"checksum TEXT  " +
								
                ")" );
		
		// Has the same first five columns as the draft table, so draft rows can be copied across
		// column by column during upgrade, plus title, description and videouri.
		db.execSQL( "CREATE TABLE " + TABLE4_RECOMMEND + " (" +
				"id INTEGER PRIMARY KEY," +
				"type INTEGER, " +
				"lmdfytime LONG, " +
				"selectid LONG," +
				"checksum TEXT, " +

				"title TEXT, " +
				"description TEXT, " +
				"videouri TEXT  " +

				")" );
		
		// Each id becomes a type 1 row with version, showindex and contentid set to -1, adddate 0,
		// and ispreload true.
		long[] mThemeID = {115030001L, 114090003L, 114090005L, 115010001L, 115020001L};
		for(int i = 0; i < mThemeID.length ; i++){
			ContentValues values = new ContentValues();
			values.put("id" ,			mThemeID[i]);
			values.put("type" ,		1);
			values.put("version" ,	-1);
			values.put("showindex" ,	-1);
			values.put("newicon" ,	false);
			values.put("contentid" ,	-1);
			values.put("adddate" ,	0);
			values.put("ispreload" ,	true);
			
			db.insert(
			        TABLE1_CONTENT,
			         null,
			         values);
		}
		
		// Type 13 rows. The version 1 upgrade step calls the same helper, so new and upgraded
		// installs get identical slide rows.
		InsertSlideItem(db);
		
		// Music rows use type 3 and stamp adddate with the current time, unlike the theme and
		// slide rows, which use 0. The last three ids are the ones onUpgrade adds for databases
		// older than version 5.
		long[] mMusicID =  {215070001, 215070002,215070003, 215070004, 216660001, 216660002, 216660003};
		for(int i = 0; i < mMusicID.length ; i++){
			ContentValues values = new ContentValues();
			values.put("id" ,			mMusicID[i]);
			values.put("type" ,		3);
			values.put("version" ,	-1);
			values.put("showindex" ,	-1);
			values.put("newicon" ,	false);
			values.put("contentid" ,	-1);
			values.put("adddate" ,	System.currentTimeMillis());
			values.put("ispreload" ,	true);
			
			db.insert(
			        TABLE1_CONTENT,
			         null,
			         values);
		}
		
		// Both helpers do nothing when external storage is unavailable or the default folder or
		// its describe.json is missing.
		InsertDraftInfo(db);
		InsertRecommendInfo(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		// When newVersion is not greater than oldVersion, this method changes nothing.
		if(newVersion > oldVersion){
			Log.e("ContentDB", "Should update the database, oldVersion:" + oldVersion + ", newVersion:" + newVersion);

			// Runs before the switch and independently of it. For example, oldVersion 4 gets these
			// three music rows and updateMusic, then the switch matches no case. oldVersion 5 gets
			// only updateMusic.
			if(oldVersion < 5){
				long[] mMusicID =  {216660001, 216660002, 216660003};
				for(long i : mMusicID){
					ContentValues values = new ContentValues();
					values.put("id" ,			i);
					values.put("type" ,		3);
					values.put("version" ,	-1);
					values.put("showindex" ,	-1);
					values.put("newicon" ,	false);
					values.put("contentid" , -1);
					values.put("adddate" , System.currentTimeMillis());
					values.put("ispreload" ,	true);

					db.insert(
							TABLE1_CONTENT,
							null,
							values);
				}
			}

			if(oldVersion < 6) {
				updateMusic(db);
			}

			// Older versions fall through the later migration steps; any other version stops here
			switch (oldVersion) {
				// A version 1 database gets the slide rows, the draft table with its default
				// draft, and seven new content columns. It then continues into case 2 and case 3.
				case 1:
					InsertSlideItem(db);
					sql = "CREATE TABLE " + TABLE3_DRAFT + " (" +
							"id INTEGER PRIMARY KEY," +
							"type INTEGER, " +
							"lmdfytime LONG, " +
							"selectid LONG," +
							"checksum TEXT  " +
							")";
					db.execSQL(sql);
					InsertDraftInfo(db);

					// Existing rows get NULL in each added column.
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD incentive INTEGER");
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD expiredate LONG");
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD common1 INTEGER");
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD common2 INTEGER");
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD common3 INTEGER");
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD common4 INTEGER");
					db.execSQL("ALTER TABLE " + TABLE1_CONTENT + " ADD common5 INTEGER");

				case 2:
					Log.i(TAG, "Update db! ");
					// Creates the recommendation table with title, description and videouri
					// already present, so the column checks in case 3 find them and skip their
					// ALTERs.
					sql = "CREATE TABLE " + TABLE4_RECOMMEND + " (" +
							"id INTEGER PRIMARY KEY," +
							"type INTEGER, " +
							"lmdfytime LONG, " +
							"selectid LONG," +
							"checksum TEXT, " +

							"title TEXT, " +
							"description TEXT, " +
							"videouri TEXT  " +
							")";
					db.execSQL(sql);

					// Selects drafts of type 1001 or 1002. Only the cursor's first row is moved
					// below.
					sql = "SELECT * FROM " + TABLE3_DRAFT + " WHERE type = 1001 OR type = 1002";
					Cursor instantDraftCursor = db.rawQuery(sql, null);

					if (instantDraftCursor.getCount() > 0) {
						instantDraftCursor.moveToFirst();
						Log.e(TAG, "Have instant miniMovie");
						try {
							// When the external files directory is unavailable, no file is copied
							// and the draft row stays in place.
							if(mContext.getExternalFilesDir(null) != null) {
								// Column 0 is id, so the source is Project/<id>/describe.json.
								// Columns 1 to 4 are type, lmdfytime, selectid and checksum, in
								// table order.
								String oldFilePath = mContext.getExternalFilesDir(null).toString() + "/Project/"
										+ instantDraftCursor.getString(0)
										+ "/describe.json";
								Log.i(TAG, "oldFilePath: " + oldFilePath);
								File oldFile = new File(oldFilePath);

								String readData = "";
								boolean readOk = false;
								BufferedReader br= null;
								try {
									Log.d(TAG, "start to read");
									// readLine drops line endings and the loop concatenates the
									// lines, so the copied text contains no newline characters.
									FileReader fr= new FileReader(oldFilePath);
									br= new BufferedReader(fr);
									String temp;
									temp = br.readLine();
									while(temp!=null){
										readData=readData+temp;
										temp= br.readLine();
									}
									readOk = true;
								} catch (Exception exception) {
									Log.d(TAG, "Read: Exception");
									exception.printStackTrace();
								} finally {
									if (br != null) {
										try {
											br.close();
										} catch (IOException closeException) {
											closeException.printStackTrace();
										}
									}
								}

								Log.d(TAG, "start to write");

								// The target folder is Recommend/1. A false result from mkdirs,
								// whether the folder already exists or cannot be created, is
								// ignored.
								File assetDir = new File(mContext.getExternalFilesDir(null).toString() +
										"/Recommend/" + "1");

								File newFile = new File(assetDir, "describe.json");

								Log.i(TAG, "newFilePath: " + newFile.toString());
								if(!assetDir.mkdirs()) {
								}

								if (readOk) {
									try {
										// The file opens in append mode, so if describe.json
										// already exists at the target, the new text is added
										// after its existing content.
										FileWriter fw= new FileWriter(newFile,true);
										BufferedWriter bw= new BufferedWriter(fw);
										bw.write(readData);
										bw.close();
									} catch (IOException ee) {
										Log.d(TAG, "Write: IOException");
										ee.printStackTrace();
									}

									Log.e(TAG, "delete old file");
									// This runs only when the read above succeeded.
									oldFile.delete();
								}

								// id is left out, so the recommendation table assigns a fresh one.
								ContentValues values = new ContentValues();
								values.put("type", instantDraftCursor.getString(1));
								values.put("lmdfytime", instantDraftCursor.getString(2));
								values.put("selectid", instantDraftCursor.getString(3));
								values.put("checksum", instantDraftCursor.getString(4));

								Log.e(TAG, "ID: " +instantDraftCursor.getString(0));
								Log.i(TAG, "COLUMN_NAME_TYPE: " +values.get("type"));
								Log.i(TAG, "COLUMN_NAME_LASTMDFY: " + values.get("lmdfytime"));
								Log.i(TAG, "COLUMN_NAME_SELECTID: " +values.get("selectid"));
								Log.i(TAG, "COLUMN_NAME_CHECKSUM: " +values.get("checksum"));


								db.insert(
										TABLE4_RECOMMEND,
										null,
										values);

								// Deletes every draft row whose type equals that of the moved row,
								// not only that row.
								db.delete(TABLE3_DRAFT,"type = "+instantDraftCursor.getString(1),null);
							}
						}catch (Exception e){
							e.printStackTrace();
							// On any exception during the move, the same delete still runs, so
							// drafts of that type are removed either way.
							db.delete(TABLE3_DRAFT, "type = " + instantDraftCursor.getString(1), null);
						}
					}else {
						Log.e(TAG, "No instant miniMovie");
					}

					instantDraftCursor.close();

				case 3:
					// Each column is added only when missing, so this step runs without error
					// whether the table came from case 2 with these columns or has the older
					// layout.
					if(!checkColumnExist(db, TABLE4_RECOMMEND, "title")){
						sql = "ALTER TABLE " + TABLE4_RECOMMEND + " ADD COLUMN title TEXT";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, TABLE4_RECOMMEND, "description")){
						sql = "ALTER TABLE " + TABLE4_RECOMMEND + " ADD COLUMN description TEXT";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, TABLE4_RECOMMEND, "videouri")){
						sql = "ALTER TABLE " + TABLE4_RECOMMEND + " ADD COLUMN videouri TEXT";
						db.execSQL(sql);
					}

					// Moves drafts of type 1 or 13. If there are none or storage is not ready, the
					// draft table is kept and nothing is copied.
					sql = "SELECT * FROM " + TABLE3_DRAFT + " WHERE type = 1 OR type = 13";
					Cursor cursor = db.rawQuery(sql, null);
					if(cursor.getCount() > 0 && storageStateCheck()){
						while(cursor.moveToNext()){
							Log.d(TAG, "There is draft content in database");
							String readData = "";
							String oldFilePath = mContext.getExternalFilesDir(null).toString() + "/Project/" + cursor.getString(0) + "/describe.json";
							long id;
							ContentValues values = new ContentValues();
							File oldFile = new File(oldFilePath);
							Log.d(TAG, "oldFilePath: " + oldFilePath);
							values.put("type", cursor.getString(1));
							values.put("lmdfytime", cursor.getString(2));
							values.put("selectid", cursor.getString(3));
							values.put("checksum", cursor.getString(4));

							// Inserting first yields the row id that names the target folder
							// Recommend/<id>. The row remains even when the file copy below fails.
							id = db.insert(TABLE4_RECOMMEND, null, values);

							BufferedReader bufferedReader = null;
							try {
								FileReader fileReader = new FileReader(oldFilePath);
								bufferedReader = new BufferedReader(fileReader);
								String temp;
								temp = bufferedReader.readLine();
								while (temp != null) {
									readData += temp;
									temp = bufferedReader.readLine();
								}
								File assetDir = new File(mContext.getExternalFilesDir(null).toString()
										+ "/Recommend/" + id);
								File newFile = new File(assetDir, "describe.json");
								Log.d(TAG, "newFilePath: " + newFile.toString());
								// The write and the deletion of the old file happen only when
								// mkdirs creates the folder. If the folder already exists, nothing
								// is written and the old file stays.
								if(assetDir.mkdirs()){
									FileWriter fileWriter = new FileWriter(newFile, true);
									BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
									bufferedWriter.write(readData);
									bufferedWriter.close();
									oldFile.delete();
								}
							}catch (FileNotFoundException e){
								Log.e(TAG, "FileNotFoundException: ", e);
							}catch (IOException e){
								Log.e(TAG, "IOException: ", e);
							}finally {
								if (bufferedReader != null) {
									try {
										bufferedReader.close();
									} catch (IOException e) {
										Log.e(TAG, "IOException: ", e);
									}
								}
							}

						}
						// Dropped after the loop has visited every draft row; file errors inside
						// the loop are caught per row and do not prevent this.
						sql = "DROP TABLE IF EXISTS " + TABLE3_DRAFT;
						db.execSQL(sql);
					}else {
						Log.d(TAG, "MyDraft database is null.");
					}

					cursor.close();
			}
		}
	}
	
	
	/**
	 * LIMIT 0 returns no rows but still exposes the column names, so getColumnIndex can be checked
	 * without scanning data. A query error, such as a missing table, yields false.
	 */
	private boolean checkColumnExist(SQLiteDatabase db, String TABLE, String column) {
		boolean result = false ;
		Cursor cursor = null ;

		try{
			cursor = db.rawQuery( "SELECT * FROM " + TABLE + " LIMIT 0", null );
			if ( null != cursor && -1 != cursor.getColumnIndex(column) )
			{
				result = true ;
			}

		}catch (Exception e ){
			Log.e(TAG, "checkColumnExist..." + e.getMessage()) ;
		}finally{
			if ( null != cursor && !cursor.isClosed() ){
				cursor.close();
			}
		}

		return result ;
	}
	
	/**
	 * Streams the top-level JSON object and returns the last SelectThemeID value seen, skipping
	 * all other keys. For {"SelectThemeID": 115030001, "x": 2} it returns 115030001. If the key is
	 * absent, or reading fails before the key is reached, the result stays -1.
	 */
	private long getSelectID(File mFile){
		long mSelectID = -1;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
			JsonReader reader = new JsonReader(new InputStreamReader(
					fis, "UTF-8"));
			HashMap<String, String> map = new HashMap<String, String>();
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if(key.equals("SelectThemeID")){
					mSelectID = reader.nextLong();
				}else{
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mSelectID;
	}
	
	/**
	 * Inserts five type 13 rows with fixed ids. Because id is the primary key, a repeated call
	 * makes db.insert return -1 for each row instead of throwing.
	 */
	private void InsertSlideItem(SQLiteDatabase db){
		long[] mSlideID = {615110001L, 615110002L, 615110003L, 615110004L, 615110005L};
		for(int i = 0; i < mSlideID.length ; i++){
			ContentValues values = new ContentValues();
			values.put("id" ,			mSlideID[i]);
			values.put("type" ,		13);
			values.put("version" ,	-1);
			values.put("showindex" ,	-1);
			values.put("newicon" ,	false);
			values.put("contentid" ,	-1);
			values.put("adddate" ,	0);
			values.put("ispreload" ,	true);
			
			db.insert(
			        TABLE1_CONTENT,
			         null,
			         values);
		}
	}
	
	/**
	 * Registers Project/01 as a type 1 draft row, then renames that folder to Project/<new row
	 * id>, matching the Project/<id> paths that onUpgrade reads.
	 */
	private void InsertDraftInfo(SQLiteDatabase db){
		if(mContext.getExternalFilesDir(null) != null){
			final File mDir = new File(mContext.getExternalFilesDir(null).toString() + "/Project/01/");
			if(mDir.exists()){
				File mFile = new File(mContext.getExternalFilesDir(null).toString() + "/Project/01/describe.json");
				if(mFile.exists()){
					String mCheckSum = null;
					
					try {
						// If the checksum cannot be computed, the row is still inserted with a
						// null checksum.
						mCheckSum = SHA1.CheckSum(mFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ContentValues values = new ContentValues();
					values.put("type" , 1);
					values.put("lmdfytime" , mFile.lastModified());
					values.put("selectid" , getSelectID(mFile));
					values.put("checksum" , mCheckSum);
					
					db.insert(TABLE3_DRAFT, null, values);
					
					// Finds the new row by type and modification time. If several rows match, the
					// loop keeps the id of the last one read.
					String sql = "SELECT * FROM " + TABLE3_DRAFT +
			                " WHERE type = 1" +
			                " AND lmdfytime = " + mFile.lastModified();
                    
					int mID = -1;
                    Cursor mCursor = db.rawQuery(sql, null);
                    while(mCursor.moveToNext()){
                    	mID = mCursor.getInt(mCursor.getColumnIndex("id"));
                    }
                    mCursor.close();
                    
                    // Move the default project folder to one named after its new row id
                    if(mID > -1){
                    	if(mDir.renameTo(new File(mContext.getExternalFilesDir(null).toString() + "/Project/" + mID + "/"))){
                    		Log.e(TAG, "Rename successful");
                    	}
                    }
				}
			}
		}
	}
	
	/**
	 * Follows the same steps as InsertDraftInfo, reading Recommend/01 and writing to the
	 * recommendation table. The folder is renamed to Project_Recommend/<new row id>.
	 */
	private void InsertRecommendInfo(SQLiteDatabase db){
		if(mContext.getExternalFilesDir(null) != null){
			final File mDir = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/01/");
			if(mDir.exists()){
				File mFile = new File(mContext.getExternalFilesDir(null).toString() + "/Recommend/01/describe.json");
				if(mFile.exists()){
					String mCheckSum = null;

					try {
						mCheckSum = SHA1.CheckSum(mFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ContentValues values = new ContentValues();
					values.put("type" , 1);
					values.put("lmdfytime" , mFile.lastModified());
					values.put("selectid" , getSelectID(mFile));
					values.put("checksum" , mCheckSum);

					db.insert(TABLE4_RECOMMEND, null, values);

					String sql = "SELECT * FROM " + TABLE4_RECOMMEND +
							" WHERE type = 1" +
							" AND lmdfytime = " + mFile.lastModified();

					// Stays -1 when no row matches, which skips the rename.
					int mID = -1;
					Cursor mCursor = db.rawQuery(sql, null);
					while(mCursor.moveToNext()){
						mID = mCursor.getInt(mCursor.getColumnIndex("id"));
					}
					mCursor.close();

					if(mID > -1){
						if(mDir.renameTo(new File(mContext.getExternalFilesDir(null).toString() + "/Project_Recommend/" + mID + "/"))){
							Log.e(TAG, "Rename successful");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when external storage reports MEDIA_MOUNTED and the app's external files
	 * dir is non-null. Any exception counts as false.
	 */
	private boolean storageStateCheck(){
		boolean isStorageOk = false;
		try {
			if ((Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) && (mContext.getExternalFilesDir(null)!= null) ) {
				isStorageOk = true;
			}else{
				Log.e(TAG,"External Storage get failed, State:" + Environment.getExternalStorageState());
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return isStorageOk;
	}

    // Replaces the old preloaded music element with the copy bundled in the assets
    private void updateMusic(SQLiteDatabase db) {
        // These new id and path values are applied to the matching rows only after the asset has
        // been copied in full.
        ContentValues values = new ContentValues();
        values.put("id", 2117091354297L);
        values.put("path", "01c8d7ec0fb2dea30fe5795ac880294c9f8ce919");

        String selection = "type = 3 AND " +
                "path = 'efa97f7fb89f5582f1811d93974286366dfd6b0b'";
        // Counts type 3 elements that use the old file name. The asset is copied only when at least
        // one row matched, and those rows get the new file name and id once the copy is written.
        int result = (int) DatabaseUtils.queryNumEntries(db, TABLE2_ELEMENT, selection);

        // Storage must be ready because the copy targets the app's external files folder.
        if(0 < result && storageStateCheck()){
            InputStream in = null;
            OutputStream out = null;
            boolean copied = false;
            String folderPath = mContext.getExternalFilesDir(null).getPath() + "/Content/131260cbfbb0c821f8eae5e7c3c296c7aa4d50b9/";
            try {
                // The target folder is not created here. If it is absent, FileOutputStream throws
                // an IOException, which skips both updates and leaves copied false.
                File mFile = new File(folderPath, "01c8d7ec0fb2dea30fe5795ac880294c9f8ce919");
                out = new FileOutputStream(mFile);
                in = mContext.getAssets().open("themes/Romance/asus_romance.mfim");

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Runs only after the read loop reaches end of stream. A read or write error jumps
                // to the catch with the rows still on the old path.
                db.update(TABLE2_ELEMENT, values, selection, null);

                // The second update matches on the new path, so it stamps the copied file's
                // modification time on the rows just repointed and on any that already used that
                // path.
                values = new ContentValues();
                values.put("lmdfytime", mFile.lastModified());
                selection = "type = 3 AND " +
                        "path = '01c8d7ec0fb2dea30fe5795ac880294c9f8ce919'";

                db.update(TABLE2_ELEMENT , values, selection, null);
                copied = true;
            } catch (IOException e) {
                Log.w(TAG, "updateMusic fail: ", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // flush and close each have their own try, so a failed flush does not stop the
                // stream from closing.
                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            // The old file is removed only after the copy succeeded and the rows were repointed.
            File mFile = new File(folderPath, "efa97f7fb89f5582f1811d93974286366dfd6b0b");
            if(copied && mFile.exists()){
                mFile.delete();
            }
        }
    }
}
