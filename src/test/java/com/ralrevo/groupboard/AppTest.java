package com.ralrevo.groupboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app as it joins itself: Groupboard activities under Robolectric with their real network
 * threads, against the board server stand-in (stubs/server), restarted for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	static final String HOST = "www.boardhost.example";		// 127.0.0.1 through src/test/resources/hosts
	private final ArrayList<ActivityController<Groupboard>> launched = new ArrayList<>();

	static void server(String method) throws Exception
	{
		Class<?> c = ClassLoader.getSystemClassLoader().loadClass("BoardServer");
		if (method.equals("main"))
			c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		else
			c.getMethod(method).invoke(null);
	}

	@Before
	public void start_server() throws Exception
	{
		server("main");
	}

	@After
	public void stop_all() throws Exception
	{
		for (ActivityController<Groupboard> c : launched)
		{
			NetworkThread t = c.get().network_thread;
			c.pause().stop().destroy();
			t.join(5000);
		}
		server("stop");
	}

	Groupboard launch(Intent intent)
	{
		ActivityController<Groupboard> c = Robolectric.buildActivity(Groupboard.class, intent).setup();
		launched.add(c);
		idle();
		return c.get();
	}

	Groupboard launch()
	{
		return launch(null);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	// Waits for the network: the main looper's clock moves only when the test moves it
	static void wait_for(String what, BooleanSupplier condition)
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			if (i > 500)
				fail("timed out waiting for " + what);
			idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e) {}
		}
		idle();
	}

	// Fills the Connect tab's form and presses Connect
	static void connect(Groupboard gb, String host, String board, String password)
	{
		gb.set_view(1);
		idle();
		ConnectView cv = gb.viewFactory.getConnectView();
		cv.server.setText(host);
		cv.board_id.setText(board);
		cv.password.setText(password);
		cv.connect.performClick();
		idle();
	}

	Groupboard join(int board, String password)
	{
		Groupboard gb = launch();
		connect(gb, HOST, Integer.toString(board), password);
		wait_for("joining board " + board, () -> gb.connected_to_board);
		return gb;
	}

	static AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		idle();
	}

	static void touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void stroke(View v, float x1, float y1, float x2, float y2)
	{
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		touch(v, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x2, y2);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
		idle();
	}

	// What the view shows, in real pixels
	static Bitmap screen(View v)
	{
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
