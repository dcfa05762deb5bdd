package de.alsator.asteroids;

import java.awt.Color;
import java.util.Arrays;

/**
 * Turning steps are 0..255 and wrap around in left() and right(). The last five screen directions
 * and turns are kept so syncAngle() can recover a turning step that is not clear from the current
 * direction alone.
 */
final class Ship extends GameObject {
	
	int ab;
	private int screendx;
	private int screendy;
	private int lastab;
	double dx;
	double dy;
	
	/** Saved values of n last <code>screendx</code>,
	 * to remember the turning stages and angles. */
	private final int[] savesdx;
	/** Saved values of n last <code>screendy</code>,
	 * to remember the turning stages and angles. */
	private final int[] savesdy;
	/** Saved n last turning stages. */
	private final int[] saveturn;
	/** Current save depth. */
	private int saven;
	
	private final Point aimpoint;
	private Point firepoint;
	
	Ship(int px, int py, int sdx, int sdy, int ab) {
		super(px, py);
		
		this.aimpoint = new Point(px, py);
		this.firepoint = new Point(px, py);
		
		this.ab = ab;
		this.lastab = ab;
		
		savesdx = new int[5];
		savesdy = new int[5];
		saveturn = new int[5];
		saven = 0;
		
		// init position and screen direction
		update(px, py, sdx, sdy);
	}
	
	@Override
	public void draw(FlipGraphics g) {
		int r = radius();

		g.setColor(Color.GRAY);
		g.drawRay(px, py, dx, dy);
		g.drawString(ab + "", px - 24, py - r - 24);

		int ddx = (int) Util.vxscale(screendx, screendy, r);
		int ddy = (int) Util.vyscale(screendx, screendy, r);

		int x1 = px + ddx, y1 = py + ddy;
		int x2 = px - ddy / 2, y2 = py + ddx / 2;
		int x3 = px + ddy / 2, y3 = py - ddx / 2;

		int x4 = x2 - ddx, y4 = y2 - ddy;
		int x5 = x3 - ddx, y5 = y3 - ddy;

		g.setColor(Color.WHITE);
		g.fillCircle(px, py, 2);
		g.drawLine(x2, y2, x1, y1);
		g.drawLine(x3, y3, x1, y1);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x2, y2, x4, y4);
		g.drawLine(x3, y3, x5, y5);
		g.drawLine(x4, y4, x5, y5);

