/*
 * Robolectric tests that drive the caller-screen app the way the phone would. Each test fakes a
 * call state on the shadow TelephonyManager, sends the PHONE_STATE or NEW_OUTGOING_CALL broadcast,
 * advances the main looper, and then inspects the screen intent that was started. Some tests build
 * that screen from its intent and press its views, then check the headset-hook media-button
 * broadcasts, the ringer, the SMS manager and the missed-call screen that follows. All tests share
 * one contact, Ann at 5551001, and rely on stored settings, the theme database and some static
 * fields that the setup resets before every test.
 */
package com.dalsanix.screen.caller.id.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.providers.contacts.ContactsStandInProvider;
import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.CallWatchBroadcastReciever;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * The application every setting, broadcast and started activity goes through; it is replaced
     * before each test.
     */
    private Application app;
    /**
     * Shadowed in callState to set the call state that the receiver reads.
     */
    private TelephonyManager phone;

    @Before
    public void installedAndOpenedOnce() {
        // The instance Robolectric creates for this test, so preferences and broadcasts recorded
        // by earlier tests are gone.
        app = RuntimeEnvironment.getApplication();
        // Mounted storage is required, because setup and the background test create files under
        // the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a contacts provider under the real ContactsContract authority, so lookups of
        // 5551001 resolve to the name Ann and any other number is an unknown caller.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY)
                .addContact("Ann", "5551001", Phone.TYPE_HOME);
        // what the first start of the launcher and its main menu leave behind
        SettingsPrefs.initialize(app);
        // The folders where a number's picture and video files are looked for, as the background
        // test shows with contactpics/5551001.jpg.
        new File(Environment.getExternalStorageDirectory(), "contactpics").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "contactvideos").mkdirs();
        // a fresh process
        CallerSettings.lastMissedCallKey = "";
        CallerSettings.notificationsActive = true;
        CallWatchBroadcastReciever.pendingThemePreview = false;
        CallerSettings.fileStorageEnabled = true;
        // Must be fetched from this test's application, so that shadowOf(phone) is the instance
        // the receiver queries.
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void setting(String key, boolean value) {
        // commit() writes synchronously, so the broadcast that follows already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /** The phone's part: the new call state, its PHONE_STATE broadcast, then 500 ms. */
    private Intent callState(int state, String number) {
        // Sets the state and incoming number that a receiver reading the TelephonyManager will
        // find.
        shadowOf(phone).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Advancing the main looper's clock by 500 ms runs any work posted with a delay of up to
        // that long, so a screen started from a delayed post is already recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Takes one entry off the queue of started activities and returns null if there is none,
        // so callers that assert null are asserting that nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the views are laid out and
     * their listeners are attached before they are clicked or touched.
     */
    private static Activity screen(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The live list of every broadcast the application has sent, in order; clearing it limits
     * later checks to broadcasts sent after that point.
     */
    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    /** A press of the headset-hook key: DOWN, then UP. */
    private boolean sentHeadsetHook() {
        // Tracks whether the most recent hook event was a DOWN. Any other hook event resets it, so
        // only a DOWN immediately followed by an UP counts.
        boolean down = false;
        for (Intent sent : broadcasts()) {
            KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // The action is tested first, so a broadcast without a key event, such as PHONE_STATE,
            // never has its null key dereferenced.
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()) && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                if (down && key.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                down = key.getAction() == KeyEvent.ACTION_DOWN;
            }
        }
        return false;
    }

    /** Whether the hook key went down as a long press, which rejects a ringing call. */
    private boolean heldHeadsetHook() {
        // Only the first hook DOWN in the list is examined. For example, a short DOWN followed by
        // a later long DOWN still yields false, which is why tests clear the list before checking.
        for (Intent sent : broadcasts()) {
            KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction()) && key.getAction() == KeyEvent.ACTION_DOWN) {
                return key.isLongPress();
            }
        }
        return false;
    }

    private static void touch(View view, int action, float x) {
        // Builds a MotionEvent with down and event time 0, the given x, y fixed at 10 and no meta
        // state. Slides are expressed as a DOWN at one x followed by a MOVE to another.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void ringingOpensCallScreenWithStoredOrDefaultSlider() {
        // Stores slider 3 for Ann. The last argument is false, which here means no video, in
        // contrast to the background test where true makes the video view show.
        new DatabaseHandler().insertTheme(1, "5551001", (byte) 3, false);
        Intent known = callState(TelephonyManager.CALL_STATE_RINGING, "5551001");
        assertEquals(CallThemePreview.class.getName(), known.getComponent().getClassName());
        // The stored slider is passed along as a byte extra. A default of 0 means the assertion
        // fails if the extra is missing.
        assertEquals(3, known.getByteExtra("THEME_ID_STRING", (byte) 0));
        // Ringing calls carry 11 in this extra, whereas the outgoing test expects 12.
        assertEquals(11, known.getByteExtra("CALL_PERMISSION_STRING", (byte) 0));
        // The receiver leaves the looked-up contact in a static field for the screen to read.
        assertEquals("Ann", CallerSettings.pendingContact.getDisplayName());

    }

    @Test
    public void laterCallsOpenNoMoreScreensThanTheSecond() {
        int[] screens = new int[3];
        for (int call = 0; call < 3; call++) {
            // Neither callState result is used here. Each ring is counted through startedScreens
            // instead, plus one for the entry callState already removed.
            callState(TelephonyManager.CALL_STATE_RINGING, "5551001");
            screens[call] = 1 + startedScreens().size();
            callState(TelephonyManager.CALL_STATE_IDLE, null);
            // Drains whatever the IDLE step started, so the next count covers only the next ring.
            startedScreens();
        }
        // Compares only the second and third calls, which allows the first call after setup to
        // open a different number of screens.
        assertEquals(screens[1], screens[2]);
    }

    @Test
    public void unknownCallerGetsTheDefaultSliderAfterAKnownCallerOrOneStoredAsAndroidDefault() {
        DatabaseHandler themes = new DatabaseHandler();
        // Ann has slider 2, so an unknown number ringing afterwards must fall back to the default
        // slider 1 rather than reuse 2.
        themes.insertTheme(1, "5551001", (byte) 2, false);
        callState(TelephonyManager.CALL_STATE_RINGING, "5551001");
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        // Empties the started-screen queue, so the next callState returns the unknown caller's
        // screen rather than a leftover one.
        startedScreens();
        assertEquals(1, callState(TelephonyManager.CALL_STATE_RINGING, "5559999").getByteExtra("THEME_ID_STRING", (byte) 0));
        callState(TelephonyManager.CALL_STATE_IDLE, null);

        // Changes Ann's stored slider to 100, a value that opens no screen, as the next test
        // shows. An unknown caller after that still gets slider 1.
        themes.updateTheme("5551001", (byte) 100, false);
        callState(TelephonyManager.CALL_STATE_RINGING, "5551001");
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        startedScreens();
        assertEquals(1, callState(TelephonyManager.CALL_STATE_RINGING, "5559998").getByteExtra("THEME_ID_STRING", (byte) 0));
    }

    @Test
    public void nothingOpensForAndroidDefaultSwitchedOffIncomingOffOrEmergencyRingingOrAfter() {
        new DatabaseHandler().insertTheme(1, "5551001", (byte) 100, false);
        // A stored slider of 100 means no screen, either while ringing or at IDLE afterwards.
        assertNull(callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        assertNull(callState(TelephonyManager.CALL_STATE_IDLE, null));
        // An emergency number opens nothing, both while it rings and when it ends.
        assertNull(callState(TelephonyManager.CALL_STATE_RINGING, "112"));
        assertNull(callState(TelephonyManager.CALL_STATE_IDLE, null));
        // With incoming calls switched off, or with app_status false, even an unknown caller opens
        // nothing.
        setting("forIncomingCalls", false);
        assertNull(callState(TelephonyManager.CALL_STATE_RINGING, "5559999"));
        setting("forIncomingCalls", true);
        setting("app_status", false);
        assertNull(callState(TelephonyManager.CALL_STATE_RINGING, "5559999"));
    }

    @Test
    public void tapSliderAnswersEndsSendsRepliesAndTogglesRinger() {
        // Ann has no stored theme, so the default slider 1 is used, whose views carry the _1
        // suffix.
        Activity call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        assertEquals("Ann", text(call, R.id.tvNameText_1));
        assertEquals(View.VISIBLE, call.findViewById(R.id.tvNumberText_1).getVisibility());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        call.findViewById(R.id.ivSpeakerView).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call.findViewById(R.id.ivSpeakerView).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // Opens the quick-reply choices; tapping the second one sends its displayed text by SMS to
        // the caller's number.
        call.findViewById(R.id.ibMessageView).performClick();
        call.findViewById(R.id.tvMessage2).performClick();
        assertEquals("5551001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text(call, R.id.tvMessage2), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        // Answering is sent as a short headset-hook press: a DOWN and then an UP media-button
        // broadcast.
        call.findViewById(R.id.ivAnswerButn_1).performClick();
        assertTrue(sentHeadsetHook());
        // Only the shadow's state changes here and no PHONE_STATE broadcast is sent, so the button
        // swap below does not come through the broadcast receiver.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(View.GONE, call.findViewById(R.id.ivAnswerButn_1).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.ivEndcallButn_1).getVisibility());
        call.findViewById(R.id.ivSpeakerView).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // The list still holds the answer press; without clearing it, sentHeadsetHook would pass
        // on that old press.
        broadcasts().clear();
        call.findViewById(R.id.ivEndcallButn_1).performClick();
        assertTrue(sentHeadsetHook());
        // Ending an answered call is a short press, whereas rejecting a ringing one is a long
        // press.
        assertFalse(heldHeadsetHook());
        // The end-call sequence finishes with a headset-plug broadcast after the hook press.
        assertEquals(Intent.ACTION_HEADSET_PLUG, broadcasts().get(broadcasts().size() - 1).getAction());
    }

    @Test
    public void slideIgnoreAndBackEndTheCallWithTheHeadsetHook() {
        // Sets the default slider to 2, which Ann gets because she has no stored theme. On this
        // slider, answering and ignoring are done by sliding rather than by tapping.
        SettingsPrefs.setSetting(app, false, (short) 2, SettingsPrefs.SettingKey.defaultTheme);
        Intent ringing = callState(TelephonyManager.CALL_STATE_RINGING, "5551001");
        View ignore = screen(CallThemePreview.class, ringing).findViewById(R.id.ivIgnoreButn_2);
        // A touch down on the ignore handle alone sends nothing. The call is rejected only when
        // the MOVE drags it from x 150 to x 10.
        touch(ignore, MotionEvent.ACTION_DOWN, 150);
        assertFalse(sentHeadsetHook());
        touch(ignore, MotionEvent.ACTION_MOVE, 10);
        assertTrue(sentHeadsetHook());
        assertTrue(heldHeadsetHook());

        broadcasts().clear();
        // A second screen is built from the same ringing intent, because the first one has already
        // acted on the call.
        Activity call = screen(CallThemePreview.class, ringing);
        // Back behaves like ignore: a long hook press rejects the call, and the screen finishes.
        call.onBackPressed();
        assertTrue(sentHeadsetHook());
        assertTrue(heldHeadsetHook());
        assertTrue(call.isFinishing());
    }

    @Test
    public void muteRingerSettingSilencesTheRingOnlyWhileTheScreenIsUp() {
        setting("isMuteRinger", true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ActivityController<CallThemePreview> call = Robolectric.buildActivity(CallThemePreview.class,
                callState(TelephonyManager.CALL_STATE_RINGING, "5551001")).setup();
        // The ringer is silenced while the screen is up and returns to normal once the screen is
        // paused, stopped and destroyed.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call.pause().stop().destroy();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void aTouchAfterThePauseOfASlideScreenNeitherAnswersEndsCallsBackNorDismisses() {
        SettingsPrefs.setSetting(app, false, (short) 2, SettingsPrefs.SettingKey.defaultTheme);
        ActivityController<CallThemePreview> call = Robolectric.buildActivity(CallThemePreview.class,
                callState(TelephonyManager.CALL_STATE_RINGING, "5551001")).setup();
        // After a pause and resume, the DOWN touches below on answer and ignore must do nothing.
        call.pause().resume();
        touch(call.get().findViewById(R.id.ivAnswerButn_2), MotionEvent.ACTION_DOWN, 10);
        touch(call.get().findViewById(R.id.ivIgnoreButn_2), MotionEvent.ACTION_DOWN, 150);
        assertFalse(sentHeadsetHook());

        // The missed-call screen on slider 2 must likewise ignore callback and dismiss touches
        // after a pause, which means it starts nothing and does not finish.
        ActivityController<MissedCallThemePreview> missed = Robolectric.buildActivity(MissedCallThemePreview.class, missedCall((byte) 2)).setup();
        missed.pause().resume();
        touch(missed.get().findViewById(R.id.ivMissed_CallbackButn_2), MotionEvent.ACTION_DOWN, 10);
        touch(missed.get().findViewById(R.id.ivMissed_IgnoreButn_2), MotionEvent.ACTION_DOWN, 150);
        assertNull(shadowOf(missed.get()).getNextStartedActivity());
        assertFalse(missed.get().isFinishing());
    }

    /** What the call watcher hands the missed-call screen after an unanswered ring from Ann. */
    private Intent missedCall(byte slider) {
        // The missed-call info is the number, the separator and a time text. Screens split it on
        // the separator and show part 1 as the time.
        return new Intent(app, MissedCallThemePreview.class).putExtra("MISSED_CALL_PERMISSION_STRING", (byte) 16)
                .putExtra("THEME_ID_STRING", slider).putExtra(CallerSettings.missedCallKey, "5551001" + CallerSettings.missedCallSeparator + "0 minutes ago, 10:00");
    }

    @Test
    public void openMissedCallScreenTakesALaterCallOnAnotherSliderOrWithoutItsInfo() {
        ActivityController<MissedCallThemePreview> missed = Robolectric.buildActivity(MissedCallThemePreview.class, missedCall((byte) 1)).setup();
        // A new intent with slider 3 redraws the open screen. The slider-3 layout uses the _3 ids,
        // and the slider-1 views are no longer in the hierarchy.
        missed.newIntent(missedCall((byte) 3));
        assertEquals("Missed call from Ann", text(missed.get(), R.id.tvMissed_NameButton_3));
        assertNull(missed.get().findViewById(R.id.tvMissed_NameButton_1));
        Intent withoutInfo = missedCall((byte) 3);
        withoutInfo.removeExtra(CallerSettings.missedCallKey);
        // An intent without the info extra still leaves the number shown on the redrawn slider.
        missed.newIntent(withoutInfo);
        assertEquals("5551001", text(missed.get(), R.id.tvMissed_NumberText_3));
    }

    @Test
    public void noMissedCallScreenAfterASlideAnswerOrATapIgnore() {
        SettingsPrefs.setSetting(app, false, (short) 2, SettingsPrefs.SettingKey.defaultTheme);
        Activity call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        // The answer handle is slid from x 10 to x 150, so the call was answered and the IDLE that
        // follows must not open a missed-call screen.
        touch(call.findViewById(R.id.ivAnswerButn_2), MotionEvent.ACTION_DOWN, 10);
        touch(call.findViewById(R.id.ivAnswerButn_2), MotionEvent.ACTION_MOVE, 150);
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(startedScreens().contains(MissedCallThemePreview.class.getName()));

        SettingsPrefs.setSetting(app, false, (short) 1, SettingsPrefs.SettingKey.defaultTheme);
        call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5559999"));
        // A tap on ignore on slider 1 counts as handled too, so the IDLE after it opens no
        // missed-call screen either.
        call.findViewById(R.id.ivIgnoreButn_1).performClick();
        callState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(startedScreens().contains(MissedCallThemePreview.class.getName()));
    }

    @Test
    public void slideSliderAnswersUnknownCallerAndHidesNumberWhenSetSo() {
        // Hides the number line. The name shows the fallback text because 5559999 is not in the
        // contacts.
        setting("showContactNumber", false);
        SettingsPrefs.setSetting(app, false, (short) 2, SettingsPrefs.SettingKey.defaultTheme);
        Activity call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5559999"));
        assertEquals("Unknow Contact", text(call, R.id.tvNameText_2));
        assertEquals(View.GONE, call.findViewById(R.id.tvNumberText_2).getVisibility());

        View answer = call.findViewById(R.id.ivAnswerButn_2);
        // On slider 2, a DOWN alone does not answer. The MOVE to x 150 completes the slide and
        // sends the hook press, and the end-call button then shows.
        touch(answer, MotionEvent.ACTION_DOWN, 10);
        assertFalse(sentHeadsetHook());
        touch(answer, MotionEvent.ACTION_MOVE, 150);
        assertTrue(sentHeadsetHook());
        assertEquals(View.VISIBLE, call.findViewById(R.id.ivEndcallButn_2).getVisibility());
    }

    @Test
    public void backgroundComesFromVideoThenPhotoFileThenAddressBookThenWallpaper() throws Exception {
        Activity call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        // With no photo, file or video, the background is the resource background_1.
        assertEquals(R.drawable.background_1, shadowOf(call.findViewById(R.id.calllayout).getBackground()).getCreatedFromResId());

        // Saves an address-book photo for contact id 1 (Ann), which makes the screen show it in
        // ivCallThemeImg.
        ContactEntry ann = new ContactEntry();
        ann.setContactId("1");
        ann.savePhoto(app, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.ivCallThemeImg).getVisibility());

        // A picture file named after the number comes next in precedence; when it exists, the
        // layout background becomes a BitmapDrawable.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "contactpics/5551001.jpg").createNewFile());
        call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        assertTrue(call.findViewById(R.id.calllayout).getBackground() instanceof BitmapDrawable);

        // Storing a theme with the video flag set makes the video view visible, which ranks it
        // above both pictures.
        new DatabaseHandler().insertTheme(1, "5551001", (byte) 4, true);
        call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.vvCallThemeVideo).getVisibility());
    }

    @Test
    public void withoutNotificationBarTheCallScreenIsSetUpFullScreen() {
        setting("showNotificationBar", false);
        Activity call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551001"));
        assertEquals("Ann", text(call, R.id.tvNameText_1));
        // Checks the window flag rather than the layout, because the name still has to show in
        // full-screen mode.
        assertTrue(shadowOf(call.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
    }

    @Test
    public void unansweredCallClosesCallScreenAndShowsMissedCall() {
        ActivityController<CallThemePreview> ringing = Robolectric.buildActivity(CallThemePreview.class,
                callState(TelephonyManager.CALL_STATE_RINGING, "5551001")).setup();
        // IDLE with the number yields an intent carrying 17 in this extra. Delivering it to the
        // ringing screen through newIntent makes the screen finish.
        Intent close = callState(TelephonyManager.CALL_STATE_IDLE, "5551001");
        assertEquals(17, close.getByteExtra("MISSED_CALL_PERMISSION_STRING", (byte) 0));
        ringing.newIntent(close);
        assertTrue(ringing.get().isFinishing());

        // The missed-call screen is started after the close intent, so it is the next entry in the
        // queue.
        Intent missed = shadowOf(app).getNextStartedActivity();
        assertEquals(MissedCallThemePreview.class.getName(), missed.getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("missedCallTimeOut", "1").commit();
        Activity screen = screen(MissedCallThemePreview.class, missed);
        assertEquals("Missed call from Ann", text(screen, R.id.tvMissed_NameButton_1));
        assertEquals("5551001", text(screen, R.id.tvMissed_NumberText_1));
        // The time line shows the part after the separator in the missed-call info.
        assertEquals(missed.getStringExtra(CallerSettings.missedCallKey).split(CallerSettings.missedCallSeparator)[1],
                text(screen, R.id.tvMissed_Time_1));

        // Reply opens an sms: URI. Callback starts ACTION_CALL with a tel: URI and finishes the
        // screen.
        screen.findViewById(R.id.ivReplyFromMessage).performClick();
        assertEquals("sms:5551001", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.ivMissed_CallbackButn_1).performClick();
        Intent callBack = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, callBack.getAction());
        assertEquals("tel:5551001", callBack.getDataString());
        assertTrue(screen.isFinishing());

        // Each check builds a new screen from the same intent, because callback has already
        // finished the previous one.
        Activity dismissed = screen(MissedCallThemePreview.class, missed);
        dismissed.findViewById(R.id.ivMissed_IgnoreButn_1).performClick();
        assertTrue(dismissed.isFinishing());

        Activity waiting = screen(MissedCallThemePreview.class, missed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(waiting.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waiting.isFinishing());
    }

    /** The screens started since the last call, by class name. */
    private List<String> startedScreens() {
        List<String> screens = new ArrayList<>();
        // Removes entries until getNextStartedActivity returns null, so the queue is empty
        // afterwards and a later call sees only screens started since then.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            screens.add(started.getComponent().getClassName());
        }
        return screens;
    }

    @Test
    public void noMissedCallScreenWhenOffOrAfterTheCallWasAnswered() {
        // With missed-call screens switched off, a ring followed by IDLE opens none.
        setting("forMissedCalls", false);
        callState(TelephonyManager.CALL_STATE_RINGING, "5551001");
        callState(TelephonyManager.CALL_STATE_IDLE, "5551001");
        assertFalse(startedScreens().contains(MissedCallThemePreview.class.getName()));

        setting("forMissedCalls", true);
        Activity call = screen(CallThemePreview.class, callState(TelephonyManager.CALL_STATE_RINGING, "5551009"));
        // The tap answers the call. The drain removes the answer's own started activities, so the
        // final empty list covers only the IDLE.
        call.findViewById(R.id.ivAnswerButn_1).performClick();
        startedScreens();
        // IDLE still produces the close intent, with 17, but nothing beyond it is started after an
        // answered call.
        assertEquals(17, callState(TelephonyManager.CALL_STATE_IDLE, "5551009").getByteExtra("MISSED_CALL_PERMISSION_STRING", (byte) 0));
        assertEquals(Collections.emptyList(), startedScreens());
    }

    @Test
    public void outgoingCallShowsScreenWithoutAnswerAndNoMissedCallAfter() {
        new DatabaseHandler().insertTheme(1, "5551001", (byte) 5, false);
        // An outgoing call is reported through NEW_OUTGOING_CALL with the number, not through
        // PHONE_STATE. The looper is advanced the same way as in callState.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent outgoing = shadowOf(app).getNextStartedActivity();
        assertEquals(12, outgoing.getByteExtra("CALL_PERMISSION_STRING", (byte) 0));
        assertEquals(5, outgoing.getByteExtra("THEME_ID_STRING", (byte) 0));
        Activity call = screen(CallThemePreview.class, outgoing);
        // Outgoing screens carry 12 in the call extra, and their answer button is invisible.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.ivAnswerButn_5).getVisibility());

        Intent afterIdle = callState(TelephonyManager.CALL_STATE_IDLE, "5551001");
        // Ending the outgoing call sends the same close intent but no missed-call screen.
        assertEquals(17, afterIdle.getByteExtra("MISSED_CALL_PERMISSION_STRING", (byte) 0));
        assertEquals(Collections.emptyList(), startedScreens());

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559999"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An unknown outgoing number gets the default slider 1.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getByteExtra("THEME_ID_STRING", (byte) 0));
        callState(TelephonyManager.CALL_STATE_IDLE, "5559999");
        startedScreens();

        // With outgoing calls switched off, no screen starts at all.
        setting("forOutgoingCalls", false);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
