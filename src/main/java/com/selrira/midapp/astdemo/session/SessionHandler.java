/*
 * Forwards session resume and suspend requests to the service it was first created with, and logs
 * each call. It is one shared instance, and it inherits the empty callbacks from
 * SuspendableHandler.
 */
package com.selrira.midapp.astdemo.session;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;

import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.util.Logger;

public class SessionHandler extends SuspendableHandler
{
	private static SessionHandler instance = null;
	private BrowserHost service;

	/**
	 * The activity argument is not stored; only the service is kept.
	 */
	private SessionHandler(MainActivity activity, BrowserHost service)
	{
		this.service = service;
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore both arguments.
	 */
	public static SessionHandler getInstance(MainActivity activity, BrowserHost service)
	{
		if (instance == null)
			instance = new SessionHandler(activity, service);
		return instance;
	}

	@Override
	public AstStatus resume()
	{
		Logger.logWithException(1, "doResume", null);
		// Returns the service's status unchanged to the caller.
		return service.resume();
	}

	@Override
	public void suspend()
	{
		Logger.logWithException(1, "doSuspend", null);
		service.suspend();
	}
}
