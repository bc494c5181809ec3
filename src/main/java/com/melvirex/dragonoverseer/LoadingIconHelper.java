/*
 * Adds the loading icon sprite sheet to a battle or explore view and centres it on screen as a
 * 15-frame animation timed from the view's baseFps.
 */
package com.melvirex.dragonoverseer;

public class LoadingIconHelper {
	
	public static void showLoadingIcon (BattleCustomView view, int spriteId) {
		view.addAnimatedSprite (spriteId, "loading_icon_spritesheet", false, false, 1, 0, 960f, 64f, "DP", true);
		positionSprite (view.sprites[spriteId], view.baseFps);
	}
	
	public static void showLoadingIconExplore (ExploreCustomView view, int spriteId) {
		view.addAnimatedSprite (spriteId, "loading_icon_spritesheet", false, false, 1, 0, 960f, 64f, "DP", true);
		positionSprite (view.sprites[spriteId], view.baseFps);
	}
	
	private static void positionSprite(Sprite sprite, int baseFps) {
		sprite.setFrameCount (15);
		sprite.setFrameDelay (baseFps, 15);
		sprite.resetSize (0);
		// Subtracts half the sprite's size from half the screen size so that the icon's centre
		// sits at the screen centre.
		sprite.setPosition (StartScreen.screenWidth / 2 - (sprite.getWidth2()/2), StartScreen.screenHeight / 2 - (sprite.getHeight2()/2));
		sprite.setDrawEnabled (true);
	}

}
