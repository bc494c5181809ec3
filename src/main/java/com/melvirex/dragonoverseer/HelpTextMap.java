/*
 * Builds an in-memory table of text blocks keyed by short string ids. Each value is a ten-element
 * String array whose unused elements are empty strings, filled from element 0. The constructor
 * fills stat descriptions, mode help texts, two external URL entries, a demo-end notice and the
 * version, in that order. A later put under an existing key would replace the earlier value. Every
 * put stores a clone, so the scratch array each loader reuses can be rewritten for the next key
 * without changing entries already stored.
 */
package com.melvirex.dragonoverseer;

import java.util.HashMap;

public class HelpTextMap {
    /**
     * Maps ids such as "feed_info" or "strengthinfo" to up to ten text lines, with "" in unused
     * elements.
     */
    HashMap<String,String[]> texts;
    /**
     * Kept as a string and copied into the "version" entry; it has to be assigned before loadTexts
     * runs, which the constructor does.
     */
    String version;

    public HelpTextMap(){
        texts = new HashMap<String,String[]>();
        version = "4";
        // Loading happens once, in the constructor, so the table is complete as soon as the object
        // exists.
        loadTexts();
    }



    private void loadTexts() {
        // Stat texts are loaded first and help texts second; their keys do not overlap, so the
        // order changes no value.
        loadStatInfoTexts();

        loadInfoTexts();


        // The scratch array is blanked before each key, so no text from the previous entry leaks
        // into the next clone.
        String[]tmpArray = new String[10];
        for(int i=0; i < 10; i++){
            tmpArray[i] ="";
        }
        tmpArray[0] ="https://discord.example/invite";
        // The "discord" entry holds one external address in element 0; elements 1 to 9 stay empty.
        texts.put("discord",tmpArray.clone());

        for(int i=0; i < 10; i++){
            tmpArray[i] ="";
        }
        tmpArray[0] ="https://www.youtube.com/watch?reload=9&v=mIq9jFdEfZo&t=2m47s";
        // The "piracy_url" entry has the same single-element layout.
        texts.put("piracy_url",tmpArray.clone());

        for(int i=0; i < 10; i++){
            tmpArray[i] ="";
        }
        tmpArray[0] = "Ahoy, Me Hearties! The demo sail is over...";
        tmpArray[1] = "(I've got kids to feed and they dont like falafel.)";
        tmpArray[2] = "A warm welcome to board the real ship!";
        // The "piracy" notice uses three elements; elements 3 to 9 remain "".
        texts.put("piracy",tmpArray.clone());


        // The version entry is added last and uses the same ten-element format as the other
        // entries.
        loadVersion();

        com.google.gson.Gson dbLoader = new com.google.gson.Gson();
        dbLoader.toJson(texts);

    }

    private void loadInfoTexts() {
        // Help entries have one to three lines each, so the blanking before every key matters.
        String [] tmpArray = new String[10];
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }

        // The mode-selection hint is a single line.
        tmpArray[0] = "Klick on a mode to get a brief overview.";
        texts.put("homedefault_help", tmpArray.clone());

        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "Wether it is from deep strategic thinking or lightning reflexes, your skill determines your Dragons Power";
        tmpArray[1] = "Will you emerge victorious and claim the respect you deserve?";
        tmpArray[2] = "Its all up to you...";
        // The introduction uses elements 0 to 2.
        texts.put("introduction", tmpArray.clone());

