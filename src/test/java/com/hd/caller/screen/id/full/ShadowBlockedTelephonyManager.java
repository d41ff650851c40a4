/*
 * Shadow that keeps all of ShadowTelephonyManager's behaviour and overrides only the static
 * getITelephony, which always throws SecurityException.
 */
package com.hd.caller.screen.id.full;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The phone's telephony for tests and the start command: Robolectric's ShadowTelephonyManager,
 * except that the hidden getITelephony() fails as a current phone's blocked hidden API does,
 * so the app takes its own fallback (headset-hook broadcasts) to answer and end calls.
 * Registered in robolectric.properties.
 */
@Implements(TelephonyManager.class)
public class ShadowBlockedTelephonyManager extends ShadowTelephonyManager {

    /**
     * Robolectric runs this body in place of the framework method; a caller reaching it by
     * reflection gets the SecurityException wrapped in an InvocationTargetException.
     */
    @Implementation
    protected static @ClassName("com.android.internal.telephony.ITelephony") Object getITelephony() {
        throw new SecurityException("hidden API getITelephony is blocked");
    }
}
