/*
 * Runs the player-versus-player home screen: the player picks how many battle points to spend,
 * starts arena or challenge battles, switches the public and clan challengeable flags, and answers
 * incoming challenges shown in a sprite popup. The heavy setup happens once in
 * onWindowFocusChanged after onResume: it creates two ServerThread clients, a ViewAnimator and the
 * sprites drawn on a FullCustomView. Server replies arrive as Messages on four handlers that hold
 * the activity weakly. The handlers update shared fields and queue the next request. Before a
 * battle starts or the screen closes, timers are stopped, the code waits a bounded time for worker
 * threads to go idle, and then stops them.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * repurchase, setServerCom and handler are not declared in this class, so they come from
 * BillingActivity or its ancestors.
 */
public class HomePvP extends BillingActivity {

    /**
     * One instance serves every touchable control. It is attached in onCreate to the frame's
     * "button..." children, the two spend buttons and headframe. It ignores input until setup has
     * finished, while paused, and once a battle launch has begun, but it still returns true in
     * those cases so the events are consumed.
     */
    public class PvpTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // This is a tolerance in raw pixels for popup taps. It is not converted from dp,
            // unlike the 25 dp tolerance used for the upgrade buttons below, so the allowed slop
            // shrinks physically on denser screens.
            int touchL = 25;

            // initialized becomes true only at the end of the setup in onWindowFocusChanged.
            // Without this guard, a touch during setup would reach sprites that do not exist yet.
            if (initialized && resumed && !launchingBattle) {

                // While a challengeable request is being retried (challengeableBusy), down, move
                // and up are all skipped and the touch is swallowed. This stops a second toggle or
                // purchase from being queued on top of the retry.
                if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(challengeableBusy).equals(Boolean.FALSE)) {

                    isDragging = true;
                    isTouching = true;

                    // Raw coordinates are relative to the screen, not the view. The same numbers
                    // can then be compared with sprite positions on gameView, whichever button
                    // received the touch.
                    float x = event.getRawX();
                    float y = event.getRawY();

                    touchDownX = x;
                    touchDownY = y;

                    lastTouchX = x;
                    lastTouchY = y;

                    // The cast keeps only the low 32 bits of the clock. Only the difference
                    // touchUpTime - touchDownTime is used, and int subtraction still gives the
                    // right small interval across a wrap, for example 140 ms.
                    touchDownTime = (int) System.currentTimeMillis();

                    // A press anywhere outside the spend popup closes it and its silver frame. A
                    // tap inside it is decided on release.
                    if (!gameView.sprites[spendViewIds[0]].containsPoint(Math.round(x), Math.round(y))) {
                        if (gameView.sprites[spendViewIds[0]].isDrawEnabled()) {
                            gameView.sprites[spendViewIds[0]].setDrawEnabled(false);
                            hideSilverFrame(0);
                        }
                    }

                    // The tag must be a String holding an integer, or the cast or parseInt throws.
                    // "-1" marks the decrement image and "1" the increment image. Each is swapped
                    // to its pressed drawable here and restored on release.
                    if (view.getTag() != null) {
                        int tagValue = Integer.parseInt((String) view.getTag());

                        if (tagValue == -1)
                            ((ImageView) view).setImageResource(R.drawable.sub_pressed);
                        if (tagValue == 1)
                            ((ImageView) view).setImageResource(R.drawable.add_pressed);
                    }


                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(challengeableBusy).equals(Boolean.FALSE)) {

                    // A move only keeps isTouching set. There is no dragging logic, and nothing is
                    // decided until the finger lifts.
                    isTouching = true;

                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(challengeableBusy).equals(Boolean.FALSE)) {

                    // All actions are decided on release, using the position where the finger
                    // lifts compared against the down position and time stored above.
                    isTouching = true;
                    touchUpTime = (int) System.currentTimeMillis();

                    float x = event.getRawX();
                    float y = event.getRawY();

                    // The spend popup only reacts while it is drawn. adjustSpendPoints draws it
                    // when the player tries to pass the spend cap.
                    if (gameView.sprites[spendViewIds[0]].isDrawEnabled()) {

                        if (gameView.sprites[spendViewIds[0]].containsPointAt(0, (int) x, (int) y, false)) {

                            // Under the package name of the full build, a tap on the popup opens a
                            // prefilled unlock mail instead of starting an in-app purchase.
                            if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full")) {

                                // ANDROID_ID can be null, so a placeholder text takes its place
                                // and the mail body can always be built.
                                String deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                                if (deviceID == null)
                                    deviceID = "[No Device ID found]";

                                // Send mail
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                // Each part is passed through Uri.encode so that spaces, newlines,
                                // '?' and '&' in the subject and body cannot break the mailto
                                // query.
                                String uriText = "mailto:" + Uri.encode("info@game.example") +
                                        "?subject=" + Uri.encode("Unlock all premium content") +
                                        "&body=" + Uri.encode("You have bought the premium version, enter your " +
                                        "order number and send this mail to unlock your premium content (normally " +
                                        "unlocked within 12 hours)" +
                                        "\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]" +
                                        "\n\n Your Google Play order number/id can be found in your purchase " +
                                        "confirmation email. If you cannot find this email, you can navigate " +
                                        "to https://payments.google.com/, log into your Google account, and " +
                                        "select the relevant purchase. You can find the Transaction ID near the bottom of the receipt." +
                                        "\n\nDevice ID: " + deviceID);


                                Uri uri = Uri.parse(uriText);
                                intent.setData(uri);
                                // The chooser lets the user pick a mail app. ACTION_SENDTO with a
                                // mailto URI limits the list to apps that handle email.
                                startActivity(Intent.createChooser(intent, "Send mail..."));

                            } else {
                                // An upgrade button counts only if it is active, the release lands
                                // on it, the press lasted under 250 ms, and the finger moved less
                                // than 25 dp on each axis. On a screen where 25 dp is 50 px, a 40
                                // px slide still counts and a 60 px slide does not. The buttons
                                // are tried in order, so at most one purchase starts.
                                if (gameView.sprites[spendViewIds[0]].isActive(1) && gameView.sprites[spendViewIds[0]]
                                        .containsPointAt(1, (int) x, (int) y, true) && touchUpTime - touchDownTime < 250 &&
                                        Math.abs(x - touchDownX) < DensityUtils.dpToPx(25) && Math.abs(y - touchDownY) < DensityUtils.dpToPx(25)) {

                                    repurchase("upgraded_spending_1");
                                } else if (gameView.sprites[spendViewIds[0]].isActive(2) && gameView.sprites[spendViewIds[0]]
                                        .containsPointAt(2, (int) x, (int) y, true) && touchUpTime - touchDownTime < 250 &&
                                        Math.abs(x - touchDownX) < DensityUtils.dpToPx(25) && Math.abs(y - touchDownY) < DensityUtils.dpToPx(25)) {

                                    repurchase("upgraded_spending_2");
                                } else if (gameView.sprites[spendViewIds[0]].isActive(3) && gameView.sprites[spendViewIds[0]]
                                        .containsPointAt(3, (int) x, (int) y, true) && touchUpTime - touchDownTime < 250 &&
                                        Math.abs(x - touchDownX) < DensityUtils.dpToPx(25) && Math.abs(y - touchDownY) < DensityUtils.dpToPx(25)) {

                                    repurchase("upgraded_spending_3");
                                }

                            }

                            // Clearing isTouching marks the release as used by the spend popup.
                            isTouching = false;

                        }
                    }

