/*
 * Runs the screen where the player picks skin and pattern colours for a dragon sprite shown in a
 * CustomView, where layer 0 holds the race image and layer 1 the pattern. Preset swatches apply
 * rows of two fixed tables through ColorFilters.combinedFilter. Two custom colour panels slide in
 * and out, driven by a ViewAnimator that posts frames to ViewHandler, which moves or resizes them
 * on the UI thread. The activity and the handler share static state: skinController, viewCount,
 * viewTypes, viewsReady and landscape. onCreate builds the views and starts the animator, onResume
 * sets resumed, and the first focus gain after that measures, registers and loads everything and
 * sets viewsReady; touches do nothing until both flags are true.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.free.R;

import java.lang.ref.WeakReference;

/**
 * Activity where the dragon's skin and pattern colours are picked; a ViewAnimator drives the
 * slide-in custom colour panels through ViewHandler messages.
 */
public class CreateHead extends Activity {

	/**
	 * Applies animation frames sent by the ViewAnimator; it holds the activity through a
	 * WeakReference so queued messages do not keep a destroyed screen reachable, and it returns
	 * quietly once the activity has been collected.
	 */
	private static class ViewHandler extends android.os.Handler{
		private final WeakReference<CreateHead> activityRef;
		public ViewHandler(CreateHead mActivity) {
			this.activityRef = new WeakReference<>(mActivity);
		}
		@Override
		public void handleMessage(Message msg) {
            final CreateHead activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Every array in the bundle is indexed by animator slot, the same index used for
            // customColorViews and viewTypes.
            Bundle mBundle = msg.getData();
            boolean[] ViewBusy = mBundle.getBooleanArray("ViewBusy");
            boolean[] CurrentSwitches = mBundle.getBooleanArray("ViewSwitches");
            int[] CurrentPosX = mBundle.getIntArray("CurrentViewPosX");
            int[] CurrentPosY = mBundle.getIntArray("CurrentViewPosY");
            int[] CurrentViewSizesX = mBundle.getIntArray("CurrentViewSizesX");
            int[] CurrentViewSizesY = mBundle.getIntArray("CurrentViewSizesY");


            // viewCount and viewTypes are static copies taken from the animator in
            // onWindowFocusChanged; until then viewCount is 0 and no frame changes anything.
            for (int i = 0; i <viewCount; i++){
            	int SizeX, SizeY;
            	// Only slots that have a view assigned and are marked busy in this frame are
            	// updated, so idle panels keep their last position or size.
            	if (activity.customColorViews[i]!= null && ViewBusy[i] == true)
            	{
            		// Type 1 views are moved, type 2 views are resized
            		if (viewTypes[i] == 1)
            		{
                		// Positions arrive in tenths of a pixel, so a value of 1234 places the
                		// view at 123.4.
                		activity.customColorViews[i].setX((float) CurrentPosX[i]/10f);
                		activity.customColorViews[i].setY((float) CurrentPosY[i]/10f);
                		// A false switch entry clears the slot's busy flag in the animator; the
                		// touch handlers check isViewBusy before acting on a panel, so this is
                		// what lets that panel take input again.
                		if (CurrentSwitches[i] == false)
                		{
                        	skinController.setViewBusy(i, false);
                		}
            		}
            		else if (viewTypes[i] == 2)
            		{
                		// Resized views are assumed to be RelativeLayouts, and the new size only
                		// takes effect through setLayoutParams.
                		ViewGroup.LayoutParams ViewParams = ((RelativeLayout) activity.customColorViews[i]).getLayoutParams();
                		// Sizes are also in tenths and are rounded to whole pixels, so 1235
                		// becomes 123.5 and then 124.
                		SizeX = Math.round((float) CurrentViewSizesX[i]/10f);
                		SizeY  = Math.round((float) CurrentViewSizesY[i]/10f);
                		ViewParams.width = SizeX;
                		ViewParams.height = SizeY;
                		((RelativeLayout) activity.customColorViews[i]).setLayoutParams(ViewParams);

                		if (CurrentSwitches[i] == false)
                		{
                        	skinController.setViewBusy(i, false);
                		}
            		}
            	}
            }
		}
	};

