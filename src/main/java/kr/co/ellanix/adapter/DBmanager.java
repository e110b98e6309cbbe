/*
 * Creates and upgrades the app's local SQLite database through SQLiteOpenHelper. The database
 * holds user and device records, the stored app version, downloaded lecture files and per-lecture
 * playback progress. Android calls onCreate the first time the named database is opened, and
 * onUpgrade when DTATBASE_VERSION is higher than the version stored in the file.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBmanager extends SQLiteOpenHelper{

  /**
   * Raising this value makes the next open of an existing database run onUpgrade.
   */
  private static final int DTATBASE_VERSION = 1;
  private String databasename;

  public DBmanager(Context context, String name) {
    super(context, name, null, DTATBASE_VERSION);
    databasename = name;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

    if(databasename.equals(databasename)) {
	    db.execSQL("CREATE TABLE userinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, mno TEXT,userpw TEXT,userid TEXT, pushchk INTEGER DEFAULT 0, username TEXT, usermode INTEGER DEFAULT 0 );");
	    db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_token TEXT );");
	    db.execSQL("CREATE TABLE appinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT);");
      db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, classkey VARCHAR, gyear VARCHAR, gnum VARCHAR, part VARCHAR, subject TEXT, filename TEXT, htmlurl TEXT, size VARCHAR, chasi VARCHAR, curri_title TEXT,pagestudytime VARCHAR, pagetotaltime VARCHAR, progress VARCHAR);");
      db.execSQL("CREATE TABLE lecture_progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, classkey VARCHAR, gyear VARCHAR, gnum VARCHAR, part VARCHAR, status VARCHAR, playtime VARCHAR, position VARCHAR, page VARCHAR, userid VARCHAR);");
    }

  } // onCreate()

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    if(databasename.equals(databasename)) {
      // An upgrade drops all five tables and rebuilds them through onCreate, so every stored row
      // is lost.
      db.execSQL("DROP TABLE IF EXISTS userinfo");
      db.execSQL("DROP TABLE IF EXISTS device");
      db.execSQL("DROP TABLE IF EXISTS appinfo");
      db.execSQL("DROP TABLE IF EXISTS download");
      db.execSQL("DROP TABLE IF EXISTS lecture_progress");
    }

    onCreate(db);

	}

}
