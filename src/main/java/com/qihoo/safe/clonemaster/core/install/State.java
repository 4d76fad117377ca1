package com.qihoo.safe.clonemaster.core.install;

/**
 * A state of a BaseStateMachine, as getCurrentState hands it out.
 */
interface State {
    String getName();
}
