/*
 * Holds a mutable box as left, top, width and height, plus a static overlap test that takes raw
 * coordinates rather than Rectangle instances.
 */
package unnamed;

public final class Rectangle {
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;

	public Rectangle(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Comparisons are strict, so boxes that only touch don't intersect: x1=0, w1=10, x2=10
		// gives 10 > 10, which is false.
		if (x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2) {
			return true;
		}
		return false;
	}
}
