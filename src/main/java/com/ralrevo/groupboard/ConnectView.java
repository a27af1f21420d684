/*
 * Builds the connection screen for the Groupboard activity that is its context. The constructor
 * inflates the connect layout, and each attach fills the server, board id and password fields and
 * two checkboxes from the activity's private preferences, then wires their listeners. Field edits
 * are written back to the same preference keys on focus loss, on connect and through set_values.
 * The invite and find handlers read those keys, so the stored values rather than the live text
 * drive them. The activity drives the view through set_connected, set_values and set_auto_connect,
 * which tolerate being called before the widgets are looked up.
 */
package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

public class ConnectView extends LinearLayout {
	/**
	 * Opened in a browser when the second item of the create-board dialog is picked.
	 */
	private static final String NEW_BOARD_URL = "http://www.board-vendor.example/products/newboard_android.shtml";
    /**
     * Owning activity, cast from the constructor's context; every handler reaches the network,
     * alerts and preferences through it.
     */
    Groupboard gb;
	/**
	 * These widget fields stay null until setup_gui runs on attach, which is why the public
	 * setters check them.
	 */
	EditText server;
	EditText password;
	EditText board_id;
	CheckBox auto_connect;
	CheckBox tunnelling;
	Button connect;
	Button invite;
	
	/**
	 * Makes the same show-or-hide choice through the activity that setup_gui makes from
	 * gb.is_free_board.
	 */
	void set_is_free_board(boolean b) {
		AdView ad_view = ((AdView)findViewById(R.id.ad_view));
		if(b)
			gb.show_ad(ad_view);
		else
			gb.hide_ad(ad_view);
	}
	

	/**
	 * Connected wins over connecting: with both true the label reads disconnect, and with neither
	 * it reads connect. The label is skipped while the button is not yet looked up, and setup_gui
	 * reapplies the activity's flags on attach.
	 */
	public void set_connected(boolean connecting, boolean connected) {
		if(connect != null) {
			if(connected)
				connect.setText(gb.getString(R.string.disconnect));
			else if(connecting)
				connect.setText(gb.getString(android.R.string.cancel));
			else
				connect.setText(gb.getString(R.string.connect));
		}
	}
	
	/**
	 * Fills whichever fields exist and always persists the values, so a view attached later reads
	 * them back in setup_gui.
	 */
	public void set_values(String the_server_host, int the_board_id, String the_password) {
		if(server != null)
			server.setText(the_server_host);
		// Board id is set before the password because the board id watcher clears the password on
		// any change; the other order would blank the password just set.
		if(board_id != null)
			board_id.setText(new Integer(the_board_id).toString());
		if(password != null)
			password.setText(the_password);
		SharedPreferences settings = gb.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("server_host", the_server_host);
		// Stored as text, the same form the board_id field and its focus listener save; 42 is
		// stored as "42".
		ed.putString("board_id", new Integer(the_board_id).toString());
		ed.putString("password", the_password);
		ed.commit();
	}
	

	public void set_auto_connect(boolean b) {
		if(auto_connect != null)
			auto_connect.setChecked(b);
	}
	
