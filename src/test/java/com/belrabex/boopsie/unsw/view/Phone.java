package com.belrabex.boopsie.unsw.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.belrabex.boopsie.unsw.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Runs the app as a phone would: starts the stand-in server, launches the activity the manifest
 * names for the launcher, and lets the main thread and the network run until something shows.
 */
public final class Phone
{
	/**
	 * The activity launched last, kept so that end() can close it and tests can recreate, pause or
	 * resume it.
	 */
	public static ActivityController<? extends Activity> controller;

	/**
	 * Starts the activity the manifest names for the launcher, using this intent if one is given
	 * and the launch intent if not. Any app still running is ended first.
	 */
	public static MofiHandler launch(Intent intent) throws Exception
	{
		end();
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ResolveInfo ri = ctx.getPackageManager().resolveActivity(launcher, 0);
		if (intent != null)
		{
			// The given intent is aimed at the launcher activity by class, so a view intent
			// reaches it whatever its action and data.
			launcher = intent.setClassName(ctx, ri.activityInfo.name);
		}
		// setup() runs create, start and resume, as a launch from the home screen would.
		controller = Robolectric.buildActivity(Class.forName(ri.activityInfo.name).asSubclass(Activity.class), launcher).setup();
		return (MofiHandler) controller.get();
	}

	/** Ends the app that the test launched last (pause, stop, destroy), so that it talks to the server no more. */
	public static void end()
	{
		if (controller != null)
		{
			controller.close();
			controller = null;
		}
	}

	/** Launches the app and waits for its home page. */
	public static MofiHandler home() throws Exception
	{
		StubServer.start();
		final MofiHandler m = launch(null);
		waitFor(() -> m._cMenuAdapter != null && m._cMenuAdapter.getCount() > 0);
		System.out.println("screen: " + m._cTitleView.getText() + ": " + rows(m));
		return m;
	}

	/**
	 * Polls for up to 10 seconds of wall time. Each turn moves the main looper on 10 ms and then
	 * sleeps 10 ms, so that network threads can post back. The condition is checked only after an
	 * idle, so waitFor(() -> true) serves as one step of the app.
	 */
	public static void waitFor(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return;
			}
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				// An interrupt ends the wait and fails like a timeout.
				break;
			}
		}
		fail("timed out");
	}

	/** Taps the row with this label. */
	public static void select(MofiHandler m, String label)
	{
		int ix = index(m, label);
		if (ix == -1)
		{
			throw new AssertionError(label + " not in " + rows(m));
		}
		// No row view is passed; the position also serves as the id.
		m.onListItemClick(m.getListView(), null, ix, ix);
	}

	/** Taps the row with this label and waits for the page of that title. */
	public static void open(MofiHandler m, String label)
	{
		select(m, label);
		waitFor(() -> m._cTitleView.getText().toString().equals(label));
	}

	public static int index(MofiHandler m, String label)
	{
		// Returns -1 when no row has this label. Rows are joined with "|", so a label that
		// contains "|" is never found.
		return Arrays.asList(rows(m).split("\\|")).indexOf(label);
	}

	/** Presses Menu and answers the ShowMenu it starts with menu entry ix, as the user's choice. */
	public static void choose(MofiHandler m, int ix)
	{
		m.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent menu = shadowOf(m).getNextStartedActivityForResult().intent;
		// Drops the menu's intent from the started activities as well, so a later
		// getNextStartedActivity returns what the choice starts.
		shadowOf(m).getNextStartedActivity();
		shadowOf(m).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("menuid", ix));
	}

	/** The text of the latest status or error message. */
	public static String toast()
	{
		Toast t = ShadowToast.getLatestToast();
		// Returns "" when no toast has been shown. The toast's view must contain R.id.msgtext.
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.msgtext)).getText().toString();
	}

	/** The labels of the list's rows. */
	public static String rows(MofiHandler m)
	{
		StringBuilder sb = new StringBuilder();
		for (String[] row : m._cMenuAdapter.m_arColumns)
		{
			// Column 0 is the label. The separator goes only between rows, so an empty list gives
			// "".
			sb.append(sb.length() > 0 ? "|" : "").append(row[0]);
		}
		return sb.toString();
	}
}
