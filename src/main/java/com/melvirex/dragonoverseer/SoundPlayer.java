/*
 * A caller builds one player with a stream limit, calls loadSounds once, then passes one of the id
 * fields to play or playLooped. Each play reads the effects switch and volume from the StoredInfo
 * preferences at that moment, so a settings change applies to the next sound without reloading
 * anything. release frees the pool, after which the ids no longer refer to playable sounds.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.melvirex.dragonoverseer.free.R;

/**
 * Plays the short sound effects of the menus, training and battles from a SoundPool. Each field
 * below holds the pool's id of one raw sound; the ids are 0 until loadSounds has run. maxStreams
 * limits how many sounds play at once: with 1, a new play call cuts the sound still playing.
 */
public class SoundPlayer {
    /**
     * Owns the loaded samples; every id field names a sample inside this pool.
     */
    SoundPool soundPool;
    /**
     * Used to open the raw resources and to read the StoredInfo preferences on each play.
     */
    Context context;
    /**
     * Guards loadSounds so the samples go into the pool only once.
     */
    boolean loaded = false;

    public int soundAccept, alertSound, soundBack, battleSound, bonusSound, burstSound, buttonClick,
            soundChallenge, chargeSound, chooseSound, clickSound, soundClose, confirmSound,
            countdownSound, deathSound, soundDecline, decreaseSound, deniedSound, soundDetails,
            soundDown, soundError, escapeSound, exhaustedSound, failSound, fireSound,
            halfIncreaseSound, hitSound, impactSound, increaseSound, soundInfo, lifeLostSound,
            limitSound, menuSound, moveSound, nationalSound, pageSound, panelSound, pauseSound,
            personalSound, pressSound, soundPurchase, resumeSound, soundSelect, soundSlide,
            successSound, tapSound, tickSound, soundUp, soundUpgrade, wholeIncreaseSound, worldSound,
            castSound, victorySound, defeatSound, sendSound, manualSound, arrowEffect, fireEffect, iceEffect, lightningEffect, spellEffect;

    public SoundPlayer(Context context, int maxStreams) {
        this.context = context;
        // Tags the streams as game sound effects for the platform's audio handling.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // maxStreams goes straight to the builder; the pool picks which stream to cut when more
        // are asked to play at once.
        soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(attributes).build();
    }

    /**
     * Loads every sound once; later calls keep the ids already loaded.
     */
    public void loadSounds() {
        if (loaded) {
            return;
        }
        // Set before loading starts, so any later call returns at once.
        loaded = true;
        // Each load returns its id at once while decoding goes on in the background; SoundPool
        // does not play a sample that is not yet decoded, so early plays may be silent.
        soundAccept = load(R.raw.sfx_accept);
        alertSound = load(R.raw.sfx_alert);
        soundBack = load(R.raw.sfx_back);
        battleSound = load(R.raw.sfx_battle);
        bonusSound = load(R.raw.sfx_bonus);
        burstSound = load(R.raw.sfx_burst);
        buttonClick = load(R.raw.sfx_button);
        soundChallenge = load(R.raw.sfx_challenge);
        chargeSound = load(R.raw.sfx_charge);
        chooseSound = load(R.raw.sfx_choose);
        clickSound = load(R.raw.sfx_click);
        soundClose = load(R.raw.sfx_close);
        confirmSound = load(R.raw.sfx_confirm);
        countdownSound = load(R.raw.sfx_countdown);
        deathSound = load(R.raw.sfx_death);
        soundDecline = load(R.raw.sfx_decline);
        decreaseSound = load(R.raw.sfx_decrease);
        deniedSound = load(R.raw.sfx_denied);
        soundDetails = load(R.raw.sfx_details);
        soundDown = load(R.raw.sfx_down);
        soundError = load(R.raw.sfx_error);
        escapeSound = load(R.raw.sfx_escape);
        exhaustedSound = load(R.raw.sfx_exhausted);
        failSound = load(R.raw.sfx_fail);
        fireSound = load(R.raw.sfx_fire);
        halfIncreaseSound = load(R.raw.sfx_halfincrease);
        hitSound = load(R.raw.sfx_hit);
        impactSound = load(R.raw.sfx_impact);
        increaseSound = load(R.raw.sfx_increase);
        soundInfo = load(R.raw.sfx_info);
        lifeLostSound = load(R.raw.sfx_lifelost);
        limitSound = load(R.raw.sfx_limit);
        menuSound = load(R.raw.sfx_menu);
        moveSound = load(R.raw.sfx_move);
        nationalSound = load(R.raw.sfx_national);
        pageSound = load(R.raw.sfx_page);
        panelSound = load(R.raw.sfx_panel);
        pauseSound = load(R.raw.sfx_pause);
        personalSound = load(R.raw.sfx_personal);
        pressSound = load(R.raw.sfx_press);
        soundPurchase = load(R.raw.sfx_purchase);
        resumeSound = load(R.raw.sfx_resume);
        soundSelect = load(R.raw.sfx_select);
        soundSlide = load(R.raw.sfx_slide);
        successSound = load(R.raw.sfx_success);
        tapSound = load(R.raw.sfx_tap);
        tickSound = load(R.raw.sfx_tick);
        soundUp = load(R.raw.sfx_up);
        soundUpgrade = load(R.raw.sfx_upgrade);
        wholeIncreaseSound = load(R.raw.sfx_wholeincrease);
        worldSound = load(R.raw.sfx_world);
        castSound = load(R.raw.sfx_cast);
        victorySound = load(R.raw.sfx_victory);
        defeatSound = load(R.raw.sfx_defeat);
        sendSound = load(R.raw.sfx_send);
        manualSound = load(R.raw.sfx_manual);
        arrowEffect = load(R.raw.sfx_arrow);
        fireEffect = load(R.raw.sfx_fireball);
        iceEffect = load(R.raw.sfx_ice);
        lightningEffect = load(R.raw.sfx_lightning);
        spellEffect = load(R.raw.sfx_spell);
    }

    /**
     * Loads one raw resource into the pool and returns its sample id for play.
     */
    private int load(int resId) {
        return soundPool.load(context, resId, 1);
    }

    public void play(int soundId, float volume) {
        // Both channels get the same volume scaled by the stored percentage, e.g. 0.7 at
        // effectsvolume 50 plays at 0.35, with priority 1, no loop and normal rate.
        if (effectsEnabled()) soundPool.play(soundId, volume * effectsVolume(), volume * effectsVolume(), 1, 0, 1f);
    }

    /**
     * Repeats the sound until the stream is cut, e.g. by another play on a pool of one stream.
     */
    public void playLooped(int soundId, float volume) {
        // A loop count of -1 repeats the sample without end.
        if (effectsEnabled()) soundPool.play(soundId, volume * effectsVolume(), volume * effectsVolume(), 1, -1, 1f);
    }

    /** The effects settings of RequestForm ("effects", "effectsvolume" in StoredInfo) apply to every effect. */
    private boolean effectsEnabled() {
        // With no stored setting, effects are on.
        return context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE).getBoolean("effects", true);
    }

    private float effectsVolume() {
        // Stored as a whole percentage with default 100, so 40 becomes 0.4.
        return context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE).getInt("effectsvolume", 100) / 100f;
    }

    public void release() {
        // After this the pool can neither load nor play, and loaded stays true, so loadSounds will
        // not fill it again.
        soundPool.release();
    }
}
