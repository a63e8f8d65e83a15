/*
 * Serves the app's video locker, upload queue, store catalogue, inbox and student records through
 * a ContentProvider in which each URI path selects one fixed SQL operation. onCreate registers
 * every path with a static UriMatcher under the authority "<package>.library.db" and creates a
 * static DatabaseHelper, which hands out one raw SQLiteDatabase handle on the file Room manages.
 * query, delete, insert and update each switch on the matched code, build their WHERE clauses from
 * URI path segments, run against that one shared handle and announce a change on the URI they were
 * called with. Three query paths ("locker", fetch_used_labels2 and fetch_statusids2) build
 * in-memory MatrixCursors instead, by calling query again on other paths and counting rows.
 * onCreate has to run before anything else, because it fills the matcher, the helper and the
 * status strings that the other methods read.
 */
package com.v1.v1golf2.library;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.v1.v1golf2.library.dao.AppDatabase;
import com.v1.v1golf2.library.dao.AppDatabaseFactory;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class V1GolfDbContentProvider extends ContentProvider
{
	// insert / delete matches
    private static final int LOCKER = 39;
    /**
     * Codes returned by URI_MATCHER. Every value across all the groups is distinct, and the
     * switches in query, delete, insert and update rely on that. The groups exist only in the
     * comments: every operation switches over the same matcher, so a path registered for one
     * operation reaches the default branch, and an IllegalArgumentException, when it is passed to
     * another operation, e.g. delete_all_swing given to query.
     */
    private static final int CREATE_VIDEO = 3;
    private static final int CREATE_STORE = 45;
    private static final int CREATE_INBOX = 56;
    private static final int CREATE_STUDENT = 57;
    private static final int CREATE_QUEUED = 5;
    private static final int DELETE_INBOX = 59;
    private static final int DELETE_QUEUED = 8;
    private static final int DELETE_QUEUED_SWINGID = 9;
    private static final int DELETE_STUDENT = 84;
    private static final int DELETE_ALL_SWING = 10;
    private static final int DELETE_ALL_CAPIMP = 14;
    private static final int DELETE_ALL_MODEL = 12;
    private static final int DELETE_ALL_MODELDRILL = 11;
    private static final int DELETE_ALL_MODEL_V1GP = 91;
    private static final int DELETE_ALL_MODEL_NONV1GP = 92;
    private static final int DELETE_ALL_DRILL = 13;
    private static final int DELETE_ALL_DRILL_PLUS = 96;
    private static final int DELETE_ALL_BEAM = 52;
    private static final int DELETE_ALL_STORE = 44;
    private static final int DELETE_ALL_INBOX = 74;
    private static final int DELETE_ALL_ACCEPT = 75;
    private static final int DELETE_ALL_LESSONS = 76;
    private static final int DELETE_INBOX_SWINGID = 78;
    private static final int DELETE_SWINGS_MARK = 38;
    private static final int DELETE_ALL_QUEUE = 15;
    private static final int DELETE_SWING_SWINGID = 7;
    private static final int DELETE_SWING = 6;
    
    // update matches
    private static final int UPDATE_SWING = 86;
    private static final int UPDATE_STORE_PRODUCTID = 82;
    private static final int UPDATE_SWING_SWINGID = 32;
    private static final int UPDATE_SWING_MISC = 33;
    private static final int UPDATE_LOCKER_PATH = 73;
    private static final int UPDATE_STUDENT_STUDENTID = 69;
    private static final int UPDATE_STORE_PURCHASED = 48;
    private static final int UPDATE_INBOX_SWINGID = 70;
    private static final int UPDATE_UPLOAD_SWINGID = 31;
    private static final int UPDATE_SWINGS_MARK = 37;
    private static final int UPDATE_SWINGS_ACCOUNTS = 36;
    
    // select matches
    private static final int FETCH_WRAPUP_DRILLS = 80;
    private static final int FETCH_SWING_DESC = 26;
    private static final int FETCH_SWING_STATUSID = 25;
    private static final int FETCH_SWING_PATH = 24;
    private static final int FETCH_STORE_PURCHASED = 51;
    private static final int FETCH_STORE_PRODUCTID = 50;
    private static final int FETCH_STORE_SPORTID = 47;
    private static final int FETCH_STORE = 43;
    private static final int FETCH_ALL_STORE = 46;
    private static final int FETCH_STUDENT_STUDENTID = 68;
    private static final int FETCH_STUDENT_ACCOUNTID = 60;
    private static final int FETCH_STUDENT_SWINGID = 63;
    private static final int FETCH_STUDENTS = 61;
    private static final int FETCH_EVERY_VIDEO = 85;
    private static final int FETCH_STUDENTS_HISTORY_VIDEOS = 62;
    private static final int FETCH_STUDENTS_HISTORY_LESSONS = 64;
    private static final int FETCH_STUDENT_EMAIL = 88;
    private static final int FETCH_FEED = 87;
    private static final int FETCH_MODELS_V1GP = 89;
    private static final int FETCH_MODELS_NONV1GP = 90;
    private static final int FETCH_DRILLS = 18;
    private static final int FETCH_DRILLS2 = 55;
    private static final int FETCH_DRILLS_PLUS = 95;
    private static final int FETCH_LESSON_VIDEOS = 81;
    private static final int FETCH_ALL_VIDEO = 17;
    private static final int FETCH_SWINGS_ORANIZEDID = 4;
    private static final int FETCH_SWINGS_ORANIZEDID_DESC = 54;
    private static final int FETCH_SWING_SWINGID = 23;
    private static final int FETCH_SWING_SWINGID2 = 83;
    private static final int FETCH_SWING_SWINGID_SWINGTYPE = 77;
    private static final int FETCH_INBOX = 58;
    private static final int FETCH_INBOX_SWINGID = 66;
    private static final int FETCH_INBOX_INSTRUCTOR = 65;
    private static final int FETCH_OUTBOX_INSTRUCTOR = 67;
    private static final int FETCH_OUTBOX_SWINGID = 72;
    private static final int FETCH_SENT_INSTRUCTOR = 71;
    private static final int FETCH_SENT_SWINGID = 79;
    private static final int FETCH_STATUSIDS = 16;
    private static final int FETCH_STATUSIDS2 = 41;
    private static final int FETCH_LABELED_SWINGS = 1;
    private static final int FETCH_LABELED_SWINGS_DESC = 53;
    private static final int FETCH_QUEUED_SWINGID = 28;
    private static final int FETCH_QUEUED_PATH = 42;
    private static final int FETCH_USED_LABELS = 0;
    private static final int FETCH_USED_LABELS2 = 40;
    private static final int FETCH_MODELS = 2;
    private static final int FETCH_RECENT_QUEUED = 21;
    private static final int FETCH_SWING = 22;
    /**
     * The two COUNT_ codes return ordinary row cursors, not a number. Callers get the count from
     * the cursor's getCount, so the projection and the distinct flag set in their cases decide
     * what is counted.
     */
    private static final int COUNT_DOWNLOADED_MODELS = 29;
    private static final int COUNT_DOWNLOADING_VIDEO = 30;

    // sort directions
    private static final String KEY_DB_ASC = " asc";
    /**
     * Both sort suffixes start with a space so they can be appended straight to a column name or
     * expression, e.g. KEY_DATE + KEY_DB_DESC gives "Date desc" and KEY_STOREID + KEY_DB_ASC gives
     * "StoreID asc".
     */
    private static final String KEY_DB_DESC = " desc";
    
    /**
     * Column names shared by the SQL built in this class and by callers that fill ContentValues or
     * read cursors. Each value has to match the spelling in the create statements below. Changing
     * one renames the column in every query, but not in tables that already exist on the device.
     */
    public static final String 
	KEY_LOCKERID = "LockerID",
	KEY_ROWID = "_id",
	KEY_ACCOUNTID = "AccountID",
    KEY_ACCOUNTID_ISA = "AccountID_ISA",
    KEY_ACADEMY = "AcademyID",
    KEY_ACADEMYNAME = "AcademyName",
	KEY_SWINGID = "SwingID",
	KEY_SWINGTYPE = "SwingType",
	KEY_PATH = "Path",
	KEY_DESC = "Description",
	KEY_THUMB = "Thumb",
	KEY_STATUS = "StatusID",
	KEY_STATUS_NAME = "StatusIDName",
    KEY_STATUS_HEADER = "StatusIDHeader",
	KEY_ORGANIZE = "Organize",
	KEY_ORGANIZE_NAME = "OrganizeName",
    KEY_ORGANIZE_HEADER = "OrganizeHeader",
	KEY_INSTRUCTOR = "InstructorName",
	KEY_INSTRUCTORID = "InstructorID",
	KEY_LESSONFLAG = "LessonFlag",
	KEY_STUDENTID = "StudentID",
	KEY_SOCIAL = "Social",
	KEY_EMAIL = "Email",
	KEY_PHONE = "PhoneNumber",
	KEY_SMSFLAG = "SMSFlag",
	KEY_DISTANCE = "DistanceFlag",
	KEY_FIRSTNAME = "FirstName",
	KEY_LASTNAME = "LastName",
	KEY_PHOTO = "PhotoPath",
	KEY_NOTES = "Notes",
	KEY_ORIENTATION = "Orientation",
	KEY_ITEMTYPE = "ItemType",
    KEY_MEDIAID = "MediaID",
    KEY_STOREID = "StoreID",
    KEY_DATE_SENT = "DateSent",
    KEY_DATE_ACCEPT = "DateAccept",
    KEY_DATE_UPLOAD = "DateUpload",
    KEY_TITLE = "Title",
	KEY_DATE = "Date";

    /**
     * Store-table columns, plus KEY_COUNT. KEY_COUNT is not a table column: it names the count
     * field of the summary cursors that StoredVideos and StatusIDs build in memory.
     */
    public static final String KEY_TIPID = "TipID";
    public static final String KEY_PRODUCTURL = "ProductURL";
    public static final String KEY_PRODUCTID = "AndroidProductID";
    public static final String KEY_PRICE = "Price";
    public static final String KEY_PURCHASEDFLAG = "PurchasedFlag";
    public static final String KEY_PACKSTOREIDS = "PackStoreIDs";
    public static final String KEY_SPORTID = "SportID";
    public static final String KEY_COUNT = "Count";
    
    /**
     * update_swings_mark sets this to true. delete_swings_mark then removes the type 9 locker rows
     * that still hold 1 here.
     */
    public static final String KEY_DELFLAG = "DeleteFlag";

    /**
     * The queries test two values of this flag: 1 in the model count and the lesson-video list,
     * and 2 in count_downloading_video.
     */
    public static final String KEY_DLFLAG = "Downloaded_Flag";
	
	/**
	 * Package-private file name. importDatabase resolves it through getDatabasePath, which gives
	 * the same path that getDb opens by its literal name.
	 */
	static final String DATABASE_NAME = "v1android";
    private static final String DATABASE_TABLE = "locker";
    private static final int DATABASE_VERSION = 168;
    private static final String DATABASE_CREATE2 =
        "create table tips (_id integer primary key autoincrement, TipID text not null,Description text not null);";
    /**
     * onUpgrade drops queue, store and organize and recreates them from these statements, so the
     * rows in those three tables do not survive an upgrade.
     */
    private static final String DATABASE_CREATE3 =
        "create table queue (_id integer primary key autoincrement, MediaID text not null,Path text not null,SwingID text not null,SwingType int not null,AcademyID text not null,Description text not null);";
    /**
     * AndroidProductID, ProductURL and PackStoreIDs are the only nullable store columns. A
     * create_store insert without any of the other columns fails, and insert then returns a URI
     * ending in -1.
     */
    private static final String DATABASE_CREATE5 =
        "create table store (_id integer primary key autoincrement, StoreID integer not null,AccountID_ISA text not null,Title text not null,Description text not null,SportID text not null,AcademyID text not null,ItemType text not null,Date text not null,PurchasedFlag int not null,Price text not null,AndroidProductID text,ProductURL text,PackStoreIDs text);";
    /**
     * Only Description is stored. onCreate and onUpgrade insert the labels in a fixed order into a
     * freshly created table, so each label's _id is its position, 1 to 17. Locker rows refer to
     * that position through their Organize value.
     */
    private static final String DATABASE_CREATE7 =
            "create table organize (_id integer primary key autoincrement, Description text not null);";
    /**
     * Table names used by the operation switches. The locker table itself is DATABASE_TABLE.
     */
    private static final String DATABASE_TABLE3 = "queue";
    private static final String DATABASE_TABLE5 = "store";
    private static final String DATABASE_TABLE6 = "inbox";
    private static final String DATABASE_TABLE7 = "students";
    
    /**
     * Every locker column up to StoreID is NOT NULL with no default, so a create_video insert has
     * to supply each of them or it fails. InstructorID, StudentID and SportID may be left out.
     * onUpgrade adds StoreID, Orientation and the last three columns to older files, giving them
     * defaults.
     */
    private static final String DATABASE_CREATE =
        "create table locker (_id integer primary key autoincrement, " +
        "SwingID text not null," +
        "Path text not null," +
        "Description text not null," +
        "StatusID text not null," +
        "InstructorName text not null," +
        "Date long not null," +
        "AcademyID text not null," +
        "Thumb text not null," +
        "DeleteFlag boolean not null," +
        "Organize int not null," +
        "SwingType int not null," +
        "AccountID text not null," +
        "AccountID_ISA text not null," +
        "Downloaded_Flag int not null," +
        "Orientation int not null," +
        "StoreID int not null," +
        "InstructorID text," +
        "StudentID text," +
        "SportID text" +
        ");";

    private static final String DATABASE_CREATE_TEMP =
            "create table locker_temp (_id integer primary key autoincrement, " +
                    "SwingID text not null," +
                    "Path text not null," +
                    "Description text not null," +
                    "StatusID text not null," +
                    "InstructorName text not null," +
                    "Date long not null," +
                    "AcademyID text not null," +
                    "Thumb text not null," +
                    "DeleteFlag boolean not null," +
                    "Organize int not null," +
                    "SwingType int not null," +
                    "AccountID text not null," +
                    "AccountID_ISA text not null," +
                    "Downloaded_Flag int not null," +
                    "Orientation int not null," +
                    "StoreID int not null," +
                    "InstructorID text," +
                    "StudentID text," +
                    "SportID text" +
                    ");";

    /**
     * FirstName, LastName, Email and AccountID_ISA are required. students._id is the key that
     * inbox.StudentID and locker.StudentID are matched against in the inbox join and the
     * student-by-swing query.
     */
    private static final String DATABASE_STUDENTS =
            "create table students (_id integer primary key autoincrement, " +
                    "FirstName text not null," +
                    "LastName text not null," +
                    "PhotoPath text," +
                    "Email text not null," +
                    "PhoneNumber text," +
                    "SMSFlag boolean," +
                    "Notes text," +
                    "AccountID_ISA text not null" +
                    ");";

    /**
     * onCreate creates this table, and the students table, only when Utils.isProApp is true. The
     * queries below test LessonFlag for the values 0, 1 and 2, which separate one instructor's
     * rows into three lists.
     */
    private static final String DATABASE_INBOX =
            "create table inbox (_id integer primary key autoincrement," +
                    "InstructorID text not null," +
                    "LessonFlag text not null," +
                    "LockerID integer," +
                    "SwingID text not null," +
                    "AcademyID text not null," +
                    "StudentID integer not null," +
                    "Description text," +
                    "DateUpload long not null," +
                    "DateAccept long," +
                    "DateSent long," +
                    "SportID text," +
                    "Thumb text," +
                    "Path path," +
                    "InstructorName text," +
                    "Social integer," +
                    "SMSFlag boolean," +
                    "DistanceFlag boolean" +
                    ");";

    /**
     * Bridges Room and raw SQLite. It keeps Room's open helper, but every read and write in this
     * provider goes through getDb, a separate SQLiteDatabase on the same file. oldDb caches that
     * handle, and cf makes it produce LeaklessCursor objects. The class does not extend
     * SQLiteOpenHelper, so its onCreate and onUpgrade take the database as a plain argument and
     * are not lifecycle callbacks of this class.
     */
    static class DatabaseHelper {
        public SupportSQLiteOpenHelper pmDbHelper;
        private Context myContext;
        private SQLiteDatabase.CursorFactory cf;
        SQLiteDatabase oldDb;

        DatabaseHelper(Context context, SQLiteDatabase.CursorFactory cf, SupportSQLiteOpenHelper dbHelper) {
            myContext = context;
            this.cf = cf;
            this.pmDbHelper = dbHelper;

            // opens the Room database before the raw connection is used
            dbHelper.getReadableDatabase().query("SELECT 1;");
        }
        /**
         * Opens a raw SQLiteDatabase on the same file Room manages and caches it in oldDb, so
         * every later call returns that one handle while it is open. The file name is the literal "v1android",
         * which matches DATABASE_NAME. Write-ahead logging is requested both through the open
         * flags and through enableWriteAheadLogging.
         */
        public SQLiteDatabase getDb() {
            // A handle that is closed, as close and importDatabase leave it, is replaced by a new
            // open on the next call. That is why closing here is never permanent.
            if (oldDb != null && oldDb.isOpen()) return oldDb;
            oldDb = SQLiteDatabase.openDatabase(myContext.getDatabasePath("v1android").toString(), cf,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
                    new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase dbObj) {
                            // Supplying a handler replaces the platform default, which deletes a
                            // corrupt database file. Here the corruption is only logged and the
                            // file is left in place.
                            Log.e("V1DB", "******** Corruption ********");
                       }
                });
            oldDb.enableWriteAheadLogging();
            return oldDb;
        }

        /**
         * Replaces the database file with a copy of dbPath. It returns false, without copying,
         * when the source file does not exist. The raw and Room handles are closed before the copy so the
         * file is not overwritten under a live connection.
         */
        public boolean importDatabase(String dbPath) throws IOException {
            final String inFileName = dbPath;
            // The same file that getDb opens through getDatabasePath.
            final String outFileName = myContext.getDatabasePath(DATABASE_NAME).getPath();

            // Empties the write-ahead log, whose pages would otherwise be laid over the copied file.
            DatabaseUtils.longForQuery(getDb(), "PRAGMA wal_checkpoint(TRUNCATE)", null);
            // close reaches the raw handle through getDb, and pmDbHelper.close closes Room's
            // connection. After both, no connection from this class is open on the file while it
            // is overwritten.
            close();
            pmDbHelper.close();

            File dbFile = new File(inFileName);
            File outFile = new File(outFileName);

            // Both connections are already closed at this point, so a missing source still leaves
            // the database closed. The next getDb call reopens the existing file unchanged.
            if (!dbFile.exists())
                return false;

            // Creates the parent directories when the target file is missing, so the output stream
            // below can be opened.
            if (!outFile.exists())
                outFile.getParentFile().mkdirs();

            Log.d("V1", "importing database");
            FileInputStream fis = new FileInputStream(dbFile);
            FileOutputStream fos = new FileOutputStream(outFile);
            FileUtils.copyFile(fis, fos);

            // Opens the copied file through getDb and closes it again at once, so the method
            // returns with no raw handle open and the next getDb call starts on the new contents.
            getWritableDatabase().close();

            return true;
        }

        /**
         * Builds the schema on an empty file in this order: locker with one placeholder row, then
         * queue, store and organize, then inbox and students for the pro app only, and finally 17
         * organize labels whose texts depend on the package name.
         */
        public void onCreate(SQLiteDatabase _db) {
            Log.d("V1", "creating database");
            _db.execSQL(DATABASE_CREATE);

            String locker_defaults =
                    "insert into locker " +
                            "(SwingID, Path, Description, StatusID, InstructorName, Date, AcademyID, Thumb, DeleteFlag, Organize, SwingType, AccountID, AccountID_ISA, Downloaded_Flag, Orientation, StoreID, SportID) " +
                            "values " +
                            "('0', 'asdf', 'asdf', '-1', 'asdf', 'Today', 'XXXX', 'asdf', 0, 1, -1, '0', '0', 0, 0, 0, ''" +
                            ");";
            // SwingType -1 keeps this row out of every query that filters on SwingType>=0 or on
            // one specific type. Organize 1 means fetch_used_labels always returns label 1 while
            // this row exists, so StoredVideos always shows the All entry. Its text Date 'Today'
            // is never parsed by loadNewData, which reads only type 9 rows.
            _db.execSQL(locker_defaults);
            
            _db.execSQL(DATABASE_CREATE3);
            _db.execSQL(DATABASE_CREATE5);
            _db.execSQL(DATABASE_CREATE7);

            Log.d("V1", "is pro app = " + Utils.isProApp(myContext));
            if (Utils.isProApp(myContext))
            {
                _db.execSQL(DATABASE_INBOX);
                _db.execSQL(DATABASE_STUDENTS);
            }

            // Package com.v1.rightviewpro gets its own label list. Both lists have 17 rows and
            // share positions 1, 2, 4, 6, 9, 10, 13, 15, 16 and 17 (All, Captured, Drills,
            // Favorites, Locker, Models, Synced, Student Lessons, Student Videos, Beamed).
            // Imported is position 8 in this list and 7 in the other.
            if (myContext.getPackageName().equals("com.v1.rightviewpro"))
            {
                _db.execSQL("insert into organize (Description) values ('All');");
                _db.execSQL("insert into organize (Description) values ('Captured');");
                _db.execSQL("insert into organize (Description) values ('Catcher View');");
                _db.execSQL("insert into organize (Description) values ('Drills');");
                _db.execSQL("insert into organize (Description) values ('Fastball');");
                _db.execSQL("insert into organize (Description) values ('Favorites');");
                _db.execSQL("insert into organize (Description) values ('Front View');");
                _db.execSQL("insert into organize (Description) values ('Imported');");
                _db.execSQL("insert into organize (Description) values ('Locker');");
                _db.execSQL("insert into organize (Description) values ('Models');");
                _db.execSQL("insert into organize (Description) values ('Not Well Hit');");
                _db.execSQL("insert into organize (Description) values ('Off Speed');");
                _db.execSQL("insert into organize (Description) values ('Synced');");
                _db.execSQL("insert into organize (Description) values ('Well Hit');");
                _db.execSQL("insert into organize (Description) values ('Student Lessons');");
                _db.execSQL("insert into organize (Description) values ('Student Videos');");
                _db.execSQL("insert into organize (Description) values ('Beamed');");
            }
            else
            {
                _db.execSQL("insert into organize (Description) values ('All');");
                _db.execSQL("insert into organize (Description) values ('Captured');");
                _db.execSQL("insert into organize (Description) values ('Down-the-line');");
                _db.execSQL("insert into organize (Description) values ('Drills');");
                _db.execSQL("insert into organize (Description) values ('Face-on');");
                _db.execSQL("insert into organize (Description) values ('Favorites');");
                _db.execSQL("insert into organize (Description) values ('Imported');");
                _db.execSQL("insert into organize (Description) values ('Irons');");
                _db.execSQL("insert into organize (Description) values ('Locker');");
                _db.execSQL("insert into organize (Description) values ('Models');");
                _db.execSQL("insert into organize (Description) values ('New');");
                _db.execSQL("insert into organize (Description) values ('Other');");
                _db.execSQL("insert into organize (Description) values ('Synced');");
                _db.execSQL("insert into organize (Description) values ('Woods');");
                _db.execSQL("insert into organize (Description) values ('Student Lessons');");
                _db.execSQL("insert into organize (Description) values ('Student Videos');");
                _db.execSQL("insert into organize (Description) values ('Beamed');");
            }
        }

        /**
         * First adds missing locker columns according to the version range. Then it always drops
         * and rebuilds queue, organize and store, even when _newVersion is not above _oldVersion,
         * so their rows are lost on every call. Rows in locker, inbox and students are kept.
         */
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion,int _newVersion) {
            Log.d("V1", "oldVersion = "  + _oldVersion);
            Log.d("V1", "newVersion = "  + _newVersion);
            
            if (_newVersion > _oldVersion)
            {
            	// StoreID and Orientation are added only when upgrading from below 135 to 137 or
            	// later. For example 130→168 runs this block, but an old version of 135 or 136
            	// skips it, and so does a target of 135 or 136.
            	if (_newVersion >= 137 && _oldVersion < 135)
            	{
            		_db.execSQL("ALTER TABLE locker ADD COLUMN StoreID INTEGER NOT NULL DEFAULT 0");
            		_db.execSQL("ALTER TABLE locker ADD COLUMN Orientation INTEGER NOT NULL DEFAULT 0");

            		// For the rightviewpro package it also stores modelsDrillsChanged=true in the
            		// default preferences. commit writes that value synchronously before the
            		// upgrade continues.
            		if (myContext.getPackageName().equals("com.v1.rightviewpro"))
            		{
                		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(myContext).edit();
                    	settings.putBoolean("modelsDrillsChanged", true);
    		            settings.commit();
            		}
            	}
            	
            	// Each later block adds one TEXT column with default '' when the upgrade crosses
            	// its version. For example 150→168 adds InstructorID, StudentID and SportID, in
            	// that order.
            	if (_newVersion >= 152 && _oldVersion < 152)
            	{
            		_db.execSQL("ALTER TABLE locker ADD COLUMN InstructorID TEXT DEFAULT ''");
            	}
            	
            	if (_newVersion >= 155 && _oldVersion < 155)
            	{
            		_db.execSQL("ALTER TABLE locker ADD COLUMN StudentID TEXT DEFAULT ''");
            	}
            	
            	if (_newVersion >= 158 && _oldVersion < 158)
            	{
            		_db.execSQL("ALTER TABLE locker ADD COLUMN SportID TEXT DEFAULT ''");
            	}
            }

            // Each table is dropped before it is created because the create statements have no IF
            // NOT EXISTS and would fail on a table that already exists.
            _db.execSQL("DROP TABLE IF EXISTS queue");
            _db.execSQL("DROP TABLE IF EXISTS organize");
            _db.execSQL("DROP TABLE IF EXISTS store");
            _db.execSQL(DATABASE_CREATE3);
            _db.execSQL(DATABASE_CREATE5);
            _db.execSQL(DATABASE_CREATE7);

            // Same 17 labels in the same order as onCreate, so the new organize ids still match
            // the Organize values already stored in the kept locker rows.
            if (myContext.getPackageName().equals("com.v1.rightviewpro"))
            {
                _db.execSQL("insert into organize (Description) values ('All');");
                _db.execSQL("insert into organize (Description) values ('Captured');");
                _db.execSQL("insert into organize (Description) values ('Catcher View');");
                _db.execSQL("insert into organize (Description) values ('Drills');");
                _db.execSQL("insert into organize (Description) values ('Fastball');");
                _db.execSQL("insert into organize (Description) values ('Favorites');");
                _db.execSQL("insert into organize (Description) values ('Front View');");
                _db.execSQL("insert into organize (Description) values ('Imported');");
                _db.execSQL("insert into organize (Description) values ('Locker');");
                _db.execSQL("insert into organize (Description) values ('Models');");
                _db.execSQL("insert into organize (Description) values ('Not Well Hit');");
                _db.execSQL("insert into organize (Description) values ('Off Speed');");
                _db.execSQL("insert into organize (Description) values ('Synced');");
                _db.execSQL("insert into organize (Description) values ('Well Hit');");
                _db.execSQL("insert into organize (Description) values ('Student Lessons');");
                _db.execSQL("insert into organize (Description) values ('Student Videos');");
                _db.execSQL("insert into organize (Description) values ('Beamed');");
            }
            else
            {
                _db.execSQL("insert into organize (Description) values ('All');");
                _db.execSQL("insert into organize (Description) values ('Captured');");
                _db.execSQL("insert into organize (Description) values ('Down-the-line');");
                _db.execSQL("insert into organize (Description) values ('Drills');");
                _db.execSQL("insert into organize (Description) values ('Face-on');");
                _db.execSQL("insert into organize (Description) values ('Favorites');");
                _db.execSQL("insert into organize (Description) values ('Imported');");
                _db.execSQL("insert into organize (Description) values ('Irons');");
                _db.execSQL("insert into organize (Description) values ('Locker');");
                _db.execSQL("insert into organize (Description) values ('Models');");
                _db.execSQL("insert into organize (Description) values ('New');");
                _db.execSQL("insert into organize (Description) values ('Other');");
                _db.execSQL("insert into organize (Description) values ('Synced');");
                _db.execSQL("insert into organize (Description) values ('Woods');");
                _db.execSQL("insert into organize (Description) values ('Student Lessons');");
                _db.execSQL("insert into organize (Description) values ('Student Videos');");
                _db.execSQL("insert into organize (Description) values ('Beamed');");
            }
        }

        /**
         * Goes through getDb, so when no handle is open one is opened first and then closed.
         */
        public void close() {
     	   getDb().close();
    	}

        /**
         * Both accessors return the same cached handle, so reads and writes in this provider share
         * one connection.
         */
        public SQLiteDatabase getWritableDatabase() {
     	   return getDb();
        }

        public SQLiteDatabase getReadableDatabase() {
     	   return getDb();
        }
    }
    
	/**
	 * Columns read by loadNewData. It finds them by name with getColumnIndex, so their order here
	 * does not matter, but every column it reads has to be listed.
	 */
	private static final String[] LOCKER_COLUMN_NAMES = new String[] {
		KEY_ROWID,
		KEY_SWINGID,
		KEY_DESC,
		KEY_DATE,
		KEY_ACCOUNTID,
		KEY_ACCOUNTID_ISA,
		KEY_ACADEMY,
		KEY_STATUS
	};
	
	/**
	 * Columns of the cursor returned for the "locker" path: _id, name and description, filled row
	 * by row in loadNewData.
	 */
	private static final String[] CURSOR_COLUMNS = new String[] {
        KEY_ROWID, "name", "description"
    };
	
	/**
	 * Row shape built by StoredVideos: label row id, Organize value, video count, label text and a
	 * "text (count)" header.
	 */
	private static final String[] STORED_COLUMNS = new String[] {
        KEY_ROWID, KEY_ORGANIZE, KEY_COUNT,
        KEY_ORGANIZE_NAME, KEY_ORGANIZE_HEADER
    };	

	/**
	 * Row shape built by StatusIDs: row id, StatusID, video count, status text and a "text
	 * (count)" header.
	 */
	private static final String[] STATUS_COLUMNS = new String[] {
        KEY_ROWID, KEY_STATUS, KEY_COUNT,
        KEY_STATUS_NAME, KEY_STATUS_HEADER
    };
	
	/**
	 * Same three names as CURSOR_COLUMNS, so a caller of the "locker" path reads an error row and
	 * a data row through the same columns.
	 */
	private static final String[] CURSOR_ERROR_COLUMNS = new String[] {
        KEY_ROWID, "name", "description"
    };
	
	/**
	 * onCreate sets this to -2 followed by the two LiveFolder strings. It stays null when those
	 * lookups throw, and newErrorCursor then returns a cursor with no rows.
	 */
	private static Object[] ERROR_MESSAGE_ROW;
    /**
     * This static cursor holds the error row. Callers that hit an error or are logged out get a
     * fresh copy from newErrorCursor. If the resource lookups in onCreate fail, it has no rows.
     */
    private static MatrixCursor sErrorCursor = new MatrixCursor(CURSOR_ERROR_COLUMNS);
    
    // Uri Matcher
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    // Projection Maps
    private static HashMap<String, String> studentsProjectionMap = new HashMap<String, String>();
    static {
    	// Each projection map sends a column name to itself. Once a map is set, SQLiteQueryBuilder
    	// rejects any requested column that is not in it, and a null projection selects exactly
    	// the mapped columns. In query, such a rejection is caught and turns into a null result.
    	studentsProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	studentsProjectionMap.put(KEY_FIRSTNAME, KEY_FIRSTNAME);
    	studentsProjectionMap.put(KEY_LASTNAME, KEY_LASTNAME);
    	studentsProjectionMap.put(KEY_PHOTO, KEY_PHOTO);
    	studentsProjectionMap.put(KEY_EMAIL, KEY_EMAIL);
    	studentsProjectionMap.put(KEY_PHONE, KEY_PHONE);
    	studentsProjectionMap.put(KEY_SMSFLAG, KEY_SMSFLAG);
    	studentsProjectionMap.put(KEY_NOTES, KEY_NOTES);
    	studentsProjectionMap.put(KEY_ACCOUNTID_ISA, KEY_ACCOUNTID_ISA);
    }
    
    private static HashMap<String, String> labelsProjectionMap = new HashMap<String, String>();
    static {
    	// Used by fetch_used_labels, so each of its rows has only _id and Organize.
    	labelsProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	labelsProjectionMap.put(KEY_ORGANIZE, KEY_ORGANIZE);
    }
    
    private static HashMap<String, String> statusProjectionMap = new HashMap<String, String>();
    static {
    	// Used by fetch_statusids, so each of its rows has only _id and StatusID, the two fields
    	// StatusIDs reads.
    	statusProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	statusProjectionMap.put(KEY_STATUS, KEY_STATUS);
    }
    
    private static HashMap<String, String> inboxProjectionMap = new HashMap<String, String>();
    static {
    	inboxProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	inboxProjectionMap.put(KEY_INSTRUCTORID, KEY_INSTRUCTORID);
    	inboxProjectionMap.put(KEY_LESSONFLAG, KEY_LESSONFLAG);
    	inboxProjectionMap.put(KEY_LOCKERID, KEY_LOCKERID);
    	inboxProjectionMap.put(KEY_SWINGID, KEY_SWINGID);
    	inboxProjectionMap.put(KEY_ACADEMY, KEY_ACADEMY);
    	inboxProjectionMap.put(KEY_STUDENTID, KEY_STUDENTID);
    	inboxProjectionMap.put(KEY_DESC, KEY_DESC);
    	inboxProjectionMap.put(KEY_DATE_UPLOAD, KEY_DATE_UPLOAD);
    	inboxProjectionMap.put(KEY_DATE_ACCEPT, KEY_DATE_ACCEPT);
    	inboxProjectionMap.put(KEY_DATE_SENT, KEY_DATE_SENT);
        inboxProjectionMap.put(KEY_SPORTID, KEY_SPORTID);
        inboxProjectionMap.put(KEY_PATH, KEY_PATH);
    }
    
    private static HashMap<String, String> swingsProjectionMap = new HashMap<String, String>();
    static {
    	// The locker columns InstructorID and SportID are not in this map, so the locker queries
    	// that use it can never return those two columns.
    	swingsProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	swingsProjectionMap.put(KEY_SWINGID, KEY_SWINGID);
    	swingsProjectionMap.put(KEY_PATH, KEY_PATH);
    	swingsProjectionMap.put(KEY_DESC, KEY_DESC);
    	swingsProjectionMap.put(KEY_STATUS, KEY_STATUS);
    	swingsProjectionMap.put(KEY_INSTRUCTOR, KEY_INSTRUCTOR);
    	swingsProjectionMap.put(KEY_DATE, KEY_DATE);
    	swingsProjectionMap.put(KEY_ACADEMY, KEY_ACADEMY);
    	swingsProjectionMap.put(KEY_THUMB, KEY_THUMB);
    	swingsProjectionMap.put(KEY_DELFLAG, KEY_DELFLAG);
    	swingsProjectionMap.put(KEY_ORGANIZE, KEY_ORGANIZE);
    	swingsProjectionMap.put(KEY_SWINGTYPE, KEY_SWINGTYPE);
    	swingsProjectionMap.put(KEY_ACCOUNTID, KEY_ACCOUNTID);
    	swingsProjectionMap.put(KEY_ACCOUNTID_ISA, KEY_ACCOUNTID_ISA);
    	swingsProjectionMap.put(KEY_DLFLAG, KEY_DLFLAG);
    	swingsProjectionMap.put(KEY_ORIENTATION, KEY_ORIENTATION);
    	swingsProjectionMap.put(KEY_STOREID, KEY_STOREID);
    	swingsProjectionMap.put(KEY_STUDENTID, KEY_STUDENTID);
    }     
    
    private static HashMap<String, String> queueProjectionMap = new HashMap<String, String>();
    static {
    	// Covers every queue column, so a null projection on the queue paths returns the whole
    	// row.
    	queueProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	queueProjectionMap.put(KEY_MEDIAID, KEY_MEDIAID);
    	queueProjectionMap.put(KEY_PATH, KEY_PATH);
    	queueProjectionMap.put(KEY_SWINGID, KEY_SWINGID);
    	queueProjectionMap.put(KEY_SWINGTYPE, KEY_SWINGTYPE);
    	queueProjectionMap.put(KEY_ACADEMY, KEY_ACADEMY);
    	queueProjectionMap.put(KEY_DESC, KEY_DESC);
    }
    
    private static HashMap<String, String> storeProjectionMap = new HashMap<String, String>();
    static {
    	// Covers every store column, so a null projection on the store paths returns the whole
    	// row.
    	storeProjectionMap.put(KEY_ROWID, KEY_ROWID);
    	storeProjectionMap.put(KEY_STOREID, KEY_STOREID);
    	storeProjectionMap.put(KEY_ACCOUNTID_ISA, KEY_ACCOUNTID_ISA);
    	storeProjectionMap.put(KEY_TITLE, KEY_TITLE);
    	storeProjectionMap.put(KEY_DESC, KEY_DESC);
    	storeProjectionMap.put(KEY_SPORTID, KEY_SPORTID);
    	storeProjectionMap.put(KEY_ACADEMY, KEY_ACADEMY);
    	storeProjectionMap.put(KEY_ITEMTYPE, KEY_ITEMTYPE);
    	storeProjectionMap.put(KEY_DATE, KEY_DATE);
    	storeProjectionMap.put(KEY_PURCHASEDFLAG, KEY_PURCHASEDFLAG);
    	storeProjectionMap.put(KEY_PRICE, KEY_PRICE);
    	storeProjectionMap.put(KEY_PRODUCTID, KEY_PRODUCTID);
    	storeProjectionMap.put(KEY_PRODUCTURL, KEY_PRODUCTURL);
    	storeProjectionMap.put(KEY_PACKSTOREIDS, KEY_PACKSTOREIDS);
    }
    
    /**
     * Static so the static loadNewData can reach it. onCreate sets it, and every operation reads
     * through it.
     */
    static DatabaseHelper mDbHelper;
    
    static String LiveFolder1;
    static String LiveFolder2;
    static String LiveFolder3;
    static String LiveFolder4;
    /**
     * Status texts for statuses 0 to 3 in loadNewData. onCreate loads them, and they stay null if
     * the resource lookups throw.
     */
    static String new_string;
    static String assigned_string;
    static String accepted_string;
    static String analyzed_string;
    
    /**
     * Registers every path, opens the database and loads the status strings. The matcher and the
     * helper are static, so they are shared by every instance of this provider in the process.
     */
    @Override
    public boolean onCreate() {

        // Add URI components
    	String uri_path = getContext().getPackageName() + ".library.db";
    	// The authority is the package name plus ".library.db", the same prefix that StoredVideos
    	// and StatusIDs rebuild when they query this provider by URI. In a pattern, # matches
    	// digits only and * matches any one segment, so paths such as fetch_swing/# can place
    	// their segment into SQL unquoted. For example fetch_swing/12 matches and fetch_swing/abc
    	// does not.
    	URI_MATCHER.addURI(uri_path, "fetch_used_labels", FETCH_USED_LABELS);
    	URI_MATCHER.addURI(uri_path, "fetch_labeled_swings/#", FETCH_LABELED_SWINGS);
    	URI_MATCHER.addURI(uri_path, "fetch_models/*/#", FETCH_MODELS);
    	URI_MATCHER.addURI(uri_path, "fetch_models_v1gp/*/#", FETCH_MODELS_V1GP);
    	URI_MATCHER.addURI(uri_path, "fetch_models_nonv1gp/*/#", FETCH_MODELS_NONV1GP);
    	URI_MATCHER.addURI(uri_path, "create_video", CREATE_VIDEO);
    	URI_MATCHER.addURI(uri_path, "fetch_swings_organizedid/#/#", FETCH_SWINGS_ORANIZEDID);
    	URI_MATCHER.addURI(uri_path, "create_queued", CREATE_QUEUED);
    	URI_MATCHER.addURI(uri_path, "delete_swing/#", DELETE_SWING);
    	URI_MATCHER.addURI(uri_path, "delete_swing_swingid/*", DELETE_SWING_SWINGID);
    	URI_MATCHER.addURI(uri_path, "delete_queued/*", DELETE_QUEUED);
    	URI_MATCHER.addURI(uri_path, "delete_queued_swingid/*/*", DELETE_QUEUED_SWINGID);
    	URI_MATCHER.addURI(uri_path, "delete_all_swing", DELETE_ALL_SWING);
    	URI_MATCHER.addURI(uri_path, "delete_all_modeldrill", DELETE_ALL_MODELDRILL);
    	URI_MATCHER.addURI(uri_path, "delete_all_model", DELETE_ALL_MODEL);
    	URI_MATCHER.addURI(uri_path, "delete_all_model_v1gp", DELETE_ALL_MODEL_V1GP);
    	URI_MATCHER.addURI(uri_path, "delete_all_model_nonv1gp", DELETE_ALL_MODEL_NONV1GP);
    	URI_MATCHER.addURI(uri_path, "delete_all_drill", DELETE_ALL_DRILL);
    	URI_MATCHER.addURI(uri_path, "delete_all_drill_plus", DELETE_ALL_DRILL_PLUS);
    	URI_MATCHER.addURI(uri_path, "delete_all_capimp", DELETE_ALL_CAPIMP);
    	URI_MATCHER.addURI(uri_path, "delete_all_queue", DELETE_ALL_QUEUE);
    	URI_MATCHER.addURI(uri_path, "delete_all_accept", DELETE_ALL_ACCEPT);
    	URI_MATCHER.addURI(uri_path, "delete_all_lessons", DELETE_ALL_LESSONS);
    	URI_MATCHER.addURI(uri_path, "fetch_statusids/*/*", FETCH_STATUSIDS);
    	URI_MATCHER.addURI(uri_path, "fetch_all_video/*/*", FETCH_ALL_VIDEO);
    	URI_MATCHER.addURI(uri_path, "fetch_feed/*/*", FETCH_FEED);
    	URI_MATCHER.addURI(uri_path, "fetch_drills/*/#", FETCH_DRILLS);
        URI_MATCHER.addURI(uri_path, "fetch_drills_plus/*/#", FETCH_DRILLS_PLUS);
    	URI_MATCHER.addURI(uri_path, "fetch_drills2/*/#", FETCH_DRILLS2);
    	URI_MATCHER.addURI(uri_path, "fetch_recent_queued", FETCH_RECENT_QUEUED);
    	URI_MATCHER.addURI(uri_path, "fetch_swing/#", FETCH_SWING);
    	// fetch_swing_swingid is registered twice, with two trailing segments and with one. The
    	// segment count selects FETCH_SWING_SWINGID, which also matches AcademyID, or
    	// FETCH_SWING_SWINGID2, which requires an empty AcademyID.
    	URI_MATCHER.addURI(uri_path, "fetch_swing_swingid/*/*", FETCH_SWING_SWINGID);
    	URI_MATCHER.addURI(uri_path, "fetch_swing_swingid/*", FETCH_SWING_SWINGID2);
    	URI_MATCHER.addURI(uri_path, "fetch_swing_path/*", FETCH_SWING_PATH);
    	URI_MATCHER.addURI(uri_path, "fetch_swing_statusid/*/*/*/*", FETCH_SWING_STATUSID);
    	URI_MATCHER.addURI(uri_path, "fetch_swing_desc/*/*/*/*", FETCH_SWING_DESC);
    	URI_MATCHER.addURI(uri_path, "fetch_queued_swingid/*/*", FETCH_QUEUED_SWINGID);
    	URI_MATCHER.addURI(uri_path, "count_downloaded_models", COUNT_DOWNLOADED_MODELS);
    	URI_MATCHER.addURI(uri_path, "count_downloading_video", COUNT_DOWNLOADING_VIDEO);
    	URI_MATCHER.addURI(uri_path, "update_upload_swingid/*", UPDATE_UPLOAD_SWINGID);
    	URI_MATCHER.addURI(uri_path, "update_swing_swingid/*", UPDATE_SWING_SWINGID);
    	URI_MATCHER.addURI(uri_path, "update_swing_misc/*", UPDATE_SWING_MISC);
    	URI_MATCHER.addURI(uri_path, "update_swings_accounts", UPDATE_SWINGS_ACCOUNTS);
    	URI_MATCHER.addURI(uri_path, "update_swings_mark/*/*", UPDATE_SWINGS_MARK);
    	URI_MATCHER.addURI(uri_path, "delete_swings_mark", DELETE_SWINGS_MARK);
    	URI_MATCHER.addURI(uri_path, "locker", LOCKER);
    	URI_MATCHER.addURI(uri_path, "fetch_used_labels2", FETCH_USED_LABELS2);
    	URI_MATCHER.addURI(uri_path, "fetch_statusids2/*/*", FETCH_STATUSIDS2);
    	URI_MATCHER.addURI(uri_path, "fetch_queued_path/*", FETCH_QUEUED_PATH);
    	URI_MATCHER.addURI(uri_path, "fetch_store/*", FETCH_STORE);
    	URI_MATCHER.addURI(uri_path, "delete_all_store", DELETE_ALL_STORE);
    	URI_MATCHER.addURI(uri_path, "create_store", CREATE_STORE);
    	URI_MATCHER.addURI(uri_path, "fetch_all_store", FETCH_ALL_STORE);
    	URI_MATCHER.addURI(uri_path, "fetch_store_sportid/*", FETCH_STORE_SPORTID);
    	URI_MATCHER.addURI(uri_path, "update_store_purchased/#", UPDATE_STORE_PURCHASED);
    	URI_MATCHER.addURI(uri_path, "fetch_store_productid/*", FETCH_STORE_PRODUCTID);
    	URI_MATCHER.addURI(uri_path, "fetch_store_purchased", FETCH_STORE_PURCHASED);
    	URI_MATCHER.addURI(uri_path, "delete_all_beam", DELETE_ALL_BEAM);
    	URI_MATCHER.addURI(uri_path, "fetch_swings_organizedid_desc/#/#", FETCH_SWINGS_ORANIZEDID_DESC);
    	URI_MATCHER.addURI(uri_path, "fetch_labeled_swings_desc/#", FETCH_LABELED_SWINGS_DESC);
    	URI_MATCHER.addURI(uri_path, "create_inbox", CREATE_INBOX);
    	URI_MATCHER.addURI(uri_path, "create_student", CREATE_STUDENT);
    	URI_MATCHER.addURI(uri_path, "fetch_inbox/*", FETCH_INBOX);
    	URI_MATCHER.addURI(uri_path, "fetch_inbox_instructor/*", FETCH_INBOX_INSTRUCTOR);
    	URI_MATCHER.addURI(uri_path, "delete_inbox/*", DELETE_INBOX);
    	URI_MATCHER.addURI(uri_path, "delete_all_inbox", DELETE_ALL_INBOX);
    	URI_MATCHER.addURI(uri_path, "fetch_student_accountid/*", FETCH_STUDENT_ACCOUNTID);
    	URI_MATCHER.addURI(uri_path, "fetch_students", FETCH_STUDENTS);
    	URI_MATCHER.addURI(uri_path, "fetch_students_history_videos/*/*", FETCH_STUDENTS_HISTORY_VIDEOS);
    	URI_MATCHER.addURI(uri_path, "fetch_student_swingid/*", FETCH_STUDENT_SWINGID);
    	URI_MATCHER.addURI(uri_path, "fetch_students_history_lessons/*/*", FETCH_STUDENTS_HISTORY_LESSONS);
    	URI_MATCHER.addURI(uri_path, "fetch_inbox_swingid/*/*", FETCH_INBOX_SWINGID);
    	URI_MATCHER.addURI(uri_path, "fetch_outbox_instructor/*", FETCH_OUTBOX_INSTRUCTOR);
    	URI_MATCHER.addURI(uri_path, "fetch_student_studentid/*", FETCH_STUDENT_STUDENTID);
    	URI_MATCHER.addURI(uri_path, "fetch_student_email/*", FETCH_STUDENT_EMAIL);
    	URI_MATCHER.addURI(uri_path, "update_student_studentid/*", UPDATE_STUDENT_STUDENTID);
    	URI_MATCHER.addURI(uri_path, "update_inbox_swingid/*", UPDATE_INBOX_SWINGID);
    	URI_MATCHER.addURI(uri_path, "fetch_sent_instructor/*", FETCH_SENT_INSTRUCTOR);
    	URI_MATCHER.addURI(uri_path, "fetch_outbox_swingid/*/*", FETCH_OUTBOX_SWINGID);
    	URI_MATCHER.addURI(uri_path, "update_locker_path", UPDATE_LOCKER_PATH);
    	URI_MATCHER.addURI(uri_path, "fetch_swing_swingid_swingtype/*/*/*", FETCH_SWING_SWINGID_SWINGTYPE);
    	URI_MATCHER.addURI(uri_path, "delete_inbox_swingid/*", DELETE_INBOX_SWINGID);
    	URI_MATCHER.addURI(uri_path, "fetch_sent_swingid/*/*", FETCH_SENT_SWINGID);
    	URI_MATCHER.addURI(uri_path, "fetch_wrapup_drills/*/*", FETCH_WRAPUP_DRILLS);
    	URI_MATCHER.addURI(uri_path, "fetch_lesson_videos/*/*", FETCH_LESSON_VIDEOS);
    	URI_MATCHER.addURI(uri_path, "update_store_productid/*", UPDATE_STORE_PRODUCTID);
    	URI_MATCHER.addURI(uri_path, "delete_student/*", DELETE_STUDENT);
    	URI_MATCHER.addURI(uri_path, "fetch_every_video", FETCH_EVERY_VIDEO);
    	URI_MATCHER.addURI(uri_path, "update_swing/#", UPDATE_SWING);
    	
    	// open database
        AppDatabase db = AppDatabaseFactory.getDatabase(getContext());
        // The factory makes every cursor from the raw handle a LeaklessCursor. Room's open helper
        // is passed in so that importDatabase can close Room's connection too.
        mDbHelper = new DatabaseHelper(getContext(), new LeaklessCursorFactory(), db.getOpenHelper());
        
    	// load status strings and set up error cursor
        try {
	    	// Any of these lookups can throw. The first failure skips the rest, including the
	    	// error row.
	    	new_string = getContext().getString(R.string.neww);
	    	assigned_string = getContext().getString(R.string.assigned);
	    	accepted_string = getContext().getString(R.string.accepted);
	    	analyzed_string = getContext().getString(R.string.analyzed);
	    	LiveFolder1 = getContext().getString(R.string.LiveFolder1);
	    	LiveFolder2 = getContext().getString(R.string.LiveFolder2);
			// -2 fills the _id column of the error row. AUTOINCREMENT never assigns a negative id,
			// so callers can tell this row apart from a real locker row.
			ERROR_MESSAGE_ROW = new Object[] { -2, LiveFolder1, LiveFolder2 };
	        sErrorCursor.addRow(ERROR_MESSAGE_ROW);
        } catch (Exception e) {}

        return false;
    }

    /**
     * Handles the creation of a cursor from the database for the URI
     * given.
     *
     * @param uri The Uri to query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {       
    	
    	// Each case either sets up this builder or returns its own cursor early. The shared tail
    	// after the switch runs the query the builder describes.
    	SQLiteQueryBuilder sQueryBuilder = new SQLiteQueryBuilder();
    	String groupBy = null;
    	String having = null;
    	String sortBy = null;
    	String limit = null;
    	
        switch (URI_MATCHER.match(uri)) {
	        case LOCKER:
        		// Login state comes from the default preferences. Only when both ids still have
        		// their default "0" is the caller treated as logged out and given the error row;
        		// one id being set is enough to continue.
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        		String Login_String = prefs.getString("LoggedInUser", "0");
        		String Academy_String = prefs.getString("LoggedInUser_ISA", "0");
        		
        		// check if we are logged in
        		if (Login_String.equals("0") && Academy_String.equals("0"))
        			return newErrorCursor();

	        	try {
	        		// loadNewData can throw, for example on a Date value that Integer.parseInt
	        		// rejects. Any exception here ends in the error row instead of reaching the
	        		// caller.
	        		MatrixCursor locker_cursor = loadNewData(this, Login_String, Academy_String);
	        		locker_cursor.setNotificationUri(getContext().getContentResolver(), uri);
	        		// Positioned on the first row, as the shared tail does for builder queries, so
	        		// callers can read without moving first.
	        		locker_cursor.moveToFirst();
	        		return locker_cursor;
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        		return newErrorCursor();
	        	}

	    	// Returns the distinct Organize values above 0 across all locker rows, one row per
	    	// value through the group by. StoredVideos turns each of these rows into a labelled
	    	// count.
	    	case FETCH_USED_LABELS:
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(labelsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_ORGANIZE + ">0");
	            groupBy = KEY_ORGANIZE;
	            break;
                
	    	case FETCH_USED_LABELS2:
    			// Built in memory from nested queries, so this cursor does not change by itself.
    			// The notification URI lets observers know when to query again.
    			Cursor stored_cursor = StoredVideos();
    			stored_cursor.setNotificationUri(getContext().getContentResolver(), uri);
    			if (stored_cursor != null)
    				stored_cursor.moveToFirst();
    			return stored_cursor;
	        	
	        case FETCH_STATUSIDS2:
	    		// Segments 1 and 2 are passed on as the AccountID and AccountID_ISA values. For
	    		// example fetch_statusids2/12/34 asks for the status counts of that pair.
	    		Cursor c = StatusIDs(uri.getPathSegments().get(1), uri.getPathSegments().get(2));
		            
	            c.setNotificationUri(getContext().getContentResolver(), uri);
	            if (c != null)
	            	c.moveToFirst();
	            return c;
	            
	    	case FETCH_QUEUED_PATH:
	            sQueryBuilder.setTables(DATABASE_TABLE3);
	            sQueryBuilder.setProjectionMap(queueProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // The last segment is compared to Path as an escaped literal. Because * matches a
	            // single segment, a path containing "/" has to be percent-encoded to arrive here
	            // as one segment.
	            sQueryBuilder.appendWhere(KEY_PATH + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
	    	case FETCH_WRAPUP_DRILLS:
	        	
	        	List<String> wrapup_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Selects type 4 rows of any account together with the given account pair's type 9
	            // rows whose StatusID is 3, newest first. appendWhere keeps its text as one
	            // parenthesised group, so a caller's selection is ANDed with the whole OR.
	            sQueryBuilder.appendWhere(KEY_SWINGTYPE + "=4 or (" + KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(wrapup_segments.get(1))
	            		+ " and " + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(wrapup_segments.get(2)) + " and " + KEY_SWINGTYPE + "=9 and " + KEY_STATUS + "=3)");
	        	sortBy = KEY_DATE + KEY_DB_DESC;
	        	break;
	        	
	    	case FETCH_LESSON_VIDEOS:
	    		
	    		List<String> lessons_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Selects types 2 and 7 of any account, type 10 rows with Downloaded_Flag 1, and
	            // the account pair's downloaded type 9 rows whose status is not 3. Sorting by
	            // SwingType descending puts those groups in the order 10, 9, 7, 2.
	            sQueryBuilder.appendWhere(
	            		KEY_SWINGTYPE + "=2" + 
	            		" or " + KEY_SWINGTYPE + "=7" +
	            		" or (" + KEY_SWINGTYPE + "=10" +
	            		" and " + KEY_DLFLAG + "=1)" +
	            		" or (" + KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(lessons_segments.get(1))
	            		+ " and " + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(lessons_segments.get(2)) + " and " + KEY_SWINGTYPE + "=9"
	            		+ " and " + KEY_STATUS + "!=3" + 
	            		" and " + KEY_DLFLAG + "=1)");
	            sortBy = KEY_SWINGTYPE + KEY_DB_DESC;
	        	break;
	        	
	    	case FETCH_EVERY_VIDEO:
	    		
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // SwingType>=0 leaves out rows with a negative type, such as the placeholder row
	            // that onCreate inserts with -1.
	            sQueryBuilder.appendWhere(
	            		KEY_SWINGTYPE + ">=0");
	        	break;
	            
	    	case FETCH_STUDENTS_HISTORY_VIDEOS:
	    		
	    		List<String> history_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            // No projection map is set here, so the projection is passed through unchecked. A
	            // null projection returns every locker column, including InstructorID and SportID.
	            sQueryBuilder.setDistinct(true);
	            // StatusID is compared to the text '3'. Status 3 rows go to the lessons history
	            // below, and all other statuses stay in this list.
	            sQueryBuilder.appendWhere(KEY_STUDENTID + "=" + DatabaseUtils.sqlEscapeString(history_segments.get(1)) + " and " + KEY_STATUS + "!='3'");
	            sortBy = KEY_DATE + KEY_DB_DESC;
	        	break;
	        	
	    	case FETCH_STUDENTS_HISTORY_LESSONS:
	    		
	    		List<String> history_segments2 = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_STUDENTID + "=" + DatabaseUtils.sqlEscapeString(history_segments2.get(1)) + " and " + KEY_STATUS + "='3'");
	            sortBy = KEY_DATE + KEY_DB_DESC;
	        	break;
	        	
	    	case FETCH_FEED:
	    		        	
	        	List<String> feed_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // The given account pair's type 9 rows, newest first. fetch_all_video selects the
	            // same rows but sorts them by SwingID.
	            sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(feed_segments.get(1))
	            		+ " and " + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(feed_segments.get(2)) + " and " + KEY_SWINGTYPE + "=9");
	        	sortBy = KEY_DATE + KEY_DB_DESC;
	        	break;

	    	case FETCH_MODELS_V1GP:
	        	
	        	List<String> models_v1gp_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            
	            // "$" in segment 1 means no text filter. Any other value is searched for inside
	            // Description with LIKE, where % and _ typed by the caller still act as wildcards;
	            // for example "iron" becomes '%iron%'. In both branches only type 10 rows with
	            // AccountID 0 and AccountID_ISA 0 whose second Description character is '['
	            // qualify.
	            if (!models_v1gp_segments.get(1).equals("$"))
	            	sQueryBuilder.appendWhere(KEY_DESC + " LIKE " + DatabaseUtils.sqlEscapeString("%" + models_v1gp_segments.get(1) + "%") + " and " + KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " +
	            			KEY_SWINGTYPE + "=10 and substr(" + KEY_DESC + ", 2, 1) = '['");
	            else
	            	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " + KEY_SWINGTYPE + "=10 and substr(" + KEY_DESC + ", 2, 1) = '['");
	            
	            // Segment 2 picks the order. 0 and 1 sort by the first five Description
	            // characters, then StoreID, then Description ascending or descending. 2 and 3 put
	            // Date ascending or descending in front of the same keys. Any other digit leaves
	            // sortBy null and the order unspecified.
	            if (models_v1gp_segments.get(2).equals("0"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (models_v1gp_segments.get(2).equals("1"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC;
	            else if (models_v1gp_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (models_v1gp_segments.get(2).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	        	break;
	        	
	    	case FETCH_MODELS_NONV1GP:
	        	
	        	List<String> models_nonv1gp_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            
	            // Same as the v1gp case except that the second Description character must not be
	            // '['. A one-character Description gives substr '' and so falls into this case.
	            if (!models_nonv1gp_segments.get(1).equals("$"))
	            	sQueryBuilder.appendWhere(KEY_DESC + " LIKE " + DatabaseUtils.sqlEscapeString("%" + models_nonv1gp_segments.get(1) + "%") + " and " + KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " +
	            			KEY_SWINGTYPE + "=10 and substr(" + KEY_DESC + ", 2, 1) != '['");
	            else
	            	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " + KEY_SWINGTYPE + "=10 and substr(" + KEY_DESC + ", 2, 1) != '['");
	            
	            if (models_nonv1gp_segments.get(2).equals("0"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (models_nonv1gp_segments.get(2).equals("1"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC;
	            else if (models_nonv1gp_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (models_nonv1gp_segments.get(2).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	        	break;
	        	
	    	case FETCH_MODELS:
	    		
	        	List<String> models_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);

	            // Same filter and sort as the two cases above without the '[' test, so it returns
	            // the rows of both of them together.
	            if (!models_segments.get(1).equals("$"))
	            	sQueryBuilder.appendWhere(KEY_DESC + " LIKE " + DatabaseUtils.sqlEscapeString("%" + models_segments.get(1) + "%") + " and " + KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " +
	            			KEY_SWINGTYPE + "=10");
	            else
	            	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " + KEY_SWINGTYPE + "=10");

	            if (models_segments.get(2).equals("0"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (models_segments.get(2).equals("1"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC;
	            else if (models_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (models_segments.get(2).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	        	break;
	        	
	    	case FETCH_DRILLS2:
	        	
	        	List<String> drills2_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            
	            // Builds exactly the same query as FETCH_DRILLS below; only the path name differs.
	            if (!drills2_segments.get(1).equals("$"))
	            	sQueryBuilder.appendWhere(KEY_DESC + " LIKE " + DatabaseUtils.sqlEscapeString("%" + drills2_segments.get(1) + "%") + " and " + KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " +
	            			KEY_SWINGTYPE + "=4");
	            else
	            	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " + KEY_SWINGTYPE + "=4");
	            
	            
	            if (drills2_segments.get(2).equals("0"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (drills2_segments.get(2).equals("1"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC;
	            else if (drills2_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (drills2_segments.get(2).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	        	break;
	        	
	    	// Type 4 rows owned by no account (AccountID 0 and AccountID_ISA 0). The search text
	    	// and sort options work as in the model cases.
	    	case FETCH_DRILLS:
	        	
	        	List<String> drills_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            
	            if (!drills_segments.get(1).equals("$"))
	            	sQueryBuilder.appendWhere(KEY_DESC + " LIKE " + DatabaseUtils.sqlEscapeString("%" + drills_segments.get(1) + "%") + " and " + KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " +
	            			KEY_SWINGTYPE + "=4");
	            else
	            	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " + KEY_SWINGTYPE + "=4");
	            
	            
	            if (drills_segments.get(2).equals("0"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (drills_segments.get(2).equals("1"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC;
	            else if (drills_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (drills_segments.get(2).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	        	break;
	        	
	    	case FETCH_DRILLS_PLUS:
	        	
	        	List<String> drills_plus_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            
	            // Same shape as fetch_drills, with SwingType 17 in place of 4.
	            if (!drills_plus_segments.get(1).equals("$"))
	            	sQueryBuilder.appendWhere(KEY_DESC + " LIKE " + DatabaseUtils.sqlEscapeString("%" + drills_plus_segments.get(1) + "%") + " and " + KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " +
	            			KEY_SWINGTYPE + "=17");
	            else
	            	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=0 and " + KEY_SWINGTYPE + "=17");
	            
	            
	            if (drills_plus_segments.get(2).equals("0"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (drills_plus_segments.get(2).equals("1"))
	            	sortBy = "substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC;
	            else if (drills_plus_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	            else if (drills_plus_segments.get(2).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC + ", substr(" + KEY_DESC + ", 1, 5)" + KEY_DB_ASC + ", " + KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC;
	        	break;
	        	
	    	case FETCH_ALL_VIDEO:
	    		
	    		List<String> capim_segments = uri.getPathSegments();

	        	sQueryBuilder.setTables(DATABASE_TABLE);
	        	sQueryBuilder.setProjectionMap(swingsProjectionMap);
	        	sQueryBuilder.setDistinct(true);
	        	sQueryBuilder.appendWhere(KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(capim_segments.get(1)) + " and "
	             	                    + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(capim_segments.get(2)) + " and "
	             	                    + KEY_SWINGTYPE + "=9");
	        	// SwingID is a text column, so it sorts as text, for example "10" before "9".
	        	sortBy = KEY_SWINGID + KEY_DB_ASC;
	        	break;
	        	
	    	case FETCH_RECENT_QUEUED:
	            sQueryBuilder.setTables(DATABASE_TABLE3);
	            sQueryBuilder.setProjectionMap(queueProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // The highest _id with limit 1 gives the most recently inserted queue row, because
	            // AUTOINCREMENT ids only increase.
	            sortBy = KEY_ROWID + KEY_DB_DESC;
	            limit = "1";
	            break;
	            
	    	case FETCH_SWING:
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // The segment is placed into the SQL unquoted; the # pattern guarantees it is
	            // digits.
	            sQueryBuilder.appendWhere(KEY_ROWID + "=" + uri.getLastPathSegment());
	            break;
	            
	    	case FETCH_SWING_PATH:
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_PATH + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
	    	case FETCH_STATUSIDS:
	        	
	        	List<String> statusids_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(statusProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Together, the two appendWhere calls form one clause: rows of the account pair,
	            // or rows whose InstructorID equals segment 2, the AccountID_ISA value. Grouping
	            // by StatusID gives one row per status present.
	            sQueryBuilder.appendWhere(
	            		"(" + KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(statusids_segments.get(1)) + " and "
	             	                    + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(statusids_segments.get(2)) + ")"
	             	                    );             	      
	            sQueryBuilder.appendWhere(
	            		" OR " + KEY_INSTRUCTORID + "=" + DatabaseUtils.sqlEscapeString(statusids_segments.get(2))
	             	                    );             	      
	            groupBy = KEY_STATUS;
	            
	            Log.d("V1DB", sQueryBuilder.toString());
	            break;
	            
	    	case COUNT_DOWNLOADED_MODELS:
	    		sQueryBuilder.setTables(DATABASE_TABLE);
	            // The projection is forced to Description with distinct, so getCount counts
	            // distinct names. For example, two downloaded type 10 rows with the same
	            // Description count once.
	            projection = new String[] { KEY_DESC };
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGTYPE + "=10 and " +
	            		KEY_DLFLAG + "=1");
	            break;

	    	case COUNT_DOWNLOADING_VIDEO:
	    		sQueryBuilder.setTables(DATABASE_TABLE);
	            // _id is unique per row, so getCount equals the number of rows with
	            // Downloaded_Flag 2.
	            projection = new String[] { KEY_ROWID };
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_DLFLAG + "=2");
	            break;
	            
	    	case FETCH_SWING_SWINGID:
	        	
	    		List<String> swing_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // The values are bound through selectionArgs, which replaces any selectionArgs the
	            // caller passed. A caller selection containing ? would then be bound to the wrong
	            // values.
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + KEY_ACADEMY + "=?");
	            selectionArgs = new String[] { swing_segments.get(1), swing_segments.get(2) };
	            break;
	            
	    	case FETCH_SWING_SWINGID2:
	        	
	    		List<String> swing_segments2 = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Matches only rows whose AcademyID is the empty string, a value that the NOT NULL
	            // locker column allows.
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + KEY_ACADEMY + "=''");
	            selectionArgs = new String[] { swing_segments2.get(1) };
	            break;
                
	    	case FETCH_SWING_STATUSID:
	        	
	    		List<String> swing_statusid_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // This uses the same account-or-instructor condition as FETCH_STATUSIDS, narrowed to
	            // the status segment (index 3).
	            sQueryBuilder.appendWhere("((" 
	            		                + KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(swing_statusid_segments.get(1)) + " and "
	            		                + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(swing_statusid_segments.get(2))
	            		                + ")");
	            // The parentheses opened in the first appendWhere close here, giving ((account
	            // pair) OR InstructorID=...) and StatusID=?. The status is bound from segment 3.
	            sQueryBuilder.appendWhere(" OR " + KEY_INSTRUCTORID + "=" + DatabaseUtils.sqlEscapeString(swing_statusid_segments.get(2)) + ") and " + KEY_STATUS + "=?");
	            selectionArgs = new String[] { swing_statusid_segments.get(3) };
	             	        
	            // Segment 4 chooses the order: 0 Description ascending, 1 Description descending,
	            // 2 Date ascending, 3 Date descending, anything else unordered. StatusIDs passes 0
	            // and uses only the row count.
	            if (swing_statusid_segments.get(4).equals("0"))
	            	sortBy = KEY_DESC + KEY_DB_ASC;
	            else if (swing_statusid_segments.get(4).equals("1"))
	            	sortBy = KEY_DESC + KEY_DB_DESC;
	            else if (swing_statusid_segments.get(4).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC;
	            else if (swing_statusid_segments.get(4).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC;
	            
	            break;
	                
	    	case FETCH_SWING_DESC:
	        	
	    		List<String> swing_desc_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Segment 3 is searched for inside Description as in the model search, but this
	            // case has no "$" shortcut, so "$" is searched as literal text.
	            sQueryBuilder.appendWhere(	KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(swing_desc_segments.get(1)) + " and "
	             	                    + KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(swing_desc_segments.get(2)) + " and " 
	             	                    + KEY_DESC + " like " 
	             	                    + DatabaseUtils.sqlEscapeString("%" + swing_desc_segments.get(3) + "%") + " and " 
	             	                    + KEY_SWINGTYPE + "=9"
                                       );
	            
	            if (swing_desc_segments.get(4).equals("0"))
	            	sortBy = KEY_DESC + KEY_DB_ASC;
	            else if (swing_desc_segments.get(4).equals("1"))
	            	sortBy = KEY_DESC + KEY_DB_DESC;
	            else if (swing_desc_segments.get(4).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC;
	            else if (swing_desc_segments.get(4).equals("3"))
	            	sortBy = KEY_DATE + KEY_DB_DESC;

	            break;
	            
	    	case FETCH_QUEUED_SWINGID:
	        	
	    		List<String> queued_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE3);
	            sQueryBuilder.setProjectionMap(queueProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + KEY_ACADEMY + "=?");
	            selectionArgs = new String[] { queued_segments.get(1), queued_segments.get(2) };
	            break;
	            
	        case FETCH_STUDENT_STUDENTID:
	            sQueryBuilder.setTables(DATABASE_TABLE7);
	            sQueryBuilder.setProjectionMap(studentsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // _id is compared to a quoted literal such as '5'. SQLite applies the column's
	            // INTEGER affinity to the text, so the row with _id 5 still matches.
	            sQueryBuilder.appendWhere(KEY_ROWID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
	        case FETCH_SWING_SWINGID_SWINGTYPE:
	        	
	    		List<String> inbox_swingid_segments9 = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + 
	            		KEY_ACADEMY + "=? and " +
	            		KEY_SWINGTYPE + "=?");
	            selectionArgs = new String[] { inbox_swingid_segments9.get(1), inbox_swingid_segments9.get(2), inbox_swingid_segments9.get(3) };
	            break;
	            
	        case FETCH_INBOX:
	        	
	        	// The left outer join keeps inbox rows whose StudentID has no students row; their
	        	// student columns come back null. _id is qualified with the table name because
	        	// both tables have one.
	        	sQueryBuilder.setTables(DATABASE_TABLE6 +
	        			" LEFT OUTER JOIN " +
	        			DATABASE_TABLE7 +
	        			" ON (" +
	        			DATABASE_TABLE7 + "." + KEY_ROWID +
	        			" = " +
	        			DATABASE_TABLE6 + "." + KEY_STUDENTID +
	        			")");
	        	sQueryBuilder.setDistinct(true);
	        	sQueryBuilder.appendWhere(DATABASE_TABLE6 + "." + KEY_ROWID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
	        case FETCH_INBOX_INSTRUCTOR:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE6 +
	        			" LEFT OUTER JOIN " +
	        			DATABASE_TABLE7 +
	        			" ON (" +
	        			DATABASE_TABLE7 + "." + KEY_ROWID +
	        			" = " +
	        			DATABASE_TABLE6 + "." + KEY_STUDENTID +
	        			")");
	            sQueryBuilder.setDistinct(true);
	            // LessonFlag 0 here, 1 in the outbox case and 2 in the sent case split one
	            // instructor's inbox rows into three lists, each with the newest upload first.
	            // InstructorID and LessonFlag exist only in inbox, so they need no table prefix.
	            sQueryBuilder.appendWhere(KEY_INSTRUCTORID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " and " + KEY_LESSONFLAG + "==0");
	            sortBy = KEY_DATE_UPLOAD + KEY_DB_DESC;
	            break;
	            
	        case FETCH_OUTBOX_INSTRUCTOR:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE6 +
	        			" LEFT OUTER JOIN " +
	        			DATABASE_TABLE7 +
	        			" ON (" +
	        			DATABASE_TABLE7 + "." + KEY_ROWID +
	        			" = " +
	        			DATABASE_TABLE6 + "." + KEY_STUDENTID +
	        			")");
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_INSTRUCTORID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " and " + KEY_LESSONFLAG + "==1");
	            sortBy = KEY_DATE_UPLOAD + KEY_DB_DESC;
	            break;
	            
	        case FETCH_SENT_INSTRUCTOR:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE6 +
	        			" LEFT OUTER JOIN " +
	        			DATABASE_TABLE7 +
	        			" ON (" +
	        			DATABASE_TABLE7 + "." + KEY_ROWID +
	        			" = " +
	        			DATABASE_TABLE6 + "." + KEY_STUDENTID +
	        			")");
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_INSTRUCTORID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " and " + KEY_LESSONFLAG + "==2");
	            sortBy = KEY_DATE_UPLOAD + KEY_DB_DESC;
	            break;
	            
	        case FETCH_INBOX_SWINGID:
	        	
	    		List<String> inbox_swingid_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE6);
	            sQueryBuilder.setDistinct(true);
	            // Unlike the instructor lists, these SwingID lookups read inbox alone, without the
	            // students join.
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + 
	            		KEY_ACADEMY + "=? and " + 
	            		KEY_LESSONFLAG + "==0");
	            selectionArgs = new String[] { inbox_swingid_segments.get(1), inbox_swingid_segments.get(2) };
	            break;
	            
	        case FETCH_OUTBOX_SWINGID:
	        	
	    		List<String> inbox_swingid_segments2 = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE6);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + 
	            		KEY_ACADEMY + "=? and " + 
	            		KEY_LESSONFLAG + "==1");
	            selectionArgs = new String[] { inbox_swingid_segments2.get(1), inbox_swingid_segments2.get(2) };
	            break;
	            
	        case FETCH_SENT_SWINGID:
	        	
	    		List<String> inbox_swingid_segments3 = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE6);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGID + "=? and " + 
	            		KEY_ACADEMY + "=? and " + 
	            		KEY_LESSONFLAG + "==2");
	            selectionArgs = new String[] { inbox_swingid_segments3.get(1), inbox_swingid_segments3.get(2) };
	            break;
	            
	        case FETCH_STUDENT_ACCOUNTID:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE7);
	            sQueryBuilder.setProjectionMap(studentsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_ACCOUNTID_ISA + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	           
	            break;
	            
	        case FETCH_STUDENTS:
	        	
	            // No projection map and no filter: every students row, ordered by last name.
	            sQueryBuilder.setTables(DATABASE_TABLE7);
	            sQueryBuilder.setDistinct(true);
	            sortBy = KEY_LASTNAME + KEY_DB_ASC;
	            break;
	            
	        case FETCH_STUDENT_EMAIL:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE7);
	            sQueryBuilder.setProjectionMap(studentsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_EMAIL + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
	        case FETCH_STUDENT_SWINGID:
	        	
	            // A comma join with the match written in the WHERE clause works as an inner join,
	            // so a locker row with no matching student gives no result. The fixed projection
	            // replaces the caller's projection and prefixes every column with its table,
	            // because both tables have _id.
	            sQueryBuilder.setTables(DATABASE_TABLE + ", " + DATABASE_TABLE7);
	            projection = new String[] { 
            		DATABASE_TABLE7 + "." + KEY_FIRSTNAME,
            		DATABASE_TABLE7 + "." + KEY_LASTNAME,
            		DATABASE_TABLE7 + "." + KEY_EMAIL,
            		DATABASE_TABLE + "." + KEY_ACADEMY,
            		DATABASE_TABLE7 + "." + KEY_ROWID,
            		DATABASE_TABLE + "." + KEY_THUMB,
            		DATABASE_TABLE7 + "." + KEY_PHONE
	            };
	            
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(DATABASE_TABLE + "." + KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " and " + DATABASE_TABLE7 + "." + KEY_ROWID + " = " + DATABASE_TABLE + "." + KEY_STUDENTID);
	            break;
	            
	        case FETCH_SWINGS_ORANIZEDID:
	        	
	            List<String> organizedid_segments = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Segment 1, digits only, is the Organize label id. A segment 2 of "2" sorts
	            // oldest first, and any other value newest first. StoredVideos puts its
	            // Stored_Sort preference in this segment.
	            sQueryBuilder.appendWhere(KEY_SWINGTYPE + ">=0" + " and " + KEY_ORGANIZE + "=" + organizedid_segments.get(1));
	            
	            if (organizedid_segments.get(2).equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC;
	            else
	            	sortBy = KEY_DATE + KEY_DB_DESC;
	            	
	            break;
	            
	        case FETCH_SWINGS_ORANIZEDID_DESC:
	        	
	        	List<String> organizedid_segments2 = uri.getPathSegments();
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGTYPE + ">=0" + " and " + KEY_ORGANIZE + "=" + organizedid_segments2.get(1));
	            
	            // With segment 2 "0" the order is StoreID, then Description A to Z, then newest
	            // first on ties. Any other value reverses the Description and Date directions.
	            if (organizedid_segments2.get(2).equals("0"))
	            	sortBy = KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC + ", " + KEY_DATE + KEY_DB_DESC;
	            else
	            	sortBy = KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC + ", " + KEY_DATE + KEY_DB_ASC;
	            	
	            break;
	            
	        case FETCH_LABELED_SWINGS:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            // Returns every labelled video whatever its label, which is why StoredVideos uses
	            // it for the count of the All entry.
	            sQueryBuilder.appendWhere(KEY_SWINGTYPE + ">=0" + " and " + KEY_ORGANIZE + ">0");
	            
	            if (uri.getLastPathSegment().equals("2"))
	            	sortBy = KEY_DATE + KEY_DB_ASC;
	            else
	            	sortBy = KEY_DATE + KEY_DB_DESC;
	            
	            break;
	            
	        case FETCH_LABELED_SWINGS_DESC:
	        	
	            sQueryBuilder.setTables(DATABASE_TABLE);
	            sQueryBuilder.setProjectionMap(swingsProjectionMap);
	            sQueryBuilder.setDistinct(true);
	            sQueryBuilder.appendWhere(KEY_SWINGTYPE + ">=0" + " and " + KEY_ORGANIZE + ">0");
	            
	            if (uri.getLastPathSegment().equals("0"))
	            	sortBy = KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC + ", " + KEY_DATE + KEY_DB_DESC;
	            else
	            	sortBy = KEY_STOREID + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_DESC + ", " + KEY_DATE + KEY_DB_ASC;
	            
	            break;
	            
	    	case FETCH_STORE:
	    		
	    		sQueryBuilder.setTables(DATABASE_TABLE5);
	    		sQueryBuilder.setProjectionMap(storeProjectionMap);
	    		sQueryBuilder.setDistinct(true);
	    		// StoreID is an integer column compared to the quoted segment, and numeric
	    		// affinity makes '12' match 12.
	    		sQueryBuilder.appendWhere(	KEY_STOREID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
	    	case FETCH_ALL_STORE:
	    		
	    		sQueryBuilder.setTables(DATABASE_TABLE5);
	    		sQueryBuilder.setProjectionMap(storeProjectionMap);
	    		sQueryBuilder.setDistinct(true);
	    		// The full catalogue, ordered by ItemType and then Title.
	    		sortBy = KEY_ITEMTYPE + KEY_DB_ASC + ", " + KEY_TITLE + KEY_DB_ASC; 
	    		break;
	    		
	    	case FETCH_STORE_PURCHASED:
	    		
	    		sQueryBuilder.setTables(DATABASE_TABLE5);
	    		sQueryBuilder.setProjectionMap(storeProjectionMap);
	    		sQueryBuilder.setDistinct(true);
	    		sQueryBuilder.appendWhere(	KEY_PURCHASEDFLAG + "=1");
	    		sortBy = KEY_ITEMTYPE + KEY_DB_ASC + ", " + KEY_DESC + KEY_DB_ASC; 
	    		break;
	    		
	    	case FETCH_STORE_SPORTID:
	    		
	    		sQueryBuilder.setTables(DATABASE_TABLE5);
	    		sQueryBuilder.setProjectionMap(storeProjectionMap);
	    		sQueryBuilder.setDistinct(true);
	    		
	    		sQueryBuilder.appendWhere(	KEY_SPORTID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;

	    	case FETCH_STORE_PRODUCTID:
	    		
	    		sQueryBuilder.setTables(DATABASE_TABLE5);
	    		sQueryBuilder.setProjectionMap(storeProjectionMap);
	    		sQueryBuilder.setDistinct(true);
	    		
	    		sQueryBuilder.appendWhere(	KEY_PRODUCTID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
	            break;
	            
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        try {
			// Runs on the shared raw handle, not through Room's helper.
			SQLiteDatabase db = mDbHelper.getReadableDatabase();
        	
        	
        	// The caller's selection is ANDed after the clause built by the case. groupBy, sortBy
        	// and limit come from the case, and each stays null where the case did not set it.
        	Cursor cursor = sQueryBuilder.query(db,
        										projection, 
        										selection,
        										selectionArgs,
        										groupBy,
        										having,
        										sortBy,
        										limit);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            if (cursor != null)
            	cursor.moveToFirst();
            return cursor;
        } catch (Exception e) {
        	e.printStackTrace();
            // Failures are printed and announced as a change on the URI, and the caller receives
            // null instead of a cursor. StoredVideos and StatusIDs check for that null.
            getContext().getContentResolver().notifyChange(uri, null);
        	return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        
    	int count;
		// The handle is fetched before matching, so an unknown path still opens the database
		// before the exception is thrown.
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
	    	case DELETE_SWING:
	            // The # pattern for delete_swing restricts the segment to digits, so it can be
	            // placed into the SQL unquoted.
	            count = db.delete(
	            	DATABASE_TABLE,
	            	KEY_ROWID + "=" + uri.getLastPathSegment(),
	            	null);
	            break;
	            
	    	case DELETE_ALL_DRILL:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=4",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_DRILL_PLUS:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=17",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_MODEL:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=10",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_MODEL_V1GP:
	            // Uses the same second-character '[' test as the fetch_models_v1gp query, so it
	            // deletes exactly the rows that query can list.
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=10 and substr(" + KEY_DESC + ", 2, 1) = '['",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_MODEL_NONV1GP:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=10 and substr(" + KEY_DESC + ", 2, 1) != '['",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_MODELDRILL:
	            // No other condition is added to the OR, so it deletes every type 4 and every type
	            // 10 row of any account.
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=4 or " +
    	            	KEY_SWINGTYPE + "=10",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_CAPIMP:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=2 or " +
    	            	KEY_SWINGTYPE + "=7",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_SWING:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=9",
    	            	null);
	            break;
	            
	        case DELETE_ALL_INBOX:
	            // Passing "1" instead of null still removes every row, and delete still returns
	            // the number of rows removed.
	            count = db.delete(
	            	DATABASE_TABLE6,
	            	"1",
	            	null);
	            break;
	            
	    	case DELETE_ALL_BEAM:
	            // Beamed rows have an Organize value one past the number of entries in
	            // R.array.labels, the same id that StoredVideos shows as beamed. For example, 16
	            // labels give beamed id 17.
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_ORGANIZE + "=" + (getContext().getResources().getStringArray(R.array.labels).length + 1),
    	            	null);
	            break;
	            
	    	case DELETE_ALL_ACCEPT:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=16",
    	            	null);
	            break;
	            
	    	case DELETE_ALL_LESSONS:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGTYPE + "=15",
    	            	null);
	            break;
	            
	    	case DELETE_INBOX_SWINGID:
	            // Matches on SwingID alone, so matching inbox rows of every academy and every
	            // LessonFlag are removed.
	            count = db.delete(
	            	DATABASE_TABLE6,
	            	KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
	            	null);
	            break;
	            
	    	case DELETE_SWING_SWINGID:
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
    	            	null);
	            break;
	            
	    	case DELETE_ALL_STORE:
    	        count = db.delete(
        	    		DATABASE_TABLE5,
        	    		"1",
        	    		null);
    	        break;

	    	case DELETE_ALL_QUEUE:
    	        count = db.delete(
        	    		DATABASE_TABLE3,
        	    		"1",
        	    		null);
    	        break;
    	        
	    	case DELETE_SWINGS_MARK:
	            // Removes only the type 9 rows still flagged by update_swings_mark. A row that
	            // should survive has to have its DeleteFlag cleared before this runs.
	            count = db.delete(
    	            	DATABASE_TABLE,
    	            	KEY_DELFLAG + "=1 and " + KEY_SWINGTYPE + "=9",
    	            	null);
	            break;

	    	case DELETE_STUDENT:
    	        count = db.delete(
        	    		DATABASE_TABLE7,
        	    		KEY_ROWID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
        	    		null);
    	        break;
	            
	    	case DELETE_QUEUED:
    	        count = db.delete(
        	    		DATABASE_TABLE3,
        	    		KEY_MEDIAID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
        	    		null);
    	        break;
	            
	    	case DELETE_INBOX:
    	        // Removes only the instructor's LessonFlag 0 rows, the ones fetch_inbox_instructor
    	        // lists.
    	        count = db.delete(
        	    		DATABASE_TABLE6,
        	    		KEY_INSTRUCTORID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " and " + KEY_LESSONFLAG + "==0",
        	    		null);
    	        break;
    	        
	    	case DELETE_QUEUED_SWINGID:
	        	
    	    	List<String> deleted_segments = uri.getPathSegments();
    	        // Segments 1 and 2 are bound as SwingID and AcademyID, so a row is removed only
    	        // when both match.
    	        count = db.delete(
        	    		DATABASE_TABLE3,
        	    		KEY_SWINGID + "=? and " + KEY_ACADEMY + "=?",
        	    		new String[] { deleted_segments.get(1), deleted_segments.get(2) });
    	        break;
        	
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The change is announced on the delete URI itself, which is a different path from the
        // fetch URIs that cursors are registered on.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        // A null argument becomes an empty set. That empty set cannot satisfy the NOT NULL
        // columns, so the insert fails and returns -1.
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        SQLiteDatabase sDB = mDbHelper.getWritableDatabase();
        long rowID = 0;

        switch (URI_MATCHER.match(uri)) {
            case CREATE_VIDEO:                                
                // create_video writes to locker, so values has to carry every NOT NULL locker
                // column that has no default.
                rowID = sDB.insert(DATABASE_TABLE, null, values);
            	break;
	            
            case CREATE_STORE:
                rowID = sDB.insert(DATABASE_TABLE5, null, values);
            	break;
            	
            case CREATE_INBOX:
                rowID = sDB.insert(DATABASE_TABLE6, null, values);
            	break;
            	
            case CREATE_STUDENT:
                rowID = sDB.insert(DATABASE_TABLE7, null, values);
			    break;
	                        
			case CREATE_QUEUED:
                rowID = sDB.insert(DATABASE_TABLE3, null, values);
            	break;
	            	
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        getContext().getContentResolver().notifyChange(uri, null);
        // sDB.insert returns -1 on failure instead of throwing, so a failed insert produces a URI
        // such as .../create_video/-1. Callers have to check the appended id.
        return ContentUris.withAppendedId(uri, rowID);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

    	// values2 is a copy, so update_swings_mark can add DeleteFlag without changing the
    	// caller's ContentValues.
    	ContentValues values2;
        if (values != null)
            values2 = new ContentValues(values);
        else
            values2 = new ContentValues();

        SQLiteDatabase sDB = mDbHelper.getWritableDatabase();
        int rows = 0;

        // updateWithOnConflict exists from API level 8. The older branch uses update and has no
        // cases for update_store_productid or update_student_studentid, so those paths throw
        // there.
        if (Build.VERSION.SDK_INT >= 8) {
            switch (URI_MATCHER.match(uri)) {
            case UPDATE_UPLOAD_SWINGID:
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), 
                    null,
                    4
                );
            	break;
            	
            case UPDATE_SWING:
                // The # pattern for update_swing keeps the segment to digits, so it can be placed
                // into the SQL unquoted.
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_ROWID + "=" + uri.getLastPathSegment(), 
                    null,
                    4
                );
            	break;
            	
            case UPDATE_SWING_SWINGID:
                // AcademyID is read from values2, so the caller has to put it in the values. It is
                // both the match value and the value written back.
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_SWINGID + "=? and " + KEY_ACADEMY + "=?", 
                    new String[] { uri.getLastPathSegment(), (String)values2.get(KEY_ACADEMY) },
                    4
                );
            	break;
            	
            case UPDATE_SWING_MISC:
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), 
                    null,
                    4
                );
            	break;
            	
            case UPDATE_SWINGS_ACCOUNTS:
                // Rewrites the rows that belong to the account alone (ISA 0) or to the ISA alone
                // (account 0). For example, with AccountID "12" and AccountID_ISA "34", rows (12,
                // 0) and (0, 34) both become (12, 34). sqlLiteral turns a missing key into NULL,
                // and "= NULL" matches no row, so that half of the OR then selects nothing.
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    "(" + KEY_ACCOUNTID + "=" + sqlLiteral(values2.get(KEY_ACCOUNTID)) + " and " + KEY_ACCOUNTID_ISA + "=0) OR (" +
                    KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=" + sqlLiteral(values2.get(KEY_ACCOUNTID_ISA)) + ")", 
                    null,
                    4
                );
            	break;
            	
            case UPDATE_SWINGS_MARK:
	        	List<String> marked_segments = uri.getPathSegments();
            	// Boolean true is bound as 1, the value delete_swings_mark tests for.
            	values2.put(KEY_DELFLAG, Boolean.valueOf(true));
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(marked_segments.get(1)) + " and " + KEY_ACCOUNTID_ISA
                    + "=" + DatabaseUtils.sqlEscapeString(marked_segments.get(2)) + " and " + KEY_SWINGTYPE + "=9",
                    null,
                    4
                );
            	break;
            	
            case UPDATE_STORE_PURCHASED:
            	
                // The segment is digits by the # pattern and is compared unquoted to the integer
                // StoreID.
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE5, 
                    values2, 
                    KEY_STOREID + "=" + uri.getLastPathSegment(),
                    null,
                    4
                );
            	break;
            	
            case UPDATE_STORE_PRODUCTID:
            	
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE5, 
                    values2, 
                    KEY_PRODUCTID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                    null,
                    4
                );
            	break;
            	
            // Every locker row receives the same values, so values2 should hold only the columns
            // that are meant to change on all rows.
            case UPDATE_LOCKER_PATH:
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE, 
                    values2, 
                    "",	// empty selection, updating all rows
                    null,
                    4
                );
            	break;
            	
            case UPDATE_INBOX_SWINGID:
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE6, 
                    values2, 
                    KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                    null,
                    4
                );
            	break;
            	
            case UPDATE_STUDENT_STUDENTID:
                rows = sDB.updateWithOnConflict(
                    DATABASE_TABLE7, 
                    values2, 
                    KEY_ROWID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                    null,
                    4
                );
            	break;
            	
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

            }        
        }
        else
        {
            switch (URI_MATCHER.match(uri)) {
            case UPDATE_UPLOAD_SWINGID:
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), 
                    null
                );
            	break;
            	
            case UPDATE_SWING:
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_ROWID + "=" + uri.getLastPathSegment(), 
                    null
                );
            	break;
            	
            case UPDATE_SWING_SWINGID:
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_SWINGID + "=? and " + KEY_ACADEMY + "=?", 
                    new String[] { uri.getLastPathSegment(), (String)values2.get(KEY_ACADEMY) }
                );
            	break;
            	
            case UPDATE_SWING_MISC:
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), 
                    null
                );
            	break;
            	
            case UPDATE_SWINGS_ACCOUNTS:
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    "(" + KEY_ACCOUNTID + "=" + sqlLiteral(values2.get(KEY_ACCOUNTID)) + " and " + KEY_ACCOUNTID_ISA + "=0) OR (" +
                    KEY_ACCOUNTID + "=0 and " + KEY_ACCOUNTID_ISA + "=" + sqlLiteral(values2.get(KEY_ACCOUNTID_ISA)) + ")", 
                    null
                );
            	break;
            	
            case UPDATE_SWINGS_MARK:
	        	List<String> marked_segments = uri.getPathSegments();
            	values2.put(KEY_DELFLAG, Boolean.valueOf(true));
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    KEY_ACCOUNTID + "=" + DatabaseUtils.sqlEscapeString(marked_segments.get(1)) + " and " + KEY_ACCOUNTID_ISA
                    + "=" + DatabaseUtils.sqlEscapeString(marked_segments.get(2)) + " and " + KEY_SWINGTYPE + "=9",
                    null
                );
            	break;
            	
            case UPDATE_STORE_PURCHASED:
            	
                rows = sDB.update(
                    DATABASE_TABLE5, 
                    values2, 
                    KEY_STOREID + "=" + uri.getLastPathSegment(),
                    null
                );
            	break;
            	
            case UPDATE_LOCKER_PATH:
                rows = sDB.update(
                    DATABASE_TABLE, 
                    values2, 
                    "",	// empty selection, updating all rows
                    null
                );
            	break;
            	
            case UPDATE_INBOX_SWINGID:
                rows = sDB.update(
                    DATABASE_TABLE6, 
                    values2, 
                    KEY_SWINGID + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
                    null
                );
            	break;
            	
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

            }
        }
        
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;                    
    }
    


    /**
     * A Java null becomes the SQL keyword NULL, and anything else becomes its toString as an
     * escaped string literal. For example 12 becomes '12' and it's becomes 'it''s'.
     */
    private static String sqlLiteral(Object value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value.toString());
    }

    /**
     * Returns a new cursor holding the error row, so each caller may close its own copy.
     */
    private static MatrixCursor newErrorCursor() {
        MatrixCursor error_cursor = new MatrixCursor(CURSOR_ERROR_COLUMNS);
        if (ERROR_MESSAGE_ROW != null)
            error_cursor.addRow(ERROR_MESSAGE_ROW);
        return error_cursor;
    }

	/**
	 * Builds the locker list for one account pair. It reads the pair's type 9 rows, newest first,
	 * and turns each into (_id, Description, "AcademyID - date - status").
	 */
	public static MatrixCursor loadNewData(ContentProvider cp, String AccountID, String AccountID_ISA) {
	        MatrixCursor cursor = new MatrixCursor(CURSOR_COLUMNS);
	        
	        SQLiteDatabase db = mDbHelper.getReadableDatabase();
	        
	        // true makes the query distinct. Both ids are added as escaped literals, and a null id
	        // becomes NULL, which matches no row.
	        Cursor c = db.query(true, DATABASE_TABLE, LOCKER_COLUMN_NAMES,
	                KEY_ACCOUNTID + "=" + sqlLiteral(AccountID) + " and " + KEY_ACCOUNTID_ISA + "="
	                + sqlLiteral(AccountID_ISA) + " and " + KEY_SWINGTYPE + "=9", null, null, null, KEY_DATE + " desc", null);
	        try {
	          while (c.moveToNext()) {     
	              String status_name = "";
	              int status_id = c.getInt(c.getColumnIndex(KEY_STATUS));
	              
	              // Statuses 0 to 3 select the strings loaded in onCreate. Any other value leaves
	              // the status part of the text empty.
	              switch(status_id)
	              {
	              case 0: status_name = new_string;
	                  break;
	              case 1: status_name = assigned_string;
	                  break;
	              case 2: status_name = accepted_string;
	                  break;
	              case 3: status_name = analyzed_string;
	                  break;
	              }
	              
	              // Date holds seconds. Integer.parseInt reads it and TimeUnit converts it to
	              // milliseconds, so "1500000000" becomes 1500000000000 before formatting. Text
	              // that is not a number, or a value outside the int range, throws
	              // NumberFormatException out of this method.
	              Object[] row = new Object[] { c.getInt(c.getColumnIndex(KEY_ROWID)), c.getString(c.getColumnIndex(KEY_DESC)), c
	                      .getString(c.getColumnIndex(KEY_ACADEMY)) + " - " + (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", 
	                              TimeUnit.MILLISECONDS.convert(Integer.parseInt(c.getString(c.getColumnIndex(KEY_DATE))),
	                              TimeUnit.SECONDS)) + " - " + status_name };
	              cursor.addRow(row);
	          }                               
	        } finally {
	          // Closing in finally releases the database cursor even when a row throws. The partly
	          // filled MatrixCursor is then discarded along with the exception.
	          c.close();
	        }
	        return cursor;
	    }

    /**
     * Builds the label summary. For each Organize value in use it counts that label's videos with
     * a second query and adds one row with the label text and a "label (count)" header.
     */
    private MatrixCursor StoredVideos() {
    	              
    	MatrixCursor cursor = new MatrixCursor(STORED_COLUMNS);
    	Cursor labels_cursor = null, rightview_cursor;
    	String[] labels = getContext().getResources().getStringArray(R.array.labels);
    	int start_order = 0;

        try {
            labels_cursor = query(Uri.parse("content://" + getContext().getPackageName() + ".library.db/fetch_used_labels"), null, null, null, null);

			if(labels_cursor != null) {
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());				    
		        // Stored_Sort is placed into fetch URIs whose # patterns accept digits only. A
		        // negative stored value would not match, and the nested query would throw
		        // IllegalArgumentException.
		        start_order = prefs.getInt("Stored_Sort", 0);
		        
			    // query has already moved to the first row, so the loop reads straight away
			    // without calling moveToFirst.
			    while (!labels_cursor.isAfterLast()) {
			    	
			    	String label_string;
			    	
			    	// Organize 1 is the All entry. It counts every labelled video through
			    	// fetch_labeled_swings, not only the rows whose Organize is 1.
			    	if (labels_cursor.getString(labels_cursor.getColumnIndex(KEY_ORGANIZE)).equals("1")) {
				    	label_string = getContext().getString(R.string.all);
				    	rightview_cursor = query(Uri.parse("content://" + getContext().getPackageName() + ".library.db/fetch_labeled_swings/" + start_order), null, null, null, null);
			    	}
			    	else
			    	{			    			
		    			// Organize values other than 1 and the beamed id index R.array.labels
		    			// counting from 1. For example, Organize 3 shows labels[2].
		    			int beamed_id = getContext().getResources().getStringArray(R.array.labels).length + 1;
		    			
				    	if (labels_cursor.getString(labels_cursor.getColumnIndex(KEY_ORGANIZE)).equals("" + beamed_id))
				    		label_string = getContext().getString(R.string.beamed);
				    	else
				    		label_string = labels[Integer.parseInt(labels_cursor.getString(labels_cursor.getColumnIndex(KEY_ORGANIZE))) - 1].toString();
	                    
						rightview_cursor = query(Uri.parse("content://" + getContext().getPackageName() + ".library.db/fetch_swings_organizedid/" + labels_cursor.getString(labels_cursor.getColumnIndex(KEY_ORGANIZE)) + "/" + start_order), null, null, null, null);
			    	}

    				// When a count query fails it returns null, and that label is left out instead
    				// of being shown with a wrong count.
    				if(rightview_cursor != null) {
    					
    					cursor.addRow(new Object[] {
    							labels_cursor.getInt(labels_cursor.getColumnIndex(KEY_ROWID)),
    							labels_cursor.getString(labels_cursor.getColumnIndex(KEY_ORGANIZE)),
    							rightview_cursor.getCount(),
    							label_string,
    							label_string + " (" + rightview_cursor.getCount() + ")"
    					});	
    					
						rightview_cursor.close();
    				}
			    	
			    	labels_cursor.moveToNext();
			    }
            }
        }
        finally {
         	if (labels_cursor != null)
         		labels_cursor.close();
        }
        return cursor;
    }

    /**
     * Builds one summary row per StatusID used by the account pair. fetch_statusids lists the
     * statuses present, and for each of them a fetch_swing_statusid query supplies the count.
     */
    private MatrixCursor StatusIDs(String Login_String, String Academy_String) {
    	
		MatrixCursor cursor = new MatrixCursor(STATUS_COLUMNS);
		Cursor status_cursor = null, cursor2;

        try {
	        // Both ids are inserted as raw path segments. Each has to be non-empty and free of
	        // "/", or the URI does not match its pattern.
	        status_cursor = query(Uri.parse("content://" + getContext().getPackageName() + ".library.db/fetch_statusids/"
	           		 + Login_String + "/" + Academy_String), null, null, null, null);
	        
	        String status_id_string = "";
	        
	        while (status_cursor != null && !status_cursor.isAfterLast()) {
	        	cursor2 = query(Uri.parse("content://" + getContext().getPackageName() + ".library.db/fetch_swing_statusid/" + Login_String
	        			+ "/" + Academy_String + "/" + status_cursor.getString(status_cursor.getColumnIndex(KEY_STATUS)) + "/0"), null, null, null, null);
	        	
	           	// The texts for statuses 0 and 3 depend on Utils.isProApp; statuses 1 and 2 read
	           	// the same in every build.
	           	switch(Integer.parseInt(status_cursor.getString(status_cursor.getColumnIndex(KEY_STATUS))))
	           	{
	           	case 0:
	           		if(Utils.isProApp(getContext()))
	           			status_id_string = getContext().getString(R.string.v1pro_myvideos);
	           		else
	           			status_id_string = getContext().getString(R.string.neww);
	           		break;
	           	case 1: status_id_string = getContext().getString(R.string.assigned);
	           		break;
	           	case 2: status_id_string = getContext().getString(R.string.accepted);
	           		break;
	           	case 3:
	           		if(Utils.isProApp(getContext()))
	           			status_id_string = getContext().getString(R.string.v1pro_mydrills);
	           		else
	           			status_id_string = getContext().getString(R.string.analyzed);
	           		break;
	           	}
	
	           	// A failed count query returns null, and its status is left out of the summary.
	           	if (cursor2 != null)
	           	{
	           		cursor.addRow(new Object[] {
	           					status_cursor.getInt(status_cursor.getColumnIndex(KEY_ROWID)),
	           					status_cursor.getString(status_cursor.getColumnIndex(KEY_STATUS)),
	           					cursor2.getCount(),
	           					status_id_string,
	           					status_id_string + " (" + cursor2.getCount() + ")"
	           				});
	           		
					cursor2.close();
	           	}
	           	
	            status_cursor.moveToNext();
	        }
        }
        catch(Exception e) {
        	// An exception, such as a StatusID that parseInt rejects, returns the rows built so
        	// far. The finally block still closes status_cursor.
        	return cursor;
        }
        finally {
         	if (status_cursor != null)
         		status_cursor.close();
        }
        
        return cursor;
    }
    
    /**
     * Through LeaklessCursorFactory, every cursor from the raw handle is an instance of this
     * class. It adds only a reference to its database in mDatabase, and close leaves all the work
     * to SQLiteCursor.
     */
    public class LeaklessCursor extends SQLiteCursor {
        static final String TAG = "LeaklessCursor";
        final SQLiteDatabase mDatabase;

        public LeaklessCursor(SQLiteDatabase db,
                             SQLiteCursorDriver driver,
                             String table,
                             SQLiteQuery query) {
            super(db, driver, table, query);
            mDatabase = db;
        }

        @Override
        public void close() {
            super.close();
        }
    }

    /**
     * Passed to getDb as the cursor factory, so SQLiteDatabase calls newCursor for each query on
     * that handle. As an inner class, each instance holds a reference to the provider that created
     * it in onCreate.
     */
    class LeaklessCursorFactory implements SQLiteDatabase.CursorFactory {

        @Override
        public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            return new LeaklessCursor(db, masterQuery, editTable, query);
        }
    }
}
