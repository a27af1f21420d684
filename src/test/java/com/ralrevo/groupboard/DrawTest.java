package com.ralrevo.groupboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

// Drawing between clients, the drawing options panel, clearing, eraser and zoom
public class DrawTest extends AppTest
{
	static boolean same(Groupboard a, Groupboard b) { return screen(wb(a)).sameAs(screen(wb(b))); }

	// How many pixels of colour col g's whiteboard shows in the box x, y, w, h
	static long count(Groupboard g, int col, int x, int y, int w, int h)
	{
		int[] p = new int[w * h];
		screen(wb(g)).getPixels(p, 0, w, x, y, w, h);
		return Arrays.stream(p).filter(c -> c == col).count();
	}

	// A stroke with tool and palette colour col
	static void draw(Groupboard g, int tool, int col, float x1, float y1, float x2, float y2)
	{
		g.set_tool(tool);
		g.set_colour(col);
		stroke(wb(g), x1, y1, x2, y2);
	}

	// Freehand at this pressure through the points x, y, x, y...: one segment per move
	static void freehand(Groupboard g, float pressure, float... p)
	{
		g.set_tool(whiteboard_protocol.FREEHAND);
		for (int i = 0; i < p.length; i += 2)
		{
			long now = SystemClock.uptimeMillis();
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			wb(g).dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[i], p[i + 1], pressure, 1, 0, 1, 1, 0, 0));
		}
		touch(wb(g), MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1]);
		idle();
	}

	// Clicks a control on tab n (3 Options, 4 Admin)
	static void tick(Groupboard g, int n, int id)
	{
		tab(g, n).findViewById(id).performClick();
		tab(g, 0);
	}

	static void choose(Groupboard g, int spinner, int position)
	{
		((Spinner) panel(g).findViewById(spinner)).setSelection(position);
		idle();
		wb(g).hide_drawing_options();
	}

	// Two fingers about the centre move from one distance apart to another, their middle shift pixels right
	static void pinch(View v, float from, float to, float shift)
	{
		PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
		PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
		{
			for (int i = 0; i < 2; i++)
			{
				pp[i].id = i;
				pc[i].x = v.getWidth() / 2 + (action == 0 ? 0 : shift) + (i - 0.5f) * (action == 0 ? from : to);
				pc[i].y = v.getHeight() / 2;
			}
			long now = SystemClock.uptimeMillis();
			v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void shapes_appear_on_the_other_clients_in_place_and_colour()
	{
		RuntimeEnvironment.getApplication().getSharedPreferences("Groupboard", 0).edit().putString("name", "Ann").commit();
		Groupboard a = join(1234, ""), b = join(1234, "");
		a.set_size(10);
		a.set_colour(1);
		// the first segment goes as a line, the rest as compressed lines continuing from the pen
		freehand(a, 1, 20, 40, 40, 60, 60, 40, 80, 60, 100, 40, 120, 60, 140, 40);
		draw(a, 1, 3, 20, 90, 140, 90);				// blue line
		draw(a, 2, 2, 220, 60, 250, 90);			// green circle
		draw(a, 11, 6, 20, 120, 100, 180);			// black rectangle
		draw(a, 64, 2, 60, 150, 60, 150);			// green flood fill in it
		draw(a, 12, 8, 120, 120, 180, 180);			// magenta filled circle
		draw(a, 13, 9, 200, 120, 260, 180);			// cyan filled rectangle
		draw(a, 3, 1, 20, 230, 20, 230);			// red text
		((EditText) shadowOf(dialog()).getView()).setText("Hello");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// translucent: pressure alpha sends a raw colour as the "#colour " text prefix
		tick(a, 3, R.id.pressure_alpha);
		freehand(a, 0.5f, 20, 280, 60, 300, 100, 280, 140, 300);
		a.show_palette();
		shadowOf(dialog()).clickOnItem(20);			// (2,3,0): colour 32
		idle();
		draw(a, 13, a.get_colour(), 200, 200, 260, 260);

		wait_for("B to show what A drew", () -> same(a, b));
		assertTrue(count(b, Color.RED, 20, 35, 120, 30) > 300);
		assertTrue(count(b, Color.BLUE, 20, 85, 120, 10) > 300);
		assertTrue(count(b, Color.GREEN, 185, 25, 70, 70) > 300);
		assertTrue(count(b, Color.BLACK, 15, 115, 90, 70) > 300);
		assertTrue(count(b, Color.RED, 15, 205, 100, 30) > 20);
		assertEquals("" + Color.GREEN + Color.MAGENTA + Color.CYAN + Color.rgb(102, 153, 0), "" + px(b, 60, 150) + px(b, 150, 150) + px(b, 230, 150) + px(b, 230, 230));
		int half = px(b, 80, 290);
		assertTrue(Integer.toHexString(half), Color.red(half) == 255 && Color.green(half) > 60 && Color.green(half) < 200);

		Groupboard c = join(1234, "");
		wait_for("a later joiner to show the board", () -> same(a, c));

		// B shows the drawer's name by the shape for a while, unless told not to
		draw(a, 13, 1, 240, 300, 260, 320);
		wait_for("B to show the square", () -> px(b, 250, 310) == Color.RED);
		assertFalse(same(a, b));
		later(3000);
		assertTrue(same(a, b));
		tick(b, 3, R.id.show_drawing_user);
		draw(a, 13, 1, 280, 300, 300, 320);
		wait_for("B to show the square", () -> px(b, 290, 310) == Color.RED);
		assertTrue(same(a, b));
	}

	@Test
	public void admin_disables_clearing_and_drawing_for_the_others()
	{
		Groupboard a = join(1234, "admin"), b = join(1234, "");
		wait_for("admin", () -> a.we_are_admin);
		tick(a, 4, R.id.disable_clearing);
		wait_for("B to be told", () -> b.clear_disabled);
		button(b, R.id.clear_button);
		assertEquals("Clearing disabled: An administrator has disabled clearing the board.", text(dialog()));
		button(a, R.id.clear_button);		// the admin is not refused
		assertEquals("Clear the board?: Are you sure you want to clear the board?", text(dialog()));
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);

		tick(a, 4, R.id.disable_drawing);
		wait_for("B to be told", () -> b.draw_disabled);
		draw(b, 13, 1, 100, 100, 140, 140);
		assertEquals("Drawing disabled: An administrator has disabled drawing on the board.", text(dialog()));
		assertEquals(Color.WHITE, px(b, 120, 120));
		draw(a, 13, 3, 100, 100, 140, 140);
		wait_for("B to show the admin's square", () -> px(b, 120, 120) == Color.BLUE);
	}

	@Test
	public void options_panel_choices_take_effect_and_are_kept()
	{
		Groupboard g = launch();
		var prefs = g.getPreferences(0);
		choose(g, R.id.size, 9);
		choose(g, R.id.colour, 3);
		choose(g, R.id.tool, 5);
		stroke(wb(g), 100, 100, 140, 140);
		assertEquals(Color.BLUE, px(g, 120, 120));		// a blue filled rectangle
		assertEquals(10, g.get_size());
		assertEquals("size, color, tool", "10 3 13", prefs.getInt("size", 0) + " " + prefs.getInt("color", 0) + " " + prefs.getInt("tool", 0));
		choose(g, R.id.colour, 11);
		shadowOf(dialog()).clickOnItem(0);
		idle();
		assertEquals("12 12", g.get_colour() + " " + prefs.getInt("color", 0));
		choose(g, R.id.tool, 8);		// designer tools are refused on other boards
		assertEquals("Error: Only available on designer boards.", text(dialog()));
		assertEquals("4 4", g.get_tool() + " " + prefs.getInt("tool", 0));

		button(g, R.id.undo_button);
		assertEquals("Error: Only available on designer boards.", text(dialog()));
		button(g, R.id.help_button);
		assertEquals(Intent.ACTION_VIEW, shadowOf(g).getNextStartedActivity().getAction());
		button(g, R.id.save_button);
		assertEquals("Save picture", shadowOf(dialog()).getTitle().toString());
		button(g, R.id.clear_button);
		assertEquals("Clear the board?", shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		button(g, R.id.load_button);
		assertTrue(g.viewFactory.getLoadView().isShown() && !wb(g).isShown());
	}

	@Test
	public void clear_asks_then_clears_every_client_and_so_does_shaking()
	{
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Groupboard a = join(1234, ""), b = join(1234, "");
		draw(a, 13, 1, 100, 100, 140, 140);
		wait_for("B to show the square", () -> px(b, 120, 120) == Color.RED);
		button(a, R.id.clear_button);
		dialog().onBackPressed();		// Back closes the question, and Clear asks again
		idle();
		button(a, R.id.clear_button);
		assertTrue(dialog().isShowing());
		assertEquals(Color.RED, px(a, 120, 120));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.WHITE, px(a, 120, 120));
		wait_for("B to be cleared", () -> px(b, 120, 120) == Color.WHITE);

		// shaking B (A has shaking off): three strong readings more than 100 ms apart
		tick(a, 3, R.id.clear);
		draw(a, 13, 1, 100, 100, 140, 140);
		wait_for("B to show the square", () -> px(b, 120, 120) == Color.RED);
		int dialogs = ShadowAlertDialog.getShownDialogs().size();
		for (int i = 0; i < 4; i++)
		{
			float v = i % 2 * 20;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(new float[] {v, v, v})
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setTimestamp(System.nanoTime()).build());
			try { Thread.sleep(130); } catch (InterruptedException x) {}		// ShakeListener reads the real clock
		}
		idle();
		assertEquals(dialogs + 1, ShadowAlertDialog.getShownDialogs().size());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.WHITE, px(b, 120, 120));
		wait_for("A to be cleared", () -> px(a, 120, 120) == Color.WHITE);
	}

	@Test
	public void eraser_paints_white_and_pinch_zooms()
	{
		Groupboard g = launch();
		WhiteboardView w = wb(g);
		tick(g, 3, R.id.show_eraser);
		draw(g, 13, 1, 120, 160, 200, 240);
		g.set_size(3);
		// the eraser button at the bottom right: white freehand at size 15, then the pen back
		touch(w, MotionEvent.ACTION_DOWN, w.getWidth() - 10, w.getHeight() - 10);
		assertEquals(15, g.get_size());
		stroke(w, 100, 200, 220, 200);
		assertEquals("" + Color.WHITE + Color.WHITE + Color.RED, "" + px(g, 160, 200) + px(g, 160, 196) + px(g, 160, 180));
		touch(w, MotionEvent.ACTION_DOWN, w.getWidth() - 10, w.getHeight() - 10);
		assertEquals("size, tool, colour", "3 13 1", g.get_size() + " " + g.get_tool() + " " + g.get_colour());
		tick(g, 3, R.id.show_eraser);		// hidden, its corner is board again
		stroke(w, w.getWidth() - 10, w.getHeight() - 10, w.getWidth() - 10, w.getHeight() - 10);
		assertEquals(3, g.get_size());

		// pinch out to 200% about the centre moved 20 pixels right, then back near 100%, which snaps to it
		Bitmap before = screen(w);
		assertEquals(Color.WHITE, before.getPixel(250, 150));
		pinch(w, 100, 200, 20);
		assertEquals(Color.RED, px(g, 250, 150));
		pinch(w, 100, 52, 0);		// 104%
		later(3000);
		assertTrue(before.sameAs(screen(w)));
	}
}
