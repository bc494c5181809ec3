/*
 * Runs the dragon skin and pattern editor: a sprite view shows an animated dragon with a skin
 * layer (frame 0) and a pattern layer (frame 1), and touches on swatches and palettes recolor
 * those layers. Heavy setup waits for the first window focus after onResume, when views have
 * sizes; that step creates two ServerThread connections, the ViewAnimator that slides the custom
 * color panels, and the challenge popup sprites. Background results come back as Messages whose
 * Bundle carries a "trigger" string or view geometry; the four Handler subclasses react by
 * retrying with delays, updating the popup, moving panels or finishing. Every exit path stops
 * timers, polls running flags in 10 ms sleeps up to a shared time budget, then pauses or shuts
 * down.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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

public class CreateSkin extends Activity {
  /**
   * Starts true and is updated only by onConfigurationChanged; onCreate reads it together with
   * savedInstanceState.
   */
  boolean isLandscape = true;
  boolean isReady  = false;
  /**
   * lockDown, lockMove and lockUp each gate one touch phase in PickerTouchListener; setBusy writes
   * all three and onResume clears them. dragonChanged is set by transitionTo and makes the focus
   * callback finish the activity and the picker listener ignore input.
   */
  boolean touchActive = true, lockDown = false, lockUp = false, lockMove = false, dragonChanged = false;
  /**
   * Raw screen coordinates from ACTION_DOWN; on ACTION_UP they decide whether the gesture was a
   * tap (moved under 25 px on each axis) and which popup region was pressed.
   */
  float touchDownX = 0, touchDownY = 0, touchLastX, touchLastY;
  /**
   * Milliseconds truncated to int; subtracting two truncated values still gives the right small
   * difference, so the under-150 ms tap test holds.
   */
  int touchDownTime, touchUpTime;
  /**
   * Sprite slot indices in customView.sprites; initGuiZ puts the dragon in slot 2 and guiZ[0..9]
   * in slots 3 through 12.
   */
  int dragonZ, guiZ[] = new int[10];
  Context context;
  FullCustomView customView = null;
  /**
   * Applies animation frames reported by colorPicker to the real views. Holding the activity
   * through a WeakReference keeps a queued message from keeping a finished activity in memory; a
   * cleared reference drops the message.
   */
  private static class ViewPositionHandler extends Handler {
	  private final WeakReference<CreateSkin> skinRef;
	  
	  public ViewPositionHandler(CreateSkin skin) {
	    this.skinRef = new WeakReference<CreateSkin>(skin);
	  }
	  
	  @Override
	  public void handleMessage(Message msg) {
		  final CreateSkin skin = skinRef.get();
		  if(skin == null) {
		    return;
		  }
		  
		  final Bundle b = msg.getData();
		  // All arrays are indexed by colorPicker's view slot; positions and sizes arrive in
		  // tenths of a pixel.
		  final boolean viewIsBusy[] = b.getBooleanArray("ViewBusy");
		  final boolean viewIsSwitched[] = b.getBooleanArray("ViewSwitches");
		  final int viewPosX[] = b.getIntArray("CurrentViewPosX");
		  final int viewPosY[] = b.getIntArray("CurrentViewPosY");
		  final int viewSizeX[] = b.getIntArray("CurrentViewSizesX");
		  final int viewSizeY[] = b.getIntArray("CurrentViewSizesY");
		  
		  // viewCount comes from colorPicker.getViewCount(); only pickerViews[0] and [1] are
		  // filled, and null slots are skipped.
		  for(int i=0; i < skin.viewCount; i++) {
		    if(skin.pickerViews[i] != null) {
		      if(viewIsBusy[i]) {
		        // Type 1 slots are moved; a stored X of 12345 becomes setX(1234.5f).
		        if(skin.viewTypes[i] == 1) {
	  	            skin.pickerViews[i].setX(viewPosX[i]/10.0f);
	  	            skin.pickerViews[i].setY(viewPosY[i]/10.0f);
                    
	  	            // Once the animator reports the slot as not switched, the busy mark is
	  	            // cleared, which is what isViewBusy checks before palette touches are
	  	            // accepted.
	  	            if(!viewIsSwitched[i])
		    	      skin.colorPicker.setViewBusy(i, false);
		        }
		        else if(skin.viewTypes[i] == 2) {
   	              RelativeLayout v = (RelativeLayout)skin.pickerViews[i];
   	              ViewGroup.LayoutParams lp = v.getLayoutParams();
   	              
                  // Tenths are rounded to whole pixels: 2456 becomes 245.6 and rounds to 246.
                  lp.width = Math.round((float)viewSizeX[i]/10.0f);
                  lp.height = Math.round((float)viewSizeY[i]/10.0f);
                  
                  v.setLayoutParams(lp);
                  
                  if(!viewIsSwitched[i])
		    	    skin.colorPicker.setViewBusy(i, false);
		        }
		      }
		    }
		  }
	  }
  }
  /**
   * Handles replies to the appearance update sent from acceptCreation; only triggers containing
   * "_updateappearance" are acted on.
   */
  private static class AppearanceHandler extends Handler {
	  private final WeakReference<CreateSkin> skinRef;
	  
	  public AppearanceHandler(CreateSkin skin) {
	    this.skinRef = new WeakReference<CreateSkin>(skin);
	  }
	  
	  @Override
	  public void handleMessage(Message msg) {
		  final CreateSkin skin = skinRef.get();
		  if(skin == null) {
		    return;
		  }
		  
		  final Bundle b = msg.getData();
		  final String trigger = b.getString("trigger");
		  
		  if(trigger.contains("_updateappearance")) {
		    if(trigger.contains("FAIL")) { 
		      // Authentication failures are resent with a delay growing by 0.45 s per retry:
		      // defaultRetries 0 waits 0.2 s, 4 waits 2.0 s. The counter is read here, not
		      // advanced.
		      if(String.valueOf(skin.appearanceConnection.authResult).equals("AUTHENTICATION_FAILED") && skin.appearanceConnection.defaultRetries < 5) {
		  	    skin.appearanceConnection.setRequestType("Request");
		  	    skin.appearanceConnection.appendUpdateAppearance(skin.savedValues);
		  	    
		  	    skin.appearanceConnection.setUpdateWithDelay(0.2f + (skin.appearanceConnection.defaultRetries * 0.45f), true);
		  	  }
		  	  else if(String.valueOf(skin.appearanceConnection.authResult).equals("AUTHENTICATION_FAILED") && skin.appearanceConnection.defaultRetries >= 5) {
		  	    // From the fifth authentication failure on, the connection is stopped, onPause
		  	    // runs directly and the whole app is restarted.
		  	    skin.appearanceConnection.setResumed(false);
		  	    skin.onPause();
		  	    AppRestarter.restartApp(skin);
		  	  }
		  	  else if(trigger.contains("FAIL_client")) {
		        skin.appearanceConnection.setRequestType("Request");
		  	    skin.appearanceConnection.appendUpdateAppearance(skin.savedValues);
		  	      
		  	    if(trigger.contains("FAIL_client_broken"))
	  		      skin.appearanceConnection.setUpdateWithDelay(0.5f, true);
		  	    else
	  		      skin.appearanceConnection.setUpdateWithDelay(1.5f, true);
		  	  }
		  	  else if(trigger.contains("FAIL_server")) {
		        skin.appearanceConnection.setRequestType("Request");
		  	    skin.appearanceConnection.appendUpdateAppearance(skin.savedValues);
		  	    skin.appearanceConnection.setUpdateWithDelay(1.5f, true);
		  	  }
		    }
		    else {
		  	  // Success returns "dragon_updated" to the caller. resetState does not null
		  	  // appearanceConnection, so clearing moodPending after finishing still reaches the
		  	  // connection.
		  	  skin.finishWithResult("dragon_updated");
		  	  skin.appearanceConnection.moodPending = false;
		  	}
		  }
	  }
  }
  /**
   * Each Handler is built during activity construction, so it is bound to the looper of that
   * thread and its handleMessage runs there.
   */
  private final AppearanceHandler appearanceHandler = new AppearanceHandler(this);
  private final ViewPositionHandler viewPositionHandler = new ViewPositionHandler(this);
  private final PvpHandler pvpHandler = new PvpHandler(this);
  /**
   * Handles the PvP monitor poll ("_pvpmonitor") and replies to an accept or decline
   * ("_pvpresponse") from battleConnection.
   */
  private static class PvpHandler extends Handler {
	  // To call to the outer class, use this.skinRef.get().***.
	  private final WeakReference<CreateSkin> skinRef;
	  
	  public PvpHandler(CreateSkin skin) {
	    this.skinRef = new WeakReference<CreateSkin>(skin);
	  }

	  @Override
	  public void handleMessage(Message msg) {
		final CreateSkin skin = skinRef.get();
		if(skin == null) {
			return;
		}
		
		final Bundle b = msg.getData();
		final String trigger = b.getString("trigger");
		
        DebugLog.logVerbose("Trigger:", trigger);
		
		if(trigger.contains("_pvpmonitor")) {
		  if(!trigger.contains("FAIL")) {
		    // String.valueOf turns a null log into "null", so the contains and equals tests below
		    // cannot throw.
		    final String parse = String.valueOf(skin.battleConnection.pvpLog);
		  		
		    // No challenge yet: poll again. The delay is 2 s while hasPendingResult is true and 5
		    // s otherwise, since (1 or 0) * 3 + 2 gives 5 or 2.
		    if(String.valueOf(parse).contains("timeout") || String.valueOf(parse).equals("ERROR")) {
		      skin.battleConnection.setRequestType("Request");
			  skin.battleConnection.appendPvpMonitor();
			  	
			  skin.battleConnection.setUpdateWithDelay((!skin.hasPendingResult ? 1.0f : 0.0f) * 3.0f + 2.0f, true);
		    }
		    else if(String.valueOf(parse).contains("_CHALLENGED")) {
		  	  if(skin.soundPlayer != null)
		  	    skin.soundPlayer.play(skin.soundPlayer.soundChallenge, 0.7f);
			    	
			  final String name = MessageParser.getField(parse, "_USERNAME", 0);
			  final String difficulty = MessageParser.getField(parse, "_DIFFICULTY", 0);
			  final String type = MessageParser.getField(parse, "_TYPE", 0);
			  final String time = MessageParser.getField(parse, "_TIMER", 0);
			  // TimerHandler reads countdownMs as milliseconds and divides it by 1000 for display.
			  skin.customView.countdownMs = Integer.valueOf(time);
			    	
			  // Row 2 is cleared; the listener later writes red notes such as "Not enough Battle
			  // Points." there.
			  skin.customView.sprites[skin.guiZ[0]].setTextAt(2, "", Color.rgb(225, 31, 31), 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
			    	
			  // Arena challenges fill rows 0 and 1, friendly ones only row 0; any other type
			  // leaves the old text.
			  if(String.valueOf(type).equals("arena")) {
			    skin.customView.sprites[skin.guiZ[0]].setTextAt(0, "Challenger from the Arena!", Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
			    skin.customView.sprites[skin.guiZ[0]].setTextAt(1, "Difficulty: "+difficulty, Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
			  }
			  else if(String.valueOf(type).equals("friendly"))
			    skin.customView.sprites[skin.guiZ[0]].setTextAt(0, name+" challenges you to a duel!", Color.WHITE, 26, StartScreen.semiboldFont, 0.4f, 1.4f, 0.035f);
			    	
			  // The timer sprite shows the raw _TIMER text until TimerHandler replaces it with
			  // whole seconds.
			  skin.customView.sprites[skin.guiZ[2]].setTextAt(0, time, Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
			    	
			  // Slides the popup, bet counter and timer to y 0; the hiding code uses the same
			  // calls with 2 and a negative target instead.
			  skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[0]], 0, 1, 40);
			  skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[0]], 0.0f, 40);
			  skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[1]], 0, 1, 40);
			  skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[1]], 0.0f, 40);
			  skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[2]], 0, 1, 40);
			  skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[2]], 0.0f, 40);
			}
			    
			// Runs for every non-failed monitor reply, including after a retry was queued in the
			// timeout branch.
			skin.battleConnection.setResumed(false);
		  }
		  else {
		    // Authentication failures under five retries re-queue the poll and fall through to the
		    // delayed update below.
		    if(String.valueOf(skin.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && skin.battleConnection.defaultRetries < 5) {
				skin.battleConnection.setRequestType("Request");
				skin.battleConnection.appendPvpMonitor();
			}
			else if(String.valueOf(skin.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && skin.battleConnection.defaultRetries >= 5) {
				skin.battleConnection.setResumed(false);
				
				return;
			}
			else {
			  // Client and server failures re-queue the same poll; any other failure returns with
			  // nothing scheduled.
			  if(trigger.contains("FAIL_client")) {
		    	skin.battleConnection.setRequestType("Request");
				skin.battleConnection.appendPvpMonitor();
			  }
			  else if(trigger.contains("FAIL_server")) {
			    skin.battleConnection.setRequestType("Request");
				skin.battleConnection.appendPvpMonitor();
		      }
			  else
			    return;
			}
			    
			// Same delay as the retry above: 2 s while hasPendingResult is true, 5 s otherwise.
			skin.battleConnection.setUpdateWithDelay((skin.hasPendingResult ? 0.0f : 1.0f) * 3.0f + 2.0f, true);
		  }
		}
		else if(trigger.contains("_pvpresponse")) {
		  if(!trigger.contains("FAIL")) {
		  	final String parse = String.valueOf(skin.battleConnection.concedeResult);
		  	  
		  	DebugLog.logVerbose("server got response", "true");
		  	DebugLog.logVerbose("server got response", parse);
		  	  	
		  	// Hides all three popup sprites by moving them to 10 dp above the top edge, using the
		  	// popup's height for each target.
		  	skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[0]], 0, 2, 40);
		  	skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[0]], -DensityUtils.dpToPx(10)-skin.customView.sprites[skin.guiZ[0]].getScaledHeight(1, 1), 40);
		  	skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[1]], 0, 2, 40);
		  	skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[1]], -DensityUtils.dpToPx(10)-skin.customView.sprites[skin.guiZ[0]].getScaledHeight(1, 1), 40);
		  	skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[2]], 0, 2, 40);
		  	skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[2]], -DensityUtils.dpToPx(10)-skin.customView.sprites[skin.guiZ[0]].getScaledHeight(1, 1), 40);
		  		
		  	// The server is still building the battle: ask again after 1.5 s and return early so
		  	// monitoring is not resumed and input stays locked.
		  	if(String.valueOf(parse).equals("creatingbattle")) {
		  	  skin.battleConnection.setRequestType("Request");
			  skin.battleConnection.appendPvpResponse("waitingforbattle");
			  skin.battleConnection.setUpdateWithDelay(1.5f, true);
					
			  return;
		  	}
		  	else if(String.valueOf(parse).equals("created")) {
		  	  DebugLog.logVerbose("server got response", "battle created");
		  	  skin.battleConnection.setUpdateWithDelay(3.0f, true);
		  	    
		  	  skin.transitionTo(Battle.class, 1, "LOADBATTLE");
		  	}
		  	else if(String.valueOf(parse).equals("declined"))
		  	  DebugLog.logVerbose("server got response", "decline");
		  	else if(String.valueOf(parse).equals("timeout"))
		  	  DebugLog.logVerbose("server got response", "timeout!");

		  	// Every outcome that does not return above, including "created", "declined" and
		  	// "timeout", falls back to monitoring after 3 s and unlocks input.
		  	skin.battleConnection.setRequestType("Request");
		    skin.battleConnection.appendPvpMonitor();
			    
		  	skin.battleConnection.setUpdateWithDelay(3.0f, true);
			    
			skin.setBusy(false);
		  }
		  else {
			// Failed responses resend battleConnection.declineText instead of the original choice.
			if(String.valueOf(skin.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && skin.battleConnection.defaultRetries < 5) {
			  skin.battleConnection.setRequestType("Request");
			  skin.battleConnection.appendPvpResponse(skin.battleConnection.declineText);
			}
			else if(String.valueOf(skin.battleConnection.authResult).equals("AUTHENTICATION_FAILED") && skin.battleConnection.defaultRetries >= 5) {
			  // After five authentication failures input is unlocked and the connection is stopped
			  // with nothing queued.
			  skin.setBusy(false);
			  skin.battleConnection.setResumed(false);
			  return;
			}
		    else {
			  if(trigger.contains("FAIL_client")) {
			    skin.battleConnection.setRequestType("Request");
			    skin.battleConnection.appendPvpResponse(skin.battleConnection.declineText);
			  }
			  else if(trigger.contains("FAIL_server")) {
			    skin.battleConnection.setRequestType("Request");
			    skin.battleConnection.appendPvpResponse(skin.battleConnection.declineText);
			  }
			  else
			    return;
		    }
			
			// Same 2 s or 5 s delay as the monitor retries.
			skin.battleConnection.setUpdateWithDelay((skin.hasPendingResult ? 0.0f : 1.0f) * 3.0f + 2.0f, true);
		  }
		}
	  }
  }
  private final TimerHandler timerHandler = new TimerHandler(this);
  /**
   * Updates the challenge countdown; it is registered with customView through setHandler in
   * onWindowFocusChanged.
   */
  private static class TimerHandler extends Handler {
	  private final WeakReference<CreateSkin> skinRef;
	  
	  public TimerHandler(CreateSkin skin) {
	    this.skinRef = new WeakReference<CreateSkin>(skin);
	  }
	  
	  @Override
	  public void handleMessage(Message msg) {
		final CreateSkin skin = skinRef.get();
		if(skin == null) {
			return;
		}
		
		final Bundle b = msg.getData();
		
		// Whole seconds truncate toward zero: 7400 ms gives 7, and -300 ms gives 0, so an expired
		// timer shows "0".
		final int length = skin.customView.countdownMs / 1000;
		// Only a negative countdown counts as expired; it is clamped to 0 so the expiry branch is
		// not repeated until the count goes negative again.
		final boolean expired = skin.customView.countdownMs < 0;
		
		if(expired)
	      skin.customView.countdownMs = 0;
		
		// Above 10 s the digits are white, 6 to 10 s orange and 5 s or less red; 7 shows orange.
		if(length > 10)
		  skin.customView.sprites[skin.guiZ[2]].setTextAt(0, String.valueOf(length), Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
		else if(length > 5)
		  skin.customView.sprites[skin.guiZ[2]].setTextAt(0, String.valueOf(length), Color.rgb(225, 163, 31), 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
		else
		  skin.customView.sprites[skin.guiZ[2]].setTextAt(0, String.valueOf(length), Color.rgb(225, 31, 31), 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
		
		// On expiry the popup is hidden and, unless a mood update is pending, monitoring resumes
		// after 2 s.
		if(expired) {			
	      skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[0]], 0, 2, 40);
	      skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[0]], -DensityUtils.dpToPx(10)-skin.customView.sprites[skin.guiZ[0]].getScaledHeight(1, 1), 40);
	      skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[1]], 0, 2, 40);
	      skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[1]], -DensityUtils.dpToPx(10)-skin.customView.sprites[skin.guiZ[0]].getScaledHeight(1, 1), 40);
	      skin.customView.spriteIndex.startMoveTo(skin.customView.sprites[skin.guiZ[2]], 0, 2, 40);
	      skin.customView.spriteIndex.moveToYSpeed(skin.customView.sprites[skin.guiZ[2]], -DensityUtils.dpToPx(10)-skin.customView.sprites[skin.guiZ[0]].getScaledHeight(1, 1), 40);
	        
	      if(!skin.battleConnection.moodPending) {
	  	    skin.battleConnection.setRequestType("Request");
	  	    skin.battleConnection.appendPvpMonitor();
			  		
			skin.battleConnection.setUpdateWithDelay(2f, true);
		  }
		}
	  }
  }
  /**
   * True only between the end of onResume and the start of a shutdown path; buttons, picker
   * touches and focus setup all require it, and it selects the poll delays.
   */
  boolean hasPendingResult = false;
  /**
   * Filled in onCreate and reused for every decode in this activity.
   */
  BitmapFactory.Options decodeOptions;
  BitmapTransformer bitmapProcessor;
  SoundPlayer soundPlayer;
  /**
   * Both are created on the first focus after resume, each bound to its own Handler:
   * appearanceConnection for saving appearance, battleConnection for PvP.
   */
  ServerThread appearanceConnection, battleConnection;
  /**
   * Animates the two custom color panels and reports frames to viewPositionHandler.
   */
  ViewAnimator colorPicker;
  Bitmap previewBitmap;
  int resourceId;
  int skinPickerWidth = 0, skinPickerHeight = 0, patternPickerWidth = 0;
  /**
   * Seven skin and seven pattern swatches; applyColorFilters tints only the first six, and skin7
   * and patterncolor7 open the custom panels instead of picking a preset.
   */
  View[] skinSwatches = new View[7];
  View[] patternSwatches = new View[7];
  View[] patternTypeButtons = new View[4];
  /**
   * Each row holds brightness, contrast, saturation and hue, filled by resetDefaultColors.
   */
  int[][] skinColorPresets = new int[7][4], patternColorPresets = new int[7][4];
  /**
   * The current selection; saveSettings stores these and acceptCreation copies them into
   * savedValues.
   */
  int skinType = 0, skinColorBri = 0, skinColorCon = 0, skinColorSat = 0, skinColorHue = 0;
  int patternType = 0, patternColorBri = 0, patternColorCon = 0, patternColorSat = 0, patternColorHue = 0;
  /**
   * Row 0 holds the pattern and row 1 the skin, each as type, brightness, contrast, saturation,
   * hue; this is what appendUpdateAppearance sends.
   */
  int[][] savedValues = new int[3][5];
  ColorMatrixColorFilter skinColorFilter;
  /**
   * pickerViews is indexed by colorPicker slot, and viewTypes and viewCount are replaced by the
   * animator's own values during setup.
   */
  View pickerViews[] = new View[5];
  int[] viewTypes = new int[20];
  int viewCount = 0;
  
  /**
   * Called from onResume and from focus setup whenever soundPlayer is null; onPause and
   * finishWithResult release it and set it back to null.
   */
  private void initSounds() {
    soundPlayer = new SoundPlayer(this, 10);
    soundPlayer.loadSounds();
  }
  /**
   * Needs measured views, so it runs from onWindowFocusChanged. It hides the skin panel at minus
   * its own width, past the left edge, and the pattern panel at screenWidth, past the right edge.
   */
  private void positionColorPickers() {
    // A width of 0 means not yet measured, so the first call measures and places the palettes;
    // later calls only hide the panels again.
    if(Integer.valueOf(skinPickerWidth) == 0) {
      skinPickerWidth = findViewById(R.id.skincustomcolor).getWidth();
  	  skinPickerHeight = findViewById(R.id.skincustomcolor).getHeight();
  		
  	  patternPickerWidth = findViewById(R.id.customcolorpallete).getWidth();
  	  findViewById(R.id.customcolorpallete).getHeight();
  		
  	  findViewById(R.id.skincustomcolor).setX(-skinPickerWidth);
  		
  	  int x, y, xx, yy;
  		  
  	  int location[] = new int[2];
  	  findViewById(R.id.customcolorframe).getLocationOnScreen(location);
  		
  	  x = location[0];
  	  y = location[1];
  	  	
  	  // The same location array is reused for the pattern frame, whose screen X places the pattern
  	  // palette.
  	  findViewById(R.id.custompatterncolorframe).getLocationOnScreen(location);

  	  xx = location[0];
  	  yy = location[1];
  	  	
  	  // Both palettes sit 14% down the panel: a 400 px panel puts them at y 56.
  	  findViewById(R.id.customcolorpallete).setY((float)(skinPickerHeight*0.14));
  	  findViewById(R.id.custompatterncolorpallete).setY((float)(skinPickerHeight*0.14));
  	  	
  	  // Offsets the pattern palette by the width difference between the skin panel and the
  	  // palette.
  	  findViewById(R.id.custompatterncolorpallete).setX(xx + (skinPickerWidth - patternPickerWidth));
    }
    else {
  	  findViewById(R.id.skincustomcolor).setX(-skinPickerWidth);
    }
    findViewById(R.id.patterncustomcolor).setX(StartScreen.screenWidth);
  		
    ((ImageView)findViewById(R.id.customcolorpallete)).setImageResource(R.drawable.colorpicker);
    ((ImageView)findViewById(R.id.customcolorframe)).setImageResource(R.drawable.colorpickerframe_left);
    ((ImageView)findViewById(R.id.custompatterncolorpallete)).setImageResource(R.drawable.colorpicker);
    ((ImageView)findViewById(R.id.custompatterncolorframe)).setImageResource(R.drawable.colorpickerframe_right);
  }
  /**
   * Bitmaps are recycled before customView is dropped, so this must run while customView is still
   * set. Connections, soundPlayer, savedValues and dragonChanged are left as they are.
   */
  private void resetState() {
    customView.recycleBitmaps();
    
    skinSwatches = new View[7];
    patternSwatches = new View[7];
    patternTypeButtons = new View[4];
    pickerViews = new View[5];
    skinColorPresets = new int[7][4];
    patternColorPresets = new int[7][4];
    
    isReady  = false;
    hasPendingResult = false;
    skinColorFilter = null;
    skinPickerWidth = 0; 
    skinPickerHeight = 0;
    patternPickerWidth = 0;
    skinType = 0;
    skinColorBri = 0;
    skinColorCon = 0;
    skinColorSat = 0;
    skinColorHue = 0;
    patternType = 0;
    patternColorBri = 0;
    patternColorCon = 0;
    patternColorSat = 0;
    patternColorHue = 0;
    colorPicker = null;
    viewTypes = new int[20];
    viewCount = 0;
    customView = null;
  }
  /**
   * Needs customView; hands it the dragon slot 2 and the ten GUI slots 3 through 12.
   */
  private void initGuiZ() {
    dragonZ = 2;
    for(int i=3, z=0; i < 3+10; i++, z++)
      guiZ[z] = i;
    
    customView.setDragonZpos(dragonZ);
    customView.setGuiElementsZpos(guiZ);
  }
  /**
   * Tints swatches 0 to 5 with their presets; the seventh of each set is left untinted.
   */
  public void applyColorFilters() {
    for(int i=0; i < 6; i++) {
	  ((ImageView)skinSwatches[i]).setColorFilter(ColorFilters.combinedFilter(skinColorPresets[i][0], skinColorPresets[i][1], skinColorPresets[i][2], skinColorPresets[i][3]));
	  ((ImageView)patternSwatches[i]).setColorFilter(ColorFilters.combinedFilter(patternColorPresets[i][0], patternColorPresets[i][1], patternColorPresets[i][2], patternColorPresets[i][3]));
    }
  }
  /**
   * Settings are saved first in both branches. When opened from HomeDragon the new values are sent
   * to the server and AppearanceHandler finishes on success. Otherwise everything is stopped and
   * CreateStats is started; onActivityResult finishes when it returns "dragon_created".
   */
  protected void acceptCreation() {
    saveSettings();
  	
    if(String.valueOf(getIntent().getExtras().getString("parent")).equals("HomeDragon")) {
  	  savedValues[0][0] = patternType; savedValues[0][1] = patternColorBri; savedValues[0][2] = patternColorCon; savedValues[0][3] = patternColorSat; savedValues[0][4] = patternColorHue;
  	  savedValues[1][0] = skinType; savedValues[1][1] = skinColorBri; savedValues[1][2] = skinColorCon; savedValues[1][3] = skinColorSat; savedValues[1][4] = skinColorHue;
      appearanceConnection.setRequestType("Request");
      appearanceConnection.appendUpdateAppearance(savedValues);
      appearanceConnection.requestUpdate();
    }
    else {
      hasPendingResult = false;
      
      battleConnection.stopTimer();
      appearanceConnection.stopTimer();
      customView.pauseLoop();
      colorPicker.stop();
      
      colorPicker.stop();
      
      // One elapsed counter is shared by the four waits, so together they block at most 1000 ms:
      // if the battle connection needs 700 ms, the rest get 300 ms.
      int elapsed = 0;
      int timeout = 1000;
      if(battleConnection != null) {
        while((battleConnection.running || battleConnection.connection.running) && elapsed < timeout) {
      	  SystemClock.sleep(10);
      	  elapsed += 10;
        }
      }
      if(appearanceConnection != null) {
        while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
      	  SystemClock.sleep(10);
      	  elapsed += 10;
        }
      }
      if(customView != null) {
        while(customView.threadRunning && elapsed < timeout) {
      	  SystemClock.sleep(10);
      	  elapsed += 10;
        }
      }
      
      if(colorPicker != null) {
  	    while(colorPicker.running && elapsed < timeout) {
  	  	  SystemClock.sleep(10);
  	  	  elapsed += 10;
  	    }
      }
      
      // Drops queued messages with what == 1 so no stale reply runs while the next activity
      // starts.
      appearanceHandler.removeMessages(1);
      pvpHandler.removeMessages(1);
      
      // Second phase: pause the connections and stop the loop, then wait again with a fresh 1000
      // ms budget.
      appearanceConnection.pause();
      battleConnection.pause();
      customView.stopLoop();
      colorPicker.stop();
      colorPicker.stop();
      
      timeout = 1000;
      elapsed = 0;
      
      if(battleConnection != null) {
        while((battleConnection.running || battleConnection.connection.running) && elapsed < timeout) {
      	  SystemClock.sleep(10);
  		  elapsed += 10;
        }
      }
      if(appearanceConnection != null) {
        while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
          SystemClock.sleep(10);
          elapsed += 10;
        }
      }
      
      viewPositionHandler.removeMessages(1);
      
      Intent result = new Intent(CreateSkin.this, CreateStats.class);
      result.putExtra("parent", "CreateSkin");
      result.putExtra("result", "create_dragon");
      
      // Retry counters are reset so requests made after returning start from zero.
      if(appearanceConnection != null) appearanceConnection.defaultRetries = 0;
      if(battleConnection != null) battleConnection.defaultRetries = 0;
      
      startActivityForResult(result, Integer.valueOf(StartScreen.createRequestCode));
    }
  }
  /**
   * Tears everything down and returns result to the caller with RESULT_OK. Each member is
   * null-checked, so this also works before focus setup has created them.
   */
  protected void finishWithResult(String result) {
    hasPendingResult = false;
        	
    if(colorPicker != null) {
      colorPicker.stop();
      colorPicker.stop();
    }
  	
    if(appearanceConnection != null)
      appearanceConnection.stopTimer();
  	  
    if(battleConnection != null)
  	  battleConnection.stopTimer();
  	   
  	if(customView != null) {
      customView.resumeLoop();
  	  customView.pauseLoop();
    }
  	  
  	// The four waits share one 1000 ms budget.
  	int elapsed = 0;
  	int timeout = 1000;
  		
  	if(battleConnection != null) {
  	  while((battleConnection.running || battleConnection.connection.running) && elapsed < timeout) {
  		SystemClock.sleep(10);
  		elapsed += 10;
  	  }
  	}
  	if(appearanceConnection != null) {
  	  while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
  	    SystemClock.sleep(10);
  	    elapsed += 10;
  	  }
  	}
  	if(customView != null) {
  	  while(customView.threadRunning && elapsed < timeout) {
  		SystemClock.sleep(10);
  		elapsed += 10;
  	  }
  	}
  	if(colorPicker != null) {
  	  while(colorPicker.running && elapsed < timeout) {
  	    SystemClock.sleep(10);
  	    elapsed += 10;
  	  }
  	}
  			
  	// Queued messages are removed before resetState nulls customView and colorPicker, which the
  	// handlers dereference.
  	pvpHandler.removeMessages(1);
  	timerHandler.removeMessages(1);
  	appearanceHandler.removeMessages(1);
  	viewPositionHandler.removeMessages(1);
  		
    if(colorPicker != null)
  	  colorPicker.stop();
    		
  	if(appearanceConnection != null)
  	  appearanceConnection.shutdown();
  	
  	if(battleConnection != null)
  	  battleConnection.shutdown();
  	  
  	if(customView != null)
  	  customView.destroyLoop();
  	    
  	// resetState recycles the sprite bitmaps; the sound pool is released afterward.
  	resetState();
  	if(soundPlayer != null) {
  	  soundPlayer.release();
  	  soundPlayer = null;
  	}
        	
    Intent intent = new Intent();
    intent.putExtra("result", result);
    
    // The result is set before finish so the caller's onActivityResult receives it.
    setResult(RESULT_OK, intent);
    finish();
  }
  /**
   * Hides the popup, stops and waits on every worker, recycles the sprite bitmaps and starts
   * activityClass for a result. Because dragonChanged is set, returning here skips resumeLoop in
   * onResume and finishes from onWindowFocusChanged with "dragon_updated".
   */
  protected void transitionTo(Class<?> activityClass, int requestCode, String extras) {
    customView.spriteIndex.startMoveTo(customView.sprites[guiZ[0]], 0, 2, 40);
   	customView.spriteIndex.moveToYSpeed(customView.sprites[guiZ[0]], -DensityUtils.dpToPx(10)-customView.sprites[guiZ[0]].getScaledHeight(1, 1), 40);
   	
   	customView.spriteIndex.startMoveTo(customView.sprites[guiZ[1]], 0, 2, 40);
   	customView.spriteIndex.moveToYSpeed(customView.sprites[guiZ[1]], -DensityUtils.dpToPx(10)-customView.sprites[guiZ[0]].getScaledHeight(1, 1), 40);
   	
   	customView.spriteIndex.startMoveTo(customView.sprites[guiZ[2]], 0, 2, 40);
  	customView.spriteIndex.moveToYSpeed(customView.sprites[guiZ[2]], -DensityUtils.dpToPx(10)-customView.sprites[guiZ[0]].getScaledHeight(1, 1), 40);
  	
  	// A running countdown is zeroed and an update requested in 2 s, unless a mood update is
  	// pending.
  	if(customView.countdownMs > 0 && !battleConnection.moodPending) {
      customView.countdownMs = 0;
  		
  	  battleConnection.setUpdateWithDelay(2f, true);
    }
  		
  	hasPendingResult = false;
    colorPicker.stop();
    
    colorPicker.stop();
    battleConnection.stopTimer();
    appearanceConnection.stopTimer();
    customView.pauseLoop();
    
    // First wait after stopping timers and pausing the loop; the four waits share 1000 ms.
    int elapsed = 0;
    int timeout = 1000;
    
    if(battleConnection != null) {
      while((battleConnection.running || battleConnection.connection.running) && elapsed < timeout) {
        SystemClock.sleep(10);
        elapsed += 10;
      }
    }
    if(appearanceConnection != null) {
      while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
   	    SystemClock.sleep(10);
   	    elapsed += 10;
      }
    }
    if(customView != null) {
  	  while(customView.threadRunning && elapsed < timeout) {
   		SystemClock.sleep(10);
   		elapsed += 10;
  	  }
    }
    if(colorPicker != null) {
      while(colorPicker.running && elapsed < timeout) {
  	    SystemClock.sleep(10);
  	    elapsed += 10;
      }
    }
    
    colorPicker.stop();
    colorPicker.stop();
    battleConnection.pause();
    appearanceConnection.pause();
    customView.stopLoop();
        	
    // Second wait, with a fresh 1000 ms budget, after the connections are paused.
    timeout = 1000;
    elapsed = 0; 
        	
    if(battleConnection != null) {
      while((battleConnection.running || battleConnection.connection.running) && elapsed < timeout) {
        SystemClock.sleep(10);
        elapsed += 10;
      }
    }
    if(appearanceConnection != null) {
      while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
    	SystemClock.sleep(10);
   		elapsed += 10;
   	  }
   	}
	    
    // Bitmaps are recycled while this activity sits in the background, which is safe only because
    // dragonChanged makes it finish instead of drawing again.
    customView.recycleBitmaps();
        	
  	dragonChanged = true;
    Intent intent = new Intent(this, activityClass);
   		
   	intent.putExtra("mode", extras);
   	
  	if(appearanceConnection != null) appearanceConnection.defaultRetries = 0;
  	if(battleConnection != null) battleConnection.defaultRetries = 0;
   		
   	startActivityForResult(intent, requestCode);
  }
  /**
   * true blocks all three touch phases in PickerTouchListener; the accept path sets it and
   * PvpHandler clears it with setBusy(false).
   */
  public void setBusy(boolean bool) {
    lockDown = bool;
    lockMove = bool;
    lockUp = bool;
  }
  public void resetDefaultColors() {
    // Skin color presets for the 7 swatches: brightness, contrast, saturation, hue.
    skinColorPresets[0][0] = 0; skinColorPresets[0][1] = 0; skinColorPresets[0][2] = 0; skinColorPresets[0][3] = 0;
    skinColorPresets[1][0] = -20; skinColorPresets[1][1] = -10; skinColorPresets[1][2] = -30; skinColorPresets[1][3] = 35;
    skinColorPresets[2][0] = 0; skinColorPresets[2][1] = 0; skinColorPresets[2][2] = -60; skinColorPresets[2][3] = 120;
    skinColorPresets[3][0] = -25; skinColorPresets[3][1] = -20; skinColorPresets[3][2] = -70; skinColorPresets[3][3] = 158;
    skinColorPresets[4][0] = -10; skinColorPresets[4][1] = 0; skinColorPresets[4][2] = -55; skinColorPresets[4][3] = -120;
    // Row 5's brightness -40 and contrast -60 are also used by both custom palettes, which take
    // saturation and hue from the touch point.
    skinColorPresets[5][0] = -40; skinColorPresets[5][1] = -60; skinColorPresets[5][2] = 0; skinColorPresets[5][3] = -55;
    skinColorPresets[6][0] = 0; skinColorPresets[6][1] = 0; skinColorPresets[6][2] = 0; skinColorPresets[6][3] = 0;
    
    // Pattern color presets, same layout as the skin presets.
    patternColorPresets[0][0] = 0; patternColorPresets[0][1] = 0; patternColorPresets[0][2] = 0; patternColorPresets[0][3] = 0;
    patternColorPresets[1][0] = -20; patternColorPresets[1][1] = -10; patternColorPresets[1][2] = -30; patternColorPresets[1][3] = 35;
    patternColorPresets[2][0] = 0; patternColorPresets[2][1] = 0; patternColorPresets[2][2] = -60; patternColorPresets[2][3] = 120;
    patternColorPresets[3][0] = -25; patternColorPresets[3][1] = -20; patternColorPresets[3][2] = -70; patternColorPresets[3][3] = 158;
    patternColorPresets[4][0] = -10; patternColorPresets[4][1] = 0; patternColorPresets[4][2] = -55; patternColorPresets[4][3] = -120;
    patternColorPresets[5][0] = -40; patternColorPresets[5][1] = -60; patternColorPresets[5][2] = 0; patternColorPresets[5][3] = -55;
    patternColorPresets[6][0] = 0; patternColorPresets[6][1] = 0; patternColorPresets[6][2] = 0; patternColorPresets[6][3] = 0;
  }
  /**
   * Writes through appearanceConnection.prefsEditor, so appearanceConnection must already exist;
   * commit writes synchronously. The same ten values are then copied into
   * StartScreen.dragonStyleValues, row 0 for the pattern and row 1 for the skin.
   */
  public void saveSettings() {
    appearanceConnection.prefsEditor.putInt("patterntype", patternType);
	appearanceConnection.prefsEditor.putInt("patterncolorbri", patternColorBri);
	appearanceConnection.prefsEditor.putInt("patterncolorcon", patternColorCon);
	appearanceConnection.prefsEditor.putInt("patterncolorsat", patternColorSat);
	appearanceConnection.prefsEditor.putInt("patterncolorhue", patternColorHue);
		
	appearanceConnection.prefsEditor.putInt("skintype", skinType);
	appearanceConnection.prefsEditor.putInt("skincolorbri", skinColorBri);
	appearanceConnection.prefsEditor.putInt("skincolorcon", skinColorCon);
	appearanceConnection.prefsEditor.putInt("skincolorsat", skinColorSat);
	appearanceConnection.prefsEditor.putInt("skincolorhue", skinColorHue);
    appearanceConnection.prefsEditor.commit();
    // Mirror the values into the shared appearance table.
    StartScreen.dragonStyleValues[0][0] = patternType; StartScreen.dragonStyleValues[0][1] = patternColorBri;
    StartScreen.dragonStyleValues[0][2] = patternColorCon; StartScreen.dragonStyleValues[0][3] = patternColorSat;
    StartScreen.dragonStyleValues[0][4] = patternColorHue; StartScreen.dragonStyleValues[1][0] = skinType;
    StartScreen.dragonStyleValues[1][1] = skinColorBri; StartScreen.dragonStyleValues[1][2] = skinColorCon;
    StartScreen.dragonStyleValues[1][3] = skinColorSat; StartScreen.dragonStyleValues[1][4] = skinColorHue;
  }
  /**
   * Only a RESULT_OK from the create request ending in "dragon_created" finishes this screen,
   * passing the same result on; the Battle request (code 1) is not handled here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	// Check which request we're responding to.
  	if (resultCode == RESULT_OK) {
      if (requestCode == StartScreen.createRequestCode) {
        String result = data.getStringExtra("result");
            
        if(String.valueOf(result).equals("dragon_created"))
          finishWithResult(result);
      }
  	}
  }
  /**
   * Leaving the screen goes only through the on-screen back and confirm buttons.
   */
  @Override
  public void onBackPressed() {
	/* Blank, override for nothing to happen at all. */
  }
  /**
   * Runs only for configuration changes the activity handles itself; it just records the
   * orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
      this.isLandscape = false;
    else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
      this.isLandscape = true;
  }
  /**
   * Sets up the layout, decode options, fonts, swatch lookups and listeners. Work that needs
   * measured views or the connections is left to onWindowFocusChanged.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	context = this;
	super.onCreate(savedInstanceState);
	
	// In a fresh instance isLandscape still holds its initial true here, so this test turns on
	// savedInstanceState alone.
	if(savedInstanceState != null && this.isLandscape)
	  GameInitializer.initialize(this, true);
    
    setContentView(R.layout.activity_create_skin);
    
    customView = (FullCustomView)findViewById(R.id.CreateSkinCustomView);
    
    bitmapProcessor = new BitmapTransformer();
    
	decodeOptions = new BitmapFactory.Options();
	// Full decodes in RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), with no density
	// scaling and immutable results.
	decodeOptions.inJustDecodeBounds = false;
	decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	decodeOptions.inDither = false;
	decodeOptions.inScaled = false;
	decodeOptions.inMutable = false;
    
    // Raises both sliding panels above their siblings so they cover the screen when slid in.
    findViewById(R.id.skincustomcolor).bringToFront();
    findViewById(R.id.patterncustomcolor).bringToFront();
    
    Typeface headlineFont = Typeface.createFromAsset(getAssets(), "font/primitive.ttf");

	((TextView)findViewById(R.id.skincolorheadline)).setTypeface(headlineFont);
	((TextView)findViewById(R.id.headline)).setTypeface(headlineFont);
	((TextView)findViewById(R.id.skinpatternheadline)).setTypeface(headlineFont);
  	
  	getSharedPreferences("StoredInfo", MODE_PRIVATE);

    resetDefaultColors();
  	
  	final ImageView confirmButton = (ImageView)findViewById(R.id.button_confirm);

  	// Touches are ignored until setup has finished and while no result is pending. ACTION_DOWN
  	// returns true so ACTION_UP is delivered to this listener.
  	confirmButton.setOnTouchListener(new View.OnTouchListener() {
  	  @Override
  	  public boolean onTouch(View view, MotionEvent event) {
  	    if(isReady && hasPendingResult) {
  	      if(event.getAction() == MotionEvent.ACTION_DOWN) {
  			confirmButton.setImageResource(R.drawable.button_done_pressed);
  			return true;
  		  }
  		  else if(event.getAction() == MotionEvent.ACTION_UP) {
  			confirmButton.setImageResource(R.drawable.button_done_default);
  			
  			// The release must land inside the button in its own coordinates; releasing outside
  			// only restores the image.
  			if(event.getX() >= 0 && event.getX() <= confirmButton.getWidth() && event.getY() >= 0 && event.getY() <= confirmButton.getHeight()) {
  			  acceptCreation();
  			  DebugLog.logVerbose("Clicked:", " true");
  			}
  		  }
  		}
  	    
  		return false;
  	  }
  	});
  	
  	final ImageView backButton = (ImageView)findViewById(R.id.button_back);

  	// Same press handling as confirm, but a release inside ends the screen with "create_dragon".
  	backButton.setOnTouchListener(new View.OnTouchListener() {
  	  @Override
  	  public boolean onTouch(View view, MotionEvent event) {
  	    if(isReady && hasPendingResult) {
  	      if(event.getAction() == MotionEvent.ACTION_DOWN) {
  	        backButton.setImageResource(R.drawable.back_pressed);
  			return true;
  		  }
  		  else if(event.getAction() == MotionEvent.ACTION_UP) {
  			backButton.setImageResource(R.drawable.back_default);
  			
  			if(event.getX() >= 0 && event.getX() <= backButton.getWidth() && event.getY() >= 0 && event.getY() <= backButton.getHeight()) {
  			  finishWithResult("create_dragon");
  			  DebugLog.logVerbose("Clicked:", " true");
  			}
  		  }
  		}
  	    
  		return false;
  	  }
  	});
    
    // Views are found by name: "skin1".."skin7" and "patterncolor1".."patterncolor7"; each gets
    // its own listener, and all of them share this activity's state.
    for(int i=0; i < skinSwatches.length; i++) {
      int resourceId = getResources().getIdentifier("skin"+String.valueOf(i+1), "id", getPackageName());
	  skinSwatches[i] = (View)findViewById(resourceId);
	  skinSwatches[i].setOnTouchListener(new PickerTouchListener());
	  
	  resourceId = getResources().getIdentifier("patterncolor"+String.valueOf(i+1), "id", getPackageName());
	  patternSwatches[i] = (View)findViewById(resourceId);
	  patternSwatches[i].setOnTouchListener(new PickerTouchListener());
    }
    
    // Pattern type buttons are looked up the same way as "patterntype1".."patterntype4".
    for(int i=0; i < patternTypeButtons.length; i++) {
	  int resourceId = getResources().getIdentifier("patterntype"+String.valueOf(i+1), "id", getPackageName());
	  patternTypeButtons[i] = (View)findViewById(resourceId);
	  patternTypeButtons[i].setOnTouchListener(new PickerTouchListener());
    }
    
    // The palettes, the overlay frame and the info button all go through the same listener, which
    // switches on the view id.
    findViewById(R.id.custompatterncolorpallete).setOnTouchListener(new PickerTouchListener());
    findViewById(R.id.customcolorpallete).setOnTouchListener(new PickerTouchListener());
    findViewById(R.id.overframe).setOnTouchListener(new PickerTouchListener());
    findViewById(R.id.buttoninfo).setOnTouchListener(new PickerTouchListener());
    
    applyColorFilters();
    
  	if(savedInstanceState != null && this.isLandscape)
  	  isReady = false;
  }
  /**
   * Releases sound and stops the appearance connection, color animator and draw loop. The waits
   * share a 500 ms budget; battleConnection is not stopped here.
   */
  @Override
  protected void onPause() {
	hasPendingResult = false;
		
    if(appearanceConnection != null)
	  appearanceConnection.stopTimer();
	
    if(colorPicker != null) {
  	  colorPicker.stop();
  	  colorPicker.stop();
    }
	
    if(customView != null)
      customView.pauseLoop();
  	
    int elapsed = 0;
    int timeout = 500;
	
    if(appearanceConnection != null) {
      while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
  	    SystemClock.sleep(10);
  		elapsed += 10;
      }
    }
    if(customView != null) {
      while(customView.threadRunning && elapsed < timeout) {
  		SystemClock.sleep(10);
  		elapsed += 10;
      }
    }
    if(colorPicker != null) {
  	  while(colorPicker.running && elapsed < timeout) {
  		SystemClock.sleep(10);
  		elapsed += 10;
  	  }
    }
	
    // Second phase: pause the connection and stop the loop, then wait again with a fresh 500 ms.
    if(appearanceConnection != null)
	  appearanceConnection.pause();
	
    if(colorPicker != null) {
      colorPicker.stop();
    }
	
    if(customView != null)
      customView.stopLoop();
	
    // Redraws once if the view is visible, after the loop has been told to stop.
    if(customView != null && customView.getVisibility() == View.VISIBLE)
      customView.redrawCanvas();
	
    timeout = 500;
	elapsed = 0;
	
	if(appearanceConnection != null) {
	  while((appearanceConnection.running || appearanceConnection.connection.running) && elapsed < timeout) {
		SystemClock.sleep(10);
		elapsed += 10;
	  }
	}
	
	// Fades the music channel to volume 0 over 3 seconds in both branches.
	if(StartScreen.creatingDragon && StartScreen.soundManager != null)
	  StartScreen.soundManager.fadeSound("music", 3f, 0.0f, false);
	else if(StartScreen.soundManager != null)
      StartScreen.soundManager.fadeSound("music", 3f, 0.0f, false);
	
	if(soundPlayer != null) {
      soundPlayer.release();
      soundPlayer = null;
    }
	  
	super.onPause();
  }
  /**
   * On the first resume the connections and animator are still null, so only sound and music
   * start; on later resumes they are restarted and a monitor poll is queued. hasPendingResult is
   * set last, which opens input and focus setup.
   */
  @Override
  protected void onResume() {
	super.onResume();
		
	if(soundPlayer == null)
	  initSounds();
		
	if(appearanceConnection != null)
	  appearanceConnection.restart();
		
	if(colorPicker != null) {
	  colorPicker.resume();
      colorPicker.start();
	}
		
    // A fresh monitor request is queued on every resume so challenges are picked up again after a
    // pause.
    if(battleConnection != null) {
      battleConnection.restart();
      battleConnection.setRequestType("Request");
	  battleConnection.appendPvpMonitor();
	  battleConnection.markReady();
    }
        
    // After transitionTo the bitmaps are recycled, so the draw loop is not resumed.
    if(!dragonChanged) {
      if(customView != null)
        customView.resumeLoop();
    }
        
    // While creating a dragon "battle_normal" plays at 0.7, otherwise "cave" at 0.35; a track
    // already playing is only faded to that level.
    if(StartScreen.soundManager != null) {
      if(StartScreen.creatingDragon) {
        if(StartScreen.soundManager.isPlayingResource("music", "battle_normal"))
          StartScreen.soundManager.fadeSound("music", 3f, 0.7f, false);
        else
          StartScreen.soundManager.playSound("music", "battle_normal", 3f, 0.7f, false, 0);
      }
      else {
        if(StartScreen.soundManager.isPlayingResource("music", "cave"))
          StartScreen.soundManager.fadeSound("music", 3f, 0.35f, false);
        else
          StartScreen.soundManager.playSound("music", "cave", 3f, 0.35f, false, 0);
      }
    }
	lockDown = false;
	lockUp = false;
	lockMove = false;
	    
	hasPendingResult = true;
  }
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) { 
	super.onSaveInstanceState(savedInstanceState);
  }
  /**
   * Runs on both focus gain and loss. With a result pending it either finishes after a transition
   * or, the first time, builds the whole scene; isReady keeps the build from running twice.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	if(hasPendingResult) {
	  if(dragonChanged) {
	    finishWithResult("dragon_updated");
	  }
	  else if(!Boolean.valueOf(isReady)) { 
	    SharedPreferences prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
	  	
	  	// Views are laid out by now, so the panels can be measured and placed.
	  	positionColorPickers();
	  	if(soundPlayer == null)
	  	  initSounds();
	  		
	  	// Each connection is bound to its handler and started before any sprite work.
	  	appearanceConnection = new ServerThread(this, appearanceHandler);
	  	appearanceConnection.start3();
	  	
	    battleConnection = new ServerThread(this, pvpHandler);
	  	battleConnection.start3();
	  	
	  	initGuiZ();
	  	
	  	customView.setBaseFPS(25);
	  	customView.setHandler(timerHandler);
	  	customView.setDrawEnabled(true);
	  	
	  	BitmapLoader b = new BitmapLoader();
	  	
	  	// The challenge popup image is decoded near 230 x 130 dp and then scaled to that size.
	  	resourceId = getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName);
        previewBitmap = b.decodeSized(resourceId, DensityUtils.dpToPx(230), DensityUtils.dpToPx(130), decodeOptions);
        previewBitmap = bitmapProcessor.scaleToDp(previewBitmap, 230, 130, true);
		  	
	  	// The popup keeps its text background in frame 0 and the image in frame 1.
	  	customView.addTextSprite(guiZ[0], "popup_background_black", 2, 20);
	  	customView.sprites[guiZ[0]].addFrame(1, previewBitmap);
	  			
	  	// Frame 0 is the full width and 22% shorter, then offset down by that 22%: a 130 px popup
	  	// gives a 29 px offset and a 101 px text area.
	  	customView.sprites[guiZ[0]].setSpriteSizeAt(0, Math.round(customView.sprites[guiZ[0]].getScaledWidth(1, 1)), customView.sprites[guiZ[0]].getScaledHeight(1, 1)-Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.22f));
	  	// Centered horizontally and placed 10 dp plus its own height above the top edge, hidden
	  	// until PvpHandler slides it to y 0.
	  	customView.moveSprite(guiZ[0], StartScreen.screenWidth/2-customView.sprites[guiZ[0]].getScaledWidth(1, 1)/2, -DensityUtils.dpToPx(10)-customView.sprites[guiZ[0]].getScaledHeight(1, 1));
	  	customView.sprites[guiZ[0]].setOffset(0, 0, Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.22f));
	  	customView.sprites[guiZ[0]].setDrawAllFrames(true);
	  	customView.sprites[guiZ[0]].setTintAlphaAt(0, 0);
	  	customView.sprites[guiZ[0]].setCenterAlignedAll(true);
	  	customView.sprites[guiZ[0]].setDrawEnabled(true);
		  	
	  	customView.addTextSprite(guiZ[1], "popup_background_black", 1, 1);
	  	customView.setSpriteOffset(guiZ[1], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
	  	// The bet counter is centered 17.16% across the popup and the timer sits 80.94% across;
	  	// for a 400 px popup that is 69 px and 324 px from its left edge.
	  	customView.moveSprite(guiZ[1], customView.sprites[guiZ[0]].getX()+Math.round(customView.sprites[guiZ[0]].getScaledWidth(1, 1)*0.1716f)-customView.sprites[guiZ[1]].getWidth2()/2, customView.sprites[guiZ[0]].getY());
	  	customView.sprites[guiZ[1]].setOffsetY(0, Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.1292f));
	  	customView.sprites[guiZ[1]].addText("1", Color.WHITE, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
	  	customView.sprites[guiZ[1]].setCenterAligned(0, true);
	  	customView.sprites[guiZ[1]].setDrawAllFrames(true);
	  	customView.sprites[guiZ[1]].setTintAlphaAt(0, 0);
	  	customView.sprites[guiZ[1]].setDrawEnabled(true);
		  	
	  	customView.addTextSprite(guiZ[2], "popup_background_black", 1, 1);
	  	customView.setSpriteOffset(guiZ[2], DensityUtils.dpToPx(50), DensityUtils.dpToPx(10));
	  	customView.moveSprite(guiZ[2], customView.sprites[guiZ[0]].getX()+Math.round(customView.sprites[guiZ[0]].getScaledWidth(1, 1)*0.8094f), customView.sprites[guiZ[0]].getY());
	  	customView.sprites[guiZ[2]].setOffsetY(0, Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.1292f));
	  	customView.sprites[guiZ[2]].addText("10", Color.WHITE, 28, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
	  	customView.sprites[guiZ[2]].setDrawAllFrames(true);
	  	customView.sprites[guiZ[2]].setTintAlphaAt(0, 0);
	  	customView.sprites[guiZ[2]].setDrawEnabled(true);
		  	
	  	customView.spriteIndex.setCount(2+18);
	  		
	  	// The panels animate at 33 ms per frame; skin slides in to x 0 and pattern to screenWidth
	  	// minus its width.
	  	colorPicker = new ViewAnimator(this, viewPositionHandler);
        colorPicker.frameDelay = 33;
	  	colorPicker.initialize();
	  		
	  	colorPicker.registerView("skincustomcolor", 100, 0);
	  	pickerViews[0] = findViewById(R.id.skincustomcolor);
	  	colorPicker.registerView("patterncustomcolor", 100, StartScreen.screenWidth-(findViewById(R.id.patterncustomcolor).getWidth()));
	  	pickerViews[1] = findViewById(R.id.patterncustomcolor);
	  	
	  	// ViewPositionHandler uses these to choose between moving and resizing each slot.
	  	viewTypes = colorPicker.getViewTypes();
	  	viewCount = colorPicker.getViewCount();
	  		
	  	int loadDragon = 0;
        
        // Not from HomeDragon means race 1. From HomeDragon, race and pattern type come from
        // stored preferences, each defaulting to 1.
        if(!String.valueOf(getIntent().getExtras().getString("parent")).equals("HomeDragon")) loadDragon = 1;
	  	else {
	  	  DebugLog.logVerbose("Normal", "Setting patterns and race to correct numbers");
	  	  patternType = prefs.getInt("patterntype", 1);
	  	  loadDragon = prefs.getInt("race", 1);	
	  	}
	  		
	  	// Low memory halves the decode scale; the sprite is scaled back up below and the processor
	  	// reset afterward.
	  	if(MemoryUtils.isMemoryLow()) {
	  	  bitmapProcessor.setScale(true, 0.5f);
	  	}
	  	resourceId = getResources().getIdentifier("dragonrace"+String.valueOf(loadDragon), "drawable", StartScreen.packageName);
        // The dragon is a 5760 x 171 dp strip of 24 tiles, so each frame is 240 dp wide.
        previewBitmap = b.decodeSized(resourceId, DensityUtils.dpToPx(5760), DensityUtils.dpToPx(171), decodeOptions);
        previewBitmap = bitmapProcessor.scaleToDpTiles(previewBitmap, 5760, 171, true, 24);
  		  	
	  	customView.addBitmapSprite(dragonZ, previewBitmap, 2, 0);
	  	customView.sprites[dragonZ].setActive(0, true);
	  	customView.sprites[dragonZ].setSpriteFrameCount(0, 24);
	  	customView.sprites[dragonZ].resetSize(0);
	  		
	  	// Math.max makes pattern type 0 still load "skinpattern1" to fill frame 1; that layer is
	  	// switched off just below.
	  	resourceId = getResources().getIdentifier("skinpattern"+String.valueOf(Math.max(1, patternType)), "drawable", StartScreen.packageName);
        previewBitmap = b.decodeSized(resourceId, DensityUtils.dpToPx(5760), DensityUtils.dpToPx(171), decodeOptions);
        previewBitmap = bitmapProcessor.scaleToDpTiles(previewBitmap, 5760, 171, true, 24);
		  	
	  	customView.sprites[dragonZ].addFrame(1, previewBitmap);
	  	customView.sprites[dragonZ].setActive(1, true);
	  	customView.sprites[dragonZ].setSpriteFrameCount(1, 24);
	  	customView.sprites[dragonZ].resetSize(1);
	  		
	  	customView.sprites[dragonZ].setFrameDelay(customView.baseFps, 25);
	  	customView.sprites[dragonZ].setDrawEnabled(true);
	  	customView.sprites[dragonZ].setDrawAllFrames(true);
	  	
	  	customView.sprites[dragonZ].resetFrameIndices(0, 1);
	  		
	  	if(patternType == 0)
	  	  customView.sprites[dragonZ].setActive(1, false);
	  	
	  	// Only edits from HomeDragon start from the stored colors, each defaulting to 1; the
	  	// pattern filter applies only when a pattern is active, and skinType is forced to 0.
	  	if(String.valueOf(getIntent().getExtras().getString("parent")).equals("HomeDragon")) {
	  	  skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));
	  	  customView.sprites[dragonZ].setFilter(0, skinColorFilter);
	  	  	
	  	  if(patternType > 0)  {
	  	    skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(prefs.getInt("patterncolorbri", 1), prefs.getInt("patterncolorcon", 1), prefs.getInt("patterncolorsat", 1), prefs.getInt("patterncolorhue", 1));
	  	    customView.sprites[dragonZ].setFilter(1, skinColorFilter);
	  	  }
	  	  
	  	  this.savedValues[0][0] = this.patternType;
	  	  this.savedValues[0][1] = this.patternColorBri = prefs.getInt("patterncolorbri", 1);
	  	  this.savedValues[0][2] = this.patternColorCon = prefs.getInt("patterncolorcon", 1);
	  	  this.savedValues[0][3] = this.patternColorSat = prefs.getInt("patterncolorsat", 1);
	  	  this.savedValues[0][4] = this.patternColorHue = prefs.getInt("patterncolorhue", 1);
	  	  this.savedValues[1][0] = this.skinType = 0;
	  	  this.savedValues[1][1] = this.skinColorBri = prefs.getInt("skincolorbri", 1);
	  	  this.savedValues[1][2]= this.skinColorCon = prefs.getInt("skincolorcon", 1);
	  	  this.savedValues[1][3] = this.skinColorSat = prefs.getInt("skincolorsat", 1);
	  	  this.savedValues[1][4] = this.skinColorHue = prefs.getInt("skincolorhue", 1);
	  	}
	  
	  	// The scale is read from bitmapProcessor before setScale(false, 1.0f) resets it, so these
	  	// two steps must keep this order.
	  	customView.sprites[dragonZ].setScale(bitmapProcessor.getInverseScale());
	  	customView.moveSprite(dragonZ, StartScreen.screenWidth/2-customView.sprites[dragonZ].getWidth2()/2, StartScreen.screenHeight/2-customView.sprites[dragonZ].getHeight2()/2);
	  	
	  	bitmapProcessor.setScale(false, 1.0f);
	  	
	  	customView.spriteIndex.deactivateAll();
	  	customView.resetSprites();
	  	
	  	DebugLog.logVerbose("Params Set", "true");
	  	
	  	if(appearanceConnection != null)
	  	  appearanceConnection.restart();
	  		
	  	if(colorPicker != null) {
	  	  colorPicker.start();
	  	}
	  		
	  	if(battleConnection != null) { 
	  	  battleConnection.restart();
	  	}
	  		
	    if(customView != null)
	      customView.resumeLoop();
	    
	  	// Monitoring starts right away unless the screen was opened from CreateRace.
	  	if(!String.valueOf(getIntent().getExtras().getString("parent")).equals("CreateRace")) {
	  	  battleConnection.setRequestType("Request");
          battleConnection.appendPvpMonitor();
          battleConnection.requestUpdate();
	  	}
	  	appearanceConnection.markReady();
	  	colorPicker.resume();
	  	battleConnection.markReady();

	  	customView.requestStop();
	    // Set last, so touches stay ignored until every sprite and connection exists.
	    isReady = true;
	  }
	}
	DebugLog.logVerbose("On window Focus", "true");
  }
  /**
   * A single listener class for every picker view. DOWN records start position and time, MOVE
   * previews palette colors, and UP handles popup taps first, then swatches, pattern types, the
   * info button and the final palette color.
   */
  public class PickerTouchListener implements View.OnTouchListener {
	@Override
    public boolean onTouch(View view, MotionEvent event) {
	  
	  // If the GUI is suddenly closed for any reason, exit immediately.
	  if(!isReady || !hasPendingResult || dragonChanged)
	    return true;
		
	  DebugLog.logVerbose("lockTouchDown:", String.valueOf(lockDown));
	  // This test means lockDown is false; only the starting point and time are recorded.
	  if(event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(lockDown).equals(Boolean.FALSE)) {
	    touchActive = true;
		  	
	  	touchDownX = touchLastX = event.getRawX();
	  	touchDownY = touchLastY = event.getRawY();
		  	
	  	touchDownTime = (int)System.currentTimeMillis();

	  	return true;
	  }
	  else if(event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(lockMove).equals(Boolean.FALSE)) {
	    touchActive = true;
	    if(event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
		  View v = view;
		  int x, y;
		  float squareCoX, squareCoY;
		  	
		  int final_x = 0, final_y = 0;
		  	
		  int location[] = new int[2];
		  switch(v.getId()) {
		    case R.id.customcolorpallete:
		      if(!Boolean.valueOf(colorPicker.isViewBusy("skincustomcolor"))) {
			    v.getLocationOnScreen(location);
			    x = location[0];
		        y = location[1];
		  
		        squareCoX = event.getRawX()-(float)x;
		        squareCoY = event.getRawY()-(float)y;
		  	
		  	    // X spans the palette as -185..185 and Y as 0..-90: on a 370 px wide palette x 100
		  	    // gives -85, and on a 180 px tall one y 90 gives -45.
		  	    final_x = (int)(squareCoX * ((float)(185*2)/(float)v.getWidth())) - 185;
		  	    final_y = (int)(squareCoY * ((float)(90*-1)/(float)v.getHeight()));
		  	  		
		  	    // Brightness and contrast come from preset row 5; the drag supplies saturation
		  	    // (final_y) and hue (final_x).
		  	    skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(skinColorPresets[5][0], skinColorPresets[5][1], final_y, final_x);
		  	    customView.sprites[dragonZ].setFilter(0, skinColorFilter);
		  	    
		  	    skinColorBri = skinColorPresets[5][0];
		  	    skinColorCon = skinColorPresets[5][1];
		  	    skinColorSat = final_y;
		  	    skinColorHue = final_x;
		      }
		      else
			    DebugLog.logVerbose("View is Busy", "true");
			  	
		  	  break;
		  	// Same mapping for the pattern palette, applied to sprite layer 1.
		  	case R.id.custompatterncolorpallete:
		  	  if(!Boolean.valueOf(colorPicker.isViewBusy("patterncustomcolor"))) {
			    v.getLocationOnScreen(location);
			    x = location[0];
			    y = location[1];
			  			 
			    squareCoX = event.getRawX()-(float)x;
			    squareCoY = event.getRawY()-(float)y;
			  		
			    final_x = (int)(squareCoX * ((float)(185*2)/(float)v.getWidth())) - 185;
			    final_y = (int)(squareCoY * ((float)(90*-1)/(float)v.getHeight()));
			  		
			    skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(patternColorPresets[5][0], patternColorPresets[5][1], final_y, final_x);
			    customView.sprites[dragonZ].setFilter(1, skinColorFilter);
			  		
			    patternColorBri = patternColorPresets[5][0];
			    patternColorCon = patternColorPresets[5][1];
			    patternColorSat = final_y;
			    patternColorHue = final_x;
		      }
		      else
		        DebugLog.logVerbose("View is Busy", "true");
			  	
		  	  break;
		  }
		}
		// Every MOVE is consumed, including ones outside the view.
		return true;
		
	  }
	  else if(event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(lockUp).equals(Boolean.FALSE)) {
	    touchActive = true;
		  	
	  	// ACTION_UP: a short tap on the popup image is handled first, and everything else falls
	  	// through to the swatch and palette handling below.
	  	touchUpTime = (int)System.currentTimeMillis();
	  	
	  	float rawX = event.getRawX(), rawY = event.getRawY();
	  	
	  	// A tap needs frame 1 of the popup to contain the release point, under 150 ms since DOWN
	  	// and under 25 px of movement on each axis.
	  	if(customView.sprites[guiZ[0]].containsPointAt(1, (int)rawX, (int)rawY, false) && touchUpTime-touchDownTime < +150 && Math.abs(rawX-touchDownX) < 25 && Math.abs(rawY-touchDownY) < 25) {
	  	  // Popup areas: bet arrows (top left), accept (bottom left), decline (bottom right).
	  	  if(touchDownX < customView.sprites[guiZ[0]].getX()+Math.round(customView.sprites[guiZ[0]].getScaledWidth(1, 1)*0.40f) && rawY < customView.sprites[guiZ[0]].getY()+Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.26f)) {
		    // The bet ranges from 0 to 3 plus alphaTracker.readInt(1); pressing right of the
		    // counter's center raises it and left lowers it.
		    int currentValue = battleConnection.pvpResponse, maxValue = 3;
			  		
            getSharedPreferences("StoredInfo", MODE_PRIVATE);
			  		
            maxValue += StartScreen.alphaTracker.readInt(1);
			  		
            if(touchDownX > customView.sprites[guiZ[1]].getX()+customView.sprites[guiZ[1]].getWidth2()/2) {
              int newValue = currentValue + 1;
              
              // At a maximum of 3 with the bet at 3, a raise to 4 plays the limit sound, shows the
              // note and keeps 3.
              if(newValue > maxValue) {
                soundPlayer.play(soundPlayer.limitSound, 0.9f);
	    			
                customView.sprites[guiZ[0]].setTextAt(2, "This is your dragons current limit.", Color.WHITE, 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
              }
              
              if(newValue <= maxValue && newValue >= 0) {
                soundPlayer.play(soundPlayer.soundUp, 0.4f);
                currentValue = newValue;
              }
            }
            else {
              int newValue = currentValue - 1;
              
              if(newValue <= maxValue && newValue >= 0) {
                soundPlayer.play(soundPlayer.soundDown, 0.6f);
                currentValue = newValue;
              }
            }
            battleConnection.pvpResponse = currentValue;
            customView.sprites[guiZ[1]].setTextAt(0, String.valueOf(battleConnection.pvpResponse), Color.WHITE, 26, StartScreen.semiboldFont, 0.5f, 0.0f, 0.0f);
	  	  }
	  	  else if(touchDownX < customView.sprites[guiZ[0]].getX()+Math.round(customView.sprites[guiZ[0]].getScaledWidth(1, 1)*0.40f) && rawY > customView.sprites[guiZ[0]].getY()+Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.70f)) {
		    DebugLog.logVerbose("Pressed:", "accept");
		  		
		    SharedPreferences prefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
		    int battlePoints = prefs.getInt("battlepoints", 0);
		  			
		    if(battlePoints >= battleConnection.pvpResponse) {
		  	  SharedPreferences.Editor prefsEditor;
		  	  Gson json = null;
		  	  Type t = null;
		  	  HashMap<String, float[]> map = null;
		  	  float[] values = null;
		  	      
		      // A 0 bet instead uses up one unit from a named entry in the "activeeffects" JSON
		      // map, reached when its second value is at least 1.
		      if(battleConnection.pvpResponse == 0) {
		  	    json = new Gson();
		  	    t = new TypeToken<HashMap<String, float[]>>() {}.getType();
		  	      
		  	    // The TypeToken keeps the generic map type for Gson; the "{}" default gives an
		  	    // empty map, so nothing is found and the red note is shown.
		  	    map = (HashMap<String, float[]>)json.fromJson(prefs.getString("activeeffects", "{}"), t);
		  			
		  	    if(map.containsKey("XXX")) {
			      values = map.get("XXX");
			  
			      // The decremented array is written back and committed before the accept is sent.
			      if(values[1] >= 1.0f) {
			        values[1] -= 1.0f;
			  
			        map.remove("XXX");
		    	    map.put("XXX", values);
			  
		    	    prefsEditor = prefs.edit();
		    	    prefsEditor.putString("activeeffects", json.toJson(map));
		    	    prefsEditor.commit();
			      
			        soundPlayer.play(soundPlayer.soundAccept, 0.9f);
			         
		           	battleConnection.setRequestType("Request");
		           	battleConnection.appendPvpResponse("accept");
		            battleConnection.requestUpdate();
		  
		            // Locks input until PvpHandler's response branch calls setBusy(false).
		            setBusy(true);
			      }
		  	      else
			        customView.sprites[guiZ[0]].setTextAt(2, "0 BP requires fighting spirit.", Color.rgb(225, 31, 31), 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
			    }
		  	    else
		  	      customView.sprites[guiZ[0]].setTextAt(2, "0 BP requires fighting spirit.", Color.rgb(225, 31, 31), 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
		  	  }
		  	  else {
		  		// A nonzero bet is sent straight away; no points are deducted here.
		  		soundPlayer.play(soundPlayer.soundAccept, 0.9f);
		           	  
		  		battleConnection.setRequestType("Request");
		        battleConnection.appendPvpResponse("accept");
		        battleConnection.requestUpdate();
		  
		        setBusy(true);
		  	  }
		  	}
		  	else  {
		      customView.sprites[guiZ[0]].setTextAt(2, "Not enough Battle Points.", Color.rgb(225, 31, 31), 22, StartScreen.semiboldFont, 0.6f, 1.4f, 0.035f);
		  	}
	  	  }
	  	  else if(touchDownX > customView.sprites[guiZ[0]].getX()+Math.round(customView.sprites[guiZ[0]].getScaledWidth(1, 1)*0.60f) && rawY > customView.sprites[guiZ[0]].getY()+Math.round(customView.sprites[guiZ[0]].getScaledHeight(1, 1)*0.70f)) {
		    soundPlayer.play(soundPlayer.soundDecline, 0.7f);
		  		
		    DebugLog.logVerbose("Pressed:", "decline");
		  		
		    battleConnection.setRequestType("Request");
		    battleConnection.appendPvpResponse("decline");
		    battleConnection.requestUpdate();
		  }
	  	    
	  	  // Any short tap on the popup, including one outside the three regions, skips the swatch
	  	  // handling below.
	  	  touchActive = false;
	  	}
	   
	  	if(touchActive) {
	  	  View v = view;
	  	  int x, y;
	  	  float squareCoX, squareCoY;
	  	  int final_x = 0, final_y = 0;
	  		
	  	  int location[] = new int[2];
	  	  // The view's resource name gives the swatch number by cutting a fixed prefix:
	  	  // "patterncolor3" from index 12 is "3", which becomes preset index 2.
	  	  String shortname = getResources().getResourceEntryName(v.getId());
	  	  
	  	  // we do have to check if they touched inside the view
	  	  if(event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight()) {
	  		switch(v.getId()) {
	  		  // The seventh pattern swatch slides the custom pattern panel in, unless it is still
	  		  // animating.
	  		  case R.id.patterncolor7:
	  		    if(!Boolean.valueOf(colorPicker.isViewBusy("patterncustomcolor"))) {
	  			  colorPicker.moveViewTo("patterncustomcolor", StartScreen.screenWidth-findViewById(R.id.patterncustomcolor).getWidth());
			  	  colorPicker.runAnimation("patterncustomcolor");
			  	}
	  	        else
	  		      DebugLog.logVerbose("view is busy", "true");
			  	break;
	  	      case R.id.skin7:
			  	if(!Boolean.valueOf(colorPicker.isViewBusy("skincustomcolor"))) {
					colorPicker.moveViewTo("skincustomcolor", 0);
				}
				else
				  DebugLog.logVerbose("view is busy", "true");
	  			  
				break;
	  		  // The first pattern type button turns the pattern layer off.
	  		  case R.id.patterntype1:
	  			patternType = 0;
	  			customView.sprites[dragonZ].setActive(1, false);
	  			break;
	  		}
			  	
	  	    // The view tag picks the action: "pc" selects a pattern color preset, "pt" a pattern
	  	    // type, "sc" a skin color preset.
	  	    if(v.getTag() != null) {
	  		  int skinColorIndex = 1;
	  			  
	  		  if(v.getTag().equals("pc")) {
	  			skinColorIndex = Integer.parseInt(shortname.substring(12));
	  			skinColorIndex--;
	  			
	  			skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(patternColorPresets[skinColorIndex][0], patternColorPresets[skinColorIndex][1], patternColorPresets[skinColorIndex][2], patternColorPresets[skinColorIndex][3]);
	  			customView.sprites[dragonZ].setFilter(1, skinColorFilter);
	  			
	  			patternColorBri = patternColorPresets[skinColorIndex][0];
	  			patternColorCon = patternColorPresets[skinColorIndex][1];
	  			patternColorSat = patternColorPresets[skinColorIndex][2];
	  			patternColorHue = patternColorPresets[skinColorIndex][3];
	  			
	  			// Choosing a pattern color brings back the pattern type palette.
	  			findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
	  		  }
	  		  else if(v.getTag().equals("pt")) {
	  			// "patterntype3" gives index 2, which loads "skinpattern2" and sets patternType to
	  			// 2.
	  			skinColorIndex = Integer.parseInt(shortname.substring(11));
	  			skinColorIndex--;
	  			
	  			findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
	  			
	  			if(MemoryUtils.isMemoryLow()) {
	          	  bitmapProcessor.setScale(true, 0.5f);
	  			}
	  				
	  			// The layer is switched off before its bitmap is recycled and nulled, so it is not
	  			// drawn while empty.
	  			customView.sprites[dragonZ].setActive(1, false);
	  			customView.sprites[dragonZ].bitmaps[1].recycle();
	  			customView.sprites[dragonZ].bitmaps[1] = null;
	  			resourceId = getResources().getIdentifier("skinpattern"+String.valueOf(skinColorIndex), "drawable", StartScreen.packageName);
	  			BitmapLoader b = new BitmapLoader();
                previewBitmap = b.decodeSized(resourceId, DensityUtils.dpToPx(5760), DensityUtils.dpToPx(171), decodeOptions);
                previewBitmap = bitmapProcessor.scaleToDpTiles(previewBitmap, 5760, 171, true, 24);
	  			customView.sprites[dragonZ].setBitmap(1, previewBitmap);
	  			customView.sprites[dragonZ].setActive(1, true);
	  			// The inverse scale is applied before the processor is reset to 1.0.
	  			customView.sprites[dragonZ].scaleSpriteAt(1, bitmapProcessor.getInverseScale());
	  				
	  			bitmapProcessor.setScale(false, 1.0f);
	  				
	  			patternType = skinColorIndex;
	  		  }
	  		  else if(v.getTag().equals("sc")) {
	  			// "skin4" from index 4 is "4", which becomes preset index 3.
	  			skinColorIndex = Integer.parseInt(shortname.substring(4));
	  			skinColorIndex--;
	  			
	  			skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(skinColorPresets[skinColorIndex][0], skinColorPresets[skinColorIndex][1], skinColorPresets[skinColorIndex][2], skinColorPresets[skinColorIndex][3]);
	  			customView.sprites[dragonZ].setFilter(0, skinColorFilter);
	  			
	  			skinColorBri = skinColorPresets[skinColorIndex][0];
	  			skinColorCon = skinColorPresets[skinColorIndex][1];
	  			skinColorSat = skinColorPresets[skinColorIndex][2];
	  			skinColorHue = skinColorPresets[skinColorIndex][3];
	  		  }
	  		}
	  	  }  
			  	
	  	  // This switch ignores the bounds test above, so a palette release outside the view still
	  	  // commits a color.
	  	  switch(view.getId()) {
	  		case R.id.buttoninfo:
	  		  soundPlayer.play(soundPlayer.soundInfo, 0.7f);
	  		  Intent intent = new Intent(context, OnlineManualActivity.class);
	  			
	  		  // The mode extra tells OnlineManualActivity which manual page to open.
	  		  intent.putExtra("mode", "https://manual.example/modes/#customize");
	  		  startActivity(intent);
	  			
	  		  break;
	  		case R.id.customcolorpallete:
		      if(!Boolean.valueOf(colorPicker.isViewBusy("skincustomcolor"))) {
		        // Clip the x and y keys before proceeding.
	  		    view.getLocationOnScreen(location);
	  		    x = location[0];
	  		    y = location[1];
	  		  	
	  		    // The release point is clamped to the palette, so final_x stays within -185..185
	  		    // and final_y within 0..-90; a release 50 px past the right edge gives 185.
	  		    if(event.getRawX() > (view.getWidth()+x))
	  		      squareCoX = (float)view.getWidth();
	  		    else {
	  		      if(event.getRawX() < (float)x)
	  		        squareCoX = 0;
	  		      else
	  		    	squareCoX = event.getRawX()-(float)x;
	  		    }
	  		  	
	  		    if(event.getRawY() > (view.getHeight()+y))
	  		      squareCoY = (float)view.getHeight();
	  		    else {
	  		      if(event.getRawY() < (float)y)
	  		        squareCoY = 0;
	  		      else
	  		        squareCoY = event.getRawY()-(float)y;
	  		    }
	  		  	
	  		    final_x = (int)(squareCoX * ((float)(185*2)/(float)view.getWidth())) - 185;
	  		    final_y = (int)(squareCoY * ((float)(90*-1)/(float)view.getHeight()));
	  		  	
	  		    skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(skinColorPresets[5][0], skinColorPresets[5][1], final_y, final_x);
	  		    customView.sprites[dragonZ].setFilter(0, skinColorFilter);

	  		    // Committing the color also closes the panel.
	  		    colorPicker.closeView("skincustomcolor");

	  		    DebugLog.logVerbose("Hue is:", String.valueOf(final_x));
	  		    DebugLog.logVerbose("Satval is:", String.valueOf(final_y));
	  			  
	  		    skinColorBri = skinColorPresets[5][0];
	  		    skinColorCon = skinColorPresets[5][1];
	  		    skinColorSat = final_y;
	  		    skinColorHue = final_x;
	  		  }
		      else
		        DebugLog.logVerbose("View is Busy", "true");
		  		
	  		  break;
	  		case R.id.custompatterncolorpallete:
		      if(!Boolean.valueOf(colorPicker.isViewBusy("patterncustomcolor"))) {
		        // Clip the x and y keys before proceeding.
	  		    view.getLocationOnScreen(location);
	  		    x = location[0];
	  		    y = location[1];
	  		  	
	  		    if(event.getRawX() > (view.getWidth()+x))
	  		      squareCoX = (float)view.getWidth();
	  		    else {
	  		      if(event.getRawX() < (float)x)
	  		        squareCoX = 0;
	  		      else
	  		        squareCoX = event.getRawX()-(float)x;
	  		    }
	  		  	
	  		    if(event.getRawY() > (view.getHeight()+y))
	  		      squareCoY = (float)view.getHeight();
	  		    else {
	  		      if(event.getRawY() < (float)y)
	  		        squareCoY = 0;
	  		      else
	  		        squareCoY = event.getRawY()-(float)y;
	  		    }
	  		  	
	  		    final_x = (int)(squareCoX * ((float)(185*2)/(float)view.getWidth())) - 185;
	  		    final_y = (int)(squareCoY * ((float)(90*-1)/(float)view.getHeight()));
	  		  	
	  		    // Pattern values come from pattern preset row 5 and go to sprite layer 1.
	  		    skinColorFilter = (ColorMatrixColorFilter)ColorFilters.combinedFilter(patternColorPresets[5][0], patternColorPresets[5][1], final_y, final_x);
	  		    customView.sprites[dragonZ].setFilter(1, skinColorFilter);
	  		  	
	  		    colorPicker.closeView("patterncustomcolor");

	  		    // The pattern type palette is shown again once a custom pattern color is set.
	  		    findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
	  		  	
	  		    DebugLog.logVerbose("Hue is:", String.valueOf(final_x));
	  		    DebugLog.logVerbose("Satval is:", String.valueOf(final_y));
	  			  
	  		    patternColorBri = patternColorPresets[5][0];
	  		    patternColorCon = patternColorPresets[5][1];
	  		    patternColorSat = final_y;
	  		    patternColorHue = final_x;
	  		  }
		      else
		        DebugLog.logVerbose("View is Busy", "true");
		  		
	  		  break;
	      }
	    }
	    
	    // lockDown is cleared on every handled release, including right after setBusy(true) above,
	    // while lockMove and lockUp stay as set.
	    lockDown = false;
	    return true;
	  }
	  
	  else
	    return true;
    }
  }
}
