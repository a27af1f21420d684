/*
 * Implements the whiteboard's drawing surface as an Android View. Board content lives in an
 * off-screen backbuffer bitmap in board coordinates. Transient marks such as the title, buttons,
 * pointer, shape previews and the selection flash live in a screen-sized overlay, and onDraw blits
 * both through display zoom and pan. onTouch converts touches to board coordinates, draws them
 * through drawShape, records them with storeItem and hands them to the network thread as message
 * maps; drawShape also replays stored items whenever the dirty flag is set. In designer or
 * infinite-whiteboard mode the current page's items sit in draw_data, indexed by owner and item id
 * in id_hash for selection, moving, deletion and undo, while other pages are parked in all_pages.
 * onSizeChanged must run first because it creates the bitmaps and scaling, and cleanup releases
 * them and drops the activity reference.
 */
package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;

/**
 * Registers itself as its own OnTouchListener in the constructor, so every touch on the view
 * arrives in onTouch.
 */
public class WhiteboardView extends View implements View.OnTouchListener
{	
	private static final String TAG = "Groupboard";
	/**
	 * The hosting activity, cast from the constructor's context. It supplies the mode flags, the
	 * UI handler and the network thread's handler. cleanup sets it to null, which the image
	 * download thread's catch blocks and callback check for.
	 */
	private Groupboard gb;

	/**
	 * Started in the constructor only when the shake_to_clear preference is on, which is the
	 * default; closed and dropped in cleanup.
	 */
	ShakeListener shaker;

	/**
	 * Recomputed from screen density in the constructor and again in onSizeChanged as density * 15
	 * / device_scaling, so after layout it is measured in backbuffer pixels rather than screen
	 * pixels.
	 */
	int MIN_Y = 30;		// top strip of the board that is kept free of drawing
	
	/**
	 * Screen position of the touch-down, used to tell a real move from jitter against min_move in
	 * both ACTION_MOVE and ACTION_UP.
	 */
	private float start_x;
	private float start_y;
	/**
	 * Board position of the previous freehand point, or of the touch-down for shapes, selection
	 * and text.
	 */
	private int last_x;
	private int last_y;
	/**
	 * Screen pixels of the touch-down; shape and rubber-band previews draw on the overlay from
	 * here because the overlay is in screen coordinates.
	 */
	private int last_event_x;
	private int last_event_y;
	/**
	 * Tool, size and colour saved by set_eraser when the eraser turns on and restored when it
	 * turns off.
	 */
	private int prev_size;
	private int prev_tool;
	private int prev_col;
	/**
	 * When on, freehand alpha is scaled by touch pressure in ACTION_MOVE; the eraser is exempt.
	 */
	private boolean pressure_alpha = false;

	private boolean flood_fill_disabled = false;
	private boolean pressure_thickness = true;
	
	private Toast inf_whiteboard_toast = null;
	
	/**
	 * Per-page item lists, typed as Object because generic arrays cannot be created. The current
	 * page's list lives in draw_data and is written back here only by set_page and insert_page, so
	 * all_pages[cur_page] may be stale while that page is showing.
	 */
	private Object[] all_pages = new Object[MAX_PAGES];
	/**
	 * Items of the current page in drawing order, filled only in designer or infinite-whiteboard
	 * mode. storeItem creates it lazily, and it is null on a page that was never drawn on.
	 */
	private ArrayList<draw_item> draw_data = null; 
	/**
	 * Index in draw_data where a dirty replay stopped because the UI handler was paused for an
	 * image download. onDraw resumes from here and skips erasing the backbuffer while it is
	 * non-zero.
	 */
	int rendering_paused_at = 0;

	private int cur_page = 0;
	private int num_pages = 1;
	/**
	 * Hit areas of overlay buttons in screen pixels, set each time clear_overlay draws them. They
	 * stay null until then, which onTouch checks before testing a tap.
	 */
	private Rect prev_button_rect = null;
	private Rect next_button_rect = null;
	private Rect eraser_rect = null;
	private Rect draw_options_rect = null;
	private boolean show_eraser = false;
	/**
	 * Name of the last background picture drawn on this page, used by next_page to derive the next
	 * page's background; cleared along with the page.
	 */
	private String last_background = null;
	
	static final int MAX_PAGES = 100;

	private PopupWindow drawopt_popup = null;
	
	private static final int SPRAY_NUM = 10;
	class brush_type
	{
		static final int CIRCLE			= 0;
		static final int SLASH			= 1;
		static final int BACKSLASH		= 2;
		static final int MAX_BRUSH		= BACKSLASH;
		static final int MIN_BRUSH		= CIRCLE;
	}
	
	/**
	 * One stored drawing primitive holding the same values drawShape takes. id is the owner's user
	 * id, or -1 for items drawn on this device. item_id groups the parts that form one logical
	 * item, and p holds the path for polygon tools.
	 */
	class draw_item
	{
		draw_item(int tool, int x, int y, int width, int height, int size, String text, int col_index, int id, int item_id, Path p)
		{
			this.tool = tool;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.size = size;
			this.text = text;
			this.col_index = col_index;
			this.id = id;
			this.item_id = item_id;
			this.p = p;
		}
		
		int tool;
		int x;
		int y;
		int width;
		int height;
		int size;
		String text;			// (also used for image URL)
		int col_index;
		int id;
		int item_id;
		Path p;
	}
	
	/**
	 * Hash key for an (owner id, item_id) pair; find_item and add_item_to_hash replace an id of -1
	 * with gb.our_id before building one.
	 */
	class idkey
	{
		public int id;
		public int item_id;
		
		public int hashCode()
		{
			// Packs id into the upper bits, e.g. id 3 and item_id 5 give 0x30005; pairs whose bits
			// overlap still differ under equals.
			return (id << 16) | item_id;
		}
		
		public boolean equals(Object o)
		{
			// Casts without checking, which holds for id_hash because only idkey objects are used
			// as its keys.
			idkey rhs = (idkey)o;
			return rhs.id == id && rhs.item_id == item_id;
		}
	};
	/**
	 * Where an item's parts start in draw_data and how many parts carry its key. Parts need not be
	 * contiguous, so walkers skip non-matching entries until count matches have been seen.
	 */
	class idvalue
	{
		public int arraypos;		// array position of first draw item
		public int count;
	};

	/**
	 * Cleared only by clear(), not on page changes, so each position refers to whichever list was
	 * current when that item was stored.
	 */
	private HashMap<idkey,idvalue> id_hash = new HashMap<idkey,idvalue> ();			// map of id/item_id to array position
	boolean dirty = false;			// backbuffer needs to be redrawn from draw_data

	/**
	 * Item id shared by the current batch of compressed freehand segments in designer mode. -1
	 * means a new id is taken at the next compressed segment, and send_compressed_data resets it
	 * to -1.
	 */
	private int compressed_item_id = -1;
	/**
	 * One Paint serves every draw call. Code that changes its style, cap, join or anti-alias puts
	 * back stroke style, round cap and join, and anti-alias on afterwards; drawShape sets colour
	 * and width on every call.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * True between a touch-down that may draw and the touch-up. A pinch, a button tap or disabled
	 * drawing leave it false, so moves are then ignored.
	 */
	private boolean drawing = false;
	/**
	 * Name and board position that the next clear_overlay paints once, after which the name is set
	 * back to null.
	 */
	private String drawing_user_name = null;
	private int drawing_user_x = -1;
	private int drawing_user_y = -1;
	private boolean eraser_on = false;
	/**
	 * Board content drawn in board coordinates. onSizeChanged sizes it either to the fixed board
	 * plus MIN_Y or to the view divided by device_scaling.
	 */
	private Bitmap backbuffer_bitmap;
	private Canvas backbuffer;
	/**
	 * Transient layer the size of the view, in screen pixels, wiped and rebuilt by clear_overlay
	 * and drawn over the backbuffer last in onDraw.
	 */
	private Bitmap overlay_bitmap;
	private Canvas overlay;
	
	/**
	 * Non-null while a clear or delete dialog is open, which makes user_cleared ignore further
	 * requests.
	 */
	private AlertDialog.Builder clear_alert = null;
	private AlertDialog.Builder zoom_alert = null;

	// zooming (pinch-to-zoom) etc
	private float designer_zoom = 1.0f;
	/**
	 * designer_zoom and these pans are baked into the backbuffer by drawShape when items are
	 * replayed, unlike display zoom and pan, which only scale the finished bitmap in onDraw.
	 * Designer pans are screen pixels and are divided by device_scaling when applied to the
	 * backbuffer.
	 */
	private float designer_pan_x = 0.0f;
	private float designer_pan_y = 0.0f;
	/**
	 * Pan that centres a fixed-size board horizontally, computed in onSizeChanged; resetting the
	 * display pan returns here rather than to zero.
	 */
	private float initial_pan_x = 0.0f;
	private float initial_pan_y = 0.0f;
	/**
	 * Set when a deferred drawShape has posted a delayed invalidate and cleared in onDraw, so a
	 * burst of deferred draws posts only one.
	 */
	private boolean invalidate_posted = false;
	/**
	 * Positions in draw_data of the first part of each selected item. onTouch reads and changes
	 * the list inside synchronized(selected_items).
	 */
	ArrayList<Integer> selected_items = new ArrayList<Integer> ();
	/**
	 * Toggled every 500 ms by select_flash; when true, clear_overlay paints the selection in
	 * white.
	 */
	private boolean select_flash_state = false;
	/**
	 * Board positions where a selection drag began and where the previous move left it. Each move
	 * shifts items by the change since select_prev, and ACTION_UP uses the total since
	 * orig_select.
	 */
	private int orig_select_x;
	private int orig_select_y;	
	private int select_prev_x;
	private int select_prev_y;
	/**
	 * Pinch-to-zoom is honoured only while this is true; onSizeChanged sets it.
	 */
	private boolean use_zoom = true;
	private boolean use_curves = false;
	/**
	 * Zoom applied when blitting the backbuffer to the screen; the matching pans are in screen
	 * pixels.
	 */
	private float display_zoom = 1.0f;
	private float display_pan_x = 0.0f;
	private float display_pan_y = 0.0f;
	/**
	 * Screen pixels per board pixel at display zoom 1, set in onSizeChanged.
	 */
	private float device_scaling = 0.5f;
	/**
	 * Scaling relative to the 1024x768 reference before a fixed board is fitted, used to widen the
	 * jitter threshold min_move on larger screens.
	 */
	private float orig_device_scaling = 0.5f;
	/**
	 * Display zoom and pans at the start of a pinch. start_display_zoom is set to 0 at touch-up,
	 * which marks that no pinch is in progress.
	 */
	private float start_display_zoom;
	private float start_pan_x;
	private float start_pan_y;
	/**
	 * Finger distance and midpoint at pinch start; the zoom factor is the new distance divided by
	 * this one.
	 */
	private float initial_distance;
	private float initial_centre_x;
	private float initial_centre_y;
	private int last_col = 0;
	private int last_size = 0;
	private int num_users = 0;

	static final int MAX_COLOURS = 256;
	
	private int cur_size = DEFAULT_SIZE;
	private int cur_tool = whiteboard_protocol.FREEHAND;
	private int cur_col = COLOUR_BLACK;
	private ArrayList<Integer> compress_dx = new ArrayList<Integer> (4);		// compress up to 4 path differences into one message
	private ArrayList<Integer> compress_dy = new ArrayList<Integer> (4);
	/**
	 * Size and colour of the previous freehand segment in this stroke. They are reset to -1 at
	 * touch-down, so the first segment of each stroke is always sent in full.
	 */
	private int our_last_col = -1;
	private int our_last_size = -1;

	// fixed colours
	static final int COLOUR_WHITE = 0;
	static final int COLOUR_RED = 1;
	static final int COLOUR_GREEN = 2;
	static final int COLOUR_BLUE = 3;
	static final int COLOUR_PINK = 4;
	static final int COLOUR_YELLOW = 5;
	static final int COLOUR_BLACK = 6;
	static final int COLOUR_GREY = 7;
	static final int COLOUR_MAGENTA = 8;
	static final int COLOUR_CYAN = 9;
	static final int COLOUR_BROWN = 10;

	static final int DEFAULT_SIZE = 5;
	static final String DEFAULT_FONT = "Times New Roman";
	
	/**
	 * Palette shared by every instance because it is static. Values 0 to 255 are palette indices
	 * and any other colour value is used directly as ARGB; each constructor refills the array.
	 */
	static final int col_array[] = new int[MAX_COLOURS];
	/**
	 * Display names for palette entries, taken from the colour string array and from the colour
	 * cube.
	 */
	static final String col_names[] = new String[MAX_COLOURS];

	/**
	 * Number of chords used to approximate a circle or arc when hit-testing selections.
	 */
	static final int CIRCLE_STEPS = 40;
	
