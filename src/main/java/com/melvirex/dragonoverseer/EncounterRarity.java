/*
 * Classifies an encounter into a category string and a rarity string, both set once in the
 * constructor from power and tier. Power picks the category band, and a narrower range inside that
 * band picks the rarity. Any value outside the handled ranges leaves the matching field null.
 */
package com.melvirex.dragonoverseer;

public class EncounterRarity {
    String rarity, category;
    int power, tier;

    public EncounterRarity(int power, int tier) {
        this.power = power;
        this.tier = tier;
        // The enemy band covers every power up to 300, negatives included, in 50-wide rarity
        // steps. For example, power 120 with tier 2 passes the 50 and 100 tests and becomes
        // "Rare".
        if (power <= 300) {
            this.category = "enemy";
            // Tier is only checked in the enemy band, where 0 overrides power and gives "Unknown".
            if (tier == 0) {
                this.rarity = "Unknown";
                return;
            } else if (power <= 50) {
                this.rarity = "Common";
                return;
            } else if (power <= 100) {
                this.rarity = "Uncommon";
                return;
            } else if (power <= 150) {
                this.rarity = "Rare";
                return;
            } else if (power <= 200) {
                this.rarity = "Mythic";
                return;
            } else if (power <= 250) {
                this.rarity = "Legendary";
                return;
            } else {
                // Power 251 to 300 keeps category "enemy" but leaves rarity null.
                return;
            }
        } else if (power <= 400) {
            this.category = "merchant";
            if (power <= 320) {
                this.rarity = "Common";
                return;
            } else if (power <= 340) {
                this.rarity = "Uncommon";
                return;
            } else if (power <= 360) {
                this.rarity = "Rare";
                return;
            } else if (power <= 380) {
                this.rarity = "Mythic";
                return;
            } else if (power <= 400) {
                this.rarity = "Legendary";
                return;
            } else {
                return;
            }
        } else if (power < 500) {
            this.category = "friendly";
            if (power <= 420) {
                this.rarity = "Common";
                return;
            } else if (power <= 440) {
                this.rarity = "Uncommon";
                return;
            } else if (power <= 460) {
                this.rarity = "Rare";
                return;
            } else if (power <= 480) {
                this.rarity = "Mythic";
                return;
            } else if (power <= 500) {
                this.rarity = "Legendary";
                return;
            } else {
                return;
            }
        } else {
            return;
        }
    }
}
