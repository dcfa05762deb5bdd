/*
 * A saucer target drawn as an ellipse twice as wide as tall; any gsf other than 15 gets the small
 * radius 5.
 */
package de.alsator.asteroids;

/**
 * gsf 15 is the large saucer, 14 the small one.
 */
final class Saucer extends Target {
    int gsf;

    Saucer(int px, int py, int gsf) {
        super(px, py);
        this.gsf = gsf;
    }

    @Override
    int radius() {
        return (gsf == 15) ? 10 : 5;
    }

    public void draw(FlipGraphics g) {
        int r = radius();
        // The bounding box is 2r by r, centred on the point: r 10 gives a 20 x 10 oval from px -
        // 10, py - 5.
        g.drawOval(px - r, py - r / 2, 2 * r, r);
        drawSpeed(g);
    }
}
