/*
 * Contract for objects that paint themselves through a FlipGraphics.
 */
package de.alsator.asteroids;

interface Drawable
{
	void draw(FlipGraphics g); 
}
