/*
 * Rebuilds the game world each frame from a list of display words. decode walks the words while
 * tracking the current drawing position, and sends each drawn item to a proc method that either
 * matches it to an existing asteroid, shot, explosion, saucer or ship or creates a new one.
 * Matching relies on the updated flags: clearUpdated resets them before decoding, and removeOld
 * drops objects that were not seen again. afterDecode then applies the frame's steering input and
 * derives score, level and frame-rate statistics, and draw renders the objects plus a statistics
 * row. decode, draw and printscore are synchronized, so another thread can draw while frames
 * arrive.
 */
package de.alsator.asteroids;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

final class GameState implements Drawable {
    
    final List<Asteroid> asteroids = new ArrayList<Asteroid>();
    Saucer saucer;
    Ship ship;
    final List<Shot> shots = new ArrayList<Shot>();
    /**
     * Count of own shots currently on screen: procShot raises it for each new non-hostile shot and
     * removeOld lowers it when one disappears. Player limits firing by it.
     */
    int shotsflying;

    /**
     * Score from the previous frame; decode copies score here and then rebuilds score from the
     * digits drawn this frame.
     */
    private int savedscore;
    private int score;
    private int lives;
    /**
     * Heading of the last ship that vanished, handed to the next Ship so the heading carries over
     * while no ship is on screen.
     */
    private int lastanglebyte;
    private long lastmillis;
    /**
     * Zero until a ship first appears; procShip sets it to 1 and afterDecode adds one per frame
     * from then on, so all statistics count from the first ship.
     */
    private int framecount;
    private int fps;
    private int shotcount;
    private int explcount;
    private int hyperjumps;
    private final List<Explosion> explosions = new ArrayList<Explosion>();
    /**
     * Score snapshot taken at frame 18000; printscore prefers it over the running score.
     */
    private int timescore;
    private int level;
    /**
     * True while the field has no asteroids, so level is raised once per cleared field rather than
     * on every empty frame.
     */
    private boolean levelpause;

    GameState() {
    }

    /**
     * Runs after each decode. Turning input reaches the ship before syncAngle, and any shot that
     * still has no heading (ab below zero) gets the ship's heading and velocity.
     */
    private void afterDecode(Control cforframe) {
        if (ship != null) {
            if (cforframe.isLeft()) {
                ship.left();
            }
            if (cforframe.isRight()) {
                ship.right();
            }
            ship.syncAngle();
            for (Shot s : shots) {
                if (s.ab < 0) {
                    s.setab(ship.ab, ship.vx, ship.vy);
                }
            }
        }
        if (cforframe.isHyper()) {
            hyperjumps++;
        }
        // A rebuilt score smaller than last frame's is taken as a wrap: previous 99950 and drawn
        // digits 120 give 120 + 100000 = 100120.
        while (score < savedscore) {
            score += 100000;      // 100000 POINTS
        }
        if (framecount > 0) {
            framecount++;
            if (framecount % 50 == 0) {
                // Frames per second over the last 50 frames: 50 frames in 833 ms give 50000 / 833
                // = 60.
                long curmillis = System.currentTimeMillis();
                fps = Math.round(1000 * 50 / (curmillis - lastmillis));
                lastmillis = curmillis;
            }
            // Logs a progress line every 3600 frames, counting each 3600 frames as one minute.
            if (framecount % 3600 == 0) {
                System.out.println((framecount / 3600) + " minutes, " + framecount + " frames, level " + level + ", score " + score);
            }
            // Level rises on the first empty frame; the pause ends, with a log line, once
            // asteroids show again.
            if (asteroids.size() == 0) {
                if (!levelpause) {
                    levelpause = true;
                    level++;
                }
            } else {
                if (levelpause) {
                    System.out.println(framecount + ": Level " + level);
                    levelpause = false;
                }
            }
        }
        if (framecount == 18000) {
            timescore = score;
        }
    }

    /**
     * Clears every updated flag before decoding, so any object still unflagged after the frame is
     * treated as gone by removeOld.
     */
    private void clearUpdated() {
        if (ship != null) ship.updated = false;
        if (saucer != null) saucer.updated = false;
        for (Asteroid a : asteroids) a.updated = false;
        for (Shot s : shots) s.updated = false;
        for (Explosion e : explosions) e.updated = false;
    }

    /**
     * Dispatches by address. Fixed addresses select explosion types 3 to 0, asteroid types 1 to 4,
     * the saucer and procLive. Any other address is looked up in Tables.JSRLADDR and handled as
     * the character at the same index in Tables.JSRLCHAR. Addresses found in neither are ignored.
     */
    private void jsrl(int addr, int px, int py, int gsf) {
        switch (addr) {
            case 0x880:
                procExplosion(px, py, 3, gsf);
                return;
            case 0x896:
                procExplosion(px, py, 2, gsf);
                return;
            case 0x8b5:
                procExplosion(px, py, 1, gsf);
                return;
            case 0x8d0:
                procExplosion(px, py, 0, gsf);
                return;
            case 0x8f3:
                procAsteroid(px, py, 1, gsf);
                return;
            case 0x8ff:
                procAsteroid(px, py, 2, gsf);
                return;
            case 0x90d:
                procAsteroid(px, py, 3, gsf);
                return;
            case 0x91a:
                procAsteroid(px, py, 4, gsf);
                return;
            case 0x929:
                procSaucer(px, py, gsf);
                return;
            case 0xa6d:
                procLive(px, py);
                return;
        }
        for (int i = 0; i < Tables.JSRLADDR.length; i++) {
            if (Tables.JSRLADDR[i] == addr) {
                procChar(Tables.JSRLCHAR[i], px, py);
                return;
            }
        }
    }

