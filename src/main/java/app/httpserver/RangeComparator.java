/*
 * Lets Collections.sort order ByteRange objects by start and then by end. Any other argument type
 * throws ClassCastException.
 */
package app.httpserver;

import java.util.Comparator;

public final class RangeComparator implements Comparator {
	@Override
	public final int compare(Object o, Object other) {
		return HttpRequest.RangeSet.compareRange((HttpRequest.RangeSet.ByteRange) o, (HttpRequest.RangeSet.ByteRange) other);
	}
}
