package com.ralrevo.groupboard;

import static com.ralrevo.groupboard.DrawTest.draw;
import static com.ralrevo.groupboard.DrawTest.pinch;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Message;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

// Designer boards (board 3000) between two clients
public class DesignerTest extends AppTest
{
	static final int RED = WhiteboardView.COLOUR_RED, BLUE = WhiteboardView.COLOUR_BLUE;

	// A 40-pixel filled square with its top left corner at x, y
	static void square(Groupboard g, int col, int x, int y)
	{
		draw(g, 13, col, x, y, x + 40, y + 40);
	}

	// The next (+1) or previous (-1) page button, either side of the page number at the bottom centre
	static void page(Groupboard g, int direction)
	{
		WhiteboardView w = wb(g);
		touch(w, MotionEvent.ACTION_DOWN, w.getWidth() / 2 + direction * 40, w.getHeight() - 18);
		idle();
	}

	// Sends an item as the drawing tools do (TRANSMIT_SHAPE); the fields not given are 0 and the text empty
	static void send_item(Groupboard g, Map<String, Object> fields)
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (String k : "size x y width height col item_id".split(" "))
			m.put(k, 0);
		m.put("text", "");
		m.putAll(fields);
		g.network_thread.handler.sendMessage(Message.obtain(g.network_thread.handler, messages.TRANSMIT_SHAPE, m));
	}

	@Test
	public void pages_change_on_both_clients_and_others_insert_and_clear_pages()
	{
		Groupboard a = join(3000, ""), b = join(3000, "");
		square(a, RED, 100, 100);
		wait_for("B to show the square", () -> px(b, 120, 120) == Color.RED);
		page(a, 1);
		assertEquals(Color.WHITE, px(a, 120, 120));
		wait_for("B to go to page 2", () -> px(b, 120, 120) == Color.WHITE);
		square(a, BLUE, 200, 200);
		wait_for("B to show page 2's square", () -> px(b, 220, 220) == Color.BLUE);
		page(a, -1);
		assertEquals(Color.RED, px(a, 120, 120));
		assertEquals(Color.WHITE, px(a, 220, 220));
		wait_for("B to go back to page 1", () -> px(b, 120, 120) == Color.RED && px(b, 220, 220) == Color.WHITE);

		// B inserts a page before page 1 (INSERT_PANEL): A's page 1 moves on to page 2
		send_item(b, Map.of("tool", whiteboard_protocol.INSERT_PANEL));
		wait_for("A to show the new empty page", () -> px(a, 120, 120) == Color.WHITE);
		page(a, 1);
		assertEquals(Color.RED, px(a, 120, 120));
		// B clears its current page, and so A's
		button(b, R.id.clear_button);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		wait_for("A's page to be cleared", () -> px(a, 120, 120) == Color.WHITE);
	}

	@Test
	public void selections_move_and_delete_undo_laser_pointer_and_zoom()
	{
		Groupboard a = join(3000, ""), b = join(3000, "");
		square(a, RED, 100, 100);
		square(a, BLUE, 200, 100);
		wait_for("B to show the squares", () -> px(b, 220, 120) == Color.BLUE);
		// tap the red square with the selection tool and drag it
		draw(a, 0, RED, 120, 120, 160, 200);
		wait_for("B to move it", () -> px(b, 160, 200) == Color.RED && px(b, 110, 110) == Color.WHITE);
		button(a, R.id.clear_button);
		assertEquals("Delete?: Are you sure you want to delete the selected items?", text(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		wait_for("B to delete it", () -> px(b, 160, 200) == Color.WHITE);
		// a rectangle round the blue square selects it
		draw(a, 0, RED, 180, 80, 260, 160);
		button(a, R.id.clear_button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		wait_for("B to delete it", () -> px(b, 220, 120) == Color.WHITE);

		// undo takes back our own last item only
		square(a, RED, 100, 250);
		wait_for("B to show the square", () -> px(b, 120, 270) == Color.RED);
		button(b, R.id.undo_button);
		assertEquals("Error: Nothing to undo.", text(dialog()));
		button(a, R.id.undo_button);
		assertEquals(Color.WHITE, px(a, 120, 270));
		wait_for("B to take it away", () -> px(b, 120, 270) == Color.WHITE);

		// the laser pointer shows as a cross on the other board
		draw(a, 49, RED, 160, 300, 160, 300);
		wait_for("B to show the pointer", () -> px(b, 180, 299) == Color.RED);

		// a tap picks the item nearest its centre: the small square, not the larger one under it,
		// and the selection flashes where it is
		draw(a, 13, BLUE, 40, 320, 200, 420);
		draw(a, 13, RED, 150, 330, 190, 370);
		draw(a, 0, RED, 170, 350, 250, 350);
		wait_for("B to move the small square", () -> px(b, 250, 350) == Color.RED && px(b, 170, 350) == Color.BLUE);
		wait_for("the selection to flash", () -> px(a, 250, 350) == Color.WHITE);

		// a tap on the middle of an arc whose ends meet (from B, before its square) picks nothing
		send_item(b, Map.of("tool", whiteboard_protocol.CIRCLE, "size", 2, "x", 260, "y", 200, "width", 30, "height", 30, "item_id", 99, "text", "000,000"));
		square(b, BLUE, 240, 250);
		wait_for("A to show B's square", () -> px(a, 260, 270) == Color.BLUE);
		draw(a, 0, RED, 95, 87, 95, 87);		// board 260, 200 is on the screen at 95, 87

		// pinching redraws the page at the new zoom
		square(a, BLUE, 140, 160);
		pinch(wb(a), 100, 200, 0);
		later(500);
		assertEquals(Color.BLUE, px(a, 125, 140));
	}
}
