/*
 * Caches the child views of one view so repeated lookups skip the view-tree search, and keeps
 * itself on that view as a tagged object so the same holder comes back on later calls. Views are
 * found by a "+key" tag or by id. The layout recorded with setItemLayout lets a caller check
 * whether the view was built from a given layout.
 */
package com.dalmeria.studio.data;

import air.Novinarnica.R;

import android.view.View;

import java.util.HashMap;

/**
 * The views found under one view, cached by record key (views tagged "+key") and by view id
 * (""+id). The holder is kept on its view under R.id.view_holder, leaving the plain tag free.
 */
public class ViewHolder extends HashMap<String, View> {

	private static final long serialVersionUID = 1L;

	private final View mRoot;
	private Integer mLayout;

	private ViewHolder(View root) {
		mRoot = root;
	}

	/**
	 * The holder of the view, made on first use; null only for a null view.
	 */
	public static ViewHolder getViewHolder(View view) {
		if (view == null) {
			return null;
		}
		Object holder = view.getTag(R.id.view_holder);
		// Anything else stored under that tag id is replaced by a new holder.
		if (!(holder instanceof ViewHolder)) {
			holder = new ViewHolder(view);
			view.setTag(R.id.view_holder, holder);
		}
		return (ViewHolder) holder;
	}

	/**
	 * The view tagged "+key", or null.
	 */
	public View get(String key) {
		View view = super.get(key);
		if (view == null) {
			view = mRoot.findViewWithTag("+" + key);
			// Only found views are cached, so a missing view is searched for again on each call.
			if (view != null) {
				put(key, view);
			}
		}
		return view;
	}

	public View get(int id) {
		View view = super.get("" + id);
		if (view == null) {
			view = mRoot.findViewById(id);
			if (view != null) {
				put("" + id, view);
			}
		}
		return view;
	}

	public boolean isThisMyLayout(Integer layout) {
		// False until setItemLayout is given a layout, and always false for null.
		return layout != null && layout.equals(mLayout);
	}

	public void setItemLayout(Integer layout) {
		mLayout = layout;
	}

	public void addCustomViews(View row, Integer[] ids) {
		if (ids != null) {
			for (Integer id : ids) {
				// Searches the given row, not the holder's own view, and replaces any view already
				// cached under the same id.
				View view = row.findViewById(id);
				if (view != null) {
					put("" + id, view);
				}
			}
		}
	}
}
