package com.belrabex.boopsie.unsw.view;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Posts a photo on its own thread.
 */
public class HttpPostWorker extends Thread
{
	public HttpPostWorker(ProgressCallback callback)
	{
	}

	public void go(String url, File file, String uid, String pin, String kind)
	{
	}

	public void go(String url, FileDescriptor fd, String uid, String pin, String kind)
	{
	}

	public void cancel()
	{
	}
}
