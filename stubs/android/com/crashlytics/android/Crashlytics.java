package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting kit (served by no registry reached here):
 * a kit that Fabric.with accepts and that reports nothing.
 */
public class Crashlytics extends Kit
{
}
