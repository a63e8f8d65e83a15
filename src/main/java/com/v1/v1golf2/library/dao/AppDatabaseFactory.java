/*
 * Keeps one shared AppDatabase in a static field and builds it on the first request. Room copies
 * it from the bundled asset when no file exists yet, and the three migrations bring it up to
 * version 171. Unless run under androidx test, initDatabase also starts a thread that runs a
 * trivial query in a transaction, which forces Room to open and migrate the file off the calling
 * thread. The no-argument getDatabase returns null until a Context overload has built the
 * instance.
 */
package com.v1.v1golf2.library.dao;

import android.content.Context;

import androidx.room.Room;

import java.util.concurrent.atomic.AtomicBoolean;

public class AppDatabaseFactory {
  protected static String SQLITE_FILENAME = "v1android";
  protected static AppDatabase db;
  private static AtomicBoolean isRunningTest;

  public static AppDatabase getDatabase()
  {
    return db;
  }

  public static AppDatabase getDatabase(Context context)
  {
    return getDatabase(context, true);
  }

  public static AppDatabase getDatabase(Context context, boolean run_sql_now)
  {
    if (db != null) {
      return db;
    }

    db = Room.databaseBuilder(context,
      AppDatabase.class, AppDatabaseFactory.SQLITE_FILENAME)
      .createFromAsset("databases/v1android-170.sqlite3")
      .addMigrations(AppDatabase.MIGRATION_168_169)
      .addMigrations(AppDatabase.MIGRATION_169_170)
      .addMigrations(AppDatabase.MIGRATION_170_171)
      .build();
    if (!run_sql_now) {
      return db;
    }
    // Touch the database on a background thread so it is opened and migrated early
    Thread t = new Thread(new Runnable() {
      public void run() {
        db.runInTransaction(new Runnable() {
          public void run() {
            db.query("SELECT 1", null);
          }
        });
      }
    });
    t.start();

    return db;
  }

  public static void initDatabase(Context context)
  {
    boolean run_sql_now = !isRunningTest();
    getDatabase(context, run_sql_now);
  }

  public synchronized static boolean isRunningTest() {
    if (null == isRunningTest) {
      boolean istest;
      try {
        // Detection rests only on whether this androidx test class is on the classpath. The answer
        // is cached in isRunningTest for later calls.
        Class.forName("androidx.test.core.app.ApplicationProvider");
        // The class is there!
        istest = true;
      } catch (ClassNotFoundException e) {
        // The class didn't exist, must be running in production
        istest = false;
      }
      isRunningTest = new AtomicBoolean(istest);
    }
    return isRunningTest.get();
  }

}