    /**
     * Bound to this instance at construction; onCreate passes it to the ViewAnimator, and
     * exitScreen drops its pending messages whose what is 1.
     */
    private final ViewHandler handler = new ViewHandler(CreateHead.this);

    
    
    /**
     * Kept current by onConfigurationChanged; onCreate reinitialises the game only when it is
     * restoring saved state and this flag is true.
     */
    static boolean landscape = true;
    /**
     * The three view arrays are filled in onCreate from ids named skin1..skin7,
     * patterncolor1..patterncolor7 and patterntype1..patterntype5, so slot i holds the view whose
     * name ends in i + 1.
     */
    final View[] skinViews = new View[7];
    final View[] patternViews = new View[7];
    final View[] patternTypeViews = new View[5];
    /**
     * Each row holds the four arguments for ColorFilters.combinedFilter, and row i belongs to
     * swatch i + 1; row 5 also supplies the first two arguments when a colour is picked from a
     * custom palette.
     */
    final int[][] skinColors = new int[7][4];
    final int[][] patternColors = new int[7][4];
	ColorMatrixColorFilter colorFilter;
	CustomView dragonView = null;
	/**
	 * Static so that ViewHandler can reach it; each onCreate replaces it with a new animator.
	 */
	public static ViewAnimator skinController;
	static int viewCount = 0;
	static int[] viewTypes = new int[20];
	boolean resumed = false;
	/**
	 * Static; cleared at each onResume and set again only after onWindowFocusChanged finishes
	 * setup, and all touch listeners check it.
	 */
	public static boolean viewsReady;
	/**
	 * Slot 0 is the skin panel and slot 1 the pattern panel, which matches their order of
	 * registration with the animator because ViewHandler uses one index for both.
	 */
	View[] customColorViews = new View[5];
	/**
	 * Cached panel sizes; a width of zero means they have not been measured yet.
	 */
	int skinCustomColorWidth = 0;
	int skinCustomColorHeight= 0;
	int customPalleteWidth = 0;
	
	/**
	 * Must run after the layout pass, which is why it is called from onWindowFocusChanged, because
	 * getWidth and getHeight return 0 before views are measured.
	 */
	private void layoutCustomColorViews() {
		
		// The sizes are measured only once, while the stored width is still zero
		if (Integer.valueOf(skinCustomColorWidth) == 0)
		{
			skinCustomColorWidth = findViewById(R.id.skincustomcolor).getWidth();
			skinCustomColorHeight = findViewById(R.id.skincustomcolor).getHeight();
			customPalleteWidth = findViewById(R.id.customcolorpallete).getWidth();
			int customPalleteHeight =findViewById(R.id.customcolorpallete).getHeight();
			
		}
		// Parks the skin panel fully off the left edge, for example at -600 for a 600-pixel-wide
		// panel.
		findViewById(R.id.skincustomcolor).setX(-skinCustomColorWidth);
		int[] location = new int[2];
		findViewById(R.id.customcolorframe).getLocationOnScreen(location);
		final int customPallateFrameX = location[0];
		final int customPalleteFrameY = location[1];
		findViewById(R.id.custompatterncolorframe).getLocationOnScreen(location);
		final int custompatternPalleteFrameX = location[0];
		final int custompatternPalleteFrameY = location[1];
		// Both palettes sit 14 percent down the skin panel, so a panel 500 pixels high puts them
		// at Y 70.
		findViewById(R.id.customcolorpallete).setY((float) (((double)skinCustomColorHeight) * .14));
		findViewById(R.id.custompatterncolorpallete).setY((float) (((double)skinCustomColorHeight) * .14));
		// Right-aligns the pattern palette inside its panel and shifts it by the frame's screen X;
		// with a 600-wide panel, a 400-wide palette and a frame at 0 it lands at X 200.
		findViewById(R.id.custompatterncolorpallete).setX((float) (skinCustomColorWidth - customPalleteWidth) + custompatternPalleteFrameX);
		// Parks the pattern panel just past the right edge of the screen.
		findViewById(R.id.patterncustomcolor).setX(StartScreen.screenWidth);
		DebugLog.logVerbose("Pattern Custom X Location is:", String.valueOf(custompatternPalleteFrameX));
		DebugLog.logVerbose("Screenwidth is:", String.valueOf(StartScreen.screenWidth));
		DebugLog.logVerbose("Views Width is:", String.valueOf(skinCustomColorWidth));
		DebugLog.logVerbose("Views Width is:", String.valueOf(customPalleteWidth));
	}
	
