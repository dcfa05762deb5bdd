/*
 * Opens the game window at construction and repaints the shared GameState and Player through one
 * FlipGraphics sized to the field. Each repaint draws them in that order, so the player's drawing
 * lands over the state's. Closing the window only sets aborted and disposes the frame, so a caller
 * has to poll the flag.
 */
package de.alsator.asteroids;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Window showing the 1024 x 768 field on black: GameState, then Player on top of it.
 */
final class Display extends JFrame {
    /** Set when the user closes the window; Client then ends play. */
    volatile boolean aborted;

    Display(final GameState state, final Player player) {
        super("Asteroids");
        final FlipGraphics fg = new FlipGraphics(1024, 768);
        JPanel field = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // FlipGraphics is built once, so each paint hands it the Graphics of that call
                // before anything is drawn.
                fg.setGraphics(g);
                state.draw(fg);
                player.draw(fg);
            }
        };
        field.setBackground(Color.BLACK);
        field.setPreferredSize(new Dimension(1024, 768));
        add(field);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                aborted = true;
            }
        });
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // pack sizes the frame to the panel's preferred 1024 x 768, and the earlier
        // setResizable(false) keeps it at that size.
        pack();
        setVisible(true);
    }

    /**
     * Takes null, for a client that never opened the window.
     */
    static void dispose(Display display) {
        if (display != null) display.dispose();
    }
}
