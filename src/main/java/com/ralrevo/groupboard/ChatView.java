/*
 * Drives the chat tab: a user list whose first row stands for everyone, a scrolling transcript and
 * an input line. The selected row sets chat_to_id, which picks the recipient of outgoing
 * TRANSMIT_CHAT messages and decides which row is highlighted. Chat and ban requests go to the
 * activity's network thread handler, while add_user, del_user, received_chat and clear update the
 * list and transcript.
 */
package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatView extends LinearLayout {
    Groupboard 				gb;
	ListView				user_list;  
	TextView				chat_text; 
	EditText				chat_input;
	
	Button			ban_button, send_button;
	/**
	 * Id of the selected recipient; 0 means everyone and matches the first row.
	 */
	int 			chat_to_id = 0;
	
	/**
	 * Backing rows for the adapter, each a map with "name" and "ip" keys; index 0 is the everyone
	 * row with an empty ip.
	 */
	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	SimpleAdapter 	users;
	
	private static final String TAG = "Groupboard";
	
	public ChatView(Context context) {
		super(context);
		
		gb = (Groupboard) context;
		LayoutInflater li = LayoutInflater.from(gb);
		li.inflate(R.layout.chat, this);
		
		user_list = (ListView) findViewById(R.id.user_list);  

		Map<String, String>		m = new HashMap<String, String>(2);
		
		m.put("name", gb.getString(R.string.all));
		m.put("ip", "");
		
		data.add(m);
		
		setup_users_adapter();
		
		user_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Position 0 is the everyone row; other rows resolve their id through the activity
				// by name, so selection depends on the name being found there.
				if (position == 0) {
					// "all" clicked
					chat_to_id = 0;
				} else {
					String		user_name = (String) ((HashMap) users.getItem(position)).get("name");

					if (user_name != null) {
						chat_to_id = gb.get_userid_by_name(user_name);
					}
				}
				user_list.invalidateViews();
			}	

		});  

		ban_button = (Button) findViewById(R.id.ban_button);

		ban_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (chat_to_id == 0) {
					return;
				}
				AlertDialog.Builder b = new AlertDialog.Builder(gb);
				b.setTitle(R.string.ok_ban);
				b.setMessage(R.string.sure_want_ban);
				b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Map<String, Object>			data = new HashMap<String, Object>(); 

						// The "reason" entry is filled with whatever get_user_by_id returns for
						// the selected id, the same value this view uses as the user's name.
						data.put("id", new Integer(chat_to_id));
						data.put("reason", gb.get_user_by_id(chat_to_id));
						gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_BAN_REASON, data));
					}
				});
				b.setNegativeButton(android.R.string.cancel, null);
				b.show();
			}
		});

		chat_text = (TextView) findViewById(R.id.chat_text);
	    chat_text.setMovementMethod(new ScrollingMovementMethod());

	    chat_input = (EditText) findViewById(R.id.chat_input);
	    	    
	    chat_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	public boolean onEditorAction(TextView v, int actionId,
	    			KeyEvent event) {
	    		if (!chat_input.getText().toString().equals("")) {
	    			String text = chat_input.getText().toString();
	    			// As with the send button, a recipient who has left resets the selection to "all".
	    			if (chat_to_id != 0 && gb.get_user_by_id(chat_to_id) == null) {
	    				gb.alert(gb.getString(R.string.error), gb.getString(R.string.person_logged_off));
	    				chat_to_id = 0;
	    				return true;
	    			}
	    			// arg1 carries the recipient id, arg2 is 0 and obj is the text; private
	    			// messages are echoed locally as ">name< text", while messages to everyone are
	    			// not echoed here.
	    			gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_CHAT, chat_to_id, 0, text));
	    			
	    			if (chat_to_id != 0) {
	    				String		user_name = gb.get_user_by_id(chat_to_id);
	    				
	    				chat_text.append(">" + user_name + "< " + text + '\n');
	    			}

	    			chat_input.setText("");
	    		}
	    		return true;
	    	}
	    });

		send_button = (Button) findViewById(R.id.send_button);

		send_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String  full_text = chat_input.getText().toString();

				// The send button compares against the placeholder prompt rather than the empty
				// string; when the recipient has logged off it returns before clearing, so the
				// typed text remains.
				if (!full_text.equals(gb.getString(R.string.type_here_to_chat))) {
					if (chat_to_id != 0) {
						String id_user_name = gb.get_user_by_id(chat_to_id);
						if (id_user_name == null) {
							gb.alert(gb.getString(R.string.error), gb.getString(R.string.person_logged_off));
							chat_to_id = 0;
							return;
						}
						chat_text.append(">" + id_user_name + "< " + full_text + '\n');
					}
					gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_CHAT, chat_to_id, 0, full_text));
				}
				chat_input.setText("");
			}  	      

		});
		if (gb.we_are_admin) {
			set_admin(true);
		}
		clear();
	  }

	@Override
	protected void  onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (gb != null) {
			  InputMethodManager imm = (InputMethodManager) gb.getSystemService(Context.INPUT_METHOD_SERVICE);
			  // gb is null after cleanup, so the keyboard is hidden only while the activity is
			  // still linked; the window token comes from the tabs view.
			  imm.hideSoftInputFromWindow(gb.tabs.getApplicationWindowToken(), 0);
			  Log.d(TAG, "ChatView: hiding virtual keyboard");
		}
	}
	
	/**
	 * Only hides the ad for a paid board; a true argument leaves the ad as it is.
	 */
	void	set_is_free_board(final boolean free) {
		AdView 		ad = (AdView) findViewById(R.id.ad_view);

		if (!free) {
			gb.hide_ad(ad);
		}
	}

	/**
	 * Resets the selection to everyone, cuts the rows back to the single everyone entry, dropping
	 * every listed user, and empties the transcript.
	 */
	void 			clear() {
		chat_to_id = 0; 
		data.clear();
		Map<String, String>		m = new HashMap<String, String>(2);
		m.put("name", gb.getString(R.string.all));
		m.put("ip", "");
		data.add(m);
		users.notifyDataSetChanged();
		chat_text.setText("");
		if (isShown()) {	// scroll to the last line
			chat_text.bringPointIntoView(chat_text.getText().length() - 1);
		}
	}

	void			set_admin(boolean is_admin) {
		Log.d(TAG, "admin: " + is_admin + "," + gb.we_are_admin);
		ban_button.setVisibility(is_admin ? VISIBLE : INVISIBLE);
		// The row layout is chosen when the adapter is built, so a change in admin state needs a
		// new adapter; clear then leaves only the everyone row.
		setup_users_adapter();
		clear();
		user_list.invalidateViews();
	}

	private void	setup_users_adapter() {
		// admins also see each user's IP in a second line
		users = new SimpleAdapter(gb, data, gb.we_are_admin ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1,
				new String[] {"name", "ip"}, new int[] {android.R.id.text1, android.R.id.text2} ) {
			// Row 0 keeps id 0, so it is painted grey whenever chat_to_id is 0; other rows are
			// looked up by name and compared with the selection, and unselected rows are painted
			// black.
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);

				int		id = 0;

				if (position != 0) {
					// get id of current item
					String		user_name = (String) ((HashMap) users.getItem(position)).get("name");
	
					if (user_name != null) {
						id = gb.get_userid_by_name(user_name);
					}
				}

				if (id == chat_to_id) {
					v.setBackgroundColor(0xff999999);
				} else {
					v.setBackgroundColor(Color.BLACK);
				}

				return v;
			}
		};  

		user_list.setAdapter(users);  
	}
	
	void			received_chat(String user_name, String text, boolean is_action, boolean is_welcome) {
		// Empty text is dropped; actions show as "*name* text", welcome lines as the bare text,
		// and plain chat as "name: text".
		if (text.equals("")) {
			return;
		}
		if (is_action) {
			chat_text.append("*" + user_name + "* " + text + '\n');
		} else if (is_welcome) {
			chat_text.append(text + '\n'); 
		} else {
			chat_text.append(user_name + ": " + text + '\n');
		}	
		// When the view is visible the transcript scrolls to its end and the badge resets to 0;
		// otherwise the badge goes up by one per message.
		if (isShown()) {	// scroll to the last line
			chat_text.bringPointIntoView(chat_text.getText().length() - 1);
			gb.set_chat_badge(0);
		} else {
			gb.inc_chat_badge();
		}
	}

	void 	add_user(final String user_name, final String ip) {
		Map<String, String>		m = new HashMap<String, String>(2);
				
		final String			ip_to_display = gb.we_are_admin ? ip : "";

		m.put("name", user_name); 
		m.put("ip", ip_to_display); 
		data.add(m);
		users.notifyDataSetChanged();		
	}

	void 	del_user(String user_name) {
		// Removes only the first row whose name matches, so a duplicate name leaves later rows in
		// place; an unknown name changes nothing.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).get("name").equals(user_name)) {
				data.remove(i);
				break;
			}
		}
		users.notifyDataSetChanged();				
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (gb != null) {
			gb.set_chat_badge(0); 
			AdView		ad = (AdView) findViewById(R.id.ad_view);
			if (!gb.is_free_board) {
				gb.hide_ad(ad);
			}
		}
	}

	/**
	 * After this, the attach and detach hooks skip their work because gb is null.
	 */
	void cleanup() {
		gb = null;
	}

}
