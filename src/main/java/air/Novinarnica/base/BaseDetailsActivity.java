/*
 * Abstract details screen for one book or publication item. On first start it loads a BasePreview
 * in the background through the subclass's getBackgroundData, with offlineAlternative supplied to
 * the loader. showDetails then fills the layout, sizes the cover, wires the tab panels once after
 * the first layout pass and fills the archive grid. Download state comes through a receiver from
 * FileDownloader keyed by Base.getUniqueId(type, item id); its listener drives
 * handleAvailableActions, which hides every action view and then re-shows the ones matching
 * progress, file presence, availability and purchase state. A second receiver sets a flag so the
 * next onResume calls refresh().
 */
package air.Novinarnica.base;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.AppLoader;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.User;
import air.Novinarnica.account.ProfileActivity;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.books.BookData;
import air.Novinarnica.dialogs.DialogConfirmDelete;
import air.Novinarnica.dialogs.DialogConfirmDownload;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.DownloadListener;
import air.Novinarnica.download.FileDownloader;
import air.Novinarnica.download.ReadFile;
import air.Novinarnica.editions.EditionMeasurements;
import air.Novinarnica.webview.WebviewActivity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;
import com.dalmeria.studio.view.LockingHorizontalScrollView;
import com.dalmeria.studio.view.WideLinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public abstract class BaseDetailsActivity extends AppActivity {
	/**
	 * Item id handed to getBackgroundData; getData must set it before onStart triggers the load.
	 */
	protected Integer mId;
	/**
	 * Last loaded preview, kept so onResume can redraw without loading again.
	 */
	protected BasePreview mBasePreview;
	/**
	 * Record built from the preview; it carries the cover and preview values read by
	 * applyRecordOnLayout and the pdf_id read by the cover click.
	 */
	private Record mData;
	/**
	 * Created in the first pre-draw pass; showArchive reads it, so on the first showDetails call
	 * the archive is filled only after this is set.
	 */
	private BaseMeasurements mMeasurement;
	/**
	 * Set by mReceiver and read in onResume to decide whether to call refresh().
	 */
	private boolean mShouldRefreshActivity;
	/**
	 * True until the first showDetails call ends; only that call installs the pre-draw listener.
	 */
	private boolean mIsFirst = true;
	/**
	 * Receiver returned by FileDownloader.getListener; onDestroy unregisters the one held here.
	 */
	private BroadcastReceiver mDownloadReceiver;
	/**
	 * Intent action that marks this screen as needing a refresh the next time it resumes.
	 */
	public static final String BROADCAST_CODE_FOR_REFRESHING = "BROADCAST_CODE_FOR_REFRESHING";
	private BroadcastReceiver mReceiver;

	/**
	 * Only stores the id; loading happens later in refreshData, called from onStart.
	 */
	public void getData(Integer id) {
		mId = id;
	}

	protected WideLinearLayout panelWrapper;
	protected ViewGroup tabs;

	@Override
	public void onStart() {
		super.onStart();
		// A null panelWrapper means showDetails has never run, so the load starts only on the
		// first start; later starts keep the existing views.
		if (panelWrapper == null) {
			refreshData();
		}
	}

	/**
	 * Calls {@link #getBackgroundData(DalmeriaActivity, Integer)} in
	 * background. On success {@link #showDetails(BasePreview)} will be
	 * executed
	 */
	public void refreshData() {
		// Constructing the loader is the only step taken here; no further call is made on it.
		// Results reach the UI only through onSuccess.
		new AppLoader<BasePreview>(this) {

			@Override
			public BasePreview doInBackground() throws Exception {
				return getBackgroundData(BaseDetailsActivity.this.context(), mId);
			}

			@Override
			public void onSuccess(BasePreview data) {
				// Stored before showDetails so onResume can redraw from it. The receiver is
				// registered only now because getUniqueId needs getItem().id.
				mBasePreview = data;
				showDetails(data);
				registerDownloadReceiver(getUniqueId());
			}

			@Override
			public BasePreview offlineAlternative() {
				return BaseDetailsActivity.this.offlineAlternative();
			}

			@Override
			protected boolean requiresNetworkConnection() {
				// Returning false lets the load proceed without a network connection.
				return false;
			}

			@Override
			public View defineWrapper() {
				return BaseDetailsActivity.this.findViewById(R.id.scroll);
			}
		};
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// getUniqueId dereferences getItem(), so registration waits for refreshData's success when
		// the item is not known yet.
		if (getItem() != null)
			registerDownloadReceiver(getUniqueId());

		// The receiver only raises a flag; the actual refresh is deferred to onResume.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				mShouldRefreshActivity = true;
			}
		};
		this.registerReceiver(mReceiver, new IntentFilter(
				BROADCAST_CODE_FOR_REFRESHING));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws from the cached preview; because mIsFirst is already false here, showDetails
		// goes straight to showArchive.
		if (mBasePreview != null) {
			showDetails(mBasePreview);
		}

		if (mShouldRefreshActivity)
			refresh();

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
	}

	/**
	 * {@link Base#getUniqueId}
	 * 
	 * @return Return this object unique id
	 */
	private int getUniqueId() {
		// Throws NullPointerException when getItem() returns null, which is why callers check it
		// first.
		return Base.getUniqueId(getType(), getItem().id);
	}

	/**
	 * Fills layout views with the data of the given preview.
	 * 
	 * @param data
	 *            preview whose record is shown
	 */
	public void showDetails(final BasePreview data) {
		mData = data.getRecord(this);
		// Width is a fifth of the screen in landscape and half in portrait, minus padding.
		// Example: 1080 px portrait with 16 px padding gives 540 - 16 = 524.
		int coverWidth = ImageRecord.getScreenWidth(this)
				/ (isLandscape() ? 5 : 2)
				- (int) getResources().getDimension(R.dimen.padding);

		View cover = findViewById(R.id.cover);
		cover.getLayoutParams().width = coverWidth;

		Bitmap bmp = data.getOfflineCover(this);
		// An offline bitmap is used as is. Otherwise the height comes from the aspect ratio, e.g.
		// 524 / 0.75 = 698 after the int cast, and the cover loads from the subclass URL.
		if (bmp != null)
			mData.put("cover", bmp);
		else {
			cover.getLayoutParams().height = (int) (coverWidth / data.aspectRatio);

			String url = getImageBaseURL(data.pdfId) + "?.jpeg";
			ImageRecord ir = new ImageRecord(url, 0, 0, false,
					ImageRecord.MODE_NONE);

			mData.put("cover", ir);
		}

		final LockingHorizontalScrollView panels = (LockingHorizontalScrollView) findViewById(R.id.panels);
		// Scrolls the panels back to the first one on every redraw.
		panels.setPosition(0);

		panelWrapper = (WideLinearLayout) panels.getChildAt(0);
		tabs = (ViewGroup) findViewById(R.id.tabs);

		// When "preview" is empty and "preveiw" is not, the value under "preveiw" is copied into
		// "preview" before the layout is filled.
		if (mData.isEmpty("preview") && ! mData.isEmpty("preveiw")) mData.put("preview", 
				mData.get("preveiw"));
		applyRecordOnLayout(mData, findViewById(R.id.content));

		// The cover click opens BaseCoverActivity with 1 for books and 0 otherwise, the pdf_id and
		// an empty list.
		onClick(R.id.cover_wrap, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<Record> extraIds = new ArrayList<Record>();
				triggerActivity(BaseCoverActivity.class,
						getType() == Type.BOOK ? 1 : 0,
						mData.getInt("pdf_id"), extraIds);
			}

		});

		if (mIsFirst) {
			/*
			 * Waits until the views are laid out and calls
			 * onGlobalLayout(BaseMeasurements) callback
			 */
			panels.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {

						@Override
						public boolean onPreDraw() {
							// Reveals every panel and the tab with the same index; tabs needs at
							// least as many children as panelWrapper.
							int count = panelWrapper.getChildCount();

							for (int i = 0; i < count; i++) {
								panelWrapper.getChildAt(i).setVisibility(
										View.VISIBLE);
								tabs.getChildAt(i).setVisibility(View.VISIBLE);
							}

							// Removing the listener makes this block run once; returning false
							// below cancels this drawing pass.
							panels.getViewTreeObserver()
									.removeOnPreDrawListener(this);

							// EditionMeasurements is used whatever the item type.
							mMeasurement = new EditionMeasurements(context(),
									ImageRecord.getScreenWidth(BaseDetailsActivity.this));

							// An empty description drops the first panel and its tab before the
							// tab list is built, so later indices count only the remaining tabs.
							if (data.description.equals("")) {
								removePanel(tabs, panelWrapper, 0);
							}

							// Subclass hook, called after the measurements exist and before the
							// tab controls are wired.
							onGlobalLayout(mMeasurement);

							// Snapshot of the tabs after any removal; its length is the count
							// given to setProperTabSelection.
							final View[] list = new View[tabs.getChildCount()];
							for (int i = 0; i < list.length; i++)
								list[i] = tabs.getChildAt(i);

							panels.setLinearControls(
									list,
									true,
									new LockingHorizontalScrollView.LinearControlsManager() {

										@Override
										public void onActive(View v, Integer i) {
											setProperTabSelection(
													((TextView) v), i,
													list.length);
										}

										@Override
										public void onInactive(View v,
												Integer i) {
											((TextView) v)
													.setTextColor(getResources()
															.getColor(
																	R.color.txt_primary));
											// Inactive tabs get primary text on a white
											// background; active ones are styled by
											// setProperTabSelection.
											setBackgroundColorWithPadding(v,
													R.color.white);
										}
									});

							// Applies the record again now that panels and tabs have changed.
							applyRecordOnLayout(mData,
									findViewById(R.id.content));

							showArchive(data, mData);

							return false;
						}
					});
		} else
			showArchive(data, mData);

		mIsFirst = false;
	}

	private void showArchive(final BasePreview data, final Record descriptionRecord) {
		// An empty archive hides both the grid and its caption.
		if (data.archive.length > 0) {
			RecordSet set = new RecordSet();
			for (BasePreview item : data.archive) {
				// Each archive cover is sized by the measurements and loaded from the preview's
				// base URL for that item's pdfId.
				ImageRecord ir = mMeasurement.getImageRecord(
						data.getImageBaseURL(context(), item.pdfId),
						item.aspectRatio);

				// The subclass hook returns null by default, so no "name" key is set;
				// setHeightToGridView checks that key on the first record.
				String name = addCustomNameParamToArchiveItem(item);

				Record r = new Record("id", item.id, "aspect_ratio",
						item.aspectRatio, "cover", ir);
				if (name != null)
					r.put("name", name);
				
				// Status fields are filled only for books and publications; other types get none.
				switch (item.getType()) {
					case BOOK:
						air.Novinarnica.base.Status.setForBook(r, this, true);
						break;
					case PUBLICATION:
						air.Novinarnica.base.Status.setForPublication(r, this, true);
						break;
					default:
						break;
				}
				
				set.add(r);
			}

			// The grid height is set before the adapter fills it.
			setHeightToGridView(set, mMeasurement, R.id.archive, false);
			// The adapter binds itself to R.id.archive through its constructor, so no reference is
			// kept.
			@SuppressWarnings("unused")
			RecordSetAdapter adapter = new RecordSetAdapter(context(), set,
					R.layout.base_list__fragment_item, R.id.archive) {
				@Override
				public View each(Record r, Integer i, View convertView,
						View parent) {
					// Each cell is sized from its own aspect_ratio, and the name is limited to one
					// line before Status.updateView returns the view.
					mMeasurement.applyOnCell(convertView, R.id.cover_wrap,
							R.id.cover, r.getFloat("aspect_ratio"));
					TextView name = (TextView) ViewHolder.getViewHolder(
							convertView).get("name");
					name.setLines(1);
					
					return air.Novinarnica.base.Status.updateView(convertView, r,
							BaseDetailsActivity.this.context());
				}

				@Override
				public void onClick(Record r, Integer i, View convertView,
						View parent) {
					onGridItemClick(r);
				}
			};
		} else {
			hideView(R.id.archive);
			hideView(R.id.archive_text);
		}
	}

	/**
	 * Sizes the grid so that all rows of the set fit without scrolling.
	 */
	protected void setHeightToGridView(RecordSet set,
			BaseMeasurements measurement, int gridId,
			boolean skipOrientationCheck) {
		if (!skipOrientationCheck)
			isLandscape();

		GridView grid = (GridView) findViewById(gridId);
		// Rows are rounded up, e.g. 7 items in 3 columns gives 3. With a cell height of 300,
		// padding of 10 and a name height of 40, the height is 3 × (300 + 20 + 40) = 1080.
		// set.get(0) needs a non-empty set.
		int rows = (int) Math.ceil(set.size() * 1.0F
				/ measurement.columnsCount);
		int nameHeight = (int) getResources().getDimension(
				R.dimen.txt_primary);

		grid.getLayoutParams().height = (int) (rows * (measurement.cellHeight
				+ getResources().getDimension(R.dimen.padding) * 2.0F
				+ (set.get(0).containsKey("name") ? nameHeight : 0)));
		grid.setNumColumns(measurement.columnsCount);
	}

	/** Custom some aspects of this abstract. */
	public void onGlobalLayout(BaseMeasurements measurement) {

	}

	/** Display more details for grid cell. */
	public void onGridItemClick(Record r) {

	}

	/** Custom some aspects of this abstract. */
	public void setProperTabSelection(TextView txt, int i, int count) {
		int bg = R.drawable.empty;
		int color;

		// A single tab, or the middle of three, gets the 50 selector in cyan. Otherwise the first
		// tab is blue and the others green: with 2 tabs the selectors are 33/66, with 3 they are
		// 25/75. Any other count keeps the empty drawable, e.g. count 3 and i 2 give green with
		// tab_selector_75.
		if (count == 1 || (count == 3 && i == 1)) {
			bg = R.drawable.tab_selector_50;
			color = R.color.txt_cyan;
		} else {
			color = i == 0 ? R.color.txt_blue : R.color.txt_green;

			switch (count) {
			case 2:
				bg = i == 0 ? R.drawable.tab_selector_33
						: R.drawable.tab_selector_66;
				break;
			case 3:
				bg = i == 0 ? R.drawable.tab_selector_25
						: R.drawable.tab_selector_75;
				break;
			default:
				break;
			}
		}

		setBackgroundResourceWithPadding(txt, bg);
		txt.setTextColor(getResources().getColor(color));
	}

	/** Custom some aspects of this abstract. */
	public void removePanel(ViewGroup tabs, WideLinearLayout panel, int i) {
		// The panel and the tab at the same index are removed together so the indices stay
		// aligned.
		panel.removeView(panel.getChildAt(i));
		tabs.removeView(tabs.getChildAt(i));
	}

	/**
	 * Purchases the item through the API, refreshes the profile and the
	 * activity on success and shows the resulting message.
	 */
	public void executeThePurchase(final Type type, final int id,
			String price, int preview, final boolean subscription) {
		// The profile is reloaded in the background only after a successful purchase. The screen
		// refreshes only on success, while the message is shown in both cases.
		new PleaseWait<PurchaseResult>(this, true) {

			@Override
			public PurchaseResult doInBackground() throws Exception {
				PurchaseResult result = API.purchase(BaseDetailsActivity.this.context(), type, id,
						subscription);

				if (result.isSuccessfull)
					API.profile(BaseDetailsActivity.this.context());

				return result;
			}

			@Override
			public void onSuccess(PurchaseResult result) {
				if (result.isSuccessfull)
					refresh();

				showToast(result.message);
			}
		};
	}

	/**
	 * Creates <i>OnClickListener</i> for <i>R.id.purchase</i> button
	 */
	public View.OnClickListener purchase(final Type type, final Record data,
			final int id, final String price, final int preview,
			final boolean subscription) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: network, then login, then the web purchase page.
				if (!Global.hasNetworkConnection(context())) {
					showToast(R.string.Purchase_requires_internet_connection);
				} else if (!User.isLoggedIn(context()))
					triggerActivity(ProfileLoginActivity.class);
				else {
					String query = "";
					// Books use "knjige"; publications use "pretplata" for a subscription and
					// "pojedinacno" otherwise. Other types leave the query empty.
					switch (type) {
					case BOOK:
						query = "knjige";
						break;
					case PUBLICATION:
						query = subscription ? "pretplata" : "pojedinacno";
						break;
					default:
						break;
					}

					// Example: id 42 for a book appends "sta=knjige&id=42" to the purchase URL
					// resource.
					String path = getString(R.string.__purchase_book) + "sta="
							+ query + "&id=" + id;
					triggerActivity(WebviewActivity.class, 0, path);
				}
			}
		};
	}

	/**
	 * 
	 * @return BaseDownload instance
	 */
	protected final BaseDownload getDownloader() {
		// Reuses a downloader already registered under this item's unique id; otherwise the
		// subclass creates one.
		BaseDownload downloader = (BaseDownload) BaseDownload
				.getById(getUniqueId());
		return downloader == null ? defineDownloader() : downloader;
	}

	/**
	 * Called only when no downloader is registered under the unique id.
	 */
	public abstract BaseDownload defineDownloader();

	protected DownloadListener defineDownloadListener() {
		return new DownloadListener() {

			@Override
			public void onProgressUpdate(int progress, boolean isOptimizing) {
				// Progress is capped at 99 so the screen never shows 100% while running;
				// completion arrives through onSuccess.
				handleAvailableActions(Math.min(99, progress), isOptimizing);
			}

			@Override
			public void onSuccess() {
				// Null makes handleAvailableActions read the stored progress and otherwise show
				// the read or download state.
				handleAvailableActions(null);
			}

			@Override
			public void onError() {
				handleErrorAvailableAction();
			}

			@Override
			public void onCancelled() {
				handleAvailableActions(null);
			}
		};
	}

	protected void registerDownloadReceiver(int uniqueId) {
		mDownloadReceiver = FileDownloader.getListener(this, uniqueId,
				defineDownloadListener());
	}

	/**
	 * Puts the error text on the status view, shows a dialog whose OK button opens
	 * ProfileActivity, and hides every action view.
	 */
	private void handleErrorAvailableAction() {
		((TextView) findViewById(R.id.status)).setText(R.string.Error);
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);

		bldr.setTitle(R.string.Error);
		bldr.setMessage(R.string.An_error_has_occurred_please_make_sure_you_have_enough_free_space_on_your_device_);
		bldr.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		bldr.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						triggerAction(ProfileActivity.class, (String) null);
					}
				});
		bldr.show();

		View overlay = findViewById(R.id.overlay);
		View tvDelete = findViewById(R.id.btn_delete);
		View purchase_button = findViewById(R.id.purchase);
		View subscription_button = findViewById(R.id.subscription);
		TextView tvPercent = (TextView) findViewById(R.id.txt_status);
		TextView btnDownload = (TextView) findViewById(R.id.btn_download);

		overlay.setVisibility(View.GONE);
		purchase_button.setVisibility(View.GONE);
		subscription_button.setVisibility(View.GONE);
		tvPercent.setVisibility(View.GONE);
		tvDelete.setVisibility(View.GONE);
		btnDownload.setVisibility(View.GONE);

		overlay.setOnClickListener(null);
	}

	/**
	 * 
	 * @param progress
	 *            If <i>null</i> calls FileDownloader.getProgress if
	 *            FileDownloader contains progress for uniqueId then UI will be
	 *            update
	 */
	public void handleAvailableActions(Integer progress) {
		handleAvailableActions(progress, false);
	}

	public void handleAvailableActions(Integer progress,
			final boolean isOptimizing) {
		final TextView status = (TextView) findViewById(R.id.status);
		View overlay = findViewById(R.id.overlay);
		View tvDelete = findViewById(R.id.btn_delete);
		View purchaseNote = findViewById(R.id.purchase_note);
		View purchase_button = findViewById(R.id.purchase);
		View subscription_button = findViewById(R.id.subscription);
		TextView tvPercent = (TextView) findViewById(R.id.txt_status);
		TextView btnDownload = (TextView) findViewById(R.id.btn_download);

		// Every action view is hidden first, so each branch below only turns on its own views and
		// repeated calls give the same result.
		status.setVisibility(View.GONE);
		overlay.setVisibility(View.GONE);
		purchase_button.setVisibility(View.GONE);
		subscription_button.setVisibility(View.GONE);
		tvPercent.setVisibility(View.GONE);
		tvDelete.setVisibility(View.GONE);
		btnDownload.setVisibility(View.GONE);

		overlay.setOnClickListener(null);

		if (purchaseNote != null)
			purchaseNote.setVisibility(View.GONE);

		// Without an explicit progress, use a running download's progress
		if (progress == null) {
			// A stored progress is used only when it is above 0; 0 or null means no running
			// download is shown.
			Integer stored = FileDownloader.getProgress(getUniqueId());
			if (stored != null && stored > 0)
				progress = stored;
		}

		final BaseDownload downloader = getDownloader();
		final File target = downloader.defineTargetDirectory();

		// -1 marks an error. This branch shows the overlay with the error text and then falls
		// through to the availability checks below.
		boolean isDownloadError = progress != null && progress == -1;
		if (isDownloadError) {

			overlay.setVisibility(View.VISIBLE);
			tvPercent.setVisibility(View.VISIBLE);
			tvPercent.setText(R.string.Error);
		} else {
			// A running download shows the percentage, e.g. "42%", and a STOP button. The early
			// return leaves the download, read, delete and purchase controls hidden.
			if (progress != null) {
				status.setText(progress + "%");
				status.setVisibility(View.VISIBLE);
				status.setBackgroundResource(R.drawable.cover_ic_download);
				overlay.setVisibility(View.VISIBLE);
				tvPercent.setVisibility(View.VISIBLE);
				tvPercent
						.setText(isOptimizing ? R.string.Optmization_in_progress
								: R.string.Downloading_in_progress);
				tvPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.txt_primary));
				btnDownload.setText(R.string.STOP);
				btnDownload.setVisibility(View.VISIBLE);
				btnDownload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancels by unique id, then redraws with null so the stored progress
						// decides the new state.
						BaseDownload.cancel(getUniqueId());
						handleAvailableActions(null);
					}
				});
				return;
			} else {
				overlay.setVisibility(View.GONE);
				btnDownload.setVisibility(View.GONE);
			}
		}

		// Only available items get a download, read or delete action.
		if (getItem().isAvailable()) {
			if (!downloader.isFileDownloaded()) {
				btnDownload.setVisibility(View.VISIBLE);
				btnDownload.setText(R.string.DOWNLOAD);
				btnDownload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The shared "isDownloadingActive" flag blocks a second download.
						// Confirming the dialog calls handleAvailableActions(0) so 0% shows at
						// once.
						if (!SharedStorage.getBoolean(context(),
								"isDownloadingActive", false)) {
							if (Global.hasNetworkConnection(context())) {
								new DialogConfirmDownload(context(),
										downloader, getType(),
										getItem().mRecord,
										new DialogConfirmDownload.OnConfirmedListener() {

											@Override
											public void onConfirmed() {
												handleAvailableActions(0);
											}
										});
							} else
								showToast(R.string.Download_required_internet_connection);
						} else
							showToast(R.string.Cant_download_while_downloading);
					}
				});
			} else {
				tvDelete.setVisibility(View.VISIBLE);

				tvDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The delete prompt names the item, plus its number when present, e.g.
						// "Name 12"; the dialog is given the target directory to remove.
						Record toDelete = getItem().getRecord(context());
						String extra = toDelete.get("name");
						if (!toDelete.isEmpty("number"))
							extra += " " + toDelete.get("number");

						String msg = getString(
								R.string.Are_you_sure_you_want_to_delete_X_,
								extra);
						DialogConfirmDelete.show(context(),
								new File[] { target },
								R.string.Delete_publication, msg, null);
					}
				});

				status.setText("");
				status.setBackgroundResource(R.drawable.cover_ic_download_complete);
				status.setVisibility(View.VISIBLE);

				overlay.setVisibility(View.VISIBLE);
				tvPercent.setVisibility(View.VISIBLE);
				// Shows the space used by the target directory in the bigger text size; the READ
				// button and the overlay each get their own read() listener.
				tvPercent.setText(ReadFile.toHumanFriendlySize(ReadFile
						.getUsedSpace(context(), target)));
				tvPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.txt_big));

				btnDownload.setVisibility(View.VISIBLE);
				btnDownload.setText(R.string.READ);
				btnDownload.setOnClickListener(read());
				overlay.setOnClickListener(read());
			}
		}

		// txt_soon is shown only for inactive items.
		findViewById(R.id.txt_soon).setVisibility(
				getItem().isActive() ? View.GONE : View.VISIBLE);

		// Books show purchase only when active, priced and not purchased. Other items show
		// purchase when active and priced, and subscription when active with a non-null
		// subscription.
		if (getItem() instanceof BookData) {
			BookData book = (BookData) getItem();

			findViewById(R.id.purchase).setVisibility(
					getItem().isActive() && book.price != null
							&& !book.isPurchased ? View.VISIBLE : View.GONE);
		} else {
			findViewById(R.id.purchase).setVisibility(
					getItem().isActive() && getItem().price != null ? View.VISIBLE
							: View.GONE);
			findViewById(R.id.subscription).setVisibility(
					getItem().isActive() && getItem().subscription != null ? View.VISIBLE
							: View.GONE);
		}

		// The purchase note appears only for active items that have a price.
		if (purchaseNote != null)
			purchaseNote.setVisibility(!getItem().isActive()
					|| getItem().price == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Creates <i>OnClickListener</i> for <i>R.id.read</i> button
	 */
	public abstract View.OnClickListener read();

	/**
	 * Loads the details of the item with the given id in background.
	 * 
	 * @abstract
	 */
	public abstract BasePreview getBackgroundData(DalmeriaActivity context,
			Integer itemId) throws IllegalArgumentException,
			PackageManager.NameNotFoundException, IOException, JSONException;

	/**
	 * Returns base image url for current item. Depends on {@code Type}
	 * 
	 * @abstract
	 * 
	 * @param pdfId
	 *            pdf id of the edition
	 * @return generated image url
	 */
	public abstract String getImageBaseURL(int pdfId);

	/**
	 * Returns simple poco object of type {@code BasePreview}
	 * 
	 * @abstract
	 */
	public abstract BasePreview getItem();

	/**
	 * Returns the {@code Type} of the shown item
	 * 
	 * @abstract
	 */
	public abstract Type getType();

	/**
	 * 
	 * @abstract
	 * @return Should return alternative version of presamately downloaded item.
	 */
	public abstract BasePreview offlineAlternative();

	/**
	 * 
	 * @abstract
	 * @return Outputs archive size
	 */
	public abstract int defineArchiveLenght();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver is not registered. That exception is ignored
		// here and printed for mReceiver below.
		if (mDownloadReceiver != null)
			try {
				unregisterReceiver(mDownloadReceiver);
			} catch (Exception e) {
			}

		if (mReceiver != null)
			try {
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Subclass hook for an archive cell's name; null leaves the cell without a name.
	 */
	protected String addCustomNameParamToArchiveItem(BasePreview item) {
		return null;
	}
}
