/*
 * Reads or writes whole files through decodeBytes, which returns its input unchanged here. The
 * same transform is applied when reading and when writing, so the output depends only on what
 * decodeBytes does. Errors are printed rather than thrown: decodeFile returns an empty array, and
 * encodeToFile simply stops.
 */
package air.Novinarnica.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Decoder {

    public byte[] decodeFile(File source) {
        byte[] bytes;
        try {
            // convert file to bytes
            bytes = new byte[(int) source.length()];

            InputStream is = null;
            try {
                is = new FileInputStream(source);
                // A single read call fills the buffer; only -1 is treated as a failure.
                if (is.read(bytes) == -1)
                    throw new IOException("EOF reached while trying to read the whole file");
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException ioe) {
                    // ignore
                }
            }

            bytes = decodeBytes(bytes);
        } catch (Exception e) {
            // Any failure, whether in reading or in decodeBytes, yields an empty array rather than
            // an exception.
            bytes = new byte[0];
            e.printStackTrace();
        }
        return bytes;
    }

    public void encodeToFile(File f, byte[] bytes) { // decode before writing to file
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bos = new BufferedOutputStream(fos);
            // The same decodeBytes used by decodeFile is applied before writing.
            bos.write(decodeBytes(bytes));
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e2) {
                }
        }
    }

    /**
     * Identity here; this is the single point where a subclass can change the transform.
     */
    protected byte[] decodeBytes(byte[] bytes) {
        return bytes;
    }
}
