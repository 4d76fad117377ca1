/*
 * Empty ActivityStub subclass that inherits its relaunch-and-finish behavior unchanged.
 */
package com.qihoo.safe.clonemaster.core.stub;

public class ActivityStub64 extends ActivityStub {
}