    /**
     * Reuses the first asteroid not yet matched this frame that lies within distance2 7 of the
     * position and has the same type and gsf; otherwise a new asteroid is added. Skipping matched
     * ones keeps two close asteroids from merging into one.
     */
    private void procAsteroid(int px, int py, int type, int gsf) {
        for (Asteroid a : asteroids) {
            if (!a.updated) {
                if (a.distance2(px, py) <= 7.0) {
                    if (a.sameTypeGsf(type, gsf)) {
                        a.update(px, py);
                        return;
                    }
                }
            }
        }
        asteroids.add(new Asteroid(px, py, type, gsf));
    }

    private void procChar(char charAt, int px, int py) {
        // Digits at (100, 748) are appended to the score left to right: drawn 1, 2, 0 give 1, then
        // 12, then 120.
        if ((px == 100) && (py == 748) && Character.isDigit(charAt)) {
            score = 10 * score +
                    Integer.parseInt(String.valueOf(charAt));
        } else if ((charAt == 'S') && (px == 400) && ((py == 600) || (py == 664))) {
            reset();
        }
    }

    /**
     * Explosions match only on exact position; each new one raises explcount, which draw uses in
     * its hit rates.
     */
    private void procExplosion(int px, int py, int type, int gsf) {
        for (Explosion e : explosions) {
            if (!e.updated) {
                if ((e.px == px) && (e.py == py)) {
                    e.update(px, py, type, gsf);
                    return;
                }
            }
        }
        explosions.add(new Explosion(px, py, type, gsf));
        explcount++;
    }

    /**
     * decode zeroes lives, so it ends up as the number of calls at exactly (160, 724) this frame.
     */
    private void procLive(int px, int py) {
        if ((px == 160) && (py == 724)) {
            lives++;
        }
    }

    private void procSaucer(int px, int py, int gsf) {
        if (saucer == null) {
            saucer = new Saucer(px, py, gsf);
        } else {
            saucer.update(px, py);
        }
    }

    /**
     * The first ship ever seen also starts the frame counter and the fps clock.
     */
    private void procShip(int px, int py, int dx, int dy) {
        if (ship == null) {
            ship = new Ship(px, py, dx, dy, lastanglebyte);
            if (framecount == 0) {
                lastmillis = System.currentTimeMillis();
                framecount++;
            }
            System.out.println(framecount + ": Ship on the field");
        } else {
            ship.update(px, py, dx, dy);
        }
    }

    /**
     * Shots move, so matching allows a distance2 up to 13. A new shot within 23 of the saucer is
     * marked hostile and not counted; any other new shot raises both shotcount and shotsflying.
     */
    private void procShot(int px, int py) {
        for (Shot s : shots) {
            if (!s.updated) {
                if (s.distance2(px, py) <= 13.0) {
                    s.update(px, py);
                    return;
                }
            }
        }
        // neu
        Shot shot = Shot.create(px, py);
        if ((saucer != null) && (saucer.distance2(px, py) <= 23.0)) {
            shot.hostile = true;
        } else {
            shotcount++;
            shotsflying++;
        }
        shots.add(shot);
    }

    /**
     * Drops each object whose updated flag stayed false this frame. A vanishing ship leaves its
     * heading in lastanglebyte, and a vanishing own shot lowers shotsflying so the count follows
     * the shots list.
     */
    private void removeOld() {
        if ((ship != null) && !ship.updated) {
            lastanglebyte = ship.ab;
            ship = null;
            System.out.println(framecount + ": Ship away");
        }
        if ((saucer != null) && !saucer.updated) {
            saucer = null;
        }
        {
            ListIterator<Asteroid> ait = asteroids.listIterator();
            while (ait.hasNext()) {
                Asteroid a = ait.next();
                if (!a.updated) {
                    ait.remove();
                }
            }
        }
        {
            ListIterator<Shot> sit = shots.listIterator();
            while (sit.hasNext()) {
                Shot s = sit.next();
                if (!s.updated) {
                    if (!s.hostile) shotsflying--;
                    Shot.remove(s);
                    sit.remove();
                }
            }
        }
        {
            ListIterator<Explosion> eit = explosions.listIterator();
            while (eit.hasNext()) {
                Explosion e = eit.next();
                if (!e.updated) {
                    eit.remove();
                }
            }
        }
    }

