/*
 * Unlike Fabric's Kit, this declares no abstract methods.
 */
package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit base class (Fabric's SDK is served by no registry reached here).
 * A kit is something Fabric.with starts; this one keeps the context it was started with.
 */
public abstract class Kit
{
	protected android.content.Context context;
}
