package com.ralrevo.groupboard;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;

// With "Use tunnelling" on, the whole session runs over HTTP through the board host's relay
public class TunnelTest extends AppTest
{
	@Test
	public void session_runs_through_the_tunnel() throws Exception
	{
		Groupboard gb = launch();
		((ConnectView) tab(gb, 1)).tunnelling.performClick();
		connect(gb, HOST, "1234", "");
		wait_for("joining through the tunnel", () -> gb.connected_to_board);
		// the other client connects directly (the preferences are shared)
		Groupboard other = launch();
		((ConnectView) tab(other, 1)).tunnelling.performClick();
		connect(other, HOST, "1234", "");
		wait_for("the other client", () -> other.connected_to_board && gb.num_users == 1);

		// idle, the tunnel asks the relay now and then, not in a tight loop
		long before = http_requests();
		Thread.sleep(1000);
		long requests = http_requests() - before;
		assertTrue("relay requests in 1 s: " + requests, requests > 0 && requests < 50);

		stroke(wb(gb), 60, 200, 200, 200);
		wait_for("our stroke on the other client", () -> Color.red(px(other, 130, 200)) < 128);
		stroke(wb(other), 60, 300, 200, 300);
		wait_for("the other client's stroke", () -> Color.red(px(gb, 130, 300)) < 128);

		tab(gb, 2);
		say(gb, "hello from the tunnel");
		wait_for("our chat on the other client", () -> chat_text(other).contains("hello from the tunnel"));
		tab(other, 2);
		say(other, "hello back");
		wait_for("the other client's chat", () -> chat_text(gb).contains("hello back"));
	}

	// HTTP requests the board server stand-in has answered so far
	private static long http_requests() throws Exception
	{
		return ((ThreadPoolExecutor) field(stand_in(), "pool")).getCompletedTaskCount();
	}
}
