/*
 * Robolectric tests for the board finder, bookmarks, board creation and e-mail invitations, driven
 * through the app's tabs with AppTest's launch, join and dialog helpers. The finder is reached
 * from tab 1: open_find clicks Find, accepts the warning and hands back the results ListView,
 * which rows flattens into "title|users or visits" strings read from columns 1 and 2 of each
 * Cursor row. Replies from the test server arrive asynchronously, so network steps poll with
 * wait_for, while idle runs the queued UI work after each click.
 */
package com.ralrevo.groupboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// Find boards, create a board, invite by e-mail
public class FindTest extends AppTest
{
	static View find_button(Groupboard gb)
	{
		return tab(gb, 1).findViewById(R.id.find_boards);
	}

	/**
	 * Expects the finder warning to be the current dialog after the click; once warning_given is
	 * stored no new dialog appears and dialog() returns the last one shown, as the first test
	 * checks with assertSame.
	 */
	static ListView open_find(Groupboard gb)
	{
		find_button(gb).performClick();
		idle();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		return gb.viewFactory.getFindView().findViewById(R.id.list_results);
	}

	// Each row of the finder's list as "title|users or visits"
	static List<String> rows(ListView list)
	{
		ArrayList<String> rows = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// getItem hands back the adapter's Cursor moved to row i, so each row is read right after
		// positioning; for a bookmark, column 2 is empty, giving "Private board|".
		for (int i = 0; i < a.getCount(); i++)
			rows.add(((Cursor) a.getItem(i)).getString(1) + "|" + ((Cursor) a.getItem(i)).getString(2));
		return rows;
	}

	static void choose(ListView list, int pos)
	{
		// A null row view is enough here, since the item click listener is given the position and
		// the id as pos.
		list.performItemClick(null, pos, pos);
		idle();
	}

	@Test
	public void find_warning_cancel_asks_again_ok_opens_and_is_remembered()
	{
		Groupboard gb = launch();
		View find = find_button(gb);
		find.performClick();
		idle();
		AlertDialog warning = dialog();
		assertEquals(gb.getString(R.string.find_warning), message());
		press(warning, AlertDialog.BUTTON_NEGATIVE);
		// A detached finder has no parent, so a null parent means Cancel on the warning left it
		// unopened.
		assertNull(gb.viewFactory.getFindView().getParent());
		find.performClick();
		idle();
		AlertDialog again = dialog();
		assertTrue(again != warning && again.isShowing());
		press(again, AlertDialog.BUTTON_POSITIVE);
		FindView fv = gb.viewFactory.getFindView();
		assertTrue(fv.isShown());
		// Accepting the warning stores warning_given, which is why the later click at the end of
		// this test opens the finder without asking.
		assertTrue(gb.getPreferences(0).getBoolean("warning_given", false));
		fv.findViewById(R.id.cancel_button).performClick();
		idle();
		assertNull(fv.getParent());
		find.performClick();		// remembered: no warning this time
		idle();
		assertSame(again, dialog());
		assertTrue(fv.isShown());
	}

	@Test
	public void hide_in_the_warning_hides_find_for_good()
	{
		Groupboard gb = launch();
		View find = find_button(gb);
		find.performClick();
		idle();
		AlertDialog warning = dialog();
		// The neutral button is the warning's Hide choice; after it, clicking Find shows no dialog
		// and no finder.
		press(warning, AlertDialog.BUTTON_NEUTRAL);
		find.performClick();
		idle();
		assertSame(warning, dialog());
		assertNull(gb.viewFactory.getFindView().getParent());
		assertTrue(gb.getPreferences(0).getBoolean("hide_find", false));
		// A fresh launch reads hide_find and starts with the Find button gone.
		assertEquals(View.GONE, find_button(launch()).getVisibility());		// at the next start
	}

	@Test
	public void bookmarks_list_joined_boards_open_and_delete_by_long_press()
	{
		// Joining with a password bookmarks the board with it; disconnecting first means choosing
		// the bookmark must connect again on its own.
		Groupboard gb = join(2000, "secret");
		gb.viewFactory.getConnectView().connect.performClick();		// Disconnect
		wait_for("disconnecting", () -> !gb.connected);
		ListView list = open_find(gb);
		assertEquals(List.of("Private board|"), rows(list));
		choose(list, 0);		// joins with the bookmarked password
		wait_for("joining from the bookmark", () -> gb.connected_to_board && gb.board_id == 2000);
		assertNull(gb.viewFactory.getFindView().getParent());
		list = open_find(gb);
		// The long-click listener is called directly with a null view, then its confirmation is
		// accepted to delete row 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		idle();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		// With the bookmark gone, the password lookup falls back to an empty string.
		assertEquals("", gb.get_board_password_from_bookmarks(2000));
	}

