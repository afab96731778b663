/*
 * Splits a book's records into screen-sized pages, doing all the work in the constructor, so
 * getSections and getTableOfContents only return results built there. The constructor walks the
 * input records in order, measures text with StaticLayout and images with ImageCache, and keeps
 * the height already used on the current page in footer. A text record too tall for the space left
 * is cut at a space by getSplit: the head stays on the current page and the tail is fed back in as
 * the next record. Progress broadcasts go out through updateProgress, which sends only when the
 * percentage changes.
 */
package air.Novinarnica.books.reader;

import air.Novinarnica.FontSize;
import air.Novinarnica.R;
import air.Novinarnica.Timer;
import air.Novinarnica.UsableScreen;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.BookParsingBroadcastIntent;
import air.Novinarnica.download.ImageCache;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class BookParser {

	public static final int VERTICAL_PADDING = 25;
	private static final int HEIGHT_HEADER = 48;
	private static final String INDENT_FIRST = "&nbsp;&nbsp;&nbsp;&nbsp;";
	private static final String INDENT_OTHER = "&nbsp;&nbsp;&nbsp;&nbsp;";

	/**
	 * One RecordSet per page, indexed by page number; page 0 is created before the loop.
	 */
	private final List<RecordSet> mContents = new ArrayList<RecordSet>();
	private final RecordSet mTableOfContents = new RecordSet();

	private int mPreviousProgress;

	public BookParser(Context context, int bookId, RecordSet contents, FontSize fontSize, Boolean landscape,
			boolean showNotification) {

		mPreviousProgress = -1;
		SparseArray<View> inflatedViews = new SparseArray<View>();

		boolean portrait;

		if (landscape == null) {
			portrait = !Config.getBool(R.string.__landscape, context);
		} else {
			portrait = !landscape;
		}

		int screenWidth = UsableScreen.getWidth();
		int screenHeight = UsableScreen.getHeight();

		// Swaps the two values without a temporary so that width is the shorter side, e.g.
		// 1280x720 gives tmp 2000, height 1280, width 720.
		if (screenWidth > screenHeight) {

			int tmp = screenWidth + screenHeight;
			screenHeight = tmp - screenHeight;
			screenWidth = tmp - screenHeight;

		}

		int width = portrait ? screenWidth : screenHeight;
		int height = portrait ? screenHeight : screenWidth;

		height -= Global.getPxFromDp(98);

		LogCat.verbose("Book page size is " + height + "x" + width);

		Timer.start("Spliting the book");

		int recordsCount = contents.size();
		int currentCharCount = 0;
		// Denominator for progress: 1.4 times the length of the whole input's string form.
		int expectedCharCount = (int) (contents.toString().length() * 1.4);
		int footer = 0;
		int currentPage = 0;
		int currentSection = 0;
		int currentRecord = 0;

		mContents.add(new RecordSet());

		Record previousRecord = null;
		Record currentRecord_ = null;
		Record nextRecord_ = null;
		nextRecord_ = contents.get(currentRecord);

		do {

			currentRecord_ = nextRecord_;
			nextRecord_ = null;

			BookSection sectionType = BookSection.fromString(currentRecord_.get("type"));
			int layoutId = sectionType.getLayoutResource();

			switch (BookSection.fromString(currentRecord_.get("type"))) {
				case PARAGRAPH:
					// Records marked "cutted" are tails of a split paragraph and must not get the
					// first-line indent again.
					if (currentRecord_.getObject("cutted") == null) {
						currentRecord_.put("content", INDENT_FIRST + currentRecord_.get("content"));
					}
					break;

				case TITLE:
					break;
				default:
					break;
			}

			// Measuring, page breaking and image sizing all run only when showNotification is
			// true; otherwise every record except the last lands on page 0.
			if (showNotification && currentRecord_ != null) {
				if (sectionType == BookSection.BREAK) {
					// a break starts a new page and is not kept itself
					currentPage++;
					currentRecord_ = null;
					footer = 0;
				} else {

					int fontSizef = fontSize != null ? fontSize.getFontSize(context, sectionType.toString()) : 0;

					// Each layout is inflated once per parse and reused for every record of that
					// type, just for its paint and paddings.
					if (inflatedViews.get(layoutId, null) == null) {
						inflatedViews.put(layoutId, View.inflate(context, layoutId, null));
					}

					View inflatedView = inflatedViews.get(layoutId);

					int additionalHeight = inflatedView.getPaddingBottom()
							+ inflatedView.getPaddingTop()
							+ Global.getDpFromPx(3);

					// Height still free on the current page.
					int actualHeight = height - footer;

					if (inflatedView instanceof TextView) {
						TextView textView = (TextView) inflatedView;

						int staticWidth = width - textView.getPaddingRight()
								- textView.getPaddingLeft();

						CharSequence content = null;

						if (sectionType != BookSection.BREAK) {
							content = Html.fromHtml(currentRecord_.get("content"));
						} else {
							content = context.getString(R.string.page_break);
						}

						TextPaint paint = textView.getPaint();
						paint.setTextSize(fontSizef);

						int currentLength = content.length();
						int staticHeight = currentRecord_.getInt("height");
						// A stored height of 20000 or more is kept as is; anything smaller is
						// remeasured at the current font and width.
						if (staticHeight < 20000) {
							staticHeight = getStaticHeight(content, paint, staticWidth) + additionalHeight;
						}
						currentRecord_.put("height", staticHeight);

						if (staticHeight <= actualHeight) // the right length
						{
							footer += staticHeight;
						} else // too large ;/
						{
							int partLength = currentLength;
							CharSequence part = content;

							// For a very tall page, the text handed to getSplit is first shortened
							// in proportion, e.g. 1000 chars, actualHeight 25000, staticHeight
							// 60000 gives min(1000, 1000*2*25000/60000) = 833.
							if (actualHeight > 20000) {
								if (staticHeight > 2 * actualHeight) {
									partLength = Math.min(
											content.length(),
											(partLength * 2 * actualHeight) / staticHeight);

									part = content.subSequence(0,
											partLength);
								}
							}

							// unless a split leaves nothing, the rest of the record continues on the next page
							nextRecord_ = currentRecord_;

							// The binary search starts at the middle of the part with a step of
							// half its length.
							Integer split = getSplit(part, partLength,
									partLength / 2, partLength / 2,
									paint, staticWidth,
									actualHeight - additionalHeight);
							// A split outside 1..partLength is ignored; the page still advances
							// and the whole record is retried on the next page.
							if (split > 0 && split <= partLength) {
								previousRecord = currentRecord_.clone();
								part = part
										.subSequence(0, split);

								// Html.toHtml wraps text in paragraph tags, which are stripped so
								// the pieces can be re-parsed with Html.fromHtml later.
								previousRecord.put("content", Html.toHtml(
										(Spanned) part)
										.replaceAll("</?p[^>]*>", "").trim());
								String nextvalue = Html.toHtml(
										(Spanned) content.subSequence(split,
												currentLength)).replaceAll(
										"</?p[^>]*>", "").trim();

								// An empty tail means the record fitted at the split, so the next
								// input record is read instead.
								if (!nextvalue.equals("")) {
									nextRecord_ = currentRecord_.clone();
									nextRecord_.put("content", nextvalue);
									nextRecord_.put("cutted", true);
									// The tail's height is estimated as the full height minus the
									// head's measured height, saving a remeasure unless it drops
									// below 20000.
									nextRecord_.put("height", staticHeight
											- (getStaticHeight(part, paint, staticWidth) + additionalHeight));
								} else {
									nextRecord_ = null;
								}

								currentCharCount += previousRecord.toString()
										.length();
								mContents.get(currentPage).add(previousRecord);
							}

							currentPage++;
							if (nextRecord_ != null) {
								nextRecord_.put("cutted", true);
							}
							footer = 0;
							currentRecord_ = null;
						}

					} else if (sectionType == BookSection.IMAGE) {

						try {
							String imagePath = BaseDownload
									.getBasePathForDownloads(context, "bpx")
									.getAbsolutePath() + File.separator;
							// The path of the file
							imagePath += bookId + File.separator
									+ URLDecoder.decode(currentRecord_.get("content"), "UTF-8");
							// Available width, keep some margins
							int maxWidth = width - (2 * inflatedViews.get(layoutId).getPaddingRight());

							// Maximum image height is three quarters of the page height
							double maxHeight = height * 0.75;
							int[] dimension = ImageCache.getImageDimension(imagePath, maxWidth, (int) maxHeight);

							LogCat.info("Image height: " + dimension[1] + " (" + imagePath + ")");

							currentRecord_.put("width", dimension[0]);
							currentRecord_.put("height", dimension[1]);

							// An image as tall as the free space or taller starts a new page and
							// fills footer from zero; it is added after the page increment, so it
							// lands on that new page.
							if (dimension[1] >= actualHeight) {
								footer = dimension[1];
								currentPage++;
							} else {
								footer += dimension[1];
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}

			// Each iteration advances the page by at most one, so adding a single page keeps
			// mContents.get(currentPage) valid.
			if (mContents.size() <= currentPage) {
				mContents.add(new RecordSet());
			}

			if (currentRecord_ != null) {

				// Kept records are numbered in reading order.
				currentRecord_.put("section", currentSection++);
				mContents.get(currentPage).add(currentRecord_);

				currentCharCount += currentRecord_.toString().length();

				// Titles are recorded with the page they fell on and also go to the table of
				// contents.
				if (sectionType == BookSection.TITLE) {
					if (currentPage > -1) {
						currentRecord_.put("page", currentPage);
					}
					mTableOfContents.add(currentRecord_);
				}
			}

			// If get throws, nextRecord_ stays null and the loop ends.
			if (nextRecord_ == null) {
				try {
					nextRecord_ = contents.get(++currentRecord);
				} catch (Exception e) {

				}
			}

			if (showNotification && currentCharCount < expectedCharCount - 1) {
				updateProgress(context, currentCharCount, expectedCharCount);
			}

		} while (nextRecord_ != null && currentRecord < recordsCount);

		if (showNotification) {

			updateProgress(context, recordsCount * 100, recordsCount);

		}

		Timer.close("Spliting the book");

	}

	// Binary search for the position where the text fills the given height, then moved to a space
	private Integer getSplit(final CharSequence pS, int max, int pos, int step,
			TextPaint paint, int width, int height) {

		CharSequence nSub = pS.subSequence(0, pos) + "\n\n";
		int measuredHeight = getStaticHeight(nSub, paint, width);

		int direction = measuredHeight < height ? 1 : -1;

		step = step / 2;

		if (step < Math.pow(2, 1)) {

			// Walks back from pos to the nearest space, used as the fallback answer when scanning
			// forward.
			int lastPos = pos;
			while (lastPos > -1 && lastPos < max - 2) {

				if (pS.charAt(lastPos--) == ' ') {
					lastPos++;
					break;
				}

			}

			int nextPos = pos + direction;
			while (nextPos > -1 && nextPos < max - 1) {

				if (pS.charAt(nextPos) == ' ') {
					nSub = pS.subSequence(0, nextPos) + "\n\n";
					if (direction == -1) {
						if (getStaticHeight(nSub, paint, width) < measuredHeight) {
							return nextPos;
						}
					} else if (direction == 1) {
						if (getStaticHeight(nSub, paint, width) > measuredHeight) {
							return lastPos;
						}
					}
					lastPos = nextPos;
				}
				nextPos += direction;
			}

			return nextPos;
		}

		return getSplit(
				pS,
				max,
				Math.min(measuredHeight > height ? pos - step : pos + step,
						max),
				step,
				paint,
				width,
				height);

	}

	private static int getStaticHeight(CharSequence text, TextPaint paint,
			int width) {
		return getStaticLayout(text, paint, width).getHeight();
	}

	private static StaticLayout getStaticLayout(CharSequence text,
			TextPaint paint,
			int width) {
		// Line spacing multiplier 1, no extra spacing and no font padding, so heights depend only
		// on text, paint and width.
		return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				1F, 0F, false);
	}

	private void updateProgress(Context context, int currentCharCount, int expectedCharCount) {
		// Integer percent, e.g. 350 of 1000 chars gives 35; nothing is sent while it stays the
		// same.
		int actualProgress = (100 * currentCharCount) / expectedCharCount;
		if (mPreviousProgress != actualProgress) {
			new BookParsingBroadcastIntent(actualProgress)
					.send(context);
			mPreviousProgress = actualProgress;
			LogCat.verbose("Progress: " + mPreviousProgress);
		}
	}

	public List<RecordSet> getSections() {
		return this.mContents;
	}

	public RecordSet getTableOfContents() {
		return this.mTableOfContents;
	}
}
