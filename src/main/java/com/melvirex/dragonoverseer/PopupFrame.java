/*
 * Builds a popup out of SpriteView sprites: a background whose extra frames hold icon buttons, and
 * eight border tiles around it. build must run first, because it creates the sprites and fills
 * background and frameTiles. layoutFrame then places the border around the background's current
 * bounds, and touchAt and touchItem hit-test the background's frames. The background stays hidden
 * until layoutFrame runs with f true.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PopupFrame {

    Sprite[] frameTiles;
    int[] frameIds;
    int backgroundIndex;
    Sprite background;
    Context dialogContext;
    String[] iconNames;
    boolean enabled;
    BitmapFactory.Options dQ;
    BitmapLoader scaled;
    BitmapTransformer btt;
    //---------------------------------------------------------------------
    public PopupFrame(Context C, int bgi, int[] frame, BitmapFactory.Options rq, boolean enabled) {
        backgroundIndex = bgi;
        frameIds = frame;
        dialogContext = C;
        scaled = new BitmapLoader();
        btt = new BitmapTransformer();
        frameTiles = new Sprite[frame.length];
        dQ=rq;
        this.enabled = enabled;
        iconNames = new String[0];
    }
    public PopupFrame(Context C, int bgi, int[] frame, BitmapFactory.Options rq, boolean enabled, String[] iconNames) {
        this(C,bgi, frame, rq,enabled);
        this.iconNames = iconNames;
    }
    private void addIconButtons(int bF, int w, int h){

        //1st we set the background to the correct size and transparency
        background.setPosition(0, 0);
        background.setSize(w, h);
        background.setTintAlphaAt(0,165);

        //for each icon set sprite
        for(int i=0; i<iconNames.length; i++){
            //get bitmap
            int resId = dialogContext.getResources().getIdentifier(String.valueOf(iconNames[i]), "drawable", StartScreen.packageName);
            Bitmap icon = scaled.decodeSized( resId, DensityUtils.dpToPx(117), DensityUtils.dpToPx(50), dQ);
            Bitmap bmb = btt.scaleToDp(icon, 117, 50, true);
            background.addFrame(i + 1, bmb);
            //inactive for tint == transparent
            background.setActive(i + 1,false);
            background.resetSize(i + 1);
        }
        background.setDrawAllFrames(true);
        background.setDrawEnabled(false);


    }
    public void layoutFrame(boolean m, boolean f) {
        if (m) background.updateHeight();
        // The corners straddle the background's corners. With the background at (10, 10), sized
        // 200 by 100, and 20 by 20 corner tiles, x and y are 0 and the corners land at (0, 0),
        // (200, 0), (200, 100) and (0, 100). The top edge starts at (20, 0) with width 180.
        int x = background.getX() - frameTiles[0].getWidth2() / 2;
        int y = background.getY() - frameTiles[0].getHeight2() / 2;
        int w = background.getWidth2() - frameTiles[0].getWidth2();
        int h = background.getHeight2() - frameTiles[0].getHeight2();

        frameTiles[0].setPosition(x, y);
        frameTiles[0].setDrawEnabled(true);
        frameTiles[2].setPosition(background.getWidth2() + x, y);
        frameTiles[2].setDrawEnabled(true);
        frameTiles[4].setPosition(background.getWidth2() + x, background.getHeight2() + y);
        frameTiles[4].setDrawEnabled(true);
        frameTiles[6].setPosition(x, background.getHeight2() + y);
        frameTiles[6].setDrawEnabled(true);

        frameTiles[1].setPosition(frameTiles[0].getWidth2() + x, y);
        frameTiles[1].setSizeAll(w, frameTiles[1].getHeight2());
        frameTiles[1].setDrawEnabled(true);
        // Edge tiles 3 and 5 are shifted so their outer side lines up with the outer side of
        // corner 2 or corner 4, even when the edge is thinner than the corner.
        frameTiles[3].setPosition(background.getWidth2() + x + frameTiles[2].getWidth2() - frameTiles[3].getWidth2(), frameTiles[0].getHeight2() + y);
        frameTiles[3].setSizeAll(frameTiles[3].getWidth2(), h);
        frameTiles[3].setDrawEnabled(true);

        frameTiles[5].setPosition(frameTiles[0].getWidth2() + x, background.getHeight2() + y + frameTiles[4].getHeight2() - frameTiles[5].getHeight2());
        frameTiles[5].setSizeAll(w, frameTiles[5].getHeight2());
        frameTiles[5].setDrawEnabled(true);
        frameTiles[7].setPosition(x, y + frameTiles[0].getHeight2());
        frameTiles[7].setSizeAll(frameTiles[7].getWidth2(), h);
        frameTiles[7].setDrawEnabled(true);

        if (f) background.setDrawEnabled(true);
    }
    public boolean touchAt(int x, int y, boolean enforced){
        // Only frame 0 is tested, so a touch anywhere on the visible background counts.
        if (!background.isDrawEnabled())return false;
        if (background.containsPointAt(0, x, y, enforced)) {
            return true;
        }else{
            return false;
        }
    }
    public boolean touchItem(int i, int x, int y, boolean enforced){
        // Returns false for an index past the last frame, while the background is hidden, or while
        // that frame is inactive.
        if (i >= background.bitmaps.length) return false;
        if (!background.isDrawEnabled())return false;
        if (!background.isActive(i)) return false;
        if (background.containsPointAt(i, x, y, enforced)) {
            return true;
        }else{
            return false;
        }
    }
    public void build(SpriteView sv, int width, int height) {
        // The sprites are created at the given slots in sv.sprites and then read back from there;
        // frameIds needs at least eight entries.
        sv.addTextSprite(backgroundIndex, "popup_background_black", 5, 15);
        background = sv.sprites[backgroundIndex];
        addIconButtons(sv.baseFps, width, height);
        sv.addTextSprite(frameIds[0], "silverframe_corner_left_upper", 1, 1);
        sv.addTextSprite(frameIds[1], "silverframe_horizontal", 1, 1);
        sv.addTextSprite(frameIds[2], "silverframe_corner_right_upper", 1, 1);
        sv.addTextSprite(frameIds[3], "silverframe_vertical_right", 1, 1);
        sv.addTextSprite(frameIds[4], "silverframe_corner_right_lower", 1, 1);
        sv.addTextSprite(frameIds[5], "silverframe_horizontal_lower", 1, 1);
        sv.addTextSprite(frameIds[6], "silverframe_corner_left_lower", 1, 1);
        sv.addTextSprite(frameIds[7], "silverframe_vertical", 1, 1);

        //the eight frame pieces
        for (int i = 0; i < 8; i++) {
            frameTiles[i] = sv.sprites[frameIds[i]];
            // Border tiles start at 20 by 20 and stay hidden until layoutFrame shows them.
            frameTiles[i].setSize(20, 20);
            frameTiles[i].setDrawEnabled(false);
        }
    }
}
