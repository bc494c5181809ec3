/*
 * Plays named audio channels through Android MediaPlayer objects and fades each one's volume over
 * time on a low-priority background thread. playSound creates or reuses the player for a name,
 * starts it silent and records a fade toward the target volume in one of ten SoundSlot entries.
 * The run loop then moves every unpaused slot by its per-millisecond step on each tick. A fade
 * that ends at or below 0.02 stops and releases the player or pauses it, and may then start a
 * sound queued by an earlier playSound on a busy channel. The players map, the slots and the pause
 * positions are shared between callers and the thread, so the synchronized methods and the loop
 * body all lock this object. The loop does nothing until restartThread has started it and
 * enableUpdates has been called.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;

public class AudioPlayer implements Runnable {

    /**
     * Background thread that runs this object's run loop; startThread creates it and restartThread
     * replaces it once it has ended.
     */
    Thread updateThread = null;
    /**
     * Loop condition that run checks before each tick.
     */
    Boolean running = false;
    /**
     * Written by callers and read by the update thread on each tick, hence volatile; while it is
     * false the thread only sleeps and no fades advance.
     */
    volatile Boolean updatesEnabled = false;
    /**
     * Active MediaPlayer per channel name; playSound adds an entry when it creates a player and
     * stopSound removes it after releasing the player.
     */
    HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();
    /**
     * Resume positions in milliseconds, keyed by resource name and not by channel name, so a
     * paused resource resumes where it stopped when it is next played on any channel, until
     * clearPausePosition removes it.
     */
    HashMap<String,Integer> pausePositions = new HashMap<String,Integer>();

    /**
     * Per-channel fade and queue state. Volumes are already scaled by the music or effects setting
     * and lie from 0 to 1. fadeStep is the change per millisecond, and zero means no fade is
     * running. The next fields hold a sound to start once the current one has faded out, and
     * pendingRestart marks them as valid.
     */
    class SoundSlot
    {
        String resourceName;
        String playerName;
        float currentVolume;
        float targetVolume;
        float fadeStep;
        /**
         * Decides what a finished fade-out or a stopped player leads to: true stops and releases
         * the player and frees the slot, false pauses it and keeps its position.
         */
        boolean looping;
        boolean paused;
        boolean pendingRestart;
        String nextResource;
        float nextDuration;
        float nextVolume;
        boolean nextLooping;
        /**
         * Start position in milliseconds, handed to playSound and then to seekTo.
         */
        int nextStart;

        public SoundSlot()
        {
            this.resourceName = "";
            this.playerName = "";
            this.currentVolume = 0.0f;
            this.targetVolume = 0.0f;
            this.fadeStep = 0.0f;
            this.looping = true;
            this.paused = false;
            this.pendingRestart = false;
            this.nextResource = "";
            this.nextDuration = 0.0f;
            this.nextVolume = 0.0f;
            this.nextLooping = false;
            this.nextStart = 0;
        }
    }

    /**
     * Fixed pool of ten slots; a slot belongs to the channel whose name it holds and is free while
     * that name is empty, so at most ten channels get fades at once.
     */
    SoundSlot[] sounds = new SoundSlot[10];
    /**
     * Milliseconds between the last two updateElapsed calls; the fade loop multiplies fadeStep by
     * this value.
     */
    long elapsedMillis = 0L;
    long lastTimeMillis = 0L;
    long currentTimeMillis = 0L;
    long totalElapsed = 0L;
    /**
     * The constructor loads only the music flag and the music volume from preferences, so the
     * effects settings keep these defaults.
     */
    boolean musicEnabled = true;
    boolean effectsEnabled = true;
    /**
     * Percentages; playSound and fadeSound multiply requested volumes by value/100, so a setting
     * of 50 turns 0.8 into 0.4.
     */
    int musicVolume = 100;
    int effectsVolume = 100;
    int playerCount = 0;
    Activity activity;

    /**
     * Reads the stored music settings and fills every slot with an empty SoundSlot, so the slot
     * loops never meet a null entry; it does not start the update thread.
     */
    public AudioPlayer(Activity parentActivity)
    {
        this.activity = parentActivity;
        SharedPreferences storedInfo = parentActivity.getSharedPreferences("StoredInfo", Activity.MODE_PRIVATE);
        this.musicVolume = storedInfo.getInt("musicvolume", 100);
        this.musicEnabled = storedInfo.getBoolean("music", true);
        for (int i = 0; i < this.sounds.length; i++) {
            this.sounds[i] = new SoundSlot();
        }
        DebugLog.logVerbose("AudioPlayer called", "true");

    }

    /**
     * Only restartThread calls this; MIN_PRIORITY ranks the fade thread below other threads in
     * scheduling.
     */
    private void startThread()
    {
        this.running = true;
        this.updateThread = new Thread(this);
        this.updateThread.setPriority(Thread.MIN_PRIORITY);
        this.updateThread.start();
    }

    /**
     * Wall-clock delta. On the first call lastTimeMillis is zero and is set to now, so the result
     * is 0 and not the whole epoch time. In this code only run calls it, and only while updates
     * are enabled, so the first tick after updates are re-enabled counts the whole gap.
     */
    public void updateElapsed()
    {
        // Calculate delta time
        this.currentTimeMillis = System.currentTimeMillis();

        if (this.lastTimeMillis == 0L) {
            this.lastTimeMillis =currentTimeMillis;
        }

        this.elapsedMillis = this.currentTimeMillis - this.lastTimeMillis;
        this.totalElapsed += this.elapsedMillis;

        this.lastTimeMillis = this.currentTimeMillis;
    }

    /**
     * Retargets the fade of an existing channel, with volume scaled as in playSound. For a playing
     * player it sets the slot's target and computes the step from the current volume: going from
     * 0.4 to 0 over 1 second gives -0.4/1000 = -0.0004 per ms, about 20 ticks of 50 ms. A player
     * that exists but is not playing is stopped or paused at once according to its slot's looping
     * flag. Returns false only when no player has that name.
     */
    public synchronized boolean fadeSound(String playerName, float duration, float volume, boolean loop)  // duration in seconds, volume from 0 to 1
    {
        if (playerName.contains("music"))
        {
            volume *= Float.valueOf(this.musicVolume / 100.0f);
        }

        if (!playerName.contains("music"))
        {
            volume *= Float.valueOf(this.effectsVolume / 100.0f);
        }

        if (this.players.containsKey(String.valueOf(playerName)))
        {
            if (this.players.get(String.valueOf(playerName)).isPlaying())
            {

                // A playing player without a slot, which happens when all ten slots were taken,
                // still returns true but gets no fade.
                for (int i = 0; i < this.sounds.length; i++) {

                    if (String.valueOf(this.sounds[i].playerName).equals(String.valueOf(playerName)))
                    {
                        this.sounds[i].targetVolume = volume;
                        this.sounds[i].looping = loop;

                        this.sounds[i].fadeStep = (this.sounds[i].targetVolume - this.sounds[i].currentVolume) / (duration * 1000.0f);

                        return true;
                    }
                }

                return true;

            }
            else
            {

                for (int i = 0; i < this.sounds.length; i++) {

                    if (String.valueOf(this.sounds[i].playerName).equals(String.valueOf(playerName)))
                    {
                        if (this.sounds[i].looping)
                        {
                            stopSound(String.valueOf(playerName));
                        }
                        else
                        {
                            pauseSound(String.valueOf(playerName));
                        }
                    }

                }

                return true;

            }

        }

        return false;
    }

    /**
     * True only when the channel exists, is playing and its slot records this resource; a paused
     * or faded-out channel returns false even when the resource matches.
     */
    public synchronized boolean isPlayingResource(String playerName, String resourceName)
    {
        if (this.players.containsKey(String.valueOf(playerName)))
        {
            if (this.players.get(String.valueOf(playerName)).isPlaying())
            {

                for (int i = 0; i < this.sounds.length; i++) {

                    if (String.valueOf(this.sounds[i].playerName).equals(String.valueOf(playerName)))
                    {
                        if (String.valueOf(this.sounds[i].resourceName).equals(String.valueOf(resourceName)))
                        {
                            return true;
                        }

                    }

                }


            }

        }

        return false;
    }

    public void enableUpdates()
    {
        this.updatesEnabled = true;
    }



    /**
     * Pauses the channel and saves its position under the slot's resource name, so a later
     * playSound of that resource resumes there. Marking the slot paused makes the run loop skip it
     * until playSound clears the mark. An exception from the player gives false, and an unknown
     * name is logged and gives false.
     */
    public synchronized boolean pauseSound(String playerName)
    {
        if (this.players.containsKey(String.valueOf(playerName)))
        {
            try {
                this.players.get(String.valueOf(playerName)).pause();
                for (int i = 0; i < this.sounds.length; i++) {

                    if (this.sounds[i].playerName.equals(String.valueOf(playerName)))
                    {
                        this.sounds[i].paused = true;
                        this.pausePositions.put(String.valueOf(this.sounds[i].resourceName), this.players.get(String.valueOf(playerName)).getCurrentPosition());
                        return true;
                    }

                }

                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        else {
            DebugLog.logVerbose("PlayerName doesnt exist", "Nothing to pause");
            return false;
        }
    }

    /**
     * Plays a raw resource on a channel, fading in from silence to the scaled volume over duration
     * seconds, from startAt milliseconds unless a saved pause position for that resource overrides
     * it. A channel that is playing is faded out over one second and the new sound is queued on
     * its slot. An existing idle player is reset and reloaded. An unknown name gets a new
     * MediaPlayer and the first free slot. Returns false when the sound's category is disabled or
     * when loading throws.
     */
    public synchronized boolean playSound(final String playerName, String resourceName, float duration, float volume, boolean loop, int startAt)  // duration in seconds, volume from 0 to 1
    {
        if (playerName.contains("music"))
        {
            if (!this.musicEnabled)
            {
                return false;
            }
        }

        if (!playerName.contains("music"))
        {
            if (!this.effectsEnabled)
            {
                return false;
            }
        }

        // Kept unscaled because the queued request is later replayed through this method, which
        // scales it again; storing the scaled value would apply the setting twice, so 0.8 at 50%
        // would become 0.2.
        float requestedVolume = volume;

        if (playerName.contains("music"))
        {
            volume *= Float.valueOf(this.musicVolume / 100.0f);
        }

        if (!playerName.contains("music"))
        {
            volume *= Float.valueOf(this.effectsVolume / 100.0f);
        }

        if (this.pausePositions.containsKey(String.valueOf(resourceName)))
        {
            startAt = Integer.valueOf(this.pausePositions.get(String.valueOf(resourceName)));
        }

        if (this.players.containsKey(String.valueOf(playerName)))
        {
            if (this.players.get(String.valueOf(playerName)).isPlaying())
            {
                // Fades to zero with loop false, so the finished fade pauses the player rather
                // than releasing it; the run loop then sees pendingRestart and replays the queued
                // request on this same player.
                fadeSound(String.valueOf(playerName), 1.0f, 0.0f, false);
                for (int i = 0; i < this.sounds.length; i++) {
                    if (String.valueOf(this.sounds[i].playerName).equals(String.valueOf(playerName)))
                    {
                        this.sounds[i].nextResource = String.valueOf(resourceName);
                        this.sounds[i].nextDuration = duration;
                        this.sounds[i].nextLooping = loop;
                        this.sounds[i].nextStart = startAt;
                        this.sounds[i].nextVolume = requestedVolume;
                        this.sounds[i].pendingRestart = true;
                        // Must stay false so the run loop takes the pause branch that keeps the
                        // queued fields.
                        this.sounds[i].looping = false;
                    }
                }
                return true;
            }
            else {
                try {
                    // Reset returns the player to its idle state so a new data source can be set;
                    // this path expects the slot for this name to exist already.
                    MediaPlayer songplayer = this.players.get(String.valueOf(playerName));
                    songplayer.reset();
                    // Addresses the raw resource by name through an android.resource URI in the
                    // app's own package.
                    Uri audiofilelocation = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + resourceName);
                    songplayer.setDataSource(activity.getApplicationContext(), audiofilelocation);
                    songplayer.setVolume(0.0f, 0.0f);
                    songplayer.prepare();
                    songplayer.seekTo(startAt);
                    songplayer.start();
                    for (int i = 0; i < this.sounds.length; i++) {

                        if (String.valueOf(this.sounds[i].playerName).equals(String.valueOf(playerName)))
                        {
                            this.sounds[i].currentVolume = 0.0f;
                            this.sounds[i].targetVolume = volume;
                            this.sounds[i].looping = loop;
                            // For example a target of 0.4 over 2 seconds gives 0.4/2000 = 0.0002
                            // per ms, so each 50 ms tick adds about 0.01 and the fade takes about
                            // 40 ticks.
                            this.sounds[i].fadeStep = (this.sounds[i].targetVolume - this.sounds[i].currentVolume) / (duration * 1000.0f);
                            this.sounds[i].paused = false;
                            this.sounds[i].resourceName = String.valueOf(resourceName);

                            return true;
                        }

                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

        }
        else
        {
            try {

                // MediaPlayer.create loads and prepares the raw resource looked up by name, so no
                // prepare call follows; a resource that fails to load ends in the catch below and
                // returns false.
                MediaPlayer songplayer = MediaPlayer.create(activity.getApplicationContext(), activity.getResources().getIdentifier(String.valueOf(resourceName),"raw", activity.getPackageName()));
                playerCount += 1;
                songplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The completion listener looks at the slot of this player. It restarts
                        // from 0 when its slot is not fading; loop only chooses stop or pause after
                        // a fade-out. A player already stopped and released is left alone.
                        synchronized (AudioPlayer.this) {
                            if (players.get(String.valueOf(playerName)) != mp) {
                                return;
                            }
                            SoundSlot slot = null;
                            for (int i = 0; i < sounds.length; i++) {
                                if (String.valueOf(sounds[i].playerName).equals(String.valueOf(playerName))) {
                                    slot = sounds[i];
                                }
                            }
                            if (slot == null || slot.fadeStep == 0.0f)
                            {
                                mp.seekTo(0);
                                mp.start();
                            }
                            else {
                                slot.currentVolume = 0.0f;
                            }
                        }
                    }
                });
                // Starts silent; the slot's fade raises the volume from the next tick on.
                songplayer.seekTo(startAt);
                songplayer.setVolume(0.0f, 0.0f);
                songplayer.start();

                // Registered under the channel name so later calls reuse this player and the
                // completion listener can check that it is still the current one.
                this.players.put(String.valueOf(playerName), songplayer);

                for (int i = 0; i < this.sounds.length; i++) {

                        DebugLog.logVerbose("Searching  SETTINGS", "fdg");

                        // Claims the first free slot. With all ten taken, the player keeps running
                        // at volume 0 with no slot, and the method still returns true.
                        if (String.valueOf(this.sounds[i].playerName).equals(""))
                        {
                            DebugLog.logVerbose("ADDED SETTINGS", "");
                            this.sounds[i].playerName = String.valueOf(playerName);
                            this.sounds[i].currentVolume = 0.0f;
                            this.sounds[i].targetVolume = volume;
                            this.sounds[i].looping = loop;
                            this.sounds[i].fadeStep = (this.sounds[i].targetVolume - this.sounds[i].currentVolume) / (duration * 1000.0f);
                            this.sounds[i].paused = false;
                            this.sounds[i].resourceName = String.valueOf(resourceName);

                            return true;
                        }

                }

                return true;

            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Stops and releases the player, drops it from the map and resets its slot to a fresh
     * SoundSlot, which frees the slot for another channel. If stop or release throws, the player
     * stays in the map and false is returned. Saved pause positions are left in place.
     */
    public synchronized boolean stopSound(String playerName)
    {

        if (this.players.containsKey(String.valueOf(playerName)))
        {
            try {
                this.players.get(String.valueOf(playerName)).stop();
                this.players.get(String.valueOf(playerName)).release();
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            this.players.remove(String.valueOf(playerName));
            for (int i = 0; i < this.sounds.length; i++) {

                if (this.sounds[i].playerName.equals(String.valueOf(playerName)))
                {
                    this.sounds[i] = new SoundSlot();
                    return true;
                }

            }
            return true;
        }
        else {
            DebugLog.logVerbose("PlayerName doesnt exist", "Nothing to remove");
            return false;
        }
    }

    /**
     * Forgets the saved position so the next playSound of that resource starts at its startAt
     * argument.
     */
    public synchronized void clearPausePosition(String resource)
    {
        if (this.pausePositions.containsKey(String.valueOf(resource)))
        {
            this.pausePositions.remove(String.valueOf(resource));
        }
    }


    /**
     * Starts a fresh update thread unless the current one is still alive. A finished thread is
     * joined with a 50 ms timeout before it is dropped, and an interrupt only repeats the join.
     */
    public void restartThread() {

        Boolean processed;
        if (this.updateThread != null) {
            if (this.updateThread.isAlive()) {
                return;
            }
            processed = false;
            while (!processed) {
                try {
                    this.updateThread.join(50);
                    this.updateThread = null;
                    processed = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        this.startThread();
    }

    /**
     * Only sets the running flag; it neither creates nor starts a thread.
     */
    public void startLoop() {

        DebugLog.logVerbose("AudioPlayer", "start called");

        if (!this.running) {
            this.running = true;
        }

    }

    /**
     * Fade loop that ticks every 50 ms plus the time the work takes. Each occupied, unpaused slot
     * moves currentVolume by fadeStep times the elapsed milliseconds and is clamped when it
     * reaches its target. A fade that ends at or below 0.02 counts as silence and ends the sound.
     * The whole pass holds this object's lock, the same lock taken by playSound and the other
     * synchronized methods.
     */
    @Override
    public void run() {

        while (this.running)
        {
            if (Boolean.valueOf(this.updatesEnabled)) {
                this.updateElapsed();
                synchronized (this) {
                for (int i = 0; i < this.sounds.length; i++) {

                    if (!String.valueOf(this.sounds[i].playerName).equals(""))
                    {
                        if (!this.sounds[i].paused)
                        {
                            if (this.sounds[i].fadeStep != 0.0f)
                            {
                                this.sounds[i].currentVolume += this.sounds[i].fadeStep * this.elapsedMillis;
                                // Checks direction: a rising fade ends when it reaches the target
                                // from below and a falling one from above, so a tick that jumps
                                // past the target still lands exactly on it.
                                if (((this.sounds[i].fadeStep > 0.0f) && (this.sounds[i].currentVolume >= this.sounds[i].targetVolume)) || ((this.sounds[i].fadeStep < 0.0f) && (this.sounds[i].currentVolume <= this.sounds[i].targetVolume)))
                                {
                                    this.sounds[i].currentVolume = this.sounds[i].targetVolume;
                                    this.sounds[i].fadeStep = 0.0f;

                                    // For example a fade from 0.4 down to 0 ends at 0, which is at
                                    // most 0.02, so the sound ends here, while a fade to 0.5 keeps
                                    // playing at 0.5.
                                    if (this.sounds[i].currentVolume <= 0.02f)
                                    {
                                        if (this.sounds[i].looping)
                                        {
                                            // stopSound replaces sounds[i] with a fresh slot, so
                                            // the pendingRestart check below then reads false; a
                                            // queued sound comes through the pause branch because
                                            // playSound set looping to false.
                                            stopSound(this.sounds[i].playerName);
                                        }
                                        else
                                        {
                                            pauseSound(this.sounds[i].playerName);
                                        }

                                        if (this.sounds[i].pendingRestart)
                                        {
                                            // The player is paused at this point, so playSound
                                            // takes its reuse path and clears the slot's paused
                                            // flag; that path leaves pendingRestart set, which is
                                            // why it is cleared afterwards.
                                            playSound(String.valueOf(this.sounds[i].playerName), String.valueOf(this.sounds[i].nextResource), this.sounds[i].nextDuration, this.sounds[i].nextVolume, this.sounds[i].nextLooping, this.sounds[i].nextStart);
                                            this.sounds[i].pendingRestart = false;
                                        }


                                        // Skips the setVolume and isPlaying calls below, which
                                        // would reach a player that stopSound has just released
                                        // and removed from the map.
                                        continue;
                                    }

                                }
                                // The left and right channels get the same value.
                                this.players.get(this.sounds[i].playerName).setVolume(this.sounds[i].currentVolume, this.sounds[i].currentVolume);
                            }


                            // A player found not playing is stopped or paused according to
                            // looping, for example one that completed during a fade, which its
                            // completion listener does not restart.
                            if (!this.players.get(this.sounds[i].playerName).isPlaying())
                            {
                                if (this.sounds[i].looping)
                                {
                                    stopSound(this.sounds[i].playerName);
                                }
                                else
                                {
                                    pauseSound(this.sounds[i].playerName);
                                }
                            }

                        }
                    }

                }

                }
                }

            // Sleeps even while updates are disabled, so the idle loop does not spin.
            SystemClock.sleep(50);
        }
    }
}
