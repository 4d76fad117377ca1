/*
 * Empty ActivityStub subclass that keeps the relaunch-and-finish behavior as is.
 */
package com.qihoo.safe.clonemaster.core.stub;

public class DialogStub extends ActivityStub {
}
