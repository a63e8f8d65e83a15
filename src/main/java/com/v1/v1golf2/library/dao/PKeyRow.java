package com.v1.v1golf2.library.dao;

/**
 * A table row with an integer primary key; BaseDao.save() reads it to choose insert or update and
 * writes the new row id back after an insert.
 */
public interface PKeyRow {
  /**
   * save() reads this to decide between insert and update.
   */
  long getId();

  /**
   * Called with the new row id after an insert.
   */
  void setId(long id);
}