	/**
	 * Runs after finish() in exitScreen; it is empty here, so subclasses can add work at exit.
	 */
	protected void onExitHook()
	{
		
	}
	
	/**
	 * Reads the dragon view's screen position and its measured size and hands them to drawSprites,
	 * so it only gives useful bounds after layout.
	 */
	private void reportViewBounds (CustomView CustDragon)
	{
        int customviewID = CustDragon.getId();
		
        int[] location = new int[2];
        findViewById(customviewID).getLocationOnScreen(location);
        final int customPallateFrameX = location[0];
        final int customPallateFrameY = location[1];
        final int customPallateFrameWidth = findViewById(customviewID).getWidth();
        final int customPallateFrameHeight = findViewById(customviewID).getHeight();
        
        DebugLog.logVerbose("View X", Integer.toString(customPallateFrameX));
        DebugLog.logVerbose("View Y", Integer.toString(customPallateFrameY));
        DebugLog.logVerbose("View Width", Integer.toString(customPallateFrameWidth));
        DebugLog.logVerbose("View Height", Integer.toString(customPallateFrameHeight));
        
        CustDragon.drawSprites(customPallateFrameX, customPallateFrameY, customPallateFrameWidth, customPallateFrameHeight);
        
	}
	
	/**
	 * Called when the Done button is released inside its bounds; it does nothing here, so
	 * subclasses supply the confirm action.
	 */
	protected void onConfirm()
	{
		//Nothing really
	}
	
	/**
	 * Clears resumed first so touches stop, then removes queued frames so ViewHandler stops moving
	 * the panels, then stops the animator and pauses the dragon view before finishing.
	 */
	protected void exitScreen()
	{
		resumed = false;
    	handler.removeMessages(1);
    	skinController.stop();
    	dragonView.pause();
    	skinController.stop();
    	finish();
    	onExitHook();
	}
	/**
	 * Tints each swatch image with the filter it applies, so swatches preview their colour;
	 * indices 0 to 5 are covered, and the seventh skin and pattern buttons, which open the custom
	 * panels, are left untinted.
	 */
	public void applyColorFilters() {
		for (int i = 0; i < 6; i++) {
			((ImageView) skinViews[i]).setColorFilter(ColorFilters.combinedFilter(
					skinColors[i][0], skinColors[i][1], skinColors[i][2],
					skinColors[i][3]));
			((ImageView) patternViews[i]).setColorFilter(ColorFilters.combinedFilter(
					patternColors[i][0], patternColors[i][1], patternColors[i][2],
					patternColors[i][3]));
		}
	}

