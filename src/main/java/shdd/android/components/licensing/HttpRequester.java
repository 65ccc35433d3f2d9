/*
 * Builds and runs blocking HTTP calls on one shared OkHttp client and turns the outcome into an
 * LslResult. A call with a plain string body and a multipart file upload both build a Request
 * first, and a null Request becomes INVALID_REQUEST. Otherwise the call is executed on the calling
 * thread and the status code, status message and body bytes are packed into an Object array. Any
 * HTTP status, including errors, is reported as SUCCESS, so callers must inspect the code.
 */
package shdd.android.components.licensing;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.util.Pair;

import java.io.File;
import java.io.IOException;

final class HttpRequester
{
	private static final OkHttpClient httpClient;

	static
	{
		httpClient = new OkHttpClient();
	}

	/**
	 * Wraps the file as a single form field named "file" typed application/zip, using the caller's
	 * boundary string.
	 */
	private static RequestBody buildFilePart(
		String boundary,
		File file,
		String fileName )
	{
		final RequestBody fileBody =
			RequestBody.create(
				file,
				MediaType.get("application/zip") );

		final MultipartBody.Builder builder =
			new MultipartBody.Builder(boundary);

		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("file", fileName, fileBody);

		return builder.build();
	}

	/**
	 * Any builder failure, such as a malformed URL or a body on a method that does not allow one,
	 * is printed and turned into null.
	 */
	private static Request buildRequest(
		String httpMethod,
		String uri,
		Pair[] headers,
		RequestBody requestBody,
		Object calledBy )
	{
		try
		{
			final Request.Builder requestBuilder =
				new Request.Builder();

			requestBuilder.method(
				httpMethod,
				requestBody );

			requestBuilder.url(uri);

			if (headers != null)
			{
				for (Pair entry : headers)
				{
					requestBuilder.addHeader(
						entry.first.toString(),
						entry.second.toString() );
				}
			}

			return requestBuilder.build();
		}
		catch (Exception e)
		{
			e.toString();
			e.printStackTrace();
		}

		return null;
	}

	private static Request requestWithFile(
		String httpMethod,
		String uri,
		Pair[] headers,
		String multipartBoundary,
		File file,
		String fileName,
		Object calledBy )
	{
		try
		{
			final RequestBody multipart =
				buildFilePart(multipartBoundary, file, fileName);

			return buildRequest(
				httpMethod, uri, headers, multipart, calledBy );
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static Request requestWithoutFile(
		String httpMethod,
		String uri,
		Pair[] headers,
		String rawRequest,
		Object calledBy )
	{
		try
		{
			final boolean isGetRequest =
				"GET".equalsIgnoreCase(httpMethod);

			// An empty GET body is dropped because OkHttp does not accept a request body on GET; a
			// non-empty one is still passed on and fails in buildRequest.
			if (isGetRequest && "".equals(rawRequest))
				rawRequest = null;

			return buildRequest(
				httpMethod, uri, headers,
				(rawRequest != null) ?
				RequestBody.create(rawRequest, null) :
				null, calledBy );
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Readability is checked up front so a missing or unreadable file reports FILE_NOT_READABLE
	 * instead of a generic request error.
	 */
	static LslResult uploadFile(
		String httpMethod,
		String uri,
		Pair[] headers,
		String multipartBoundary,
		String filePath,
		String fileName,
		Object calledBy )
	{
		final File file = new File(filePath);

		if (file.canRead())
		{
			return
				toResult(
					requestWithFile(
						httpMethod,
						uri,
						headers,
						multipartBoundary,
						file,
						fileName,
						calledBy ));
		}
		else
			return new LslResult(LslError.FILE_NOT_READABLE, null);
	}

	static LslResult sendRequest(
		String httpMethod,
		String uri,
		Pair[] headers,
		String rawRequest,
		Object calledBy )
	{
		return
			toResult(
				requestWithoutFile(
					httpMethod,
					uri,
					headers,
					rawRequest,
					calledBy ));
	}

	private static LslResult toResult(Request request)
	{
		if (request == null)
			return new LslResult(LslError.INVALID_REQUEST, null);

		final Response response = execute(request);

		return (response != null) ?
			new LslResult(LslError.SUCCESS, response.toArray()) :
			new LslResult(LslError.NO_RESPONSE, null);
	}

	private static Response execute(Request request)
	{
		try
		{
			final okhttp3.Response response =
				httpClient.newCall(request).execute();

			final int httpCode = response.code();
			final String httpPhrase = response.message();

			final ResponseBody body = response.body();

			boolean error = false;

			byte[] bytes;

			if (body != null)
			{
				try
				{
					// An IOException while reading the body makes the whole call report
					// NO_RESPONSE; any other read failure keeps the response with null bytes.
					bytes = body.bytes();
				}
				catch (IOException e)
				{
					error = true;
					bytes = null;
				}
				catch (Exception e)
				{
					bytes = null;
				}
			}
			else
				bytes = null;

			// The body is closed once its bytes are read, on success or failure.
			if (body != null)
				body.close();

			if (!error)
			{
				return
					new Response(
						httpCode, httpPhrase, bytes );
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			e.toString();

			return null;
		}
	}

	/**
	 * The field named body holds the HTTP status message; the payload is in bytes.
	 */
	static final class Response
	{
		private int code;
		private final String body;
		private final byte[] bytes;

		Response(
			int code,
			String body,
			byte[] bytes )
		{
			this.code = code;
			this.body = body;
			this.bytes = bytes;
		}

		Object[] toArray()
		{
			return new Object[]{code, body, bytes};
		}
	}
}
