package com.qihoo.safe.clonemaster.core.install;

import android.os.Message;

/**
 * A state of a BaseStateMachine. enter runs when the machine moves into the state and may itself
 * move on with transitionTo; processMessage returns false to hand a message to the parent state.
 */
abstract class BaseState implements State {
    public void enter() {
    }

    public boolean processMessage(Message message) {
        return false;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
