/*
 * Maps LockerItem objects to and from rows of the SQLite table locker through Room. Writes bind an
 * object's twenty fields, in the table's column order, into prepared statements, and reads turn
 * each cursor row back into a new LockerItem. All four write methods run inside their own database
 * transaction, which commits only when the statement finishes without throwing. The DeleteFlag
 * column drives a two-step removal: flagLockerForDeletion marks rows, findPendingDeletions lists
 * the marked rows, and removeMarkedItems deletes them, while findAllItems returns only rows whose
 * flag is 0. Every member works against the one RoomDatabase given to the constructor, and the
 * prepared write statements are built once per instance and reused.
 */
package com.v1.v1golf2.library.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Concrete LockerItemDao in which each query, insert and update is written out by hand against the
 * Room and SupportSQLite APIs. Every method reads or writes all twenty columns of locker in a
 * fixed order, so a column added to the entity has to be added to the SQL text, the binders and
 * every read mapping below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LockerItemDao_Impl extends LockerItemDao {
  // The one database that every adapter, shared statement and query in this class runs against. It
  // is assigned first because the adapters built next take it as their constructor argument.
  private final RoomDatabase __db;

  // Holds the INSERT text and the binder that copies a LockerItem into it. Being a
  // SharedSQLiteStatement, it compiles the SQL once and hands the same compiled statement to later
  // inserts, as long as each use releases it.
  private final EntityInsertionAdapter<LockerItem> __insertionAdapterOfLockerItem;

  // Holds the UPDATE text keyed on _id and its binder. handle() acquires the shared statement,
  // binds the object, runs it, releases the statement, and returns the number of rows changed.
  private final EntityDeletionOrUpdateAdapter<LockerItem> __updateAdapterOfLockerItem;

  // Reusable parameterless UPDATE that sets DeleteFlag on one group of rows. It has no bound
  // values, so the same compiled statement serves every call once it has been released.
  private final SharedSQLiteStatement __preparedStmtOfFlagLockerForDeletion;

  // Reusable parameterless DELETE for rows already carrying DeleteFlag = 1. It pairs with the
  // field above to give the two-step removal.
  private final SharedSQLiteStatement __preparedStmtOfRemoveMarkedItems;

  // Only wires up the four statement holders. No SQL is compiled here; each holder calls
  // createQuery and compiles lazily when it is first acquired, so building a DAO does not touch
  // the database.
  public LockerItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous subclass that supplies the INSERT text and a binder whose placeholder positions
    // must match that text exactly.
    this.__insertionAdapterOfLockerItem = new EntityInsertionAdapter<LockerItem>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 20 follow the column list left to right, and bind() relies on that
        // order. nullif(?, 0) turns an _id of 0 into NULL, so an object whose _id was never set
        // does not store 0 as its key, and SQLite's rule for a NULL key applies instead. OR ABORT
        // makes a constraint clash throw and undo only this statement.
        return "INSERT OR ABORT INTO `locker` (`_id`,`SwingID`,`Path`,`Description`,`StatusID`,`Date`,`InstructorName`,`SwingType`,`AccountID`,`AccountID_ISA`,`Downloaded_Flag`,`Orientation`,`StoreID`,`Organize`,`Thumb`,`AcademyID`,`DeleteFlag`,`InstructorID`,`StudentID`,`SportID`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LockerItem value) {
        // _id is a long field and is always bound, even when it is 0. The nullif in the SQL, not
        // this code, decides whether 0 reaches the table.
        stmt.bindLong(1, value._id);
        // Each nullable String follows this pattern: bindNull when the field is null, otherwise
        // bindString. The platform's bindString rejects a null argument, so the branch is what
        // lets a null field become SQL NULL.
        if (value.swingId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.swingId);
        }
        if (value.path == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.statusId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.statusId);
        }
        // date is a primitive long and so can never be null, so it is bound directly with no null
        // branch.
        stmt.bindLong(6, value.date);
        if (value.instructorName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.instructorName);
        }
        // swingType is an int and is widened to long by bindLong. Its value later decides whether
        // flagLockerForDeletion touches this row.
        stmt.bindLong(8, value.swingType);
        if (value.accountId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.accountId);
        }
        if (value.accountIdIsa == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.accountIdIsa);
        }
        // The four int columns, Downloaded_Flag through Organize, take positions 11 to 14 in the
        // order the SQL lists them. If two of these lines were swapped, values would land in the
        // wrong columns with no error, because all four are numeric.
        stmt.bindLong(11, value.downloaded);
        stmt.bindLong(12, value.orientation);
        stmt.bindLong(13, value.storeId);
        stmt.bindLong(14, value.organize);
        if (value.thumb == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.thumb);
        }
        if (value.academyId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.academyId);
        }
        // deleteFlag is stored exactly as the object holds it. Inserting an item with deleteFlag 1
        // therefore creates a row that findAllItems skips and removeMarkedItems deletes, with no
        // call to flagLockerForDeletion needed.
        stmt.bindLong(17, value.deleteFlag);
        if (value.instructorId == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.instructorId);
        }
        if (value.studentId == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.studentId);
        }
        // SportID takes the last placeholder, 20, which closes the VALUES list. The UPDATE binder
        // uses the same position for the same column.
        if (value.sportId == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.sportId);
        }
      }
    };
    // Anonymous subclass for updates. Its binder repeats the insert mapping for positions 1 to 20
    // and adds the key at position 21.
    this.__updateAdapterOfLockerItem = new EntityDeletionOrUpdateAdapter<LockerItem>(__db) {
      @Override
      public String createQuery() {
        // Twenty SET placeholders followed by one WHERE placeholder, 21 in all. Every column is
        // rewritten from the object, so a partly filled LockerItem overwrites the stored values
        // with its nulls and zeros. OR ABORT throws on a constraint clash.
        return "UPDATE OR ABORT `locker` SET `_id` = ?,`SwingID` = ?,`Path` = ?,`Description` = ?,`StatusID` = ?,`Date` = ?,`InstructorName` = ?,`SwingType` = ?,`AccountID` = ?,`AccountID_ISA` = ?,`Downloaded_Flag` = ?,`Orientation` = ?,`StoreID` = ?,`Organize` = ?,`Thumb` = ?,`AcademyID` = ?,`DeleteFlag` = ?,`InstructorID` = ?,`StudentID` = ?,`SportID` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LockerItem value) {
        // Position 1 sets _id to the object's own _id, and position 21 selects the row by that
        // same value. The key therefore stays the same, and the row updated is whichever one the
        // object's current _id names. Changing _id on the object retargets the update rather than
        // renaming a row.
        stmt.bindLong(1, value._id);
        if (value.swingId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.swingId);
        }
        if (value.path == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.path);
        }
        if (value.description == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.description);
        }
        if (value.statusId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.statusId);
        }
        // Positions 2 to 20 mirror the insertion binder one for one. A change to either column
        // list has to be copied into the other, or updates and inserts will disagree about which
        // value goes where.
        stmt.bindLong(6, value.date);
        if (value.instructorName == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.instructorName);
        }
        stmt.bindLong(8, value.swingType);
        if (value.accountId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.accountId);
        }
        if (value.accountIdIsa == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.accountIdIsa);
        }
        stmt.bindLong(11, value.downloaded);
        stmt.bindLong(12, value.orientation);
        stmt.bindLong(13, value.storeId);
        stmt.bindLong(14, value.organize);
        if (value.thumb == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.thumb);
        }
        if (value.academyId == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.academyId);
        }
        // The object's deleteFlag is written back as is. Example: an item read with deleteFlag 0,
        // then flagged in the table by flagLockerForDeletion, then passed to update, ends with
        // DeleteFlag 0 again, so removeMarkedItems keeps it.
        stmt.bindLong(17, value.deleteFlag);
        if (value.instructorId == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.instructorId);
        }
        if (value.studentId == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.studentId);
        }
        if (value.sportId == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.sportId);
        }
        // Position 21 feeds the WHERE clause. If no row has this _id, nothing changes and handle()
        // reports 0.
        stmt.bindLong(21, value._id);
      }
    };
    // Shared statement with a fixed query and nothing to bind.
    this.__preparedStmtOfFlagLockerForDeletion = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows whose SwingType is 9 are marked, and all other rows keep their DeleteFlag.
        // Rows already at 1 stay at 1, so calling this twice has the same effect as calling it
        // once.
        final String _query = "UPDATE locker set DeleteFlag = 1 where SwingType=9";
        return _query;
      }
    };
    // Shared statement that physically removes flagged rows.
    this.__preparedStmtOfRemoveMarkedItems = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The DELETE matches on DeleteFlag alone, not on SwingType. It also removes rows that were
        // inserted or updated with deleteFlag 1, not just those that flagLockerForDeletion marked.
        final String _query = "DELETE FROM locker where DeleteFlag = 1";
        return _query;
      }
    };
  }

  // Package-private, so only code in this package can insert. Returns the row id reported for the
  // new row, which callers can pass to load or set on the object before later updates.
  @Override
  long insert(final LockerItem obj) {
    // Fails at once if the current thread is inside one of Room's coroutine-suspending
    // transactions, where a blocking call like this one is not allowed.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction, or joins the caller's if one is already open. If
    // bind or execute throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // work back.
    __db.beginTransaction();
    try {
      // insertAndReturnId acquires the shared INSERT, binds obj through the binder above, executes
      // it, releases the statement, and returns the id.
      long _result = __insertionAdapterOfLockerItem.insertAndReturnId(obj);
      // Reached only when the insert did not throw, so the commit in endTransaction covers only
      // successful writes.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always runs, pairing the beginTransaction above whether the insert succeeded or threw.
      __db.endTransaction();
    }
  }

  // Package-private update of one object, matched by its _id. Returns how many rows changed.
  @Override
  int update(final LockerItem obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The total starts at 0 and takes the count from handle(), so a caller can test for 0 to
      // learn that no row had this _id.
      int _total = 0;
      _total +=__updateAdapterOfLockerItem.handle(obj);
      // Commit is marked only after handle() returns. An OR ABORT failure throws past this line,
      // and the row keeps its old values.
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Marks every row with SwingType 9 for deletion without removing anything. findPendingDeletions
  // can list them afterwards, and removeMarkedItems deletes them.
  @Override
  public void flagLockerForDeletion() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in the finally block
    // after endTransaction. That way it goes back to the holder for reuse even if execution
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfFlagLockerForDeletion.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns how many rows changed, but the count is dropped here, so
      // callers cannot tell whether any row was marked.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Ending the transaction before releasing keeps the shared statement in use until the write
      // is committed or rolled back.
      __db.endTransaction();
      __preparedStmtOfFlagLockerForDeletion.release(_stmt);
    }
  }

  // Second step of the removal: deletes every row with DeleteFlag = 1 in one transaction. Example:
  // with row A at SwingType 9 and row B at SwingType 3, both flag 0, calling flagLockerForDeletion
  // then this method deletes A and leaves B.
  @Override
  public void removeMarkedItems() {
    __db.assertNotSuspendingTransaction();
    // The same acquire, execute, release order as flagLockerForDeletion, on its own shared
    // statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveMarkedItems.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is discarded. Calling this when no row is flagged is harmless
      // and deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // Commits the delete, or rolls it back if executeUpdateDelete threw.
      __db.endTransaction();
      __preparedStmtOfRemoveMarkedItems.release(_stmt);
    }
  }

  // Lists the rows that removeMarkedItems would delete right now. It is a read only and changes
  // nothing.
  @Override
  public List<LockerItem> findPendingDeletions() {
    // Matches DeleteFlag equal to 1 exactly. A row holding any other non-zero value is not
    // returned here, and findAllItems does not return it either.
    final String _sql = "SELECT * FROM locker where DeleteFlag = 1";
    // Takes a query object from Room's pool, sized for 0 bound arguments. It must be handed back
    // with release, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same guard as the writes: a blocking read may not run inside a coroutine-suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // Runs the query directly, without a cancellation signal and without copying the cursor, so
    // the cursor stays live until it is closed below. This read is not wrapped in a transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once, before the loop, instead of once per row.
      // getColumnIndexOrThrow throws IllegalArgumentException if a named column is absent. Because
      // the query uses SELECT *, any extra columns in the table are read but ignored.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      // getCount is used to size the list, so it does not regrow while rows are added.
      final List<LockerItem> _result = new ArrayList<LockerItem>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row. With no matches
      // the loop never runs, and an empty list is returned rather than null.
      while(_cursor.moveToNext()) {
        final LockerItem _item;
        // A fresh LockerItem for each row, so no two list entries share an object.
        _item = new LockerItem();
        _item._id = _cursor.getLong(_cursorIndexOfId);
        // String columns are checked with isNull first, which keeps a stored SQL NULL as a Java
        // null on the field.
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _item.swingId = null;
        } else {
          _item.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _item.statusId = null;
        } else {
          _item.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        // Numeric columns have no isNull check. Android's SQLite cursor returns 0 for a NULL
        // numeric cell, so a NULL Date, SwingType or DeleteFlag reads back as 0.
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _item.instructorName = null;
        } else {
          _item.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _item.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _item.accountId = null;
        } else {
          _item.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _item.accountIdIsa = null;
        } else {
          _item.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _item.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _item.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _item.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _item.thumb = null;
        } else {
          _item.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _item.academyId = null;
        } else {
          _item.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        // deleteFlag is read like the other int columns. Every item in this list has deleteFlag 1
        // because of the WHERE clause.
        _item.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _item.instructorId = null;
        } else {
          _item.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _item.studentId = null;
        } else {
          _item.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _item.sportId = null;
        } else {
          _item.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
        // Rows are added in the order the cursor yields them. The query has no ORDER BY, so that
        // order is not guaranteed.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, so the query object is not
      // reused while the cursor still refers to it. Both happen even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the rows whose _id is in the given array, using one IN query. A null array throws
  // NullPointerException when its length is read.
  @Override
  public List<LockerItem> loadAllByIds(final int[] lockerItemIds) {
    // Builds the SQL on each call, because the number of placeholders depends on how many ids are
    // passed.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM locker WHERE _id IN (");
    final int _inputSize = lockerItemIds.length;
    // Appends one comma-separated ? per id. Example: ids {4, 7, 9} give SELECT * FROM locker WHERE
    // _id IN (?,?,?). An empty array gives IN (), which SQLite accepts and which matches nothing.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There are no fixed arguments, only one per id, so for {4, 7, 9} the count is 3.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the ids to positions 1 to n in array order. Example: 4 goes to position 1, 7 to 2 and
    // 9 to 3. The int values are widened to long for bindLong.
    for (int _item : lockerItemIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query after all placeholders are bound. An unbound position would be compared as
    // NULL and match no row.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      // The size is taken from the cursor, not from the array, because ids with no row add nothing
      // and a repeated id matches its row only once.
      final List<LockerItem> _result = new ArrayList<LockerItem>(_cursor.getCount());
      // Result order follows the cursor, not the order of the input array. Example: for {9, 4} the
      // list may come back with the row for 4 first. Ids with no row are simply missing from the
      // result.
      while(_cursor.moveToNext()) {
        final LockerItem _item_1;
        _item_1 = new LockerItem();
        // Same column-to-field mapping as findPendingDeletions, with the same null handling:
        // strings stay null and numbers read 0.
        _item_1._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _item_1.swingId = null;
        } else {
          _item_1.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item_1.path = null;
        } else {
          _item_1.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item_1.description = null;
        } else {
          _item_1.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _item_1.statusId = null;
        } else {
          _item_1.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _item_1.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _item_1.instructorName = null;
        } else {
          _item_1.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _item_1.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _item_1.accountId = null;
        } else {
          _item_1.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _item_1.accountIdIsa = null;
        } else {
          _item_1.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _item_1.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _item_1.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item_1.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _item_1.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _item_1.thumb = null;
        } else {
          _item_1.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _item_1.academyId = null;
        } else {
          _item_1.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        _item_1.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _item_1.instructorId = null;
        } else {
          _item_1.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _item_1.studentId = null;
        } else {
          _item_1.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _item_1.sportId = null;
        } else {
          _item_1.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
        // Only rows that matched the IN list reach this point, so the list is at most as long as
        // the number of distinct ids passed.
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query to the pool on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches one item by key, or null if no row has it. The parameter is an int while _id is a
  // long, so a row whose id is beyond the int range cannot be reached through this method.
  @Override
  public LockerItem load(final int lockerItemId) {
    final String _sql = "SELECT * FROM locker WHERE _id = ?";
    // One argument slot, for the single _id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to long and bound to the only placeholder.
    _statement.bindLong(_argIndex, lockerItemId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      final LockerItem _result;
      // moveToFirst returns false on an empty result, which sends control to the null branch.
      // Otherwise only the first row is mapped.
      if(_cursor.moveToFirst()) {
        _result = new LockerItem();
        _result._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _result.swingId = null;
        } else {
          _result.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _result.path = null;
        } else {
          _result.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _result.statusId = null;
        } else {
          _result.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _result.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _result.instructorName = null;
        } else {
          _result.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _result.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _result.accountId = null;
        } else {
          _result.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _result.accountIdIsa = null;
        } else {
          _result.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _result.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _result.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _result.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _result.thumb = null;
        } else {
          _result.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _result.academyId = null;
        } else {
          _result.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        _result.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _result.instructorId = null;
        } else {
          _result.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _result.studentId = null;
        } else {
          _result.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _result.sportId = null;
        } else {
          _result.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
      } else {
        // A missing row gives null rather than an exception, so callers have to check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the pooled query after the cursor is closed, whether mapping succeeded or not.
      _statement.release();
    }
  }

  // Finds the item whose Path equals the argument exactly, comparing case and all characters.
  @Override
  public LockerItem loadByPath(final String videoPath) {
    final String _sql = "SELECT * FROM locker WHERE Path = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null path is bound as NULL, and Path = NULL is never true in SQL. A null argument
    // therefore returns null even when rows with a NULL Path exist.
    if (videoPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, videoPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      final LockerItem _result;
      // If several rows share the same Path, only the first one the cursor yields is mapped. With
      // no ORDER BY, which of them that is is not fixed.
      if(_cursor.moveToFirst()) {
        _result = new LockerItem();
        _result._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _result.swingId = null;
        } else {
          _result.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _result.path = null;
        } else {
          _result.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _result.statusId = null;
        } else {
          _result.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _result.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _result.instructorName = null;
        } else {
          _result.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _result.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _result.accountId = null;
        } else {
          _result.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _result.accountIdIsa = null;
        } else {
          _result.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _result.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _result.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _result.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _result.thumb = null;
        } else {
          _result.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _result.academyId = null;
        } else {
          _result.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        _result.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _result.instructorId = null;
        } else {
          _result.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _result.studentId = null;
        } else {
          _result.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _result.sportId = null;
        } else {
          _result.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
      } else {
        // No row with that Path gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one item by its SwingID string, the same way loadByPath looks one up by Path.
  @Override
  public LockerItem loadBySwingID(final String swingID) {
    final String _sql = "SELECT * FROM locker WHERE SwingID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding NULL for a null swingID makes the equality test unknown for every row, so the method
    // returns null. It never matches rows whose SwingID is NULL.
    if (swingID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, swingID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      final LockerItem _result;
      // Only the first matching row is turned into a LockerItem. Further rows with the same
      // SwingID are ignored.
      if(_cursor.moveToFirst()) {
        _result = new LockerItem();
        _result._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _result.swingId = null;
        } else {
          _result.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _result.path = null;
        } else {
          _result.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _result.statusId = null;
        } else {
          _result.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _result.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _result.instructorName = null;
        } else {
          _result.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _result.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _result.accountId = null;
        } else {
          _result.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _result.accountIdIsa = null;
        } else {
          _result.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _result.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _result.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _result.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _result.thumb = null;
        } else {
          _result.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _result.academyId = null;
        } else {
          _result.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        _result.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _result.instructorId = null;
        } else {
          _result.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _result.studentId = null;
        } else {
          _result.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _result.sportId = null;
        } else {
          _result.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
      } else {
        // No matching SwingID gives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Like loadByPath, but the argument is a LIKE pattern: % matches any run of characters and _
  // matches one. Example: "%clip1.mp4" matches any Path ending in clip1.mp4. A pattern without
  // wildcards behaves like equality, except that SQLite's default LIKE ignores case for ASCII
  // letters.
  @Override
  public LockerItem loadLikePath(final String videoPath) {
    final String _sql = "SELECT * FROM locker WHERE Path like ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null pattern is bound as NULL, so LIKE yields NULL for every row and the method returns
    // null.
    if (videoPath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, videoPath);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      final LockerItem _result;
      // A broad pattern can match many rows, but only the first one the cursor returns is mapped,
      // and with no ORDER BY that choice is not fixed.
      if(_cursor.moveToFirst()) {
        _result = new LockerItem();
        _result._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _result.swingId = null;
        } else {
          _result.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _result.path = null;
        } else {
          _result.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _result.description = null;
        } else {
          _result.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _result.statusId = null;
        } else {
          _result.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _result.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _result.instructorName = null;
        } else {
          _result.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _result.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _result.accountId = null;
        } else {
          _result.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _result.accountIdIsa = null;
        } else {
          _result.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _result.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _result.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _result.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _result.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _result.thumb = null;
        } else {
          _result.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _result.academyId = null;
        } else {
          _result.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        _result.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _result.instructorId = null;
        } else {
          _result.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _result.studentId = null;
        } else {
          _result.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _result.sportId = null;
        } else {
          _result.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
      } else {
        // No row matched the pattern, so the result is null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the items not waiting for removal. Only DeleteFlag equal to 0 qualifies, so rows
  // flagged by flagLockerForDeletion vanish from this list before removeMarkedItems actually
  // deletes them.
  @Override
  public List<LockerItem> findAllItems() {
    // A row whose DeleteFlag is NULL, or any value other than 0 or 1, is returned neither here nor
    // by findPendingDeletions. The only way to reach it is by key, path, SwingID or InstructorID.
    final String _sql = "SELECT * FROM locker where DeleteFlag = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Reads outside any transaction, so a concurrent write may or may not be visible depending on
    // when it commits.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      // The list is sized from the cursor count, and an empty table gives an empty list.
      final List<LockerItem> _result = new ArrayList<LockerItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LockerItem _item;
        _item = new LockerItem();
        _item._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _item.swingId = null;
        } else {
          _item.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _item.statusId = null;
        } else {
          _item.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _item.instructorName = null;
        } else {
          _item.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _item.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _item.accountId = null;
        } else {
          _item.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _item.accountIdIsa = null;
        } else {
          _item.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _item.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _item.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _item.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _item.thumb = null;
        } else {
          _item.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _item.academyId = null;
        } else {
          _item.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        // Every item in this list has deleteFlag 0, because of the WHERE clause above.
        _item.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _item.instructorId = null;
        } else {
          _item.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _item.studentId = null;
        } else {
          _item.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _item.sportId = null;
        } else {
          _item.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
        // Appended in cursor order, which is not guaranteed because there is no ORDER BY.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and pooled query are both freed even if a row fails to map.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row for one InstructorID. Unlike findAllItems it has no DeleteFlag filter, so
  // flagged rows that have not been removed yet are included.
  @Override
  public List<LockerItem> getByInstructorId(final String instructorId) {
    final String _sql = "SELECT * FROM locker where InstructorID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null instructorId binds NULL, so InstructorID = NULL matches nothing and the result is an
    // empty list, not rows with a NULL InstructorID.
    if (instructorId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, instructorId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfSwingId = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingID");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "Description");
      final int _cursorIndexOfStatusId = CursorUtil.getColumnIndexOrThrow(_cursor, "StatusID");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfInstructorName = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorName");
      final int _cursorIndexOfSwingType = CursorUtil.getColumnIndexOrThrow(_cursor, "SwingType");
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID");
      final int _cursorIndexOfAccountIdIsa = CursorUtil.getColumnIndexOrThrow(_cursor, "AccountID_ISA");
      final int _cursorIndexOfDownloaded = CursorUtil.getColumnIndexOrThrow(_cursor, "Downloaded_Flag");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "Orientation");
      final int _cursorIndexOfStoreId = CursorUtil.getColumnIndexOrThrow(_cursor, "StoreID");
      final int _cursorIndexOfOrganize = CursorUtil.getColumnIndexOrThrow(_cursor, "Organize");
      final int _cursorIndexOfThumb = CursorUtil.getColumnIndexOrThrow(_cursor, "Thumb");
      final int _cursorIndexOfAcademyId = CursorUtil.getColumnIndexOrThrow(_cursor, "AcademyID");
      final int _cursorIndexOfDeleteFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "DeleteFlag");
      final int _cursorIndexOfInstructorId = CursorUtil.getColumnIndexOrThrow(_cursor, "InstructorID");
      final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "StudentID");
      final int _cursorIndexOfSportId = CursorUtil.getColumnIndexOrThrow(_cursor, "SportID");
      // The list is never null. No matching instructor simply gives a list of size 0.
      final List<LockerItem> _result = new ArrayList<LockerItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LockerItem _item;
        _item = new LockerItem();
        _item._id = _cursor.getLong(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfSwingId)) {
          _item.swingId = null;
        } else {
          _item.swingId = _cursor.getString(_cursorIndexOfSwingId);
        }
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _item.path = null;
        } else {
          _item.path = _cursor.getString(_cursorIndexOfPath);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfStatusId)) {
          _item.statusId = null;
        } else {
          _item.statusId = _cursor.getString(_cursorIndexOfStatusId);
        }
        _item.date = _cursor.getLong(_cursorIndexOfDate);
        if (_cursor.isNull(_cursorIndexOfInstructorName)) {
          _item.instructorName = null;
        } else {
          _item.instructorName = _cursor.getString(_cursorIndexOfInstructorName);
        }
        _item.swingType = _cursor.getInt(_cursorIndexOfSwingType);
        if (_cursor.isNull(_cursorIndexOfAccountId)) {
          _item.accountId = null;
        } else {
          _item.accountId = _cursor.getString(_cursorIndexOfAccountId);
        }
        if (_cursor.isNull(_cursorIndexOfAccountIdIsa)) {
          _item.accountIdIsa = null;
        } else {
          _item.accountIdIsa = _cursor.getString(_cursorIndexOfAccountIdIsa);
        }
        _item.downloaded = _cursor.getInt(_cursorIndexOfDownloaded);
        _item.orientation = _cursor.getInt(_cursorIndexOfOrientation);
        _item.storeId = _cursor.getInt(_cursorIndexOfStoreId);
        _item.organize = _cursor.getInt(_cursorIndexOfOrganize);
        if (_cursor.isNull(_cursorIndexOfThumb)) {
          _item.thumb = null;
        } else {
          _item.thumb = _cursor.getString(_cursorIndexOfThumb);
        }
        if (_cursor.isNull(_cursorIndexOfAcademyId)) {
          _item.academyId = null;
        } else {
          _item.academyId = _cursor.getString(_cursorIndexOfAcademyId);
        }
        // deleteFlag is copied as stored, so callers can use it to tell pending-removal rows apart
        // from live ones in this list.
        _item.deleteFlag = _cursor.getInt(_cursorIndexOfDeleteFlag);
        if (_cursor.isNull(_cursorIndexOfInstructorId)) {
          _item.instructorId = null;
        } else {
          _item.instructorId = _cursor.getString(_cursorIndexOfInstructorId);
        }
        if (_cursor.isNull(_cursorIndexOfStudentId)) {
          _item.studentId = null;
        } else {
          _item.studentId = _cursor.getString(_cursorIndexOfStudentId);
        }
        if (_cursor.isNull(_cursorIndexOfSportId)) {
          _item.sportId = null;
        } else {
          _item.sportId = _cursor.getString(_cursorIndexOfSportId);
        }
        // Each matching row becomes its own LockerItem in the result.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor before the query goes back to the pool, on both normal and exceptional
      // exits.
      _cursor.close();
      _statement.release();
    }
  }

  // Every LockerItem field is a String, int or long that maps straight to a column, so no type
  // converters are needed and an empty list is returned.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
