/*
 * An axis-aligned rectangle in screen pixels, with half-open point containment, ordering by area,
 * and value equality on all four edges. Its fields are package-private so the viewer can read them
 * directly.
 */
package in.co.torlevia.android.viewer;

import java.util.Objects;

public class Rect implements Comparable<Rect> {
	int left;
	int top;
	int right;
	int bottom;

	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	// Left and top edges are inside, right and bottom edges outside, as on Android.
	public boolean contains(int x, int y) {
		return x >= left && x < right && y >= top && y < bottom;
	}

	public boolean contains(Rect other) {
		// Inclusive on every edge for rectangles, so a rectangle contains itself, and contains
		// another rectangle that shares its right edge.
		return other.left >= left && other.right <= right && other.top >= top && other.bottom <= bottom;
	}

	// Orders rectangles by area.
	public int compareTo(Rect other) {
		// The product is widened to long so that large bounds cannot overflow int. Two different
		// rectangles of equal area compare as 0 even though equals is false, so this ordering does
		// not match equals.
		return Long.compare((long) width() * height(), (long) other.width() * other.height());
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Rect)) return false;
		Rect r = (Rect) other;
		return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
	}

	@Override
	public int hashCode() {
		return Objects.hash(left, top, right, bottom);
	}

	@Override
	public String toString() {
		return listProperties();
	}

	public String listProperties() {
		return "[left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom + "]";
	}
}
