// Stand-in for Fabric's Kit (Fabric/Crashlytics is not served).
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
