package com.selneria.audiocataloger;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//---------------------------------------------------------------------

public class DataBaseHelper extends SQLiteOpenHelper{

//The Android's default system path of your application database.
public static String DB_PATH = null;


private static final int DB_VERSION = 2;
private static String     DB_NAME = "database.db";
private SQLiteDatabase dataBase; 
private final Context context;


public DataBaseHelper(Context context) { 

	super(context, DB_NAME, null, DB_VERSION);
	this.context = context;
	// Static and reset by every constructor; checkDataBase and copyDataBase read it, so a helper
	// must be built first.
	DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();


}	



public void createDataBase(){
	synchronized (this) {

		// Opening once through the helper creates the database directory and file, so the
		// FileOutputStream in copyDataBase has a place to write; it is closed before being
		// overwritten.
		SQLiteDatabase db_Read = this.getReadableDatabase();
		db_Read.close();

		Log.v("selneria:DataBaseHelper","createDataBase:start-copy");

		//Copy our database file from our application's assets folder
		//to the application folder structure.
		copyDataBase();
		
		Log.v("selneria:DataBaseHelper","createDataBase:finish-copy");

		// Reopening through the helper stamps DB_VERSION on the copied file via the empty onCreate
		// or onUpgrade, so checkDataBase later treats it as current.
		SQLiteDatabase db = this.getWritableDatabase();
		
		//Make the Content Full Text Search
		db.execSQL("CREATE VIRTUAL TABLE Contents_FTS USING fts3(Code INTEGER, Seq INTEGER, Sheekh_id INTEGER, " + 
				 "Book_id INTEGER, Offset TEXT, Duration TEXT, Category_id TEXT, Line TEXT, Tafreeg TEXT)");
		// SELECT * relies on Contents having exactly these nine columns in this order.
		db.execSQL("INSERT INTO Contents_FTS SELECT * FROM Contents");

		Log.v("selneria:DataBaseHelper","createDataBase:finish-FTS");
		
		// These steps run without a transaction and only suit a fresh copy: a second run fails
		// because Contents is gone and Contents_FTS already exists.
		db.execSQL("DROP TABLE Contents");
		db.execSQL("CREATE INDEX Book_Sheekh_id ON Book(Sheekh_id)");
		db.execSQL("CREATE INDEX Chapters_Book_id ON Chapters(Book_id)");
		db.execSQL("CREATE INDEX Chapters_Code ON Chapters(Code)");
		db.execSQL("CREATE INDEX Category_Category_parent ON Category(Category_parent)");
		db.execSQL("CREATE INDEX Category_Category_id ON Category(Category_id)");
		
		db.close();

		Log.v("selneria:DataBaseHelper","createDataBase:finish-createDataBase");
	}
	close();
}



/**
 * Check if an up-to-date database already exists to avoid re-copying the file each time you open the application.
 * An outdated database is deleted.
 * @return true if the database has to be created, false if an up-to-date one exists
 */
public boolean checkDataBase(){

	SQLiteDatabase checkDB = null;
	try{
		checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        Log.v("selneria:DataBaseHelper","createDataBase:start-onUpgrade");

		int ver = checkDB.getVersion();
		// Only an older file is deleted; an equal or newer version is kept.
		if ( DB_VERSION > ver  ) {			 
			checkDB.close();			
			this.context.deleteDatabase(DB_NAME);
            Log.v("selneria:DataBaseHelper","createDataBase:finish-onUpgrade");
			checkDB = null;
		}
		else
			checkDB.close();
	}
 	catch(SQLiteException e){
		e.printStackTrace();
	}
	// True when no file could be opened or an outdated one was just deleted.
	return checkDB == null;

}

/**
 * Copies your database from your local assets-folder to the just created empty database in the
 * system folder, from where it can be accessed and handled.
 * This is done by transferring bytestream.
 * */
private void copyDataBase() {
	try {

		InputStream inStream = context.getAssets().open(DB_NAME);
		OutputStream outStream = new FileOutputStream(DB_PATH);

		byte[] buffer = new byte[3072];
		int length;
		// Copies in 3072-byte chunks until read returns -1 at end of stream.
		while ((length = inStream.read(buffer))>0){
			outStream.write(buffer, 0, length);
		}

		outStream.close();
		inStream.close();

	}
	catch (IOException e) {
		// A failed copy stops createDataBase and leaves no file, so the next start installs again.
		e.printStackTrace();
		context.deleteDatabase(DB_NAME);
		throw new RuntimeException(e);
	}
}

public void openDataBase() throws SQLException{
	// Must be called before any query method, which use dataBase without a null check.
	dataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);				
	dataBase.rawQuery("PRAGMA query_only = ON", null);
	dataBase.rawQuery("PRAGMA cache_size = 4096", null);
	dataBase.rawQuery("PRAGMA locking_mode = EXCLUSIVE", null);
	dataBase.rawQuery("PRAGMA synchronous = OFF", null);
	dataBase.rawQuery("PRAGMA journal_mode = OFF", null);


}

@Override
public synchronized void close() {

	// Null when openDataBase was never called.
	if(dataBase != null)
		dataBase.close();

	super.close();
}

@Override
public void onCreate(SQLiteDatabase db) {}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

public Cursor query(String q){
	// Returned already on its first row, even when empty; the caller closes it.
	Cursor cursor = dataBase.rawQuery(q, null);
	if (cursor != null) 
		cursor.moveToFirst();
	return cursor;
}

public Cursor query(String q, String[] args){
	Cursor cursor = dataBase.rawQuery(q, args);
	if (cursor != null) 
		cursor.moveToFirst();
	return cursor;
}

/**
 * Returns a Cursor over all words that match the given query
 * 
 * @param query The string to search for
 * @param columns The columns to include, if null then all are included
 * @return Cursor over all words that match, or null if none found.
 */
public Cursor getWordMatches(String query, String[] columns) {
	String selection = "Line MATCH ?";
	// The trailing * makes a prefix match, so "ab" also finds "abc".
	String[] selectionArgs = new String[] { query+"*" };

	return query(selection, selectionArgs, columns);
}

/**
 * Performs a database query.
 * @param selection The selection clause
 * @param selectionArgs Selection arguments for "?" components in the selection
 * @param columns The columns to return
 * @return A Cursor over all rows matching the query, or null if none found
 */
private Cursor query(String selection, String[] selectionArgs, String[] columns) {
	SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	builder.setTables("Contents_FTS");

	Cursor cursor = builder.query(
			dataBase,columns, selection, selectionArgs, null, null, null);

	// Unlike the public query methods, no rows gives null, not an empty cursor.
	if (cursor == null) {
		return null;
	} else if (!cursor.moveToFirst()) {
		cursor.close();
		return null;
	}
	return cursor;
}

}
//---------------------------------------------------------------------
