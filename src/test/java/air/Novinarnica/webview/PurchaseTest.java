/*
 * Tests buying an issue and the credit page by acting as the browser the WebView can't be. The URL
 * the app loaded is read from the WebView shadow and fetched with fetch. Its hidden-field form is
 * submitted with submitForm, and any PurchaseInterface.success call in the resulting page is
 * replayed by runScript on the object the app registered. Buying is guarded first by the network
 * and then by login. A page without enough credits must not call the interface, and a successful
 * buy swaps the purchase button for a download button and spends the credits.
 */
package air.Novinarnica.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.editions.EditionDetailsActivity;

import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying (J18) and credit (J19) through the stand-in's pages. Robolectric's WebView loads nothing, so the test
 * fetches the page the app told it to load, follows the page's own buy form, and calls the JavaScript interface
 * the app registered only where the page's script does.
 */
public class PurchaseTest extends AppTest
{
	private void openPaidIssue()
	{
		// openEdition is AppTest's path through the categories to the edition's details screen.
		openEdition("Dnevne novine", "Jutarnji list");
		assertTrue(driver.top() instanceof EditionDetailsActivity);
	}

	private static String fetch(String url) throws Exception
	{
		// try-with-resources closes the stream, and the whole body is decoded as UTF-8.
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private WebView webView()
	{
		// Fails early unless the purchase or credit screen is on top, then returns its WebView.
		assertTrue(driver.top() instanceof WebviewActivity);
		return (WebView) driver.find(R.id.webview);
	}

	/** Does what the page does in a browser: its form's button loads the form's action with its fields. */
	private String submitForm(String page, String pageUrl) throws Exception
	{
		Matcher action = Pattern.compile("<form method=\"get\" action=\"([^\"]*)\">").matcher(page);
		assertTrue(action.find());
		// The action is resolved against the page URL, so a relative action such as "buy" becomes
		// a sibling of the page's path.
		StringBuilder url = new StringBuilder(new URL(new URL(pageUrl), action.group(1)).toString()).append('?');
		Matcher field = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
		while (field.find())
			url.append(field.group(1)).append('=').append(java.net.URLEncoder.encode(field.group(2), "UTF-8")).append('&');
		return fetch(url.toString());
	}

	/** Runs what the page's script does: calls PurchaseInterface.success with its message, if the page says so. */
	private boolean runScript(String page, WebView webView)
	{
		// The group captures the whole double-quoted literal with its escapes, for example "a\"b",
		// which JsonParser turns into a"b before it is passed to success.
		Matcher call = Pattern.compile("window\\.PurchaseInterface\\.success\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(page);
		if (!call.find())
			return false;
		((WebviewActivity.JSPurchaseInterface) shadowOf(webView).getJavascriptInterface("PurchaseInterface"))
				.success(JsonParser.parseString(call.group(1)).getAsString());
		// rest lets whatever success started settle before the caller checks the top activity.
		driver.rest();
		return true;
	}

	@Test
	public void purchaseNeedsTheNetworkThenALogin()
	{
		openPaidIssue();
		AppDriver.network(false);
		// Offline, the purchase button only toasts and stays on the details screen; online but
		// logged out, it goes to login.
		driver.click(R.id.purchase);
		assertEquals(context.getString(R.string.Purchase_requires_internet_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.top() instanceof EditionDetailsActivity);

		AppDriver.network(true);
		driver.click(R.id.purchase);
		assertTrue(driver.top() instanceof ProfileLoginActivity);
	}

	@Test
	public void purchasePageBuysOnlyWithCreditsTheUserHas() throws Exception
	{
		String token = logIn("kupac@example.org");
		openPaidIssue();

		driver.click(R.id.purchase);
		String url = shadowOf(webView()).getLastLoadedUrl();
		// The url is passed as the assert message so a failure shows what was loaded.
		assertTrue(url, url.contains("kupovina?sta=pojedinacno&id=103&") && url.contains("token=" + token));
		String page = fetch(url);
		// With no credits the page shows its not-enough-credits text and holds no success call, so
		// nothing is bought.
		assertTrue(page.contains("Nemate dovoljno kredita"));
		assertFalse(runScript(page, webView()));
		driver.back();
		// After leaving that page the issue is still unbought: there is no download button, and
		// purchase still shows.
		assertEquals(View.GONE, driver.find(R.id.btn_download).getVisibility());
		assertEquals(View.VISIBLE, driver.find(R.id.purchase).getVisibility());

		backend.giveCredits("kupac@example.org", 50);
		driver.click(R.id.purchase);
		url = shadowOf(webView()).getLastLoadedUrl();
		// Submitting the buy form returns the page whose script reports success, and that success
		// returns to the details screen.
		assertTrue(runScript(submitForm(fetch(url), url), webView()));
		assertTrue(driver.top() instanceof EditionDetailsActivity);
		assertEquals(context.getString(R.string.DOWNLOAD), driver.text(R.id.btn_download));
		assertEquals(View.VISIBLE, driver.find(R.id.btn_download).getVisibility());
		// The 50 credits given are all spent by the purchase.
		assertEquals(0, backend.credits("kupac@example.org"));
	}

	@Test
	public void creditPageAddsNoCredit() throws Exception
	{
		// logged out, Home shows no credit button: the menu's credit item asks for a login
		driver.launch();
		driver.click(R.id.btn_right_menu);
		// Logged out, the credit item toasts and opens login.
		driver.click(R.id.menu_credit);
		assertEquals(context.getString(R.string.Please_login_before_adding_credit), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.top() instanceof ProfileLoginActivity);

		String token = logIn("dopuna@example.org");
		driver.back();
		driver.click(R.id.btn_credit);
		String url = shadowOf(webView()).getLastLoadedUrl();
		assertTrue(url, url.contains("/kredit?") && url.contains("token=" + token));
		String page = fetch(url);
		assertTrue(page.contains("Dopuna kredita ovde nije moguća"));
		// The page offers no CreditInterface call, so the balance stays 0.
		assertFalse(page.contains("CreditInterface"));
		assertEquals(0, backend.credits("dopuna@example.org"));
	}
}
