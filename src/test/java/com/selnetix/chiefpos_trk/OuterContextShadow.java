package com.selnetix.chiefpos_trk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix: on a device, a receiver registered by an activity gets that activity as the context of
 * onReceive (ContextImpl hands on its outer context); Robolectric hands on the ContextImpl, on
 * which the app's receivers can't build their AppCompat dialogs. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OuterContextShadow extends ShadowContextImpl {
    @RealObject
    private Context real;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return register(receiver, filter, null, null, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return register(receiver, filter, null, null, flags);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler) {
        return register(receiver, filter, permission, scheduler, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        return register(receiver, filter, permission, scheduler, flags);
    }

    private Intent register(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                ClassParameter.from(BroadcastReceiver.class, receiver),
                ClassParameter.from(IntentFilter.class, filter),
                ClassParameter.from(String.class, permission),
                ClassParameter.from(Handler.class, scheduler),
                ClassParameter.from(int.class, flags),
                ClassParameter.from(Context.class, outer == null ? real : outer));
    }
}