	@Test
	public void who_top_and_search_lists_fill_from_the_board_host_and_connect() throws Exception
	{
		Groupboard gb = launch();
		ListView list = open_find(gb);
		FindView fv = gb.viewFactory.getFindView();
		View who = fv.findViewById(R.id.who), top = fv.findViewById(R.id.top);
		// With the test server stopped, pressing Who's on must fail and show the download error
		// alert.
		server("stop");
		touch(who, MotionEvent.ACTION_DOWN, 5, 5);
		wait_for("the download alert", () -> message().equals(gb.getString(R.string.error_downloading_data)));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		server("main");
		// A second client on the board makes Who's on report one user.
		join(1234, "");
		touch(who, MotionEvent.ACTION_DOWN, 5, 5);
		wait_for("who's on", () -> rows(list).equals(List.of("Demo board|1 users")));
		touch(top, MotionEvent.ACTION_DOWN, 5, 5);
		// The top list holds six boards, the board in use first by its user count, the rest by
		// visits per week.
		wait_for("top boards", () -> rows(list).size() == 6);
		assertEquals("Demo board|1 users", rows(list).get(0));
		assertTrue(rows(list).containsAll(List.of("Quiet board|0 visits per week", "Small & full board|0 visits per week")));
		EditText search = fv.findViewById(R.id.search_input);
		search.setText("quiet");
		// Firing the search editor action runs the query on the typed text, as the keyboard's
		// search key would.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		wait_for("search results", () -> rows(list).equals(List.of("Quiet board|0 visits per week")));
		choose(list, 0);
		wait_for("joining the result", () -> gb.connected_to_board && gb.board_id == 5000);
	}

	@Test
	public void create_board_free_registers_bookmarks_and_joins_trial_opens_product_page()
	{
		Groupboard gb = launch();
		View create = tab(gb, 1).findViewById(R.id.create_board);
		create.performClick();
		idle();
		// Item 1 of the create dialog is the trial, which only opens a web page; item 0 is the
		// free board, which asks for a title.
		shadowOf(dialog()).clickOnItem(1);
		Intent page = shadowOf(gb).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://www.board-vendor.example/products/newboard_android.shtml", page.getDataString());
		create.performClick();
		idle();
		shadowOf(dialog()).clickOnItem(0);
		idle();
		AlertDialog title = dialog();
		((EditText) shadowOf(title).getView()).setText("Team plans");
		press(title, AlertDialog.BUTTON_POSITIVE);
		wait_for("joining the new board", () -> gb.connected_to_board);
		assertEquals("Team plans", gb.title);
		ConnectView cv = gb.viewFactory.getConnectView();
		assertEquals(HOST, cv.server.getText().toString());
		assertEquals(Integer.toString(gb.board_id), cv.board_id.getText().toString());
		// The new board's bookmark row is marked as created by us, so the query yields "Y" and the
		// title.
		assertEquals("Y Team plans", DatabaseUtils.stringForQuery(new BookmarksOpenHelper(gb).getReadableDatabase(),
			"SELECT created_by_us || ' ' || title FROM bookmarks WHERE board_id=?", new String[] {Integer.toString(gb.board_id)}));
	}

	/**
	 * Returns null when Invite starts no activity, which is what happens with no board entered;
	 * otherwise unwraps the mail intent from the chooser and returns its body after checking the
	 * subject.
	 */
	static CharSequence invite(Groupboard gb)
	{
		gb.viewFactory.getConnectView().invite.performClick();
		idle();
		Intent chooser = shadowOf(gb).getNextStartedActivity();
		if (chooser == null)
			return null;
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(gb.getString(R.string.invitation_to_connect), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		return mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void invite_holds_the_web_link_or_the_groupboard_link_and_alerts_without_board()
	{
		Groupboard gb = launch();
		tab(gb, 1);
		assertNull(invite(gb));
		assertEquals(gb.getString(R.string.must_enter_board_id), message());
		connect(gb, HOST, "1234", "");
		wait_for("joining", () -> gb.connected_to_board);
		assertTrue(invite(gb).toString().contains("http://www.board-vendor.example/gb/1234"));
		gb.viewFactory.getConnectView().connect.performClick();
		wait_for("disconnecting", () -> !gb.connected);
		connect(gb, "127.0.0.1", "1234", "");
		wait_for("joining by address", () -> gb.connected_to_board);
		// A board joined by IP address gets a link in the app's own scheme, built from the address
		// and the board id, as the invitation's only URLSpan.
		URLSpan[] links = ((Spanned) invite(gb)).getSpans(0, 1000, URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("groupboard://127.0.0.1/1234", links[0].getURL());
	}
}
