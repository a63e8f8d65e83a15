/*
 * Gives each DAO an insert-or-update save. An id of 0 or -1 means unsaved, so the row is inserted
 * and its generated ID is written back; otherwise it updates by primary key. T must implement
 * PKeyRow or the cast throws.
 */
package com.v1.v1golf2.library.dao;

import android.util.Log;

import androidx.room.Insert;
import androidx.room.Update;

public abstract class BaseDao<T> {
  @Insert
  abstract long insert(T obj);

  @Update
  abstract int update(T obj);

  public long save(T obj) {
    PKeyRow row = (PKeyRow) obj;
    if(row.getId() == 0 || row.getId() == -1)
    {
      Log.d("V1DB", "Inserting row with _id " + row.getId());
      row.setId(this.insert(obj));
    }
    else
    {
      this.update(obj);
    }
    return row.getId();
  }
}