	/**
	 * Builds the palette, restores tool, colour, size and feature switches from the activity's
	 * private preferences, and registers the touch listener. The bitmaps do not exist until
	 * onSizeChanged runs.
	 */
	public WhiteboardView(Context context) 
	{
		super(context);
		gb = (Groupboard)context;
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setFilterBitmap(true);		// slower but better rendering of bitmaps
		paint.setAntiAlias(true);

		float density = gb.getResources().getDisplayMetrics().density;
		// Top strip height in device pixels for now; onSizeChanged replaces it with a value in
		// backbuffer pixels.
		MIN_Y = (int)(30.0 * density);
		
		int i;
		// Every entry starts as black with no name, so indices between the fixed colours and the
		// cube, and above it, are defined.
		for (i = 0; i < MAX_COLOURS; i++)
		{
			col_array[i] = Color.BLACK;
			col_names[i] = "";
		}

		String[] extra_colours = gb.getResources().getStringArray(R.array.colour);
		
		// set the first few colours to be red, green, blue, pink etc.
		col_array[COLOUR_WHITE] = Color.WHITE;
		col_array[COLOUR_RED] = Color.RED;
		col_array[COLOUR_GREEN] = Color.GREEN;
		col_array[COLOUR_BLUE] = Color.BLUE;
		col_array[COLOUR_PINK] = Color.rgb(255,175,175);
		col_array[COLOUR_YELLOW] = Color.YELLOW;
		col_array[COLOUR_BLACK] = Color.BLACK;
		col_array[COLOUR_GREY] = Color.GRAY;
		col_array[COLOUR_MAGENTA] = Color.MAGENTA;
		col_array[COLOUR_CYAN] = Color.CYAN;
		col_array[COLOUR_BROWN] = Color.rgb(165,42,42);
		
		// Names are taken from the resource array by position, so its order must follow the
		// palette indices; the cube names below overwrite indices 12 to 227.
		for (i = 0; i < extra_colours.length; i++)
		{
			col_names[i] = extra_colours[i];
		}
		
		// 6x6x6 colour cube starting at index 12
		int r,g,b;
		for (r = 0; r < 6; r++)
			for (g = 0; g < 6; g++)
				for (b = 0; b < 6; b++)
				{
					// Indices run from 12 (black) to 12 + 5 + 30 + 180 = 227 (white). For example
					// r=5, g=0, b=0 is index 17 with rgb(255,0,0), since 51 * 5 = 255.
					int index = 12 + r + g * 6 + b * 36;
					col_array[index] = Color.rgb(51 * r,51 * g,51 * b);
					col_names[index] = "(" + r + "," + g + "," + b + ")";
				}
		
		cur_page = 0;
		num_pages = 1;
		all_pages[0] = null;
		
		SharedPreferences settings = gb.getPreferences(Context.MODE_PRIVATE);
		show_eraser = settings.getBoolean("show_eraser",false);
		cur_col = settings.getInt("color",COLOUR_BLACK);
		cur_tool = settings.getInt("tool",whiteboard_protocol.FREEHAND);
		cur_size = settings.getInt("size",DEFAULT_SIZE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		
		shaker = new ShakeListener(gb);
		// Shake-to-clear defaults to on when the preference was never saved.
		if (settings.getBoolean("shake_to_clear", true) == true)
		{
			shaker.start();
		}
		
		pressure_thickness = (settings.getBoolean("pressure_thickness", false) == true) ? true : false;
		pressure_alpha = (settings.getBoolean("pressure_alpha", false) == true) ? true : false;
		flood_fill_disabled = (settings.getBoolean("disable_flood_fill", false) == true) ? true : false;
	}
	
	/**
	 * Turns the eraser off first, because set_eraser restores the saved size; assigning afterwards
	 * keeps the new size from being overwritten.
	 */
	void set_size(int size)
	{
		set_eraser(false);
		cur_size = size;
	}
	
	float get_device_scaling()
	{
		return device_scaling;
	}
	
	int get_size()
	{
		return cur_size;
	}
	
	/**
	 * Same ordering as set_size, so the eraser's restore of the saved colour cannot replace the
	 * new one.
	 */
	void set_colour(int col)
	{
		set_eraser(false);
		cur_col = col;
	}

	int get_colour()
	{
		return cur_col;
	}

	/**
	 * Resolves cur_col to ARGB: a palette index from 0 to 255 is looked up, and anything else is
	 * already a colour.
	 */
	int get_rgb_colour()
	{
		if (cur_col <= 255 && cur_col >= 0)
		{
			return col_array[cur_col];
		}
		else
			return cur_col;
	}
	
	/**
	 * Tool 0 is the selection tool; leaving it drops the selection and repaints the overlay
	 * without the flash.
	 */
	void set_tool(int tool)
	{
		if (cur_tool == 0 && tool != 0)			// selection tool was on so clear selection
		{
			selected_items.clear();
			clear_overlay();
		}
		set_eraser(false);
		cur_tool = tool;
	}
	
	int get_tool()
	{
		return cur_tool;
	}
	
	void set_show_picker(boolean show)
	{
		clear_overlay();
	}

	/**
	 * Hiding the eraser button also turns the eraser off and forgets its hit area, so taps there
	 * no longer toggle it; update_title then redraws the overlay with or without the button.
	 */
	void set_show_eraser(boolean show)
	{
		show_eraser = show;
		if (show == false)
		{
			set_eraser(false);
			eraser_rect = null;
		}
		update_title();
		invalidate();
	}

	void set_pressure_thickness(boolean on)
	{
		pressure_thickness = on;
	}

	void set_flood_fill_disabled(boolean on)
	{
		flood_fill_disabled = on;
	}

	void set_pressure_alpha(boolean on)
	{
		pressure_alpha = on;
	}
	
	/**
	 * Records an item only in designer or infinite-whiteboard mode, so other boards keep no
	 * history and cannot replay, select or undo. An item_id of -1 takes the count of stored parts
	 * on all pages, which grows with every part. Parts stored with an explicit shared item_id
	 * become one item in id_hash.
	 */
	void storeItem(int tool, int x, int y, int width, int height, int size, String text, int col_index, int id, int item_id, Path p)
	{
		if (gb.is_designer || gb.infinite_whiteboard)
		{
			if (draw_data == null)
			{
				System.gc();
				draw_data = new ArrayList<draw_item> (100);
			}

			if (item_id == -1)
			{
				item_id = get_tot_items_used();
			}
			// The hash is updated first, using the size before the add, so arraypos equals the
			// index the item is about to occupy.
			add_item_to_hash(id,item_id,draw_data.size());
			draw_data.add(new draw_item(tool,x,y,width,height,size,text,col_index,id,item_id,p));
		}
	}
	
	/**
	 * Counts stored parts on every page: the live draw_data for the current page plus the saved
	 * lists of the others. all_pages[cur_page] is skipped because it may hold a stale copy of the
	 * current list.
	 */
	int get_tot_items_used()
	{
		int total = 0;
		if (draw_data != null)
			total += draw_data.size();
		int i;
		for (i = 0; i < num_pages; i++)
		{
			if (i != cur_page && all_pages[i] != null)
				total += ((ArrayList<draw_item>)all_pages[i]).size();
		}
		return total;
	}
	
	/**
	 * Draws without deferring the invalidate.
	 */
	void drawShape(int tool,int x,int y,int width,int height,int size,String text, int col,Path p,boolean on_overlay)		// can choose whether to draw to the overlay or backbuffer
	{
		drawShape(tool,x,y,width,height,size,text,col,p,on_overlay,false);
	}
	
	/**
	 * Renders one item onto the backbuffer, or onto the overlay for previews and selection
	 * flashes; page tools change pages instead of drawing. For the backbuffer in designer or
	 * infinite mode, coordinates are board coordinates transformed by designer zoom and pan, while
	 * overlay callers pass screen coordinates. Colour and width are set on the shared paint, and
	 * the view is invalidated at the end, or 100 ms later when deferred.
	 */
	void drawShape(int tool,int x,int y,int width,int height,int size,String text, int col_index,Path p,boolean on_overlay,boolean deferred)
	{
		Canvas canvas = backbuffer;

		if (null == canvas)			// occasionally if Groupboard is exiting we can end up here with null bitmap
			return;

		// For the page tools the size argument carries the page number.
		if (whiteboard_protocol.SET_PANEL == tool)			// page change
		{
			set_page(size);
			return;				
		}
		
		if (whiteboard_protocol.INSERT_PANEL == tool)			// page insert
		{
			insert_page();
			return;				
		}
		
		if (whiteboard_protocol.CLEAR_PANEL == tool)			// page reset
		{
			clear_current_page();
			return;				
		}

		final int orig_width = width;
		final int orig_height = height;
		// Computed from the unmasked size, e.g. size 5 at zoom 1 gives (5 + 1) * 5 = 30.
		int font_size = (int)((size + 1) * 5 * designer_zoom);
		
		int magic = 0;
		// Sizes of 15 and above carry a mode in the second nibble, e.g. 0x14 gives magic 1 and
		// size 4. Freehand sets 0x10 on translucent strokes, while the eraser's plain 15 yields
		// magic 0 and size 15.
		if (size >= 15)
		{
			magic = (size >> 4) & 0xf;
			size &= 0xf;
		}
		int stroke_width = size;
		// Size 1 stays a 1-pixel line; otherwise width grows by 2 per step, e.g. size 5 gives (5 -
		// 1) * 2 = 8.
		if (stroke_width != 1)
		{
			stroke_width = (stroke_width - 1) * 2;
		}
		
		if (on_overlay)
		{
			// scale according to display scalings
			stroke_width = (int)(stroke_width  * (display_zoom * designer_zoom * device_scaling));
			// Overlay previews are in screen pixels, so the width is scaled by the full
			// board-to-screen factor; e.g. width 8 at display 2, designer 1 and device scaling 0.5
			// stays 8.
			canvas = overlay;
		}
		else if (gb.is_designer ||  gb.infinite_whiteboard)
		{
			// scale and shift according to the designer zoom
			stroke_width = Math.round(stroke_width * designer_zoom);
			int backbuffer_width = backbuffer.getWidth();
			int backbuffer_height = backbuffer.getHeight();
			// Zooms about the backbuffer centre and then pans; e.g. width 1000, zoom 2, x 100 and
			// no pan give 500 * (1 - 2) + 200 = -300.
			x = Math.round(backbuffer_width / 2 * (1.0f - designer_zoom) + x * designer_zoom + designer_pan_x / device_scaling);
			y = Math.round(backbuffer_height / 2 * (1.0f - designer_zoom) + y * designer_zoom + designer_pan_y / device_scaling);
			width = Math.round(width * designer_zoom);
			height = Math.round(height * designer_zoom);
		}

		if (stroke_width < 1)
			stroke_width = 1;

		int col;
		// Palette index or raw ARGB, the same rule as get_rgb_colour.
		if (col_index <= 255 && col_index >= 0)
			col = col_array[col_index];
		else
			col = col_index;
		
		// Highlighter strokes are forced to a fixed partial alpha and hatched polygons to half alpha,
		// keeping only the RGB of the chosen colour.
		if (whiteboard_protocol.HIGHLIGHTER == tool)
		{
			col = (col & 0x00FFFFFF) | 0x64000000;
		}
		else if (whiteboard_protocol.HATCHED_POLYGON == tool)
		{
			col = (col & 0x00FFFFFF) | 0x80000000;
		}			

		// A colour with a zero alpha byte is treated as opaque, e.g. 0x00FF0000 becomes
		// 0xFFFF0000, so colours given as plain RGB still show.
		if ((col & 0xff000000) == 0)
		{
			col |= 0xff000000;
		}
		
		paint.setColor(col);
		paint.setStrokeWidth(stroke_width);
			
		switch (tool)
		{
		case whiteboard_protocol.CIRCLE:			// circle or arc
		{
			// x, y is the centre and width, height the radii; the rectangle is then widened by its
			// own size so it spans x - (width - 1) to x + (width - 1).
			RectF r = new RectF(x,y,x + (width-1),y + (height-1));
			r.left -= r.width();
			r.top -= r.height();
			// A seven-character text holds start and end degrees in characters 0-2 and 4-6, both
			// of which must parse as integers. For '030-120' the start angle is -90 - 30 = -120
			// and the sweep is 90; when start exceeds end, 360 is added, so 300 to 060 sweeps 120.
			if (text != null && text.length() == 7)
			{
				String start_string = text.substring(0,3);
				String end_string = text.substring(4,7);
				int start_degrees = Integer.valueOf(start_string);
				int end_degrees = Integer.valueOf(end_string);
				float start_angle = -90 - start_degrees;
				float angle_size = ((start_degrees > end_degrees) ? 360 + end_degrees : end_degrees) - start_degrees;
				canvas.drawArc(r,start_angle,angle_size,false,paint);
			}
			else
			{
				canvas.drawOval(r,paint);
			}
		}
			break;
		
		case whiteboard_protocol.LINE:			// line segment
		case whiteboard_protocol.FREEHAND:			// freehand
		case whiteboard_protocol.HIGHLIGHTER:		// highlighter, drawn as a filled line
		{
			// Text on a line holds an arrow flag in character 0, a label style in character 1 ('0'
			// for none, '2' for boxed) and the label itself from character 2 on.
			if (text != null && text.length() > 1)
			{
				char arrow = text.charAt(0);
				char label_style = text.charAt(1);
				if (arrow == '>')
				{
					// draw arrow on end of line
					double angle = Math.atan2(-height,width) - Math.PI;
					// The angle points back along the line from its end, with y flipped for screen
					// coordinates; the two barbs sit 30 degrees either side of it, each size * 9 *
					// zoom long.
					double arrow_length = size * 9 * designer_zoom;
					double a1 = angle + Math.PI / 6;
					double a1x = Math.cos(a1) * arrow_length;
					double a1y = -arrow_length * Math.sin(a1);
					double a2 =  angle - Math.PI / 6;
					double a2x = arrow_length * Math.cos(a2);
					double a2y = -arrow_length * Math.sin(a2);
					canvas.drawLine(x + width,y + height,(int)(x + width + a1x),(int)(y + height + a1y),paint);
					canvas.drawLine(x + width,y + height,(int)(x + width + a2x),(int)(y + height + a2y),paint);
				}
				if (text.length() > 2 && label_style != '0')
				{
					String display = text.substring(2);
					
					paint.setTextSize(font_size);
					paint.setTypeface(Typeface.SERIF);
					paint.setStyle(Paint.Style.FILL);
					
					Rect bounds = new Rect();
					paint.getTextBounds(display,0,display.length(),bounds);
					bounds.offsetTo(x,y);
					// The label goes above the start point for downward lines and below it
					// otherwise, keeping it clear of the stroke.
					if (height > 0)
					{
						bounds.offset(0,-bounds.height() - 4 - stroke_width * 2);
					}
					else
					{
						bounds.offset(0,stroke_width / 2);
					}
					
					int display_x = bounds.left;
					int display_y = bounds.top - (int)(paint.ascent());
					
					// Pads the label box around the text and fills it with half-transparent white
					// so the label stays readable over the drawing.
					bounds.offset(-2 - stroke_width,-stroke_width / 3);
					bounds.right += stroke_width * 2 + 4;
					bounds.bottom += stroke_width * 5 / 2 + 2;
					paint.setColor(Color.WHITE);
					paint.setAlpha(128);
					canvas.drawRect(bounds,paint);
					paint.setColor(col);
					canvas.drawText(display,display_x,display_y,paint);
					paint.setStyle(Paint.Style.STROKE);
					if (label_style == '2')
					{
						canvas.drawRect(bounds,paint);
					}
				}
			}

			// Plain lines use round-capped strokes, or a single point when width and height are
			// both 0. Highlighter and magic 1 or 2 strokes are filled quadrilaterals drawn without
			// anti-aliasing.
			if (tool != whiteboard_protocol.HIGHLIGHTER && magic != 1 && magic != 2)
			{
				if (width == 0 && height == 0)
				{
					canvas.drawPoint(x,y,paint);
				}
				else
				{
					canvas.drawLine(x,y,x + width,y + height,paint);
				}
			}
			else
			{
				// draw solid line as a filled polygon
				float f = stroke_width;
				float horiz;
				float vert;
				if (height == 0)
				{
					horiz = f * 0.75f;
					vert = horiz;
				}
				else
				{
					horiz = f * 0.75f * (float)Math.sqrt(1.0 / (width * width / (height * height) + 1));
					vert = -(width * horiz) / height;
				}

				int[] ix = new int[4];
				int[] iy = new int[4];
				
				ix[0] = Math.round(x - horiz);
				ix[1] = Math.round(x + horiz);
				ix[2] = Math.round(x + width + horiz);
				ix[3] = Math.round(x + width - horiz);
				iy[0] = Math.round(y - vert);
				iy[1] = Math.round(y + vert);
				iy[2] = Math.round(y + height + vert);
				iy[3] = Math.round(y + height - vert);
				
				// Half-diagonal of the nib, e.g. width 8 gives round(5.6) = 6.
				int g = (int)Math.round(stroke_width * 0.70);
				
				// The segment is filled as a quadrilateral swept by a diagonal nib. magic 2 uses
				// the top-left to bottom-right diagonal; the highlighter and magic 1 use the top-right to
				// bottom-left diagonal.
				if (magic == 2)
				{
					ix[0] = x - g;
					ix[1] = x + g;
					iy[0] = y - g;
					iy[1] = y + g;

					ix[2] = x + width + g;
					ix[3] = x + width - g;
					iy[2] = y + height + g;
					iy[3] = y + height - g;
				}
				else if (tool == whiteboard_protocol.HIGHLIGHTER || magic == 1)
				{
					ix[0] = x + g;
					ix[1] = x - g;
					iy[0] = y - g;
					iy[1] = y + g;

					ix[2] = x + width - g;
					ix[3] = x + width + g;
					iy[2] = y + height + g;
					iy[3] = y + height - g;
				}
				
				Path p1 = new Path();
				p1.moveTo(ix[0],iy[0]);
				p1.lineTo(ix[1],iy[1]);
				p1.lineTo(ix[2],iy[2]);
				p1.lineTo(ix[3],iy[3]);
				p1.close();
				// Anti-aliasing and stroke style are restored after the fill; the width left at 1
				// is replaced by the next drawShape call.
				paint.setAntiAlias(false);
				paint.setStyle(Paint.Style.FILL);
				paint.setStrokeWidth(1);
				canvas.drawPath(p1,paint);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
			}
		}
		break;

		case whiteboard_protocol.TEXT:			// text
			paint.setTextSize(font_size);
			paint.setTypeface(Typeface.SERIF);
			paint.setStyle(Paint.Style.FILL);
			// Designer boards treat y as the text's top by adding the font size to the baseline;
			// other boards treat y as the baseline.
			canvas.drawText(text,x,gb.is_designer ? y + font_size : y,paint);
			paint.setStyle(Paint.Style.STROKE);
			break;

		case whiteboard_protocol.FILLED_RECTANGLE:			// filled oblong
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStyle(Paint.Style.FILL);
			// Rectangles span x to x + width - 1 inclusive.
			canvas.drawRect(new RectF(x,y,x + (width-1),y + (height-1)),paint);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
			break;
			
		case whiteboard_protocol.RECTANGLE:			// oblong
			paint.setStrokeCap(Paint.Cap.SQUARE);
			canvas.drawRect(new RectF(x,y,x + (width-1),y + (height-1)),paint);
			paint.setStrokeCap(Paint.Cap.ROUND);
			break;
			
		case whiteboard_protocol.FILLED_CIRCLE:			// filled circle
			paint.setStyle(Paint.Style.FILL);
			canvas.drawOval(new RectF(x,y,x + (width-1),y + (height-1)),paint);
			paint.setStyle(Paint.Style.STROKE);
			break;

		case whiteboard_protocol.SPRAYCAN:			// spray
		{
			// Spray draws size * zoom * 10 single-pixel points, e.g. 50 for size 5 at zoom 1, each
			// at a random offset from x, y.
			paint.setAntiAlias(false);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeJoin(Paint.Join.BEVEL);
			Random r = new Random();
			paint.setStrokeWidth(0);
			int s;
			for (s = 0; s < size * designer_zoom * SPRAY_NUM; s++)
			{
				int dx;
				int dy;
				
				// Rejection sampling: offsets uniform in a square of half-side 2 * size * zoom are
				// redrawn until they fall inside the circle of that radius.
				do
				{
					dx = (int)((r.nextFloat() - 0.5) * 4.0 * size * designer_zoom);
					dy = (int)((r.nextFloat() - 0.5) * 4.0 * size * designer_zoom);
				} while ((dx * dx + dy * dy) > (size * 4 * size * designer_zoom * designer_zoom));
				
				canvas.drawPoint(dx + x,dy + y,paint);
			}
			paint.setAntiAlias(true);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}
			break;

		case whiteboard_protocol.POLYGON:			// path tools
		case whiteboard_protocol.SOLID_POLYGON:
		case whiteboard_protocol.HATCHED_POLYGON:
		{
			// Filled polygon types use square caps and mitre joins so their corners stay sharp.
			if (tool != whiteboard_protocol.POLYGON)
			{
				paint.setStrokeCap(Paint.Cap.SQUARE);
				paint.setStrokeJoin(Paint.Join.MITER);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			// Draws a transformed copy so the stored path keeps its board coordinates.
			Path p1 = new Path(p);
			// Only designer mode scales paths; infinite-whiteboard paths are drawn as stored.
			if (gb.is_designer)		// apply scaling to path
			{
				int background_width = backbuffer.getWidth();
				int background_height = backbuffer.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(designer_zoom,designer_zoom);
				matrix.postTranslate((float)(background_width / 2 * (1.0 - designer_zoom) + designer_pan_x / device_scaling),(float)(background_height / 2 * (1.0 - designer_zoom) + designer_pan_y / device_scaling));
				p1.transform(matrix);
			}
			canvas.drawPath(p1,paint);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStyle(Paint.Style.STROKE);
		}
			break;

		// The fill uses the paint colour set above and reads the colour to replace from the
		// backbuffer at the seed.
		case whiteboard_protocol.FILL:			// flood fill
			flood_fill(x,y);
			break;

		case whiteboard_protocol.BACKGROUND_PIC:			// background image
			// Remembered for next_page, then handled like any other image below.
			last_background = text;
			// the background is downloaded like any other image
		case whiteboard_protocol.IMAGE:			// image
		{
			// Server-relative image path; spaces are encoded so the URL parses.
			final String url = ("http://" + gb.server_host + "/java/" + text).replaceAll(" ","%20");
			gb.handler.sendMessage(Message.obtain(gb.handler,messages.START_PROGRESS_DIALOG));
			// gb.handler stays paused until the image has been drawn or the download has failed.
			// Every exit path below resumes it and sends STOP_PROGRESS_DIALOG to match the START above.
			gb.handler.pause();
			final int final_x = x;
			final int final_y = y;
			// Downloads and decodes off the UI thread; the drawing runs in a Runnable posted back
			// to the view's thread, where the backbuffer is also drawn.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						URL image_url = new URL(url);
						HttpURLConnection c = (HttpURLConnection) image_url.openConnection();
						c.setDoInput(true);
						c.connect();
						System.gc();
						InputStream i = c.getInputStream();
						// A null bitmap from decoding is reported to the user as a picture too
						// large.
						final Bitmap b = BitmapFactory.decodeStream(new FlushedInputStream(i));
						
						post(new Runnable()
						{
							public void run()
							{
								// gb and its handler are checked again because cleanup may have
								// run during the download.
								if (gb != null && gb.handler != null)
								{
									gb.handler.resume();
									gb.handler.sendMessage(Message.obtain(gb.handler,messages.STOP_PROGRESS_DIALOG));
									if (null == b)
									{
										alert(gb.getString(R.string.error),gb.getString(R.string.picture_too_large));
									}
									else
									{
										if (gb.is_designer)
										{
											int backbuffer_width = backbuffer.getWidth();
											int backbuffer_height = backbuffer.getHeight();
											Rect r;
											// Images are centred on x, y and scaled by designer
											// zoom. Backgrounds are centred in the given size, or
											// in the whole board when that size is 0, and placed
											// below the top strip.
											if (tool == whiteboard_protocol.IMAGE)
											{
												r = new Rect((int)(final_x - b.getWidth() / 2 * designer_zoom),
														(int)(final_y - b.getHeight() / 2 * designer_zoom),
														(int)(final_x + b.getWidth() / 2 * designer_zoom),
														(int)(final_y + b.getHeight() / 2 * designer_zoom));
											}
											else
											{
												int a_width = get_board_width();
												int a_height = get_board_height();
												if (orig_width != 0)
													a_width = orig_width;
												if (orig_height != 0)
													a_height = orig_height;
												r = new Rect((int)((backbuffer_width / 2) * (1.0 - designer_zoom) + (a_width - b.getWidth()) * designer_zoom / 2.0f + designer_pan_x / device_scaling),
														(int)((backbuffer_height / 2) * (1.0 - designer_zoom) + (MIN_Y + (a_height - b.getHeight()) / 2) * designer_zoom + designer_pan_y / device_scaling),
														(int)((backbuffer_width / 2) * (1.0 - designer_zoom) +  (a_width + b.getWidth()) / 2 * designer_zoom - 1.0 + designer_pan_x / device_scaling),
														(int)((backbuffer_height / 2) * (1.0 - designer_zoom) + (MIN_Y + (a_height + b.getHeight()) / 2) * designer_zoom - 1.0 + designer_pan_y / device_scaling));
											}
											backbuffer.drawBitmap(b,new Rect(0,0,b.getWidth() - 1,b.getHeight() - 1),r,paint);
										}
										else if (gb.infinite_whiteboard)
										{
											int backbuffer_width = backbuffer.getWidth();
											int backbuffer_height = backbuffer.getHeight();
											// Infinite boards put the background's top-left at the
											// transformed origin, below the top strip.
											int bx = (int)(backbuffer_width / 2 * (1.0 - designer_zoom) + designer_pan_x / device_scaling);
											int by = (int)(backbuffer_height / 2 * (1.0 - designer_zoom) + designer_pan_y / device_scaling);
											backbuffer.drawBitmap(b,new Rect(0,0,b.getWidth(),b.getHeight()),new Rect(bx,by + MIN_Y,bx + (int)(b.getWidth() * designer_zoom),by + MIN_Y + (int)(b.getHeight() * designer_zoom)),paint);
										}
										else
											backbuffer.drawBitmap(b,0,MIN_Y,paint);
										invalidate();
										// The decoded bitmap is recycled once drawn because
										// nothing keeps it.
										b.recycle();
										System.gc();
									}
								}
							}
						});
						System.gc();
					} 
					catch (MalformedURLException e) 
					{
						if (gb == null) return;		// cleaned up meanwhile, as the callback checks
						gb.handler.resume();
						gb.handler.sendMessage(Message.obtain(gb.handler,messages.STOP_PROGRESS_DIALOG));
						Log.e(TAG,gb.getString(R.string.error_downloading_image) + " " + url + ": " + e.getMessage());	
					}
					catch (IOException e)
					{
						if (gb == null) return;
						gb.handler.resume();
						gb.handler.sendMessage(Message.obtain(gb.handler,messages.STOP_PROGRESS_DIALOG));
						Log.e(TAG,gb.getString(R.string.error_downloading_image) + " " + url + ": " + e.getMessage());
					} 
					catch (OutOfMemoryError e)
					{
						// Unlike the other failures, running out of memory is also reported and
						// shown to the user through an alert.
						if (gb == null) return;
						gb.report_out_of_memory("downloading",url);
						gb.handler.resume();
						gb.handler.sendMessage(Message.obtain(gb.handler,messages.STOP_PROGRESS_DIALOG));
						alert(gb.getString(R.string.error),gb.getString(R.string.out_of_memory));
					}
				}
			}).start();
		}
			break;

