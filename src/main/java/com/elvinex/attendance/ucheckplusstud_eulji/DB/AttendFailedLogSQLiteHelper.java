/*
 * Keeps failed-attendance log text in a local SQLite table, log_list, where each row holds an
 * autoincrement _id, the text and a timestamp in epoch milliseconds. onUpgrade reads _id and text
 * into memory with selectLog, drops and recreates the table through onCreate, then writes each
 * text back with insertLog. The rows come back with new ids and the upgrade time as log_date.
 * onDowngrade drops and recreates the table without copying, so every row is discarded.
 */
package com.elvinex.attendance.ucheckplusstud_eulji.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.elvinex.attendance.ucheckplusstud_eulji.Util.ULog;

import java.util.Date;

/*
    出席失敗ログ
 */
public class AttendFailedLogSQLiteHelper extends SQLiteOpenHelper {

    public AttendFailedLogSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 出席失敗ログ
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(" CREATE TABLE IF NOT EXISTS log_list (");
        stringBuffer.append("  _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,");
        stringBuffer.append("  log TEXT NOT NULL,");
        stringBuffer.append("  log_date NUMERIC NOT NULL");
        stringBuffer.append(" );");
        db.execSQL(stringBuffer.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 1. 기존 로그 데이터를 SparseArray에 저장한다.
        SparseArray<String> outputLog = selectLog(db);

        StringBuffer stringBuffer = new StringBuffer();
        // 2. 기존 테이블을 삭제한다
        stringBuffer.append("DROP TABLE IF EXISTS log_list");
        db.execSQL(stringBuffer.toString());

        // 3. 새로운 테이블을 생성한다.
        onCreate(db);

        // 4. 기존 로그 데이터를 새로운 테이블에 기록한다.
        if(outputLog != null) {
            for(int i = 0; i < outputLog.size(); i++) {
                insertLog(db, outputLog.valueAt(i));
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("DROP TABLE IF EXISTS log_list");
        db.execSQL(stringBuffer.toString());

        onCreate(db);
    }

    /**
     * Returns false without writing when db is null or log is null or empty; log_date is the
     * current time in epoch milliseconds, and db.insert returns -1 on failure.
     */
    public boolean insertLog(SQLiteDatabase db, String log) {

        if(db == null || TextUtils.isEmpty(log)) return false;

        ContentValues contentValues = new ContentValues();
        contentValues.put("log", log);
        contentValues.put("log_date", new Date().getTime());

        long code = db.insert("log_list", null, contentValues);

        if(code != -1) {
            ULog.e("출석 로그 기록 성공");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when a row with that _id existed and was removed; an unknown id deletes
     * nothing and gives false.
     */
    public boolean deleteLog(SQLiteDatabase db, int id) {
        return db.delete("log_list", "_id=" + Integer.toString(id), null) > 0;
    }

    public SparseArray<String> selectLog(SQLiteDatabase db) {
        SparseArray<String> array = new SparseArray<>();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("SELECT _id, log FROM log_list;");
        Cursor cursor = db.rawQuery(stringBuffer.toString(), null);
        // On an empty table moveToFirst fails but getCount is 0, so the loop never runs and an
        // empty, non-null array is returned.
        cursor.moveToFirst();

        for(int i = 0; i < cursor.getCount(); i++) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String content = cursor.getString(cursor.getColumnIndex("log"));

            if(array.indexOfKey(id) < 0) {
                array.put(id,content);
            }

            cursor.moveToNext();
        }

        cursor.close();

        return array;
    }

}
