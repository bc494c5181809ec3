/*
 * Base activity for game screens that owns the shared workers, views, sound and bitmap helpers,
 * and drives their start, pause, stop and teardown around the Android lifecycle. onCreate fills
 * default fields and then calls the subclass hooks loadResources and bindViews. onResume starts or
 * resumes each present worker and view and starts or fades in the screen's music, while onPause
 * stops them within a bounded wait and fades the music out. switchScreen and exitGame run the same
 * stop sequence; the first then launches another activity for a result, and the second releases
 * resources and finishes. The running flag is cleared before anything is stopped and set only at
 * the end of onResume.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

public abstract class GameBaseActivity extends Activity {
    public CountdownHandler player;
    public RequestHandler enemy;
    String musicName;
    ViewAnimator hud;
    BattleCustomView battleView = null;
    ExploreCustomView exploreView = null;
    FullCustomView fullView = null;
    /**
     * Start offset passed to playSound in onResume when the track is not already playing;
     * initFields sets it to 0.
     */
    int musicStartMs;
    /**
     * Index of the loading icon in each view's sprites array. switchScreen and onResume hide that
     * sprite.
     */
    Integer loadingIconZ = 0;
    SharedPreferences storedPrefs;
    ActivityScheduler background;
    SpriteView mainView = null;
    SoundPlayer soundPlayer;
    /**
     * Sprite indices into mainView; switchScreen moves the sprites at the first three of them.
     */
    int[] spriteIds = new int[5];
    BitmapLoader bitmapLoader;
    BitmapFactory.Options decodeOptions;
    BitmapTransformer bitmapScaler;
    ServerThread pvpClient, serverClient;
    /**
     * Volatile so a write made on one thread is seen by another. Once switchScreen sets
     * returnedFromBattle, onResume no longer resumes exploreView's loop.
     */
    volatile boolean returnedFromBattle = false, touchDownLock = false, touchUpLock = false, touchMoveLock = false;
    volatile boolean running = false;
    /**
     * Music settings read by onResume to start or fade in the track, and by onPause for the
     * fade-out time.
     */
    float musicVolume, musicFadeInSeconds, musicFadeOutSeconds;
    boolean musicLoop;

    abstract void loadResources();

    abstract void clearHandlerMessages();

    /**
     * soundPlayer is nulled after release so later null checks skip it. The subclass then frees
     * its own resources in onDestroyGame.
     */
    private void releaseResources() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        onDestroyGame();
    }

    /**
     * Sets the defaults later read by onResume and onPause and creates the bitmap helpers. It runs
     * first in onCreate so these fields exist when the subclass hooks run.
     */
    private void initFields() {
        musicName = "cave";
        musicVolume = 0.35f;
        musicFadeInSeconds = 3;
        musicFadeOutSeconds = 3;
        musicLoop = false;
        musicStartMs = 0;
        bitmapLoader = new BitmapLoader();
        bitmapScaler = new BitmapTransformer();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel with no alpha channel. inScaled false stops the
        // decoder from resizing for screen density.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        decodeOptions.inDither = false;
        decodeOptions.inScaled = false;
        decodeOptions.inMutable = false;
        // Any activity that opens the same preferences name gets the same private file.
        storedPrefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);
    }

    abstract void bindViews();

    /**
     * Ends the screen for good: it clears running, asks each worker and view to stop, waits, and
     * drops queued handler messages. It then tears them down, releases resources and finishes the
     * activity.
     */
    protected void exitGame() {
        int waitMs;
        running = false;
        if (serverClient != null) {
            serverClient.stopTimer();
        }

        if (pvpClient != null) {
            pvpClient.stopTimer();
        }

        if (hud != null) {
            hud.pause();
            hud.pause();
        }

        if (battleView != null) {
            battleView.resumeLoop();
            battleView.pauseLoop();
        }

        if (exploreView != null) {
            exploreView.resumeLoop();
            exploreView.pauseLoop();
        }

        if (fullView != null) {
            fullView.resumeLoop();
            fullView.pauseLoop();
        }

        if (background != null) {
            background.pause();
        }

        // give the worker threads up to one second in total to stop
        waitMs = 1000;
        // The budget is shared, in 10 ms sleeps, by all the waits below. If pvpClient holds it for
        // 700 ms, the remaining checks get 300 ms between them, and once it reaches 0 the later
        // loops exit at once.
        if (pvpClient != null) {
            // A client counts as busy while either it or its connection still reports running.
            while ((pvpClient.running || pvpClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (serverClient != null) {
            while ((serverClient.running || serverClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (battleView != null) {
            while (battleView.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (exploreView != null) {
            while (exploreView.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (fullView != null) {
            while (fullView.threadRunning && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (background != null) {
            while (background.alive && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (hud != null) {
            while (hud.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        // clearHandlerMessages runs only after the threads have been asked to stop and given time
        // to finish, so no reply is queued after the handlers' pending messages are dropped.
        clearHandlerMessages();
        if (serverClient != null) {
            serverClient.shutdown();
        }

        if (pvpClient != null) {
            pvpClient.shutdown();
        }

        if (hud != null) {
            hud.stop();
        }

        if (background != null) {
            background.halt();
        }

        if (battleView != null) {
            battleView.destroyLoop();
        }

        if (exploreView != null) {
            exploreView.destroyLoop();
        }

        if (fullView != null) {
            fullView.destroyLoop();
        }

        // Frees the sound player and runs the subclass's onDestroyGame before finish ends the
        // activity.
        releaseResources();
        finish();
    }

    /**
     * Leaves this screen for another activity started for a result, passing mode as the "mode"
     * extra. Unlike exitGame, the clients are paused rather than shut down, and this activity is
     * not finished.
     */
    public void switchScreen(Class<?> target, int requestCode, String mode) {
        int waitMs;
        if (background != null) {
            background.cancelTrigger(20);
        }

        // The icon is hidden only in views whose loadingIconZ slot holds a sprite.
        if (battleView != null && battleView.sprites[loadingIconZ] != null) {
            battleView.sprites[loadingIconZ].setDrawEnabled(false);
        }

        if (exploreView != null && exploreView.sprites[loadingIconZ] != null) {
            exploreView.sprites[loadingIconZ].setDrawEnabled(false);
        }

        if (fullView != null && fullView.sprites[loadingIconZ] != null) {
            fullView.sprites[loadingIconZ].setDrawEnabled(false);
        }

        // Each of the first three sprites is sent toward y = -(dpToPx(10) + height of the
        // spriteIds[0] sprite), just above the top edge; all three use that first sprite's height.
        // mainView is not null-checked here, so it must be set before this is called.
        mainView.spriteIndex.startMoveTo(mainView.sprites[spriteIds[0]], 0, 2, 40);
        mainView.spriteIndex.moveToYSpeed(mainView.sprites[spriteIds[0]],
                -DensityUtils.dpToPx(10) - mainView.sprites[spriteIds[0]].getScaledHeight(1, 1), 40);
        mainView.spriteIndex.startMoveTo(mainView.sprites[spriteIds[1]], 0, 2, 40);
        mainView.spriteIndex.moveToYSpeed(mainView.sprites[spriteIds[1]],
                -DensityUtils.dpToPx(10) - mainView.sprites[spriteIds[0]].getScaledHeight(1, 1), 40);
        mainView.spriteIndex.startMoveTo(mainView.sprites[spriteIds[2]], 0, 2, 40);
        mainView.spriteIndex.moveToYSpeed(mainView.sprites[spriteIds[2]],
                -DensityUtils.dpToPx(10) - mainView.sprites[spriteIds[0]].getScaledHeight(1, 1), 40);
        // pvpClient may be null on screens that have no second worker, so it is checked first.
        if (mainView.countdownMs > 0 && pvpClient != null && !pvpClient.moodPending) {
            // Zeroing countdownMs marks it as no countdown for SpriteView.updateTimers, which only
            // counts down while it is positive.
            mainView.countdownMs = 0;
            pvpClient.setUpdateWithDelay(2.0f, true);
        }

        running = false;
        if (serverClient != null) {
            serverClient.stopTimer();
        }

        if (pvpClient != null) {
            pvpClient.stopTimer();
        }

        if (hud != null) {
            hud.pause();
            hud.pause();
        }

        if (battleView != null) {
            battleView.resumeLoop();
            battleView.pauseLoop();
        }

        if (exploreView != null) {
            exploreView.resumeLoop();
            exploreView.pauseLoop();
        }

        if (fullView != null) {
            fullView.resumeLoop();
            fullView.pauseLoop();
        }

        if (background != null) {
            background.pause();
        }

        // First wait, with the same shared 1000 ms budget as exitGame, for workers and views after
        // the pause calls.
        waitMs = 1000;
        if (pvpClient != null) {
            while ((pvpClient.running || pvpClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (serverClient != null) {
            while ((serverClient.running || serverClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (battleView != null) {
            while (battleView.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (exploreView != null) {
            while (exploreView.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (fullView != null) {
            while (fullView.threadRunning && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (background != null) {
            while (background.alive && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (hud != null) {
            while (hud.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (serverClient != null) {
            serverClient.pause();
        }

        if (pvpClient != null) {
            pvpClient.pause();
        }

        if (hud != null) {
            hud.stop();
        }

        if (background != null) {
            background.stopAndWait();
        }

        if (battleView != null) {
            battleView.stopLoop();
        }

        if (exploreView != null) {
            exploreView.stopLoop();
        }

        if (fullView != null) {
            fullView.stopLoop();
        }

        // A fresh 1000 ms budget, spent only on the two clients after their pause calls.
        waitMs = 1000;
        if (pvpClient != null) {
            while ((pvpClient.running || pvpClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (serverClient != null) {
            while ((serverClient.running || serverClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }

        // Recycled bitmaps cannot be drawn, so mainView's sprites need new images if this screen
        // is used again.
        if (mainView != null) {
            mainView.recycleBitmaps();
        }

        // Set before leaving so that onResume, on return, does not resume exploreView's loop.
        returnedFromBattle = true;
        Intent intent = new Intent(this, target);
        intent.putExtra("mode", mode);
        if (serverClient != null) {
            serverClient.defaultRetries = 0;
        }

        if (pvpClient != null) {
            pvpClient.defaultRetries = 0;
        }

        // The result comes back to this activity, whose onResume then restarts its workers and
        // music.
        startActivityForResult(intent, requestCode);
    }

    public void onUnload() {}

    public void onLoad() {}

    /**
     * Looks a drawable up by name in StartScreen.packageName; getIdentifier returns 0 when no
     * drawable has that name. Width and height are in dp: they are converted to pixels for
     * decoding, then passed unchanged as dp to scaleToDp.
     */
    public Bitmap loadDrawable(String name, int width, int height, BitmapFactory.Options options) {
        int resId = getResources().getIdentifier(String.valueOf(name), "drawable", StartScreen.packageName);
        Bitmap bitmap = bitmapLoader.decodeSized(resId, DensityUtils.dpToPx(width), DensityUtils.dpToPx(height), options);
        return bitmapScaler.scaleToDp(bitmap, width, height, true);
    }

    /**
     * Same lookup as loadDrawable, but width and height are pixels, used unchanged for both
     * decoding and scaling.
     */
    public Bitmap loadDrawableScaled(String name, int width, int height, BitmapFactory.Options options) {
        int resId = getResources().getIdentifier(String.valueOf(name), "drawable", StartScreen.packageName);
        Bitmap bitmap = bitmapLoader.decodeSized(resId, width, height, options);
        return bitmapScaler.scaleToPx(bitmap, width, height, true);
    }

    /**
     * Sets all three touch locks to one value; onResume clears them once the screen is live.
     */
    public void setTouchLocks(boolean value) {
        touchDownLock = value;
        touchMoveLock = value;
        touchUpLock = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFields runs before the subclass hooks, so bitmapLoader, decodeOptions and
        // storedPrefs exist when loadResources and bindViews use them.
        initFields();
        loadResources();
        bindViews();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Only serverClient is stopped here; pvpClient is left as it is during a pause.
        running = false;
        if (serverClient != null) {
            serverClient.stopTimer();
        }

        if (background != null) {
            background.pause();
        }

        if (hud != null) {
            hud.pause();
        }

        if (fullView != null) {
            fullView.pauseLoop();
        }

        if (battleView != null) {
            battleView.pauseLoop();
        }

        if (exploreView != null) {
            exploreView.pauseLoop();
        }

        // Half of exitGame's budget: up to 500 ms in 10 ms steps, shared across all the waits
        // below.
        int waitMs = 500;
        if (serverClient != null) {
            while ((serverClient.running || serverClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (fullView != null) {
            while (fullView.threadRunning && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (battleView != null) {
            while (battleView.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (exploreView != null) {
            while (exploreView.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (background != null) {
            while (background.alive && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (hud != null) {
            while (hud.running && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        if (serverClient != null) {
            serverClient.pause();
        }

        if (background != null) {
            background.stopAndWait();
        }

        if (hud != null) {
            hud.stop();
        }

        if (fullView != null) {
            fullView.stopLoop();
        }

        // Only visible surfaces are cleared after their loop has stopped.
        if (fullView != null && fullView.getVisibility() == View.VISIBLE) {
            fullView.redrawCanvas();
        }

        if (battleView != null) {
            battleView.stopLoop();
        }

        if (battleView != null && battleView.getVisibility() == View.VISIBLE) {
            battleView.redrawCanvas();
        }

        if (exploreView != null) {
            exploreView.stopLoop();
        }

        if (exploreView != null && exploreView.getVisibility() == View.VISIBLE) {
            exploreView.redrawCanvas();
        }

        // A second 500 ms budget for serverClient after its pause call, so the sleeps in onPause
        // add up to at most 1000 ms.
        waitMs = 500;
        if (serverClient != null) {
            while ((serverClient.running || serverClient.connection.running) && waitMs > 0) {
                SystemClock.sleep(10);
                waitMs -= 10;
            }
        }

        AudioPlayer soundManager = StartScreen.soundManager;
        if (soundManager != null) {
            // Fades the music channel to volume 0 over musicFadeOutSeconds; onResume fades it back
            // up if the same track is still playing.
            soundManager.fadeSound("music", musicFadeOutSeconds, 0.0f, musicLoop);
        }

        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (background != null) {
            background.start();
        }

        if (serverClient != null) {
            serverClient.restart();
        }

        if (hud != null) {
            hud.start();
        }

        if (battleView != null) {
            battleView.resumeLoop();
        }

        // After switchScreen has set returnedFromBattle, the explore loop is not resumed here.
        if (!returnedFromBattle && exploreView != null) {
            exploreView.resumeLoop();
        }

        if (fullView != null) {
            fullView.resumeLoop();
        }

        if (background != null) {
            background.cancelTrigger(20);
        }

        // The loading icons are hidden again, as in switchScreen.
        if (battleView != null && battleView.sprites[loadingIconZ] != null) {
            battleView.sprites[loadingIconZ].setDrawEnabled(false);
        }

        if (exploreView != null && exploreView.sprites[loadingIconZ] != null) {
            exploreView.sprites[loadingIconZ].setDrawEnabled(false);
        }

        if (fullView != null && fullView.sprites[loadingIconZ] != null) {
            fullView.sprites[loadingIconZ].setDrawEnabled(false);
        }

        AudioPlayer soundManager = StartScreen.soundManager;
        if (soundManager != null) {
            // If musicName is not the track playing on the music channel, it starts with the
            // fade-in, volume, loop and start offset. Otherwise the running track is faded back up
            // to musicVolume, undoing the fade to 0 from onPause.
            if (!soundManager.isPlayingResource("music", String.valueOf(musicName))) {
                StartScreen.soundManager.playSound("music", String.valueOf(musicName), musicFadeInSeconds, musicVolume, musicLoop, musicStartMs);
            } else {
                StartScreen.soundManager.fadeSound("music", musicFadeInSeconds, musicVolume, musicLoop);
            }
        }

        // Touch locks are cleared and running is set only after the workers, views and music have
        // been started.
        setTouchLocks(false);
        running = true;
    }

    abstract void onDestroyGame();
}
