/*
 * Holds the fields shared by publication previews, read from a server record, and supplies cover
 * URLs, offline cover paths and the publication type. Preview objects are never available;
 * Publication overrides that.
 */
package air.Novinarnica.editions;

import air.Novinarnica.API;
import air.Novinarnica.Type;
import air.Novinarnica.base.BasePreview;
import air.Novinarnica.download.PublicationDownload;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class PublicationPreview extends BasePreview {
	public final String date;
	public final String number;
	public int edition_id;
	public String publishDate;
	protected String name;

	public PublicationPreview(Record data) {
		super(data);
		id = data.getInt("publication_id");
		// Both date and publishDate come from "published".
		date = data.get("published");
		number = data.get("number");
		edition_id = data.getInt("edition_id");
		publishDate = data.get("published");
		name = data.get("name"); 
	}
	
	public String getPublishDate(Context context) {
		return publishDate;
	}
	
	/**
	 * A null set gives an empty array, so callers can loop over the result without a null check.
	 */
	public static PublicationPreview[] getPublicationPreviews(RecordSet data) {
		PublicationPreview[] editions = null;
		if (data != null) {
			editions = new PublicationPreview[data.size()];
			for (int i = 0; i < editions.length; i++)
				editions[i] = new PublicationPreview(data.get(i));
		} else {
			editions = new PublicationPreview[] {};
		}
		return editions;
	}
	
	@Override
	public boolean isAvailable() {
		return false;
	}
	
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public Record getRecord(Context context) {
		return mRecord;
	}

	@Override
	public String getImageBaseURL(Context context, int id) {
		return API.getBaseURL(context) + "cover/" + id;
	}

	@Override
	public String getOfflineCoverPath(Context context) {
		// The offline cover lives at "pbx/<id>/image.jpeg" under the publication download folder.
		return PublicationDownload.getBasePathForDownloads(context, "pbx/" + id + "/image.jpeg", true).getAbsolutePath();
	}

	@Override
	public Type getType() {
		return Type.PUBLICATION;
	}
}
