/*
 * Shows the ban list in a ListView backed directly by the titles list, so additions, deletions and
 * the server reply all edit titles and then refresh the adapter. Attaching makes the view the
 * activity's current subview and remembers the previous one. It then wires cancel, add, long-press
 * delete and save, and finally asks the network thread for the list. received_ban_list is the
 * reply path and relies on that attach having run. Saving joins titles with colons, sends them to
 * the network thread and closes the view.
 */
package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ban list editor. Save stays disabled until the server's list arrives, so an unloaded list is never
 * sent back; entries added before then are kept with it.
 */
public class EditBanlistView extends LinearLayout implements Closeable {
	private ArrayAdapter<String> entries;
	private boolean got_banlist = false;
	/**
	 * The subview that was current at attach, put back by close.
	 */
	private Closeable prev_subview;
	private Button save_button;
	/**
	 * Backing list of the adapter, shown in order.
	 */
	private ArrayList<String> titles = new ArrayList<String>();
	private ListView ban_list;
	private Groupboard gb;
	
	public EditBanlistView(Context context) {
        super(context);
        gb = (Groupboard)context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ban_list, this);      
    }
	
	/**
	 * Needs the view to be in a parent. It reshows the admin layout and is called by both cancel
	 * and save.
	 */
	public void close() {
		ViewGroup parent = (ViewGroup)this.getParent();
		parent.removeView(this);
		gb.findViewById(R.id.admin_layout).setVisibility(View.VISIBLE);
		gb.current_subview = prev_subview;
	}
	
	/**
	 * The server sends entries separated by colons. An empty reply produces a single empty entry.
	 * They go before the entries added while the list was on its way.
	 */
	public void received_ban_list(String s) {
		save_button.setEnabled(true);
		got_banlist = true;
		String[] list = s.split(":");
		// A reply of "a:b" arriving after "c" was added locally gives a, b, c.
		titles.addAll(0, Arrays.asList(list));
		entries.notifyDataSetChanged();
	}
	
	public void add_entry(String s) {
		// ArrayAdapter appends to titles, its backing list, and notifies the list view.
		entries.add(s);
		ban_list.invalidate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		prev_subview = gb.current_subview;
		gb.current_subview = this;
		// Cleared on each attach, so a reopened view starts empty and waits for a fresh reply.
		titles.clear();
		got_banlist = false;
		ban_list = (ListView)findViewById(R.id.ban_list);
		entries = new ArrayAdapter<String>(gb, android.R.layout.simple_list_item_1, titles);
		ban_list.setAdapter(entries);
        

		Button cancel = (Button)findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		
		ban_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		   // The position is captured at long-press, and the entry is removed only after OK.
		   public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
			  AlertDialog.Builder alert = new AlertDialog.Builder(gb);
			  alert.setTitle(R.string.ok_delete);
			  alert.setMessage(R.string.sure_want_delete_ip);

			  alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				titles.remove(position);
				entries.notifyDataSetChanged(); 
			   }
			  });

			  alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			  }
			  });

			  alert.show();   
			  return true;
		   }
		});

		save_button = (Button)findViewById(R.id.save_button);
		save_button.setEnabled(false);
		save_button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		
		((Button)findViewById(R.id.add_button)).setOnClickListener(new Button.OnClickListener() {
			   public void onClick(View v) {
				   AlertDialog.Builder alert = new AlertDialog.Builder(gb);
				  alert.setTitle(R.string.add_ip);
				  alert.setMessage(R.string.add_ip_text);
				  final EditText input = new EditText(gb);
				  input.setSingleLine(true);
				  alert.setView(input);
				  alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				   String ip = input.getText().toString();
				   // Empty input is dropped; any other text is added without format checks.
				   if(!ip.equals("")) {
					   add_entry(ip);
				   }
				   }
				  });

				  alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    // Canceled.
				  }
				  });

				  alert.show();
			   }
		});
		// request the current ban list from the server
		gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_GET_BAN_LIST));	
	}
	
	/**
	 * Joins the entries with colons, for example ["a", "b"] becomes "a:b", and sends them as
	 * TRANSMIT_SET_BAN_LIST. Does nothing until a list has been loaded.
	 */
	private void save() {
		if(!got_banlist)
			return;
		String list = "";
		// A separator is added only after non-empty text, so a leading empty entry vanishes: ["",
		// "b"] gives "b", while ["a", "", "b"] gives "a::b".
		for(String entry : titles) {
			if(!list.equals(""))
				list += ":";
			list += entry;
		}
		gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler, messages.TRANSMIT_SET_BAN_LIST, list));
		close();
	}
	
}
