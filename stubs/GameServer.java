/*
 * Stand-in game server. The real one, the arcade game running in an emulator, can't be had here,
 * so this plays a small game of its own and serves its vector picture over UDP the way
 * ../shared/FRAMES.md describes, for the client to be tried against:
 *
 *     java stubs/GameServer.java [port]
 *
 * It listens on this machine only, port 1979 by default.
 */

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class GameServer {

    static final int W = 1024;
    static final int H = 768;

    /** Asteroid pictures of type 1..4, and explosions of size 3 down to 0. */
    static final int[] ROCK = {0x8f3, 0x8ff, 0x90d, 0x91a};
    static final int[] BOOM = {0x880, 0x896, 0x8b5, 0x8d0};

    /** The characters this game writes, with their subroutines. */
    static final String CHARS = "0123456789 PUSHTAR";
    static final int[] CHARADDR = {0xadd, 0xb2e, 0xb32, 0xb3a, 0xb41, 0xb48, 0xb4f, 0xb56, 0xb5b,
        0xb63, 0xb2c, 0xae3, 0xb08, 0xafb, 0xab3, 0xb02, 0xa78, 0xaf3};

    /**
     * Anything that moves on the field. gsf is the size of an asteroid or saucer, age counts
     * the frames since it appeared.
     */
    static final class Body {
        double x;
        double y;
        double vx;
        double vy;
        int type;
        int gsf;
        int age;

        Body(double x, double y, double vx, double vy, int type, int gsf) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.type = type;
            this.gsf = gsf;
        }

        void move() {
            x = (x + vx + W) % W;
            y = (y + vy + H) % H;
            age++;
        }

        /** Distance on the field, which wraps at both edges. */
        double distance(double ox, double oy) {
            double dx = Math.abs(x - ox) % W;
            double dy = Math.abs(y - oy) % H;
            return Math.hypot(Math.min(dx, W - dx), Math.min(dy, H - dy));
        }

        int radius() {
            return (gsf == 14) ? 5 : (gsf == 15) ? 10 : 20;
        }
    }

    private final Random rnd = new Random();
    private final List<Body> rocks = new ArrayList<>();
    /** The ship's shots, and the saucer's. */
    private final List<Body> shots = new ArrayList<>();
    private final List<Body> bullets = new ArrayList<>();
    private final List<Body> booms = new ArrayList<>();
    private Body saucer;
    /** The ship, at the centre with angle unit 0; away counts the frames until it shows. */
    private final Body ship = new Body(W / 2, H / 2, 0, 0, 0, 0);
    private int unit;
    private int away = 90;
    private boolean hyper;
    private int lives = 3;
    private int score;
    private int tick;
    private int calm;
    private int lastkeys;
    boolean over;

    GameServer() {
        wave();
    }

    /** Four large asteroids at the field's edges, far from the centre. */
    private void wave() {
        for (int i = 0; i < 4; i++) {
            boolean bottom = rnd.nextBoolean();
            rocks.add(drift(new Body(bottom ? rnd.nextInt(W) : 0, bottom ? 0 : rnd.nextInt(H), 0, 0,
                1 + rnd.nextInt(4), 0)));
        }
    }

    /** A random direction, at 1 to 3 units a frame. */
    private Body drift(Body b) {
        speed(b, 1 + 2 * rnd.nextDouble(), rnd.nextDouble() * 2 * Math.PI);
        return b;
    }

    private static void speed(Body b, double v, double a) {
        b.vx = v * Math.cos(a);
        b.vy = v * Math.sin(a);
    }

    /** One frame of the game, with the keys of the client's previous packet. */
    void step(int keys) {
        tick++;
        if (away == 0) {
            if ((keys & 0x10) != 0) unit = (unit + 3) & 0xff;
            if ((keys & 0x08) != 0) unit = (unit - 3) & 0xff;
            if ((keys & 0x02) != 0 && (lastkeys & 0x02) == 0 && shots.size() < 4) {
                Body s = new Body(ship.x, ship.y, 0, 0, 0, 0);
                speed(s, 8, unit * 2 * Math.PI / 256);
                shots.add(s);
            }
            if ((keys & 0x01) != 0) {
                away = 40;
                hyper = true;
            }
        } else if (--away == 0) {
            if (hyper) {
                ship.x = rnd.nextInt(W);
                ship.y = rnd.nextInt(H);
            } else {
                ship.x = W / 2;
                ship.y = H / 2;
                // Back only once no asteroid is near the centre.
                for (Body r : rocks) {
                    if (r.distance(ship.x, ship.y) < 100) away = 1;
                }
            }
            hyper = false;
        }
        lastkeys = keys;

        saucer();
        for (Body r : rocks) r.move();
        move(shots, 60);
        move(bullets, 60);
        move(booms, 24);
        hits();
        if (away == 0) collide();
        if (rocks.isEmpty() && ++calm > 60) {
            calm = 0;
            wave();
        }
    }

    private void move(List<Body> list, int age) {
        for (Body b : list) b.move();
        list.removeIf(b -> b.age >= age);
    }

    /** Now and then a saucer crosses the field once, firing at the ship. */
    private void saucer() {
        if (saucer == null) {
            if (rnd.nextInt(900) != 0) return;
            boolean right = rnd.nextBoolean();
            saucer = new Body(right ? W - 1 : 0, rnd.nextInt(H), right ? -2 : 2,
                rnd.nextInt(3) - 1, 0, (rnd.nextInt(3) == 0) ? 14 : 15);
        }
        if (away == 0 && bullets.size() < 2 && saucer.age % 50 == 25) {
            Body s = new Body(saucer.x, saucer.y, 0, 0, 0, 0);
            double a = Math.atan2(ship.y - saucer.y, ship.x - saucer.x);
            speed(s, 6, a + (rnd.nextDouble() - 0.5) * 0.3);
            bullets.add(s);
        }
        saucer.move();
        if (saucer.age > W / 2) saucer = null;
    }

    private void hits() {
        for (Iterator<Body> it = shots.iterator(); it.hasNext();) {
            Body s = it.next();
            Body rock = null;
            for (Body r : rocks) {
                if (s.distance(r.x, r.y) <= r.radius()) rock = r;
            }
            if (rock != null) {
                it.remove();
                split(rock);
            } else if (saucer != null && s.distance(saucer.x, saucer.y) <= saucer.radius()) {
                it.remove();
                score += (saucer.gsf == 15) ? 200 : 1000;
                booms.add(new Body(saucer.x, saucer.y, 0, 0, 0, 0));
                saucer = null;
            }
        }
    }

    /** A large asteroid breaks into two medium ones, a medium one into two small ones. */
    private void split(Body rock) {
        rocks.remove(rock);
        booms.add(new Body(rock.x, rock.y, 0, 0, 0, 0));
        score += (rock.gsf == 0) ? 20 : (rock.gsf == 15) ? 50 : 100;
        if (rock.gsf == 14) return;
        for (int i = 0; i < 2; i++) {
            rocks.add(drift(new Body(rock.x, rock.y, 0, 0, rock.type, (rock.gsf == 0) ? 15 : 14)));
        }
    }

    /** An asteroid, the saucer or its shot touching the ship takes a life. */
    private void collide() {
        Body hit = null;
        for (Body r : rocks) {
            if (ship.distance(r.x, r.y) < 16 + r.radius()) hit = r;
        }
        if (hit != null) {
            split(hit);
        } else if (saucer != null && ship.distance(saucer.x, saucer.y) < 16 + saucer.radius()) {
            saucer = null;
        } else if (!bullets.removeIf(b -> ship.distance(b.x, b.y) < 16)) {
            return;
        }
        booms.add(new Body(ship.x, ship.y, 0, 0, 0, 0));
        away = 90;
        if (--lives == 0) over = true;
    }

    /** The 1026-byte frame: the vector picture, the frame number and the ping. */
    byte[] frame(int ping) {
        int[] words = new int[512];
        int n = 0;
        // Word 0 is a jump, which the client skips.
        words[n++] = 0xe001;
        if (tick < 90) n = text(words, n, 400, 664, "PUSH START");
        n = text(words, n, 100, 748, String.valueOf(score % 100000));
        n = labs(words, n, 160, 724, 0);
        for (int i = 0; i < lives; i++) words[n++] = 0xc000 | 0xa6d;
        for (Body r : rocks) {
            n = labs(words, n, r.x, r.y, r.gsf);
            words[n++] = 0xc000 | ROCK[r.type - 1];
        }
        if (saucer != null) {
            n = labs(words, n, saucer.x, saucer.y, saucer.gsf);
            words[n++] = 0xc000 | 0x929;
        }
        if (away == 0) {
            // Two vectors whose difference is the direction of the ship's picture.
            double a = ((unit & ~3) + 1.5) * 2 * Math.PI / 256;
            int dx = (int) Math.round(40 * Math.cos(a));
            int dy = (int) Math.round(40 * Math.sin(a));
            int ox = (dx < 0) ? -1 : 1;
            int oy = (dy < 0) ? -1 : 1;
            n = labs(words, n, ship.x, ship.y, 0);
            n = vctr(words, n, 6, dx + ox, dy + oy, 12);
            n = vctr(words, n, 6, ox, oy, 12);
        }
        for (List<Body> list : List.of(shots, bullets)) {
            for (Body s : list) {
                n = labs(words, n, s.x, s.y, 0);
                n = vctr(words, n, 7, 0, 0, 15);
            }
        }
        for (Body b : booms) {
            n = labs(words, n, b.x, b.y, 0);
            words[n++] = 0xc000 | BOOM[b.age / 6];
        }
        words[n] = 0xb000;

        byte[] packet = new byte[1026];
        for (int i = 0; i < words.length; i++) {
            packet[2 * i] = (byte) words[i];
            packet[2 * i + 1] = (byte) (words[i] >> 8);
        }
        packet[1024] = (byte) tick;
        packet[1025] = (byte) ping;
        return packet;
    }

    private static int labs(int[] words, int n, double x, double y, int gsf) {
        words[n] = 0xa000 | ((int) y + 128);
        words[n + 1] = (gsf << 12) | (int) x;
        return n + 2;
    }

    private static int vctr(int[] words, int n, int op, int dx, int dy, int z) {
        words[n] = (op << 12) | ((dy < 0) ? 0x400 : 0) | Math.abs(dy);
        words[n + 1] = (z << 12) | ((dx < 0) ? 0x400 : 0) | Math.abs(dx);
        return n + 2;
    }

    private static int text(int[] words, int n, int x, int y, String s) {
        n = labs(words, n, x, y, 0);
        for (char c : s.toCharArray()) words[n++] = 0xc000 | CHARADDR[CHARS.indexOf(c)];
        return n;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 1979;
        DatagramSocket socket =
            new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        System.out.println("Listening on " + socket.getLocalSocketAddress());
        DatagramPacket in = new DatagramPacket(new byte[8], 8);
        GameServer game = null;
        SocketAddress player = null;
        long seen = 0;
        long next = 0;
        int keys = 0;
        while (true) {
            socket.receive(in);
            byte[] d = in.getData();
            if (in.getLength() < 8 || !new String(d, 0, 6, StandardCharsets.US_ASCII).equals("ctmame")) {
                continue;
            }
            long now = System.nanoTime();
            SocketAddress from = in.getSocketAddress();
            // A client takes over once the game is over or its player silent for a second.
            if (!from.equals(player) && (player == null || game.over || now - seen > 1000000000L)) {
                player = from;
                game = new GameServer();
                keys = 0;
                System.out.println("New game for " + from);
            }
            byte[] out;
            if (!from.equals(player)) {
                out = "busy".getBytes(StandardCharsets.US_ASCII);
            } else if (game.over) {
                out = "game over".getBytes(StandardCharsets.US_ASCII);
            } else {
                seen = now;
                // At most 60 frames a second.
                if (next > now) Thread.sleep((next - now) / 1000000);
                next = Math.max(now, next) + 1000000000L / 60;
                game.step(keys);
                keys = d[6];
                out = game.frame(d[7]);
                if (game.over) System.out.println("Game over, score " + game.score);
            }
            socket.send(new DatagramPacket(out, out.length, from));
        }
    }
}
