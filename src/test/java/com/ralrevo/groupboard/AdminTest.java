/*
 * Drives the board administration features through the app's own screens against the test board
 * server, with one or two clients per test. Each test starts from admin(), which joins a board
 * with the password "admin" and waits until the client reports admin rights. It then works the
 * Admin tab (tab 4) and checks what the admin client and any other client end up showing. The main
 * looper only moves when the test idles it, so every effect that crosses the network is awaited
 * with wait_for before anything is asserted about it.
 */
package com.ralrevo.groupboard;

import static com.ralrevo.groupboard.ChatTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// Administering a board from the Admin tab
public class AdminTest extends AppTest
{
	@Test
	public void admin_disables_drawing_clearing_and_loading_for_others_and_sees_who_drew()
	{
		Groupboard a = admin(1234);
		// The Admin tab and the chat's Ban button are visible only because this client joined with
		// the admin password.
		assertEquals(View.VISIBLE, a.tabs.getChildTabViewAt(4).getVisibility());
		assertEquals(View.VISIBLE, a.viewFactory.getChatView().ban_button.getVisibility());
		Groupboard b = join_as("Bob");
		// Row 1 is the first row after "All"; the wait also requires its "ip" entry, so the
		// address is known before the drawlog is checked at the end.
		wait_for("Bob's address in the chat", () -> users(a).contains("Bob")
			&& "127.0.0.1".equals(((Map<String, String>) a.viewFactory.getChatView().user_list.getAdapter().getItem(1)).get("ip")));
		View av = tab(a, 4);
		click(av, R.id.disable_clearing);
		click(av, R.id.disable_loading);
		// The boxes are ticked on the admin's client but take effect on Bob's, so his flags are
		// awaited before his buttons are tried.
		wait_for("clearing and loading disabled", () -> b.clear_disabled && b.load_disabled);
		button(b, R.id.clear_button);
		alerted(b.getString(R.string.clearing_temp_disabled));
		button(b, R.id.load_button);
		alerted(b.getString(R.string.loading_temp_disabled));
		click(av, R.id.disable_drawing);
		wait_for("drawing disabled", () -> b.draw_disabled);
		WhiteboardView wb = wb(b);
		stroke(wb, 100, 150, 200, 250);
		alerted(b.getString(R.string.drawing_temp_disabled));
		// Clicking each box a second time unticks it, so all three kinds of action are allowed
		// again.
		for (int box : new int[] {R.id.disable_clearing, R.id.disable_loading, R.id.disable_drawing})
			click(av, box);
		wait_for("all enabled again", () -> !b.clear_disabled && !b.load_disabled && !b.draw_disabled);
		stroke(wb, 100, 150, 200, 250);
		// The admin's drawlog gets an entry only once Bob's stroke has reached it, and the drawlog
		// button then alerts his name with his address.
		wait_for("Bob's line", () -> !a.get_drawlog().isEmpty());
		click(av, R.id.view_drawlog_button);
		alerted("Bob 127.0.0.1");
	}

	@Test
	public void board_info_refuses_mismatched_confirmations_and_saves_the_rest()
	{
		Groupboard a = admin(1234);
		click(tab(a, 4), R.id.edit_boardinfo_button);
		EditBoardInfoView v = a.viewFactory.getEditBoardInfoView();
		// The form is filled from the server's answer, so it is empty until the title arrives.
		wait_for("the board info", () -> text(v, R.id.title).equals("Demo board"));
		assertEquals("admin", text(v, R.id.admin_password));
		set(v, R.id.title, "Renamed board");
		set(v, R.id.password, "pw");
		set(v, R.id.password_confirm, "px");
		// Mismatched confirmations raise an alert and keep the form open; a non-null parent means
		// it is still attached.
		v.findViewById(R.id.save_button).performClick();
		alerted(a.getString(R.string.passwords_do_not_match));
		assertNotNull(v.getParent());
		set(v, R.id.password_confirm, "pw");
		set(v, R.id.admin_password, "boss");
		set(v, R.id.admin_password_confirm, "bos");
		v.findViewById(R.id.save_button).performClick();
		alerted(a.getString(R.string.admin_passwords_do_not_match));
		assertNotNull(v.getParent());
		set(v, R.id.admin_password_confirm, "boss");
		// With both pairs matching, Save closes the form, so its parent becomes null.
		v.findViewById(R.id.save_button).performClick();
		idle();
		assertNull(v.getParent());
		// Disconnect and Connect again with what the form now holds: still admin, new title
		tab(a, 1);
		ConnectView cv = a.viewFactory.getConnectView();
		cv.connect.performClick();
		wait_for("disconnecting", () -> !a.connected);
		// The Connect form now holds the new admin password, so pressing Connect again joins as
		// admin under the new title.
		assertEquals("boss", cv.password.getText().toString());
		cv.connect.performClick();
		wait_for("joining as admin", () -> a.connected_to_board && a.we_are_admin);
		assertEquals("Renamed board", a.title);
	}

