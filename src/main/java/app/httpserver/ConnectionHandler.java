/*
 * Serves one HTTP GET for a file in storage over a single connection, as a state machine. Each
 * step does its work, sets the next state and resubmits the same handler to an executor. Reads go
 * to the work executor, parsing and response building to the send executor, file lookup and chunk
 * loading to the I/O executor, and socket writes to the handler's own single-thread executor. A
 * request that is not a GET or has no path gets 501, a missing file gets 404, and an unsatisfiable
 * range gets 416. Otherwise the body is streamed in chunks of at most one data buffer, and stop()
 * ends the connection from any step.
 */
package app.httpserver;

import android.icu.text.Normalizer2;

import com.galmefen.storage_sdk.FileInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class ConnectionHandler implements ConnectionTask {
	/**
	 * Listed roughly in the order a normal request passes through them. run() has no case for
	 * CLOSED, so a handler still queued after stop() does nothing when it runs.
	 */
	enum ConnectionState {
		INITIALIZE,
		RECEIVE_REQUEST,
		PARSE_REQUEST,
		FILE_STAT,
		GENERATE_RESPONSE,
		SEND_RESPONSE_HEADER,
		LOAD_DATA,
		SEND_DATA,
		CLOSE_CONNECTION,
		CLOSED;
	}

	private static final Charset UTF8_CHARSET =
		 Charset.forName("UTF-8");
	/**
	 * The pattern gives short day name, day, month, year and 24-hour time, followed by the literal
	 * GMT suffix.
	 */
	private static final SimpleDateFormat HTTP_DATE_FORMAT =
		 new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	static {
		// Without this the JVM's default zone would be formatted under the literal 'GMT' label.
		HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private final Connection socket;
	private final ServerContext environment;
	private final RequestParser parser;
	/**
	 * One thread for this connection's writes, so the header and each data chunk go out one at a
	 * time in submission order. stop() shuts it down.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1,
		30, TimeUnit.SECONDS,
		 new LinkedBlockingQueue<>());
	/**
	 * Read and written from threads of several executors. The compareAndSet calls in loadData and
	 * scheduleLoadData fail once stop() has set CLOSED, so no further step is scheduled.
	 */
	private final AtomicReference<ConnectionState> state =
		 new AtomicReference<>(ConnectionState.INITIALIZE);
	/**
	 * Never changed in place. Each step builds a new value from the old one through
	 * ResponseOptionsBuilder and replaces this field.
	 */
	private ResponseOptions options = null;
	private String headerText = null;
	/**
	 * Held from the first read until a complete request parses, and reused across partial reads.
	 */
	private ByteBuffer requestBuffer = null;
	/**
	 * Holds one loaded chunk between loadData and sendData. sendData clears the field once it
	 * takes the buffer.
	 */
	private ByteBuffer dataBuffer = null;

	public ConnectionHandler(Connection socket, ServerContext environment) {
		this.socket = socket;
		this.environment = environment;
		// ThreadPoolServerEnvironment returns a new parser on each call, so parser state is not
		// shared between connections.
		this.parser = environment.getParser();
	}

	// Each run performs the step for the current state and schedules the next one.
	@Override
	public void run() {
		     switch (state.get()) {
			case INITIALIZE:
				receiveRequest();
				break;
			case RECEIVE_REQUEST:
				readRequest();
				break;
			case CLOSE_CONNECTION:
				stop();
				break;
			case LOAD_DATA:
				loadData();
				break;
			case SEND_DATA:
				sendData();
				break;
			case PARSE_REQUEST:
				onRequestReceived();
				break;
			case FILE_STAT:
				statFile();
				break;
			case GENERATE_RESPONSE:
				generateResponse();
				break;
			case SEND_RESPONSE_HEADER:
				sendHeader();
				break;
		}
	}

	@Override
	public void stop() {
		// Set before closing, so run() ignores any step still queued on an executor.
		state.set(ConnectionState.CLOSED);
		try {
			socket.close();
		} catch (IOException ignore) {
		}
		// The 4 KiB request buffer and the 1 MiB data buffer each go back to the pool they came
		// from.
		ByteBuffer request = requestBuffer;
		if (request != null) {
			environment.releaseRequestBuffer(request);
		}
		ByteBuffer data = dataBuffer;
		if (data != null) {
			environment.releaseDataBuffer(data);
		}
		// shutdownNow also drops any header or data send still queued on this handler's executor.
		executor.shutdownNow();
	}

	private void receiveRequest() {
		// No I/O happens here. The read runs later on the work executor, not on the thread that
		// started the handler.
		state.set(ConnectionState.RECEIVE_REQUEST);
		try {
			environment.getWorkExecutor().execute(this);
		} catch (RejectedExecutionException e) {
			stop();
			return;
		}
	}
	private void readRequest() {
		// Acquired only once. Later passes after an incomplete parse reuse the same buffer.
		if (requestBuffer == null) {
			requestBuffer = environment.acquireRequestBuffer();
		}
		if (requestBuffer != null) {
			try {
				// Clearing puts the position at 0, so the position check below counts only bytes
				// from this receive.
				requestBuffer.clear();
				socket.receive(requestBuffer);
				// Nothing read means the client closed before a whole request came.
				if (requestBuffer.position() == 0) {
					stop();
					return;
				}
				// Parsing happens on the send executor, leaving the work executor free for reads.
				state.set(ConnectionState.PARSE_REQUEST);
				try {
					environment.getSendExecutor().execute(this);
				} catch (RejectedExecutionException e) {
					stop();
					return;
				}
			} catch (IOException | NotYetConnectedException e) {
				logError(e.getMessage());
				stop();
			}
		} else {
			logError("Can't get buffer for receive request.");
			stop();
		}
	}

	private void onRequestReceived() {
		if (requestBuffer != null) {
			// Flip sets the limit to the bytes received, so only they are decoded.
			requestBuffer.flip();

			if (parser.parse(UTF8_CHARSET.decode(requestBuffer)))
			{				
				// Builds the response options from the parsed request. After this the parser and
				// request buffer are no longer needed, so they are reset and released before the
				// file lookup.
				options = new ResponseOptions.ResponseOptionsBuilder(parser.get()).build();
				parser.reset();
				environment.releaseRequestBuffer(requestBuffer);
				requestBuffer = null;
				HttpRequest request = options.request;
				// A null request, any method other than GET, or a missing path gets 501 and skips
				// the file lookup.
				if (request == null ||
					 request.method != HttpRequest.HttpMethod.GET ||
					 options.path == null)
				{
					options = new ResponseOptions.ResponseOptionsBuilder(options).setErrorStatus(501).build();
					state.set(ConnectionState.GENERATE_RESPONSE);
					try {
						environment.getSendExecutor().execute(this);
					} catch (RejectedExecutionException e) {
						stop();
					}
				} else {
					state.set(ConnectionState.FILE_STAT);
					try {
						environment.getIoExecutor().execute(this);
					} catch (RejectedExecutionException e) {
						stop();
					}
				}
			} else {
				// Incomplete request: loop back for another read. The parser is not reset on this
				// path.
				state.set(ConnectionState.RECEIVE_REQUEST);
				try {
					environment.getWorkExecutor().execute(this);
				} catch (RejectedExecutionException e) {
					stop();
				}
			}
		} else {
			logError("Not found buffer for receive request.");
			stop();
		}
	}

	private void statFile() {
		// Reached only through FILE_STAT, which onRequestReceived sets just after checking that
		// the path is present.
		if (options == null || options.path == null) {
			logError("Options not initialized for fileStat");
			stop();
			return;
		}
		StorageReader storage = environment.getStorage();
		FileInfo file = storage.openFile(options.path);
		// A null result from openFile leads to retries with normalized forms of the path. A null
		// after those retries means 404.
		file = findFileNormalized(file);
		if (file != null) {
			options = applyFileRange(file, options);
		} else {
			options = new ResponseOptions.ResponseOptionsBuilder(options).setErrorStatus(404).build();
		}

		state.set(ConnectionState.GENERATE_RESPONSE);
		try {
			environment.getSendExecutor().execute(this);
		} catch (RejectedExecutionException e) {
			stop();
		}
	}

	private ResponseOptions applyFileRange(FileInfo file,
	                                       ResponseOptions options)
	{
		// Example: a 1000-byte file with no Range header gives status 200. A range that
		// resolveRanges reports unsatisfiable gives 416, and no Last-Modified is set for it.
		long fileSize = file.getLong(FileInfo.LongField.SIZE_FILE);
		ResponseOptions.ResponseOptionsBuilder builder =
			 new ResponseOptions.ResponseOptionsBuilder(options);
		boolean unsatisfiable = builder.resolveRanges(fileSize);
		if (unsatisfiable) {
			builder.setErrorStatus(416);
			return builder.build();
		}
		long lastModified = file.getLong(FileInfo.LongField.TIME_MODIFICATION);
		builder.setLastModified(lastModified);
		if (builder.isRangeRequest()) {
			builder.setStatus(206);
		} else {
			builder.setStatus(200);
		}
		return builder.build();
	}

	private void generateResponse() {
		if (options == null) {
			logError("Options not initialized generateResponse");
			stop();
			return;
		}

		StringBuilder builder = new StringBuilder();
		// The request's HTTP version, as in "HTTP/1.1 404 Not Found".
		builder.append("HTTP/")
			 .append(options.request == null ? 0 : options.request.majorVersion)
			 .append('.')
			 .append(options.request == null ? 9 : options.request.minorVersion)
			 .append(" ");
		// The status line already ends in CRLF, so the header fields follow it directly.
		String responseStatus = statusLine(options.status);
		// getCurrentTime returns the current time, so Date is the moment this response is built.
		builder.append(responseStatus)
			 .append("Server: StreamHost").append("/").append("0.0.1").append("\r\n")
			 .append("Connection: close").append("\r\n")
			 .append("Date: ").append(HTTP_DATE_FORMAT.format(environment.getCurrentTime())).append("\r\n");
		String body = "";
		switch (options.status) {
			case HttpURLConnection.HTTP_PARTIAL:
			case HttpURLConnection.HTTP_OK:
				builder
					 .append("Last-Modified: ").append(HTTP_DATE_FORMAT.format(options.lastModified)).append("\r\n")
					 .append("Content-Type: application/octet-stream").append("\r\n");
				if (HttpURLConnection.HTTP_OK == options.status) {
					builder.append("Content-Length: ").append(options.rangeLength).append("\r\n");
				} else {
					// Example: rangeStart 500, rangeLength 500, fileSize 1000 gives
					// "Content-Range: bytes 500-999/1000".
					builder.append("Accept-Ranges: bytes").append("\r\n")
						 .append("Content-Range: bytes ")
						 .append(options.rangeStart).append("-")
						 .append(options.rangeStart + options.rangeLength - 1)
						 .append("/").append(options.fileSize)
						 .append("\r\n")
						 .append("Content-Length: ").append(options.rangeLength)
						 .append("\r\n");
				}
				break;
			default:
				// Error responses send the status line as a text body. For example, 404 gives "404
				// Not Found\r\n", which is 15 characters. Because it is ASCII, the character count
				// equals the byte count in UTF-8.
				builder.append("Content-Type: text/plain").append("\r\n")
					 .append("Content-Length: ").append(responseStatus.length()).append("\r\n");
				body = responseStatus;
				break;
		}
		// The body, if any, follows the blank line that ends the header.
		builder.append("\r\n").append(body);
		headerText = builder.toString();
		state.set(ConnectionState.SEND_RESPONSE_HEADER);
		try {
			// Sending uses the handler's own single-thread executor, so all writes for this
			// connection stay in order.
			executor.execute(this);
		} catch (RejectedExecutionException e) {
			stop();
		}
	}

	private void sendHeader() {
		// Both are needed: headerText holds the bytes to send, and options decides whether a body
		// follows.
		if (headerText == null || options == null) {
			logError("header not initialized");
			stop();
			return;
		}
		try {
			socket.send(ByteBuffer.wrap(headerText.getBytes(UTF8_CHARSET)));
			headerText = null;
			// For error statuses the body was already part of headerText, so the connection ends
			// after this one send.
			if (HttpURLConnection.HTTP_OK != options.status &&
				 HttpURLConnection.HTTP_PARTIAL != options.status)
			{
				stop();
				return;
			}
			// Nothing is loaded if rangeLength is not positive after nextRange.
			options = ResponseOptions.ResponseOptionsBuilder.nextRange(options);
			if (options.rangeLength <= 0) {
				stop();
				return;
			}
			state.set(ConnectionState.LOAD_DATA);
			try {
				environment.getIoExecutor().execute(this);
			} catch (RejectedExecutionException e) {
				stop();
			}
		} catch (IOException | NotYetConnectedException e) {
			logError(e.getMessage());
			stop();
		}
	}

	private void loadData() {
		if (options == null || options.path == null) {
			logError("Options not initialized loadData");
			stop();
			return;
		}
		// Skips the storage read once the socket has been closed.
		if (socket.isClosed()) {
			stop();
			return;
		}
		dataBuffer = environment.acquireDataBuffer();
		if (dataBuffer != null) {
			dataBuffer.clear();
			StorageReader storage = environment.getStorage();
			// The length is capped by the buffer's limit, which is 1 MiB for buffers from
			// ThreadPoolServerEnvironment. The cast to int cannot overflow because the minimum is
			// at most that int limit. For example, rangeLength 3,000,000 reads at most 1,048,576
			// bytes on this pass.
			int bytesRead = storage.readFile(options.path, options.rangeStart,
				 (int) Math.min(dataBuffer.limit(), options.rangeLength),
				 dataBuffer);
			// A storage error (-1) or no data (the file shrank) ends the connection.
			if (bytesRead <= 0) {
				logError("Can't read " + options.path);
				stop();
				return;
			}

			// Moves the window past the bytes read. Reading 1,048,576 bytes at rangeStart 0 with
			// rangeLength 3,000,000 leaves rangeStart 1,048,576 and rangeLength 1,951,424.
			options = new ResponseOptions.ResponseOptionsBuilder(options)
				 .setRangeStart(options.rangeStart + bytesRead)
				 .setRangeLength(options.rangeLength - bytesRead)
				 .build();
			// This fails if stop() or any other step changed the state while the read ran. In that
			// case no send is scheduled.
			if (state.compareAndSet(
			      ConnectionState.LOAD_DATA, ConnectionState.SEND_DATA))
			{
				try {
					executor.execute(this);
				} catch (RejectedExecutionException e) {
					stop();
					return;
				}
			} else {
				logError("[loadData]Incorrect state:" + state.get().ordinal());
			}
		} else {
			logError("Can't get data buffer.");
			stop();
		}
	}

	private void sendData() {
		if (options == null || dataBuffer == null) {
			logError("Options not initialized sendData");
			stop();
			return;
		}
		if (socket.isClosed()) {
			stop();
			return;
		}
		ByteBuffer buffer = dataBuffer;
		// The handler now owns the buffer through the local variable. Clearing the field keeps
		// stop() from releasing the same buffer again.
		dataBuffer = null;

		options = ResponseOptions.ResponseOptionsBuilder.nextRange(options);
		// Decides whether another chunk follows once this send finishes.
		boolean needContinue = options.rangeLength > 0;

		// The next chunk is scheduled before the current one is sent.
		if (!scheduleLoadData(needContinue)) {
			environment.releaseDataBuffer(buffer);
			stop();
			return;
		}
		// Flip makes the bytes storage wrote into the buffer readable for sending.
		buffer.flip();
		try {
			socket.send(buffer);
		} catch (IOException | NotYetConnectedException e) {
			stop();
		} finally {
			// The buffer goes back to the pool whether or not the send succeeded.
			environment.releaseDataBuffer(buffer);
		}
		// When a further chunk is pending, loadData or a later sendData ends the connection, not
		// this call.
		if (needContinue) {
			return;
		}
		stop();
	}

	/**
	 * Switches from SEND_DATA to LOAD_DATA and queues the next read on the I/O executor. It
	 * returns false only when the state was not SEND_DATA. A rejected submission calls stop() but
	 * still returns true. With needContinue false it returns true and does nothing.
	 */
	private boolean scheduleLoadData(boolean needContinue) {
		if (needContinue) {
			if (state.compareAndSet(
			                                                ConnectionState.SEND_DATA,
			                                                ConnectionState.LOAD_DATA))
			{
				try {
					environment.getIoExecutor().execute(this);
				} catch (RejectedExecutionException e) {
					stop();
				}
			} else {
				logError("[scheduleLoadData]Incorrect state: " + state.get().ordinal());
				return false;
			}
		}
		return true;
	}

	private static String statusLine(int status) {
		// Builds, for example, "206 Partial Content\r\n". 501, and any code not listed, gets "Not
		// Implemented".
		StringBuilder responseLine = new StringBuilder();
		responseLine.append(status);
		switch (status) {
			case HttpURLConnection.HTTP_OK:
				responseLine.append(" OK\r\n");
				break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				responseLine.append(" Not Found\r\n");
				break;
			case HttpURLConnection.HTTP_PARTIAL:
				responseLine.append(" Partial Content\r\n");
				break;
			case 416:
				responseLine.append(" Requested Range Not Satisfiable\r\n");
				break;
			default:
				responseLine.append(" Not Implemented\r\n");
				break;
		}
		return responseLine.toString();
	}

	private void logError(String message) {
		// A null message, for example from an exception without a message, is dropped, and so is
		// any message when the environment has no logger.
		if (message != null) {
			Logger2 logger = environment.getLogger();
			if (logger != null) {
				logger.log("StorageSDK", message);
			}
		}
	}

	// Retries the lookup with the path in NFC and then in NFD form.
	private FileInfo findFileNormalized(FileInfo fileInfo) {
		// Runs only when the first lookup failed. The NFC form is tried first, then the NFD form.
		// options.path is rewritten only when one of the forms matches, so later reads in loadData
		// use the name that was found.
		if (fileInfo == null && options != null && options.path != null) {

			Normalizer2 normalizerNFC = Normalizer2.getNFCInstance();
			Normalizer2 normalizerNFD = Normalizer2.getNFDInstance();

			String newName = "";
			if (normalizerNFC != null) {
				newName = normalizerNFC.normalize(options.path);
				fileInfo = environment.getStorage().openFile(newName);
			}
			if (fileInfo == null && normalizerNFD != null) {
				newName = normalizerNFD.normalize(options.path);
				fileInfo = environment.getStorage().openFile(newName);
			}
			if (fileInfo != null) {
				options = new ResponseOptions.ResponseOptionsBuilder(options).setPath(newName).build();
			}
		}
		return fileInfo;
	}
}
