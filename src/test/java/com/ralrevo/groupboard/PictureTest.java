/*
 * Drives the app's save, load and upload screens under Robolectric and checks both the screens and
 * the pixels each joined client's board shows, mostly with two clients on board 1234. Small
 * helpers open the Save or Load screen, fill and submit Save, click or long-press a row of the
 * Load list and write a one-colour PNG, and the tests chain them, as in save_to_server followed by
 * open_load. Replies from the server arrive on other threads, so most steps end with idle() or a
 * wait_for poll, and anything checked on the second client is awaited rather than asserted at
 * once.
 */
package com.ralrevo.groupboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Save a picture, load a picture or background, upload a photo
public class PictureTest extends AppTest
{
	/**
	 * Pixel colours of the sample background image; the tests sample SKY at board point (120, 90)
	 * and SQUARE at (40, 35), so those points must stay inside those areas if the image changes.
	 */
	static final int SKY = Color.rgb(200, 225, 250), SQUARE = Color.rgb(70, 110, 180);	// stubs/server/images/background.png

	// The screen pixel that shows board point (x, y), y counted from below the top strip
	static int board_px(WhiteboardView w, int x, int y)
	{
		// MIN_Y is added before scaling, so the strip above the board is skipped in board units;
		// with a scale of 2 and MIN_Y of 40, board point (30, 30) reads screen pixel (60, 140).
		float scale = w.get_device_scaling();
		return screen(w).getPixel(Math.round(x * scale), Math.round((y + w.MIN_Y) * scale));
	}

	static SaveView open_save(Groupboard gb)
	{
		button(gb, R.id.save_button);
		// The first Save dialog asks where to save: positive is the server, negative the phone;
		// the cast below throws ClassCastException if the app's current subview is anything other
		// than a SaveView.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);		// to the server
		return (SaveView) gb.current_subview;
	}

	static void save_to_server(Groupboard gb, String title, String name, boolean clear)
	{
		// Fills and submits Save in one call, setting the clear-after-save box explicitly either
		// way, then lets the save and its toast run before the caller checks.
		SaveView sv = open_save(gb);
		sv.title.setText(title);
		sv.name.setText(name);
		((CheckBox) sv.findViewById(R.id.clear_after_save)).setChecked(clear);
		sv.findViewById(R.id.save_button).performClick();
		idle();
	}

	// Opens the Load screen and waits for the list to end with the sample image
	static LoadView open_load(Groupboard gb)
	{
		button(gb, R.id.load_button);
		LoadView lv = gb.viewFactory.getLoadView();
		// The list fills from server replies, so it is awaited until the sample image "background"
		// appears in titles.
		wait_for("the list of pictures and images", () -> lv.titles.contains("background"));
		return lv;
	}

	static void choose(LoadView lv, String title)
	{
		// The position is the title's index in titles, so the ListView rows must be in the same
		// order; a title that is not listed gives position -1.
		lv.load_list.performItemClick(null, lv.titles.indexOf(title), 0);
		idle();
	}

