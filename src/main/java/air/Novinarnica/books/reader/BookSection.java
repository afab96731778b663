/*
 * Maps section-type keys to row layouts and turns raw JSON section records into a flat list of
 * typed display records. parseInputSections walks each input section. For each one it emits title
 * records, a BREAK after any titles, an optional ANOTHERTITLE, and then the content paragraphs,
 * with the section's images and footnotes placed at their character offsets. Every record gets a
 * running "position". Image and paragraph records pass through repairContent, which decodes images
 * from disk and turns paragraph HTML into spans.
 */
package air.Novinarnica.books.reader;

import air.Novinarnica.R;
import air.Novinarnica.Timer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.SparseIntArray;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public enum BookSection {

    /**
     * Each constant pairs the key stored in a record's "type" with whether it is read from the
     * input as a title field, and with its row layout.
     */
    SUPERTITLE("h2", true, R.layout.book_reader__item_supertitle),
    TITLE("h1", true, R.layout.book_reader__item_title),
    SUBTITLE("h3", true, R.layout.book_reader__item_subtitle),
    ANOTHERTITLE("h4", false, R.layout.book_reader__item_anothertitle),
    PARAGRAPH("p", false, R.layout.book_reader__item_paragraph),
    IMAGE("img", false, R.layout.book_reader__item_image),
    QUOTE("blockquote", false, R.layout.book_reader__item_quote),
    CENTER("center", false, R.layout.book_reader__item_center),
    BREAK("code", false, R.layout.book_reader__item_break);

    private final String mKey;
    private final int mLayout;
    private final Boolean mIsTitle;

    BookSection(String key, boolean isTitle, int layout) {
        mKey = key;
        mLayout = layout;
        mIsTitle = isTitle;
    }

    /**
     * Linear search over the keys; an unmatched or null key yields PARAGRAPH instead of failing.
     */
    public static BookSection fromString(String key) {
        for (BookSection t : values()) {
            if (t.mKey.equals(key))
                return t;
        }
        return PARAGRAPH;
    }

    /**
     * Each title type is read from the input field named by its key, through toString; TITLE, for
     * example, reads "h1".
     */
    public static RecordSet parseInputSections(String bookId, RecordSet jsonSections, boolean isRightToLeft) {
        RecordSet betterSections = new RecordSet();
        int position = 0;
        Timer.start("Parse sections");
        for (Record jSection : jsonSections) {
            boolean titles = false;

            // Titles come out in declaration order, SUPERTITLE then TITLE then SUBTITLE, whatever
            // order the input lists them in.
            for (BookSection bookType : BookSection.values()) {
                if (bookType.mIsTitle) {
                    String content = jSection.get(bookType.toString());
                    if (content.equals("")) continue;

                    titles = true;
                    betterSections.add(newSection(bookType, content, position, content));
                    position++;
                }
            }

            if (titles) {
                // One BREAK separates the title block from the body whenever at least one title
                // was found.
                betterSections.add(newSection(BookSection.BREAK, "", position++, ""));
            }

            if (!jSection.get("another_title").equals("")) {
                betterSections.add(newSection(BookSection.ANOTHERTITLE, jSection.get("another_title"), position, jSection.get("another_title")));
                position++;
            }

            if (!jSection.get("content").equals("")) {
                String[] paragraphs = split(jSection.get("content"), isRightToLeft);
                // Images and footnotes are each reversed and merged into one list, images first.
                // If the input lists entries by ascending "pos", later entries are handled first,
                // so an inserted link does not shift the offsets of entries still waiting.
                RecordSet images = jSection.getRecordSet("images") != null ? jSection.getRecordSet("images").reverse() : new RecordSet();
                RecordSet footnotes = jSection.getRecordSet("footnotes") != null ? jSection.getRecordSet("footnotes").reverse() : new RecordSet();

                RecordSet injections = new RecordSet();
                if (images != null) injections.merge(images);
                if (footnotes != null) injections.merge(footnotes);

                int paragraphOffset = 0;
                for (String parsedParagraph : paragraphs) {
                    RecordSet fitsPerParagraph = new RecordSet();
                    // The length is taken before any footnote links are inserted, so
                    // paragraphOffset keeps counting in characters of the original text.
                    int paragraphSize = parsedParagraph.length();
                    if (injections.size() > 0) {
                        for (Record fit : injections) {
                            int offset = fit.getInt("pos");

                            // Entries outside this paragraph's range are skipped; both ends are
                            // inclusive, so an entry exactly at a boundary matches the earlier
                            // paragraph too.
                            if (offset < paragraphOffset || offset > paragraphOffset + paragraphSize) {
                                continue;
                            }
                            // The offset becomes relative to this paragraph; pos 130 with
                            // paragraphOffset 100 gives 30, which is stored as "position" and used
                            // for the insertion below.
                            fit.put("position", offset -= paragraphOffset);
                            fitsPerParagraph.add(fit);

                            // With a book id and a "loc", the entry becomes a separate IMAGE
                            // record at path bookId/loc, placed before the paragraph it falls in;
                            // otherwise it is inserted as a footnote link.
                            if (bookId != null && fit.getObject("loc") != null) {
                                String path = bookId + "/" + (fit.get("loc"));
                                betterSections.add(repairContent(newSection(BookSection.IMAGE, "", position, path)));
                                position++;
                            } else {
                                // The href joins the title and the trimmed text with "~~~", and
                                // double quotes are turned into single quotes so the attribute
                                // stays closed; the title is the visible link text.
                                parsedParagraph = new StringBuilder(parsedParagraph).insert(offset, "<a href=\"" + fit.get("title").replace("\"", "'") + "~~~" + fit.get("text").trim().replace("\"", "'").trim() + "\">" + fit.get("title") + "</a>").toString();
                            }
                        }
                    }
                    // An empty paragraph adds no record and does not advance paragraphOffset.
                    if (!parsedParagraph.equals("")) {
                        betterSections.add(repairContent(newSection(BookSection.PARAGRAPH, "", position, parsedParagraph)));
                        paragraphOffset += paragraphSize;
                        position++;
                    }
                }
            }
        }
        Timer.close("Parse sections");
        return betterSections;
    }

    /**
     * Every record carries type key, content, position and serialized source text; repairContent
     * later rebuilds content from serialized.
     */
    public static Record newSection(BookSection type, Object content, int position, String serialized) {
        return new Record("type", type.toString(), "content", content, "position", position, "serialized", serialized);
    }

    public int getLayoutResource() {
        return mLayout;
    }

    /**
     * Keyed by ordinal, the same value the reader fragment's getItemLayoutType returns.
     */
    public static SparseIntArray getLayoutList() {
        SparseIntArray layoutList = new SparseIntArray();
        for (BookSection section : values()) {
            layoutList.append(section.ordinal(), section.getLayoutResource());
        }
        return layoutList;
    }

    @Override
    public String toString() {
        // Returning the key makes toString both the input field name for titles and the stored
        // "type" value.
        return mKey;
    }

    /**
     * Returns the whole text as a single paragraph.
     *
     * @param theText      Text to split
     * @param isRightToLeft RTL
     * @return List of paragraphs
     */
    public static String[] split(String theText, boolean isRightToLeft) {
        return new String[]{theText};
    }

    /**
     * Repair a content item with any need fixes.
     *
     * @param item Content item
     */
    public static Record repairContent(Record item) {
        String content = item.get("serialized");
        String type = item.get("type");

        // Types are compared by key, because records store the key and not the constant.
        if (type.equals(IMAGE.mKey)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // For IMAGE records, serialized is a file path; if decodeFile returns null, that null
            // becomes the content.
            item.put("content", BitmapFactory.decodeFile(content, options));
        } else if (type.equals(PARAGRAPH.mKey)) {
            // PARAGRAPH HTML is parsed into styled text, while the other types keep the raw
            // string.
            item.put("content", repairContent(item.get("serialized")));
        } else {
            item.put("content", content);
        }
        return item;
    }

    public static CharSequence repairContent(String data) {
        // The cast relies on Html.fromHtml returning a SpannableStringBuilder.
        SpannableStringBuilder body = (SpannableStringBuilder) Html.fromHtml(data);
        CharacterStyle[] spans = body.getSpans(0, body.length(), CharacterStyle.class);

        for (CharacterStyle span : spans) {
            if (span instanceof URLSpan) {
                // Each link is replaced, over the same range, by a FootnoteSpan that keeps its
                // href and gets a fixed description string.
                FootnoteSpan newSpan = new FootnoteSpan((URLSpan) span, "TEST");
                body.setSpan(newSpan, body.getSpanStart(span), body.getSpanEnd(span), 0);
                body.removeSpan(span);
            } else if (span instanceof ImageSpan) {
                // Image spans are swapped for InlineImageSpan, which loads the drawable from the
                // span's source path when it is drawn.
                InlineImageSpan newSpan = new InlineImageSpan((ImageSpan) span);
                body.setSpan(newSpan, body.getSpanStart(span), body.getSpanEnd(span), 0);
                body.removeSpan(span);
            }
        }
        return trim(body);
    }

    /**
     * Removes trailing whitespace.
     */
    public static CharSequence trim(CharSequence s) {
        if (s == null)
            return ("");

        int end = s.length();

        while (--end >= 0 && Character.isWhitespace(s.charAt(end))) ;

        return (s.subSequence(0, end + 1));
    }

}
