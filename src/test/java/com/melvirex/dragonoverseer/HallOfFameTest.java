/*
 * Opens HomeHallofFame from the hub and checks the ranking list and its tab buttons. It reuses
 * HomePvPTest's helpers to build the hub, follow the intent it starts and tap at screen points.
 * names turns the visible rows into a comma list, with "-" for rows not drawn, so the order of the
 * list can be checked. Tabs are checked through the header row's third text line, and the manual
 * button through the intent it starts.
 */
package com.melvirex.dragonoverseer;

import static com.melvirex.dragonoverseer.HomePvPTest.follow;
import static com.melvirex.dragonoverseer.HomePvPTest.home;
import static com.melvirex.dragonoverseer.HomePvPTest.started;
import static com.melvirex.dragonoverseer.HomePvPTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.melvirex.dragonoverseer.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land") // the manifest keeps every screen in landscape
public class HallOfFameTest {

	/** A tap on a sprite of the scene (the head frame takes the touches; raw = screen coordinates). */
	static void tapSprite(HomeHallofFame fame, int sprite) {
		// The sprite's centre is computed in scene coordinates and passed as a raw screen point to
		// the head frame.
		Sprite s = fame.scene.sprites[sprite];
		tap(fame.findViewById(R.id.headframe), s.getX() + s.getWidth2() / 2f, s.getY() + s.getHeight2() / 2f);
	}

	/** The names shown in the list rows (row 0 is the header). */
	static String names(HomeHallofFame fame) {
		StringBuilder out = new StringBuilder();
		// Row 0 is the header, so rows run from 1 to effectCount inclusive.
		for (int i = 1; i <= fame.effectCount; i++) {
			Sprite row = fame.scene.sprites[fame.effectSprites[i]];
			out.append(row.isDrawEnabled() ? row.getTextLine(1) : "-").append(',');
		}
		return out.toString();
	}

	@Test
	public void rankingsOfTheServersDragonsWithTheirTabs() throws Exception {
		HomeDefault home = home();
		tap(home.findViewById(R.id.buttonhalloffame));
		HomeHallofFame fame = follow(home, HomeHallofFame.class);
		assertTrue(TestServer.waitFor(() -> fame.initialized, 15000));
		// The list must hold at least one entry and at most twenty.
		assertTrue(fame.effectCount >= 1 && fame.effectCount <= 20);
		// The new account's own dragon is expected first, and the joined names are the assertion
		// message.
		assertTrue(names(fame), names(fame).startsWith("Volroth,"));
		assertEquals("Power:", fame.scene.sprites[fame.effectSprites[0]].getTextLine(2));

		tapSprite(fame, fame.buttonSprites[0]); // pvp: wins, world
		assertEquals("Wins:", fame.scene.sprites[fame.effectSprites[0]].getTextLine(2));
		// A new account has no PvP record, so the first row's win share reads 0.0%.
		assertEquals("0.0%", fame.scene.sprites[fame.effectSprites[1]].getTextLine(2));
		tapSprite(fame, fame.buttonSprites[2]); // score
		assertEquals("Score:", fame.scene.sprites[fame.effectSprites[0]].getTextLine(2));
		tapSprite(fame, fame.buttonSprites[3]); // personal (own nation)
		// The personal tab still lists the account's dragon first.
		assertTrue(names(fame), names(fame).startsWith("Volroth,"));

		// Button 6 is the manual button; started returns the intent it opens.
		tapSprite(fame, fame.buttonSprites[6]);
		Intent manual = started(fame, OnlineManualActivity.class);
		assertEquals("https://game.example/modes/#halloffame", manual.getStringExtra("mode"));
	}
}
