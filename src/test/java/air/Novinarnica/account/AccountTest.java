/*
 * End-to-end tests of the account screens. Each test drives the app from its launcher through
 * AppDriver, types and clicks as a user would, and checks the resulting screen, the latest toast,
 * view visibility or the Backend's stored data. Accounts are often made first with API.register,
 * so a test can start from an existing user, and every test uses its own email. The helpers build
 * on one another: openLogin reaches the login screen, fillRegistration and register continue to
 * registration, and logInOnScreen logs in through the UI.
 */
package air.Novinarnica.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.Novinarnica.API;
import air.Novinarnica.AppDriver;
import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.User;
import air.Novinarnica.home.HomeActivity;
import air.Novinarnica.library.LibraryActivity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalmeria.studio.view.DalmeriaPicker;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs (log in, reset password, register, optional profile, profile, operator package),
 * run from Home against the backend stand-in.
 */
public class AccountTest extends AppTest
{
	private String string(int id)
	{
		// Expected texts come from the app's own resources, so they follow its strings.
		return context.getString(id);
	}

	/** From the launcher to the login screen, as a logged-out user taps "login" on Home. */
	private void openLogin()
	{
		driver.launch();
		// click returns the top activity after rest, so instanceof checks where the tap led.
		assertTrue(driver.click(R.id.btn_login) instanceof ProfileLoginActivity);
	}

	/** Opens the registration screen from Home and fills it in (terms unchecked). */
	private void fillRegistration(String email, String password, String confirmation)
	{
		openLogin();
		driver.click(R.id.btn_registration);
		driver.type(R.id.edit_email, email);
		driver.type(R.id.edit_password, password);
		driver.type(R.id.edit_password_confirm, confirmation);
	}

	private void register(String email)
	{
		fillRegistration(email, "tajna1", "tajna1");
		// This click is what satisfies the terms check; without it registrationChecksItsFields
		// gets the terms message.
		driver.click(R.id.txt_terms);
		assertTrue(driver.click(R.id.btn_register_myself) instanceof ProfileRegistrationOptionalActivity);
	}

	/** An account made on the stand-in, then logged in through the login screen. */
	private void logInOnScreen(String email) throws Exception
	{
		// The account comes from the API, so only the login screen is exercised here.
		assertTrue(API.register(context, email, "tajna1", 0).getBool("success"));
		openLogin();
		driver.type(R.id.edit_email, email);
		driver.type(R.id.edit_password, "tajna1");
		assertTrue(driver.click(R.id.btn_login) instanceof HomeActivity);
	}

	@Test
	public void logInSwitchesTheMenus() throws Exception
	{
		assertTrue(API.register(context, "prijava@example.org", "tajna1", 0).getBool("success"));
		openLogin();
		driver.type(R.id.edit_email, "prijava@example.org");
		driver.type(R.id.edit_password, "pogresna");
		driver.click(R.id.btn_login);
		// A wrong password keeps the login screen and shows the server's message as a toast.
		assertEquals("Pogrešan email ili lozinka.", ShadowToast.getTextOfLatestToast());

		driver.type(R.id.edit_password, "tajna1");
		assertTrue(driver.click(R.id.btn_login) instanceof HomeActivity);
		assertEquals("Dobro došli!", ShadowToast.getTextOfLatestToast());
		// After login Home shows the logged-in menu.
		assertEquals(View.VISIBLE, driver.find(R.id.home_menu).getVisibility());
		assertEquals(string(R.string.My_profile), driver.text(R.id.menu_profile));
	}

	@Test
	public void loginChecksItsFields()
	{
		openLogin();
		// The checks run in order (empty email, invalid email, empty password), so fixing each
		// field reveals the next message.
		driver.type(R.id.edit_email, "");
		driver.click(R.id.btn_login);
		assertEquals(string(R.string.empty_email), ShadowToast.getTextOfLatestToast());
		driver.type(R.id.edit_email, "nije-email");
		driver.click(R.id.btn_login);
		assertEquals(string(R.string.empty_email_not_valid), ShadowToast.getTextOfLatestToast());
		driver.type(R.id.edit_email, "neko@example.org");
		driver.click(R.id.btn_login);
		assertEquals(string(R.string.empty_password), ShadowToast.getTextOfLatestToast());
		// No failed check leaves the login screen.
		assertTrue(driver.top() instanceof ProfileLoginActivity);
	}

