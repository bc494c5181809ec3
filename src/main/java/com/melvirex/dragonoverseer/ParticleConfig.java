/*
 * Only the constructor does any work: it reads each preset field once and stores it, with no range
 * or null checks, and the object keeps no link back to its source.
 */
package com.melvirex.dragonoverseer;

/**
 * Value copy of a ParticlePreset under the names ParticleEmitter reads.
 */
public class ParticleConfig {
    /**
     * Filled through String.valueOf, which gives the text "null" rather than null when the preset
     * value is a null object.
     */
    public String imageName, emitType, positionSpec, burstMode, alignMode, angleMode;
    /**
     * Most come in min and max pairs, e.g. intervalMin and intervalMax from spawnIntervalMin and
     * spawnIntervalMax.
     */
    public float imageScale, fadeStrength, intervalMin, intervalMax, delayMin, delayMax, nextMin, nextMax,
            alignAngleMin, alignAngleMax, alignScaleMin, alignScaleMax, initVelX, initVelY, speedMin, speedMax, orientMin, orientMax, dirMin, dirMax,
            spinMin, spinMax, angleOffset, lengthFactor, spreadMin, spreadMax, sizeMin, sizeMax, opacityFade, stepA, stepB, stepC,
            stepD, stepE, opacityMin, opacityMax, spinFactor, rotationRange, jitter, spinRate, bounce, fadeAmount;
    /**
     * width and height take the preset's texture size, countMin and countMax its particle count
     * range.
     */
    public int width, height, countMin, countMax;
    /**
     * The flags come from preset flags of other names, e.g. wrapX from fadeOut and additive from
     * collidable.
     */
    public boolean wrapX, wrapY, additive, alignToVelocity;

    /**
     * Every field is a primitive or a String, so later changes to source do not reach this
     * snapshot. Mapping is by this constructor only: for example imageScale holds source.scale,
     * width holds source.textureWidth, and alignToVelocity holds source.hasGravity.
     */
    public ParticleConfig(ParticlePreset source) {
        imageName = String.valueOf(source.effectName);
        imageScale = Float.valueOf(source.scale);
        // fadeStrength takes the preset's lifetime.
        fadeStrength = Float.valueOf(source.lifetime);
        width = Integer.valueOf(source.textureWidth);
        height = Integer.valueOf(source.textureHeight);
        emitType = String.valueOf(source.particleType);
        positionSpec = String.valueOf(source.attachment);
        wrapX = Boolean.valueOf(source.fadeOut);
        wrapY = Boolean.valueOf(source.randomRotation);
        additive = Boolean.valueOf(source.collidable);
        burstMode = String.valueOf(source.emissionMode);
        intervalMin = Float.valueOf(source.spawnIntervalMin);
        intervalMax = Float.valueOf(source.spawnIntervalMax);
        delayMin = Float.valueOf(source.offsetMin);
        delayMax = Float.valueOf(source.offsetMax);
        // nextMin and nextMax take the velocity range.
        nextMin = Float.valueOf(source.velocityMin);
        nextMax = Float.valueOf(source.velocityMax);
        alignMode = String.valueOf(source.alignment);
        alignAngleMin = Float.valueOf(source.angleMin);
        alignAngleMax = Float.valueOf(source.angleMax);
        alignScaleMin = Float.valueOf(source.spinMin);
        alignScaleMax = Float.valueOf(source.spinMax);
        // initVelX and initVelY take the preset's scale range.
        initVelX = Float.valueOf(source.scaleMin);
        initVelY = Float.valueOf(source.scaleMax);
        countMin = Integer.valueOf(source.particleCountMin);
        countMax = Integer.valueOf(source.particleCountMax);
        speedMin = Float.valueOf(source.speedMin);
        speedMax = Float.valueOf(source.speedMax);
        angleMode = String.valueOf(source.spawnShape);
        orientMin = Float.valueOf(source.emitAngleMin);
        orientMax = Float.valueOf(source.emitAngleMax);
        // The pitch, roll and yaw values go to dirMin/dirMax, spinMin/spinMax, angleOffset and
        // lengthFactor, in that order.
        dirMin = Float.valueOf(source.pitchMin);
        dirMax = Float.valueOf(source.pitchMax);
        spinMin = Float.valueOf(source.rollMin);
        spinMax = Float.valueOf(source.rollMax);
        angleOffset = Float.valueOf(source.yawMin);
        lengthFactor = Float.valueOf(source.yawMax);
        alignToVelocity = Boolean.valueOf(source.hasGravity);
        // The alpha range and fades fill spreadMin/spreadMax and sizeMin/sizeMax, and gravity
        // fills opacityFade.
        spreadMin = Float.valueOf(source.alphaMin);
        spreadMax = Float.valueOf(source.alphaMax);
        sizeMin = Float.valueOf(source.alphaFadeIn);
        sizeMax = Float.valueOf(source.alphaFadeOut);
        opacityFade = Float.valueOf(source.gravity);
        // The five tint values fill stepA to stepE in order.
        stepA = Float.valueOf(source.tintMin);
        stepB = Float.valueOf(source.tintMax);
        stepC = Float.valueOf(source.tintAlphaMin);
        stepD = Float.valueOf(source.tintAlphaMax);
        stepE = Float.valueOf(source.tintFade);
        // The four life values fill opacityMin, opacityMax, spinFactor and rotationRange; drag,
        // turbulence, wobble and shimmer fill the last four fields.
        opacityMin = Float.valueOf(source.lifeMin);
        opacityMax = Float.valueOf(source.lifeMax);
        spinFactor = Float.valueOf(source.lifeFadeIn);
        rotationRange = Float.valueOf(source.lifeFadeOut);
        jitter = Float.valueOf(source.drag);
        spinRate = Float.valueOf(source.turbulence);
        bounce = Float.valueOf(source.wobble);
        fadeAmount = Float.valueOf(source.shimmer);
    }
}
