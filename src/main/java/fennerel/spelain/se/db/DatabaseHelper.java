/*
 * Singleton SQLite helper for the local store of channels, favorites, programs, alarms and
 * drawable blobs, built on the context held by ContentManager. getInstance creates the helper
 * lazily, and query, rawQuery, update and rawSQL always go through that shared instance, while
 * insert writes to whatever database the caller passes. A version change drops and rebuilds every
 * table; reCreateDataBase rebuilds all but the two channel tables. getEpgService wraps the program
 * table in an IEpgService that reads program lists and descriptions from it.
 */
package fennerel.spelain.se.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import fennerel.spelain.se.model.Channel;
import fennerel.spelain.se.model.Program;
import fennerel.spelain.se.soap.ContentManager;
import fennerel.spelain.se.soap.IEpgService;
import fennerel.spelain.se.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static String TAG = DatabaseHelper.class.getCanonicalName();
	private static final String DATABASE_NAME = "os3.fennerel";
	/**
	 * Any change to this number makes onUpgrade drop and rebuild every table, whatever the old
	 * version was.
	 */
	private static final int DATABASE_VERSION = 207;
	public static final String PROGRAM_TABLE_NAME = "program";
	public static final String ALARM_TABLE_NAME = "alarm";
	public static final String CHANNEL_TABLE_NAME = "channel";
	public static final String CHANNEL_FAVORITES_TABLE_NAME = "channel_fav";
	public static final String TABLE_NAME_DR= "drawable";
	/**
	 * Shared by getInstance and closeInstance, which both lock on the ContentManager context while
	 * touching it.
	 */
	private static DatabaseHelper INSTANCE=null;
	

	public static DatabaseHelper getInstance(){
		try {
			// If ContentManager has no context yet, locking on null throws; the error is logged
			// and the current INSTANCE, which may be null, is returned.
			synchronized (getContext()) {
				
				if(INSTANCE==null)
					INSTANCE=new DatabaseHelper(getContext());
			}
		} catch (Exception e) {
			Log.e(TAG,"",e);
		}
		return INSTANCE;
	}
	
	public static void closeInstance(){
		try{
		// Closes the shared helper and clears it so the next getInstance builds a new one; any
		// error, including a missing context, is ignored.
		synchronized (getContext()) {
			if(INSTANCE!=null){
				INSTANCE.close();
				INSTANCE=null;
			}
		}
		}catch (Exception e) {
		}
	}
	
	private static Context getContext(){
		return ContentManager.INSTANCE.getContext();
	}

	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The channel tables may be there already: reCreateDataBase keeps them
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CHANNEL_TABLE_NAME + " (id INTEGER NOT NULL, name VARCHAR, sortOder INTEGER,account VARCHAR);");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CHANNEL_FAVORITES_TABLE_NAME + " (id INTEGER NOT NULL, name VARCHAR, favorite INTEGER,account VARCHAR);");
		
		// The program, alarm and drawable tables are created without IF NOT EXISTS, so onCreate
		// only succeeds once they are gone; onUpgrade and reCreateDataBase both drop them first.
		db.execSQL("CREATE TABLE " + PROGRAM_TABLE_NAME + " (id "+ "INTEGER NOT NULL , " + "title VARCHAR, "
				+ "startDate VARCHAR, " + "stopDate VARCHAR, "
				+ "shortDescription VARCHAR, " + "longDescription VARCHAR, "
				+ "categoryId INTEGER," + "channelId INTEGER,"
				+ "shift INTEGER," + "account VARCHAR );");

		db.execSQL("CREATE TABLE " + ALARM_TABLE_NAME + " (startDate VARCHAR NOT NULL,stopDate VARCHAR NOT NULL, padding INTEGER, title VARCHAR, message  VARCHAR, channel  VARCHAR, program  VARCHAR, account VARCHAR);");
		
				
		db.execSQL("CREATE TABLE " + TABLE_NAME_DR + " " + " (id VARCHAR(200) NOT NULL unique, data BLOB, dateUpdated  VARCHAR);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Unlike reCreateDataBase, this also drops the two channel tables, so stored channel order
		// and favorites are lost.
		db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_FAVORITES_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DR);
		
		onCreate(db);
	}
	
	
	/**
	 * Clears programs, alarms and cached drawables while keeping channel and favorite rows; the
	 * caller supplies an open writable database.
	 */
	public void reCreateDataBase(SQLiteDatabase db){
		db.execSQL("DROP TABLE IF EXISTS " + PROGRAM_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ALARM_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DR);
		onCreate(db);
	}

	
	/**
	 * The caller owns the returned cursor and must close it, as the EPG methods below do in
	 * finally.
	 */
	public Cursor rawQuery(String sql, String[] selection) {

		SQLiteDatabase db = getInstance().getReadableDatabase();

		Cursor c = db.rawQuery(sql, selection );
		return c;
	}

	public Cursor query(String tables, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tables);

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = null;
		} else {
			orderBy = sortOrder;
		}
		// Get the database and run the query
		SQLiteDatabase db = getInstance().getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		return c;
	}

	/**
	 * Uses the database passed in, not the shared instance. A row id of zero or less, including
	 * the -1 SQLite gives on failure, ends in an SQLException instead of a return value.
	 */
	public long insert(SQLiteDatabase db, String table, ContentValues initialValues) {
		// Insert the new row, will return the row number if successful
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		long rowId = db.insert(table, "", values);
		if (rowId > 0) {
			return rowId;
		}

		throw new SQLException("Failed to insert row into " + table);
	}

	public int update(String table, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = getInstance().getWritableDatabase();

		// Returns the number of rows changed, zero when the where clause matches nothing.
		int count = db.update(table, values, where, whereArgs);
		return count;
	}

	public IEpgService getEpgService() {
		return new IEpgService() {
			

			// Looks up the row with the same start date, channel id and program id and copies its
			// descriptions into program, turning null columns into empty strings. It returns true
			// whenever a row is found, even if both descriptions are empty, and false when none is
			// found or an error is logged.
			public boolean GetEpg_Description(Program program) {
				boolean descriptionNotEmpty = false;
				Cursor cursor = null;
				try {
					DatabaseHelper dbHelper = DatabaseHelper.getInstance();
					String sql = "select * from program where startDate = ? ";
					sql += " and channelId=" + program.getChannelId();
					sql += " and id=" + program.getId();
					cursor = dbHelper.rawQuery(sql, new String[] { program.getStartDate() });
					if (cursor.moveToNext()) {
						String shortDescription = cursor.getString(cursor
								.getColumnIndex("shortDescription"));
						String longDescription = cursor.getString(cursor
								.getColumnIndex("longDescription"));

						if (shortDescription == null)
							shortDescription = "";

						program.setShortDescription(shortDescription);
						if (longDescription == null)
							longDescription = "";
						program.setLongDescription(longDescription);
						descriptionNotEmpty = true;
					}
				} catch (Exception e) {
					Log.e(TAG,"",e);
				} finally {
					if (cursor != null)
						cursor.close();
				}
				return descriptionNotEmpty;
			}

			// A program starting exactly at startDate is in, one starting at stopDate is left out.
			// Returns null when no rows match or an error occurs, never an empty list.
			public List<Program> GetEpg(List<Channel> channels,
					String startDate, String stopDate, boolean activeDataNeeded,
					int epgVersion, boolean isAvailableForParentalControl) {
				List<Program> programs = null;
				Cursor cursor = null;
				try {

					DatabaseHelper dbHelper = DatabaseHelper.getInstance();
					// datetime() parses both the column and the bound values before comparing, so
					// a row whose startDate cannot be parsed yields NULL and is never returned.
					String sql = "select * from program where datetime(startDate) >= datetime(?) and datetime(startDate) < datetime(?)";
					// Rows with shift 3 are only returned when epgVersion is 3.
					if (epgVersion != 3) {
						sql += " and shift !=3";
					}
					// Exactly one channel restricts rows to its id; an empty or longer list adds
					// no channel filter, so programs of every channel come back.
					if (channels.size() == 1) {
						sql += " and channelId=" + channels.get(0).getId();
					}
					cursor = dbHelper.rawQuery(sql, new String[] { startDate, stopDate });
					while (cursor.moveToNext()) {
						int id = cursor.getInt(cursor.getColumnIndex("id"));
						String title = cursor.getString(cursor
								.getColumnIndex("title"));

						String startDateFromDb = cursor.getString(cursor
								.getColumnIndex("startDate"));
						String stopDateFromDb = cursor.getString(cursor
								.getColumnIndex("stopDate"));
						String shortDescription = cursor.getString(cursor
								.getColumnIndex("shortDescription"));
						String longDescription = cursor.getString(cursor
								.getColumnIndex("longDescription"));
						int categoryId = cursor.getInt(cursor
								.getColumnIndex("categoryId"));

						int channelId = cursor.getInt(cursor
								.getColumnIndex("channelId"));
						Program p = new Program(id);
						p.setChannelId(channelId);
						// A null title or date in any row throws here, and the catch turns the
						// whole result into null rather than a partial list.
						p.setTitle(title.toString());
						p.setStartDate(startDateFromDb.toString());
						p.setStopDate(stopDateFromDb.toString());
						if (shortDescription != null)
							p.setShortDescription(shortDescription.toString());
						if (longDescription != null)
							p.setLongDescription(longDescription.toString());
						p.setCategoryId(categoryId);
						// The list is created on the first row, which is how a query with no rows
						// yields null.
						if (programs == null)
							programs = new ArrayList<Program>();
						programs.add(p);
					}

				} catch (Exception e) {
					Log.e(TAG,"",e);
					programs = null;
				} finally {
					if (cursor != null)
						cursor.close();
				}
				return programs;
			}

			@Override
			public ArrayList<Program> GetEpgOneChannel(int channelId,
					String startDate, String stopDate,
					boolean activeDataNeeded, int epgVersion,
					boolean isAvailableForParentalControl) {
				return null;
			}
		};
	}

	/**
	 * Runs the given statement on the writable shared database and returns nothing, so any result
	 * rows are not available to the caller.
	 */
	public void rawSQL(String test) {
		SQLiteDatabase db = getInstance().getWritableDatabase();
		db.execSQL(test);
	}
}
