/*
 * Lets a caller check whether a reflected method returns ParceledListSlice, and build such a
 * return value from a plain list through ParceledListSliceCompat.
 */
package com.qihoo.safe.clonemaster.core.util.compat;

import android.content.pm.ParceledListSlice;

import com.qihoo.safe.clonemaster.core.broadcast.servicestubs.ParceledListSliceCompat;

import java.lang.reflect.Method;
import java.util.List;

/** Answers of IPackageManager methods that return a ParceledListSlice. */
public class ParceledListUtils {
    public static boolean returnsParceledList(Method method) {
        // The return type must be exactly ParceledListSlice; a method declared to return a
        // subclass of it or Object does not count.
        return method.getReturnType() == ParceledListSlice.class;
    }

    public static Object create(List list) {
        return ParceledListSliceCompat.create(list);
    }
}
