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
        super.onCreate(null);
        finish();

        Intent selfIntent = getIntent();
        ActivityStubRecord stubRecord = new ActivityStubRecord(selfIntent);
        if (stubRecord.intent != null) {

            boolean handledByCurrentProcess = false;
            if (TextUtils.equals(stubRecord.info.processName, ProcessHelper.getProcessName())) {
                if (stubRecord.userId == ActivityThreadHolder.getDefault()) {
                    handledByCurrentProcess = true;
                }
            }

            if (handledByCurrentProcess) {
                HookManager.getInstance().enableHook(PluginCallbackHandler.class, true);
                startActivity(stubRecord.intent);
            } else {
                ProcessRegistry.INSTANCE.startActivity(stubRecord.intent, null, null, null, 0);
            }
        }
    }
}
