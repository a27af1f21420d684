/*
 * Runs the board client's screen: it builds five tabs, starts the network thread and waits for
 * that thread's handler, then turns each message arriving on handler into changes to connection
 * state, the user lists and the views made by viewFactory. Shapes and compressed lines from the
 * server are drawn and stored on the whiteboard. Each user's last pen point is kept so that later
 * compressed steps continue from it. shapes_drawn wakes the network thread once no drawing
 * messages are queued. Background threads for free-board registration and picture upload hand
 * their results back through handler, so the views are touched only on the main looper.
 */
package com.ralrevo.groupboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * The main activity. It builds the tabs (a row of labels over the view of the chosen tab) from
 * viewFactory, starts network_thread and routes every
 * message of `messages` that arrives on handler.
 */
public class Groupboard extends Activity
{
	private static final String TAG = "Groupboard";
	private static final String FAQ_URL = "http://www.board-vendor.example/faq.html";
	/**
	 * Indexes of tabs in the order onCreate adds them (Whiteboard 0, Connect 1, Chat 2, Options 3,
	 * Admin 4), the same order ViewFactory.getTabView uses.
	 */
	private static final int CHAT_TAB = 2, ADMIN_TAB = 4;

	PausableHandler handler;
	NetworkThread network_thread;
	ViewFactory viewFactory;
	TabWidget tabs;
	Closeable current_subview;

	int board_width = -1;			// fixed board size, -1 = fit the screen
	int board_height = -1;
	/**
	 * Set true once a board is joined, and false again on disconnect or in relayout_board.
	 */
	boolean ignore_size_changes = false;
	String server_host = "";
	int board_id;
	String title = "";
	int num_users;					// other users
	int our_id = -1;
	boolean is_designer, connecting, connected, connected_to_board;
	boolean draw_disabled, clear_disabled, load_disabled;
	boolean we_are_admin, is_free_board, infinite_whiteboard;
	/**
	 * Written on the main looper by shapes_drawn; volatile so that another thread reading it sees
	 * the latest value.
	 */
	volatile boolean need_more_data = true;
	String upload_path;

	private boolean show_drawing_user;
	private FrameLayout tab_content;
	/**
	 * One slot per tab index, filled the first time set_view shows that tab.
	 */
	private View[] tab_views = new View[5];
	private int current_tab;
	private int chat_badge;
	/**
	 * Counts START_PROGRESS_DIALOG messages not yet matched by a STOP, so overlapping jobs share
	 * one dialog.
	 */
	private int progress_count;
	private ProgressDialog progress;
	/**
	 * Both arrays are keyed by user id; a user's name and IP are stored together on
	 * RECEIVED_CHANGE_NAME.
	 */
	private SparseArray<String> user_names = new SparseArray<String>();
	private SparseArray<String> user_ips = new SparseArray<String>();
	private SparseArray<int[]> pens = new SparseArray<int[]>();		// per user: end x, end y, size, colour
	/**
	 * Insertion order is kept and repeats are dropped, so each "name ip" entry appears once, at
	 * its first drawing.
	 */
	private LinkedHashSet<String> drawlog = new LinkedHashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// requestWindowFeature only works before content is set, so this must stay ahead of
		// setContentView.
		if (!settings.getBoolean("show_title", true))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		board_width = settings.getInt("board_width", -1);
		board_height = settings.getInt("board_height", -1);
		// Both the purchase flag and the user's own switch must be on.
		infinite_whiteboard = settings.getBoolean("infinite_whiteboard", false) && settings.getBoolean("user_infinite_whiteboard", false);
		show_drawing_user = settings.getBoolean("show_drawing_user", true);

		handler = new PausableHandler(this);
		viewFactory = new ViewFactory(this);
		network_thread = new NetworkThread(this);
		// The thread sets its own handler after it starts, so the loop below polls until that
		// field is non-null; connect_to_server and the views post to it.
		network_thread.start();
		while (network_thread.handler == null)		// the views send to it from the start
			Thread.yield();

