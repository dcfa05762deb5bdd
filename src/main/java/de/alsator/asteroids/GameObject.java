/*
 * Base class for game objects. It keeps an integer position and estimates velocity from a 20-entry
 * history of past positions. update shifts the old position into the history, adjusts the history
 * on jumps of more than 200 in either axis, and recomputes velocity by averaging the steps.
 * mintime gives the time of closest approach to another object under straight-line motion, and
 * mindist gives the squared distance at that time. For Shot objects, mintime uses the values from
 * Util.sspx and Util.sspy of their ab field as velocity.
 */
package de.alsator.asteroids;

abstract class GameObject implements Drawable 
{
	/**
	 * Past positions, newest at index 0; a zero x or y marks a slot that recalc skips.
	 */
	private final int[] savepx = new int[20];
	private final int[] savepy = new int[20];
	int px;
	int py;
	double speed;
	boolean updated;
	double vx;
	double vy;
	
	
	GameObject(int px, int py)
	{
		this.px = px;
		this.py = py;
		updated = true;
	}
	

	private double mintime(int opx, int opy, double ovx, double ovy)
	{
		double vx = this.vx;
		double vy = this.vy;
		
		if (this instanceof Shot)
		{
			vx = Util.sspx(((Shot) this).ab, 0.0);
			vy = Util.sspy(((Shot) this).ab, 0.0);
		}
		
		// Solves t = -(dp·dv)/|dv|² for closest approach; this at (0, 0) with velocity (1, 0) and
		// a still other at (10, 0) gives t = 10, and equal velocities give a zero denominator.
		return (-((py - opy) * (vy - ovy)) - (px - opx) * (vx - ovx)) /
			((vx - ovx) * (vx - ovx) + (vy - ovy) * (vy - ovy));
	}
	
	
	private void recalc()
	{
		// The newest step is always counted, while an older step counts only if its older entry
		// has x and y above zero. Old velocity 0 with px 10 and history 8, 6, 4, 0 gives sum 6 and
		// n 3, so vx = 6/4 = 1.5.
		double sumx = px - savepx[0];
		double sumy = py - savepy[0];
		int n = 1;
		
		for (int i = 0; i < 19; i++)
		{
			if (savepx[i + 1] > 0 && savepy[i + 1] > 0)
			{
				int ax = savepx[i] - savepx[i + 1];
				int ay = savepy[i] - savepy[i + 1];
				sumx += ax;
				sumy += ay;
				n++;
			}
		}

		vx = (vx + sumx) / (n + 1);
		vy = (vy + sumy) / (n + 1);
		speed = Util.vlen(vx, vy);
	}
	
	
	private void save(int opx, int opy)
	{
		// Shifts every entry one slot older, dropping the oldest.
		for (int i = 19; i >= 1; i--)
		{
			savepx[i] = savepx[i - 1];
			savepy[i] = savepy[i - 1];
		}
		
		savepx[0] = opx;
		savepy[0] = opy;
	}
	

	private void warp(int npx, int npy)
	{
		for (int i = 0; i < 20; i++)
		{
			// Each stored entry is passed through Util.warpx and Util.warpy together with the new
			// position before recalc sums the differences.
			savepx[i] = Util.warpx(savepx[i], npx);
			savepy[i] = Util.warpy(savepy[i], npy);
		}
	}
	
	
	abstract int radius();
	
	
	final double distance(GameObject other)
	{
		return Util.distance(px, py, other.px, other.py);  
	}

	
	/**
	 * Positions are advanced by the raw vx and vy, for Shot objects too.
	 */
	final double distance(GameObject other, double t)
	{
		return Util.distance(px + t * vx, py + t * vy,
			other.px + t * other.vx, other.py + t * other.vy);  
	}
	
	
	final double distance2(double x, double y)
	{
		return Util.distance2(px, py, x, y);
	}
	
	
	final double distance2(GameObject other)
	{
		return Util.distance2(px, py, other.px, other.py);  
	}

	
	final double distance2(GameObject other, double t)
	{
		return Util.distance2(px + t * vx, py + t * vy,
			other.px + t * other.vx, other.py + t * other.vy);  
	}
	

	final void drawSpeed(FlipGraphics g)
	{
		// Draws the velocity scaled by 10 so it is visible.
		g.drawLine(px, py, px + (int) (10.0 * vx), py + (int) (10.0 * vy));
	}

	
	final double mindist(GameObject other)
	{
		return distance2(other, mintime(other));
	}
	
	
	final double mintime(GameObject other)
	{
		double ovx = other.vx;
		double ovy = other.vy;
		
		if (other instanceof Shot)
		{
			ovx = Util.sspx(((Shot) other).ab, 0.0);
			ovy = Util.sspy(((Shot) other).ab, 0.0);
		}
		
		double time = mintime(other.px, other.py, ovx, ovy);
	
		// A negative time means the closest approach is already past; the other's position is
		// adjusted with Util.warpx and Util.warpy against this one and the time is recomputed
		// once, and it may still be negative.
		if (time < 0.0)
		{
			// objekte stehen auf verschiedenen seiten des feldes...
			int opx = Util.warpx(other.px, px);
			int opy = Util.warpy(other.py, py);
			time = mintime(opx, opy, ovx, ovy);		
		}
		
		return time;
	}
	
	
	final void update(int npx, int npy)
	{
		updated = true;
		
		// Saved before px changes, so savepx[0] holds the previous position that recalc's first
		// step needs.
		save(px, py);
		
		// A jump of more than 200 in either axis is handled by warp instead of being counted as a
		// normal step.
		if (Math.abs(px - npx) > 200 || Math.abs(py - npy) > 200)
			warp(npx, npy);
		
		px = npx;
		py = npy;
	
		recalc();
	}
}
