package com.qihoo.safe.clonemaster.core;

import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

/**
 * Robolectric runs all of the host's processes in one. A test takes another process's part (the
 * server ".SVR", a clone's ".Pnn") by giving the process that name and reading its kind again.
 */
public class EngineTestSupport {
    public static void runAsProcess(String processName) throws Exception {
        Object bound = ReflectUtils.getField(ActivityThreadHolder.getActivityThread(), "mBoundApplication");
        ReflectUtils.setField(bound, "processName", processName);
        ProcessHelper.init();
    }
}
