/*
 * Wraps every receiver registered through a ContextImpl so that it is handed the registering
 * context's outer context. All four registerReceiver overloads go through register. register
 * builds one OuterContextReceiver per app receiver, keeps the pair in the static delivering map
 * and registers the wrapper with Robolectric's instrumentation. unregisterReceiver looks the
 * wrapper up by the object the app holds and unregisters that. The map is shared by every context
 * in the sandbox and is emptied by the Resetter, so registrations from one test never carry over
 * into the next.
 */
package com.selnetix.chiefpos_trk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Host fix: on a device, a receiver registered by an activity gets that activity as the context of
 * onReceive (ContextImpl hands on its outer context); Robolectric hands on the ContextImpl (the
 * sender's), on which the app's receivers can't build their AppCompat dialogs. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OuterContextShadow extends ShadowContextImpl {
    /**
     * The ContextImpl this shadow belongs to; register reads its outer context on every
     * registration and uses it as the fallback context.
     */
    @RealObject
    private Context real;

    /** The app's receiver and the receiver registered for it, which delivers with the outer context. */
    private static final Map<BroadcastReceiver, BroadcastReceiver> delivering =
            Collections.synchronizedMap(new IdentityHashMap<BroadcastReceiver, BroadcastReceiver>());

    /**
     * Robolectric calls this between tests, so each test's registrations build fresh wrappers that
     * hold that test's own contexts.
     */
    @Resetter
    public static void reset() {
        delivering.clear();
    }

    /**
     * Forwards each broadcast to the app's receiver with the context fixed at registration,
     * throwing away the sender's context that Robolectric passes in.
     */
    private static final class OuterContextReceiver extends BroadcastReceiver {
        private final BroadcastReceiver receiver;
        private final Context context;

        OuterContextReceiver(BroadcastReceiver receiver, Context context) {
            this.receiver = receiver;
            this.context = context;
        }

        @Override
        public void onReceive(Context sender, Intent intent) {
            // The pending result must be handed over before onReceive, so that goAsync,
            // setResultCode or abortBroadcast inside the app's receiver act on this delivery;
            // without it the app's receiver would have no pending result of its own.
            receiver.setPendingResult(getPendingResult());
            receiver.onReceive(context, intent);
        }
    }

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

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        // Robolectric holds the wrapper, so that is what must be unregistered; a receiver that has
        // no wrapper is passed on as it is, and the pair is dropped only after super returns.
        BroadcastReceiver registered = delivering.get(receiver);
        super.unregisterReceiver(registered == null ? receiver : registered);
        delivering.remove(receiver);
    }

    private Intent register(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
        // getOuterContext is hidden API on ContextImpl, hence the reflective call; when it gives
        // null, real is used in its place, both for the wrapper and for the registration below.
        Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
        // Registration goes to the ShadowInstrumentation directly rather than through super, so
        // the wrapper is what Robolectric stores and the registering context is passed in
        // explicitly.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // Robolectric hands onReceive the sender's context; a device hands on the registering one.
        BroadcastReceiver delivery = receiver == null ? null : delivering.get(receiver);
        // A receiver registered again, for instance with a second filter, reuses its wrapper, so
        // both registrations leave together on one unregisterReceiver. A null receiver, the form
        // that only asks for a sticky intent, stays null and gets no wrapper.
        if (receiver != null && delivery == null) {
            // For an activity's ContextImpl the outer context is the activity, so a receiver the
            // activity registers receives the activity, on which it can build its dialogs.
            delivery = new OuterContextReceiver(receiver, outer == null ? real : outer);
            delivering.put(receiver, delivery);
        }
        // Whatever the instrumentation returns for this registration is passed back to the caller
        // unchanged.
        return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                ClassParameter.from(BroadcastReceiver.class, delivery),
                ClassParameter.from(IntentFilter.class, filter),
                ClassParameter.from(String.class, permission),
                ClassParameter.from(Handler.class, scheduler),
                ClassParameter.from(int.class, flags),
                ClassParameter.from(Context.class, outer == null ? real : outer));
    }
}
