/*
 * Runs the home screen: it draws a customised dragon, seven navigation buttons, an info/help
 * overlay, a PvP challenge popup and a slide-down chat log onto one sprite view, and routes
 * touches on them. onCreate inflates the layout and attaches the touch and editor listeners. The
 * first window-focus event after start builds every sprite once, starts the pvpClient
 * ServerThread, and may jump straight to a battle or a registration screen. Sprite slots are
 * fixed: dragonSlot is 2, guiElementIds holds slots 3 to 31 and spriteIds continues from 32, so
 * every layout, touch and animation routine indexes the same table. The chat log moves between
 * closed, open and typing states kept in logExpanded and fullView.paused, and onUnload turns rows
 * from pvpClient into log lines. switchActivity stops the client and draw loop and recycles
 * bitmaps, setting returnedFromBattle so onResume reloads them into the existing sprites.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.zip.DataFormatException;

/**
 * fullView, pvpClient, storedPrefs, soundPlayer, the player and enemy handlers, spriteIds, the
 * touch locks, running and returnedFromBattle are not declared here, so they come from
 * GameBaseActivity or its ancestors and are shared with its code.
 */
public class HomeDefault extends GameBaseActivity {

    /**
     * Static, so one value is shared by every instance of this activity. It gates the one-time
     * build in onWindowFocusChanged, and the touch listener ignores all input while it is false.
     * onDestroyGame and a landscape onCreate with saved state clear it, so the next focus event
     * builds again.
     */
    public static boolean activityLoaded = false;
    /**
     * Written only by onConfigurationChanged and read by onCreate when there is saved state. It
     * starts true, and an orientation that is neither portrait nor landscape leaves the last value
     * in place.
     */
    static boolean isLandscape = true;

    /**
     * Set before super.onCreate and used inside the touch listener to build the manual Intent,
     * where this would refer to the listener instead of the activity.
     */
    Context activityContext;
    float lastTouchX;
    /**
     * Low 32 bits of System.currentTimeMillis at ACTION_DOWN. Tap tests subtract it from
     * touchUpTime, and because int subtraction wraps, the gap stays correct for any gap under
     * about 24 days, even when a truncated value is negative.
     */
    int touchDownTime;
    int touchUpTime;
    /**
     * Reused by every help page. It holds whichever string array from StartScreen.stringArrayCache
     * was shown last.
     */
    String helpLines[];
    /**
     * Set to 2 in initLayout, below the first GUI slot, 3. This slot receives the body bitmap as
     * frame 0 and the pattern bitmap as frame 1.
     */
    int dragonSlot;
    /**
     * Scratch slot for the last filter built. Each assignment is passed straight to setFilter, so
     * its value after a method returns is just the most recent filter, not a per-sprite record.
     */
    ColorMatrixColorFilter activeFilter;
    /**
     * Volatile because the player handler reads it from handleMessage as well as the UI listeners.
     */
    volatile EditText chatInput;
    /**
     * Reset to true on each down, move and up. A handled tap on the challenge popup, close button,
     * log background or chat bar sets it false, so later checks in the same ACTION_UP are skipped
     * and one release cannot also trigger a navigation button.
     */
    volatile boolean touchEnabled = true;
    /**
     * Selects which switch in ACTION_UP handles a button press: navigation when false, help pages
     * when true. It is set by the info button and cleared by resetMenu.
     */
    volatile boolean infoMode = false;
    /**
     * Together with fullView.paused it encodes three log states: closed (false, false), open
     * (true, false) set by openChat, and typing (true, true) set by expandLog. collapseLog returns
     * to closed.
     */
    boolean logExpanded = false;
    /**
     * Set on ACTION_DOWN inside the drawn log background, and cleared at the end of ACTION_UP.
     * Only while it is set does ACTION_MOVE scroll the log text.
     */
    boolean draggingChat = false;
    float touchDownX = 0.0f;
    float touchDownY = 0.0f;
    float lastTouchY = 0.0f;
    /**
     * Id of the newest unread log row, noted by onUnload while the log is closed. openChat
     * persists it as gamelogviewed and zeroes it.
     */
    int pendingLogCount = 0;
    /**
     * Run length of the player's own messages at the end of the log as onUnload sees it.
     * sendMessage refuses to send once it reaches 4.
     */
    int consecutiveMessages = 0;
    /**
     * Holds 29 entries. initLayout fills them with slots 3 to 31, and code elsewhere addresses GUI
     * parts by index into this array.
     */
    int[] guiElementIds = new int[12+17];

    @Override
    protected void onDestroyGame() {
        // Clearing the static flag means a later instance rebuilds its sprites on its first focus
        // event instead of trusting this one's build.
        activityLoaded = false;
        // Bitmaps are recycled through fullView before the field is nulled, because after that
        // nothing here can reach them.
        fullView.recycleBitmaps();
        fullView = null;
        pvpClient = null;
    }

    private void initLayout(){
        dragonSlot = 2;
        // Index k receives slot k+3, so guiElementIds[24] is slot 27 and the last entry, index 28,
        // is slot 31. Slots 0 to 2 stay below the GUI, and dragonSlot 2 sits there.
        for (int i = 3; i < guiElementIds.length+3; i++){
            guiElementIds[i-3] = i;
        }
        // spriteIds continues right after the last GUI slot: with guiElementIds ending at 31,
        // spriteIds[0] is 32, spriteIds[1] is 33 and spriteIds[2] is 34. initLayout must run
        // before any sprite is added, because every add uses these numbers.
        for (int i = 0; i < spriteIds.length; i++){
            spriteIds[i] = guiElementIds[guiElementIds.length-1] + 1 + i;
        }
        // The same numbers that index fullView.sprites are given to the view as z positions: the
        // dragon at 2 and the GUI from 3 upward.
        fullView.setDragonZpos(dragonSlot);
        fullView.setGuiElementsZpos(guiElementIds);
    }

    @Override void loadResources(){
        musicName = "cave";
        musicVolume = 0.35f;
    }

    @Override
    void clearHandlerMessages(){
        //handlers
        enemy.removeMessages(1);
        player.removeMessages(1);
    }

    @Override
    void bindViews(){
        // Anonymous CountdownHandler. Its init receives the activity, and its handleMessage echoes
        // the EditText into the chat bar sprite while the log is in typing state.
        player = new CountdownHandler(this) {
            private WeakReference<HomeDefault> activityRef;

            @Override
            void init(Activity activityContext) {
                // A WeakReference lets the activity be garbage-collected while messages are still
                // queued. handleMessage then gets null and returns.
                activityRef = new WeakReference<>((HomeDefault) activityContext);
            }

            @Override
            public void handleMessage(Message msg){
                // super.handleMessage runs on every message, including ones that return early
                // because the activity is gone.
                super.handleMessage(msg);

                HomeDefault activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                // fullView.paused is set only by expandLog, which is the typing state, so the chat
                // bar mirrors the input only then. In the closed and open states the message
                // passes through with no effect here.
                if (activity.fullView.paused == true){
                    DebugLog.logVerbose("Handler:", "Handle message locally"+activity.chatInput.getText().toString());

                    String chatValue = String.valueOf(activity.chatInput.getText().toString());
                    // An empty field shows the placeholder text in the same colour value used when
                    // the bar was built, instead of a caret.
                    if (String.valueOf(chatValue).equals("")){
                        chatValue = "Enter Message..";
                        activity.fullView.sprites[activity.guiElementIds[24]].setTextAt(0, String.valueOf(chatValue), -5395027, 26, StartScreen.semiboldFont,1f,1.3f,0.1f);
                    } else {
                        // Long input is cut to its last 35 characters, then a "|" caret is added.
                        // A 40-character message shows its characters 6 to 40 plus "|", 36
                        // characters in all; a 10-character message shows all 10 plus "|".
                        if (chatValue.length() > 35){
                            chatValue = chatValue.substring(chatValue.length()-35);
                            chatValue = chatValue + "|";
                        } else {
                            chatValue = chatValue + "|";
                        }
                        // Typed text uses colour -1 instead of the placeholder colour. Size 26,
                        // font and the three trailing values match the placeholder call.
                        activity.fullView.sprites[activity.guiElementIds[24]].setTextAt(0, String.valueOf(chatValue), -1, 26, StartScreen.semiboldFont,1f,1.3f,0.1f);
                    }

                }
            }
        };

        // This handler is given to the ServerThread created in onWindowFocusChanged. Its init only
        // sets the inherited retrying flag.
        enemy = new RequestHandler(this) {
            @Override
            void init(Activity activityContext) {
                retrying = true;
            }

        };
    }

    private void setLogVisible(boolean state){
        // Covers the five log sprites at guiElementIds 24 to 28 (slots 27 to 31): chat bar, log
        // background, log text, log frame and closed bar.
        for (int i = 24; i < 29; i++){
            if (state == false){
                // Hiding calls spriteIndex.stop on the slot number, while showing calls
                // syncToSprite with the sprite object, before the draw flag is set in both cases.
                fullView.spriteIndex.stop(guiElementIds[i]);
            } else {
                fullView.spriteIndex.syncToSprite(fullView.sprites[guiElementIds[i]]);
            }
            fullView.sprites[guiElementIds[i]].setDrawEnabled(state);
        }
    }

