/*
 * Reads the Intent from a service-arguments object's "args" field and returns true in two cases.
 * The first is an explicit intent to the Pokémon Go ActivityRecognitionService that carries no
 * ActivityRecognitionResult. The second is a c2dm RECEIVE intent that lacks the "t" extra.
 */
package com.qihoo.safe.clonemaster.core.intercept;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

class PokemonActivityRecognitionInterceptor extends Interceptor {
    private static final String logTag = PokemonActivityRecognitionInterceptor.class.getSimpleName();

    @Override
    public boolean filterServiceArgs(Object args) {
        try {
            Object field = ReflectUtils.getField(args, "args");
            if (field != null) {
                Intent intent = (Intent) field;
                ComponentName component = intent.getComponent();
                // The two cases never overlap: an intent aimed at the recognition service is never
                // tested against the c2dm rule, while a component of another app, or no component,
                // goes on to the c2dm test.
                if (component != null
                        && "com.nianticlabs.pokemongo".equals(component.getPackageName())
                        && "com.nianticlabs.nia.useractivity.ActivityRecognitionService".equals(component.getClassName())) {
                    // hasResult comes from the Play services location library and reports whether
                    // the intent holds an activity recognition result.
                    if (!ActivityRecognitionResult.hasResult(intent)) {
                        Logger.debug(logTag, "not to handle ActivityRecognitionService");
                        return true;
                    }
                } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                        && !intent.hasExtra("t")) {
                    Logger.debug(logTag, "not to handle c2dm without 't'");
                    return true;
                }
            }
        } catch (IllegalAccessException e) {
            Logger.error(logTag, "handle SERVICE_ARGS exception", e);
        }
        return false;
    }
}
