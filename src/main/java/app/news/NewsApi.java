/*
 * Client for the news server: fetches news bundles over HTTP GET and registers or unregisters a
 * push id with form POSTs. fetchNews builds the URL through NewsQuery.buildRequest, runs the call
 * synchronously, and hands the body to NewsXmlParser through parseResponse. Any network, status or
 * parse failure comes back as an empty list, so callers cannot tell a failure from having no news.
 * signIn and signOut share execute, which reduces the outcome to a boolean. All calls block, so
 * they must run off the main thread.
 */
package app.news;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import analytics.AnalyticsBuilder;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class NewsApi {

	/**
	 * One client serves every request of this instance: 5 seconds to connect, 10 seconds between
	 * reads.
	 */
	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(5, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.build();
	private final int catalogId;
	/**
	 * The news server; a run may point it elsewhere (e.g. a local stand-in) with -Dnews.url.
	 */
	private final String server = System.getProperty("news.url", "https://feed.example");

	public NewsApi(int catalogId) {
		this.catalogId = catalogId;
	}

	/**
	 * Errors are logged, not thrown. Parse errors are also reported to analytics, and both kinds
	 * fall through to the empty list below.
	 */
	public List<NewsBundle> fetchNews(NewsQuery query) {
		HttpUrl uri = query.buildRequest(server, catalogId);
		Request request = new Request.Builder().url(uri).build();
		try {
			Response response = client.newCall(request).execute();
			return parseResponse(response);
		} catch (IOException e) {
			PluginLog.logIfEnabled("Fail to load news", e);
		} catch (ParseException e) {
			new AnalyticsBuilder().build(null).logException(e);
			PluginLog.logIfEnabled("Fail to parse news", e);
		}
		return Collections.emptyList();
	}

	/**
	 * A null push id returns false without contacting the server. The catalog ids join the form as
	 * "prcs" only when at least one is given.
	 */
	public boolean signIn(String pushId, int[] catalogIds, boolean develop) {
		if (pushId == null) {
			return false;
		}

		FormBody.Builder builder = new FormBody.Builder()
				.add("gcm", "1")
				.add("catalog_id", Integer.toString(catalogId))
				.add("registration_id", pushId);
		if (develop) {
			builder.add("devel", "1");
		}
		String ids = joinIds(catalogIds);
		if (!TextUtils.isEmpty(ids)) {
			builder.add("prcs", ids);
		}
		Request request = new Request.Builder()
				.url(server + "/sign")
				.post(builder.build())
				.build();
		return execute(request);
	}

	public boolean signOut(String pushId) {
		if (pushId == null) {
			return false;
		}

		FormBody.Builder builder = new FormBody.Builder()
				.add("gcm", "1")
				.add("registration_id", pushId);
		Request request = new Request.Builder()
				.url(server + "/sign_out")
				.post(builder.build())
				.build();
		return execute(request);
	}

	/**
	 * Only a 2xx status is parsed. A 400 and every other status become IOExceptions, which
	 * fetchNews turns into an empty list.
	 */
	private List<NewsBundle> parseResponse(Response response) throws IOException, ParseException {
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			NewsXmlParser parser = new NewsXmlParser(body.bytes());
			return parser.parse();
		} else if (response.code() == 400) {
			String message = "Not correct request" + response.body().toString();
			throw new IOException(message);
		} else {
			throw new IOException(response.message());
		}
	}

	/**
	 * Returns null for a null or empty array, so callers skip the "prcs" parameter, because
	 * TextUtils.isEmpty(null) is true. For example, {12, 3, 7} becomes "3,7,12".
	 */
	private static String joinIds(int[] catalogIds) {
		if (catalogIds == null || catalogIds.length == 0) {
			return null;
		}

		// Sorts the caller's array in place, so the joined string does not depend on input order.
		Arrays.sort(catalogIds);
		StringBuilder builder = new StringBuilder();
		builder.append(catalogIds[0]);
		for (int i = 1; i < catalogIds.length; i++) {
			builder.append(",");
			builder.append(catalogIds[i]);
		}
		return builder.toString();
	}

	/**
	 * True only for a 2xx status. An IOException gives false, and the finally block closes any
	 * response that was received.
	 */
	private boolean execute(Request request) {
		Response response = null;
		try {
			response = client.newCall(request).execute();
			return response.isSuccessful();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	public static class NewsQuery {
		/**
		 * Shared by every query with the pattern yyyy-MM-dd in Locale.US, so the "from" date keeps
		 * ASCII digits whatever the device locale.
		 */
		private static final SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		final Locale locale;
		final Date date;
		final String pushId;
		final int[] catalogIds;
		final boolean devel;

		public NewsQuery(Locale locale, Date date, String pushId,
						 int[] catalogIds, boolean devel) {
			this.locale = locale;
			this.date = date;
			this.pushId = pushId;
			this.catalogIds = catalogIds;
			this.devel = devel;
		}

		// never earlier than one week ago
		private static Date getSinceDate(Date dateValue) {
			Date date = new Date();
			// 7 × 86,400,000 ms = 604,800,000, which still fits in an int before it widens to
			// long. A null date, or any date older than that, yields now minus one week.
			long week = 7 * (24 * 60 * 60 * 1000);
			date.setTime(date.getTime() - week);
			if (dateValue != null && dateValue.compareTo(date) > 0) {
				date = dateValue;
			}
			return date;
		}

		/**
		 * Adds catalog_id, protocol, imei, the language code (for example "en") and the from date
		 * to the server URL. devel, push_id and prcs are added only when set.
		 */
		HttpUrl buildRequest(String url, int catalogId) {
			HttpUrl.Builder builder = HttpUrl.get(url).newBuilder()
					.addQueryParameter("catalog_id", Integer.toString(catalogId))
					.addQueryParameter("protocol", "2")
					.addQueryParameter("imei", "0")
					.addQueryParameter("locale", locale.getLanguage());
			builder.addQueryParameter("from", dateFormat.format(getSinceDate(date)));
			if (devel) {
				builder.addQueryParameter("devel", "1");
			}
			if (!TextUtils.isEmpty(pushId)) {
				builder.addQueryParameter("push_id", pushId);
			}
			String ids = joinIds(catalogIds);
			if (!TextUtils.isEmpty(ids)) {
				builder.addQueryParameter("prcs", ids);
			}
			return builder.build();
		}
	}
}
