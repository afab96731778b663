/*
 * Wraps one publication record, reading its aspect ratio, PDF id and HTML-parsed description at
 * construction, and lets subclasses supply the type, availability and image and cover locations.
 * getRecordSet turns an array of previews into a RecordSet of their own records, setting each
 * cover to the server's cover address for its PDF id. getOfflineCover decodes a locally stored
 * cover when the subclass's path names an existing file.
 */
package air.Novinarnica.base;

import air.Novinarnica.API;
import air.Novinarnica.Price;
import air.Novinarnica.Type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.File;

public abstract class BasePreview {
    public Integer id;
    public Float aspectRatio;
    public Price price;
    public Price subscription;
    public String description;
    public int pdfId;

    public BasePreview[] archive;

    public Record mRecord;

    public BasePreview(Record record) {
        mRecord = record;
        aspectRatio = record.getFloat("aspect_ratio");
        pdfId = record.getInt("pdf_id");
        // desc is read only after parseHTML has run on it.
        record.parseHTML("desc");
        description = record.get("desc");
    }

    public abstract Record getRecord(Context context);

    public abstract Type getType();

    public abstract boolean isAvailable();

    public abstract boolean isActive();

    public abstract String getImageBaseURL(Context context, int width);

    public static RecordSet getRecordSet(Context context, BasePreview issues[]) {
        RecordSet result = new RecordSet();
        for (BasePreview preview : issues) {
            Record issue = preview.mRecord;
            result.add(issue);
            // The set holds the previews' own records, so setting the cover here also changes each
            // preview.mRecord.
            issue.put("cover", API.getBaseURL(context) + "/cover/" + preview.pdfId);
        }
        return result;
    }

    public abstract String getOfflineCoverPath(Context context);

    public Bitmap getOfflineCover(Context context) {
        String offlineCover = getOfflineCoverPath(context);
        // Returns null when there is no path, no file at that path, or decoding throws.
        if (offlineCover != null && new File(offlineCover).isFile())
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeFile(offlineCover, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        return null;
    }
}
