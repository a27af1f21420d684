/*
 * Checks chat between clients on boards of the test server: names in the user list, lines to
 * everyone, private lines, the unread count on the Chat tab, and a board without chat. users()
 * reads the names from the chat user list, skipping its first row "All", and choose() clicks a
 * name's row by the same offset. label() reads the Chat tab's label, which carries the unread
 * count. Each join_as sets the name before connecting, so the name is sent on joining.
 */
package com.ralrevo.groupboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// Chat between clients on a chat board of the stand-in
public class ChatTest extends AppTest
{
	@Test
	public void names_and_messages_reach_everyone_and_private_lines_only_the_chosen_user()
	{
		Groupboard a = join_as("Alice");
		Groupboard b = join_as("Bob");
		// each name was sent on joining: both lists show it
		wait_for("the names", () -> users(a).equals(List.of("Alice", "Bob")) && users(b).equals(List.of("Alice", "Bob")));
		say(a, "hello all");
		wait_for("the line to all", () -> chat_text(b).contains("Alice: hello all\n") && chat_text(a).contains("Alice: hello all\n"));
		tab(b, 2);
		choose(b, "Alice");
		say(b, "psst");
		// The sender's own private line shows at once, with the recipient between > and <, before
		// any network reply.
		assertTrue(chat_text(b).contains(">Alice< psst\n"));
		wait_for("the private line", () -> chat_text(a).contains("psst"));
		// The recipient's copy of the private line carries the sender's name.
		assertTrue(chat_text(a).contains("Bob"));
	}

	@Test
	public void user_list_follows_renames_and_leaves_and_private_lines_skip_others()
	{
		Groupboard a = join_as("Alice");
		Groupboard b = join_as("Bob");
		Groupboard c = join_as("Carol");
		wait_for("the names", () -> users(a).containsAll(List.of("Bob", "Carol")) && users(c).containsAll(List.of("Alice", "Bob")));
		set_name(a, "Alicia");		// renamed while joined
		wait_for("the new name", () -> users(b).contains("Alicia") && users(c).contains("Alicia"));
		// A rename replaces the old name instead of adding one, so three users remain.
		assertEquals(3, users(b).size());
		assertFalse(users(b).contains("Alice"));
		// private line to Carol, sent with the keyboard's action
		tab(a, 2);
		choose(a, "Carol");
		ChatView cv = a.viewFactory.getChatView();
		cv.chat_input.setText("for Carol");
		// The keyboard's send action sends the line just as the Send button does.
		cv.chat_input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();
		assertTrue(chat_text(a).contains(">Carol< for Carol\n"));
		wait_for("Carol's private line", () -> chat_text(c).contains("for Carol"));
		say(b, "ping");		// Bob's own line comes after anything sent to him before
		wait_for("Bob's line", () -> chat_text(b).contains("ping"));
		// Bob's own line arrives after anything sent to him earlier, so the private line's absence
		// now shows it never reached him.
		assertFalse(chat_text(b).contains("for Carol"));
		// Carol leaves: the lists drop her, and a line to her is refused
		tab(c, 1);
		c.viewFactory.getConnectView().connect.performClick();		// Disconnect
		wait_for("Carol to leave", () -> !users(a).contains("Carol") && !users(b).contains("Carol"));
		// After the rename, Alicia is listed after Bob.
		assertEquals(List.of("Bob", "Alicia"), users(b));
		say(a, "still there?");
		// Carol is still chosen on Alice's client, so the line is refused with an alert and is not
		// added to the chat text.
		alerted(a.getString(R.string.person_logged_off));
		assertFalse(chat_text(a).contains("still there?"));
	}

	@Test
	public void unread_count_on_the_chat_tab_and_server_message_as_plain_text()
	{
		Groupboard a = join(1234, "");
		// the welcome arrives while the whiteboard tab is open
		wait_for("the welcome", () -> label(a).equals("Chat (1)"));
		tab(a, 2);
		assertEquals("Chat", label(a));
		assertTrue(chat_text(a).startsWith("Welcome to Demo board\n"));
		tab(a, 0);
		Groupboard b = join(1234, "");
		say(b, "one");
		say(b, "two");
		// The count restarted at zero when the Chat tab was opened, so two lines give (2).
		wait_for("the unread lines", () -> label(a).equals("Chat (2)"));
		tab(a, 2);
		assertEquals("Chat", label(a));
		say(b, "three");
		wait_for("the line", () -> chat_text(a).contains(": three\n"));
		// Lines that arrive while the Chat tab is shown are not counted.
		assertEquals("Chat", label(a));
	}

	@Test
	public void board_without_chat_alerts()
	{
		// Board 5000 has no chat, so sending only raises an alert.
		Groupboard a = join(5000, "");
		say(a, "hello");
		alerted(a.getString(R.string.chat_not_enabled_for_groupboard));
	}

	static String label(Groupboard gb)
	{
		return ((TextView) gb.tabs.getChildTabViewAt(2)).getText().toString();
	}

	// The names the user list shows, after its "All" row
	static List<String> users(Groupboard gb)
	{
		ListAdapter l = gb.viewFactory.getChatView().user_list.getAdapter();
		ArrayList<String> names = new ArrayList<String>();
		// Starting at 1 skips the "All" row.
		for (int i = 1; i < l.getCount(); i++)
			names.add(((Map<String, String>) l.getItem(i)).get("name"));
		return names;
	}

	static void choose(Groupboard gb, String name)
	{
		// The +1 steps over the "All" row; a name not in the list gives index 0, which picks
		// "All".
		int i = users(gb).indexOf(name) + 1;
		gb.viewFactory.getChatView().user_list.performItemClick(null, i, i);
		idle();
	}
}
