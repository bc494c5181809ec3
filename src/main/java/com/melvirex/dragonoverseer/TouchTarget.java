/*
 * Holds the state of one touchable item: an id, a label, selected and pressed states, two extra
 * flags and a position. Its helpers act on a Sprite passed in rather than on a stored one.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Point;

	/**
	 * selected, pressed and hint are boxed Booleans. Both constructors set selected and pressed,
	 * so the getters can unbox them.
	 */
	public class TouchTarget {
		Boolean selected;
		Boolean pressed;
        Boolean hint;
		int id;
		String label;
		boolean enabled;
		boolean[] flags;
		Point position;
		public TouchTarget(){
			selected=false;
			pressed=false;
			flags=new boolean[2];
			position = new Point(0,0);
		}
		/**
		 * The sprite argument is not kept; only the id and position come from the arguments.
		 */
		public TouchTarget(Sprite target,int id,int x,int y){
			selected=false;
			pressed=false;
			flags=new boolean[2];
			position = new Point(x,y);
            flags[0] = false;
            flags[1] = false;
			this.id = id;
		}
		public boolean setImage(int b,Sprite s,Bitmap source){
			s.replaceBitmap(b, source);
			return true;
		}

        /**
         * Moves only the sprite; the position field here is unchanged.
         */
        public void moveView(Sprite s, int x, int y) {
            s.setPosition(x, y);

        }//move

        /**
         * Leaves the id, label and position as they are.
         */
        public void reset() {
            selected = false;
            pressed = false;
            flags[0] = false;
            flags[1] = false;
        }

        /**
         * Copies into this object's own Point and flags array, so it shares neither with b;
         * enabled and hint are not copied.
         */
        public void copyFrom(TouchTarget b) {
            this.id = b.getId();
            // The label is copied as is, so a null label stays null.
            this.label = b.getLabel();
            this.selected = b.isSelected();
            this.pressed = b.isPressed();
            this.flags[0] = b.flags[0];
            this.flags[1] = b.flags[1];
            this.position.x = b.getPosition().x;
            this.position.y = b.getPosition().y;
        }

        public Point getPosition() {
            return this.position;

        }

        public boolean isSelected() {
            return this.selected;

        }

        public boolean isPressed() {
            return this.pressed;
        }

        public int getId() {
            return this.id;
        }

        public String getLabel() {
            return this.label;
        }

    }//class
