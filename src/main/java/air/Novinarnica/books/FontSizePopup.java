/*
 * A font size chooser popup: once attached, it looks up its child views and wires the overlay and
 * the three size buttons. show() places the popup near a given button through the spacer view
 * mViewMover and animates it in. hide() animates it out. The chosen size is stored through
 * FontSize, the buttons are recoloured from that stored size and the night mode flag, and
 * mIsToggleAnimationRunning drops any show or hide asked for while an animation runs.
 */
package air.Novinarnica.books;

import air.Novinarnica.AppActivity;
import air.Novinarnica.FontSize;
import air.Novinarnica.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.Global;

public class FontSizePopup extends RelativeLayout {

	View mMainPopupContainer;
	
	View mPopupOverlay;
	View mPopupContainer;
	
	View mViewMover;
	ImageView mBtnIcon;
	
	private TextView mBtnSmall;
	private TextView mBtnMedium;
	private TextView mBtnLarge;
	private OnSizeChangeListener mListener;

	public interface OnSizeChangeListener {
		void onSizeChange(FontSize fontSize);
	}

	public FontSizePopup(Context context) {	super(context);	}

	public FontSizePopup(Context context, AttributeSet attrs) { super(context, attrs); }

	public FontSizePopup(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Skipped in the layout editor preview, so the fields stay null there.
		if (!isInEditMode()) {			
			mMainPopupContainer = findViewById(R.id.fontSizePopup);
			
			mPopupOverlay = findViewById(R.id.overlay);
			mPopupContainer = findViewById(R.id.popup_contaier);
			mViewMover = findViewById(R.id.view_mover);
			mBtnIcon = (ImageView) findViewById(R.id.btn_icon);

			// Tapping the dimmed overlay outside the popup closes it.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			};

			mPopupOverlay.setOnClickListener(listener);

			mBtnSmall = (TextView) findViewById(R.id.btn_txt_small);
			mBtnMedium = (TextView) findViewById(R.id.btn_txt_medium);
			mBtnLarge = (TextView) findViewById(R.id.btn_txt_big);

			mBtnSmall.setOnClickListener(setNewFontSize(FontSize.SMALL));
			mBtnMedium.setOnClickListener(setNewFontSize(FontSize.MEDIUM));
			mBtnLarge.setOnClickListener(setNewFontSize(FontSize.LARGE));
			
			// updateSelection uses the three buttons found just above, so it must not run before
			// this point.
			updateSelection();
		}
	}

	private OnClickListener setNewFontSize(final FontSize newFontSize) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Picking the size that is already selected does nothing and leaves the popup
				// open; otherwise the size is stored before the listener hears of it.
				if (newFontSize != FontSize.getSelectedFontSize(getContext())) {
					FontSize.setSelectedFontSize(getContext(), newFontSize);
					updateSelection();
					
					if (mListener != null)
						mListener.onSizeChange(newFontSize);
	
					hide();
				}
			}
		};
	}
	
	/**
	 * show() sets this to 0 before using it, so it adds nothing to the spacer height.
	 */
	int offset = 0;
	
	/**
	 * The position of the button we copy the menu from
	 */
	private int[] position;

	/**
	 * Indicates that the animation effect is already running
	 */
	private boolean mIsToggleAnimationRunning = false;
	/**
	 * Ignored while a show or hide animation runs; the flag is cleared only in the scale-in
	 * animation's end callback.
	 */
	public void show(View button) {
		final AppActivity activity = ((AppActivity)getContext());
		if(mIsToggleAnimationRunning)
			return;
		mIsToggleAnimationRunning = true;
		
		offset = 0;
		
		// The position is measured only on the first show and reused after that. For example, a
		// button at screen (300, 500) with density 2 gives a spacer 300 px wide and 500 - 2*25 - 0
		// = 450 px tall.
		if (this.position == null) {
			this.position = new int[] { 0, 0 };
			button.getLocationOnScreen(this.position);

			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mViewMover.getLayoutParams();
			layout.width = this.position[0];
			layout.height = (int)(this.position[1] - Global.getDensity() * 25 - offset);

			mViewMover.setLayoutParams(layout);
		}
		
		mMainPopupContainer.setVisibility(VISIBLE);

		mBtnIcon.setVisibility(View.VISIBLE);			
		mPopupOverlay.setVisibility(View.GONE);

		activity.animateIn(mPopupOverlay, R.anim.menu_overlay_in);

		mPopupContainer.setVisibility(View.GONE);
		activity.animateIn(mPopupContainer, R.anim.scale_in).setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The size buttons fade in only after the container has finished scaling in.
				activity.animateIn(mBtnSmall, R.anim.menu_overlay_in);
				activity.animateIn(mBtnMedium, R.anim.menu_overlay_in);
				activity.animateIn(mBtnLarge, R.anim.menu_overlay_in);
				
				mIsToggleAnimationRunning = false;
			}
		});                            
	}
	
	public void hide() {
		final AppActivity activity = ((AppActivity)getContext());

		// A hide asked for during the show animation, such as a fast overlay tap, is dropped, so
		// the popup stays open.
		if(mIsToggleAnimationRunning)
			return;
		mIsToggleAnimationRunning = true;
		
		activity.animateOut(mBtnSmall, R.anim.menu_overlay_out);
		activity.animateOut(mBtnMedium, R.anim.menu_overlay_out);
		activity.animateOut(mBtnLarge, R.anim.menu_overlay_out);

		mBtnIcon.setVisibility(View.INVISIBLE);
		activity.animateOut(mPopupOverlay, R.anim.menu_overlay_out);

		mPopupContainer.setVisibility(View.VISIBLE);
		activity.animateOut(mPopupContainer, R.anim.scale_out).setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Both containers end INVISIBLE rather than GONE, so they keep their layout space.
				mPopupContainer.setVisibility(View.INVISIBLE);
				mMainPopupContainer.setVisibility(INVISIBLE);
				
				mIsToggleAnimationRunning = false;
			}
		});
	}
	
	public void changeColorMode(){
		
		// Does nothing until the view has been attached and its children found.
		if(mPopupContainer != null){
			mPopupContainer.setBackgroundResource(Book.isNightMode(getContext()) ? R.drawable.popup_bg_dark : R.drawable.popup_bg_light);
			updateSelection();
		}
	}

	public void updateSelection(){
		
		boolean isNight = Book.isNightMode(getContext());
		int selected = getResources().getColor(isNight ? R.color.mode_txt_dark : R.color.mode_txt_light); 
		int normal = getResources().getColor(isNight ? R.color.txt_primary : R.color.txt_grey_light); 
		
		// Font selection color
		mBtnSmall.setTextColor(normal);
		mBtnMedium.setTextColor(normal);
		mBtnLarge.setTextColor(normal);
		
		// All buttons are first reset to the normal colour, so only the stored size is
		// highlighted.
		switch (FontSize.getSelectedFontSize(getContext())) {
		case SMALL:
			mBtnSmall.setTextColor(selected);
			break;
		case MEDIUM:
			mBtnMedium.setTextColor(selected);
			break;
		case LARGE:
			mBtnLarge.setTextColor(selected);
			break;
		default:
			break;
		}
	}

	/**
	 * Called only when the user picks a size different from the stored one, after the new size is
	 * saved.
	 */
	public void setOnSizeChangeListener(OnSizeChangeListener listener) {
		this.mListener = listener;
	}

}
