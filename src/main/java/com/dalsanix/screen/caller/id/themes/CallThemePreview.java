/*
 * Shows a full-screen incoming-call screen for the contact held in CallerSettings.pendingContact
 * and lets the user answer, end or ignore the call, switch the speaker or ringer, and send a stock
 * SMS reply. onCreate reads a permission byte and a theme byte from the launching intent.
 * setUIAccordingToTheme then inflates a shared speaker-and-messages bar plus one of five theme
 * button groups, wires the buttons through setButtonsFunctionality, and picks a background through
 * setContactPhoto. Answering and ending first call ITelephony, reached by reflection on
 * TelephonyManager, and fall back to broadcasting headset-hook key events. The fields
 * callRecieving, speakerOn, ringerOn and the slider margins are shared state between those
 * listeners, and a permission of 10 makes the call buttons change or close the screen without
 * touching the call.
 */
package com.dalsanix.screen.caller.id.themes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;
import com.caller.hd.screen.id.full.R;
import com.dalsanix.screen.caller.id.contactDataHandler.DatabaseHandler;
import com.dalsanix.screen.caller.id.state.CallerSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hd.caller.screen.id.full.ContactEntry;
import com.hd.caller.screen.id.full.ContactHelper;
import com.hd.caller.screen.id.full.settings.SettingsPrefs;
import com.hd.caller.screen.id.full.settings.SettingsPrefs.SettingKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The screen builds its UI only when CallerSettings.pendingContact is set with a non-null label
 * before launch. Otherwise only the base layout and the ad banner appear.
 */
public class CallThemePreview extends Activity {

    /**
     * Root layout of call_theme_zero. setContactPhoto replaces its background with the chosen
     * picture or drawable resource.
     */
    private RelativeLayout rl;
    /**
     * callRecieving turns true once answering has been tried, whether by ITelephony or by the
     * headset broadcasts. After that the speaker button toggles the speakerphone instead of the
     * ringer, and the slider does not answer again. speakerOn and ringerOn only track which icon
     * the speaker button shows and which way the next press goes.
     */
    private boolean callRecieving = false,speakerOn=false,ringerOn=true,messageGroupView=false;
    private ContactEntry contact;
    /**
     * Taken from the "CALL_PERMISSION_STRING" extra. 10 makes the end, ignore, slider and back
     * actions only close the screen and skip the audio calls in the speaker button, and 12 hides
     * the answer button.
     */
    private byte permission ;
    private String number;
    private RelativeLayout rlCallButtonGroup,rlMesgButtonGroup;
    private VideoView vvCallVideo;
    private boolean isVideoAvailable;
    /**
     * -1 means the intent named no theme. Values 1 to 5 select a button-group layout in
     * setUIAccordingToTheme, and any other value builds no call buttons.
     */
    private byte theme_id=-1;
    private boolean isRingerMute = false,isDeviceSpeaker=false;
    /**
     * Holds a meaningful value only when isRingerMute was true in setUIAccordingToTheme, which is
     * also the only case in which onDestroy writes it back.
     */
    private int ringerModeBefore;
    private ImageView speakerButton,messageListView;
    private boolean found;
    private LayoutInflater inflater;
    private LinearLayout messageGroup;
    private TextView message1,message2,message3,message4,message5;
    // variables for slider on button.
    float initialx=-150;
    /**
     * Slider bounds in dp. A left margin below initialx or above endX is never applied to the
     * button, and passing endX counts as a finished slide. Theme 4 moves initialx to -130.
     */
    float endX=-20;
    /**
     * timer, timerTime, timerHandler and secCounter are used only by setTextTimerUpdater. The
     * Handler is made when the activity object is built, so its posts run on the thread that
     * created the activity.
     */
    private Timer timer = new Timer();
    private Long timerTime;
    private Handler timerHandler = new Handler();
    /**
     * devInitialX and devInitialXX hold the touch x at the start of a drag on the answer and
     * ignore sliders, with 0 meaning no drag has started. margin and mmargin hold each slider's
     * current margin in dp.
     */
    int devInitialX = 0,margin=0,devInitialXX=0,mmargin=0;
    byte secCounter=0;

