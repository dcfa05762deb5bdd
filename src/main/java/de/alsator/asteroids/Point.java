/*
 * Zero-radius position with a heading ab, where -1 means no heading; it serves as aim and fire
 * point, copies from other objects and draws as a small cross.
 */
package de.alsator.asteroids;

final class Point extends GameObject {
    int ab;

    Point(int px, int py) {
        super(px, py);
        this.ab = -1;
    }

    @Override
    int radius() {
        return 0;
    }

    void take(GameObject o) {
        px = o.px;
        py = o.py;
        vx = 0;
        vy = 0;
        ab = -1;
        speed = 0;
        updated = false;
    }

    void take(Point p) {
        px = p.px;
        py = p.py;
        vx = 0;
        vy = 0;
        ab = p.ab;
        speed = 0;
        updated = false;
    }

    public void draw(FlipGraphics g) {
        g.drawLine(px + 4, py, px - 4, py);
        g.drawLine(px, py + 4, px, py - 4);
    }
}