                    // This handles a quick tap (under 150 ms, under touchL pixels of movement) on
                    // frame 1 of the challenge popup. The regions below are fractions of that
                    // frame's scaled size. The horizontal test uses the down position and the
                    // vertical test uses the release position.
                    if (gameView.sprites[popupViewIds[0]].containsPointAt(1, (int) x, (int) y, false)
                            && touchUpTime - touchDownTime < 150 && Math.abs(x - touchDownX) < touchL && Math.abs(y - touchDownY) < touchL) {

                        // The left 40% and top 26% of the popup hold the battle-point counter. On
                        // a popup 460 px wide and 260 px tall at x=100, y=0, that is down x below
                        // 284 and release y below 68.
                        if (touchDownX < gameView.sprites[popupViewIds[0]].getX() + Math.round(gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1) * 0.40f) &&
                                y < gameView.sprites[popupViewIds[0]].getY() + Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.26f)) {

                            // The counter edits challengeClient.pvpResponse directly. That value
                            // is the stake that goes out with an accept, and it is separate from
                            // spendPoints.
                            int currentPoints = challengeClient.pvpResponse;

                            SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                            // The cap is 3 plus alphaTracker slot 1. adjustSpendPoints uses the
                            // same formula, so both counters share one limit.
                            int maxPoints = 3 + StartScreen.alphaTracker.readInt(1);

                            // The right half of the counter sprite increments and the left half
                            // decrements. For a counter at x=200 that is 100 px wide, a down at
                            // 260 adds one and a down at 240 subtracts one.
                            if (touchDownX > gameView.sprites[popupViewIds[1]].getX() + gameView.sprites[popupViewIds[1]].getWidth2() / 2) {
                                // At the cap, the press only plays an error sound and shows a
                                // message. Unlike the spend buttons, it does not open the upgrade
                                // popup.
                                if (currentPoints + 1 > maxPoints) {
                                    soundEffects.play(soundEffects.soundError, 0.9f);
                                    gameView.sprites[popupViewIds[0]].setTextAt(2, "This is your dragons current limit.", 0xFFFFFFFF, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                }
                                // The counter stays within 0..maxPoints. With a cap of 3, values 0
                                // to 3 are allowed.
                                if (currentPoints + 1 <= maxPoints && currentPoints + 1 >= 0) {

                                    soundEffects.play(soundEffects.increaseSound, 0.4f);
                                    currentPoints = currentPoints + 1;
                                }
                            } else {
                                // Decrementing stops at zero. A press at 0 leaves the value at 0
                                // and plays no sound.
                                if (currentPoints - 1 <= maxPoints && currentPoints - 1 >= 0) {
                                    soundEffects.play(soundEffects.decreaseSound, 0.6f);
                                    currentPoints = currentPoints - 1;
                                }

                            }


                            // The value is written back before it is redrawn, so the sprite always
                            // shows what will be sent.
                            challengeClient.pvpResponse = currentPoints;
                            gameView.sprites[popupViewIds[1]].setTextAt(0, String.valueOf(challengeClient.pvpResponse), 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
                        }

                        // The left 40% and bottom 30% of the popup form the accept button.
                        if (touchDownX < gameView.sprites[popupViewIds[0]].getX() + Math.round(gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1) * 0.40f) &&
                                y > gameView.sprites[popupViewIds[0]].getY() + Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.70f)) {
                            DebugLog.logVerbose("Pressed:", "accept");

                            SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                            // The stake is checked against the locally stored "battlepoints",
                            // which defaults to 0 when absent. A stake equal to the stored amount
                            // is allowed.
                            int currentPoints = sharedPreferences.getInt("battlepoints", 0);

                            if (currentPoints >= challengeClient.pvpResponse) {

                                // A stake of zero is accepted only by using up one charge of the
                                // "XXX" effect. This is the same rule startBattle applies when
                                // spendPoints is 0.
                                if (challengeClient.pvpResponse == 0) {

                                    HashMap<String, float[]> activeEffects = new HashMap<String, float[]>();
                                    Gson jsonParser = new Gson();
                                    Type type = new TypeToken<HashMap<String, float[]>>() {
                                    }.getType();
                                    // A missing key parses from "{}" into an empty map, so the
                                    // containsKey test below simply fails.
                                    activeEffects = jsonParser.fromJson
                                            (sharedPreferences.getString("activeeffects", "{}"), type);

                                    if (activeEffects.containsKey("XXX")) {
                                        float[] XXXeffect = activeEffects.get("XXX");
                                        // Each effect value must be an array with at least two
                                        // entries. Entry 1 is the count of charges, and one is
                                        // taken per zero-point fight: 2.0 becomes 1.0.
                                        if (XXXeffect[1] >= 1) {
                                            XXXeffect[1] = XXXeffect[1] - 1;

                                            activeEffects.remove("XXX");
                                            activeEffects.put("XXX", XXXeffect);

                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putString("activeeffects", jsonParser.toJson(activeEffects));
                                            // commit writes synchronously, so the used charge is
                                            // stored before the accept request goes out.
                                            editor.commit();
                                            // The activity's copy is replaced so that later reads
                                            // in this screen see the reduced count without parsing
                                            // the JSON again.
                                            HomePvP.this.activeEffects = activeEffects;

                                            soundEffects.play(soundEffects.soundAccept, 0.9f);

                                            // A request is built in three steps: set the type,
                                            // append the payload, then requestUpdate. The reply
                                            // comes back to MonitorHandler, whose "_pvpresponse"
                                            // branch slides the popup away and reacts to the
                                            // server's answer.
                                            challengeClient.setRequestType("Request");
                                            challengeClient.appendPvpResponse("accept");
                                            challengeClient.requestUpdate();

                                            setWaiting(true);
                                        } else {
                                            gameView.sprites[popupViewIds[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                        }
                                    } else {
                                        gameView.sprites[popupViewIds[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                    }
                                } else {
                                    // A nonzero stake needs no effect charge. The stored battle
                                    // points were already checked above.
                                    soundEffects.play(soundEffects.soundAccept, 0.9f);

                                    challengeClient.setRequestType("Request");
                                    challengeClient.appendPvpResponse("accept");
                                    challengeClient.requestUpdate();

                                    setWaiting(true);
                                }


                            } else {
                                // Nothing is sent. The popup stays open so the player can lower
                                // the stake before the countdown ends.
                                gameView.sprites[popupViewIds[0]].setTextAt(2, "Not enough Battle Points.", 0xFFE11F1F, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                            }
                        }

                        // The right 40% and bottom 30% of the popup form the decline button.
                        // Declining needs no points check.
                        if (touchDownX > gameView.sprites[popupViewIds[0]].getX() + Math.round(gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1) * 0.60f) &&
                                y > gameView.sprites[popupViewIds[0]].getY() + Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.70f)) {
                            soundEffects.play(soundEffects.clickSound, 0.7f);
                            DebugLog.logVerbose("Pressed:", "decline");

                            challengeClient.setRequestType("Request");
                            challengeClient.appendPvpResponse("decline");
                            challengeClient.requestUpdate();

                        }


                        // The tap was used by the challenge popup.
                        isTouching = false;
                    }

                    // This restores the default drawable for the tagged add and subtract images,
                    // ending the pressed look set on ACTION_DOWN.
                    if (view.getTag() != null) {
                        int tagValue = Integer.parseInt((String) view.getTag());

                        if (tagValue == -1)
                            ((ImageView) view).setImageResource(R.drawable.sub_default);
                        if (tagValue == 1)
                            ((ImageView) view).setImageResource(R.drawable.add_default);

                    }


                    // getX and getY are local to the view. An action fires only if the finger
                    // lifts inside the view's bounds, so sliding off a button cancels it.
                    if (event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                        switch (view.getId()) {
                            // The close button is greyed out as it is pressed, and shutdown then
                            // finishes the activity.
                            case R.id.buttonclose: {

                                ColorMatrixColorFilter closeFilt = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255f);
                                ((ImageView) findViewById(R.id.buttonclose)).setColorFilter(closeFilt);

                                SoundPlayer menuSounds = StartScreen.screenAnimator;
                                menuSounds.play(menuSounds.clickSound, 0.7f);

                                shutdown();

                                break;
                            }

                            // Arena and challenge differ only in the mode string that startBattle
                            // passes on to Battle.
                            case R.id.buttonarena: {

                                SoundPlayer menuSounds = StartScreen.screenAnimator;
                                menuSounds.play(menuSounds.battleSound, 0.7f);

                                startBattle("ARENA");

                                break;
                            }
                            case R.id.buttonchallenge: {

                                SoundPlayer menuSounds = StartScreen.screenAnimator;
                                menuSounds.play(menuSounds.battleSound, 0.7f);

                                startBattle("CHALLENGE");

                                break;
                            }

                            // The spend buttons change spendPoints by one step. Type 1 is the only
                            // type adjustSpendPoints handles.
                            case R.id.button_spend_dec:
                                adjustSpendPoints(1, -1);
                                break;
                            case R.id.button_spend_add:
                                adjustSpendPoints(1, +1);
                                break;
                            // The public toggle is refused while a mood request is pending or a
                            // cooldown is running. The local flag flips first, and both flags are
                            // sent together.
                            case R.id.buttonchallengeable_public:
                                if (!challengeableClient.moodPending && cooldownMinutes <= 0) {
                                    soundEffects.play(soundEffects.clickSound, 0.7f);

                                    // toggleCount only grows here. ChallengeableHandler changes
                                    // how it handles update replies once the count passes 5.
                                    toggleCount++;
                                    publicChallengeable = !publicChallengeable;
                                    // The checkbox image is updated straight away, before the
                                    // server answers. A later "_challengeable" reply sets both
                                    // images again from the server's values.
                                    challengeableClient.setRequestType("Request");
                                    challengeableClient.appendUpdateChallengeable(publicChallengeable ? 1 : 0, clanChallengeable ? 1 : 0);
                                    challengeableClient.requestUpdate();

                                    if (publicChallengeable)
                                        ((ImageView) view).setImageResource(R.drawable.gui_checkbox_checked);
                                    else ((ImageView) view).setImageResource(R.drawable.gui_checkbox_empty);
                                }
                                break;
                            // The clan toggle has no cooldown check, unlike the public one, but it
                            // still waits for any pending mood request.
                            case R.id.buttonchallengeable_clan:
                                if (!challengeableClient.moodPending) {
                                    soundEffects.play(soundEffects.clickSound, 0.7f);

                                    toggleCount++;
                                    clanChallengeable = !clanChallengeable;
                                    challengeableClient.setRequestType("Request");
                                    challengeableClient.appendUpdateChallengeable(publicChallengeable ? 1 : 0, clanChallengeable ? 1 : 0);
                                    challengeableClient.requestUpdate();

                                    if (clanChallengeable)
                                        ((ImageView) view).setImageResource(R.drawable.gui_checkbox_checked);
                                    else ((ImageView) view).setImageResource(R.drawable.gui_checkbox_empty);
                                }
                                break;
                            // This opens the manual screen with a "mode" extra naming the PvP
                            // section.
                            case R.id.buttoninfo:
                                soundEffects.play(soundEffects.soundInfo, 0.7f);

                                Intent onlineManualIntent = null;

                                onlineManualIntent = new Intent(context, OnlineManualActivity.class);
                                onlineManualIntent.putExtra("mode", "https://game.example/modes/#pvp");
                                startActivity(onlineManualIntent);
                                break;
                        }
                    }

                }

            }

            // Every event is consumed, so parent views and click listeners never see these
            // touches.
            return true;
        }

    }

    /**
     * ViewStateHandler moves or resizes entries of this array by slot index, following viewTypes.
     * A null slot is skipped.
     */
    public View[] viewSlots = new View[5];

    /**
     * gameView is set in onCreate and cleared by releaseView. onPause checks it for null because
     * shutdown may already have released it.
     */
    FullCustomView gameView = null;
    Context context;

    int dragonZpos;

    /**
     * This array is replaced by ViewAnimator.getViewTypes() during setup. Type 1 slots are moved
     * and type 2 slots are resized.
     */
    int[] viewTypes = new int[10 * 2];
    int viewCount = 0;

    /**
     * This client uses challengeableHandler. It carries the get and update challengeable requests
     * and the purchase requests.
     */
    ServerThread challengeableClient;

    public ViewAnimator viewAnimator;
    /**
     * This client uses monitorHandler. It carries the PvP monitor poll and the responses to
     * challenges.
     */
    ServerThread challengeClient;

    /**
     * These are slot indices into gameView.sprites, filled by setupZLayers. Index 0 is the
     * challenge popup background, 1 its battle-point counter and 2 its countdown.
     */
    int[] popupViewIds = new int[10];
    int[] spendViewIds = new int[1];
    /**
     * The eight pieces are ordered clockwise from the upper-left corner: corners at 0, 2, 4 and 6,
     * top edge at 1, right edge at 3, bottom edge at 5, left edge at 7.
     */
    int[][] silverFrameIds = new int[1][8];

    boolean publicChallengeable = false;
    boolean clanChallengeable = false;
    /**
     * The server sets this in the "_challengeable" reply. A value above zero makes the touch
     * listener refuse the public toggle.
     */
    int cooldownMinutes = 0;

    private final ChallengeableHandler challengeableHandler = new ChallengeableHandler(this);
    private final ViewStateHandler viewStateHandler = new ViewStateHandler(this);
    private final MonitorHandler monitorHandler = new MonitorHandler(this);
    private final CountdownHandler timerHandler = new CountdownHandler(this);

    /**
     * This fixes which sprite slot each element uses: the dragon at 2, the popup at 3..12, the
     * spend popup at 13 and the frame pieces at 14..21. It must run before any addTextSprite call
     * in setup that uses these indices.
     */
    private void setupZLayers() {
        dragonZpos = 2;

        // Index i-3 receives i, so popupViewIds becomes {3, 4, ..., 12}.
        for (int i = 3; i < 13; i++) {
            popupViewIds[i - 3] = i;
        }

        spendViewIds[0] = 13;

        for (int i = 14; i < 22; i++) {
            silverFrameIds[0][i - 14] = i;
        }

        // The layer order is handed to gameView before the sprites are created.
        gameView.setDragonZpos(dragonZpos);
        gameView.setGuiElementsZpos(popupViewIds);

    }

    /**
     * This becomes true only after setup in onWindowFocusChanged has finished, and releaseView
     * clears it. The touch listener and onWindowFocusChanged test it.
     */
    boolean initialized = false;
    /**
     * This is set while ChallengeableHandler has queued a retry and cleared when its reply arrives
     * or on resume. While it is set, touches are ignored.
     */
    boolean challengeableBusy = false;
    /**
     * This is true between onResume and onPause, shutdown or a battle launch. It gates touches,
     * focus-driven setup and the polling delays.
     */
    boolean resumed = false;

    /**
     * Maps an effect name to an array of numbers, kept in sync with the "activeeffects" JSON in
     * the "StoredInfo" preferences.
     */
    HashMap<String, float[]> activeEffects = new HashMap<String, float[]>();

    /**
     * The number of battle points staked on the next arena or challenge battle. It stays within
     * 0..cap and goes to Battle as the "BattlePoints" extra.
     */
    int spendPoints = 1;

    /**
     * With spendPoints at 0, this is true whenever the stored value is zero or more.
     */
    private boolean hasEnoughBattlePoints() {

        SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

        return (sharedPreferences.getInt("battlepoints", 0) >= spendPoints);

    }

    /**
     * There are three outcomes. Too few points shows an error. A zero stake without an effect
     * charge shows an error. Otherwise the battle launches.
     */
    private void startBattle(String battleType) {
        if (hasEnoughBattlePoints()) {
            // A zero stake costs one charge of the "XXX" effect. This is the same rule the popup's
            // zero-point accept uses.
            if (spendPoints == 0) {
                // The field is refreshed from storage, so a charge used by the popup or another
                // screen is counted.
                activeEffects = new Gson().fromJson(getSharedPreferences("StoredInfo", Context.MODE_PRIVATE)
                        .getString("activeeffects", "{}"), new TypeToken<HashMap<String, float[]>>() {
                }.getType());
                if (activeEffects.containsKey("XXX")) {
                    float[] XXXeffect = activeEffects.get("XXX");
                    // Entry 1 holds the charges, and one is deducted before the launch: 1.0
                    // becomes 0.0, and the next zero-point battle is refused.
                    if (XXXeffect[1] >= 1) {
                        XXXeffect[1] = XXXeffect[1] - 1;

                        activeEffects.remove("XXX");
                        activeEffects.put("XXX", XXXeffect);

                        SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        Gson jsonParser = new Gson();
                        editor.putString("activeeffects", jsonParser.toJson(activeEffects));
                        editor.commit();

                    } else {
                        findViewById(R.id.homepvp_error).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.homepvp_error)).setText("You need fighting spirit to fight without spending Battlepoints");
                        return;
                    }
                } else {
                    findViewById(R.id.homepvp_error).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.homepvp_error)).setText("You need fighting spirit to fight without spending Battlepoints");
                    return;
                }
            }

            // Request code 1 goes to Battle. onActivityResult ignores it. The return is handled
            // through launchingBattle in onWindowFocusChanged.
            launchActivity(Battle.class, 1, battleType);
        } else {

            // The error view stays visible until launchActivity hides it.
            findViewById(R.id.homepvp_error).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.homepvp_error)).setText("You do not have enough Battle Points to spend, All dragonpoints are increased every 3 hours");

        }
    }

    /**
     * drcValue is the signed step, either -1 or +1. Stepping past the cap opens the upgrade popup
     * instead of changing the value.
     */
    private void adjustSpendPoints(int type, int drcValue) {

        if (type == 1) {
            SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

            // The cap matches the one in the popup counter: 3 plus alphaTracker slot 1. With slot
            // 1 at 0, the cap is 3.
            int maxPoints = 3 + StartScreen.alphaTracker.readInt(1);

            // With the cap at 3 and spendPoints at 3, pressing + gives 4 > 3. This path builds the
            // popup, and the range check further down then rejects the change.
            if (spendPoints + drcValue > maxPoints) {
                soundEffects.play(soundEffects.soundError, 0.9f);

                // The popup is hidden while its text, sizes and offsets are rebuilt, and it is
                // shown again at the end. A half-built layout is therefore never drawn.
                gameView.sprites[spendViewIds[0]].setDrawEnabled(false);

                gameView.sprites[spendViewIds[0]].setLabel("Buy Gambler");
                gameView.sprites[spendViewIds[0]].setSpriteSizeAt(0, Math.round(StartScreen.screenWidth * 0.7f), Math.round(StartScreen.screenHeight * 0.8f));

                int upgradeLevel = StartScreen.alphaTracker.readInt(1);

                // Each upgrade button stays active only while slot 1 is below its threshold (2, 7
                // or 47). With the cap at 3 plus slot 1, these thresholds match caps below 5, 10
                // and 50, the limits named in the texts. For example, slot 1 at 4 leaves buttons 2
                // and 3 active.
                if (upgradeLevel < 2) {
                    gameView.sprites[spendViewIds[0]].setActive(1, true);
                } else {
                    gameView.sprites[spendViewIds[0]].setActive(1, false);
                }
                if (upgradeLevel < 7) {
                    gameView.sprites[spendViewIds[0]].setActive(2, true);
                } else {
                    gameView.sprites[spendViewIds[0]].setActive(2, false);
                }
                if (upgradeLevel < 47) {
                    gameView.sprites[spendViewIds[0]].setActive(3, true);
                } else {
                    gameView.sprites[spendViewIds[0]].setActive(3, false);
                }
                // The frame is hidden here and laid out again after the popup is repositioned
                // below, so it always matches the new size.
                hideSilverFrame(0);


                // This puts the remembered down point 100 px left of the screen, so any distance
                // check against it fails until the next ACTION_DOWN.
                touchDownX = -100;

                gameView.sprites[spendViewIds[0]].clearText();
                gameView.sprites[spendViewIds[0]].setTextAt(0, "Upgrading Limit", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(1, "Your exp reward are multiplied by the number of points of energy you choose to spend before a battle\n" + "If you like living on the edge or simply want to increase your dragons rate of growth you have 3 choices which raises your point limit:", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(2, "High Roller", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(3, "Upgrade your limit to 5 AP or BP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(4, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5f, 0.5f, 0.035f);

                gameView.sprites[spendViewIds[0]].setTextAt(5, "Baller", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(6, "Upgrade your limit to 10 AP or BP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(7, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5f, 0.5f, 0.035f);

                gameView.sprites[spendViewIds[0]].setTextAt(8, "Badass", 0xFFF7E5A6, 36, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(9, "Upgrade your limit to 50 AP or BP", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 1.0f, 1.4f, 0.035f);
                gameView.sprites[spendViewIds[0]].setTextAt(10, "", 0xFFFFFFFF, 24, StartScreen.semiboldFont, 0.5f, 0.5f, 0.035f);


                gameView.sprites[spendViewIds[0]].setCenterAligned(0, true);

                // updateHeight must run after all the text is set, because it fills the lineStarts
                // read below.
                gameView.sprites[spendViewIds[0]].updateHeight();

                int buttonHeight = gameView.sprites[spendViewIds[0]].lineStarts[4] - gameView.sprites[spendViewIds[0]].lineStarts[2];

                gameView.sprites[spendViewIds[0]].setSpriteSizeAt(1, Math.round(buttonHeight * 3.014f), buttonHeight);
                // The buttons are right-aligned inside frame 0 with an 8 dp margin. All three use
                // widths[1] because they are sized alike.
                gameView.sprites[spendViewIds[0]].setOffsetRaw(1, gameView.sprites[spendViewIds[0]].widths[0] - gameView.sprites[spendViewIds[0]].widths[1] - DensityUtils.dpToPx(8), gameView.sprites[spendViewIds[0]].lineStarts[2]);

                gameView.sprites[spendViewIds[0]].setSpriteSizeAt(2, Math.round(buttonHeight * 3.014f), buttonHeight);
                gameView.sprites[spendViewIds[0]].setOffsetRaw(2, gameView.sprites[spendViewIds[0]].widths[0] - gameView.sprites[spendViewIds[0]].widths[1] - DensityUtils.dpToPx(8), gameView.sprites[spendViewIds[0]].lineStarts[5]);

                gameView.sprites[spendViewIds[0]].setSpriteSizeAt(3, Math.round(buttonHeight * 3.014f), buttonHeight);
                gameView.sprites[spendViewIds[0]].setOffsetRaw(3, gameView.sprites[spendViewIds[0]].widths[0] - gameView.sprites[spendViewIds[0]].widths[1] - DensityUtils.dpToPx(8), gameView.sprites[spendViewIds[0]].lineStarts[8]);


                // The popup is centred on the screen. If the screen is 1920 px wide and the popup
                // 1344 px, x = 960 - 672 = 288.
                gameView.sprites[spendViewIds[0]].setPosition(StartScreen.screenWidth / 2 - gameView.sprites[spendViewIds[0]].getWidth2() / 2, StartScreen.screenHeight / 2 - gameView.sprites[spendViewIds[0]].getHeight2() / 2);
                // layoutSilverFrame reads the sprite's position and size, so it must run after
                // setPosition.
                layoutSilverFrame(spendViewIds[0], 0);

                gameView.sprites[spendViewIds[0]].setDrawEnabled(true);
            }

            // A change is applied only if the result stays within 0..maxPoints. At 0, pressing -
            // gives -1 and is ignored with no sound.
            if (spendPoints + drcValue <= maxPoints && spendPoints + drcValue >= 0) {
                spendPoints = spendPoints + drcValue;
                soundEffects.play((drcValue > 0) ? soundEffects.increaseSound : soundEffects.decreaseSound, (drcValue > 0) ? 0.4f : 0.6f);

                ((TextView) findViewById(R.id.spendpointvalue)).setText(String.valueOf(spendPoints));
            }
        }

    }

    /**
     * Surrounds sprite sIndex with frame fIndex. The corners straddle the sprite's edges by half
     * their size, and the four edges stretch to fill the gaps between them. For a sprite at
     * (100,50) sized 400×200 with 20×20 pieces: the corners go to (90,40), (490,40), (490,240) and
     * (90,240), and the top edge starts at (110,40) with width 380.
     */
    private void layoutSilverFrame(int sIndex, int fIndex) {

        int x = gameView.sprites[sIndex].getX() - gameView.sprites[silverFrameIds[fIndex][0]].getWidth2() / 2;
        int y = gameView.sprites[sIndex].getY() - gameView.sprites[silverFrameIds[fIndex][0]].getHeight2() / 2;
        // The sprite's size minus one corner's size is the length an edge needs to reach from
        // corner to corner. With a width of 400 and a corner width of 20, that is 380.
        int widthL = gameView.sprites[sIndex].getWidth2() - gameView.sprites[silverFrameIds[fIndex][0]].getWidth2();
        int heightL = gameView.sprites[sIndex].getHeight2() - gameView.sprites[silverFrameIds[fIndex][0]].getHeight2();

        gameView.sprites[silverFrameIds[fIndex][0]].setPosition(x, y);
        gameView.sprites[silverFrameIds[fIndex][0]].setDrawEnabled(true);
        gameView.sprites[silverFrameIds[fIndex][2]].setPosition(x + gameView.sprites[sIndex].getWidth2(), y);
        gameView.sprites[silverFrameIds[fIndex][2]].setDrawEnabled(true);
        gameView.sprites[silverFrameIds[fIndex][4]].setPosition(x + gameView.sprites[sIndex].getWidth2(), y + gameView.sprites[sIndex].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][4]].setDrawEnabled(true);
        gameView.sprites[silverFrameIds[fIndex][6]].setPosition(x, y + gameView.sprites[sIndex].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][6]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[fIndex][1]].setPosition(x + gameView.sprites[silverFrameIds[fIndex][0]].getWidth2(), y);
        gameView.sprites[silverFrameIds[fIndex][1]].setSizeAll(widthL, gameView.sprites[silverFrameIds[fIndex][1]].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][1]].setDrawEnabled(true);

        // The right edge is aligned to the outer side of the upper-right corner. With a 20 px
        // corner and a 20 px edge, x = 90+400+20-20 = 490, spanning y from 60 to 240.
        gameView.sprites[silverFrameIds[fIndex][3]].setPosition(x + gameView.sprites[sIndex].getWidth2() + gameView.sprites[silverFrameIds[fIndex][2]].getWidth2() - gameView.sprites[silverFrameIds[fIndex][3]].getWidth2(), y + gameView.sprites[silverFrameIds[fIndex][0]].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][3]].setSizeAll(gameView.sprites[silverFrameIds[fIndex][3]].getWidth2(), heightL);
        gameView.sprites[silverFrameIds[fIndex][3]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[fIndex][5]].setPosition(x + gameView.sprites[silverFrameIds[fIndex][0]].getWidth2(), y + gameView.sprites[sIndex].getHeight2() + gameView.sprites[silverFrameIds[fIndex][4]].getHeight2() - gameView.sprites[silverFrameIds[fIndex][5]].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][5]].setSizeAll(widthL, gameView.sprites[silverFrameIds[fIndex][5]].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][5]].setDrawEnabled(true);

        gameView.sprites[silverFrameIds[fIndex][7]].setPosition(x, y + gameView.sprites[silverFrameIds[fIndex][0]].getHeight2());
        gameView.sprites[silverFrameIds[fIndex][7]].setSizeAll(gameView.sprites[silverFrameIds[fIndex][7]].getWidth2(), heightL);
        gameView.sprites[silverFrameIds[fIndex][7]].setDrawEnabled(true);

    }

    /**
     * All eight pieces are hidden. The layout is kept, so layoutSilverFrame only needs to run
     * again if the framed sprite moves or changes size.
     */
    private void hideSilverFrame(int fIndex) {
        for (int i = 0; i < 8; i++) {

            gameView.sprites[silverFrameIds[fIndex][i]].setDrawEnabled(false);
        }
    }


    /**
     * The SoundPlayer is created for this activity with the number 10. onPause and shutdown
     * release it and set it to null, and onResume recreates it.
     */
    private void initSounds() {
        soundEffects = new SoundPlayer(this, 10);
        soundEffects.loadSounds();
        soundEffects.loadSounds();
    }

    /// ONCREATE/////////////////////////////////////////////////

    static boolean isLandscape = true;

    /**
     * Counts checkbox toggles made in this activity instance. Once it passes 5,
     * ChallengeableHandler handles successful update replies differently.
     */
    int toggleCount = 0;
    boolean isDragging;
    boolean isTouching;

    /**
     * Set once launchActivity starts a battle. It blocks touches and the game-loop resume in
     * onResume. On the next focus change while resumed, it makes the screen shut down.
     */
    boolean launchingBattle = false;

    float touchDownX = 0.0f;
    float touchDownY = 0.0f;
    float lastTouchX;
    float lastTouchY;

    /**
     * Truncated milliseconds from ACTION_DOWN and ACTION_UP. Only their difference is used, as the
     * tap duration.
     */
    int touchDownTime;
    int touchUpTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // context is set before super.onCreate, because the touch listener's info button uses it
        // to build its Intent.
        context = this;

        super.onCreate(savedInstanceState);

        // When the activity is recreated from saved state while landscape, GameInitializer runs
        // again before the layout is inflated.
        if (savedInstanceState != null && isLandscape) {
            GameInitializer.initialize(this, true);
        }

        setContentView(R.layout.activity_home_pvp);
        gameView = (FullCustomView) findViewById(R.id.HomeDefaultCustomView);

        ((TextView) findViewById(R.id.Battlepoints)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.Challengeable)).setTypeface(StartScreen.primitiveFont);
        ((TextView) findViewById(R.id.buttonchallengeable_public_cooldown)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.spendpointvalue)).setTypeface(StartScreen.boldFont);
        ((TextView) findViewById(R.id.homepvp_error)).setTypeface(StartScreen.semiboldFont);

        // The skills button is greyed out with the same saturation filter the close button
        // receives when pressed.
        ColorMatrixColorFilter closeFilt = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255.0f);
        ((ImageView) findViewById(R.id.buttonskills)).setColorFilter(closeFilt);


        RelativeLayout mainframe = (RelativeLayout) findViewById(R.id.dynamicbuttonframe);

        PvpTouchListener touchListener = new PvpTouchListener();

        // The listener goes on every child whose resource entry name starts with "button", such as
        // "buttonarena". Names of five characters or fewer are skipped so substring(0, 6) cannot
        // throw. Every child needs a resource id, or getResourceEntryName throws.
        for (int i = 0; i < mainframe.getChildCount(); i++) {

            View button = mainframe.getChildAt(i);

            String buttonName = getResources().getResourceEntryName(button.getId());
            if (buttonName.length() > 5) {
                String subName = buttonName.substring(0, 6);
                if (subName.equals("button")) {
                    button.setOnTouchListener(touchListener);
                }
            }
        }

        // These are attached directly. headframe does not start with "button", so the loop above
        // cannot reach it.
        findViewById(R.id.button_spend_add).setOnTouchListener(touchListener);
        findViewById(R.id.button_spend_dec).setOnTouchListener(touchListener);
        // A touch on headframe runs the listener's popup and spend-popup checks, and its press
        // outside the spend popup closes that popup.
        findViewById(R.id.headframe).setOnTouchListener(touchListener);

        ((ImageView) findViewById(R.id.buttonchallengeable_public)).setEnabled(false);
        ((ImageView) findViewById(R.id.buttonchallengeable_public)).setFocusable(false);
        ((ImageView) findViewById(R.id.buttonchallengeable_public)).setVisibility(View.INVISIBLE);

        ((ImageView) findViewById(R.id.buttonchallengeable_clan)).setEnabled(false);
        ((ImageView) findViewById(R.id.buttonchallengeable_clan)).setFocusable(false);
        ((ImageView) findViewById(R.id.buttonchallengeable_clan)).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.buttonchallengeable_public_cooldown)).setFocusable(false);
        ((TextView) findViewById(R.id.buttonchallengeable_public_cooldown)).setEnabled(false);

        if (savedInstanceState != null && isLandscape) {
            initialized = false;
        }

    }

    /**
     * Called after an accept is sent and when a response arrives. It takes the waiting state as a
     * flag.
     */
    public void setWaiting(boolean wait) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * First timers are stopped and loops paused. Then the code waits in 10 ms steps for threads to
     * go idle, and only then stops them, so nothing is stopped mid-request or mid-frame. The 500
     * ms budget is shared by all three waits: if the client wait uses 300 ms, the render wait gets
     * at most 200.
     */
    @Override
    protected void onPause() {

        resumed = false;

        if (challengeableClient != null) challengeableClient.stopTimer();
        if (viewAnimator != null) viewAnimator.pause();
        if (gameView != null) gameView.pauseLoop();

        int timeoutCount = 500;

        if (challengeableClient != null) {
            // The wait ends when the client is neither busy nor has a running connection, or when
            // the budget runs out. The code then goes on regardless.
            while ((challengeableClient.busy || challengeableClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (gameView != null) {
            while (gameView.threadRunning && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (viewAnimator != null) {
            while (viewAnimator.running && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (challengeableClient != null) challengeableClient.pause();
        if (viewAnimator != null) viewAnimator.stop();
        if (gameView != null) gameView.stopLoop();
        // The canvas is redrawn once after the loop stops, and only when the view is visible.
        if (gameView != null && gameView.getVisibility() == View.VISIBLE) gameView.redrawCanvas();

        // A fresh 500 ms budget covers the client's pause taking effect, so onPause can block the
        // main thread for about one second in all.
        timeoutCount = 500;

        if (challengeableClient != null) {
            while ((challengeableClient.busy || challengeableClient.connection.running)
                    && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        // The music fades to silence instead of stopping. onResume fades it back up or starts it
        // again.
        if (StartScreen.soundManager != null)
            StartScreen.soundManager.fadeSound("music", 3, 0.00f, false);

        // Sounds are released on every pause. onResume creates them again when soundEffects is
        // null.
        if (soundEffects != null) {
            soundEffects.release();
            soundEffects = null;
        }

        super.onPause();
    }

    /**
     * Stops everything, waits up to a shared 1000 ms for the clients, the render thread and the
     * animator to go idle, clears pending handler messages, shuts the clients down, finishes the
     * activity and frees the bitmaps. It is called by the close button and by onWindowFocusChanged
     * after a battle was launched.
     */
    protected void shutdown() {

        resumed = false;

        if (challengeableClient != null) challengeableClient.stopTimer();
        if (viewAnimator != null) viewAnimator.pause();
        if (challengeClient != null) challengeClient.stopTimer();
        if (gameView != null) {
            gameView.resumeLoop();
            gameView.pauseLoop();
        }

        int timeoutCount = 1000;

        if (challengeClient != null) {
            while ((challengeClient.busy || challengeClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (challengeableClient != null) {
            while ((challengeableClient.busy || challengeableClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (gameView != null) {
            while (gameView.threadRunning && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (viewAnimator != null) {
            while (viewAnimator.running && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        // Only messages with what == 1 are removed from the four handlers here. The inherited
        // handler has all of its callbacks and messages cleared.
        monitorHandler.removeMessages(1);
        timerHandler.removeMessages(1);
        viewStateHandler.removeMessages(1);
        challengeableHandler.removeMessages(1);

        if (handler != null) handler.removeCallbacksAndMessages(null);


        // The clients are shut down only after their pending messages are cleared. A late reply
        // would otherwise reach a handler while the activity is closing.
        if (challengeableClient != null) challengeableClient.shutdown();
        if (challengeClient != null) challengeClient.shutdown();
        if (viewAnimator != null) viewAnimator.stop();
        if (gameView != null) gameView.destroyLoop();

        if (soundEffects != null) {
            soundEffects.release();
            soundEffects = null;
        }


        // finish comes before releaseView. releaseView sets gameView to null, which is why
        // onPause, called afterwards, checks for null.
        finish();

        releaseView();

    }

    /**
     * gameView must not be null here, or recycleBitmaps throws. That means this runs once per
     * activity, after setup.
     */
    private void releaseView() {
        initialized = false;
        viewAnimator = null;
        gameView.recycleBitmaps();
        gameView = null;

    }

    /**
     * Slides the three challenge-popup sprites off the top of the screen. It cancels any running
     * countdown, stops and waits for all workers as shutdown does, and then starts activityName
     * with the stake and mode extras. All three sprites move to -10 dp minus the popup height, the
     * y where setup first placed the background.
     */
    protected void launchActivity(Class<?> activityName, int cnst, String msg) {
        gameView.spriteIndex.startMoveTo(gameView.sprites[popupViewIds[0]], 0, 2, 40);
        gameView.spriteIndex.moveToYSpeed(gameView.sprites[popupViewIds[0]],
                -DensityUtils.dpToPx(10) - gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1), 40);

        gameView.spriteIndex.startMoveTo(gameView.sprites[popupViewIds[1]], 0, 2, 40);
        gameView.spriteIndex.moveToYSpeed(gameView.sprites[popupViewIds[1]],
                -DensityUtils.dpToPx(10) - gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1), 40);

        gameView.spriteIndex.startMoveTo(gameView.sprites[popupViewIds[2]], 0, 2, 40);
        gameView.spriteIndex.moveToYSpeed(gameView.sprites[popupViewIds[2]],
                -DensityUtils.dpToPx(10) - gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1), 40);


        // A positive countdownMs means a challenge popup is open. The countdown is cleared, and
        // unless a mood request is pending, the monitor is asked for an update in 2 s.
        if (gameView.countdownMs > 0 && !challengeClient.moodPending) {
            gameView.countdownMs = 0;
            challengeClient.setUpdateWithDelay(2.0f, true);
        }

        int timeoutCount = 1000;

        // Any earlier error message is hidden before the screen goes to the battle.
        findViewById(R.id.homepvp_error).setVisibility(View.GONE);

        // These calls use challengeableClient, viewAnimator, challengeClient and gameView without
        // null checks, so the method is only valid after setup has finished.
        resumed = false;
        challengeableClient.stopTimer();
        viewAnimator.initialize();
        viewAnimator.pause();
        challengeClient.stopTimer();
        gameView.pauseLoop();

        if (challengeClient != null) {
            while ((challengeClient.busy || challengeClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (challengeableClient != null) {
            while ((challengeableClient.busy || challengeableClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (gameView != null) {
            while (gameView.threadRunning && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (viewAnimator != null) {
            while (viewAnimator.running && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        // The workers are paused and stopped only after the bounded waits, the same order onPause
        // uses.
        challengeableClient.pause();
        viewAnimator.initialize();
        viewAnimator.stop();
        challengeClient.pause();
        gameView.stopLoop();

        // A second 1000 ms budget waits for the clients to go idle after their pause.
        timeoutCount = 1000;

        if (challengeClient != null) {
            while ((challengeClient.busy || challengeClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }
        }

        if (challengeableClient != null) {
            while ((challengeableClient.busy || challengeableClient.connection.running) && timeoutCount > 0) {
                SystemClock.sleep(10);
                timeoutCount = timeoutCount - 10;
            }

        }

        // Set after the waits. When the player comes back, onResume sets resumed again, the focus
        // change sees launchingBattle and calls shutdown, so this screen closes instead of
        // resuming.
        launchingBattle = true;
        // The sprite bitmaps are freed before Battle starts, and this screen never redraws them
        // because it shuts down on return.
        gameView.recycleBitmaps();

        Intent i = new Intent(this, activityName);
        // The extra is spendPoints even when an accepted challenge starts a "LOADBATTLE". The
        // popup's stake, pvpResponse, is not sent here.
        i.putExtra("BattlePoints", spendPoints);
        i.putExtra("mode", msg);

        // Retry counters are reset before the battle starts.
        if (challengeableClient != null) challengeableClient.defaultRetries = 0;
        if (challengeClient != null) challengeClient.defaultRetries = 0;

        startActivityForResult(i, cnst);
    }

    /**
     * Receives timer messages from gameView (setHandler in setup) and redraws the popup's seconds.
     * The text is white above 10, orange from 6 to 10 and red at 5 or below: countdownMs 7400
     * shows an orange 7. The weak reference lets a pending message find the activity gone and
     * return without keeping it alive.
     */
    private static class CountdownHandler extends Handler {
        private final WeakReference<HomePvP> activityRef;

        public CountdownHandler(HomePvP controller) {
            activityRef = new WeakReference<HomePvP>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            HomePvP ref = activityRef.get();
            if (ref == null) {
                return;
            }

            Bundle bundle = msg.getData();
            String Trigger = bundle.getString("trigger");

            // Integer division truncates toward zero. A countdownMs from -999 to 999 shows 0.
            int ms = ref.gameView.countdownMs / 1000;
            // A negative countdown has run out: it is cleared for later ticks and hides the popup once.
            boolean expired = ref.gameView.countdownMs < 0;
            if (expired)
                ref.gameView.countdownMs = 0;

            if (ms > 10)
                ref.gameView.sprites[ref.popupViewIds[2]].setTextAt(0, String.valueOf(ms), 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
            else if (ms > 5)
                ref.gameView.sprites[ref.popupViewIds[2]].setTextAt(0, String.valueOf(ms), 0xFFE1A31F, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
            else
                ref.gameView.sprites[ref.popupViewIds[2]].setTextAt(0, String.valueOf(ms), 0xFFE11F1F, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);


            // On expiry, all three popup sprites slide away. Unless a mood request is pending, a
            // new monitor poll is queued in 2 s so the next challenge can arrive.
            if (expired) {
                ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[0]], 0, 2, 40);
                ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[0]],
                        -DensityUtils.dpToPx(10) - ref.gameView.sprites[ref.popupViewIds[0]].getScaledHeight(1, 1), 40);

                ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[1]], 0, 2, 40);
                ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[1]],
                        -DensityUtils.dpToPx(10) - ref.gameView.sprites[ref.popupViewIds[0]].getScaledHeight(1, 1), 40);

                ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[2]], 0, 2, 40);
                ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[2]],
                        -DensityUtils.dpToPx(10) - ref.gameView.sprites[ref.popupViewIds[0]].getScaledHeight(1, 1), 40);

                if (!ref.challengeClient.moodPending) {
                    ref.challengeClient.setRequestType("Request");
                    ref.challengeClient.appendPvpMonitor();
                    ref.challengeClient.setUpdateWithDelay(2.0f, true);
                }

            }


        }
    }

    /**
     * Handles the replies for challengeClient. "_pvpmonitor" replies either poll again or open the
     * challenge popup. "_pvpresponse" replies close the popup and either keep waiting for the
     * battle or launch it. Every message must carry a "trigger" string, or contains throws.
     */
    private static class MonitorHandler extends Handler {
        private final WeakReference<HomePvP> activityRef;

        public MonitorHandler(HomePvP controller) {
            activityRef = new WeakReference<HomePvP>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            HomePvP ref = activityRef.get();
            if (ref == null) {
                return;
            }

            Bundle bundle = msg.getData();
            String Trigger = bundle.getString("trigger");

            DebugLog.logVerbose("Trigger:", Trigger);

            if (Trigger.contains("_pvpmonitor")) {
                if (!Trigger.contains("FAIL")) {
                    // A monitor reply that timed out or returned "ERROR" just polls again. The
                    // delay is 2 + 3 × (not resumed) seconds: 2 s in the foreground and 5 s while
                    // paused.
                    if (String.valueOf(ref.challengeClient.pvpLog).contains("timeout") ||
                            String.valueOf(ref.challengeClient.pvpLog).equals("ERROR")) {

                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpMonitor();
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);

                    } else if (String.valueOf(ref.challengeClient.pvpLog).contains("_CHALLENGED")) {
                        if (ref.soundEffects != null) ref.soundEffects.play(ref.soundEffects.alertSound, 0.7f);

                        String text = String.valueOf(ref.challengeClient.pvpLog);

                        String username = MessageParser.getField(text, "_USERNAME", 0);
                        String difficulty = MessageParser.getField(text, "_DIFFICULTY", 0);
                        String type = MessageParser.getField(text, "_TYPE", 0);
                        String timer = MessageParser.getField(text, "_TIMER", 0);

                        // The countdown starts from the server's value. CountdownHandler then
                        // shows countdownMs / 1000 as whole seconds.
                        ref.gameView.countdownMs = Integer.valueOf(timer);

                        ref.gameView.sprites[ref.popupViewIds[0]].setTextAt(2, "", 0xFFE11F1F, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);

                        if (String.valueOf(type).equals("arena")) {
                            ref.gameView.sprites[ref.popupViewIds[0]].setTextAt(0, "Challenger from the Arena!", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                            ref.gameView.sprites[ref.popupViewIds[0]].setTextAt(1, "Difficulty: " + difficulty, 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        } else if (String.valueOf(type).equals("friendly")) {
                            ref.gameView.sprites[ref.popupViewIds[0]].setTextAt(0, username + " challenges you to a duel!", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                        }

                        ref.gameView.sprites[ref.popupViewIds[2]].setTextAt(0, timer, 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);

                        // The three sprites slide from above the screen down to y = 0.
                        ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[0]], 0, 1, 40);
                        ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[0]], 0.0f, 40);

                        ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[1]], 0, 1, 40);
                        ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[1]], 0.0f, 40);

                        ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[2]], 0, 1, 40);
                        ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[2]], 0.0f, 40);

                    }
                    ref.challengeClient.setResumed(false);
                } else {
                    // Failure handling. Authentication failures are retried until defaultRetries
                    // reaches 5 and then stop. Client or server failures always retry with the
                    // same delay as above. A failure matching none of these queues nothing.
                    if (String.valueOf(ref.challengeClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeClient.defaultRetries < 5) {

                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpMonitor();
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);
                    } else if (String.valueOf(ref.challengeClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeClient.defaultRetries >= 5) {
                        ref.challengeClient.setResumed(false);
                    } else if (Trigger.contains("FAIL_client")) {
                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpMonitor();
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);
                    } else if (Trigger.contains("FAIL_server")) {
                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpMonitor();
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);
                    }
                }
            } else if (Trigger.contains("_pvpresponse")) {
                // Every successful response reply first slides the popup away. The branches below
                // then decide what comes next.
                if (!Trigger.contains("FAIL")) {
                    String response = String.valueOf(ref.challengeClient.concedeResult);

                    DebugLog.logVerbose("server got response", "true");
                    DebugLog.logVerbose("server got response", response);

                    ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[0]], 0, 2, 40);
                    ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[0]],
                            -DensityUtils.dpToPx(10) - ref.gameView.sprites[ref.popupViewIds[0]].getScaledHeight(1, 1), 40);

                    ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[1]], 0, 2, 40);
                    ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[1]],
                            -DensityUtils.dpToPx(10) - ref.gameView.sprites[ref.popupViewIds[0]].getScaledHeight(1, 1), 40);

                    ref.gameView.spriteIndex.startMoveTo(ref.gameView.sprites[ref.popupViewIds[2]], 0, 2, 40);
                    ref.gameView.spriteIndex.moveToYSpeed(ref.gameView.sprites[ref.popupViewIds[2]],
                            -DensityUtils.dpToPx(10) - ref.gameView.sprites[ref.popupViewIds[0]].getScaledHeight(1, 1), 40);

                    // "creatingbattle" asks again in 1.5 s with "waitingforbattle". The return
                    // skips the monitor re-queue at the end, so only one request is pending.
                    if (String.valueOf(response).equals("creatingbattle")) {

                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpResponse("waitingforbattle");
                        ref.challengeClient.setUpdateWithDelay(1.5f, true);
                        return;

                    } else if (String.valueOf(response).equals("created")) {

                        DebugLog.logVerbose("server got response", "battle created");

                        // "created" queues an update in 3 s and launches Battle in "LOADBATTLE"
                        // mode. It then falls through, so a monitor request is also appended with
                        // a 3 s delay.
                        ref.challengeClient.setUpdateWithDelay(3.0f, true);
                        ref.launchActivity(Battle.class, 1, "LOADBATTLE");
                    } else if (String.valueOf(response).equals("declined")) {

                        DebugLog.logVerbose("server got response", "decline");
                    } else if (String.valueOf(response).equals("timeout")) {

                        DebugLog.logVerbose("server got response", "timeout!");
                    }

                    // For "created", "declined", "timeout" or any other answer, monitoring resumes
                    // in 3 s.
                    ref.challengeClient.setRequestType("Request");
                    ref.challengeClient.appendPvpMonitor();
                    ref.challengeClient.setUpdateWithDelay(3.0f, true);
                    ref.setWaiting(false);

                } else {
                    // Failed response requests are resent using challengeClient.declineText, with
                    // the same retry rules as the monitor branch. After 5 authentication failures,
                    // waiting ends and the client stops.
                    if (String.valueOf(ref.challengeClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeClient.defaultRetries < 5) {

                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpResponse(ref.challengeClient.declineText);
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);
                    } else if (String.valueOf(ref.challengeClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeClient.defaultRetries >= 5) {
                        ref.setWaiting(false);
                        ref.challengeClient.setResumed(false);
                    } else if (Trigger.contains("FAIL_client")) {
                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpResponse(ref.challengeClient.declineText);
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);
                    } else if (Trigger.contains("FAIL_server")) {
                        ref.challengeClient.setRequestType("Request");
                        ref.challengeClient.appendPvpResponse(ref.challengeClient.declineText);
                        ref.challengeClient.setUpdateWithDelay(2.0f + ((!ref.resumed) ? 1.0f : 0.0f) * 3.0f, true);
                    }
                }
            }


        }
    }


    /**
     * Applies animation frames from ViewAnimator. Positions and sizes arrive in tenths of a pixel:
     * a position of 1234 becomes 123.4 px, and a size of 2005 becomes Math.round(200.5) = 201 px.
     * Every array must hold at least viewCount entries.
     */
    private static class ViewStateHandler extends Handler {
        private final WeakReference<HomePvP> activityRef;

        public ViewStateHandler(HomePvP controller) {
            activityRef = new WeakReference<HomePvP>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            HomePvP ref = activityRef.get();
            if (ref == null) {
                return;
            }

            Bundle bundle = msg.getData();
            boolean[] ViewBusy = bundle.getBooleanArray("ViewBusy");
            boolean[] ViewSwitches = bundle.getBooleanArray("ViewSwitches");
            int[] CurrentViewPosX = bundle.getIntArray("CurrentViewPosX");
            int[] CurrentViewPosY = bundle.getIntArray("CurrentViewPosY");
            int[] CurrentViewSizesX = bundle.getIntArray("CurrentViewSizesX");
            int[] CurrentViewSizesY = bundle.getIntArray("CurrentViewSizesY");
            for (int i = 0; i < ref.viewCount; i++) {

                // Only slots the animator reports as busy are touched. Null slots are skipped.
                if (ref.viewSlots[i] != null && ViewBusy[i]) {
                    if (ref.viewTypes[i] == 1) {
                        ref.viewSlots[i].setX(CurrentViewPosX[i] / 10.0f);
                        ref.viewSlots[i].setY(CurrentViewPosY[i] / 10.0f);

                        // When the switch flag for a slot is off, the animator is told the slot is
                        // idle after this frame.
                        if (!ViewSwitches[i])
                            ref.viewAnimator.setViewBusy(i, false);
                    } else if (ref.viewTypes[i] == 2) {
                        // A type 2 slot must be a RelativeLayout, or the cast throws. Its layout
                        // params are replaced so the new size is laid out.
                        RelativeLayout rsview = (RelativeLayout) ref.viewSlots[i];
                        ViewGroup.LayoutParams params = rsview.getLayoutParams();
                        params.width = Math.round(CurrentViewSizesX[i] / 10.0f);
                        params.height = Math.round(CurrentViewSizesY[i] / 10.0f);
                        rsview.setLayoutParams(params);

                        if (!ViewSwitches[i])
                            ref.viewAnimator.setViewBusy(i, false);

                    }
                }


            }


        }
    }

    /**
     * Handles the replies for challengeableClient: flag updates, purchases and the initial read of
     * the flags. "_updatechallengeable" is tested before "_challengeable" because it contains that
     * text, and the reverse order would send update replies down the read branch.
     */
    private static class ChallengeableHandler extends Handler {
        private final WeakReference<HomePvP> activityRef;

        public ChallengeableHandler(HomePvP controller) {
            activityRef = new WeakReference<HomePvP>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            HomePvP ref = activityRef.get();
            if (ref == null) {
                return;
            }

            Bundle bundle = msg.getData();
            String Trigger = bundle.getString("trigger");

            // The busy flag is cleared first. Any branch that queues a retry sets it again, so
            // touches stay blocked until the retry answers.
            ref.challengeableBusy = false;

            if (Trigger.contains("_updatechallengeable")) {
                if (!Trigger.contains("FAIL")) {
                    // After more than five toggles, a successful update queues a follow-up in 3 s
                    // with the flag false, and skips setResumed.
                    if (ref.toggleCount > 5) {
                        ref.challengeableClient.setUpdateWithDelay(3.0f, false);
                        return;
                    }
                    ref.challengeableClient.setResumed(false);
                } else {
                    if (String.valueOf(ref.challengeableClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeableClient.defaultRetries < 5) {

                        ref.challengeableClient.setRequestType("Request");
                        ref.challengeableClient.appendUpdateChallengeable((ref.publicChallengeable) ? 1 : 0, (ref.clanChallengeable) ? 1 : 0);
                        // The retry delay grows with the retry count: 0.2 + 0.45n seconds, so n=0
                        // waits 0.2 s and n=4 waits 2.0 s.
                        ref.challengeableClient.setUpdateWithDelay(ref.challengeableClient.defaultRetries * 0.45f + 0.2f, true);
                        ref.challengeableBusy = true;
                    } else if (String.valueOf(ref.challengeableClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeableClient.defaultRetries >= 5) {
                        ref.challengeableClient.setResumed(false);
                        // After five or more authentication failures, the activity is paused and
                        // the app is restarted through AppRestarter.
                        ref.onPause();
                        AppRestarter.restartApp(ref);
                    } else if (Trigger.contains("FAIL_client")) {
                        ref.challengeableClient.setRequestType("Request");
                        ref.challengeableClient.appendUpdateChallengeable((ref.publicChallengeable) ? 1 : 0, (ref.clanChallengeable) ? 1 : 0);
                        // "FAIL_client_broken" also contains "FAIL_client", so it is told apart
                        // here: 0.5 s for that case and 1.5 s otherwise.
                        if (Trigger.contains("FAIL_client_broken"))
                            ref.challengeableClient.setUpdateWithDelay(0.5f, true);
                        else
                            ref.challengeableClient.setUpdateWithDelay(1.5f, true);
                        ref.challengeableBusy = true;
                    } else if (Trigger.contains("FAIL_server")) {
                        ref.challengeableClient.setResumed(false);
                    }
                }
            } else if (Trigger.contains("_PURCHASE")) {
                if (!Trigger.contains("FAIL")) {

                    Boolean checkPassed = true;

                    // Each row of purchaseResults holds a status in column 1. The first "failed"
                    // row resends the whole purchase list and ends the scan. An empty array counts
                    // as passed.
                    for (int i = 0; i < ref.challengeableClient.purchaseResults.length; i++) {

                        if (String.valueOf(ref.challengeableClient.purchaseResults[i][1]).equals("failed")) {

                            checkPassed = false;

                            ref.challengeableClient.setRequestType("Request");
                            ref.challengeableClient.appendRaw("PURCHASE");
                            ref.challengeableClient.requestPurchase(ref.challengeableClient.purchases);
                            ref.challengeableClient.setUpdateWithDelay(ref.challengeableClient.defaultRetries * 0.45f + 0.2f, true);
                            ref.challengeableBusy = true;

                            break;
                        }

                    }

                    // When every row succeeded, a sound plays and the upgrade popup and its frame
                    // close.
                    if (checkPassed) {

                        ref.soundEffects.play(ref.soundEffects.soundPurchase, 0.8f);

                        ref.challengeableClient.setResumed(false);
                        ref.gameView.sprites[ref.spendViewIds[0]].setDrawEnabled(false);
                        ref.hideSilverFrame(0);
                        ref.challengeableBusy = false;

                    }

                } else {
                    if (String.valueOf(ref.challengeableClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeableClient.defaultRetries < 5) {

                        ref.challengeableClient.setRequestType("Request");
                        ref.challengeableClient.appendRaw("PURCHASE");
                        ref.challengeableClient.requestPurchase(ref.challengeableClient.purchases);
                        ref.challengeableClient.setUpdateWithDelay(ref.challengeableClient.defaultRetries * 0.45f + 0.2f, true);
                        ref.challengeableBusy = true;
                    } else if (String.valueOf(ref.challengeableClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeableClient.defaultRetries >= 5) {
                        ref.challengeableClient.setResumed(false);
                        ref.onPause();
                        AppRestarter.restartApp(ref);
                    } else if (Trigger.contains("FAIL_client")) {
                        ref.challengeableClient.setRequestType("Request");
                        ref.challengeableClient.appendRaw("PURCHASE");
                        ref.challengeableClient.requestPurchase(ref.challengeableClient.purchases);
                        if (Trigger.contains("FAIL_client_broken"))
                            ref.challengeableClient.setUpdateWithDelay(0.5f, true);
                        else
                            ref.challengeableClient.setUpdateWithDelay(1.5f, true);
                        ref.challengeableBusy = true;
                    } else if (Trigger.contains("FAIL_server")) {
                        ref.challengeableClient.setResumed(false);
                        ref.challengeableBusy = false;
                    }
                }
            } else if (Trigger.contains("_challengeable")) {
                if (!Trigger.contains("FAIL")) {

                    // The server's values replace the local flags, overriding any optimistic
                    // checkbox change made by the touch listener.
                    ref.publicChallengeable = ref.challengeableClient.challengeable;
                    ref.clanChallengeable = ref.challengeableClient.pvpChallenged;

                    // cooldownMinutes is round((challengeRank + 15000) / 60000), plus one when
                    // challengeRank is positive. A rank of 0 gives 0 and leaves the toggle usable.
                    // 50000 gives round(1.083) + 1 = 2, and 100000 gives round(1.917) + 1 = 3.
                    ref.cooldownMinutes = Math.round((ref.challengeableClient.challengeRank + 15000) / 60000.0f);

                    if (ref.challengeableClient.challengeRank > 0)
                        ref.cooldownMinutes += 1;

                    // The remaining minutes are shown next to the public checkbox. The touch
                    // listener refuses the public toggle while cooldownMinutes is above 0.
                    if (ref.cooldownMinutes > 0) {
                        ((TextView) ref.findViewById(R.id.buttonchallengeable_public_cooldown)).setText(ref.cooldownMinutes + "m");
                        ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setEnabled(false);
                        ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setFocusable(false);
                    }

                    ((ImageView) ref.findViewById(R.id.buttonchallengeable_clan)).setEnabled(true);
                    ((ImageView) ref.findViewById(R.id.buttonchallengeable_clan)).setFocusable(true);
                    ((ImageView) ref.findViewById(R.id.buttonchallengeable_clan)).setVisibility(View.VISIBLE);
                    ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setEnabled(true);
                    ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setFocusable(true);
                    ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setVisibility(View.VISIBLE);

                    // The checkbox images are set from the server's values, so they show the
                    // server's state even if the player's toggle had not been confirmed.
                    if (ref.clanChallengeable)
                        ((ImageView) ref.findViewById(R.id.buttonchallengeable_clan)).setImageResource(R.drawable.gui_checkbox_checked);
                    else
                        ((ImageView) ref.findViewById(R.id.buttonchallengeable_clan)).setImageResource(R.drawable.gui_checkbox_empty);

                    if (ref.publicChallengeable)
                        ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setImageResource(R.drawable.gui_checkbox_checked);
                    else
                        ((ImageView) ref.findViewById(R.id.buttonchallengeable_public)).setImageResource(R.drawable.gui_checkbox_empty);

                    ref.challengeableClient.setResumed(false);

                    // Monitoring for challenges begins only after the flags have loaded. Setup
                    // sends the first flag read, and this success starts the PvP monitor.
                    ref.challengeClient.setRequestType("Request");
                    ref.challengeClient.appendPvpMonitor();
                    ref.challengeClient.requestUpdate();

                } else {
                    if (String.valueOf(ref.challengeableClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeableClient.defaultRetries < 5) {

                        ref.challengeableClient.setRequestType("Request");
                        ref.challengeableClient.appendGetChallengeable();
                        ref.challengeableClient.setUpdateWithDelay(ref.challengeableClient.defaultRetries * 0.45f + 0.2f, true);
                        ref.challengeableBusy = true;
                    } else if (String.valueOf(ref.challengeableClient.authResult).equals("AUTHENTICATION_FAILED")
                            && ref.challengeableClient.defaultRetries >= 5) {
                        ref.challengeableClient.setResumed(false);
                        ref.onPause();
                        AppRestarter.restartApp(ref);
                    } else if (Trigger.contains("FAIL_client")) {
                        ref.challengeableClient.setRequestType("Request");
                        ref.challengeableClient.appendGetChallengeable();
                        if (Trigger.contains("FAIL_client_broken"))
                            ref.challengeableClient.setUpdateWithDelay(0.5f, true);
                        else
                            ref.challengeableClient.setUpdateWithDelay(1.5f, true);
                        ref.challengeableBusy = true;
                    } else if (Trigger.contains("FAIL_server")) {
                        ref.challengeableClient.setResumed(false);
                    }
                }
            }


        }
    }

    /**
     * On the first resume the clients do not exist yet and setup waits for window focus. On later
     * resumes, each client is restarted with its request prepared: a flag read for
     * challengeableClient and a monitor poll for challengeClient.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // onPause released the sounds, so they are created again here.
        if (soundEffects == null) {
            initSounds();
        }

        DebugLog.logVerbose("onResume", "Called!");

        if (viewAnimator != null) viewAnimator.resume();

        if (challengeableClient != null) {
            challengeableClient.restart();
            challengeableClient.setRequestType("Request");
            challengeableClient.appendGetChallengeable();
        }

        if (challengeClient != null) {
            challengeClient.restart();
            challengeClient.setRequestType("Request");
            challengeClient.appendPvpMonitor();
        }

        // After a battle launch, the loop stays stopped. shutdown runs on the coming focus change
        // instead.
        if (!launchingBattle && gameView != null) gameView.resumeLoop();

        // The music continues if it is already playing and fades back in. Otherwise it starts
        // again.
        if (!StartScreen.soundManager.isPlayingResource("music", "cave")) {
            StartScreen.soundManager.playSound("music", "cave", 3, 0.35f, false, 0);
        } else {
            StartScreen.soundManager.fadeSound("music", 3, 0.35f, false);
        }

        // resumed is set last, after the clients and loop are back, because the touch listener and
        // onWindowFocusChanged act only when it is true.
        challengeableBusy = false;
        resumed = true;

    }

    /**
     * Null between onPause or shutdown and the next onResume. Handlers that play sounds check it
     * for null first.
     */
    SoundPlayer soundEffects;

    /**
     * Back presses are ignored, so the close button is the only exit shown here and it always runs
     * shutdown.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only portrait and landscape change isLandscape. Any other orientation value leaves it as it
     * was, and onCreate reads it when restoring state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;

        }

    }

    /**
     * Battle results are ignored. The return from a battle is handled by the launchingBattle check
     * in onWindowFocusChanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * This does the real setup, once and only while resumed. When the window gains focus after a
     * battle launch, the activity shuts down instead. Otherwise, while not initialized, it creates
     * the clients, the animator and the sprites, then sends the first flag read.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (resumed) {
            if (launchingBattle) {
                shutdown();
            } else {
                if (!initialized) {

                    DebugLog.logVerbose("CREATING ACTIVITY", "true");

                    if (soundEffects == null) initSounds();

                    // Each client gets its own handler. Replies to challengeableClient go to
                    // challengeableHandler and replies to challengeClient to monitorHandler, so
                    // the trigger checks in the two handlers never overlap.
                    challengeableClient = new ServerThread(this, challengeableHandler);
                    challengeableClient.start3();

                    challengeClient = new ServerThread(this, monitorHandler);
                    challengeClient.start3();

                    SharedPreferences sharedPreferences = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                    viewAnimator = new ViewAnimator(this, viewStateHandler);

                    viewAnimator.initialize();
                    // The slot types and count are copied so ViewStateHandler can read them
                    // without asking the animator again.
                    viewTypes = viewAnimator.getViewTypes();
                    viewCount = viewAnimator.getViewCount();

                    // gameView sends countdown ticks to timerHandler, which makes CountdownHandler
                    // the link between the render loop and the popup.
                    gameView.setBaseFPS(25);
                    gameView.setHandler(timerHandler);
                    gameView.setDrawEnabled(true);

                    // setupZLayers must run before the sprites are added, because those calls use
                    // popupViewIds, spendViewIds and silverFrameIds.
                    setupZLayers();

                    BitmapTransformer bitmapTransformer = new BitmapTransformer();
                    BitmapLoader bitmapLoader = new BitmapLoader();
                    // RGB_565 uses two bytes per pixel and has no alpha channel. inScaled false
                    // stops the decoder from scaling for density, since scaleToDp sets the final
                    // size.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = false;
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    opts.inDither = false;                     //Disable Dithering mode
                    opts.inScaled = false;
                    opts.inMutable = false;

                    int backtextresId;
                    Bitmap backtexture;

                    // getIdentifier looks the drawable up by name in StartScreen.packageName and
                    // returns 0 when no resource matches.
                    backtextresId = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
                    backtexture = bitmapLoader.decodeSized(backtextresId, DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), opts);
                    backtexture = bitmapTransformer.scaleToDp(backtexture, 230, 130, true);

                    // Frame 1 is the 230 × 130 dp challenge artwork. Frame 0, the text area, is
                    // 22% shorter and shifted down by that amount. For an artwork 260 px tall,
                    // that is a height of 203 and an offset of 57.
                    gameView.addTextSprite(popupViewIds[0], "popup_background_black", 2, 20);
                    gameView.sprites[popupViewIds[0]].addFrame(1, backtexture);
                    gameView.sprites[popupViewIds[0]].setSpriteSizeAt(0, Math.round(gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1)),
                            gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) - Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.22f));
                    // The sprite starts 10 dp plus its own height above the screen. The challenge
                    // path slides it down to y = 0, and the close paths slide it back to this y.
                    gameView.moveSprite(popupViewIds[0], StartScreen.screenWidth / 2 - gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1) / 2, -DensityUtils.dpToPx(10) - gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1));
                    gameView.sprites[popupViewIds[0]].setOffset(0, 0, Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.22f));
                    gameView.sprites[popupViewIds[0]].setDrawAllFrames(true);
                    gameView.sprites[popupViewIds[0]].setTintAlphaAt(0, 0);
                    gameView.sprites[popupViewIds[0]].setCenterAlignedAll(true);
                    gameView.sprites[popupViewIds[0]].setDrawEnabled(true);

                    gameView.addTextSprite(popupViewIds[1], "popup_background_black", 1, 1);
                    gameView.setSpriteOffset(popupViewIds[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
                    // The counter is centred 17.16% across the popup and the countdown starts
                    // 80.94% across. Both sit 12.92% down. For a popup 460 px wide, the counter's
                    // centre is round(78.9) = 79 px in.
                    gameView.moveSprite(popupViewIds[1], (int) (gameView.sprites[popupViewIds[0]].getX() +
                                    Math.round(gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1) * 0.1716f) -
                                    gameView.sprites[popupViewIds[1]].getWidth2() / 2),
                            (int) (gameView.sprites[popupViewIds[0]].getY()));
                    gameView.sprites[popupViewIds[1]].setOffsetY(0, Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.1292f));
                    // The counter first shows "1" and the countdown "10". Both are overwritten
                    // when a challenge arrives.
                    gameView.sprites[popupViewIds[1]].addText("1", 0xFFFFFFFF, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
                    gameView.sprites[popupViewIds[1]].setCenterAligned(0, true);
                    gameView.sprites[popupViewIds[1]].setDrawAllFrames(true);
                    gameView.sprites[popupViewIds[1]].setTintAlphaAt(0, 0);
                    gameView.sprites[popupViewIds[1]].setDrawEnabled(true);

                    gameView.addTextSprite(popupViewIds[2], "popup_background_black", 1, 1);
                    gameView.setSpriteOffset(popupViewIds[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
                    gameView.moveSprite(popupViewIds[2], (int) (gameView.sprites[popupViewIds[0]].getX() +
                                    Math.round(gameView.sprites[popupViewIds[0]].getScaledWidth(1, 1) * 0.8094f)),
                            (int) (gameView.sprites[popupViewIds[0]].getY()));
                    gameView.sprites[popupViewIds[2]].setOffsetY(0, Math.round(gameView.sprites[popupViewIds[0]].getScaledHeight(1, 1) * 0.1292f));
                    gameView.sprites[popupViewIds[2]].addText("10", 0xFFFFFFFF, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
                    gameView.sprites[popupViewIds[2]].setDrawAllFrames(true);
                    gameView.sprites[popupViewIds[2]].setTintAlphaAt(0, 0);
                    gameView.sprites[popupViewIds[2]].setDrawEnabled(true);


                    // The spend popup's frame 0 is tinted with alpha 165 of 255, and the popup
                    // stays hidden until adjustSpendPoints builds it.
                    gameView.addTextSprite(spendViewIds[0], "popup_background_black", 4, 15);
                    gameView.moveSprite(spendViewIds[0], 0, 0);
                    gameView.sprites[spendViewIds[0]].setSpriteSize(0, Math.round(StartScreen.screenWidth * 0.6f), 120);
                    gameView.sprites[spendViewIds[0]].setTintAlphaAt(0, 165);


                    backtextresId = getResources().getIdentifier("button_unlock", "drawable", StartScreen.packageName);
                    // The button artwork is (int)(422 × 0.5) = 211 by (int)(141 × 0.5) = 70 dp.
                    backtexture = bitmapLoader.decodeSized(backtextresId, DensityUtils.dpToPx((int) (422 * 0.5f)), DensityUtils.dpToPx((int) (141 * 0.5f)), opts);
                    backtexture = bitmapTransformer.scaleToDp(backtexture, (int) (422 * 0.5f), (int) (141 * 0.5f), true);

                    gameView.sprites[spendViewIds[0]].addFrame(1, backtexture);
                    // The three upgrade buttons share one bitmap and start inactive.
                    // adjustSpendPoints activates them by threshold.
                    gameView.sprites[spendViewIds[0]].setActive(1, false);
                    gameView.sprites[spendViewIds[0]].resetSize(1);

                    gameView.sprites[spendViewIds[0]].addFrame(2, backtexture);
                    gameView.sprites[spendViewIds[0]].setActive(2, false);
                    gameView.sprites[spendViewIds[0]].resetSize(2);

                    gameView.sprites[spendViewIds[0]].addFrame(3, backtexture);
                    gameView.sprites[spendViewIds[0]].setActive(3, false);
                    gameView.sprites[spendViewIds[0]].resetSize(3);

                    gameView.sprites[spendViewIds[0]].setOffsetRaw(1, (gameView.sprites[spendViewIds[0]].widths[0] - gameView.sprites[spendViewIds[0]].widths[1]) / 2, gameView.sprites[spendViewIds[0]].lineStarts[2]);
                    gameView.sprites[spendViewIds[0]].setDrawAllFrames(true);
                    gameView.sprites[spendViewIds[0]].setDrawEnabled(false);


                    // Every frame piece starts at 20 × 20. layoutSilverFrame later stretches the
                    // four edges to the framed sprite.
                    int tx = 20;
                    int ty = 20;

                    // The loop runs once, for frame 0, the only frame silverFrameIds holds.
                    for (int i = 0; i < 1; i++) {


                        gameView.addTextSprite(silverFrameIds[i][0], "silverframe_corner_left_upper", 1, 1);
                        gameView.sprites[silverFrameIds[i][0]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][0]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][1], "silverframe_horizontal", 1, 1);
                        gameView.sprites[silverFrameIds[i][1]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][1]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][2], "silverframe_corner_right_upper", 1, 1);
                        gameView.sprites[silverFrameIds[i][2]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][2]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][3], "silverframe_vertical_right", 1, 1);
                        gameView.sprites[silverFrameIds[i][3]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][3]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][4], "silverframe_corner_right_lower", 1, 1);
                        gameView.sprites[silverFrameIds[i][4]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][4]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][5], "silverframe_horizontal_lower", 1, 1);
                        gameView.sprites[silverFrameIds[i][5]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][5]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][6], "silverframe_corner_left_lower", 1, 1);
                        gameView.sprites[silverFrameIds[i][6]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][6]].setDrawEnabled(false);

                        gameView.addTextSprite(silverFrameIds[i][7], "silverframe_vertical", 1, 1);
                        gameView.sprites[silverFrameIds[i][7]].setSize(tx, ty);
                        gameView.sprites[silverFrameIds[i][7]].setDrawEnabled(false);

                    }

                    gameView.spriteIndex.setCount(20);
                    gameView.spriteIndex.deactivateAll();
                    gameView.resetSprites();


                    // The effect map is loaded from storage once at setup. startBattle and the
                    // popup's accept reload or update it when a charge is used.
                    Gson jsonParser = new Gson();
                    Type type = new TypeToken<HashMap<String, float[]>>() {
                    }.getType();
                    activeEffects = jsonParser.fromJson
                            (sharedPreferences.getString("activeeffects", "{}"), type);

                    // The first flag read. Its success in ChallengeableHandler shows the
                    // checkboxes and starts the PvP monitor.
                    challengeableClient.setRequestType("Request");
                    challengeableClient.appendGetChallengeable();
                    challengeableClient.requestUpdate();

                    if (viewAnimator != null) viewAnimator.resume();

                    if (challengeableClient != null) {
                        challengeableClient.restart();
                    }

                    if (gameView != null) gameView.resumeLoop();

                    if (challengeClient != null) {
                        challengeClient.restart();
                    }


                    challengeableClient.markReady();
                    challengeClient.markReady();
                    viewAnimator.start();
                    gameView.requestStop();

                    // challengeableClient is handed to the superclass. The "_PURCHASE" replies it
                    // produces are handled in ChallengeableHandler.
                    setServerCom(challengeableClient);

                    // Set last, so the touch listener keeps ignoring input until every sprite and
                    // client exists.
                    initialized = true;
                }
            }
        }

        DebugLog.logVerbose("On window Focus", "true");
    }

}
