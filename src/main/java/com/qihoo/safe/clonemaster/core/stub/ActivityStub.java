/*
 * Relaunches a wrapped activity intent and closes itself at once. The incoming intent is decoded
 * into an ActivityStubRecord. The target is then started in this process or handed to
 * ProcessRegistry, depending on whether the record names this process and the default user. The
 * nested P29 to P00 classes add nothing and inherit this behavior unchanged.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.hook.HookManager;
import com.qihoo.safe.clonemaster.core.hook.proxy.PluginCallbackHandler;

public class ActivityStub extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards any saved state, so a recreated stub never restores itself.
        // finish() runs before any routing, so the stub closes even when the record holds no
        // target intent.
        super.onCreate(null);
        finish();

        Intent selfIntent = getIntent();
        ActivityStubRecord stubRecord = new ActivityStubRecord(selfIntent);
        if (stubRecord.intent != null) {

            // A local start needs both the process name and the user id to match. The record falls
            // back to ActivityThreadHolder.getDefault() when the user-id extra is missing, so an
            // intent without that extra passes the second check. TextUtils.equals also treats two
            // null names as equal.
            boolean handledByCurrentProcess = false;
            if (TextUtils.equals(stubRecord.info.processName, ProcessHelper.getProcessName())) {
                if (stubRecord.userId == ActivityThreadHolder.getDefault()) {
                    handledByCurrentProcess = true;
                }
            }

            if (handledByCurrentProcess) {
                // The PluginCallbackHandler hook is switched on before the local startActivity
                // call.
                HookManager.getInstance().enableHook(PluginCallbackHandler.class, true);
                startActivity(stubRecord.intent);
            } else {
                // Any mismatch hands the target intent to ProcessRegistry with request code 0.
                ProcessRegistry.INSTANCE.startActivity(stubRecord.intent, null, null, null, 0);
            }
        }
    }

    public static class P29 extends ActivityStub {
    }

    public static class P28 extends ActivityStub {
    }

    public static class P27 extends ActivityStub {
    }

    public static class P26 extends ActivityStub {
    }

    public static class P25 extends ActivityStub {
    }

    public static class P24 extends ActivityStub {
    }

    public static class P23 extends ActivityStub {
    }

    public static class P22 extends ActivityStub {
    }

    public static class P21 extends ActivityStub {
    }

    public static class P20 extends ActivityStub {
    }

    public static class P19 extends ActivityStub {
    }

    public static class P18 extends ActivityStub {
    }

    public static class P17 extends ActivityStub {
    }

    public static class P16 extends ActivityStub {
    }

    public static class P15 extends ActivityStub {
    }

    public static class P14 extends ActivityStub {
    }

    public static class P13 extends ActivityStub {
    }

    public static class P12 extends ActivityStub {
    }

    public static class P11 extends ActivityStub {
    }

    public static class P10 extends ActivityStub {
    }

    public static class P09 extends ActivityStub {
    }

    public static class P08 extends ActivityStub {
    }

    public static class P07 extends ActivityStub {
    }

    public static class P06 extends ActivityStub {
    }

    public static class P05 extends ActivityStub {
    }

    public static class P04 extends ActivityStub {
    }

    public static class P03 extends ActivityStub {
    }

    public static class P02 extends ActivityStub {
    }

    public static class P01 extends ActivityStub {
    }

    public static class P00 extends ActivityStub {
    }
}
