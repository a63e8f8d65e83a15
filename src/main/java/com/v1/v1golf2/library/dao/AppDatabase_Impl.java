/*
 * Builds the SQLite open helper for the app's Room database at schema version 171 and supplies the
 * other pieces Room's runtime asks a database class for. Room calls createOpenHelper, whose
 * RoomOpenHelper delegate creates the three tables on a fresh file, drops them on a destructive
 * migration, stores the opened database on open, and compares the live schema with the expected
 * one after migrations. The room_master_table row written at creation holds the identity hash that
 * RoomOpenHelper checks on each open. The invalidation tracker, table clearing and the lazily
 * built locker DAO all work on the database captured in onOpen.
 */
package com.v1.v1golf2.library.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The AppDatabase implementation that Room.databaseBuilder loads by name (AppDatabase + "_Impl"),
 * written by hand in the form Room's processor gives it, because the processor would also write
 * its own LockerItemDao_Impl. The schema check expects the tables as AppDatabase's migrations
 * leave them at version 171: locker as MIGRATION_168_169 makes it with the indices of
 * MIGRATION_170_171, inbox and students as MIGRATION_169_170 makes them (its column types "path"
 * and "boolean" included). The provider's own tables (queue, store, organize) are not Room's.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // The identity hash is the MD5 of the CREATE statements below; room_master_table keeps it. No
  // older hash exists for this database, so it also stands as the legacy hash.
  private static final String IDENTITY_HASH = "8a49fe9b6a886f187495f3fd41dbced4";

  // Set once by lockerItemDao under the instance lock; volatile so a thread taking the unlocked
  // fast path sees a fully published DAO.
  private volatile LockerItemDao _lockerItemDao;

  // Room calls this while building the database; the helper comes from the configured factory,
  // with RoomOpenHelper as its callback wrapping the delegate below.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // 171 is the target version; RoomOpenHelper runs the builder's migrations up to it, then
    // validates, and the two IDENTITY_HASH arguments serve as the current and legacy hash it
    // accepts from room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(171) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every locker column is NOT NULL except InstructorID, StudentID and SportID, matching the
        // notNull flags in onValidateSchema; AUTOINCREMENT keeps deleted _id values from being
        // handed out again.
        db.execSQL("CREATE TABLE IF NOT EXISTS `locker` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `SwingID` TEXT NOT NULL, `Path` TEXT NOT NULL, `Description` TEXT NOT NULL, `StatusID` TEXT NOT NULL, `InstructorName` TEXT NOT NULL, `Date` INTEGER NOT NULL, `AcademyID` TEXT NOT NULL, `Thumb` TEXT NOT NULL, `DeleteFlag` INTEGER NOT NULL, `Organize` INTEGER NOT NULL, `SwingType` INTEGER NOT NULL, `AccountID` TEXT NOT NULL, `AccountID_ISA` TEXT NOT NULL, `Downloaded_Flag` INTEGER NOT NULL, `Orientation` INTEGER NOT NULL, `StoreID` INTEGER NOT NULL, `InstructorID` TEXT, `StudentID` TEXT, `SportID` TEXT)");
        // The four indices must have the same names, columns and non-unique flag as the index set
        // built for locker in onValidateSchema, or validation fails on the next open.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_locker_Path` ON `locker` (`Path`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_locker_InstructorID` ON `locker` (`InstructorID`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_locker_AccountID` ON `locker` (`AccountID`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_locker_Date` ON `locker` (`Date`)");
        // Unlike locker, inbox's _id has no NOT NULL, so its column is checked with notNull false;
        // declared types are compared through the affinity Room derives from them, so any type
        // changed here needs the same change in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `inbox` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `InstructorID` TEXT NOT NULL, `LessonFlag` TEXT NOT NULL, `LockerID` INTEGER, `SwingID` TEXT NOT NULL, `AcademyID` TEXT NOT NULL, `StudentID` INTEGER NOT NULL, `Description` TEXT, `DateUpload` INTEGER NOT NULL, `DateAccept` INTEGER, `DateSent` INTEGER, `SportID` TEXT, `Thumb` TEXT, `Path` path, `InstructorName` TEXT, `Social` INTEGER, `SMSFlag` boolean, `DistanceFlag` boolean)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `students` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `FirstName` TEXT NOT NULL, `LastName` TEXT NOT NULL, `PhotoPath` TEXT, `Email` TEXT NOT NULL, `PhoneNumber` TEXT, `SMSFlag` boolean, `Notes` TEXT, `AccountID_ISA` TEXT NOT NULL)");
        // Created last so the hash row exists only once all tables were made in this same
        // callback.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 plus INSERT OR REPLACE keeps exactly one hash row, overwriting any
        // earlier one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the three Room tables are dropped; any other tables in the same file stay
        // untouched.
        db.execSQL("DROP TABLE IF EXISTS `locker`");
        db.execSQL("DROP TABLE IF EXISTS `inbox`");
        db.execSQL("DROP TABLE IF EXISTS `students`");
        // Copied to a local once so the loop works on one list reference throughout.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a brand new database, giving builder callbacks a chance to
        // seed data.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Must be set before the tracker is initialised and before user callbacks run, since both
        // work through the open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Runs before any migration so Room's FTS sync triggers do not fire or block while tables
        // are altered.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to do here; validation follows the migrations separately.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // Run after the migrations and on a database without room_master_table (the asset): each
      // table must have these columns (name, affinity, NOT NULL, primary key) and indices.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Capacity 20 matches the 20 locker columns; each Column takes name, declared type,
        // notNull, primary-key position (1 only for _id, 0 otherwise) and a null default.
        final HashMap<String, TableInfo.Column> _columnsLocker = new HashMap<String, TableInfo.Column>(20);
        _columnsLocker.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("SwingID", new TableInfo.Column("SwingID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Path", new TableInfo.Column("Path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Description", new TableInfo.Column("Description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("StatusID", new TableInfo.Column("StatusID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("InstructorName", new TableInfo.Column("InstructorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Date", new TableInfo.Column("Date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("AcademyID", new TableInfo.Column("AcademyID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Thumb", new TableInfo.Column("Thumb", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("DeleteFlag", new TableInfo.Column("DeleteFlag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Organize", new TableInfo.Column("Organize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("SwingType", new TableInfo.Column("SwingType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("AccountID", new TableInfo.Column("AccountID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("AccountID_ISA", new TableInfo.Column("AccountID_ISA", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Downloaded_Flag", new TableInfo.Column("Downloaded_Flag", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("Orientation", new TableInfo.Column("Orientation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("StoreID", new TableInfo.Column("StoreID", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("InstructorID", new TableInfo.Column("InstructorID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("StudentID", new TableInfo.Column("StudentID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocker.put("SportID", new TableInfo.Column("SportID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty, so a foreign key added to the real table would make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocker = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocker = new HashSet<TableInfo.Index>(4);
        _indicesLocker.add(new TableInfo.Index("index_locker_Path", false, Arrays.asList("Path"), Arrays.asList("ASC")));
        _indicesLocker.add(new TableInfo.Index("index_locker_InstructorID", false, Arrays.asList("InstructorID"), Arrays.asList("ASC")));
        _indicesLocker.add(new TableInfo.Index("index_locker_AccountID", false, Arrays.asList("AccountID"), Arrays.asList("ASC")));
        _indicesLocker.add(new TableInfo.Index("index_locker_Date", false, Arrays.asList("Date"), Arrays.asList("ASC")));
        final TableInfo _infoLocker = new TableInfo("locker", _columnsLocker, _foreignKeysLocker, _indicesLocker);
        final TableInfo _existingLocker = TableInfo.read(db, "locker");
        if (!_infoLocker.equals(_existingLocker)) {
          // Returned as invalid, so RoomOpenHelper stops the open with an error carrying this
          // expected/found text; later tables are not checked.
          return new RoomOpenHelper.ValidationResult(false, "locker(com.v1.v1golf2.library.dao.LockerItem).\n"
                  + " Expected:\n" + _infoLocker + "\n"
                  + " Found:\n" + _existingLocker);
        }
        // Capacity 18 matches the inbox columns; _id is primary key position 1 but not NOT NULL,
        // as in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsInbox = new HashMap<String, TableInfo.Column>(18);
        _columnsInbox.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("InstructorID", new TableInfo.Column("InstructorID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("LessonFlag", new TableInfo.Column("LessonFlag", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // LockerID is nullable, so an inbox row need not point at a locker row.
        _columnsInbox.put("LockerID", new TableInfo.Column("LockerID", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("SwingID", new TableInfo.Column("SwingID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("AcademyID", new TableInfo.Column("AcademyID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("StudentID", new TableInfo.Column("StudentID", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("Description", new TableInfo.Column("Description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("DateUpload", new TableInfo.Column("DateUpload", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("DateAccept", new TableInfo.Column("DateAccept", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("DateSent", new TableInfo.Column("DateSent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("SportID", new TableInfo.Column("SportID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("Thumb", new TableInfo.Column("Thumb", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Declared type "path" as in createAllTables; it is compared through its affinity like
        // every other column.
        _columnsInbox.put("Path", new TableInfo.Column("Path", "path", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("InstructorName", new TableInfo.Column("InstructorName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("Social", new TableInfo.Column("Social", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("SMSFlag", new TableInfo.Column("SMSFlag", "boolean", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInbox.put("DistanceFlag", new TableInfo.Column("DistanceFlag", "boolean", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInbox = new HashSet<TableInfo.ForeignKey>(0);
        // inbox has no indices, so any index created on it would fail validation.
        final HashSet<TableInfo.Index> _indicesInbox = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInbox = new TableInfo("inbox", _columnsInbox, _foreignKeysInbox, _indicesInbox);
        final TableInfo _existingInbox = TableInfo.read(db, "inbox");
        if (!_infoInbox.equals(_existingInbox)) {
          return new RoomOpenHelper.ValidationResult(false, "inbox(com.v1.v1golf2.library.dao.InboxItem).\n"
                  + " Expected:\n" + _infoInbox + "\n"
                  + " Found:\n" + _existingInbox);
        }
        // Capacity 9 matches the students columns; like inbox, its _id is a nullable primary key.
        final HashMap<String, TableInfo.Column> _columnsStudents = new HashMap<String, TableInfo.Column>(9);
        _columnsStudents.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("FirstName", new TableInfo.Column("FirstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("LastName", new TableInfo.Column("LastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("PhotoPath", new TableInfo.Column("PhotoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("Email", new TableInfo.Column("Email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("PhoneNumber", new TableInfo.Column("PhoneNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("SMSFlag", new TableInfo.Column("SMSFlag", "boolean", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("Notes", new TableInfo.Column("Notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStudents.put("AccountID_ISA", new TableInfo.Column("AccountID_ISA", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStudents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStudents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStudents = new TableInfo("students", _columnsStudents, _foreignKeysStudents, _indicesStudents);
        final TableInfo _existingStudents = TableInfo.read(db, "students");
        if (!_infoStudents.equals(_existingStudents)) {
          return new RoomOpenHelper.ValidationResult(false, "students(com.v1.v1golf2.library.dao.StudentItem).\n"
                  + " Expected:\n" + _infoStudents + "\n"
                  + " Found:\n" + _existingStudents);
        }
        // Reached only when locker, inbox and students all matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The builder's name picks the database file; the open callback is RoomOpenHelper, which
    // routes create, upgrade and open through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no FTS shadow tables or views exist; only the three listed
    // tables are tracked, so writes to other tables raise no invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "locker","inbox","students");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes share one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `locker`");
      _db.execSQL("DELETE FROM `inbox`");
      _db.execSQL("DELETE FROM `students`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // In finally so the WAL is checkpointed even when a delete failed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Tells Room which type converters LockerItemDao_Impl needs, so it can check they were
    // supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(LockerItemDao.class, LockerItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs; every schema change comes from the migrations given to the builder.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty, so upgrades rely wholly on the builder's hand-written migrations.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public LockerItemDao lockerItemDao() {
    // Fast path without locking once the DAO exists.
    if (_lockerItemDao != null) {
      return _lockerItemDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two threads racing past the first check create only one
        // DAO.
        if(_lockerItemDao == null) {
          _lockerItemDao = new LockerItemDao_Impl(this);
        }
        return _lockerItemDao;
      }
    }
  }
}
