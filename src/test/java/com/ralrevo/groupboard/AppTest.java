package com.ralrevo.groupboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as it joins itself: Groupboard activities under Robolectric with their real network
 * threads, against the board server stand-in (stubs/server), restarted for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	static final String HOST = "www.boardhost.example";		// 127.0.0.1 through src/test/resources/hosts
	private final ArrayList<ActivityController<Groupboard>> launched = new ArrayList<>();

	static Class<?> stand_in() throws Exception
	{
		return ClassLoader.getSystemClassLoader().loadClass("BoardServer");
	}

	// A field of the stand-in's state (o: an object of it, or its class for a static field)
	static Object field(Object o, String name) throws Exception
	{
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	static void server(String method) throws Exception
	{
		Class<?> c = stand_in();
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
		later(50);
	}

	static void later(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

	// Shows tab n (0 Whiteboard, 1 Connect, 2 Chat, 3 Options, 4 Admin), as its label's click does
	static View tab(Groupboard gb, int n)
	{
		gb.set_view(n);
		idle();
		return gb.viewFactory.getTabView(n);
	}

	static void click(View parent, int id)
	{
		parent.findViewById(id).performClick();
		idle();
	}

	// Fills the Connect tab's form and presses Connect
	static void connect(Groupboard gb, String host, String board, String password)
	{
		tab(gb, 1);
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

	// Options tab: the name is saved and sent when the field loses focus
	static void set_name(Groupboard gb, String name)
	{
		OptionsView ov = (OptionsView) tab(gb, 3);
		ov.name.requestFocus();
		ov.name.setText(name);
		ov.width.requestFocus();
		idle();
	}

	Groupboard join_as(String name)
	{
		Groupboard gb = launch();
		set_name(gb, name);
		connect(gb, HOST, "1234", "");
		wait_for(name + " joining", () -> gb.connected_to_board);
		return gb;
	}

	static void say(Groupboard gb, String text)
	{
		ChatView cv = gb.viewFactory.getChatView();
		cv.chat_input.setText(text);
		cv.send_button.performClick();
		idle();
	}

	static String chat_text(Groupboard gb)
	{
		return gb.viewFactory.getChatView().chat_text.getText().toString();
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

	// The latest alert's message, "" if none
	static String message()
	{
		AlertDialog d = dialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	static String text(AlertDialog d)
	{
		return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	// Waits for an alert, returns its message and dismisses it
	static String alert_text()
	{
		wait_for("an alert", () -> dialog() != null && dialog().isShowing());
		AlertDialog d = dialog();
		String text = String.valueOf(shadowOf(d).getMessage());
		d.dismiss();
		idle();
		return text;
	}

	// Waits for a shown alert with this message, then closes it
	static void alerted(String msg)
	{
		wait_for("the alert \"" + msg + "\"", () -> shown(msg) != null);
		shown(msg).dismiss();
		idle();
	}

	private static Dialog shown(String msg)
	{
		for (Dialog d : ShadowDialog.getShownDialogs())
		{
			TextView t = d.findViewById(android.R.id.message);
			if (d.isShowing() && t != null && msg.equals(t.getText().toString()))
				return d;
		}
		return null;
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

	static WhiteboardView wb(Groupboard gb)
	{
		return gb.viewFactory.getWhiteboardView();
	}

	// The drawing options panel, opened by its button at the whiteboard's bottom left
	static DrawingToolsView panel(Groupboard gb)
	{
		touch(wb(gb), MotionEvent.ACTION_DOWN, 10, wb(gb).getHeight() - 10);
		idle();
		return gb.viewFactory.getDrawingToolsView();
	}

	static void button(Groupboard gb, int id)
	{
		click(panel(gb), id);
	}

	// What the view shows, in real pixels
	static Bitmap screen(View v)
	{
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static int px(Groupboard gb, int x, int y)
	{
		return screen(wb(gb)).getPixel(x, y);
	}
}
