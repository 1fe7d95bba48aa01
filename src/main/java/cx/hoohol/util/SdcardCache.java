/*
 * Keeps a process-wide cache of byte blobs keyed by string in an SQLite file in a caller-chosen
 * directory; every member is static. start must run before any other call: it opens the file, or
 * deletes and recreates it through init when opening fails, and creates the semaphore that all
 * queries share. A fair semaphore of MAX_READERS permits lets up to eight get calls read together,
 * while put, remove, clear and clearGlob take every permit and so run alone. Each row also carries
 * an update id, and get can delete and reject a row whose id fails a chosen comparison.
 */
package cx.hoohol.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.concurrent.Semaphore;

public class SdcardCache {
  private static final String TAG = "SdcardCache";

  private static final String DB_NAME = "cache.db";
  public static final int DB_VERSION = 1;
  private static final String DB_TABLE_NAME = "CACHE";
  private static final String DB_KEY = "k";
  /**
   * The column indices follow the table's declared order p, k, u, t, d, which is the order a query
   * with a null column list returns.
   */
  private static final int DB_KEY_IDX = 1;
  private static final String DB_UPDATE_ID = "u";
  private static final int DB_UPDATE_ID_IDX = 2;
  private static final String DB_TIME_STAMP = "t";
  private static final String DB_DATA = "d";
  private static final int DB_DATA_IDX = 4;

  private static SQLiteDatabase mDb = null;
  private static Semaphore mDbLock;
  /**
   * How many get calls may hold the database at once; writers acquire this many permits to shut
   * all of them out.
   */
  private static int MAX_READERS = 8;
  private static final long NEEDED_MEMORY = 10*1024*1024; //10 MB

  public static void start(Context ctxt, File wheretosave) {
    stop();
    File db = wheretosave;
    try {
      db.mkdirs();
      db = new File(db, DB_NAME);
      Log.v(TAG, "opening " + db.getAbsolutePath());
      // OPEN_READWRITE without CREATE_IF_NECESSARY fails when the file does not exist, which leads
      // to the recreate path below.
      mDb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      try {
        // The old file is discarded and a new one gets an empty table, so a file that will not
        // open costs only the cached contents.
        db.delete();
        mDb = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
        init(mDb);
      } catch (Exception ex) {
        Log.e(TAG, ex.getMessage());
      }
    }
    // SQLite's own locking is turned off because the semaphore already keeps writers apart from
    // readers and from each other.
    if (getEnabled()) {
      mDbLock = new Semaphore(MAX_READERS, true);
      mDb.setLockingEnabled(false);
    }
  }

  public static long availableMemory() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Both factors are cast to long before multiplying so large cards do not overflow int. For
    // example, 4096 * 2,000,000 free blocks gives 8,192,000,000.
    return (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
  }

