/*
 * Empty ActivityStub subclass with no behavior of its own beyond what ActivityStub provides.
 */
package com.qihoo.safe.clonemaster.core.stub;

public class DialogStub64 extends ActivityStub {
}