    /**
     * Clears counters and level, but leaves the object lists, lives and timescore untouched.
     */
    private void reset() {
        score = 0;
        savedscore = 0;
        lastanglebyte = 0;
        lastmillis = 0;
        framecount = 0;
        shotcount = 0;
        explcount = 0;
        hyperjumps = 0;
        level = 0;
        levelpause = false;
    }

    /**
     * Words are read from index 1 onward; position words set px, py and gsf, which later calls and
     * vectors then use.
     */
    synchronized void decode(Frame frame, Control cforframe) {
        try {
            // score and lives are rebuilt from scratch every frame; savedscore keeps last frame's
            // value for the wrap check in afterDecode.
            savedscore = score;
            score = 0;
            lives = 0;
            clearUpdated();
            int pos = 1;
            int px = 0;
            int py = 0;
            int dx = 0;
            int dy = 0;
            int dx1 = 0;
            int dy1 = 0;
            int gsf = 0;
            int z = 0;
            int op;
            decodeloop:
            while (pos < frame.data.length) {
                op = frame.data[pos] >> 12;
                switch (op) {
                    case 0xa:
                        // Two-word position: the first word gives y (shifted down by 0x80), and
                        // the second gives x plus gsf in its top four bits.
                        py = (frame.data[pos] & 0x3ff) - 0x80;
                        px = frame.data[pos + 1] & 0x3ff;
                        gsf = frame.data[pos + 1] >> 12;
                        pos += 2;
                        continue decodeloop;
                    case 0xc:
                        // The low 12 bits are the address handed to jsrl.
                        jsrl(frame.data[pos] & 0xfff, px, py, gsf);
                        pos++;
                        continue decodeloop;
                    case 0xf:
                        pos++;
                        continue decodeloop;
                    // 0xb and 0xd consume one word and then end the frame; 0xe ends it at once.
                    case 0xb:
                    case 0xd:
                        pos++;
                    case 0xe:
                        break decodeloop;
                    default:
                        // Two-word vector: 10-bit magnitudes with bit 0x400 as sign, and z taken
                        // from the top bits of the second word.
                        dy = frame.data[pos] & 0x3ff;
                        if ((frame.data[pos] & 0x400) != 0) dy = -dy;
                        dx = frame.data[pos + 1] & 0x3ff;
                        if ((frame.data[pos + 1] & 0x400) != 0) dx = -dx;
                        z = frame.data[pos + 1] >> 12;
                        // A zero-length vector with z 15 marks a shot at the current position.
                        if ((dx == 0) && (dy == 0) && (z == 15)) {
                            procShot(px, py);
                        } else if ((op == 6) && (z == 12) && (dx != 0) && (dy != 0)) {
                            if ((dx1 == 0) && (dy1 == 0)) {
                                dx1 = dx;
                                dy1 = dy;
                            } else {
                                procShip(px, py, dx1 - dx, dy1 - dy);
                            }
                        } else {
                            dx1 = 0;
                            dy1 = 0;
                        }
                        pos += 2;
                        continue decodeloop;
                }
            }
        } finally {
            // Runs even if decoding throws, so stale objects are still dropped and the frame is
            // still counted.
            removeOld();
            afterDecode(cforframe);
        }
    }

    /**
     * Objects are drawn first; then one statistics row at y 748, with entries 65 pixels apart.
     */
    public synchronized void draw(FlipGraphics g) {
        g.setColor(Color.WHITE);
        for (Explosion e : explosions) {
            e.draw(g);
        }
        for (Asteroid a : asteroids) {
            a.draw(g);
        }
        for (Shot s : shots) {
            s.draw(g);
        }
        if (saucer != null) {
            saucer.draw(g);
        }
        if (ship != null) {
            ship.draw(g);
        }
        g.setColor(Color.WHITE);
        // Shots that have finished flying; the per-mille entry is explosions per finished shot,
        // e.g. 30 explosions over 120 shots gives 250.
        int sc = shotcount - shotsflying;
        // pps is score per 60 frames and hp10s is explosions per 600 frames: a score of 6000 at
        // frame 3600 gives 100pps.
        String[] data = {
            framecount + "f",
            fps + "fps",
            level + "level",
            lives + "lives",
            hyperjumps + "hyper",
            score + "p",
            ((framecount > 0) ? (60 * score / framecount) : 0) + "pps",
            ((framecount > 0) ? (600 * explcount / framecount) : 0) + "hp10s",
            asteroids.size() + "ast",
            shotsflying + "fly",
            sc + "s",
            explcount + "h",
            ((sc > 0) ? (1000 * explcount / sc) : 0) + "\u2030",
            ((timescore > 0) ? timescore + "p" : "-")};
        for (int i = 0; i < data.length; i++) {
            g.drawString(data[i], 10 + i * 65, 748);
        }
    }

    /**
     * Prints the frame-18000 snapshot if one was taken, otherwise the current score if it is
     * positive.
     */
    synchronized void printscore() {
        if (timescore > 0) {
            System.out.println("Score " + timescore);
        } else if (score > 0) {
            System.out.println("Score " + score);
        }
    }
}
