package com.ralrevo.groupboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

// Connecting, password-protected boards, auto-connect and invite links,
// server messages and a lost connection
public class ConnectTest extends AppTest
{
	// The Connect tab joins a board, a second client is counted, Disconnect leaves
	@Test
	public void connects_to_a_board_and_disconnects()
	{
		Groupboard gb = launch();
		ConnectView cv = gb.viewFactory.getConnectView();
		connect(gb, HOST, "1234", "");
		wait_for("joining", () -> gb.connected_to_board);
		assertEquals("Demo board", gb.title);
		assertEquals(0, gb.num_users);
		assertTrue(wb(gb).isShown());
		assertEquals("Disconnect", cv.connect.getText().toString());
		assertArrayEquals(new String[] {HOST, "Demo board", ""}, bookmark(gb, 1234));
		Groupboard other = join(1234, "");
		assertEquals(1, other.num_users);
		wait_for("the other user", () -> gb.num_users == 1);
		tab(gb, 1);
		cv.connect.performClick();
		wait_for("disconnecting", () -> !gb.connected);
		assertFalse(gb.connected_to_board || gb.connecting);
		assertEquals("Connect", cv.connect.getText().toString());
		wait_for("the other client to see us leave", () -> other.num_users == 0);
	}

	// Cancel while the server is silent ends the attempt without an error
	@Test
	public void cancel_while_connecting() throws Exception
	{
		server("stop");
		try (ServerSocket silent = listen(41211))		// takes the connection, never answers
		{
			silent.setSoTimeout(20000);
			Groupboard gb = launch();
			ConnectView cv = gb.viewFactory.getConnectView();
			connect(gb, HOST, "1234", "");
			Socket request = silent.accept();
			new DataInputStream(request.getInputStream()).readFully(new byte[8]);	// 8, short, int board id, byte
			Thread.sleep(200);		// the client now waits for the answer
			wait_for("connecting", () -> gb.connecting);
			assertEquals("Cancel", cv.connect.getText().toString());
			cv.connect.performClick();
			// the network thread ends its attempt (no tunnelling retry after a cancel)
			AtomicBoolean done = new AtomicBoolean();
			gb.network_thread.handler.post(() -> done.set(true));
			wait_for("the attempt to end", done::get);
			assertFalse(gb.connecting || gb.connected);
			assertEquals("Connect", cv.connect.getText().toString());
			assertTrue(dialog() == null || !dialog().isShowing());
			request.close();
		}
	}

	// Empty board id or server, or an id too long for a number
	@Test
	public void empty_fields_and_a_too_long_board_id_alert()
	{
		Groupboard gb = launch();
		connect(gb, HOST, "", "");
		assertEquals("Please enter a board ID.", alert_text());
		connect(gb, HOST, "99999999999", "");
		assertEquals("Please enter a board ID.", alert_text());
		connect(gb, "", "1234", "");
		assertEquals("Please enter a server.", alert_text());
		assertFalse(gb.connecting || gb.connected);
	}

