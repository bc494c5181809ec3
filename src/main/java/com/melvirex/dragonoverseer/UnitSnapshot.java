package com.melvirex.dragonoverseer;

/**
 * Value copy of a ParticlePreset under field names that do not match their sources.
 */
public class UnitSnapshot {
    public String title, description, tag, iconName, key, category;
    public float strength, agility, attackBonus, defenseBonus, healthBonus, speedBonus, rangeBonus, luckBonus,
            baseCost, maxCost, minCost, growth, weight, scale, offsetX, offsetY, width, height, depth, radius,
            originX, originY, pivotX, pivotY, opacity, tint, alpha, blend, shadow, outlineX, outlineY, outlineWidth,
            outlineHeight, outlineAlpha, glowX, glowY, glowRadius, glowAlpha, fadeIn, fadeOut, duration, delay;
    public int level, rank, count, limit;
    public boolean enabled, visible, locked, hidden;

    /**
     * Every field is a primitive or a String, so later changes to source do not reach this
     * snapshot. Mapping is by this constructor only: for example strength holds source.scale,
     * level holds source.textureWidth, and hidden holds source.hasGravity. Read each field through
     * this list, never by its name.
     */
    public UnitSnapshot(ParticlePreset source) {
        title = String.valueOf(source.effectName);
        strength = Float.valueOf(source.scale);
        agility = Float.valueOf(source.lifetime);
        level = Integer.valueOf(source.textureWidth);
        rank = Integer.valueOf(source.textureHeight);
        description = String.valueOf(source.particleType);
        tag = String.valueOf(source.attachment);
        enabled = Boolean.valueOf(source.fadeOut);
        visible = Boolean.valueOf(source.randomRotation);
        locked = Boolean.valueOf(source.collidable);
        iconName = String.valueOf(source.emissionMode);
        attackBonus = Float.valueOf(source.spawnIntervalMin);
        defenseBonus = Float.valueOf(source.spawnIntervalMax);
        healthBonus = Float.valueOf(source.offsetMin);
        speedBonus = Float.valueOf(source.offsetMax);
        rangeBonus = Float.valueOf(source.velocityMin);
        luckBonus = Float.valueOf(source.velocityMax);
        key = String.valueOf(source.alignment);
        baseCost = Float.valueOf(source.angleMin);
        maxCost = Float.valueOf(source.angleMax);
        minCost = Float.valueOf(source.spinMin);
        growth = Float.valueOf(source.spinMax);
        weight = Float.valueOf(source.scaleMin);
        scale = Float.valueOf(source.scaleMax);
        count = Integer.valueOf(source.particleCountMin);
        limit = Integer.valueOf(source.particleCountMax);
        offsetX = Float.valueOf(source.speedMin);
        offsetY = Float.valueOf(source.speedMax);
        category = String.valueOf(source.spawnShape);
        width = Float.valueOf(source.emitAngleMin);
        height = Float.valueOf(source.emitAngleMax);
        depth = Float.valueOf(source.pitchMin);
        radius = Float.valueOf(source.pitchMax);
        originX = Float.valueOf(source.rollMin);
        originY = Float.valueOf(source.rollMax);
        pivotX = Float.valueOf(source.yawMin);
        pivotY = Float.valueOf(source.yawMax);
        hidden = Boolean.valueOf(source.hasGravity);
        opacity = Float.valueOf(source.alphaMin);
        tint = Float.valueOf(source.alphaMax);
        alpha = Float.valueOf(source.alphaFadeIn);
        blend = Float.valueOf(source.alphaFadeOut);
        shadow = Float.valueOf(source.gravity);
        outlineX = Float.valueOf(source.tintMin);
        outlineY = Float.valueOf(source.tintMax);
        outlineWidth = Float.valueOf(source.tintAlphaMin);
        outlineHeight = Float.valueOf(source.tintAlphaMax);
        outlineAlpha = Float.valueOf(source.tintFade);
        glowX = Float.valueOf(source.lifeMin);
        glowY = Float.valueOf(source.lifeMax);
        glowRadius = Float.valueOf(source.lifeFadeIn);
        glowAlpha = Float.valueOf(source.lifeFadeOut);
        fadeIn = Float.valueOf(source.drag);
        fadeOut = Float.valueOf(source.turbulence);
        duration = Float.valueOf(source.wobble);
        delay = Float.valueOf(source.shimmer);
    }
}
