/*
 * Rounding helpers. roundTo rounds half up to the given number of decimal places, so
 * roundTo(1.26f, 1) gives 1.3; a count outside 1..20 rounds to a whole number.
 */
package com.melvirex.dragonoverseer;

public class MathUtil {


    public static float roundTo(float f, int sigfigs)
    {
        float mult = 1;
        if (sigfigs>=1 && sigfigs <=20){
            for(int i=0; i<sigfigs; i++){
                mult*= 10;
            }
        }

        return (float)(Math.floor((double)f*mult + 0.5)/mult);

    }
    public static float multiplyRounded(float value,float second){

        float mult=value*second;
        return roundTo(mult,8);

    }

    public static int scaleInt(int value, float scale){
        int ret = 0;
        float f = (float)((int)(value*10000))/10000;
        ret = Math.round(f*scale);
        return ret;
    }
}