	@Test
	public void resetPasswordShowsTheServersMessage() throws Exception
	{
		assertTrue(API.register(context, "zaboravio@example.org", "tajna1", 0).getBool("success"));
		openLogin();
		driver.click(R.id.btn_forgot_pass);
		driver.type(R.id.edit_email, "zaboravio@example.org");
		driver.click(R.id.btn_reset_pass);
		// A successful reset closes the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Uputstvo za novu lozinku poslato je na vaš email.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetDialogChecksItsEmailAndACancelledOneLeavesLoginFree() throws Exception
	{
		assertTrue(API.register(context, "otkazao@example.org", "tajna1", 0).getBool("success"));
		openLogin();
		driver.click(R.id.btn_forgot_pass);
		driver.type(R.id.edit_email, "nije-email");
		driver.click(R.id.btn_reset_pass);
		// An invalid email keeps the dialog open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(string(R.string.empty_email_not_valid), ShadowToast.getTextOfLatestToast());

		// find prefers the showing dialog, so this clears the dialog's own email field.
		driver.type(R.id.edit_email, "");
		driver.click(R.id.btn_cancel);
		// With the dialog cancelled, the same id now resolves to the login screen's field, which
		// must still accept input.
		driver.type(R.id.edit_email, "otkazao@example.org");
		driver.type(R.id.edit_password, "tajna1");
		assertTrue(driver.click(R.id.btn_login) instanceof HomeActivity);
	}

	@Test
	public void registerMakesAnAccountAndBlankOptionalStepGoesHome()
	{
		register("nova@example.org");
		assertEquals("Nalog je napravljen.", ShadowToast.getTextOfLatestToast());
		// the stand-in has the account (profileFields throws for an unknown one), its profile still blank
		assertEquals("", backend.profileFields("nova@example.org").get("first_name"));

		assertTrue(driver.click(R.id.btn_register_next) instanceof HomeActivity);
		// Home is one screen: Back asks to exit, then leaves
		assertTrue(driver.back() instanceof HomeActivity);
		// The second Back destroys Home, leaving the stack empty, so top() is null.
		assertNull(driver.back());
	}

	@Test
	public void registrationChecksItsFields() throws Exception
	{
		assertTrue(API.register(context, "zauzet@example.org", "tajna1", 0).getBool("success"));
		// Checks run in order: password mismatch, unchecked terms, then the server's answer for an
		// email already taken.
		fillRegistration("zauzet@example.org", "tajna1", "tajna2");
		driver.click(R.id.btn_register_myself);
		assertEquals(string(R.string.empty_password_confirm_not_equal), ShadowToast.getTextOfLatestToast());
		driver.type(R.id.edit_password_confirm, "tajna1");
		driver.click(R.id.btn_register_myself);
		assertEquals(string(R.string.terms_not_checked), ShadowToast.getTextOfLatestToast());
		driver.click(R.id.txt_terms);
		driver.click(R.id.btn_register_myself);
		assertEquals("Nalog sa tim emailom već postoji.", ShadowToast.getTextOfLatestToast());
		assertTrue(driver.top() instanceof ProfileRegistrationActivity);
	}

	@Test
	public void optionalProfileIsStoredForTheNewAccount()
	{
		register("profil@example.org");
		driver.type(R.id.edit_name, "Ana");
		driver.type(R.id.edit_city, "Beograd");
		driver.click(R.id.radio_female);
		driver.click(R.id.edit_birthdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 2 is March, and the backend stores the date as 05-03-1990.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button was clicked directly rather than through the driver, so rest runs here to
		// settle the app.
		driver.rest();

		assertTrue(driver.click(R.id.btn_register_next) instanceof HomeActivity);
		// Fields the user left blank are stored as empty strings.
		assertEquals("{first_name=Ana, last_name=, sex=female, birthday=05-03-1990, country=, city=Beograd}",
				backend.profileFields("profil@example.org").toString());
	}

	private TimePicker timeOfDateTimePicker()
	{
		// The second child of the dialog's custom view is its TimePicker.
		return (TimePicker) ((ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getChildAt(1);
	}

	@Test
	public void dateTimePickerReopensOnTheAfternoonTimePicked()
	{
		// The picker is bound to the launched activity and a TextView that sits in no layout.
		DalmeriaPicker picker = new DalmeriaPicker(driver.launch(), new TextView(context));
		picker.showDateTimePicker();
		timeOfDateTimePicker().setHour(14);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.rest();
		picker.showDateTimePicker();
		// Reopening starts from the time picked before, so the 24-hour value 14 is kept across
		// showings.
		assertEquals(14, timeOfDateTimePicker().getHour());
	}

	@Test
	public void rightMenuLogsOutToTheLoggedOutHome() throws Exception
	{
		logInOnScreen("odjava@example.org");
		driver.click(R.id.btn_profile);
		driver.click(R.id.btn_right_menu);
		// The right menu opened from the profile is what shows the logout entry.
		assertEquals(View.VISIBLE, driver.find(R.id.menu_logout).getVisibility());

		assertTrue(driver.click(R.id.menu_logout) instanceof HomeActivity);
		assertFalse(User.isLoggedIn(context));
		assertEquals(View.VISIBLE, driver.find(R.id.home_menu_not_logged_in).getVisibility());
		assertEquals(View.GONE, driver.find(R.id.menu_logout).getVisibility());
		// After logout Home is the only screen again: one Back stays, the next empties the stack.
		assertTrue(driver.back() instanceof HomeActivity);
		assertNull(driver.back());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileShowsCreditsAndCountsThatOpenTheLibrary() throws Exception
	{
		logInOnScreen("citalac@example.org");
		backend.giveCredits("citalac@example.org", 40);
		backend.markPurchased("citalac@example.org", "publication", 102);
		driver.click(R.id.btn_profile);
		assertTrue(driver.shows(string(R.string.you_are_logged_in_as_) + " citalac@example.org"));
		assertEquals("40", driver.text(R.id.txt_credits));
		TextView credits = (TextView) driver.find(R.id.txt_credits);
		assertEquals(1, credits.getLineCount());
		// The credits text fits in its view's height.
		assertTrue(credits.getLayout().getHeight() <= credits.getHeight());
		assertEquals("1", driver.text(R.id.txt_purchased_publications));
		assertEquals("0", driver.text(R.id.txt_purchased_books));

		assertTrue(driver.click(R.id.txt_purchased_publications) instanceof LibraryActivity);
		// LibraryActivity gets its arguments as an Object[] extra under "__arguments", whose first
		// element is the Type ordinal.
		assertEquals(Type.PUBLICATION.ordinal(), ((Object[]) driver.top().getIntent().getSerializableExtra("__arguments"))[0]);
		// Back returns to the profile before the second count is tapped.
		driver.back();
		assertTrue(driver.click(R.id.txt_purchased_books) instanceof LibraryActivity);
		assertEquals(Type.BOOK.ordinal(), ((Object[]) driver.top().getIntent().getSerializableExtra("__arguments"))[0]);
	}

	@Test
	public void profileOfflineShowsWhatLoginStoredAndLoggedOutOpensLogin() throws Exception
	{
		driver.launch();
		// A logged-out tap on profile opens the login screen.
		assertTrue(driver.click(R.id.btn_profile) instanceof ProfileLoginActivity);

		assertTrue(API.register(context, "offline@example.org", "tajna1", 0).getBool("success"));
		backend.giveCredits("offline@example.org", 25);
		driver.type(R.id.edit_email, "offline@example.org");
		driver.type(R.id.edit_password, "tajna1");
		// Login runs online, and only afterwards is the network taken away.
		driver.click(R.id.btn_login);
		AppDriver.network(false);
		// Offline, the profile still opens and shows the credits that login stored.
		assertTrue(driver.click(R.id.btn_profile) instanceof ProfileActivity);
		assertEquals("25", driver.text(R.id.txt_credits));
	}

	@Test
	public void packageDialogShowsTheActivePackageAndOpensItsLink() throws Exception
	{
		logInOnScreen("paket@example.org");
		backend.givePackage("paket@example.org", "Paket Plus");
		driver.click(R.id.btn_profile);
		assertEquals("Paket Plus", driver.text(R.id.txt_package));

		// Tapping the package row opens the dialog in its active-package form.
		driver.click(R.id.lyt_package);
		assertEquals(View.VISIBLE, driver.find(R.id.rly_package).getVisibility());
		assertEquals(View.GONE, driver.find(R.id.rly_package_none).getVisibility());
		assertEquals("Paket operatera je aktivan.", driver.text(R.id.txt_message));
		driver.click(R.id.btn_ok);
		// The OK button sends a view intent outside the app, which the driver records instead of
		// starting.
		Intent link = driver.systemIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:18765/", link.getDataString());
	}
}
