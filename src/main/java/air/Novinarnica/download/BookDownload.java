/*
 * Downloads one book and, once the download finishes, turns the encrypted archive into files the
 * reader can open offline. setPostDownloadModification unpacks the archive through NovDecoder,
 * writes the images and the cover into the extracted folder, and runs content.json through
 * BookParser once for a plain list and once per layout (orientation times font size). The results,
 * together with the archive's other entries, are repacked into an in-memory zip, passed through
 * NovDecoder.decodeBytes and saved as data.json. readJSON later reads that file back. While
 * parsing runs, broadcast progress is mapped onto a single rising 0–99 value for the download.
 */
package air.Novinarnica.download;

import air.Novinarnica.FontSize;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.books.reader.BookParser;
import air.Novinarnica.library.downloaded.DownloadedPublicationListFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class BookDownload extends BaseDownload {

    private final int mPreviousProgress = -1;

    /**
     * Shown as the download name through getName.
     */
    private final String mName;
    /**
     * Used as the download id, as the extra for the details screen, and as the book id handed to
     * BookParser.
     */
    private final int mId;

    public BookDownload(final Context context, final int id, final String name) {
        super(context);
        mName = name;
        mId = id;
    }

    @Override
    protected int getId() {
        return mId;
    }

    @Override
    protected Type defineType() {
        return Type.BOOK;
    }

    @Override
    protected String getName() {
        return mName;
    }

    @Override
    protected View.OnClickListener onNotificationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the book's details screen with the book id passed as the extra.
                mContext.startActivity(DalmeriaActivity.actionIntent(mContext, BooksDetailsActivity.class, null, Integer.valueOf(mId)));
            }
        };
    }

    @Override
    public File defineTargetDirectory() {
        // The main folder wins only when it exists, is a directory and holds at least one file.
        // Otherwise the extracted folder is returned, even if it does not exist yet.
        File main = new File(defineBasePath(false)); // main folder
        if (main.exists() && main.isDirectory() && main.listFiles().length > 0)
            return main;
        else
            return new File(defineBasePath(true)); // extracted folder
    }

    /**
     * Returns whichever folder defineTargetDirectory chose, so it can be the main folder rather
     * than the extracted one.
     */
    public String getExtractedFolder() {
        return defineTargetDirectory().getAbsolutePath();
    }

    /**
     * Reads data.json from the target directory. If reading or parsing it as plain JSON throws,
     * the same file is opened as an archive through NovDecoder instead. Only the listed keys are
     * returned; size, pdf_id, pages and aspect_ratio are read as typed values.
     */
    public Record readJSON() throws JSONException {
        Record record;
        String filename = getExtractedFolder() + File.separator + "data.json";

        try {
            // First attempt: data.json as plain text, which succeeds for files that were never
            // packed.
            String data = DownloadedPublicationListFragment.getStringFromFile(filename);
            record = (new Record(data)).getRecord("book");
        } catch (Exception e) { // json files could be zipped
            // Fallback: the same path is read as a zip through NovDecoder, the reverse of the
            // packing done in writeToZip.
            ZIP zip = new ZIP(filename);
            zip.setDecoder(new NovDecoder());

            {
                String part = "data.json";

                // Decoded once all bytes are read, so a character split across two reads stays whole.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int c;
                byte[] buffer = new byte[1024];

                ZipInputStream zis = zip.unzip();
                try {
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        if (ze.getName().equals(part + ".json"))
                            while ((c = zis.read(buffer, 0, 1024)) >= 0) // until end of file
                                data.write(buffer, 0, c);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    try {
                        zis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // Built from whatever bytes the loop collected; a read error above is only
                // printed, so parsing still runs on the partial data.
                record = (new Record(data.toString())).getRecord("book");
            }
        }

        // keep only what we need (the details screen shows name, author, publisher, year, size and info offline)
        return new Record(
                "name", record.get("name"),
                "author", record.get("author"),
                "publisher", record.get("publisher"),
                "year", record.get("year"),
                "size", record.getInt("size"),
                "info", record.getRecordSet("info"),
                "pdf_id", record.getInt("pdf_id"),
                "desc", record.get("desc"),
                "preview", record.get("preveiw"),
                "type", record.get("type"),
                "book_id", record.get("book_id"),
                "about", record.getRecord("about"),
                "pages", record.getInt("pages"),
                "aspect_ratio", record.getFloat("aspect_ratio")
        );
    }

    @Override
    public FileDownloader.PostDownloadModification setPostDownloadModification() {
        return new FileDownloader.PostDownloadModification() {
            @Override
            public boolean modification(final AsyncTask<Void, Void, Boolean> task, boolean encrypted) {
                // Registered before any parsing starts so that progress broadcasts are received.
                // Every path below unregisters it, either in the finally block or in the else
                // branch.
                final BroadcastReceiver receiver = BookParsingBroadcastIntent.setBookParsingUpdateListener(mContext, new BookParsingBroadcastIntent.BookParsingUpdateListener() {
                    // Counts the layout passes: 6 when landscape books are allowed, 3 when they
                    // are not.
                    private final int MAX_LAYOUTS = (Config.getBool(R.string.__allow_landscape_book, mContext) ? 2 : 1) * 3; // orientations * 3

                    // Advanced by onBookParsingDone and used as the index of the slice that
                    // incoming progress fills.
                    private int mCurrentLayout = 0; // currently parsing 'i'th layout
                    // High-water mark, so a new layout starting at low progress never moves the
                    // reported value backwards.
                    private int mTotalProgress = 0; // ever increasing progress

                    @Override
                    public void onBookParsingUpdate(int progress) {
                        updateProgress(progress);
                    }

                    @Override
                    public void onBookParsingDone() {
                        // On the second-to-last completion, 99 is fed through updateProgress. With
                        // MAX_LAYOUTS 3, chunkSize is 33 and the value becomes 66 + (int)(33 /
                        // 1.0101) = 98.
                        mCurrentLayout++;

                        LogCat.error(mCurrentLayout);

                        if (mCurrentLayout == MAX_LAYOUTS - 1)
                            updateProgress(99);
                    }

                    // Each layout gets an equal slice of 100. With MAX_LAYOUTS 6, chunkSize is 16;
                    // layout 2 at 50% gives 32 + 16 / 2 = 40. Only rises are reported, capped at
                    // 99, and progress of 0 or less is ignored.
                    private void updateProgress(int progress) {
                        if (progress > 0) {
                            int chunkSize = 100 / MAX_LAYOUTS;
                            int actualProgress = (mCurrentLayout * chunkSize) + (int) (chunkSize / (100f / progress));

                            if (actualProgress > mTotalProgress) {
                                mTotalProgress = actualProgress;
                                // BookDownload.this is needed to reach the outer two-argument
                                // updateProgress rather than this listener's own one-argument
                                // method.
                                BookDownload.this.updateProgress(Math.min(99, mTotalProgress), true);
                            }
                        }
                    }
                });

                // Unpacking and parsing happen only for an encrypted download that left a single
                // file. In every case, encrypted is returned unchanged.
                if (encrypted && defineTarget().isFile()) {
                    String file = defineTarget().getAbsolutePath();
                    String dir = defineBasePath(true);

                    // clear extracted folder
                    ReadFile.delete(new File(dir));
                    // The extracted folder was just wiped and is recreated empty, so files from an
                    // earlier run do not mix with this one.
                    new File(dir).mkdirs(); // create

                    ZIP zip = new ZIP(file);
                    zip.setDecoder(new NovDecoder());

                    // Maps each entry name to its bytes. Parse results are added later, and
                    // writeToZip stores every key as name + ".json".
                    Record binary = new Record();
                    // Stays null if the archive has no content.json entry. The sections lookup
                    // then throws into the catch below, and no data.json is written.
                    Record content = null;

                    ZipInputStream zis = zip.unzip();
                    try {
                        ZipEntry ze;
                        while ((ze = zis.getNextEntry()) != null) {
                            // Images are written out as they stream (the cover image.jpeg as
                            // cover.jpeg), content.json is held for parsing, and every other entry
                            // is buffered in memory under its own name to be repacked later.
                            if (!ze.getName().equals("image.jpeg") && Pattern.compile(".+\\.(jpe?g|png)", Pattern.CASE_INSENSITIVE).matcher(ze.getName()).matches()) {
                                // extract all images immediately
                                File image = new File(dir + "/" + ze.getName());
                                // Canonical paths are compared, so an entry such as "../x.png"
                                // that resolves outside the folder is not extracted.
                                if (isInsideDirectory(new File(dir), image))
                                    ReadFile.extractFile(zis, image);
                            } else if (ze.getName().equals("content.json")) {
                                // keep content for later parsing
                                content = new Record(ReadFile.read(zis));
                            } else if (ze.getName().equals("image.jpeg")) {
                                // hardcode cover
                                ReadFile.extractFile(zis, new File(dir + File.separator + "cover.jpeg"));
                            } else {
                                // other files are kept and written at the end
                                binary.put(ze.getName(), ReadFile.readRaw(zis));
                            }
                            // Each entry is closed before the cancel check, so the stream is
                            // positioned at the next entry if the loop continues.
                            zis.closeEntry();

                            // Checked once per entry. Entries already read stay on disk or in
                            // memory.
                            if (task.isCancelled()) // if cancelled, don't waste time at the end of extraction
                                break;
                        }

                        // Unless LogCat.isDebugValue(LogCat.LEVEL_DEBUG) holds, the downloaded archive is
                        // deleted even when the run was cancelled.
                        if (!LogCat.isDebugValue(LogCat.LEVEL_DEBUG))
                            zip.delete(); // delete downloaded archive

                        // now parse all sections and write them
                        if (!task.isCancelled()) {
                            // The content record's "sections" and "footnotes" sets become the
                            // input for every parse pass.
                            RecordSet pages = content.getRecordSet("sections");
                            RecordSet footnotes = content.getRecordSet("footnotes");

                            // Must run before writeToZip, because it adds the "list" entry and the
                            // per-layout entries to binary.
                            parseAndWrite(mId, binary, pages, footnotes);
                            writeToZip(binary);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Unregistering is attempted in every outcome. Any exception from it,
                            // for example when the receiver is no longer registered, is ignored.
                            mContext.unregisterReceiver(receiver);
                        } catch (Exception ignored) {
                        }

                        try {
                            zis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    mContext.unregisterReceiver(receiver);
                }

                // The sibling path with ".x" appended is removed whether or not unpacking ran.
                ReadFile.delete(new File(defineBasePath(true) + ".x"));
                return encrypted;
            }

            @Override
            public int[] estimatedSize() {
                return new int[]{89, 95};
            }

            @Override
            public void cleanUp() {
                // Removes the extracted folder and its ".x" sibling, the same paths that
                // modification writes or deletes.
                ReadFile.delete(new File(defineBasePath(true))); // extracted files
                ReadFile.delete(new File(defineBasePath(true) + ".x"));
            }
        };
    }

    /**
     * A separator is appended to the base before the prefix check. For a base of /a/book,
     * /a/book2/x.png is therefore outside, while /a/book/x.png is inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Parses the book for every layout and stores the results in binaryExtract
     */
    private void parseAndWrite(int id, final Record binaryExtract, final RecordSet sections, final RecordSet footnotes) {
        // false stands for portrait and true for landscape, matching the "p" and "l" key suffixes
        // below.
        boolean[] orientations;
        if (Config.getBool(R.string.__allow_landscape_book, mContext))
            orientations = new boolean[]{false, true};
        else
            orientations = new boolean[]{false};

        // This pass has no orientation and no font size, and passes eventBus false, unlike every
        // layout pass.
        binaryExtract.put("list", parse(id, sections.clone(), footnotes, null, null, false));

        for (boolean orientation : orientations) {
            for (FontSize fontSize : FontSize.values()) {
                String sufix = orientation ? "l" : "p";
                // For example, a font size whose prefix is "s" in landscape gives the key "sl",
                // which is stored as sl.json.
                String key = fontSize.prefix + sufix;

                LogCat.verbose("Writing to " + key);
                // Each pass is handed sections.clone() rather than the shared set.
                binaryExtract.put(key, parse(id, sections.clone(), footnotes, orientation, fontSize, true));
            }
        }
    }

    private byte[] parse(int bookId, final RecordSet sections, RecordSet footnotes, Boolean landscape, FontSize fontSize, boolean eventBus) {
        // Each RecordSet in the returned list becomes one element of the "pages" array.
        List<RecordSet> list = (new BookParser(mContext, bookId, sections, fontSize, landscape, eventBus)).getSections();

        // The JSON text is assembled by hand. Two sections A and B with no footnotes give {
        // "pages": [ A,\nB ], "footnotes": [] }.
        StringBuilder builder = new StringBuilder("{ \"pages\": [ ");

        int count = list.size();
        for (int j = 0; j < count; j++) {
            builder.append(list.get(j).toJSONArray().toString());
            // Puts a separator between elements but none after the last one.
            if (j < count - 1)
                builder.append(",\n");
        }

        StringBuilder result = builder
                .append(" ], \"footnotes\": ")
                .append(footnotes != null && !footnotes.isEmpty() ? footnotes.toJSONArray().toString() : "[]")
                .append(" }");
        try {
            return result.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // If UTF-8 encoding fails, the entry is stored as an empty byte array.
            return new byte[0];
        }
    }

    private void writeToZip(final Record record) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);

        // Each key becomes one zip entry named key + ".json". An entry that fails is printed and
        // skipped, and the remaining entries are still written.
        for (Map.Entry entry : record.entrySet()) {
            try {
                zos.putNextEntry(new ZipEntry((String) entry.getKey() + ".json"));
                byte[] value = (byte[]) entry.getValue();
                zos.write(value, 0, value.length);
                zos.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // close writes the zip's central directory, so it must come before bos.toByteArray is
            // read.
            zos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedOutputStream decodedOutput = null;
        try {
            File dataFile = new File(defineBasePath(true) + File.separator + "data.json");
            // The old data.json is removed first, so only the newly packed data remains.
            dataFile.delete();
            decodedOutput = new BufferedOutputStream(new FileOutputStream(dataFile));
            // The whole zip is passed through NovDecoder before it is saved. readJSON reverses
            // this with the same decoder when it opens data.json.
            decodedOutput.write((new NovDecoder()).decodeBytes(bos.toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (decodedOutput != null)
                try {
                    decodedOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