        // Without this reset, "feed_info" would carry the introduction's third line in element 2.
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "Your dragon will learn more and perform better with a full belly.";
        tmpArray[1] = "By eating food you collect while exploring, your dragon can also develop genetic traits that greatly empowers it.";
        // Two lines; element 2 is empty again because of the reset above.
        texts.put("feed_info", tmpArray.clone());
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "To become powerful, it is essential to keep challenging your limits.";
        tmpArray[1] = "By flying into the great clouds of immigrating wyverns all the dragons senses are challenged to the max.";
        // The training text also uses two lines.
        texts.put("train_info", tmpArray.clone());
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "To get something to eat, the dragon must first familiarize itself with the world, finding great locations for both hunting creatures and gathering plants.";
        // Single-line entries rely on the reset to leave elements 1 and 2 empty after the two-line
        // "train_info".
        texts.put("explore_info", tmpArray.clone());
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "When your ready to fight for fame and glory in the Arena or Challenge a friend to a duel.";
        // Only element 0 is set for "pvp_info".
        texts.put("pvp_info", tmpArray.clone());
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "Here you can view the worlds greatest players in three respective categories, Power, PvP and Score.";
        tmpArray[1] = "You can also view your own personal standings.";
        // Two lines; the reset clears them before "settings_info" is built.
        texts.put("halloffame_info", tmpArray.clone());
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "In this mode you can change audio & notifications, view Credits and most importantly Register your dragon, This is important and a nescessity to being able to login!";
        // Single line, after a reset that blanks the two "halloffame_info" lines.
        texts.put("settings_info", tmpArray.clone());
        for(int i=0; i < 10; i++){
            tmpArray[i] = "";
        }
        tmpArray[0] = "Here is where you find all the relevant information surrounding your dragon and where you can make alterations, whether that be placing statpoints or changing appearance.";
        // Last help entry; nothing else writes into the scratch array after it.
        texts.put("dragon_info", tmpArray.clone());
     }

    /**
     * Unlike the other loaders, this one blanks the array once and then changes only element 0, so
     * every stat entry has exactly one line.
     */
    private void loadStatInfoTexts() {
        String[]tmpArray = new String[10];
        for(int i=0; i < 10; i++){
            tmpArray[i] ="";
        }
        tmpArray[0] = "";
        // The key contains a space and its text is empty.
        texts.put("dragon powersinfo", tmpArray.clone());
        // Each key is a stat name followed by "info"; the next text simply overwrites element 0
        // before the next clone.
        tmpArray[0] = "The overall measurement of your dragons body, Greatly affecting your health in battle, bonus increases the points health modifier by 10%, Physique consists of the following attributes:";
        texts.put("physiqueinfo", tmpArray.clone());
        tmpArray[0] = "The physical condition of your dragon, affecting your magic persistence in battle, bonus increases the points magic persistence modifier by 20%, Vitality consists of the following attributes: ";
        texts.put("vitalityinfo", tmpArray.clone());
        tmpArray[0] = "Affecting your ability to dodge in battle and 0,15% reduction of your dragons current movementcost per point spent (effects and items affecting movementcost will not affect result).";
        texts.put("agilityinfo", tmpArray.clone());
        tmpArray[0] = "Increases your inventory slots available and affecting your willpower in battle.";
        texts.put("enduranceinfo", tmpArray.clone());
        tmpArray[0] = "Strength is the explosive physical power of your dragon, affecting your dragonscale (defense) in battle, bonus increases the points dragonscale modifier by 20%, Strength consists of the following attributes";
        texts.put("strengthinfo", tmpArray.clone());
        tmpArray[0] = "Increases the chance to catch creatures";
        texts.put("speedinfo", tmpArray.clone());
        tmpArray[0] = "Your dragons ability to repair muscle tissue boosts the recoveryrate from injuries, Replenishes a percentage of the Battlepoints used each battle";
        texts.put("muscularityinfo", tmpArray.clone());
        tmpArray[0] = "The overall measurement of your dragons mental capacity, Greatly affecting your total mana in battle, bonus increases the points mana modifier by 10%, Mind consists of the following attributes:";
        texts.put("mindinfo", tmpArray.clone());
        tmpArray[0] = "The ability to remember and prioritize experiences, affecting your magic persistence in battle, bonus increases the points magic persistence modifier by 20%, Wisdom consists of the following attributes";
        texts.put("wisdominfo", tmpArray.clone());
        tmpArray[0] = "Increases the chance of successfully harvest greens and affecting your mental endurance in battle.";
        texts.put("disciplineinfo", tmpArray.clone());
        tmpArray[0] = "Increases the quality of foods retrieved while hunting. Also affecting chance to recover used skill in battle and rarity of that skill.";
        texts.put("knowledgeinfo", tmpArray.clone());
        tmpArray[0] = "The ability to find correlations from experiences, it directly affects your dragonforce in battle, bonus increases the points dragonforce modifier by 20%, Intelligence consists of the following attributes";
        texts.put("intelligenceinfo", tmpArray.clone());
        tmpArray[0] = "The ability to calculate probable outcomes and situations in advance which in turn affects your opportunism in battle.";
        texts.put("logicinfo", tmpArray.clone());
        tmpArray[0] = "Affecting your dragons ability to learn and thus increases the amount of experience gained.";
        texts.put("insightinfo", tmpArray.clone());
        tmpArray[0] = "The overall measurement of your dragons soul, affecting your mental endurance in battle, bonus increases the points mental endurance modifier by 20%, Spirit consists of the following attributes:";
        texts.put("spiritinfo", tmpArray.clone());
        tmpArray[0] = "The strength of the bond between soul and body, affecting your willpower in battle, bonus increases the points willpower modifier by 20%, Will consists of the following attributes:";
        texts.put("willinfo", tmpArray.clone());
        tmpArray[0] = "Gain a small amount of AP for every statpoint raised (except when increasing inspiration).";
        texts.put("inspirationinfo", tmpArray.clone());
        tmpArray[0] = "The ability to navigate with purpose through the endless oceans of the soul, affects your dragonforce in battle";
        texts.put("imaginationinfo", tmpArray.clone());
        tmpArray[0] = "The dragons ability to use all its senses, affecting your opportunism in battle, bonus increases the points opportunism modifier by 20%, Perception consists of the following attributes:";
        texts.put("perceptioninfo", tmpArray.clone());
        tmpArray[0] = "Affecting your dragons ability to learn from opponents in battle and thus increases the amount of experience gained when winning. Also increases the chance to learn skills from non player opponents. The chance is dynamic depending on skill rarity.";
        texts.put("empathyinfo", tmpArray.clone());
        tmpArray[0] = "Affecting your ability to dodge in battle and Raises the dragons light radius.";
        // Last stat entry; elements 1 to 9 are "" for all entries from this loader.
        texts.put("mindfullnessinfo", tmpArray.clone());
    }

    /**
     * Uses its own fresh array, so it depends only on the version field.
     */
    private void loadVersion() {
        String[]tmpArray = new String[10];
        for(int i=0; i < 10; i++){
            tmpArray[i] ="";
        }
        tmpArray[0] = version;
        // Element 0 holds the version string; the other nine are empty.
        texts.put("version", tmpArray.clone());
    }
}
