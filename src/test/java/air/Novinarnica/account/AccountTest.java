package air.Novinarnica.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.API;
import air.Novinarnica.AppDriver;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.home.HomeActivity;
import air.Novinarnica.library.LibraryActivity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * The account jobs (log in, reset password, register, optional profile, profile, operator package),
 * run from Home against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	private static Backend backend;
	private final AppDriver driver = new AppDriver();

	@BeforeClass
	public static void startBackend() throws Exception
	{
		backend = new Backend();
		backend.start();
	}

	@AfterClass
	public static void stopBackend()
	{
		backend.stop();
	}

	private void type(int id, String text)
	{
		((EditText) driver.find(id)).setText(text);
	}

	private String text(int id)
	{
		return ((TextView) driver.find(id)).getText().toString();
	}

	private static String string(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** From the launcher to the login screen, as a logged-out user taps "login" on Home. */
	private void openLogin()
	{
		driver.launch();
		assertTrue(driver.click(R.id.btn_login) instanceof ProfileLoginActivity);
	}

	/** Opens the registration screen from Home and fills it in (terms unchecked). */
	private void fillRegistration(String email, String password, String confirmation)
	{
		openLogin();
		driver.click(R.id.btn_registration);
		type(R.id.edit_email, email);
		type(R.id.edit_password, password);
		type(R.id.edit_password_confirm, confirmation);
	}

	private void register(String email)
	{
		fillRegistration(email, "tajna1", "tajna1");
		driver.click(R.id.txt_terms);
		assertTrue(driver.click(R.id.btn_register_myself) instanceof ProfileRegistrationOptionalActivity);
	}

	/** An account made on the stand-in, then logged in through the login screen. */
	private void logIn(String email) throws Exception
	{
		assertTrue(API.register(RuntimeEnvironment.getApplication(), email, "tajna1", 0).getBool("success"));
		openLogin();
		type(R.id.edit_email, email);
		type(R.id.edit_password, "tajna1");
		assertTrue(driver.click(R.id.btn_login) instanceof HomeActivity);
	}

	@Test
	public void logInSwitchesTheMenus() throws Exception
	{
		assertTrue(API.register(RuntimeEnvironment.getApplication(), "prijava@example.org", "tajna1", 0).getBool("success"));
		openLogin();
		type(R.id.edit_email, "prijava@example.org");
		type(R.id.edit_password, "pogresna");
		driver.click(R.id.btn_login);
		assertEquals("Pogrešan email ili lozinka.", ShadowToast.getTextOfLatestToast());

		type(R.id.edit_password, "tajna1");
		assertTrue(driver.click(R.id.btn_login) instanceof HomeActivity);
		assertEquals("Dobro došli!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, driver.find(R.id.home_menu).getVisibility());
		assertEquals(string(R.string.My_profile), text(R.id.menu_profile));
	}

	@Test
	public void loginChecksItsFields()
	{
		openLogin();
		type(R.id.edit_email, "");
		driver.click(R.id.btn_login);
		assertEquals(string(R.string.empty_email), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_email, "nije-email");
		driver.click(R.id.btn_login);
		assertEquals(string(R.string.empty_email_not_valid), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_email, "neko@example.org");
		driver.click(R.id.btn_login);
		assertEquals(string(R.string.empty_password), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.top() instanceof ProfileLoginActivity);
	}

	@Test
	public void resetPasswordShowsTheServersMessage() throws Exception
	{
		assertTrue(API.register(RuntimeEnvironment.getApplication(), "zaboravio@example.org", "tajna1", 0).getBool("success"));
		openLogin();
		driver.click(R.id.btn_forgot_pass);
		type(R.id.edit_email, "zaboravio@example.org");
		driver.click(R.id.btn_reset_pass);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Uputstvo za novu lozinku poslato je na vaš email.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetDialogChecksItsEmailAndACancelledOneLeavesLoginFree() throws Exception
	{
		assertTrue(API.register(RuntimeEnvironment.getApplication(), "otkazao@example.org", "tajna1", 0).getBool("success"));
		openLogin();
		driver.click(R.id.btn_forgot_pass);
		type(R.id.edit_email, "nije-email");
		driver.click(R.id.btn_reset_pass);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(string(R.string.empty_email_not_valid), ShadowToast.getTextOfLatestToast());

		type(R.id.edit_email, "");
		driver.click(R.id.btn_cancel);
		type(R.id.edit_email, "otkazao@example.org");
		type(R.id.edit_password, "tajna1");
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
	}

	@Test
	public void registrationChecksItsFields() throws Exception
	{
		assertTrue(API.register(RuntimeEnvironment.getApplication(), "zauzet@example.org", "tajna1", 0).getBool("success"));
		fillRegistration("zauzet@example.org", "tajna1", "tajna2");
		driver.click(R.id.btn_register_myself);
		assertEquals(string(R.string.empty_password_confirm_not_equal), ShadowToast.getTextOfLatestToast());
		type(R.id.edit_password_confirm, "tajna1");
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
		type(R.id.edit_name, "Ana");
		type(R.id.edit_city, "Beograd");
		driver.click(R.id.radio_female);
		driver.click(R.id.edit_birthdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.rest();

		assertTrue(driver.click(R.id.btn_register_next) instanceof HomeActivity);
		assertEquals("{first_name=Ana, last_name=, sex=female, birthday=05-03-1990, country=, city=Beograd}",
				backend.profileFields("profil@example.org").toString());
	}

	@Test
	public void profileShowsCreditsAndCountsThatOpenTheLibrary() throws Exception
	{
		logIn("citalac@example.org");
		backend.giveCredits("citalac@example.org", 40);
		backend.markPurchased("citalac@example.org", "publication", 102);
		driver.click(R.id.btn_profile);
		assertTrue(driver.visibleTexts().contains(string(R.string.you_are_logged_in_as_) + " citalac@example.org"));
		assertEquals("40", text(R.id.txt_credits));
		assertEquals("1", text(R.id.txt_purchased_publications));
		assertEquals("0", text(R.id.txt_purchased_books));

		assertTrue(driver.click(R.id.txt_purchased_publications) instanceof LibraryActivity);
		assertEquals(Type.PUBLICATION.ordinal(), ((Object[]) driver.top().getIntent().getSerializableExtra("__arguments"))[0]);
		driver.back();
		assertTrue(driver.click(R.id.txt_purchased_books) instanceof LibraryActivity);
		assertEquals(Type.BOOK.ordinal(), ((Object[]) driver.top().getIntent().getSerializableExtra("__arguments"))[0]);
	}

	@Test
	public void profileOfflineShowsWhatLoginStoredAndLoggedOutOpensLogin() throws Exception
	{
		driver.launch();
		assertTrue(driver.click(R.id.btn_profile) instanceof ProfileLoginActivity);

		assertTrue(API.register(RuntimeEnvironment.getApplication(), "offline@example.org", "tajna1", 0).getBool("success"));
		backend.giveCredits("offline@example.org", 25);
		type(R.id.edit_email, "offline@example.org");
		type(R.id.edit_password, "tajna1");
		driver.click(R.id.btn_login);
		AppDriver.network(false);
		assertTrue(driver.click(R.id.btn_profile) instanceof ProfileActivity);
		assertEquals("25", text(R.id.txt_credits));
	}

	@Test
	public void packageDialogShowsTheActivePackageAndOpensItsLink() throws Exception
	{
		logIn("paket@example.org");
		backend.givePackage("paket@example.org", "Paket Plus");
		driver.click(R.id.btn_profile);
		assertEquals("Paket Plus", text(R.id.txt_package));

		driver.click(R.id.lyt_package);
		assertEquals(View.VISIBLE, driver.find(R.id.rly_package).getVisibility());
		assertEquals(View.GONE, driver.find(R.id.rly_package_none).getVisibility());
		assertEquals("Paket operatera je aktivan.", text(R.id.txt_message));
		driver.click(R.id.btn_ok);
		Intent link = driver.systemIntents.get(0);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1:18765/", link.getDataString());
	}
}
