/*
 * Builds the admin panel from an inflated layout and wires its controls to the hosting Groupboard
 * activity. Each checkbox toggle posts a message to the network thread's handler. The drawing-log
 * button posts an alert request to the activity's handler. The two edit buttons hide the panel's
 * own layout and add a view from the activity's view factory in its place. Ad and upgrade
 * visibility follow the activity's free-board flag, which is re-read every time the view is
 * attached.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

public class AdminView extends LinearLayout {
    Groupboard	gb;
	private static final String UPGRADE_URL = "http://www.upgrade-shop.example/products/newboard_android.shtml";

	public AdminView(Context context) {
		super(context);
		// The context must be the Groupboard activity; any other Context fails this cast.
		gb = (Groupboard) context;
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.admin, this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Setup runs on every attach rather than in the constructor, so ad and upgrade visibility
		// reflect the activity's flags at that moment, and the listeners are set again each time.
		setup_gui();
	}
	
	/**
	 * Lets the activity switch ad visibility while the panel exists, using the same rule as the
	 * start of setup_gui.
	 */
	void	set_is_free_board(boolean free) {
		AdView 		ad = (AdView) findViewById(R.id.ad_view);

		if (free) {
			gb.show_ad(ad);
		} else {
			gb.hide_ad(ad);
		}
	}
	
	private void	setup_gui() {
		AdView 		ad = (AdView) findViewById(R.id.ad_view);

		if (gb.is_free_board) {
			gb.show_ad(ad);
		} else {
			gb.hide_ad(ad);
		}
		
		CheckBox		drawing = (CheckBox) findViewById(R.id.disable_drawing);

		drawing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// everyone is either allowed or denied permission to draw
				int msg_no = isChecked ? messages.TRANSMIT_DISABLE_DRAW : messages.TRANSMIT_ENABLE_DRAW;
				// Message.obtain with only a what code carries no arguments, so the network thread
				// learns the new setting from the code alone.
				gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, msg_no));
			}
		});

		CheckBox 		clearing = (CheckBox) findViewById(R.id.disable_clearing);
		
		clearing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// everyone is either allowed or denied permission to clear the board
				int msg_no = isChecked ? messages.TRANSMIT_DISABLE_CLEAR : messages.TRANSMIT_ENABLE_CLEAR;
				gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, msg_no));
			}
		});

		Button 			edit_boardinfo = (Button) findViewById(R.id.edit_boardinfo_button);
		
		edit_boardinfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.admin_layout).setVisibility(View.GONE);
				View			boardinfo_view = gb.viewFactory.getEditBoardInfoView();    
				// A view can have only one parent, so the shared board-info view is added only
				// while it has none; later clicks just hide the admin layout again.
				if (boardinfo_view.getParent() == null) {
					addView(boardinfo_view);
				}
			}
		});

		Button 			edit_banlist = (Button) findViewById(R.id.edit_banlist_button);

		edit_banlist.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.admin_layout).setVisibility(View.GONE);
				// The admin layout stays in the hierarchy, only gone, so it and the added panel
				// are both children of this view.
				addView(gb.viewFactory.getEditBanlistView());
			}
		});

		Button 			view_drawlog = (Button) findViewById(R.id.view_drawlog_button);

		view_drawlog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String 			log = gb.get_drawlog();
				
				// The main handler gets SHOW_ALERT with a map holding "title" and "msg".
				Map<String, Object> data = new HashMap<String, Object>(3); 
				data.put("title", gb.getString(R.string.drawing_log));
				data.put("msg", log);

				gb.handler.sendMessage(Message.obtain(gb.handler, messages.SHOW_ALERT, data));
			}
		});

		CheckBox 		loading = (CheckBox) findViewById(R.id.disable_loading);

		loading.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// everyone is either allowed or denied permission to load new files
				int msg_no = isChecked ? messages.TRANSMIT_DISABLE_LOAD : messages.TRANSMIT_ENABLE_LOAD;
				gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, msg_no));
			}
		});

		Button			upgrade_button = (Button) findViewById(R.id.upgrade_button);
		TextView		upgrade_description = (TextView) findViewById(R.id.upgrade_description);

		// The upgrade offer appears only on a free board whose id is not 1; otherwise it is made
		// INVISIBLE, which unlike GONE keeps its space in the layout.
		if (gb.is_free_board && gb.board_id != 1) {
			upgrade_description.setVisibility(View.VISIBLE);
			upgrade_button.setVisibility(View.VISIBLE);

			upgrade_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent	browser_intent = new Intent(Intent.ACTION_VIEW);
					browser_intent.setData(Uri.parse(UPGRADE_URL));
					gb.startActivity(browser_intent);
				}
			});
		} else {
			upgrade_description.setVisibility(View.INVISIBLE);
			upgrade_button.setVisibility(View.INVISIBLE);
		}
	}
}
