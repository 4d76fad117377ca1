package com.qihoo.safe.clonemaster.core.inject;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.qihoo.safe.clonemaster.R;

import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import io.mattcarroll.hover.HoverView;

/**
 * The event injector of the server process. It records the touches on the clone's resumed activity
 * into the event store and replays a setting's record into it, and serves the floating
 * ControlPanel: its position, frequency and concurrency are kept in the "event_injector"
 * preferences, and its switch replays the default setting.
 */
public class EventInjectorStub extends IEventInjectorService.IEventInjectorServiceStub implements ControlPanel.PanelController {
    private static final String TAG = EventInjectorStub.class.getSimpleName();
    private static EventInjectorStub instance;
    private static ControlPanel panel;

    private final SharedPreferences prefs;
    private final EventStore store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The name the touches are recorded under, null when not recording. */
    private String recording;
    private final StringBuilder record = new StringBuilder();
    private long recordStart;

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

    /**
     * Shows the floating ControlPanel over the screen once per process, served by this process's
     * injector, and beside it the hover menu whose tab opens the event editor.
     */
    public static synchronized void showPanel(Context context) {
        if (panel != null) {
            return;
        }
        if (instance == null) {
            init(context);
        }
        panel = (ControlPanel) LayoutInflater.from(context).inflate(R.layout.event_control_panel, null);
        panel.setPanelController(instance);
        HoverView hover = new HoverView(context);
        hover.setMenu(new HoverController(context));
        WindowManager.LayoutParams params = panel.getPanelLayoutParams();
        // Focusable, unlike the panel, so the editor's fields take text.
        WindowManager.LayoutParams hoverParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, params.type, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);
        hoverParams.gravity = Gravity.END | Gravity.TOP;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(panel, params);
            windowManager.addView(hover, hoverParams);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "showPanel but no overlay window", e);
        }
    }

    /**
     * Replays the setting's record into the clone's resumed activity: repeatTimes rounds, each at
     * speed times the recorded pace and followed by a pause of 1000/frequency ms, each touch
     * injected as many times as the concurrent event number.
     */
    @Override
    public synchronized boolean startReplay(String name) {
        List<EventStore.EventSetting> settings = name == null ? null : store.query(name);
        String events = name == null ? null : store.queryRecord(name);
        if (settings == null || settings.isEmpty() || events == null) {
            Logger.warn(TAG, "startReplay but no setting: %s", name);
            return false;
        }
        stop();
        EventStore.EventSetting replaying = settings.get(0);
        Logger.debug(TAG, "startReplay %s, repeat %d, speed %d", name, replaying.repeatTimes, replaying.speed);
        String[] touches = events.split(";");
        int speed = Math.max(replaying.speed, 1);
        long round = Long.parseLong(touches[touches.length - 1].split(",")[3]) / speed + 1000 / Math.max(getFrequency(), 1);
        for (int i = 0; i < replaying.repeatTimes; i++) {
            for (String touch : touches) {
                final String[] values = touch.split(",");
                for (int n = 0; n < getConcurrentEventNumber(); n++) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            inject(values);
                        }
                    }, i * round + Long.parseLong(values[3]) / speed);
                }
            }
        }
        return true;
    }

    private void inject(String[] values) {
        Activity activity = CloneApplication.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, Integer.parseInt(values[0]),
                Float.parseFloat(values[1]), Float.parseFloat(values[2]), 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Records the touches on the clone's resumed activity under name, by watching its window's
     * callback; the record is stored at the end of each gesture. Without a name nothing is recorded.
     */
    @Override
    public synchronized void startRecord(String name) {
        stop();
        Activity activity = CloneApplication.getInstance().getTopActivity();
        if (activity == null) {
            Logger.warn(TAG, "startRecord but no activity");
            return;
        }
        final Window window = activity.getWindow();
        if (!Proxy.isProxyClass(window.getCallback().getClass())) {
            final Window.Callback callback = window.getCallback();
            window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                    new Class[]{Window.Callback.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if ("dispatchTouchEvent".equals(method.getName())) {
                                record((MotionEvent) args[0]);
                            }
                            try {
                                return method.invoke(callback, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    }));
        }
        recording = name;
    }

    private synchronized void record(MotionEvent event) {
        if (recording == null) {
            return;
        }
        if (record.length() == 0) {
            recordStart = event.getEventTime();
        }
        record.append(event.getActionMasked()).append(',').append(event.getX()).append(',').append(event.getY())
                .append(',').append(event.getEventTime() - recordStart).append(';');
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            store.saveRecord(recording, record.toString());
        }
    }

    @Override
    public synchronized void stop() {
        handler.removeCallbacksAndMessages(null);
        recording = null;
        record.setLength(0);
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
