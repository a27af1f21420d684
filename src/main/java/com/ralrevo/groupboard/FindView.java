/*
 * Lets the user pick a board from one of three lists (bookmarks stored in a local SQLite table,
 * boards currently in use, or a top-board list) or from a keyword search, then connect to it with
 * a tap. The boards list and the rows of the adapter's MatrixCursor are filled in step, so a row's
 * position indexes the matching board. Remote lists are downloaded and parsed with SAX on a worker
 * thread, and every parser callback is posted to the UI thread. There the current_* fields build
 * up one board at a time, and each board is added when its closing tag arrives. Attaching the view
 * makes it the activity's current subview and opens the bookmarks list; close restores the
 * previous subview.
 */
package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FindView extends LinearLayout implements Closeable {
    final private static String TAG = "Groupboard";
    private Groupboard gb;
    private SQLiteDatabase bookmarks_db;
    /**
     * Boards behind the list rows, index for index; cleared and refilled together with the cursor.
     */
    private ArrayList<board> boards = new ArrayList<board>();
    private ListView list_results;
    /**
     * Same ListView as list_results, found by the same id; its adapter is replaced on every
     * clear_list.
     */
    private ListView items_list;
    private Button who_button;
    private Button top_button;
    private Button bookmarks_button;
    private SimpleCursorAdapter items;
    private Closeable prev_subview;

    /**
     * One list entry. Bookmarks carry 0 users and 0 visits; entries from downloaded lists carry
     * the parsed counts.
     */
    public class board implements Comparable<board> {
	String server_host;
	int board_id;
	String title;
	int num_users;
	int visits_per_week;
	String password;

	board(int b, String s, String t, String pw, int u, int v) {
	    board_id = b;
	    server_host = s;
	    title = t;
	    password = pw;
	    num_users = u;
	    visits_per_week = v;
	}
	/**
	 * Sorts by user count, highest first: with 5 users in a and 2 in b, a.compareTo(b) is 2 - 5 =
	 * -3, so a comes first.
	 */
	public int compareTo(board x) {
	    return x.num_users - num_users;
	}
    }

    /**
     * Shows the ad in this view for free boards and hides it otherwise.
     */
    void set_is_free_board(boolean is_free_board) {
	AdView ad_view = (AdView) findViewById(R.id.ad_view);
	if (is_free_board)
	    gb.show_ad(ad_view);
	else
	    gb.hide_ad(ad_view);
    }

    public FindView(Context context){
	super(context);
	gb = (Groupboard) context;

	LayoutInflater li = LayoutInflater.from(context);
	li.inflate(com.ralrevo.groupboard.R.layout.find, this);
    }

    /**
     * Empties the board list and installs a new empty cursor and adapter, so later addRow calls
     * start again at position 0.
     */
    void clear_list() {
        boards.clear();
	init_listview();
    }

    /**
     * Removes the view if it is attached, then always shows the connect layout again and restores
     * the previous current subview.
     */
    public void close() {
	ViewGroup parent = (ViewGroup) getParent();
	if (parent!=null) {
	    parent.removeView(this);
	}
	(gb.findViewById(R.id.connect_layout)).setVisibility(View.VISIBLE);
	gb.current_subview = prev_subview;
    }

    @Override
      protected void onAttachedToWindow() {
	super.onAttachedToWindow();
	AdView ad_view = (AdView) findViewById(R.id.ad_view);
	if (gb.is_free_board)
	    gb.show_ad(ad_view);
	else
	    gb.hide_ad(ad_view);

	// Remember the current subview so close can put it back.
	prev_subview = gb.current_subview;
	gb.current_subview = this;


        list_results = (ListView) findViewById(R.id.list_results);
        list_results.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// pos is the tapped row, which matches the index in boards because both are filled in
			// the same order.
			board b = boards.get(pos);
			{
			    int board_id = b.board_id;
			    String server_host = b.server_host;
			    String pw = b.password;
			    HashMap<String, Object> msg_data = new HashMap<String, Object>();
			    msg_data.put("server_host", server_host);
			    msg_data.put("board_id", new Integer(board_id));
			    msg_data.put("password", pw);
			    msg_data.put("multiuser", new Boolean(true));
			    // Sends a multiuser connect request with the board's host, id and stored password,
			    // prefills the connect view with the same values and closes this view.
			    gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.CONNECT_TO_SERVER, msg_data));

			    gb.viewFactory.getConnectView().set_values(server_host, board_id, pw);
			    close();
			}
		    }
		});

	list_results.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			// Deleting is offered only while the bookmarks list is shown; the long press is
			// consumed either way.
			if (bookmarks_button.isPressed()) {
			    AlertDialog.Builder ad = new AlertDialog.Builder(gb);
			    ad.setTitle(R.string.ok_delete);
			    ad.setMessage(R.string.sure_want_delete_bookmark);

			    ad.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
						int board_id = boards.get(pos).board_id;
					
						BookmarksOpenHelper hpr = new BookmarksOpenHelper(gb);
						SQLiteDatabase db = hpr.getWritableDatabase();
						// Removes every bookmark row with this board id, then reloads the list so
						// positions match boards again.
						db.execSQL("DELETE FROM bookmarks WHERE board_id=?", new String[] {Integer.toString(board_id)});
						db.close();

						clear_list();
						load_bookmarks();
					    } } );

			    ad.setNegativeButton(
				android.R.string.cancel,
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    }} );
			    ad.show();
			}
			return true;
		    }
		});

	final EditText search_input = (EditText) findViewById(R.id.search_input);

 	final Button cancel_button = (Button) findViewById(R.id.cancel_button);
 	cancel_button.setOnClickListener(new Button.OnClickListener() {
 		public void onClick(View v) {
 		    close();
 		}});

	search_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    // An empty search is ignored. Otherwise no tab button stays pressed and the results
		    // replace the current list. Uri.encode escapes the keywords, so "art club" becomes
		    // "art%20club".
		    if (!search_input.getText().toString().equals("")) {
			unpress_buttons();
			clear_list();

			String title = search_input.getText().toString();
				
			String url = "http://www.boardhost.example/mp/search.cgi?xml=true&keywords=" + Uri.encode(title);
			load_xml(url, null);
			search_input.setText("");
		    }
		    return true;
		}
	    });

	who_button = (Button) findViewById(R.id.who);
	// Acting on ACTION_DOWN and returning true consumes the whole gesture, so no click fires; the
	// pressed look is set by load_xml instead.
	who_button.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent i) {
		    if (i.getAction() == MotionEvent.ACTION_DOWN) {
			unpress_buttons();
			clear_list();
			load_xml("http://www.boardhost.example/mp/inusexml.cgi", who_button);
		    }
		    return true;
		}
	    });
	
	top_button = (Button) findViewById(R.id.top);
	top_button.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent i) {
		    if (i.getAction() == MotionEvent.ACTION_DOWN) {
			unpress_buttons();
			clear_list();
			load_xml("http://www.boardhost.example/boardlist/top100boards.xml", top_button);
		    }
		    return true;
		}
	    });

	bookmarks_button = (Button) findViewById(R.id.bookmarks);
	bookmarks_button.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent i) {
		    if (i.getAction() == MotionEvent.ACTION_DOWN) {
			unpress_buttons();
			clear_list();
			load_bookmarks();
			return true;
		    } else {
			bookmarks_button.setPressed(true);
			return true;
		    }
		}
	    });

	items_list = (ListView) findViewById(R.id.list_results);

	// Start on the bookmarks tab.
	unpress_buttons();
	bookmarks_button.setPressed(true);
	load_bookmarks();
	this.requestFocus();

    }

    /**
     * Rows have _id, title and num_users. The title goes to the first text line and the third
     * column to the second line, which holds a user or visit count, or is empty for bookmarks.
     */
    private void init_listview() {
	String columns[] = new String[] { "_id", "title", "num_users" };
	MatrixCursor work_area = new MatrixCursor(columns);
	String from[] = new String[] { "title", "num_users" };
	items = new SimpleCursorAdapter(gb, android.R.layout.simple_list_item_2, work_area, from, new int[] { android.R.id.text1, android.R.id.text2 });
	items_list.setAdapter(items);
    }

    private void unpress_buttons() {
	who_button.setPressed(false);
	top_button.setPressed(false);
	bookmarks_button.setPressed(false);
    }
	
    /**
     * Calls clear_list first, which also makes sure items exists before its cursor is read. Column
     * indexes 0 to 3 follow the projection order. With an empty table the first moveToNext already
     * leaves the cursor after the last row, so no rows are added.
     */
    private void load_bookmarks() {
	clear_list();
	BookmarksOpenHelper hpr = new BookmarksOpenHelper(gb);
	bookmarks_db = hpr.getReadableDatabase();
	String project[] = new String[] { "server_host", "title", "board_id", "password" };
	Cursor bookmarks_cursor = bookmarks_db.query("bookmarks", project, null, null, null, null, null);
	bookmarks_cursor.moveToNext();

	String server_host, title, password;
	int board_id;
	MatrixCursor work_area = (MatrixCursor) items.getCursor();
	while (!bookmarks_cursor.isAfterLast()) {
	    server_host = bookmarks_cursor.getString(0);
	    title = bookmarks_cursor.getString(1);
            board_id = bookmarks_cursor.getInt(2);
	    password = bookmarks_cursor.getString(3);
	    boards.add(new board(board_id,server_host,title,password,0,0));
	    // The new row's _id is the count before adding, so ids run 0, 1, 2 like the indexes in
	    // boards.
	    work_area.addRow(new Object[] {new Integer(work_area.getCount()), title, ""});
	    items.notifyDataSetChanged();
	    bookmarks_cursor.moveToNext();
	}
	bookmarks_cursor.close();
	bookmarks_db.close();
    }
	
    /**
     * Parse state for the board being read. It is changed only from Runnables posted to the UI
     * thread, which run in the order the parser produced them.
     */
    private String current_xml_property;
    private int current_num_users;
    private int current_visits_per_week;
    private String current_title;
    private int current_board_id;

    /**
     * Marks the button pressed at once, then downloads and parses url on a new thread; a null
     * button, as used by the search, marks none. The progress dialog is opened and closed through
     * gb.handler. On any failure the code logs, closes the dialog and asks gb.handler to show an
     * error alert.
     */
    private void load_xml(final String url, final Button button) {
	if (button != null)
	    button.setPressed(true);

        Thread t = new Thread(new Runnable() 
            {
            public void run()
                {
		try {
		    gb.handler.sendMessage(Message.obtain(gb.handler, messages.START_PROGRESS_DIALOG));


		    URL u = new URL(url);
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    spf.setNamespaceAware(true);	// localName is empty otherwise
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    // do not resolve external entities from downloaded documents
		    try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException e) {
			// parser does not support these features
		    }
		    BoardListHandler bh = new BoardListHandler();
		    xr.setContentHandler(bh);
		    xr.parse(new InputSource(u.openStream()));

		    gb.handler.sendMessage(Message.obtain(gb.handler, messages.STOP_PROGRESS_DIALOG));

		    // Pressed again after 500 ms so the tab still looks selected once the download is
		    // done.
		    if (button != null) 
			postDelayed(new Runnable() {
				public void run() {
				    try {
					button.setPressed(true);
				    } catch (Exception e)
				    {
				    }}}, 500);

		} catch (Exception e) {
		    Log.e(TAG, "Got exception: " + e.toString());
		    if (gb.handler != null) {
			gb.handler.sendMessage(Message.obtain(gb.handler, messages.STOP_PROGRESS_DIALOG));

			HashMap<String, Object> msg_data = new HashMap<String, Object>(3);
			msg_data.put("title", gb.getString(R.string.error));
			msg_data.put("msg", gb.getString(R.string.error_downloading_data));
			gb.handler.sendMessage(Message.obtain(gb.handler, messages.SHOW_ALERT, msg_data));
		    }
		    return;
		}

	    }
	    });
	t.start();
    }

    public class BoardListHandler extends DefaultHandler {
	public void startDocument() throws SAXException {
	}
	public void endDocument() throws SAXException {
	}
	/**
	 * Each start tag clears the text collected so far. A results tag clears the list, and a board
	 * tag resets the fields for the next board.
	 */
	public void startElement(String namespaceURI, final String localName, String qName, Attributes atts) throws SAXException {
	    post(new Runnable() {
		    public void run() {
			Log.d(TAG, "got startElement " + localName);
			current_xml_property = null;
			if (localName.equals("results")) {
			    clear_list();
			} else if (localName.equals("board")) {
			    current_num_users = 0;
			    current_visits_per_week = 0;
			    current_title = "";
			    current_board_id = 0;
			}
		    } });
	}
	public void endElement(String namespaceURI, final String localName, String qName) throws SAXException {
	    post(new Runnable() {
		    public void run() {
			Log.d(TAG, "got endElement (localname=" + localName);
			// At the end of the results, the in-use list is sorted by users and its rows are
			// rebuilt on a fresh cursor with "N users" labels, so the rows follow the sorted order
			// of boards. Other lists keep document order.
			if (localName.equals("results")) {
			    if (who_button.isPressed()) {
				Collections.sort(boards);
				init_listview();
				MatrixCursor work_area = (MatrixCursor) items.getCursor();
				for (int i = 0; i < boards.size(); i++) {
				    String u = new Integer(boards.get(i).num_users).toString() + " users";
				    work_area.addRow(new Object[] {new Integer(work_area.getCount()), boards.get(i).title, u});
				}
				items.notifyDataSetChanged();
		
			    }
			    return;
			}
			// With no text since the last start tag there is nothing to store.
			if (current_xml_property == null)
			    return;
			// Unparsable numbers become 0; for id this means the board is skipped at its closing
			// tag.
			if (localName.equals("id")) {
			    try {
				current_board_id = Integer.valueOf(current_xml_property).intValue();
			    } catch (NumberFormatException e) {
				current_board_id = 0;
			    }		
			} else if (localName.equals("visits_per_week")) {
			    try {
				current_visits_per_week = Integer.valueOf(current_xml_property).intValue();
			    } catch (NumberFormatException e) {
				current_visits_per_week = 0;
			    }		
			} else if (localName.equals("num_users")) {
			    Log.d(TAG, "getting current_xml_property " + current_xml_property);
			    try {
				current_num_users = Integer.valueOf(current_xml_property).intValue();
			    } catch (NumberFormatException e) {
				current_num_users = 0;
			    }		
			} else if (localName.equals("title")) {
			    current_title = current_xml_property;
			    // Strips tag-like spans from the title, so "<b>Art</b> club" becomes "Art club".
			    current_title = current_title.replaceAll("\\<.*?>","");                        
			} else if (localName.equals("board")) {
			    // A board's closing tag still sees the text of its last child, so this branch runs
			    // unless no text came after the board's last start tag.
			    if (current_board_id == 0)
				return;

			    // Reuses a password saved in the bookmarks for this id, if gb finds one.
			    String password = gb.get_board_password_from_bookmarks(current_board_id);

			    boards.add(new board(current_board_id, "www.boardhost.example", current_title, password, current_num_users, current_visits_per_week));

			    // The second line shows the user count when there is one, else weekly visits: 3
			    // users gives "3 users", while 0 users and 40 visits gives "40 visits per week".
			    String s = "";
			    if (current_num_users > 0)
				s = new Integer(current_num_users).toString() + " users";
			    else
				s = new Integer(current_visits_per_week).toString() + " visits per week";

			    MatrixCursor work_area = (MatrixCursor) items.getCursor();
			    work_area.addRow(new Object[] {new Integer(work_area.getCount()), current_title, s});
			    items.notifyDataSetChanged();
			}
		    } });
	}


	/**
	 * Copied into a String here because the posted Runnable runs later and reads only s, not ch.
	 */
	public void characters(char[] ch, int start, int length) {
	    final String s = new String(ch, start, length);
	    post(new Runnable() {
		    public void run() {
			current_xml_property = current_xml_property == null ? s : current_xml_property + s;	// the parser may hand text over in pieces
		    }});
	}
    }
}
