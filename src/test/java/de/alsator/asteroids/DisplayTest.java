/*
 * Paints a Display into an image on the Swing event thread after one decoded frame and a Player
 * move, then checks pixels. It then closes the window through a WINDOW_CLOSING event and checks
 * the abort flag and disposal.
 */
package de.alsator.asteroids;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class DisplayTest {

    @Test
    void paintsTheFieldAndClosingAborts() throws Exception {
        GameState state = new GameState();
        Player player = new Player(state, new Control());
        new Picture().labs(300, 400, 0).jsrl(0x8f3).ship(700, 200, 0).decode(state, 0);
        player.play();
        final Display display = new Display(state, player);
        final BufferedImage image = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
        // invokeAndWait paints on the event thread and returns only once the image is filled.
        SwingUtilities.invokeAndWait(() -> display.getContentPane().paint(image.getGraphics()));

        // y grows upward: the large asteroid's circle reaches x 320 at screen row 768 - 400.
        assertEquals(0xffffff, image.getRGB(320, 368) & 0xffffff);
        // Screen point (500, 600) is field (500, 168), away from every drawn object, so it stays
        // black.
        assertEquals(0, image.getRGB(500, 600) & 0xffffff);
        // The aim ray from the ship toward the asteroid crosses x 500; the statistics line is on
        // top.
        int ray = 0;
        int stats = 0;
        for (int y = 0; y < 768; y++) {
            // Counts exact pink pixels down column 500, which the ray from the ship at 700,200
            // toward the asteroid at 300,400 must cross.
            if (image.getRGB(500, y) == Color.PINK.getRGB()) ray++;
        }
        for (int x = 0; x < 1024; x++) {
            // Row 15 lies near the image's top edge, where any non-black pixel counts.
            if (image.getRGB(x, 15) != Color.BLACK.getRGB()) stats++;
        }
        assertTrue(ray > 0 && stats > 0);

        assertFalse(display.aborted);
        SwingUtilities.invokeAndWait(
            () -> display.dispatchEvent(new WindowEvent(display, WindowEvent.WINDOW_CLOSING)));
        assertTrue(display.aborted);
        // DISPOSE_ON_CLOSE has disposed the frame, so it is no longer displayable.
        assertFalse(display.isDisplayable());
    }
}
