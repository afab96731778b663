package air.Novinarnica.books;

import air.Novinarnica.AppActivity;
import air.Novinarnica.FontSize;
import air.Novinarnica.Timer;
import air.Novinarnica.books.reader.BookParser;
import air.Novinarnica.books.reader.BookSection;
import air.Novinarnica.download.BookDownload;
import air.Novinarnica.download.NovDecoder;
import air.Novinarnica.download.ZIP;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Book content, built either from an API section (preview) or from the downloaded archive.
 */
public class ParsedBook{
	
	/**
	 * Contains each paragraph of the story.
	 * This might contain the preview or all of the paragraphs of the story
	 * ({@linkplain #isPreview()})
	 **/
	private List<RecordSet> mContent = new ArrayList<RecordSet>();
	private String mDescription;
	private float mAspectRatio;
	private Record mAbout;
	private String mName;
	private String mAuthor;
	private String mPublisher;
	private int mSize;
	private String mYear;
	private String mCategories;
	private String mWriting;
	private String mISBN;
	private int mPages;
	private String mPreview;
	private String mType;

	/**
	 * Table of contents/
	 */
	private RecordSet mTableOfContents = null;
	
	/**
	 * Footnotes parsed.
	 * Key: the id of the footnote;
	 * Value: the actual HTML of the footnote
	 */
	private final Record mFootnotes = new Record();

	private int mId;
	
	/**
	 * Parse the data received from the API call;
	 * @param section
	 */
	public ParsedBook(AppActivity context, final RecordSet section){
		// This path leaves mTableOfContents null, so isPreview() is true.
		mContent = new BookParser(context, 0, section, null, null, Book.isPaginated(context)).getSections();
	}

	/**
	 * Open and read the book from disk
	 */
	@SuppressWarnings("deprecation")
	public ParsedBook(final AppActivity context, Integer id){	
		
		// Currently opened pages
		final String dataFile = getDataFile(context);
		// A null id falls back to 0.
		BookDownload downloader = new BookDownload(context, id != null ? id : 0, "");
		ZIP archive = new ZIP(downloader.getExtractedFolder() + File.separator + "data.json");
		archive.setDecoder(new NovDecoder());
		
		ZipInputStream in = archive.unzip();
		
		ZipEntry ze = null;
		try {
			// Start counting the time in parts
			
			Timer.start("Opening the book");
			// Only data.json and the entry matching dataFile are read; other entries are skipped.
			// If no entry matches, mTableOfContents stays null and the book counts as a preview.
			while ((ze = in.getNextEntry()) != null) {
				
				// Extract the file
				Timer.startLoop("extract");
				if(ze.getName().equals("data.json")){
					extractData(in);
				}
				else{
					Timer.endLoop("extract");
					
					Timer.startLoop("unserialize");			
					if(ze.getName().equals(dataFile)){
						
						// Complete book read 
						Timer.startLoop("extract");
						Record record = extractFromZipEntry(in);
						Timer.endLoop("extract");
						
						Timer.startLoop("parse");
						mContent = parsePages(record);
						mTableOfContents = new RecordSet();
						Timer.endLoop("parse");
				
						Timer.startLoop("footnotes");
						final RecordSet footnotesSection = record.getRecordSet("footnotes");
						for(Record row: footnotesSection)
							mFootnotes.put(row.get("id"), row.getObject("content"));
						Timer.endLoop("footnotes");
						
						// Fetch the table of contents
						int pages = mContent.size();
						for(int i = 0; i < pages; i++){
							RecordSet page = mContent.get(i);
							for(Record row: page){
								if(row.get("type").equals(BookSection.TITLE.toString())){
									Record copy = row.clone();
									copy.put("page", i);
									copy.put("type", BookSection.SUBTITLE.toString());
									mTableOfContents.add(copy);
								}
							}
						}
					}
					Timer.endLoop("unserialize");
				}
			}
			Timer.close("Opening the book");
			Timer.printLoops();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Is the current story a preview of the book.
	 * This is returned only if the book file hasn't been downloaded for offline reading
	 */
	public boolean isPreview(){ return mTableOfContents == null; }
	
	/**
	 * Collect the meta data from the first .json 
	 * @param in
	 * @throws IOException
	 */
	private void extractData(ZipInputStream in) throws IOException{
		Record data = extractFromZipEntry(in);
		Record book = data.getRecord("book");
		
		mPreview = book.get("preview");
		mDescription = book.get("desc");
		
		mAbout = book.getRecord("about");
		mId = book.getInt("book_id");
		mName = book.get("name");
		mAuthor = book.get("author");
		mPublisher = book.get("publisher");
		mYear = book.get("year");
		
		// Categories
		String[] categories = (String[]) book.getObject("categories");
		// Stored as text in the form "[a, b]".
		mCategories = Arrays.toString(categories);
		
		mAspectRatio = book.getFloat("aspect_ratio");
		mSize = book.getInt("size");
		mWriting = book.get("writing");
		mISBN = book.get("isbn");
		mPages = book.getInt("pages");
		
		mType = book.get("type");
	}
	
	/**
	 * Get record from a data entry
	 * @param in
	 * @throws IOException
	 */
	private Record extractFromZipEntry(ZipInputStream in) throws IOException{
		
		// Convert stream to string
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[4048];
		int length;
		
		// read returns -1 at the end of the entry, and 0 is written harmlessly.
		while ((length = in.read(buffer, 0, buffer.length)) >= 0) {
			result.write(buffer, 0, length);
		}
		
		Timer.start("json");
		// The entry must be UTF-8 text holding a JSON object, or the cast fails.
		JSONObject object = (JSONObject) JSONValue.parse(new String(result.toByteArray(), "UTF-8"));
		Timer.close("json");
		Timer.start("record");
		Record record = new Record(object);
		Timer.close("record");
		return record;
	}
	
	/**
	 * In case of paginated we need a different file name 
	 * @param context
	 */
	private String getDataFile(AppActivity context) {
		
		String baseName = "list";
		
		// Paginated
		if(Book.isPaginated(context)){
			String font = FontSize.getSelectedFontSize(context).prefix;
			String orientation = (context.isLandscape() ? "l" : "p");
			// Paginated books have one file per font size and orientation: font prefix plus "l" or
			// "p", then ".json". Non-paginated books use "list.json".
			baseName = font + orientation;	
		}
		
		return baseName + ".json";
	}

	/**
	 * Parse pages one by one
	 * @param record
	 */
	private List<RecordSet> parsePages(Record record) {
		List<RecordSet> set = new ArrayList<RecordSet>();
		
		String[] pages = (String[]) record.getObject("pages");
		
		for(String page: pages){
			// Each page is a separate JSON array string.
			JSONArray json = (JSONArray) JSONValue.parse(page);
			set.add(new RecordSet(json));
		}
		
		return set;
	}

	public List<RecordSet> getPages(){
		return mContent;
	}

	public RecordSet getTableOfContents(){
		return mTableOfContents;
	}
	
	public String getFootnote(final String footnote){
		
	// Remove # from footnotes
	String filteredId = footnote.substring(0, 1).equals("#") ? footnote.substring(1) : footnote;
		
		 // Return footnote value for a given key
		return mFootnotes.get(filteredId);
	}
}