  public static void stop() {
    try {
      SQLiteDatabase db;
      if ((db = mDb) != null) {
        // mDb is cleared before waiting, so getEnabled reports false while pending queries drain.
        // Taking every permit waits for them to finish; they are given back once it is closed.
        mDb = null;
        mDbLock.acquire(MAX_READERS);
        db.close();
        mDbLock.release(MAX_READERS);
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
    mDb = null;
  }

  static void init(SQLiteDatabase db) {
    final String createTable =
      "CREATE TABLE IF NOT EXISTS " + DB_TABLE_NAME + " ( " +
      " p INT PRIMARY KEY," +
      " k VARCHAR(128)," +
      " u INT DEFAULT -1," +
      " t INT DEFAULT 0," +
      " d BLOB )";
    final String createIndex =
      "CREATE INDEX " + DB_TABLE_NAME + "_idx " +
      " ON " + DB_TABLE_NAME + "(p,k);";
    Log.v(TAG, "exec(" + createTable + ")");
    db.execSQL(createTable);
    Log.v(TAG, "exec(" + createIndex + ")");
    db.execSQL(createIndex);
  }

  public static void clear() {
    try {
      mDbLock.acquire(MAX_READERS);
      mDb.delete(DB_TABLE_NAME, null, null);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
    mDbLock.release(MAX_READERS);
  }

  public static void clearGlob(String glob) {
    final String[] arr = { glob };
    Log.v(TAG, "clearGlob " + glob);
    try {
      mDbLock.acquire(MAX_READERS);
      // GLOB uses SQLite's case-sensitive shell-style wildcards, so a pattern such as 'img_*'
      // deletes every key starting with img_.
      final String where = DB_KEY + " GLOB ?";
      mDb.delete(DB_TABLE_NAME, where, arr);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
    mDbLock.release(MAX_READERS);
  }

  public static byte[] get(String key) {
    return get(key, -1, 0);
  }

  public static boolean getEnabled() {
    return (mDb != null);
  }

  public static byte[] getEq(String key, long updateid) {
    return get(key, updateid, 1);
  }

  static final private int NN = 0;
  static final private int EQ = 1;
  static final private int LE = 2;
  static final private int LT = 3;
  static final private int GE = 4;
  static final private int GT = 5;

  /**
   * fncmp picks the test of the stored id ts against updateid: NN (0) accepts any row, EQ needs ts
   * == updateid, LE ts <= updateid, LT ts < updateid, GE ts >= updateid, GT ts > updateid; values
   * outside 0 to 5 act like NN. A found row that fails is deleted and null is returned, as on a
   * miss or an exception. For example a row stored with id 3 read through getEq(key, 5) fails EQ,
   * is removed and yields null.
   */
  public static byte[] get(String key, long updateid, int fncmp) {
    byte[] data = null;
    final String[] arr = { key };
    boolean held = false;
    try {
      mDbLock.acquire();
      held = true;
      Log.v(TAG, "get " + key + "' - " + mDbLock.availablePermits());
      final String where = DB_KEY + " == ?";
      Cursor c = mDb.query(DB_TABLE_NAME, null, where, arr, null, null, null, null);
      // The row is read into the cursor while the permit is held. The permit must be returned
      // before remove(key) below, which waits for all permits.
      boolean found = c.moveToFirst();
      held = false;
      mDbLock.release();
      if (found) {
        // When several rows share the key, only the first row the cursor returns is examined.
        data = c.getBlob(DB_DATA_IDX);
        long ts = c.getLong(DB_UPDATE_ID_IDX);
        Log.v(TAG, "fnd '" + c.getString(DB_KEY_IDX) + "' idx: " + ts);
        boolean res = true;
        switch (fncmp) {
          case NN:
          break;
          case EQ:
          res = (ts ==  updateid);
          break;
          case LE:
          res = (ts <= updateid);
          break;
          case LT:
          res = (ts <  updateid);
          break;
          case GE:
          res = (ts >= updateid);
          break;
          case GT:
          res = (ts >  updateid);
          break;
        };
        if (!res) {
          remove(key);
          data = null;
        }
      } else {
        Log.v(TAG, "XXX " + key);
      }
      c.close();
    } catch (Exception e) {
      // held tells whether the permit is still taken, so a failure after the release above does
      // not return it a second time.
      if (held)
        mDbLock.release();
    }
    return data;
  }

  public static void put(String key, byte[] data) {
    put(key, data, 0);
  }

  /**
   * Inserts a new row without deleting older rows for the same key; u gets the given id, 0 through
   * the two-argument put, and t the current time in milliseconds. replace deletes first to keep
   * one row per key.
   */
  public static void put(String key, byte[] data, long updateid) {
    try {
      mDbLock.acquire(MAX_READERS);
      Log.v(TAG, "put '" + key + "' - " + mDbLock.availablePermits());
      ContentValues cv = new ContentValues();
      cv.put(DB_DATA, data);
      cv.put(DB_KEY, key);
      cv.put(DB_UPDATE_ID, Long.valueOf(updateid));
      cv.put(DB_TIME_STAMP, Long.valueOf(System.currentTimeMillis()));
      mDb.insert(DB_TABLE_NAME, null, cv);
      Log.v(TAG, "put succeeded");
    } catch (Exception e) {
    }
    mDbLock.release(MAX_READERS);
  }

  public static void remove(String key) {
    final String[] arr = { key };
    try {
      mDbLock.acquire(MAX_READERS);
      Log.v(TAG, "remove " + key);
      final String where = DB_KEY + " == ?";
      mDb.delete(DB_TABLE_NAME, where, arr);
    } catch (Exception e) {
    }
    mDbLock.release(MAX_READERS);
  }

  public static void replace(String key, byte[] data) {
    replace(key, data, 0);
  }

  /**
   * remove and put take the permits separately, so a get running between them finds no row for the
   * key.
   */
  public static void replace(String key, byte[] data, long updateid) {
    remove(key);
    put(key, data, updateid);
  }
}
