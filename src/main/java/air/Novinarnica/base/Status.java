/*
 * Status works out how a catalogue record (a publication or a book) should be badged and draws
 * that badge onto a list item. setForPublication and setForBook build a Status from the record's
 * unique id, its download target directory and the record itself, and store it in the record under
 * "status". updateView later reads that key, asks getStatus for a State and shows the matching
 * overlay, ribbon or progress text. getStatus checks a running download first, then files on disk,
 * then the record's gift and purchase flags. Each Status keeps a reference to the record it is
 * stored in.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.BookDownload;
import air.Novinarnica.download.PublicationDownload;
import air.Novinarnica.download.ReadFile;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.io.Serializable;

public class Status implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Directory or file the download writes to; isDownloaded inspects it, and updateView reports
	 * its disk usage.
	 */
	private final File mTarget;
	private final Record mData;
	/**
	 * When false, files on disk are ignored, so a downloaded gift reports GIFT and a downloaded
	 * purchase reports PURCHASED.
	 */
	private final boolean mCheckDownloadStatus;
	private final int mId;
	
	public static enum State {
		ERROR,
		UNKNOWN,
		GIFT,
		PURCHASED,
		DOWNLOADING,
		DOWNLOADED,
		DOWNLOADED_GIFT,
	}
	
	public Status(int id,
				  File target,
				  Record data,
				  boolean checkDownloadStatus) {
		mCheckDownloadStatus = checkDownloadStatus;
		mTarget = target;
		mData = data;
		mId = id;
	}
	
	/**
	 * Checks run in a fixed order: a running download wins even if files already exist, then disk
	 * presence, then "is_gift", then "purchased". For example, a record with both is_gift and
	 * purchased set gives DOWNLOADED_GIFT when on disk and GIFT otherwise. ERROR is never produced
	 * here.
	 */
	public State getStatus(Context context) {
		if (BaseDownload.isRunning(mId)) {
			return State.DOWNLOADING;
		} else if (mCheckDownloadStatus && isDownloaded(mTarget)) {
			if (!mData.isEmpty("is_gift")) {
				return State.DOWNLOADED_GIFT;
			}
			return State.DOWNLOADED;
		} else if (!mData.isEmpty("is_gift")) {
			return State.GIFT;
		} else if (!mData.isEmpty("purchased")) {
			return State.PURCHASED;
		}
		
		return State.UNKNOWN;
	}
	
	
	/**
	 * A plain file counts as downloaded; a directory counts only if one of its direct children is
	 * a regular file, so an empty directory or one holding only subdirectories gives false. A null
	 * or missing target also gives false.
	 */
	public static boolean isDownloaded(File target){
		if (target != null && target.exists()) {
			if (target.isFile()) {
				return true;
			} else {
				File[] files = target.listFiles();
				
				// listFiles returns null when the path cannot be listed, and that case is treated
				// as not downloaded.
				if (files != null) {
					for(File file : files) {
						if (file.isFile()) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * The unique id pairs Type.PUBLICATION with the record's "id", and the target comes from
	 * PublicationDownload; any existing "status" entry is replaced.
	 */
	public static void setForPublication(Record record, AppActivity activity, boolean checkDownload) {
		record.put("status",
			new Status(
				Base.getUniqueId(Type.PUBLICATION, record.getInt("id")),
				new PublicationDownload(
					activity,
					record.getInt("id"),
					record.get("name")
				).defineTargetDirectory(),
				record,
				checkDownload
			)
		);
	}
	
	
	/**
	 * Same as setForPublication, but with Type.BOOK and a BookDownload target.
	 */
	public static void setForBook(Record record, AppActivity activity, boolean checkDownload) {
		record.put("status",
			new Status(
				Base.getUniqueId(Type.BOOK, record.getInt("id")),
				new BookDownload(
					activity,
					record.getInt("id"),
					record.get("name")
				).defineTargetDirectory(),
				record,
				checkDownload
			)
		);
	}
	
	
	/**
	 * Every indicator is hidden first so a reused view does not keep the badge of an earlier
	 * record; the switch then shows only what the state needs. UNKNOWN, or a record without a
	 * Status, leaves everything hidden.
	 */
	public static View updateView(View view, Record record, DalmeriaActivity activity) {
		final View overlay		= view.findViewById(R.id.overlay);
		final TextView progress	= (TextView) view.findViewById(R.id.status);
		final TextView status	= (TextView) view.findViewById(R.id.txt_status);
		final TextView ribbon	= (TextView) view.findViewById(R.id.txt_ribbon);

		status.setVisibility(View.GONE);
		ribbon.setVisibility(View.GONE);
		overlay.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		
		Status s = (Status) record.getObject("status");
		
		if (s != null) {
			switch(s.getStatus(activity)) {
				case ERROR:
					overlay.setVisibility(View.VISIBLE);
					ribbon.setVisibility(View.VISIBLE);
					
					ribbon.setText(R.string.download_error);
					ribbon.setBackgroundResource(R.drawable.ribbon_ic_download);
					break;
					
				case DOWNLOADING:
					progress.setBackgroundResource(R.drawable.cover_ic_download_small);
					progress.setVisibility(View.VISIBLE);
					// The text is the record's "progress" value with a percent sign, e.g. 42
					// becomes "42%".
					progress.setText(record.getInt("progress") + "%");
					overlay.setVisibility(View.VISIBLE);
					status.setVisibility(View.GONE);
					
					break;
					
				case DOWNLOADED:
					overlay.setVisibility(View.VISIBLE);
					ribbon.setVisibility(View.VISIBLE);
					// The label shows the target's disk usage in readable form.
					ribbon.setText("Preuzeto: \n" + ReadFile.toHumanFriendlySize(ReadFile.getUsedSpace(activity, s.mTarget)));
					ribbon.setBackgroundResource(R.drawable.ribbon_ic_download);
					break;
					
				case DOWNLOADED_GIFT:
					overlay.setVisibility(View.VISIBLE);
					ribbon.setVisibility(View.VISIBLE);
					ribbon.setText(activity.getString(R.string.Voucher_edition) + ": \n" + ReadFile.toHumanFriendlySize(ReadFile.getUsedSpace(activity, s.mTarget)));
					ribbon.setBackgroundResource(R.drawable.ribbon_ic_library);
					break;
					
				case PURCHASED:
					overlay.setVisibility(View.VISIBLE);
					ribbon.setVisibility(View.VISIBLE);
					ribbon.setText(R.string.In_library);
					ribbon.setBackgroundResource(R.drawable.ribbon_ic_library);
					break;
					
				case GIFT:
					overlay.setVisibility(View.VISIBLE);
					ribbon.setVisibility(View.VISIBLE);
					ribbon.setText(R.string.Voucher_edition);
					ribbon.setBackgroundResource(R.drawable.ribbon_ic_gift);
					break;
			}
		}
		
		return view;
	}
}
