package com.qihoo.safe.clonemaster.core.inject;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import java.util.List;

/**
 * The event editor's access to the recorded event settings (through EventStore) and to the
 * event injector of the server process.
 */
public class EventCollector {
    private static final String TAG = EventCollector.class.getSimpleName();
    private static EventCollector instance;
    private final Context context;
    private final EventStore store;

    private EventCollector(Context context) {
        this.context = context;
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

    public void setDefault(String name) {
        try {
            ServiceHub.getInstance().getEventInjector(context).setDefaultSetting(name);
        } catch (RemoteException e) {
            Logger.error(TAG, "setDefault exception", e);
        }
    }

    public boolean startReplay(String name) {
        try {
            return ServiceHub.getInstance().getEventInjector(context).startReplay(name);
        } catch (RemoteException e) {
            Logger.error(TAG, "startReplay exception", e);
            return false;
        }
    }

    /** Records the touches on the clone's activity under name. */
    public void startRecord(String name) {
        try {
            ServiceHub.getInstance().getEventInjector(context).startRecord(name);
        } catch (RemoteException e) {
            Logger.error(TAG, "startRecord exception", e);
        }
    }
}