    /**
     * These window flags let the call screen appear above the lock screen, dismiss a non-secure
     * keyguard and wake the display, so a ringing call is visible on a sleeping or locked device.
     */
    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A hidden notification bar means no title bar and full screen. This must happen before
        // setContentView, because requestWindowFeature fails once the content has been set.
        if(!SettingsPrefs.getSetting(getApplicationContext(), SettingKey.showNotificationBar))
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.call_theme_zero);
        // An ad banner is requested every time the screen is created, before any call data is
        // read.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        try{
            Intent intent = getIntent();
            // Extra value 17 closes the screen. finish() only schedules the close, so the rest of
            // onCreate still runs and may build the UI.
            if(intent.getByteExtra("MISSED_CALL_PERMISSION_STRING",(byte)0) == 17)
                finish();
            if(intent!=null)
            {
                // getExtras() is dereferenced directly. An intent without extras throws here, and
                // the catch at the end leaves the screen without any themed UI.
                permission = getIntent().getExtras().getByte("CALL_PERMISSION_STRING");
                theme_id = intent.getByteExtra("THEME_ID_STRING", (byte)(-1));
            }
            byte notCalled = intent.getByteExtra("MISSED_CALL_PERMISSION_STRING", (byte)0);
            if(notCalled>0)
            {
                if(notCalled == 17)
                    finish();
            }
            // The contact comes from the static CallerSettings.pendingContact rather than from the
            // intent, so the caller must set it before starting this activity. The label is used
            // everywhere as the phone number.
            contact = CallerSettings.pendingContact;
            if(contact!=null && contact.getLabel()!=null)
            {
                number = contact.getLabel();
                rl = (RelativeLayout) findViewById(R.id.calllayout);
                vvCallVideo = (VideoView) findViewById(R.id.vvCallThemeVideo);
                rlCallButtonGroup = (RelativeLayout) findViewById(R.id.rlButtonGroup);
                rlMesgButtonGroup = (RelativeLayout) findViewById(R.id.rlMesgSpeakerButtonGroup);
                // Example: with no theme extra, theme_id is -1, so the defaultTheme setting is
                // used. A stored 0 becomes theme 1, and the short setting is narrowed to a byte.
                if(theme_id<0)
                {
                    theme_id=(byte)SettingsPrefs.getShortSetting(getApplicationContext(), SettingKey.defaultTheme);
                    if(theme_id==0)
                        theme_id=1;
                }
                // Theme 100 with permission 10 is also replaced by the default theme. Theme 100
                // under any other permission reaches the switch unchanged and gets no button
                // group.
                if(permission==10 && theme_id ==100) {
                    theme_id=(byte)SettingsPrefs.getShortSetting(getApplicationContext(), SettingKey.defaultTheme);
                    if(theme_id==0)
                        theme_id=1;
                }
                setUIAccordingToTheme(theme_id);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Runs when an already open instance receives a new intent. Extra value 17 closes it, and any
     * other value leaves it showing the same contact.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{
            byte cal = intent.getByteExtra("MISSED_CALL_PERMISSION_STRING", (byte)0);
            if(cal == 17)
            {
                finish();
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        super.onNewIntent(intent);
    }

    /**
     * Picks the background in this order: a stored video for the label, then <contact
     * directory><label>.jpg, then the system contact photo, then the file at
     * defaultBackgroungPath, then defaultBackgroundId, and finally background_8 when that id is
     * negative. Every exception is caught, so the method returns false on failure instead of
     * throwing.
     */
    private boolean setContactPhoto(ContactEntry contact,int defaultBackgroundId,String defaultBackgroungPath) throws IOException {
        try{
            final String pth="";
            // check file is video or not.
            DatabaseHandler db = new DatabaseHandler();
            // The label is the key for the video lookup. When a video exists, no picture or
            // default background is set at all.
            isVideoAvailable = db.hasVideoAvailable(contact.getLabel());
            if(isVideoAvailable){

                // The video plays inside vvCallVideo with a MediaController attached, and the
                // completion listener restarts it so it loops until playback is stopped.
                vvCallVideo.setVisibility(View.VISIBLE);
                MediaController mc = new MediaController(CallThemePreview.this);
                vvCallVideo.setMediaController(mc);
                File file = CallerSettings.getContactFile(contact);
                Uri video = Uri.parse(file.getAbsolutePath());
                vvCallVideo.setVideoURI(video);
                vvCallVideo.start();
                vvCallVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        vvCallVideo.start();
                    }
                });
            }
            else{
                // contact is the same object as CallerSettings.pendingContact, so this mode change
                // is visible to any other code that reads the pending contact.
                contact.setMode((byte) 6);
                // Example: with label "5551234" the path is the contact directory followed by
                // "5551234.jpg".
                String path= CallerSettings.getContactDirectory(contact)+contact.getLabel()+".jpg";
                boolean done=false;
                File file = new File(path);
                boolean exists = file.exists();
                if(exists)
                {
                    // A stored picture becomes the background of the whole root layout. A system
                    // contact photo instead goes into a separate ImageView stretched with FIT_XY.
                    Bitmap b = BitmapFactory.decodeFile(path);
                    rl.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
                    done=true;
                }
                else
                {
                    Bitmap bm = ContactHelper.loadContactPhotoByNumber(getApplicationContext(),contact.getLabel());
                    if(bm!=null)
                    {
                        ImageView contact_image = (ImageView) findViewById(R.id.ivCallThemeImg);
                        contact_image.setVisibility(View.VISIBLE);
                        contact_image.setImageBitmap(bm);
                        contact_image.setScaleType(ImageView.ScaleType.FIT_XY);
                        done=true;
                    }
                }// file not exists
                // done stays false when neither the stored file nor a system photo was found, and
                // only then are the default background arguments used.
                if(!done){
                    if(defaultBackgroungPath==null || defaultBackgroungPath.equals(pth)){
                        // The default id comes from the caller, either a theme drawable or the
                        // defaultBackground setting. A negative id falls back to background_8.
                        if(defaultBackgroundId<0)
                            rl.setBackgroundResource(R.drawable.background_8);
                        else
                            rl.setBackgroundResource(defaultBackgroundId);
                    }
                    else{
                        File fl = new File(defaultBackgroungPath);
                        // A configured path whose file no longer exists falls back to the resource
                        // id just as if no path had been set.
                        if(fl.exists())
                        {
                            Bitmap b = BitmapFactory.decodeFile(defaultBackgroungPath);
                            rl.setBackgroundDrawable(new BitmapDrawable(getResources(), b));

                        }
                        else{
                            if(defaultBackgroundId<0)
                                rl.setBackgroundResource(R.drawable.background_8);
                            else
                                rl.setBackgroundResource(defaultBackgroundId);
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns a phone number for the first contact matching name that has any phone rows, taking
     * the last of that contact's numbers. Gives "-1" when nothing matches and null if the lookup
     * throws. Sets found as a side effect.
     */
    String findNumberByName(String name) {
        try{
            Cursor c=null,cur = null;
            String number = "-1",contact_id;
            found = false;
            // CONTENT_FILTER_URI with the name appended returns the contacts whose names match the
            // filter text, in the provider's own order.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, name);
            c = this.getContentResolver().query(lookupUri, null, null, null, null);
            // The outer loop stops at the first contact that has at least one phone row, because
            // found is tested before each further move.
            while (c.moveToNext() && found==false) {
                contact_id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                // Phone rows are queried per contact with the id passed as a selection argument.
                // Each cursor is closed before the next contact is tried.
                cur = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?", new String[] {contact_id}, null);
                while(cur.moveToNext()){
                    number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    found=true;
                }
                cur.close();
            }
            c.close();
            return number;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the whole call UI for theme_id. It inflates the speaker-and-messages bar, applies the
     * mute-ringer and device-speaker settings, wires the bar's listeners, and then adds the
     * theme's button group and background. It returns false only when an exception is caught, and
     * returns true for unknown theme ids even though those add nothing below the bar.
     */
    public boolean setUIAccordingToTheme(byte theme_id) throws IOException {
        try {
            // An id above 0 is used as a drawable resource only when no "uri" path is stored.
            // Otherwise the theme's own drawable is the fallback.
            int defaultBackgroundId = SettingsPrefs.getIntSetting(getApplicationContext(), SettingKey.defaultBackground);
            SharedPreferences getPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            // The "uri" preference holds a file path to a user-chosen background. It is null when
            // it was never set.
            String defaultBackgroungPath = getPrefs.getString("uri",null);
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            // The bar is inflated without a parent, so it receives its layout params only when it
            // is added to rlMesgButtonGroup below.
            RelativeLayout rl_speaker_button = (RelativeLayout) inflater.inflate(R.layout.callthemehelpersms_speaker, null);
            speakerButton = (ImageView) rl_speaker_button.findViewById(R.id.ivSpeakerView);
            messageListView = (ImageView) rl_speaker_button.findViewById(R.id.ibMessageView);
            messageGroup = (LinearLayout) rl_speaker_button.findViewById(R.id.llMessageGroup);
            message1 = (TextView) rl_speaker_button.findViewById(R.id.tvMessage1);
            message2 = (TextView) rl_speaker_button.findViewById(R.id.tvMessage2);
            message3 = (TextView) rl_speaker_button.findViewById(R.id.tvMessage3);
            message4 = (TextView) rl_speaker_button.findViewById(R.id.tvMessage4);
            message5 = (TextView) rl_speaker_button.findViewById(R.id.tvMessage5);
            // check mute ringer from settings.
            isRingerMute = SettingsPrefs.getSetting(getApplicationContext(), SettingKey.isMuteRinger);
            isDeviceSpeaker = SettingsPrefs.getSetting(getApplicationContext(), SettingKey.isDeviceSpeaker);
            // With the mute setting on, the ringer is silenced as soon as the screen is built,
            // whatever the permission. ringerOn then starts false, so the first press of the
            // speaker button turns the ringer back on.
            if(isRingerMute){
                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                // The ringer mode from before is put back when this screen is destroyed.
                ringerModeBefore = am.getRingerMode();
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                ringerOn = false;
            }
            // The speakerphone is switched on before the call is answered, and speakerOn starts
            // true, so the first press after answering turns it off.
            if(isDeviceSpeaker){
                AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                am.setSpeakerphoneOn(true);
                am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, 0);
                speakerOn=true;
            }
            // The speaker button has two roles. Before answering it toggles the ringer, and after
            // callRecieving it toggles the speakerphone. With permission 10 only the icon and
            // flags change.
            speakerButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    // Playback of any theme video is stopped on every press after answering.
                    if(callRecieving){
                        vvCallVideo.stopPlayback();
                        if(speakerOn){
                            Toast.makeText(getApplicationContext(), "speaker off", Toast.LENGTH_SHORT).show();
                            if(permission != 10)
                                am.setSpeakerphoneOn(false);
                            speakerButton.setImageResource(R.drawable.ic_speaker_off);
                            speakerOn = false;
                        }
                        else{
                            if(permission != 10){
                                Toast.makeText(getApplicationContext(), "speaker on", Toast.LENGTH_SHORT).show();
                                am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                                // Points the hardware volume keys at the voice-call stream while
                                // the speakerphone is on.
                                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                                am.setSpeakerphoneOn(true);
                            }
                            speakerButton.setImageResource(R.drawable.ic_speaker_on);
                            speakerOn = true;
                        }
                    }
                    else{
                        // Turning the ringer back on always sets normal mode. ringerModeBefore is
                        // restored only in onDestroy.
                        if(ringerOn){
                            if(permission!=10){
                                am.getRingerMode();
                                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            }
                            speakerButton.setImageResource(R.drawable.ic_speaker_off);
                            ringerOn = false;
                        }
                        else{
                            if(permission!=10)
                                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            speakerButton.setImageResource(R.drawable.ic_speaker_on);
                            ringerOn = true;
                        }
                    }
                }

            });

            // Toggles the stock replies, which start in whatever visibility the layout gives them,
            // with messageGroupView tracking the current state.
            messageListView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(messageGroupView){
                        messageGroup.setVisibility(View.INVISIBLE);
                        messageGroupView = false;
                    }
                    else{
                        messageGroup.setVisibility(View.VISIBLE);
                        messageGroupView = true;
                    }
                }
            });
            // Each of the five reply views sends its own current text to the contact's label
            // through ContactHelper.sendSms. Unlike the call buttons, it does this whatever the
            // permission is.
            message1.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String textToSend=message1.getText().toString();
                    ContactHelper.sendSms(getApplicationContext(), contact.getLabel(), textToSend);
                    Toast.makeText(getApplicationContext(), "Sending message :"+textToSend, Toast.LENGTH_LONG).show();
                }
            });
            message2.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String textToSend=message2.getText().toString();
                    ContactHelper.sendSms(getApplicationContext(), contact.getLabel(), textToSend);
                    Toast.makeText(getApplicationContext(), "Sending message :"+textToSend, Toast.LENGTH_LONG).show();
                }
            });
            message3.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String textToSend=message3.getText().toString();
                    ContactHelper.sendSms(getApplicationContext(), contact.getLabel(), textToSend);
                    Toast.makeText(getApplicationContext(), "Sending message :"+textToSend, Toast.LENGTH_LONG).show();
                }
            });
            message4.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String textToSend=message4.getText().toString();
                    ContactHelper.sendSms(getApplicationContext(), contact.getLabel(), textToSend);
                    Toast.makeText(getApplicationContext(), "Sending message :"+textToSend, Toast.LENGTH_LONG).show();
                }
            });
            message5.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String textToSend=message5.getText().toString();
                    ContactHelper.sendSms(getApplicationContext(), contact.getLabel(), textToSend);
                    Toast.makeText(getApplicationContext(), "Sending message :"+textToSend, Toast.LENGTH_LONG).show();
                }
            });
            // The bar goes into its own container before the theme group is added to
            // rlCallButtonGroup, so the bar's views exist before the switch reads
            // messageGroup.getId().
            rlMesgButtonGroup.addView(rl_speaker_button);
            // Themes 1, 3 and 5 use tap buttons and themes 2 and 4 use sliders, as set up in
            // setButtonsFunctionality. Any other id adds no group and sets no background.
            switch (theme_id) {
                case 1:
                    //Type 1
                    RelativeLayout rl1 = (RelativeLayout) inflater.inflate(R.layout.theme1btngroup, null);
                    TextView tvName1 = (TextView) rl1.findViewById(R.id.tvNameText_1);
                    TextView tvNumber1 = (TextView) rl1.findViewById(R.id.tvNumberText_1);
                    // A contact without a display name shows the fixed placeholder text instead.
                    if(contact.getDisplayName()!=null)
                    tvName1.setText(contact.getDisplayName());
                    else
                        tvName1.setText("Unknow Contact");
                    tvNumber1.setText(contact.getLabel());
                    // Hides the number row when the showContactNumber setting is off. The text is
                    // set first either way.
                    setViewAccordingToSetting(SettingKey.showContactNumber, tvNumber1);

                    ImageView ivAnswerButn = (ImageView) rl1.findViewById(R.id.ivAnswerButn_1);
                    ImageView ivEndcallButn = (ImageView) rl1.findViewById(R.id.ivEndcallButn_1);
                    ImageView ivIgnoreButn = (ImageView) rl1.findViewById(R.id.ivIgnoreButn_1);
                    setButtonsFunctionality(ivAnswerButn, ivEndcallButn, ivIgnoreButn, theme_id);

                    rlCallButtonGroup.addView(rl1);

                    // check here first if there is default background path.
                    if(defaultBackgroungPath!=null)
                    {
                        // Example: with a stored path, background_t1 is used only if the path's
                        // file is missing. With no path and defaultBackgroundId of 5, id 5 is
                        // used. With no path and an id of 0, background_t1 is used.
                        setContactPhoto(contact, R.drawable.background_t1, defaultBackgroungPath);
                    }
                    else{
                        // than check for default background Id.
                        if(defaultBackgroundId>0)
                            setContactPhoto(contact, defaultBackgroundId, defaultBackgroungPath);
                        else
                        {
                            // now take default background for theme.
                            setContactPhoto(contact, R.drawable.background_t1,null);
                        }
                    }
                    break;
                case 2:
                    // Theme 2 uses the same name, number, button and background steps as theme 1,
                    // with its own ids and background_t2.
                    RelativeLayout rl2 = (RelativeLayout) inflater.inflate(R.layout.theme2btngroup, null);
                    // change parameter of the buttn group according to the theme.
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.BELOW, messageGroup.getId());
                    rl2.setLayoutParams(params);

                    TextView tvName2 = (TextView) rl2.findViewById(R.id.tvNameText_2);
                    TextView tvNumber2 = (TextView) rl2.findViewById(R.id.tvNumberText_2);

                    if(contact.getDisplayName()!=null)
                        tvName2.setText(contact.getDisplayName());
                        else
                            tvName2.setText("Unknow Contact");

                    tvNumber2.setText(contact.getLabel());
                    setViewAccordingToSetting(SettingKey.showContactNumber, tvNumber2);
                    ImageView ivAnswerButn1 = (ImageView) rl2.findViewById(R.id.ivAnswerButn_2);
                    ImageView ivEndcallButn1 = (ImageView) rl2.findViewById(R.id.ivEndcallButn_2);
                    ImageView ivIgnoreButn1 = (ImageView) rl2.findViewById(R.id.ivIgnoreButn_2);

                    // Theme 2's button ids receive slider touch listeners rather than click
                    // listeners, since theme_id is 2.
                    setButtonsFunctionality(ivAnswerButn1, ivEndcallButn1,ivIgnoreButn1, theme_id);
                    rlCallButtonGroup.addView(rl2);

                    // check here first if there is default background path.
                    if(defaultBackgroungPath!=null)
                    {
                        setContactPhoto(contact, R.drawable.background_t2, defaultBackgroungPath);
                    }
                    else{
                        // than check for default background Id.
                        if(defaultBackgroundId>0)
                            setContactPhoto(contact, defaultBackgroundId, defaultBackgroungPath);
                        else
                        {
                            // now take default background for theme.
                            setContactPhoto(contact, R.drawable.background_t2,null);
                        }
                    }
                    break;
                case 3:

                    // Theme 3 follows the theme 2 pattern with its own ids and background_t3, and
                    // its buttons get tap listeners.
                    RelativeLayout rl3 = (RelativeLayout) inflater.inflate(R.layout.theme3btngroup, null);
                    // change parameter of the buttn group according to the theme.
                    LayoutParams params3 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                    params3.addRule(RelativeLayout.BELOW, messageGroup.getId());
                    rl3.setLayoutParams(params3);
                    TextView tvName3 = (TextView) rl3.findViewById(R.id.tvNameText_3);
                    TextView tvNumber3 = (TextView) rl3.findViewById(R.id.tvNumberText_3);
                    if(contact.getDisplayName()!=null)
                        tvName3.setText(contact.getDisplayName());
                        else
                            tvName3.setText("Unknow Contact");
                    tvNumber3.setText(contact.getLabel());
                    setViewAccordingToSetting(SettingKey.showContactNumber, tvNumber3);
                    ImageView ivAnswerButn3 = (ImageView) rl3.findViewById(R.id.ivAnswerButn_3);
                    ImageView ivEndcallButn3 = (ImageView) rl3.findViewById(R.id.ivEndcallButn_3);
                    ImageView ivIgnoreButn3 = (ImageView) rl3.findViewById(R.id.ivIgnoreButn_3);
                    setButtonsFunctionality(ivAnswerButn3, ivEndcallButn3,ivIgnoreButn3, theme_id);
                    rlCallButtonGroup.addView(rl3);

                    // check here first if there is default background path.
                    if(defaultBackgroungPath!=null)
                    {
                        setContactPhoto(contact, R.drawable.background_t3, defaultBackgroungPath);
                    }
                    else{
                        // than check for default background Id.
                        if(defaultBackgroundId>0)
                            setContactPhoto(contact, defaultBackgroundId, defaultBackgroungPath);
                        else
                        {
                            // now take default background for theme.
                            setContactPhoto(contact, R.drawable.background_t3,null);
                        }
                    }
                    break;
                case 4:

                    // Theme 4 follows the same pattern with background_t4. Its sliders rest at
                    // -130 dp instead of -150 dp.
                    RelativeLayout rl4 = (RelativeLayout) inflater.inflate(R.layout.theme4btngroup, null);
                    // change parameter of the buttn group according to the theme.
                    LayoutParams params4 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                    params4.addRule(RelativeLayout.BELOW, messageGroup.getId());
                    rl4.setLayoutParams(params4);
                    TextView tvName4 = (TextView) rl4.findViewById(R.id.tvNameText_4);
                    TextView tvNumber4 = (TextView) rl4.findViewById(R.id.tvNumberText_4);
                    if(contact.getDisplayName()!=null)
                        tvName4.setText(contact.getDisplayName());
                        else
                            tvName4.setText("Unknow Contact");
                    tvNumber4.setText(contact.getLabel());
                    setViewAccordingToSetting(SettingKey.showContactNumber, tvNumber4);
                    ImageView ivAnswerButn4 = (ImageView) rl4.findViewById(R.id.ivAnswerButn_4);
                    ImageView ivEndcallButn4 = (ImageView) rl4.findViewById(R.id.ivEndcallButn_4);
                    ImageView ivIgnoreButn4 = (ImageView) rl4.findViewById(R.id.ivIgnoreButn_4);
                    setButtonsFunctionality(ivAnswerButn4, ivEndcallButn4,ivIgnoreButn4, theme_id);
                    rlCallButtonGroup.addView(rl4);

                    // check here first if there is default background path.
                    if(defaultBackgroungPath!=null)
                    {
                        setContactPhoto(contact, R.drawable.background_t4, defaultBackgroungPath);
                    }
                    else{
                        // than check for default background Id.
                        if(defaultBackgroundId>0)
                            setContactPhoto(contact, defaultBackgroundId, defaultBackgroungPath);
                        else
                        {
                            // now take default background for theme.
                            setContactPhoto(contact, R.drawable.background_t4,null);
                        }
                    }
                    break;
                case 5:
                    //Type 5
                    RelativeLayout rl5 = (RelativeLayout) inflater.inflate(R.layout.theme5btngroup, null);
                    // change parameter of the buttn group according to the theme.
                    LayoutParams params5 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                    params5.addRule(RelativeLayout.BELOW,messageGroup.getId());
                    rl5.setLayoutParams(params5);
                    TextView tvName5 = (TextView) rl5.findViewById(R.id.tvNameText_5);
                    TextView tvNumber5 = (TextView) rl5.findViewById(R.id.tvNumberText_5);
                    if(contact.getDisplayName()!=null)
                        tvName5.setText(contact.getDisplayName());
                        else
                            tvName5.setText("Unknow Contact");
                    tvNumber5.setText(contact.getLabel());
                    setViewAccordingToSetting(SettingKey.showContactNumber, tvNumber5);
                    ImageView ivAnswerButn5 = (ImageView) rl5.findViewById(R.id.ivAnswerButn_5);
                    ImageView ivEndcallButn5 = (ImageView) rl5.findViewById(R.id.ivEndcallButn_5);
                    ImageView ivIgnoreButn5 = (ImageView) rl5.findViewById(R.id.ivIgnoreButn_5);
                    setButtonsFunctionality(ivAnswerButn5, ivEndcallButn5,ivIgnoreButn5, theme_id);

                    rlCallButtonGroup.addView(rl5);
                    // check here first if there is default background path.
                    if(defaultBackgroungPath!=null)
                    {
                        setContactPhoto(contact, R.drawable.background_t5, defaultBackgroungPath);
                    }
                    else{
                        // than check for default background Id.
                        if(defaultBackgroundId>0)
                            setContactPhoto(contact, defaultBackgroundId, defaultBackgroungPath);
                        else
                        {
                            // now take default background for theme.
                            setContactPhoto(contact, R.drawable.background_t5,null);
                        }
                    }
                    break;

            }
            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }
    /**
     * Answers through ordered broadcasts when ITelephony fails. It announces a plugged headset,
     * sends a hook press and release limited to receivers holding CALL_PRIVILEGED, and then
     * announces the headset unplugged. callRecieving is set true even if every broadcast fails, so
     * the speaker button switches roles regardless.
     */
    private void answerPhoneHeadsethook(Context context) {
        try {
            Intent buttonDown = new Intent(Intent.ACTION_HEADSET_PLUG);
            // FLAG_RECEIVER_REGISTERED_ONLY keeps manifest-declared receivers from getting the
            // fake plug events. Only receivers registered at runtime see them.
            buttonDown.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            buttonDown.putExtra("state", 1);
            buttonDown.putExtra("name", "Headset");
            sendOrderedBroadcast(buttonDown, null);

            Intent buttonDown1 = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonDown1.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_HEADSETHOOK));
            sendOrderedBroadcast(buttonDown1, "android.permission.CALL_PRIVILEGED");

            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

            buttonDown = new Intent(Intent.ACTION_HEADSET_PLUG);
            buttonDown.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            buttonDown.putExtra("state", 0);
            buttonDown.putExtra("name", "Headset");
            sendOrderedBroadcast(buttonDown, null);
            callRecieving=true;

        } catch (Exception e) {
            // The second attempt sends the hook press first and then a plug event with state 1. No
            // unplug event follows, and any failure here is silently ignored.
            try {
                Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_HEADSETHOOK));
                sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

                Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

                Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
                headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                headSetUnPluggedintent.putExtra("state", 1);
                headSetUnPluggedintent.putExtra("name", "Headset");
                sendOrderedBroadcast(headSetUnPluggedintent, null);
            } catch (Exception ex) {
            }
            Log.v("WARNING", "Call can not be picked by FCS please check.");
        }
        callRecieving=true;
    }

    @Override
    protected void onPause() {
        // Clearing the drag state makes the next touch on either slider record a fresh starting x
        // and start from the slider's resting place.
        devInitialX=0;margin=(int) initialx;devInitialXX=0;mmargin=(int) initialx;
        super.onPause();
    }

    /**
     * The ringer is restored only when this screen itself silenced it at start. Changes made later
     * with the speaker button are left as they are.
     */
    @Override
    protected void onDestroy() {
        if(isRingerMute)
            ((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringerModeBefore);
        super.onDestroy();
    }

    /**
     * Ends the call through ITelephony and then closes the screen. If that throws, it broadcasts
     * headset events and a hook press and leaves the screen open. It calls finish() only when the
     * fallback also throws.
     */
    private void endCall()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Cleared before either way of ending, so the IDLE that follows shows no missed call.
        CallerSettings.notificationsActive=false;
        try {

            // getITelephony is a hidden method on the runtime TelephonyManager class, so it is
            // looked up by name and made accessible before it is invoked.
            Class c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
            telephonyService.endCall();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            try
            {
                Log.v("WARNING","trying another way for end call.");

                Intent headSetUnPluggedintent = new Intent(
                        Intent.ACTION_HEADSET_PLUG);
                headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                // The extra is read from a freshly built intent before any extras are put on it.
                String state = headSetUnPluggedintent.getStringExtra("state");
                headSetUnPluggedintent.putExtra("state", 1);
                headSetUnPluggedintent.putExtra("name", "Headset");
                sendOrderedBroadcast(headSetUnPluggedintent, null);

                // A long press rejects a ringing call, where a short one would answer it.
                KeyEvent hookDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)
                    hookDown = KeyEvent.changeFlags(hookDown, KeyEvent.FLAG_LONG_PRESS);
                Intent buttonDown = new Intent(
                        Intent.ACTION_MEDIA_BUTTON);
                buttonDown.putExtra(
                        Intent.EXTRA_KEY_EVENT,
                        hookDown);
                this.getApplicationContext().sendOrderedBroadcast(
                        buttonDown,
                        "android.permission.CALL_PRIVILEGED");
                buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
                getBaseContext().sendOrderedBroadcast(buttonDown,
                        "android.permission.CALL_PRIVILEGED");
                if (state != "1") {
                    headSetUnPluggedintent.putExtra("state", 0);
                    sendOrderedBroadcast(headSetUnPluggedintent, null);
                }
            }
            catch(Exception ex){
                e.printStackTrace();
                Log.v("WARNING","Closing app because no way to end call.");
                finish();
            }
        }
    }

    /**
     * Wires the three call buttons for a theme. The end button always gets a click listener.
     * Themes 1, 3 and 5 get tap handlers for answer and ignore, themes 2 and 4 get drag handlers,
     * and other ids leave those two buttons unwired.
     */
    private void setButtonsFunctionality(final ImageView answerButton,final ImageView endButton,final ImageView ignoreButton, byte theme_id){
        // Permission 12 only hides the answer button. It still gets its listener, so the ignore
        // and end buttons still work.
        if(permission==12)
            answerButton.setVisibility(View.INVISIBLE);

        endButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(permission!=10)
                {
                    endCall();
                }
                else
                    finish();
            }
        });
        // set answer button functionality according to theme.
        switch (theme_id) {
            // For the tap themes, answering hides answer and ignore and shows end before anything
            // else, so with permission 10 the screen switches to the in-call layout without
            // touching the call.
            case 1:
            case 3:
            case 5:
                answerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        answerButton.setVisibility(View.GONE);
                        ignoreButton.setVisibility(View.GONE);
                        endButton.setVisibility(View.VISIBLE);
                        if(permission!=10) {
                            TelephonyManager telephonyManager =
                                    (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                            try {
                                // Cleared before answering, as in endCall.
                                CallerSettings.notificationsActive=false;
                                Class c = Class.forName(telephonyManager.getClass().getName());
                                Method m = c.getDeclaredMethod("getITelephony");
                                m.setAccessible(true);
                                ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
                                // If the ITelephony call throws, answerPhoneHeadsethook tries the
                                // headset broadcasts instead, and that fallback also sets
                                // callRecieving.
                                telephonyService.answerRingingCall();
                                callRecieving=true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                answerPhoneHeadsethook(getApplicationContext());
                            }
                        }
                    }
                });

                ignoreButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(permission != 10)
                        {
                            Log.v("check", "ending call...");
                            endCall();
                        }
                        else	{
                            Log.v("check", "29");
                            finish();
                        }
                    }
                });
                break;
            case 2:
            case 4:
                // initialx is a field, so theme 4 changes the resting position for both sliders
                // and for the reset in onPause. Theme 2 starts at -150 and theme 4 at -130.
                margin = (int) initialx;
                if(theme_id == 4 ){	initialx=-130;margin=(int) initialx;	}
                answerButton.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        float x = event.getX();
                        // The first event of a drag records its x. The value is cleared only on
                        // ACTION_UP inside the allowed range or in onPause.
                        if(devInitialX==0)
                            devInitialX=(int) x;
                        // Each event adds the whole offset from the first x, not the step since
                        // the last event. Example: first touch at 40, then events at 50 and 60
                        // give diffs of -10 and -20, so the margin goes -150, -140, -120.
                        int diff = (int) (devInitialX - x);
                        margin -= diff;
                        // Example: once the accumulated margin reaches -19, above endX, the call
                        // is answered. callRecieving keeps later events from answering again.
                        if(margin>endX){
                            answerButton.setVisibility(View.GONE);
                            ignoreButton.setVisibility(View.GONE);
                            endButton.setVisibility(View.VISIBLE);
                            if(permission!=10) {
                                if(!callRecieving){
                                    TelephonyManager telephonyManager =
                                            (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                                    try {
                                        CallerSettings.notificationsActive=false;
                                        Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                                        m.setAccessible(true);
                                        ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
                                        // The ringer is silenced just before answering so it stops
                                        // at once.
                                        telephonyService.silenceRinger();
                                        telephonyService.answerRingingCall();
                                        callRecieving=true;

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        answerPhoneHeadsethook(getApplicationContext());
                                    }
                                }
                            }
                        }

                        // A margin outside initialx to endX is not applied, and an ACTION_UP in
                        // that state skips the reset below. In that case the drag state stays
                        // until the next in-range release or onPause.
                        if(margin<initialx || margin>endX);
                        else{

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                            // Margins are kept in dp and converted for each layout update. The
                            // slider stays left-aligned, and its left margin shifts it.
                            params.setMargins(getPixel(getApplicationContext(),margin),0,0,0);
                            answerButton.setLayoutParams(params);
                            if(event.getAction() == MotionEvent.ACTION_UP){
                                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                                params1.setMargins(getPixel(getApplicationContext(),initialx),0,0,0);
                                answerButton.setLayoutParams(params1);
                                event.setLocation(devInitialX, 0);
                                devInitialX=0;
                                margin = (int) (initialx);
                            }
                        }
                        return true;
                    }
                });

                // The ignore slider mirrors the answer slider from the right edge. Dragging left
                // makes diff positive and raises mmargin. Example: start at -150, first touch at
                // 60, move to 40, giving diff 20 and mmargin -130.
                mmargin = (int) initialx;
                if(theme_id == 4 ){	initialx=-130;mmargin=(int) initialx;}
                ignoreButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        float x = event.getX();
                        if(devInitialXX==0)
                            devInitialXX = (int) x;
                        int diff = (int) (devInitialXX - x);
                        mmargin += diff;
                        // The button is moved only while mmargin is negative and within initialx
                        // to endX. The end check below runs for every event regardless.
                        if(mmargin<0){
                            if(mmargin<initialx || mmargin>endX);
                            else{
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                params.rightMargin= getPixel(getApplicationContext(), mmargin);
                                ignoreButton.setLayoutParams(params);
                                // Again aligning on slide up.
                                if(event.getAction() == MotionEvent.ACTION_UP){
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                                            LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                    params1.rightMargin= getPixel(getApplicationContext(), initialx);
                                    ignoreButton.setLayoutParams(params1);
                                    devInitialXX=0;
                                    mmargin = (int) (initialx);
                                }
                            }
                        }
                        // Reaching endX (-20) ends the call through endCall(), as the END button
                        // does, or only closes the screen when permission is 10.
                        if(mmargin>endX) {
                            if(permission!=10)
                            {
                                endCall();
                            }
                            else	{
                                finish();
                            }
                        }

                        return true;
                    }
                });
                break;
        }
    }
    /**
     * Only showContactNumber is handled. Any other key leaves the view as it is, and a failed
     * settings read leaves it visible.
     */
    private void setViewAccordingToSetting(SettingKey settingKey,View view){
        try{
            if(settingKey==SettingKey.showContactNumber){
                boolean status = SettingsPrefs.getSetting(getApplicationContext(), SettingKey.showContactNumber);
                if(!status)
                    view.setVisibility(View.GONE);
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // Back ends the call through endCall() unless permission is 10. super.onBackPressed
        // closes the screen whichever way the call was ended.
        if(permission!=10)
        {
            endCall();
        }
        super.onBackPressed();
    }
    /**
     * Converts dp to whole pixels, truncating toward zero. Example: at density 2.0, 10 dp gives 20
     * px and -150 dp gives -300 px, which is how the negative slider margins become offsets.
     */
    public static int getPixel(final Context context, final float dpValue){
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,context.getResources().getDisplayMetrics());
        return pixels;
    }

    /**
     * Every minute, starting one minute after the call, it rewrites the text before the first
     * comma as "N minutes ago," and keeps the part after it. The timer thread posts the update
     * through timerHandler, and secCounter stops advancing at 60.
     */
    private void setTextTimerUpdater(final TextView textview){
        // 60000 ms is both the first delay and the period passed to scheduleAtFixedRate.
        timerTime = 60000L;
        try{
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final String[] text = textview.getText().toString().split(",");
                    if(secCounter <60){
                        timerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                textview.setText(secCounter + " minutes ago," + text[1]);
                            }
                        });
                        ++secCounter ;
                    }
                }
            }, timerTime, timerTime);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
