/*
 * Dialog that shows either a package panel or a "no package" panel, fills both text views, and
 * loads a picture through ImageCache. OK opens url in whatever app handles ACTION_VIEW, cancel
 * just closes. Instances are made only through the static show method, which discards the
 * reference after construction.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.R;
import air.Novinarnica.download.ImageCache;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;

public class DialogViewPackage extends DialogBase {

    private RelativeLayout rly_package;
    private RelativeLayout rly_package_none;
    ImageView picture_package;

	/**
	 * Private so that callers go through show().
	 */
	private DialogViewPackage(final DalmeriaActivity activity, String no_package, String message, final String url,
			String pic,Boolean has_package) {
		super(activity, true, new DialogActionListener() {

			@SuppressLint("StaticFieldLeak")
			@Override
			public boolean onOK(DialogBase dialog) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                // Uri.parse on a null url throws, so callers must pass a url whenever OK can be
                // pressed.
                i.setData(Uri.parse(url));
                activity.startActivity(i);
				return true;
			}

			@Override
			public boolean onCancel(DialogBase dialog) {
				return true;
			}
		});
        rly_package = (RelativeLayout) findViewById(R.id.rly_package);
        rly_package_none = (RelativeLayout) findViewById(R.id.rly_package_none);
        // Exactly one of the two panels is visible; has_package is unboxed here, so a null value
        // throws.
        if (!has_package) {
            rly_package.setVisibility(View.GONE);
            rly_package_none.setVisibility(View.VISIBLE);
        } else {
            rly_package.setVisibility(View.VISIBLE);
            rly_package_none.setVisibility(View.GONE);
        }
        TextView no_package_text = (TextView) findViewById(R.id.no_package);
        no_package_text.setText(no_package);
        TextView txt_message = (TextView) findViewById(R.id.txt_message);
        txt_message.setText(message);
        picture_package = (ImageView) findViewById(R.id.picture_package);
        // The boolean passed to ImageCache.loadImage is that method's own option.
        ImageCache.loadImage(picture_package, pic, true);

	}

	/**
	 * The title argument becomes the no_package text, the first String parameter of the
	 * constructor.
	 */
	public static void show(final DalmeriaActivity activity, String title, String message,
                            final String url,String pic,Boolean has_package) {
		new DialogViewPackage(activity, title, message, url, pic,has_package);
	}

	@Override
	protected int defineLayout() {
		return R.layout.dialog_package;
	}

	public interface OnConfirmedListener {
		public void onConfirmed();
	}
}
