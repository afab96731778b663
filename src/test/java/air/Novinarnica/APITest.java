package air.Novinarnica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import air.Novinarnica.download.UpdateListener;
import air.Novinarnica.editions.MyPublication;
import air.Novinarnica.editions.Publication;

import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * API against the backend stand-in, started in-process on the port the app's settings name.
 */
public class APITest extends AppTest
{
	private boolean download(String path) throws Exception
	{
		File target = new File(context.getCacheDir(), path.replace('/', '-') + ".x");
		return RemoteContent.downloadToFilesystem(context, null, API.getBaseURL(context) + path, target.getPath(), new UpdateListener())
				&& new ZipFile(target).getEntry("data.json") != null;
	}

	@Test
	public void synchronizeGivesWhatTheImportReads() throws Exception
	{
		Record sync = API.synchronize(context);
		Record data = sync.getRecord("data");

		assertEquals(Boolean.FALSE, data.getBool("logout"));
		assertEquals(3, data.getRecordSet("editions").size());
		assertEquals(3, data.getRecordSet("books").size());
		for (Record item : data.getRecordSet("editions"))
		{
			// saveItems casts categories to an array and takes the edition_id as the row id
			assertTrue(item.getObject("categories") instanceof Object[]);
			assertNotEquals(Integer.valueOf(0), item.getInt("edition_id"));
		}
		assertEquals(3, sync.getRecord("categories").getRecordSet("editions_categories").size());
		assertEquals(2, sync.getRecord("categories").getRecordSet("book_categories").size());
		assertNotEquals("", sync.getRecord("texts").get("about"));
		assertNotNull(sync.getRecord("recomended"));
	}

	@Test
	public void accountCalls() throws Exception
	{
		assertTrue(API.register(context, "nov@example.org", "lozinka", 0).getBool("success"));
		// the optional profile step right after registering, not logged in
		assertTrue(API.update(context, "Ana", "Perić", "female", "05-03-1990", "Srbija", "Beograd").getBool("success"));
		assertFalse(API.register(context, "nov@example.org", "druga", 0).getBool("success"));

		assertFalse(API.login(context, "nov@example.org", "pogresna").getBool("success"));
		Record login = API.login(context, "nov@example.org", "lozinka");
		assertTrue(login.getBool("success"));
		assertNotEquals("", login.get("token"));
		assertEquals("Ana", login.getRecord("profile").get("first_name"));

		assertTrue(API.passwork_recovery(context, "nov@example.org").getBool("success"));
		assertFalse(API.passwork_recovery(context, "niko@example.org").getBool("success"));
	}

	@Test
	public void paidEditionDownloadsOnlyOnceBought() throws Exception
	{
		assertTrue(download("zip/101"));    // the edition's free issue, logged out

		logIn("kupac@example.org");
		Publication paid = (Publication) API.publicationDetails(context, 102);
		assertFalse(paid.isAvailable());
		assertFalse(download("zip/102"));   // 403

		backend.markPurchased("kupac@example.org", "publication", 102);
		assertTrue(((Publication) API.publicationDetails(context, 102)).isAvailable());
		assertTrue(download("zip/102"));

		// the library screens list what API.profile stored
		API.profile(context);
		RecordSet mine = new MyPublication(context).find(null);
		assertEquals(1, mine.size());
		assertEquals(Integer.valueOf(102), mine.get(0).getInt("publication_id"));
	}
}
