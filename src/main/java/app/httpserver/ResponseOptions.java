package app.httpserver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Deque;

/**
 * An immutable snapshot of one response. Each change builds a new copy, but the ranges deque is
 * shared by all copies, so polling it consumes ranges for every copy.
 */
public final class ResponseOptions {
	public final HttpRequest request;
	public final int status;
	public final String path;
	public final long fileSize;
	public final long lastModified;
	public final Deque<HttpRequest.RangeSet.ByteRange> ranges;
	public final long rangeStart;
	public final long rangeLength;

	private ResponseOptions(ResponseOptionsBuilder builder) {
		this.request = ResponseOptionsBuilder.getRequest(builder);
		this.status = ResponseOptionsBuilder.getStatus(builder);
		this.path = ResponseOptionsBuilder.getPath(builder);
		this.fileSize = ResponseOptionsBuilder.getFileSize(builder);
		this.lastModified = ResponseOptionsBuilder.getLastModified(builder);
		this.ranges = ResponseOptionsBuilder.getRanges(builder);
		this.rangeStart = ResponseOptionsBuilder.getRangeStart(builder);
		this.rangeLength = ResponseOptionsBuilder.getRangeLength(builder);
	}

	public static class ResponseOptionsBuilder {
		private HttpRequest request;
		/**
		 * 501 stays the status until a file is found or an error status is set.
		 */
		private int status = 501;
		private String path = null;
		private long fileSize = 0;
		private long lastModified = 0;
		private Deque<HttpRequest.RangeSet.ByteRange> ranges = null;
		private long rangeStart = 0;
		private long rangeLength = 0;

		public ResponseOptionsBuilder(HttpRequest request) {
			this.request = request;
			try {
				// '+' is kept as it is, since URLDecoder would turn it into a space. A path with a
				// ".." segment stays null: "/a/../b" is refused, "/a..b" is kept.
				String decodedPath = URLDecoder.decode(request.rawPath.replace("+", "%2B"), "UTF-8").trim();
				if (!hasParentSegment(decodedPath)) {
					path = decodedPath;
				}
			} catch (UnsupportedEncodingException e) {
			}
		}

		private static boolean hasParentSegment(String path) {
			// Splits on both '/' and '\'.
			for (String segment : path.split("[/\\\\]")) {
				if ("..".equals(segment)) {
					return true;
				}
			}
			return false;
		}

		public ResponseOptionsBuilder(ResponseOptions options) {
			this.request = options.request;
			this.status = options.status;
			this.path = options.path;
			this.fileSize = options.fileSize;
			this.lastModified = options.lastModified;
			this.ranges = options.ranges;
			this.rangeStart = options.rangeStart;
			this.rangeLength = options.rangeLength;
		}

		static long getLastModified(ResponseOptionsBuilder builder) {
			return builder.lastModified;
		}

		static long getFileSize(ResponseOptionsBuilder builder) {
			return builder.fileSize;
		}

		static String getPath(ResponseOptionsBuilder builder) {
			return builder.path;
		}

		static Deque getRanges(ResponseOptionsBuilder builder) {
			return builder.ranges;
		}

		static HttpRequest getRequest(ResponseOptionsBuilder builder) {
			return builder.request;
		}

		static int getStatus(ResponseOptionsBuilder builder) {
			return builder.status;
		}

		static long getRangeStart(ResponseOptionsBuilder builder) {
			return builder.rangeStart;
		}

		static long getRangeLength(ResponseOptionsBuilder builder) {
			return builder.rangeLength;
		}

		public static ResponseOptions nextRange(ResponseOptions options) {
			// Moves on only when the current range is used up. A null deque, as on error
			// responses, leaves options unchanged.
			if (options.rangeLength <= 0 && options.ranges != null) {
				HttpRequest.RangeSet.ByteRange range = options.ranges.poll();
				if (range != null) {
					// The length is capped at the bytes left in the file. Range 0..1000 of a
					// 1000-byte file gives 1000.
					options =
						 new ResponseOptionsBuilder(options).setRangeStart(range.start)
						      .setRangeLength(Math.min((range.end - range.start) + 1, options.fileSize - range.start))
						      .build();
				}
			}
			return options;
		}

		public ResponseOptions build() {
			return new ResponseOptions(this);
		}

		public ResponseOptionsBuilder setErrorStatus(int status) {
			// Clearing path and ranges makes the later steps send the header only. The request
			// stays, so the status line carries its HTTP version.
			this.status = status;
			path = null;
			ranges = null;
			return this;
		}

		boolean isRangeRequest() {
			return request != null && request.headers.containsKey(HttpRequest.HeaderKey.RANGE);
		}


		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}

		/**
		 * Without a Range header the whole file is requested as 0..fileSize. The first range is
		 * taken here and the rest wait in the deque for nextRange.
		 */
		public boolean resolveRanges(long fileSize) {
			this.fileSize = fileSize;
			if (request != null) {
				Object rangeList = request.headers.get(HttpRequest.HeaderKey.RANGE);
				if (rangeList instanceof HttpRequest.RangeSet) {
					HttpRequest.RangeSet rangeSet = (HttpRequest.RangeSet) rangeList;
					ranges = rangeSet.clampTo(fileSize);
				} else {
					HttpRequest.RangeSet defaultRanges =
						 new HttpRequest.RangeSet.RangeSetBuilder().addRange(0, fileSize).build();
					ranges = defaultRanges.clampTo(fileSize);
				}
			}

			// Empty only when every requested range starts past the end of the file (or the file
			// is empty); without a Range header an empty file is answered with no data.
			boolean unsatisfiable = ranges != null && ranges.isEmpty() && isRangeRequest();

			if (ranges != null) {
				HttpRequest.RangeSet.ByteRange range = ranges.poll();
				if (range != null) {
					rangeStart = range.start;
					// Example: fileSize 1000 and range 0..1000 give min(1001, 1000) = 1000.
					rangeLength = Math.min((range.end - range.start) + 1,
					                       fileSize - range.start);
				}
			}
			return unsatisfiable;
		}

		public ResponseOptionsBuilder setPath(String path) {
			this.path = path;
			return this;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public ResponseOptionsBuilder setRangeStart(long rangeStart) {
			this.rangeStart = rangeStart;
			return this;
		}

		public ResponseOptionsBuilder setRangeLength(long rangeLength) {
			this.rangeLength = rangeLength;
			return this;
		}
	}
}