	@Test
	public void ban_list_adds_deletes_and_saves_and_a_banned_address_cannot_join()
	{
		Groupboard a = admin(1234);
		EditBanlistView v = ban_list(a);
		Button save = v.findViewById(R.id.save_button);
		// Save stays disabled until the server's ban list has arrived.
		assertFalse(save.isEnabled());		// until the list arrives
		wait_for("the ban list", save::isEnabled);
		add(v, "10.0.0.9");
		add(v, "127.0.0.1");
		ListView l = v.findViewById(R.id.ban_list);
		int i = entries(v).indexOf("10.0.0.9");
		// The row's position is passed as both position and id; the long click opens a delete
		// confirmation, which Yes accepts.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, i);
		idle();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(entries(v).contains("10.0.0.9"));
		save.performClick();
		idle();
		assertNull(v.getParent());
		// Reopening the view fetches the list from the server again, so the wait proves that the
		// save reached the server.
		EditBanlistView again = ban_list(a);
		wait_for("the saved list", () -> entries(again).equals(List.of("127.0.0.1")));
		Groupboard b = launch();
		connect(b, HOST, "1234", "");
		alerted("You are banned from this board");
		assertFalse(b.connected_to_board);
	}

	@Test
	public void ban_list_keeps_an_entry_added_before_the_list_arrives()
	{
		Groupboard a = admin(1234);
		EditBanlistView v = ban_list(a);
		wait_for("the ban list", v.findViewById(R.id.save_button)::isEnabled);
		add(v, "10.0.0.1");
		click(v, R.id.save_button);
		// With the handler paused, the second view's entry is added before the server's list is
		// delivered, and Save stays disabled meanwhile.
		a.handler.pause();		// the server's list is held back, as on a slow network
		EditBanlistView again = ban_list(a);
		add(again, "10.0.0.9");
		assertFalse(again.findViewById(R.id.save_button).isEnabled());
		a.handler.resume();
		// After resume, the arriving list comes first and the early entry follows it instead of
		// being overwritten.
		wait_for("the list and the entry", () -> entries(again).equals(List.of("10.0.0.1", "10.0.0.9")));
		click(again, R.id.save_button);
		EditBanlistView third = ban_list(a);
		wait_for("the saved list", () -> entries(third).equals(List.of("10.0.0.1", "10.0.0.9")));
	}

	@Test
	public void ban_in_chat_drops_that_user()
	{
		Groupboard a = admin(1234);
		Groupboard b = join_as("Bob");
		wait_for("Bob", () -> users(a).contains("Bob"));
		tab(a, 2);
		// With Bob's row chosen, Ban asks for confirmation; Yes alerts Bob and drops him from the
		// admin's list.
		ChatTest.choose(a, "Bob");
		a.viewFactory.getChatView().ban_button.performClick();
		idle();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		alerted("You have been banned");
		wait_for("Bob to be dropped", () -> !users(a).contains("Bob") && !b.connected);
	}

	@Test
	public void upgrade_offer_only_on_free_boards_other_than_board_1() throws Exception
	{
		// the stand-in again, with a free board 1 added to its boards
		Path boards = Files.createTempFile("boards", ".txt");
		// Board 1 is added to a temporary copy of the boards file, and the server's main is run
		// again with that copy and the images directory.
		Files.writeString(boards, Files.readString(Paths.get("stubs/server/boards.txt")) + "\n1|Board one||admin|cf|20\n");
		stand_in().getMethod("main", String[].class).invoke(null, (Object) new String[] {boards.toString(), "stubs/server/images"});
		Files.delete(boards);
		Groupboard free = admin(4000);
		// Board 4000 is a free board, so its admin sees the upgrade button, which opens a browser
		// intent.
		wait_for("the free board", () -> free.is_free_board);
		assertEquals(View.VISIBLE, upgrade(free).getVisibility());
		upgrade(free).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(free).getNextStartedActivity().getAction());
		// Board 1234 is not free, and board 1 is free but still gets no upgrade button.
		assertEquals(View.INVISIBLE, upgrade(admin(1234)).getVisibility());
		Groupboard one = admin(1);
		wait_for("board 1", () -> one.is_free_board);
		assertEquals(View.INVISIBLE, upgrade(one).getVisibility());
	}

	Groupboard admin(int board)
	{
		// Being joined is not enough, because admin rights are reported separately, so the helper
		// also waits for we_are_admin.
		Groupboard gb = join(board, "admin");
		wait_for("admin", () -> gb.we_are_admin);
		return gb;
	}

	static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void set(View v, int id, String text)
	{
		((TextView) v.findViewById(id)).setText(text);
	}

	static View upgrade(Groupboard gb)
	{
		// The Admin tab is shown first so that its view exists before the button is looked up.
		return tab(gb, 4).findViewById(R.id.upgrade_button);
	}

	// Opens the ban list; its Save button is checked before anything more runs on the main looper
	static EditBanlistView ban_list(Groupboard gb)
	{
		tab(gb, 4).findViewById(R.id.edit_banlist_button).performClick();
		return gb.viewFactory.getEditBanlistView();
	}

	static void add(EditBanlistView v, String address)
	{
		// Idling lets the add dialog show; its content view is the EditText that receives the
		// address.
		v.findViewById(R.id.add_button).performClick();
		idle();
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(address);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	static List<String> entries(EditBanlistView v)
	{
		// The entries are read from the list's adapter in its own order, not from the rows on
		// screen.
		ListView l = v.findViewById(R.id.ban_list);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			list.add((String) l.getAdapter().getItem(i));
		return list;
	}
}