		default:
			break;
		}
		
		// Deferred redraws coalesce into one invalidate 100 ms later until onDraw runs and clears
		// invalidate_posted.
		if (deferred)
		{
			if (invalidate_posted != true)
			{
				postInvalidateDelayed(100);			// 1/10th of a second
				invalidate_posted = true;
			}
		}
		else
		{
			this.invalidate();
		}
	}
	
	/**
	 * Restarts the 2-second timer: any pending CLEAR_OVERLAY message is removed before a new one is queued.
	 */
	void display_drawing_user(String name,int x1,int y1)
	{
		// Only stores the name and board position; the next clear_overlay, such as the one onDraw
		// triggers, draws it once.
		drawing_user_name = name;
		drawing_user_x = x1;
		drawing_user_y = y1;
		
		gb.handler.removeMessages(messages.CLEAR_OVERLAY);
		gb.handler.sendMessageDelayed(Message.obtain(gb.handler,messages.CLEAR_OVERLAY),2000);
	}
	
	// called when the user asks to clear the board or delete the selection
	void user_cleared()
	{
		// A non-null builder means a clear dialog is already open. Each button, and Back, resets it
		// so the next request can open a new one.
		if (clear_alert != null)
			return;
		
		// With a selection the dialog offers to delete the selected items; otherwise it offers to
		// clear the board, and in designer mode also to clear just the current page.
		clear_alert = new AlertDialog.Builder(gb);
		clear_alert.setTitle(R.string.ok_clear);
		clear_alert.setMessage(R.string.sure_want_clear);
		if (selected_items.isEmpty() == false)
		{
			clear_alert.setTitle(R.string.ok_delete);
			clear_alert.setMessage(R.string.sure_want_delete_selected_items);
			clear_alert.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						int i;
						// delete_item marks every part of each item, and the positions in
						// selected_items stay valid because deleted parts remain in draw_data.
						for (i = 0; i < selected_items.size(); i++)
						{
							int j = selected_items.get(i);
							draw_item d = draw_data.get(j);
							delete_item(d.id,d.item_id,true);
						}
						selected_items.clear();
						dirty = true;
						invalidate();
						clear_alert = null;
					}
				});
		}
		else
		{
			int clear_button_text;
			if (gb.is_designer)
				clear_button_text = R.string.clear_all_pages;
			else
				clear_button_text = android.R.string.ok;
			clear_alert.setPositiveButton(clear_button_text,new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						// Clears locally first, then asks the network thread to transmit the
						// clear.
						clear();
						gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CLEAR));
						clear_alert = null;
						if (gb.is_free_board)
							gb.show_interstitial_ad();
					}
				});
			if (gb.is_designer)
			{
				clear_alert.setNeutralButton(gb.getString(R.string.clear_current_page),new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						clear_current_page();
						gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CLEAR_CURRENT_PAGE));
						clear_alert = null;
					}
				});
			}
		}
		clear_alert.setNegativeButton(android.R.string.cancel,new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
				clear_alert = null;
			}
		});
		clear_alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				clear_alert = null;
			}
		});
		clear_alert.show();
	}

	/**
	 * Runs only while something is selected: it flips the flash state, repaints the overlay and
	 * re-arms itself 500 ms later through the UI handler. Once the selection is empty it neither
	 * repaints nor reschedules, which ends the cycle.
	 */
	void select_flash()
	{
		if (selected_items.isEmpty() == false)
		{
			select_flash_state = !select_flash_state;
			clear_overlay();		// redraws selection marks
			gb.handler.removeMessages(messages.SELECT_FLASH);
			gb.handler.sendMessageDelayed(Message.obtain(gb.handler,messages.SELECT_FLASH),500);
		}
	}

	/**
	 * Empties the current page and resets zoom and pan. The list object is cleared in place rather
	 * than replaced, and id_hash is left as it is.
	 */
	void clear_current_page()
	{
		selected_items.clear();
		last_background = null;
		display_zoom = 1.0f;
		designer_zoom = 1.0f;
		designer_pan_x = 0.0f;
		designer_pan_y = 0.0f;
		display_pan_x = initial_pan_x;
		display_pan_y = initial_pan_y;
		if (draw_data != null)
			draw_data.clear();
		if (backbuffer_bitmap == null)
			return;				// happens when out of memory
		backbuffer_bitmap.eraseColor(Color.WHITE);
		clear_overlay();
		invalidate();
	}
	
	/**
	 * Drops every page and the item index, returning to a single page 0.
	 */
	void clear()
	{
		clear_current_page();
		int i;
		for (i = 0; i < MAX_PAGES; i++)
		{
			all_pages[i] = null;
		}
		cur_page = 0;
		num_pages = 1;
		if (gb.is_designer)
			update_title();
		id_hash.clear();
		invalidate();
	}

	/**
	 * Shows the combined zoom as a percentage, e.g. display 1.5 and designer 2 give 300%, 120 dp
	 * in from the right and 50 dp down. The text stays until the overlay is next repainted, for
	 * instance by the CLEAR_OVERLAY message queued for 2 seconds later.
	 */
	void draw_zoom()
	{
		clear_overlay();
		paint.setTypeface(Typeface.SANS_SERIF);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		float density = getResources().getDisplayMetrics().density;
		paint.setTextSize(12.5f * density);
		paint.setLinearText(true);
		
		String zoom_text = gb.getString(R.string.zoom) + ": " + (int)(display_zoom * designer_zoom * 100.0) + "%";
		overlay.drawText(zoom_text,overlay.getWidth() - 120 * density,50 * density,paint);
		paint.setStyle(Paint.Style.STROKE);
		invalidate();
		gb.handler.removeMessages(messages.CLEAR_OVERLAY);
		gb.handler.sendMessageDelayed(Message.obtain(gb.handler,messages.CLEAR_OVERLAY),2000);
	}
	
	/**
	 * Maps a board x to a screen x, the inverse of onTouch's conversion. E.g. view width 800,
	 * device scaling 0.5, zooms 1 and pans 0: board 100 maps to 400 * 0 + 50 = 50, and screen 50
	 * maps back to (50 - 400) / 0.5 + 800 = 100.
	 */
	int screen_x(int x)
	{
		return (int)((getWidth() / 2) * (1.0 - display_zoom * designer_zoom) + x * display_zoom * designer_zoom * device_scaling + display_pan_x + designer_pan_x);
	}

	/**
	 * The same mapping for y, using the view height.
	 */
	int screen_y(int y)
	{
		return (int)((getHeight() / 2) * (1.0 - display_zoom * designer_zoom) + y * display_zoom * designer_zoom * device_scaling + display_pan_y + designer_pan_y);
	}

	/**
	 * Paints a cross in the pointer colour at the board position on a freshly repainted overlay,
	 * each arm 10 * size pixels long, and queues CLEAR_OVERLAY 2 seconds later.
	 */
	void draw_pointer(int unique_id,int x1,int y1,int col,int size)
	{
		clear_overlay();
		
		int x = screen_x(x1);
		int y = screen_y(y1);
		
		if (col <= 255 && col >= 0)
			col = col_array[col];
		
		paint.setColor(col);
		paint.setStrokeWidth(2);
		overlay.drawLine(x - 10 * size,y,x + 10 * size,y,paint);
		overlay.drawLine(x,y - 10 * size,x,y + 10 * size,paint);

		invalidate();
		
		gb.handler.removeMessages(messages.CLEAR_OVERLAY);
		gb.handler.sendMessageDelayed(Message.obtain(gb.handler,messages.CLEAR_OVERLAY),2000);
	}

	// redraws the overlay: status title, drawing user, eraser, options, page buttons and flashing selection
	void clear_overlay()
	{
		// Does nothing before onSizeChanged has created the overlay or after cleanup.
		if (overlay_bitmap == null)
		{
			return;
		}

		// Transparent, so the backbuffer shows through wherever nothing is painted.
		overlay_bitmap.eraseColor(0);
		paint.setStyle(Paint.Style.FILL);
		float density = getResources().getDisplayMetrics().density;
		paint.setTextSize(12.5f * density);
		paint.setLinearText(true);
		
		String title;
		// The title shows the board name and user count when connected to a board, a connecting
		// message while connecting, or not connected.
		if (gb.connected_to_board)
		{
			title = gb.title + " - " + gb.num_users + " " + (gb.getString(R.string.other_users_connected));
		}
		else if (gb.connecting || gb.connected)
		{
			title = gb.getString(R.string.connecting_to) + " " + gb.server_host + "...";
		}
		else
		{
			title = gb.getString(R.string.not_connected);
		}
		Rect bounds = new Rect();
		paint.getTextBounds(title,0,title.length(),bounds);
			
		paint.setTypeface(Typeface.SANS_SERIF);
		// Centres the text using the width that getTextBounds left in right, then turns the bounds
		// into a white box from the top edge with a few pixels of padding.
		bounds.left = overlay.getWidth() / 2 - bounds.right / 2;
		bounds.top = (int)(2.0 - paint.ascent());
		paint.setColor(Color.WHITE);
		bounds.right += bounds.left + 6;
		bounds.bottom += bounds.top + 2;
		bounds.top = 0;
		bounds.left -= 2;
		overlay.drawRect(bounds,paint);
		paint.setColor(Color.BLACK);
		bounds.top = (int)(2.0 - paint.ascent());
		bounds.left += 2;
		overlay.drawText(title,bounds.left,bounds.top,paint);
		
		// draw extra text eg who is drawing
		if (drawing_user_name != null)
		{
			overlay.drawText(drawing_user_name,
				screen_x(drawing_user_x),
				screen_y(drawing_user_y),
				paint);
			// The name is shown only once; later repaints drop it.
			drawing_user_name = null;
		}

		// eraser button
		if (show_eraser == true)
		{
			Resources resources = gb.getResources();
			Bitmap eraser = null;
			if (eraser_on)
				eraser = BitmapFactory.decodeResource(resources, R.drawable.eraser_on);
			else
				eraser = BitmapFactory.decodeResource(resources, R.drawable.eraser);
			if (eraser != null)
			{
				// Bottom-right corner, 2 pixels in from the edges.
				eraser_rect = new Rect(getWidth() - eraser.getWidth() - 2,getHeight() - eraser.getHeight() - 2,getWidth() - 2,getHeight() - 2);
				overlay.drawBitmap(eraser,eraser_rect.left,eraser_rect.top,paint);
			}
		}
		
		Resources resources = gb.getResources();
		// The drawing-options button is drawn bottom-left on every repaint, and
		// show_drawing_options places the popup by its rectangle.
		Bitmap options_drawing = BitmapFactory.decodeResource(resources, R.drawable.drawing_options);
		if (options_drawing != null)
		{
				draw_options_rect = new Rect(2,getHeight() - options_drawing.getHeight() - 2,options_drawing.getWidth(),getHeight() + 2);
				overlay.drawBitmap(options_drawing,draw_options_rect.left,draw_options_rect.top,paint);
		}
		
		if (gb.is_designer)
		{
			// Page numbers are shown counting from 1.
			String page = gb.getString(R.string.page) + " " + (cur_page+1);
			Rect page_rect = new Rect();
			paint.getTextBounds(page,0,page.length(),page_rect);
			page_rect.offsetTo(getWidth() / 2 - page_rect.right / 2,getHeight() - page_rect.bottom - 10);
				
			overlay.drawText(page,page_rect.left,page_rect.top,paint);
				
			// Moves the reference up to the text's vertical middle so the arrow buttons centre on
			// it.
			page_rect.offset(0,(int)(paint.ascent()) + page_rect.height() / 2);
				
			Bitmap prev = BitmapFactory.decodeResource(resources, R.drawable.prev);
			if (prev != null)
			{
				prev_button_rect = new Rect(page_rect.left - prev.getWidth() - 5,page_rect.top - prev.getHeight() / 2,page_rect.left - prev.getWidth() - 5 + prev.getWidth(),page_rect.top + prev.getHeight() / 2);
				overlay.drawBitmap(prev,prev_button_rect.left,prev_button_rect.top,paint);
				// Hit areas grow by 2 pixels on every side after drawing, so the buttons are
				// easier to tap.
				prev_button_rect.left -= 2;
				prev_button_rect.top -= 2;
				prev_button_rect.right += 2;
				prev_button_rect.bottom += 2;
			}
			Bitmap next = BitmapFactory.decodeResource(resources, R.drawable.next);
			if (next != null)
			{
				next_button_rect = new Rect(page_rect.right + 7,page_rect.top - next.getHeight() / 2,page_rect.right + 7 + next.getWidth(),page_rect.top + next.getHeight() / 2);
				overlay.drawBitmap(next,next_button_rect.left,next_button_rect.top,paint);
				next_button_rect.left -= 2;
				next_button_rect.top -= 2;
				next_button_rect.right += 2;
				next_button_rect.bottom += 2;
			}
			
			// flash selected items
			if (select_flash_state)
			{
				// Items are in board coordinates, so positions pass through screen_x and screen_y
				// and sizes through the full scale before they are drawn on the overlay in white.
				float scale = display_zoom * designer_zoom * device_scaling;
					
				int s;
				for (s = 0; s < selected_items.size(); s++)
				{
					int p = selected_items.get(s);
					draw_item di;
					// Draws consecutive parts that share the item's owner and item_id.
					do
					{
						di = draw_data.get(p);
						drawShape(di.tool, 
							screen_x(di.x),
							screen_y(di.y),
							(int)(di.width * scale),(int)(di.height * scale),di.size,di.text,COLOUR_WHITE,di.p,true);
						p++;
					} while (p < draw_data.size() - 1 && draw_data.get(p).id == di.id && draw_data.get(p).item_id == di.item_id);
				}
			}
		}
		
		paint.setStyle(Paint.Style.STROKE);

		invalidate();
	}

	/**
	 * The title is part of the overlay, so updating it means repainting the whole overlay.
	 */
	void update_title()
	{
		clear_overlay();
	}
	
	/**
	 * Scanline fill on the backbuffer. Each popped seed's row is extended left and right through
	 * the seed colour and any anti-aliased edge, drawn as one line, and runs of the seed colour on
	 * the adjacent rows are pushed as new seeds. Rows are cached as pixel arrays, and processed
	 * marks pixels already seeded. The fill stops after 2 seconds or on running out of memory,
	 * leaving whatever was filled by then.
	 */
	void flood_fill(int x,int y)
	{
		long start_time = System.currentTimeMillis();
		if (flood_fill_disabled == true)
		{
			return;
		}

		int width = backbuffer.getWidth();
		int height = backbuffer.getHeight();

		// Seeds in the top strip or off the bitmap are ignored.
		if (x < 0 || x >= width || y < MIN_Y || y >= height)
			return;

		paint.setAntiAlias(false);
		paint.setStrokeWidth(0);
		
		try
		{
			Stack<fill_coord> seeds = new Stack<fill_coord> ();
			SparseArray<int[]> row_cache = new SparseArray<int[]> ();		// cached rows of pixels

			// One flag per backbuffer pixel; a 1024x768 board needs 786,432 of them.
			boolean[] processed = new boolean[width * height];
			boolean[] row_done = new boolean[height];
			// The colour being replaced; the new colour is the one already set on the paint.
			int fill_colour = backbuffer_bitmap.getPixel(x,y);
			
			seeds.push(new fill_coord(x,y));

			while (seeds.empty() == false)
			{
				fill_coord c = seeds.pop();
			
				// copy line to array			
				int[] row_data = row_cache.get(c.y);
				if (row_data == null)
				{
					row_data = new int[width];
					backbuffer_bitmap.getPixels(row_data,0,width,0,c.y,width,1);
					row_cache.put(c.y,row_data);
				}
				
				int[] row_above_data = null;
				int[] row_below_data = null;
				// row_done marks rows filled from edge to edge, which never need scanning again.
				if (c.y > 0 && row_done[c.y-1] == false)		// there could be work on row above
				{
					row_above_data = row_cache.get(c.y - 1);
					if (row_above_data == null)
					{
						row_above_data = new int[width];
						backbuffer_bitmap.getPixels(row_above_data,0,width,0,c.y - 1,width,1);
						row_cache.put(c.y - 1,row_above_data);
					}
				}
				if (c.y < height - 1 && row_done[c.y+1] == false)		// there could be work on row below
				{
					row_below_data = row_cache.get(c.y + 1);
					if (row_below_data == null)
					{
						row_below_data = new int[width];
						backbuffer_bitmap.getPixels(row_below_data,0,width,0,c.y + 1,width,1);
						row_cache.put(c.y + 1,row_below_data);
					}
				}

				// Channels of the replaced colour, used to measure how far edge pixels drift from
				// it.
				int red = (fill_colour >> 16) & 0xff;
				int green = (fill_colour >> 8) & 0xff;
				int blue = (fill_colour & 0xff);

				// find left extent of line; a gradient away from the fill colour (anti-aliased edge) is included
				int x1 = c.x;
				int px = x1 - 1;
				int start_x1 = x1;				// left end of the exact fill colour run
				int prev_col = fill_colour;
				boolean changed = false;
				int r = 0;
				int g = 0;
				int b = 0;
				
				// Walks left through exact matches, then keeps going while each new pixel differs
				// from the fill colour more than the previous one did, with the same sign in every
				// channel. A repeated colour, or a difference that shrinks or reverses, ends the
				// edge.
				while (x1 > 0)
				{
					if (row_data[px] == fill_colour && !changed)
					{
						start_x1--;
					}
					else
					{
						if (row_data[px] == prev_col)
						{
							x1++;
							break;
						}
						prev_col = row_data[px];
						int rr = ((row_data[px] >> 16) & 0xff) - red;
						int gg = ((row_data[px] >> 8) & 0xff) - green;
						int bb = ((row_data[px] & 0xff)) - blue;
						if ((Math.abs(rr) < Math.abs(r)) || (r * rr < 0) || (Math.abs(gg) < Math.abs(g)) || (g * gg < 0) || (Math.abs(bb) < Math.abs(b)) || (b * bb < 0))
						{
							x1++;
							break;
						}
						b = bb;
						r = rr;
						g = gg;
						changed = true;
					}
					--x1;
					--px;
				}

				// find right extent of line
				int x2 = c.x;
				px = x2 + 1;
				int end_x2 = x2;				// right end of the exact fill colour run
				prev_col = fill_colour;
				changed = false;
				r = 0;
				g = 0;
				b = 0;
				// The right extent follows the same rule as the left.
				while (x2 < width - 1)
				{
					if (row_data[px] == fill_colour && !changed)
					{
						end_x2++;
						++x2;
						++px;
						continue;
					}
					if (row_data[px] != prev_col)
					{
						prev_col = row_data[px];
						int rr = ((row_data[px] >> 16) & 0xff) - red;
						int gg = ((row_data[px] >> 8) & 0xff) - green;
						int bb = ((row_data[px] & 0xff)) - blue;
						if (Math.abs(rr) >= Math.abs(r) && r * rr >= 0 && Math.abs(gg) >= Math.abs(g) && g * gg >= 0 && Math.abs(bb) >= Math.abs(b) && b * bb >= 0)
						{
							b = bb;
							r = rr;
							g = gg;
							changed = true;
							++x2;
							++px;
							continue;
						}
					}
					x2--;
					break;
				}
				
				// a completely filled row needs no further processing
				if (x1 == 0 && x2 == width - 1)
				{
					row_done[c.y] = true;
					row_cache.delete(c.y);
				}

				// The drawn span includes the edge pixels, so anti-aliased borders are painted
				// over too.
				backbuffer.drawLine(x1,c.y,x2,c.y,paint);
				
				// push the start of each fillable run on the rows above and below
				boolean push_above = true;
				boolean push_below = true;
				int i;
				// Only the exact run start_x1 to end_x2 seeds the neighbouring rows. Within each
				// neighbouring run only the first pixel is pushed and the rest are marked
				// processed, which keeps the stack small.
				for (i = start_x1; i <= end_x2; i++)
				{
					int pos = c.y * width + i;
					processed[pos] = true;
					
					// Seeds go upward only to rows at or below MIN_Y, which keeps the fill out of
					// the top strip.
					if (c.y > MIN_Y && row_done[c.y-1] == false)
					{
						int pos_above = pos - width;
						if (processed[pos_above] == false && row_above_data[i] == fill_colour)
						{
							if (push_above == false && i != 0)
								processed[pos_above] = true;
							else
								seeds.push(new fill_coord(i,c.y-1));
							push_above = false;
						}
						else
						{
							push_above = true;
						}
					}
					
					if (c.y < height - 1 && row_done[c.y+1] == false)
					{
						int pos_below = pos + width;
						if (processed[pos_below] == false && row_below_data[i] == fill_colour)
						{
							if (push_below == false && i != 0)
								processed[pos_below] = true;
							else
								seeds.push(new fill_coord(i,c.y+1));
							push_below = false;
						}
						else
						{
							push_below = true;
						}
					}
				}
				
				// The time limit is checked once per popped seed.
				if (System.currentTimeMillis() - start_time > 2000)		// 2 seconds
				{
					break;
				}
			}
		}
		catch (OutOfMemoryError e)		// just stop flood filling	
		{
			Log.e(TAG,"got OutOfMemoryError while doing flood fill");
		}

		paint.setAntiAlias(true);
	}
	
	/**
	 * Sends the queued freehand deltas as one message and starts a new batch. The lists are cloned
	 * because they are cleared right after the map is handed to the network thread.
	 */
	void send_compressed_data()
	{
		// send the differential compressed line segment data
		HashMap<String,Object> map = new HashMap<String,Object> ();
		map.put("dx",compress_dx.clone());
		map.put("dy",compress_dy.clone());
		map.put("item_id",new Integer(compressed_item_id));
		gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_COMPRESSED_LINES,map));
		compress_dx.clear();
		compress_dy.clear();
		compressed_item_id = -1;
	}
	
	/**
	 * Pointer positions are transmitted only from designer mode.
	 */
	void send_pointer(int x,int y,int col,int size)
	{
		if (gb.is_designer)
		{
			HashMap<String,Object> map = new HashMap<String,Object> ();
			
			map.put("x",new Integer(x));
			map.put("y",new Integer(y));
			map.put("col",new Integer(col));
			map.put("size",new Integer(size));
			gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_POINTER,map));
		}
	}
	
	/**
	 * Rebuilds only when designer mode turns on for a fixed-size board: it re-enables size
	 * handling and replays onSizeChanged at the current size.
	 */
	void setDesigner(boolean designer)
	{
		// resize to force backbuffer to get recreated etc
		if (designer == true && gb.board_width > 0 && gb.board_height > 0)
		{
			gb.ignore_size_changes = false;
			onSizeChanged(getWidth(),getHeight(),getWidth(),getHeight());
		}
	}

	/**
	 * Recreates both bitmaps for a new view size. Device scaling is the smaller of the long side
	 * over 1024 and the short side over 768, e.g. 1920x1080 gives min(1.875, 1.406) = 1.406, and a
	 * fixed board is then fitted to the view. If creation fails and the board size is already -1
	 * the activity finishes; otherwise the size becomes -1 and this runs again at view size.
	 */
	@Override
	public void onSizeChanged(int w,int h,int oldw,int oldh)
	{
		Log.d(TAG,"onSizeChanged: w=" + w + ",h=" + h + ",board_width=" + gb.board_width + ",board_height=" + gb.board_height);
		if (gb.ignore_size_changes)
		{
			Log.d(TAG,"ignoring size changes");
			return;
		}
		use_zoom = true;

		// scaling relative to a 1024x768 display
		float widthScale = Math.max(w, h) / 1024.0f;
	    float heightScale = Math.min(w, h) / 768.0f;
	    if (heightScale < widthScale)
	    	device_scaling = heightScale;
	    else
	    	device_scaling = widthScale;

		orig_device_scaling = device_scaling;
		float density = this.getResources().getDisplayMetrics().density;
		// Top strip in backbuffer pixels, e.g. density 3 with scaling 1.406 gives 45 / 1.406 = 32,
		// which appears about 15 dp tall on screen.
		MIN_Y = (int)(density * 15.0 / device_scaling);
		
		if (backbuffer_bitmap != null)
		{
			backbuffer_bitmap.recycle();
			backbuffer_bitmap = null;
		}
		
		if (gb.board_width > 0 && gb.board_height > 0)
		{
			// fit the fixed size board to the display
			device_scaling = (w / (float)gb.board_width);
			// Fits both width and height including the strip, e.g. view 1920x1080 with a 1024x768
			// board and strip 32 gives min(1.875, 1080 / 800 = 1.35) = 1.35, centred with a pan of
			// (1920 - 1382.4) / 2 = 268.8.
			float device_scaling_height = (h / (float)(gb.board_height+MIN_Y));
			if (device_scaling_height < device_scaling)
				device_scaling = device_scaling_height;
			
			initial_pan_x = (w - gb.board_width * device_scaling) / 2.0f;
			initial_pan_y = 0;
		}
		
		System.gc();		// try to get bitmap created
		
		try
		{			
			if (gb.board_width > 0 && gb.board_height > 0)
			{
				Log.d(TAG,"creating backbuffer size: " + gb.board_width + "," + gb.board_height);
				// The backbuffer adds the top strip above the board's height.
				backbuffer_bitmap = Bitmap.createBitmap(gb.board_width,gb.board_height+MIN_Y,Bitmap.Config.ARGB_8888);
				Log.d(TAG,"after create backbuffer size: " + gb.board_width + "," + gb.board_height);
			}
			else
			{
				Log.d(TAG,"created backbuffer size: " + ((int)(w/device_scaling)) + "," + ((int)(h/device_scaling)));
				// Without a fixed board the backbuffer covers the view at board scale, e.g.
				// 1920x1080 at 1.406 gives 1365x768.
				backbuffer_bitmap = Bitmap.createBitmap((int)(w / device_scaling),(int)(h / device_scaling),Bitmap.Config.ARGB_8888);
			}
			// A null result is handled like an allocation failure.
			if (backbuffer_bitmap == null)
				throw new OutOfMemoryError("Requested array size exceeds VM limit");
			backbuffer = new Canvas(backbuffer_bitmap);
			
			if (overlay_bitmap != null)
			{
				overlay_bitmap.recycle();
				overlay_bitmap = null;
			}

			overlay_bitmap = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		    overlay = new Canvas(overlay_bitmap);
		}
		catch (OutOfMemoryError e)
		{
			Log.d(TAG,"caught exception while creating bitmap");
			gb.report_out_of_memory("bitmap",Integer.toString(w) + "," + Integer.toString(h) + "..." + Integer.toString(gb.board_width) + "," + Integer.toString(gb.board_height));
			alert(gb.getString(R.string.error),gb.getString(R.string.max_whiteboard_size));
			// A size of -1 means the view-size fallback already failed, so stop; otherwise drop
			// the fixed size and retry at view size.
			if (gb.board_width == -1 || gb.board_height == -1)
			{
				gb.finish();
			}
			else
			{
				gb.board_width = -1;
				gb.board_height = -1;
				onSizeChanged(w,h,w,h);
			}
			return;
		}
	    catch (IllegalArgumentException e)
	    {
	    	Log.d(TAG,"caught exception while creating bitmap");
			gb.report_out_of_memory("bitmap",Integer.toString(w) + "," + Integer.toString(h) + "..." + Integer.toString(gb.board_width) + "," + Integer.toString(gb.board_height));
			alert(gb.getString(R.string.error),gb.getString(R.string.max_whiteboard_size));
			if (gb.board_width == -1 || gb.board_height == -1)
			{
				gb.finish();
			}
			else
			{
				gb.board_width = -1;
				gb.board_height = -1;
				onSizeChanged(w,h,w,h);
			}
			return;
	    }
	    catch (NullPointerException e)
	    {
	    	Log.d(TAG,"caught exception while creating bitmap");
			gb.report_out_of_memory("bitmap",Integer.toString(w) + "," + Integer.toString(h) + "..." + Integer.toString(gb.board_width) + "," + Integer.toString(gb.board_height));
			alert(gb.getString(R.string.error),gb.getString(R.string.max_whiteboard_size));
			if (gb.board_width == -1 || gb.board_height == -1)
			{
				gb.finish();
			}
			else
			{
				gb.board_width = -1;
				gb.board_height = -1;
				onSizeChanged(w,h,w,h);
			}
			return;
	    }
			
		// designers redraw from the stored items, other users wait for the server to resend
		if (gb.is_designer)
		{
			dirty = true;
			invalidate();
		}
		else
		{
			clear();
		}
		
		if (oldw == 0 && oldh == 0)			// first layout
		{
			gb.handler.sendMessage(Message.obtain(gb.handler,messages.WHITEBOARD_GUI_LOADED));
		}
	}

	/**
	 * Shows an alert by posting a message to the UI handler, which also lets the download thread
	 * use it.
	 */
	private void alert(String title,String msg)
	{
		HashMap<String,String> map = new HashMap<String,String> (3);
		
		map.put("title",title);
		map.put("msg",msg);
		gb.handler.sendMessage(Message.obtain(gb.handler,messages.SHOW_ALERT,map));
	}
	
	/**
	 * Replays draw_data into the backbuffer when dirty, then blits the backbuffer through display
	 * zoom and pan and draws the overlay on top. A replay halts as soon as the UI handler is
	 * paused, which an image item's download does, and resumes from rendering_paused_at on a later
	 * onDraw, so items after an image are drawn over it in their stored order.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		if (backbuffer_bitmap == null || overlay_bitmap == null)
		{
			return;
		}
		
		// Any pending delayed invalidate has now happened.
		invalidate_posted = false;

		paint.setColor(Color.BLACK);	
		// A pending drawing-user name gets painted on the overlay now.
		if (drawing_user_name != null)
		{
			clear_overlay();
		}
		// if dirty redraw the whole thing into backbuffer
		if (dirty == true && (gb.is_designer || gb.infinite_whiteboard) && gb.handler.is_paused() == false)
		{
			// The backbuffer is erased only when a replay starts, not when it resumes.
			if (rendering_paused_at == 0)
				backbuffer_bitmap.eraseColor(Color.WHITE);
			if (draw_data != null)
			{
				int p;
				for (p = rendering_paused_at; p < draw_data.size(); p++)
				{
					if (gb.handler.is_paused() == true)
					{
						rendering_paused_at = p;
						return;
					}
					draw_item d = draw_data.get(p);
					drawShape(d.tool,d.x,d.y,d.width,d.height,d.size,d.text,d.col_index,d.p,false);
				}
			}
			rendering_paused_at = 0;
			dirty = false;
			// Closes any progress dialog, such as the one opened when a pinch ends on a page view.
			gb.handler.sendMessage(Message.obtain(gb.handler,messages.STOP_PROGRESS_DIALOG));
		}

		// The backbuffer is scaled by display zoom about the view centre and then panned; e.g.
		// width 800 at zoom 2 with no pan gives left edge 400 - (1600 / 2) = -400.
		int w = (int)(getWidth() * display_zoom);
		int h = (int)(getHeight() * display_zoom);
			
		int x = w / 2 - (int)(display_pan_x);
		int y = h / 2 - (int)(display_pan_y);
		
		// Without a fixed board the view is cleared to white first.
		if (gb.board_width <= 0 || gb.board_height <= 0)
		{
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0,0,getWidth()-1,getHeight()-1,paint);
			paint.setStyle(Paint.Style.STROKE);
		}
		
		if (gb.board_width > 0 && gb.board_height > 0)
		{
			// Fixed boards are drawn at board size times display zoom and device scaling, with the
			// source including the top strip.
			int scaled_width = (int)(gb.board_width * display_zoom * device_scaling);
			int scaled_height = (int)((gb.board_height + MIN_Y) * display_zoom * device_scaling);
			try
			{
				canvas.drawBitmap(backbuffer_bitmap,new Rect(0,0,gb.board_width-1,gb.board_height-1 + MIN_Y),
					new Rect(getWidth()/2 - x,getHeight()/2 - y,getWidth()/2 - x + scaled_width - 1,getHeight()/2 - y + scaled_height-1),paint);
			}
			catch (RuntimeException e)
			{
				gb.report_out_of_memory("drawing bitmap",String.valueOf(gb.board_width) + "," + String.valueOf(gb.board_height));
				// When blitting throws for a very large board, any side over 3000 shrinks by 1000
				// and the board is laid out again.
				if (gb.board_width > 3000 || gb.board_height > 3000)
				{
					if (gb.board_width > 3000)
						gb.board_width -= 1000;
					if (gb.board_height > 3000)
						gb.board_height -= 1000;
					gb.relayout_board();
					return;
				}
			}
		}
		else
		{
			canvas.drawBitmap(backbuffer_bitmap,new Rect(0,0,backbuffer_bitmap.getWidth()-1,backbuffer_bitmap.getHeight()-1),new Rect(getWidth()/2 - x,getHeight()/2 - y,getWidth()/2 - x + w-1,getHeight()/2 - y + h-1),paint);
		}

		canvas.drawBitmap(overlay_bitmap,0,0,paint);
	}
	
	/**
	 * A seed pixel for flood_fill.
	 */
	class fill_coord
	{
		fill_coord(int x,int y)
		{
			this.x = x;
			this.y = y;
		}
		int x;
		int y;
	}

	/**
	 * Input stream whose skip keeps going until n bytes are skipped or the stream ends. When the
	 * wrapped skip returns 0, one byte is read to tell a stall from the end of the stream;
	 * BitmapFactory may skip over data while decoding from it.
	 */
	static class FlushedInputStream extends FilterInputStream
	{
	    public FlushedInputStream(InputStream inputStream) 
	    {
	        super(inputStream);
	    }

	    public long skip(long n) throws IOException 
	    {
	        long totalBytesSkipped = 0L;

	        while (totalBytesSkipped < n)
	        {
	            long bytesSkipped = in.skip(n - totalBytesSkipped);
	            if (bytesSkipped == 0L)
	            {
	            	  int b = read();
	            	  if (b < 0)
	            	  {
	            	    break;  // we reached EOF
	            	  }
	            	  else 
	            	  {
	            	    bytesSkipped = 1; // we read one byte
	            	  }
	            	}
	            totalBytesSkipped += bytesSkipped;
	        }

	        return totalBytesSkipped;
	    }
	}
	
	/**
	 * The eraser is freehand in white at size 15. The early return keeps a second 'on' from saving
	 * the eraser's own settings over the user's saved tool, size and colour.
	 */
	public void set_eraser(boolean status)
	{
		if (status == eraser_on)
			return;

		eraser_on = status;
		if (!eraser_on)
		{
			cur_size = prev_size;
			cur_tool = prev_tool;
			cur_col = prev_col;
		}
		else
		{
			prev_size = cur_size;
			prev_tool = cur_tool;
			prev_col = cur_col;
			cur_size = 15;
			cur_tool = whiteboard_protocol.FREEHAND;			// freehand
			cur_col = COLOUR_WHITE;
		}
		update_title();
		invalidate();
	}
	
	/**
	 * Closes the drawing-options popup if it is open.
	 */
	void hide_drawing_options()
	{
		if (drawopt_popup != null)
		{
			drawopt_popup.dismiss();
			drawopt_popup = null;
		}
	}
	
	/**
	 * Shows only one popup at a time, and the dismiss listener resets the field. draw_options_rect
	 * must already be set by clear_overlay, because the popup sits above that button by its
	 * height. Korean gets a width of 400 dp instead of 340 dp.
	 */
	void show_drawing_options()
	{
		if (drawopt_popup != null)
			return;
		DrawingToolsView popup_view = gb.viewFactory.getDrawingToolsView();
		drawopt_popup = new PopupWindow(gb);
		drawopt_popup.setContentView(popup_view);
		drawopt_popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg));
		String language = Locale.getDefault().getLanguage().toString();
		int width = language.equals("ko") ? 400 : 340;
		drawopt_popup.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics()));
		drawopt_popup.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics()));
		drawopt_popup.setFocusable(true);

		drawopt_popup.showAtLocation(this,Gravity.BOTTOM | Gravity.LEFT,0,draw_options_rect.height());
		drawopt_popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			public void onDismiss()
			{
				drawopt_popup = null;
			}
		});
	}

	/**
	 * Handles pinch-to-zoom with two pointers, taps on overlay buttons, and the per-tool drawing
	 * cycle. Down records the start, move draws and transmits freehand segments or previews
	 * shapes, and up commits shapes, text, selection moves and pending compressed data. Returns
	 * true so the rest of the gesture keeps arriving.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		// convert the touch position to board coordinates
		int board_x = (int)((event.getX() - getWidth()/2 - display_pan_x - designer_pan_x) / display_zoom / designer_zoom / device_scaling + getWidth()/2/device_scaling);
		// Both coordinates remove the pans, divide by the full scale about the view centre and add
		// half the view in board pixels. E.g. view width 800, scaling 0.5, zooms 1, pans 0: touch
		// x 400 gives 0 / 0.5 + 800 = 800, the centre of a 1600-pixel backbuffer.
		int board_y = (int)((event.getY() - getHeight()/2 - display_pan_y - designer_pan_y) / display_zoom / designer_zoom / device_scaling + getHeight()/2/device_scaling);
		float min_move = 2.0f;			// smaller movements than this are ignored
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{
			// Two pointers start a pinch; nothing is drawn until the touch ends.
			if (use_zoom && event.getPointerCount() == 2)				// zoom in action using multi-touch
			{
				drawing = false;
				float x1 = event.getX(0);
				float y1 = event.getY(0);
				float x2 = event.getX(1);
				float y2 = event.getY(1);
				float dx = x2 - x1;
				float dy = y2 - y1;
				initial_distance = (float)Math.sqrt(dx * dx + dy * dy);
				if (initial_distance == 0.0f)
					initial_distance = 0.01f;			// otherwise get divide by zero in ACTION_MOVE
				initial_centre_x = (x1 + x2) / 2.0f;
				initial_centre_y = (y1 + y2) / 2.0f;
				
				start_display_zoom = display_zoom;			// so that pinch-to-zoom is relative to starting zoom
				start_pan_x = display_pan_x;
				start_pan_y = display_pan_y;
			}
			else if (gb.draw_disabled)
			{
				alert(gb.getString(R.string.drawing_disabled),gb.getString(R.string.drawing_temp_disabled));
			}
			else
			{
				// Button taps are consumed and never draw.
				if (gb.is_designer && prev_button_rect != null && next_button_rect != null)
				{
					if (prev_button_rect.contains((int)event.getX(),(int)event.getY()))
					{
						prev_page();
						drawing = false;
						return true;
					}
					if (next_button_rect.contains((int)event.getX(),(int)event.getY()))
					{
						next_page();
						drawing = false;
						return true;
					}
				}
				if (eraser_rect != null && eraser_rect.contains((int)event.getX(),(int)event.getY()))
				{
					set_eraser(!eraser_on);
					drawing = false;
					return true;
				}
				if (draw_options_rect != null && draw_options_rect.contains((int)event.getX(),(int)event.getY()))
				{
					show_drawing_options();
					drawing = false;
					return true;
				}

				// Touches in the top strip start at the strip's lower edge instead.
				if (event.getY() < MIN_Y * device_scaling)
				{
					board_y = (int)((MIN_Y * device_scaling - getHeight()/2 - display_pan_y - designer_pan_y) / display_zoom / designer_zoom / device_scaling + getHeight()/2/device_scaling);
				}
                
                last_event_x = (int)event.getX();
                last_event_y = (int)event.getY();
				start_x = last_event_x;
				start_y = last_event_y;

				last_x = board_x;
				last_y = board_y;
				drawing = true;

				// A new stroke: forgetting the last colour and size forces its first segment to be
				// sent uncompressed, and any compressed item id is dropped.
				our_last_col = -1;
				our_last_size = -1;
				compressed_item_id = -1;

				switch (cur_tool)
				{
				case whiteboard_protocol.FILL:			// flood fill
				{
					// Designers take the item id before storing, so it equals the one storeItem
					// assigns for the same count.
					int item_id = -1;
					if (gb.is_designer)
						item_id = get_tot_items_used();
					if (flood_fill_disabled)
					{
						alert(gb.getString(R.string.error),gb.getString(R.string.flood_fill_disabled));
						return true;
					}
					drawShape(whiteboard_protocol.FILL,last_x,last_y,0,0,cur_size,null,cur_col,null,false);
					storeItem(whiteboard_protocol.FILL,last_x,last_y,0,0,cur_size,null,cur_col,-1,-1,null);
					HashMap<String,Object> map = new HashMap<String,Object> ();
					map.put("tool",new Integer(whiteboard_protocol.FILL));
					map.put("size",new Integer(cur_size));
					map.put("x",new Integer(last_x));
					// Network y excludes the top strip, so MIN_Y is subtracted from board y.
					map.put("y",new Integer(last_y - MIN_Y));
					map.put("width",new Integer(0));
					map.put("height",new Integer(0));
					map.put("col",new Integer(cur_col));
					map.put("text","");
					map.put("item_id",new Integer(item_id));
					gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SHAPE,map));
				}
					break;

				case whiteboard_protocol.POINTER:			// laser pointer
					draw_pointer(-1,last_x,last_y,cur_col,cur_size);
					send_pointer(last_x,last_y,cur_col,cur_size);
					break;

				case 0:				// selection
				{
					// Selection works only in designer mode.
					if (!gb.is_designer)
						break;

					clear_overlay();
					
					synchronized(selected_items)
					{
						boolean found = false;
						
						// First checks whether the touch lies on a part of an already selected
						// item; if so this touch starts a drag instead of a new selection.
						if (selected_items.isEmpty() == false)
						{
							// is the touch on one of the selected items (so that they can be dragged)?
							int s;
							for (s = 0; s < selected_items.size(); s++)
							{
								int counter = selected_items.get(s);
								draw_item d = draw_data.get(counter);
								int selected_id = d.id;
								// Own items are stored with id -1 but indexed under our_id.
								if (selected_id == -1)
									selected_id = gb.our_id;
								int selected_item_id = d.item_id;
								idvalue v = find_item(selected_id,selected_item_id);
								int tot = 0;
								// Walks the item's parts; continue next_part moves on to the
								// following part.
								next_part:
								for ( ; v != null && tot < v.count && counter < draw_data.size(); counter++)
								{
									d = draw_data.get(counter);
									if ((d.id == selected_id || (d.id == -1 && selected_id == gb.our_id)) && d.item_id == selected_item_id)
									{
										tot++;
										int x = d.x;
										int y = d.y;
										int width1 = d.width;
										int height1 = d.height;
										int x1 = x + width1;
										int y1 = y + height1;
										if (whiteboard_protocol.CIRCLE == d.tool)			// centre and radius -> left,top
										{
											x -= width1;
											y -= height1;
										}
										else if (whiteboard_protocol.IMAGE == d.tool)
										{
											x -= width1/2;
											y -= height1/2;
											x1 -= width1/2;
											y1 -= height1/2;
										}
										
										// The tolerance is the stroke thickness at the current
										// designer zoom, clamped to 1..15.
										int size = calc_draw_thickness(d.size,designer_zoom);
										int min_x = Math.min(x,x1) - size - 1;
										int max_x = Math.max(x,x1) + size - 1;
										int min_y = Math.min(y,y1) - size - 1;
										int max_y = Math.max(y,y1) + size - 1;
										
										// The touch is inside the padded bounding box; circles and
										// lines then get a closer check.
										if (last_x >= min_x && last_y >= min_y && last_x <= max_x && last_y <= max_y)
										{
											if (whiteboard_protocol.CIRCLE == d.tool)
											{
												// check the touch against segments of the arc
												int start_degrees;
												int end_degrees = 360;
												if (d.text != null && d.text.length() == 7)
												{
													String start_string = d.text.substring(0,3);
													String end_string = d.text.substring(4,7);
													start_degrees = Integer.valueOf(start_string).intValue() + 90;
													end_degrees = Integer.valueOf(end_string).intValue() + 90;
												}
												else
												{
													start_degrees = 0;
												}
												if (end_degrees < start_degrees)
													end_degrees += 360;
												int radius_x = Math.abs(d.width);
												int radius_y = Math.abs(d.height);
												// Steps round the arc in 40 chords and tests the
												// touch against each chord's padded box; leaving the
												// loop by break counts as a hit.
												double theta = start_degrees * Math.PI / 180.0;
												while (true)
												{
													if (!(theta <= end_degrees * Math.PI / 180.0))
														continue next_part;
													double next_theta = (end_degrees - start_degrees) * Math.PI / 180.0 / CIRCLE_STEPS + theta;
													int px1 = (int)(d.x + Math.sin(theta) * radius_x);
													int py1 = (int)(d.y + Math.cos(theta) * radius_y);
													int px2 = (int)(d.x + radius_x * Math.sin(next_theta));
													int py2 = (int)(d.y + radius_y * Math.cos(next_theta));
													int min_x2 = Math.min(px1,px2) - size - 1;
													int max_x2 = Math.max(px1,px2) + size + 1;
													int min_y2 = Math.min(py1,py2) - size - 1;
													int max_y2 = Math.max(py1,py2) + size + 1;
													
													if (last_x >= min_x2 && last_y >= min_y2 && last_x <= max_x2 && last_y <= max_y2)
													{
														break;
													}
													if (end_degrees == start_degrees)
														continue next_part;		// an arc whose ends meet is one point
													theta = next_theta;
												}
											}
											else if (whiteboard_protocol.LINE == d.tool)
											{
												// distance from the line
												float a = y1 - y;
												float b = x - x1;
												// Perpendicular distance from the line, e.g. line
												// (0,0)-(10,0) and touch (5,3) give |-30| / 10 = 3.
												if (!((float)(Math.abs(last_x * a + last_y * b + (y * x1 - x * y1)) / Math.sqrt(a * a + b * b)) <= size + 1))
													continue;
											}
											orig_select_x = last_x;
											orig_select_y = last_y;
											select_prev_x = last_x;
											select_prev_y = last_y;
											found = true;
											break;
										}
									}
								}
							}
						}
						
						// Otherwise picks the item nearest the touch among those whose padded
						// bounds contain it.
						if (found == false)
						{
							// select the closest item under the touch
							selected_items.clear();
							float found_distance = 0.0f;
							int i;
							for (i = 0; i < draw_data.size(); i++)
							{
								draw_item d = draw_data.get(i);
								
								// skip erased items and backgrounds
								if (d.tool == whiteboard_protocol.DELETE_ITEM || d.tool == whiteboard_protocol.BACKGROUND_PIC)
									continue;

								int x = d.x;
								int y = d.y;
								int x1 = x + d.width;
								int y1 = y + d.height;
								
								if (whiteboard_protocol.CIRCLE == d.tool)			// centre and radius -> left,top
								{
									x -= d.width;
									y -= d.height;
								}
								else if (whiteboard_protocol.RECTANGLE == d.tool)
								{
									// oblong: only its edges are selectable
									if (Math.abs(last_x - x) > d.size + 1 && Math.abs(last_x - x1) > d.size + 1
									&& Math.abs(last_y - y) > d.size + 1 && Math.abs(last_y - y1) > d.size + 1)
										continue;
								}
								else if (whiteboard_protocol.IMAGE == d.tool)
								{
									x -= d.width/2;
									y -= d.height/2;
									x1 -= d.width/2;
									y1 -= d.height/2;
								}
								
								int min_x = Math.min(x,x1) - d.size;
								int max_x = Math.max(x,x1) + d.size;
								int min_y = Math.min(y,y1) - d.size;
								int max_y = Math.max(y,y1) + d.size;
								
								if (last_x < min_x || last_y < min_y || last_x > max_x || last_y > max_y)
									continue;

								boolean precise_hit = false;
								if (whiteboard_protocol.CIRCLE == d.tool)
								{
									int start_degrees;
									int end_degrees;
									if (d.text != null && d.text.length() == 7)
									{
										String start_string = d.text.substring(0,3);
										String end_string = d.text.substring(4,7);
										start_degrees = Integer.valueOf(start_string).intValue() + 90;
										end_degrees = Integer.valueOf(end_string).intValue() + 90;
									}
									else
									{
										start_degrees = 0;
										end_degrees = 360;
									}
									if (end_degrees < start_degrees)
										end_degrees = (int)(end_degrees + 360.0);
									int radius_x = Math.abs(d.width);
									int radius_y = Math.abs(d.height);
									int size = calc_draw_thickness(d.size,designer_zoom);
									double theta = start_degrees * Math.PI / 180.0;
									while (theta <= end_degrees * Math.PI / 180.0)
									{
										double next_theta = (end_degrees - start_degrees) * Math.PI / 180.0 / CIRCLE_STEPS + theta;
										x = (int)(d.x + Math.sin(theta) * radius_x);
										y = (int)(d.y + Math.cos(theta) * radius_y);
										x1 = (int)(d.x + radius_x * Math.sin(next_theta));
										y1 = (int)(d.y + radius_y * Math.cos(next_theta));
										min_x = Math.min(x,x1) - size - 1;
										max_x = Math.max(x,x1) + size + 1;
										min_y = Math.min(y,y1) - size - 1;
										max_y = Math.max(y,y1) + size + 1;
										
										if (last_x >= min_x && last_y >= min_y && last_x <= max_x && last_y <= max_y)
										{
											precise_hit = true;
											break;
										}
										if (end_degrees == start_degrees)
											break;		// an arc whose ends meet is one point
										theta = next_theta;
									}
								}
								if (whiteboard_protocol.CIRCLE != d.tool || precise_hit)
								{
									// Closeness is the Manhattan distance to the bounding-box
									// centre, or for lines the perpendicular distance.
									float distance = (float)(Math.abs(((max_x+min_x) / 2.0) - last_x) + Math.abs(((max_y+min_y) / 2.0) - last_y));
									if (whiteboard_protocol.LINE == d.tool)
									{
										float a = y1 - y;
										float b = x - x1;
										distance = (float)(Math.abs(a * last_x + b * last_y + (y * x1 - x * y1)) / Math.sqrt(a * a + b * b));
									}
									
									int size = calc_draw_thickness(d.size,designer_zoom);
									
									// Keeps the closest candidate so far; a line must also lie
									// within its thickness plus 1.
									if ((distance < found_distance || selected_items.isEmpty()) && (whiteboard_protocol.LINE != d.tool || distance <= size + 1))
									{
										selected_items.clear();
										
										if (whiteboard_protocol.LINE == d.tool)
										{
											// a line: also select the connected line segments
											int backwards_line_item;
											// Walks back while each segment begins where the
											// previous LINE ends, to find the start of the chain.
											for (backwards_line_item = i; backwards_line_item > 0; backwards_line_item--)
											{
												draw_item before = draw_data.get(backwards_line_item-1);
												draw_item current = draw_data.get(backwards_line_item);
												if (before.x + before.width != current.x || before.y + before.height != current.y || before.tool != whiteboard_protocol.LINE)
													break;
											}
											// Adds the first part of each item along the chain,
											// skipping the other parts with the same item_id,
											// while the next segment still continues from the
											// previous end as a LINE.
											do
											{
												selected_items.add(new Integer(backwards_line_item));
												do
												{
													++backwards_line_item;
												} while (backwards_line_item < draw_data.size() && draw_data.get(backwards_line_item-1).item_id == draw_data.get(backwards_line_item).item_id);
												if (backwards_line_item >= draw_data.size())
													break;
											}
											while (draw_data.get(backwards_line_item-1).x + draw_data.get(backwards_line_item-1).width == draw_data.get(backwards_line_item).x
											&& draw_data.get(backwards_line_item-1).y + draw_data.get(backwards_line_item-1).height == draw_data.get(backwards_line_item).y
											&& draw_data.get(backwards_line_item).tool == whiteboard_protocol.LINE);
										}
										else
										{
											selected_items.add(new Integer(i));
										}
										orig_select_x = last_x;
										orig_select_y = last_y;
										select_prev_x = last_x;
										select_prev_y = last_y;
										// Starts or continues flashing the new selection.
										select_flash();
										found_distance = distance;
									}
								}
							}
						}
					}
				}
					break;

				default:
					break;
				}
			}
		}
			break;
		
		case MotionEvent.ACTION_MOVE:
		{
			// A pinch in progress: zoom scales with finger spread, e.g. start zoom 1 with fingers
			// 200 pixels apart moved to 300 gives 1.5.
			if (use_zoom && event.getPointerCount() == 2)
			{
				drawing = false;
				float x1 = event.getX(0);
				float y1 = event.getY(0);
				float x2 = event.getX(1);
				float y2 = event.getY(1);
				float dx = x2 - x1;
				float dy = y2 - y1;
				float new_distance = (float)Math.sqrt(dx * dx + dy * dy);
				float new_centre_x = (x1 + x2) / 2.0f;
				float new_centre_y = (y1 + y2) / 2.0f;
				
				// start_display_zoom is 0 after a touch-up, so a pinch that did not start in
				// ACTION_DOWN takes its baseline from this first move.
				if (start_display_zoom == 0.0 && new_distance != 0.0)				// repeated touch
				{
					initial_distance = new_distance;
					initial_centre_x = new_centre_x;
					initial_centre_y = new_centre_y;
					start_display_zoom = display_zoom;
					start_pan_x = display_pan_x;
					start_pan_y = display_pan_y;
				}
				
				// On a page view (designer or infinite, no fixed board) the zoom is later folded
				// into the designer zoom, so limits apply to the product of the two.
				boolean on_page_view = (gb.is_designer || gb.infinite_whiteboard) && (gb.board_width <= 0 || gb.board_height <= 0);
				if (new_distance != 0.0f && initial_distance != 0.0f && start_display_zoom != 0.0f)
				{
					display_zoom = start_display_zoom * new_distance / initial_distance;

					if (!gb.is_designer && !gb.infinite_whiteboard)			// don't allow zooming out beyond the whole board
					{
						if (display_zoom < 1.0f)
						{
							if (display_zoom < 0.8f)
							{
								// Zooming well below 100% shows the infinite_whiteboard_text
								// toast, cancelling the previous one so repeated pinches do not
								// queue toasts.
								if (inf_whiteboard_toast != null)
									inf_whiteboard_toast.cancel();
				    			inf_whiteboard_toast = Toast.makeText(gb, gb.getString(R.string.infinite_whiteboard_text), Toast.LENGTH_LONG);
				    			inf_whiteboard_toast.show();
							}
							display_zoom = 1.0f;
						}
					}

					if (!on_page_view)
					{
						// Otherwise zoom stops at 4 screen pixels per board pixel, e.g. 4 / 0.5 =
						// 8 when device scaling is 0.5.
						if (display_zoom > (4.0f / device_scaling))
						{
							display_zoom = 4.0f / device_scaling;
						}
					}
					else
					{
						if (display_zoom * designer_zoom > 4.0f)
						{
							display_zoom = 4.0f / designer_zoom;
						}
					}
			
					if (!on_page_view && display_zoom >= 0.93f && display_zoom <= 1.07f)			// snap to 100%
					{
						display_zoom = 1.0f;
						display_pan_x = initial_pan_x;
						display_pan_y = initial_pan_y;
					}
				}
					
				if (display_zoom != 1.0f)
				{
					// Pans so the content under the fingers follows them: the start pan scales
					// with the zoom ratio and the midpoint's movement is added, e.g. start pan 10,
					// zoom 1 to 2 and a 5-pixel shift give 25.
					display_pan_x = start_pan_x * (display_zoom/start_display_zoom) + (new_centre_x - initial_centre_x);
					display_pan_y = start_pan_y * (display_zoom/start_display_zoom) + (new_centre_y - initial_centre_y);
				}

				if (!on_page_view && display_zoom == 1.0f && display_pan_x < 10 && display_pan_x > -10 && display_pan_y < 10 && display_pan_y > -10)		// snap back to no pan if close
				{
					display_pan_x = initial_pan_x;
					display_pan_y = initial_pan_y;
				}
					
				invalidate();
				// draw_zoom repaints the overlay with the zoom percentage.
				draw_zoom();
				break;
			}

			if (event.getY() < MIN_Y * device_scaling)		// don't draw in the top strip
			{
				break;
			}
								
			if (drawing == false || gb.draw_disabled == true)
			{
				break;
			}
				
			// On large screens the jitter threshold grows with scaling, e.g. 1.4 gives 2.8 pixels.
			// It is measured from the touch-down, so only the start of a gesture is filtered.
			if (orig_device_scaling > 1.0f)
			{
				min_move = 2.0f * orig_device_scaling;
			}
			if (Math.abs(event.getX() - start_x) < min_move && Math.abs(event.getY() - start_y) < min_move)
			{
				break;
			}
				
			if (cur_tool == whiteboard_protocol.POINTER)			// laser pointer
			{
				draw_pointer(-1,board_x,board_y,cur_col,cur_size);
				send_pointer(board_x,board_y,cur_col,cur_size);
				break;
			}
				
			switch (cur_tool)
			{
			case 0:				// selection: drag the selected items or draw the selection rectangle
				if (gb.is_designer == true)
				{
					synchronized(selected_items)
					{
						if (selected_items.isEmpty() == false)
						{
							int s;
							for (s = 0; s < selected_items.size(); s++)
							{
								// Moves every part of each selected item by the change since the
								// last move, then replays everything from draw_data.
								int pos = selected_items.get(s);
								while (true)
								{
									draw_item item = draw_data.get(pos);
									int dx = board_x - select_prev_x;
									int dy = board_y - select_prev_y;
									item.x += dx;
									item.y += dy;
									if (item.p != null)
										item.p.offset(dx,dy);
									pos++;
									if (pos >= draw_data.size() - 1 || draw_data.get(pos).id != item.id || draw_data.get(pos).item_id != item.item_id)
										break;
								}
							}

							dirty = true;
							invalidate();
							
							select_prev_x = board_x;
							select_prev_y = board_y;
						}
						else
						{
							clear_overlay();
							// Rubber-band rectangle in screen pixels from the touch-down to the
							// finger.
							drawShape(whiteboard_protocol.RECTANGLE,last_event_x,last_event_y,(int)event.getX() - last_event_x,(int)event.getY() - last_event_y,2,null,COLOUR_BLACK,null,true);
						}
					}
				}
				break;

			case whiteboard_protocol.FREEHAND:			// freehand
			case whiteboard_protocol.HIGHLIGHTER:		// highlighter, drawn as a filled line
			{
				// Processes the batched historical samples first and the current position last, so
				// fast strokes keep their shape.
				int history_size = event.getHistorySize();
				int i;
				for (i = 0; i <= history_size; i++)
				{
					float pressure;
					int x,y;
					if (i == history_size)			// current pos
					{
						pressure = event.getPressure();
						x = (int)((event.getX() - getWidth()/2 - display_pan_x - designer_pan_x) / display_zoom / designer_zoom / device_scaling + getWidth()/2/device_scaling);
						y = (int)((event.getY() - getHeight()/2 - display_pan_y - designer_pan_y) / display_zoom / designer_zoom / device_scaling + getHeight()/2/device_scaling);
					}
					else
					{
						pressure = event.getHistoricalPressure(i);
						x = (int)((event.getHistoricalX(i) - getWidth()/2 - display_pan_x - designer_pan_x) / display_zoom / designer_zoom / device_scaling + getWidth()/2/device_scaling);
						y = (int)((event.getHistoricalY(i) - getHeight()/2 - display_pan_y - designer_pan_y) / display_zoom / designer_zoom / device_scaling + getHeight()/2/device_scaling);
					}

					int col = cur_col;
					int size = cur_size;
					// A zero alpha byte counts as opaque.
					int alpha = (col >> 24) & 0xff;
					if (alpha == 0)
					{
						alpha = 0xff;
					}
					if (pressure_alpha == true && !eraser_on)
					{
						alpha = (int)(alpha * pressure);
						if (alpha == 0 && pressure != 0.0)
						{
							alpha = 1;
						}
					}
					// Opaque palette colours stay indices; anything else becomes ARGB carrying the
					// computed alpha.
					if (!(col >= 0 && col <= 255 && alpha == 0xff))
					{
						col = (get_rgb_colour() & 0x00FFFFFF) | (alpha << 24);
					}
					// E.g. size 5 at alpha 128 gives 4 | 0x10 = 20, which drawShape reads as magic
					// 1 with size 4 and draws as a filled quadrilateral.
					if (alpha != 0xff && alpha != 0)
					{
						// translucent strokes are drawn thinner
						int new_size = (int)(size * 0.8);
						if (new_size < 1)
							new_size = 1;
						size = new_size | 0x10;
					}

					// The segment runs from the previous point and is drawn on the backbuffer at
					// once.
					int dx = x - last_x;
					int dy = y - last_y;
					drawShape(cur_tool,last_x,last_y,dx,dy,size,null,col,null,false);
					
					// Deltas that fit in a signed byte, with unchanged size and colour, join the
					// compressed batch. Only freehand strokes are compressed; highlighter segments
					// are always sent in full.
					if (dx > -128 && dx < 128 && dy > -128 && dy < 128
					&& our_last_size == size && our_last_col == col
					&& cur_tool == whiteboard_protocol.FREEHAND)
					{
						// same colour and size as the last segment, so send compressed
						compress_dx.add(new Integer(dx));
						compress_dy.add(new Integer(dy));
						// In designer mode a batch shares one item id, so its segments form one
						// item for selection and undo.
						if (gb.is_designer && compressed_item_id == -1)
						{
							compressed_item_id = get_tot_items_used();
						}
						storeItem(whiteboard_protocol.LINE,last_x,last_y,x - last_x,y - last_y,size,null,col,-1,compressed_item_id,null);
						
						if (compress_dx.size() >= whiteboard_protocol.MAX_COMPRESSED_DATA)
						{
							send_compressed_data();
						}
					}
					else
					{
						// Flushes the batch first so segments reach the network thread in drawing
						// order.
						if (compress_dx.size() > 0)
						{
							send_compressed_data();
						}

						int item_id = -1;
						if (gb.is_designer == true)
							item_id = get_tot_items_used();
						int item_tool = (cur_tool == whiteboard_protocol.HIGHLIGHTER) ? whiteboard_protocol.HIGHLIGHTER : whiteboard_protocol.LINE;
						storeItem(item_tool,last_x,last_y,x - last_x,y - last_y,size,null,col,-1,item_id,null);
						
						HashMap<String,Object> map = new HashMap<String,Object> ();
						map.put("tool",new Integer(item_tool));
						map.put("size",new Integer(size));
						map.put("x",new Integer(last_x));
						map.put("y",new Integer(last_y - MIN_Y));
						map.put("width",new Integer(x - last_x));
						map.put("height",new Integer(y - last_y));
						map.put("col",new Integer(col));
						map.put("text","");
						map.put("item_id",new Integer(item_id));
						
						gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SHAPE,map));
					}
					// The end becomes the next segment's start, and this segment's size and colour
					// decide whether the next one can be compressed.
					last_x = x;
					last_y = y;
					our_last_size = size;
					our_last_col = col;
				}
			}
				break;

			case whiteboard_protocol.LINE:			// line
			case whiteboard_protocol.CIRCLE:			// circle
			case whiteboard_protocol.RECTANGLE:		// oblong
			case whiteboard_protocol.FILLED_CIRCLE:		// filled circle
			case whiteboard_protocol.FILLED_RECTANGLE:		// filled oblong
				// show the shape on the overlay until the touch ends
				clear_overlay();
				// Preview on the overlay in screen pixels; the backbuffer is drawn only at
				// touch-up.
				drawShape(cur_tool,last_event_x,last_event_y,(int)event.getX() - last_event_x,(int)event.getY() - last_event_y,cur_size,null,cur_col,null,true);
				break;
				
			default:
				break;
			}
		}
			break;

		case MotionEvent.ACTION_UP:
		{
			// As in ACTION_DOWN, the top strip clamps to its lower edge.
			if (event.getY() < MIN_Y * device_scaling)
			{
				board_y = (int)((MIN_Y * device_scaling - getHeight()/2 - display_pan_y - designer_pan_y) / display_zoom / designer_zoom / device_scaling + getHeight()/2/device_scaling);
			}
			
			// A pinch ends here, and the per-tool handling below is skipped.
			if (use_zoom && start_display_zoom != 0.0f)
			{
				// end of pinch-to-zoom
				start_display_zoom = 0.0f;
				// On a page view the display zoom is folded into the designer zoom 100 ms later
				// and items are replayed at the new scale, e.g. designer 1 with display 2 becomes
				// designer 2 with display 1. Designer zoom is capped at 4, and when capped the
				// designer pan is left unchanged.
				if ((gb.is_designer || gb.infinite_whiteboard) && (gb.board_width == -1 || gb.board_height == -1))
				{
					// apply the display zoom to the designer zoom and redraw
					gb.handler.sendMessage(Message.obtain(gb.handler,messages.START_PROGRESS_DIALOG));
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							designer_zoom *= display_zoom;
							if (designer_zoom > 4.0f)
							{
								designer_zoom = 4.0f;
							}
							else
							{
								designer_pan_x = designer_pan_x * display_zoom + (display_pan_x - initial_pan_x);
								designer_pan_y = designer_pan_y * display_zoom + (display_pan_y - initial_pan_y);
							}
							display_zoom = 1.0f;
							display_pan_x = initial_pan_x;
							display_pan_y = initial_pan_y;
							rendering_paused_at = 0;
							dirty = true;
							update_title();
							invalidate();
						}
					},100);
				}
				return true;
			}

			if (drawing == false || gb.draw_disabled == true)
			{
				return true;
			}

			switch (cur_tool)
			{
			case 0:				// selection
				if (gb.is_designer)
				{
					synchronized(selected_items)
					{
						if (selected_items.isEmpty() == false)
						{
							// finish dragging the selected items and tell the server
							int dx = board_x - orig_select_x;
							int dy = board_y - orig_select_y;
							if (dx != 0 || dy != 0)
							{
								int s;
								for (s = 0; s < selected_items.size(); s++)
								{
									int counter = selected_items.get(s);
									draw_item d;
									// Applies the last move increment, then takes back the whole
									// drag, returning each part to its pre-drag position.
									// move_item then moves every part of the item by exactly the
									// transmitted dx, dy through id_hash.
									do
									{
										d = draw_data.get(counter);
										d.x += board_x - select_prev_x;
										d.y += board_y - select_prev_y;
										d.x -= dx;
										d.y -= dy;
										if (d.p != null)
											d.p.offset(-dx,-dy);
										counter++;
									} while (counter < draw_data.size() - 1 && draw_data.get(counter).id == d.id && draw_data.get(counter).item_id == d.item_id);
									HashMap<String,Object> map = new HashMap<String,Object> ();
									map.put("id",d.id == -1 ? gb.our_id : d.id);	// others keep our items under our id
									map.put("item_id",d.item_id);
									map.put("dx",dx);
									map.put("dy",dy);
									gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_MOVE_ITEM,map));
									move_item(d.id,d.item_id,dx,dy);
								}
							}
							dirty = true;
							invalidate();
						}
						else
						{
							// select the items inside the selection rectangle
							int i;
							// Rectangle selection: an item qualifies when its start or end point
							// lies strictly inside, or, for circles, when its bounds overlap. A
							// circle must also have at least one end of every chord inside.
							for (i = 0; i < draw_data.size(); i++)
							{
								draw_item d = draw_data.get(i);
								if (d.tool == whiteboard_protocol.DELETE_ITEM || d.tool == whiteboard_protocol.BACKGROUND_PIC)
									continue;
								int x = d.x;
								int y = d.y;
								int x1 = d.width + x;
								int y1 = d.height + y;
								if (whiteboard_protocol.CIRCLE == d.tool)
								{
									x -= d.width;
									y -= d.height;
								}
								// The rectangle runs from the touch-down to the touch-up in board
								// coordinates.
								int min_x = Math.min(last_x,board_x);
								int min_y = Math.min(last_y,board_y);
								int max_x = Math.max(last_x,board_x);
								int max_y = Math.max(last_y,board_y);
								if ((x > min_x && x < max_x && y > min_y && y < max_y)
								|| (x1 > min_x && x1 < max_x && y1 > min_y && y1 < max_y)
								|| (whiteboard_protocol.CIRCLE == d.tool && min_x <= x1 && max_x >= x && min_y <= y1 && max_y >= y))
								{
									boolean inside = true;
									if (whiteboard_protocol.CIRCLE == d.tool)
									{
										// every segment of the arc must touch the rectangle
										int start_degrees;
										int end_degrees = 360;
										if (d.text != null && d.text.length() == 7)
										{
											String start_string = d.text.substring(0,3);
											String end_string = d.text.substring(4,7);
											start_degrees = Integer.valueOf(start_string).intValue() + 90;
											end_degrees = Integer.valueOf(end_string).intValue() + 90;
										}
										else
										{
											start_degrees = 0;
										}
										if (end_degrees < start_degrees)
											end_degrees = (int)(end_degrees + 360.0);
										int radius_x = Math.abs(d.width);
										int radius_y = Math.abs(d.height);
										double theta;
										double next_theta;
										for (theta = start_degrees * Math.PI / 180.0; theta <= end_degrees * Math.PI / 180.0; theta = next_theta)
										{
											next_theta = (end_degrees - start_degrees) * Math.PI / 180.0 / CIRCLE_STEPS + theta;
											int px1 = (int)(d.x + Math.sin(theta) * radius_x);
											int py1 = (int)(d.y + Math.cos(theta) * radius_y);
											int px2 = (int)(d.x + radius_x * Math.sin(next_theta));
											int py2 = (int)(d.y + radius_y * Math.cos(next_theta));
											if ((px1 <= min_x || px1 >= max_x || py1 <= min_y || py1 >= max_y)
											&& (px2 <= min_x || px2 >= max_x || py2 <= min_y || py2 >= max_y))
											{
												inside = false;
												break;
											}
											if (end_degrees == start_degrees)
												break;		// an arc whose ends meet is one point
										}
									}
									if (inside)
									{
										// select the first part of the item
										int first;
										// Selects the item by its first part, walking back over
										// entries that share the item_id.
										for (first = i; first > 0; first--)
										{
											if (draw_data.get(first-1).item_id != draw_data.get(i).item_id || draw_data.get(first-1).tool == whiteboard_protocol.DELETE_ITEM || draw_data.get(first-1).tool == whiteboard_protocol.BACKGROUND_PIC)
												break;
										}
										Integer item = new Integer(first);
										// An item reached through several of its parts is added
										// only once.
										if (!selected_items.contains(item))
											selected_items.add(item);
									}
								}
							}
							select_flash();
						}
					}
				}
				break;

			case whiteboard_protocol.LINE:			// line
			case whiteboard_protocol.CIRCLE:			// circle
			case whiteboard_protocol.RECTANGLE:		// oblong
			case whiteboard_protocol.FILLED_CIRCLE:		// filled circle
			case whiteboard_protocol.FILLED_RECTANGLE:		// filled oblong
			{
				if (orig_device_scaling > 1.0f)
				{
					min_move = 2.0f * orig_device_scaling;
				}
				// Commits only if the finger moved at least min_move on either axis, so a tap
				// leaves no shape.
				if (!(Math.abs(event.getX() - start_x) < min_move) || !(Math.abs(event.getY() - start_y) < min_move))
				{
					int item_id = -1;
					if (gb.is_designer == true)
					{
						item_id = get_tot_items_used();
					}
					clear_overlay();
					// Board coordinates from touch-down to touch-up; the overlay preview is
					// cleared first.
					drawShape(cur_tool,last_x,last_y,board_x-last_x,board_y-last_y,cur_size,null,cur_col,null,false);
					// Passing -1 makes storeItem take the same id as item_id above, since nothing
					// was stored in between.
					storeItem(cur_tool,last_x,last_y,board_x-last_x,board_y-last_y,cur_size,null,cur_col,-1,-1,null);
					
					HashMap<String,Object> map = new HashMap<String,Object> ();
					map.put("tool",new Integer(cur_tool));
					map.put("size",new Integer(cur_size));
					map.put("x",new Integer(last_x));
					map.put("y",new Integer(last_y - MIN_Y));
					map.put("width",new Integer(board_x - last_x));
					map.put("height",new Integer(board_y - last_y));
					map.put("col",new Integer(cur_col));
					map.put("text","");
					map.put("item_id",new Integer(item_id));
					gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SHAPE,map));
				}
			}
				break;

			case whiteboard_protocol.TEXT:			// text
			{
				// The text is placed at the touch-down point once the user confirms it in a
				// dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(gb);
				builder.setTitle(R.string.enter_text);
				builder.setMessage(null);
				final EditText input = new EditText(gb);
				input.setSingleLine(true);
				builder.setView(input);
				builder.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
						int item_id = -1;
						if (gb.is_designer)
							item_id = get_tot_items_used();
						
						String input_text = input.getText().toString();
						drawShape(whiteboard_protocol.TEXT,last_x,last_y,0,0,cur_size,input_text,cur_col,null,false);

						// The stored bounds use the unzoomed font size, e.g. size 5 gives 30.
						int font_size = (cur_size + 1) * 5;
						paint.setTextSize(font_size);
						Rect bounds = new Rect();
						paint.getTextBounds(input_text,0,input_text.length(),bounds);
						storeItem(whiteboard_protocol.TEXT,last_x,last_y,bounds.right - bounds.left,bounds.bottom-bounds.top,cur_size,input_text,cur_col,-1,-1,null);
						HashMap<String,Object> map = new HashMap<String,Object> ();
					
						map.put("tool",new Integer(whiteboard_protocol.TEXT));
						map.put("size",new Integer(cur_size));
						map.put("x",new Integer(last_x));
						map.put("y",new Integer(last_y - MIN_Y));
						map.put("width",new Integer(bounds.right - bounds.left));
						map.put("height",new Integer(bounds.bottom-bounds.top));
						map.put("col",new Integer(cur_col));
						map.put("text",input_text);
						map.put("item_id",new Integer(item_id));
						gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SHAPE,map));
					}
				});
				builder.setNegativeButton(android.R.string.cancel,new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int id)
					{
					}
				});
				builder.show();
			}
				break;

			case whiteboard_protocol.FREEHAND:			// freehand: send any remaining compressed segments
				if (compress_dx.size() > 0)
				{
					send_compressed_data();
				}
				break;

			default:
				break;
			}

			// Every completed touch that gets this far ends the stroke and asks the network thread
			// for a TUNNEL_POST.
			drawing = false;
			gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TUNNEL_POST));
		}
			break;
		}
		return true;
	}

	/**
	 * Without storage permission, requests it and calls gb.save() instead. With permission, asks
	 * for a title, inserts the backbuffer into the media store and broadcasts a media scan of the
	 * resulting file. The saved image is the whole backbuffer, top strip included.
	 */
	void save_to_phone()
	{
		if (ContextCompat.checkSelfPermission(gb,"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) 
		{
			ActivityCompat.requestPermissions(
					gb,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					0);

			gb.save();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(gb);
		builder.setTitle(R.string.enter_title);
		builder.setMessage(R.string.enter_title_picture);
		final EditText input = new EditText(gb);
		input.setSingleLine(true);
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{	
				String title = input.getText().toString();
				if (backbuffer_bitmap != null)
				{
					String url = MediaStore.Images.Media.insertImage(gb.getContentResolver(),backbuffer_bitmap,title,title);
					if (url == null)
					{
						Toast.makeText(gb,gb.getString(R.string.error_saving_picture),Toast.LENGTH_SHORT).show();
					}
					else
					{
						String path = Groupboard.getPath(gb, Uri.parse(url));
						gb.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + path)));
						Toast.makeText(gb,gb.getString(R.string.picture_saved_to_gallery),Toast.LENGTH_SHORT).show();
						if (gb.is_free_board)
							gb.show_interstitial_ad();
					}
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel,new AlertDialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id)
			{
			}
		});
		builder.show();
	}

	/**
	 * Releases the bitmaps and the popup and drops references; afterwards drawShape, clear_overlay
	 * and onDraw return early because of the null bitmaps and canvas.
	 */
	void cleanup()
	{
		shaker.close();
		hide_drawing_options();
		if (backbuffer_bitmap != null)
		{
			backbuffer_bitmap.recycle();
			backbuffer_bitmap = null;
		}
		if (overlay_bitmap != null)
		{
			overlay_bitmap.recycle();
			overlay_bitmap = null;
		}
		if (clear_alert != null)
		{
			clear_alert = null;
		}
		backbuffer = null;
		overlay = null;
		shaker = null;
		gb = null;
	}

	/**
	 * Moves every part of an item by dx, dy. Starting at the index's first position, it scans
	 * forward counting parts whose owner and item_id match until count is reached; parts stored
	 * with id -1 match when id is our own.
	 */
	void move_item(int id, int item_id, int dx, int dy)
	{
		if (draw_data == null)
			return;

		if (id == -1)
			id = gb.our_id;
		idvalue v = find_item(id,item_id);
		if (v == null)
		{
			Log.w(TAG,"move_item: item " + id + "," + item_id + " not found");
			return;
		}
		int arraypos;
		int count = 0;
		for (arraypos = v.arraypos; arraypos < draw_data.size() && count < v.count; ++arraypos)
		{
			draw_item d = draw_data.get(arraypos);
			if (d.id != id && (id != gb.our_id || d.id != -1))
				continue;
			if (d.item_id != item_id)
				continue;
			++count;
			d.x += dx;
			d.y += dy;
			if (d.p != null)
				d.p.offset(dx,dy);
		}
	}

	/**
	 * Looks up the index entry, mapping -1 to our_id; returns null when the item was never stored.
	 */
	idvalue find_item(int id, int item_id)
	{
		idkey key = new idkey();
		key.id = (id == -1) ? gb.our_id : id;
		key.item_id = item_id;
		
		return id_hash.get(key);
	}

	/**
	 * The first part records its position and later parts only raise the count; e.g. parts of item
	 * 7 stored at 10, 11 and 15 give arraypos 10 and count 3.
	 */
	void add_item_to_hash(int id, int item_id, int arraypos)
	{
		int key_id = id;
		if (id == -1)
			key_id = gb.our_id;
		idkey key = new idkey();
		key.id = key_id;
		key.item_id = item_id;
		boolean contains = id_hash.containsKey(key); 
		if (contains == true)
		{
			id_hash.get(key).count++;
			return;
		}
		idvalue v = new idvalue();
		v.arraypos = arraypos;
		v.count = 1;
		id_hash.put(key,v);
	}		

	/**
	 * Marks each part DELETE_ITEM instead of removing it, so the positions held in id_hash and
	 * selected_items stay valid. When send_remove_msg is true the deletion is also transmitted.
	 */
	void delete_item(int id, int item_id, boolean send_remove_msg)
	{
		if (draw_data == null)
			return;

		if (id == -1)
			id = gb.our_id;
		
		idvalue v = find_item(id,item_id);
		if (v == null)
		{
			Log.w(TAG,"delete_item: item " + id + "," + item_id + " not found");
			return;
		}

		int arraypos;
		int count = 0;
		for (arraypos = v.arraypos; arraypos < draw_data.size() && count < v.count; ++arraypos)
		{
			draw_item d = draw_data.get(arraypos);
			int part_owner = d.id;
			if (part_owner == -1 && id == gb.our_id)
				part_owner = gb.our_id;

			if (part_owner != id)
				continue;
			if (d.item_id != item_id)
				continue;
			++count;
			
			d.tool = whiteboard_protocol.DELETE_ITEM;		// mark as erased
		}

		if (send_remove_msg)
		{
			HashMap<String,Object> map = new HashMap<String,Object> ();
			map.put("id",new Integer(id));
			map.put("item_id",new Integer(item_id));
			gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_DELETE_ITEM,map));
		}
	}

	/**
	 * Inserts a blank page at the current index and shifts the current and later pages up by one.
	 * E.g. with 3 pages on page 1, page 2 moves to 3, page 1 to 2, and page 1 becomes blank.
	 * Nothing is transmitted here.
	 */
	private void insert_page()
	{
		if (num_pages >= MAX_PAGES)
		{
			Log.e(TAG,"insert_page: too many pages");
			return;
		}
		// Saves the live list first so the shift carries it along.
		all_pages[cur_page] = draw_data;
		num_pages++;
		int page = num_pages - 2;
		for ( ; page >= cur_page; page--)
		{
			all_pages[page+1] = all_pages[page];
		}
		all_pages[cur_page] = null;
		draw_data = null;
		clear_current_page();
	}

	/**
	 * Saves the current list and switches draw_data to the target page's list, which is null for a
	 * page never drawn on. It then resets zoom and pan and marks the page for a full replay.
	 * Targets past the last page extend num_pages.
	 */
	private void set_page(int new_page)
	{
		if (new_page >= MAX_PAGES || new_page < 0)
		{
			Log.e(TAG,"set_page: invalid page " + new_page);
			return;
		}
		if (new_page >= num_pages)
			num_pages = new_page+1;
		selected_items.clear();
		all_pages[cur_page] = draw_data;
		cur_page = new_page;
		draw_data = (ArrayList<WhiteboardView.draw_item>)all_pages[cur_page];
		display_zoom = 1.0f;
		designer_zoom = 1.0f;
		designer_pan_x = 0.0f;
		designer_pan_y = 0.0f;
		display_pan_x = initial_pan_x;
		display_pan_y = initial_pan_y;
		rendering_paused_at = 0;

		dirty = true;
		update_title();
		invalidate();
	}
	
	/**
	 * Switches locally, then sends both the old and new page numbers; does nothing on page 0.
	 */
	private void prev_page()
	{
		if (cur_page > 0)
		{
			HashMap<String,Object> map = new HashMap<String,Object> ();
			map.put("old_page",new Integer(cur_page));
			set_page(cur_page - 1);
			map.put("page",new Integer(cur_page));

			gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SET_PANEL,map));
		}
	}
	
	/**
	 * Moves forward, creating a page when on the last one. e.g. 'slides-3.png' suggests
	 * 'slides-4.png'; the name needs a dash after its first character and an integer between the
	 * dash and the extension.
	 */
	private void next_page()
	{
		// on the last page, a background named like "name-N.png" continues with "name-(N+1).png"
		String next_background = null;
		if (cur_page == num_pages-1 && last_background != null && last_background.endsWith(".png"))
		{
			// Strips '.png' and splits the name at its last dash.
			String base = last_background.substring(0,last_background.length()-4);
			int dash = base.lastIndexOf('-');
			if (dash > 0 && dash < base.length()-1)
			{
				String number = base.substring(dash+1);
				
				try
				{
					// A non-numeric suffix leaves no background suggestion.
					int n = Integer.parseInt(number);
					next_background = last_background.substring(0,dash) + "-" + (n+1) + ".png";
				} 
				catch (NumberFormatException e)
				{
					next_background = null;
				}
			}
		}
			
		HashMap<String,Object> map = new HashMap<String,Object> ();
		map.put("old_page",new Integer(cur_page));
		set_page(cur_page + 1);
		map.put("page",new Integer(cur_page));

		gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SET_PANEL,map));
		
		if (next_background != null)
		{
			map = new HashMap<String,Object> ();		// the first map is the network thread's now
			map.put("tool",new Integer(whiteboard_protocol.BACKGROUND_PIC));
			map.put("size",new Integer(0));
			map.put("x",new Integer(0));
			map.put("y",new Integer(0));
			map.put("width",new Integer(get_board_width()));
			map.put("height",new Integer(get_board_height()));
			map.put("col",new Integer(0));
			map.put("item_id",new Integer(-1));
			map.put("text",next_background);
			
			gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SHAPE,map));
			// Drawn and stored locally as this page's background at full board size.
			drawShape(whiteboard_protocol.BACKGROUND_PIC,0,0,0,0,0,next_background,0,null,false);
			storeItem(whiteboard_protocol.BACKGROUND_PIC,0,0,0,0,0,next_background,0,-1,-1,null);
		}
	}

	/**
	 * Backbuffer size in board pixels; for fixed boards the height includes the top strip. The
	 * backbuffer must exist.
	 */
	public int get_board_width()
	{
		return backbuffer_bitmap.getWidth();
	}
	
	public int get_board_height()
	{
		return backbuffer_bitmap.getHeight();
	}
	
	/**
	 * Designer only. Deletes the newest item drawn on this device (id -1, not already deleted) and
	 * transmits the deletion. For a line it also deletes earlier segments of the same colour that
	 * end where the next one starts, so a whole freehand stroke goes at once. The page is then
	 * replayed.
	 */
	public void undo()
	{
		if (gb.is_designer == false)
		{
			alert(gb.getString(R.string.error),gb.getString(R.string.only_available_designer));
			return;
		}
		if (draw_data != null && draw_data.size() != 0)
		{
			int i;
			
			for (i = draw_data.size() -1; i >= 0; i--)
			{
				draw_item d = draw_data.get(i);
				if (d.id != -1 || d.tool == whiteboard_protocol.DELETE_ITEM)
					continue;
				int orig_tool = d.tool;
				delete_item(d.id,d.item_id,true);
				if (orig_tool == whiteboard_protocol.LINE && i > 0)
				{
					// also undo the connected line segments drawn before it
					draw_item prev = draw_data.get(i-1);
					// prev.id == d.id limits the walk to own segments; already-deleted ones are
					// passed over but still link the chain.
					while (prev.id == d.id && (prev.tool == orig_tool || prev.tool == whiteboard_protocol.DELETE_ITEM) && prev.col_index == d.col_index && prev.x + prev.width == d.x && prev.y + prev.height == d.y)
					{
						if (prev.tool != whiteboard_protocol.DELETE_ITEM)
							delete_item(prev.id,prev.item_id,true);
						if (i == 1)
							break;
						--i;
						d = prev;
						prev = draw_data.get(i-1);
					}
				}
				rendering_paused_at = 0;

				dirty = true;									// redraw on idle
				invalidate();
				return;
			}
			alert(gb.getString(R.string.error),gb.getString(R.string.nothing_to_undo));
			return;
		}
		alert(gb.getString(R.string.error),gb.getString(R.string.nothing_to_undo));
	}

	/**
	 * Resets the display zoom and pan. On designer or infinite boards with a designer zoom or pan
	 * set, it also resets those and marks a full replay.
	 */
	public void reset_zoom()
	{
		display_pan_x = initial_pan_x;
		display_pan_y = initial_pan_y;
		display_zoom = 1.0f;
		if ((gb.is_designer || gb.infinite_whiteboard) && (designer_zoom != 1.0f || designer_pan_x != 0.0f || designer_pan_y != 0.0f))
		{
			rendering_paused_at = 0;
			dirty = true;
			designer_zoom = 1.0f;
			designer_pan_x = 0.0f;
			designer_pan_y = 0.0f;
		}
		invalidate();
		draw_zoom();
	}

	/**
	 * Scales the item size by zoom and clamps it to 1..15, e.g. 5 at 0.1 gives 1 and 10 at 2 gives
	 * 15.
	 */
	int calc_draw_thickness(int item_size, float zoom)
	{
		int size = (int)(item_size * zoom);
		if (size < 1)
			size = 1;
		if (size > 15)
			size = 15;
		return size;
	}
	
}
