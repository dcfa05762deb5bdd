/*
 * An explosion drawn as a circle that grows with its size: radius 4 * (type + 1), so 16 at type 3
 * and 4 at type 0.
 */
package de.alsator.asteroids;

/**
 * type is the explosion's size, 3 down to 0.
 */
final class Explosion extends GameObject {
    int type;
    int gsf;

    Explosion(int px, int py, int type, int gsf) {
        super(px, py);
        this.type = type;
        this.gsf = gsf;
    }

    @Override
    int radius() {
        return 4 * (type + 1);
    }

    /**
     * Gives an explosion already held a new position and size, so it need not be replaced by a new
     * object.
     */
    void update(int px, int py, int type, int gsf) {
        update(px, py);
        this.type = type;
        this.gsf = gsf;
    }

    public void draw(FlipGraphics g) {
        g.drawCircle(px, py, radius());
    }
}
