/*
 * An asteroid target whose circle radius follows its size code: gsf 15 gives 10, 14 gives 5, and
 * any other value, including 0, gives 20.
 */
package de.alsator.asteroids;

/**
 * type 1..4 is the picture, gsf the size: 0 large, 15 medium, 14 small.
 */
final class Asteroid extends Target {
    int type;
    int gsf;

    Asteroid(int px, int py, int type, int gsf) {
        super(px, py);
        this.type = type;
        this.gsf = gsf;
    }

    /**
     * Both values must match, so the same picture at another size counts as different.
     */
    boolean sameTypeGsf(int type, int gsf) {
        return (this.type == type) && (this.gsf == gsf);
    }

    @Override
    int radius() {
        switch (gsf) {
            case 15:
                return 10;
            case 14:
                return 5;
            default:
                return 20;
        }
    }

    public void draw(FlipGraphics g) {
        g.drawCircle(px, py, radius());
        drawSpeed(g);
    }
}
