/*
 * A shot whose id comes from a shared pool of eight counters, so create and remove must be paired
 * for the counts to stay right. Its velocity is set only once its angle step is known.
 */
package de.alsator.asteroids;

/**
 * ab -1 means the angle is not known yet. hostile marks a saucer's shot.
 */
final class Shot extends GameObject {
    /** How many shots hold each id; Player.shothits has one list per id. */
    private static final int[] HOLDERS = new int[8];

    final int id;
    int ab;
    boolean hostile;

    private Shot(int px, int py, int id) {
        super(px, py);
        this.id = id;
        this.ab = -1;
    }

    /**
     * Takes the least held id, so it never fails: with all eight taken an id is shared.
     */
    static synchronized Shot create(int px, int py) {
        int id = 0;
        for (int i = 1; i < HOLDERS.length; i++) {
            // Strict less-than keeps the lowest index on ties, so a fresh pool hands out 0, then
            // 1, up to 7, and then 0 again.
            if (HOLDERS[i] < HOLDERS[id]) id = i;
        }
        HOLDERS[id]++;
        return new Shot(px, py, id);
    }

    static synchronized void remove(Shot s) {
        // Only call this once for each shot made by create; the count for its id drops by one.
        HOLDERS[s.id]--;
    }

    @Override
    int radius() {
        return 0;
    }

    void setab(int ab, double svx, double svy) {
        this.ab = ab;
        // After this, ab is no longer -1, and vx and vy come from Util for step ab and the given
        // svx, svy.
        vx = Util.sspx(ab, svx);
        vy = Util.sspy(ab, svy);
    }

    public void draw(FlipGraphics g) {
        g.fillCircle(px, py, 2);
    }
}
