package com.belrabex.boopsie.unsw.view;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches one URL on its own thread. Reports step 1 (request sent), 2 (reply received) and
 * 3 (body read), then the body, or the exception, on the thread that created it.
 */
public class HttpWorker extends Thread
{
	private final ProgressCallback mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUrl;
	private HttpGet mRequest;
	private volatile boolean mCancelled;

	public HttpWorker(ProgressCallback callback)
	{
		mCallback = callback;
	}

	public synchronized void go(String url)
	{
		mUrl = url;
		notifyAll();
	}

	public synchronized void cancel()
	{
		mCancelled = true;
		if (mRequest != null)
		{
			mRequest.abort();
		}
		notifyAll();
	}

	@Override
	public void run()
	{
		try
		{
			HttpGet request;
			synchronized (this)
			{
				while (mUrl == null && !mCancelled)
				{
					wait();
				}
				if (mCancelled)
				{
					return;
				}
				request = mRequest = new HttpGet(mUrl);
			}
			if (mCallback instanceof MofiHandler)
			{
				((MofiHandler) mCallback).AppendBPIN(request);
				((MofiHandler) mCallback).AppendHostHeader(request);
			}
			report(1);
			HttpResponse response = new DefaultHttpClient().execute(request);
			report(2);
			final String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			report(3);
			post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.setReturnValue(body);
				}
			});
		} catch (final Exception e)
		{
			post(new Runnable()
			{
				@Override
				public void run()
				{
					mCallback.networkException(e);
				}
			});
		}
	}

	private void report(final int istate)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				mCallback.setProgressState(istate);
			}
		});
	}

	private void post(final Runnable r)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!mCancelled)
				{
					r.run();
				}
			}
		});
	}
}
