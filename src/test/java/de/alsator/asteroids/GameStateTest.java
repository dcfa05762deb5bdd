/*
 * Feeds hand-built pictures into GameState and checks what it decodes: objects, score, lives, shot
 * ownership and the ship's turning step. stats captures the text GameState draws by overriding
 * drawString on a Graphics backed by an image, so no window is needed.
 */
package de.alsator.asteroids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DebugGraphics;
import org.junit.jupiter.api.Test;

class GameStateTest {

    /** The statistics line that GameState draws. */
    static List<String> stats(GameState state) {
        final List<String> texts = new ArrayList<String>();
        // DebugGraphics wraps the image's Graphics; only drawString is overridden, to record the
        // strings instead of drawing them.
        Graphics g = new DebugGraphics(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB).createGraphics()) {
            @Override
            public void drawString(String s, int x, int y) {
                texts.add(s);
            }
        };
        FlipGraphics fg = new FlipGraphics(1024, 768);
        fg.setGraphics(g);
        state.draw(fg);
        return texts;
    }

    @Test
    void decodesObjectsScoreAndLives() {
        GameState state = new GameState();
        // The saucer sits at 700,500 with gsf 14, and the shot vector at 690,500 lies 10 to its
        // left, so it is the saucer's; the later shot at 100,100 is the ship's.
        new Picture().score(99990).labs(160, 724, 0).jsrl(0xa6d).jsrl(0xa6d).jsrl(0xa6d)
            .labs(300, 200, 15).jsrl(0x90d)
            .labs(700, 500, 14).jsrl(0x929)
            .labs(690, 500, 0).vctr(7, 0, 0, 15)
            .shot(100, 100)
            .labs(50, 60, 0).jsrl(0x880)
            .ship(512, 384, 0).decode(state, 0);

        assertEquals(1, state.asteroids.size());
        Asteroid a = state.asteroids.get(0);
        assertEquals(300, a.px);
        assertEquals(200, a.py);
        assertEquals(3, a.type);
        // gsf 15 gives radius 10, and the saucer's gsf 14 gives 5.
        assertEquals(10, a.radius());
        assertEquals(5, state.saucer.radius());
        assertEquals(2, state.shots.size());
        // The shot beside the saucer is its own; only the other one flies for the ship.
        assertTrue(state.shots.get(0).hostile);
        assertFalse(state.shots.get(1).hostile);
        // shotsflying counts only the shot that is not hostile.
        assertEquals(1, state.shotsflying);
        assertEquals(512, state.ship.px);
        assertEquals(384, state.ship.py);
        List<String> stats = stats(state);
        assertTrue(stats.contains("99990p"), stats.toString());
        assertTrue(stats.contains("3lives"), stats.toString());
        assertTrue(stats.contains("1h"), stats.toString());

        // The shown score wraps past 99990, an asteroid that moved is the same one, and what is
        // no longer drawn is gone.
        new Picture().score(20).labs(303, 204, 15).jsrl(0x90d).ship(512, 384, 0).decode(state, 0);
        assertEquals(1, state.asteroids.size());
        assertTrue(a == state.asteroids.get(0));
        // The asteroid moved by 3, 4 since the last frame, so it keeps its object and gets a
        // positive velocity on both axes.
        assertTrue(a.vx > 0 && a.vy > 0);
        assertEquals(null, state.saucer);
        assertEquals(0, state.shots.size());
        assertEquals(0, state.shotsflying);
        stats = stats(state);
        assertTrue(stats.contains("100020p"), stats.toString());
        assertTrue(stats.contains("0lives"), stats.toString());
    }

    @Test
    void shipStepFollowsScreenDirectionAndTurns() {
        GameState state = new GameState();
        // Unit 30 shows picture 7, which steps 10, 95, 180 and 181 show; 10 is nearest to 0.
        new Picture().ship(512, 384, 30).decode(state, 0);
        assertEquals(10, state.ship.ab);
        // Left turns by 3 units to unit 33, step 11.
        new Picture().ship(512, 384, 33).decode(state, 0x10);
        assertEquals(11, state.ship.ab);

        state = new GameState();
        // Unit 0 is in picture 0, which steps 0, 1, 86 and 171 show; 0 is chosen.
        new Picture().ship(512, 384, 0).decode(state, 0);
        assertEquals(0, state.ship.ab);
        // Right from step 0 wraps to step 255, unit 253.
        new Picture().ship(512, 384, 253).decode(state, 0x08);
        assertEquals(255, state.ship.ab);
        // A ship back on the field starts from the step it had, not the lowest that fits.
        new Picture().decode(state, 0);
        assertEquals(null, state.ship);
        // Picture 63 is shown by steps 84, 85, 170 and 255; starting afresh would give 84, so 255
        // shows that the step was kept through the frame without a ship.
        new Picture().ship(512, 384, 253).decode(state, 0);
        assertEquals(255, state.ship.ab);
    }
}
