/*
 * Tests for the Options tab, in-app purchases, adverts and the Back key, reading the app's state
 * from outside rather than through its fields where possible. half_pressure_stroke draws and
 * samples a pixel, eraser_shown samples the eraser corner, shaker_on asks the shadow SensorManager
 * whether the whiteboard's shake listener is registered, and flood_fill returns the message of the
 * dialog a fill touch raises. Options land in the activity's preferences, and a second launch
 * checks they are applied again at start.
 */
package com.ralrevo.groupboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.vending.billing.InAppBilling;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

// Options, in-app purchases, adverts, the Back key
public class OptionsTest extends AppTest
{
	/**
	 * The same activity class reads the same preferences file, so values saved by one launch are
	 * seen by the next.
	 */
	static SharedPreferences prefs(Groupboard gb)
	{
		return gb.getPreferences(0);
	}

	// A stroke across the whiteboard pressed at half pressure; the pixel at its middle
	static int half_pressure_stroke(WhiteboardView wb, float y)
	{
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++)
			wb.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 60 + 80 * Math.min(i, 2), y, 0.5f, 1, 0, 1, 1, 0, 0));
		idle();
		return screen(wb).getPixel(140, (int) y);
	}

	static boolean eraser_shown(WhiteboardView wb)
	{
		Bitmap s = screen(wb);
		// A pixel 22 in from the bottom-right corner, where the eraser button is drawn; pure white
		// there means no button.
		return s.getPixel(s.getWidth() - 22, s.getHeight() - 22) != Color.WHITE;
	}

	static boolean shaker_on(Groupboard gb)
	{
		return shadowOf((SensorManager) gb.getSystemService(Context.SENSOR_SERVICE)).hasListener(wb(gb).shaker);
	}

	static String flood_fill(Groupboard gb)
	{
		gb.set_view(0);
		gb.set_tool(whiteboard_protocol.FILL);
		// The touch down with the fill tool is enough to start a fill, or its refusal when flood
		// fill is disabled.
		touch(wb(gb), MotionEvent.ACTION_DOWN, 160, 300);
		idle();
		return message();
	}

	// A button of the drawing options panel, from the whiteboard tab
	static void tool(Groupboard gb, int id)
	{
		tab(gb, 0);
		button(gb, id);
	}

	static boolean advert_after_clear(Groupboard gb)
	{
		// Clears the board through its confirmation, then reports whether the next dialog is the
		// interstitial "Advert".
		tool(gb, R.id.clear_button);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		return message().equals("Advert");
	}

	static void back(Groupboard gb)
	{
		// Sends a whole press, down then up, and lets the handling run.
		gb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		gb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void options_are_saved_applied_and_applied_again_at_start()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Registering an accelerometer first gives the shake-to-clear listener a sensor to attach
		// to, so shaker_on can be true.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Groupboard gb = launch();
		WhiteboardView wb = wb(gb);
		assertTrue(shaker_on(gb));
		assertFalse(eraser_shown(wb));
		// Sampled before pressure alpha is on: the half-pressure stroke is still drawn dark, red
		// below 40.
		int opaque = half_pressure_stroke(wb, 150);
		View ov = tab(gb, 3);
		click(ov, R.id.clear);
		assertFalse(shaker_on(gb));
		click(ov, R.id.clear);
		assertTrue(shaker_on(gb));
		// Three clicks leave shake-to-clear off, after checking that each click toggles the
		// listener.
		click(ov, R.id.clear);
		click(ov, R.id.show_eraser);
		click(ov, R.id.pressure_alpha);
		click(ov, R.id.disable_flood_fill);
		click(ov, R.id.show_title);
		assertEquals(gb.getString(R.string.titlebar_change), message());
		// Hiding the title only warns that it changes at the next start, so the action bar is
		// still there now and gone at 611.
		assertNotNull(gb.getActionBar());
		tab(gb, 0);
		assertTrue(eraser_shown(wb));
		int translucent = half_pressure_stroke(wb, 250);
		assertTrue(Color.red(opaque) < 40);
		assertTrue(Color.red(translucent) > 60 && Color.red(translucent) < 230);
		assertEquals(gb.getString(R.string.flood_fill_disabled), flood_fill(gb));
		tab(gb, 3);
		((EditText) ov.findViewById(R.id.width)).setText("9000");
		((EditText) ov.findViewById(R.id.height)).setText("400");
		idle();
		// The width is capped: 9000 typed becomes 6000, while the board height adds MIN_Y to the
		// 400 stored.
		assertEquals(6000, wb.get_board_width());
		assertEquals(400 + wb.MIN_Y, wb.get_board_height());
		SharedPreferences p = prefs(gb);
		assertTrue(p.getInt("board_width", 0) == 6000 && p.getInt("board_height", 0) == 400);
		assertFalse(p.getBoolean("shake_to_clear", true) || p.getBoolean("show_title", true));
		assertTrue(p.getBoolean("show_eraser", false) && p.getBoolean("pressure_alpha", false) && p.getBoolean("disable_flood_fill", false));

		Groupboard next = launch();		// the saved options at the next start
		WhiteboardView wb2 = wb(next);
		assertNull(next.getActionBar());
		assertFalse(shaker_on(next));
		assertTrue(eraser_shown(wb2));
		assertEquals(6000, wb2.get_board_width());
		assertEquals(next.getString(R.string.flood_fill_disabled), flood_fill(next));
	}

	@Test
	public void name_reaches_others_and_drawing_user_shows_only_when_on() throws Exception
	{
		Groupboard a = join(1234, ""), b = join(1234, ""), c = join(1234, "");
		View ov = tab(c, 3);
		EditText name = ov.findViewById(R.id.name);
		name.requestFocus();
		name.setText("Bob");
		// Moving focus to another field is what sends the name, so the others can then look up its
		// user id.
		ov.findViewById(R.id.width).requestFocus();		// the name is sent when its field loses focus
		idle();
		assertEquals("Bob", prefs(c).getString("name", ""));
		wait_for("the name", () -> a.get_userid_by_name("Bob") != 0 && b.get_userid_by_name("Bob") != 0);
		click(tab(b, 3), R.id.show_drawing_user);
		assertFalse(prefs(b).getBoolean("show_drawing_user", true));
		for (Groupboard g : new Groupboard[] {a, b, c})
			g.set_view(0);
		idle();
		stroke(wb(c), 60, 200, 260, 200);
		wait_for("the stroke", () -> px(a, 250, 200) != Color.WHITE && px(b, 250, 200) != Color.WHITE);
		// b turned off showing the drawing user, so only a draws the name by c's stroke and the
		// two screens differ.
		assertFalse(screen(wb(a)).sameAs(screen(wb(b))));		// only a shows Bob's name
	}

	@Test
	public void purchases_not_bought_unlock_nothing_and_say_so()
	{
		Groupboard gb = join(1234, "");
		stroke(wb(gb), 60, 200, 260, 200);
		View ov = tab(gb, 3);
		click(ov, R.id.hide_adverts);
		assertEquals(gb.getString(R.string.not_purchased), message());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		CheckBox inf = ov.findViewById(R.id.infinite_whiteboard);
		inf.performClick();
		idle();
		assertTrue(dialog().isShowing());
		assertEquals(gb.getString(R.string.not_purchased), message());
		// Without the purchase the checkbox is put back unchecked and the infinite whiteboard
		// stays off.
		assertFalse(inf.isChecked() || gb.infinite_whiteboard);
		wait_for("the server to resend the drawing after the relayout", () -> px(gb, 160, 200) == Color.BLACK);
		SharedPreferences p = prefs(gb);
		assertFalse(p.getBoolean("no_adverts", false) || p.getBoolean("infinite_whiteboard", false) || p.getBoolean("user_infinite_whiteboard", false));
	}

	@Test
	public void bought_purchases_hide_adverts_and_turn_on_the_infinite_whiteboard() throws Exception
	{
		// Sets InAppBilling's private static bought flag by reflection; the finally block resets
		// it because a static field outlives this test.
		Field bought = InAppBilling.class.getDeclaredField("bought");
		bought.setAccessible(true);
		bought.set(null, true);
		try
		{
			Groupboard gb = join(4000, "");
			// Adverts only show on free boards, so the test waits for the server to report the
			// board as free.
			wait_for("the free board", () -> gb.is_free_board);
			View ov = tab(gb, 3);
			View ad = ov.findViewById(R.id.ad_view);
			assertEquals(View.VISIBLE, ad.getVisibility());
			click(ov, R.id.hide_adverts);
			assertTrue(prefs(gb).getBoolean("no_adverts", false));
			assertEquals(View.GONE, ad.getVisibility());
			assertFalse(advert_after_clear(gb));
			CheckBox inf = tab(gb, 3).findViewById(R.id.infinite_whiteboard);
			inf.performClick();
			idle();
			assertTrue(inf.isChecked() && gb.infinite_whiteboard);
			assertTrue(prefs(gb).getBoolean("infinite_whiteboard", false) && prefs(gb).getBoolean("user_infinite_whiteboard", false));
		}
		finally
		{
			bought.set(null, false);
		}
	}

	@Test
	public void adverts_show_on_free_boards_with_an_interstitial_after_save_or_clear()
	{
		Groupboard free = join(4000, "admin"), other = join(1234, "");
		wait_for("the free board", () -> free.is_free_board);
		for (Groupboard g : new Groupboard[] {free, other})
		{
			ViewFactory f = g.viewFactory;
			// On the free board every sub-screen shows its ad view; on the other board each one is
			// gone.
			for (View v : new View[] {f.getConnectView(), f.getOptionsView(), f.getAdminView(), f.getFindView()})
				assertEquals(g == free ? View.VISIBLE : View.GONE, v.findViewById(R.id.ad_view).getVisibility());
		}
		assertTrue(advert_after_clear(free));
		assertFalse(advert_after_clear(other));
		tab(free, 0);
		// Saving a picture on the free board also shows the interstitial.
		click(PictureTest.open_save(free), R.id.save_button);
		assertEquals("Advert", message());
	}

	@Test
	public void back_closes_the_open_sub_screen()
	{
		Groupboard gb = join(1234, "admin");
		wait_for("admin", () -> gb.we_are_admin);
		View wb = wb(gb);
		FindTest.open_find(gb);
		// opened and under run in parallel: the finder covers the connect layout, load and save
		// cover the whiteboard, and the two admin editors cover the admin layout.
		Class<?>[] opened = {FindView.class, LoadView.class, SaveView.class, EditBoardInfoView.class, EditBanlistView.class};
		View admin = gb.viewFactory.getAdminView().findViewById(R.id.admin_layout);
		View[] under = {gb.findViewById(R.id.connect_layout), wb, wb, admin, admin};
		for (int i = 0; i < opened.length; i++)
		{
			// The finder was opened before the loop, so pass 0 goes straight to the checks.
			if (i == 1)
				tool(gb, R.id.load_button);
			else if (i == 2)
			{
				tool(gb, R.id.save_button);
				press(dialog(), AlertDialog.BUTTON_POSITIVE);
			}
			else if (i > 2)
			{
				click(tab(gb, 4), i == 3 ? R.id.edit_boardinfo_button : R.id.edit_banlist_button);
			}
			View shown = (View) gb.current_subview;
			assertTrue(opened[i].isInstance(shown) && shown.isShown());
			assertFalse(under[i].isShown());
			back(gb);
			// Back must detach the sub-screen and show the view beneath it again, without
			// finishing the activity.
			assertNull(shown.getParent());
			assertTrue(under[i].isShown());
		}
		// After the last sub-screen closes the tabs are enabled again.
		assertTrue(gb.tabs.isEnabled());
		assertFalse(gb.isFinishing());
	}

	@Test
	public void back_at_top_level_exits_asking_first_when_confirm_exit_is_on()
	{
		Groupboard plain = launch();
		// Without confirm_exit, Back at top level finishes at once.
		back(plain);
		assertTrue(plain.isFinishing());
		Groupboard gb = launch();
		click(tab(gb, 3), R.id.confirm_exit);
		assertTrue(prefs(gb).getBoolean("confirm_exit", false));
		back(gb);
		assertEquals(gb.getString(R.string.sure_want_exit), message());
		// With confirm_exit on, the negative answer keeps the activity and the positive one at 755
		// finishes it.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(gb.isFinishing());
		back(gb);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(gb.isFinishing());
	}
}
