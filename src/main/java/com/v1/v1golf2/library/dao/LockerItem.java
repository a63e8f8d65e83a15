/*
 * Maps one locker row to fields and converts it between three forms: the server's swing JSON
 * through hydrate, another locker item through copyAttributes, and a flat JSONObject keyed by
 * column name through toJSON and fromJSON. setId and getId let BaseDao.save choose between insert
 * and update and record the generated key.
 */
package com.v1.v1golf2.library.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.JsonObject;
import com.v1.v1golf2.library.util.RFC3339DateTime;

import org.json.JSONException;
import org.json.JSONObject;

@Entity(tableName = "locker")
public class LockerItem implements PKeyRow {
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "_id")
  public long _id;
  @ColumnInfo(name = "Organize")
  public int organize;
  @ColumnInfo(name = "StoreID")
  public int storeId;
  @ColumnInfo(name = "Orientation")
  public int orientation;
  @ColumnInfo(name = "SwingID")
  public String swingId;
  @ColumnInfo(name = "Path")
  public String path;
  @ColumnInfo(name = "Description")
  public String description;
  @ColumnInfo(name = "StatusID")
  public String statusId;
  @ColumnInfo(name = "InstructorName")
  public String instructorName;
  /**
   * setDate stores the parsed value divided by 1000, truncated, so a value of 1500000000999 is
   * stored as 1500000000.
   */
  @ColumnInfo(name = "Date")
  public long date;
  @ColumnInfo(name = "AcademyID")
  public String academyId;
  @ColumnInfo(name = "Thumb")
  public String thumb;
  @ColumnInfo(name = "DeleteFlag")
  public int deleteFlag;
  @ColumnInfo(name = "SwingType")
  public int swingType;
  @ColumnInfo(name = "AccountID")
  public String accountId;
  @ColumnInfo(name = "AccountID_ISA")
  public String accountIdIsa;
  @ColumnInfo(name = "Downloaded_Flag")
  public int downloaded;
  @ColumnInfo(name = "InstructorID")
  public String instructorId;
  @ColumnInfo(name = "StudentID")
  public String studentId;
  @ColumnInfo(name = "SportID")
  public String sportId;

  /**
   * An _id of 0 marks the item as unsaved, so BaseDao.save inserts it.
   */
  public LockerItem() {
    _id = 0;
    deleteFlag = 0;
  }

  public void setDate(String date) {
    // A null string leaves the current date unchanged instead of reaching the parser.
    if(date == null) {
      return;
    }

    RFC3339DateTime datetime = RFC3339DateTime.parseRfc3339(date);
    this.date = datetime.getValue()/1000;
  }

  /**
   * Fills the item from server attributes. The keys video_url, status_id, date_uploaded and
   * account_id are required, because Gson's get returns null for a missing key and getAsString
   * then throws. Optional keys fall back to fixed defaults, and account_id feeds both account
   * columns. _id and studentId are not touched, so hydrating a loaded row and saving it updates
   * that row.
   */
  public void hydrate (String swingId, JsonObject attribs) {
    this.swingId = swingId;
    downloaded = 0; // false

    path = attribs.get("video_url").getAsString();

    if(attribs.get("title") != null) {
      description = attribs.get("title").getAsString();
    }
    else {
      description = "No title";
    }

    if(attribs.get("sport_id") != null) {
      sportId = attribs.get("sport_id").getAsString();
    }
    else {
      sportId = "GOLF";
    }

    statusId = attribs.get("status_id").getAsString();
    setDate(attribs.get("date_uploaded").getAsString());
    path = attribs.get("video_url").getAsString();
    accountId = attribs.get("account_id").getAsString();
    accountIdIsa = attribs.get("account_id").getAsString();

    if(attribs.get("instructor_id") != null) {
      instructorId = attribs.get("instructor_id").getAsString();
    }
    else {
      instructorId = "";
    }

    thumb = "";
    if(attribs.get("thumb_url") != null) {
      thumb = attribs.get("thumb_url").getAsString();
    }

    if(attribs.get("academy_id") != null) {
      academyId = attribs.get("academy_id").getAsString();
    }
    else {
      academyId = "ALL";
    }

    /* Fields not provided by the API get non-null defaults. */
    instructorName = "";
    deleteFlag = 0;
    swingType = 0;
    organize = 0;
    orientation = 0;
    storeId = 0;
  }

  /**
   * Copies descriptive metadata only. _id, path, thumb, deleteFlag, downloaded, storeId and
   * studentId keep this item's own values, so the target's row identity and file fields stay as
   * they were.
   */
  public void copyAttributes(LockerItem lockerItem) {
    swingId = lockerItem.swingId;
    description = lockerItem.description;
    swingType = lockerItem.swingType;
    statusId = lockerItem.statusId;
    accountId = lockerItem.accountId;
    accountIdIsa = lockerItem.accountIdIsa;
    instructorId = lockerItem.instructorId;
    instructorName = lockerItem.instructorName;
    academyId = lockerItem.academyId;
    sportId = lockerItem.sportId;
    orientation = lockerItem.orientation;
    organize = lockerItem.organize;
    date = lockerItem.date;
  }

  /* BaseDao.save() invokes this to store the generated row ID */
  public void setId(long id) { _id = id; }

  public long getId() { return _id; }

  /**
   * Writes every column except _id under its column name. org.json's put with a null value removes
   * the key rather than storing null, so null fields are left out, and fromJSON's getString reads
   * a missing key back as null.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject result = new JSONObject();
    putValue(result, "SwingID", swingId);
    putValue(result, "Path", path);
    putValue(result, "Description", description);
    putValue(result, "StatusID", statusId);
    putValue(result, "InstructorName", instructorName);
    putValue(result, "Date", date);
    putValue(result, "AcademyID", academyId);
    putValue(result, "Thumb", thumb);
    putValue(result, "DeleteFlag", deleteFlag);
    putValue(result, "Organize", organize);
    putValue(result, "SwingType", swingType);
    putValue(result, "AccountID", accountId);
    putValue(result, "AccountID_ISA", accountIdIsa);
    putValue(result, "Downloaded_Flag", downloaded);
    putValue(result, "Orientation", orientation);
    putValue(result, "StoreID", storeId);
    putValue(result, "InstructorID", instructorId);
    putValue(result, "StudentID", studentId);
    putValue(result, "SportID", sportId);
    return result;
  }

  private void putValue(JSONObject result, String key, Object value) throws JSONException {
    result.put(key, value);
  }

  private void putValueOrNull(JSONObject result, String key, Object value) throws JSONException {
    if(value == null) {
      result.put(key, JSONObject.NULL);
    }
    else {
      result.put(key, value);
    }
  }

  /**
   * Rebuilds an item from toJSON output. _id stays 0, so saving the result inserts a new row.
   * Numeric keys are required, since getLong and getInt throw JSONException when one is missing or
   * not a number, while string keys may be absent.
   */
  public static LockerItem fromJSON(JSONObject jsonObject) throws JSONException {
    LockerItem item = new LockerItem();
    item.swingId = getString(jsonObject, "SwingID");
    item.path = getString(jsonObject, "Path");
    item.description = getString(jsonObject, "Description");
    item.statusId = getString(jsonObject, "StatusID");
    item.instructorName = getString(jsonObject, "InstructorName");
    item.date = jsonObject.getLong("Date");
    item.academyId = getString(jsonObject, "AcademyID");
    item.thumb = getString(jsonObject, "Thumb");
    item.deleteFlag = jsonObject.getInt("DeleteFlag");
    item.organize = jsonObject.getInt("Organize");
    item.swingType = jsonObject.getInt("SwingType");
    item.accountId = getString(jsonObject, "AccountID");
    item.accountIdIsa = getString(jsonObject, "AccountID_ISA");
    item.downloaded = jsonObject.getInt("Downloaded_Flag");
    item.orientation = jsonObject.getInt("Orientation");
    item.storeId = jsonObject.getInt("StoreID");
    item.instructorId = getString(jsonObject, "InstructorID");
    item.studentId = getString(jsonObject, "StudentID");
    item.sportId = getString(jsonObject, "SportID");
    return item;
  }

  private static String getString(JSONObject jsonObject, String key) {
    String result = jsonObject.optString(key);
    // optString returns "" for a missing key and may return "null" for a JSON null; both map back
    // to null. An empty string that was saved stays empty, as the NOT NULL columns need it.
    if(result.equals("null") || !jsonObject.has(key))
      return null;
    else
      return result;
  }
}