		setContentView(R.layout.main);
		tabs = (TabWidget) findViewById(R.id.tabs);
		tab_content = (FrameLayout) findViewById(R.id.tab_content);
		// The order of these labels fixes the tab indexes used by CHAT_TAB, ADMIN_TAB and
		// getTabView.
		for (int label : new int[] {R.string.whiteboard, R.string.connect, R.string.chat, R.string.options, R.string.admin})
			add_tab(label);
		// Admin stays hidden until RECEIVED_ADMIN arrives.
		tabs.getChildTabViewAt(ADMIN_TAB).setVisibility(View.GONE);
		set_view(0);
	}

	private void add_tab(int label)
	{
		TextView tab = new TextView(this);
		tab.setText(label);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine(true);		// the row keeps its height when the Admin tab appears
		tab.setEllipsize(TextUtils.TruncateAt.END);
		tab.setPadding(0, 12, 0, 12);
		// A state set matches in list order, and the empty set matches any state, so the selected
		// entry (white) must come first and grey last.
		tab.setTextColor(new ColorStateList(new int[][] {{android.R.attr.state_selected}, {}}, new int[] {Color.WHITE, Color.GRAY}));
		tabs.addView(tab);
		// Index of the tab just added, captured so its click shows the matching view.
		final int n = tabs.getTabCount() - 1;
		tab.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				set_view(n);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		network_thread.stop_running();
		// These getters create a view if none has been made yet, so cleanup always has a target.
		viewFactory.getWhiteboardView().cleanup();
		viewFactory.getChatView().cleanup();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// A covering screen is closed first; Back only leaves the activity when none is open.
		if (current_subview != null)
			current_subview.close();
		else if (getPreferences(MODE_PRIVATE).getBoolean("confirm_exit", false))
		{
			new AlertDialog.Builder(this).setTitle(R.string.exit).setMessage(R.string.sure_want_exit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
		}
		else
			finish();
	}

	// Every message of `messages` that arrives on handler
	void handle_message(Message msg)
	{
		WhiteboardView wb = viewFactory.getWhiteboardView();
		// Null when msg.obj is not a Map; each case that reads data depends on its sender having
		// put a Map there.
		Map<String, Object> data = (msg.obj instanceof Map) ? (Map<String, Object>) msg.obj : null;
		switch (msg.what)
		{
		// A new server connection drops all per-board state: user names, IPs, pens, the draw log,
		// chat, the free-board flag and the whiteboard.
		case messages.CONNECTED_TO_SERVER:
			connected = true;
			connecting = false;
			server_host = (String) data.get("server_host");
			board_id = (Integer) data.get("board_id");
			user_names.clear();
			user_ips.clear();
			pens.clear();
			drawlog.clear();
			viewFactory.getChatView().clear();
			set_is_free_board(false);
			wb.clear();
			viewFactory.getConnectView().set_connected(connecting, connected);
			break;
		case messages.CONNECTED_TO_BOARD:
			title = (String) data.get("title");
			num_users = (Integer) data.get("num_users");
			our_id = (Integer) data.get("our_id");
			is_designer = (Boolean) data.get("is_designer");
			connected_to_board = true;
			// Passes created_by_us false, but save_bookmark leaves an existing row's flag as it
			// is.
			save_bookmark(board_id, server_host, title, (String) data.get("password"), false);
			viewFactory.getConnectView().set_values(server_host, board_id, (String) data.get("password"));
			ignore_size_changes = true;
			wb.setDesigner(is_designer);
			wb.update_title();
			set_view(0);
			break;
		case messages.RECEIVED_SHAPE:
		{
			Shape s = (Shape) msg.obj;
			int col = s.col;
			String text = s.text;
			int space = text.indexOf(' ');
			// Example: text "#300 hi" gives space 4, so col becomes 300 and text "hi". "# x" has
			// space 1 and is left unchanged. A prefix that does not parse also leaves col and text
			// untouched.
			if (text.startsWith("#") && space > 1)		// a colour outside 0..255 comes as a "#<colour> " prefix
			{
				try
				{
					col = Integer.parseInt(text.substring(1, space));
					text = text.substring(space + 1);
				}
				catch (NumberFormatException e) {}
			}
			int y = s.y + wb.MIN_Y;		// senders subtract their MIN_Y
			wb.drawShape(s.tool, s.x, y, s.width, s.height, s.size, text, col, s.path, false, true);
			if (s.tool != whiteboard_protocol.INSERT_PANEL && s.tool != whiteboard_protocol.SET_PANEL && s.tool != whiteboard_protocol.CLEAR_PANEL)		// page tools are performed, not kept
			{
				wb.storeItem(s.tool, s.x, y, s.width, s.height, s.size, text, col, s.id, s.item_id, s.path);
				// The pen ends where the shape ends: a shape at (10,20) with width 5 and height -3
				// leaves it at (15,17), with that size and colour.
				pens.put(s.id, new int[] {s.x + s.width, y + s.height, s.size, col});
			}
			// The drawer is logged with the shape's start point, and the network thread is then
			// told whether more drawing messages are queued.
			drew(s.id, s.x, y);
			shapes_drawn();
			break;
		}
		case messages.RECEIVED_COMPRESSED_LINES:
		{
			CompressedShape c = (CompressedShape) msg.obj;
			// Without a pen from an earlier shape, the steps cannot be placed and are dropped.
			// shapes_drawn still runs, so the network thread can be woken.
			int[] pen = pens.get(c.id);
			if (pen != null)
			{
				// each step is a line from that user's pen, with its size and colour
				for (int i = 0; i < c.num_lines; i++)
				{
					wb.drawShape(whiteboard_protocol.LINE, pen[0], pen[1], c.dx[i], c.dy[i], pen[2], null, pen[3], null, false, true);
					wb.storeItem(whiteboard_protocol.LINE, pen[0], pen[1], c.dx[i], c.dy[i], pen[2], null, pen[3], c.id, c.item_id, null);
					// The array is updated in place inside pens, so the next message continues
					// here: a pen at (15,17) after a step of dx 3, dy 4 is at (18,21).
					pen[0] += c.dx[i];
					pen[1] += c.dy[i];
				}
				drew(c.id, pen[0], pen[1]);
			}
			shapes_drawn();
			break;
		}
		case messages.RECEIVED_CLEAR:
			wb.clear();
			break;
		case messages.RECEIVED_NEWUSER:
			num_users++;
			wb.update_title();
			break;
		case messages.RECEIVED_DELUSER:
			num_users--;
			// A user whose name never arrived is not in the chat list, so only the count and the
			// title change.
			if (user_names.get(msg.arg1) != null)
				viewFactory.getChatView().del_user(user_names.get(msg.arg1));
			user_names.remove(msg.arg1);
			wb.update_title();
			break;
		case messages.RECEIVED_CHANGE_NAME:
		{
			int id = (Integer) data.get("id");
			// The old name is removed from the chat list before the new one is added, so a renamed
			// user appears once.
			if (user_names.get(id) != null)
				viewFactory.getChatView().del_user(user_names.get(id));
			user_names.put(id, (String) data.get("name"));
			user_ips.put(id, (String) data.get("ip"));
			viewFactory.getChatView().add_user((String) data.get("name"), (String) data.get("ip"));
			break;
		}
		case messages.DISCONNECTED_FROM_SERVER:
			// Only user_names is emptied here; IPs, pens and the draw log remain until the next
			// CONNECTED_TO_SERVER.
			connected = connecting = connected_to_board = false;
			draw_disabled = clear_disabled = load_disabled = false;
			ignore_size_changes = false;
			num_users = 0;
			for (int i = 0; i < user_names.size(); i++)
				viewFactory.getChatView().del_user(user_names.valueAt(i));
			user_names.clear();
			if (we_are_admin)
			{
				we_are_admin = false;
				viewFactory.getChatView().set_admin(false);
				tabs.getChildTabViewAt(ADMIN_TAB).setVisibility(View.GONE);
				// The Admin label has just been hidden, so its view must not stay on screen.
				if (current_tab == ADMIN_TAB)
					set_view(0);
			}
			viewFactory.getConnectView().set_connected(connecting, connected);
			wb.update_title();
			break;
		case messages.RECEIVED_CHAT:
		{
			String name = get_user_by_id(msg.arg1);
			// An unknown sender shows as "#" and the id; arg2 says whether this is a private chat
			// or a message.
			viewFactory.getChatView().received_chat(name != null ? name : "#" + msg.arg1, (String) msg.obj, msg.arg2 == chat_protocol.CHAT_TO_USER, msg.arg2 == chat_protocol.MESSAGE);
			break;
		}
		case messages.WHITEBOARD_GUI_LOADED:
			// Connecting waits until the whiteboard reports its GUI is ready.
			auto_connect();
			break;
		case messages.SHOW_ALERT:
			new AlertDialog.Builder(this).setTitle(String.valueOf(data.get("title"))).setMessage(String.valueOf(data.get("msg")))
				.setPositiveButton(android.R.string.ok, null).show();
			break;
		case messages.CONNECTING_TO_SERVER:
			connecting = true;
			server_host = (String) msg.obj;
			viewFactory.getConnectView().set_connected(connecting, connected);
			wb.update_title();
			break;
		case messages.CLEAR_OVERLAY:
			wb.clear_overlay();
			break;
		case messages.RECEIVED_POINTER:
			wb.draw_pointer((Integer) data.get("id"), (Integer) data.get("x"), (Integer) data.get("y"), (Integer) data.get("col"), (Integer) data.get("size"));
			break;
		case messages.RECEIVED_DISABLE_CLEAR:
		case messages.RECEIVED_ENABLE_CLEAR:
			clear_disabled = msg.what == messages.RECEIVED_DISABLE_CLEAR;
			break;
		case messages.RECEIVED_DISABLE_LOAD:
		case messages.RECEIVED_ENABLE_LOAD:
			load_disabled = msg.what == messages.RECEIVED_DISABLE_LOAD;
			break;
		case messages.RECEIVED_DISABLE_DRAW:
		case messages.RECEIVED_ENABLE_DRAW:
			draw_disabled = msg.what == messages.RECEIVED_DISABLE_DRAW;
			break;
		case messages.LOST_CONNECTION:
			alert(getString(R.string.error), getString(R.string.lost_connection));
			break;
		case messages.RECEIVED_FILENAME:
			viewFactory.getLoadView().add_file((String) data.get("filename"), (String) data.get("title"), (Boolean) data.get("is_image"));
			break;
		case messages.RECEIVED_ADMIN:
			we_are_admin = true;
			tabs.getChildTabViewAt(ADMIN_TAB).setVisibility(View.VISIBLE);
			viewFactory.getChatView().set_admin(true);
			break;
		case messages.RECEIVED_MOVE_ITEM:
		case messages.RECEIVED_DELETE_ITEM:
			if (msg.what == messages.RECEIVED_MOVE_ITEM)
				wb.move_item((Integer) data.get("id"), (Integer) data.get("item_id"), (Integer) data.get("dx"), (Integer) data.get("dy"));
			else
				wb.delete_item((Integer) data.get("id"), (Integer) data.get("item_id"), false);
			// After a move or delete, the whiteboard is marked dirty and invalidated so the change
			// is drawn.
			wb.rendering_paused_at = 0;
			wb.dirty = true;
			wb.invalidate();
			break;
		case messages.GO_TO_WHITEBOARD:
			set_view(0);
			break;
		case messages.START_PROGRESS_DIALOG:
			// Two STARTs show one dialog with count 2. The first STOP leaves it at 1, still shown,
			// and the second dismisses it. A STOP at count 0 is ignored.
			if (progress_count++ == 0)
				progress = ProgressDialog.show(this, null, getString(R.string.please_wait), true);
			break;
		case messages.STOP_PROGRESS_DIALOG:
			if (progress_count > 0 && --progress_count == 0)
				progress.dismiss();
			break;
		case messages.SHOW_ADVERT:
			set_is_free_board(true);
			break;
		case messages.RECEIVED_BOARD_INFO:
			viewFactory.getEditBoardInfoView().received_board_info((String) data.get("title"), (String) data.get("url"), (String) data.get("email"),
				(String) data.get("password"), (String) data.get("admin_password"), (Integer) data.get("category"), (Integer) data.get("flags"),
				(Integer) data.get("visits"), (Integer) data.get("visits_this_week"), (Integer) data.get("visits_prev_week"), (Boolean) data.get("visible"));
			break;
		case messages.RECEIVED_BAN_LIST:
			viewFactory.getEditBanlistView().received_ban_list((String) msg.obj);
			break;
		case messages.SHOW_TOAST:
			Toast.makeText(this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case messages.SELECT_FLASH:
			wb.select_flash();
			break;
		}
	}

	// When the queued shapes are drawn, the network thread may read on
	private void shapes_drawn()
	{
		// Only messages still in the looper queue are counted. While drawing messages wait,
		// need_more_data stays false and nobody is woken.
		need_more_data = !handler.hasMessages(messages.RECEIVED_SHAPE) && !handler.hasMessages(messages.RECEIVED_COMPRESSED_LINES);
		if (need_more_data)
		{
			// notifyAll requires holding the object's monitor, otherwise it throws
			// IllegalMonitorStateException.
			synchronized (network_thread.data_processed)
			{
				network_thread.data_processed.notifyAll();
			}
		}
	}

	private void drew(int id, int x, int y)
	{
		String name = get_user_by_id(id);
		// An unknown drawer is logged as "#id", and a missing IP leaves only the trailing space.
		drawlog.add((name != null ? name : "#" + id) + " " + (user_ips.get(id) != null ? user_ips.get(id) : ""));
		if (show_drawing_user && name != null)
			viewFactory.getWhiteboardView().display_drawing_user(name, x, y);
	}

	// The invite link that started us, or the saved board when "Auto connect" is on
	private void auto_connect()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		Uri link = getIntent().getData();
		try
		{
			if (link != null && "groupboard".equals(link.getScheme()))
			{
				// A link with no path gives parseInt a null, which throws NumberFormatException
				// and reaches the alert below.
				int id = Integer.parseInt(link.getLastPathSegment());
				String password = get_board_password_from_bookmarks(id);
				viewFactory.getConnectView().set_values(link.getHost(), id, password);
				connect_to_server(link.getHost(), id, password, true);
			}
			else if (settings.getBoolean("auto_connect", false))
				connect_to_server(settings.getString("server_host", getString(R.string.default_host)), Integer.valueOf(settings.getString("board_id", "")), settings.getString("password", ""), true);
		}
		catch (NumberFormatException e)
		{
			alert(getString(R.string.no_board_id), getString(R.string.must_enter_board_id));
		}
	}

	void alert(String title, String msg)
	{
		HashMap<String, Object> data = new HashMap<String, Object>(3);
		data.put("title", title);
		data.put("msg", msg);
		// Queued on handler rather than shown directly, so background threads can call it; while
		// the handler is paused the alert waits.
		handler.sendMessage(Message.obtain(handler, messages.SHOW_ALERT, data));
	}

	void connect_to_server(String host, Integer board_id, String password, boolean multiuser)
	{
		HashMap<String, Object> data = new HashMap<String, Object>(4);
		data.put("server_host", host);
		data.put("board_id", board_id);
		data.put("password", password);
		data.put("multiuser", Boolean.valueOf(multiuser));
		// Connection work happens on the network thread; this only queues the request with its
		// four fields.
		network_thread.handler.sendMessage(Message.obtain(network_thread.handler, messages.CONNECT_TO_SERVER, data));
	}

	void disconnect_from_server()
	{
		network_thread.handler.sendMessage(Message.obtain(network_thread.handler, messages.DISCONNECT_FROM_SERVER));
	}

	// Each tab's view is made and added the first time it is shown, and then only hidden
	void set_view(int n)
	{
		// A view is created and added to tab_content only once; afterwards switching tabs just
		// changes visibility.
		if (tab_views[n] == null)
			tab_content.addView(tab_views[n] = viewFactory.getTabView(n));
		for (int i = 0; i < tab_views.length; i++)
			if (tab_views[i] != null)
				tab_views[i].setVisibility(i == n ? View.VISIBLE : View.GONE);
		tabs.setCurrentTab(n);
		current_tab = n;
		// Opening Chat resets the unread badge.
		if (n == CHAT_TAB)
			set_chat_badge(0);
	}

	void set_tabs_enabled(boolean enabled)
	{
		tabs.setEnabled(enabled);
	}

	void set_chat_badge(int n)
	{
		chat_badge = n;
		TextView label = (TextView) tabs.getChildTabViewAt(CHAT_TAB);
		// With n 3 the label reads "Chat (3)"; with 0 it is the plain label.
		label.setText(n == 0 ? getString(R.string.chat) : getString(R.string.chat) + " (" + n + ")");
	}

	void inc_chat_badge()
	{
		set_chat_badge(chat_badge + 1);
	}

	void clear()
	{
		// Admins may clear even while clearing is disabled; loading has no such exception.
		if (clear_disabled && !we_are_admin)
			alert(getString(R.string.clearing_disabled), getString(R.string.clearing_temp_disabled));
		else
			viewFactory.getWhiteboardView().user_cleared();
	}

	void undo()
	{
		viewFactory.getWhiteboardView().undo();
	}

	void load()
	{
		if (load_disabled)
			alert(getString(R.string.loading_disabled), getString(R.string.loading_temp_disabled));
		else
			cover_whiteboard(viewFactory.getLoadView());
	}

	void save()
	{
		// The positive button saves to the server, the negative to the phone.
		new AlertDialog.Builder(this).setTitle(R.string.save_picture)
			.setPositiveButton(R.string.to_server, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					cover_whiteboard(viewFactory.getSaveView());
				}
			})
			.setNegativeButton(R.string.to_phone, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					viewFactory.getWhiteboardView().save_to_phone();
				}
			}).show();
	}

	// Load and Save lie over the hidden whiteboard with the tabs locked; their close() undoes it.
	private void cover_whiteboard(View v)
	{
		// Switches to the whiteboard tab first, so the covering view is added to the whiteboard's
		// parent while that tab is current.
		set_view(0);
		WhiteboardView wb = viewFactory.getWhiteboardView();
		wb.setVisibility(View.GONE);
		((ViewGroup) wb.getParent()).addView(v);
		set_tabs_enabled(false);
	}

	int get_size() { return viewFactory.getWhiteboardView().get_size(); }
	void set_size(int size) { viewFactory.getWhiteboardView().set_size(size); }
	int get_colour() { return viewFactory.getWhiteboardView().get_colour(); }
	void set_colour(int col) { viewFactory.getWhiteboardView().set_colour(col); }
	int get_tool() { return viewFactory.getWhiteboardView().get_tool(); }
	void set_tool(int tool) { viewFactory.getWhiteboardView().set_tool(tool); }

	// The palette colours beyond the fixed ones and the palette entry itself
	void show_palette()
	{
		final ArrayList<Integer> cols = new ArrayList<Integer>();
		ArrayList<String> names = new ArrayList<String>();
		// Starts at colour index 12, and unnamed entries are left out. cols maps each list
		// position back to its index: if only 12 and 15 are named, picking the second item sets
		// colour 15.
		for (int i = 12; i < WhiteboardView.MAX_COLOURS; i++)
		{
			if (!WhiteboardView.col_names[i].equals(""))
			{
				cols.add(i);
				names.add(WhiteboardView.col_names[i]);
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.choose_colour).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				set_colour(cols.get(which));
				// Stores the chosen colour index under "color" in the activity's preferences.
				getPreferences(MODE_PRIVATE).edit().putInt("color", cols.get(which)).commit();
			}
		}).show();
	}

	void show_faq()
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FAQ_URL)));
	}

	String get_user_by_id(int id)
	{
		return user_names.get(id);
	}

	int get_userid_by_name(String name)
	{
		// Linear scan returning the first user with that name; 0 when there is none.
		for (int i = 0; i < user_names.size(); i++)
			if (user_names.valueAt(i).equals(name))
				return user_names.keyAt(i);
		return 0;
	}

	String get_drawlog()
	{
		return String.join("\n", drawlog);
	}

	String get_board_password_from_bookmarks(int board_id)
	{
		SQLiteDatabase db = new BookmarksOpenHelper(this).getReadableDatabase();
		// The board id is bound as a parameter. With no matching row the password is "".
		Cursor c = db.rawQuery("SELECT password FROM bookmarks WHERE board_id=?", new String[] {Integer.toString(board_id)});
		String password = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		db.close();
		return password;
	}

	// Keeps created_by_us of an existing row
	private void save_bookmark(int board_id, String host, String title, String password, boolean created_by_us)
	{
		SQLiteDatabase db = new BookmarksOpenHelper(this).getWritableDatabase();
		String id = Integer.toString(board_id);
		db.execSQL("INSERT OR IGNORE INTO bookmarks (board_id, created_by_us) VALUES (?, ?)", new Object[] {id, created_by_us ? "Y" : "N"});
		// Runs for a new or an old row alike, filling host, title and password for that board_id.
		db.execSQL("UPDATE bookmarks SET server_host=?, title=?, password=? WHERE board_id=?", new Object[] {host, title, password, id});
		db.close();
	}

	// Asks the board host for a free board with this title
	void register_free_board(final String title, final boolean connect)
	{
		final String host = getString(R.string.default_host);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The title is URL-encoded. The first line of the reply must be the new board
					// id.
					URL url = new URL("http://" + host + "/mp/newboard.cgi?title=" + URLEncoder.encode(title, "UTF-8"));
					BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
					final int id = Integer.parseInt(reader.readLine().trim());
					reader.close();
					// The bookmark, view update and connection run on the main looper.
					handler.post(new Runnable()
					{
						public void run()
						{
							save_bookmark(id, host, title, "", true);
							viewFactory.getConnectView().set_values(host, id, "");
							if (connect)
								connect_to_server(host, id, "", true);
						}
					});
				}
				catch (IOException | RuntimeException e)
				{
					Log.e(TAG, "Registering a free board failed: " + e);
					alert(getString(R.string.error), getString(R.string.error_connecting_server));
				}
			}
		}).start();
	}

	// The admin password was changed: the next connect must still get in as admin
	void set_password(String password)
	{
		// Saves the new password with the current board's host and title in both the Connect view
		// and the bookmark.
		viewFactory.getConnectView().set_values(server_host, board_id, password);
		save_bookmark(board_id, server_host, title, password, false);
	}

	private boolean no_adverts()
	{
		return getPreferences(MODE_PRIVATE).getBoolean("no_adverts", false);
	}

	void show_ad(AdView ad)
	{
		// The purchased flag wins over a request to show.
		ad.setVisibility(no_adverts() ? View.GONE : View.VISIBLE);
	}

	void hide_ad(AdView ad)
	{
		ad.setVisibility(View.GONE);
	}

	void show_interstitial_ad()
	{
		if (!no_adverts())
			InterstitialAd.show(this);
	}

	private void set_is_free_board(boolean free)
	{
		is_free_board = free;
		viewFactory.getConnectView().set_is_free_board(free);
		viewFactory.getChatView().set_is_free_board(free);
		viewFactory.getOptionsView().set_is_free_board(free);
		viewFactory.getAdminView().set_is_free_board(free);
		viewFactory.getFindView().set_is_free_board(free);
	}

	void purchase_remove_adverts()
	{
		if (InAppBilling.purchase(this, "no_adverts"))
		{
			getPreferences(MODE_PRIVATE).edit().putBoolean("no_adverts", true).commit();
			// Runs each view's set_is_free_board again with the same value, now that no_adverts is
			// recorded.
			set_is_free_board(is_free_board);
		}
		else
			alert(getString(R.string.information), getString(R.string.not_purchased));
	}

	void purchase_infinite_whiteboard()
	{
		if (InAppBilling.purchase(this, "infinite_whiteboard"))
		{
			getPreferences(MODE_PRIVATE).edit().putBoolean("infinite_whiteboard", true).commit();
			infinite_whiteboard = true;
		}
		else
		{
			alert(getString(R.string.information), getString(R.string.not_purchased));
			// Called from the box's own listener, which a nested uncheck would not run again
			handler.post(new Runnable()
			{
				public void run()
				{
					viewFactory.getOptionsView().uncheck_inf_whiteboard();
				}
			});
		}
	}

	void shake_to_clear(boolean on)
	{
		if (on)
			viewFactory.getWhiteboardView().shaker.start();
		else
			viewFactory.getWhiteboardView().shaker.stop();
	}

	void set_show_eraser(boolean on) { viewFactory.getWhiteboardView().set_show_eraser(on); }
	void set_pressure_alpha(boolean on) { viewFactory.getWhiteboardView().set_pressure_alpha(on); }
	void set_flood_fill_disabled(boolean on) { viewFactory.getWhiteboardView().set_flood_fill_disabled(on); }
	void set_show_drawing_user(boolean on) { show_drawing_user = on; }

	// Rebuilds the whiteboard's bitmaps for board_width and board_height; a board that is not a
	// designer board is joined again, so that the server resends what the rebuild cleared
	void relayout_board()
	{
		// Cleared before the rebuild below.
		ignore_size_changes = false;
		WhiteboardView wb = viewFactory.getWhiteboardView();
		// onSizeChanged is called directly, with the current size as both the new and the old
		// size.
		wb.onSizeChanged(wb.getWidth(), wb.getHeight(), wb.getWidth(), wb.getHeight());
		if (connected_to_board && !is_designer)
			connect_to_server(server_host, board_id, get_board_password_from_bookmarks(board_id), true);
	}

	void report_out_of_memory(String where, String detail)
	{
		Log.e(TAG, "Out of memory (" + where + "): " + detail);
	}

	// The file behind a media content URI, or null
	static String getPath(Context context, Uri uri)
	{
		// Asks for the image DATA column; a null cursor or an empty one both give null.
		Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		if (c == null)
			return null;
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}

	// Request 2 is the camera's photo in upload_path, 1 the picture chosen in the gallery
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		// Cancelled results and other request codes are ignored.
		if (result != RESULT_OK || (request != 1 && request != 2))
			return;
		try
		{
			// For the gallery, the chosen picture's URI comes in data.getData().
			upload(request == 2 ? new FileInputStream(upload_path) : getContentResolver().openInputStream(data.getData()));
		}
		catch (IOException e)
		{
			alert(getString(R.string.error), getString(R.string.error_uploading));
		}
	}

	// Puts the picture on the board server, where images are read from, and makes it the background
	private void upload(final InputStream in)
	{
		// The name is built from the current time in milliseconds, and the same name is later
		// passed to show_image.
		final String name = "upload" + System.currentTimeMillis() + ".jpg";
		final String url = "http://" + server_host + "/java/" + name;
		// Shown before the thread starts and matched by the STOP sent at the end of run.
		handler.sendMessage(Message.obtain(handler, messages.START_PROGRESS_DIALOG));
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// Reads the whole picture into memory before the PUT; the loop ends when read
					// returns 0 or -1.
					for (int n; (n = in.read(buffer)) > 0; )
						bytes.write(buffer, 0, n);
					in.close();
					HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
					c.setRequestMethod("PUT");
					c.setDoOutput(true);
					OutputStream out = c.getOutputStream();
					out.write(bytes.toByteArray());
					out.close();
					// Any status other than 200 becomes an IOException and gets the same upload
					// alert.
					if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + c.getResponseCode());
					// Only on success does the Load view get the file name, on the main looper.
					handler.post(new Runnable()
					{
						public void run()
						{
							viewFactory.getLoadView().show_image(name);
						}
					});
				}
				catch (IOException e)
				{
					Log.e(TAG, "Upload to " + url + " failed: " + e);
					alert(getString(R.string.error), getString(R.string.error_uploading));
				}
				// Sent after success or after an IOException, balancing the START above.
				handler.sendMessage(Message.obtain(handler, messages.STOP_PROGRESS_DIALOG));
			}
		}).start();
	}
}