	/**
	 * Fills both tables with the same preset values; rows 0 and 6 are all zeros.
	 */
	public void initColorTables() {
		// Set up default skin colours
		skinColors[0][0] = 0;
		skinColors[0][1] = 0;
		skinColors[0][2] = 0;
		skinColors[0][3] = 0;
		skinColors[1][0] = -20;
		skinColors[1][1] = -10;
		skinColors[1][2] = -30;
		skinColors[1][3] = 35;
		skinColors[2][0] = 0;
		skinColors[2][1] = 0;
		skinColors[2][2] = -60;
		skinColors[2][3] = 120;
		skinColors[3][0] = -25;
		skinColors[3][1] = -20;
		skinColors[3][2] = -70;
		skinColors[3][3] = 158;
		skinColors[4][0] = -10;
		skinColors[4][1] = 0;
		skinColors[4][2] = -55;
		skinColors[4][3] = -120;
		skinColors[5][0] = -40;
		skinColors[5][1] = -60;
		skinColors[5][2] = 0;
		skinColors[5][3] = -55;
		skinColors[6][0] = 0;
		skinColors[6][1] = 0;
		skinColors[6][2] = 0;
		skinColors[6][3] = 0;
		// Set up default pattern colours
		patternColors[0][0] = 0;
		patternColors[0][1] = 0;
		patternColors[0][2] = 0;
		patternColors[0][3] = 0;
		patternColors[1][0] = -20;
		patternColors[1][1] = -10;
		patternColors[1][2] = -30;
		patternColors[1][3] = 35;
		patternColors[2][0] = 0;
		patternColors[2][1] = 0;
		patternColors[2][2] = -60;
		patternColors[2][3] = 120;
		patternColors[3][0] = -25;
		patternColors[3][1] = -20;
		patternColors[3][2] = -70;
		patternColors[3][3] = 158;
		patternColors[4][0] = -10;
		patternColors[4][1] = 0;
		patternColors[4][2] = -55;
		patternColors[4][3] = -120;
		patternColors[5][0] = -40;
		patternColors[5][1] = -60;
		patternColors[5][2] = 0;
		patternColors[5][3] = -55;
		patternColors[6][0] = 0;
		patternColors[6][1] = 0;
		patternColors[6][2] = 0;
		patternColors[6][3] = 0;
	}

	/**
	 * Skips super, so the system back key does nothing; the screen can be left only through the
	 * on-screen back button, which calls exitScreen.
	 */
	@Override
	public void onBackPressed() {
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than portrait or landscape leaves the flag unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		
			landscape = false;
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			landscape = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && landscape)
			GameInitializer.initialize(this, true);
		new Handler();
		setContentView(R.layout.activity_create_skin);
		// dragonView must be assigned here because exitScreen, the focus setup and the touch
		// listeners dereference it without a null check.
		dragonView = (CustomView) findViewById(R.id.CustDragon);
		findViewById(R.id.skincustomcolor).bringToFront();
		findViewById(R.id.patterncustomcolor).bringToFront();
		// The animator gets this activity's handler, so its frames are applied on the main thread
		// by ViewHandler.handleMessage.
		skinController = new ViewAnimator (CreateHead.this, handler);

		skinController.start();
		
		// The selected race defaults to "3", and its name key is built by concatenation, so a
		// stored selection of "2" reads "racename2"; a missing name shows the text "racename3".
		SharedPreferences store = this.getSharedPreferences("StoredInfo", MODE_PRIVATE);
		String selectedRace = store.getString("selected", "3");
		String raceName = store.getString("racename" + selectedRace, "racename3");
		((TextView) findViewById(R.id.racename)).setText(raceName);
		
