// Stand-in for Fabric (not served): starts the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    /**
     * Each call here adds and starts its kits again; Fabric ignores calls after the first.
     */
    public static synchronized void with(Context context, Kit... given) {
        for (Kit kit : given) {
            kits.add(kit);
            kit.onStart(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) if (type.isInstance(kit)) return type.cast(kit);
        return null;
    }
}
