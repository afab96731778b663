/*
 * Part of the backend stand-in (see Backend.java). The catalogue read from the data files in stubs/backend/data
 * (categories.json, editions.json, books.json, texts.json, books/<book_id>/content.json) and what is built from it:
 * the JSON objects the app reads, plain solid-colour placeholder images and the download zips in the app's formats.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Catalogue
{
	final JsonObject categories, texts;
	final Map<Integer, JsonObject> editions = new LinkedHashMap<>(), publications = new LinkedHashMap<>(), books = new LinkedHashMap<>();
	/** Aspect ratio (width / height) of every pdf_id that has a cover: publications, add-ons, books. */
	final Map<Integer, Double> ratios = new ConcurrentHashMap<>();
	private final File dir;
	private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

	Catalogue(File dir) throws IOException
	{
		this.dir = dir;
		categories = read("categories.json").getAsJsonObject();
		texts = read("texts.json").getAsJsonObject();
		for (JsonElement e : read("editions.json").getAsJsonArray())
		{
			JsonObject edition = e.getAsJsonObject();
			int editionId = edition.get("edition_id").getAsInt();
			double ratio = edition.get("aspect_ratio").getAsDouble();
			editions.put(editionId, edition);
			for (JsonElement p : edition.getAsJsonArray("publications"))
			{
				JsonObject pub = p.getAsJsonObject();
				pub.addProperty("edition_id", editionId);
				publications.put(pub.get("publication_id").getAsInt(), pub);
				ratios.put(pub.get("pdf_id").getAsInt(), ratio);
				for (JsonElement x : array(pub, "extras"))
					ratios.put(x.getAsJsonObject().get("pdf_id").getAsInt(), ratio);
			}
		}
		for (JsonElement e : read("books.json").getAsJsonArray())
		{
			JsonObject book = e.getAsJsonObject();
			int id = book.get("book_id").getAsInt();
			// one id for a book: lists key covers by book_id, details by pdf_id
			book.addProperty("pdf_id", id);
			books.put(id, book);
			ratios.put(id, book.get("aspect_ratio").getAsDouble());
		}
	}

	private JsonElement read(String name) throws IOException
	{
		return JsonParser.parseString(Files.readString(new File(dir, name).toPath(), StandardCharsets.UTF_8));
	}

	static JsonArray array(JsonObject o, String key)
	{
		return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
	}

	static int id(JsonObject o, String key)
	{
		return o.get(key).getAsInt();
	}

	JsonObject edition(JsonObject pub)
	{
		return editions.get(id(pub, "edition_id"));
	}

	/** A publication is free when its edition has no price, or when it is the edition's free issue. */
	boolean isFree(JsonObject pub)
	{
		JsonObject edition = edition(pub);
		return !edition.has("price") || (edition.has("free") && id(edition, "free") == id(pub, "publication_id"));
	}

	/** The edition's publications, newest first. */
	List<JsonObject> issues(JsonObject edition)
	{
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : edition.getAsJsonArray("publications"))
			list.add(e.getAsJsonObject());
		list.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString()).reversed());
		return list;
	}

	static void copy(JsonObject from, JsonObject to, String... keys)
	{
		for (String key : keys)
			if (from.has(key))
				to.add(key, from.get(key).deepCopy());
	}

	static String implode(JsonArray ids)
	{
		StringBuilder sb = new StringBuilder("0,");
		for (JsonElement id : ids)
			sb.append(id.getAsString()).append(",");
		return sb.append("0").toString();
	}

	// ---- JSON the app reads

	JsonObject publicationPreview(JsonObject pub)
	{
		JsonObject edition = edition(pub), o = new JsonObject();
		copy(pub, o, "publication_id", "edition_id");
		copy(edition, o, "name");
		copy(pub, o, "number", "published", "date", "pdf_id");
		copy(edition, o, "aspect_ratio");
		return o;
	}

	/** One row per edition for the sync, carrying its newest publication. */
	JsonObject editionRow(JsonObject edition, boolean purchased)
	{
		JsonObject newest = issues(edition).get(0), o = new JsonObject();
		copy(edition, o, "edition_id", "name", "categories", "aspect_ratio", "is_gift");
		copy(newest, o, "publication_id", "pdf_id", "date", "published");
		if (purchased)
			o.addProperty("purchased", true);
		return o;
	}

	JsonObject bookRow(JsonObject book, boolean purchased)
	{
		JsonObject o = new JsonObject();
		copy(book, o, "book_id", "pdf_id", "name", "author", "publisher", "year", "categories", "date", "published", "aspect_ratio", "desc", "is_gift");
		if (purchased)
			o.addProperty("purchased", true);
		return o;
	}

	/** Details of a publication (E8); owned: bought singly or by subscription, subscribed: the edition is. */
	JsonObject publication(JsonObject pub, boolean owned, boolean subscribed, int size)
	{
		JsonObject edition = edition(pub), o = publicationPreview(pub);
		List<JsonObject> issues = issues(edition);
		copy(edition, o, "desc", "has_monthly_search");
		o.addProperty("size", size);
		o.addProperty("purchased", owned);
		JsonArray years = new JsonArray();
		for (String year : months(issues).descendingKeySet())
			years.add(year);
		o.add("available_years", years);
		if (edition.has("price") && !owned && !isFree(pub))
			copy(edition, o, "price");
		if (!subscribed)
			copy(edition, o, "subscription");
		if (edition.has("free"))
			o.add("free", publicationPreview(publications.get(id(edition, "free"))));
		JsonArray similar = new JsonArray();
		for (JsonObject other : issues)
			if (other != pub && similar.size() < 11)
				similar.add(publicationPreview(other));
		o.add("similar_editions", similar);
		JsonArray extras = new JsonArray();
		for (JsonElement e : array(pub, "extras"))
		{
			JsonObject x = new JsonObject();
			copy(e.getAsJsonObject(), x, "id", "pdf_id", "name");
			copy(edition, x, "aspect_ratio");
			extras.add(x);
		}
		o.add("extras", extras);
		return o;
	}

	/** Year → first and last month that have issues, newest year last. */
	static TreeMap<String, int[]> months(List<JsonObject> issues)
	{
		TreeMap<String, int[]> years = new TreeMap<>();
		for (JsonObject p : issues)
		{
			String date = p.get("date").getAsString();
			int month = Integer.parseInt(date.substring(5, 7));
			int[] range = years.computeIfAbsent(date.substring(0, 4), y -> new int[] { month, month });
			range[0] = Math.min(range[0], month);
			range[1] = Math.max(range[1], month);
		}
		return years;
	}

	/**
	 * The archive (E9) of an edition for a year and month. No year: the newest one and, for monthly editions,
	 * its last month, which is what the app's spinners show first.
	 */
	JsonObject archive(JsonObject edition, Integer year, Integer month)
	{
		List<JsonObject> issues = issues(edition);
		TreeMap<String, int[]> months = months(issues);
		List<String> issued = new ArrayList<>();
		for (JsonObject p : issues)
			issued.add(p.get("date").getAsString().substring(0, 7));
		JsonArray available = new JsonArray();
		for (Map.Entry<String, int[]> e : months.descendingMap().entrySet())
		{
			JsonObject y = new JsonObject();
			JsonArray list = new JsonArray();
			// the months of the year that have issues
			for (int m = e.getValue()[0]; m <= e.getValue()[1]; m++)
				if (issued.contains(e.getKey() + String.format("-%02d", m)))
					list.add(String.valueOf(m));
			y.addProperty("year", e.getKey());
			y.add("months", list);
			available.add(y);
		}
		if (year == null)
		{
			year = Integer.valueOf(months.lastKey());
			if (edition.get("has_monthly_search").getAsBoolean())
				month = months.lastEntry().getValue()[1];
		}
		JsonArray archive = new JsonArray();
		for (JsonObject p : issues)
		{
			String date = p.get("date").getAsString();
			if (Integer.parseInt(date.substring(0, 4)) == year && (month == null || Integer.parseInt(date.substring(5, 7)) == month))
				archive.add(publicationPreview(p));
		}
		JsonObject o = new JsonObject();
		o.add("archive", archive);
		o.add("available", available);
		return o;
	}

	JsonObject bookPreview(JsonObject book)
	{
		JsonObject o = new JsonObject();
		copy(book, o, "book_id", "pdf_id", "name", "author", "aspect_ratio");
		return o;
	}

	/** Details of a book (E10). */
	JsonObject book(JsonObject book, boolean purchased, int size)
	{
		JsonObject o = new JsonObject();
		copy(book, o, "book_id", "pdf_id", "name", "author", "publisher", "year", "aspect_ratio", "desc", "type", "writing", "isbn", "pages", "is_active");
		JsonArray categories = new JsonArray();
		for (JsonElement c : book.getAsJsonArray("categories"))
			categories.add(c.getAsString());
		o.add("categories", categories);
		o.addProperty("size", size);
		o.addProperty("similar_text", "Slične knjige");
		o.addProperty("is_gift", book.has("is_gift") && book.get("is_gift").getAsBoolean());
		o.addProperty("purchased", purchased);
		if (!purchased)
			copy(book, o, "price");
		JsonArray info = new JsonArray();
		String[][] rows = { { "Izdavač", "publisher" }, { "Godina", "year" }, { "Pismo", "writing" }, { "ISBN", "isbn" }, { "Broj strana", "pages" } };
		for (String[] row : rows)
		{
			JsonObject r = new JsonObject();
			r.addProperty("label", row[0]);
			r.addProperty("value", book.get(row[1]).getAsString());
			info.add(r);
		}
		o.add("info", info);
		JsonArray similar = new JsonArray();
		for (JsonObject other : books.values())
			if (other != book)
				similar.add(bookPreview(other));
		o.add("similar", similar);
		if (isText(book))
		{
			// the preview is the text up to its first page break, without images (the app shows it with no book folder)
			JsonArray preview = new JsonArray();
			for (JsonElement s : content(book).getAsJsonArray("sections"))
			{
				String type = s.getAsJsonObject().get("type").getAsString();
				if (type.equals("code"))
					break;
				if (!type.equals("img"))
					preview.add(s);
			}
			o.add("preveiw", preview);
		}
		return o;
	}

	static boolean isText(JsonObject book)
	{
		return book.get("type").getAsString().equals("text");
	}

	JsonObject content(JsonObject book)
	{
		try
		{
			return read("books/" + id(book, "book_id") + "/content.json").getAsJsonObject();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// ---- images: one solid colour per key

	private byte[] cached(String key, Supplier<byte[]> make)
	{
		byte[] bytes = cache.get(key);
		if (bytes == null)
			cache.put(key, bytes = make.get());
		return bytes;
	}

	byte[] image(String key, int width, int height)
	{
		return cached(key + "@" + width + "x" + height, () -> {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((key.hashCode() * 0x9E3779B1 >>> 8) / (float) (1 << 24), 0.4f, 0.85f));
			g.fillRect(0, 0, width, height);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				ImageIO.write(image, "jpg", out);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			return out.toByteArray();
		});
	}

	/** A page of a pdf_id (page 1 is also its cover), or null for an unknown pdf_id. */
	byte[] page(int pdfId, int page, int width)
	{
		Double ratio = ratios.get(pdfId);
		return ratio == null ? null : image("page-" + pdfId + "-" + page, width, (int) (width / ratio));
	}

	// ---- downloads, laid out as PublicationDownload and BookDownload unpack them

	/** NovDecoder's transform (air.Novinarnica.download.NovDecoder), on a copy. It is its own inverse. */
	static byte[] nov(byte[] bytes)
	{
		byte[] b = bytes.clone();
		for (int i = 1174, end = b.length - 1091; i < end; i += 219)
			b[i] = (byte) (255 - b[i]);
		return b;
	}

	static byte[] zip(Map<String, byte[]> files)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<String> folders = new ArrayList<>();
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			for (Map.Entry<String, byte[]> file : files.entrySet())
			{
				// each folder gets its own entry before its first file, as zip tools write them
				for (int slash = file.getKey().indexOf('/'); slash > 0; slash = file.getKey().indexOf('/', slash + 1))
				{
					String folder = file.getKey().substring(0, slash + 1);
					if (!folders.contains(folder))
					{
						folders.add(folder);
						zip.putNextEntry(new ZipEntry(folder));
						zip.closeEntry();
					}
				}
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
				zip.closeEntry();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	static byte[] json(JsonElement json)
	{
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Builds a download that states its own size: once to learn the size, once with it. */
	private byte[] sized(String key, IntFunction<byte[]> build)
	{
		return cached(key, () -> build.apply(build.apply(0).length));
	}

	/** Pages (each transformed) and plain thumbnails of a pdf_id, as the edition reader reads them. */
	private void pages(Map<String, byte[]> files, int pdfId, int count)
	{
		for (int i = 1; i <= count; i++)
		{
			String name = String.format("%03d.jpg", i);
			files.put(pdfId + "/pages/" + name, nov(page(pdfId, i, 600)));
			files.put(pdfId + "/thumbs/" + name, page(pdfId, i, 90));
		}
	}

	/** zip/<publication_id>: data.json, image.jpeg, pages and thumbs of the issue and of each add-on. */
	byte[] publicationZip(JsonObject pub)
	{
		return sized("zip/" + id(pub, "publication_id"), size -> {
			Map<String, byte[]> files = new LinkedHashMap<>();
			JsonObject data = new JsonObject();
			data.add("publication", publication(pub, true, true, size));
			files.put("data.json", json(data));
			files.put("image.jpeg", page(id(pub, "pdf_id"), 1, 420));
			pages(files, id(pub, "pdf_id"), id(pub, "pages"));
			for (JsonElement e : array(pub, "extras"))
				pages(files, id(e.getAsJsonObject(), "pdf_id"), id(e.getAsJsonObject(), "pages"));
			return zip(files);
		});
	}

	/**
	 * book-zip/<book_id>: a text book is content.json, data.json, its cover and the images its sections name, the
	 * whole zip transformed; any other book is laid out like a publication, pages under <book_id>/pages/.
	 */
	byte[] bookZip(JsonObject book)
	{
		int id = id(book, "book_id");
		return sized("book-zip/" + id, size -> {
			Map<String, byte[]> files = new LinkedHashMap<>();
			JsonObject data = new JsonObject();
			data.add("book", book(book, true, size));
			files.put("data.json", json(data));
			files.put("image.jpeg", page(id, 1, 420));
			if (!isText(book))
			{
				pages(files, id, id(book, "pages"));
				return zip(files);
			}
			JsonObject content = content(book);
			files.put("content.json", json(content));
			for (JsonElement s : content.getAsJsonArray("sections"))
				if (s.getAsJsonObject().get("type").getAsString().equals("img"))
				{
					String name = URLDecoder.decode(s.getAsJsonObject().get("content").getAsString(), StandardCharsets.UTF_8);
					files.put(name, image("img-" + id + "-" + name, 480, 320));
				}
			return nov(zip(files));
		});
	}
}
