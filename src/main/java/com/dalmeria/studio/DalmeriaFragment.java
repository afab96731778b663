/*
 * Base fragment that registers itself with its host DalmeriaActivity while attached and hands
 * caller-supplied data to itself through reflection. setData records each value and its boxed
 * class in the arguments bundle. onCreate reads that bundle, or the saved state, looks up a public
 * getData overload with exactly those parameter types and invokes it, logging instead of throwing
 * when that fails. onSaveInstanceState copies the same bundle forward so a recreated fragment
 * repeats the call. onResume runs onFirstResume on the first resume after creation, and onDestroy
 * re-arms it.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DalmeriaFragment<ACTIVITY extends DalmeriaActivity> extends Fragment {
	/**
	 * True until the first onResume has run; onDestroy sets it back so a reused instance gets
	 * another first resume.
	 */
	private boolean mFirst = true;
	private boolean mDestroyed = false;
	private static final String ARGUMENTS_BUNDLE = "__arguments";
	private static final String ARGUMENTS_TYPES = "__argument_types";
	private static final String GET_DATA_METHOD = "getData";
	/**
	 * Bundle that onCreate took its data from, kept so onSaveInstanceState can pass it on.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * View returned by onCreateView, used by getView when the framework has no view to return.
	 */
	View mView;

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();

		// After the first resume mFirst is false, so useFirstResume decides; the default returns
		// mFirst itself and keeps onFirstResume from running again, while an override returning
		// true repeats it on every resume.
		mFirst = !mFirst ? useFirstResume() : mFirst;

		if (mFirst) {
			mFirst = false;

			// Without a view, this fragment's back-stack entry is popped.
			if (getView() == null)
				finish();

			onFirstResume();
		}
	}

	/**
	 * Only consulted once mFirst is false, so the default always answers false.
	 */
	protected boolean useFirstResume() {
		return mFirst;
	}

	protected void onFirstResume() {

	}

	/** Add all your activity relevant data to this method */
	public void getData() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mDestroyed = true;
		mFirst = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		return mView;
	}

	@Override
	public View getView() {
		View superObject = super.getView();

		return superObject == null ? mView : superObject;
	}

	public ACTIVITY getAppActivity() {
		// Unchecked cast: a host that is not an DalmeriaActivity throws ClassCastException at the
		// call site.
		return (ACTIVITY) getActivity();
	}

	/**
	 * Sets data to the fragment.
	 * 
	 * @param data
	 *            Data to be set to the fragment
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final DalmeriaFragment<ACTIVITY> setData(java.lang.Object... data) {
		// Types are recorded as boxed classes because getMethod in onCreate needs exact parameter
		// types. For example, ("a", 3) must be matched by getData(String, Integer), not
		// getData(String, int). A null value matches no branch, so it is not supported either.
		java.util.ArrayList arguments = new ArrayList();
		java.util.ArrayList argument_types = new ArrayList();

		for (int i = 0; i < data.length; i++) {
			Object value = data[i];
			Class value_class;

			if (value instanceof String) {
				value_class = String.class;

			} else if (value instanceof Integer) {
				value_class = Integer.class;
			} else if (value instanceof Double) {
				value_class = Double.class;
			} else if (value instanceof Float) {
				value_class = Float.class;
			} else if (value instanceof Long) {
				value_class = Long.class;
			} else if (value instanceof Boolean) {
				value_class = Boolean.class;
			} else if (value instanceof Record) {
				value_class = Record.class;
			} else if (value instanceof RecordSet) {
				value_class = RecordSet.class;
			} else if (value instanceof ImageRecord) {
				value_class = ImageRecord.class;
			} else {
				// An unsupported value, null included, prints a trace and returns before
				// setArguments, so none of the values are stored, not even the supported ones
				// before it.
				try {
					throw new IOException("Argument type not supported: "
							+ (value == null ? null : value.getClass().getName()));
				} catch (IOException e) {
					e.printStackTrace();
					return this;
				}
			}

			arguments.add(value);
			argument_types.add(value_class);
		}

		// The types go in as a list and the values as an Object[], which onCreate casts back and
		// spreads as the varargs of invoke; the new bundle replaces any arguments set earlier.
		Bundle passvalues = new Bundle();
		passvalues.putSerializable(ARGUMENTS_TYPES, argument_types);
		passvalues.putSerializable(ARGUMENTS_BUNDLE, arguments.toArray());
		super.setArguments(passvalues);

		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Paired with removeFragment in onDetach, so the activity lists the fragment only while it
		// is attached.
		getAppActivity().addFragment(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getAppActivity().removeFragment(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments win over saved state; saved state is used only when the fragment was built
		// without arguments, and it then holds the bundle copied in by onSaveInstanceState.
		mSavedInstanceState = (getArguments() != null) ? getArguments()
				: savedInstanceState;

		if (mSavedInstanceState != null
				&& mSavedInstanceState.getSerializable(ARGUMENTS_TYPES) != null) {
			try {
				// Example: setData("a", 3) stored [String.class, Integer.class], so getMethod
				// looks for a public getData(String, Integer), declared or inherited; the
				// no-argument getData here matches only when setData got no values.
				Class<?>[] classTypes = ((ArrayList<?>) mSavedInstanceState
						.getSerializable(ARGUMENTS_TYPES))
						.toArray(new Class<?>[0]);

				// Find the getData method matching the stored argument types
				Method getDataMethod = getClass().getMethod(GET_DATA_METHOD,
						classTypes);
				getDataMethod.invoke(
						this,
						(Object[]) mSavedInstanceState
								.getSerializable(ARGUMENTS_BUNDLE));
			} catch (Exception e) {
				// Any failure lands here, whether no overload matched or getData itself threw; the
				// scan only chooses which log message to write by checking for any public method
				// named getData.
				Method[] methods = getClass().getMethods();
				boolean exists = false;

				for (Method method : methods) {
					exists = method.getName().equals(GET_DATA_METHOD);

					if (exists)
						break;
				}

				try {
					if (!exists)
						Log.e("DalmeriaActivity",
								"Method " + getClass().getName()
										+ "::" + GET_DATA_METHOD + " does not exist!");
					else {
						Log.e("DalmeriaActivity",
								"Method  "
										+ getClass().getName()
										+ "::" + GET_DATA_METHOD + " does exist, but cannot be invoked.");
						Log.e("DalmeriaActivity",
								"Supplied arguments: "
										+ ((Object[]) mSavedInstanceState
												.getSerializable(ARGUMENTS_BUNDLE))
												.toString()
										+ ", make sure they are correct. NOTE: Integer != int");
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copying the bundle keeps the argument keys in the saved state, which onCreate falls back
		// to when getArguments is null.
		if (outState != null && mSavedInstanceState != null)
			outState.putAll(mSavedInstanceState);

		super.onSaveInstanceState(outState);
	}

	public void triggerAction(Class<? extends DalmeriaActivity> toWhere,
			String action, Object... data) {
		getAppActivity().startActivity(
				getAppActivity().actionIntent(toWhere, action, data));
	}

	public void triggerActionForResult(
			Class<? extends DalmeriaActivity> toWhere, String action,
			Object... data) {
		// The activity receives the result with request code 2.
		getAppActivity().startActivityForResult(
				getAppActivity().actionIntent(toWhere, action, data),
				2);
	}

	public View.OnClickListener triggerActionOnClick(
			final Class<? extends DalmeriaActivity> activity,
			final String action, final Object... data) {
		// The activity is looked up when the click happens, not when the listener is made, so the
		// listener must only fire while the fragment is attached.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAppActivity().triggerAction(activity, action, data);
			}
		};
	}

	protected void finish() {
		// getFragmentManager is null before attach, and then nothing happens.
		if (getFragmentManager() != null)
			getFragmentManager().popBackStackImmediate();
	}

	protected View findViewById(int id) {
		// Goes through getView, so the cached mView is searched when the framework returns none;
		// null when neither exists.
		if (getView() != null)
			return getView().findViewById(id);
		else
			return null;
	}

	public boolean isDestoyed() {
		return mDestroyed;
	}

	/**
	 * True between onAttach and onDetach, while getActivity is non-null.
	 */
	public boolean isAttached() {
		return getActivity() != null;
	}

}
