/*
 * Runs a screen where five element images form a looping horizontal carousel that the user drags
 * to pick a dragon race, shown as a coloured name label. onResume makes the screen interactive
 * after a short sleep, and the next onWindowFocusChanged lays out the slots and builds a
 * ViewAnimator engine. The engine sends position bundles back to ViewUpdateHandler, which moves
 * the images. Dragging moves all five images with the finger and wraps the outermost image to the
 * opposite end, then on release snaps every slot by one image width and reads the centred slot as
 * the chosen type. Confirm saves that choice to StartScreen and opens CreateSkin, and the back
 * button finishes this screen; both paths, and onPause, stop the engine and wait a bounded time
 * for it to halt.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;

public class CreateRace extends Activity {

    boolean dragging;
    /**
     * Gates every touch listener. It stays false until onResume has slept, and it is cleared on
     * pause and before leaving the screen.
     */
    boolean interactive = false;
    /**
     * switchDirection records the wrap made in the current drag: -1 means the rightmost image
     * moved to the left end, 1 means the leftmost moved to the right end, 0 means none.
     * nearestIndex is the 1-based number of the wrapped image, and elementType is the 1-based
     * centred type, starting at 3.
     */
    int viewCount, switchDirection, nearestIndex, elementType = 3;
    /**
     * centerX is the X that centres an image on screen, and slotWidth is one image width.
     * switchTarget holds the running extreme X while the wrap search runs.
     */
    float switchTarget, centerX, slotWidth;
    /**
     * Static, so it outlives recreation. onCreate reads it together with savedInstanceState to
     * decide whether to re-initialize.
     */
    static boolean landscape = true;
    /**
     * Static and set true only once the engine exists. Every touch listener needs it, so nothing
     * reacts before the first layout.
     */
    public static boolean racesReady;
    /**
     * Index a holds the view whose id is "type" + (a + 1).
     */
    ImageView[] typeImages = new ImageView[5];
    /**
     * downPoint is the raw X at press, and dragDelta is the finger offset from it. moveDelta keeps
     * that offset for the release decision.
     */
    PointF downPoint = new PointF(), moveDelta = new PointF(), dragDelta = new PointF();
    /**
     * Slot X values captured at press. During a move each image is drawn at its base plus the
     * finger offset.
     */
    PointF[] baseSlots = {new PointF(0, 0),new PointF(0, 0),new PointF(0, 0),new PointF(0, 0),new PointF(0, 0)};
    /**
     * Resting X of each image, indexed like typeImages; these are the targets the engine animates
     * toward.
     */
    PointF[] slotPositions = {new PointF(0, 0),new PointF(0, 0),new PointF(0, 0),new PointF(0, 0),new PointF(0, 0)};
    int[] slotIndexes = new int[20];
    SoundPlayer soundPlayer;
    /**
     * Null until onWindowFocusChanged builds it, and cleared again by resetState.
     */
    ViewAnimator engine;
    // Used to receive messages from the engine thread
    private final ViewUpdateHandler handler = new ViewUpdateHandler(this);

    /**
     * Holds the activity only weakly, so queued engine messages do not keep a finished screen
     * alive. Each message bundle carries three arrays indexed like typeImages.
     */
    private static class ViewUpdateHandler extends Handler {

        private final WeakReference<CreateRace> activityRef;

        public ViewUpdateHandler(CreateRace activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            CreateRace context = activityRef.get();
            // The activity has already been collected, so the message is dropped.
            if(context == null) return;
            //map to data bundle
            final Bundle data = msg.getData();
            boolean[] viewBusy = data.getBooleanArray("ViewBusy");
            boolean[] viewSwitches = data.getBooleanArray("ViewSwitches");
            int[] viewPosX = data.getIntArray("CurrentViewPosX");
            // The engine sends X in tenths of a pixel, so 4405 becomes 440.5. A view is only moved
            // while the engine flags it busy, and once its switch flag reads false it is marked
            // idle in the engine.
            for(int a = 0; a < context.viewCount; a++){
                if(context.typeImages[a] != null && viewBusy[a]){
                    context.typeImages[a].setX((viewPosX[a]/10.0f));
                    if(!viewSwitches[a]){
                        context.engine.setViewBusy(a, false);
                    }
                }
            }

        }
    }

    private void initSoundPlayer(){
        soundPlayer = new SoundPlayer(this, 10);
        soundPlayer.loadSounds();
        return;
    }

    /**
     * Returns every field to its starting value, including the static racesReady. A later instance
     * therefore rebuilds the engine and reads fresh slots.
     */
    private void resetState(){
        racesReady = false;
        interactive = false;
        engine = null;
        for(int a = 0; a < baseSlots.length; a++){
            baseSlots[a] = new PointF();
        }
        for(int a = 0; a < slotPositions.length; a++){
            slotPositions[a] = new PointF();
        }
        for(int a = 0; a < slotIndexes.length; a++){
            slotIndexes[a] = 0;
        }
        downPoint = new PointF();
        moveDelta = new PointF();
        nearestIndex = 0;
        switchTarget = 0;
        switchDirection = 0;
        centerX = 0;
        slotWidth = 0;
        dragDelta = new PointF();
        elementType = 3;
        viewCount = 0;
    }

    /**
     * Maps elementType 1 to 5 onto Fire, Frost, Shadow, Light and Random, each with its own
     * colour. Any other value keeps the Fire default.
     */
    private void updateRaceName(){
        int color = getResources().getColor(R.color.lightorange);
        String name = "Fire";
        if(elementType == 1){
            color = getResources().getColor(R.color.lightorange);
            name = "Fire";
        }else if(elementType == 2){
            color = getResources().getColor(R.color.bluemild);
            name = "Frost";
        }else if(elementType == 3){
            color = getResources().getColor(R.color.darkgreen);
            name = "Shadow";
        }else if(elementType == 4){
            color = getResources().getColor(R.color.feathergold);
            name = "Light";
        }else if(elementType == 5){
            color = getResources().getColor(R.color.basecolor);
            name = "Random";
        }
        ((TextView)findViewById(R.id.racename)).setText(name);
        ((TextView)findViewById(R.id.racename)).setTextColor(color);
    }

    /**
     * Stops the engine, then polls its running flag every 10 ms for at most 1000 ms on the UI
     * thread before continuing.
     */
    protected void goToCreateSkin(){
        interactive = false;
        engine.pause();
        engine.stop();
        int maxWait = 1000;
        while(engine != null && engine.running && maxWait > 0){
            SystemClock.sleep(10);
            maxWait -= 10;
        }
        // Drops queued messages with what code 1, so stale positions cannot move images after the
        // engine has stopped.
        handler.removeMessages(1);
        saveSelectedIndex();
        Intent toSkinCreation = new Intent(CreateRace.this, CreateSkin.class);
        toSkinCreation.putExtra("parent", "CreateRace");
        toSkinCreation.putExtra("result", "create_dragon");
        startActivityForResult(toSkinCreation, Integer.valueOf(StartScreen.createRequestCode));

    }

    /**
     * Must run after layout, because it reads the measured width of image 4. Example: a 1080-wide
     * screen with 200-wide images gives centerX 440 and slots at 40, 240, 440, 640 and 840, so
     * type3 (Shadow, the default elementType) starts centred.
     */
    public void layoutSlots(){
        // Display - whole screen (no status bar)
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        centerX = size.x/2 - typeImages[3].getWidth()/2;
        slotWidth = (float)typeImages[3].getWidth();
        typeImages[0].setX(centerX - (slotWidth*2));
        slotPositions[0].x = centerX - (slotWidth*2);
        typeImages[1].setX(centerX - slotWidth);
        slotPositions[1].x = centerX - slotWidth;
        typeImages[2].setX(centerX);
        slotPositions[2].x = centerX;
        typeImages[4].setX(centerX + (slotWidth*2));
        slotPositions[4].x = centerX + (slotWidth*2);
        typeImages[3].setX(centerX + slotWidth);
        slotPositions[3].x = centerX + slotWidth;
    }

    /**
     * Returns the 1-based index of the slot whose resting X lies within 0.01 of centerX. Example:
     * after a left swipe of one width, slot 3 moves from 640 to 440 and 4 (Light) is returned. If
     * no slot matches, 1 is returned.
     */
    public Integer getCenterIndex(){
        for(int a = 0; a < 5; a++){
            if(Math.abs(Float.valueOf(slotPositions[a].x) - Float.valueOf(centerX)) < .01f){
                return a+1;
            }
        }
        return 1;
    }

    /**
     * Sets RESULT_OK with the result extra before finishing. String.valueOf turns a null result
     * into "null" instead of throwing. Only the "create_dragon" result from the back button waits
     * for the engine here, because goToCreateSkin has already stopped it on the confirm path.
     */
    protected void finishWithResult(String result){

        Intent toMain = new Intent();
        toMain.putExtra("result", result);
        setResult(Activity.RESULT_OK, toMain);
        interactive = false;
        if(String.valueOf(result).equals("create_dragon")){
            engine.pause();
            engine.stop();
            int maxWait = 1000;
            while(engine != null && engine.running && maxWait > 0){
                SystemClock.sleep(10);
                maxWait -= 10;
            }
            handler.removeMessages(1);
            engine.stop();
        }
        if(soundPlayer!=null){
            soundPlayer.release();
            soundPlayer = null;
        }
        finish();
        // Clears the fields after finish so the static racesReady does not carry over to the next
        // screen.
        resetState();

    }

    /**
     * StartScreen.dragonType receives the same 1-based numbering as elementType.
     */
    public void saveSelectedIndex(){
        StartScreen.dragonType = getCenterIndex();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a dragon_created reply from the skin screen is handled, and it is passed straight
        // up to this screen's caller.
        if(resultCode == RESULT_OK  && requestCode == Integer.valueOf(StartScreen.createRequestCode)){
            final String result = data.getStringExtra("result");
            if(String.valueOf(result).equals("dragon_created")){
                finishWithResult(result);
            }
        }
    }

    /**
     * The hardware back key is ignored, so this screen can only be left through its own back
     * button or by confirming.
     */
    @Override
    public void onBackPressed(){
        //do nothing

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logVerbose("CreateRace OnCreate called", String.valueOf(true));
		super.onCreate(savedInstanceState);
        if(savedInstanceState != null && landscape){
            GameInitializer.initialize(CreateRace.this, true);
        }
		setContentView(R.layout.activity_create_race);
		
		setTitle("CreateRace");
		
		//Font
		((TextView)findViewById(R.id.name)).setTypeface(StartScreen.primitiveFont);
		((TextView)findViewById(R.id.racename)).setTypeface(StartScreen.primitiveFont);

        final ImageView confirmButton = (ImageView) findViewById(R.id.button_confirm);
        // ACTION_DOWN is consumed so the matching ACTION_UP arrives. On release the button acts
        // only if the finger is still inside its bounds, so sliding off cancels. When the screen
        // is not ready, false is returned and later events are not delivered.
        confirmButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(racesReady && interactive ){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        confirmButton.setImageResource(R.drawable.button_done_pressed);
                        return true;
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        confirmButton.setImageResource(R.drawable.button_done_default);

                        if(event.getX() >= 0 && event.getX()<=confirmButton.getWidth() && event.getY() >= 0 && event.getY()<=confirmButton.getHeight()){
                            goToCreateSkin();
                            DebugLog.logVerbose("Clicked:", " true");
                        }
                    }
                }
                return false;
            }
        });

        final ImageView backButton = (ImageView) findViewById(R.id.button_back);
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(racesReady && interactive ){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        backButton.setImageResource(R.drawable.back_pressed);
                        return true;
                    }else if(event.getAction() == MotionEvent.ACTION_UP){
                        backButton.setImageResource(R.drawable.back_default);
                        if(event.getX() >= 0 && event.getX()<=backButton.getWidth() && event.getY() >= 0 && event.getY()<=backButton.getHeight()){
                            finishWithResult("create_dragon");
                        }
                    }
                }
                return false;
            }
        });

        // The ids are looked up by name, which ties array index a to view typeN with N = a + 1.
        // That same mapping is used by the drag code and the engine registration.
        for(int a = 0; a < typeImages.length; a++){
            int imageID = getResources().getIdentifier("type"+String.valueOf(a+1), "id", getPackageName());
            typeImages[a] = ((ImageView)findViewById(imageID));
            typeImages[a].setOnTouchListener(new DragTouchListener());
        }

        // A previous instance may have left the static flag true. Clearing it lets
        // onWindowFocusChanged build an engine for the new views.
        if(savedInstanceState != null && landscape){
            racesReady = false;

        }
		
	}

    @Override
    protected void onPause() {
        // Input is blocked first, then the engine is stopped and polled for up to 500 ms before
        // the music channel fades to zero.
        interactive = false;
        if(engine != null){
            engine.pause();
            engine.stop();
        }
        int maxWait = 500;
        while(engine != null && engine.running && maxWait > 0){
            SystemClock.sleep(10);
            maxWait -= 10;
        }
        if(engine != null){
            engine.stop();
        }
        if(StartScreen.creatingDragon) {
            StartScreen.soundManager.fadeSound("music", 3f, 0, false);
        }else{
            if(StartScreen.soundManager != null)StartScreen.soundManager.fadeSound("music", 3f, 0, false);
        }
        // The sound player is released here and rebuilt by onResume.
        if(soundPlayer != null){
            soundPlayer.release();
            soundPlayer = null;
        }

        super.onPause();
	}

	@Override
    protected void onResume(){
	    DebugLog.logVerbose("onResume", "Called!");
        super.onResume();
        // The sound player is created again here because onPause releases it and clears it.
        if(soundPlayer == null)initSoundPlayer();
        // An engine already exists after the first focus, so it is only restarted. A new engine is
        // built in onWindowFocusChanged.
        if(engine != null) {
            engine.resume();
            engine.start();
        }
        // The music track depends on StartScreen.creatingDragon: battle_normal at 0.7 or cave at
        // 0.35. A track already playing is faded to that level, otherwise it is started.
        if(StartScreen.soundManager != null){
            if(StartScreen.creatingDragon){
                if(StartScreen.soundManager.isPlayingResource("music", "battle_normal")){
                    StartScreen.soundManager.fadeSound("music", 3f, 0.7f, false);
                }else{
                    //start it up!
                    StartScreen.soundManager.playSound("music", "battle_normal", 3f, 0.7f, false, 0);
                }
            }else{
                if(StartScreen.soundManager.isPlayingResource("music", "cave")){
                    StartScreen.soundManager.fadeSound("music", 3f, 0.35f, false);
                }else{
                    //start it up!
                    StartScreen.soundManager.playSound("music", "cave", 3f, 0.35f, false, 0);
                }
            }
        }
        SystemClock.sleep(300); //give engine a short delay before clicks happen
        interactive = true;
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocused){
        super.onWindowFocusChanged(hasFocused);

        if(interactive && !racesReady){
            if(soundPlayer == null) initSoundPlayer();
            layoutSlots();
            DebugLog.logVerbose("Dragons Initialized = ", String.valueOf(true));
            DebugLog.logVerbose("Params Set", String.valueOf(true));
            engine = new ViewAnimator(this, handler);
            engine.frameDelay = 25;
            engine.initialize();
            for(int a = 0; a < typeImages.length; a++){
                // Views are registered under the same "typeN" names that moveViewTo uses on
                // release.
                engine.registerView("type"+(a+1), 100, 0);
            }
            slotIndexes = engine.getViewTypes();
            // viewCount bounds the loop in the handler, so only registered views are moved.
            viewCount = engine.getViewCount();
            if(engine != null) engine.start();
            engine.resume();
            racesReady = true;
        }
    }
	
	/**
	 * A touch on any of the five images drives the whole carousel, because every instance works on
	 * the activity's shared slot arrays and flags.
	 */
	public class DragTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View touchView, MotionEvent event) {
            if(racesReady && interactive ){
                // Only the pointer with id 0 is handled, and other fingers are just logged.
                if(event.getPointerId(0) == 0){
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN: //Action Press
                            dragging = true;
                            // The engine is paused so its position messages do not fight the
                            // finger.
                            engine.pause();
                            DebugLog.logVerbose("Down Noticed = ", String.valueOf(true));
                            moveDelta.x = 0;
                            switchDirection = 0;
                            downPoint.x = event.getRawX();
                            int imageID;
                            // Every image is snapped to its resting slot and that X is recorded as
                            // its base, so the drag starts from a settled row.
                            for(int a = 0; a < 5; a++){
                                imageID = getResources().getIdentifier("type"+String.valueOf(a+1), "id", getPackageName());
                                findViewById(imageID).setX(slotPositions[a].x);
                                baseSlots[a].x = slotPositions[a].x;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            DebugLog.logVerbose("Action UP", "DETECTED");
                            // Half a width (integer division) is the snap threshold. Example: with
                            // 200-wide images, a release at +130 exceeds 100, so every slot moves
                            // +200. Type2 goes from 240 to 440 and Frost becomes centred.
                            if(moveDelta.x > (touchView.getWidth()/2)){
                                for(int a = 0; a<5; a++){
                                    slotPositions[a].x += touchView.getWidth();
                                }
                            }else if(moveDelta.x < (-touchView.getWidth()/2)){
                                for(int a = 0; a<5; a++){
                                    slotPositions[a].x -= touchView.getWidth();
                                }
                            }else{
                                for(int a = 0; a<5; a++){
                                    slotPositions[a].x = slotPositions[a].x;
                                }
                            }
                            // The centre is read from the resting slots after the shift, not from
                            // where the images currently sit.
                            elementType = getCenterIndex();
                            updateRaceName();
                            for(int a = 0; a < 5; a++){
                                // The engine then animates each image from its dragged X to its
                                // slot, and the handler applies the frames.
                                engine.moveViewTo(("type"+String.valueOf(a+1)), slotPositions[a].x);
                            }
                            dragging = false;
                            break;

                        case MotionEvent.ACTION_MOVE: //Moving
                            // Raw screen X is used because the touched view itself moves, which
                            // would shift view-local coordinates.
                            dragDelta.x = event.getRawX() - downPoint.x;
                            int imgID;
                            for(int a = 0; a < 5; a++){
                                imgID = getResources().getIdentifier("type"+String.valueOf(a+1),"id", getPackageName());
                                View imgView = (View) findViewById(imgID);
                                imgView.setX(baseSlots[a].x + dragDelta.x);
                            }
                            moveDelta.x = dragDelta.x;

                            //check for matches here the view's you need to change. if a match is found switch.

                            if((moveDelta.x > (touchView.getWidth()/2)) && switchDirection != -1){

                                DebugLog.logVerbose("SWITCH DETECTED: ","Move Left Img to Right side");
                                // Wrap the rightmost image around to the left end
                                switchTarget = -1000;
                                for(int a = 0; a < 5; a++){
                                    imgID = getResources().getIdentifier("type"+String.valueOf(a+1),"id", getPackageName());
                                    if(findViewById(imgID).getX() > switchTarget){
                                        switchTarget = findViewById(imgID).getX();
                                        nearestIndex = a+1;
                                    }
                                }
                                imgID = getResources().getIdentifier("type"+nearestIndex,"id", getPackageName());
                                findViewById(imgID).setX(findViewById(imgID).getX() - (touchView.getWidth()*5));
                                slotPositions[nearestIndex-1].x -= touchView.getWidth()*5;
                                baseSlots[nearestIndex-1].x = slotPositions[nearestIndex-1].x;

                                switchDirection = -1;

                            }else if((moveDelta.x < (-touchView.getWidth()/2)) && switchDirection != 1){


                                DebugLog.logVerbose("SWITCH DETECTED: ","Move Right Img to Left side");
                                // Wrap the leftmost image around to the right end
                                switchTarget = 1000;
                                for(int a = 0; a < 5; a++){
                                    imgID = getResources().getIdentifier("type"+String.valueOf(a+1),"id", getPackageName());
                                    if(findViewById(imgID).getX() < switchTarget){
                                        switchTarget = findViewById(imgID).getX();
                                        nearestIndex = a+1;
                                    }
                                }
                                imgID = getResources().getIdentifier("type"+nearestIndex,"id", getPackageName());
                                findViewById(imgID).setX(findViewById(imgID).getX() + (touchView.getWidth()*5));
                                slotPositions[nearestIndex-1].x += touchView.getWidth()*5;
                                baseSlots[nearestIndex-1].x = slotPositions[nearestIndex-1].x;

                                switchDirection = 1;

                            }else if((moveDelta.x >= (-touchView.getWidth()/2) && moveDelta.x <= (touchView.getWidth()/2)) && switchDirection != 0){
                                if(Integer.valueOf(switchDirection).intValue() == 1){
                                    DebugLog.logVerbose("SWITCH DETECTED: ","Move Right Image Back! Currently Left");
                                    imgID = getResources().getIdentifier("type"+nearestIndex,"id", getPackageName());
                                    findViewById(imgID).setX(findViewById(imgID).getX() - (touchView.getWidth()*5));
                                    slotPositions[nearestIndex-1].x -= touchView.getWidth()*5;
                                    baseSlots[nearestIndex-1].x = slotPositions[nearestIndex-1].x;
                                }else if(Integer.valueOf(switchDirection).intValue() == -1){
                                    DebugLog.logVerbose("SWITCH DETECTED: ","Move Left Image Back! Currently Right");
                                    imgID = getResources().getIdentifier("type"+nearestIndex,"id", getPackageName());
                                    findViewById(imgID).setX(baseSlots[nearestIndex-1].x + (touchView.getWidth()*5));
                                    slotPositions[nearestIndex-1].x += touchView.getWidth()*5;
                                    baseSlots[nearestIndex-1].x = slotPositions[nearestIndex-1].x;
                                }
                                switchDirection = 0;
                            }

                            break;
                    }
                }else{
                    DebugLog.logVerbose("Wrong finger","true");
                }
            }
            // The event is always consumed, so an image receives the move and release events of
            // its own drag.
            return true;
        }
    }
}