    /**
     * Moves from the open state to the typing state; it does nothing when the log is closed.
     * Setting paused is what turns on the player handler's echo of the input.
     */
    private void expandLog(){
        if (logExpanded == true){
            fullView.paused = true;
            // Each log part slides one chat-bar height below its closed position, not to the open
            // one. With a 120 px bar and logClosedY of -400, the background and frame aim for
            // -280.
            int targetHeight = fullView.sprites[guiElementIds[24]].getHeight2() * 1;
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[25]], 0, 2, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[25]], fullView.logClosedY + targetHeight, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[26]], 0, 2, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[26]], fullView.logTextClosedY + targetHeight, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[27]], 0, 2, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[27]], fullView.logClosedY + targetHeight, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[24]], 0, 2, 100);
            // The chat bar is placed just under the frame's bottom piece, overlapping it by 8 dp.
            // openChat uses the same formula with logOpenY in place of the closed value.
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[24]], fullView.logClosedY + targetHeight + fullView.sprites[guiElementIds[27]].offsetY[2] + fullView.sprites[guiElementIds[27]].getScaledHeight(2, 1) - DensityUtils.dpToPx(8), 100);
        }
    }

    /**
     * Leaves the open or typing state for closed, and does nothing when already closed. The
     * keyboard is hidden first because the typing state may have shown it.
     */
    private void collapseLog(){
        if (logExpanded == true){
            // InputMethodManager is the platform service behind the soft keyboard, and
            // hideSoftInputFromWindow needs the EditText's window token.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
            fullView.paused = false;
            logExpanded = false;
            // Every part returns to a position recorded at setup, except the text, whose
            // logTextClosedY has been moved by the same amount as any scrolling so the scroll
            // offset survives closing.
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[25]], 0, 2, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[25]], fullView.logClosedY, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[26]], 0, 2, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[26]], fullView.logTextClosedY, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[27]], 0, 2, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[27]], fullView.logClosedY, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[24]], 0, 2, 100);
            // The chat bar goes to logClosedY + offsetY[2] - bottom height. For example,
            // logClosedY -500, offsetY[2] 560 and bottom height 90 give -30.
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[24]], fullView.logClosedY + fullView.sprites[guiElementIds[27]].offsetY[2] - fullView.sprites[guiElementIds[27]].getScaledHeight(2, 1), 100);
            // These frame toggles mirror openChat: frame 2 (expand icon) is shown and frame 3
            // (contract icon) hidden, and frame 1 is switched back on.
            fullView.sprites[guiElementIds[28]].setActive(2, true);
            fullView.sprites[guiElementIds[28]].setActive(3, false);
            fullView.sprites[guiElementIds[28]].setActive(1, true);
        }
    }

    /**
     * Leaves info mode. It undoes the buttoninfo branch of the touch listener and is reached from
     * the close button or from pressing info again.
     */
    private void resetMenu(){
        setLogVisible(true);
        soundPlayer.play(soundPlayer.clickSound, 0.7f);
        infoMode = false;
        // Hides the seven label sprites at indices 11 to 17, which sit over the seven navigation
        // buttons.
        for (int i = 1; i <= 7; i++){
            fullView.sprites[guiElementIds[i+10]].setDrawEnabled(false);
        }
        fullView.sprites[guiElementIds[10]].setDrawEnabled(false);
        fullView.sprites[guiElementIds[18]].setDrawEnabled(false);
        fullView.sprites[guiElementIds[19]].setDrawEnabled(false);
        fullView.sprites[guiElementIds[21]].setDrawEnabled(false);
        fullView.sprites[guiElementIds[22]].setDrawEnabled(false);
        fullView.sprites[guiElementIds[23]].setDrawEnabled(false);
        // Info mode put the hall of fame button at y 0; this restores the dp40 position set at the
        // end of the build.
        fullView.sprites[guiElementIds[4]].setY(DensityUtils.dpToPx(40));
    }

    /**
     * Reloads every bitmap that switchActivity recycled, writing the new ones into the existing
     * sprite frames instead of adding sprites, so the positions, offsets and sizes from the first
     * build are kept. It runs from onResume only while returnedFromBattle is set, and clears that
     * flag when done.
     */
    private void loadTextures(){
        if (returnedFromBattle == true){
            BitmapLoader b = new BitmapLoader();
            BitmapTransformer t = new BitmapTransformer();
            if (MemoryUtils.isMemoryLow() == true){
                t.setScale(true, 0.5f);
            }
            // Preference defaults of 1 mean a profile with no saved choice uses race 1 and pattern
            // 1.
            int patternIndex = storedPrefs.getInt("patterntype", 1);
            int dragonIndex = storedPrefs.getInt("race", 1);

            int frames = 24;
            // The sprite strip holds 24 frames side by side. A 1080 px screen height gives a frame
            // height of round(462.024) = 462, a frame width of round(648.417) = 648, and a strip
            // 15552 px wide.
            int originalHeight = Math.round(StartScreen.screenHeight*0.4278f);
            int originalWidth1frame = Math.round(originalHeight*1.4035f);
            int originalWidth = originalWidth1frame*frames;

            // getIdentifier builds the drawable name from the race number. An unknown name yields
            // 0 from the platform, and that id goes straight to decodeSized.
            int bodyId = getResources().getIdentifier("dragonrace"+String.valueOf(dragonIndex), "drawable", StartScreen.packageName);
            Bitmap dragonSkin = b.decodeSized(bodyId, originalWidth, originalHeight, decodeOptions);

            dragonSkin = t.scaleToPxTiles(dragonSkin, originalWidth, originalHeight, true, frames);
            fullView.sprites[dragonSlot].setBitmap(0, dragonSkin);

            // A pattern is reloaded only when one is chosen. With patternIndex 0, frame 1 is not
            // written here.
            if (patternIndex > 0){
                int id = getResources().getIdentifier("skinpattern"+String.valueOf(patternIndex), "drawable", StartScreen.packageName);
                Bitmap pattern = b.decodeSized(id, originalWidth, originalHeight, decodeOptions);
                pattern = t.scaleToPxTiles(pattern, originalWidth, originalHeight, true, frames);
                fullView.sprites[dragonSlot].setBitmap(1, pattern);
                fullView.sprites[dragonSlot].setActive(1, true);
                // resetFrameIndices(0, 1) is called after both layers are replaced, as in the
                // build.
                fullView.sprites[dragonSlot].resetFrameIndices(0, 1);
            }

            // Each of the four colour arguments comes from its own preference with a default of 1.
            // The same reads are repeated for the pattern with the pattern keys.
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    storedPrefs.getInt("skincolorbri", 1),
                    storedPrefs.getInt("skincolorcon", 1),
                    storedPrefs.getInt("skincolorsat", 1),
                    storedPrefs.getInt("skincolorhue", 1));
            fullView.sprites[dragonSlot].setFilter(0, activeFilter);

            if (patternIndex > 0){
                activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                        storedPrefs.getInt("patterncolorbri", 1),
                        storedPrefs.getInt("patterncolorcon", 1),
                        storedPrefs.getInt("patterncolorsat", 1),
                        storedPrefs.getInt("patterncolorhue", 1));
                fullView.sprites[dragonSlot].setFilter(1, activeFilter);
            }



            // The sprite is given getInverseScale from the same transformer that may have been set
            // to 0.5 for low memory. setScale(false, 1) then clears that setting.
            fullView.sprites[dragonSlot].setScale(t.getInverseScale());
            t.setScale(false, 1);

            //popup challenge
            Bitmap challengeBackgroundSmall = loadDrawable("popup_background_black", 1, 1, decodeOptions);
            // One 1x1 black bitmap becomes frame 0 of all three challenge sprites, matching how
            // the build created them with addTextSprite on the same drawable.
            fullView.sprites[spriteIds[0]].bitmaps[0] = challengeBackgroundSmall;
            fullView.sprites[spriteIds[1]].bitmaps[0] = challengeBackgroundSmall;
            fullView.sprites[spriteIds[2]].bitmaps[0] = challengeBackgroundSmall;
            Bitmap challengeInfo = loadDrawable("gui_challenged", 230, 130, decodeOptions);

            fullView.sprites[spriteIds[0]].bitmaps[1] = challengeInfo;

            //buttons (DEFAULT)
            Bitmap butsettings = loadDrawable("button_settings_default", 92, 78, decodeOptions);
            // For each navigation button, frame 0 holds the default image and frame 1 the pressed
            // image. The touch listener swaps their active flags on down and up.
            fullView.sprites[guiElementIds[3]].bitmaps[0] = butsettings;
            Bitmap buthalloffame = loadDrawable("button_halloffame_default", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[4]].bitmaps[0] = buthalloffame;
            Bitmap butdragon = loadDrawable("button_dragon_default", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[5]].bitmaps[0] = butdragon;
            Bitmap butfeed = loadDrawable("button_feed_default", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[6]].bitmaps[0] = butfeed;
            Bitmap butpvp = loadDrawable("button_pvp_default", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[7]].bitmaps[0] = butpvp;
            Bitmap butexpedition = loadDrawable("button_explore_default", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[8]].bitmaps[0] = butexpedition;
            Bitmap buttraining = loadDrawable("button_train_default", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[9]].bitmaps[0] = buttraining;
            //info
            Bitmap butInfo = loadDrawable("button_info_default", 54, 54, decodeOptions);
            fullView.sprites[guiElementIds[20]].bitmaps[0] = butInfo;
            Bitmap butIntro = loadDrawable("button_introduction_default", 162, 54, decodeOptions);
            fullView.sprites[guiElementIds[21]].bitmaps[0] = butIntro;
            Bitmap butManual = loadDrawable("button_manual_default", 162, 54, decodeOptions);
            fullView.sprites[guiElementIds[22]].bitmaps[0] = butManual;
            Bitmap butCloseScroll = loadDrawable("button_closescroll", 50, 50, decodeOptions);
            fullView.sprites[guiElementIds[23]].bitmaps[0] = butCloseScroll;


            //Buttons (HOVER)
            Bitmap butsettingsOver = loadDrawable("button_settings_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[3]].bitmaps[1] = butsettingsOver;
            Bitmap buthalloffameOver = loadDrawable("button_halloffame_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[4]].bitmaps[1] = buthalloffameOver;
            Bitmap butdragonOver = loadDrawable("button_dragon_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[5]].bitmaps[1] = butdragonOver;
            Bitmap butfeedOver = loadDrawable("button_feed_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[6]].bitmaps[1] = butfeedOver;
            Bitmap butpvpOver = loadDrawable("button_pvp_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[7]].bitmaps[1] = butpvpOver;
            Bitmap statuslight = loadDrawable("statuslight", 18, 18, decodeOptions);
            // The PvP button's status light is frame 2. onLoad, called below, sets a filter on
            // exactly that frame, so the bitmap must be assigned first.
            fullView.sprites[guiElementIds[7]].bitmaps[2] = statuslight;


            // onLoad sits here for the ordering reason above: it needs the light bitmap in frame 2
            // of guiElementIds[7].
            onLoad();
            Bitmap butexpeditionOver = loadDrawable("button_explore_pressed", Math.round(92), Math.round(78), decodeOptions);
            fullView.sprites[guiElementIds[8]].bitmaps[1] = butexpeditionOver;
            Bitmap butTrainingOver = loadDrawable("button_train_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[9]].bitmaps[1] = butTrainingOver;
            //info
            Bitmap butInfoOver = loadDrawable("button_info_pressed", 54, 54, decodeOptions);
            fullView.sprites[guiElementIds[20]].bitmaps[1] = butInfoOver;
            Bitmap butIntroOver = loadDrawable("button_introduction_pressed", 162, 54, decodeOptions);
            fullView.sprites[guiElementIds[21]].bitmaps[1] = butIntroOver;
            Bitmap butManualOver = loadDrawable("button_manual_pressed", 162, 54, decodeOptions);
            fullView.sprites[guiElementIds[22]].bitmaps[1] = butManualOver;

            Bitmap lightGrey = loadDrawable("popup_background_lightgrey", 1, 1, decodeOptions);
            fullView.sprites[guiElementIds[10]].bitmaps[0] = lightGrey;
            // The question mark is sized to half the explore button's height in both directions; a
            // 234 px button gives a 117 px square. The same bitmap is shared by all seven label
            // sprites.
            Bitmap questionMark = loadDrawableScaled("questionmark2", Math.round(fullView.sprites[guiElementIds[8]].getHeight2()*0.5f), Math.round(fullView.sprites[guiElementIds[8]].getHeight2()*0.5f), decodeOptions);
            for (int i = 1; i <= 7; i++){
                fullView.sprites[guiElementIds[i+10]].bitmaps[1] = questionMark;
            }
            Bitmap blackBackground = loadDrawable("popup_background_black", 1, 1, decodeOptions);
            for (int i = 1; i <= 7; i++){
                fullView.sprites[guiElementIds[i+10]].bitmaps[0] = blackBackground;
            }
            // The scroll is scaled to 78.5 % of the screen width and 84.5 % of its height; a
            // 1920x1080 screen gives 1507x913 before any further scaling.
            Bitmap scrollBackground = loadDrawableScaled("gui_scroll", Math.round(StartScreen.screenWidth*0.785f), Math.round(StartScreen.screenHeight*0.845f), decodeOptions);
            fullView.sprites[guiElementIds[18]].bitmaps[0] = scrollBackground;
            Bitmap pixel = loadDrawable("popup_background_lightgrey", 1,1,decodeOptions);
            fullView.sprites[guiElementIds[19]].bitmaps[0] = pixel;
            // The hall of fame button is put back at dp40, as at the end of the build.
            fullView.sprites[guiElementIds[4]].setY(DensityUtils.dpToPx(40));

            //log
            Bitmap left = loadDrawable("battle_log_frame_left", 20, 377, decodeOptions);
            fullView.sprites[guiElementIds[27]].bitmaps[0] = left;
            Bitmap right = loadDrawable("battle_log_frame_right", 20, 377, decodeOptions);
            fullView.sprites[guiElementIds[27]].bitmaps[1] = right;
            // The width is 60 % of the screen converted with pxToDp, the same unit as the other
            // size arguments to loadDrawable. A 1920 px screen gives 1152 px before conversion.
            Bitmap bottom = loadDrawable("game_log_frame_bottom", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.6f)), 31, decodeOptions);
            fullView.sprites[guiElementIds[27]].bitmaps[2] = bottom;
            Bitmap moretext = loadDrawable("battle_log_moretext", 13, 3, decodeOptions);
            fullView.sprites[guiElementIds[27]].bitmaps[3] = moretext;



            Bitmap chat = loadDrawable("game_log_frame_message", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.6f)), 45, decodeOptions);
            fullView.sprites[guiElementIds[24]].bitmaps[1] = chat;
            Bitmap send = loadDrawable("button_send", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.085f)), DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.085f*0.62f)), decodeOptions);
            fullView.sprites[guiElementIds[24]].bitmaps[2] = send;

            // One black pixel is shared as frame 0 by the chat bar, log background and log text
            // sprites.
            Bitmap lightgrey = loadDrawable("popup_background_black", 1, 1, decodeOptions);
            fullView.sprites[guiElementIds[24]].bitmaps[0] = lightgrey;
            fullView.sprites[guiElementIds[25]].bitmaps[0] = lightgrey;
            fullView.sprites[guiElementIds[26]].bitmaps[0] = lightgrey;

            //load closed bar data
            Bitmap barClosed = loadDrawable("game_log_frame_top", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.6f)), 33, decodeOptions);
            fullView.sprites[guiElementIds[28]].bitmaps[0] = barClosed;
            Bitmap posttext = loadDrawable("battle_log_moretext", 13, 3, decodeOptions);
            fullView.sprites[guiElementIds[28]].bitmaps[1] = posttext;

            Bitmap expand = loadDrawable("battle_log_expand", 10, 10, decodeOptions);
            fullView.sprites[guiElementIds[28]].bitmaps[2] = expand;

            Bitmap contract = loadDrawable("battle_log_contract", 10, 10, decodeOptions);
            fullView.sprites[guiElementIds[28]].bitmaps[3] = contract;

            // The closed bar's light is 16x16, against 18x18 on the PvP button. onLoad's filter is
            // not reapplied to this frame.
            Bitmap statusLight = loadDrawable("statuslight", 16, 16, decodeOptions);
            fullView.sprites[guiElementIds[28]].bitmaps[4] = statusLight;
            // Cleared only after every frame is written, so a later onResume without another
            // switchActivity skips the reload.
            returnedFromBattle = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The build needs running to be true and the static activityLoaded to be false. Focus
        // changes after the build only reach the log line at the end.
        if (running == true && Boolean.valueOf(activityLoaded) == false) {
            DebugLog.logVerbose("CREATING ACTIVITY", "true");
            // onResume also creates the sound player when it is missing. This check covers focus
            // events that arrive without it.
            if (soundPlayer == null){
                initSounds();
            }
            // A new ServerThread is created on every build with the enemy handler, and start3 runs
            // before any sprite exists.
            pvpClient = new ServerThread(this, enemy);
            pvpClient.start3();
            // initLayout must come before any addBitmapSprite or addTextSprite below, because it
            // fills guiElementIds and spriteIds.
            initLayout();

            fullView.setBaseFPS(25);
            // The view receives the player handler, whose handleMessage echoes chat input during
            // typing.
            fullView.setHandler(player);
            fullView.setDrawEnabled(true);
            //Content
            BitmapLoader b = new BitmapLoader();
            BitmapTransformer t = new BitmapTransformer();
            int viewHeight = StartScreen.screenHeight;
            // Under low memory the transformer halves the decoded images. The dragon sprite later
            // receives the matching inverse scale.
            if (MemoryUtils.isMemoryLow() == true) {
                t.setScale(true, 0.5f);
            }

            int patternIndex = storedPrefs.getInt("patterntype", 1);
            int dragonIndex = storedPrefs.getInt("race", 1);

            int frames = 24;
            int originalHeight = Math.round(StartScreen.screenHeight * 0.4278f);
            int originalWidth1frame = Math.round(originalHeight * 1.4035f);
            int originalWidth = originalWidth1frame * frames;

            //Load dragonskin
            int bodyId = getResources().getIdentifier("dragonrace" + String.valueOf(dragonIndex), "drawable", StartScreen.packageName);
            Bitmap dragonSkin = b.decodeSized(bodyId, originalWidth, originalHeight, decodeOptions);

            dragonSkin = t.scaleToPxTiles(dragonSkin, originalWidth, originalHeight, true, frames);
            // The third argument is at least the number of frames later added to the sprite: 2
            // here for body and pattern, 3 for the PvP button, 4 for the log frame.
            fullView.addBitmapSprite(dragonSlot, dragonSkin, 2, 0);
            fullView.sprites[dragonSlot].setActive(0, true);
            fullView.sprites[dragonSlot].setSpriteFrameCount(0, frames);
            fullView.sprites[dragonSlot].resetSize(0);

            //Load patternskin
            if (patternIndex > 0) {
                int id = getResources().getIdentifier("skinpattern" + String.valueOf(patternIndex), "drawable", StartScreen.packageName);
                Bitmap pattern = b.decodeSized(id, originalWidth, originalHeight, decodeOptions);
                pattern = t.scaleToPxTiles(pattern, originalWidth, originalHeight, true, frames);
                fullView.sprites[dragonSlot].addFrame(1, pattern);
                fullView.sprites[dragonSlot].setActive(1, true);
                fullView.sprites[dragonSlot].setSpriteFrameCount(1, frames);
                fullView.sprites[dragonSlot].resetSize(1);
            } else {
                Bitmap pattern = loadDrawable("popup_background_black", 1, 1, decodeOptions);
                fullView.sprites[dragonSlot].addFrame(1, pattern);
                fullView.sprites[dragonSlot].setSpriteSize(1, 0, 0);
                fullView.sprites[dragonSlot].setActive(1, false);
            }

            fullView.setSpriteSize(dragonSlot, 25);
            // The dragon's anchor is 19 % across and 42 % down; on 1920x1080 that is x 365 and y
            // 454.
            fullView.moveSprite(dragonSlot, Math.round(StartScreen.screenWidth * 0.19f), Math.round(viewHeight * 0.42f));
            fullView.sprites[dragonSlot].setDrawEnabled(true);
            fullView.sprites[dragonSlot].setDrawAllFrames(true);
            fullView.sprites[dragonSlot].resetFrameIndices(0, 1);

            //get user color adjustments and adjust if needed
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    storedPrefs.getInt("skincolorbri", 1),
                    storedPrefs.getInt("skincolorcon", 1),
                    storedPrefs.getInt("skincolorsat", 1),
                    storedPrefs.getInt("skincolorhue", 1));
            fullView.sprites[dragonSlot].setFilter(0, activeFilter);

            // The pattern filter is built only when a pattern exists, so the placeholder frame
            // gets no filter.
            if (patternIndex > 0) {
                activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                        storedPrefs.getInt("patterncolorbri", 1),
                        storedPrefs.getInt("patterncolorcon", 1),
                        storedPrefs.getInt("patterncolorsat", 1),
                        storedPrefs.getInt("patterncolorhue", 1));
                fullView.sprites[dragonSlot].setFilter(1, activeFilter);
            }

            fullView.sprites[dragonSlot].setScale(t.getInverseScale());
            t.setScale(false, 1);

            //popup challenge
            Bitmap challengeInfo = loadDrawable("gui_challenged", 230, 130, decodeOptions);

            // Challenge popup: frame 0 is the stretched black pixel and frame 1 the info graphic
            // loaded above. Every later measure uses frame 1's scaled size.
            fullView.addTextSprite(spriteIds[0], "popup_background_black", 2, 20);
            fullView.sprites[spriteIds[0]].addFrame(1, challengeInfo);
            // Frame 0 takes frame 1's width and 78 % of its height: a 300 px tall graphic gives
            // round(66) = 66 removed, leaving 234 px. The offset set next shifts that frame down
            // by the same 66 px.
            fullView.sprites[spriteIds[0]].setSpriteSizeAt(0, Math.round(fullView.sprites[spriteIds[0]].getScaledWidth(1, 1)), fullView.sprites[spriteIds[0]].getScaledHeight(1, 1) - Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1, 1)*0.22f));
            // The popup starts fully above the screen, at y = -dp10 - height, centred
            // horizontally. switchActivity returns it to that same height.
            fullView.moveSprite(spriteIds[0], StartScreen.screenWidth / 2 - fullView.sprites[spriteIds[0]].getScaledWidth(1, 1) / 2, -DensityUtils.dpToPx(10) - fullView.sprites[spriteIds[0]].getScaledHeight(1, 1));
            fullView.sprites[spriteIds[0]].setOffset(0, 0, Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1,1)*0.22f));
            fullView.sprites[spriteIds[0]].setDrawAllFrames(true);
            fullView.sprites[spriteIds[0]].setTintAlphaAt(0, 0);
            fullView.sprites[spriteIds[0]].setCenterAlignedAll(true);
            fullView.sprites[spriteIds[0]].setDrawEnabled(true);

            //pvp bet counter text
            fullView.addTextSprite(spriteIds[1], "popup_background_black", 1, 1);
            // The counter's x is the popup's x plus 17.16 % of its width, minus half the counter's
            // own width. With a 460 px popup that is 79 px in, less the half width.
            fullView.setSpriteOffset(spriteIds[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            fullView.moveSprite(spriteIds[1], fullView.sprites[spriteIds[0]].getX() + Math.round(fullView.sprites[spriteIds[0]].getScaledWidth(1, 1)*0.1716f) - fullView.sprites[spriteIds[1]].getWidth2() / 2, fullView.sprites[spriteIds[0]].getY());
            fullView.sprites[spriteIds[1]].setOffsetY(0, Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1,1)*0.1292f));
            // The counter starts at "1"; after a tap it shows pvpClient.pvpResponse.
            fullView.sprites[spriteIds[1]].addText("1", -1, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
            fullView.sprites[spriteIds[1]].setCenterAligned(0, true);
            fullView.sprites[spriteIds[1]].setDrawAllFrames(true);
            fullView.sprites[spriteIds[1]].setTintAlphaAt(0, 0);
            fullView.sprites[spriteIds[1]].setDrawEnabled(true);

            fullView.addTextSprite(spriteIds[2], "popup_background_black", 1, 1);
            fullView.setSpriteOffset(spriteIds[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            // The second number sits at 80.94 % of the popup width (372 px in on a 460 px popup).
            // Unlike the counter, it is not shifted back by half its own width.
            fullView.moveSprite(spriteIds[2], fullView.sprites[spriteIds[0]].getX() + Math.round(fullView.sprites[spriteIds[0]].getScaledWidth(1, 1)*0.8094f), fullView.sprites[spriteIds[0]].getY());
            fullView.sprites[spriteIds[2]].setOffsetY(0, Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1,1)*0.1292f));
            fullView.sprites[spriteIds[2]].addText("10", -1, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
            fullView.sprites[spriteIds[2]].setDrawAllFrames(true);
            fullView.sprites[spriteIds[2]].setTintAlphaAt(0, 0);
            fullView.sprites[spriteIds[2]].setDrawEnabled(true);




            //guis
            Bitmap butsettings = loadDrawable("button_settings_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[3], butsettings, 2, 0);
            fullView.sprites[guiElementIds[3]].resetSize(0);
            Bitmap butsettingsOver = loadDrawable("button_settings_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[3]].addFrame(1, butsettingsOver);
            fullView.sprites[guiElementIds[3]].resetSize(1);
            fullView.sprites[guiElementIds[3]].setActive(1, false);
            // Settings sits 10 dp from the top-left corner. The other buttons go to the left
            // middle, bottom-left, top-right, right middle and bottom-right, and hall of fame to
            // the top centre.
            fullView.moveSprite(guiElementIds[3], DensityUtils.dpToPx(10), DensityUtils.dpToPx(10));
            fullView.sprites[guiElementIds[3]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[3]].setDrawAllFrames(true);

            Bitmap buthalloffame = loadDrawable("button_halloffame_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[4], buthalloffame, 2, 0);
            fullView.sprites[guiElementIds[4]].resetSize(0);
            Bitmap buthalloffameOver = loadDrawable("button_halloffame_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[4]].addFrame(1, buthalloffameOver);
            fullView.sprites[guiElementIds[4]].resetSize(1);
            fullView.sprites[guiElementIds[4]].setActive(1, false);
            // Centred using the pressed bitmap's width. Its y of 0 is replaced by dp40 at the end
            // of the build.
            fullView.moveSprite(guiElementIds[4], StartScreen.screenWidth / 2 - buthalloffameOver.getWidth() / 2, 0);
            fullView.sprites[guiElementIds[4]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[4]].setDrawAllFrames(true);

            Bitmap butdragon = loadDrawable("button_dragon_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[5], butdragon, 2, 0);
            fullView.sprites[guiElementIds[5]].resetSize(0);
            Bitmap butdragonOver = loadDrawable("button_dragon_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[5]].addFrame(1, butdragonOver);
            fullView.sprites[guiElementIds[5]].resetSize(1);
            fullView.sprites[guiElementIds[5]].setActive(1, false);
            fullView.moveSprite(guiElementIds[5], DensityUtils.dpToPx(10), StartScreen.screenHeight / 2 - butdragonOver.getHeight() / 2);
            fullView.sprites[guiElementIds[5]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[5]].setDrawAllFrames(true);

            Bitmap butfeed = loadDrawable("button_feed_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[6], butfeed, 2, 0);
            fullView.sprites[guiElementIds[6]].resetSize(0);
            Bitmap butfeedOver = loadDrawable("button_feed_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[6]].addFrame(1, butfeedOver);
            fullView.sprites[guiElementIds[6]].resetSize(1);
            fullView.sprites[guiElementIds[6]].setActive(1, false);
            fullView.moveSprite(guiElementIds[6], DensityUtils.dpToPx(10), StartScreen.screenHeight - (butfeedOver.getHeight() + DensityUtils.dpToPx(10)));
            fullView.sprites[guiElementIds[6]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[6]].setDrawAllFrames(true);

            Bitmap butpvp = loadDrawable("button_pvp_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[7], butpvp, 3, 0);
            fullView.sprites[guiElementIds[7]].resetSize(0);
            Bitmap butpvpOver = loadDrawable("button_pvp_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[7]].addFrame(1, butpvpOver);
            fullView.sprites[guiElementIds[7]].resetSize(1);
            fullView.sprites[guiElementIds[7]].setActive(1, false);
            Bitmap statuslight = loadDrawable("statuslight", 18, 18, decodeOptions);
            fullView.sprites[guiElementIds[7]].addFrame(2, statuslight);
            fullView.sprites[guiElementIds[7]].resetSize(2);
            fullView.sprites[guiElementIds[7]].setActive(2, true);
            // The status light offset is fixed at 37 and 45, unlike the screen-relative offsets
            // used elsewhere.
            fullView.sprites[guiElementIds[7]].setOffsetRaw(2, 37, 45);

            // onLoad is called here for the same reason as in loadTextures: frame 2 of the PvP
            // button must exist before it sets the filter.
            onLoad();

            // The PvP button is placed after onLoad, using frame 1's width, 10 dp in from the
            // right edge.
            fullView.moveSprite(guiElementIds[7], StartScreen.screenWidth - (fullView.sprites[guiElementIds[7]].bitmaps[1].getWidth() + DensityUtils.dpToPx(10)), DensityUtils.dpToPx(10));
            fullView.sprites[guiElementIds[7]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[7]].setDrawAllFrames(true);

            Bitmap butexpedition = loadDrawable("button_explore_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[8], butexpedition, 2, 0);
            fullView.sprites[guiElementIds[8]].resetSize(0);
            Bitmap butexpeditionOver = loadDrawable("button_explore_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[8]].addFrame(1, butexpeditionOver);
            fullView.sprites[guiElementIds[8]].resetSize(1);
            fullView.sprites[guiElementIds[8]].setActive(1, false);
            fullView.moveSprite(guiElementIds[8], StartScreen.screenWidth - (butexpeditionOver.getWidth() + DensityUtils.dpToPx(10)), StartScreen.screenHeight / 2 - butexpeditionOver.getHeight() / 2);
            fullView.sprites[guiElementIds[8]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[8]].setDrawAllFrames(true);

            Bitmap buttraining = loadDrawable("button_train_default", 92, 78, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[9], buttraining, 2, 0);
            fullView.sprites[guiElementIds[9]].resetSize(0);
            Bitmap buttrainingOver = loadDrawable("button_train_pressed", 92, 78, decodeOptions);
            fullView.sprites[guiElementIds[9]].addFrame(1, buttrainingOver);
            fullView.sprites[guiElementIds[9]].resetSize(1);
            fullView.sprites[guiElementIds[9]].setActive(1, false);
            fullView.moveSprite(guiElementIds[9], StartScreen.screenWidth - (buttrainingOver.getWidth() + DensityUtils.dpToPx(10)), StartScreen.screenHeight - (buttrainingOver.getHeight() + DensityUtils.dpToPx(10)));
            fullView.sprites[guiElementIds[9]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[9]].setDrawAllFrames(true);

            //grey popup backround
            Bitmap lightGrey = loadDrawable("popup_background_lightgrey", 1, 1, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[10], lightGrey, 1, 1);
            // The grey overlay covers the whole screen at tint alpha 80 and is drawn only in info
            // mode.
            fullView.sprites[guiElementIds[10]].setSizeAll(StartScreen.screenWidth, StartScreen.screenHeight);
            fullView.sprites[guiElementIds[10]].setDrawEnabled(false);
            fullView.sprites[guiElementIds[10]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[10]].setTintAlpha(80);

            //popup items
            Bitmap questionMark = loadDrawableScaled("questionmark2", Math.round(fullView.sprites[guiElementIds[8]].getHeight2()*0.5f), Math.round(fullView.sprites[guiElementIds[8]].getHeight2()*0.5f), decodeOptions);
            // Seven label sprites, indices 11 to 17, are created hidden. Frame 0's offset pulls
            // the text left by half the sprite's 300 px width, and frame 1's offset places the
            // question mark above it by 1.1 times its height.
            for (int i = 1; i <= 7; i++){
                fullView.addTextSprite(guiElementIds[i+10], "popup_background_black", 2, 1);
                fullView.sprites[guiElementIds[i+10]].setSize(300, 100);
                fullView.sprites[guiElementIds[i+10]].setTintAlphaAt(0, 0);
                fullView.sprites[guiElementIds[i+10]].addFrame(1, questionMark);
                fullView.sprites[guiElementIds[i+10]].resetSize(1);
                fullView.sprites[guiElementIds[i+10]].setOffset(0, -Math.round((float) fullView.sprites[guiElementIds[i+10]].getWidth2() / 2), 0);
                fullView.sprites[guiElementIds[i+10]].setOffset(1, -Math.round((float) questionMark.getWidth() / 2), -Math.round((float) questionMark.getHeight()*1.1f));
                fullView.sprites[guiElementIds[i+10]].setCenterAlignedAll(true);
                fullView.sprites[guiElementIds[i+10]].setDrawEnabled(false);
                fullView.sprites[guiElementIds[i+10]].setDrawAllFrames(true);
            }

            // Each label's x is its button's centre and its y is the button's top plus 60 % of its
            // width. A 276 px wide button puts the label 166 px below the button's top.
            fullView.sprites[guiElementIds[11]].addText("Feed", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[11]].setPosition(fullView.sprites[guiElementIds[6]].getX()+fullView.sprites[guiElementIds[6]].getWidth2()/2, fullView.sprites[guiElementIds[6]].getY() + Math.round(fullView.sprites[guiElementIds[6]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[11]].setShadowEnabled(false);
            fullView.sprites[guiElementIds[12]].addText("Dragon", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[12]].setPosition(fullView.sprites[guiElementIds[5]].getX()+fullView.sprites[guiElementIds[5]].getWidth2()/2, fullView.sprites[guiElementIds[5]].getY() + Math.round(fullView.sprites[guiElementIds[5]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[12]].setShadowEnabled(false);
            fullView.sprites[guiElementIds[13]].addText("Settings", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[13]].setPosition(fullView.sprites[guiElementIds[3]].getX()+fullView.sprites[guiElementIds[3]].getWidth2()/2, fullView.sprites[guiElementIds[3]].getY() + Math.round(fullView.sprites[guiElementIds[3]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[13]].setShadowEnabled(false);
            fullView.sprites[guiElementIds[14]].addText("Hall of Fame", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[14]].setPosition(fullView.sprites[guiElementIds[4]].getX()+fullView.sprites[guiElementIds[4]].getWidth2()/2, fullView.sprites[guiElementIds[4]].getY() + Math.round(fullView.sprites[guiElementIds[4]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[14]].setShadowEnabled(false);
            fullView.sprites[guiElementIds[15]].addText("PvP", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[15]].setPosition(fullView.sprites[guiElementIds[7]].getX()+fullView.sprites[guiElementIds[7]].getWidth2()/2, fullView.sprites[guiElementIds[7]].getY() + Math.round(fullView.sprites[guiElementIds[7]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[15]].setShadowEnabled(false);
            fullView.sprites[guiElementIds[16]].addText("Explore", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[16]].setPosition(fullView.sprites[guiElementIds[8]].getX()+fullView.sprites[guiElementIds[8]].getWidth2()/2, fullView.sprites[guiElementIds[8]].getY() + Math.round(fullView.sprites[guiElementIds[8]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[16]].setShadowEnabled(false);
            fullView.sprites[guiElementIds[17]].addText("Train", getResources().getColor(R.color.black), 44, StartScreen.primitiveFont, 1, 0, 0);
            fullView.sprites[guiElementIds[17]].setPosition(fullView.sprites[guiElementIds[9]].getX()+fullView.sprites[guiElementIds[9]].getWidth2()/2, fullView.sprites[guiElementIds[9]].getY() + Math.round(fullView.sprites[guiElementIds[9]].getWidth2()*0.6f));
            fullView.sprites[guiElementIds[17]].setShadowEnabled(false);


            //popup
            Bitmap scrollBackground = loadDrawableScaled("gui_scroll", Math.round(StartScreen.screenWidth*0.785f), Math.round(StartScreen.screenHeight*0.845f), decodeOptions);
            fullView.addBitmapSprite(guiElementIds[18], scrollBackground, 1, 0);
            fullView.sprites[guiElementIds[18]].setDrawEnabled(false);
            fullView.sprites[guiElementIds[18]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[18]].resetSize(0);
            // The scroll is centred horizontally, with its top at 16 % of the screen height; that
            // is round(172.8) = 173 on a 1080 px screen.
            fullView.sprites[guiElementIds[18]].setPosition(Math.round(StartScreen.screenWidth/2f - fullView.sprites[guiElementIds[18]].getWidth2()/2), Math.round(StartScreen.screenHeight*0.16f));
            fullView.addTextSprite(guiElementIds[19], "popup_background_lightgrey", 1, 10);
            // The help text area is 70 % of the scroll's width by 58 % of its height, inset 15 %
            // from the left, which leaves equal side margins, and 18 % from the top.
            fullView.sprites[guiElementIds[19]].setSizeAll(Math.round(fullView.sprites[guiElementIds[18]].getWidth2()*0.7f), Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.58f));
            fullView.sprites[guiElementIds[19]].setPosition(fullView.sprites[guiElementIds[18]].getX() + Math.round(fullView.sprites[guiElementIds[18]].getWidth2()*0.15f), fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.18f));
            fullView.sprites[guiElementIds[19]].setDrawEnabled(false);
            fullView.sprites[guiElementIds[19]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[19]].setTintAlpha(0);

            //buttons
            Bitmap butInfo = loadDrawable("button_info_default", 54, 54, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[20], butInfo, 2, 0);
            fullView.sprites[guiElementIds[20]].resetSize(0);
            Bitmap butInfoOver = loadDrawable("button_info_pressed", 54, 54, decodeOptions);
            fullView.sprites[guiElementIds[20]].addFrame(1, butInfoOver);
            fullView.sprites[guiElementIds[20]].resetSize(1);
            fullView.sprites[guiElementIds[20]].setActive(1, false);
            // Info sits bottom centre. Intro is placed flush against its left edge and manual
            // against its right edge; both start hidden until info mode.
            fullView.moveSprite(guiElementIds[20], StartScreen.screenWidth / 2 - butInfoOver.getWidth() / 2, StartScreen.screenHeight - (butInfoOver.getHeight() + DensityUtils.dpToPx(10)));
            fullView.sprites[guiElementIds[20]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[20]].setDrawAllFrames(true);

            Bitmap butIntro = loadDrawable("button_introduction_default", 162, 54, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[21], butIntro, 2, 0);
            fullView.sprites[guiElementIds[21]].resetSize(0);
            Bitmap butIntroOver = loadDrawable("button_introduction_pressed", 162, 54, decodeOptions);
            fullView.sprites[guiElementIds[21]].addFrame(1, butIntroOver);
            fullView.sprites[guiElementIds[21]].resetSize(1);
            fullView.sprites[guiElementIds[21]].setActive(1, false);
            fullView.moveSprite(guiElementIds[21], fullView.sprites[guiElementIds[20]].getX() - butIntroOver.getWidth(), StartScreen.screenHeight - (butIntroOver.getHeight() + DensityUtils.dpToPx(10)));
            fullView.sprites[guiElementIds[21]].setDrawEnabled(false);
            fullView.sprites[guiElementIds[21]].setDrawAllFrames(true);

            Bitmap butManual = loadDrawable("button_manual_default", 162, 54, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[22], butManual, 2, 0);
            fullView.sprites[guiElementIds[22]].resetSize(0);
            Bitmap butManualOver = loadDrawable("button_manual_pressed", 162, 54, decodeOptions);
            fullView.sprites[guiElementIds[22]].addFrame(1, butManualOver);
            fullView.sprites[guiElementIds[22]].resetSize(1);
            fullView.sprites[guiElementIds[22]].setActive(1, false);
            fullView.moveSprite(guiElementIds[22], fullView.sprites[guiElementIds[20]].getX() + fullView.sprites[guiElementIds[20]].getWidth2(), StartScreen.screenHeight - (butManualOver.getHeight() + DensityUtils.dpToPx(10)));
            fullView.sprites[guiElementIds[22]].setDrawEnabled(false);
            fullView.sprites[guiElementIds[22]].setDrawAllFrames(true);

            Bitmap butCloseScroll = loadDrawable("button_closescroll", 50, 50, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[23], butCloseScroll, 1, 0);
            fullView.sprites[guiElementIds[23]].setDrawEnabled(false);
            fullView.sprites[guiElementIds[23]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[23]].resetSize(0);
            // The close button sits near the scroll's top-right: its right edge is 54 dp in from
            // the scroll's right edge, and it is 12 dp below the scroll's top.
            fullView.sprites[guiElementIds[23]].setPosition(Math.round(fullView.sprites[guiElementIds[18]].getX() + fullView.sprites[guiElementIds[18]].getWidth2() - fullView.sprites[guiElementIds[23]].getWidth2() - DensityUtils.dpToPx(54)), fullView.sprites[guiElementIds[18]].getY() + DensityUtils.dpToPx(12));

            fullView.sprites[guiElementIds[4]].setY(DensityUtils.dpToPx(40));

            //Log
            fullView.logHeight = Math.round(StartScreen.screenHeight*0.56f);

            Bitmap left = loadDrawable("battle_log_frame_left", 20, 377, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[27], left, 4, 0);
            Bitmap right = loadDrawable("battle_log_frame_right", 20, 377, decodeOptions);
            fullView.sprites[guiElementIds[27]].addFrame(1, right);
            Bitmap bottom = loadDrawable("game_log_frame_bottom", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.6f)), 31, decodeOptions);
            fullView.sprites[guiElementIds[27]].addFrame(2, bottom);
            Bitmap moretext = loadDrawable("battle_log_moretext", 13, 3, decodeOptions);
            fullView.sprites[guiElementIds[27]].addFrame(3, moretext);

            // Bottom piece (frame 2) is offset down by the left piece's height minus 10 dp. The
            // "more text" mark (frame 3) is centred under the frame, 1 dp below the left piece.
            fullView.sprites[guiElementIds[27]].setOffsetRaw(2, 0, fullView.sprites[guiElementIds[27]].getScaledHeight(0, 1)-DensityUtils.dpToPx(10));
            fullView.sprites[guiElementIds[27]].setOffsetRaw(3, fullView.sprites[guiElementIds[27]].getScaledWidth(2, 1)/2 - fullView.sprites[guiElementIds[27]].getScaledWidth(3, 1)/2, fullView.sprites[guiElementIds[27]].getScaledHeight(0, 1)+DensityUtils.dpToPx(1));

            // The right piece (frame 1) is pushed to the bottom piece's right end: bottom width
            // minus right width.
            fullView.sprites[guiElementIds[27]].setOffsetRaw(1, fullView.sprites[guiElementIds[27]].getScaledWidth(2, 1)-fullView.sprites[guiElementIds[27]].getScaledWidth(1, 1), 0);
            // The frame's y is -(offsetY[2] - 0.6 x bottom height), which puts the bottom piece's
            // top edge at 60 % of its own height below the screen top, with the rest of the frame
            // above the screen.
            fullView.sprites[guiElementIds[27]].setPosition(StartScreen.screenWidth/2 - fullView.sprites[guiElementIds[27]].getScaledWidth(2, 1)/2, (fullView.sprites[guiElementIds[27]].offsetY[2]-(int) (fullView.sprites[guiElementIds[27]].getScaledHeight(2, 1)*0.6f))*-1);
            fullView.sprites[guiElementIds[27]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[27]].setDrawEnabled(true);
            // Each log sprite calls startMoveTo(..., 0, 0, 100) once it is placed. Later slides
            // use the same call with 1 (openChat) or 2 (expand, collapse, popup exit) as the third
            // argument, followed by moveToYSpeed.
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[27]], 0, 0, 100);

            Bitmap lightgreyFrame = loadDrawable("popup_background_black", 1, 1, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[24], lightgreyFrame, 3, 1);

            Bitmap chat = loadDrawable("game_log_frame_message", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.6f)), 45, decodeOptions);
            // Frame 0, the black backing, is the message bitmap's size less 16 dp in width and 8
            // dp in height.
            fullView.sprites[guiElementIds[24]].setSpriteSizeAt(0, chat.getWidth()-DensityUtils.dpToPx(16), chat.getHeight()-DensityUtils.dpToPx(8));
            fullView.sprites[guiElementIds[24]].addFrame(1, chat);
            Bitmap send = loadDrawable("button_send", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.085f)), DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.085f*0.62f)), decodeOptions);
            fullView.sprites[guiElementIds[24]].addFrame(2, send);

            // The chat bar starts 8 dp in from the frame's left and 24 dp above the bottom of the
            // left piece.
            fullView.sprites[guiElementIds[24]].setPosition(fullView.sprites[guiElementIds[27]].getX() + DensityUtils.dpToPx(8), fullView.sprites[guiElementIds[27]].getY() + fullView.sprites[guiElementIds[27]].getScaledHeight(0, 1)-DensityUtils.dpToPx(24));
            fullView.sprites[guiElementIds[24]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[24]].setDrawEnabled(true);
            fullView.sprites[guiElementIds[24]].addText("Enter Message...", -5395027, 26, StartScreen.semiboldFont,1f,1.3f,0.1f);
            fullView.sprites[guiElementIds[24]].setOffsetRaw(1, -8, 0);
            // The send button is offset to the message frame's right end, less its own width and
            // 16 dp. The touch listener's frame-2 hit test depends on this placement.
            fullView.sprites[guiElementIds[24]].setOffsetRaw(2, fullView.sprites[guiElementIds[24]].getScaledWidth(1, 1)-fullView.sprites[guiElementIds[24]].getScaledWidth(2, 1)-DensityUtils.dpToPx(16), 0);
            fullView.sprites[guiElementIds[24]].setTintAlphaAt(0, 170);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[24]], 0, 0, 100);

            lightgreyFrame = loadDrawable("popup_background_black", 1, 1, decodeOptions);
            fullView.addBitmapSprite(guiElementIds[25], lightgreyFrame, 2, 0);
            // setSpriteOffset receives the frame's inner width (bottom piece minus right piece)
            // and the left piece's height plus half the bottom piece's height.
            fullView.setSpriteOffset(guiElementIds[25], fullView.sprites[guiElementIds[27]].getScaledWidth(2, 1)-fullView.sprites[guiElementIds[27]].getScaledWidth(1, 1), fullView.sprites[guiElementIds[27]].getScaledHeight(1, 1)+fullView.sprites[guiElementIds[27]].getScaledHeight(2, 1)/2);
            fullView.moveSprite(guiElementIds[25], fullView.sprites[guiElementIds[27]].getX() + fullView.sprites[guiElementIds[27]].getScaledWidth(1, 1)/2, fullView.sprites[guiElementIds[27]].getY());

            fullView.sprites[guiElementIds[25]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[25]].setTintAlphaAt(0, 170);
            fullView.sprites[guiElementIds[25]].setDrawEnabled(true);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[25]], 0, 0, 100);

            fullView.addBitmapSprite(guiElementIds[26], lightgreyFrame, 2, 150);
            fullView.setSpriteOffset(guiElementIds[26], fullView.sprites[guiElementIds[25]].getWidth2(), 0);
            // The log text starts at the bottom piece's top edge; the same value is recorded below
            // as logTextOpenY.
            fullView.moveSprite(guiElementIds[26], fullView.sprites[guiElementIds[27]].getX() + fullView.sprites[guiElementIds[27]].getScaledWidth(1, 1)/2, fullView.sprites[guiElementIds[27]].getY() + fullView.sprites[guiElementIds[27]].offsetY[2]);
            fullView.sprites[guiElementIds[26]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[26]].setTintAlphaAt(0, 0);
            fullView.sprites[guiElementIds[26]].setDrawEnabled(true);
            fullView.spriteIndex.setForceVisible(guiElementIds[26], true);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[26]], 0, 0, 100);

            // Every character starts hidden, so no log text shows until a scroll marks characters
            // visible. The inner bound uses row 0's length for every row, so rows must be at least
            // that long.
            for (int i = 0; i < fullView.sprites[guiElementIds[26]].charVisible.length; i++){
                for (int t2 = 0; t2 < fullView.sprites[guiElementIds[26]].charVisible[0].length; t2++){
                    fullView.sprites[guiElementIds[26]].charVisible[i][t2] = false;
                }
            }


            //closed bar log
            Bitmap barClosed = loadDrawable("game_log_frame_top", DensityUtils.pxToDp(Math.round(StartScreen.screenWidth*0.6f)), 33, decodeOptions);
            // Closed bar frames: 0 is the bar, 1 the "more text" mark, 2 expand, 3 contract
            // (starting inactive), 4 the status light.
            fullView.addBitmapSprite(guiElementIds[28], barClosed, 6, 0);
            Bitmap posttext = loadDrawable("battle_log_moretext", 13, 3, decodeOptions);
            fullView.sprites[guiElementIds[28]].addFrame(1, posttext);

            Bitmap expand = loadDrawable("battle_log_expand", 10, 10, decodeOptions);
            fullView.sprites[guiElementIds[28]].addFrame(2, expand);

            Bitmap contract = loadDrawable("battle_log_contract", 10, 10, decodeOptions);
            fullView.sprites[guiElementIds[28]].addFrame(3, contract);
            fullView.sprites[guiElementIds[28]].setActive(3, false);

            Bitmap statusLight = loadDrawable("statuslight", 16, 16, decodeOptions);
            fullView.sprites[guiElementIds[28]].addFrame(4, statusLight);
            fullView.sprites[guiElementIds[28]].setActive(4, true);

            fullView.sprites[guiElementIds[28]].setPosition(fullView.sprites[guiElementIds[27]].getX(), 0);
            // Frame 1 is centred at 75 % of the bar height, expand and contract share the spot at
            // 83 % across and 45 % down, and the light sits at 6 % across and 42 % down.
            fullView.sprites[guiElementIds[28]].setOffsetRaw(1, fullView.sprites[guiElementIds[28]].getScaledWidth(0, 1)/2 - fullView.sprites[guiElementIds[28]].getScaledWidth(1, 1)/2, Math.round(fullView.sprites[guiElementIds[28]].getScaledHeight(0, 1)*0.75f));
            fullView.sprites[guiElementIds[28]].setOffsetRaw(2, Math.round(fullView.sprites[guiElementIds[28]].getScaledWidth(0, 1)*0.83f), Math.round(fullView.sprites[guiElementIds[28]].getScaledHeight(0, 1)*0.45f));
            fullView.sprites[guiElementIds[28]].setOffsetRaw(3, Math.round(fullView.sprites[guiElementIds[28]].getScaledWidth(0, 1)*0.83f), Math.round(fullView.sprites[guiElementIds[28]].getScaledHeight(0, 1)*0.45f));
            fullView.sprites[guiElementIds[28]].setOffsetRaw(4, Math.round(fullView.sprites[guiElementIds[28]].getScaledWidth(0, 1)*0.06f), Math.round(fullView.sprites[guiElementIds[28]].getScaledHeight(0, 1)*0.42f));
            // The light starts with this filter. onUnload switches it to an all-zero filter when
            // unread rows arrive, and openChat restores this one.
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -255,
                    0);
            fullView.sprites[guiElementIds[28]].setFilter(4, activeFilter);
            fullView.sprites[guiElementIds[28]].setDrawAllFrames(true);
            fullView.sprites[guiElementIds[28]].setDrawEnabled(true);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[28]], 0, 0, 100);


            //Check size of log
            fullView.logTextOpenY = fullView.sprites[guiElementIds[27]].getY() + fullView.sprites[guiElementIds[27]].offsetY[2];
            fullView.logTextClosedY = fullView.logTextOpenY - fullView.logHeight;
            fullView.logClosedY = fullView.sprites[guiElementIds[27]].getY();

            fullView.logOpenY = fullView.sprites[guiElementIds[27]].getY() + fullView.logHeight;
            fullView.updateEnabled = true;


            //chat
            TextView sendMessage = findViewById(R.id.insertchatmessage);
            ViewGroup.LayoutParams params = sendMessage.getLayoutParams();
            params.width = Math.round(fullView.sprites[guiElementIds[24]].getWidth2());
            params.height = Math.round(fullView.sprites[guiElementIds[24]].getHeight2());
            sendMessage.setLayoutParams(params);

            findViewById(R.id.insertchatmessage).setX(fullView.sprites[guiElementIds[24]].getX());
            findViewById(R.id.insertchatmessage).setY(StartScreen.screenHeight);

            // After all sprites exist, spriteIndex gets a count of 45 and every entry is
            // deactivated before resetSprites.
            fullView.spriteIndex.setCount(45);
            fullView.spriteIndex.deactivateAll();
            fullView.resetSprites();


            findViewById(R.id.homedefaultbackground).setVisibility(View.VISIBLE);
            // The network client is restarted and the draw loop resumed before the first request
            // below is queued.
            if (pvpClient != null){
                pvpClient.restart();
            }

            if (fullView != null){
                fullView.resumeLoop();
            }

            // The first request asks for the log. Request type, log turn and requestUpdate are set
            // in this order before markReady.
            pvpClient.setRequestType("Request");
            pvpClient.appendPvpLogTurn();
            pvpClient.requestUpdate();

            pvpClient.markReady();
            // Drawing starts once the first update request is queued.
            fullView.requestStop();
            activityLoaded = true;

            // A saved battleid sends the player straight to Battle, 700 ms after the build.
            // Otherwise, a player above level 3 whose name still contains "Dragon", the default,
            // and who has no stored email is sent to registration; for example level 4, name
            // Dragon, no email.
            if (storedPrefs.getInt("battleid", 0) != 0) {
                SystemClock.sleep(700);
                switchScreen(Battle.class, 1, "LOADBATTLE");

            } else if (storedPrefs.getInt("level", 0) > 3) {
                if (String.valueOf(storedPrefs.getString("name", "Dragon")).contains("Dragon")) {
                    if (String.valueOf(new UserDataStore().loadEntry(this, "email")).equals("")) {
                        switchScreen(RequestForm.class, 1, "REGISTER");
                    }
                }

            }


        }
        DebugLog.logVerbose("On window Focus", "true");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so code reached from the base onCreate already sees it.
        activityContext = this;
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && isLandscape == true) {
            GameInitializer.initialize(this, true);
        }

        // freeSquare is free memory in MB divided by the square of dpToPx(10). If that returns 30,
        // the divisor is 900, and 300 MB free gives 0.333, which logs "small resources". Nothing
        // else reads the result.
        long freeSquareNeeded = DensityUtils.dpToPx(10) * DensityUtils.dpToPx(10);
        float freeSquare = (float) MemoryUtils.getFreeMemoryMb() / freeSquareNeeded;
        DebugLog.logVerbose("Should load", String.valueOf(freeSquare));
        if (freeSquare < 0.4f){
            DebugLog.logVerbose("Should load", "small resources");
        } else {
            DebugLog.logVerbose("Should load", "default resources");
        }

        DebugLog.logVerbose("ONCREATE", "ONcreate!");
        setContentView(R.layout.activity_home_default);

        fullView = findViewById(R.id.homedefaultcv);
        mainView = fullView.selfRef;

        // The background is at least 16:9 of the screen height. 1920x1080 gives 1920; a 1440x1080
        // screen still gets 1920, wider than the screen; 2340x1080 gives 2340.
        float ratio = Math.max(1.7778f, (float) StartScreen.screenWidth/(float) StartScreen.screenHeight); // W / H;
        int w = Math.round(StartScreen.screenHeight*ratio);
        int vb = StartScreen.screenHeight;

        ImageView homedeufltBackgroundLorge = (ImageView) findViewById(R.id.homedefaultbackground);
        ViewGroup.LayoutParams params = homedeufltBackgroundLorge.getLayoutParams();
        params.width = w;
        params.height = vb;
        homedeufltBackgroundLorge.setLayoutParams(params);

        RelativeLayout frame = (RelativeLayout) findViewById(R.id.dynamicheadframe);
        View v;
        // Every child of dynamicheadframe except the one tagged "cv" gets its own touch listener,
        // and so does the frame itself. Each child must carry a tag, since getTag().toString()
        // runs on every one.
        for (int i = 0; i < frame.getChildCount(); i++){
            v = frame.getChildAt(i);
            if (v.getTag().toString().equals("cv") == false){
                v.setOnTouchListener(new HomeTouchListener());
            }
        }
        frame.setOnTouchListener(new HomeTouchListener());


        chatInput = (EditText) findViewById(R.id.insertchatmessage);

        chatInput = (EditText) findViewById(R.id.insertchatmessage);

        // The editor listener sends on the IME send action, so a message can go from the keyboard
        // as well as from the send button sprite.
        chatInput.setOnEditorActionListener(new HomeEditorActionListener());

        // A landscape recreate clears the loaded flag, so the next focus event rebuilds sprites
        // for the new view.
        if (savedInstanceState != null && isLandscape == true) {
            activityLoaded = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action, and any other item goes to super.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One instance per view. Each sees the raw screen coordinates, so the sprite hit tests work
     * the same whichever view received the touch.
     */
    public class HomeTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returns true while not built or not running, which consumes the event without acting
            // on it.
            if (activityLoaded == false || running == false) return true;

            // touchDownLock is set on down and cleared on up or cancel. A second down before then is
            // ignored, so only one gesture is tracked at a time.
            if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(touchDownLock).equals(Boolean.FALSE)){
                touchDownLock = true;
                touchEnabled = true;

                // Raw coordinates are in screen space, the same space as the sprite positions
                // computed from StartScreen.screenWidth and screenHeight.
                float clickXpos2 = event.getRawX();
                float clickYpos2 = event.getRawY();

                touchDownX = clickXpos2;
                touchDownY = clickYpos2;
                lastTouchX = clickXpos2;
                lastTouchY = clickYpos2;
                touchDownTime = (int) System.currentTimeMillis();

                // Indices 3 to 9 are the seven navigation buttons. A button under the finger
                // switches to its pressed frame.
                for (int i = 3; i < 10; i++){
                    if (fullView.sprites[guiElementIds[i]].containsPoint((int) clickXpos2, (int) clickYpos2)){
                        fullView.sprites[guiElementIds[i]].setActive(0, false);
                        fullView.sprites[guiElementIds[i]].setActive(1, true);
                    }
                }

                // A drag may scroll the log only if it begins on the drawn log background.
                if (touchEnabled == true && fullView.sprites[guiElementIds[25]].isDrawEnabled() && fullView.sprites[guiElementIds[25]].containsPoint((int) clickXpos2, (int) clickYpos2)){
                    draggingChat = true;
                }

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(touchMoveLock).equals(Boolean.FALSE)){
                touchEnabled = true;

                //chat scrolling
                if (draggingChat == true && fullView.spriteIndex.isFinished(guiElementIds[27]) && logExpanded == true){
                    int scrollDist = Math.round(event.getRawY() - lastTouchY);
                    // scrollNeeded is the closed bar's bottom edge, the highest the text's top may
                    // go down to. scrollNeededBottom is 10 dp above the frame's bottom piece, the
                    // lowest the text's bottom may rise to.
                    int scrollNeeded = fullView.sprites[guiElementIds[28]].getY()+fullView.sprites[guiElementIds[28]].getHeight2();
                    int scrollNeededBottom = fullView.sprites[guiElementIds[27]].getY()+fullView.sprites[guiElementIds[27]].offsetY[2]-DensityUtils.dpToPx(10);

                    // Dragging down past the top limit clamps the step so the text top lands on
                    // it: with scrollNeeded 120, text y 100 and a 40 px drag, the step becomes 20.
                    // The bar's "more text" frame is then hidden.
                    if (fullView.sprites[guiElementIds[26]].getY()+scrollDist >= scrollNeeded && scrollDist > 0){
                        scrollDist = scrollNeeded + fullView.sprites[guiElementIds[26]].getY()*-1;
                        fullView.sprites[guiElementIds[28]].setActive(1, false);
                    } else if (fullView.sprites[guiElementIds[26]].getY()+fullView.sprites[guiElementIds[26]].textHeight+scrollDist <= scrollNeededBottom && scrollDist < 0){
                        scrollDist = scrollNeededBottom + (fullView.sprites[guiElementIds[26]].getY()+fullView.sprites[guiElementIds[26]].textHeight)*-1;
                        if (fullView.sprites[guiElementIds[26]].getY()+scrollDist > scrollNeeded){
                            scrollDist = 0;
                        }
                        fullView.sprites[guiElementIds[27]].setActive(3, false);
                    }

                    // The sprite and each character point move by the same step, so the drawn
                    // characters follow the sprite.
                    fullView.sprites[guiElementIds[26]].setPosition(fullView.sprites[guiElementIds[26]].getX(), fullView.sprites[guiElementIds[26]].getY() + scrollDist);

                    for (int i = 0; i < fullView.sprites[guiElementIds[26]].textLines.length; i++){
                        for (int i2 = 0; i2 < fullView.sprites[guiElementIds[26]].textLines[0].length; i2++){
                            if (fullView.sprites[guiElementIds[26]].textLines[i][i2] == " ") continue;
                            fullView.sprites[guiElementIds[26]].charPoints[i][i2].y += scrollDist;
                            // A character counts as visible between the screen top and the middle
                            // of the frame's bottom piece. One leaving while dragging down turns
                            // on the frame's bottom mark (frame 3); one leaving while dragging up
                            // turns on the bar's mark (frame 1).
                            if (fullView.sprites[guiElementIds[26]].charPoints[i][i2].y >= 0 && fullView.sprites[guiElementIds[26]].charPoints[i][i2].y <= fullView.sprites[guiElementIds[27]].getY()+fullView.sprites[guiElementIds[27]].offsetY[2]+fullView.sprites[guiElementIds[27]].getScaledHeight(2, 1)/2){
                                fullView.sprites[guiElementIds[26]].charVisible[i][i2] = true;
                            } else if (fullView.sprites[guiElementIds[26]].charVisible[i][i2] == true && scrollDist > 0){
                                fullView.sprites[guiElementIds[27]].setActive(3, true);
                                fullView.sprites[guiElementIds[26]].charVisible[i][i2] = false;
                            } else if (fullView.sprites[guiElementIds[26]].charVisible[i][i2] == true){
                                fullView.sprites[guiElementIds[28]].setActive(1, true);
                                fullView.sprites[guiElementIds[26]].charVisible[i][i2] = false;
                            }
                        }
                    }

                    // Both text anchors move with the scroll, so later open or close slides keep
                    // the offset.
                    fullView.logTextClosedY += scrollDist;
                    fullView.logTextOpenY += scrollDist;
                    // lastTouchY advances only while scrolling, so the first step of a scroll is
                    // measured from the down point.
                    lastTouchY = event.getRawY();
                    lastTouchX = event.getRawX();
                }

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(touchUpLock).equals(Boolean.FALSE)){
                // Cancel frees the gesture lock so the next down is accepted.
                touchDownLock = false;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(touchUpLock).equals(Boolean.FALSE)){
                touchEnabled = true;
                // Each tap test below compares these against the down values: under 150 ms and
                // within a small distance, 25 px for the popup and 12 or 13 dp for the others.
                touchUpTime = (int) System.currentTimeMillis();
                float clickXpos2 = event.getRawX();
                float clickYpos2 = event.getRawY();

                // Buttons are restored by the down point rather than the release point, so a press
                // dragged off a button still returns it to its default frame.
                for (int i = 3; i < 10; i++){
                    if (fullView.sprites[guiElementIds[i]].containsPoint((int) touchDownX, (int) touchDownY)){
                        fullView.sprites[guiElementIds[i]].setActive(0, true);
                        fullView.sprites[guiElementIds[i]].setActive(1, false);
                    }
                }

                //Challenge
                if (fullView.sprites[spriteIds[0]].containsPointAt(1, (int) clickXpos2, (int) clickYpos2, false)){
                    if ((touchUpTime-touchDownTime) < 150 && Math.abs(clickXpos2-touchDownX) < 25 && Math.abs(clickYpos2-touchDownY) < 25){

                        //top left: change the bet
                        if (touchDownX < fullView.sprites[spriteIds[0]].getX() + Math.round(fullView.sprites[spriteIds[0]].getScaledWidth(1, 1)*0.4f) && clickYpos2 < fullView.sprites[spriteIds[0]].getY() + Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1, 1)*0.26f)){
                            int pvpResponse = pvpClient.pvpResponse;
                            // The bet stays between 0 and maxCount. If readInt(1) returns 2,
                            // maxCount is 5; at 5, a right tap goes to 6, plays the denied sound,
                            // shows the limit text, and is undone. At 0, a left tap goes to -1 and
                            // is undone silently.
                            int maxCount = StartScreen.alphaTracker.readInt(1) + 3;
                            // Which way the bet moves depends on the down point's side of the
                            // counter's centre.
                            if (touchDownX > fullView.sprites[spriteIds[1]].getX() + fullView.sprites[spriteIds[1]].getWidth2()/2){
                                pvpResponse += 1;
                                if (pvpResponse > maxCount){
                                    soundPlayer.play(soundPlayer.deniedSound, 0.9f);
                                    fullView.sprites[spriteIds[0]].setTextAt(2, "This is your dragons current limit.", -1, 22, StartScreen.semiboldFont,0.6f,1.4f,0.035f);
                                }
                                if (pvpResponse <= maxCount && pvpResponse >= 0){
                                    soundPlayer.play(soundPlayer.increaseSound, 0.4f);
                                } else {
                                    pvpResponse -= 1;
                                }
                            } else {
                                pvpResponse -= 1;
                                if (pvpResponse <= maxCount && pvpResponse >= 0){
                                    soundPlayer.play(soundPlayer.decreaseSound, 0.6f);
                                } else {
                                    pvpResponse += 1;
                                }
                            }
                            pvpClient.pvpResponse = pvpResponse;

                            fullView.sprites[spriteIds[1]].setTextAt(0, String.valueOf(pvpClient.pvpResponse), -1, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
                        }

                        //bottom left ACCEPT
                        if (touchDownX < fullView.sprites[spriteIds[0]].getX() + Math.round(fullView.sprites[spriteIds[0]].getScaledWidth(1, 1)*0.4f) && clickYpos2 > fullView.sprites[spriteIds[0]].getY() + Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1, 1)*0.7f)){
                            DebugLog.logVerbose("Pressed:", "accept");

                            int playerPoints = storedPrefs.getInt("battlepoints", 0);
                            int bid = pvpClient.pvpResponse;

                            // A bid larger than the stored battlepoints is refused with a message,
                            // and nothing is sent.
                            if (playerPoints < bid){
                                Sprite sprite = fullView.sprites[spriteIds[0]];
                                sprite.setTextAt(2, "Not enough Battle Points.", -2023649, 22, StartScreen.semiboldFont,0.6f,1.4f,0.035f);
                            } else {
                                boolean canAccept = true;
                                if (bid == 0){
                                    // a zero bid uses up one charge of the fighting spirit effect
                                    new HashMap<>();
                                    Gson j = new Gson();
                                    Type effectlist = new TypeToken<HashMap<String, float[]>>(){}.getType();
                                    // activeeffects is a JSON map from name to float array. The
                                    // default "{}" parses to an empty map, so a missing preference
                                    // fails the key check.
                                    HashMap<String, float[]> activeEffects = j.fromJson(storedPrefs.getString("activeeffects", "{}"), effectlist);
                                    if (activeEffects.containsKey("XXX")){
                                        float[] effect = activeEffects.get("XXX");
                                        // effect[1] must be at least 1. It is decremented and
                                        // written back with commit before the request is queued,
                                        // so the charge is spent even if the request later fails.
                                        if (effect[1] >= 1){
                                            effect[1] -= 1;
                                            activeEffects.remove("XXX");
                                            activeEffects.put("XXX", effect);
                                            SharedPreferences.Editor editor = storedPrefs.edit();
                                            editor.putString("activeeffects", j.toJson(activeEffects));
                                            editor.commit();
                                        } else {
                                            canAccept = false;
                                        }
                                    } else {
                                        canAccept = false;
                                    }
                                    if (!canAccept){
                                        Sprite sprite = fullView.sprites[spriteIds[0]];
                                        sprite.setTextAt(2, "0 BP requires fighting spirit.", -2023649, 22, StartScreen.semiboldFont,0.6f,1.4f,0.035f);
                                    }
                                }
                                if (canAccept){
                                    soundPlayer.play(soundPlayer.battleSound, 0.9f);
                                    pvpClient.setRequestType("Request");
                                    pvpClient.appendPvpResponse("accept");
                                    pvpClient.requestUpdate();
                                    // Set after queuing accept, the same moment the battle sound
                                    // plays.
                                    setTouchLocks(true);
                                }
                            }
                        }

                        //bottom right DECLINE
                        if (touchDownX > fullView.sprites[spriteIds[0]].getX() + Math.round(fullView.sprites[spriteIds[0]].getScaledWidth(1, 1)*0.6f) && clickYpos2 > fullView.sprites[spriteIds[0]].getY() + Math.round(fullView.sprites[spriteIds[0]].getScaledHeight(1, 1)*0.7f)){
                            soundPlayer.play(soundPlayer.clickSound, 0.7f);
                            DebugLog.logVerbose("Pressed:", "decline");
                            pvpClient.setRequestType("Request");
                            pvpClient.appendPvpResponse("decline");
                            pvpClient.requestUpdate();
                        }
                        // Any short tap on the popup graphic consumes the release, even one
                        // between regions, so buttons beneath it do not react.
                        touchEnabled = false;
                    }
                }


                // The close button is tested only while drawn, that is in info mode, and uses a 13
                // dp tap tolerance.
                if (fullView.sprites[guiElementIds[23]].isDrawEnabled() && fullView.sprites[guiElementIds[23]].containsPointAt(0, (int) clickXpos2, (int) clickYpos2, false)){
                    if ((touchUpTime-touchDownTime) < 150 && Math.abs(clickXpos2-touchDownX) < DensityUtils.dpToPx(13) && Math.abs(clickYpos2-touchDownY) < DensityUtils.dpToPx(13)){
                        resetMenu();
                        touchEnabled = false;
                    }
                }

                // A tap on the log background toggles it: open or typing goes to closed, closed
                // goes to open.
                if (fullView.sprites[guiElementIds[25]].isDrawEnabled() && touchEnabled == true && fullView.sprites[guiElementIds[25]].containsPoint((int) clickXpos2, (int) clickYpos2)){
                    if ((touchUpTime-touchDownTime) < 150 && Math.abs(clickXpos2-touchDownX) < DensityUtils.dpToPx(12) && Math.abs(clickYpos2-touchDownY) < DensityUtils.dpToPx(12)){
                        soundPlayer.play(soundPlayer.clickSound, 0.7f);
                        if (logExpanded){
                            collapseLog();
                        } else {
                            openChat();
                        }
                        touchEnabled = false;
                    }
                }

                // Chat bar taps count only with the log open or typing. A hit on frame 2, the send
                // button, sends; anywhere else enters the typing state and asks for the keyboard.
                if (logExpanded && fullView.sprites[guiElementIds[24]].isDrawEnabled() && touchEnabled == true && fullView.sprites[guiElementIds[24]].containsPoint((int) clickXpos2, (int) clickYpos2)){
                    if ((touchUpTime-touchDownTime) < 150 && Math.abs(clickXpos2-touchDownX) < DensityUtils.dpToPx(12) && Math.abs(clickYpos2-touchDownY) < DensityUtils.dpToPx(12)){
                        if (fullView.sprites[guiElementIds[24]].containsPointAt(2, (int) clickXpos2, (int) clickYpos2, true)){
                            sendMessage();
                        } else {
                            expandLog();
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                        touchEnabled = false;
                    }
                }

                Class<?> cls;
                // The release must still be inside the view that received it, using view-local
                // coordinates, so sliding off a button cancels it. The frame's own id matches no
                // case.
                if (touchEnabled == true && event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()){
                    if (infoMode == false){
                        switch (v.getId()){
                            case R.id.buttonsettings:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                // Settings goes through switchScreen with "MENU"; the other
                                // buttons go through switchActivity, which tears down the client
                                // and loop first.
                                switchScreen(RequestForm.class, 1, "MENU");
                                break;
                            case R.id.buttondragon:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                cls = HomeDragon.class;
                                switchActivity(cls);
                                break;
                            case R.id.buttonhalloffame:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                cls = HomeHallofFame.class;
                                switchActivity(cls);
                                break;
                            case R.id.buttonfeed:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                cls = HomeFeed.class;
                                switchActivity(cls);
                                break;
                            case R.id.buttonpvp:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                cls = HomePvP.class;
                                switchActivity(cls);
                                break;
                            case R.id.buttontrain:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                cls = HomeTrain.class;
                                switchActivity(cls);
                                break;
                            case R.id.buttonexplore:
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.menuSound, 0.7f);
                                cls = Explore.class;
                                switchActivity(cls);
                                break;
                            case R.id.buttoninfo:
                                soundPlayer.play(soundPlayer.soundInfo, 0.5f);

                                // Entering info mode hides the log, lifts hall of fame to y 0, and
                                // fills the scroll with the overview lines.
                                infoMode = true;
                                setLogVisible(false);
                                fullView.sprites[guiElementIds[4]].setY(0);
                                fullView.sprites[guiElementIds[19]].clearText();
                                helpLines = StartScreen.stringArrayCache.get("homedefault_help");
                                for (int i = 0; i < helpLines.length; i++){
                                    // Output stops at the first empty string, so any lines after
                                    // one are not shown. Here lines start at index 0 because the
                                    // overview has no title line.
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i, helpLines[i], -1, 38, StartScreen.primitiveFont, 0f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                // The text block is centred on 45 % of the scroll height: a 900 px
                                // scroll at y 173 puts the block's middle at 578.
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                for (int i = 1; i <= 7; i++){
                                    fullView.sprites[guiElementIds[i+10]].setDrawEnabled(true);
                                }
                                fullView.sprites[guiElementIds[10]].setDrawEnabled(true);
                                fullView.sprites[guiElementIds[18]].setDrawEnabled(true);
                                fullView.sprites[guiElementIds[19]].setDrawEnabled(true);
                                fullView.sprites[guiElementIds[21]].setDrawEnabled(true);
                                fullView.sprites[guiElementIds[22]].setDrawEnabled(true);
                                fullView.sprites[guiElementIds[23]].setDrawEnabled(true);

                                break;

                        }
                    } else if (infoMode == true){
                        switch (v.getId()){
                            case R.id.buttonsettings:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Settings", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("settings_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            case R.id.buttonhalloffame:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Hall of Fame", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("halloffame_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            case R.id.buttonfeed:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Feed", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("feed_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            case R.id.buttondragon:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Dragon", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("dragon_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            case R.id.buttonpvp:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "PvP", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("pvp_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            case R.id.buttonexplore:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Explore", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("explore_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            case R.id.buttontrain:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Train", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("train_info");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            // The manual button opens OnlineManualActivity with a mode extra
                            // rather than a scroll page.
                            case R.id.buttonmanual:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                Intent intent = new Intent(activityContext, OnlineManualActivity.class);
                                intent.putExtra("mode", "https://manual.example/game/#overview");
                                startActivity(intent);
                                break;
                            case R.id.buttonintro:
                                soundPlayer.play(soundPlayer.pageSound, 0.7f);
                                //title
                                fullView.sprites[guiElementIds[19]].clearText();
                                fullView.sprites[guiElementIds[19]].setCenterAlignedAll(false);
                                fullView.sprites[guiElementIds[19]].setTextAt(0, "Introduction", -3607818, 44, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                fullView.sprites[guiElementIds[19]].setCenterAligned(0, true);
                                //lines
                                helpLines = StartScreen.stringArrayCache.get("introduction");
                                for (int i = 0; i < helpLines.length; i++){
                                    if (helpLines[i].equals("")) break;
                                    fullView.sprites[guiElementIds[19]].setTextAt(i+1, helpLines[i], -1, 34, StartScreen.primitiveFont, 1f, 1.4f, 0.15f);
                                }
                                fullView.sprites[guiElementIds[19]].updateHeight();
                                fullView.sprites[guiElementIds[19]].setY(fullView.sprites[guiElementIds[18]].getY() + Math.round(fullView.sprites[guiElementIds[18]].getHeight2()*0.45f) - fullView.sprites[guiElementIds[19]].getHeight2()/2);
                                break;
                            // Pressing info again leaves info mode, the same as the close button.
                            case R.id.buttoninfo:
                                resetMenu();
                                break;
                        }
                    }
                }

                // The drag and the gesture lock are cleared on an up event.
                draggingChat = false;
                touchDownLock = false;
                return true;
            }
            // Other actions, and events blocked by a lock, are still consumed.
            return true;
        }
    }

    public class HomeEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean handled;
            // 4 is the IME "send" action
            if (actionId == 4) {
                sendMessage();
                handled = true;
            } else {
                handled = false;
            }
            return handled;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState){
        DebugLog.logVerbose("saveInstance!", "Called!");
        super.onSaveInstanceState(savedState);
    }

    /**
     * Hides the challenge popup, stops the client and draw loop, recycles bitmaps and starts cls.
     * It sets returnedFromBattle, so onResume on return reloads all textures through loadTextures.
     */
    protected void switchActivity(Class<?> cls){
        //slide the challenge popup out of view
        fullView.spriteIndex.startMoveTo(fullView.sprites[spriteIds[0]], 0, 2, 40);
        // All three challenge sprites head for the popup's hidden height, -dp10 minus the popup
        // height, so the counters leave with it.
        fullView.spriteIndex.moveToYSpeed(fullView.sprites[spriteIds[0]], -DensityUtils.dpToPx(10)-fullView.sprites[spriteIds[0]].getScaledHeight(1, 1), 40);

        fullView.spriteIndex.startMoveTo(fullView.sprites[spriteIds[1]], 0, 2, 40);
        fullView.spriteIndex.moveToYSpeed(fullView.sprites[spriteIds[1]], -DensityUtils.dpToPx(10)-fullView.sprites[spriteIds[0]].getScaledHeight(1, 1), 40);

        fullView.spriteIndex.startMoveTo(fullView.sprites[spriteIds[2]], 0, 2, 40);
        fullView.spriteIndex.moveToYSpeed(fullView.sprites[spriteIds[2]], -DensityUtils.dpToPx(10)-fullView.sprites[spriteIds[0]].getScaledHeight(1, 1), 40);

        // A running countdown is zeroed and replaced by a 2.0 delayed update, unless a mood
        // request is already pending.
        if (fullView.countdownMs > 0 && pvpClient.moodPending == false){
            fullView.countdownMs = 0;
            pvpClient.setUpdateWithDelay(2.0f, true);
        }

        running = false;
        pvpClient.stopTimer();
        fullView.pauseLoop();

        // wait up to one second for the network client and the drawing thread to finish
        int waitTime = 1000;
        int remaining;
        if (pvpClient != null){
            for (remaining = 1000; (pvpClient.busy || pvpClient.connection.running) && remaining > 0; remaining -= 10){
                SystemClock.sleep(10);
            }
        } else {
            remaining = 1000;
        }
        if (fullView != null){
            for (; fullView.threadRunning && remaining > 0; remaining -= 10){
                SystemClock.sleep(10);
            }
        }
        // Pause and endLoop follow the waits, so neither tears down while a request or a frame
        // is in flight.
        pvpClient.pause();
        fullView.stopLoop();
        if (pvpClient != null){
            // After the pause, the client gets a second budget of up to 1000 ms of its own.
            for (; (pvpClient.busy || pvpClient.connection.running) && waitTime > 0; waitTime -= 10){
                SystemClock.sleep(10);
            }
        }
        // Set before the bitmaps are recycled; onResume's loadTextures uses it to rebuild them.
        returnedFromBattle = true;
        fullView.recycleBitmaps();
        Intent intent = new Intent(this, cls);
        if (pvpClient != null){
            // Retries are set to 0 before the next activity starts.
            pvpClient.defaultRetries = 0;
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        //nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape update the static flag that onCreate reads on a recreate.
        int i = newConfig.orientation;
        if (i == Configuration.ORIENTATION_PORTRAIT)
        {
            isLandscape = false;
        } else if (i == Configuration.ORIENTATION_LANDSCAPE)
        {
            isLandscape = true;
        }
    }

    //Events
    private void sendMessage(){
        if (chatInput.getText() != null ) {
            // consecutiveMessages comes from onUnload: three own messages at the end of the log
            // allow a fourth, but at four the warning line is added locally and nothing is sent.
            if (consecutiveMessages < 4) {
                String chatMessage = String.valueOf(chatInput.getText().toString());
                // The text is stored on the client. A request is queued after 0.05 only when no
                // mood request is pending; otherwise the message waits in pendingGameLog.
                pvpClient.pendingGameLog = chatMessage;
                if (pvpClient.moodPending == false) {
                    pvpClient.setRequestType("Request");
                    pvpClient.appendPvpLogTurn();
                    pvpClient.setUpdateWithDelay(0.05f, true);
                }

                chatInput.setText("");
                fullView.sprites[guiElementIds[24]].setTextAt(0, "Enter Message..", -5395027, 26, StartScreen.semiboldFont,1f,1.3f,0.1f);
            } else {
                // The warning line gets the next slot number and the same label format onUnload
                // builds, so it shows in the log like a received row.
                fullView.slotCount += 1;

                fullView.labelsByIndex.put(String.valueOf(fullView.slotCount), "_textColor:" + "c24332" + ":" + "You have sent to many consecutive messages, unlocked again when someone else responds.");
                fullView.addSlot(fullView.slotCount);
            }
        }
        openChat();
    }

    @Override
    public void onLoad(){
        super.onLoad();
        if (StartScreen.lastProgress == -100){
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -255,
                    0);
        } else if (StartScreen.lastProgress <= 2){
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -20,
                    0);
        } else if (StartScreen.lastProgress <= 3){
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -20,
                    90);
        } else if (StartScreen.lastProgress <= 5){
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -20,
                    -60);
        } else if (StartScreen.lastProgress <= 9){
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -20,
                    -100);
        } else {
            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                    0,
                    0,
                    -255,
                    0);
        }
        // Frame 2 of the PvP button must exist before this runs, which is why both loaders call
        // onLoad right after adding it.
        fullView.sprites[guiElementIds[7]].setFilter(2, activeFilter);
    }

    @Override
    public void onUnload(){
        super.onUnload();
        fullView.updateEnabled = false;
        // clone() on a 2-D array copies only the outer array, so writes to entries[i][3] and
        // entries[i][5] also change the rows held by pvpClient.
        String[][] entries = (String[][]) pvpClient.npcRows.clone();
        String playerName = storedPrefs.getString("name", "_");
        // Walking from the last row down to row 0 adds row 0 last, with the highest slot number.
        // consecutiveMessages then ends as the run of own messages ending at row 0, and it is not
        // reset on entry, so a call continues the previous count.
        for (int i = entries.length - 1; i >= 0; i--){
            // only entries without missing fields are shown
            boolean complete = true;
            for (int field = 0; field < entries[i].length; field++){
                if (entries[i][field] == null){
                    complete = false;
                    break;
                }
            }
            // Rows with any null field or an empty id are skipped.
            if (complete && !String.valueOf(entries[i][0]).equals("")){
                if (i == 0){
                    UserDataStore userDataStore = new UserDataStore();
                    // gamelogviewed must parse as an int, or Integer.valueOf throws
                    // NumberFormatException. Row 0's id is compared with it to decide what is
                    // unread.
                    int lastViewed = Integer.valueOf(userDataStore.loadEntry(this, "gamelogviewed"));
                    int latest = Integer.valueOf(entries[i][0]);
                    if (latest > lastViewed){
                        // With the log closed, the light gets the all-zero filter and the id waits
                        // in pendingLogCount. With it open or typing, the id is stored as viewed
                        // at once.
                        if (!logExpanded){
                            activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                                    0,
                                    0,
                                    0,
                                    0);
                            fullView.sprites[guiElementIds[28]].setFilter(4, activeFilter);
                            pendingLogCount = Integer.valueOf(latest);
                        } else {
                            userDataStore.saveEntry(this, "gamelogviewed", String.valueOf(latest));
                        }
                    }
                }
                fullView.slotCount++;
                // Turns a value shaped like YYYY-MM-DD hh:mm:ss into MM/DD: dashes become slashes,
                // the text up to the first slash goes, the last 3 characters go, then 6 more.
                String timestamp = String.valueOf(entries[i][2]).replaceAll("-", "/");
                String withoutYear = timestamp.substring(timestamp.indexOf("/") + 1);
                String withoutSeconds = withoutYear.substring(0, withoutYear.length() - 3);
                String day = withoutSeconds.substring(0, withoutSeconds.length() - 6);
                Gson gson = new Gson();
                Type type = new TypeToken<byte[]>(){}.getType();
                // Field 4 is a JSON byte array that Codec.inflateToString decompresses. Either
                // failure type leaves a fixed message in its place so the row still shows.
                byte[] compressed = (byte[]) gson.fromJson(entries[i][4], type);
                String message;
                try {
                    message = Codec.inflateToString(compressed);
                } catch (DataFormatException e) {
                    e.printStackTrace();
                    message = "Message couldn't be loaded";
                } catch (IOException e) {
                    e.printStackTrace();
                    message = "Message couldn't be loaded";
                }
                String boldTag;
                // Event rows get a fixed sender and bold 1; all others get bold 0.
                if (String.valueOf(entries[i][1]).equals("event")){
                    entries[i][3] = "Game Event";
                    boldTag = "_bold:1:";
                } else {
                    boldTag = "_bold:0:";
                }
                // The player's own rows get a fixed colour in place of field 5 and extend the run;
                // any other sender ends it.
                if (String.valueOf(entries[i][3]).equals(String.valueOf(playerName))){
                    entries[i][5] = "ffb3ffb6";
                    consecutiveMessages++;
                } else {
                    consecutiveMessages = 0;
                }
                // The label is "_textColor:<colour>:_bold:<0 or 1>:(<MM/DD>) <sender>: <message>",
                // keyed by the slot number as a string.
                fullView.labelsByIndex.put(String.valueOf(fullView.slotCount), "_textColor:" + entries[i][5] + ":" + boldTag + "(" + day + ") " + entries[i][3] + ": " + message);
                fullView.addSlot(fullView.slotCount);
            }
        }
        fullView.updateEnabled = true;
    }

    @Override
    protected void onResume() {
        // The client is restarted and queues a log request before the textures reload.
        // super.onResume runs last, after the bitmaps exist.
        if (soundPlayer == null){
            initSounds();
        }
        if (pvpClient != null){
            pvpClient.restart();
            pvpClient.setRequestType("Request");
            pvpClient.appendPvpLogTurn();
            pvpClient.markReady();
        }
        loadTextures();
        super.onResume();
    }

    private void initSounds(){
        // A fresh SoundPlayer is created with 10 and its sounds loaded. This runs only when none
        // exists yet.
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
    }

    /**
     * Moves the log to the open state from closed or typing, and does nothing when already open.
     */
    private void openChat(){
        if (logExpanded == false || fullView.paused == true){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
            fullView.paused = false;

            // The four parts slide to the open positions from the build: background and frame to
            // logOpenY, text to logTextOpenY.
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[25]], 0, 1, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[25]], fullView.logOpenY, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[26]], 0, 1, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[26]], fullView.logTextOpenY, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[27]], 0, 1, 100);
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[27]], fullView.logOpenY, 100);
            fullView.spriteIndex.startMoveTo(fullView.sprites[guiElementIds[24]], 0, 1, 100);
            // Same chat bar formula as expandLog and collapseLog, based on logOpenY. With logOpenY
            // 105, offsetY[2] 560 and bottom height 90, it is 755 minus 8 dp.
            fullView.spriteIndex.moveToYSpeed(fullView.sprites[guiElementIds[24]], fullView.logOpenY + fullView.sprites[guiElementIds[27]].offsetY[2] + fullView.sprites[guiElementIds[27]].getScaledHeight(2, 1) - DensityUtils.dpToPx(8), 100);
            fullView.sprites[guiElementIds[28]].setActive(2, false);
            fullView.sprites[guiElementIds[28]].setActive(3, true);
            logExpanded = true;
            // Opening the log marks the pending rows read: the id is saved as gamelogviewed and
            // the light goes back to its starting filter.
            if (pendingLogCount > 0){
                new UserDataStore().saveEntry(this, "gamelogviewed", String.valueOf(pendingLogCount));
                activeFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(
                        0,
                        0,
                        -255,
                        0);
                fullView.sprites[guiElementIds[28]].setFilter(4, activeFilter);
                pendingLogCount = 0;
            }
        }
    }

}
