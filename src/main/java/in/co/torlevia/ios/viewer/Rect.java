/*
 * Models a screen rectangle built from a JSON bounds object (keys x, y, width, height) or from
 * plain numbers, deriving right and bottom once at construction. It tests whether a point lies
 * strictly inside, whether another rectangle fits inside with shared edges allowed, and orders
 * rectangles by area.
 */
package in.co.torlevia.ios.viewer;

import org.mozilla.javascript.NativeObject;

class Rect {
	int left;
	int top;
	int right;
	int bottom;
	int height;
	int width;

	public Rect(NativeObject boundObj) {
		// A null bounds object leaves every field at zero.
		if (boundObj == null) {
			return;
		}

		this.left = (int) boundObj.get("x");
		this.top = (int) boundObj.get("y");
		this.height = (int) boundObj.get("height");
		this.width = (int) boundObj.get("width");
		this.right = this.width + this.left;
		this.bottom = this.height + this.top;
	}

	/**
	 * Takes height before width: Rect(20, 382, 23, 138) gives right 158 and bottom 405.
	 */
	public Rect(int left, int top, int height, int width) {
		this.left = left;
		this.top = top;
		this.height = height;
		this.width = width;
		this.right = this.width + this.left;
		this.bottom = this.height + this.top;
	}

	public boolean contains(int x, int y) {
		boolean contains = false;
		// Strict comparisons, so a point on any edge counts as outside.
		if ((x > left && x < this.right) && (y > top && y < this.bottom)) {
			contains = true;
		}
		return contains;
	}

	public boolean contains(Rect other) {
		boolean contains = false;
		if (other.left >= left && other.right <= this.right && other.top >= top && other.bottom <= this.bottom) {
			contains = true;
		}
		return contains;
	}

	// Orders rectangles by area.
	public int compareTo(Rect other) {
		int height_other = other.height;
		int width_other = other.width;
		if (this.height * this.width < height_other * width_other) {
			return -1;
		} else if (this.height * this.width > height_other * width_other) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		return this.listProperties();
	}

	public String listProperties() {
		String str = "[left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom + "]";
		return str;
	}
}
