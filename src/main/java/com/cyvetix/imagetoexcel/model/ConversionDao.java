/*
 * Keeps conversion jobs in SQLite, keyed by job id. An item can sit in several of the three item
 * tables at once, so each method works on one table and matches rows by job id. Every read builds
 * fresh ConversionItem objects through getItems, and every write goes through toValues, so adding
 * a field means changing COLUMNS, getItems and toValues together. The flags table holds named
 * integer switches, each written as a whole-row replace.
 */
package com.cyvetix.imagetoexcel.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's database: conversions, the active ones still polled on the server and the finished
 * ones waiting for their download, one row per job id each, plus the stored flags.
 */
public class ConversionDao extends SQLiteOpenHelper {

    /**
     * The column list shared by the three item tables. job_id is the primary key, so a second row
     * with the same id conflicts. The names must match those read in getItems and written in
     * toValues.
     */
    private static final String COLUMNS = "(job_id TEXT PRIMARY KEY, file_name TEXT, status TEXT, state INTEGER,"
            + " start_time INTEGER, completed_time INTEGER, server_url TEXT, download_url TEXT, saved_path TEXT,"
            + " download_path TEXT, checksum TEXT, output_uri TEXT)";

    public ConversionDao(Context context) {
        // Schema version 1; onCreate builds the tables only when the database file does not yet
        // exist.
        super(context, "conversions.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three item tables come from the same COLUMNS string, which lets getItems and
        // toValues serve each of them.
        db.execSQL("CREATE TABLE conversions " + COLUMNS);
        db.execSQL("CREATE TABLE active_conversions " + COLUMNS);
        db.execSQL("CREATE TABLE downloads " + COLUMNS);
        // The name key lets setConversionInProgress overwrite a flag in place.
        db.execSQL("CREATE TABLE flags (name TEXT PRIMARY KEY, value INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<ConversionItem> getConversions() {
        return getItems("conversions");
    }

    public ArrayList<ConversionItem> getActiveConversions() {
        return getItems("active_conversions");
    }

    public ArrayList<ConversionItem> getDownloads() {
        return getItems("downloads");
    }

    public void updateConversion(ConversionItem item) {
        // Only rewrites an existing row. If no conversions row has this job id, nothing is
        // inserted and the call changes nothing.
        getWritableDatabase().update("conversions", toValues(item), "job_id = ?", new String[]{item.getJobId()});
    }

    public void deleteActiveConversion(ConversionItem item) {
        getWritableDatabase().delete("active_conversions", "job_id = ?", new String[]{item.getJobId()});
    }

    public void addDownload(ConversionItem item) {
        // CONFLICT_REPLACE replaces an earlier row that has the same job id instead of failing, so
        // adding an item twice leaves one row.
        getWritableDatabase().insertWithOnConflict("downloads", null, toValues(item), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteDownload(ConversionItem item) {
        getWritableDatabase().delete("downloads", "job_id = ?", new String[]{item.getJobId()});
    }

    public void setConversionInProgress(boolean inProgress) {
        ContentValues values = new ContentValues();
        values.put("name", "conversion_in_progress");
        values.put("value", inProgress ? 1 : 0);
        // Replaces the row on each call, so the flag holds the last value written.
        getWritableDatabase().insertWithOnConflict("flags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Paid only when the flag "paid_user" is stored as 1.
     */
    public boolean isPaidUser() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM flags WHERE name = ?", new String[]{"paid_user"});
        // moveToFirst is false when no row exists, as on a new database, so false is returned
        // without reading column 0.
        boolean paid = cursor.moveToFirst() && cursor.getInt(0) == 1;
        cursor.close();
        return paid;
    }

    private ArrayList<ConversionItem> getItems(String table) {
        ArrayList<ConversionItem> items = new ArrayList<>();
        // Reads all columns, ordered by rowid, so items come back in insertion order. An empty
        // table gives an empty list, not null.
        Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            ConversionItem item = new ConversionItem();
            // getColumnIndexOrThrow throws if a column named here is missing from the table.
            item.setJobId(cursor.getString(cursor.getColumnIndexOrThrow("job_id")));
            item.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
            item.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
            item.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
            item.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")));
            // A NULL integer column, such as completed_time on a row that has just been added,
            // reads as 0 here.
            item.setCompletedTime(cursor.getLong(cursor.getColumnIndexOrThrow("completed_time")));
            item.setServerUrl(cursor.getString(cursor.getColumnIndexOrThrow("server_url")));
            item.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow("download_url")));
            item.setSavedPath(cursor.getString(cursor.getColumnIndexOrThrow("saved_path")));
            item.setDownloadPath(cursor.getString(cursor.getColumnIndexOrThrow("download_path")));
            item.setChecksum(cursor.getString(cursor.getColumnIndexOrThrow("checksum")));
            item.setOutputUri(cursor.getString(cursor.getColumnIndexOrThrow("output_uri")));
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Writes every column, so a null field in the item stores NULL over the row's earlier value on
     * update.
     */
    private ContentValues toValues(ConversionItem item) {
        ContentValues values = new ContentValues();
        values.put("job_id", item.getJobId());
        values.put("file_name", item.getFileName());
        values.put("status", item.getStatus());
        values.put("state", item.getState());
        values.put("start_time", item.getStartTime());
        values.put("completed_time", item.getCompletedTime());
        values.put("server_url", item.getServerUrl());
        values.put("download_url", item.getDownloadUrl());
        values.put("saved_path", item.getSavedPath());
        values.put("download_path", item.getDownloadPath());
        values.put("checksum", item.getChecksum());
        values.put("output_uri", item.getOutputUri());
        return values;
    }
}
