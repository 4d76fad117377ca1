package com.qihoo.safe.clonemaster.core.inject;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The replay settings and event records kept by EventContentProvider: one row per setting, its value
 * "repeatTimes,speed", and the record of the same name, its touches "action,x,y,time;" each.
 */
public class EventStore {

    public static class EventSetting {
        public String name;
        public int repeatTimes;
        public int speed;

        public EventSetting(String name, int repeatTimes, int speed) {
            this.name = name;
            this.repeatTimes = repeatTimes;
            this.speed = speed;
        }
    }

    private final ContentResolver resolver;

    EventStore(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** Every stored setting, or only the one named when name is not null. */
    List<EventSetting> query(String name) {
        List<EventSetting> list = new ArrayList<>();
        Cursor cursor = resolver.query(EventContentProvider.replaySettingsUri, null, name, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String[] value = cursor.getString(1).split(",");
                    list.add(new EventSetting(cursor.getString(0), Integer.parseInt(value[0]), Integer.parseInt(value[1])));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    boolean save(EventSetting setting) {
        ContentValues values = new ContentValues();
        values.put("name", setting.name);
        values.put("setting", setting.repeatTimes + "," + setting.speed);
        return resolver.update(EventContentProvider.replaySettingsUri, values, null, null) == 1;
    }

    /** The record of the touches saved under name, or null. */
    String queryRecord(String name) {
        Cursor cursor = resolver.query(EventContentProvider.eventRecordsUri, null, name, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(1) : null;
        } finally {
            cursor.close();
        }
    }

    boolean saveRecord(String name, String record) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("record", record);
        return resolver.update(EventContentProvider.eventRecordsUri, values, null, null) == 1;
    }
}
