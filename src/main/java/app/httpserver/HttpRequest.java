/*
 * Holds one parsed HTTP request: version, method, URI, raw path and a map of recognized headers.
 * All of it is set through HttpRequestBuilder and frozen in final fields at build(). The builder
 * defaults to version 0.9 and EXTENSION_METHOD. The request's headers field refers to the
 * builder's own EnumMap. RangeSet collects byte ranges as given. clampTo then resolves open ends
 * against a file size, drops ranges starting past the end, sorts by start and merges overlapping
 * or adjacent ranges.
 */
package app.httpserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class HttpRequest {
	/**
	 * EXTENSION_METHOD is also the builder's default, used when no method is set.
	 */
	public enum HttpMethod {
		OPTIONS,
		GET,
		HEAD,
		POST,
		PUT,
		PATCH,
		DELETE,
		TRACE,
		CONNECT,
		EXTENSION_METHOD
	}

	/**
	 * The only header the map can key. Its value is stored as a plain Object.
	 */
	public enum HeaderKey {
		RANGE
	}

	public final int majorVersion;
	public final int minorVersion;
	public final HttpMethod method;
	public final String uri;
	public final String rawPath;
	public final Map<HeaderKey, Object> headers;

	private HttpRequest(HttpRequestBuilder builder) {
		majorVersion = HttpRequestBuilder.getMajorVersion(builder);
		minorVersion = HttpRequestBuilder.getMinorVersion(builder);
		method = HttpRequestBuilder.getMethod(builder);
		uri = HttpRequestBuilder.getUri(builder);
		rawPath = HttpRequestBuilder.getRawPath(builder);
		headers = HttpRequestBuilder.getHeaders(builder);
	}

	public static class HttpRequestBuilder {
		/**
		 * An EnumMap keyed by HeaderKey, so each header holds at most one value and a second
		 * putHeader replaces the first.
		 */
		private final EnumMap<HeaderKey, Object> headers = new EnumMap<>(HeaderKey.class);
		private int majorVersion = 0;
		private int minorVersion = 9;
		private HttpMethod method = HttpMethod.EXTENSION_METHOD;
		private String uri = null;
		private String rawPath = null;

		/**
		 * These static getters let the private HttpRequest constructor read the builder's fields.
		 */
		static String getUri(HttpRequestBuilder builder) {
			return builder.uri;
		}

		static EnumMap<HeaderKey, Object> getHeaders(HttpRequestBuilder builder) {
			return builder.headers;
		}

		static HttpMethod getMethod(HttpRequestBuilder builder) {
			return builder.method;
		}

		static String getRawPath(HttpRequestBuilder builder) {
			return builder.rawPath;
		}

		static int getMajorVersion(HttpRequestBuilder builder) {
			return builder.majorVersion;
		}

		static int getMinorVersion(HttpRequestBuilder builder) {
			return builder.minorVersion;
		}

		public HttpRequestBuilder() {
		}

		public HttpRequest build() {
			return new HttpRequest(this);
		}

		public void putHeader(HeaderKey key, Object value) {
			headers.put(key, value);
		}

		public void setMajorVersion(int majorVersion) {
			this.majorVersion = majorVersion;
		}

		public void setMinorVersion(int minorVersion) {
			this.minorVersion = minorVersion;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public void setMethod(HttpMethod method) {
			this.method = method;
		}

		public void setRawPath(String rawPath) {
			this.rawPath = rawPath;
		}
	}

	public static final class RangeSet {
		/**
		 * Copied from the builder at construction. Ranges keep the order they were added in until
		 * clampTo sorts them.
		 */
		private final List<ByteRange> ranges;

		private RangeSet(RangeSetBuilder builder) {
			this.ranges = new ArrayList<>(builder.ranges);
		}

		public static int compareRange(ByteRange r1, ByteRange r2) {
			return compareByStart(r1, r2);
		}

		// Expects ranges sorted by start; joins overlapping and adjacent ones.
		public static Deque<ByteRange> mergeRanges(List<ByteRange> allRanges) {
			LinkedList<ByteRange> mergedRanges = new LinkedList<>();

			ByteRange newRange = null;
			for (ByteRange range : allRanges) {
				if (newRange != null) {
					// Adjacent ranges merge too: 0-99 and 100-199 become 0-199 because 99 + 1 >=
					// 100. Ranges 0-99 and 150-199 stay separate. An empty list returns an empty
					// deque.
					if ((newRange.end + 1) >= range.start) {
						newRange = new ByteRange(Math.min(newRange.start, range.start), Math.max(newRange.end, range.end));
						continue;
					}
					mergedRanges.add(newRange);
				}
				newRange = range;
			}
			if (newRange != null) {
				mergedRanges.add(newRange);
			}
			return mergedRanges;
		}

		private static int compareByStart(ByteRange byteRange, ByteRange other) {
			// Orders by start, then by end, so 0-50 sorts before 0-99.
			int result = Long.compare(byteRange.start, other.start);
			return result == 0 ? Long.compare(byteRange.end, other.end) : result;
		}

		// A value of -1 marks an open start (suffix range) or an open end.
		public Deque<ByteRange> clampTo(long fileSize) {
			ArrayList<ByteRange> allRanges = new ArrayList<>(ranges.size());
			for (ByteRange range : ranges) {
				long end = range.end;
				long start = range.start;

				if (-1 == end) {
					// An open end such as 500..-1 with fileSize 1000 becomes 500..999.
					end = fileSize - 1;
				}

				if (-1 == start) {
					// For fileSize 1000, -1..500 gives 500..999, the last 500 bytes, and -1..-1
					// gives 0..999. A suffix longer than the file gives the whole file.
					start = Math.max(0, fileSize - end - (-1 == range.end ? 1 : 0));
					end = fileSize - 1;
				}

				// An end past the file, for example 5000 with fileSize 1000, is cut to 999.
				if (end > fileSize) {
					end = fileSize - 1;
				}

				// Ranges starting at or past the end are dropped. If all are dropped, the caller
				// answers 416.
				if (start < fileSize) {
					allRanges.add(new ByteRange(start, end));
				}
			}
			// mergeRanges needs its input sorted by start.
			Collections.sort(allRanges, new RangeComparator());
			return mergeRanges(allRanges);
		}

		public static final class RangeSetBuilder {
			/**
			 * A LinkedList that each addRange call appends to. Values are stored unchecked,
			 * including the -1 markers.
			 */
			public final List<ByteRange> ranges = new LinkedList<>();

			public RangeSetBuilder() {
			}

			public RangeSetBuilder addRange(long start, long end) {
				ranges.add(new ByteRange(start, end));
				return this;
			}

			public RangeSet build() {
				return new RangeSet(this);
			}
		}

		/**
		 * Both bounds are inclusive byte offsets, so 0-99 covers 100 bytes.
		 */
		public static final class ByteRange {
			public final long start;
			public final long end;

			private ByteRange(
				 long start, long end) {
				this.start = start;
				this.end = end;
			}
		}
	}

}
