package com.selrira.midapp.ast.sdk.sdkapi;

import android.content.Context;

public enum ContextHolder {
	INSTANCE;

	private Context context=null;

	public Context getContext() {
		if(context==null) {
			throw new RuntimeException("No context was set.");
		}
		return context;
	}

	/**
	 * Stores a reference to the Android application context of the given context.
	 *
	 * @param activity Instance of an application activity
	 */
	public void setContext(Context activity) {
		if(activity==null){
			throw new NullPointerException("Activity is null");
		}
		// Only the application context is kept, so the activity passed in is not held past its own
		// lifecycle.
		this.context = activity.getApplicationContext();
	}
}
