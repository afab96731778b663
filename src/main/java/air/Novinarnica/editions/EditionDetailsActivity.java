/*
 * Shows one publication's details, loaded through API.publicationDetails, and wires its purchase,
 * subscription, VIP, archive and read actions. showDetails stores the Publication that the click
 * handlers, the downloader and onGlobalLayout later read, so those paths rely on it having run.
 * onGlobalLayout fills or removes the add-on and free-publication tabs. offlineAlternative
 * rebuilds the publication from a downloaded copy, and refresh moves to the newest stored
 * publication when this one was the newest.
 */
package air.Novinarnica.editions;

import air.Novinarnica.API;
import air.Novinarnica.Header;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.User;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.base.BaseCoverActivity;
import air.Novinarnica.base.BaseDetailsActivity;
import air.Novinarnica.base.BaseMeasurements;
import air.Novinarnica.base.BasePreview;
import air.Novinarnica.download.PublicationDownload;
import air.Novinarnica.fonts.AlegreyaSansRegular;
import air.Novinarnica.library.downloaded.DownloadedPublicationListFragment;
import air.Novinarnica.webview.WebviewActivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.json.JSONException;

/**
 * Represents details of selected edition
 * @see {@link BaseDetailsActivity} for more info
 */
public class EditionDetailsActivity extends BaseDetailsActivity {

	/**
	 * Collects the pdf_id of each add-on that onGlobalLayout lists.
	 */
	private final ArrayList<Integer> mAddOns = new ArrayList<Integer>();
	
	private AlegreyaSansRegular archive_title;
	
	/**
	 * True when the shown publication matches the publication_id stored for its edition; refresh
	 * reads it.
	 */
	private boolean mIsNewestPublication = false;
	
