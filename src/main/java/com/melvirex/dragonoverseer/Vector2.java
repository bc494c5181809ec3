/*
 * Mutable 2D float vector with in-place translate, set and copy, plus its length and a polar
 * angle.
 */
package com.melvirex.dragonoverseer;

public class Vector2 {
    public static final Vector2 ZERO = new Vector2(0.0f, 0.0f);
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void translate(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Returns radians: atan(y/x) for x >= 0 and atan(y/x) - π for x < 0, so (-1, 1) gives -π/4 - π
     * = -5π/4. A zero x is first overwritten in the vector itself with 1e-6.
     */
    public double angle() {
        // avoid dividing by zero for vertical vectors
        if (this.x == 0.0f) {
            this.x = 1.0E-6f;
        }

        float currentX = this.x;
        return currentX < 0.0f ? Math.atan(this.y / currentX) - Math.toRadians(180.0) : Math.atan(this.y / currentX);
    }

    public float length() {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void copyFrom(Vector2 other) {
        this.x = other.x;
        this.y = other.y;
    }
}
