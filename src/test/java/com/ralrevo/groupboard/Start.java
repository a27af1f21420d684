package com.ralrevo.groupboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start (see README): the board server stand-in, then the app under Robolectric, which joins a
 * board (-Dhost, -Dboard, -Dpassword) and reports what the screen shows, saving a picture of it.
 * Not part of the test run.
 */
public class Start extends AppTest
{
	@Test
	public void start() throws Exception
	{
		Groupboard gb = launch();
		report(gb, "Started");
		connect(gb, System.getProperty("host", HOST), System.getProperty("board", "1234"), System.getProperty("password", ""));
		// joined, an alert, or an attempt seen to begin has ended (for a while: the password prompt
		// comes just after the end)
		boolean[] began = {false};
		int[] ended = {0};
		wait_for("the connection", () -> {
			if (began[0] && !gb.connecting && !gb.connected)
				ended[0]++;
			began[0] |= gb.connecting || gb.connected;
			return gb.connected_to_board || ended[0] > 25 || (dialog() != null && dialog().isShowing());
		});
		report(gb, "After Connect");
		View screen = gb.getWindow().getDecorView();
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			screen(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/screen.png (" + screen.getWidth() + "x" + screen.getHeight() + ")");
	}

	// The whiteboard's status line as clear_overlay draws it, the tabs and any alert
	private static void report(Groupboard gb, String when)
	{
		String status = gb.connected_to_board ? gb.title + " - " + gb.num_users + " " + gb.getString(R.string.other_users_connected)
			: (gb.connecting || gb.connected) ? gb.getString(R.string.connecting_to) + " " + gb.server_host + "..." : gb.getString(R.string.not_connected);
		StringBuilder tabs = new StringBuilder();
		TabWidget w = gb.tabs;
		for (int i = 0; i < w.getTabCount(); i++)
			if (w.getChildTabViewAt(i).getVisibility() == View.VISIBLE)
				tabs.append(w.getChildTabViewAt(i).isSelected() ? "[" : " ").append(((TextView) w.getChildTabViewAt(i)).getText()).append(w.getChildTabViewAt(i).isSelected() ? "]" : " ");
		System.out.println(when + ":\n  status line: " + status + "\n  tabs: " + tabs);
		AlertDialog d = dialog();
		if (d != null && d.isShowing())
			System.out.println("  dialog: " + shadowOf(d).getTitle() + (shadowOf(d).getMessage() != null ? ": " + shadowOf(d).getMessage() : ""));
	}
}
