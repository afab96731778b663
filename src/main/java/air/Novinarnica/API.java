/*
 * Wraps each backend call as a form POST. Every public call goes through post, which turns
 * alternating name and value arguments into a Record, adds the stored user token unless the caller
 * gave one, and reads the JSON answer from getBaseURL plus the call's path. register keeps the
 * returned token in a static field so that update, run before any login, can send it in place of
 * the empty stored token. profile also writes the answer's library into the local tables and the
 * user's profile, and the detail calls wrap a sub-record of the answer in a model.
 */
package air.Novinarnica;

import air.Novinarnica.base.BasePreview;
import air.Novinarnica.base.PurchaseResult;
import air.Novinarnica.books.BookData;
import air.Novinarnica.books.MyBook;
import air.Novinarnica.editions.MyPublication;
import air.Novinarnica.editions.Publication;

import android.content.Context;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The backend's calls. Each one POSTs a form to getBaseURL() + its path with the user's token and returns the
 * JSON answer as a Record.
 */
public class API
{
	/**
	 * The token the server gives on registration. Registering does not log in, yet the optional profile step
	 * that follows it needs to say whose profile it fills.
	 */
	private static String registrationToken = "";

	public static String getBaseURL(Context context)
	{
		// Same scheme and host as the web pages (WebviewActivity). Callers append paths without a slash.
		return (Config.getBool(R.string.__https, context) ? "https://" : "http://") + Config.getString(R.string.__host, context) + "/";
	}

	/**
	 * The user's credentials: request headers of a download (forHeaders true), or query parameters of a web page.
	 */
	public static Map<String, String> buildHeader(Context context, boolean forHeaders)
	{
		HashMap<String, String> header = new HashMap<String, String>();
		header.put("token", User.getToken(context));
		return header;
	}

	public static void appendHeader(HttpURLConnection connection, Map<String, String> header)
	{
		// Each entry becomes a request property, replacing any value already set on the connection
		// under the same name.
		for (Map.Entry<String, String> entry : header.entrySet())
			connection.setRequestProperty(entry.getKey(), entry.getValue());
	}

	private static Record post(Context context, String path, Object... fields) throws IOException, JSONException
	{
		// Fields alternate name and value, e.g. ("email", e, "password", p); the token is added
		// only when no "token" field was given, which lets update pass its own.
		Record post = new Record(fields);
		if (!post.containsKey("token"))
			post.put("token", User.getToken(context));
		return RemoteContent.readJSON(getBaseURL(context) + path, null, post, context);
	}

	public static Record synchronize(Context context) throws IOException, JSONException
	{
		return post(context, "synchronize");
	}

	public static Record login(Context context, String email, String password) throws IOException, JSONException
	{
		return post(context, "login", "email", email, "password", password);
	}

	public static Record register(Context context, String email, String password, int notifications) throws IOException, JSONException
	{
		Record result = post(context, "register", "email", email, "password", password, "notifications", notifications);
		// Read from the answer so that a following update can say which new account it fills.
		registrationToken = result.get("token");
		return result;
	}

	public static Record update(Context context, String firstName, String lastName, String sex, String birthday, String country, String city) throws IOException, JSONException
	{
		String token = User.getToken(context);
		// An empty stored token means no one is logged in, so the token from register is sent
		// instead; otherwise the logged-in user's own token goes.
		return post(context, "profile/update", "token", token.equals("") ? registrationToken : token,
				"first_name", firstName, "last_name", lastName, "sex", sex, "birthday", birthday, "country", country, "city", city);
	}

	public static Record logout(Context context) throws IOException, JSONException
	{
		return post(context, "logout");
	}

	/**
	 * The profile and the user's library. The library is stored in the my_publications and my_books tables,
	 * which the library screens list.
	 */
	public static Record profile(Context context) throws IOException, JSONException, InvalidKeyException
	{
		Record result = post(context, "profile");
		Record library = result.getRecord("library");
		// Without a library in the answer neither the local tables nor the stored profile change;
		// with one, publications are replaced before books and the profile is updated last.
		if (library != null)
		{
			new MyPublication(context).repopulate(library.getRecordSet("publications"));
			new MyBook(context).repopulate(library.getRecordSet("books"));
			User.updateFromAPI(context, result.getRecord("profile"));
		}
		return result;
	}

	public static Record passwordRecovery(Context context, String email) throws IOException, JSONException
	{
		return post(context, "password-recovery", "email", email);
	}

	public static BasePreview publicationDetails(Context context, Integer publicationId) throws IOException, JSONException
	{
		// The id goes in the path, e.g. 7 gives "publication/7"; only the answer's "publication"
		// sub-record reaches the model.
		return new Publication(post(context, "publication/" + publicationId).getRecord("publication"));
	}

	public static Record publicationsArchive(Context context, Integer editionId, Integer year, Integer month) throws IOException, JSONException
	{
		return post(context, "archive/" + editionId, "year", year, "month", month);
	}

	public static BasePreview book(Context context, Integer bookId) throws IOException, JSONException
	{
		return new BookData(post(context, "book/" + bookId).getRecord("book"));
	}

	public static PurchaseResult purchase(Context context, Type type, int id, boolean subscription) throws IOException, JSONException
	{
		// The flag is sent as 1 or 0 and the type as its toString form; the answer's success and
		// message become the PurchaseResult.
		Record result = post(context, "purchase", "type", type.toString(), "id", id, "subscription", subscription ? 1 : 0);
		return new PurchaseResult(result.getBool("success"), result.get("message"));
	}

	public static Record sendStatistics(Context context, String model, Integer id, String action, Integer percent, String time) throws IOException, JSONException
	{
		return post(context, "statistics", "model", model, "id", id, "action", action, "percent", percent, "time", time);
	}
}
