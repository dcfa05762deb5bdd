/*
 * Checks Player's choices on small pictures: which way it turns, where it aims, when it fires and
 * when it jumps to hyperspace. play repeats one client frame, so several calls in a row build up
 * the speeds that GameState derives from moving objects. state, control and player are shared
 * across a test's calls.
 */
package de.alsator.asteroids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlayerTest {

    private final GameState state = new GameState();
    private final Control control = new Control();
    private final Player player = new Player(state, control);

    /** One frame as Client plays it: the keys are cleared, the picture decoded, the bot plays. */
    private void play(Picture picture) {
        // Cleared first, so each assertion sees only the keys set by the latest play.
        control.clear();
        picture.decode(state, 0);
        player.play();
    }

    @Test
    void turnsTowardTheTarget() {
        // The ship points along +x; an asteroid above it is to the left.
        play(new Picture().ship(512, 384, 0).labs(512, 584, 0).jsrl(0x8f3));
        assertTrue(control.isLeft());
        assertFalse(control.isRight());

        // Below it is to the right, across the wrap from step 0 to step 235.
        play(new Picture().ship(512, 384, 0).labs(512, 184, 0).jsrl(0x8f3));
        assertTrue(control.isRight());
        assertFalse(control.isLeft());

        // Straight behind it is 180 degrees away, not 0.
        play(new Picture().ship(512, 384, 0).labs(312, 384, 0).jsrl(0x8f3));
        // Both ways round are equally far, so any turn is accepted.
        assertTrue(control.isLeft() || control.isRight());
    }

    @Test
    void aimsWhereShotAndTargetMeet() {
        // An asteroid crossing at an angle reaches the aim point when a shot at 8 a frame does.
        for (int i = 0; i < 3; i++) {
            // Three frames moving the asteroid by -3, 4 each give it a speed of 5 per frame.
            play(new Picture().ship(512, 384, 0).labs(712 - 3 * i, 384 + 4 * i, 0).jsrl(0x8f3));
        }
        Asteroid a = state.asteroids.get(0);
        // The time for a shot at 8 a frame to reach the aim point must equal the asteroid's time
        // to get there, within half a frame.
        assertEquals(Util.distance(512, 384, a.aimpoint.px, a.aimpoint.py) / 8,
            Util.distance(a.px, a.py, a.aimpoint.px, a.aimpoint.py) / a.speed, 0.5);
    }

    @Test
    void firesWhenAimedUnlessFourShotsFly() {
        boolean fired = false;
        for (int i = 0; i < 10; i++) {
            // An asteroid straight ahead, coming closer; four of the ship's shots fly at first.
            Picture p = new Picture().ship(512, 384, 0).labs(812 - 2 * i, 384, 0).jsrl(0x8f3);
            if (i < 5) p.shot(100, 100).shot(100, 600).shot(900, 700).shot(300, 650);
            play(p);
            // Already aimed along +x, so no turn and no hyperspace is wanted.
            assertFalse(control.isLeft() || control.isRight() || control.isHyper());
            boolean fire = (control.getKeys() & 0x02) != 0;
            // While four of the ship's shots are on the field, fire must stay off.
            assertFalse(i < 5 && fire);
            fired |= fire;
        }
        // Once those shots are gone, fire must come on in at least one of the last five frames.
        assertTrue(fired);
    }

    @Test
    void playsWithMoreShotsThanIds() {
        // Player keeps one of the eight ids for its test shot; nine more shots share them.
        Picture p = new Picture().ship(512, 384, 0).labs(812, 384, 0).jsrl(0x8f3);
        // Nine shots with no saucer shown are all the ship's, more than the eight ids.
        for (int i = 0; i < 9; i++) p.shot(100 + 50 * i, 100);
        play(p);
        // All nine are counted, since Shot.create shares ids rather than failing.
        assertEquals(9, state.shotsflying);
    }

    @Test
    void jumpsToHyperspaceBeforeAHit() {
        boolean hyper = false;
        // A small asteroid heading for the ship: the radii add up to 21.
        for (int x = 560; x > 533 && !hyper; x -= 3) {
            // The asteroid closes 3 a frame, and the loop ends at x 536 or at the first jump, so
            // the jump must come before the gap shrinks to 21.
            play(new Picture().ship(512, 384, 0).labs(x, 384, 14).jsrl(0x8f3));
            hyper = control.isHyper();
        }
        assertTrue(hyper);
    }

    @Test
    void jumpsToHyperspaceBeforeASaucerShot() {
        // A shot that first shows beside the saucer is hostile.
        play(new Picture().ship(512, 384, 0).labs(440, 384, 15).jsrl(0x929).shot(460, 384));
        // The shot first shows 20 to the right of the saucer, so it is hostile; a single sighting
        // does not yet trigger the jump.
        assertFalse(control.isHyper());
        play(new Picture().ship(512, 384, 0).labs(440, 384, 15).jsrl(0x929).shot(470, 384));
        // The shot has moved 10, then 12 toward the ship and is now 30 away, so the jump is
        // expected.
        play(new Picture().ship(512, 384, 0).labs(440, 384, 15).jsrl(0x929).shot(482, 384));
        assertTrue(control.isHyper());
    }
}
