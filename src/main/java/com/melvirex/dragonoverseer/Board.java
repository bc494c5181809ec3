/*
 * Marks which units of one shared sprite array overlap, checking every unit of a first index range
 * against every unit of a second. Screen size comes from StartScreen's trackers; units whose
 * offset position lies off screen are skipped, and the rest are compared as rectangles shrunk by
 * percentage insets. The flags array and rectangle fields are instance state rewritten by each
 * call, so a returned array changes on the next call.
 */
package com.melvirex.dragonoverseer;

public class Board {

    /**
     * Cleared at the start of each call and returned by reference; every index in either range
     * must be below 95.
     */
    boolean[] flags = new boolean[95];

	AnimatedSprite[] units;
	
	int unitLeft, unitRight, unitTop, unitBottom;
	int targetLeft, targetRight, targetTop, targetBottom;
	int insetX, insetY;
	int firstIndex = 0;
	int secondIndex = 0;
	
	public Board(AnimatedSprite[] theArray) {
		units = theArray;
	}
	
	public boolean[] detectCollisions (float[] offsetArrayX, float[] offsetArrayY, 
			int firstStatus, int firstStart, int firstEnd, 
			int secondStatus, int secondStart, int secondEnd, 
			int tightness, int tightnessY, int resolution) {

        // Integer division: a resolution of 256 gives 4, anything above 1024 gives 0 and is raised
        // to 1, and a resolution of 0 throws ArithmeticException.
        int relativeRes = Math.max(1, 1024 / resolution);
		int screenWidth = StartScreen.widthTracker.readIntRandom(relativeRes);
		int screenHeight = StartScreen.heightTracker.readIntRandom(relativeRes);
		
		for (int i=0; i < flags.length; i++) {
		  flags[i] = false;
		}
		
		int unitWidth;
		int unitHeight;
		
		// Sizes come from the first unit of each range only and serve every unit in that range.
		if (firstStatus == 1) {
			unitWidth = units[firstStart].widthValue.intValue;
			unitHeight = units[firstStart].heightValue.intValue;
		} else {
			unitWidth = units[firstStart].widthValue.readIntRandom(relativeRes);
			unitHeight = units[firstStart].heightValue.readIntRandom(relativeRes);
		}
		int targetWidth = units[secondStart].widthValue.readIntRandom(relativeRes);
		int targetHeight = units[secondStart].heightValue.readIntRandom(relativeRes);
		
		for (int i = firstStart; i < firstEnd + 1; i++) {
				
			//set proper offset
			if (firstStatus == -1) {
				// Status -1 takes the offset slot from each unit's own state; any other status is
				// itself the slot, so it must index both offset arrays.
				firstIndex = units[i].stateValue.readIntRandom(relativeRes);
			} else {
				firstIndex = firstStatus;
			}
			
			if (firstStatus == 1) {
				unitLeft = units[i].xPosValue.intValue + (int) offsetArrayX[firstIndex];
				// The first unit, like a target, may hang up to its full width off the left
				// edge.
				if (unitLeft < -unitWidth || unitLeft > screenWidth) {
					continue;
				}
				unitTop = units[i].yPosValue.intValue + (int) offsetArrayY[firstIndex];
				if (unitTop < -unitHeight || unitTop > screenHeight) {
					continue;
				}
			} else {
				unitLeft = units[i].xPosValue.readIntRandom(relativeRes) + (int) offsetArrayX[firstIndex];
				if (unitLeft < -unitWidth || unitLeft > screenWidth) {
					continue;
				}
				unitTop = units[i].yPosValue.readIntRandom(relativeRes) + (int) offsetArrayY[firstIndex];
				if (unitTop < -unitHeight || unitTop > screenHeight) {
					continue;
				}
			}
			
			unitRight = unitLeft + unitWidth;
			unitBottom = unitTop + unitHeight;
				
			for (int j = secondStart; j < secondEnd + 1; j++) {
			
				//set proper offset
				if (secondStatus == -1) {
					secondIndex = units[j].stateValue.readIntRandom(relativeRes);
				} else {
					secondIndex = secondStatus;
				}
				 
				targetLeft = units[j].xPosValue.readIntRandom(relativeRes) + (int) offsetArrayX[secondIndex];
				if (targetLeft < -targetWidth || targetLeft > screenWidth) {
					continue;
				}
				targetRight = targetLeft + targetWidth;
				targetTop = units[j].yPosValue.readIntRandom(relativeRes) + (int) offsetArrayY[secondIndex];
				if (targetTop < -targetHeight || targetTop > screenHeight) {
					continue;
				}
				targetBottom = targetTop + targetHeight;
					
				// Insets use the target's size and shrink both rectangles on every side: width 100
				// and tightness 20 give insetX 20, and unit 0..100 against target 50..150 passes
				// because 80 > 70.
				insetX = Math.round((float)targetWidth * ((float)tightness / (float)100));
				insetY = Math.round((float)targetHeight * ((float)tightnessY / (float)100));
				
				if (unitLeft + insetX < targetRight - insetX && unitRight - insetX > targetLeft + insetX) {
					if (unitTop + insetY < targetBottom - insetY && unitBottom - insetY > targetTop + insetY) { 				
						flags[i] = true;
						flags[j] = true;
					}
				}			
			}
		}
		
		 return flags;
    }
	
}
