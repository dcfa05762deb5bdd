/*
 * Test helper that appends vector words to a 512-word buffer through chained calls, each writing
 * at n and returning this. packet closes the list with 0xb000 at n without moving n, so later
 * calls overwrite that end word.
 */
package de.alsator.asteroids;

/**
 * Builds a server packet from vector instructions, as ../shared/FRAMES.md describes them.
 */
final class Picture {
    private static final int[] DIGIT = {0xadd, 0xb2e, 0xb32, 0xb3a, 0xb41, 0xb48, 0xb4f, 0xb56,
        0xb5b, 0xb63};

    private final int[] words = new int[512];
    // Word 0 is the jump that the client skips.
    private int n = 1;

    Picture labs(int x, int y, int gsf) {
        // Two words: 0xa000 with y + 128 in the low bits, then gsf shifted above x. Neither is
        // masked, so x and y + 128 must stay below 4096.
        words[n++] = 0xa000 | (y + 128);
        words[n++] = (gsf << 12) | x;
        return this;
    }

    Picture jsrl(int addr) {
        words[n++] = 0xc000 | addr;
        return this;
    }

    Picture vctr(int op, int dx, int dy, int z) {
        // Sign and magnitude: a negative value sets 0x400 and keeps its size in the bits below, so
        // dy -3 becomes 0x403 under op << 12; sizes must stay below 0x400.
        words[n++] = (op << 12) | ((dy < 0) ? 0x400 : 0) | Math.abs(dy);
        words[n++] = (z << 12) | ((dx < 0) ? 0x400 : 0) | Math.abs(dx);
        return this;
    }

    /** The ship's picture for angle unit u: two vectors whose difference is its direction. */
    Picture ship(int x, int y, int u) {
        // u & ~3 drops to the first unit of its picture, and + 1.5 aims at the picture's middle: u
        // 30 gives 29.5 units, about 41.5 degrees.
        double a = ((u & ~3) + 1.5) * 2 * Math.PI / 256;
        int dx = (int) Math.round(40 * Math.cos(a));
        int dy = (int) Math.round(40 * Math.sin(a));
        // The second vector is 1, 1 and the first is dx + 1, dy + 1, so their difference is
        // exactly dx, dy.
        return labs(x, y, 0).vctr(6, dx + 1, dy + 1, 12).vctr(6, 1, 1, 12);
    }

    Picture shot(int x, int y) {
        return labs(x, y, 0).vctr(7, 0, 0, 15);
    }

    Picture score(int score) {
        labs(100, 748, 0);
        // Each decimal digit picks its subroutine by index, so score must not be negative, or the
        // '-' gives index -3.
        for (char c : String.valueOf(score).toCharArray()) jsrl(DIGIT[c - '0']);
        return this;
    }

    byte[] packet(int number, int ping) {
        words[n] = 0xb000;
        byte[] packet = new byte[1026];
        // Little-endian, low byte first, the order Frame.data reads back.
        for (int i = 0; i < words.length; i++) {
            packet[2 * i] = (byte) words[i];
            packet[2 * i + 1] = (byte) (words[i] >> 8);
        }
        packet[1024] = (byte) number;
        packet[1025] = (byte) ping;
        return packet;
    }

    /** Decodes this picture into the state, with the keys of the frame, as Client does. */
    void decode(GameState state, int keys) {
        Frame frame = new Frame();
        // Frame number 1 and ping 0 are fixed here.
        frame.data(packet(1, 0));
        Control control = new Control();
        // The keys go on a fresh Control, so they are the keys for this decode alone.
        control.setKeys(keys);
        state.decode(frame, control);
    }
}
