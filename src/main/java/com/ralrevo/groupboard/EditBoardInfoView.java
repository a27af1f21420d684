/*
 * Shows a form for editing a board's settings, fetched from and saved back to the server through
 * the network thread. When the view is attached it makes itself the activity's current subview,
 * opens a progress dialog and asks the network thread for the board info. The reply arrives in
 * received_board_info, which closes the dialog and fills the form. Saving checks each password
 * against its confirmation, then sends the edited values along with the unchanged url, category
 * and flags, stores the admin password locally and closes the view, which hands the
 * current-subview slot back to whatever held it before.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

public class EditBoardInfoView extends LinearLayout implements Closeable {
    final private Groupboard gb;
    /**
     * Subview that was current when this one was attached; close puts it back.
     */
    private Closeable prev_subview;
    
    private CheckBox visible_box;
    private EditText title_edit;
    private EditText email_edit;
    private EditText password_edit;
    private EditText password_confirm_edit; 
    private EditText admin_password_edit;
    private EditText admin_password_confirm_edit; 

    /**
     * These are not shown in the form; they are kept from the fetched info so save can send them
     * back unchanged. Category and flags stay null until received_board_info has run.
     */
    private String url;
    private Integer category;
    private Integer flags;


    public void received_board_info(final String title, final String url, final String email, final String password, final String admin_password, final int category, final int flags, final int total_visits, final int visits_this_week, final int visits_prev_week, boolean visible)
    {
    	gb.handler.sendMessage(Message.obtain(gb.handler, messages.STOP_PROGRESS_DIALOG));

    	this.category = new Integer(category);
    	this.flags = new Integer(flags);

    	title_edit.setText(title);
    	this.url = url;
    	email_edit.setText(email);
    	visible_box.setChecked(visible);
    	// Both fields of each pair get the same value, so an untouched form passes the match
    	// checks in save.
    	password_edit.setText(password);
    	password_confirm_edit.setText(password);
    	admin_password_edit.setText(admin_password);
    	admin_password_confirm_edit.setText(admin_password);

    	// Visit counts are only displayed; save does not read them back.
    	EditText v;
    	v = (EditText) findViewById(R.id.total_visits);
    	v.setText(Integer.toString(total_visits));
    	v = (EditText) findViewById(R.id.visits_prev_week);
    	v.setText(Integer.toString(visits_prev_week));
    	v = (EditText) findViewById(R.id.visits_this_week);
    	v.setText(Integer.toString(visits_this_week));

    }

    public EditBoardInfoView(Context context){
	    super(context);
	    this.gb = (Groupboard) context;
	    
	    LayoutInflater li = LayoutInflater.from(context);
	    li.inflate(R.layout.board_info, this);
    }
    
	/**
	 * Does nothing if the view is already detached; otherwise it removes the view, shows the admin
	 * layout again and restores the previous current subview.
	 */
	public void close() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent!=null) {
	    	parent.removeView(this);

	    	(gb.findViewById(R.id.admin_layout)).setVisibility(View.VISIBLE);
	    	gb.current_subview = prev_subview;
		}
	}
	@Override
    protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Remember the subview that was current so close can restore it.
		prev_subview = gb.current_subview;
		gb.current_subview = this;

		gb.handler.sendMessage(Message.obtain(gb.handler, messages.START_PROGRESS_DIALOG));
		
	// The fields are looked up before the info request goes out, because received_board_info
	// writes straight into them.
	visible_box = (CheckBox) findViewById(R.id.visible);
	title_edit = (EditText) findViewById(R.id.title);
	email_edit = (EditText) findViewById(R.id.email);
	password_edit = (EditText) findViewById(R.id.password);
	password_confirm_edit = (EditText) findViewById(R.id.password_confirm);
	admin_password_edit = (EditText) findViewById(R.id.admin_password);
	admin_password_confirm_edit = (EditText) findViewById(R.id.admin_password_confirm);

    	gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_GET_BOARD_INFO));
		
	
		final Button cancel_button = (Button) findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
			close();
			}
			});
		
		final Button save_button = (Button) findViewById(R.id.save_button);
		save_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
			save();
			}
			});
    }

    /**
     * On a mismatch in either pair an alert is shown and the view stays open with nothing sent;
     * for example, password "a" with confirmation "b" fails the first check and returns. Otherwise
     * the map goes to the network thread, the admin password is stored through gb.set_password,
     * and the view closes.
     */
    private void save() {
	if (!password_edit.getText().toString().equals(password_confirm_edit.getText().toString())) {
		gb.alert(gb.getString(R.string.error), gb.getString(R.string.passwords_do_not_match));
		return;
	}
	if (!admin_password_edit.getText().toString().equals(admin_password_confirm_edit.getText().toString())) {
		gb.alert(gb.getString(R.string.error), gb.getString(R.string.admin_passwords_do_not_match));
		return;
	}

	HashMap<String, Object> msg_data = new HashMap<String, Object>();
	msg_data.put("title", title_edit.getText().toString());
	msg_data.put("email", email_edit.getText().toString());
	msg_data.put("password", password_edit.getText().toString());

	msg_data.put("admin_password", admin_password_edit.getText().toString());
	msg_data.put("url", url);
	msg_data.put("category", category);
	msg_data.put("flags", flags);
	msg_data.put("visible", new Boolean(visible_box.isChecked()));

	gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_SET_BOARD_INFO, msg_data));

	gb.set_password(admin_password_edit.getText().toString());

	close();
    }
}
