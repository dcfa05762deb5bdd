/*
 * Drives the ship each frame from the decoded GameState by setting flags on the shared Control.
 * play reads the current ship, evaluates every asteroid and the saucer as a Target and picks one.
 * It then turns toward the target, fires, evades hostile shots and advances a multi-frame fire
 * sequence. It predicts which own shots will hit which targets, so a target about to be hit is
 * skipped, and it presses hyperspace when a collision or hostile shot is close. draw overlays the
 * aim ray and collision corridors.
 */
package de.alsator.asteroids;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Player implements Drawable {

    /**
     * Orders targets by distance2 from the shot given to setShot; with no shot, all targets
     * compare equal. The single instance is reused, so setShot must precede each sort.
     */
    private static class ShotComp implements Comparator<Target> {

        private Shot shot;

        ShotComp() {
        }

        @Override
        public int compare(Target o1, Target o2) {
            return (shot != null) ? (Double.compare(shot.distance2(o1), shot.distance2(o2))) : (0);
        }

        void setShot(Shot shot) {
            this.shot = shot;
        }
    }

    private final GameState state;
    private final Control control;
    private final List<Target> targets;
    private final Shot testshot;
    /**
     * One list per shot id, holding the targets that shot is predicted to hit; ids must be below 8
     * or get throws.
     */
    private final List<List<Target>> shothits;
    private final ShotComp shotcomp;
    private Ship ship;
    private Target target;
    /**
     * Current step of the fire sequence, 0 when idle, counting up to fireseqlen.
     */
    private int firesequence;
    private int fireseqlen;
    /**
     * Turn keys that control reported at the end of the previous turnToTarget call.
     */
    private boolean sentleft, sentright;


    Player(GameState state, Control control) {
        this.state = state;
        this.control = control;
        targets = new ArrayList<Target>();
        testshot = Shot.create(0, 0);
        shothits = new ArrayList<List<Target>>();
        for (int i = 0; i < 8; i++) {
            shothits.add(i, new ArrayList<Target>());
        }
        shotcomp = new ShotComp();
    }

    public synchronized void draw(FlipGraphics g) {
        if ((ship != null) && (target != null) && (target.aimpoint.ab >= 0)) {
            g.setColor(Color.PINK);
            // Pink ray of length 100 along the aim heading, labelled with that heading above the
            // ship.
            double dx = Util.vectorx(Tables.ANGLE[target.aimpoint.ab], 100);
            double dy = Util.vectory(Tables.ANGLE[target.aimpoint.ab], 100);
            g.drawRay(ship.px, ship.py, dx, dy);
            g.drawString(target.aimpoint.ab + "", ship.px, ship.py - ship.radius() - 24);
        }
        g.setColor(Color.DARK_GRAY);
        for (Target t : targets) {
            if (t.willcollide) {
                // For each target on a collision course, two rays along its velocity, offset to
                // either side by radius plus 2, outline the path it sweeps.
                int x1 = t.px + (int) Util.vxscale(t.vy, t.vx, t.radius() + 2);
                int y1 = t.py - (int) Util.vyscale(t.vy, t.vx, t.radius() + 2);
                int x2 = t.px - (int) Util.vxscale(t.vy, t.vx, t.radius() + 2);
                int y2 = t.py + (int) Util.vyscale(t.vy, t.vx, t.radius() + 2);
                g.drawRay(x1, y1, t.vx, t.vy);
                g.drawRay(x2, y2, t.vx, t.vy);
            }
        }
    }

    /**
     * Refreshes a target's per-frame prediction fields, and hasbeenshot counts down one per call.
     * With no ship, aim and fire points fall back to the target's own position with no heading.
     */
    private void calcTarget(Target tg) {
        tg.willbehit = false;
        tg.willcollide = false;
        if (tg.hasbeenshot > 0) tg.hasbeenshot--;
        if (ship == null) {
            tg.shipdist = 0;
            tg.aimpoint.take(tg);
            tg.firepoint.take(tg);
            return;
        }
        tg.shipdist = ship.distance2(tg);
        tg.aimpoint.take(ship.aimpoint(tg));
        tg.firepoint.take(ship.firepoint(tg.aimpoint));
        int secdist = tg.radius() + ship.radius();
        // A collision is predicted if the closest approach is within the summed radii. Hyperspace
        // is pressed when the current distance is also below that sum plus twice the speed.
        if (tg.mindist(ship) <= secdist) {
            tg.willcollide = true;
            if (tg.shipdist < secdist + (int) (tg.speed * 2)) {
                control.hyperspace(true);
            }
        }
        // Only the first own shot predicted to pass within radius plus 5 records the target, so
        // each target is listed under at most one shot.
        for (Shot s : state.shots) {
            double t = s.mintime(tg);
            if (!s.hostile && (s.distance(tg, t) <= tg.radius() + 5)) {
                shothits.get(s.id).add(tg);
                break;
            }
        }
    }

    private void calcTargets() {
        targets.clear();
        for (List<Target> list : shothits) {
            list.clear();
        }
        for (Asteroid a : state.asteroids) {
            calcTarget(a);
            evalTarget(a);
            targets.add(a);
        }
        Saucer saucer = state.saucer;
        if (saucer != null) {
            calcTarget(saucer);
            evalTarget(saucer);
            saucer.value -= 30;
            targets.add(saucer);
        }
        Collections.sort(targets);
        // Each shot claims only the nearest target on its list, marking it willbehit so play
        // passes over it.
        for (Shot s : state.shots) {
            List<Target> list = shothits.get(s.id);
            if (list.size() > 0) {
                shotcomp.setShot(s);
                Collections.sort(list, shotcomp);
                list.get(0).willbehit = true;
            }
        }
    }

    /**
     * Hyperspace when a hostile shot's closest approach falls inside the ship's radius and the
     * shot is already within radius plus 16.
     */
    private void evadeShots() {
        for (Shot s : state.shots) {
            if ((ship != null) && s.hostile) {
                if ((s.mindist(ship) < ship.radius()) && (s.distance(ship) < ship.radius() + 16.0)) {
                    control.hyperspace(true);
                    break;
                }
            }
        }
    }

    /**
     * Weighted sum of heading gap, distance, speed and size: a gap of 17 steps adds 17*100/85 =
     * 20, and a distance of 512 adds 40. A collision course subtracts 20, and a larger radius
     * lowers the value.
     */
    private void evalTarget(Target tg) {
        tg.value = 0;
        if (ship == null) return;
        tg.value += Util.abdiff(ship.ab, tg.aimpoint.ab) * 100 / 85;
        tg.value += tg.shipdist * 40 / 512;
        if (tg.willcollide) tg.value -= 20;
        tg.value += tg.speed * 2;
        tg.value -= tg.radius() / 2;
    }

    /**
     * Starts a sequence only when idle: length 4 yields two shots, length 2 yields one.
     */
    private void fire(boolean ftwo) {
        if (firesequence == 0) {
            firesequence++;
            fireseqlen = ftwo ? 4 : 2;
        }
    }

    /**
     * Presses fire on odd steps. With length 2, step 1 fires and moves to 2, and the next call
     * resets to 0. With length 4, it fires at steps 1 and 3 and resets after 4. play calls fire
     * before this, so step 1 fires in the same frame.
     */
    private void firesequence() {
        if (firesequence % 2 == 1) {
            control.fire(true);
        }
        if (firesequence >= fireseqlen) {
            firesequence = 0;
        } else if (firesequence > 0) {
            firesequence++;
        }
    }

    /**
     * Fires only when fewer than 4 own shots fly, the heading is within one step of the aim, the
     * target moves faster than 0.5 and a test shot from the current heading passes within radius
     * minus 2. Asteroids with radius over 10 get two shots if fewer than 3 fly.
     */
    private void fireTarget(Target tg) {
        if ((ship == null) || (tg == null) || tg.willbehit || tg.hasbeenshot > 0) return;
        if (state.shotsflying >= 4) return;
        boolean ftwo = false;
        if ((tg instanceof Asteroid) && (tg.radius() > 10)) {
            if (state.shotsflying < 3) ftwo = true;
        }
        if (Util.abdiff(ship.ab, tg.aimpoint.ab) <= 1) {
            if (tg.speed > 0.5) {
                Shot ts = testshot(ship.ab);
                if (ts.mindist(tg) <= tg.radius() - 2) {
                    if (state.shotsflying < 4) {
                        fire(ftwo);
                        // Keeps play from choosing this target again for the next 5 calcTarget
                        // calls.
                        target.hasbeenshot = 5;
                    }
                }
            }
        }
    }

    /**
     * Reuses one Shot that is not in the game's list: it is placed at the ship, given the heading
     * plus the ship's velocity, then moved one velocity step ahead.
     */
    private Shot testshot(int ab) {
        testshot.px = ship.px;
        testshot.py = ship.py;
        testshot.vx = 0;
        testshot.vy = 0;
        testshot.setab(ab, ship.vx, ship.vy);
        testshot.px += (int) Math.round(testshot.vx);
        testshot.py += (int) Math.round(testshot.vy);
        return testshot;
    }

    private void turnToTarget(Target tg) {
        if ((ship == null) || (tg == null)) {
            return;
        }
        final int abdiff = Util.abdiff(ship.ab, tg.aimpoint.ab);
        if (abdiff > 0) {
            int ab1 = ship.ab;
            int ab2 = tg.aimpoint.ab;
            // Across the wrap, ab1 is shifted by 256 so the short way is chosen: ship 0xf0 and aim
            // 0x05 give -16, so turn left. pointab keeps the aim within 0x2a steps of the ship.
            if ((ab2 >= 0) && (ab2 <= 0x2a) && (ab1 >= 0xd6) && (ab1 <= 0xff)) ab1 -= 256;
            if ((ab2 >= 0xd6) && (ab2 <= 0xff) && (ab1 >= 0x00) && (ab1 <= 0x2a)) ab1 += 256;
            // At a gap of 1, a turn is not repeated in the same direction as in the previous call,
            // so single-step turns are never sent on consecutive calls.
            if ((ab2 > ab1) && ((abdiff > 1) || !sentleft)) {
                control.left(true);
            } else if ((ab2 < ab1) && ((abdiff > 1) || !sentright)) {
                control.right(true);
            }
        }
        sentleft = control.isLeft();
        sentright = control.isRight();
    }

    /**
     * Takes the first target in sorted order that is neither about to be hit nor cooling down; a
     * sole target is taken regardless. Firing runs before firesequence, so a sequence started now
     * fires this frame.
     */
    synchronized void play() {
        ship = state.ship;
        target = null;
        calcTargets();
        if (targets.size() == 1) {
            target = targets.get(0);
        } else {
            for (Target tg : targets) {
                if (!tg.willbehit && (tg.hasbeenshot <= 0)) {
                    target = tg;
                    break;
                }
            }
        }
        turnToTarget(target);
        fireTarget(target);
        evadeShots();
        firesequence();
    }
}
