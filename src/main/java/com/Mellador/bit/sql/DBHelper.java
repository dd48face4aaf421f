package com.Mellador.bit.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Mellador.bit.entity.ActionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the custom actions of the Alienbot (type 0) and uHand:bit (type 1) pages in one table.
 * Each call opens the database and closes it again, so the pages never need to close this helper.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TABLE = "action_info";
    private static final String[] COLUMNS = {"id", "name", "number", "type"};

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, number INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<ActionInfo> queryAllAlienbot() {
        return queryByType(0);
    }

    public List<ActionInfo> queryAllUHandbit() {
        return queryByType(1);
    }

    /**
     * The actions of one robot type, in the order they were added.
     */
    private List<ActionInfo> queryByType(int type) {
        List<ActionInfo> actionInfos = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, COLUMNS, "type = ?",
                new String[]{String.valueOf(type)}, null, null, "id");
        while (cursor.moveToNext()) {
            ActionInfo actionInfo = new ActionInfo(cursor.getString(1), cursor.getInt(2), cursor.getInt(3));
            actionInfo.setId(cursor.getLong(0));
            actionInfos.add(actionInfo);
        }
        cursor.close();
        db.close();
        return actionInfos;
    }

    /**
     * Inserts the action and stores the new row id in it.
     */
    public void addActionInfo(ActionInfo actionInfo) {
        SQLiteDatabase db = getWritableDatabase();
        actionInfo.setId(db.insert(TABLE, null, toValues(actionInfo)));
        db.close();
    }

    public void updateActionInfo(ActionInfo actionInfo) {
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE, toValues(actionInfo), "id = ?", new String[]{String.valueOf(actionInfo.getId())});
        db.close();
    }

    public void deleteById(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    private ContentValues toValues(ActionInfo actionInfo) {
        ContentValues values = new ContentValues();
        values.put("name", actionInfo.getName());
        values.put("number", actionInfo.getNumber());
        values.put("type", actionInfo.getType());
        return values;
    }
}
