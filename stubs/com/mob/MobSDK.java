// Stand-in for MobTech's MobSDK (the share service's entry point): the real init registers the app key with
// MobTech's servers; this stand-in has no server to register with.
package com.mob;

import android.content.Context;

public class MobSDK {
    public static void init(Context context) {
    }
}