	// Holds a finger on an entry of the list, then slides off
	static void long_press(ListView list, int position)
	{
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible one; a row scrolled out of view gives null and a NullPointerException.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, 20, y);
		// Held down for 800 ms, longer than Android's default long-press timeout, so the long
		// click fires; ACTION_CANCEL then ends the gesture without a plain click.
		later(800);
		touch(list, MotionEvent.ACTION_CANCEL, 20, y);
		idle();
	}

	static File png(String path, int colour) throws Exception
	{
		// A 60 x 60 square of one colour, written as PNG at the given path; the quality of 100 has
		// no effect because PNG is lossless.
		Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		try (OutputStream out = new FileOutputStream(path))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new File(path);
	}

	@Test
	public void save_to_server_keeps_and_lists_the_picture_and_clears_after_save() throws Exception
	{
		Groupboard a = join(1234, ""), b = join(1234, "");
		WhiteboardView wa = wb(a);
		stroke(wa, 100, 150, 200, 150);
		// Waiting until b shows the stroke makes the later clear on b a visible change from black
		// to white.
		wait_for("the stroke on the other client", () -> px(b, 150, 150) == Color.BLACK);
		SaveView sv = open_save(a);
		// While Save is open the board is GONE and the tabs are disabled; both come back once the
		// save is done.
		assertTrue(sv.isShown());
		assertEquals(View.GONE, wa.getVisibility());
		assertFalse(a.tabs.isEnabled());
		sv.title.setText("Sunset");
		sv.name.setText("Ann");
		((CheckBox) sv.findViewById(R.id.clear_after_save)).setChecked(true);
		sv.findViewById(R.id.save_button).performClick();
		idle();
		// Only the latest toast is read, so this fails if another toast followed the save
		// confirmation.
		assertEquals(a.getString(R.string.picture_saved_to_server), ShadowToast.getTextOfLatestToast());
		assertTrue(wa.isShown() && a.tabs.isEnabled());
		// Clear after save empties a's board at once, and b's board must turn white as well.
		assertEquals(Color.WHITE, px(a, 150, 150));
		wait_for("the clear on the other client", () -> px(b, 150, 150) == Color.WHITE);
		// the stand-in keeps it with its title and name, and Load lists it
		Object board = ((List<?>) field(stand_in(), "boards")).get(0);
		Object picture = ((List<?>) field(board, "pictures")).get(0);
		assertEquals("Sunset by Ann", field(picture, "title") + " by " + field(picture, "author"));
		// b did not save, yet its Load list shows the new picture, ahead of the image.
		assertEquals(Arrays.asList("Sunset", "background"), open_load(b).titles);
		// the next Save starts afresh from the settings
		set_name(a, "Pia");
		// Back to the whiteboard tab, where the Save button is.
		tab(a, 0);
		SaveView next = open_save(a);
		// The new name from the settings, an empty title and, below, an unchecked box: nothing is
		// kept from the previous Save.
		assertEquals("Pia|", next.name.getText() + "|" + next.title.getText());
		assertFalse(((CheckBox) next.findViewById(R.id.clear_after_save)).isChecked());
	}

	@Test
	public void load_replays_a_picture_and_sets_an_image_as_background_on_every_client()
	{
		Groupboard a = join(1234, ""), b = join(1234, "");
		WhiteboardView wa = wb(a), wb = wb(b);
		stroke(wa, 100, 150, 200, 150);
		wait_for("the stroke on the other client", () -> px(b, 150, 150) == Color.BLACK);
		// Saves with clear on, so the board is white before the picture is loaded back.
		save_to_server(a, "Lines", "", true);
		wait_for("the clear on the other client", () -> px(b, 150, 150) == Color.WHITE);
		LoadView lv = open_load(a);
		assertEquals(Arrays.asList("Lines", "background"), lv.titles);
		assertTrue(lv.isShown());
		assertEquals(View.GONE, wa.getVisibility());
		assertFalse(a.tabs.isEnabled());
		choose(lv, "Lines");
		assertTrue(wa.isShown() && a.tabs.isEnabled());
		// Loading the picture replays its stroke on every client, not only on the one that chose
		// it.
		wait_for("the picture on both clients", () -> px(a, 150, 150) == Color.BLACK && px(b, 150, 150) == Color.BLACK);
		choose(open_load(a), "background");
		// Each client's own view is sampled, so the background must reach b as well as a.
		wait_for("the background on both clients", () -> board_px(wa, 120, 90) == SKY && board_px(wb, 120, 90) == SKY);
		assertEquals(SQUARE, board_px(wa, 40, 35));
		assertEquals(SQUARE, board_px(wb, 40, 35));
		assertEquals(Color.WHITE, px(a, 150, 150));		// the board was cleared under it
		assertEquals(Color.WHITE, px(b, 150, 150));
	}

	@Test
	public void loading_is_refused_while_an_admin_has_disabled_it()
	{
		Groupboard admin = join(1234, "admin"), user = join(1234, "");
		// Admin rights come with a server reply, so they are awaited before the Admin tab is used.
		wait_for("admin rights", () -> admin.we_are_admin);
		// Tab 4 is the Admin tab; the box's change reaches the other clients, which is why
		// user.load_disabled is awaited.
		CheckBox disable = tab(admin, 4).findViewById(R.id.disable_loading);
		disable.performClick();
		wait_for("loading disabled", () -> user.load_disabled);
		button(user, R.id.load_button);
		assertNotNull("no refusal", dialog());
		// The refusal is an alert with this message, the Load screen is never attached, and the
		// board stays on show.
		assertEquals(user.getString(R.string.loading_temp_disabled), shadowOf(dialog()).getMessage());
		assertNull(user.viewFactory.getLoadView().getParent());
		assertTrue(wb(user).isShown());
		open_load(admin).findViewById(R.id.cancel_button).performClick();	// not for the admin
		// Unchecking the box lifts the block, and Load opens again for the user.
		disable.performClick();
		wait_for("loading enabled", () -> !user.load_disabled);
		assertTrue(open_load(user).isShown());
	}

	@Test
	public void admin_deletes_by_long_press_and_images_are_told_by_extension_in_any_case() throws Exception
	{
		// Stores the sample image over HTTP under an upper-case name, so it is listed as "SKY" and
		// must still count as an image despite ".PNG".
		HttpURLConnection put = (HttpURLConnection) new URL("http://" + HOST + "/java/SKY.PNG").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		// The path is relative to the working directory of the test run.
		put.getOutputStream().write(Files.readAllBytes(Paths.get("stubs/server/images/background.png")));
		assertEquals(200, put.getResponseCode());
		Groupboard admin = join(1234, "admin"), user = join(1234, "");
		wait_for("admin rights", () -> admin.we_are_admin);
		LoadView lv = open_load(user);
		assertEquals(Arrays.asList("SKY", "background"), lv.titles);
		AlertDialog before = dialog();
		long_press(lv.load_list, 0);
		// A long press from a non-admin opens no dialog: the latest dialog is still the same
		// object.
		assertSame(before, dialog());		// only admins are offered a delete
		choose(lv, "SKY");
		WhiteboardView wu = wb(user);
		// The SKY colour at the sample point shows the upper-case ".PNG" file was drawn as a
		// background.
		wait_for("SKY.PNG as background", () -> board_px(wu, 120, 90) == SKY);
		// Saved without clearing, so the admin's list now holds a picture as well as the two
		// images.
		save_to_server(admin, "Plan", "", false);
		LoadView stale = open_load(user);		// still lists SKY after the admin deletes it
		lv = open_load(admin);
		assertEquals(Arrays.asList("Plan", "SKY", "background"), lv.titles);
		// Each long press asks to confirm, the positive button deletes, and the admin's list drops
		// the title at once.
		for (String title : new String[] {"SKY", "Plan"})
		{
			// The position is looked up again on each pass because a delete shifts the rows after
			// it.
			long_press(lv.load_list, lv.titles.indexOf(title));
			assertEquals(admin.getString(R.string.sure_want_delete_file), shadowOf(dialog()).getMessage());
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			assertFalse(lv.titles.contains(title));
		}
		lv.findViewById(R.id.cancel_button).performClick();
		// a background that can't be downloaded: its wait dialog comes and goes, and what is drawn next shows
		Dialog waiting = ShadowDialog.getLatestDialog();
		choose(stale, "SKY");
		// Done once a newer dialog exists and has closed again, that is, the download of the
		// deleted image was tried and ended.
		wait_for("the wait dialog", () -> ShadowDialog.getLatestDialog() != waiting && !ShadowDialog.getLatestDialog().isShowing());
		stroke(wb(admin), 100, 300, 200, 300);
		// A stroke drawn after the failed background still reaches the user, so the failure left
		// the board working.
		wait_for("the stroke after the failed background", () -> px(user, 150, 300) == Color.BLACK);
		assertEquals(Arrays.asList("background"), open_load(admin).titles);	// gone from the server too
	}

	@Test
	public void save_to_phone_asks_for_storage_then_inserts_into_the_gallery()
	{
		Groupboard gb = launch();
		button(gb, R.id.save_button);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);		// to the phone
		ShadowActivity sa = shadowOf(gb);
		// Without storage permission the phone save only requests it and goes no further.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, sa.getLastRequestedPermission().requestedPermissions);
		assertEquals(gb.getString(R.string.save_picture), shadowOf(dialog()).getTitle());	// asked again
		// Granting through the shadow application lets the repeated choice of the phone go ahead.
		shadowOf(gb.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		AlertDialog title = dialog();
		// With permission, a title prompt appears whose view is an EditText; the text typed there
		// becomes the gallery entry's DISPLAY_NAME.
		assertEquals(gb.getString(R.string.enter_title), shadowOf(title).getTitle());
		((EditText) shadowOf(title).getView()).setText("Sketch");
		press(title, AlertDialog.BUTTON_POSITIVE);
		assertEquals(gb.getString(R.string.picture_saved_to_gallery), ShadowToast.getTextOfLatestToast());
		// The first insert into the content resolver is expected to be the picture, going into
		// external images.
		ShadowContentResolver.InsertStatement insert = shadowOf(gb.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("Sketch", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
	}

	@Test
	public void camera_asks_permission_first_then_its_photo_becomes_everyones_background() throws Exception
	{
		Groupboard a = join(1234, ""), b = join(1234, "");
		ShadowActivity sa = shadowOf(a);
		LoadView lv = open_load(a);
		lv.upload_button.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);		// take new photo
		// Camera and storage are both requested in a single request.
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
			sa.getLastRequestedPermission().requestedPermissions);
		// Drains every started activity to prove no image capture was launched before permission
		// was given.
		for (Intent started; (started = sa.getNextStartedActivity()) != null; )
			assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());		// no camera yet
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		lv.upload_button.performClick();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult camera = sa.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Request code 2 marks the camera result; the gallery test expects 1.
		assertEquals(2, camera.requestCode);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is told to write to the file at upload_path, which the test then fills
		// itself.
		assertEquals(new File(a.upload_path).getName(), output.getLastPathSegment());
		// The Load screen has closed by the time the camera is started.
		assertFalse(lv.isShown());
		png(a.upload_path, Color.GREEN);
		// The result carries null data, so the app can only find the photo at upload_path, where
		// png has just written a green square.
		sa.receiveResult(camera.intent, Activity.RESULT_OK, null);
		WhiteboardView wa = wb(a), wb = wb(b);
		wait_for("the photo on both clients", () -> board_px(wa, 30, 30) == Color.GREEN && board_px(wb, 30, 30) == Color.GREEN);
	}

	// An image whose download fails after the app has been closed ends quietly
	@Test
	public void image_download_failing_after_exit() throws Exception
	{
		// setup() takes the activity through create, start and resume, and the controller later
		// takes it back down.
		ActivityController<Groupboard> c = Robolectric.buildActivity(Groupboard.class).setup();
		ArrayList<Throwable> thrown = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception escaping any thread lands in thrown instead of vanishing, and the old
		// handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		// Port 0 lets the system pick a free port, where the test itself plays the image server.
		try (ServerSocket http = new ServerSocket(0))
		{
			c.get().server_host = HOST + ":" + http.getLocalPort();
			// Drawing an IMAGE item with file "gone.png" makes the view start a download from
			// server_host.
			wb(c.get()).drawShape(whiteboard_protocol.IMAGE, 100, 100, 0, 0, 0, "gone.png", 0, null, false);
			Thread download;
			try (Socket s = http.accept())
			{
				// The download thread is taken as the first thread with WhiteboardView in its
				// stack; get() throws if there is none.
				download = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> Arrays.toString(t.getStackTrace()).contains("WhiteboardView")).findFirst().get();
				// The activity is closed while the request is still unanswered.
				c.pause().stop().destroy();
				// The 404 is sent only after exit, so the failure is handled after the app has
				// closed.
				s.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
			}
			// Waits at most 5 s; a thread still running after that is not failed here, and only
			// what it has thrown so far is checked.
			download.join(5000);
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// No uncaught exception on any thread during the whole run.
		assertEquals(List.of(), thrown);
	}

	@Test
	public void gallery_photo_becomes_everyones_background() throws Exception
	{
		Groupboard a = join(1234, ""), b = join(1234, "");
		ShadowActivity sa = shadowOf(a);
		open_load(a).upload_button.performClick();
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);		// upload existing photo
		ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
		// Request code 1 marks the gallery pick.
		assertEquals(1, pick.requestCode);
		// The started intent carries the real request in EXTRA_INTENT, as a chooser does:
		// GET_CONTENT for any image type.
		Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());
		File photo = png(new File(a.getCacheDir(), "photo.png").getPath(), Color.MAGENTA);
		// The picked photo comes back as a file URI in the result's data, and must then be drawn
		// as the background on both clients.
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		WhiteboardView wa = wb(a), wb = wb(b);
		wait_for("the photo on both clients", () -> board_px(wa, 30, 30) == Color.MAGENTA && board_px(wb, 30, 30) == Color.MAGENTA);
	}
}
