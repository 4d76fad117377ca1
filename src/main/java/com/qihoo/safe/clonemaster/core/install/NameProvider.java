/*
 * Declares one accessor that supplies a String name to callers.
 */
package com.qihoo.safe.clonemaster.core.install;

public interface NameProvider {
    
    String getName();
}
