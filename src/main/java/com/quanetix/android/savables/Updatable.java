package com.quanetix.android.savables;

/**
 * If anything/everything in a list needs to be updated...
 */
public interface Updatable
{
	public void update();
}
