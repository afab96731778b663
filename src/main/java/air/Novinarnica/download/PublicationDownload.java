/*
 * Downloads one publication or book archive, then, as the post-download step, unpacks it into a
 * folder and deletes the archive. The sign of the id picks the type and the source and target
 * names, and its absolute value is the id. defineTargetDirectory picks between the two base paths.
 */
package air.Novinarnica.download;

import air.Novinarnica.AppActivity;
import air.Novinarnica.editions.EditionDetailsActivity;

import android.os.AsyncTask;
import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PublicationDownload extends BaseDownload {
	private final int mId;
	private final String mName;
	private air.Novinarnica.Type mType = air.Novinarnica.Type.PUBLICATION;
	
	public PublicationDownload (AppActivity activity, int id, String name) {
		super (activity);
		mName = name;
		mId = Math.abs(id);
		
		// The sign carries the type, so -5 becomes a book with id 5.
		if (id < 0) {
			mType = air.Novinarnica.Type.BOOK;
			mSource = "book-zip";
			mTarget = "bpx";
		}
	}
	
	public String getExtractedFolder () {
		return defineTargetDirectory().getAbsolutePath();
	}
	
	@Override
	protected int getId() {
		return mId;
	}

	@Override
	protected air.Novinarnica.Type defineType() {
		return mType != null? mType: air.Novinarnica.Type.PUBLICATION;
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
				mContext.startActivity(DalmeriaActivity.actionIntent(mContext, EditionDetailsActivity.class, null, mId));
			}
		};
	}
	
	@Override
	public File defineTargetDirectory () {
		File original = new File(defineBasePath(false));
		// The defineBasePath(false) folder is chosen only when it exists and holds files;
		// otherwise the folder that extraction writes to is used.
		if (original.exists() && original.listFiles().length > 0) {
			return new File(defineBasePath(false));
		} else {
			return new File(defineBasePath(true));
		}
	}

	@Override
	public PostDownloadModification setPostDownloadModification() {
		return new PostDownloadModification() {
			@Override
			public boolean modification(AsyncTask<Void, Void, Boolean> task, boolean generalSuccess) throws Exception {
				if (generalSuccess && defineTarget().isFile()) {
					String zipPath = defineTarget().getAbsolutePath();
					String folder = defineBasePath(true);
					
					// Emptied first so no files from an earlier copy remain.
					ReadFile.delete(new File(folder));
					// The trailing separator makes the prefix test exact, so a sibling such as
					// "/a/pub2" doesn't pass for "/a/pub".
					String folderRoot = new File(folder).getCanonicalPath() + File.separator;
					
					FileInputStream fis = new FileInputStream(zipPath);
					ZipInputStream zis = new ZipInputStream(fis);
					
					try {
						ZipEntry entry;
						while ((entry = zis.getNextEntry()) != null) {
							File target = new File(folder + File.separator + entry.getName());
							// Skip entries that would be written outside the extraction folder
							if (target.getCanonicalPath().startsWith(folderRoot)) {
								// A directory entry is made as a folder, not written as a file
								if (entry.isDirectory())
									target.mkdirs();
								else
									ReadFile.extractFile(zis, target);
							}
							zis.closeEntry();
						}
					} finally {
						zis.close();
					}
					
					// Removed only after full extraction; an exception leaves it in place and
					// reaches FileDownloader as failure.
					ReadFile.delete(new File(zipPath));
				}
				
				return generalSuccess;
			}
			
			@Override
			public int[] estimatedSize() {
				// A zero range gives the step no share of the progress bar.
				return new int[] { 0, 0 };
			}
			
			@Override
			public void cleanUp() {
				// Logs the calling stack, then deletes the extracted folder.
				new Throwable().printStackTrace();
				ReadFile.delete(new File(defineBasePath(true)));
			}
		};
	}
}
