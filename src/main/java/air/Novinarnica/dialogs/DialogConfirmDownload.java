/*
 * Confirms a download of a book or publication. On OK it rebuilds lists of what is already
 * downloaded by reading each saved item's data.json, and if the count for the requested type is at
 * the cap it opens DialogDeleteMaxDownload with the first three items instead of starting.
 * Otherwise it starts the download and notifies the optional listener. The dialog body shows a
 * network warning, the item's name, number and size, and its cover.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.API;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.NovDecoder;
import air.Novinarnica.download.ReadFile;
import air.Novinarnica.download.ZIP;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DialogConfirmDownload extends DialogBase {

	public interface OnConfirmedListener {
		void onConfirmed();
	}

	public DialogConfirmDownload(final DalmeriaActivity activity, final BaseDownload download, final Type type, Record data, final OnConfirmedListener listener){
		super(activity, true, new DialogActionListener() {
			@Override
			public boolean onOK(DialogBase dialog) {

				try {

					//Lets check downloaded amount for books
					RecordSet bpx = new RecordSet();
					try {
						for (File book : BaseDownload.getDownloadedList(activity, "bpx")) {
							try {
								// Only non-empty book directories count; a folder with no files is
								// skipped before any parsing.
								if (book.isDirectory() && book.listFiles().length > 0) {
									try {
										String json = DialogConfirmDownload.getStringFromFile(book.getAbsolutePath() + "/data.json");
										if (json != null) {
											Record data;
											try {
												data = new Record(json).getRecord("book");
											} catch (Exception ex) {
												// Retry without the "preveiw" key
												data = new Record(json.replaceAll("\"preveiw\": *", "")).getRecord("book");
											}
											data.put("cover", book.getAbsolutePath() + "/image.jpeg");
											data.put("id", data.getInt("book_id"));
											bpx.add(data);
										}
									} catch (Exception e) {
										// Reached when reading or parsing data.json as plain JSON
										// throws: the file is then opened as a ZIP through
										// NovDecoder and its "data.json.json" entry is read
										// instead.
										ZIP zip = new ZIP(book.getAbsolutePath() + File.separator + "data.json");
										zip.setDecoder(new NovDecoder());
										StringBuilder jsonBuilder = new StringBuilder();
										int read = 0;
										ZipInputStream zin = zip.unzip();
										try {
											ZipEntry ze;
											byte[] buffer = new byte[1024];
											while ((ze = zin.getNextEntry()) != null) {
												if (ze.getName().equals("data.json.json")) {
													// ZipInputStream.read returns -1 at the end of the
													// current entry, so this loop collects just that
													// entry's bytes.
													while ((read = zin.read(buffer, 0, 1024)) >= 0) {
														jsonBuilder.append(new String(buffer, 0, read));
													}
													Record data = new Record(jsonBuilder.toString()).getRecord("book");
													// Books read this way get a cover URL on the server
													// rather than the local image.jpeg, and "id" again
													// comes from "book_id".
													data.put("cover", API.getBaseURL(activity) + "/book-cover/" + data.get("book_id"));
													data.put("id", data.get("book_id"));
													data.debug();
													bpx.add(data);
													// Only the first matching entry is used.
													break;
												}
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										} finally {
											try {
												zin.close();
											} catch (Exception inEx) {
												inEx.printStackTrace();
											}

										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					//Lets check downloaded amount for publications
					RecordSet epx = new RecordSet();
					try {
						for (File book : BaseDownload.getDownloadedList(activity, "pbx")) {
							try {
								// Publications are counted from any directory, even an empty one,
								// as long as data.json is a file that parses; there is no ZIP
								// fallback here.
								if (book.isDirectory()) {
									String json = DialogConfirmDownload.getStringFromFile(book.getAbsolutePath() + "/data.json");
									if (json != null) {
										Record data = new Record(json).getRecord("publication");
										data.put("cover", book.getAbsolutePath() + "/image.jpeg");
										data.put("id", data.getInt("publication_id"));
										epx.add(data);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}


					String info = activity.getResources().getString(R.string.over_limit_text);
					ArrayList<Record> offered = new ArrayList<>();

					boolean blocked = false;

					// The cap is more than 9 books or more than 19 publications: with 10 books
					// already saved, bpx.size() is 10 > 9 and the new download is held back. As
					// the list then holds at least 10 entries, indices 0 to 2 exist. Any type
					// other than BOOK is checked against the publication list.
					if (type == Type.BOOK) {
						if (bpx.size() > 9) {
							offered.add(bpx.get(0));
							offered.add(bpx.get(1));
							offered.add(bpx.get(2));
							DialogDeleteMaxDownload.show(activity, R.string.over_limit, info, type, offered, download);
							blocked = true;
						}
					} else {
						if (epx.size() > 19) {
							offered.add(epx.get(0));
							offered.add(epx.get(1));
							offered.add(epx.get(2));
							DialogDeleteMaxDownload.show(activity, R.string.over_limit, info, type, offered, download);
							blocked = true;
						}
					}
					// When blocked, the download is left to DialogDeleteMaxDownload, which starts
					// it after the user deletes something, and the listener is not called.
					if (!blocked) {
						download.start();
						if (listener != null) listener.onConfirmed();
					}
				}catch (Throwable ex){
					throw rethrow(ex);
				}
				// Returning true closes this dialog even when the limit dialog was opened in its
				// place.
				return true;


			}
			@Override
			public boolean onCancel(DialogBase dialog) {
				return true;
			}

			// Rethrows any throwable unchanged, without wrapping checked exceptions
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		});

		int conn = Global.getNetworkConnection(getContext());
		// The warning shows when Global.getNetworkConnection reports a value below
		// Global.NETWORK_WIFI.
		findViewById(R.id.txt_warning).setVisibility(conn < Global.NETWORK_WIFI ? View.VISIBLE : View.GONE);
		// The number line is added only when the record has one, giving "name\nnumber\n\nsize" or
		// "name\n\nsize".
		String number = data.isEmpty("number") ? "" : "\n" + data.get("number");
		((TextView)findViewById(R.id.txt_message)).setText(data.get("name") + number  + "\n\n" + ReadFile.toHumanFriendlySize(data.getInt("size")));
		ImageRecord image = getImage(type, data);
		image.showImage((ImageView)findViewById(R.id.cover));
        }

        private static String getStringFromFile(String filePath) throws Exception {
                File fl = new File(filePath);
                // Returns null when the path is not a regular file, and the callers then skip that
                // directory.
                if (fl.isFile()) {
                        FileInputStream fin = new FileInputStream(fl);
                        String ret = convertStreamToString(fin);
                        //Make sure you close all streams.
                        fin.close();
                        return ret;
                } else {
			return null;
		}
        }

        private static String convertStreamToString(InputStream is) throws Exception {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line terminators, so each line is re-joined with "\n", leaving a
                // trailing newline.
                while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                }
                reader.close();
                return sb.toString();
        }
	@Override
	protected int defineLayout() {
		return R.layout.dialog__confirm_download;
	}

}
