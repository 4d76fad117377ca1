package com.qihoo.safe.clonemaster.core.broadcast.collection;

/**
 * A memory-light Map for the few bindings of a service record.
 */
public class ArrayMap<K, V> extends android.support.v4.util.ArrayMap<K, V> {
}