		g.setColor(Color.GREEN);
		drawSpeed(g);
		String v = (Math.round(Util.vlen(vx, vy) * 100.0) / 100.0) + "";
		// Pads a single decimal to two places, e.g. "1.5" becomes "1.50".
		v = v.length() < 4 ? v + "0" : v;
		g.drawString(v, px - 12, py - radius() - 12);
	}
	
	private void aimpoint(Target target, double shotspeed) {
		// ship position warped to the torus image nearest to the target
		int spx = Util.warpx(px, target.px);
		int spy = Util.warpy(py, target.py);

		// The shot and the target fly for the same time, so the target's path a is v * b / w,
		// where b is the shot's path. c is the current separation and cosb is the angle between
		// the target's velocity and the direction back to the ship.
		double v = target.speed, w = shotspeed, c = target.shipdist;
		double vwq = v * v / (w * w);
		double cosb = ((spx - target.px) * target.vx
				+ (spy - target.py) * target.vy) /
				(v * Util.vlen(spx - target.px, spy - target.py));
		double b = (-2 * (v / w) * c * cosb +
				Math.sqrt(4 * c * c * (vwq * cosb * cosb + 1 - vwq))) / (2 - 2 * vwq);
		double a = v * b / w;

		// The target's position advanced by a along its unit velocity.
		aimpoint.px = (int) (target.px + target.vx * a / v);
		aimpoint.py = (int) (target.py + target.vy * a / v);
	}
	
	private void saveturn(int turn) {
		// Depth is capped at five. Index 0 holds the newest entry and the oldest one falls off.
		if (saven < 5) saven++;
		
		// shift array
		for (int i = saven - 1; i >= 1; i--) {
			savesdx[i] = savesdx[i - 1];
			savesdy[i] = savesdy[i - 1];
			saveturn[i] = saveturn[i - 1];
		}
		
		// Records the screen direction as it was when this turn was made.
		savesdx[0] = screendx;
		savesdy[0] = screendy;
		saveturn[0] = turn;
	}
	
	/**
	 * Calculates the point to aim at to hit the selected target, together
	 * with the ship angle pointing closest to it.
	 */
	Point aimpoint(Target target) {
		// A target that barely moves is aimed at directly. This also keeps v out of the divisions
		// in the intercept formula.
		if (target.speed < 0.01) {
			aimpoint.px = target.px;
			aimpoint.py = target.py;
		} else {
			aimpoint(target, 8.0);
		}
	
		aimpoint.ab = pointab(aimpoint.px, aimpoint.py);
		
		return aimpoint;
	}
	
	/**
	 * Returns the point on the ship's firing line for the aim angle
	 * which is closest to the aimpoint.
	 */
	Point firepoint(Point aim) {
	    // Projects the aim point onto the firing line through the ship. t1 is that line's
	    // intercept and a2 is the slope of the perpendicular through the aim point.
	    double a1 = Math.tan(Tables.ANGLE[aim.ab] * Math.PI / 180.0);
	    if (a1 == 0.0) {
	    	// A horizontal line has no finite perpendicular slope.
	    	firepoint.px = aim.px;
	    	firepoint.py = Util.warpy(py, aim.py);
	    } else if (Math.abs(a1) != Double.POSITIVE_INFINITY && !(Math.abs(a1) > 1.0E14)) {
	    	double t1 = Util.warpy(py, aim.py) - a1 * Util.warpx(px, aim.px);
		    double a2 = -1.0 / a1;
		    double t2 = aim.py - a2 * aim.px;
		    firepoint.px = (int) Math.round((t2 - t1) / (a1 - a2));
		    firepoint.py = (int) Math.round(a1 * firepoint.px + t1);
	    } else {
	    	firepoint.px = px;
	    	firepoint.py = aim.py;
	    }
	    
	    return firepoint;
	}
	
	void left() {
		saveturn(1);
		ab++;
		if (ab > 255) ab = 0;
	}
	
	int pointab(int ax, int ay) {
		// Bearing from the ship to the nearest torus image of the point, measured from the +x axis
		// and moved into 0..360.
		double a = Util.vangle(100.0, 0.0,
				Util.warpx(ax, px) - px,
				Util.warpy(ay, py) - py);
		if (a < 0.0) a += 360.0;

		int nab = ab;
		// Walks at most 42 steps each way from the current step and stops at the first step that
		// gets no closer. If no neighbour is closer, ab itself is returned.
		for (int i = ab + 1; i <= ab + 42; i++) {
			int j = (i > 255) ? i - 256 : i;
			if (Util.anglediff(Tables.ANGLE[j], a) <
			    Util.anglediff(Tables.ANGLE[nab], a)) {
				nab = j;
			} else {
				break;
			}
		}
		for (int i = ab - 1; i >= ab - 42; i--) {
			int j = (i < 0) ? i + 256 : i;
			if (Util.anglediff(Tables.ANGLE[j], a) <
			    Util.anglediff(Tables.ANGLE[nab], a)) {
				nab = j;
			} else {
				break;
			}
		}

		return nab;
	}
	
	@Override
	int radius() {
		return 16;
	}
	
	void right() {
		saveturn(-1);
		ab--;
		if (ab < 0) ab = 255;
	}
	
	void syncAngle() {
		int[] goodab = Tables.goodab(screendx, screendy);
		
		// if the current angle doesn't match the screen direction,
		// correct the angle according to turning history
		if (Arrays.binarySearch(goodab, ab) < 0) {
			int[] isect = null;
			if (saven > 0) {
				// Starts at the oldest saved direction. Each turn shifts the candidate steps, and
				// only those that also fit the next saved direction are kept. A single survivor is
				// taken as the step.
				isect = Tables.goodab(savesdx[saven - 1], savesdy[saven - 1]);
				for (int i = saven - 2; i >= 0; i--) {
					Util.arrayadd(isect, saveturn[i]);
					int[] abn = Tables.goodab(savesdx[i], savesdy[i]);
					isect = Util.arrayisect(isect, abn);
				}
			}
			
			if (isect != null && isect.length == 1) {
				ab = isect[0];
			} else {
				// history not valid, choose angle closest to last one
				int nab = 0;
				for (int i = 0; i < goodab.length; i++) {
					if (Math.abs(goodab[i] - lastab)
							< Math.abs(nab - lastab)) {
						nab = goodab[i];
					}
				}
				// Also reached when goodab[0] is 0 or nothing is closer than 0. goodab must not be
				// empty here.
				if (nab == 0) nab = goodab[0];
				ab = nab;
			}
		}
		
		dx = Util.vectorx(Tables.ANGLE[ab], 100.0);
		dy = Util.vectory(Tables.ANGLE[ab], 100.0);
		
		// Kept as the fallback reference for the next sync.
		lastab = ab;
	}
	
	void update(int npx, int npy, int ndx, int ndy) {
		update(npx, npy);
		screendx = ndx;
		screendy = ndy;
	}
	
}
