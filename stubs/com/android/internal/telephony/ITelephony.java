/*
 * Compile-time stand-in for Android's hidden ITelephony as older Android had it: SDK 35's copy
 * lacks answerRingingCall, silenceRinger and endCall. At run time the platform's own class is
 * used, so the app's reflective calls meet the real device's behaviour.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    void answerRingingCall() throws RemoteException;

    void silenceRinger() throws RemoteException;

    boolean endCall() throws RemoteException;
}
