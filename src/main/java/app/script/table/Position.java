/*
 * Mutable 2D float vector. add, sub and scale change this and leave the argument alone. Because
 * the new values are computed before set writes them, p may be this: p.add(p) doubles p.
 */
package app.script.table;

/**
 * 2D point or vector. The changing methods work in place and return this.
 */
public class Position {
    public float x, y;

    public Position() {
    }

    public Position(float x, float y) {
        set(x, y);
    }

    public Position set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Position set(Position p) {
        return set(p.x, p.y);
    }

    public Position add(Position p) {
        return set(x + p.x, y + p.y);
    }

    public Position sub(Position p) {
        return set(x - p.x, y - p.y);
    }

    public Position scale(float s) {
        return set(x * s, y * s);
    }

    public float dot(Position p) {
        return x * p.x + y * p.y;
    }

    /**
     * A zero vector stays zero.
     */
    public Position normalize() {
        float len = (float) Math.sqrt(x * x + y * y);
        // For (3, 4), len is 5 and the result is (0.6, 0.8).
        return len == 0 ? this : scale(1 / len);
    }

    /**
     * Skips the square root, so it only suits comparing distances; (0, 0) to (3, 4) gives 25.
     */
    public float distanceSq(Position p) {
        float dx = x - p.x, dy = y - p.y;
        return dx * dx + dy * dy;
    }
}
