/*
 * Base for the objects the player can shoot, carrying the per-frame aiming data and an ordering by
 * value.
 */
package de.alsator.asteroids;

/**
 * Something the player can shoot at. Player fills the fields each frame, and sorting puts the
 * lowest value first.
 */
abstract class Target extends GameObject implements Comparable<Target> {
    /**
     * These are final, so anyone holding these Points sees later changes to the same objects; both
     * start at the construction position.
     */
    final Point aimpoint;
    final Point firepoint;
    boolean willbehit;
    boolean willcollide;
    int hasbeenshot;
    double shipdist;
    int value;

    Target(int px, int py) {
        super(px, py);
        aimpoint = new Point(px, py);
        firepoint = new Point(px, py);
    }

    /**
     * Orders by value alone, so targets of equal value compare as equal whatever else differs.
     */
    @Override
    public int compareTo(Target o) {
        return Integer.compare(value, o.value);
    }
}