		initColorTables();
		// Touch listener for Done button
		final ImageView confirm = (ImageView) findViewById(R.id.button_confirm);
		// ACTION_DOWN returns true so the button receives the rest of the gesture; on ACTION_UP
		// the image is restored, and onConfirm runs only if the finger is released inside the
		// button, so dragging off cancels the press.
		confirm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent f) {
				if (viewsReady && resumed) {
					if (f.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) confirm)
								.setImageResource(R.drawable.button_done_pressed);
						return true;
					} else if (f.getAction() == MotionEvent.ACTION_UP) {
						((ImageView) confirm)
								.setImageResource(R.drawable.button_done_default);
						if ((f.getX() >= 0 && f.getX() <= confirm.getWidth())
								&& (f.getY() >= 0 && f.getY() <= confirm
										.getHeight())) {
							
							CreateHead.this.onConfirm();
							DebugLog.logVerbose("Clicked:", " true");

						}
					}
				}
				return false;
			}
		});
		// Touch listener for back button
		final ImageView back = (ImageView) findViewById(R.id.button_back);
		// Uses the same press and release pattern as the Done button but calls exitScreen, which
		// is the only way this screen closes itself.
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent f) {
				if (viewsReady && resumed) {
					if (f.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView) back)
								.setImageResource(R.drawable.back_pressed);
						return true;
					} else if (f.getAction() == MotionEvent.ACTION_UP) {
						((ImageView) back)
								.setImageResource(R.drawable.back_default);
						if ((f.getX() >= 0 && f.getX() <= back.getWidth())
								&& (f.getY() >= 0 && f.getY() <= back
										.getHeight())) {
							
							exitScreen();
							DebugLog.logVerbose("Clicked:", " true");

						}
					}
				}
				return false;
			}
		});

		// Sets touch listener for each skin button
		for (int i = 0; i < skinViews.length; i++) {
			// Ids are resolved by name at runtime, so i = 0 looks up "skin1" and "patterncolor1";
			// getIdentifier gives 0 for an unknown name.
			int id = getResources().getIdentifier("skin" + String.valueOf(i + 1),
					"id", getPackageName());
			skinViews[i] = findViewById(id);
			skinViews[i].setOnTouchListener(new ColorTouchListener());

			int idp = getResources().getIdentifier("patterncolor" + String.valueOf(i + 1),
					"id", getPackageName());
			patternViews[i] = findViewById(idp);
			patternViews[i].setOnTouchListener(new ColorTouchListener());
		}

		for (int i = 0; i < patternTypeViews.length; i++) {
			int id = getResources().getIdentifier("patterntype" + String.valueOf(i + 1),
					"id", getPackageName());
			patternTypeViews[i] = findViewById(id);
			patternTypeViews[i].setOnTouchListener(new ColorTouchListener());
		}

		// Both palettes share the listener class with the swatches; onTouch tells them apart by
		// view id.
		findViewById(R.id.custompatterncolorpallete).setOnTouchListener(
				new ColorTouchListener());
		findViewById(R.id.customcolorpallete).setOnTouchListener(
				new ColorTouchListener());

		applyColorFilters();
	}

	// Listens to colour touches
	public class ColorTouchListener implements View.OnTouchListener {
		/**
		 * Handles all swatches, pattern types and palettes and returns true for every event, ready
		 * or not, so each touched view consumes its whole gesture.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent f) {
			if (viewsReady && resumed) {
				if (f.getAction() == MotionEvent.ACTION_DOWN) {
					return true;
				} else if (f.getAction() == MotionEvent.ACTION_MOVE) {
					// While the finger moves inside a palette the dragon is recoloured live, but
					// the panel stays open; it closes only on release.
					if ((f.getX() >= 0 && f.getX() <= v.getWidth())
							&& (f.getY() >= 0 && f.getY() <= v.getHeight())) {
						switch (v.getId()) {
						case R.id.customcolorpallete:
							// Input is ignored while the panel is still sliding, because its
							// screen position, and so the colour under the finger, is changing.
							boolean colorMoving = skinController.isViewBusy("skincustomcolor");
							if (!Boolean.valueOf(colorMoving))
							{
								int[] location = new int[2];
					            findViewById(R.id.customcolorpallete).getLocationOnScreen(location);
					            final int customPalleteX = location[0];
					            final int customPalleteY = location[1];

								// Maps the palette's width onto -185..185, so with a 370-wide
								// palette a touch 100 pixels from its left edge gives 100 - 185 =
								// -85.
								int hue = (int) ((f.getRawX() - customPalleteX)*(370f/(float) v.getWidth()))-185;
								// Maps the palette's height onto 0..-90 from top to bottom, so
								// halfway down a 180-high palette gives -45.
								int satVal = (int) (((f.getRawY() - customPalleteY)*(-90f/(float) v.getHeight())));
								colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[5][0],
										skinColors[5][1], satVal, hue);
								// Filter index 0 is the skin layer loaded with the race image;
								// index 1, used by the pattern cases, is the pattern layer.
								dragonView.setSpriteFilter(colorFilter, 0);


							}
							else
							{
								DebugLog.logVerbose("View is Busy","true");
							}
							break;
						case R.id.custompatterncolorpallete:
							colorMoving = skinController.isViewBusy("patterncustomcolor");
							if (!Boolean.valueOf(colorMoving))
							{
								int[] location = new int[2];
					            findViewById(R.id.custompatterncolorpallete).getLocationOnScreen(location);
					            final int customPalleteX = location[0];
					            final int customPalleteY = location[1];

					            int hue = (int) ((f.getRawX() - customPalleteX)*(370f/(float) v.getWidth()))-185;
								int satVal = (int) (((f.getRawY() - customPalleteY)*(-90f/(float) v.getHeight())));
								colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[5][0],
										patternColors[5][1], satVal, hue);
								dragonView.setSpriteFilter(colorFilter, 1);
							}
							else
							{
								DebugLog.logVerbose("View is Busy","true");
							}
							break;
							
							
						}
					}
				} else if (f.getAction() == MotionEvent.ACTION_UP) {
					// A release inside the view applies that view's action; the palette switch
					// below then runs whether or not the release was inside.
					if ((f.getX() >= 0 && f.getX() <= v.getWidth())
							&& (f.getY() >= 0 && f.getY() <= v.getHeight())) {
						switch (v.getId()) {
						case R.id.skin1:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[0][0],
									skinColors[0][1], skinColors[0][2],
									skinColors[0][3]);
							dragonView.setSpriteFilter(colorFilter, 0);
							break;
						case R.id.skin2:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[1][0],
									skinColors[1][1], skinColors[1][2],
									skinColors[1][3]);
							dragonView.setSpriteFilter(colorFilter, 0);
							break;
						case R.id.skin3:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[2][0],
									skinColors[2][1], skinColors[2][2],
									skinColors[2][3]);
							dragonView.setSpriteFilter(colorFilter, 0);
							break;
						case R.id.skin4:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[3][0],
									skinColors[3][1], skinColors[3][2],
									skinColors[3][3]);
							dragonView.setSpriteFilter(colorFilter, 0);
							break;
						case R.id.skin5:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[4][0],
									skinColors[4][1], skinColors[4][2],
									skinColors[4][3]);
							dragonView.setSpriteFilter(colorFilter, 0);
							break;
						case R.id.skin6:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[5][0],
									skinColors[5][1], skinColors[5][2], skinColors[5][3]);
							dragonView.setSpriteFilter(colorFilter, 0);
							break;
						case R.id.skin7:
							// The seventh skin button slides the skin panel in to X 0 unless it is
							// already moving.
							boolean colorMoving = skinController.isViewBusy("skincustomcolor");
							if (!Boolean.valueOf(colorMoving))
							{
								skinController.moveViewTo("skincustomcolor", 0f);
							}
							else
							{DebugLog.logVerbose("view is busy","true");
							}
							break;
						case R.id.patterncolor1:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[0][0],
									patternColors[0][1], patternColors[0][2],
									patternColors[0][3]);
							dragonView.setSpriteFilter(colorFilter, 1);
							// Choosing a pattern colour shows the pattern type palette, which is
							// hidden again when pattern types 2 to 4 are picked.
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							break;
						case R.id.patterncolor2:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[1][0],
									patternColors[1][1], patternColors[1][2],
									patternColors[1][3]);
							dragonView.setSpriteFilter(colorFilter, 1);
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							break;
						case R.id.patterncolor3:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[2][0],
									patternColors[2][1], patternColors[2][2],
									patternColors[2][3]);
							dragonView.setSpriteFilter(colorFilter, 1);
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							break;
						case R.id.patterncolor4:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[3][0],
									patternColors[3][1], patternColors[3][2],
									patternColors[3][3]);
							dragonView.setSpriteFilter(colorFilter, 1);
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							break;
						case R.id.patterncolor5:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[4][0],
									patternColors[4][1], patternColors[4][2],
									patternColors[4][3]);
							dragonView.setSpriteFilter(colorFilter, 1);
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							break;
						case R.id.patterncolor6:
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[5][0],
									patternColors[5][1], patternColors[5][2],
									patternColors[5][3]);
							dragonView.setSpriteFilter(colorFilter, 1);
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							break;
						case R.id.patterncolor7:
							colorMoving = skinController.isViewBusy("patterncustomcolor");
							if (!Boolean.valueOf(colorMoving))
							{
								// Slides the pattern panel in so its right edge meets the screen
								// edge; this case also calls runAnimation.
								skinController.moveViewTo("patterncustomcolor", StartScreen.screenWidth - findViewById(R.id.patterncustomcolor).getWidth());
								skinController.runAnimation("patterncustomcolor");
							}
							break;
						case R.id.patterntype1:
							// Pattern type 1 calls stopSprite on layer 1, the same call the focus
							// setup makes right after loading the default pattern.
							dragonView.stopSprite(1);
							break;
						case R.id.patterntype2:
							findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
							// Pattern types 2, 3 and 4 swap layer 1 to skinpattern1, skinpattern2
							// and skinpattern3.
							dragonView.setSpriteImage(1, "skinpattern1");
							break;
						case R.id.patterntype3:
							findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
							dragonView.setSpriteImage(1, "skinpattern2");
							break;
						case R.id.patterntype4:
							findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
							dragonView.setSpriteImage(1, "skinpattern3");
							break;
						}
					}
					// Releasing on a palette applies the colour even outside its bounds, clamped to the edge
					switch (v.getId()) {
					case R.id.customcolorpallete:
						boolean colorMoving = skinController.isViewBusy("skincustomcolor");
						if (!Boolean.valueOf(colorMoving))
						{
							int[] location = new int[2];
				            findViewById(R.id.customcolorpallete).getLocationOnScreen(location);
				            final int customPalleteFrameX = location[0];
				            final int customPalleteFrameY = location[1];
				            
				            float rawFrameX = 0;
				            float rawFrameY = 0;
				            
				            // Clamps the release point to the palette, so with the palette at
				            // screen X 200 and 400 wide, a release at raw X 650 counts as 400 and
				            // gives hue 185.
				            if (f.getRawX() > customPalleteFrameX + v.getWidth())
				            {
				            	rawFrameX = v.getWidth();
				            }
				            else if (f.getRawX() < customPalleteFrameX)
				            {
				            	rawFrameX =  0;
				            }
				            else
				            {
				            	rawFrameX = f.getRawX() - customPalleteFrameX;
				            }
				            if (f.getRawY() > customPalleteFrameY + v.getHeight())
				            {
				            	rawFrameY = v.getHeight();
				            }
				            else if (f.getRawY() <customPalleteFrameY)
				            {
				            	rawFrameY = 0;
				            }
				            else
				            {
				            	rawFrameY = f.getRawY() - customPalleteFrameY;
				            }
				            
							
							// Uses the same mapping as the move case, but on the clamped
							// coordinates.
							int hue = (int) (rawFrameX*(370f/(float) v.getWidth()))-185;
							int satVal = (int) ((rawFrameY*(-90f/(float) v.getHeight())));
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(skinColors[5][0],
									skinColors[5][1], satVal, hue);
							dragonView.setSpriteFilter(colorFilter, 0);
							// The panel closes only after the colour is applied, and returning
							// true here skips the final return.
							skinController.closeView("skincustomcolor");
							DebugLog.logVerbose("Hue is:",String.valueOf(hue));
							DebugLog.logVerbose("Satval is:",String.valueOf(satVal));
							return true;
						}
						else
						{
							DebugLog.logVerbose("View is Busy","true");
						}
						break;
						
					case R.id.custompatterncolorpallete:
						colorMoving = skinController.isViewBusy("patterncustomcolor");
						if (!Boolean.valueOf(colorMoving))
						{
							int[] location = new int[2];
				            findViewById(R.id.custompatterncolorpallete).getLocationOnScreen(location);
				            final int customPalleteFrameX = location[0];
				            final int customPalleteFrameY = location[1];
				            
				            float rawFrameX = 0;
				            float rawFrameY = 0;
				            
				            if (f.getRawX() > customPalleteFrameX + v.getWidth())
				            {
				            	rawFrameX = v.getWidth();
				            }
				            else if (f.getRawX() < customPalleteFrameX)
				            {
				            	rawFrameX =  0;
				            }
				            else
				            {
				            	rawFrameX = f.getRawX() - customPalleteFrameX;
				            }
				            if (f.getRawY() > customPalleteFrameY + v.getHeight())
				            {
				            	rawFrameY = v.getHeight();
				            }
				            else if (f.getRawY() <customPalleteFrameY)
				            {
				            	rawFrameY = 0;
				            }
				            else
				            {
				            	rawFrameY = f.getRawY() - customPalleteFrameY;
				            }
							
							int hue = (int) (rawFrameX*(370f/(float) v.getWidth()))-185;
							int satVal = (int) ((rawFrameY*(-90f/(float) v.getHeight())));
							colorFilter = (ColorMatrixColorFilter) ColorFilters.combinedFilter(patternColors[5][0],
									patternColors[5][1], satVal, hue);
							dragonView.setSpriteFilter(colorFilter, 1);
							// Besides closing the pattern panel, this shows the pattern type
							// palette again.
							skinController.closeView("patterncustomcolor");
							findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
							DebugLog.logVerbose("Hue is:",String.valueOf(hue));
							DebugLog.logVerbose("Satval is:",String.valueOf(satVal));
							return true;
						}
						else
						{
							DebugLog.logVerbose("View is Busy","true");
						}
						break;
					}
					// Every other release ends here, including one on a busy palette.
					return true;
				}
			}
			return true;
		}
	}
	
	@Override
	protected void onPause() {
		// Touches are ignored and both loops end until onResume starts them again.
		resumed = false;
		// Null checks allow a pause before onCreate has assigned these objects; clearing running
		// stops the dragon view's loop directly.
		if (dragonView != null) {
			dragonView.running = false;
		}
		if (skinController != null) {
			skinController.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Resetting the flag makes the next focus gain rerun layout, registration and sprite
		// loading, and blocks touches until that is done.
		viewsReady = false;
		DebugLog.logVerbose("onResume", "Called!");
		super.onResume();
		if (dragonView != null) {
			dragonView.resume();
		}
		if (skinController != null) {
			skinController.resume();
		}
		// Set last, after both loops have restarted, so touches are accepted only once they are
		// running again.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	
	/**
	 * Runs the setup once per resume, when the window gains focus and the views have real sizes,
	 * because layoutCustomColorViews and reportViewBounds depend on measured views.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (resumed && !Boolean.valueOf(viewsReady)) {
			SharedPreferences store = this.getSharedPreferences("StoredInfo", MODE_PRIVATE);
			// Layout must come first: it caches the panel sizes and places both panels off-screen
			// before they are registered with the animator.
			layoutCustomColorViews();
			skinController.registerView("skincustomcolor", 100, 0f);
			customColorViews[0] = findViewById(R.id.skincustomcolor);
			// The pattern panel's start X is the screen width minus its width, the same target
			// that patterncolor7 slides it to.
			float startX = (StartScreen.screenWidth - findViewById(R.id.patterncustomcolor).getWidth());
			skinController.registerView("patterncustomcolor", 100, startX);
			customColorViews[1] = findViewById(R.id.patterncustomcolor);
			// Copied only after both panels are registered, so ViewHandler sees the final count
			// and type of each slot.
			viewTypes = skinController.getViewTypes();
			viewCount = skinController.getViewCount();
			// Layer 0 gets the race image chosen on the stored selection, and layer 1 the first
			// pattern, which is then stopped, as pattern type 1 does.
			dragonView.loadSprite(0, "dragonrace" + store.getString("selected", "3"));
			dragonView.loadSprite(1, "skinpattern1");
			dragonView.stopSprite(1);
			reportViewBounds(dragonView);
			DebugLog.logVerbose("Params Set", "true");
			String selected = store.getString("selected", "3");
			int id = getResources().getIdentifier("dragonrace" + selected, "drawable", getPackageName());
			skinController.resume();
			// Set last so that no touch listener acts before the panels, sprites and animator are
			// ready.
			viewsReady = true;
		}
		DebugLog.logVerbose("On window Focus", "true");
	}
}
