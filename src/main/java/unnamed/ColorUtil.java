package unnamed;

// Colour gradient helper.
public class ColorUtil {
	// Returns {r, g, b} mixed linearly from the first colour at start to the second at end. pos
	// is kept inside the range; when start == end the first colour is returned.
	public static int[] gradientAt(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) {
		if (start == end) {
			return new int[] { r1, g1, b1 };
		}
		// pos is clamped whichever way the range runs.
		int low = start < end ? start : end;
		int high = start < end ? end : start;
		if (pos < low) {
			pos = low;
		} else if (pos > high) {
			pos = high;
		}
		int span = end - start;
		int done = pos - start;
		// Integer mixing: red from 0 to 255 over 0..10 at pos 5 gives 255 * 5 / 10 = 127. With
		// start > end, span and done are both negative, so the ratio stays positive.
		return new int[] { r1 + (r2 - r1) * done / span, g1 + (g2 - g1) * done / span, b1 + (b2 - b1) * done / span };
	}
}
