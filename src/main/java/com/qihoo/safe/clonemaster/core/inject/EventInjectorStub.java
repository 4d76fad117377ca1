package com.qihoo.safe.clonemaster.core.inject;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.qihoo.safe.clonemaster.R;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.List;

/**
 * The event injector of the server process. It keeps which setting is replayed or whether a new
 * one is recorded, and serves the floating ControlPanel: its position, frequency and concurrency
 * are kept in the "event_injector" preferences, and its switch replays the default setting.
 */
public class EventInjectorStub extends IEventInjectorService.IEventInjectorServiceStub implements ControlPanel.PanelController {
    private static final String TAG = EventInjectorStub.class.getSimpleName();
    private static EventInjectorStub instance;
    private static ControlPanel panel;

    private final SharedPreferences prefs;
    private final EventStore store;
    private EventStore.EventSetting replaying;
    private boolean recording;

    private EventInjectorStub(Context context) {
        prefs = context.getSharedPreferences("event_injector", Context.MODE_PRIVATE);
        store = new EventStore(context.getContentResolver());
    }

    public static void init(Context context) {
        instance = new EventInjectorStub(context);
    }

    public static EventInjectorStub getInstance() {
        return instance;
    }

    /** Shows the floating ControlPanel over the screen once per process, served by this process's injector. */
    public static synchronized void showPanel(Context context) {
        if (panel != null) {
            return;
        }
        if (instance == null) {
            init(context);
        }
        panel = (ControlPanel) LayoutInflater.from(context).inflate(R.layout.event_control_panel, null);
        panel.setPanelController(instance);
        try {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(panel, panel.getPanelLayoutParams());
        } catch (RuntimeException e) {
            Logger.warn(TAG, "showPanel but no overlay window", e);
        }
    }

    @Override
    public synchronized boolean startReplay(String name) {
        List<EventStore.EventSetting> settings = name == null ? null : store.query(name);
        if (settings == null || settings.isEmpty()) {
            Logger.warn(TAG, "startReplay but no setting: %s", name);
            return false;
        }
        recording = false;
        replaying = settings.get(0);
        Logger.debug(TAG, "startReplay %s, repeat %d, speed %d", name, replaying.repeatTimes, replaying.speed);
        return true;
    }

    @Override
    public synchronized void startRecord() {
        replaying = null;
        recording = true;
    }

    @Override
    public synchronized void stop() {
        replaying = null;
        recording = false;
    }

    @Override
    public void setDefaultSetting(String name) {
        prefs.edit().putString("default", name).apply();
    }

    @Override
    public String getDefaultSetting() {
        return prefs.getString("default", null);
    }

    @Override
    public int getFrequency() {
        return prefs.getInt("frequency", 1);
    }

    @Override
    public int getConcurrentEventNumber() {
        return prefs.getInt("concurrent", 1);
    }

    @Override
    public void setFrequency(int frequency) {
        prefs.edit().putInt("frequency", frequency).apply();
    }

    @Override
    public void setConcurrentEventNumber(int concurrent) {
        prefs.edit().putInt("concurrent", concurrent).apply();
    }

    @Override
    public void savePosition(int x, int y) {
        prefs.edit().putInt("x", x).putInt("y", y).apply();
    }

    @Override
    public Point getPosition() {
        return new Point(prefs.getInt("x", 0), prefs.getInt("y", 0));
    }

    @Override
    public void start() {
        startReplay(getDefaultSetting());
    }
}
