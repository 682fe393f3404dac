package com.quanetix.android.billing;

/**
 * The states a subscription record (Subscription) can carry.
 */
public class Trials {

	/** Whether the subscription still gives access. */
	public enum SubStatus { LIVE, TRIAL, EXPIRED }

	/** What the app must do with the subscription's content. */
	public enum DRMAction { NONE, REMOVE }
}