	private Publication mPublication;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edition_details__);
		setHeaderTitle(R.string.Editions);
		
		Header.showRefresh(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		
		showLeftMenuForEditions();
		
		archive_title = (AlegreyaSansRegular) findViewById(R.id.archive_title);
		archive_title.setText(R.string.SIMILAR_PUBLICATIONS);
		//on button archive listener
		onClick(Integer.valueOf(R.id.btn_archive), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> availableYears=new ArrayList<String>();
				// The years are copied into a new list so they can be passed as an activity
				// argument; when there are none, an empty list is sent.
				if (mPublication.availableYears!=null)
				for(String s : mPublication.availableYears)availableYears.add(s);				
				triggerActivity(EditionArchiveActivity.class,mPublication.hasMonthlySearch,mPublication.editionId,availableYears);
			}
		});
		
		//on second button archive listener
		onClick(Integer.valueOf(R.id.btn_archive_second), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> availableYears=new ArrayList<String>();
				if (mPublication.availableYears!=null)
				for(String s : mPublication.availableYears)availableYears.add(s);				
				triggerActivity(EditionArchiveActivity.class,mPublication.hasMonthlySearch,mPublication.editionId,availableYears);
			}
		});
	}
	
	@Override
	public BasePreview getBackgroundData(DalmeriaActivity context, Integer itemId) throws IllegalArgumentException, PackageManager.NameNotFoundException, IOException, JSONException, org.json.JSONException {
		return API.publicationDetails(context(), itemId);
	}
	
	@Override
	public void showDetails(BasePreview data) {
		super.showDetails(data);
		
		mPublication = (Publication) data;
		
		// Compares against the local editions table, so the result depends on what that table
		// holds at this moment.
		mIsNewestPublication = Edition.getNewestPublication(this, mPublication.edition_id) == mPublication.id;
		
		handleAvailableActions(null);
		
		// The purchase and subscription buttons get a handler only when the matching price exists.
		if (mPublication.price != null) {
			onClick(R.id.purchase,  purchase(Type.PUBLICATION, mPublication.mRecord, mPublication.id, mPublication.name, mPublication.price.RSD, false));
		}
		
		if (mPublication.subscription != null) {
			onClick(R.id.subscription, purchase(Type.PUBLICATION, mPublication.mRecord, mPublication.id, mPublication.name, mPublication.subscription.RSD, true));
		}
		
		onClick(R.id.btn_vip, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged-in users go to the single-purchase web page for this publication id;
				// everyone else is sent to log in first.
				if (User.isLoggedIn(EditionDetailsActivity.this)) {
					triggerActivity(WebviewActivity.class,  0, getString(R.string.__purchase_single) + "sta=pojedinacno&id=" + mPublication.id);
				} else {
					triggerActivity(ProfileLoginActivity.class);
				}
			}
		});
		
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
		
		//	Triggers scrolling to top when load of activity is done
		scrollView.smoothScrollBy(0, 0);
	}
	
	/**
	 * Controls the population of each archive item
	 * @param data
	 * @return	Publish date for items of the same edition, otherwise the name
	 */
	@Override
	protected String addCustomNameParamToArchiveItem(BasePreview data) {
		PublicationPreview current = (PublicationPreview) mBasePreview;
		PublicationPreview item = (PublicationPreview) data;
		
		if (current.edition_id == item.edition_id) {
			return item.publishDate;
		}
		
		return item.name;
	}
	
	@Override
	public void onGlobalLayout(final BaseMeasurements measurements) {
		super.onGlobalLayout(measurements);
		
		// With no add-ons, the second-to-last tab is removed. That runs before the free tab below
		// is removed as the last one, so both indices stay right: with 5 tabs, index 3 goes first,
		// and the free tab moves from 4 to 3, which is again count - 1.
		if (mPublication.addOns == null || mPublication.addOns.size() == 0) {
			removePanel(tabs, panelWrapper, tabs.getChildCount() - 2);
		} else {
			for (Record addOn : mPublication.addOns) {
				// Each add-on gets a cover image record built from its pdf_id image URL and its
				// aspect ratio before the grid draws it.
				addOn.put("cover", measurements.getImageRecord(mPublication.getImageBaseURL(context(), addOn.getInt("pdf_id")), addOn.getFloat("aspect_ratio")));
			}
			
			//	Sets custom height to grid view
			setHeightToGridView(mPublication.addOns, measurements, R.id.addons_list, false);
			
			new RecordSetAdapter(this, mPublication.addOns, R.layout.base_list__fragment_item, R.id.addons_list) {
				@Override
				public View each(Record item, Integer itemId, View rootView, View gridRow) {
					gridRow.findViewById(R.id.grid_title).setVisibility(View.INVISIBLE);
					measurements.applyOnCell(rootView, R.id.cover_wrap, R.id.cover, item.getFloat("aspect_ratio"));
					
					((TextView) ViewHolder.getViewHolder(rootView).get("name")).setLines(1);
					ViewHolder.getViewHolder(rootView).get(R.id.cover_back).setBackgroundResource(R.drawable.frame_gift);
					
					return rootView;
				}
				
				@Override
				public void onClick(Record item, Integer itemId, View rootView, View gridRow) {
					// If this publication's download exists, the add-on opens in the reader using
					// the parent's extracted folder and the add-on's pdf_id; otherwise only its
					// cover is shown.
					if (getDownloader().isFileDownloaded()) {
						triggerActivity(EditionReaderAcitivity.class,  item.getInt("id"), defineDownloader().getExtractedFolder(), item.getInt("pdf_id"), true);
					} else {
						triggerActivity(BaseCoverActivity.class,  0, item.getInt("pdf_id"));
					}
					
				}
				
				@Override
				public Integer[] customItemViews(Record item, View itemView) {
					return new Integer[] { R.id.cover_back };
				}
			};
			
			for (Record addOn : mPublication.addOns) {
				mAddOns.add(addOn.getInt("pdf_id"));
			}
		}
		
		// The free-publication tab is dropped when there is none, or when it is this same
		// publication.
		if (mPublication.freePublication == null || mPublication.id.equals(mPublication.freePublication.id)) {
			removePanel(tabs, panelWrapper, tabs.getChildCount() - 1);
		} else {
			// The free publication's fields are merged into this publication's record so the free
			// panel can show them.
			mPublication.mRecord.merge(mPublication.getFreePublication(context(), measurements));
			
			if (findViewById(R.id.free) != null)
				findViewById(R.id.free).setOnClickListener(triggerOnClick(context(),  new Record("publication_id", mPublication.freePublication.id)));
			
			measurements.applyOnCell(findViewById(R.id.free), 0, R.id.free_cover, mPublication.freePublication.aspectRatio);
		}
	}

	/**
	 * Action performed on click on item in grid view
	 * @param item
	 */
	@Override
	public void onGridItemClick(Record item) {
		// trigger reads publication_id, so the grid item's id is copied there first.
		item.put("publication_id", item.get("id"));
		
		trigger(this, item);
	}

	/**
	 * @return	Image Base URL of edition
	 */
	@Override
	public String getImageBaseURL(int pdfID) {
		return (new Edition(this)).getImageBaseURL(pdfID);
	}
	
	/**
	 * Trigger activity for edition
	 * @param context
	 * @param publication
	 * 		Record holding the publication_id
	 */
	public static void trigger(DalmeriaActivity context, Record publication) {
		// Opens details for the publication_id only; the rest of the record is not passed on.
		context.triggerActivity(EditionDetailsActivity.class, publication.getInt("publication_id"));		
	}
	
	public static View.OnClickListener triggerOnClick(final DalmeriaActivity activity, final Record publication) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trigger(activity, publication);
			}
		};
	}

	@Override
	public PublicationDownload defineDownloader() {
		// Each call builds a new downloader from mId and the publication name, so it needs
		// showDetails to have run.
		return new PublicationDownload(EditionDetailsActivity.this, mId, mPublication.name);
	}

	@Override
	public BasePreview getItem() {
		return mPublication;
	}
	
	@Override
	public Type getType() {
		return Type.PUBLICATION;
	}

	@Override
	public View.OnClickListener read() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerActivity(EditionReaderAcitivity.class,  mPublication.id, defineDownloader().getExtractedFolder(), mPublication.pdfId, true);
			}
		};
	}

	@Override
	public BasePreview offlineAlternative() {
		Publication publication = null;
		try {
			// Reads data.json from the extracted download folder and takes its "publication"
			// object. It is marked as purchased, since it was already downloaded. Any failure is
			// printed and null is returned.
			String json = DownloadedPublicationListFragment.getStringFromFile(new PublicationDownload(this, mId, "").getExtractedFolder() + "/data.json");
			
			Record recordStructure = (new Record((JSONObject) JSONValue.parse(json))).getRecord("publication");
			
			recordStructure.put("purchased", true);
			
			publication = new Publication(recordStructure);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return publication;
	}

	@Override
	public void refresh() {
		// When the newest publication was showing, the intent's __arguments are replaced with the
		// id now stored as newest before the base refresh runs.
		if (mIsNewestPublication) {
			Object[] arguments = new Object[] { Edition.getNewestPublication(this, mPublication.edition_id) };
			
			getIntent().putExtra("__arguments",  arguments);
		}
		
		super.refresh();
	}

	@Override
	public int defineArchiveLenght() {
		return 11;
	}
}
