// Stand-in for the Fabric crash-reporting SDK, which no registry here serves: it starts nothing and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Takes any objects and returns nothing here; Fabric's with takes Kit instances and returns
     * the Fabric it starts.
     */
    public static void with(Context context, Object... kits) {
    }
}