	// No board server: the direct connection fails, the tunnel is tried, then the error shows
	@Test
	public void unreachable_server_alerts_after_tunnelling_retry() throws Exception
	{
		server("stop");
		try (ServerSocket web = listen(80))
		{
			web.setSoTimeout(20000);
			Groupboard gb = launch();
			connect(gb, HOST, "1234", "");
			try (Socket s = web.accept())
			{
				String request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				assertTrue(request, request.startsWith("POST /tunnel/open?port=41211 "));
				s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			assertEquals("Could not connect to the server.", alert_text());
			assertFalse(gb.connecting || gb.connected);
			assertEquals("Connect", gb.viewFactory.getConnectView().connect.getText().toString());
		}
	}

	// No password, then a wrong one, bring the prompt; the right one joins and is remembered
	@Test
	public void password_prompt_joins_and_remembers()
	{
		Groupboard gb = launch();
		connect(gb, HOST, "2000", "");
		answer_prompt("wrong");
		answer_prompt("secret");
		wait_for("joining", () -> gb.connected_to_board);
		assertEquals("Private board", gb.title);
		assertEquals("secret", gb.getPreferences(Context.MODE_PRIVATE).getString("password", ""));
		assertArrayEquals(new String[] {HOST, "Private board", "secret"}, bookmark(gb, 2000));
		// the Connect tab shows it: Disconnect, then Connect joins without the prompt
		ConnectView cv = gb.viewFactory.getConnectView();
		tab(gb, 1);
		cv.connect.performClick();
		wait_for("disconnecting", () -> !gb.connected);
		cv.connect.performClick();
		wait_for("joining again", () -> gb.connected_to_board);
		assertEquals("secret", gb.getPreferences(Context.MODE_PRIVATE).getString("password", ""));
	}

	// A full board (6000 takes one user)
	@Test
	public void full_board_alerts()
	{
		Groupboard first = join(6000, "");
		Groupboard gb = launch();
		connect(gb, HOST, "6000", "");
		assertEquals("The board is full.", alert_text());
		not_connected(gb);
		assertTrue(first.connected_to_board);
	}

	// An error string from the server (a banned address)
	@Test
	@SuppressWarnings("unchecked")
	public void server_error_alerts() throws Exception
	{
		Method find = stand_in().getDeclaredMethod("find", int.class);
		find.setAccessible(true);
		((List<String>) field(find.invoke(null, 1234), "bans")).add("127.0.0.1");
		Groupboard gb = launch();
		connect(gb, HOST, "1234", "");
		assertEquals("You are banned from this board", alert_text());
		not_connected(gb);
	}

	// The server goes away under a joined board; the next thing sent finds the socket gone
	@Test
	public void lost_connection_alerts() throws Exception
	{
		Groupboard gb = join(1234, "");
		server("stop");
		stroke(wb(gb), 60, 200, 200, 220);
		assertEquals("Lost the connection to the server.", alert_text());
		not_connected(gb);
	}

	// "Auto connect" joins the saved board at start; a groupboard:// link joins its board
	@Test
	public void auto_connect_and_invite_link()
	{
		Groupboard first = launch();
		connect(first, HOST, "1234", "");
		first.viewFactory.getConnectView().auto_connect.performClick();
		Groupboard gb = launch();
		wait_for("auto connect", () -> gb.connected_to_board);
		assertEquals(1234, gb.board_id);
		Groupboard linked = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("groupboard://" + HOST + "/5000")));
		wait_for("the link's board", () -> linked.connected_to_board);
		assertEquals(5000, linked.board_id);
		assertEquals("Quiet board", linked.title);
		assertEquals(HOST, linked.server_host);
	}

	private static void not_connected(Groupboard gb)
	{
		wait_for("not connected", () -> !gb.connected && !gb.connecting);
		assertFalse(gb.connected_to_board);
		assertEquals("Connect", gb.viewFactory.getConnectView().connect.getText().toString());
	}

	// Types into the password prompt (shown by the network thread) and presses OK
	private static void answer_prompt(String password)
	{
		wait_for("the password prompt", () -> dialog() != null && dialog().isShowing() && "Enter password".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		AlertDialog d = dialog();
		edit_text(d.getWindow().getDecorView()).setText(password);
		press(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static EditText edit_text(View v)
	{
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			EditText e = edit_text(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	// The bookmark row of a board: host, title, password
	private static String[] bookmark(Groupboard gb, int board_id)
	{
		SQLiteDatabase db = new BookmarksOpenHelper(gb).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT server_host, title, password FROM bookmarks WHERE board_id=?", new String[] {Integer.toString(board_id)});
		String[] row = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
		c.close();
		db.close();
		return row;
	}

	// The port as soon as the stopped stand-in has let it go
	private static ServerSocket listen(int port)
	{
		ServerSocket[] ss = new ServerSocket[1];
		wait_for("port " + port, () -> {
			try
			{
				ss[0] = new ServerSocket(port);
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		});
		return ss[0];
	}
}