	/**
	 * The context must be the Groupboard activity, or the cast fails. Only inflation happens here;
	 * widget lookup waits for attachment.
	 */
	public ConnectView(Context context) {
        super(context);
        gb = (Groupboard)context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.connect, this);
    }  
	
	@Override 
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setup_gui();
	}
	private void setup_gui() {
		AdView ad_view = ((AdView)findViewById(R.id.ad_view));
		if(gb.is_free_board)
			gb.show_ad(ad_view);
		else
			gb.hide_ad(ad_view);
        
        // These are the activity's own preferences, shared with the keys written below and with
        // the invite handler.
        final SharedPreferences settings = gb.getPreferences(Context.MODE_PRIVATE);
		
		server = (EditText) findViewById(R.id.server);
		// Falls back to the default host string when nothing is stored; board id and password fall
		// back to empty.
		server.setText(settings.getString("server_host", gb.getString(R.string.default_host)));
		board_id = (EditText) findViewById(R.id.board_id);
		board_id.setText(settings.getString("board_id", ""));
		password = (EditText) findViewById(R.id.password);
		password.setText(settings.getString("password", ""));
		auto_connect = (CheckBox) findViewById(R.id.auto_connect);
		boolean auto = settings.getBoolean("auto_connect", false);
	    auto_connect.setChecked(auto);
		tunnelling = (CheckBox) findViewById(R.id.tunnelling);
		boolean tunnel = settings.getBoolean("use_tunnelling", false);
		tunnelling.setChecked(tunnel);
		connect = (Button) findViewById(R.id.connect);
		invite = (Button) findViewById(R.id.invite);
		// Syncs the button label with the activity's current state, since the view may be attached
		// while a connection is already under way.
		set_connected(gb.connecting, gb.connected);
		
		// These focus listeners save only when focus leaves, so text still being typed into a
		// focused field is not yet in preferences.
		server.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false) {
					SharedPreferences.Editor ed = settings.edit();
					ed.putString("server_host", server.getText().toString());
					ed.commit();
				}
			}
		});
		
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false) {
					SharedPreferences.Editor ed = settings.edit();
					ed.putString("password", password.getText().toString());
					ed.commit();
				}
			}
		});
		

		board_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false) {
					SharedPreferences.Editor ed = settings.edit();
					ed.putString("board_id", board_id.getText().toString());
					ed.commit();
				}
			}
		});
		
		// Added after the stored board id is loaded, so loading does not trigger it. Any later
		// change, typed or from set_values, empties the password field; the stored password
		// changes only when the password field loses focus or on connect.
		board_id.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
    			password.setText("");
            }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) { }
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) { }
         });

		
		// Also stores the current server text alongside the flag, so the saved host matches the
		// field at the moment auto connect was toggled.
		auto_connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("auto_connect", isChecked);
				ed.putString("server_host", server.getText().toString());
				ed.commit();				
		    }
		});
		tunnelling.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("use_tunnelling", isChecked);
				ed.commit();				
		    }
		});
		invite.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
		    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    	emailIntent.setType("message/rfc822"); 
		    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
		    				gb.getString(R.string.invitation_to_connect));
		    	// Reads the saved values, not the fields, so an edit not yet saved by a focus
		    	// change or connect is left out of the invitation.
		    	String connect_host = settings.getString("server_host", gb.getString(R.string.default_host));
		    	String saved_board_id = settings.getString("board_id", "");     	
		    	// A missing board id stops with an alert before any chooser opens.
		    	if(saved_board_id.equals("")) {
		    		gb.alert(gb.getString(R.string.no_board_id), 
		    			gb.getString(R.string.must_enter_board_id));
		    		return;
		    	}
		    	String via_link = "";
		    	CharSequence text = "";
		    	if(connect_host.equals(gb.getString(R.string.default_host))) {
		    		via_link = "http://www.board-vendor.example/gb/" + saved_board_id;
		    		text = gb.getString(R.string.please_join_me) + ":<br><br>" + via_link;
		    	}
		    	else {
			    	via_link = "groupboard://" + connect_host + "/" + saved_board_id;
			    	text = gb.getString(R.string.please_join_me) + ":<br><br>" +
			    		"<a href=\"" + via_link + "\">" +
			    		"Click here to connect from an ipad or android device</a>" +
			    		"<br><br>(NOTE: you must download and install the Groupboard app)";
		    	}
		    	// Html.fromHtml turns the br tags and the anchor into styled text, so the mail
		    	// body carries line breaks and a link.
		    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
		    			Html.fromHtml(text.toString()));
		    	
		    	gb.startActivity(Intent.createChooser(emailIntent, gb.getString(R.string.email_groupboard_invitation)));
		    }});

		
		connect.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
				// Saves all three fields first, whatever the state, so the stored values match
				// what is on screen.
				SharedPreferences.Editor ed = settings.edit();
				ed.putString("server_host", server.getText().toString());
				ed.putString("board_id", board_id.getText().toString());
				ed.putString("password", password.getText().toString());
				ed.commit();
		    	// One button with three outcomes chosen by the activity's flags, checked in the
		    	// same order as set_connected.
		    	if(gb.connected) {
		    		gb.disconnect_from_server();
		    	}
		    	else if(gb.connecting) {
		    		gb.network_thread.cancel_connect();
		    	}
		    	else {
		    	
		    		// An empty board id is checked before an empty server, so with both empty only
		    		// the board id alert appears.
		    		if(board_id.getText().toString().equals(""))
		    			gb.alert(gb.getString(R.string.no_board_id), gb.getString(R.string.must_enter_board_id));
		    		else if(server.getText().toString().equals(""))
		    			gb.alert(gb.getString(R.string.no_server), gb.getString(R.string.must_enter_server));
		    		else try {
		    			// Parses before the label changes, so an id that fails to parse leaves the
		    			// button reading connect; "12" becomes 12.
		    			Integer id = new Integer(board_id.getText().toString());
		    			// The label switches to cancel before connect_to_server, matching what
		    			// set_connected shows while connecting.
		    			connect.setText(gb.getString(android.R.string.cancel));
		    			gb.connect_to_server(server.getText().toString(), id, password.getText().toString(), true);
		    		} catch (NumberFormatException e) {
		    			// an id with too many digits for an int
		    			gb.alert(gb.getString(R.string.no_board_id), gb.getString(R.string.must_enter_board_id));
		    		}
		    	}
		    }
		});


	   ((Button) findViewById(R.id.create_board)).setOnClickListener(new Button.OnClickListener() {
		   public void onClick(View v) {
			   final CharSequence[] items = {gb.getString(R.string.free_board), gb.getString(R.string.groupboard_trial)};
			   AlertDialog.Builder builder = new AlertDialog.Builder(gb);
			   builder.setTitle(R.string.create_new_board);
			   builder.setItems(items, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int item) {
			    	   // Item 0 asks for a title and registers a free board with it exactly as
			    	   // typed, empty text included; any other item opens NEW_BOARD_URL in a
			    	   // browser.
			    	   if(item == 0) {	    		    
			    			 AlertDialog.Builder alert = new AlertDialog.Builder(gb);
			    			 alert.setTitle(R.string.enter_title);
			    			 alert.setMessage(R.string.enter_title_free_board);

			    			 // Set an EditText view to get user input 
			    			 final EditText input = new EditText(gb);
			    			 input.setSingleLine(true);
			    			 alert.setView(input);

			    			 alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    			 public void onClick(DialogInterface dialog, int whichButton) {
			    			   String title = input.getText().toString();
			    			   gb.register_free_board(title, true);
			    			   }
			    			 });

			    			 alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    			 public void onClick(DialogInterface dialog, int whichButton) {
			    			   // Canceled.
			    			 }
			    			 });

			    			 alert.show();
		    		          
			    	   }
			    	   else {
				    		Intent intent = new Intent(Intent.ACTION_VIEW);
				    		intent.setData(Uri.parse(NEW_BOARD_URL));
				    		gb.startActivity(intent);
				    
		    		      }
			       }
			   });
			   builder.show();
		   }} );

	   
	   // Read once per attach, so choosing Hide in the dialog below only removes the button at the
	   // next attach.
	   final boolean find_button_hidden = settings.getBoolean("hide_find", false);
	   final Button findButton = (Button) findViewById(R.id.find_boards);	   
	   if(find_button_hidden)
		   findButton.setVisibility(View.GONE);
	   findButton.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
		    	// Rechecked on click because the button stays visible after Hide until the next
		    	// attach; such clicks do nothing.
		    	if(settings.getBoolean("hide_find", false))
		    		return;
		    	// The warning shows until OK or Hide is chosen; Cancel records nothing, so the
		    	// warning reappears on the next click.
		    	if(!settings.getBoolean("warning_given", false)) {	
			    	AlertDialog.Builder alert = new AlertDialog.Builder(gb);
			    	alert.setTitle(R.string.warning_offensive);
			    	alert.setMessage(R.string.find_warning);
			    	alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			SharedPreferences.Editor ed = settings.edit();
			    			ed.putBoolean("warning_given", true);
			    			ed.commit();
			    			// ok was selected.
			    			findViewById(R.id.connect_layout).setVisibility(View.GONE);
			    			// Hides the connect form and adds the shared find view. The parent
			    			// check avoids adding it twice, since a view that already has a parent
			    			// cannot be added again.
			    			View find_view = gb.viewFactory.getFindView();
			    			if(find_view.getParent() == null)
			    				addView(find_view);
			    		}
			    	});
			    	
			    	// Hide also sets warning_given, though the hide_find check at the top of the
			    	// handler returns first from then on.
			    	alert.setNeutralButton(R.string.hide, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			SharedPreferences.Editor ed = settings.edit();
			    			ed.putBoolean("hide_find", true);
			    			ed.putBoolean("warning_given", true);
			    			ed.commit();
			    		}
			    	});

			    	alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			// Canceled.
				    }
			    	});

			    	alert.show();
		    	}
		    	else {
		    		// Same swap as the OK button, without the warning.
		    		findViewById(R.id.connect_layout).setVisibility(View.GONE);
	    			View find_view = gb.viewFactory.getFindView();
	    			if(find_view.getParent() == null)
	    				addView(find_view);
		    		
		    	}
		    }
		});
	  
	   
	}
		
}
