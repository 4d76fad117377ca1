package com.qihoo.safe.clonemaster.core.broadcast.servicestubs;

import android.content.pm.ParceledListSlice;

import java.util.List;

/** Lists the system returns as ParceledListSlice (API 24 and later). */
public class ParceledListSliceCompat {
    public static boolean isParceledListSlice(Object obj) {
        return obj instanceof ParceledListSlice;
    }

    @SuppressWarnings("unchecked")
    public static Object create(List list) {
        return new ParceledListSlice(list);
    }
}
