/*
 * SQLite store "nhmdatabase" holding two tables with identical columns: detaileddata, filled by
 * saveData, and newdata, filled by saveRegisterData. Each table has a matching insert, read-all
 * cursor, row count and delete-all method. Write methods close the database after each call, while
 * the read-all methods leave their cursor and database open for the caller.
 */
package com.lanrano.aidscontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this version makes onUpgrade drop and recreate both tables, losing every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "nhmdatabase";
    private static final String TABLE_DATA = "detaileddata";
    private static final String TABLE_NEW_DATA = "newdata";

    private static final String KEY_ID = "id";
    private static final String KEY_ART_NUMBER = "artnumber";
    private static final String KEY_PATIENT_ID = "patientid";
    private static final String KEY_CENTRE = "centre";
    private static final String KEY_DATE_OF_LAST_VISIT = "dateofvisit";
    private static final String KEY_AADHAR = "aadhar";
    private static final String KEY_REFERENCE_NUMBER = "referencenumber";
    private static final String KEY_MOBILE = "mobile";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so SQLite assigns it on insert. The defaults (current
        // timestamp, '0') apply only when a column is left out of an insert; both save methods put
        // every column, so a null argument stores NULL instead.
        String CREATE_TABLE_DATA = "CREATE TABLE " + TABLE_DATA + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PATIENT_ID + " TEXT,"
                + KEY_ART_NUMBER + " TEXT,"
                + KEY_CENTRE + " TEXT,"
                + KEY_DATE_OF_LAST_VISIT + " TEXT DEFAULT CURRENT_TIMESTAMP," + KEY_AADHAR + " TEXT DEFAULT '0'," + KEY_REFERENCE_NUMBER + " TEXT DEFAULT '0',"
                + KEY_MOBILE + " TEXT DEFAULT '0'" + ")";


        // Same columns and defaults as detaileddata, so rows can be read from either table with
        // the same column names.
        String CREATE_TABLE_NEW = "CREATE TABLE " + TABLE_NEW_DATA + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_PATIENT_ID + " TEXT,"
                + KEY_ART_NUMBER + " TEXT,"
                + KEY_CENTRE + " TEXT,"
                + KEY_DATE_OF_LAST_VISIT + " TEXT DEFAULT CURRENT_TIMESTAMP," + KEY_AADHAR + " TEXT DEFAULT '0'," + KEY_REFERENCE_NUMBER + " TEXT DEFAULT '0',"
                + KEY_MOBILE + " TEXT DEFAULT '0'" + ")";
        db.execSQL(CREATE_TABLE_DATA);
        db.execSQL(CREATE_TABLE_NEW);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DATA);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEW_DATA);
        onCreate(db);
    }

    /**
     * Here the date of visit comes before aadhaar, while saveRegisterData takes aadhaar first, so
     * callers moving between the two must reorder their arguments.
     */
    public void saveData(String artNumber, String pid, String centre, String dov, String aadhaar, String mobile, String refId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ART_NUMBER, artNumber);
        values.put(KEY_PATIENT_ID, pid);
        values.put(KEY_CENTRE, centre);
        values.put(KEY_DATE_OF_LAST_VISIT, dov);
        values.put(KEY_AADHAR, aadhaar);
        values.put(KEY_MOBILE, mobile);
        values.put(KEY_REFERENCE_NUMBER, refId);
        db.insert(TABLE_DATA, null, values);
        db.close();
    }

    /**
     * Writes one row into newdata and closes the database; the reference id is stored in the
     * referencenumber column.
     */
    public void saveRegisterData(String strArt, String strPid, String strCentre, String strAadhar, String strDov, String mobile, String referenceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ART_NUMBER, strArt);
        values.put(KEY_PATIENT_ID, strPid);
        values.put(KEY_CENTRE, strCentre);
        values.put(KEY_AADHAR, strAadhar);
        values.put(KEY_DATE_OF_LAST_VISIT, strDov);
        values.put(KEY_MOBILE, mobile);
        values.put(KEY_REFERENCE_NUMBER, referenceId);
        db.insert(TABLE_NEW_DATA, null, values);
        db.close();

    }

    /**
     * Returns an open cursor over every row; the caller must close it.
     */
    public Cursor getAllData() {
        String selectquery = "SELECT * FROM " + TABLE_DATA;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectquery, null);
        return cursor;
    }

    public Cursor getAllRegisterData() {
        String selectquery = "SELECT * FROM " + TABLE_NEW_DATA;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectquery, null);
        return cursor;
    }


    /**
     * Counts by loading every row into a cursor and taking its size, closing the cursor before
     * returning; an empty table gives 0.
     */
    public int getCount() {
        String query = "SELECT * FROM " + TABLE_DATA;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int getRegisterDataCount() {
        String query = "SELECT * FROM " + TABLE_NEW_DATA;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Empties the table but keeps it; without AUTOINCREMENT, ids for rows inserted afterwards
     * start again from 1.
     */
    public void deleteData() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_DATA);
        db.close();

    }
    /**
     * Same as deleteData, applied to newdata.
     */
    public void deleteRegisterData() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + TABLE_NEW_DATA);
        db.close();

    }
}
