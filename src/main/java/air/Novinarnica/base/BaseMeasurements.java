/*
 * Computes the grid's geometry from a target cover width and the window width, applies it to cell
 * views and picks the cover image URL for that size. The constructor fixes the column count, the
 * cell width and height and the image width. getImageHeight and applyOnCell then size each cell's
 * image from the row's aspect ratio. Subclasses supply the size list for getImageRecord.
 */
package air.Novinarnica.base;

import air.Novinarnica.R;

import android.view.View;
import android.widget.ImageView;

import com.dalmeria.studio.data.ImageRecord;

import java.io.File;

public abstract  class BaseMeasurements {
    public int columnsCount;
    public int cellWidth;
    public int imageWidth;
    public int cellHeight;

    public BaseMeasurements(int coverWidth, float coverHeight, int cellPadding, int windowWidth, boolean isList) {
        // Integer division gives whole columns. For example, a 1000 window with 300 covers gives 3
        // columns, a cell width of 333 and, with padding 20, an image width of 313. A window
        // narrower than one cover still gets 1 column.
        columnsCount = (int) Math.floor(Math.floor(windowWidth / coverWidth));
        if (columnsCount == 0)
            columnsCount = 1;
        cellWidth = windowWidth / columnsCount;
        imageWidth = cellWidth - cellPadding;
        // coverHeight is a factor of the cell width: 1.5 makes a 333-wide cell 499 tall.
        cellHeight = (int) (cellWidth * coverHeight);
    }

    public int getImageHeight(float ratio) {
        // ratio is width over height, so an image 313 wide with ratio 0.75 is 417 tall.
        return (int) (imageWidth / ratio);
    }

    public void applyOnCell(View view, int cellId, int imageId, float ratio) {
        View cell = null;
        if (view != null) {
            cell = view.findViewById(cellId);
            ImageView imageView = (ImageView) view.findViewById(imageId);
            imageView.getLayoutParams().height = getImageHeight(ratio);
            imageView.getLayoutParams().width = imageWidth;
        }
        if (cell != null)
            cell.getLayoutParams().height = cellHeight;
    }

    public abstract ImageRecord getImageRecord(String path, float coverRatio);

    protected ImageRecord getImageRecord(String path, float coverRatio, int[] sizes) {
        String url = null;
        // A path that names a local file is used as is; otherwise a server size is picked. With
        // sizes {200, 400, 800} and height 417 the URL ends in /800?.jpeg, and any height over 800
        // still takes 800. An empty size list returns null.
        if (!(new File(path)).isFile()) {
            // pick the first size large enough for the image, or the last one
            int height = getImageHeight(coverRatio);
            for (int i = 0; i < sizes.length; i++) {
                if (height <= sizes[i] || i == sizes.length - 1) {
                    url = path + "/" + sizes[i] + "?.jpeg";
                    break;
                }
            }
        } else
            url = path;
        if (url != null) {
            ImageRecord record = new ImageRecord(url, 0, 0, false, ImageRecord.MODE_NONE);
            record.setAnimation(R.anim.image);
            return record;
        }
        return null;
    }
}
