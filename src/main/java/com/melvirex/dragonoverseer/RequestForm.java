/*
 * Runs a small menu activity whose panels (menu, register, settings, credits, contribute) are
 * shown and hidden in place, with the current panel named by the screen string. Touches on every
 * button go through ButtonTouchListener. It switches panels, edits sound and notification
 * settings, and starts the two registration requests: Next asks for a passcode, and Confirm
 * registers with it. Replies come back as messages to TriggerHandler. It reads the result fields
 * on the shared ServerThread and then updates the form, retries, or closes the activity. The
 * client is created only once, on the first window focus after onResume. The busy and resumed
 * flags decide when input is accepted.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;

/**
 * One instance holds all form state; the nested handler and listener read and write these fields
 * directly rather than receiving them as arguments.
 */
public class RequestForm extends Activity {
    /**
     * Created by initSound and released and set to null by onPause and closeForm, so it is rebuilt
     * on each resume; button handlers assume it is non-null.
     */
    SoundPlayer soundPlayer;
    /**
     * Null until onWindowFocusChanged creates it, which is why the lifecycle methods check for
     * null; the touch listener does not need to, because it acts only after focusHandled is set,
     * and that happens after the client exists.
     */
    ServerThread client;
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    UserDataStore tracker;
    /**
     * False until the first focus event after resume has built the client and shown the starting
     * panel; once true, later focus events do no setup.
     */
    Boolean focusHandled = false;
    /**
     * Static, so the last orientation reported to any instance is what a recreated instance sees
     * in onCreate.
     */
    static boolean isLandscape = true;
    /**
     * True while a request is in flight or the success message is showing; the touch listener
     * ignores presses and releases while it is set, and each handler message clears it before
     * deciding whether to set it again.
     */
    boolean busy = false;
    /**
     * True only between onResume and the next onPause or closeForm; it gates both the one-time
     * focus setup and all touch handling.
     */
    boolean resumed = false;
    /**
     * Holds REGISTER, MENU, SETTINGS, CREDITS or CONTRIBUTE after any transition; the initial
     * value comes from the launching intent and may be any string.
     */
    String screen = "DEFAULT";
    /**
     * The four input strings are captured when Next or Confirm is pressed and reused by
     * TriggerHandler when it re-sends a request, so a retry carries the same values as the
     * original.
     */
    String email = "";
    String passwordHash = "";
    String username = "";
    String passcode = "";
    /**
     * In-memory copies of the stored settings; saveSettings writes them back after each settings
     * change.
     */
    int effectsVolume = 100;
    int musicVolume = 100;
    boolean effectsEnabled = true;
    boolean musicEnabled = true;
    boolean notifyPoints = false;
    boolean notifyChallenges = true;
    /**
     * Passed to the ServerThread so replies are delivered on the thread that built this activity;
     * created in the field initializer, so it binds to that thread's looper.
     */
    private final TriggerHandler handler = new TriggerHandler(this);

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the two named orientations change the flag; any other orientation value leaves the
        // previous one in place.
        switch(newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                isLandscape = true;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                isLandscape = false;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A non-null bundle means the activity is being recreated; in that case, when the static
        // flag says landscape, GameInitializer runs before the layout is inflated.
        if(savedInstanceState != null) {
            if (isLandscape) {
                GameInitializer.initialize(this, true);
            }
        }
        // The typefaces are static fields on StartScreen and must already be loaded, since each
        // view is given them right after inflation.
        setContentView(R.layout.activity_request_form);
        ((TextView)findViewById(R.id.requestform_creditstext)).setTypeface(StartScreen.boldFont);
        ((TextView)findViewById(R.id.requestform_title)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_insertusername)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_insertpassword)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_insertmail)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_insertpasscode)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_sound)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_notifications)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_music)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_musicvolume)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_effects)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_effectsvolume)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.musicvolumevalue)).setTypeface(StartScreen.semiboldFont);
        ((TextView)findViewById(R.id.effectsvolumevalue)).setTypeface(StartScreen.semiboldFont);
        ((TextView)findViewById(R.id.requestform_insertedusername)).setTypeface(StartScreen.semiboldFont);
        ((TextView)findViewById(R.id.requestform_insertedmail)).setTypeface(StartScreen.semiboldFont);
        ((TextView)findViewById(R.id.requestform_insertedpassword)).setTypeface(StartScreen.semiboldFont);
        ((TextView)findViewById(R.id.requestform_insertedpasscode)).setTypeface(StartScreen.semiboldFont);
        ((TextView)findViewById(R.id.requestform_settings_whenchallenged)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_settings_newpoints)).setTypeface(StartScreen.primitiveFont);
        ((TextView)findViewById(R.id.requestform_contributetext)).setTypeface(StartScreen.semiboldFont);
        // getExtras() must be non-null, so the launching intent has to carry extras; a missing
        // "mode" key becomes the text "null", which matches none of the panel names, so no panel
        // is opened at focus time.
        screen = String.valueOf(getIntent().getExtras().getString("mode"));
        // The editor is kept as a field because both saveSettings and the registration success
        // path in TriggerHandler write through it.
        prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        tracker = new UserDataStore();
        // The defaults here (100, 100, true, true, true, false) match the field initializers, so a
        // first run and a run with stored values behave the same until a setting is changed.
        effectsVolume = prefs.getInt("effectsvolume", 100);
        musicVolume = prefs.getInt("musicvolume", 100);
        effectsEnabled = prefs.getBoolean("effects", true);
        musicEnabled = prefs.getBoolean("music", true);
        notifyChallenges = prefs.getBoolean("notificationchallenges", true);
        notifyPoints = prefs.getBoolean("notificationpoints", false);
        ((TextView)findViewById(R.id.effectsvolumevalue)).setText(String.valueOf(effectsVolume)+"%");
        ((TextView)findViewById(R.id.musicvolumevalue)).setText(String.valueOf(musicVolume)+"%");
        // Each checkbox image is set from its stored flag so the settings panel opens in the saved
        // state; the toggle handlers later keep image and flag in step the same way.
        if(effectsEnabled){
            ((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_checked);
        }
        else{
            ((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_empty);
        }
        if(musicEnabled){
            ((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_checked);
        }
        else{
            ((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_empty);
        }
        if(notifyChallenges){
            ((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_checked);
        }
        else{
            ((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_empty);
        }
        if(notifyPoints){
            ((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_checked);
        }
        else{
            ((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_empty);
        }
        // Each button gets its own listener instance, but all of them act on this activity's
        // shared fields.
        findViewById(R.id.requestform_button_confirm).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_next).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_back).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_register).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_settings).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_credits).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_discord).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_contribute).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_button_contributefinal).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.buttonclose).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.buttoninfo).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.button_effectsvolume_add).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.button_effectsvolume_dec).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.button_musicvolume_add).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.button_musicvolume_dec).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_settings_button_effects).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_settings_button_music).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_settings_button_notifypoints).setOnTouchListener(new ButtonTouchListener());
        findViewById(R.id.requestform_settings_button_whenchallenged).setOnTouchListener(new ButtonTouchListener());
        // On recreation in landscape the focus setup is armed again, so the client is rebuilt when
        // the window next gains focus.
        if(savedInstanceState != null){
            if (isLandscape){
                focusHandled = false;
            }
        }
    }

    /**
     * Persists the six settings in three places: the shared preferences, the UserDataStore as
     * strings (for example a volume of 70 is saved as "70"), and the live fields of
     * StartScreen.soundManager. It runs only after a settings control sets clicked.
     */
    private void saveSettings(){
        prefsEditor.putInt("effectsvolume", effectsVolume);
        prefsEditor.putInt("musicvolume", musicVolume);
        prefsEditor.putBoolean("effects", effectsEnabled);
        prefsEditor.putBoolean("music", musicEnabled);
        prefsEditor.putBoolean("notificationchallenges", notifyChallenges);
        prefsEditor.putBoolean("notificationpoints", notifyPoints);
        // commit writes synchronously on the calling thread and returns a success flag that is not
        // read here.
        prefsEditor.commit();
        tracker.saveEntry(RequestForm.this, "effects", String.valueOf(effectsEnabled));
        tracker.saveEntry(RequestForm.this, "music", String.valueOf(musicEnabled));
        tracker.saveEntry(RequestForm.this, "effectsvolume", String.valueOf(effectsVolume));
        tracker.saveEntry(RequestForm.this, "musicvolume", String.valueOf(musicVolume));
        tracker.saveEntry(RequestForm.this, "notificationchallenges", String.valueOf(notifyChallenges));
        tracker.saveEntry(RequestForm.this, "notificationpoints", String.valueOf(notifyPoints));
        // Copying into the sound manager applies the change at once without a restart; this
        // assumes StartScreen.soundManager is non-null whenever a setting is changed.
        StartScreen.soundManager.effectsEnabled = effectsEnabled;
        StartScreen.soundManager.musicEnabled = musicEnabled;
        StartScreen.soundManager.effectsVolume = effectsVolume;
        StartScreen.soundManager.musicVolume = musicVolume;
    }

    /**
     * A static nested class with a weak reference, so a message still queued after the activity is
     * gone does not keep it reachable.
     */
    private static class TriggerHandler extends Handler {
        // WeakReference to the outer class
        private final WeakReference<RequestForm> formRef;

        public TriggerHandler(RequestForm formInstance) {
            formRef = new WeakReference<>(formInstance); // Store a weak reference
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            RequestForm form = formRef.get(); // Retrieve the outer class instance
            if(form == null) {
                return;
            }
            // The branch taken depends on substrings of this string: "_passcode" or "_register"
            // picks the request, then "FAIL", "FAIL_client", "FAIL_client_broken" and
            // "FAIL_server" pick the outcome; a message without a trigger would throw at the first
            // contains call.
            final String trigger = msg.getData().getString("trigger");

            // Clearing busy first means every reply unblocks input unless the branch below
            // schedules a retry or shows the success message and sets it again.
            form.busy = false;

            // Passcode request reply, sent after Next.
            if(trigger.contains("_passcode")){
                // A trigger without "FAIL" means the request completed, so the outcome is read
                // from passCodeResult.
                if(!trigger.contains("FAIL")){
                    // String.valueOf turns a null result into "null", which fails the SUCCESS test
                    // and shows the unknown-error text instead of throwing.
                    if(String.valueOf(form.client.passCodeResult).contains("SUCCESS")){
                        // On success the form switches to the passcode step: the username,
                        // password and mail fields are hidden but keep their text, which Confirm
                        // reads again later, and Next is replaced by Confirm.
                        form.findViewById(R.id.requestform_insertusername).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_insertedusername).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_insertedusername).setClickable(false);
                        form.findViewById(R.id.requestform_insertpassword).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_insertedpassword).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_insertedpassword).setClickable(false);
                        form.findViewById(R.id.requestform_insertmail).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_insertedmail).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_insertedmail).setClickable(false);
                        ((TextView)form.findViewById(R.id.requestform_info)).setText("A verification passcode was sent to your email, please insert the code from your mail here to complete registration. (If you didn't get a mail within 5 min, your mail provider is removing it, please use another mail provider)");
                        form.findViewById(R.id.requestform_info).setVisibility(View.VISIBLE);
                        form.findViewById(R.id.requestform_insertpasscode).setVisibility(View.VISIBLE);
                        form.findViewById(R.id.requestform_insertedpasscode).setVisibility(View.VISIBLE);
                        form.findViewById(R.id.requestform_button_next).setVisibility(View.GONE);
                        form.findViewById(R.id.requestform_button_next).setClickable(false);
                        form.findViewById(R.id.requestform_button_confirm).setVisibility(View.VISIBLE);
                    }
                    else{
                        form.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Unknown error, try again later..");
                    }
                    // Called after every final outcome; the retry branches below return without
                    // it.
                    form.client.setResumed(false);
                    return;
                }
                // Authentication failures are retried with a growing delay of 0.2 + defaultRetries
                // × 0.45, so 0 gives 0.2 and 4 gives 0.2 + 1.8 = 2.0; from 5 on, the next branch
                // gives up instead.
                if(String.valueOf(form.client.authResult).equals("AUTHENTICATION_FAILED") && form.client.defaultRetries < 5){
                    form.client.setRequestType("Request");
                    form.client.appendPassCode(form.username, form.email);
                    form.client.setUpdateWithDelay(0.2f + form.client.defaultRetries * 0.45f, true);
                    // The retry keeps input blocked until its reply arrives.
                    form.busy = true;
                    return;
                }
                else if(String.valueOf(form.client.authResult).equals("AUTHENTICATION_FAILED") && form.client.defaultRetries >= 5){
                    form.client.setResumed(false);
                    form.onPause();
                    AppRestarter.restartApp(form);
                    return;
                }
                else if(String.valueOf(form.client.passCodeResult).contains("ERROR")){
                    form.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                    if(String.valueOf(form.client.passCodeResult).contains("ERRORUSERNAME")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Username already taken");
                    }
                    else if(String.valueOf(form.client.passCodeResult).contains("ERROREMAIL")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Email adress already in use");
                    }
                    else if(String.valueOf(form.client.passCodeResult).contains("ERROREALREADYREGISTERED")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("You have already registered this dragon");
                    }
                    else if(String.valueOf(form.client.passCodeResult).contains("ERRORSENDEMAIL")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Failed to send mail, try again later..");
                    }
                    else if(String.valueOf(form.client.passCodeResult).contains("ERRORCHARACTER")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Username must consist of only a-z and 0-9 characters");
                    }
                    else{
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Server error, try again later..");
                    }
                    form.client.setResumed(false);
                    return;
                }
                //Retry if failed
                else if(trigger.contains("FAIL_client")){
                    form.client.setRequestType("Request");
                    form.client.appendPassCode(form.username, form.email);
                    if(trigger.contains("FAIL_client_broken")){
                        form.client.setUpdateWithDelay(0.5f, true);
                    }
                    else{
                        form.client.setUpdateWithDelay(1.5f, true);
                    }
                    form.busy = true;
                    return;
                }
                else if(!trigger.contains("FAIL_server")){
                    return;
                }
                // FAIL_server stops the client without showing any error text.
                form.client.setResumed(false);
                return;
            }
            else if(trigger.contains("_register")){
                if(!trigger.contains("FAIL")){
                    if(String.valueOf(form.client.registerResult).contains("SUCCESS")){
                        // On success the username is stored under "name" in the preferences and
                        // the email in the UserDataStore.
                        form.prefsEditor.putString("name", form.username);
                        form.prefsEditor.commit();
                        UserDataStore tracker = new UserDataStore();
                        tracker.saveEntry(form, "email", String.valueOf(form.email));
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Registration Complete!");
                        ((TextView)form.findViewById(R.id.requestform_error)).setTextColor(form.getResources().getColor(R.color.green));
                        form.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                        // Input stays blocked while the message shows; the UI thread is not.
                        form.busy = true;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                form.closeForm();
                            }
                        }, 2000);
                    }
                    else{
                        form.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Unknown error, try again later..");
                        // A completed register request without SUCCESS shows the error and stops
                        // the client, but leaves the form open so the user can try again.
                        form.client.setResumed(false);
                    }
                    return;
                }
                // The same backoff as the passcode branch, for example defaultRetries 2 gives 0.2
                // + 0.9 = 1.1; the re-sent request reuses the stored hash and passcode from the
                // Confirm press.
                if(String.valueOf(form.client.authResult).equals("AUTHENTICATION_FAILED") && form.client.defaultRetries < 5){
                    form.client.setRequestType("Request");
                    form.client.appendRegister(form.username, form.passwordHash, form.email, form.passcode);
                    form.client.setUpdateWithDelay(0.2f + form.client.defaultRetries * 0.45f, true);
                    form.busy = true;
                    return;
                }
                else if(String.valueOf(form.client.authResult).equals("AUTHENTICATION_FAILED") && form.client.defaultRetries >= 5){
                    form.client.setResumed(false);
                    AppRestarter.restartApp(form);
                    return;
                }
                else if(String.valueOf(form.client.registerResult).contains("ERROR")){
                    form.findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                    if(String.valueOf(form.client.registerResult).contains("ERRORUSERNAME")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Username already taken");
                    }
                    else if(String.valueOf(form.client.registerResult).contains("ERROREMAIL")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Email adress already in use");
                    }
                    else if(String.valueOf(form.client.registerResult).contains("ERRORPASSCODE")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Wrong passcode");
                    }
                    else if(String.valueOf(form.client.registerResult).contains("ERROREALREADYREGISTERED")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("You have already registered this dragon");
                    }
                    else if(String.valueOf(form.client.registerResult).contains("ERRORCHARACTER")){
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Username must consist of only a-z and 0-9 characters");
                    }
                    else{
                        ((TextView)form.findViewById(R.id.requestform_error)).setText("Failed to register, try again later..");
                    }
                    form.client.setResumed(false);
                    return;
                }
                //Retry if failed
                else if(trigger.contains("FAIL_client")){
                    form.client.setRequestType("Request");
                    form.client.appendRegister(form.username, form.passwordHash, form.email, form.passcode);
                    if(trigger.contains("FAIL_client_broken")){
                        form.client.setUpdateWithDelay(0.5f, true);
                    }
                    else{
                        form.client.setUpdateWithDelay(1.5f, true);
                    }
                    form.busy = true;
                    return;
                }
                else if(!trigger.contains("FAIL_server")){
                    return;
                }
                // FAIL_server ends the register attempt without showing a message.
                form.client.setResumed(false);
                return;
            }
        }
    }

    private void initSound(){
        // Called from onResume and from the focus setup whenever soundPlayer is null, since
        // onPause and closeForm release it and set it to null.
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
        soundPlayer.loadSounds();
        soundPlayer.loadSounds();
    }

    /**
     * Shuts the form down in order: block input, stop the client's timer, wait for any work in
     * flight, drop queued messages, shut the client down, release sounds, then finish.
     */
    protected void closeForm(){
        resumed = false;
        if(client != null){
            client.stopTimer();
        }
        // The loop sleeps 10 ms per pass, so it waits at most 1000 / 10 = 100 passes, about one
        // second, on the calling thread before going on even if the client is still active.
        int timeOut = 1000;
        if(client != null) {
            while ((client.running || client.connection.active) && timeOut > 0){
                SystemClock.sleep(10);
                timeOut -= 10;
            }
        }
        // Removes any message with what code 1 that is still queued on the handler before the
        // client is shut down.
        handler.removeMessages(1);
        if(client != null) {
            client.shutdown();
        }
        if(soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        finish();
    }

    /**
     * Clearing resumed first stops touch handling and focus setup while the client winds down.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if(client != null){
            client.stopTimer();
        }
        // There are two wait phases of up to 1000 ms each, before and after pause(), so this can
        // hold the UI thread for about two seconds in the worst case.
        int timeOut = 1000;
        if(client != null) {
            while ((client.running || client.connection.active) && timeOut > 0){
                SystemClock.sleep(10);
                timeOut -= 10;
            }
        }
        if(client != null) {
            client.pause();
        }
        timeOut = 1000;
        if(client != null) {
            while ((client.running || client.connection.active) && timeOut > 0){
                SystemClock.sleep(10);
                timeOut -= 10;
            }
        }
        if(StartScreen.soundManager != null) {
            if(StartScreen.soundManager != null){
                // Fades the music channel to volume 0; onResume fades it back to 0.35 or starts it
                // again.
                StartScreen.soundManager.fadeSound("music", 3, 0, false);
            }
        }
        if(soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        // The superclass call comes after the client and sounds have been stopped.
        super.onPause();
    }

    @Override
    protected void onResume(){
        // On the first resume the client is still null, so restart is skipped and the client is
        // created later in onWindowFocusChanged.
        DebugLog.logVerbose("onResume", "Called!");
        super.onResume();
        if (soundPlayer == null) {
            initSound();
        }
        if (client != null) {
            client.restart();
        }
        if (StartScreen.soundManager != null) {
            // If the cave track is not playing it is started at 0.35; otherwise it is faded back
            // up to 0.35 after the fade to 0 in onPause.
            if(!StartScreen.soundManager.isPlayingResource("music","cave")) {
                StartScreen.soundManager.playSound("music", "cave", 3, 0.35f, false, 0);
            }
            else{
                StartScreen.soundManager.fadeSound("music",3,0.35f,false);
            }
        }
        // Clearing busy here means a request that was in flight when the activity paused no longer
        // blocks input after returning.
        busy = false;
        resumed = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus events that arrive while paused are ignored, so the one-time setup only happens
        // while resumed.
        if(!resumed){
            return;
        }
        if(!focusHandled) {
            //Set up sound, the server client and the starting screen only once.
            if (soundPlayer == null) {
                initSound();
            }
            // The client gets the handler so its replies reach TriggerHandler; it is built here
            // rather than in onCreate, and no button acts until focusHandled is set a few lines
            // below.
            client = new ServerThread(this, handler);
            client.start3();
            // The starting panel follows the intent's mode: REGISTER shows the account fields with
            // Next and Back, MENU shows the five menu buttons, and the other three names change
            // nothing.
            if (String.valueOf(screen).equals("REGISTER")) {
                ((TextView) findViewById(R.id.requestform_title)).setText("Register Account");
                findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_insertusername).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_insertedusername).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_insertpassword).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_insertedpassword).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_insertmail).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_insertedmail).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_next).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
                findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
                findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
                findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
                findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
                screen = "REGISTER";
            } else if (String.valueOf(screen).equals("MENU")) {
                findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
                findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
            } else if (String.valueOf(screen).equals("USERNAME")) {
            } else if (String.valueOf(screen).equals("DRAGONNAME")) {
            } else if (String.valueOf(screen).equals("PASSWORD")) {
            }
            // client was just assigned above, so this restart always runs.
            if (client != null) {
                client.restart();
            }
            client.markReady();
            // Set last, after markReady, so touches are accepted only once the client is fully set
            // up.
            focusHandled = true;
        }
    }

    /**
     * An inner class so that it can read and change the activity's fields; every path returns
     * true, so each touch is consumed even when it is ignored.
     */
    public class ButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent me) {
            // Before setup or while paused, every event falls through to the final return true and
            // does nothing.
            if(focusHandled && resumed) {
                // A view tag, when present, must be a string holding an integer: -1 marks a minus
                // button and 1 a plus button, whose images switch to their pressed versions; other
                // tags change nothing.
                if (me.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(busy).equals(false)) {
                    if(view.getTag() != null) {
                        switch (Integer.parseInt((String) view.getTag())) {
                            case -1:
                                ((ImageView) view).setImageResource(R.drawable.sub_pressed);
                                break;
                            case 1:
                                ((ImageView) view).setImageResource(R.drawable.add_pressed);
                                break;
                        }
                    }
                    // Consuming ACTION_DOWN is what makes the platform deliver the later move and
                    // release events of the same gesture to this listener.
                    return true;
                } else if (me.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(busy).equals(false)) {
                } else if (me.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(busy).equals(false)) {
                    // Release restores the default plus or minus image before any action, so the
                    // image is reset even when the finger leaves the button.
                    if(view.getTag() != null){
                        switch (Integer.parseInt((String) view.getTag())) {
                            case -1:
                                ((ImageView) view).setImageResource(R.drawable.sub_default);
                                break;
                            case 1:
                                ((ImageView) view).setImageResource(R.drawable.add_default);
                                break;
                        }
                    }
                    boolean clicked = false;
                    // The action runs only if the release point lies inside the view's own bounds;
                    // for example, on a 120-pixel-wide button a release at x = 130 maps to -1,
                    // which matches no case, so dragging off cancels the tap.
                    switch (me.getX() >= 0 && me.getX() <= view.getWidth() && me.getY() >= 0 && me.getY() <= view.getHeight() ? view.getId() : -1) {
                        case R.id.buttonclose:
                            // The close button is tinted before closeForm, which can block for up
                            // to about a second while the client finishes.
                            ColorMatrixColorFilter filter= (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255f);
                            ((ImageView)findViewById(R.id.buttonclose)).setColorFilter(filter);
                            StartScreen.screenAnimator.play(StartScreen.screenAnimator.tapSound, 0.7f);
                            closeForm();
                            break;
                        case R.id.buttoninfo:
                            soundPlayer.play(soundPlayer.soundBack, 0.7f);
                            // The manual activity receives its page address in the "mode" extra.
                            Intent myIntent = new Intent(context, OnlineManualActivity.class);
                            String helpUrl = "https://manual.example/modes/#settings";
                            myIntent.putExtra("mode", helpUrl);
                            startActivity(myIntent);
                            break;
                        case R.id.button_effectsvolume_add:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            // The compound assignment adds 10 to the field first, then the clamped
                            // result overwrites it: 100 becomes 110, then min gives 100;
                            // decrementing 0 gives -10, then max gives 0.
                            effectsVolume = Math.min(100,effectsVolume+=10);
                            ((TextView)findViewById(R.id.effectsvolumevalue)).setText(String.valueOf(effectsVolume)+"%");
                            clicked = true;
                            break;
                        case R.id.button_effectsvolume_dec:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            effectsVolume = Math.max(0,effectsVolume-=10);
                            ((TextView)findViewById(R.id.effectsvolumevalue)).setText(String.valueOf(effectsVolume)+"%");
                            clicked = true;
                            break;
                        case R.id.button_musicvolume_add:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            musicVolume = Math.min(100,musicVolume+=10);
                            ((TextView)findViewById(R.id.musicvolumevalue)).setText(String.valueOf(musicVolume)+"%");
                            clicked = true;
                            break;
                        case R.id.button_musicvolume_dec:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            musicVolume = Math.max(0,musicVolume-=10);
                            ((TextView)findViewById(R.id.musicvolumevalue)).setText(String.valueOf(musicVolume)+"%");
                            clicked = true;
                            break;
                        // Confirm only acts on the register panel; it re-reads all four fields,
                        // including the hidden ones, so the register request uses the current
                        // text, with the password sent as its MD5 hash.
                        case R.id.requestform_button_confirm:
                            soundPlayer.play(soundPlayer.pressSound, 0.7f);
                            if (String.valueOf(screen).equals("REGISTER")) {
                                findViewById(R.id.requestform_error).setVisibility(View.GONE);
                                username = ((TextView) findViewById(R.id.requestform_insertedusername)).getText().toString();
                                passwordHash = Md5Util.md5(((TextView) findViewById(R.id.requestform_insertedpassword)).getText().toString());
                                email = ((TextView) findViewById(R.id.requestform_insertedmail)).getText().toString();
                                passcode = ((TextView) findViewById(R.id.requestform_insertedpasscode)).getText().toString();
                                // Any non-digit character is rejected; an empty passcode has no
                                // character to match, so it passes this test.
                                if (passcode.matches(".*[^0-9].*")) {
                                    findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.requestform_error)).setText("Passcode consists of only numerical characters");
                                    return true;
                                }
                                // If client.moodPending is set, nothing is sent and nothing is
                                // shown; the tap simply ends.
                                if (!client.moodPending) {
                                    busy = true;
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedusername).getWindowToken(), 0);
                                    imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedpassword).getWindowToken(), 0);
                                    client.setRequestType("Request");
                                    client.appendRegister(username, passwordHash, email, passcode);
                                    // busy stays set until TriggerHandler receives the reply.
                                    client.requestUpdate();
                                    return true;
                                }
                            }
                            break;
                        // Next runs the local checks before asking for a passcode; here
                        // passwordHash temporarily holds the typed text, so its length check
                        // counts the raw characters, and Confirm later replaces it with the hash.
                        case R.id.requestform_button_next:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            if (String.valueOf(screen).equals("REGISTER")) {
                                findViewById(R.id.requestform_error).setVisibility(View.GONE);
                                username = ((TextView) findViewById(R.id.requestform_insertedusername)).getText().toString();
                                email = ((TextView) findViewById(R.id.requestform_insertedmail)).getText().toString();
                                passwordHash = ((TextView) findViewById(R.id.requestform_insertedpassword)).getText().toString();
                                // Any character outside a-z, A-Z and 0-9 fails; an empty name
                                // passes this test but is caught by the length check below.
                                if (username.matches(".*[^a-zA-Z0-9].*")) {
                                    findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.requestform_error)).setText("Username must consist of only a-z and 0-9 characters");
                                    return true;
                                }
                                // Names of 6 to 14 characters pass, so "abc123" is accepted and
                                // "abc12" is rejected.
                                if (String.valueOf(username).length() < 6 || String.valueOf(username).length() > 14) {
                                    findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.requestform_error)).setText("Username must be between 6-14 characters");
                                    return true;
                                }
                                // Password text must be 6 to 40 characters long; the email field
                                // gets no local check.
                                if (String.valueOf(passwordHash).length() < 6 || String.valueOf(passwordHash).length() > 40) {
                                    findViewById(R.id.requestform_error).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.requestform_error)).setText("Password must be atleast 6 characters");
                                    return true;
                                }
                                if (!client.moodPending) {
                                    busy = true;
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedusername).getWindowToken(), 0);
                                    imm.hideSoftInputFromWindow(findViewById(R.id.requestform_insertedpassword).getWindowToken(), 0);
                                    client.setRequestType("Request");
                                    // Only username and email go into the passcode request; the
                                    // success reply then shows the passcode field.
                                    client.appendPassCode(username, email);
                                    client.requestUpdate();
                                    return true;
                                }
                            }
                            break;
                        case R.id.requestform_button_register:
                            soundPlayer.play(soundPlayer.pressSound, 0.7f);
                            // This builds the same panel that the focus setup builds for a
                            // REGISTER start.
                            if (String.valueOf(screen).equals("MENU")){
                                ((TextView)findViewById(R.id.requestform_title)).setText("Register Account");
                                findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_insertusername).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_insertedusername).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_insertpassword).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_insertedpassword).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_insertmail).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_insertedmail).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_next).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
                                screen = "REGISTER";
                                return true;
                            }
                            break;
                        case R.id.requestform_button_back:
                            // Back plays its sound through StartScreen.screenAnimator rather than
                            // soundPlayer.
                            StartScreen.screenAnimator.play(StartScreen.screenAnimator.tapSound, 0.7f);
                            // The four panel checks run in sequence, and each one sets screen to
                            // MENU, which none of them tests, so at most one applies per tap.
                            if (String.valueOf(screen).equals("REGISTER")){
                                findViewById(R.id.requestform_title).setVisibility(View.GONE);
                                findViewById(R.id.requestform_insertusername).setVisibility(View.GONE);
                                findViewById(R.id.requestform_insertedusername).setVisibility(View.GONE);
                                findViewById(R.id.requestform_insertpassword).setVisibility(View.GONE);
                                findViewById(R.id.requestform_insertedpassword).setVisibility(View.GONE);
                                findViewById(R.id.requestform_insertmail).setVisibility(View.GONE);
                                findViewById(R.id.requestform_insertedmail).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_next).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
                                ((TextView)findViewById(R.id.requestform_error)).setText("");
                                findViewById(R.id.requestform_error).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
                                screen = "MENU";
                            }
                            if (String.valueOf(screen).equals("CREDITS")){
                                findViewById(R.id.requestform_title).setVisibility(View.GONE);
                                findViewById(R.id.requestform_credits).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
                                screen = "MENU";
                            }
                            if (String.valueOf(screen).equals("SETTINGS")){
                                findViewById(R.id.requestform_title).setVisibility(View.GONE);
                                findViewById(R.id.requestform_settings).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
                                screen = "MENU";
                            }
                            if (String.valueOf(screen).equals("CONTRIBUTE")){
                                ((TextView)findViewById(R.id.requestform_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(22));
                                findViewById(R.id.requestform_title).setVisibility(View.GONE);
                                findViewById(R.id.requestform_contributescrollview).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_contributefinal).setVisibility(View.GONE);
                                screen = "MENU";
                            }
                            break;
                        case R.id.requestform_button_settings:
                            soundPlayer.play(soundPlayer.pressSound, 0.7f);
                            // Settings, credits and contribute open only from MENU; from any other
                            // panel the tap only plays the sound.
                            if (String.valueOf(screen).equals("MENU")){
                                ((TextView)findViewById(R.id.requestform_title)).setText("Settings");
                                findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_settings).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
                                screen = "SETTINGS";
                                return true;
                            }
                            break;
                        case R.id.requestform_button_credits:
                            soundPlayer.play(soundPlayer.pressSound, 0.7f);
                            if (String.valueOf(screen).equals("MENU")){
                                ((TextView)findViewById(R.id.requestform_title)).setText("Credits");
                                findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_credits).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
                                screen = "CREDITS";
                                return true;
                            }
                            break;
                        case R.id.requestform_button_discord:
                            soundPlayer.play(soundPlayer.pressSound, 0.7f);
                            if(!StartScreen.stringArrayCache.containsKey("discord")){
                                break;
                            }
                            String discordurl = StartScreen.stringArrayCache.get("discord")[0];
                            if(!discordurl.contains("https://")){
                                break;
                            }
                            String url = discordurl;
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            break;
                        case R.id.requestform_button_contribute:
                            soundPlayer.play(soundPlayer.pressSound, 0.7f);
                            if (String.valueOf(screen).equals("MENU")){
                                ((TextView)findViewById(R.id.requestform_title)).setText("Dragon Overseer needs your support!");
                                findViewById(R.id.requestform_title).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(R.id.requestform_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dpToPx(19));
                                findViewById(R.id.requestform_contributescrollview).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_back).setVisibility(View.VISIBLE);
                                findViewById(R.id.requestform_button_settings).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_register).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_credits).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_discord).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_contribute).setVisibility(View.GONE);
                                findViewById(R.id.requestform_button_contributefinal).setVisibility(View.VISIBLE);
                                screen = "CONTRIBUTE";
                                return true;
                            }
                            break;
                        case R.id.requestform_button_contributefinal:
                            // Plays two sounds, then opens the same cached link as the menu
                            // button, under the same key and scheme checks.
                            soundPlayer.play(soundPlayer.pressSound, 0.6f);
                            soundPlayer.play(soundPlayer.confirmSound, 1f);
                            if(!StartScreen.stringArrayCache.containsKey("discord")){
                                break;
                            }
                            String discordlink = StartScreen.stringArrayCache.get("discord")[0];
                            if(!discordlink.contains("https://")){
                                break;
                            }
                            String link = discordlink;
                            Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(inte);
                            break;
                        case R.id.requestform_settings_button_notifypoints:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            // Each toggle flips its flag, redraws its checkbox and sets clicked,
                            // so the change is saved when the switch ends.
                            notifyPoints = !notifyPoints;
                            if (notifyPoints) {
                                ((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_checked);
                            }
                            else {
                                ((ImageView)findViewById(R.id.requestform_settings_button_notifypoints)).setImageResource(R.drawable.gui_checkbox_empty);
                            }
                            clicked = true;
                            break;
                        case R.id.requestform_settings_button_whenchallenged:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            notifyChallenges = !notifyChallenges;
                            if (notifyChallenges) {
                                ((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_checked);
                            }
                            else {
                                ((ImageView)findViewById(R.id.requestform_settings_button_whenchallenged)).setImageResource(R.drawable.gui_checkbox_empty);
                            }
                            clicked = true;
                            break;
                        case R.id.requestform_settings_button_effects:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            effectsEnabled = !effectsEnabled;
                            if (effectsEnabled) {
                                ((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_checked);
                            }
                            else {
                                ((ImageView)findViewById(R.id.requestform_settings_button_effects)).setImageResource(R.drawable.gui_checkbox_empty);
                            }
                            clicked = true;
                            break;
                        case R.id.requestform_settings_button_music:
                            soundPlayer.play(soundPlayer.tapSound, 0.7f);
                            musicEnabled = !musicEnabled;
                            if (musicEnabled) {
                                ((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_checked);
                            }
                            else {
                                ((ImageView)findViewById(R.id.requestform_settings_button_music)).setImageResource(R.drawable.gui_checkbox_empty);
                            }
                            clicked = true;
                            break;
                    }
                    // Only volume and toggle changes set clicked, so panel navigation and
                    // registration never write settings.
                    if(clicked){
                        saveSettings();
                    }
                    // The release is consumed whether or not any case matched.
                    return true;
                }
            }
            // Reached when input is blocked, before setup, while busy, or for move and other
            // events; these are consumed as well.
            return true;
        }
    }
}
