/*
 * A one-method interface: a class implements gsonPostProcess to finish its own setup.
 */
package com.quanetix.android.utility;

/**
 * A class Gson fills that has more to set up from its fields once they are read.
 */
public interface GsonPostProcessable {
	void gsonPostProcess();
}
