package com.qihoo.safe.clonemaster.core.install;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A hierarchical state machine running on its own HandlerThread. A message goes to the current
 * state, then up through its parents until one handles it. transitionTo, called while a message
 * or an enter runs, takes effect when that is done; the last call wins. Entering a state enters
 * only that state, its parent is not entered again.
 */
abstract class BaseStateMachine {
    private final String name;
    private final Map<BaseState, BaseState> parents = new HashMap<>();
    private final Handler handler;
    private BaseState current;
    private BaseState destination;

    BaseStateMachine(String name) {
        this.name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    void addState(BaseState state, BaseState parent) {
        parents.put(state, parent);
    }

    /** Enters the state given to transitionTo before start. */
    void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                performTransitions();
            }
        });
    }

    void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    void transitionTo(BaseState state) {
        destination = state;
    }

    State getCurrentState() {
        return current;
    }

    private void dispatch(Message msg) {
        BaseState state = current;
        while (state != null && !state.processMessage(msg)) {
            state = parents.get(state);
        }
        if (state == null) {
            Logger.debug(name, "message %d not handled", msg.what);
        }
        performTransitions();
    }

    private void performTransitions() {
        while (destination != null) {
            current = destination;
            destination = null;
            current.enter();
        }
    }
}
