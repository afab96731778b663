/*
 * Checks that Record and RecordSet turn JSON from two parsers, database-style text rows and
 * in-memory values into the kinds their callers read. No test shares state with another: each
 * builds its own records. The first test runs the same checks over an org.json copy and a
 * json-smart copy of one reply, then checks that unreadable input throws JSONException. The other
 * tests cover the typed getters on missing or odd values, and how a RecordSet is copied, sorted
 * and round-tripped.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	/**
	 * One reply holding every shape the checks probe: a nested object, an empty array, a
	 * one-element array of objects, an array of numbers, a JSON null field, an object of text and
	 * an array of arrays.
	 */
	private static final String REPLY = "{\"data\": {\"logout\": false, \"books\": [],"
			+ " \"editions\": [{\"edition_id\": 1, \"name\": \"Jutarnji list\", \"categories\": [1, 2], \"aspect_ratio\": 0.707, \"free\": null}]},"
			+ " \"categories\": [], \"texts\": {\"about\": \"<p>O nama</p>\"},"
			+ " \"pages\": [[{\"type\": \"p\", \"content\": \"Prva\"}], [{\"type\": \"p\", \"content\": \"Druga\"}]]}";

	/** A server-like reply reads back as SynchronizationManager, Publication and ParsedBook read it. */
	@Test
	public void serverReplyReadsBackAsCallersExpect() throws Exception {
		// org.json (RemoteContent, with a leading BOM) and json-smart (ParsedBook) give the same kinds
		for (Record reply : new Record[] { new Record("\uFEFF" + REPLY), new Record((JSONObject) JSONValue.parse(REPLY)) }) {
			// getRecord is expected to give the nested object as a Record, whichever parser built
			// the reply.
			Record data = reply.getRecord("data");
			assertEquals(Boolean.FALSE, data.getBool("logout"));

			Record edition = data.getRecordSet("editions").get(0);
			assertEquals(Integer.valueOf(1), edition.getInt("edition_id"));
			// Compared with a 1e-6 tolerance, since 0.707 has no exact binary form and the value
			// read may differ in its last bits.
			assertEquals(0.707f, edition.getFloat("aspect_ratio"), 1e-6);
			// scalars array: String[] for the (Object[]) implode in SynchronizationManager
			assertArrayEquals(new String[] { "1", "2" }, (String[]) edition.getObject("categories"));
			// Both checks are needed: a key given as JSON null must stay present in the record yet
			// read as null, so it is not the same as an absent key.
			assertTrue(edition.containsKey("free"));
			assertNull(edition.getObject("free"));

			// an empty array is a RecordSet ("no plain array was given"), and an empty record where one is read
			assertTrue(data.getObject("books") instanceof RecordSet);
			assertTrue(data.getRecordSet("books").isEmpty());
			// categories is an empty array in the reply, yet getRecord is expected to give an
			// empty Record for it, not null.
			assertTrue(reply.getRecord("categories").isEmpty());
			assertEquals("<p>O nama</p>", reply.getRecord("texts").get("about"));

			// nested arrays come back as JSON text that ParsedBook.parsePages reads into RecordSets
			String[] pages = (String[]) reply.getObject("pages");
			assertEquals(2, pages.length);
			// The second page's text is parsed again with json-smart and its first element read,
			// so each inner array must survive as its own complete JSON text.
			assertEquals("Druga", new RecordSet((JSONArray) JSONValue.parse(pages[1])).get(0).get("content"));
		}

		// malformed or missing text throws, so BookDownload and DialogConfirmDownload fall back to the zipped data
		for (String bad : new String[] { "<html>", null }) {
			// null is in the list because the String constructor must reject it with a
			// JSONException as well; any other exception type escapes the catch and fails the
			// test.
			try {
				new Record(bad);
				fail("no exception for " + bad);
			} catch (JSONException expected) {
			}
		}
	}

	/**
	 * Keys and values alternate in one varargs list; most values are text, plus one null and one
	 * empty Record, so each getter meets missing, blank, padded, decimal and non-text values.
	 */
	@Test
	public void missingKeysAndStoredTextGiveTheValuesCallersCheck() {
		// as a database row gives them: all text, booleans as 1/0
		Record row = new Record("purchased", "0", "is_gift", "1", "size", " 12 ", "year", "2014.0", "price", "", "number", null, "free", new Record());

		// A missing key and a key stored as null both read as empty text, so callers can compare
		// strings without a null check.
		assertEquals("", row.get("author"));
		assertEquals("", row.get("number"));
		// getInt gives 0, not null, for a missing key and for empty text; padded " 12 " gives 12
		// and "2014.0" gives 2014, so decimal text is accepted.
		assertEquals(Integer.valueOf(0), row.getInt("pages"));
		assertEquals(Integer.valueOf(0), row.getInt("price"));
		assertEquals(Integer.valueOf(12), row.getInt("size"));
		assertEquals(Integer.valueOf(2014), row.getInt("year"));
		assertEquals(0f, row.getFloat("aspect_ratio"), 0f);

		// Unlike getInt, getBool gives null for a missing key, while the stored "0" and "1" give
		// false and true.
		assertNull(row.getBool("logout"));
		assertFalse(row.getBool("purchased"));
		assertTrue(row.getBool("is_gift"));
		assertNull(row.getRecord("profile"));
		assertNull(row.getRecordSet("similar"));

		// Status and Publication decide on isEmpty
		assertTrue(row.isEmpty("purchased"));
		assertFalse(row.isEmpty("is_gift"));
		assertTrue(row.isEmpty("price"));
		assertTrue(row.isEmpty("number"));
		assertTrue(row.isEmpty("free"));
		assertTrue(row.isEmpty("subscription"));

		// merge writes into the record itself: RemoteContent adds the token to the POST this way
		Record post = new Record("email", "a@b.rs");
		post.merge(new Record("token", "t0k"));
		assertEquals("t0k", post.get("token"));
	}

	@Test
	public void recordSetCopiesSortsAndRoundTripsAsBookParsingNeeds() {
		// The order values 10 and 9 are the reverse of the list order, so sorting by order has to
		// swap the two records.
		RecordSet sections = new RecordSet(new Record("content", "prva", "order", 10), new Record("content", "Druga", "order", 9));

		// BookParser indents the records of each copy; the sections it is given again stay as they were
		RecordSet copy = sections.clone();
		// Editing a record in the copy must not show in sections, so clone is expected to copy
		// each Record, not only the list holding them.
		copy.get(0).put("content", "    prva");
		assertEquals("prva", sections.get(0).get("content"));

		// numbers sort as numbers, text ignoring case, a null key (Sort.NONE) leaves the order
		assertEquals("Druga", sections.sort("order").get(0).get("content"));
		// "Druga" comes before "prva" in ascending text order whether or not case is ignored, so
		// the false flag must reverse the order to put "prva" first.
		assertEquals("prva", sections.sort("content", false).get(0).get("content"));
		assertEquals("prva", sections.sort(null, true).get(0).get("content"));

		// BookDownload writes toJSONArray text, ParsedBook reads it back with json-smart
		RecordSet back = new RecordSet((JSONArray) JSONValue.parse(sections.toJSONArray().toString()));
		assertEquals("prva", back.get(0).get("content"));
		// order goes out as the number 9, passes through JSON text and is read back with getInt.
		assertEquals(Integer.valueOf(9), back.get(1).getInt("order"));

		// a plain ArrayList, so BookReaderActivity.getData(ArrayList) matches the intent argument
		assertEquals(ArrayList.class, sections.toArrayList().getClass());
	}
}
