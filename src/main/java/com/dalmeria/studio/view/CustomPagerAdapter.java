/*
 * Serves as the shared base for page adapters and adds nothing to FragmentStatePagerAdapter, which
 * destroys off-screen page fragments and keeps only their saved state.
 */
package com.dalmeria.studio.view;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Base of the app's page adapters. Pages are fragments that are let go (their state kept) once
 * they leave the pager's window, since a publication has many full-page images.
 */
public abstract class CustomPagerAdapter extends FragmentStatePagerAdapter {

	public CustomPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}
}
