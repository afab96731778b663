/*
 * Unlike Fabric, with() only stores each kit's context and initializes nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric's entry point (Fabric's SDK is served by no registry reached here).
 * with() hands the application context to each kit; nothing is reported anywhere.
 */
public class Fabric
{
	private static Fabric instance;

	public static synchronized Fabric with(Context context, Kit... kits)
	{
		for (Kit kit : kits)
			kit.context = context.getApplicationContext();
		if (instance == null)
			instance = new Fabric();
		return instance;
	}
}
