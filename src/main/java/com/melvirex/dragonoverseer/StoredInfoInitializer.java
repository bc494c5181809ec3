/*
 * Rebuilds the private "StoredInfo" preferences file from scratch on each call. It first copies
 * account fields and user settings read through UserDataStore. It then writes a large fixed
 * catalogue of game data: race, age, stat, rarity and food-quality names, a three-level stat tree,
 * food and effect records, and the drawable names for terrain and fog tiles. Every write goes
 * through one editor that is cleared and then committed once at the end, so afterwards the file
 * holds exactly the keys put here. Two side effects happen on the way: the StartScreen help-text
 * cache is filled when no manual version is stored, and UserDataStore gets a "gamelogviewed"
 * default of "0" when that entry is empty.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Has no fields or instance state; its only member is the static initializer below.
 */
public class StoredInfoInitializer {

    /**
     * Takes any valid Context, which is used both to open the preferences file and to read and
     * write UserDataStore entries. Settings are copied as they stand at call time, so a later
     * change saved only to UserDataStore shows up in StoredInfo after this method runs again. If a
     * stored volume is not a number, Integer.valueOf throws before commit is reached, and the file
     * is left exactly as it was before the call.
     */
    public static void initStoredInfo(Context par1){

        // Readers have to open the same name, "StoredInfo", to see these values; MODE_PRIVATE
        // keeps the file readable only by this app.
        SharedPreferences StoredInfo = par1.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        // One editor collects every change below. Nothing reaches the file until the single commit
        // at the end, so a partially run call leaves no partial data behind.
        SharedPreferences.Editor editor = StoredInfo.edit();

        //helptexts

            String tempversion = String.valueOf(new UserDataStore().loadEntry(par1,"gamemanualversion"));

            // Only an exactly empty string counts as "no manual version stored". String.valueOf
            // turns a null result into the four-letter text "null", which is not empty, so a null
            // would skip this branch.
            if(tempversion.equals("")){

                // Sets a static field that other code shares through StartScreen. A new
                // HelpTextMap is built on each call that takes this branch. When a manual version
                // is stored, the existing cache is left as it is.
                StartScreen.stringArrayCache = new HelpTextMap().texts;


            }

        // Android applies clear() first when the editor commits, whatever the order of calls, so
        // every put below survives. Any key that was already in StoredInfo and is not rewritten
        // here is deleted. A new value meant to outlive this call must be added to this method or
        // kept in another store.
        editor.clear();

        //account

        UserDataStore storedData = new UserDataStore();

        // Index 0 is userid, 1 is userkey and 2 is requestnumber. The values are copied as given,
        // with no check for empty, so an empty entry in UserDataStore becomes an empty string in
        // StoredInfo.
        String[] loginStoredInfo = {storedData.loadEntry(par1,"userid"),storedData.loadEntry(par1,"userkey"),storedData.loadEntry(par1,"requestnumber")};

        // This default goes to UserDataStore, not to StoredInfo, so the clear above does not touch
        // it and later calls find it present.
        String temp = String.valueOf(storedData.loadEntry(par1,"gamelogviewed"));
        if(temp.equals("")){
            // The value is stored as the text "0", not as a number, because UserDataStore entries
            // are handled as strings throughout this method.
            storedData.saveEntry(par1,"gamelogviewed","0");
        }

        // Passing null to putString is the same as removing the key, so a null account value
        // leaves no key at all rather than an empty one.
        editor.putString("userid",loginStoredInfo[0]);
        editor.putString("userkey",loginStoredInfo[1]);
        editor.putString("requestnumber",loginStoredInfo[2]);

        //settings

        boolean booleanMusic=true;
        // Defaults used when the stored text is empty: music and effects on, both volumes at 100,
        // challenge notifications on and point notifications off.
        boolean booleanEffects=true;
        String stringMusic =  storedData.loadEntry(par1,"music");
        // Boolean.valueOf returns true only for "true" in any letter case. Any other non-empty
        // text, such as "1" or "yes", gives false rather than falling back to the default of true.
        if(!String.valueOf(stringMusic).equals("")){
            booleanMusic = Boolean.valueOf(stringMusic);
        }
        String stringEffects =  storedData.loadEntry(par1,"effects");
        // Same rule as for music: an empty entry keeps the true default, "TRUE" or "true" gives
        // true, and anything else turns the effects off.
        if(!String.valueOf(stringEffects).equals("")){
            booleanEffects = Boolean.valueOf(stringEffects);
        }
        // Volume defaults. For example, a stored "40" becomes 40 and an empty entry keeps 100. No
        // range check is made, so the number is copied as parsed.
        int intMusicVolume=100;
        int intEffectsVolume=100;
        String stringMusicVolume=  storedData.loadEntry(par1,"musicvolume");
        if(!String.valueOf(stringMusicVolume).equals("")){
            // Integer.valueOf throws NumberFormatException for text such as "40%" or " 40". That
            // aborts the whole method before the commit.
            intMusicVolume = Integer.valueOf(stringMusicVolume);
        }
        String stringEffectsVolume = storedData.loadEntry(par1,"effectsvolume");
        if(!String.valueOf(stringEffectsVolume).equals("")){
            // Same parsing and failure rule as the music volume.
            intEffectsVolume = Integer.valueOf(stringEffectsVolume);
        }
        // The two notification flags have different defaults: challenges start enabled and points
        // start disabled.
        boolean booleanChallenges=true;
        boolean booleanPoints = false;
        String stringNotificationChallenges =  storedData.loadEntry(par1,"notificationchallenges");
        if(!String.valueOf(stringNotificationChallenges).equals("")){
            // An empty entry keeps true. A stored "false" turns challenge notifications off.
            booleanChallenges = Boolean.valueOf(stringNotificationChallenges);
        }
        String stringNotificationPoints =  storedData.loadEntry(par1,"notificationpoints");
        if(!String.valueOf(stringNotificationPoints).equals("")){
            // Points notifications only become true when the stored text is "true" in some case.
            booleanPoints = Boolean.valueOf(stringNotificationPoints);
        }


        // The settings are read as strings but stored here as typed values. Readers of StoredInfo
        // must use getBoolean and getInt for these keys, since getString on them throws
        // ClassCastException.
        editor.putBoolean("music", booleanMusic);
        editor.putBoolean("effects",booleanEffects);
        // The order of these puts does not matter, because nothing is written until the single
        // commit at the end.
        editor.putInt("effectsvolume", intEffectsVolume);
        editor.putInt("musicvolume",intMusicVolume);
        editor.putBoolean("notificationchallenges", booleanChallenges);
        editor.putBoolean("notificationpoints",booleanPoints);

        //racenames

        editor.putString("racename1","Shethim");
        // Race names are indexed from 1 to 5, with no entry 0. racenameN and racedescN below share
        // the same N.
        editor.putString("racename2","Vothkir");
        editor.putString("racename3","Vaeroth");
        editor.putString("racename4","Slivian");
        editor.putString("racename5","Lorkiv");

        //race descriptions

        editor.putString("racedesc1", "The rarest of dragons, the Sheth'im resides within the ancient crystal caves of the frozen nordlands");
        // The description indexes match the name indexes above, so racedesc2 describes the race
        // stored as racename2.
        editor.putString("racedesc2", "As the smallest dragon of Fearun it is the most agile, the size have also given the Voth'Kir a significant advantage in the survival of the species, as it can lay its eggs in more protected areas.");
        editor.putString("racedesc3", "The Vaeroth is without competition the oldest of all creatures of Faerun, The lineage dates back to the merging of worlds some million years ago.");
        editor.putString("racedesc4", "These snakelike dragons has the deadliest of bites, with 4 different poisions it shuts down its preys life-crucial funtions.");
        editor.putString("racedesc5", "The dragon prophets, with an IQ of over 300 and unparalleled wisdom the Lork'iv is seen as messengers of god");

        //agenames

        editor.putString("age1","Young");
        // Age stage names run from 1 to 4, youngest first.
        editor.putString("age2","Adult");
        editor.putString("age3","Elder");
        editor.putString("age4","Ancient");

        //statnames

        editor.putString("statlist1","physique");
        // The 21 stat names list every node of the stat tree below, except its root, in pre-order.
        // Each first-level node comes before its second-level children, and each of those before
        // its two leaves. The names are lower case, so each one is also the key prefix of its tree
        // node: statlist5 "strength" leads to "strengthparent", "strengthsub1" and so on.
        editor.putString("statlist2","vitality");
        editor.putString("statlist3","agility");
        editor.putString("statlist4","endurance");
        editor.putString("statlist5","strength");
        editor.putString("statlist6","speed");
        editor.putString("statlist7","muscularity");
        editor.putString("statlist8","mind");
        editor.putString("statlist9","wisdom");
        editor.putString("statlist10","discipline");
        editor.putString("statlist11","knowledge");
        editor.putString("statlist12","intelligence");
        editor.putString("statlist13","logic");
        editor.putString("statlist14","insight");
        editor.putString("statlist15","spirit");
        editor.putString("statlist16","will");
        editor.putString("statlist17","inspiration");
        editor.putString("statlist18","imagination");
        editor.putString("statlist19","perception");
        editor.putString("statlist20","empathy");
        // Last of the 21 stat names: 3 first-level nodes, 6 second-level nodes and 12 leaves make
        // 21. It keeps the spelling used in the "mindfullness…" tree keys below.
        editor.putString("statlist21","mindfullness");

        //rarities

        editor.putString("raritylist0","");
        // raritylist0 is an empty entry, and 1 to 6 name the tiers from Common up to Godly.
        editor.putString("raritylist1","Common");
        editor.putString("raritylist2","Uncommon");
        editor.putString("raritylist3","Rare");
        editor.putString("raritylist4","Mythical");
        editor.putString("raritylist5","Legendary");
        // Highest rarity name. No food record below uses this tier.
        editor.putString("raritylist6","Godly");

        //property map lists

        editor.putString("dragon powersparent","");
        // Stat tree. Each node stores four keys under its lower-case name: "parent", "sub1",
        // "sub2" and "type". The values are capitalized, so finding a child's own entries means
        // lower-casing the name read from sub1 or sub2, for example "Physique" to
        // "physiqueparent". The root key contains a space ("dragon powers"), its parent is empty
        // and it has no type key.
        editor.putString("dragon powerssub1","Physique");
        editor.putString("dragon powerssub2","Mind");
        editor.putString("dragon powerssub3","Spirit");

        // Type marks the depth: "whole" for the three children of the root, "half" for their
        // children, and "quarter" for the leaves. Each non-leaf node has exactly two children
        // here.
        editor.putString("physiqueparent","Dragon Powers");
        editor.putString("physiquesub1","Vitality");
        editor.putString("physiquesub2","Strength");
        editor.putString("physiquetype","whole");
        // Vitality's parent is stored as "Physique", matching the sub1 value above. Parent and
        // child links are kept separately in both directions, so renaming a node means changing
        // both sides.
        editor.putString("vitalityparent","Physique");
        editor.putString("vitalitysub1","Agility");
        editor.putString("vitalitysub2","Endurance");
        editor.putString("vitalitytype","half");
        editor.putString("agilityparent","Vitality");
        // Leaves have empty sub1 and sub2 values; an empty sub is what marks a node with no
        // children.
        editor.putString("agilitysub1","");
        editor.putString("agilitysub2","");
        editor.putString("agilitytype","quarter");
        editor.putString("enduranceparent","Vitality");
        editor.putString("endurancesub1","");
        editor.putString("endurancesub2","");
        editor.putString("endurancetype","quarter");
        // Second child of Physique. Its leaves, speed and muscularity, follow the same empty-sub
        // leaf pattern.
        editor.putString("strengthparent","Physique");
        editor.putString("strengthsub1","Speed");
        editor.putString("strengthsub2","Muscularity");
        editor.putString("strengthtype","half");
        editor.putString("speedparent","Strength");
        editor.putString("speedsub1","");
        editor.putString("speedsub2","");
        editor.putString("speedtype","quarter");
        editor.putString("muscularityparent","Strength");
        editor.putString("muscularitysub1","");
        editor.putString("muscularitysub2","");
        editor.putString("muscularitytype","quarter");

        // The Mind branch has the same shape as Physique: two "half" nodes with two "quarter"
        // leaves each.
        editor.putString("mindparent","Dragon Powers");
        editor.putString("mindsub1","Wisdom");
        editor.putString("mindsub2","Intelligence");
        editor.putString("mindtype","whole");
        editor.putString("wisdomparent","Mind");
        editor.putString("wisdomsub1","Discipline");
        editor.putString("wisdomsub2","Knowledge");
        editor.putString("wisdomtype","half");
        // Discipline and knowledge are the leaves under wisdom.
        editor.putString("disciplineparent","Wisdom");
        editor.putString("disciplinesub1","");
        editor.putString("disciplinesub2","");
        editor.putString("disciplinetype","quarter");
        editor.putString("knowledgeparent","Wisdom");
        editor.putString("knowledgesub1","");
        editor.putString("knowledgesub2","");
        editor.putString("knowledgetype","quarter");
        // Second "half" node of Mind. Its children are logic and insight.
        editor.putString("intelligenceparent","Mind");
        editor.putString("intelligencesub1","Logic");
        editor.putString("intelligencesub2","Insight");
        editor.putString("intelligencetype","half");
        editor.putString("logicparent","Intelligence");
        editor.putString("logicsub1","");
        editor.putString("logicsub2","");
        editor.putString("logictype","quarter");
        editor.putString("insightparent","Intelligence");
        editor.putString("insightsub1","");
        editor.putString("insightsub2","");
        editor.putString("insighttype","quarter");

        // Third branch of the root, built the same way as the other two.
        editor.putString("spiritparent","Dragon Powers");
        editor.putString("spiritsub1","Will");
        editor.putString("spiritsub2","Perception");
        editor.putString("spirittype","whole");
        editor.putString("willparent","Spirit");
        editor.putString("willsub1","Inspiration");
        editor.putString("willsub2","Imagination");
        editor.putString("willtype","half");
        // Leaves under will.
        editor.putString("inspirationparent","Will");
        editor.putString("inspirationsub1","");
        editor.putString("inspirationsub2","");
        editor.putString("inspirationtype","quarter");
        editor.putString("imaginationparent","Will");
        editor.putString("imaginationsub1","");
        editor.putString("imaginationsub2","");
        editor.putString("imaginationtype","quarter");


        // Perception's children keep the "Mindfullness" spelling, so its keys all use the prefix
        // "mindfullness".
        editor.putString("perceptionparent","Spirit");
        editor.putString("perceptionsub1","Empathy");
        editor.putString("perceptionsub2","Mindfullness");
        editor.putString("perceptiontype","half");
        editor.putString("empathyparent","Perception");
        editor.putString("empathysub1","");
        editor.putString("empathysub2","");
        editor.putString("empathytype","quarter");
        editor.putString("mindfullnessparent","Perception");
        editor.putString("mindfullnesssub1","");
        editor.putString("mindfullnesssub2","");
        editor.putString("mindfullnesstype","quarter");

        //foodquality

        editor.putString("foodquality1","Rotten");
        // Food quality names run from 1 (worst) to 6 (best), with no entry 0.
        editor.putString("foodquality2","Spoiled");
        editor.putString("foodquality3","Decent");
        editor.putString("foodquality4","Fresh");
        editor.putString("foodquality5","Exceptional");
        editor.putString("foodquality6","Perfect");

        //world food images

        editor.putString("explore_object_food_image0","worldfood_102001");
        // Eight world image slots, numbered 0 to 7. Each names a drawable built from a food id,
        // and each food record's worldimagenumber points back to one of these slots.
        editor.putString("explore_object_food_image1","worldfood_102002");
        editor.putString("explore_object_food_image2","worldfood_103001");
        editor.putString("explore_object_food_image3","worldfood_103002");
        editor.putString("explore_object_food_image4","worldfood_104001");
        editor.putString("explore_object_food_image5","worldfood_104002");
        editor.putString("explore_object_food_image6","worldfood_105001");
        editor.putString("explore_object_food_image7","worldfood_105002");

        //fooddata

        editor.putString("102001name","Cloudberries");
        // Food records are keyed by a six-digit id followed by a field name: name, image (a
        // drawable name), info text, category and worldimagenumber. The category text always has
        // the form "Food - " followed by a kind.
        editor.putString("102001image","items_food_berries_cloudberries");
        editor.putString("102001info","One of the few berries in the typical goblin diet that doens't taste like horse shit.");
        editor.putString("102001category","Food - Berries");
        // Stored with putInt, so it must be read with getInt. Trace: 0 selects
        // explore_object_food_image0, whose value "worldfood_102001" carries the same id as this
        // record.
        editor.putInt("102001worldimagenumber",0);

        editor.putString("102002name","Spiraling Nether Cap");
        editor.putString("102002image","items_food_mushroom_spiralingnethercap");
        editor.putString("102002info","These otherwordly looking fungi didn't exist some 500 years ago according to some ancient dragons, their origin is a mystery.");
        editor.putString("102002category","Food - Mushroom");
        // Slot 1 names "worldfood_102002", which matches this record's id.
        editor.putInt("102002worldimagenumber",1);

        editor.putString("103001name","Arachnoids Leg");
        editor.putString("103001image","items_food_meat_arachnoidsleg");
        editor.putString("103001info","The highly venomous Arachnoids are mostly unedible, thus the dragons ignored them for many centuries, letting them thrive, but during the long ice age, their legs were found pure of poison.");
        editor.putString("103001category","Food - Meat");
        // Slot 2 names "worldfood_103001", matching this record.
        editor.putInt("103001worldimagenumber",2);

        editor.putString("103002name","Onyx root");
        editor.putString("103002image","items_food_greens_onyxroot");
        editor.putString("103002info","These black roots from the withered ancient Onyx Tree, can linger for millenias before decay, it made the dragonrace survice during the grim ice age.");
        editor.putString("103002category","Food - Greens");
        editor.putInt("103002worldimagenumber",3);

        editor.putString("104001name","Unhatched frost serpent");
        editor.putString("104001image","items_food_egg_unhatchedfrostserpent");
        editor.putString("104001info","Much like the Duneworm the Frost Serpent tunnels under the porous snow, only to be seen while festering on the dead corpses of their prey, however the frost serpents eggs are dependant of sunlight and thus are laid above the snow, fairly visible to the dragon.");
        editor.putString("104001category","Food - Egg");
        // Slot 4 names "worldfood_104001", matching this record.
        editor.putInt("104001worldimagenumber",4);

        editor.putString("104002name","Eye of the Basilisk");
        editor.putString("104002image","items_food_intrails_eyeofthebasilisk");
        editor.putString("104002info","The basilisk's petrifying gaze is no match to the greatest reptilians the world has seen, but their eyes still hold some magical qualities.");
        editor.putString("104002category","Food - Intrails");
        editor.putInt("104002worldimagenumber",5);

        editor.putString("105001name","Black Sea Nettle");
        editor.putString("105001image","items_food_shellfish_blackseanettle");
        editor.putString("105001info","The first and only cooperating jellyfish, by transfering electrical energi to weaker individuals, they have found a way to overcome their circumstantial environmental conditions, which generally is the most crucial aspect for survival.");
        editor.putString("105001category","Food - Shellfish");
        editor.putInt("105001worldimagenumber",6);

        editor.putString("105002name","Golden Gulper");
        editor.putString("105002image","items_food_fish_goldengulper");
        editor.putString("105002info","A common fish populating the oceans. Nothin more to it really... it's just a bloody fish.");
        editor.putString("105002category","Food - Fish");
        // Last record with its own world image: slot 7 names "worldfood_105002".
        editor.putInt("105002worldimagenumber",7);

        editor.putString("202101name","Lingonberries");
        editor.putString("202101image","items_food_berries_lingonberries");
        editor.putString("202101info","Very nutritious berries originated from north of the wall.");
        editor.putString("202101category","Food - Berries");
        // From this record on, every six-digit food uses worldimagenumber 10. That number is
        // outside the 0 to 7 range of the explore_object_food_image keys written above.
        editor.putInt("202101worldimagenumber",10);

        editor.putString("202201name","Alligators Tail");
        editor.putString("202201image","items_food_meat_alligatorstail");
        editor.putString("202201info","The most meaty part of these ancient beasts, alligators can be found lurking within lakes.");
        editor.putString("202201category","Food - Meat");
        editor.putInt("202201worldimagenumber",10);

        editor.putString("203101name","Gryphon Egg");
        editor.putString("203101image","items_food_egg_gryphonegg");
        editor.putString("203101info","These well hidden eggs can be found inside cracks high up in the mountains.");
        editor.putString("203101category","Food - Egg");
        editor.putInt("203101worldimagenumber",10);

        editor.putString("203201name","Silvertorch Cactus");
        editor.putString("203201image","items_food_greens_silvertorchcactus");
        editor.putString("203201info","Left untouched by most other species the Silvertorch Cactus is still hard to find as it demands specific surrounding conditions to grow.");
        editor.putString("203201category","Food - Greens");
        editor.putInt("203201worldimagenumber",10);

        editor.putString("204101name","Frozen Skymushroom");
        editor.putString("204101image","items_food_mushroom_frozenskymushroom");
        editor.putString("204101info","Grows only during rarely occuring temporary mild climate, when the temperature allows the ice to melt and spores to grow, the mushrooms are then conserved inside the ice, sometimes for hundreds of years");
        editor.putString("204101category","Food - Mushroom");
        editor.putInt("204101worldimagenumber",10);

        editor.putString("204201name","Frostgiants Heart");
        editor.putString("204201image","items_food_intrails_frostgiantsheart");
        editor.putString("204201info","Frostgiants inhabits the large caves in the mountains, they prefer the cold climate as they take down large animals and uses the ice for conservation during the long periods they need to regain their strength.");
        editor.putString("204201category","Food - Intrails");
        editor.putInt("204201worldimagenumber",10);

        editor.putString("205101name","Goliath Octopus");
        editor.putString("205101image","items_food_shellfish_goliathoctopus");
        editor.putString("205101info","Found in the depths of the oceans");
        editor.putString("205101category","Food - Shellfish");
        editor.putInt("205101worldimagenumber",10);

        editor.putString("205201name","Sea Serpents Fin");
        editor.putString("205201image","items_food_fish_seaserpentsfin");
        editor.putString("205201info","Sea Serpents usually circles island shores in search for small sharks");
        editor.putString("205201category","Food - Fish");
        editor.putInt("205201worldimagenumber",10);

        editor.putString("302101name","Translucent Mushroom");
        editor.putString("302101image","items_food_mushroom_translucentmushroom");
        editor.putString("302101info","Very rare magical mushroom.");
        editor.putString("302101category","Food - Mushroom");
        editor.putInt("302101worldimagenumber",10);

        editor.putString("302201name","Ancient Stone Turtle");
        editor.putString("302201image","items_food_shellfish_ancientstoneturtle");
        editor.putString("302201info","These rare turtles lays their eggs in the soft soil around lakes and returns to inhabit the lake to safeguard its offspring and finally guides them to the ocean.");
        editor.putString("302201category","Food - Shellfish");
        editor.putInt("302201worldimagenumber",10);

        editor.putString("303101name","Emerald Berries");
        editor.putString("303101image","items_food_berries_emeraldberries");
        editor.putString("303101info","As the name implies, the color of these berries are rarely seen in nature naturally, it holds some unique effects");
        editor.putString("303101category","Food - Berries");
        editor.putInt("303101worldimagenumber",10);

        editor.putString("303201name","Duneworm Spawn");
        editor.putString("303201image","items_food_meat_dunewormspawn");
        editor.putString("303201info","Despite the fact that the adult duneworms are ginormous their offspring is suprisingly small, but extremely hard to find as they usually stays some 10 meters below ground.");
        editor.putString("303201category","Food - Meat");
        editor.putInt("303201worldimagenumber",10);

        editor.putString("304101name","Methuselahs Beard");
        editor.putString("304101image","items_food_greens_methuselahsbeard");
        editor.putString("304101info","Hangs from fir tree branches, swaying as the whistling freezing winds tells tales of old.");
        editor.putString("304101category","Food - Greens");
        editor.putInt("304101worldimagenumber",10);

        editor.putString("304201name","Frostwyvern Egg");
        editor.putString("304201image","items_food_egg_frostwyvernegg");
        editor.putString("304201info","As a distant relative to the Dragons, the frostwyvern eggs contains all amino acids needed by any dragon.");
        editor.putString("304201category","Food - Egg");
        editor.putInt("304201worldimagenumber",10);

        editor.putString("305101name","Abyssal Piranha");
        editor.putString("305101image","items_food_fish_abyssalpiranha");
        editor.putString("305101info","The translucent substances contained in the piranhas scales holds some unique properties.");
        editor.putString("305101category","Food - Fish");
        editor.putInt("305101worldimagenumber",10);

        editor.putString("305201name","Brain of the Naga");
        editor.putString("305201image","items_food_intrails_brainofthenaga");
        editor.putString("305201info","The highly developed brain of the Naga contributes for a great complement to the dragons diet.");
        editor.putString("305201category","Food - Intrails");
        editor.putInt("305201worldimagenumber",10);

        // Three-digit ids use a second record layout, which adds rarity and rarityvalue. Entry 000
        // is the locked-slot placeholder. Its rarity and category are empty and it has no
        // rarityvalue key, so getInt on "000rarityvalue" returns whatever default the caller
        // passes.
        editor.putString("000name","Slot Locked");
        editor.putString("000image","slotlock");
        editor.putString("000info","To unlock more slots, dragon needs to gain endurance");
        editor.putString("000rarity","");
        editor.putString("000category","");

        editor.putString("001name","Cliffberries");
        // This record reuses the cloudberries image under a different name. Any image value only
        // has to be a drawable name, so two ids may share one.
        editor.putString("001image","items_food_berries_cloudberries");
        editor.putString("001info","These sour berries grows on the harsh and dry mountainridges.");
        editor.putString("001rarity","Uncommon");
        // The rarity text and rarityvalue are paired the same way in every three-digit record:
        // Common 2, Uncommon 3, Rare 4, Mythical 5, Legendary 6. A new record should keep this
        // pairing.
        editor.putInt("001rarityvalue",3);
        editor.putString("001category","Food - Berries");

        editor.putString("002name","Bearflank");
        editor.putString("002image","items_food_meat_bearflank");
        editor.putString("002info","Bears thrives within the deepest of forests.");
        editor.putString("002rarity","Common");
        editor.putInt("002rarityvalue",2);
        editor.putString("002category","Food - Meat");

        editor.putString("003name","Grapes");
        editor.putString("003image","items_food_fruit_grapes");
        editor.putString("003info","Grape Vines can be found growing on semi-dry sunny fields.");
        editor.putString("003rarity","Common");
        editor.putInt("003rarityvalue",2);
        editor.putString("003category","Food - Fruit");

        editor.putString("004name","Lizard Egg");
        editor.putString("004image","items_food_egg_lizardegg");
        editor.putString("004info","Lizards can be found almost anywhere, but their eggs is carefully hidden making them a rare meal");
        editor.putString("004rarity","Rare");
        editor.putInt("004rarityvalue",4);
        editor.putString("004category","Food - Egg");

        editor.putString("005name","Sunfish");
        editor.putString("005image","items_food_fish_sunfish");
        editor.putString("005info","A rare delicacy found along the coastlines");
        editor.putString("005rarity","Rare");
        editor.putInt("005rarityvalue",4);
        editor.putString("005category","Food - Fish");

        editor.putString("006name","Troll Eye");
        editor.putString("006image","items_food_intrails_trolleye");
        editor.putString("006info","Trolls are roaming the prairies.");
        editor.putString("006rarity","Common");
        editor.putInt("006rarityvalue",2);
        editor.putString("006category","Food - Intrails");

        editor.putString("007name","Starflower");
        editor.putString("007image","items_food_greens_starflower");
        editor.putString("007info","This is a truly rare flower, growing only in caves lightened by sunshafts");
        editor.putString("007rarity","Mythical");
        editor.putInt("007rarityvalue",5);
        editor.putString("007category","Food - Greens");

        editor.putString("008name","Wildleaf");
        editor.putString("008image","items_food_greens_wildleaf");
        editor.putString("008info","Violet Wildtrees are usually growing in mountaincracks.");
        editor.putString("008rarity","Common");
        editor.putInt("008rarityvalue",2);
        editor.putString("008category","Food - Greens");

        editor.putString("009name","Eye of Eden");
        editor.putString("009image","items_food_fruit_eyeofeden");
        // From 009 through 016 the info text is the literal string "NONE", not an empty value.
        editor.putString("009info","NONE");
        editor.putString("009rarity","Legendary");
        // Legendary carries rarityvalue 6. The same pairing holds for 010.
        editor.putInt("009rarityvalue",6);
        editor.putString("009category","Food - Fruit");

        editor.putString("010name","Ocean Spirit");
        editor.putString("010image","items_food_fish_oceanspirit");
        editor.putString("010info","NONE");
        editor.putString("010rarity","Legendary");
        editor.putInt("010rarityvalue",6);
        editor.putString("010category","Food - Fish");

        editor.putString("011name","Gulper");
        editor.putString("011image","items_food_fish_gulper");
        editor.putString("011info","NONE");
        editor.putString("011rarity","Uncommon");
        editor.putInt("011rarityvalue",3);
        editor.putString("011category","Food - Fish");

        editor.putString("012name","Jelly of the Depth");
        editor.putString("012image","items_food_fish_jellyofthedepth");
        editor.putString("012info","NONE");
        editor.putString("012rarity","Rare");
        editor.putInt("012rarityvalue",4);
        editor.putString("012category","Food - Fish");

        editor.putString("013name","Vulture Breast");
        editor.putString("013image","items_food_meat_vulturebreast");
        editor.putString("013info","NONE");
        editor.putString("013rarity","Common");
        editor.putInt("013rarityvalue",2);
        editor.putString("013category","Food - Meat");

        editor.putString("014name","Giant Carrot");
        editor.putString("014image","items_food_greens_giantcarrot");
        editor.putString("014info","NONE");
        editor.putString("014rarity","Uncommon");
        editor.putInt("014rarityvalue",3);
        editor.putString("014category","Food - Greens");

        editor.putString("015name","Ruby Cray");
        editor.putString("015image","items_food_fish_rubycray");
        editor.putString("015info","NONE");
        editor.putString("015rarity","Rare");
        editor.putInt("015rarityvalue",4);
        editor.putString("015category","Food - Fish");

        editor.putString("016name","Bison Leg");
        editor.putString("016image","items_food_meat_bisonleg");
        editor.putString("016info","NONE");
        editor.putString("016rarity","Common");
        editor.putInt("016rarityvalue",2);
        editor.putString("016category","Food - Meat");

        //effects

        //effect+

        editor.putString("e101name","Pack Mule");
        // Effect records are keyed by "e", a tier digit and a two-digit number, so e101 to e108
        // form the first tier. Each record has eight fields. stat1mod and dur are stored with
        // putFloat and must be read with getFloat; the other six are strings.
        editor.putString("e101image","effect_packmule");
        editor.putString("e101info","Increases the amount of carrying slots available.");
        editor.putString("e101stat1type","Slots");
        // stat1mod is the amount, and stat1modtype its unit text: empty, "%", "AP" or "Units" in
        // this file.
        editor.putFloat("e101stat1mod",0);
        editor.putString("e101stat1modtype","");
        // dur is a number paired with the durtype text. Across the records the pairs include 3
        // "Times", 100 "MP", 3 "Feedings", 3 "BP" and 3 "Permanent".
        editor.putFloat("e101dur",3);
        editor.putString("e101durtype","Permanent");

        editor.putString("e102name","Training Spirit");
        editor.putString("e102image","effect_trainingspirit");
        editor.putString("e102info","Allows your dragon to train without spending actionpoints a number of times, this training yields no experience.");
        editor.putString("e102stat1type","Train for");
        editor.putFloat("e102stat1mod",0);
        editor.putString("e102stat1modtype","AP");
        editor.putFloat("e102dur",3);
        // Here dur counts uses: 3 "Times" of training without spending action points.
        editor.putString("e102durtype","Times");

        editor.putString("e103name","Soulvault");
        editor.putString("e103image","effect_soulvault");
        editor.putString("e103info","Increases the dragons mana in battles.");
        editor.putString("e103stat1type","Mana");
        editor.putFloat("e103stat1mod",0f);
        editor.putString("e103stat1modtype","%");
        editor.putFloat("e103dur",3);
        editor.putString("e103durtype","Permanent");

        editor.putString("e104name","Eagle Eye");
        editor.putString("e104image","effect_eagleeye");
        editor.putString("e104info","Increases your dragons light radius by a number of units");
        editor.putString("e104stat1type","Light Radius");
        // Example pairing: an increase of 1 "Units" of light radius, with a duration of 100 "MP".
        editor.putFloat("e104stat1mod",1);
        editor.putString("e104stat1modtype","Units");
        editor.putFloat("e104dur",100);
        editor.putString("e104durtype","MP");

        editor.putString("e105name","Adventurous");
        editor.putString("e105image","effect_adventurous");
        editor.putString("e105info","Increases your dragons available movement points by an amount.");
        editor.putString("e105stat1type","Move Points");
        // This record carries an amount of 20 but no duration: dur is 0 and durtype is empty. e106
        // and e107 use the same empty-duration form.
        editor.putFloat("e105stat1mod",20f);
        editor.putString("e105stat1modtype","");
        editor.putFloat("e105dur",0);
        editor.putString("e105durtype","");

        editor.putString("e106name","Eagerness");
        editor.putString("e106image","effect_eagerness");
        editor.putString("e106info","Increases your dragons available action points by an amount.");
        editor.putString("e106stat1type","Action Points");
        // A fractional float amount, with an empty unit text.
        editor.putFloat("e106stat1mod",0.6f);
        editor.putString("e106stat1modtype","");
        // The argument runs across two lines; the value stored is 0.
        editor.putFloat("e106dur",0
        );
        editor.putString("e106durtype","");

        editor.putString("e107name","Bloodlust");
        editor.putString("e107image","effect_bloodlust");
        editor.putString("e107info","Increases your dragons available battle points by an amount.");
        editor.putString("e107stat1type","Battle Points");
        editor.putFloat("e107stat1mod",0f);
        editor.putString("e107stat1modtype","");
        editor.putFloat("e107dur",0);
        editor.putString("e107durtype","");

        editor.putString("e108name","Constitution of the Sublime");
        editor.putString("e108image","effect_constitutionofthesublime");
        editor.putString("e108info","Increases the dragons health in battles.");
        editor.putString("e108stat1type","Health");
        editor.putFloat("e108stat1mod",0f);
        editor.putString("e108stat1modtype","%");
        editor.putFloat("e108dur",3);
        editor.putString("e108durtype","Permanent");

        //effect ++

        editor.putString("e201name","Diamond Scales");
        // Second tier, e201 to e208. Most records here use "%" as the unit and "Permanent" as the
        // duration type.
        editor.putString("e201image","effect_diamondscales");
        editor.putString("e201info","Thickens the dragons skin thus increasing dragonscale by an amount.");
        editor.putString("e201stat1type","Dragonscale");
        editor.putFloat("e201stat1mod",0);
        editor.putString("e201stat1modtype","%");
        editor.putFloat("e201dur",3);
        editor.putString("e201durtype","Permanent");

        editor.putString("e202name","Fortune of the Bold");
        editor.putString("e202image","effect_fortuneofthebold");
        editor.putString("e202info","Increases the chance of a fortuitous action in battles.");
        editor.putString("e202stat1type","Opportunism");
        editor.putFloat("e202stat1mod",0);
        editor.putString("e202stat1modtype","%");
        editor.putFloat("e202dur",3);
        editor.putString("e202durtype","Permanent");

        editor.putString("e203name","Lightning reflexes");
        editor.putString("e203image","effect_lightningreflexes");
        editor.putString("e203info","Increasing the dragons ability to dodge in battles.");
        editor.putString("e203stat1type","Dodge");
        editor.putFloat("e203stat1mod",0);
        editor.putString("e203stat1modtype","%");
        editor.putFloat("e203dur",3);
        editor.putString("e203durtype","Permanent");

        editor.putString("e204name","Unwavering purpose");
        editor.putString("e204image","effect_unwaveringpurpose");
        editor.putString("e204info","Increases the dragons willpower.");
        editor.putString("e204stat1type","Willpower");
        editor.putFloat("e204stat1mod",0);
        editor.putString("e204stat1modtype","%");
        editor.putFloat("e204dur",3);
        editor.putString("e204durtype","Permanent");

        editor.putString("e205name","Echoes of Eternity");
        editor.putString("e205image","effect_echoesofeternity");
        editor.putString("e205info","Increases the dragons magic persistence.");
        editor.putString("e205stat1type","Magic Persistence");
        editor.putFloat("e205stat1mod",0);
        editor.putString("e205stat1modtype","%");
        editor.putFloat("e205dur",3);
        editor.putString("e205durtype","Permanent");

        editor.putString("e206name","Sage of the Wild");
        editor.putString("e206image","effect_sageofthewild");
        // The info text describes a chance that applies to common food and is reduced per rarity
        // step. The stored amount itself is 0.
        editor.putString("e206info","Increases the dragons chance to successfully hunt creatures and harvest plants. The percentage refers to common food, the chance is reduced by 40% per food rarity");
        editor.putString("e206stat1type","Chance");
        editor.putFloat("e206stat1mod",0);
        editor.putString("e206stat1modtype","%");
        editor.putFloat("e206dur",3);
        editor.putString("e206durtype","Permanent");

        editor.putString("e207name","Craving");
        editor.putString("e207image","effect_craving");
        editor.putString("e207info","Increases the effect & duration of effects gained while feeding by a percentage during a number of feedings.");
        editor.putString("e207stat1type","Effectbonus");
        // Amount 15 "%" with duration 3 "Feedings", the only record using that duration type.
        editor.putFloat("e207stat1mod",15f);
        editor.putString("e207stat1modtype","%");
        editor.putFloat("e207dur",3);
        editor.putString("e207durtype","Feedings");

        editor.putString("e208name","Memory Chamber");
        editor.putString("e208image","effect_memorychamber");
        editor.putString("e208info","Regain a percentage of the experience penalty when loosing a battle.");
        editor.putString("e208stat1type","Recover Exp");
        editor.putFloat("e208stat1mod",0);
        editor.putString("e208stat1modtype","%");
        editor.putFloat("e208dur",3);
        // Duration counted in "BP".
        editor.putString("e208durtype","BP");


        //effect +++

        editor.putString("e301name","Enlighten");
        // Third tier, e301 to e308.
        editor.putString("e301image","effect_enlighten");
        editor.putString("e301info","Increases your dragons current experience rate from spending action points. Example: exp rate: +15%, This means that for all experience gained from spending action points is multiplied by 1.15");
        editor.putString("e301stat1type","Exp rate");
        // Following the rule in the info text, the stored amount of 10 with unit "%" reads as an
        // experience rate of +10%, which is a multiplier of 1.10.
        editor.putFloat("e301stat1mod",10);
        editor.putString("e301stat1modtype","%");
        editor.putFloat("e301dur",3);
        editor.putString("e301durtype","Permanent");

        editor.putString("e302name","Soul Reaver");
        editor.putString("e302image","effect_soulreaver");
        // The info example mentions "dur: 5 BP", but the stored duration is 3 with durtype
        // "Permanent". The example is text only.
        editor.putString("e302info","Increases your dragons current experience rate from spending battle points. Example: exp rate: +15% dur: 5 BP, This means that for all experience gained from spending battle points is multiplied by 1.15");
        editor.putString("e302stat1type","Exp rate");
        editor.putFloat("e302stat1mod",0);
        editor.putString("e302stat1modtype","%");
        editor.putFloat("e302dur",3);
        editor.putString("e302durtype","Permanent");

        editor.putString("e303name","Swiftness");
        editor.putString("e303image","effect_swiftness");
        editor.putString("e303info","Decreases the cost of movementpoint when flying by a percentage, allowing the dragon to cover more terrain with the same amount of MP");
        editor.putString("e303stat1type","MP Cost Reduction");
        // A fractional amount, 7.5 "%". Its dur is 40 while durtype is "Permanent".
        editor.putFloat("e303stat1mod",7.5f);
        editor.putString("e303stat1modtype","%");
        editor.putFloat("e303dur",40);
        editor.putString("e303durtype","Permanent");

        editor.putString("e304name","Undying flames");
        editor.putString("e304image","effect_undyingflames");
        editor.putString("e304info","Reignites projectiles after collision, regaining a percentage of lost power");
        editor.putString("e304stat1type","Regrowth");
        editor.putFloat("e304stat1mod",0);
        editor.putString("e304stat1modtype","%");
        editor.putFloat("e304dur",3);
        editor.putString("e304durtype","Permanent");

        editor.putString("e305name","Master of Evocation");
        editor.putString("e305image","effect_masterofevocation");
        editor.putString("e305info","Increasing power of all battleskills.");
        editor.putString("e305stat1type","Power");
        editor.putFloat("e305stat1mod",0);
        editor.putString("e305stat1modtype","%");
        editor.putFloat("e305dur",3);
        editor.putString("e305durtype","Permanent");

        editor.putString("e306name","Eye of the beholder");
        editor.putString("e306image","effect_eyeofthebeholder");
        editor.putString("e306info","Gains a percentage of the experience needed for your dragon to reach the next level.");
        editor.putString("e306stat1type","Percentage");
        // Amount 10 "%" with an empty duration, the same form as e105 to e107.
        editor.putFloat("e306stat1mod",10f);
        editor.putString("e306stat1modtype","%");
        editor.putFloat("e306dur",0);
        editor.putString("e306durtype","");

        editor.putString("e307name","Master of Aroma");
        editor.putString("e307image","effect_masterofaroma");
        editor.putString("e307info","Increases the chances of getting higher qualities of food while hunting, the percentage refers to the probability of getting the highest attainable quality of a common rarity and doubles for every lesser quality, and is reduced by 40% for every higher rarity.");
        editor.putString("e307stat1type","Chance");
        editor.putFloat("e307stat1mod",0);
        editor.putString("e307stat1modtype","%");
        editor.putFloat("e307dur",3);
        editor.putString("e307durtype","Permanent");

        editor.putString("e308name","Precise channeling");
        editor.putString("e308image","effect_precisechanneling");
        editor.putString("e308info","Reduces the manacost of all battleskills.");
        editor.putString("e308stat1type","Manacost reduction");
        editor.putFloat("e308stat1mod",0);
        editor.putString("e308stat1modtype","%");
        editor.putFloat("e308dur",3);
        editor.putString("e308durtype","Permanent");

        //terrain
        //crossterrain
        editor.putString("crossterrain51","explore_terrain_dirt_n_ne_nw");
        editor.putString("crossterrain52","explore_terrain_dirt_n_ne_s_nw");
        editor.putString("crossterrain53","explore_terrain_dirt_n_ne_s_sw_nw");
        editor.putString("crossterrain54","explore_terrain_dirt_n_ne_s_sw");
        editor.putString("crossterrain55","explore_terrain_dirt_n_ne_s");
        editor.putString("crossterrain56","explore_terrain_dirt_n_ne_se_nw");
        editor.putString("crossterrain57","explore_terrain_dirt_n_ne_se_s_nw");
        editor.putString("crossterrain58","explore_terrain_dirt_n_ne_se_s_sw");
        editor.putString("crossterrain59","explore_terrain_dirt_n_ne_se_s");
        editor.putString("crossterrain60","explore_terrain_dirt_n_ne_se_sw_nw");
        editor.putString("crossterrain61","explore_terrain_dirt_n_ne_se_sw");
        editor.putString("crossterrain62","explore_terrain_dirt_n_ne_se");
        editor.putString("crossterrain63","explore_terrain_dirt_n_ne_sw_nw");
        editor.putString("crossterrain64","explore_terrain_dirt_n_ne_sw");
        editor.putString("crossterrain65","explore_terrain_dirt_n_ne");
        editor.putString("crossterrain66","explore_terrain_dirt_n_nw");
        editor.putString("crossterrain67","explore_terrain_dirt_n_s_nw");
        editor.putString("crossterrain68","explore_terrain_dirt_n_s_sw");
        editor.putString("crossterrain69","explore_terrain_dirt_n_s");
        editor.putString("crossterrain70","explore_terrain_dirt_n_se_nw");
        editor.putString("crossterrain71","explore_terrain_dirt_n_se_s_sw_nw");
        editor.putString("crossterrain72","explore_terrain_dirt_n_se_s");
        editor.putString("crossterrain73","explore_terrain_dirt_n_se_sw");
        editor.putString("crossterrain74","explore_terrain_dirt_n_se");
        editor.putString("crossterrain75","explore_terrain_dirt_n_sw_nw");
        editor.putString("crossterrain76","explore_terrain_dirt_n_sw");
        // Single-direction tiles sit at 77 (n), 89 (ne), 90 (nw), 94 (s), 101 (se) and 103 (sw).
        // These six are the ones given extra images and variance entries below.
        editor.putString("crossterrain77","explore_terrain_dirt_n");
        editor.putString("crossterrain78","explore_terrain_dirt_ne_nw");
        editor.putString("crossterrain79","explore_terrain_dirt_ne_s_nw");
        editor.putString("crossterrain80","explore_terrain_dirt_ne_s_sw");
        editor.putString("crossterrain81","explore_terrain_dirt_ne_s");
        editor.putString("crossterrain82","explore_terrain_dirt_ne_se_nw");
        editor.putString("crossterrain83","explore_terrain_dirt_ne_se_s_sw_nw");
        editor.putString("crossterrain84","explore_terrain_dirt_ne_se_s");
        editor.putString("crossterrain85","explore_terrain_dirt_ne_se_sw");
        editor.putString("crossterrain86","explore_terrain_dirt_ne_se");
        editor.putString("crossterrain87","explore_terrain_dirt_ne_sw_nw");
        editor.putString("crossterrain88","explore_terrain_dirt_ne_sw");
        editor.putString("crossterrain89","explore_terrain_dirt_ne");
        editor.putString("crossterrain90","explore_terrain_dirt_nw");
        editor.putString("crossterrain91","explore_terrain_dirt_s_nw");
        editor.putString("crossterrain92","explore_terrain_dirt_s_sw_nw");
        editor.putString("crossterrain93","explore_terrain_dirt_s_sw");
        editor.putString("crossterrain94","explore_terrain_dirt_s");
        editor.putString("crossterrain95","explore_terrain_dirt_se_nw");
        editor.putString("crossterrain96","explore_terrain_dirt_se_s_nw");
        editor.putString("crossterrain97","explore_terrain_dirt_se_s_sw");
        editor.putString("crossterrain98","explore_terrain_dirt_se_s");
        editor.putString("crossterrain99","explore_terrain_dirt_se_sw_nw");
        editor.putString("crossterrain100","explore_terrain_dirt_se_sw");
        editor.putString("crossterrain101","explore_terrain_dirt_se");
        editor.putString("crossterrain102","explore_terrain_dirt_sw_nw");
        editor.putString("crossterrain103","explore_terrain_dirt_sw");
        // All six directions together; entry 126 below is a second image for this tile.
        editor.putString("crossterrain104","explore_terrain_dirt_n_ne_se_s_sw_nw");
        editor.putString("crossterrain105","explore_terrain_dirt_ne_s_sw_nw");
        editor.putString("crossterrain106","explore_terrain_dirt_ne_se_sw_nw");
        editor.putString("crossterrain107","explore_terrain_dirt_ne_se_s_nw");
        editor.putString("crossterrain108","explore_terrain_dirt_ne_se_s_sw");
        editor.putString("crossterrain109","explore_terrain_dirt_n_s_sw_nw");
        editor.putString("crossterrain110","explore_terrain_dirt_se_s_sw_nw");
        editor.putString("crossterrain111","explore_terrain_dirt_n_se_sw_nw");
        editor.putString("crossterrain112","explore_terrain_dirt_n_se_s_sw");
        editor.putString("crossterrain113","explore_terrain_dirt_n_se_s_nw");
        // Entries 114 to 125 give "_2" and "_3" images for the six single-direction tiles, in
        // pairs and in the order n, nw, s, se, ne, sw.
        editor.putString("crossterrain114","explore_terrain_dirt_n_2");
        editor.putString("crossterrain115","explore_terrain_dirt_n_3");
        editor.putString("crossterrain116","explore_terrain_dirt_nw_2");
        editor.putString("crossterrain117","explore_terrain_dirt_nw_3");
        editor.putString("crossterrain118","explore_terrain_dirt_s_2");
        editor.putString("crossterrain119","explore_terrain_dirt_s_3");
        editor.putString("crossterrain120","explore_terrain_dirt_se_2");
        editor.putString("crossterrain121","explore_terrain_dirt_se_3");
        editor.putString("crossterrain122","explore_terrain_dirt_ne_2");
        editor.putString("crossterrain123","explore_terrain_dirt_ne_3");
        editor.putString("crossterrain124","explore_terrain_dirt_sw_2");
        editor.putString("crossterrain125","explore_terrain_dirt_sw_3");

        // A second image for the all-direction tile at 104. It has no "_3" counterpart.
        editor.putString("crossterrain126","explore_terrain_dirt_n_ne_se_s_sw_nw_2");


        //crossterrain variances
        editor.putInt("crossterrain77variance1",77);
        // Variance groups are keyed by the base tile index. In each group, variance1 repeats that
        // index and the next entries hold negative ints. The groups follow the same order as the
        // "_2" and "_3" images: n (77), nw (90), s (94), se (101), ne (89), sw (103).
        editor.putInt("crossterrain77variance2",-22);
        editor.putInt("crossterrain77variance3",-23);
        // Group for nw (90). Its two negative values continue the sequence from the n group.
        editor.putInt("crossterrain90variance1",90);
        editor.putInt("crossterrain90variance2",-24);
        editor.putInt("crossterrain90variance3",-25);
        editor.putInt("crossterrain94variance1",94);
        editor.putInt("crossterrain94variance2",-26);
        editor.putInt("crossterrain94variance3",-27);
        editor.putInt("crossterrain101variance1",101);
        editor.putInt("crossterrain101variance2",-28);
        editor.putInt("crossterrain101variance3",-29);
        editor.putInt("crossterrain89variance1",89);
        editor.putInt("crossterrain89variance2",-30);
        editor.putInt("crossterrain89variance3",-31);
        editor.putInt("crossterrain103variance1",103);
        editor.putInt("crossterrain103variance2",-32);
        editor.putInt("crossterrain103variance3",-33);
        // The all-direction tile at 104 has only variance1 and variance2, matching its single
        // extra image at 126.
        editor.putInt("crossterrain104variance1",104);
        editor.putInt("crossterrain104variance2",-34);

        //fog
        editor.putString("fog0","explore_terrain_fog_1");
        // fog0 is the plain fog tile. For K from 1 to 63, fogK uses the same direction suffix as
        // crossterrain(K + 50). For example, fog1 and crossterrain51 are both "n_ne_nw", and fog54
        // and crossterrain104 are both the full six-direction set.
        editor.putString("fog1","explore_terrain_fog_n_ne_nw");
        editor.putString("fog2","explore_terrain_fog_n_ne_s_nw");
        editor.putString("fog3","explore_terrain_fog_n_ne_s_sw_nw");
        editor.putString("fog4","explore_terrain_fog_n_ne_s_sw");
        editor.putString("fog5","explore_terrain_fog_n_ne_s");
        editor.putString("fog6","explore_terrain_fog_n_ne_se_nw");
        editor.putString("fog7","explore_terrain_fog_n_ne_se_s_nw");
        editor.putString("fog8","explore_terrain_fog_n_ne_se_s_sw");
        editor.putString("fog9","explore_terrain_fog_n_ne_se_s");
        editor.putString("fog10","explore_terrain_fog_n_ne_se_sw_nw");
        editor.putString("fog11","explore_terrain_fog_n_ne_se_sw");
        editor.putString("fog12","explore_terrain_fog_n_ne_se");
        editor.putString("fog13","explore_terrain_fog_n_ne_sw_nw");
        editor.putString("fog14","explore_terrain_fog_n_ne_sw");
        editor.putString("fog15","explore_terrain_fog_n_ne");
        editor.putString("fog16","explore_terrain_fog_n_nw");
        editor.putString("fog17","explore_terrain_fog_n_s_nw");
        editor.putString("fog18","explore_terrain_fog_n_s_sw");
        editor.putString("fog19","explore_terrain_fog_n_s");
        editor.putString("fog20","explore_terrain_fog_n_se_nw");
        editor.putString("fog21","explore_terrain_fog_n_se_s_sw_nw");
        editor.putString("fog22","explore_terrain_fog_n_se_s");
        editor.putString("fog23","explore_terrain_fog_n_se_sw");
        editor.putString("fog24","explore_terrain_fog_n_se");
        editor.putString("fog25","explore_terrain_fog_n_sw_nw");
        editor.putString("fog26","explore_terrain_fog_n_sw");
        editor.putString("fog27","explore_terrain_fog_n");
        editor.putString("fog28","explore_terrain_fog_ne_nw");
        editor.putString("fog29","explore_terrain_fog_ne_s_nw");
        editor.putString("fog30","explore_terrain_fog_ne_s_sw");
        editor.putString("fog31","explore_terrain_fog_ne_s");
        editor.putString("fog32","explore_terrain_fog_ne_se_nw");
        editor.putString("fog33","explore_terrain_fog_ne_se_s_sw_nw");
        editor.putString("fog34","explore_terrain_fog_ne_se_s");
        editor.putString("fog35","explore_terrain_fog_ne_se_sw");
        editor.putString("fog36","explore_terrain_fog_ne_se");
        editor.putString("fog37","explore_terrain_fog_ne_sw_nw");
        editor.putString("fog38","explore_terrain_fog_ne_sw");
        editor.putString("fog39","explore_terrain_fog_ne");
        editor.putString("fog40","explore_terrain_fog_nw");
        editor.putString("fog41","explore_terrain_fog_s_nw");
        editor.putString("fog42","explore_terrain_fog_s_sw_nw");
        editor.putString("fog43","explore_terrain_fog_s_sw");
        editor.putString("fog44","explore_terrain_fog_s");
        editor.putString("fog45","explore_terrain_fog_se_nw");
        editor.putString("fog46","explore_terrain_fog_se_s_nw");
        editor.putString("fog47","explore_terrain_fog_se_s_sw");
        editor.putString("fog48","explore_terrain_fog_se_s");
        editor.putString("fog49","explore_terrain_fog_se_sw_nw");
        editor.putString("fog50","explore_terrain_fog_se_sw");
        editor.putString("fog51","explore_terrain_fog_se");
        editor.putString("fog52","explore_terrain_fog_sw_nw");
        editor.putString("fog53","explore_terrain_fog_sw");
        // Matches crossterrain104. Entries 55 to 63 follow the same order as crossterrain105 to
        // 113.
        editor.putString("fog54","explore_terrain_fog_n_ne_se_s_sw_nw");
        editor.putString("fog55","explore_terrain_fog_ne_s_sw_nw");
        editor.putString("fog56","explore_terrain_fog_ne_se_sw_nw");
        editor.putString("fog57","explore_terrain_fog_ne_se_s_nw");
        editor.putString("fog58","explore_terrain_fog_ne_se_s_sw");
        editor.putString("fog59","explore_terrain_fog_n_s_sw_nw");
        editor.putString("fog60","explore_terrain_fog_se_s_sw_nw");
        editor.putString("fog61","explore_terrain_fog_n_se_sw_nw");
        editor.putString("fog62","explore_terrain_fog_n_se_s_sw");
        editor.putString("fog63","explore_terrain_fog_n_se_s_nw");

        // commit writes the clear and every put above in one synchronous step, blocking the
        // calling thread until the disk write ends. Its boolean result is not checked, so a failed
        // write goes unreported here.
        editor.commit();

        // Logged only after the commit call has returned, so the message appears once all the data
        // has been handed to the file.
        DebugLog.logVerbose("All"," Init");

    }


}
