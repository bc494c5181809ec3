package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class HomeHallofFame extends Activity {

// initialize variables

	boolean										         canPress                = true;
	/**
	 * Together with canPress above and canDrag below, this gates the touch listener: DOWN is
	 * handled only while canPress is false, UP and CANCEL only while canRelease is false, MOVE
	 * only while canDrag is false. setInputEnabled(true) sets all three true and so blocks
	 * gestures; setInputEnabled(false), onResume and the ranking handler set them false again.
	 */
	boolean                						 canRelease              = true;
	boolean									             canDrag                 = true;
	/**
	 * Starts each DOWN and each UP as true. DOWN sets it false when the finger is on the challenge
	 * popup or on a row; UP sets it false only after a quick tap inside the popup, and a false
	 * value then skips the row, button and close handling of that UP.
	 */
	boolean									             touchHandled		     = true;
	/**
	 * Set by openActivity after it has recycled the bitmaps; the next onWindowFocusChanged while
	 * resumed decodes them again, rebuilds the sprites and clears this flag.
	 */
	boolean								        	     popupShown              = false;
    /**
     * Scene index of the close sprite, 217 once assignSpriteIndices has run.
     */
    int                                          closeButton;
    Context                                      context;
	float											     touchX = 0, touchY = 0;
	/**
	 * Milliseconds of the last DOWN, cast to int. releaseTime - pressTime still gives the right
	 * short interval because the cast and int subtraction wrap in the same way, so only the 150 ms
	 * tap tests rely on it.
	 */
	int                                          pressTime;
	int                                          releaseTime;
	/**
	 * DragonData of the row under the last DOWN that hit a drawn row; UP reads it only while
	 * dragging shows that the same gesture picked it.
	 */
	DragonData                                   selectedEffect;
    ColorMatrixColorFilter                       colorFilter;
    /**
     * True from a DOWN that landed on a row until the end of the next UP; MOVE scrolls the list
     * only while it is set. CANCEL leaves it as it was.
     */
    boolean                                      dragging;
	
	float                                        lastRawX;
	float                                        lastRawY;
	
	/**
	 * Scene indices fixed by assignSpriteIndices: the frame art is 206 and the background colour
	 * fill is 1.
	 */
	int                                          frameSprite, backgroundSprite;
	Bitmap                                       background;
    /**
     * Created on the first window focus with hallOfFameHandler as its callback; that handler reads
     * its hallOfFame and hallOfFameResult fields once the request succeeds, and its authResult and
     * defaultRetries when it fails.
     */
    ServerThread                                 hallOfFameConnection;
    /**
     * Set in onWindowFocusChanged after the ranking request is sent, so later focus changes do not
     * send it again; cleared by recycleBitmaps and in onCreate on a restored landscape instance.
     * It is also one of three conditions the touch listener checks before doing anything.
     */
    public volatile boolean                      dataLoaded = false;
    /**
     * Set at the end of setUpScene; it stops a second build and, together with dataLoaded and
     * resumed, gates the touch listener. recycleBitmaps clears it.
     */
    public volatile boolean                      initialized = false;
    /**
     * Animator created in setUpScene whose position updates go to scrollHandler; ScrollHandler
     * also writes wrapped positions back into it.
     */
    ViewAnimator                                 effects;
    /**
     * Static, so a recreated instance still sees the last orientation recorded by
     * onConfigurationChanged; onCreate calls GameInitializer on a restored instance only while it
     * is true.
     */
    static boolean         						 landscape = true;
    /**
     * Nine ranking tables indexed 3 × top button + lower button offset, as chosen in the touch
     * listener. Each entry is a colon-separated record or an empty string for an empty place; the
     * server's array replaces this one when the request succeeds.
     */
    String[][]                                   rankings;
    /**
     * Number of places asked for; onWindowFocusChanged sets it to 20 before the first request,
     * sizes rankings with it, and HallOfFameHandler uses it again for retries.
     */
    int                                          maxDragons = 5;
	/**
	 * True from the end of onResume until onPause, openActivity or shutdown. The touch listener
	 * needs it, onWindowFocusChanged does nothing without it, and the PvP handler waits 3 s longer
	 * between retries while it is false.
	 */
	volatile boolean       						 resumed = false;
	/**
	 * Sprite surface that every drawing step goes through; recycleBitmaps sets it to null, so code
	 * that runs after shutdown must not touch it.
	 */
	FullCustomView                               scene = null;
	/**
	 * Scheduler created in setUpScene that posts to popupHandler; trigger 1 from it hides the
	 * error panel and the error text view.
	 */
	ActivityScheduler                            sessionManager;
	
	SoundPlayer                                  soundPlayer;
    /**
     * Second server thread used for challenges; its callbacks go to pvpHandler, and its
     * pvpResponse field holds the value shown on the popup counter and checked against battle
     * points on accept.
     */
    ServerThread                                 pvpConnection;

    /**
     * Views moved by ScrollHandler; entries 0 and 1 are used and null entries are skipped.
     */
    View[]                                       scrollViews = new View[20];
    /**
     * Entry 0 holds the error text view once setUpScene has run; PopupHandler hides it on trigger
     * 1.
     */
    View[]                                       hiddenViews = new View[10];

    /**
     * The handlers are built in field initializers, so they bind to the looper of the thread that
     * constructs the activity, the main thread; their messages therefore run one at a time with
     * lifecycle and touch callbacks, not alongside them.
     */
    private final HallOfFameHandler              hallOfFameHandler = new HallOfFameHandler(this);
    private final ScrollHandler                  scrollHandler = new ScrollHandler(this);
    private final PopupHandler                   popupHandler = new PopupHandler(this);
    private final PvpTriggerHandler              pvpHandler = new PvpTriggerHandler(this);
    private final CountdownHandler               countdownHandler = new CountdownHandler(this);
	/**
	 * Challenge popup sprites 218 to 222: entry 0 is the panel, entry 1 the response counter and
	 * entry 2 the countdown text.
	 */
	int[]									     popupSprites = new int[5];
	/**
	 * DragonData for list row k lives at effectSlots[k - 1], and that row's sprite is
	 * effectSprites[k], because effectSprites[0] is the header row.
	 */
	DragonData[]                                 effectSlots = new DragonData[20];
	/**
	 * Number of non-empty places in table 4 when the rows were built; header plus row sprites 0 to
	 * effectCount exist, and every row loop stops there.
	 */
	int                                          effectCount;
    /**
     * Entries 0 to 2 are the top category buttons, 3 to 5 the lower ones, 6 the info button; 7 to
     * 9 get indices but no sprite in the code shown.
     */
    int[]                                        buttonSprites = new int[20];
    /**
     * Scene indices 6 to 205 for the list; entry 0 is the header row and entry k the row for slot
     * k - 1.
     */
    int[]                                        effectSprites = new int[200];
	/**
	 * Dim panels; only entries 0, 3 and 8 get sprites, and entry 8 is the error panel hidden by
	 * hideErrorPanel.
	 */
	int[]                                        panelSprites = new int[10];
    /**
     * Five sets of eight silver frame pieces; set 4 is hidden together with the error panel.
     */
    int[][]                                      frameSprites = new int[5][8];
    /**
     * Divisor for the Top percentage column; starts at 1 and is replaced by the parsed server
     * result before setUpScene runs.
     */
    int                                          totalPower = 1;
    /**
     * All five entries end up holding one decoded strip; a record's second field minus one picks
     * the entry.
     */
    Bitmap[]                                     battleBitmaps = new Bitmap[5];
    /**
     * Pattern strips skinpattern1 to skinpattern4, picked by the skin JSON's [0][0] minus one,
     * clamped at 0.
     */
    Bitmap[]                                     skinBitmaps = new Bitmap[4];
    /**
     * Keyed by a slot's key prefix without its first character; holds the quality and value of
     * slots accepted from the list.
     */
    HashMap<String, int[]>                       effectCache = new HashMap<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Kept for the manual Intent built inside the touch listener, where this would refer to
		// the listener.
		context = this;
		super.onCreate(savedInstanceState);
		// On a restored landscape instance GameInitializer runs before the layout is inflated.
		if (savedInstanceState != null && landscape) { GameInitializer.initialize(this, true); }
		setContentView(R.layout.activity_home_halloffame);
		scene = (FullCustomView) findViewById(R.id.HomeHallofFameCustomView);
        // 300 slots cover the highest index assignSpriteIndices hands out, 276.
        scene.setMaxSprites(300);

		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeframeeffects);
		// One listener instance serves the header frame and every child of the effects layout
		// whose resource entry name starts with button; other children get no listener.
		GameTouchListener gameTouchListener = new GameTouchListener();
		findViewById(R.id.headframe).setOnTouchListener(gameTouchListener);
		for (int index = 0; index < layout.getChildCount(); index++) {
			View v = layout.getChildAt(index);
			// Every child needs an id known to the resources, since getResourceEntryName throws
			// for one it can't find; the length test keeps substring(0, 6) from throwing on names
			// shorter than six characters.
			String name = getResources().getResourceEntryName(v.getId());
			if (name.length() > 5 && name.substring(0, 6).equals("button")) {
				v.setOnTouchListener(gameTouchListener);
			}
		}
		if (savedInstanceState != null && landscape) { dataLoaded = false; }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_default, menu);
		return true;
	}

	// set options selection
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action; other items go to the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Single touch handler for the screen. It returns true for every event so the view keeps
	 * getting the rest of the gesture, and it does nothing until the data is loaded, the activity
	 * is resumed and setUpScene has finished.
	 */
	public class GameTouchListener implements View.OnTouchListener {
		
		// declare on touch listener to select button
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// All three flags are set on different paths: dataLoaded on first focus, resumed in
			// onResume, initialized at the end of setUpScene.
			if (dataLoaded && resumed && initialized) {
		        // canPress is set true here and back to false at the end of UP or on CANCEL. This
		        // stops a second DOWN from being handled before the current gesture ends.
		        if (event.getAction() == MotionEvent.ACTION_DOWN &&  Boolean.valueOf(canPress).equals(false)) {
		        	canPress = true;
		        	touchHandled = true;

		        	// Raw screen coordinates are stored because sprite hit tests and the later
		        	// MOVE and UP maths all work in raw coordinates.
		        	touchX = event.getRawX();
                    touchY = event.getRawY();
                    lastRawX = touchX;
                    lastRawY = touchY;

		        	pressTime = (int) System.currentTimeMillis();

					// Any new press dismisses the error panel and its frame.
					hideErrorPanel();

                    // Frame 1 of the popup panel is the challenge image; a press inside it belongs
                    // to the popup, so the row search below is skipped.
                    if (scene.sprites[popupSprites[0]].containsPointAt(1, (int) touchX, (int) touchY, false)) {
                        touchHandled = false;
                    }

		        	boolean press = false;

		        	if (touchHandled) {
                        // Only the first shown row under the finger is selected. Row 0 is the
                        // header, so effectSlots[0] points at sprite 1. The index here is the
                        // slot index, so its sprite is index + 1.
                        for (int index = 0; index < effectCount; index++) {

                            // Rows hidden by Deny or by an empty place in fillRows are skipped, so
                            // they can't be picked.
                            if (scene.sprites[effectSprites[index + 1]].isDrawEnabled()) {
                                if (scene.sprites[effectSprites[index + 1]].containsPoint(Math.round(touchX), Math.round(touchY))) {

                                    touchHandled = false;
                                    selectedEffect = effectSlots[index];
                                    press = true;

                                    break;
                                }
                            }

                        }
                        // Only a press that hit a row starts a drag; the same flag later lets a
                        // quick UP act on that row.
                        if (press) {
                            dragging = true;
                        }
                        return true;
		        	}
		        	return true;
                }
		        // MOVE scrolls the list by the change in raw Y since the last reference point
		        // (touchY), clamped so the list can't be pulled below 110 dp at the top or above
		        // screenHeight - 100 at the bottom.
		        if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(canDrag).equals(false)) {
		        	if (Boolean.valueOf(dragging).equals(true)) {
                        int deltaY = Math.round(event.getRawY() - touchY);
                        // moveIndex ends as the first selectable slot index, or 0 when no slot is
                        // selectable. It is used below directly as an effectSprites index, which
                        // for slot 0 is the header sprite.
                        int moveIndex = 0;
                        for (int move = 0; move < effectCount; move++) {
                            if (effectSlots[move].isSelectable()) {
                                moveIndex = move;
                                break;
                            }
                        }
                        int diff = DensityUtils.dpToPx(110);
                        // skipIndex is one past the last selectable slot, which is that slot's own
                        // sprite index in effectSprites; it stays 0 when no slot is selectable.
                        int moveStart = effectCount - 1;
                        int skipIndex = 0;
                        for (int move = moveStart; move >= 0; move--) {
                            if (effectSlots[move].isSelectable()) {
                                skipIndex = move + 1;
                                break;
                            }
                        }
                        // Top clamp: a downward drag that would push the top sprite below 110 dp
                        // restacks the header at 110 dp and each selectable row under the previous
                        // one. Example: 110 dp = 330 px, a 60 px header and 47 px rows give tops
                        // 330, 390 and 437.
                        if (scene.sprites[effectSprites[moveIndex]].getY() + deltaY > (DensityUtils.dpToPx(110)) && deltaY >= 0) {
                            for (int move = 0; move <= effectCount; move++) {
                                if (move == 0) {
                                    scene.sprites[effectSprites[move]].setPosition(scene.sprites[effectSprites[move]].getX(), diff);
                                    scene.spriteIndex.setTargetY(effectSprites[move], diff);
                                    diff = diff + scene.sprites[effectSprites[move]].getHeight2();
                                }
                                else {
                                    // Sprite move belongs to slot move - 1; rows of unselectable
                                    // slots are left where they are and take no space in the
                                    // stack.
                                    if (effectSlots[move - 1].isSelectable()) {
                                        scene.sprites[effectSprites[move]].setPosition(scene.sprites[effectSprites[move]].getX(), diff);
                                        scene.spriteIndex.setTargetY(effectSprites[move], diff);
                                        diff = diff + scene.sprites[effectSprites[move]].getHeight2();
                                    }
                                }
                            }
                            // Returns before touchY is updated, so the next MOVE still measures
                            // from the position before this clamp.
                            return true;
                        }
                        // Bottom clamp: an upward drag that would lift the last selectable row's
                        // bottom above screenHeight - 100 restacks the rows upward from a limit.
                        if (scene.sprites[effectSprites[skipIndex]].getY() + scene.sprites[effectSprites[skipIndex]].getHeight2() + deltaY < StartScreen.screenHeight - 100 && deltaY < 0) {
                            // limit is the smaller of that row's current bottom and screenHeight -
                            // 100. Example: a 720 px screen and a bottom at 650 give 620, so 47 px
                            // rows get tops 573, 526 and so on up to the header.
                            int limit;
                            if ((scene.sprites[effectSprites[skipIndex]].getY() + scene.sprites[effectSprites[skipIndex]].getHeight2()) < StartScreen.screenHeight - 100) {
                                limit = scene.sprites[effectSprites[skipIndex]].getY() + scene.sprites[effectSprites[skipIndex]].getHeight2();
                            }
                            else {
                                limit = StartScreen.screenHeight - 100;
                            }
                            // Walks from the bottom sprite up to the header, subtracting each
                            // placed sprite's height from limit before placing it there.
                            for (int shift = effectCount; shift >= 0; shift--) {
                                if (shift == 0) {
                                    limit = limit - scene.sprites[effectSprites[shift]].getHeight2();
                                    scene.sprites[effectSprites[shift]].setPosition(scene.sprites[effectSprites[shift]].getX(), limit);
                                    scene.spriteIndex.setTargetY(effectSprites[shift], limit);
                                }
                                else {
                                    if (effectSlots[shift - 1].isSelectable()) {
                                        limit = limit - scene.sprites[effectSprites[shift]].getHeight2();
                                        scene.sprites[effectSprites[shift]].setPosition(scene.sprites[effectSprites[shift]].getX(), limit);
                                        scene.spriteIndex.setTargetY(effectSprites[shift], limit);
                                    }
                                }
                            }
                            return true;
                        }
                        else {
                            // Neither edge reached: the header and every selectable row move by
                            // deltaY, and the spriteIndex target Y of each is shifted by the same
                            // amount so position and target stay in step.
                            for (int move = 0; move <= effectCount; move++) {

                                if (move == 0) {
                                    scene.sprites[effectSprites[move]].setPosition(scene.sprites[effectSprites[move]].getX(), scene.sprites[effectSprites[move]].getY() + deltaY);
                                    scene.spriteIndex.setTargetY(effectSprites[move], scene.spriteIndex.getTargetY(effectSprites[move]) + deltaY);
                                }
                                else {
                                    if (effectSlots[move - 1].isSelectable()) {
                                        scene.sprites[effectSprites[move]].setPosition(scene.sprites[effectSprites[move]].getX(), scene.sprites[effectSprites[move]].getY() + deltaY);
                                        scene.spriteIndex.setTargetY(effectSprites[move], scene.spriteIndex.getTargetY(effectSprites[move]) + deltaY);
                                    }
                                }

                            }
                        }
                        // Only this path moves the reference point; both clamp paths have returned
                        // before it.
                        touchY = event.getRawY();
                        touchX = event.getRawX();

                        return true;
                    }
		        	// A MOVE with no drag in progress is consumed and ignored.
		        	return true;
		        }
		        
		        // CANCEL only reopens DOWN handling; dragging and the selected row are left as
		        // they are.
		        if (event.getAction() == MotionEvent.ACTION_CANCEL && Boolean.valueOf(canRelease).equals(false)) {
		        	canPress = false;
		        	return true;
		        }

		        // UP handles, in order: a quick tap on the challenge popup, then, if the popup
		        // didn't take it, a quick tap on a locked row, the category and info buttons, and
		        // the close button. It ends by clearing dragging and reopening DOWN.
		        if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(canRelease).equals(false)) {
                    touchHandled = true;
		        	releaseTime = (int) System.currentTimeMillis();

                    float rawX = event.getRawX();
                    float rawY = event.getRawY();

                    if (scene.sprites[popupSprites[0]].containsPointAt(1, (int) rawX, (int) rawY, false)) {
                        // A tap here means under 150 ms and under 25 px of travel on each axis
                        // between DOWN and UP.
                        if (releaseTime - pressTime < 150 && Math.abs(rawX - touchX) < 25 && Math.abs(rawY - touchY) < 25) {

                            // Top-left zone (left 40% of the popup's scaled width, top 26% of its
                            // height) adjusts the response value. The press X is compared with the
                            // counter sprite's horizontal centre: right of it adds one, left
                            // subtracts one.
                            if (touchX < scene.sprites[popupSprites[0]].getX() + Math.round(scene.sprites[popupSprites[0]].getScaledWidth(1, 1)*0.4f) && rawY < scene.sprites[popupSprites[0]].getY() + Math.round(scene.sprites[popupSprites[0]].getScaledHeight(1, 1)*0.26f)) {
                                int decision = pvpConnection.pvpResponse;
                                getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
                                // Upper bound for the value: the tracker's stored int 1 plus 3, so
                                // a stored 2 allows 0 to 5.
                                int upgrade = StartScreen.alphaTracker.readInt(1) + 3;
                                // Each step is applied, checked against 0..upgrade and undone when
                                // out of range. Example: upgrade 5 and a value of 5 pressed on the
                                // right gives 6, which plays the error sound, shows the limit
                                // message and goes back to 5.
                                if (touchX > scene.sprites[popupSprites[1]].getX() + scene.sprites[popupSprites[1]].getWidth2() / 2) {
                                    decision = decision + 1;
                                    if (decision > upgrade) {
                                        soundPlayer.play(soundPlayer.soundError, 0.9f);
                                        scene.sprites[popupSprites[0]].setTextAt(2, "This is your dragons current limit.", 0xffffffff, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                    }
                                    if (decision <= upgrade && decision >= 0) {
                                        soundPlayer.play(soundPlayer.soundUp, 0.4f);
                                    }
                                    else {
                                        decision = decision - 1;
                                    }
                                }
                                else {
                                    // Going below 0 is reverted with no sound and no message.
                                    decision = decision - 1;
                                    if (decision <= upgrade && decision >= 0) {
                                        soundPlayer.play(soundPlayer.soundDown, 0.6f);
                                    }
                                    else {
                                        decision = decision + 1;
                                    }
                                }
                                // The result is stored on the connection, where the accept zone
                                // below compares it with the player's battle points, and echoed on
                                // the counter sprite.
                                pvpConnection.pvpResponse = decision;
                                scene.sprites[popupSprites[1]].setTextAt(0, String.valueOf(pvpConnection.pvpResponse), 0xffffffff, 26, StartScreen.semiboldFont, 0.5f, 0, 0);

                            }
                            // Bottom-left zone (left 40%, below 70% of the height) accepts; it
                            // needs at least as many stored battlepoints as the chosen value.
                            if (touchX < scene.sprites[popupSprites[0]].getX() + Math.round(scene.sprites[popupSprites[0]].getScaledWidth(1, 1)*0.4f) && rawY > scene.sprites[popupSprites[0]].getY() + Math.round(scene.sprites[popupSprites[0]].getScaledHeight(1, 1) * 0.7f)) {
                                DebugLog.logVerbose("Pressed:", "accept");
                                SharedPreferences settings = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
                                int difficultySelected = settings.getInt("battlepoints", 0);
                                if (difficultySelected >= pvpConnection.pvpResponse) {
                                    boolean accepted = true;
                                    // A value of 0 instead costs one from index 1 of the XXX entry
                                    // in the activeeffects JSON map; without that entry, or with
                                    // its count below 1, the accept is refused with a message.
                                    if (pvpConnection.pvpResponse == 0) {
                                        HashMap<String, float[]> estatesMap = new HashMap<>();
                                        Gson formatter = new Gson();
                                        Type estatesType = new TypeToken<HashMap<String, float[]>>() {}.getType();
                                        // With nothing stored, the {} default parses to an empty
                                        // map, so the entry check below fails cleanly.
                                        estatesMap = formatter.fromJson(settings.getString("activeeffects", "{}"), estatesType);
                                        if (estatesMap.containsKey("XXX")) {
                                            float[] estateData = estatesMap.get("XXX");
                                            if (estateData[1] >= 1) {
                                                // Decrements the count and writes the whole map
                                                // back; commit saves synchronously, so the count is
                                                // stored before the accept request goes out.
                                                estateData[1] = estateData[1] - 1;
                                                estatesMap.remove("XXX");
                                                estatesMap.put("XXX", estateData);

                                                SharedPreferences.Editor editor = settings.edit();
                                                String newestates = formatter.toJson(estatesMap);
                                                editor.putString("activeeffects", newestates);
                                                editor.commit();
                                            }
                                            else {
                                                scene.sprites[popupSprites[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xffe11f1f, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                                accepted = false;
                                            }
                                        }
                                        else {
                                            scene.sprites[popupSprites[0]].setTextAt(2, "0 BP requires fighting spirit.", 0xffe11f1f, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                            accepted = false;
                                        }
                                    }
                                    // The accept request is sent and setInputEnabled(true) blocks
                                    // touches until the PvP response handler reopens them.
                                    if (accepted) {
                                        soundPlayer.play(soundPlayer.soundAccept, 0.9f);
                                        pvpConnection.setRequestType("Request");
                                        pvpConnection.appendPvpResponse("accept");
                                        pvpConnection.requestUpdate();
                                        setInputEnabled(true);
                                    }
                                }
                                else {
                                    scene.sprites[popupSprites[0]].setTextAt(2, "Not enough Battle Points.", 0xffe11f1f, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
                                }
                            }
                            // Bottom-right zone (right 40%, below 70% of the height) declines,
                            // with no points check.
                            if (touchX > scene.sprites[popupSprites[0]].getX() + Math.round(scene.sprites[popupSprites[0]].getScaledWidth(1, 1) * 0.6f) && rawY > scene.sprites[popupSprites[0]].getY() + Math.round(scene.sprites[popupSprites[0]].getScaledHeight(1, 1) * 0.7f)) {
                                soundPlayer.play(soundPlayer.tapSound, 0.7f);
                                DebugLog.logVerbose("Pressed:", "decline");
                                pvpConnection.setRequestType("Request");
                                pvpConnection.appendPvpResponse("decline");
                                pvpConnection.requestUpdate();
                            }
                            // Any quick tap inside the popup is consumed here, even outside the
                            // three zones, so nothing under the popup reacts to it.
                            touchHandled = false;
                        }
                    }

		        	if (touchHandled) {

                        // Quick tap on a locked row: a release in the lowest 34% of the row
                        // resolves it, the left half accepting and the right half denying.
                        // Releases higher up on the row do nothing here.
                        if (Boolean.valueOf(dragging).equals(true) && releaseTime - pressTime < 150 && selectedEffect.isLocked()) {

                            if (rawY > scene.sprites[selectedEffect.getSlot()].getY() + Math.round(scene.sprites[selectedEffect.getSlot()].getHeight2() * 0.66f)) {
                                // firstIndex and activeIndex become the first and last selectable
                                // slot indices (0 when none); both are used below as effectSprites
                                // indices to decide which way the list closes the gap.
                                int firstIndex = 0;
                                for (int set = 0; set < effectCount; set++) {
                                    if (effectSlots[set].isSelectable()) {
                                        firstIndex = set;
                                        break;
                                    }
                                }

                                int activeStart = effectCount - 1;
                                int activeIndex = 0;
                                for (int set = activeStart; set >= 0; set--) {
                                    if (effectSlots[set].isSelectable()) {
                                        activeIndex = set;
                                        break;
                                    }
                                }
                                // Accept: record the slot in effectCache, unlock it and swap its
                                // sprite to effect_background, then move neighbouring rows by the
                                // height the swap removed.
                                if (rawX < scene.sprites[selectedEffect.getSlot()].getX() + Math.round(scene.sprites[selectedEffect.getSlot()].getWidth2() * 0.5f)) {
                                    DebugLog.logVerbose("Accept", "true");

                                    for (int set = 0; set < effectCount; set++) {
                                        if (String.valueOf(effectSlots[set].getKeyPrefix()).equals(selectedEffect.getKeyPrefix())) {
                                            break;
                                        }
                                        effectSlots[set].isLocked();
                                    }


                                    effectCache.remove(selectedEffect.getKeyPrefix().substring(1));

                                    // Only entries 0 and 1 are filled; 2 and 3 stay 0, and the
                                    // cast drops any fractional part of the value.
                                    int[] activeValue = new int[4];
                                    activeValue[0] = selectedEffect.getQuality();
                                    activeValue[1] = (int) selectedEffect.getValue();
                                    effectCache.put(selectedEffect.getKeyPrefix().substring(1), activeValue);

                                    selectedEffect.setLocked(false);

                                    // Height before the sprite swap; prevHeight minus the new
                                    // height is how far the list closes up. Example: 141 px before
                                    // and 47 px after move rows by 94 px.
                                    int prevHeight = scene.sprites[selectedEffect.getSlot()].getHeight2();
                                    scene.setSpriteString(selectedEffect.getSlot(), "effect_background");
                                    // activePosY is where the last selectable row's bottom will
                                    // sit once the gap is closed.
                                    int activePosY = scene.sprites[effectSprites[activeIndex]].getY() + scene.sprites[effectSprites[activeIndex]].getHeight2() - (prevHeight - scene.sprites[selectedEffect.getSlot()].getHeight2());

                                    // If that bottom would still be below the personal button's
                                    // top, or the first row's top is below the screen top, the
                                    // rows after this one slide up; otherwise rows above slide
                                    // down instead, keeping the list's bottom where it was.
                                    if (activePosY > scene.sprites[buttonSprites[3]].getY() || scene.sprites[effectSprites[firstIndex]].getY() > 0) {

                                        // Slot update's own sprite is effectSprites[update + 1];
                                        // moveTo animates it from its current target up by the
                                        // gap.
                                        for (int update = selectedEffect.getRank() + 1; update < effectCount; update++) {
                                            if (effectSlots[update].isSelectable()) {
                                                scene.spriteIndex.moveTo(scene.sprites[effectSprites[update + 1]], scene.spriteIndex.getTargetX(effectSprites[update + 1]), scene.spriteIndex.getTargetY(effectSprites[update + 1]) - (prevHeight - scene.sprites[(selectedEffect.getSlot())].getHeight2()));
                                            }
                                        }

                                    } else {
                                        // Here effectSprites[update] is the sprite of slot update
                                        // - 1, the header for update 0, so the header through the
                                        // row just above the chosen one slide down by the gap.
                                        for (int update = 0; update <= selectedEffect.getRank(); update++) {
                                            if (effectSlots[update].isSelectable()) {
                                                scene.spriteIndex.moveTo(scene.sprites[effectSprites[update]], scene.spriteIndex.getTargetX(effectSprites[update]), scene.spriteIndex.getTargetY(effectSprites[update]) + (prevHeight - scene.sprites[(selectedEffect.getSlot())].getHeight2()));
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Deny: unlock the slot, stop its animations, hide its sprite
                                    // and mark it unselectable, then close the full row height it
                                    // took.
                                    DebugLog.logVerbose("Deny", "true");

                                    selectedEffect.setLocked(false);

                                    scene.spriteIndex.stop(selectedEffect.getSlot());
                                    scene.spriteIndex.stop(selectedEffect.getLevel());
                                    scene.sprites[selectedEffect.getSlot()].setDrawEnabled(false);
                                    scene.sprites[selectedEffect.getLevel()].setDrawEnabled(false);
                                    scene.spriteIndex.setForceVisible(selectedEffect.getSlot(), false);
                                    scene.spriteIndex.setForceVisible(selectedEffect.getLevel(), false);
                                    // Unselectable slots are skipped by the MOVE restacking and by
                                    // these loops, so the hidden row takes no space from now on.
                                    selectedEffect.setSelectable(false);
                                    // activePosY is the last selectable row's bottom minus this
                                    // row's whole height; the same two-way choice as in Accept
                                    // follows.
                                    int activePosY = scene.sprites[effectSprites[activeIndex]].getY() + scene.sprites[effectSprites[activeIndex]].getHeight2() - scene.sprites[selectedEffect.getSlot()].getHeight2();
                                    if (activePosY > scene.sprites[buttonSprites[3]].getY() || scene.sprites[effectSprites[firstIndex]].getY() > 0) {

                                        // Rows after the denied one slide up by its full height.
                                        for (int update = selectedEffect.getRank() + 1; update < effectCount; update++) {
                                            if (effectSlots[update].isSelectable()) {
                                                scene.spriteIndex.moveTo(scene.sprites[effectSprites[update]], scene.spriteIndex.getTargetX(effectSprites[update]), scene.spriteIndex.getTargetY(effectSprites[update]) - scene.sprites[(selectedEffect.getSlot())].getHeight2());
                                            }
                                        }

                                    }
                                    else {
                                        // Otherwise the header and the rows above slide down by
                                        // the same height, keeping the bottom edge in place.
                                        for (int update = 0; update <= selectedEffect.getRank(); update++) {
                                            if (effectSlots[update].isSelectable()) {
                                                scene.spriteIndex.moveTo(scene.sprites[effectSprites[update]], scene.spriteIndex.getTargetX(effectSprites[update]), scene.spriteIndex.getTargetY(effectSprites[update]) + scene.sprites[(selectedEffect.getSlot())].getHeight2());
                                            }
                                        }
                                    }


                                }


                            }

                        }

		        		// Quick taps (under 150 ms) on buttons: the info button also needs under
		        		// 10 dp of travel, the six category buttons only need the release point
		        		// inside them.
		        		if (releaseTime - pressTime < 150) {
		        			if (scene.sprites[buttonSprites[6]].containsPoint((int) rawX, (int) rawY) && Math.abs(rawX - touchX) < DensityUtils.dpToPx(10) && Math.abs(rawY - touchY) < DensityUtils.dpToPx(10)) {
                                soundPlayer.play(soundPlayer.soundInfo, 0.7f);
								// Opens the manual screen, passing the section address under the
								// mode extra.
								final Intent intent = new Intent(context, OnlineManualActivity.class);
								final String manual_section = "https://game.example/modes/#halloffame";
								intent.putExtra("mode", manual_section);
								startActivity(intent);
                            }
		        			else {
                                // Not on a top button: a tapped lower button (3, 4 or 5) becomes
                                // the only active lower one, and the table shown is 3 × the active
                                // top button + the lower offset (0, 1 or 2). Example: top button 1
                                // active and button 5 tapped give fillRows(5); with no top button
                                // active only the highlight changes.
                                if (!scene.sprites[buttonSprites[0]].containsPoint(Math.round(rawX), Math.round(rawY)) && !scene.sprites[buttonSprites[1]].containsPoint(Math.round(rawX), Math.round(rawY)) && !scene.sprites[buttonSprites[2]].containsPoint(Math.round(rawX), Math.round(rawY))) {
                                    if (scene.sprites[buttonSprites[3]].containsPoint(Math.round(rawX), Math.round(rawY))) {
                                        soundPlayer.play(soundPlayer.tapSound, 0.5f);
                                        for (int chosen = 3; chosen < 6; chosen++) {
                                            scene.sprites[buttonSprites[chosen]].setActive(0, false);
                                        }
                                        scene.sprites[buttonSprites[3]].setActive(0, true);
                                        if (scene.sprites[buttonSprites[0]].isActive(0)) {
                                            fillRows(0);
                                        }
                                        else {
                                            if (scene.sprites[buttonSprites[1]].isActive(0)) {
                                                fillRows(3);
                                            }
                                            else {
                                                if (scene.sprites[buttonSprites[2]].isActive(0)) {
                                                    fillRows(6);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        if (scene.sprites[buttonSprites[4]].containsPoint(Math.round(rawX), Math.round(rawY))) {
                                            soundPlayer.play(soundPlayer.tapSound, 0.5f);
                                            for (int chosen = 3; chosen < 6; chosen++) {
                                                scene.sprites[buttonSprites[chosen]].setActive(0, false);
                                            }
                                            scene.sprites[buttonSprites[4]].setActive(0, true);
                                            if (scene.sprites[buttonSprites[0]].isActive(0)) {
                                                fillRows(1);
                                            }
                                            else {
                                                if (scene.sprites[buttonSprites[1]].isActive(0)) {
                                                    fillRows(4);
                                                }
                                                else {
                                                    if (scene.sprites[buttonSprites[2]].isActive(0)) {
                                                        fillRows(7);
                                                    }
                                                }
                                            }
                                        }
                                        else {
                                            if (scene.sprites[buttonSprites[5]].containsPoint(Math.round(rawX), Math.round(rawY))) {
                                                soundPlayer.play(soundPlayer.tapSound, 0.5f);
                                                for (int chosen = 3; chosen < 6; chosen++) {
                                                    scene.sprites[buttonSprites[chosen]].setActive(0, false);
                                                }
                                                scene.sprites[buttonSprites[5]].setActive(0, true);
                                                if (scene.sprites[buttonSprites[0]].isActive(0)) {
                                                    fillRows(2);
                                                }
                                                else {
                                                    if (scene.sprites[buttonSprites[1]].isActive(0)) {
                                                        fillRows(5);
                                                    }
                                                    else {
                                                        if (scene.sprites[buttonSprites[2]].isActive(0)) {
                                                            fillRows(8);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
						
                                } else {
                                    // Top button tapped: all six category buttons are cleared, the
                                    // tapped one and lower button 4 become active, and that top
                                    // button's middle table is shown: 1, 4 or 7.
                                    if (scene.sprites[buttonSprites[0]].containsPoint(Math.round(rawX), Math.round(rawY))) {
                                        soundPlayer.play(soundPlayer.soundAccept, 1.0f);
                                        for (int chosen = 0; chosen < 6; chosen++) {
                                            scene.sprites[buttonSprites[chosen]].setActive(0, false);
                                        }
                                        scene.sprites[buttonSprites[4]].setActive(0, true);
                                        scene.sprites[buttonSprites[0]].setActive(0, true);
                                        fillRows(1);
                                    }
                                    else {
                                        if (scene.sprites[buttonSprites[1]].containsPoint(Math.round(rawX), Math.round(rawY))) {
                                            soundPlayer.play(soundPlayer.soundSelect, 0.55f);
                                            for (int chosen = 0; chosen < 6; chosen++) {
                                                scene.sprites[buttonSprites[chosen]].setActive(0, false);
                                            }
                                            scene.sprites[buttonSprites[4]].setActive(0, true);
                                            scene.sprites[buttonSprites[1]].setActive(0, true);
                                            fillRows(4);
                                        }
                                        else {
                                            // Treated as button 2 because this branch runs only
                                            // when one of buttons 0 to 2 contains the point.
                                            soundPlayer.play(soundPlayer.soundSlide, 0.55f);
                                            for (int chosen = 0; chosen < 6; chosen++) {
                                                scene.sprites[buttonSprites[chosen]].setActive(0, false);
                                            }
                                            scene.sprites[buttonSprites[4]].setActive(0, true);
                                            scene.sprites[buttonSprites[2]].setActive(0, true);
                                            fillRows(7);
                                        }
                                    }
                                }
                            }
		        		}
		        		// Uses view-relative getX/getY: the close action fires when the finger
		        		// lifts inside the view that got the event and that view is the close
		        		// button, with no time limit.
		        		if (event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {
		        			if (v.getId() == R.id.buttonclose) {
                                // Desaturates the close sprite as feedback, plays the tap sound,
                                // then shuts down; shutdown ends with finish().
                                colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-255);
                                scene.sprites[closeButton].setFilter(0, colorFilter);
                                StartScreen.screenAnimator.play(StartScreen.screenAnimator.tapSound, 0.7f);
                                shutdown();
                            }
	        			}
		        	}
		        	// Runs on every handled UP, popup tap or not, so the next DOWN is accepted.
		        	dragging = false;
		        	canPress = false;
		        }
		        
		        return true;
			}
			// Events before the screen is ready are consumed with no effect.
			return true;
		}
	}

    // Initializing:

    private void fillRows(int effect) {
        // Relabels the header and rewrites rows 1 to effectCount from rankings[effect], where
        // effect is 0 to 8. Rows whose entry is empty are hidden but keep their positions; entries
        // at or past effectCount are not read, because rows exist only for table 4's non-empty
        // places.
        String attribute = "";
        Gson jsonParser = new Gson();
        DebugLog.logVerbose("Dragons : ", String.valueOf(effectCount));
        for (int index = 0; index <= effectCount; index++) {
            if (index == 0) {
                scene.sprites[effectSprites[index]].setDrawEnabled(true);
                // Each group of three tables shares a header label: 0 to 2 Wins, 3 to 5 Power, 6
                // to 8 Score. It replaces header text slot 2, the third column title set in
                // setUpScene.
                if ((effect == 0) || (effect == 1) || (effect == 2)) {
                    attribute = "Wins:";
                }
                else {
                    if ((effect == 3) || (effect == 4) || (effect == 5)) {
                        attribute = "Power:";
                    }
                    else {
                        if ((effect == 6) || (effect == 7) || (effect == 8)) {
                            attribute = "Score:";
                        }
                    }
                }
                scene.sprites[effectSprites[index]].setTextAt(2, attribute, 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.62f);
            }
            else {
                // String.valueOf turns a null entry into the text null, so only empty strings hide
                // a row; a null entry reaches the parsing below and throws NullPointerException.
                if (String.valueOf(rankings[effect][index - 1]).equals("")) {
                    scene.sprites[effectSprites[index]].setDrawEnabled(false);
                }
                else {
                    scene.sprites[effectSprites[index]].setDrawEnabled(true);
                    // Record layout, colon-separated: 1 skin JSON, 2 battle strip number, 3 name,
                    // 4 third-column value, 5 score, then at least one more colon. Example:
                    // [[2,10,20,30,40],[0,5,5,5,5]]:1:Ember:0.45:250:x. The JSON holds no colons,
                    // so the first colon ends it; a missing colon makes indexOf return -1 and
                    // substring throw.
                    String skinText = rankings[effect][index - 1].substring(0, rankings[effect][index - 1].indexOf(":"));
                    String dragonText = rankings[effect][index - 1].substring(rankings[effect][index - 1].indexOf(":") + 1);
                    String skin1Text = dragonText.substring(0, dragonText.indexOf(":"));
                    String nameText = dragonText.substring(dragonText.indexOf(":") + 1);
                    String levelText = nameText.substring(0, nameText.indexOf(":"));
                    String winsText = nameText.substring(nameText.indexOf(":") + 1);
                    String winrateText = winsText.substring(0, winsText.indexOf(":"));
                    String powerText = winsText.substring(winsText.indexOf(":") + 1);
                    String scoreText = powerText.substring(0, powerText.indexOf(":"));
                    // rgb_skins needs two rows of at least five ints: [0][0] picks the pattern
                    // strip, [0][1] to [0][4] build frame 2's filter and [1][1] to [1][4] frame
                    // 1's; [1][0] is not read.
                    int rgb_skins[][] = jsonParser.fromJson(skinText, int[][].class);
                    // Strip number n selects battleBitmaps[n - 1], so n must be 1 to 5; each entry
                    // holds the same bitmap.
                    scene.sprites[effectSprites[index]].bitmaps[1] = battleBitmaps[Integer.parseInt(skin1Text) - 1];
                    // Pattern p selects skinBitmaps[p - 1]; values of 1 or less give index 0, and
                    // values above 4 are out of range.
                    int skin_2 = Math.max((rgb_skins[0][0]-1), 0);
                    scene.sprites[effectSprites[index]].bitmaps[2] = skinBitmaps[skin_2];
                    colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(rgb_skins[1][1], rgb_skins[1][2], rgb_skins[1][3], rgb_skins[1][4]);
                    scene.sprites[effectSprites[index]].setFilter(1, colorFilter);
                    colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(rgb_skins[0][1], rgb_skins[0][2], rgb_skins[0][3], rgb_skins[0][4]);
                    scene.sprites[effectSprites[index]].setFilter(2, colorFilter);
                    // Name font shrinks with length: over 15 characters 20, 13 to 15 gives 24, 10
                    // to 12 gives 28, otherwise 32. Example: a 14-character name gets 24.
                    int size = 32;
                    if (levelText.length() > 15) {
                        size = 20;
                    }
                    else if (levelText.length() > 12) {
                        size = 24;
                    }
                    else if (levelText.length() > 9) {
                        size = 28;
                    }
                    scene.sprites[effectSprites[index]].setTextAt(0, scoreText, 0xffffffff, 32, StartScreen.semiboldFont, 2.5f, 0f, 0.05f);
                    scene.sprites[effectSprites[index]].setTextAt(1, levelText, 0xffffffff, size, StartScreen.primitiveFont, 0f, 0f, 0.34f);
                    // Wins tables show field 4 as a percentage cut, not rounded, to one decimal
                    // place: 0.4567 × 100 prints as 45.67…, shown as 45.6%. Other tables show
                    // field 4 as it is.
                    if ((effect == 0) || (effect == 1) || (effect == 2)) {
                        String percentage = String.valueOf(Float.valueOf(winrateText) * 100);
                        percentage = percentage.substring(0, percentage.indexOf(".") + 2);
                        scene.sprites[effectSprites[index]].setTextAt(2, percentage + "%", 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.7f);
                    }
                    else {
                        scene.sprites[effectSprites[index]].setTextAt(2, winrateText, 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.7f);
                    }
                    // Top column: field 5 over totalPower, times 1000, rounded, then divided by 10
                    // for one decimal. Example: 250 of 1000 gives 25.0%. With totalPower 0 the
                    // float division yields infinity (NaN for 0/0), which Math.round(float) turns
                    // into Integer.MAX_VALUE (or 0).
                    scene.sprites[effectSprites[index]].setTextAt(3, (String.valueOf((Math.round(Float.valueOf(scoreText)/totalPower*1000))/10f) + "%"), 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.87f);
                }
            }
        }
    }

    /**
     * Hides all eight pieces of one frame set; frame must be 0 to 4.
     */
    private void hideFrameSprites(int frame) {
        for (int index = 0; index < 8; index++) {
            scene.sprites[frameSprites[frame][index]].setDrawEnabled(false);
        }
    }

    /**
     * Called from onResume and on first focus whenever the previous player was released by onPause
     * or openActivity.
     */
    private void initSound() {
		soundPlayer = new SoundPlayer(this, 10);
		soundPlayer.loadSounds();
		soundPlayer.loadSounds();
	}

    /**
     * Shared by the touch listener on each DOWN and by PopupHandler on trigger 1.
     */
    private void hideErrorPanel() {
        scene.sprites[panelSprites[8]].setDrawEnabled(false);
        hideFrameSprites(4);
    }
	
	/**
	 * Frees the bitmaps held by the activity and clears the ready flags and the scene reference.
	 * shutdown must call scene.recycleBitmaps before this, because scene is null afterwards.
	 */
	private void recycleBitmaps() {
		for (int i = 0; i < battleBitmaps.length; i++) {
            if (battleBitmaps[i] != null) {
                battleBitmaps[i].recycle();
                battleBitmaps[i] = null;
            }
		}
        for (int i = 0; i < skinBitmaps.length; i++) {
            if (skinBitmaps[i] != null) {
                skinBitmaps[i].recycle();
                skinBitmaps[i] = null;
            }
        }
		if (background != null) {
			background.recycle();
			background = null;
		}
		// With these cleared the touch listener ignores input, and a later focus change would send
		// the ranking request again.
		dataLoaded = false;
		initialized = false;
		effects = null;
		scene = null;
	}

	/**
	 * Fixes the scene index of every sprite the screen uses: background 1, rows 6 to 205, frame
	 * 206, buttons 207 to 216, close 217, popup 218 to 222, then panels and frame sets up to 276,
	 * inside the 300 slots set in onCreate.
	 */
	private void assignSpriteIndices() {

        backgroundSprite = 1;
        // effectSprites[k] is k + 6, so the header is sprite 6 and the row for slot 0 is sprite 7.
        for (int i = 6; i < 206; i++) {
            effectSprites[i - 6] = i;
        }
		frameSprite = 206;
		for (int i = 207; i < 217; i++) {
			buttonSprites[i - 207] = i;
		}
		closeButton = 217;
		for (int i = 218; i < 223; i++) {
			popupSprites[i - 218] = i;
		}
		panelSprites[0] = 228;
        for (int i = 229; i < 237; i++) {
            frameSprites[0][i - 229] = i;
        }
        panelSprites[1] = 237;
        for (int i = 238; i < 246; i++) {
            frameSprites[1][i - 238] = i;
        }
        panelSprites[2] = 246;
        for (int i = 247; i < 255; i++) {
            frameSprites[2][i - 247] = i;
        }
        panelSprites[3] = 255;
        for (int i = 256; i < 264; i++) {
            frameSprites[3][i - 256] = i;
        }
        // Overwrites panelSprites[0] to [3] from above with 264 to 267 and sets [4] to 268.
        // Entries 5 to 9 are not set here and stay 0, so the error panel panelSprites[8] is scene
        // sprite 0.
        for (int i = 264; i < 269; i++) {
            panelSprites[i - 264] = i;
        }
        for (int i = 269; i < 277; i++) {
            frameSprites[4][i - 269] = i;
        }
		// Layers: buttons in the GUI layer, rows in the effects layer, background behind; these
		// calls take the arrays, so the indices must be filled first.
		scene.setGuiElementsZpos(buttonSprites);
        scene.setEffectsZpos(effectSprites);
        scene.setBackgroundZpos(backgroundSprite);
	}
	
	// set up the scene and its effects before it gets drawn
	
	public void setUpScene() {
		// Builds the whole screen once, after HallOfFameHandler has stored rankings and
		// totalPower; initialized blocks a second build. Order: sprite indices, scene handler and
		// worker objects, popup, frame and buttons, bitmap caches, list rows, panels, positions,
		// then the loops and polling start and initialized is set last.
		if (!Boolean.valueOf(initialized)) {
            int framerate = 30;
			assignSpriteIndices();
            scene.setBaseFPS(framerate);

            // The scene's countdown ticks go to countdownHandler, which updates the popup timer.
            scene.setHandler(countdownHandler);

            getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

            // The scheduler posts trigger 1 to popupHandler, which reads hiddenViews[0], so the
            // error view is stored right after the scheduler is enabled.
            sessionManager = new ActivityScheduler(this, popupHandler);
            sessionManager.enable();
            hiddenViews[0] = findViewById(R.id.halloffame_error);
            // PvP polling gets its own ServerThread whose results go to pvpHandler.
            pvpConnection = new ServerThread(this, pvpHandler);
            pvpConnection.start3();

            effects = new ViewAnimator(this, scrollHandler);
            effects.initialize();
            effects.start();

            effects.initialize();
            effects.initialize();

            BitmapLoader loader = new BitmapLoader();
            BitmapTransformer scaler = new BitmapTransformer();
            // RGB_565 has no alpha channel and uses two bytes per pixel; with inScaled off, sizes
            // come from the dp targets passed to decodeSized and scaleToDp.
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = false;
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmapOptions.inDither = false;
            bitmapOptions.inScaled = false;
            bitmapOptions.inMutable = false;

            int resID;

            resID = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
            Bitmap image = loader.decodeSized(resID, DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), bitmapOptions);
            image = scaler.scaleToDp(image, 230, 130, true);

            // Popup panel: frame 0 is the dark background, frame 1 the 230 × 130 dp challenge
            // image. The background takes the image's width and 78% of its height and is shifted
            // down 22%; the sprite starts above the screen at -10 dp minus its height until a
            // challenge slides it to y 0.
            scene.addTextSprite(this.popupSprites[0], "popup_background_black", 2, 20);
            scene.sprites[this.popupSprites[0]].addFrame(1, image);
            scene.sprites[this.popupSprites[0]].setSpriteSizeAt(0, Math.round(scene.sprites[this.popupSprites[0]].getScaledWidth(1, 1)), (scene.sprites[this.popupSprites[0]].getScaledHeight(1, 1) - Math.round(scene.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.22f)));
            scene.moveSprite(popupSprites[0], (StartScreen.screenWidth / 2) - (scene.sprites[this.popupSprites[0]].getScaledWidth(1, 1) / 2), -DensityUtils.dpToPx(10) - scene.sprites[this.popupSprites[0]].getScaledHeight(1, 1));
            scene.sprites[this.popupSprites[0]].setOffset(0, 0, Math.round(scene.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.22f));
            scene.sprites[this.popupSprites[0]].setDrawAllFrames(true);
            scene.sprites[this.popupSprites[0]].setTintAlphaAt(0, 0);
            scene.sprites[this.popupSprites[0]].setCenterAlignedAll(true);
            scene.sprites[this.popupSprites[0]].setDrawEnabled(true);

            // Counter sprite for the response value, showing 1 at first, centred on 17.16% of the
            // panel width; it shares the panel's Y and is offset down by 12.92% of the panel
            // height.
            scene.addTextSprite(this.popupSprites[1], "popup_background_black", 1, 1);
            scene.setSpriteOffset(this.popupSprites[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            scene.moveSprite(popupSprites[1], scene.sprites[popupSprites[0]].getX() + Math.round(scene.sprites[this.popupSprites[0]].getScaledWidth(1, 1) * 0.1716f) - scene.sprites[popupSprites[1]].getWidth2() / 2, scene.sprites[this.popupSprites[0]].getY());
            scene.sprites[this.popupSprites[1]].setOffsetY(0, Math.round(scene.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.1292f));
            scene.sprites[this.popupSprites[1]].addText("1", 0xffffffff, 26, StartScreen.semiboldFont, 0.5f, 0, 0);
            scene.sprites[this.popupSprites[1]].setCenterAligned(0,true);
            scene.sprites[popupSprites[1]].setDrawAllFrames(true);
            scene.sprites[popupSprites[1]].setTintAlphaAt(0, 0);
            scene.sprites[this.popupSprites[1]].setDrawEnabled(true);

            // Countdown text sprite at 80.94% of the panel width; it shows 10 until a challenge
            // sets the timer text.
            scene.addTextSprite(this.popupSprites[2], "popup_background_black", 1, 1);
            scene.setSpriteOffset(this.popupSprites[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
            scene.moveSprite(popupSprites[2], scene.sprites[popupSprites[0]].getX() + Math.round(scene.sprites[this.popupSprites[0]].getScaledWidth(1, 1) * 0.8094f), scene.sprites[this.popupSprites[0]].getY());
            scene.sprites[this.popupSprites[2]].setOffsetY(0, Math.round(scene.sprites[this.popupSprites[0]].getScaledHeight(1, 1) * 0.1292f));
            scene.sprites[this.popupSprites[2]].addText("10", 0xffffffff, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
            scene.sprites[popupSprites[2]].setDrawAllFrames(true);
            scene.sprites[popupSprites[2]].setTintAlphaAt(0, 0);
            scene.sprites[this.popupSprites[2]].setDrawEnabled(true);
						
			// background
			
			scene.addTextSprite(backgroundSprite, "halloffame_backgroundcolor", 1, 1);
            // Colour fill sized to the full screen, drawn behind everything.
            scene.setSpriteOffset(backgroundSprite, StartScreen.screenWidth, StartScreen.screenHeight);
			scene.moveSprite(backgroundSprite, 0, 0);
			scene.sprites[backgroundSprite].setDrawEnabled(true);
			
			resID = getResources().getIdentifier("halloffame_background", "drawable", StartScreen.packageName);

            // scaleFactor is screen height over 720. Example: a 1080 px tall screen gives 1.5.
            float scaleFactor = (float)StartScreen.screenHeight / (float)720;
            float screenRatio = (float)StartScreen.screenWidth / (float)StartScreen.screenHeight;
            float scaleFactorX = scaleFactor;

            // screens wider than 16:9 stretch the frame horizontally
            if (screenRatio > (float)16/(float)9) {
                // Example: 2400 × 1080 has ratio 2.222, so X scale is (2.222 - 1.778 + 1) × 1.5 ≈
                // 2.17 while Y stays 1.5; at exactly 16:9 both are 1.5.
                scaleFactorX = (screenRatio - (float)16/(float)9 + 1) * scaleFactor;
            }

            scene.addAnimatedSprite(frameSprite, "halloffame_background", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
            // The frame is centred horizontally; its left margin, (screenWidth - width) / 2, is
            // added to every button's X below.
            scene.moveSprite(frameSprite, (StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2, 0);
			scene.sprites[frameSprite].setDrawEnabled(true);
			
			// buttons
			
			resID = getResources().getIdentifier("halloffame_button_pvp", "drawable", StartScreen.packageName);
            // Top-row buttons sit at 14.3%, 38.9% and 63.36% of the frame width at y 0; the lower
            // row at 15.9%, 39.6% and 63.3% at 20.1% of the frame height.
            scene.addAnimatedSprite(buttonSprites[0], "halloffame_button_pvp", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
			scene.sprites[buttonSprites[0]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.143f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  0);
			scene.sprites[buttonSprites[0]].setDrawEnabled(true);
			// Buttons 0, 2, 3 and 5 start inactive; 1 and 4 keep the state the sprite starts with.
			// Table 4, which the rows below are built from, is the one the listener picks when 1
			// and 4 are the active pair.
			scene.sprites[buttonSprites[0]].setActive(0, false);
			
			resID = getResources().getIdentifier("halloffame_button_power", "drawable", StartScreen.packageName);
            scene.addAnimatedSprite(buttonSprites[1], "halloffame_button_power", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
			scene.sprites[buttonSprites[1]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.389f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  0);
			scene.sprites[buttonSprites[1]].setDrawEnabled(true);
			
			resID = getResources().getIdentifier("halloffame_button_score", "drawable", StartScreen.packageName);
            scene.addAnimatedSprite(buttonSprites[2], "halloffame_button_score", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
			scene.sprites[buttonSprites[2]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.6336f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  0);
			scene.sprites[buttonSprites[2]].setDrawEnabled(true);
			scene.sprites[buttonSprites[2]].setActive(0, false);
			
			resID = getResources().getIdentifier("halloffame_button_personal", "drawable", StartScreen.packageName);
            scene.addAnimatedSprite(buttonSprites[3], "halloffame_button_personal", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
			scene.sprites[buttonSprites[3]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.159f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  Math.round(scene.sprites[frameSprite].getHeight2()*0.201f));
			scene.sprites[buttonSprites[3]].setDrawEnabled(true);
			scene.sprites[buttonSprites[3]].setActive(0, false);
			
			resID = getResources().getIdentifier("halloffame_button_world", "drawable", StartScreen.packageName);
            scene.addAnimatedSprite(buttonSprites[4], "halloffame_button_world", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
			scene.sprites[buttonSprites[4]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.396f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  Math.round(scene.sprites[frameSprite].getHeight2()*0.201f));
			scene.sprites[buttonSprites[4]].setDrawEnabled(true);
			
			resID = getResources().getIdentifier("halloffame_button_clan", "drawable", StartScreen.packageName);
            scene.addAnimatedSprite(buttonSprites[5], "halloffame_button_clan", false, false, 1, 0, scaleFactorX, scaleFactor, "PC", true);
			scene.sprites[buttonSprites[5]].setPosition(((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2) + Math.round(scene.sprites[frameSprite].getWidth2()*0.633f),  Math.round(scene.sprites[frameSprite].getHeight2()*0.201f));
			scene.sprites[buttonSprites[5]].setDrawEnabled(true);
			scene.sprites[buttonSprites[5]].setActive(0, false);
			
			// close button
			
			scene.addTextSprite(closeButton, "button_close", 1,0);
            scene.setSpriteAlpha(closeButton, 60, 54);
			// The close button sits 5 dp in from the top-right corner; densityDpi /
			// DENSITY_DEFAULT × 5 converts 5 dp to px, e.g. 15 px at 480 dpi.
			scene.sprites[closeButton].setPosition(StartScreen.screenWidth - scene.sprites[closeButton].getWidth2() - Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 5)), Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 5)));
			scene.sprites[closeButton].setDrawEnabled(true);
			
			// info button
			
			resID = getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName);
			image = loader.decodeSized(resID, DensityUtils.dpToPx(54), DensityUtils.dpToPx(54), bitmapOptions);
			image = scaler.scaleToDp(image, 54, 54, true);
            // The info button has two frames, default and pressed; the pressed frame starts
            // inactive.
            scene.addBitmapSprite(buttonSprites[6], image, 2, 0);
            scene.sprites[buttonSprites[6]].resetSize(0);

            resID = getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName);
            image = loader.decodeSized(resID, DensityUtils.dpToPx(54), DensityUtils.dpToPx(54), bitmapOptions);
            image = scaler.scaleToDp(image, 54, 54, true);
            scene.sprites[buttonSprites[6]].addFrame(1, image);
            scene.sprites[buttonSprites[6]].resetSize(1);
            scene.sprites[buttonSprites[6]].setActive(1, false);

            // Placed left of the close button with a 3 dp gap and 5 dp from the top.
            scene.sprites[buttonSprites[6]].setPosition(StartScreen.screenWidth - scene.sprites[closeButton].getWidth2() - scene.sprites[buttonSprites[6]].getWidth2() - Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 3)), Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 5)));
			scene.sprites[buttonSprites[6]].setDrawEnabled(true);
            scene.sprites[buttonSprites[6]].setDrawAllFrames(true);

            // Bitmap caches

            resID = getResources().getIdentifier("dragonrace1_battle", "drawable", StartScreen.packageName);
            image = loader.decodeSized(resID, DensityUtils.dpToPx(1344), DensityUtils.dpToPx(40), bitmapOptions);
            image = scaler.scaleToDp(image, 1344, 40, true);
            // One decoded strip fills all five entries, so strip numbers 1 to 5 give the same
            // image and recycling one entry recycles the bitmap of all.
            for (int battleBitmap = 0; battleBitmap < battleBitmaps.length; battleBitmap++) {
                battleBitmaps[battleBitmap] = image;
            }

            for (int i = 0; i < skinBitmaps.length; i++) {
                resID = getResources().getIdentifier(("skinpattern" + (i+1) + "_battle"), "drawable", StartScreen.packageName);
                image = loader.decodeSized(resID, DensityUtils.dpToPx(1344), DensityUtils.dpToPx(40), bitmapOptions);
                image = scaler.scaleToDp(image, 1344, 40, true);
                skinBitmaps[i] = image;
            }

            // Two alternating row backgrounds; sprite k uses bg[k % 2].
            Bitmap[] bg = new Bitmap[2];
            resID = getResources().getIdentifier("halloffame_listitem_background_0", "drawable", StartScreen.packageName);
            bg[0] = loader.decodeSized(resID, DensityUtils.dpToPx(425), DensityUtils.dpToPx(47), bitmapOptions);
            bg[0] = scaler.scaleToDp(bg[0], 425, 47, true);
            resID = getResources().getIdentifier("halloffame_listitem_background_1", "drawable", StartScreen.packageName);
            bg[1] = loader.decodeSized(resID, DensityUtils.dpToPx(425), DensityUtils.dpToPx(47), bitmapOptions);
            bg[1] = scaler.scaleToDp(bg[1], 425, 47, true);

            // Create all row for DragonBar list

            Gson jsonParser = new Gson();
            effectCount = 0;
            // Builds the header (index 0) and one row per non-empty place of table 4; it runs to
            // rankings[0].length inclusive because row k reads place k - 1. Rows are placed at
            // sprite k while effectCount counts only non-empty places, so non-empty places are
            // expected to come first.
            for (int index = 0; index <= rankings[0].length; index++) {

                if (index == 0) {
                    // Header row: background frame inactive, size 10 instead of 15, and four
                    // column titles at 0, 34, 62 and 85% of its width.
                    scene.addBitmapSprite(effectSprites[index], bg[(index % 2)], 5,5);
                    scene.sprites[effectSprites[index]].setScaledPosition(100, 20);
                    scene.sprites[effectSprites[index]].setSpriteFrameCount(0, 1);
                    scene.sprites[effectSprites[index]].setActive(0, false);
                    scene.sprites[effectSprites[index]].setDrawAllFrames(true);
                    scene.setSpriteSize(effectSprites[index], 10);
                    scene.spriteIndex.setState(effectSprites[index], 1);
                    scene.sprites[effectSprites[index]].setDrawEnabled(true);
                    scene.setSpriteText(effectSprites[index], "Rank:", 0xffffffff, 42, StartScreen.primitiveFont, 2.5f, 0f, 0f);
                    scene.setSpriteText(effectSprites[index], "Name:", 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.34f);
                    scene.setSpriteText(effectSprites[index], "Power:", 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.62f);
                    scene.setSpriteText(effectSprites[index], "Top:", 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.85f);
                }
                else {
                    if (!String.valueOf(rankings[4][index - 1]).equals("")) {

                        scene.addBitmapSprite(effectSprites[index], bg[(index%2)], 5,5);
                        scene.sprites[effectSprites[index]].setScaledPosition(100, 20);
                        scene.sprites[effectSprites[index]].setSpriteFrameCount(0, 1);

                        String skinText = rankings[4][index - 1].substring(0, rankings[4][index - 1].indexOf(":"));
                        String dragonText = rankings[4][index - 1].substring(rankings[4][index - 1].indexOf(":") + 1);
                        String skin1Text = dragonText.substring(0, dragonText.indexOf(":"));
                        String nameText = dragonText.substring(dragonText.indexOf(":") + 1);
                        String levelText = nameText.substring(0, nameText.indexOf(":"));
                        String winsText = nameText.substring(nameText.indexOf(":") + 1);
                        String winrateText = winsText.substring(0, winsText.indexOf(":"));
                        String powerText = winsText.substring(winsText.indexOf(":") + 1);
                        String scoreText = powerText.substring(0, powerText.indexOf(":"));
                        int rgb_skins[][] = jsonParser.fromJson(skinText, int[][].class);

                        // Frame 1 is the dragon strip and frame 2 the skin pattern strip; both
                        // animate 24 cells of 56 × 40 at the scene's base rate and sit at offset
                        // 65, 3 inside the row.
                        scene.sprites[effectSprites[index]].addFrame(1, battleBitmaps[Integer.parseInt(skin1Text) - 1]);
                        scene.sprites[effectSprites[index]].setActive(1, true);
                        scene.sprites[effectSprites[index]].setSpriteFrameCount(1, 24);
                        scene.sprites[effectSprites[index]].setSpriteSize(1, 56, 40);
                        scene.sprites[effectSprites[index]].setScaledOffset(1, 65, 3);
                        scene.sprites[effectSprites[index]].setSpriteFrameTiming(1, scene.baseFps, 10);

                        int skin_2 = Math.max((rgb_skins[0][0]-1), 0);

                        scene.sprites[effectSprites[index]].addFrame(2, skinBitmaps[skin_2]);
                        scene.sprites[effectSprites[index]].setActive(2, true);
                        scene.sprites[effectSprites[index]].setSpriteFrameTiming(2, scene.baseFps, 10);
                        scene.sprites[effectSprites[index]].setSpriteFrameCount(2, 24);
                        scene.sprites[effectSprites[index]].setSpriteSize(2, 56, 40);
                        scene.sprites[effectSprites[index]].setScaledOffset(2, 65, 3);
                        scene.sprites[effectSprites[index]].setDrawAllFrames(true);

                        scene.setSpriteSize(effectSprites[index], 15);
                        scene.spriteIndex.setState(effectSprites[index], 1);
                        scene.sprites[effectSprites[index]].setDrawEnabled(true);
                        scene.sprites[effectSprites[index]].resetFrameIndices(1, 2);

                        colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(rgb_skins[1][1], rgb_skins[1][2], rgb_skins[1][3], rgb_skins[1][4]);
                        scene.sprites[effectSprites[index]].setFilter(1, colorFilter);
                        colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(rgb_skins[0][1], rgb_skins[0][2], rgb_skins[0][3], rgb_skins[0][4]);
                        scene.sprites[effectSprites[index]].setFilter(2, colorFilter);

                        int size = 32;
                        if (levelText.length() > 15) {
                            size = 20;
                        }
                        else if (levelText.length() > 12) {
                            size = 24;
                        }
                        else if (levelText.length() > 9) {
                            size = 28;
                        }
                        scene.setSpriteText(effectSprites[index], scoreText, 0xffffffff, 32, StartScreen.semiboldFont, 2.5f, 0f, 0.05f);
                        scene.setSpriteText(effectSprites[index], levelText, 0xffffffff, size, StartScreen.primitiveFont, 0f, 0f, 0.34f);
                        scene.setSpriteText(effectSprites[index], winrateText, 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.7f);
                        // The same Top percentage as fillRows; the third column shows field 4 as
                        // it is, as fillRows does for table 4.
                        scene.setSpriteText(effectSprites[index], (String.valueOf((Math.round(Float.valueOf(scoreText) / totalPower * 1000)) / 10f) + "%"), 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.87f);

                        effectCount++;
                    }
                }
            }

			// Panels:

            scene.addTextSprite(panelSprites[0], "popup_background_black", 1, 10);
			// Two dim full-screen panels (panelSprites[0] and [3], 264 and 267 after
			// assignSpriteIndices), created hidden.
			scene.moveSprite(panelSprites[0], 0, 0);
			scene.setSpriteAlpha(panelSprites[0], 150, 200);
            scene.setSpriteFrameIndex(panelSprites[0], 165);
            scene.sprites[panelSprites[0]].setDrawEnabled(false);

            scene.addTextSprite(panelSprites[3], "popup_background_black", 1, 10);
            scene.moveSprite(panelSprites[3], 0, 0);
            scene.setSpriteAlpha(panelSprites[3], 150, 200);
            scene.setSpriteFrameIndex(panelSprites[3], 165);
            scene.sprites[panelSprites[3]].setDrawEnabled(false);

            // Frames:

            for (int index = 0; index < 5; index++) {

                // Each of the five frame sets gets eight 20 × 20 pieces in order: upper-left
                // corner, top edge, upper-right corner, right edge, lower-right corner, bottom
                // edge, lower-left corner, left edge, all starting hidden.
                scene.addTextSprite(frameSprites[index][0], "silverframe_corner_left_upper", 1, 1);
                scene.sprites[frameSprites[index][0]].setSize(20, 20);
                scene.sprites[frameSprites[index][0]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][1], "silverframe_horizontal", 1, 1);
                scene.sprites[frameSprites[index][1]].setSize(20, 20);
                scene.sprites[frameSprites[index][1]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][2], "silverframe_corner_right_upper", 1, 1);
                scene.sprites[frameSprites[index][2]].setSize(20, 20);
                scene.sprites[frameSprites[index][2]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][3], "silverframe_vertical_right", 1, 1);
                scene.sprites[frameSprites[index][3]].setSize(20, 20);
                scene.sprites[frameSprites[index][3]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][4], "silverframe_corner_right_lower", 1, 1);
                scene.sprites[frameSprites[index][4]].setSize(20, 20);
                scene.sprites[frameSprites[index][4]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][5], "silverframe_horizontal_lower", 1, 1);
                scene.sprites[frameSprites[index][5]].setSize(20, 20);
                scene.sprites[frameSprites[index][5]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][6], "silverframe_corner_left_lower", 1, 1);
                scene.sprites[frameSprites[index][6]].setSize(20, 20);
                scene.sprites[frameSprites[index][6]].setDrawEnabled(false);

                scene.addTextSprite(frameSprites[index][7], "silverframe_vertical", 1, 1);
                scene.sprites[frameSprites[index][7]].setSize(20, 20);
                scene.sprites[frameSprites[index][7]].setDrawEnabled(false);
            }

            // Error exclamations

            colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-200);

            // Error panel with red Error! text, created hidden; hideErrorPanel hides it again on
            // each press.
            scene.addTextSprite(panelSprites[8], "popup_background_black", 1, 5);
            scene.moveSprite(panelSprites[8], 0, 0);
            scene.setSpriteAlpha(panelSprites[8], 120, 80);
            scene.setSpriteFrameIndex(panelSprites[8], 165);
            scene.sprites[panelSprites[8]].setDrawEnabled(false);
            scene.setSpriteText(panelSprites[8], "Error!", 0xffb43004, 30, StartScreen.semiboldFont, 0,1.4f, 0);

            // Positioning

            DebugLog.logVerbose("Number of Active Effects:", String.valueOf(effectCount));

            for (int index = 0; index <= effectCount; index++) {
                // Centres each row horizontally; the Y set here is replaced by the stacking loop
                // below.
                scene.sprites[effectSprites[index]].setPosition(Math.round((float)StartScreen.screenWidth /2) - scene.sprites[effectSprites[index]].getWidth2() / 2, Math.round(StartScreen.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 100);

            }

            for (int index = 0; index < effectCount; index++) {
                // One DragonData per row: slot and level both point at the row's sprite,
                // effectSprites[index + 1], and rank is the slot index that the Accept and Deny
                // loops start from.
                effectSlots[index] = new DragonData(this, "000");
                effectSlots[index].setSlot(effectSprites[index + 1]);
                effectSlots[index].setLevel(effectSprites[index + 1]);
                effectSlots[index].setRank(index);

                if (index == (effectSprites.length) - 1) {
                    break;
                }
            }

            // Opens the touch gates: the listener needs all three flags false.
            setInputEnabled(false);

            for (int index = 0; index <= effectCount; index++) {
                // Stacks header and rows from 110 dp down, each just below the last: sprite k's
                // top is 110 dp plus the heights of sprites 0 to k - 1. Example: 330 px, a 60 px
                // header and 47 px rows give 330, 390, 437, 484.
                int diff = DensityUtils.dpToPx(110);
                for (int index2 = 0; index2 < index; index2++) {
                    diff = diff + (scene.sprites[effectSprites[index2]]).getHeight2();
                }
                scene.sprites[effectSprites[index]].setPosition(scene.sprites[effectSprites[index]].getX(), diff);
            }

            scene.spriteIndex.deactivateAll();
            scene.resetSprites();

            scene.resumeLoop();
				
			// Starts or resumes the scheduler, animator and PvP connection now that every sprite
			// exists.
			if (sessionManager != null)
				sessionManager.start();
			if (effects != null)
				effects.resume();
			if (pvpConnection != null) {
				pvpConnection.restart();
			}
            // The first challenge poll is queued here; later polls are queued by pvpHandler,
            // countdownHandler and onResume.
            pvpConnection.setRequestType("Request");
            pvpConnection.appendPvpMonitor();
            pvpConnection.requestUpdate();
            effects.resume();
            effects.start();
            sessionManager.resume();
            scene.requestStop();
            pvpConnection.markReady();
			initialized = true;
		}
	}

    /**
     * Receives the scene's countdown ticks (wired by scene.setHandler in setUpScene), shows whole
     * seconds left on the popup timer, and slides the popup away once the countdown has passed
     * zero.
     */
    private static class CountdownHandler extends Handler {

        private final WeakReference<HomeHallofFame> activityRef;

        public CountdownHandler(HomeHallofFame activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            HomeHallofFame widget = activityRef.get();
            if (widget == null) {
                return;
            }


            // Integer division truncates toward zero, so 7400 ms shows 7 and -300 ms shows 0.
            int value = widget.scene.countdownMs;
            value = value / 1000;
            // A negative remaining time is clamped to 0 for later ticks. expired keeps the fact
            // that it ran past zero, so this tick can still hide the popup.
            boolean expired = widget.scene.countdownMs < 0;
            if (expired) {
                widget.scene.countdownMs = 0;
            }

            // Colour by seconds left: above 10 white, 6 to 10 amber, 5 or less red.
            if (value > 10) {
                widget.scene.sprites[widget.popupSprites[2]].setTextAt(0, String.valueOf(value), 0xffffffff, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
            }
            else {
                if (value > 5) {
                    widget.scene.sprites[widget.popupSprites[2]].setTextAt(0, String.valueOf(value), 0xffe1a31f, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
                }
                else {
                    widget.scene.sprites[widget.popupSprites[2]].setTextAt(0, String.valueOf(value), 0xffe11f1f, 28, StartScreen.semiboldFont, 0.5f, 0, 0);
                }
            }

            // Only a countdown that ran past zero slides the popup away and goes back to polling
            // for challenges.
            if (expired) {
                // Slides all three popup sprites back to -10 dp minus the panel height, the start
                // position set in setUpScene.
                widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[0]], 0, 2, 40);
                widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[0]], (-DensityUtils.dpToPx(10) - widget.scene.sprites[widget.popupSprites[0]].getScaledHeight(1, 1)), 40);

                widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[1]], 0, 2, 40);
                widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[1]], (-DensityUtils.dpToPx(10) - widget.scene.sprites[widget.popupSprites[0]].getScaledHeight(1, 1)), 40);

                widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[2]], 0, 2, 40);
                widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[2]], (-DensityUtils.dpToPx(10) - widget.scene.sprites[widget.popupSprites[0]].getScaledHeight(1, 1)), 40);
                // A new monitor poll is queued 2 s later only while moodPending is false.
                if (widget.pvpConnection.moodPending == false) {
                    widget.pvpConnection.setRequestType("Request");
                    widget.pvpConnection.appendPvpMonitor();
                    widget.pvpConnection.setUpdateWithDelay(2f, true);
                }

            }

        }
    }

    /**
     * Dispatches PvP connection results by the trigger string in the message bundle: _pvpmonitor
     * results show a challenge or poll again, _pvpresponse results close the popup after accept or
     * decline. Triggers containing FAIL go to retry rules; other triggers are ignored.
     */
    private static class PvpTriggerHandler extends Handler {

        private final WeakReference<HomeHallofFame> activityRef;

        public PvpTriggerHandler(HomeHallofFame activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            HomeHallofFame widget = activityRef.get();
            if (widget == null) {
                return;
            }

            String trigger = message.getData().getString("trigger");

            DebugLog.logVerbose("Trigger:", trigger);

            if (trigger.contains("_pvpmonitor")) {
                if (!trigger.contains("FAIL")) {
                    String log = widget.pvpConnection.pvpLog;
                    // String.valueOf keeps a null log from throwing. A timeout or ERROR log just
                    // polls again after 2 s, or 5 s while the activity isn't resumed.
                    if (String.valueOf(log).contains("timeout") || String.valueOf(log).equals("ERROR")) {
                        widget.pvpConnection.setRequestType("Request");
                        widget.pvpConnection.appendPvpMonitor();
                        float delay = 0;
                        if (widget.resumed == false) {
                            delay = 1;
                        }
                        widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                    }
                    else {
                        // A log with _CHALLENGED fills the popup from its fields and slides it in;
                        // _TIMER goes straight into countdownMs and is shown as it is until the
                        // first tick replaces it with seconds.
                        if (String.valueOf(log).contains("_CHALLENGED")) {
                            DebugLog.logVerbose("someone challenged you!", "true");
                            if (widget.soundPlayer != null) {
                                widget.soundPlayer.play(widget.soundPlayer.soundChallenge, 0.7f);
                            }
                            String name = MessageParser.getField(String.valueOf(widget.pvpConnection.pvpLog), "_USERNAME", 0);
                            String difficulty = MessageParser.getField(String.valueOf(widget.pvpConnection.pvpLog), "_DIFFICULTY", 0);
                            String type = MessageParser.getField(String.valueOf(widget.pvpConnection.pvpLog), "_TYPE", 0);
                            String timer = MessageParser.getField(String.valueOf(widget.pvpConnection.pvpLog), "_TIMER", 0);
                            // Integer.valueOf throws NumberFormatException on non-numeric timer
                            // text.
                            widget.scene.countdownMs = Integer.valueOf(timer);
                            // Clears the status line left by an earlier limit or points message.
                            widget.scene.sprites[widget.popupSprites[0]].setTextAt(2, "", 0xffe11f1f, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                            // arena shows a difficulty line, friendly shows the challenger's name;
                            // any other type leaves the earlier lines in place.
                            if (String.valueOf(type).equals("arena")) {
                                widget.scene.sprites[widget.popupSprites[0]].setTextAt(0, "Challenger from the Arena!", 0xffffffff, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                                widget.scene.sprites[widget.popupSprites[0]].setTextAt(1, ("Difficulty: " + difficulty), 0xffffffff, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                            }
                            else {
                                if (String.valueOf(type).equals("friendly")) {
                                    widget.scene.sprites[widget.popupSprites[0]].setTextAt(0, (name + " challenges you to a duel!"), 0xffffffff, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
                                }
                            }
                            widget.scene.sprites[widget.popupSprites[2]].setTextAt(0, timer, 0xffffffff, 28, StartScreen.semiboldFont, 0.5f, 0, 0);



                            // Slides the three popup sprites down to y 0.
                            widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[0]], 0, 1, 40);
                            widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[0]], 0, 40);

                            widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[1]], 0, 1, 40);
                            widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[1]], 0, 40);

                            widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[2]], 0, 1, 40);
                            widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[2]], 0, 40);

                        }
                    }
                    // Every successful monitor result ends with setResumed(false) on the
                    // connection. The timeout branch above queues its own next poll; after a
                    // challenge, the countdown expiry or the response handling queues one.
                    widget.pvpConnection.setResumed(false);
                }
                else {
                    // Failures wait 2 s, or 5 s while not resumed. Authentication failures retry
                    // while defaultRetries is under 5 and stop the connection from the fifth on;
                    // FAIL_client and FAIL_server retry; other failures are dropped.
                    float delay = 0;
                    if (widget.resumed == false) {
                        delay = 1;
                    }
                    if (String.valueOf(widget.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && widget.pvpConnection.defaultRetries < 5) {
                        widget.pvpConnection.setRequestType("Request");
                        widget.pvpConnection.appendPvpMonitor();
                        widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                    }
                    else {
                        if (String.valueOf(widget.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && widget.pvpConnection.defaultRetries >= 5) {
                            widget.pvpConnection.setResumed(false);
                        }
                        else if (trigger.contains("FAIL_client")) {
                            widget.pvpConnection.setRequestType("Request");
                            widget.pvpConnection.appendPvpMonitor();
                            widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                        }
                        else {
                            if (trigger.contains("FAIL_server")) {
                                widget.pvpConnection.setRequestType("Request");
                                widget.pvpConnection.appendPvpMonitor();
                                widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                            }
                        }
                    }
                }
            }
            else {
                if (trigger.contains("_pvpresponse")){
                    if (!trigger.contains("FAIL")) {
                        // concedeResult holds the server's answer; any successful response first
                        // slides the popup away.
                        String response = String.valueOf(widget.pvpConnection.concedeResult);
                        DebugLog.logVerbose("server got response", "true");
                        DebugLog.logVerbose("server got response", response);
                        widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[0]], 0, 2, 40);
                        widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[0]], (-DensityUtils.dpToPx(10) - widget.scene.sprites[widget.popupSprites[0]].getScaledHeight(1, 1)), 40);

                        widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[1]], 0, 2, 40);
                        widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[1]], (-DensityUtils.dpToPx(10) - widget.scene.sprites[widget.popupSprites[0]].getScaledHeight(1, 1)), 40);

                        widget.scene.spriteIndex.startMoveTo(widget.scene.sprites[widget.popupSprites[2]], 0, 2, 40);
                        widget.scene.spriteIndex.moveToYSpeed(widget.scene.sprites[widget.popupSprites[2]], (-DensityUtils.dpToPx(10) - widget.scene.sprites[widget.popupSprites[0]].getScaledHeight(1, 1)), 40);
                        // creatingbattle: ask again after 1.5 s with waitingforbattle and return,
                        // so touches stay blocked from the accept until a final answer arrives.
                        if (String.valueOf(response).equals("creatingbattle")) {
                            widget.pvpConnection.setRequestType("Request");
                            widget.pvpConnection.appendPvpResponse("waitingforbattle");
                            widget.pvpConnection.setUpdateWithDelay(1.5f, true);
                            return;
                        }
                        else {
                            // created: opens the Battle screen with request code 1; the steps
                            // after this chain still run, queuing a monitor poll and reopening
                            // touches.
                            if (String.valueOf(response).equals("created")) {
                                DebugLog.logVerbose("server got response", "battle created");
                                widget.pvpConnection.setUpdateWithDelay(3f, true);
                                widget.openActivity(Battle.class, 1, "LOADBATTLE");
                            }
                            else {
                                if (String.valueOf(response).equals("declined")) {
                                    DebugLog.logVerbose("server got response", "decline");
                                }
                                else {
                                    if (String.valueOf(response).equals("timeout")) {
                                        DebugLog.logVerbose("server got response", "timeout!");
                                    }
                                }
                            }
                        }
                        // Every answer except creatingbattle ends here: monitoring resumes after 3
                        // s and setInputEnabled(false) reopens the gates closed by accept.
                        widget.pvpConnection.setRequestType("Request");
                        widget.pvpConnection.appendPvpMonitor();
                        widget.pvpConnection.setUpdateWithDelay(3f, true);
                        widget.setInputEnabled(false);

                    }
                    else {
                        // Failed response sends are retried with the connection's declineText
                        // under the same 2 s or 5 s delays and five-retry limit as the monitor;
                        // after the fifth authentication failure touches are reopened and the
                        // connection is stopped.
                        float delay = 0;
                        if (widget.resumed == false) {
                            delay = 1;
                        }
                        if (String.valueOf(widget.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && widget.pvpConnection.defaultRetries < 5) {
                            widget.pvpConnection.setRequestType("Request");
                            widget.pvpConnection.appendPvpResponse(widget.pvpConnection.declineText);
                            widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                        }
                        else {
                            if (String.valueOf(widget.pvpConnection.authResult).equals("AUTHENTICATION_FAILED") && widget.pvpConnection.defaultRetries >= 5) {
                                widget.setInputEnabled(false);
                                widget.pvpConnection.setResumed(false);
                            }
                            else if (trigger.contains("FAIL_client")) {
                                widget.pvpConnection.setRequestType("Request");
                                widget.pvpConnection.appendPvpResponse(widget.pvpConnection.declineText);
                                widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                            }
                            else {
                                if (trigger.contains("FAIL_server")) {
                                    widget.pvpConnection.setRequestType("Request");
                                    widget.pvpConnection.appendPvpResponse(widget.pvpConnection.declineText);
                                    widget.pvpConnection.setUpdateWithDelay(2f + (3f*delay), true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the ranking request result. Success stores the tables and total power and builds
     * the scene; failures retry or give up depending on the failure kind.
     */
    private static class HallOfFameHandler extends Handler {

        private final WeakReference<HomeHallofFame> activityRef;

        public HallOfFameHandler(HomeHallofFame activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            HomeHallofFame widget = activityRef.get();
            if (widget == null) {
                return;
            }

            String trigger = message.getData().getString("trigger");

            if (trigger.contains("_halloffame")) {
                if (!trigger.contains("FAIL")) {
                    // The server's array replaces the empty one allocated in onWindowFocusChanged;
                    // setUpScene reads table 4 and fillRows up to table 8, so it needs nine
                    // tables.
                    widget.rankings = widget.hallOfFameConnection.hallOfFame;
                    // Integer.parseInt throws NumberFormatException on non-numeric text; the value
                    // becomes the divisor of the Top column.
                    widget.totalPower = Integer.parseInt(widget.hallOfFameConnection.hallOfFameResult);
                    widget.setUpScene();
                }
                else {
                    // Authentication retries back off linearly: 0.2 + 0.45 × defaultRetries
                    // seconds, giving 0.2, 0.65, 1.1, 1.55 and 2.0 s for retries 0 to 4.
                    if (String.valueOf(widget.hallOfFameConnection.authResult).equals("AUTHENTICATION_FAILED") && widget.hallOfFameConnection.defaultRetries < 5) {
                        widget.hallOfFameConnection.setRequestType("Request");
                        widget.hallOfFameConnection.appendHallOfFame(widget.maxDragons);
                        widget.hallOfFameConnection.setUpdateWithDelay((0.2f+0.45f*widget.hallOfFameConnection.defaultRetries), true);
                        return;
                    }
                    // From the fifth authentication failure the screen stops taking input; unless
                    // StartScreen.isSyncing is already set, it is set and the app is paused and
                    // restarted, so a repeated failure doesn't start a second restart.
                    if (String.valueOf(widget.hallOfFameConnection.authResult).equals("AUTHENTICATION_FAILED") && widget.hallOfFameConnection.defaultRetries >= 5) {
                        widget.canPress = false;
                        widget.canRelease = false;
                        widget.canDrag = false;
                        widget.hallOfFameConnection.setResumed(false);
                        if (StartScreen.isSyncing == false) {
                            StartScreen.isSyncing = true;
                            widget.onPause();
                            AppRestarter.restartApp(widget);
                        }
                        return;
                    }

                    // Client failures retry after 1.5 s, or 0.5 s when the trigger contains
                    // FAIL_client_broken.
                    if (trigger.contains("FAIL_client")) {
                        widget.hallOfFameConnection.setRequestType("Request");
                        widget.hallOfFameConnection.appendHallOfFame(widget.maxDragons);

                        float delay = 1.5f;

                        if (trigger.contains("FAIL_client_broken")) {
                            delay = 0.5f;
                        }

                        widget.hallOfFameConnection.setUpdateWithDelay(delay, true);
                        return;
                    }
                    // Failures that are neither client nor server ones are ignored and leave input
                    // and polling as they are.
                    if (!trigger.contains("FAIL_server")) {
                        return;
                    }
                    // A server failure shows the error text view, then falls through to the shared
                    // ending below.
                    widget.findViewById(R.id.halloffame_error).setVisibility(View.VISIBLE);
                    ((TextView) widget.findViewById(R.id.halloffame_error)).setText("Server failed to load data, try again later.");
                }
                // Reached after a success, once setUpScene has run, and after a server failure:
                // the three gates are set false, which lets the touch listener run, and
                // setResumed(false) is called on the ranking connection.
                widget.canPress = false;
                widget.canRelease = false;
                widget.canDrag = false;
                widget.hallOfFameConnection.setResumed(false);
            }
        }
    }

    /**
     * Moves two views to positions sent by the animator in tenths of a pixel and wraps them into
     * an endless strip: a view that has scrolled fully off the left is placed 5 px before the
     * right edge of the other one, and the animator is told the new position.
     */
    private static class ScrollHandler extends Handler {

        private final WeakReference<HomeHallofFame> activityRef;

        public ScrollHandler(HomeHallofFame activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            HomeHallofFame widget = activityRef.get();
            if (widget == null) {
                return;
            }
            Bundle data = message.getData();
            int[] viewPosX = data.getIntArray("CurrentViewPosX");
            int[] viewPosY = data.getIntArray("CurrentViewPosY");
            // Both position arrays must hold at least two values.
            for (int index = 0; index < 2; index++) {
                if (widget.scrollViews[index] != null) {
                    // Values are tenths of a pixel: 1234 places the view at x 123.4.
                    widget.scrollViews[index].setX(((float) viewPosX[index]) / 10f);
                    widget.scrollViews[index].setY(((float) viewPosY[index]) / 10f);
                    if (index == 1) {
                        // Example: width 800 and x -801.0 is fully off screen; with view 0 at x
                        // -1.0, view 1 moves to -1.0 + 800 - 5 = 794.
                        if (((float) viewPosX[1])/10f < ((widget.scrollViews[1].getWidth()) * -1)) {
                            widget.scrollViews[1].setX(((float) viewPosX[0]) / 10f + ((float) widget.scrollViews[0].getWidth()) -5f);
                            widget.effects.setScrollPosition(1, ((float) viewPosX[0]) / 10f + ((float) widget.scrollViews[0].getWidth()) -5f, 0f);
                        }
                    }
                    else {
                        if (index == 0) {
                            if (((float) viewPosX[0])/10f < ((widget.scrollViews[0].getWidth()) * -1)) {
                                widget.scrollViews[0].setX(((float) viewPosX[1]) / 10f + ((float) widget.scrollViews[1].getWidth()) -5f);
                                widget.effects.setScrollPosition(0, ((float) viewPosX[1]) / 10f + ((float) widget.scrollViews[1].getWidth()) -5f, 0f);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives scheduler ticks; trigger 1 hides the error panel and the error text view, other
     * triggers are ignored.
     */
    private static class PopupHandler extends Handler {

        private final WeakReference<HomeHallofFame> activityRef;

        public PopupHandler(HomeHallofFame activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            HomeHallofFame widget = activityRef.get();
            if (widget == null) {
                return;
            }

            int trigger = message.getData().getInt("trigger");

            if (trigger == 1) {
                widget.hideErrorPanel();
                // hiddenViews[0] is the error view, set when the scheduler is made.
                widget.hiddenViews[0].setVisibility(View.INVISIBLE);
            }
        }
    }
	
	// close the activity and release its resources
	
	protected void shutdown() {
		// Tears the screen down for good: fade the music, stop timers and loops, wait for the
		// workers, drop queued what-1 messages, shut everything down, free bitmaps and sound, then
		// finish().
		StartScreen.soundManager.fadeSound("music", 5f, 0f, false);
		resumed = false;
		if (pvpConnection != null) {
			pvpConnection.stopTimer();
		}
		if (hallOfFameConnection != null) {
			hallOfFameConnection.stopTimer();
		}
		if (effects != null) {
			effects.stop();
			effects.pause();
		}
		if (scene != null) {
			scene.resumeLoop();
			scene.pauseLoop();
		}
		if (sessionManager != null)
			sessionManager.pause();
		// One 1000 ms budget is shared by all five waits, polling every 10 ms: if the PvP thread
		// takes 600 ms, the others get at most 400 ms together. Whatever still runs afterwards is
		// shut down anyway below.
		int timer = 1000;
		if (pvpConnection != null) {
			while((pvpConnection.running || pvpConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (hallOfFameConnection != null) {
			while((hallOfFameConnection.running || hallOfFameConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (scene != null) {
			while(scene.threadRunning == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (sessionManager != null) {
			while(sessionManager.alive == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (effects != null) {
			while(effects.running == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
        // removeMessages(1) drops only messages whose what is 1; messages with other what values
        // stay queued.
        countdownHandler.removeMessages(1);
        scrollHandler.removeMessages(1);
		hallOfFameHandler.removeMessages(1);
        popupHandler.removeMessages(1);
        pvpHandler.removeMessages(1);
		if (hallOfFameConnection != null) {
			hallOfFameConnection.shutdown();
		}
		if (effects != null) {
			effects.stop();
		}
		if (sessionManager != null) {
			sessionManager.halt();
		}
		if (scene != null) {
			scene.destroyLoop();
		}
		if (pvpConnection != null) {
			pvpConnection.shutdown();
		}
		// Must run before recycleBitmaps, which sets scene to null.
		scene.recycleBitmaps();
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		recycleBitmaps();
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		// Back presses are ignored, so this call from the close button is how the user leaves the
		// screen.
		finish();
	}
	
	// open other activities from the game activity
	
	protected void openActivity(Class<?> c, int code, String section) {
		// Pauses this screen and opens another for a result; the PvP handler uses it for the
		// Battle screen. It hides the popup, pauses and waits for the workers, stops them, frees
		// sound and list bitmaps, and sets popupShown so that returning focus rebuilds the
		// sprites.
		int timer = 1000;
        scene.spriteIndex.startMoveTo(scene.sprites[popupSprites[0]], 0, 2, 40);
        scene.spriteIndex.moveToYSpeed(scene.sprites[popupSprites[0]], (-DensityUtils.dpToPx(10) - scene.sprites[popupSprites[0]].getScaledHeight(1, 1)), 40);

        scene.spriteIndex.startMoveTo(scene.sprites[popupSprites[1]], 0, 2, 40);
        scene.spriteIndex.moveToYSpeed(scene.sprites[popupSprites[1]], (-DensityUtils.dpToPx(10) - scene.sprites[popupSprites[0]].getScaledHeight(1, 1)), 40);

        scene.spriteIndex.startMoveTo(scene.sprites[popupSprites[2]], 0, 2, 40);
        scene.spriteIndex.moveToYSpeed(scene.sprites[popupSprites[2]], (-DensityUtils.dpToPx(10) - scene.sprites[popupSprites[0]].getScaledHeight(1, 1)), 40);
        // A countdown still running is zeroed and, while moodPending is false, the connection's
        // next update is scheduled 2 s later.
        if (scene.countdownMs > 0) {
            if (pvpConnection.moodPending == false) {
                scene.countdownMs = 0;
                pvpConnection.setUpdateWithDelay(2f, true);
            }
        }
		StartScreen.soundManager.fadeSound("music", 1.5f, 0f, false);
		resumed = false;
		canPress = false;
		if (sessionManager != null)
			sessionManager.pause();
		if (effects != null)
			effects.pause();
		if (hallOfFameConnection != null) {
			hallOfFameConnection.stopTimer();
		}
		if (pvpConnection != null) {
			pvpConnection.stopTimer();
		}
		if (scene != null) {
			scene.pauseLoop();
		}
		// The first round of waits shares a 1000 ms budget across five workers; after the workers
		// are paused and stopped, a fresh 1000 ms covers the two connections.
		if (pvpConnection != null) {
			while((pvpConnection.running || pvpConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (hallOfFameConnection != null) {
			while((hallOfFameConnection.running || hallOfFameConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (scene != null) {
			while(scene.threadRunning == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (sessionManager != null) {
			while(sessionManager.alive == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (effects != null) {
			while(effects.running == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (sessionManager != null) {
			sessionManager.stopAndWait();
		}
		if (effects != null) {
			effects.stop();
		}
		if (hallOfFameConnection != null) {
			hallOfFameConnection.pause();
		}
		if (pvpConnection != null) {
			pvpConnection.pause();
		}
		if (scene != null) {
			scene.stopLoop();
		}
		timer = 1000;
		if (pvpConnection != null) {
			while((pvpConnection.running || pvpConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (hallOfFameConnection != null) {
			while((hallOfFameConnection.running || hallOfFameConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		super.onPause();
		for (int i = 0; i < battleBitmaps.length; i++) {
            if (battleBitmaps[i] != null) {
                battleBitmaps[i].recycle();
                battleBitmaps[i] = null;
            }
		}
        for (int i = 0; i < skinBitmaps.length; i++) {
            if (skinBitmaps[i] != null) {
                skinBitmaps[i].recycle();
                skinBitmaps[i] = null;
            }
        }
		if (background != null) {
			background.recycle();
			background = null;
		}
		scene.recycleBitmaps();
		popupShown = true;
		Intent intent = new Intent(this, c);
		intent.putExtra("mode", section);
		// Retry counters restart at 0, so the five-retry limits apply afresh after the other
		// screen.
		if (hallOfFameConnection != null) {
			hallOfFameConnection.defaultRetries = 0;
		}
		if (pvpConnection != null) {
			pvpConnection.defaultRetries = 0;
		}
		// The request code and section reach the other screen; code 1 with LOADBATTLE is the
		// combination used by the PvP handler.
		startActivityForResult(intent, code);
	}
	
	// input enabler/disabler

	public void setInputEnabled(boolean state) {
		// true closes all three touch gates and false opens them; the listener handles DOWN, MOVE,
		// and UP or CANCEL only while the matching flag is false.
		canPress = state;
		canRelease = state;
		canDrag = state;
	}
	
	// respond to a press of the back button
	
	@Override
	public void onBackPressed() {}

	// respond when configuration changes, especially orientation
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Records orientation in the static flag that onCreate reads on recreation; orientations
		// other than portrait and landscape leave it unchanged.
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscape = false;
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
		}
	}

	// respond to pause

	@Override
	protected void onPause() {
		// Pauses without tearing down: music fades out over 1.5 s, resumed goes false so the
		// listener stops, the ranking timer, scheduler, animator and scene loop are paused, waited
		// for, stopped, and waited for again.
		if (StartScreen.soundManager != null) {
			StartScreen.soundManager.fadeSound("music", 1.5f, 0f, false);
		}
		resumed = false;
		canPress = false;
		if (hallOfFameConnection != null) {
			hallOfFameConnection.stopTimer();
		}
		if (sessionManager != null) {
			sessionManager.pause();
		}
		if (effects != null) {
			effects.pause();
		}
		if (scene != null) {
			scene.pauseLoop();
		}
		// One 500 ms budget covers the four waits below; e.g. 300 ms spent on the connection
		// leaves 200 ms for the rest. A second 500 ms budget follows after the stops.
		int timer = 500;
		if (hallOfFameConnection != null) {
			while((hallOfFameConnection.running || hallOfFameConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (scene != null) {
			while(scene.threadRunning == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (sessionManager != null) {
			while(sessionManager.alive == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (effects != null) {
			while(effects.running == true && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		if (hallOfFameConnection != null) {
			hallOfFameConnection.pause();
		}
		if (sessionManager != null) {
			sessionManager.stopAndWait();
		}
		if (effects != null) {
			effects.stop();
		}
		if (scene != null) {
			scene.stopLoop();
		}
        // Redraws once after the loop has stopped, only while the view is visible.
        if (scene != null && scene.getVisibility() == View.VISIBLE) {
            scene.redrawCanvas();
        }

		timer = 500;
		if (hallOfFameConnection != null) {
			while((hallOfFameConnection.running || hallOfFameConnection.connection.active) && timer > 0) {
				SystemClock.sleep(10);
				timer -= 10;
			}
		}
		// The player is released here and rebuilt in onResume.
		if (soundPlayer != null) {
			soundPlayer.release();
			soundPlayer = null;
		}
		super.onPause();
	}

	// respond to resume
	
	@Override
	protected void onResume() {
		// Restarts what onPause stopped; the scene loop resumes only once the ranking request has
		// been sent, and before that setUpScene starts it.
		super.onResume();
		if (soundPlayer == null) {
			initSound();
		}
		DebugLog.logVerbose("onResume", "Called!");
		if (sessionManager != null) {
			sessionManager.start();
		}
		if (dataLoaded) {
			if (scene != null) {
				scene.resumeLoop();
			}
		}
		if (effects != null) {
			effects.resume();
		}
		if (hallOfFameConnection != null) {
			hallOfFameConnection.restart();
		}
		// Each resume queues a fresh challenge poll on the PvP connection.
		if (pvpConnection != null) {
			pvpConnection.restart();
			pvpConnection.setRequestType("Request");
			pvpConnection.appendPvpMonitor();
			pvpConnection.markReady();
		}
		// Starts the screen's music fading in over 4 s to 0.7, or fades the already-playing track
		// back up.
		if (StartScreen.soundManager != null) {
			if (!StartScreen.soundManager.isPlayingResource("music", "halloffame")) {
				StartScreen.soundManager.playSound("music", "halloffame", 4f, 0.7f, false, 0);
			}
			else {
				StartScreen.soundManager.fadeSound("music", 4f, 0.7f, false);
			}
		}
		// All three gates open and resumed is set last; the touch listener then handles gestures
		// once initialized and dataLoaded are also true.
		canPress = false;
		canRelease = false;
		canDrag = false;
		resumed = true;
	}
	
	// respond to saved instances

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves only what the framework saves by default.
		super.onSaveInstanceState(savedInstanceState);
	}
	
	// respond to focus changes

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Acts only while resumed. Returning from openActivity (popupShown) decodes again the
		// bitmaps it freed and rebuilds the sprites from the stored rankings; the first focus
		// after creation sends the ranking request.
		super.onWindowFocusChanged(hasFocus);
		if (resumed) {
			if (popupShown) {
				BitmapTransformer scaler = new BitmapTransformer();
                BitmapLoader loader = new BitmapLoader();
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmapOptions.inDither = false;
                bitmapOptions.inScaled = false;
                bitmapOptions.inMutable = false;
				Bitmap image;
				int resID;
				resID = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);
				// One decoded popup background is shared by the frame 0 of all three popup
				// sprites.
				Bitmap temp = BitmapFactory.decodeResource(getResources(), resID, bitmapOptions);
				scene.sprites[popupSprites[0]].bitmaps[0] = temp;
				scene.sprites[this.popupSprites[1]].bitmaps[0] = temp;
				scene.sprites[this.popupSprites[2]].bitmaps[0] = temp;

                resID = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
                image = loader.decodeSized(resID, DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), bitmapOptions);
                image = scaler.scaleToDp(image, 230, 130, true);
                scene.sprites[popupSprites[0]].bitmaps[1] = image;
				
				// background
				
				scene.addTextSprite(backgroundSprite, "halloffame_backgroundcolor", 1, 1);
                scene.setSpriteOffset(backgroundSprite, StartScreen.screenWidth, StartScreen.screenHeight);
				scene.moveSprite(backgroundSprite, 0, 0);
				scene.sprites[backgroundSprite].setDrawEnabled(true);

                // Unlike setUpScene, the frame and buttons here use scaleFactor on both axes,
                // without the X stretch for screens wider than 16:9.
                float scaleFactor = (float)StartScreen.screenHeight / (float)720;

                scene.addAnimatedSprite(frameSprite, "halloffame_background", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
                scene.moveSprite(frameSprite, (StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2, 0);
				scene.sprites[frameSprite].setDrawEnabled(true);
				
				// buttons
				
				resID = getResources().getIdentifier("halloffame_button_pvp", "drawable", StartScreen.packageName);
                scene.addAnimatedSprite(buttonSprites[0], "halloffame_button_pvp", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
				scene.sprites[buttonSprites[0]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.143f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  0);
				scene.sprites[buttonSprites[0]].setDrawEnabled(true);
				scene.sprites[buttonSprites[0]].setActive(0, false);
				
				resID = getResources().getIdentifier("halloffame_button_power", "drawable", StartScreen.packageName);
                scene.addAnimatedSprite(buttonSprites[1], "halloffame_button_power", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
				scene.sprites[buttonSprites[1]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.389f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  0);
				scene.sprites[buttonSprites[1]].setDrawEnabled(true);
				
				resID = getResources().getIdentifier("halloffame_button_score", "drawable", StartScreen.packageName);
                scene.addAnimatedSprite(buttonSprites[2], "halloffame_button_score", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
				scene.sprites[buttonSprites[2]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.6336f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  0);
				scene.sprites[buttonSprites[2]].setDrawEnabled(true);
				scene.sprites[buttonSprites[2]].setActive(0, false);
				
				resID = getResources().getIdentifier("halloffame_button_personal", "drawable", StartScreen.packageName);
                scene.addAnimatedSprite(buttonSprites[3], "halloffame_button_personal", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
				scene.sprites[buttonSprites[3]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.159f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  Math.round(scene.sprites[frameSprite].getHeight2()*0.201f));
				scene.sprites[buttonSprites[3]].setDrawEnabled(true);
				scene.sprites[buttonSprites[3]].setActive(0, false);
				
				resID = getResources().getIdentifier("halloffame_button_world", "drawable", StartScreen.packageName);
                scene.addAnimatedSprite(buttonSprites[4], "halloffame_button_world", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
				scene.sprites[buttonSprites[4]].setPosition(Math.round(scene.sprites[frameSprite].getWidth2()*0.396f) + ((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2),  Math.round(scene.sprites[frameSprite].getHeight2()*0.201f));
				scene.sprites[buttonSprites[4]].setDrawEnabled(true);
				
				resID = getResources().getIdentifier("halloffame_button_clan", "drawable", StartScreen.packageName);
                scene.addAnimatedSprite(buttonSprites[5], "halloffame_button_clan", false, false, 1, 0, scaleFactor, scaleFactor, "PC", true);
				scene.sprites[buttonSprites[5]].setPosition(((StartScreen.screenWidth - scene.sprites[frameSprite].getWidth2()) / 2) + Math.round(scene.sprites[frameSprite].getWidth2()*0.633f),  Math.round(scene.sprites[frameSprite].getHeight2()*0.201f));
				scene.sprites[buttonSprites[5]].setDrawEnabled(true);
				scene.sprites[buttonSprites[5]].setActive(0, false);
				
				// close button
				
				scene.addTextSprite(closeButton, "button_close", 1, 0);
                scene.setSpriteAlpha(closeButton, 60, 54);
				scene.sprites[closeButton].setPosition(StartScreen.screenWidth - scene.sprites[closeButton].getWidth2() - Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 5)), Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 5)));
				scene.sprites[closeButton].setDrawEnabled(true);
				
				// info button
				
				resID = getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName);
                image = loader.decodeSized(resID, DensityUtils.dpToPx(54), DensityUtils.dpToPx(54), bitmapOptions);
                image = scaler.scaleToDp(image, 54, 54, true);
                scene.addBitmapSprite(buttonSprites[6], image, 2, 0);
                scene.sprites[buttonSprites[6]].resetSize(0);

                resID = getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName);
                image = loader.decodeSized(resID, DensityUtils.dpToPx(54), DensityUtils.dpToPx(54), bitmapOptions);
                image = scaler.scaleToDp(image, 54, 54, true);
                scene.sprites[buttonSprites[6]].addFrame(1, image);
                scene.sprites[buttonSprites[6]].resetSize(1);
                scene.sprites[buttonSprites[6]].setActive(1, false);

                scene.sprites[buttonSprites[6]].setPosition(StartScreen.screenWidth - scene.sprites[closeButton].getWidth2() - scene.sprites[buttonSprites[6]].getWidth2() - Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 3)), Math.round(((float)StartScreen.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * 5)));
                scene.sprites[buttonSprites[6]].setDrawEnabled(true);
                scene.sprites[buttonSprites[6]].setDrawAllFrames(true);

                // Bitmap caches

                resID = getResources().getIdentifier("dragonrace1_battle", "drawable", StartScreen.packageName);
                image = loader.decodeSized(resID, DensityUtils.dpToPx(1344), DensityUtils.dpToPx(40), bitmapOptions);
                image = scaler.scaleToDp(image, 1344, 40, true);
                for (int battleBitmap = 0; battleBitmap < battleBitmaps.length; battleBitmap++) {
                    battleBitmaps[battleBitmap] = image;
                }

                for (int i = 0; i < skinBitmaps.length; i++) {
                    resID = getResources().getIdentifier(("skinpattern" + (i+1) + "_battle"), "drawable", StartScreen.packageName);
                    image = loader.decodeSized(resID, DensityUtils.dpToPx(1344), DensityUtils.dpToPx(40), bitmapOptions);
                    image = scaler.scaleToDp(image, 1344, 40, true);
                    skinBitmaps[i] = image;
                }

                Bitmap[] bg = new Bitmap[2];
                resID = getResources().getIdentifier("halloffame_listitem_background_0", "drawable", StartScreen.packageName);
                bg[0] = loader.decodeSized(resID, DensityUtils.dpToPx(425), DensityUtils.dpToPx(47), bitmapOptions);
                bg[0] = scaler.scaleToDp(bg[0], 425, 47, true);
                resID = getResources().getIdentifier("halloffame_listitem_background_1", "drawable", StartScreen.packageName);
                bg[1] = loader.decodeSized(resID, DensityUtils.dpToPx(425), DensityUtils.dpToPx(47), bitmapOptions);
                bg[1] = scaler.scaleToDp(bg[1], 425, 47, true);

                // Create all row for DragonBar list

                Gson jsonParser = new Gson();
                effectCount = 0;
                // Rows are rebuilt from table 4 and the stored totalPower, as in setUpScene, so
                // the list shows table 4 again whichever table was chosen before.
                for (int index = 0; index <= rankings[0].length; index++) {

                    if (index == 0) {
                        scene.addBitmapSprite(effectSprites[index], bg[(index % 2)], 5, 5);
                        scene.sprites[effectSprites[index]].setScaledPosition(100, 20);
                        scene.sprites[effectSprites[index]].setSpriteFrameCount(0, 1);
                        scene.sprites[effectSprites[index]].setActive(0, false);
                        scene.sprites[effectSprites[index]].setDrawAllFrames(true);
                        scene.setSpriteSize(effectSprites[index], 10);
                        scene.spriteIndex.setState(effectSprites[index], 1);
                        scene.sprites[effectSprites[index]].setDrawEnabled(true);
                        scene.setSpriteText(effectSprites[index], "Rank:", 0xffffffff, 42, StartScreen.primitiveFont, 2.5f, 0f, 0f);
                        scene.setSpriteText(effectSprites[index], "Name:", 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.34f);
                        scene.setSpriteText(effectSprites[index], "Power:", 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.62f);
                        scene.setSpriteText(effectSprites[index], "Top:", 0xffffffff, 42, StartScreen.primitiveFont, 0f, 0f, 0.85f);
                    }
                    else {
                        if (!String.valueOf(rankings[4][index - 1]).equals("")) {

                            scene.addBitmapSprite(effectSprites[index], bg[(index%2)], 5,5);
                            scene.sprites[effectSprites[index]].setScaledPosition(100, 20);
                            scene.sprites[effectSprites[index]].setSpriteFrameCount(0, 1);

                            String skinText = rankings[4][index - 1].substring(0, rankings[4][index - 1].indexOf(":"));
                            String dragonText = rankings[4][index - 1].substring(rankings[4][index - 1].indexOf(":") + 1);
                            String skin1Text = dragonText.substring(0, dragonText.indexOf(":"));
                            String nameText = dragonText.substring(dragonText.indexOf(":") + 1);
                            String levelText = nameText.substring(0, nameText.indexOf(":"));
                            String winsText = nameText.substring(nameText.indexOf(":") + 1);
                            String winrateText = winsText.substring(0, winsText.indexOf(":"));
                            String powerText = winsText.substring(winsText.indexOf(":") + 1);
                            String scoreText = powerText.substring(0, powerText.indexOf(":"));
                            int rgb_skins[][] = jsonParser.fromJson(skinText, int[][].class);

                            scene.sprites[effectSprites[index]].addFrame(1, battleBitmaps[Integer.parseInt(skin1Text) - 1]);
                            scene.sprites[effectSprites[index]].setActive(1, true);
                            scene.sprites[effectSprites[index]].setSpriteFrameCount(1, 24);
                            scene.sprites[effectSprites[index]].setSpriteSize(1, 56, 40);
                            scene.sprites[effectSprites[index]].setScaledOffset(1, 65, 3);
                            scene.sprites[effectSprites[index]].setSpriteFrameTiming(1, scene.baseFps, 10);

                            int skin_2 = Math.max((rgb_skins[0][0]-1), 0);

                            scene.sprites[effectSprites[index]].addFrame(2, skinBitmaps[skin_2]);
                            scene.sprites[effectSprites[index]].setActive(2, true);
                            scene.sprites[effectSprites[index]].setSpriteFrameTiming(2, scene.baseFps, 10);
                            scene.sprites[effectSprites[index]].setSpriteFrameCount(2, 24);
                            scene.sprites[effectSprites[index]].setSpriteSize(2, 56, 40);
                            scene.sprites[effectSprites[index]].setScaledOffset(2, 65, 3);
                            scene.sprites[effectSprites[index]].setDrawAllFrames(true);

                            scene.setSpriteSize(effectSprites[index], 15);
                            scene.spriteIndex.setState(effectSprites[index], 1);
                            scene.sprites[effectSprites[index]].setDrawEnabled(true);
                            scene.sprites[effectSprites[index]].resetFrameIndices(1, 2);

                            colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(rgb_skins[1][1], rgb_skins[1][2], rgb_skins[1][3], rgb_skins[1][4]);
                            scene.sprites[effectSprites[index]].setFilter(1, colorFilter);
                            colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(rgb_skins[0][1], rgb_skins[0][2], rgb_skins[0][3], rgb_skins[0][4]);
                            scene.sprites[effectSprites[index]].setFilter(2, colorFilter);

                            int size = 32;
                            if (levelText.length() > 15) {
                                size = 20;
                            }
                            else if (levelText.length() > 12) {
                                size = 24;
                            }
                            else if (levelText.length() > 9) {
                                size = 28;
                            }
                            scene.setSpriteText(effectSprites[index], scoreText, 0xffffffff, 32, StartScreen.semiboldFont, 2.5f, 0f, 0.05f);
                            scene.setSpriteText(effectSprites[index], levelText, 0xffffffff, size, StartScreen.primitiveFont, 0f, 0f, 0.34f);
                            scene.setSpriteText(effectSprites[index], winrateText, 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.7f);
                            scene.setSpriteText(effectSprites[index], (String.valueOf((Math.round(Float.valueOf(scoreText) / totalPower * 1000)) / 10f) + "%"), 0xffffffff, 32, StartScreen.semiboldFont, 0f, 0f, 0.87f);

                            effectCount++;
                        }
                    }
                }

                // Panels:

                scene.addTextSprite(panelSprites[0], "popup_background_black", 1, 10);
                scene.moveSprite(panelSprites[0], 0, 0);
                scene.setSpriteAlpha(panelSprites[0], 150, 200);
                scene.setSpriteFrameIndex(panelSprites[0], 165);
                scene.sprites[panelSprites[0]].setDrawEnabled(false);

                scene.addTextSprite(panelSprites[3], "popup_background_black", 1, 10);
                scene.moveSprite(panelSprites[3], 0, 0);
                scene.setSpriteAlpha(panelSprites[3], 150, 200);
                scene.setSpriteFrameIndex(panelSprites[3], 165);
                scene.sprites[panelSprites[3]].setDrawEnabled(false);

                // Frames:

                for (int index = 0; index < 5; index++) {

                    scene.addTextSprite(frameSprites[index][0], "silverframe_corner_left_upper", 1, 1);
                    scene.sprites[frameSprites[index][0]].setSize(20, 20);
                    scene.sprites[frameSprites[index][0]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][1], "silverframe_horizontal", 1, 1);
                    scene.sprites[frameSprites[index][1]].setSize(20, 20);
                    scene.sprites[frameSprites[index][1]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][2], "silverframe_corner_right_upper", 1, 1);
                    scene.sprites[frameSprites[index][2]].setSize(20, 20);
                    scene.sprites[frameSprites[index][2]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][3], "silverframe_vertical_right", 1, 1);
                    scene.sprites[frameSprites[index][3]].setSize(20, 20);
                    scene.sprites[frameSprites[index][3]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][4], "silverframe_corner_right_lower", 1, 1);
                    scene.sprites[frameSprites[index][4]].setSize(20, 20);
                    scene.sprites[frameSprites[index][4]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][5], "silverframe_horizontal_lower", 1, 1);
                    scene.sprites[frameSprites[index][5]].setSize(20, 20);
                    scene.sprites[frameSprites[index][5]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][6], "silverframe_corner_left_lower", 1, 1);
                    scene.sprites[frameSprites[index][6]].setSize(20, 20);
                    scene.sprites[frameSprites[index][6]].setDrawEnabled(false);

                    scene.addTextSprite(frameSprites[index][7], "silverframe_vertical", 1, 1);
                    scene.sprites[frameSprites[index][7]].setSize(20, 20);
                    scene.sprites[frameSprites[index][7]].setDrawEnabled(false);
                }

                // Error exclamations

                colorFilter = (ColorMatrixColorFilter) ColorFilters.saturationFilter(-200);

                scene.addTextSprite(panelSprites[8], "popup_background_black", 1, 5);
                scene.moveSprite(panelSprites[8], 0, 0);
                scene.setSpriteAlpha(panelSprites[8], 120, 80);
                scene.setSpriteFrameIndex(panelSprites[8], 165);
                scene.sprites[panelSprites[8]].setDrawEnabled(false);
                scene.setSpriteText(panelSprites[8], "Error!", 0xffb43004, 30, StartScreen.semiboldFont, 0,1.4f, 0);

                // Positioning

                DebugLog.logVerbose("Number of Active Effects:", String.valueOf(effectCount));

                for (int index = 0; index <= effectCount; index++) {
                    scene.sprites[effectSprites[index]].setPosition(Math.round((float)StartScreen.screenWidth /2) - scene.sprites[effectSprites[index]].getWidth2() / 2, Math.round(StartScreen.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 100);

                }

                // New DragonData objects replace the earlier slots, so any state set on those is
                // dropped; effectCache keeps its entries.
                for (int index = 0; index < effectCount; index++) {
                    effectSlots[index] = new DragonData(this, "000");
                    effectSlots[index].setSlot(effectSprites[index + 1]);
                    effectSlots[index].setLevel(effectSprites[index + 1]);
                    effectSlots[index].setRank(index);

                    if (index == (effectSprites.length) - 1) {
                        break;
                    }
                }

                setInputEnabled(false);

                for (int index = 0; index <= effectCount; index++) {
                    int diff = DensityUtils.dpToPx(110);
                    for (int index2 = 0; index2 < index; index2++) {
                        diff = diff + (scene.sprites[effectSprites[index2]]).getHeight2();
                    }
                    scene.sprites[effectSprites[index]].setPosition(scene.sprites[effectSprites[index]].getX(), diff);
                }

                scene.resetSprites();

                scene.resumeLoop();
				
				// Cleared so later focus changes don't rebuild again.
				popupShown = false;
			}
			// First focus after creation, or after recycleBitmaps cleared the flag: start the
			// ranking connection and ask for 20 places; the answer arrives in HallOfFameHandler,
			// which runs setUpScene.
			if (!Boolean.valueOf(dataLoaded)) {
				if (soundPlayer == null) {
					initSound();
				}
				hallOfFameConnection = new ServerThread(this, hallOfFameHandler);
				hallOfFameConnection.start3();
				maxDragons = 20;
                hallOfFameConnection.setRequestType("Request");
                hallOfFameConnection.appendHallOfFame(maxDragons);
				hallOfFameConnection.requestUpdate();
                // Allocated after requestUpdate but before any answer is handled, since
                // hallOfFameHandler runs on this main thread after this method returns; a
                // successful answer then replaces the array.
                rankings = new String[9][maxDragons];
				if (hallOfFameConnection != null) {
					hallOfFameConnection.restart();
				}
				hallOfFameConnection.markReady();
				// Set so later focus changes don't send the request again.
				dataLoaded = true;
			}
		}
	}
}
