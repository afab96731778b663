/*
 * Builds and immediately shows an AlertDialog whose whole layout comes from a subclass, which
 * supplies the template, button and message layouts and the view ids inside them through the
 * abstract getters. The constructor fills the title and content area, then calls the optional
 * OnReadyListener so callers can wire up the inflated views. After that it shows the cancel
 * control if asked and adjusts the window for the keyboard and for landscape. Footer buttons are
 * added afterwards through the chainable addButton calls, each of which receives the dialog when
 * clicked.
 */
package com.dalmeria.studio;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalmeria.studio.data.ImageRecord;

public abstract class PopupDialog {
    private final DalmeriaActivity       mContext;
    private final AlertDialog             mDialog;
    private final ViewGroup               mFooter;
    private final ViewGroup               mContent;
    
    /**
     * Resolves the string resource and delegates, so both constructors share one build path.
     */
    public PopupDialog(DalmeriaActivity context, int title, Object content, boolean includeCancelButton, OnReadyListener handler) {
        this(context, context.getString(title), content, includeCancelButton, handler);
    }
    
    public PopupDialog(DalmeriaActivity context, String title, Object content, boolean includeCancelButton, OnReadyListener handler) {
        mContext = context;
        // show() runs before setContentView so that the dialog has built its window; the custom
        // template set next then replaces the default alert layout.
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.show();
        
        View v = View.inflate(mContext, getTemplateLayout(), null);
        mDialog.setContentView(v);
        mFooter = (ViewGroup)v.findViewById(getFooterId());
        mContent = (ViewGroup)v.findViewById(getContentId());
        ((TextView)v.findViewById(getTitleId())).setText(title);
        // Content may be a String, shown in the message layout; an Integer, taken as a layout
        // resource inflated into the content area; or a ready View. Any other value, null
        // included, leaves the area empty.
        if (content instanceof String) {
            View c = View.inflate(mContext, getMessageLayout(), mContent);
            TextView message = (TextView)c.findViewById(getMessageId());
            message.setText((String)content);
        } else if (content instanceof Integer) {
            View.inflate(mContext, (Integer)content, mContent);
        } else if (content instanceof View) {
            mContent.addView((View)content);
        }
        
        // Runs after the content is in place but before the cancel button and footer buttons
        // exist, so the listener can look up content views only.
        if (handler != null) {
            handler.onReady(mDialog, mContent);
        }
        
        if (includeCancelButton) {
            View cancel = v.findViewById(getCancelId());
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
        
        // ADJUST_RESIZE shrinks the dialog when the soft keyboard opens. Clearing the two focus
        // flags lets text fields inside the dialog take focus and bring up the keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
        Global.init(mContext);
        // In landscape the template is given half the screen width, for example 960 px on a 1920
        // px wide screen. The layout params exist because setContentView has already attached v.
        if (Global.isLandscape(context)) {
            v.getLayoutParams().width = ImageRecord.getScreenWidth(context)/2;
        }
    }
    
    public PopupDialog addButton(int label, final OnClickListener handler) {
        return addButton(mContext.getString(label), handler);
    }
    
    public PopupDialog addButton(String label, final OnClickListener handler) {
        // Inflating against mFooter without attaching gives the button the footer's layout params;
        // the view is then added explicitly below.
        TextView button = (TextView)LayoutInflater.from(mContext).inflate(getButtonLayout(), mFooter, false);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.onClick(mDialog, v);
            }
        });
        mFooter.addView(button);
        return this;
    }
    
    public AlertDialog getDialog() {
        return mDialog;
    }
    
    public DalmeriaActivity getContext() {
        return mContext;
    }
    
    /**
     * Subclasses return layout resources and view ids. The ids must exist in the template or
     * message layout, or the casts and lookups in the constructor fail.
     */
    protected abstract int getTemplateLayout();
    protected abstract int getButtonLayout();
    protected abstract int getMessageLayout();
    
    protected abstract int getContentId();
    protected abstract int getFooterId();
    protected abstract int getTitleId();
    protected abstract int getCancelId();
    protected abstract int getMessageId();
    
    /**
     * Called once from the constructor with the dialog and the content ViewGroup.
     */
    public interface OnReadyListener {
        public void onReady(AlertDialog dialog, View content);
    }

    /**
     * Called on every click of a footer button. The dialog is not dismissed automatically, so the
     * handler decides.
     */
    public interface OnClickListener {
        public void onClick(AlertDialog dialog, View button);
    }
}
