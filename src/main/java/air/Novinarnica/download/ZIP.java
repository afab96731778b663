/*
 * Passes the whole file to a Decoder and wraps the returned bytes in a ZipInputStream held in
 * memory. setDecoder, for instance with a NovDecoder, must be called before unzip to take effect.
 */
package air.Novinarnica.download;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.zip.ZipInputStream;

public class ZIP {
	private final File mFile;
	private Decoder mDecoder = new Decoder();

	public ZIP (String publicationFile) {
 		mFile = new File(publicationFile);
	}
	
	public ZipInputStream unzip () {
		return new ZipInputStream(new ByteArrayInputStream(mDecoder.decodeFile(mFile)));
	}
	
	public void setDecoder (Decoder decoder) {
		mDecoder = decoder;
	}
	
	public void delete () {
		try {
			mFile.delete();
		} catch (Exception e) { }
	}
}
