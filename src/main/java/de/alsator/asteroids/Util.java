/*
 * Static helpers for the game's angle and vector math on a playfield that wraps at 1024 by 768. It
 * covers differences between 256-step direction indices and between degree angles, vector length,
 * rotation, scaling and signed angle, and the nearest wrapped image of a coordinate.
 */
package de.alsator.asteroids;

final class Util {
	
	private Util() {}
	
	/**
	 * Scratch space for arrayisect, sized for at most 10 distinct common values.
	 */
	private final static int[] TMPAR = new int[10];
	
	/**
	 * Shortest gap between two of the 256 direction indices, either way round; 250 and 3 give
	 * min(247, 9) = 9.
	 */
	static int abdiff(int ab1, int ab2) {
		if (ab1 < ab2)
			return Math.min(ab2 - ab1, 256 + ab1 - ab2);
		
		return Math.min(ab1 - ab2, 256 + ab2 - ab1);
	}
	
	/**
	 * Degree version of abdiff; 350 and 10 give min(340, 20) = 20.
	 */
	static double anglediff(double a1, double a2) {
		double b1 = a1 % 360.0;
		double b2 = a2 % 360.0;
		if (b1 < b2) return Math.min(b2 - b1, 360.0 + b1 - b2);
		return Math.min(b1 - b2, 360.0 + b2 - b1);
	}
	
	/**
	 * Changes the caller's array in place.
	 */
	static void arrayadd(int[] ar, int v) {
		for (int i = 0; i < ar.length; i++) {
			ar[i] = ar[i] + v;
		}
	}
	
	static boolean arraybegin(byte[] base, byte[] cont) {
		if (base.length < cont.length) return false;
		for (int i = 0; i < cont.length; i++)
			if (base[i] != cont[i]) return false;
		return true;
	}
	
	/**
	 * Returns the distinct values contained in both arrays.
	 * Uses a shared temporary buffer, so it is not thread-safe.
	 */
	static int[] arrayisect(int[] ar1, int[] ar2) {
		int n = 0;
		for (int i = 0; i < ar1.length; i++) {
			for (int j = 0; j < ar2.length; j++) {
				if (ar1[i] == ar2[j]) {
					boolean e = false;
					for (int k = 0; k < n; k++) {
						if (ar1[i] == TMPAR[k]) {
							e = true;
							break;
						}
					}
					if (!e) {
						TMPAR[n++] = ar1[i];
					}
				}
			}
		}
		
		int[] isect = new int[n];
		System.arraycopy(TMPAR, 0, isect, 0, n);
		return isect;
	}
	
	static double distance(double x1, double y1, double x2, double y2) {
		return vlen(x2 - x1, y2 - y1);
	}

	/**
	 * Each axis takes the shorter of the direct and the wrapped gap; x 1000 and 20 give min(980,
	 * 44) = 44.
	 */
	static double distance2(double x1, double y1, double x2, double y2) {
		double ax = 0.0, ay = 0.0;
		if (x1 > x2) {
			ax = Math.min(x1 - x2, x2 + 1024.0 - x1);
		} else {
			ax = Math.min(x2 - x1, x1 + 1024.0 - x2);
		}
		if (y1 > y2) {
			ay = Math.min(y1 - y2, y2 + 768.0 - y1);
		} else {
			ay = Math.min(y2 - y1, y1 + 768.0 - y2);
		}
		return vlen(ay, ax);
	}
	
	/**
	 * A shot moves 8 units per step along direction ab, plus the ship's own velocity.
	 */
	static double sspx(int ab, double svx) {
		return vectorx(Tables.ANGLE[ab], 8.0) + svx;
	}
	
	static double sspy(int ab, double svy) {
		return vectory(Tables.ANGLE[ab], 8.0) + svy;
	}
	
	static double vangle(double vx1, double vy1, double vx2, double vy2) {
		double vlen1 = vlen(vx1, vy1);
		double vlen2 = vlen(vx2, vy2);
		// Cosine of the angle between the vectors, from the dot product over the product of
		// lengths.
		double a = (vx1 * vx2 + vy1 * vy2) / (vlen1 * vlen2);
		// acos gives the unsigned angle, the sign of the cross product
		// gives the turning direction; a zero cross product leaves 0 or 180 as it is
		return Math.acos(a) * (vx1 * vy2 - vx2 * vy1 < 0 ? -1 : 1) * 180.0 / Math.PI;
	}
	
	static double vectorx(double angle, double len) {
		return Math.cos(angle * Math.PI / 180.0) * len;
	}
	
	static double vectory(double angle, double len) {
		return Math.sin(angle * Math.PI / 180.0) * len;
	}
	
	static double vlen(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * x part of the standard rotation by angle degrees.
	 */
	static double vxrotate(double vx, double vy, double angle) {
		double arc = angle * Math.PI / 180.0;
		return vx * Math.cos(arc) - vy * Math.sin(arc);
	}
	
	/**
	 * Keeps the direction and sets the length to len.
	 */
	static double vxscale(double vx, double vy, double len) {
		return vx * len / vlen(vx, vy);
	}

	static double vyrotate(double vx, double vy, double angle) {
		double arc = angle * Math.PI / 180.0;
		return vx * Math.sin(arc) + vy * Math.cos(arc);
	}
	
	static double vyscale(double vx, double vy, double len) {
		return vy * len / vlen(vx, vy);
	}
	
	static int warpx(int x, int relx) {
		// choose the torus image of x nearest to relx
		if (relx < x) {
			// x=1000 and relx=20 give 980 against 44, so the result is -24, which is 44 from relx.
			return (x - relx < relx + 1024 - x) ? x : x - 1024;
		} else {
			return (relx - x < x  + 1024 - relx) ? x : x + 1024;
		}
	}
	
	static int warpy(int y, int rely) {
		// choose the torus image of y nearest to rely
		if (rely < y) {
			return (y - rely < rely + 768 - y) ? y : y - 768;
		} else {
			return (rely - y < y  + 768 - rely) ? y : y + 768;
		}
	}
	
}
