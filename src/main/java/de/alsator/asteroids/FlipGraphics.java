/*
 * Wraps an AWT Graphics so callers can use a y axis that grows upward from the bottom of an h-high
 * field; each y becomes h - y. setGraphics must be called before any drawing method, since g
 * starts out null. drawInternal draws the line through a point along direction (vx, vy), clipped
 * at the field edges, in one of three modes. Type 1 draws a ray to one edge. Type 2 also draws
 * full lines through copies of the end point shifted by one field width and height. Type 3 draws
 * the full line.
 */
package de.alsator.asteroids;

import java.awt.Color;
import java.awt.Graphics;

final class FlipGraphics
{
	private Graphics g;
	private final int h;
	private final int w;
	
	
	FlipGraphics(int w, int h)
	{
		this.w = w;
		this.h = h;
	}

	
	private void drawInternal(double x, double y, double vx, double vy, 
		int type)
	{
		// A zero direction draws nothing; this also keeps 0/0 from producing a NaN slope.
		if (vx == 0.0 && vy == 0.0) return; 
		
		// vx = 0 gives an infinite slope; the intercept t is cut to an integer.
		double a = vy / vx;
		double t = (int) (y - a * x);
		double gx1 = 0.0;
		double gy1 = 0.0;
		double gx2 = 0.0;
		double gy2 = 0.0;

		// schnittpunkte mit den kanten
		if (Math.abs(a) < 0.75)
		{
			// die y-achse schneiden
			gx1 = 0.0;
			gy1 = a * gx1 + t;
			
			// die gegenüberliegende kante schneiden
			gx2 = w;
			gy2 = a * gx2 + t;
		}
		else
		{
			// die x-achse oder die obere kante schneiden
			gy1 = 0.0;
			gy2 = h;
					
			// Vertical or nearly vertical lines are drawn at x itself instead of dividing by a
			// huge slope.
			if (Math.abs(a) == Double.POSITIVE_INFINITY || 
				Math.abs(a) > 1E14)
			{
				// steigung ist unendlich
				gx1 = gx2 = x;
			}
			else
			{
				// normaler fall
				gx1 = (gy1 - t) / a;
				// For x = 0, y = 0, vx = 1, vy = 2: a = 2 and t = 0, so the line runs from (0, 0)
				// to (h/2, h).
				gx2 = (gy2 - t) / a;
			}
		}
		
		if (type == 1 || type == 2)
		{
			// gestrichelter oder durchgezogender strahl
			double gx3 = 0.0;
			double gy3 = 0.0;

			// welcher schnittpunkt gehört zum strahl? abhängig von seiner
			// richtung...
			if (Math.abs(a) < 0.75)
			{
				// For flat lines the ray ends at the left edge when vx < 0 and at the right edge
				// otherwise.
				gx3 = vx < 0 ? gx1 : gx2;
				gy3 = vx < 0 ? gy1 : gy2;    
			}
			else
			{
				// For steep lines the sign of vy decides between the bottom and top edge.
				gx3 = vy < 0 ? gx1 : gx2;
				gy3 = vy < 0 ? gy1 : gy2;
			}

			// strahl zeichnen
			g.drawLine((int) x, (int) (h - y), (int) gx3, 
				(int) (h - gy3));

			// durchgezogender strahl:
			// schnittpunkte  mit den anderen kanten berechnen
			if (type == 2)
			{
				double hx3 = 0.0;
				double hy3 = 0.0;
				
				// The end point is shifted by one width (and below by one height) toward the
				// field, using integer w/2 and h/2 as the midpoint.
				if (gx3 < w / 2) hx3 = gx3 + w;
				else hx3 = gx3 - w;
				
				if (gy3 < h / 2) hy3 = gy3 + h;
				else hy3 = gy3 - h;
				
				// The three shifted points are drawn as full type-3 lines, so the ray continues
				// across the wrapped edges.
				drawInternal(hx3, gy3, vx, vy, 3); // 1 -> 2
				drawInternal(gx3, hy3, vx, vy, 3); // 1 -> 4
				drawInternal(hx3, hy3, vx, vy, 3); // 1 -> 3
			}
		}
		else if (type == 3)
		{
			// gerade zeichnen	
			g.drawLine((int) gx1, (int) (h - gy1), (int) gx2, 
				(int) (h - gy2));
		}
	}

	
	void drawCircle(int x, int y, int r)
	{
		// (x, y) is the centre; the screen top-left is (x - r, h - y - r).
		g.drawOval(x - r, h - y - r, 2 * r, 2 * r);
	}
	
	
	void drawLine(int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, h - y1, x2, h - y2);
	}

	
	void drawOval(int x, int y, int width, int height)
	{
		// (x, y) is the lower-left corner in field coordinates, so the screen top is h - y -
		// height.
		g.drawOval(x, h - y - height, width, height);
	}
	

	void drawRay(double x, double y, double vx, double vy)
	{
		drawInternal(x, y, vx, vy, 1);
	}
	
	
	void drawRay2(double x, double y, double vx, double vy)
	{
		drawInternal(x, y, vx, vy, 2);
	}	
	
	
	void drawStraight(double x, double y, double vx, double vy)
	{
		drawInternal(x, y, vx, vy, 3);
	}
	

	void drawString(String str, int x, int y)
	{
		g.drawString(str, x, h - y);
	}

	
	void fillCircle(int x, int y, int r)
	{
		g.fillOval(x - r, h - y - r, 2 * r, 2 * r);
	}
	

	void setColor(Color color)
	{
		g.setColor(color);
	}
	

	void setGraphics(Graphics g)
	{
		this.g = g;
	}
}
