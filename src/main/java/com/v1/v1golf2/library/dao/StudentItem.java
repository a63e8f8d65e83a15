package com.v1.v1golf2.library.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of the "students" table (the coach app's students), with the columns that
 * MIGRATION_169_170 and the provider's DATABASE_STUDENTS create. The provider reads and writes
 * these rows; Room only keeps the table in its schema.
 */
@Entity(tableName = "students")
public class StudentItem {
  /**
   * Boxed so a new row can leave it null and take a generated id.
   */
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "_id")
  public Long _id;
  /**
   * FirstName, LastName, Email and AccountID_ISA are NOT NULL columns. The other fields may be
   * null.
   */
  @ColumnInfo(name = "FirstName")
  public String firstName;
  @ColumnInfo(name = "LastName")
  public String lastName;
  @ColumnInfo(name = "PhotoPath")
  public String photoPath;
  @ColumnInfo(name = "Email")
  public String email;
  @ColumnInfo(name = "PhoneNumber")
  public String phoneNumber;
  @ColumnInfo(name = "SMSFlag")
  public Boolean smsFlag;
  @ColumnInfo(name = "Notes")
  public String notes;
  @ColumnInfo(name = "AccountID_ISA")
  public String accountIdIsa;
}
