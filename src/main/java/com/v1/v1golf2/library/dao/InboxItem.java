package com.v1.v1golf2.library.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the "inbox" table (lessons and student swings of the coach app), with the columns that
 * MIGRATION_169_170 and the provider's DATABASE_INBOX create. The provider reads and writes these
 * rows; Room only keeps the table in its schema.
 */
@Entity(tableName = "inbox")
public class InboxItem {
  /**
   * Boxed so a new row can leave it null and have SQLite assign the id on insert.
   */
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "_id")
  public Long _id;
  @ColumnInfo(name = "InstructorID")
  public String instructorId;
  @ColumnInfo(name = "LessonFlag")
  public String lessonFlag;
  @ColumnInfo(name = "LockerID")
  public Long lockerId;
  @ColumnInfo(name = "SwingID")
  public String swingId;
  @ColumnInfo(name = "AcademyID")
  public String academyId;
  /**
   * Primitive longs map to NOT NULL columns. Boxed fields map to nullable ones.
   */
  @ColumnInfo(name = "StudentID")
  public long studentId;
  @ColumnInfo(name = "Description")
  public String description;
  @ColumnInfo(name = "DateUpload")
  public long dateUpload;
  @ColumnInfo(name = "DateAccept")
  public Long dateAccept;
  @ColumnInfo(name = "DateSent")
  public Long dateSent;
  @ColumnInfo(name = "SportID")
  public String sportId;
  @ColumnInfo(name = "Thumb")
  public String thumb;
  @ColumnInfo(name = "Path")
  public String path;
  @ColumnInfo(name = "InstructorName")
  public String instructorName;
  @ColumnInfo(name = "Social")
  public Integer social;
  @ColumnInfo(name = "SMSFlag")
  public Boolean smsFlag;
  @ColumnInfo(name = "DistanceFlag")
  public Boolean distanceFlag;
}
