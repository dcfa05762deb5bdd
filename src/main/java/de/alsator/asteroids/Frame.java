/*
 * Unpacks a packet of at least 1026 bytes into 512 words, then the frame number and ping from
 * bytes 1024 and 1025; a shorter array throws.
 */
package de.alsator.asteroids;

/**
 * One packet from the server. Client reuses a single Frame, so each data() call overwrites it.
 */
final class Frame {
    /** The vector RAM as 512 unsigned 16-bit words. */
    final int[] data = new int[512];
    int number;
    int ping;

    void data(byte[] packet) {
        // Words are little-endian.
        for (int i = 0; i < data.length; i++) {
            // Masking each byte with 0xff stops sign extension: bytes 0x34, 0x12 give 0x1234, and
            // 0xff, 0xff give 65535, not -1.
            data[i] = (packet[2 * i] & 0xff) | ((packet[2 * i + 1] & 0xff) << 8);
        }
        number = packet[1024] & 0xff;
        ping = packet[1025] & 0xff;
    }
}
