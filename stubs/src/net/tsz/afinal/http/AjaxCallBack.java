/*
 * Stand-in for afinal's AjaxCallBack (no registry serves afinal): what FinalHttp reports about a
 * request. FinalHttp calls these on the main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/**
	 * Whether progress is reported, and how often in ms; this stand-in reports none.
	 */
	public AjaxCallBack<T> progress(boolean progress, int rate) {
		return this;
	}

	public void onStart() {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
