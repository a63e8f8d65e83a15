/*
 * Gives Room access to the locker table and inherits save from BaseDao. Lookups go by instructor,
 * path, swing ID or row id. Deletion runs in stages: flagLockerForDeletion marks rows with
 * DeleteFlag 77, findPendingDeletions lists them, and removeMarkedItems deletes them.
 */
package com.v1.v1golf2.library.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class LockerItemDao extends BaseDao<LockerItem> {
  @Query("SELECT * FROM locker")
  public List<LockerItem> getAll() { return null; }

  /**
   * DeleteFlag = 0 hides any flagged row, including those marked 77.
   */
  @Query("SELECT * FROM locker WHERE InstructorID = :instructorId AND DeleteFlag = 0")
  public abstract List<LockerItem> getByInstructorId(String instructorId);

  @Query("SELECT * FROM locker ORDER BY Date DESC")
  public abstract List<LockerItem> findAllItems();

  @Query("SELECT * FROM locker WHERE path = :path LIMIT 1")
  public abstract LockerItem loadByPath(String path);

  @Query("SELECT * FROM locker WHERE SwingID = :swingId LIMIT 1")
  public abstract LockerItem loadBySwingID(String swingId);

  /**
   * The caller must supply any LIKE wildcards in path. Without them this matches like loadByPath,
   * but case-insensitively for ASCII letters.
   */
  @Query("SELECT * FROM locker WHERE path LIKE :path LIMIT 1")
  public abstract LockerItem loadLikePath(String path);

  @Query("SELECT * FROM locker WHERE _id IN (:userIds)")
  public abstract List<LockerItem> loadAllByIds(int[] userIds);

  @Query("SELECT * FROM locker WHERE _id = :id LIMIT 1")
  public abstract LockerItem load(int id);

  @Insert
  void insertAll(LockerItem ... lockerItems) {
  }

  @Delete
  void delete(LockerItem lockerItem) {
  }

  @Query("SELECT * FROM locker WHERE DeleteFlag = 77 ORDER BY Date DESC")
  public abstract List<LockerItem> findPendingDeletions();

  /**
   * Flags rows whose SwingID appears as no LockerID in inbox. If any inbox LockerID is NULL, NOT
   * IN is never true and no row is flagged.
   */
  @Query("UPDATE locker SET DeleteFlag = 77 WHERE SwingID NOT IN (SELECT LockerID FROM inbox)")
  public abstract void flagLockerForDeletion();

  // Removes all rows flagged for deletion (DeleteFlag = 77) directly in SQL,
  // since Room's @Delete only works with full LockerItem objects by primary key.
  @Query("DELETE FROM locker WHERE DeleteFlag = 77")
  public abstract void removeMarkedItems();

}
