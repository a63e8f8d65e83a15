-- The bundled database src/main/assets/databases/v1android-170.sqlite3 ("v1android" at version 170)
-- that AppDatabaseFactory builds Room from; Room then runs MIGRATION_170_171. Tables as
-- AppDatabase's migrations (locker, inbox, students) and V1GolfDbContentProvider's SQL (queue,
-- store, organize) create them, seeded as the provider's DatabaseHelper.onCreate seeds them.
-- Rebuild: rm -f src/main/assets/databases/v1android-170.sqlite3 &&
--   sqlite3 -bail src/main/assets/databases/v1android-170.sqlite3 < tools/v1android-170.sql
PRAGMA page_size = 1024;
CREATE TABLE "locker" (
  "_id" INTEGER NOT NULL,
  "SwingID" text NOT NULL,
  "Path" text NOT NULL,
  "Description" text NOT NULL,
  "StatusID" text NOT NULL,
  "InstructorName" text NOT NULL,
  "Date" INTEGER NOT NULL,
  "AcademyID" text NOT NULL,
  "Thumb" text NOT NULL,
  "DeleteFlag" INTEGER NOT NULL,
  "Organize" int NOT NULL,
  "SwingType" int NOT NULL,
  "AccountID" text NOT NULL,
  "AccountID_ISA" text NOT NULL,
  "Downloaded_Flag" int NOT NULL,
  "Orientation" int NOT NULL,
  "StoreID" int NOT NULL,
  "InstructorID" text,
  "StudentID" text,
  "SportID" text,
  PRIMARY KEY("_id" AUTOINCREMENT));
insert into locker (SwingID, Path, Description, StatusID, InstructorName, Date, AcademyID, Thumb, DeleteFlag, Organize, SwingType, AccountID, AccountID_ISA, Downloaded_Flag, Orientation, StoreID, SportID) values ('0', 'asdf', 'asdf', '-1', 'asdf', 'Today', 'XXXX', 'asdf', 0, 1, -1, '0', '0', 0, 0, 0, '');
create table queue (_id integer primary key autoincrement, MediaID text not null,Path text not null,SwingID text not null,SwingType int not null,AcademyID text not null,Description text not null);
create table store (_id integer primary key autoincrement, StoreID integer not null,AccountID_ISA text not null,Title text not null,Description text not null,SportID text not null,AcademyID text not null,ItemType text not null,Date text not null,PurchasedFlag int not null,Price text not null,AndroidProductID text,ProductURL text,PackStoreIDs text);
create table organize (_id integer primary key autoincrement, Description text not null);
insert into organize (Description) values ('All'), ('Captured'), ('Down-the-line'), ('Drills'), ('Face-on'), ('Favorites'), ('Imported'), ('Irons'), ('Locker'), ('Models'), ('New'), ('Other'), ('Synced'), ('Woods'), ('Student Lessons'), ('Student Videos'), ('Beamed');
create table if not exists "inbox" (_id integer primary key autoincrement,InstructorID text not null,LessonFlag text not null,LockerID integer,SwingID text not null,AcademyID text not null,StudentID integer not null,Description text,DateUpload integer not null,DateAccept integer,DateSent integer,SportID text,Thumb text,Path path,InstructorName text,Social integer,SMSFlag boolean,DistanceFlag boolean);
create table if not exists "students" (_id integer primary key autoincrement, FirstName text not null,LastName text not null,PhotoPath text,Email text not null,PhoneNumber text,SMSFlag boolean,Notes text,AccountID_ISA text not null);
PRAGMA user_version = 170;
VACUUM;
