package com.ralrevo.groupboard;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

// Job 19: with "Use tunnelling" on, the whole session runs over HTTP through the board host's relay
public class TunnelTest extends AppTest
{
	@Test
	public void session_runs_through_the_tunnel() throws Exception
	{
		Groupboard gb = launch();
		gb.set_view(1);
		idle();
		gb.viewFactory.getConnectView().tunnelling.performClick();
		connect(gb, HOST, "1234", "");
		wait_for("joining through the tunnel", () -> gb.connected_to_board);
		// the other client connects directly (the preferences are shared)
		Groupboard other = launch();
		other.set_view(1);
		idle();
		other.viewFactory.getConnectView().tunnelling.performClick();
		connect(other, HOST, "1234", "");
		wait_for("the other client", () -> other.connected_to_board && gb.num_users == 1);

		// idle, the tunnel asks the relay now and then, not in a tight loop
		long before = http_requests();
		Thread.sleep(1000);
		long requests = http_requests() - before;
		assertTrue("relay requests in 1 s: " + requests, requests > 0 && requests < 50);

		WhiteboardView wb = gb.viewFactory.getWhiteboardView(), other_wb = other.viewFactory.getWhiteboardView();
		stroke(wb, 60, 200, 200, 200);
		wait_for("our stroke on the other client", () -> dark(other_wb, 130, 200));
		stroke(other_wb, 60, 300, 200, 300);
		wait_for("the other client's stroke", () -> dark(wb, 130, 300));

		chat(gb, "hello from the tunnel");
		wait_for("our chat on the other client", () -> chat_text(other).contains("hello from the tunnel"));
		chat(other, "hello back");
		wait_for("the other client's chat", () -> chat_text(gb).contains("hello back"));
	}

	private static boolean dark(WhiteboardView wb, int x, int y)
	{
		return Color.red(screen(wb).getPixel(x, y)) < 128;
	}

	private static void chat(Groupboard gb, String text)
	{
		gb.set_view(2);
		idle();
		ChatView cv = gb.viewFactory.getChatView();
		cv.chat_input.setText(text);
		cv.send_button.performClick();
		idle();
	}

	private static String chat_text(Groupboard gb)
	{
		return gb.viewFactory.getChatView().chat_text.getText().toString();
	}

	// HTTP requests the board server stand-in has answered so far
	private static long http_requests() throws Exception
	{
		Field pool = ClassLoader.getSystemClassLoader().loadClass("BoardServer").getDeclaredField("pool");
		pool.setAccessible(true);
		return ((ThreadPoolExecutor) pool.get(null)).getCompletedTaskCount();
	}
}
