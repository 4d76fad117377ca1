package com.qihoo.safe.clonemaster.core.inject;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

/**
 * Reads and writes the recorded event settings for the event editor, through EventStore.
 */
public class EventCollector {
    private static EventCollector instance;
    private final EventStore store;

    private EventCollector(Context context) {
        store = new EventStore(context.getContentResolver());
    }

    public static synchronized EventCollector getInstance(Context context) {
        if (instance == null) {
            instance = new EventCollector(context.getApplicationContext());
        }
        return instance;
    }

    public List<EventStore.EventSetting> getRecordedSettings() {
        return store.query(null);
    }

    /** Saves the settings that have a name; a setting without one is not recorded yet. */
    public void saveSettings(List<EventStore.EventSetting> settings) {
        for (EventStore.EventSetting setting : settings) {
            if (!TextUtils.isEmpty(setting.name)) {
                store.save(setting);
            }
        }
    }

    /** Puts the stored values back into the setting; false when it was never saved. */
    public boolean restore(EventStore.EventSetting setting) {
        List<EventStore.EventSetting> saved = TextUtils.isEmpty(setting.name) ? null : store.query(setting.name);
        if (saved == null || saved.isEmpty()) {
            return false;
        }
        setting.repeatTimes = saved.get(0).repeatTimes;
        setting.speed = saved.get(0).speed;
        return true;
    }
}
