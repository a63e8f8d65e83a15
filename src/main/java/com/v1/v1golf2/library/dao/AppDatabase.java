/*
 * Defines the Room database over the locker, inbox and students tables at schema version 171, and
 * the migrations that carry older files up to it one step at a time. The 168 to 169 step rebuilds
 * the locker table, the 169 to 170 step adds the inbox and students tables, and the 170 to 171
 * step indexes four locker columns. The migrations are package-level constants so
 * AppDatabaseFactory can register them, and Room chains them in order when it opens an older file.
 */
package com.v1.v1golf2.library.dao;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Room opens a file of a lower version only through registered migrations that end at this number,
 * so raising it needs a new Migration ending at the new value.
 */
@Database(version = 171, entities = {
        LockerItem.class,
        InboxItem.class,
        StudentItem.class
}, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
  // Room generates the implementation of this accessor at build time.
  public abstract LockerItemDao lockerItemDao();

  static final Migration MIGRATION_168_169 = new Migration(168, 169) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      String logged_sql;
      // Renaming first keeps the old rows while the new table takes the name locker, so the data
      // survives the schema rebuild.
      String sql = "ALTER TABLE \"locker\" RENAME TO \"locker_backup\";\n";
      logged_sql = "ALTER TABLE \"locker\" RENAME TO \"locker_backup\";\n";
      android.util.Log.d("V1DB", logged_sql);
      database.execSQL(sql);

      // The new shape has 20 columns, all NOT NULL except InstructorID, StudentID and SportID,
      // with _id as an AUTOINCREMENT key.
      sql =
        "CREATE TABLE \"locker\" (\n" +
          "  \"_id\" INTEGER NOT NULL,\n" +
          "  \"SwingID\" text NOT NULL,\n" +
          "  \"Path\" text NOT NULL,\n" +
          "  \"Description\" text NOT NULL,\n" +
          "  \"StatusID\" text NOT NULL,\n" +
          "  \"InstructorName\" text NOT NULL,\n" +
          "  \"Date\" INTEGER NOT NULL,\n" +
          "  \"AcademyID\" text NOT NULL,\n" +
          "  \"Thumb\" text NOT NULL,\n" +
          "  \"DeleteFlag\" INTEGER NOT NULL,\n" +
          "  \"Organize\" int NOT NULL,\n" +
          "  \"SwingType\" int NOT NULL,\n" +
          "  \"AccountID\" text NOT NULL,\n" +
          "  \"AccountID_ISA\" text NOT NULL,\n" +
          "  \"Downloaded_Flag\" int NOT NULL,\n" +
          "  \"Orientation\" int NOT NULL,\n" +
          "  \"StoreID\" int NOT NULL,\n" +
          "  \"InstructorID\" text,\n" +
          "  \"StudentID\" text,\n" +
          "  \"SportID\" text,\n" +
          "  PRIMARY KEY(\"_id\" AUTOINCREMENT));\n";
      logged_sql =
        "CREATE TABLE \"locker\" (\n" +
          "  \"_id\" INTEGER NOT NULL,\n" +
          "  \"SwingID\" text NOT NULL,\n" +
          "  \"Path\" text NOT NULL,\n" +
          "  \"Description\" text NOT NULL,\n" +
          "  \"StatusID\" text NOT NULL,\n" +
          "  \"InstructorName\" text NOT NULL,\n" +
          "  \"Date\" INTEGER NOT NULL,\n" +
          "  \"AcademyID\" text NOT NULL,\n" +
          "  \"Thumb\" text NOT NULL,\n" +
          "  \"DeleteFlag\" INTEGER NOT NULL,\n" +
          "  \"Organize\" int NOT NULL,\n" +
          "  \"SwingType\" int NOT NULL,\n" +
          "  \"AccountID\" text NOT NULL,\n" +
          "  \"AccountID_ISA\" text NOT NULL,\n" +
          "  \"Downloaded_Flag\" int NOT NULL,\n" +
          "  \"Orientation\" int NOT NULL,\n" +
          "  \"StoreID\" int NOT NULL,\n" +
          "  \"InstructorID\" text,\n" +
          "  \"StudentID\" text,\n" +
          "  \"SportID\" text,\n" +
          "  PRIMARY KEY(\"_id\" AUTOINCREMENT));\n";
      android.util.Log.d("V1DB", logged_sql);
      database.execSQL(sql);

      // SELECT * copies by column position, so the backup must hold the same 20 columns in the
      // same order. A NULL in any column that is now NOT NULL makes the insert fail and the
      // migration throw.
      sql =
        " INSERT INTO \"locker\" select * from \"locker_backup\";\n";
      android.util.Log.d("V1DB", sql);
      database.execSQL(sql);

      sql =
        " DROP TABLE \"locker_backup\";\n";
      android.util.Log.d("V1DB", sql);
      database.execSQL(sql);
    }
  };

  static final Migration MIGRATION_169_170 = new Migration(169, 170) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // IF NOT EXISTS makes both statements no-ops for a file that already has these tables,
      // instead of failing the migration.
      String sql = "create table if not exists \"inbox\" (_id integer primary key autoincrement,InstructorID text not null,LessonFlag text not null,LockerID integer,SwingID text not null,AcademyID text not null,StudentID integer not null,Description text,DateUpload integer not null,DateAccept integer,DateSent integer,SportID text,Thumb text,Path path,InstructorName text,Social integer,SMSFlag boolean,DistanceFlag boolean);";
      database.execSQL(sql);
      sql = "create table if not exists \"students\" (_id integer primary key autoincrement, FirstName text not null,LastName text not null,PhotoPath text,Email text not null,PhoneNumber text,SMSFlag boolean,Notes text,AccountID_ISA text not null);";
      database.execSQL(sql);
    }
  };
  static final Migration MIGRATION_170_171 = new Migration(170, 171) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {

      // Plain CREATE INDEX fails if an index of this name already exists, so this step can run
      // only once per file.
      String sql =
        "CREATE INDEX \"index_locker_Path\" ON \"locker\" (\"Path\");\n";
      android.util.Log.d("V1DB", sql);
      database.execSQL(sql);

      sql =
        "CREATE INDEX \"index_locker_InstructorID\" ON \"locker\" (\"InstructorID\");\n";
      android.util.Log.d("V1DB", sql);
      database.execSQL(sql);

      sql =
        "CREATE INDEX \"index_locker_AccountID\" ON \"locker\" (\"AccountID\");\n";
      android.util.Log.d("V1DB", sql);
      database.execSQL(sql);

      sql =
        "CREATE INDEX \"index_locker_Date\" ON \"locker\" (\"Date\");\n";
      android.util.Log.d("V1DB", sql);
      database.execSQL(sql);
    }
  };

}
