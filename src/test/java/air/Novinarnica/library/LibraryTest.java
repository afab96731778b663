/*
 * Checks the library of bought items. Each test logs in through AppTest's logIn and marks
 * purchases for that account on the backend before launching, so the profile answer fetched at
 * start carries them. The first test walks the tabs and the edition sub-list with Back. The second
 * covers the two ways in: logged out, and through the profile's purchased count.
 */
package air.Novinarnica.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.AppTest;
import air.Novinarnica.R;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.editions.EditionDetailsActivity;

import com.dalmeria.studio.DalmeriaActivity;

import org.junit.Test;

/** The library of bought items (job J31), filled from the stand-in's profile answer. */
public class LibraryTest extends AppTest
{
	@Test
	public void boughtItemsShowInTheirTabsAndOpen() throws Exception
	{
		logIn("biblioteka@example.org");
		// Purchases are marked after login but before launch, so the sync at start sees them.
		backend.markPurchased("biblioteka@example.org", "publication", 102);
		backend.markPurchased("biblioteka@example.org", "publication", 103);
		backend.markPurchased("biblioteka@example.org", "book", 12);
		driver.launch();
		driver.click(R.id.btn_library);
		assertTrue(driver.visibleTexts().containsAll(java.util.Arrays.asList("Jutarnji list", "Tiha reka")));
		assertTrue(driver.clickText("Tiha reka") instanceof BooksDetailsActivity);
		driver.back();

		// an edition with two bought issues opens their sub-list; Back comes back to the editions
		driver.click(R.id.tab_editions);
		// Two bought issues of one edition show as a single row with the count in brackets;
		// clicking it opens the issue sub-list.
		driver.clickText("Jutarnji list (2)");
		assertTrue(driver.clickText("15.04.2024.\nbr. 103") instanceof EditionDetailsActivity);
		assertTrue(driver.visibleTexts().contains("br. 103"));
		// The first Back leaves the issue details and the second leaves the sub-list, landing on
		// the editions tab again.
		driver.back();
		driver.back();
		assertTrue(driver.visibleTexts().contains("Jutarnji list (2)"));

		driver.click(R.id.tab_books);
		assertTrue(driver.visibleTexts().contains("Tiha reka"));
		assertFalse(driver.visibleTexts().contains("Jutarnji list (2)"));
	}

	@Test
	public void theProfileCountOpensItsTabAndLoggedOutOpensLogin() throws Exception
	{
		driver.launch();
		// Starting the library with no user logged in redirects to the login screen.
		assertTrue(driver.start(DalmeriaActivity.actionIntent(context, LibraryActivity.class, null)) instanceof ProfileLoginActivity);

		logIn("profil.biblioteka@example.org");
		backend.markPurchased("profil.biblioteka@example.org", "publication", 201);
		backend.markPurchased("profil.biblioteka@example.org", "book", 12);
		driver.launch();
		driver.click(R.id.btn_profile);
		assertTrue(driver.click(R.id.txt_purchased_publications) instanceof LibraryActivity);
		assertTrue(driver.visibleTexts().contains("Nedeljni magazin"));
		// The purchased publications count opens the editions tab, so the bought book stays
		// hidden.
		assertFalse(driver.visibleTexts().contains("Tiha reka"));
	}
}
