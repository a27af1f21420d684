/*
 * Runs the save panel: the constructor fills in the name from the stored preferences and wires the
 * save and cancel buttons. Save queues TRANSMIT_SAVE on the network handler with "title" and
 * "name" values, optionally clears the board, closes the panel and shows a toast. Attaching
 * registers the view as gb.current_subview; close() unregisters it, removes the view, shows the
 * whiteboard again and re-enables the tabs.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

public class SaveView extends LinearLayout implements Closeable {
  Groupboard gb;
  SharedPreferences settings;
  EditText name;
  EditText title;

  public SaveView(Context context)  {
    super(context);
    gb = (Groupboard)context;
    LayoutInflater.from(context).inflate(R.layout.save, this);
    settings = gb.getPreferences(Context.MODE_PRIVATE);
    name = (EditText)findViewById(R.id.name);
    // A name edited here goes out with the save but is not written back to the preferences.
    name.setText(settings.getString("name",""));
    title = (EditText)findViewById(R.id.title);
    ((Button)findViewById(R.id.save_button)).setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
      // Keys "title" and "name" travel with TRANSMIT_SAVE.
      HashMap<String,String> data = new HashMap<String,String>(3);    // {title,name}
      data.put("title",title.getText().toString());
      data.put("name",name.getText().toString());
      gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SAVE,data));
      // The clear is queued on the same handler after TRANSMIT_SAVE, so the save request is
      // handled before the clear.
      if (((CheckBox)findViewById(R.id.clear_after_save)).isChecked()) {
        gb.viewFactory.getWhiteboardView().clear();
        gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CLEAR));
      }
      close();
      // The toast appears as soon as the request is queued; no server reply is awaited.
      Toast.makeText(gb,gb.getString(R.string.picture_saved_to_server),Toast.LENGTH_SHORT).show();
      if (gb.is_free_board)    // show interstitial ad for free board sessions
        gb.show_interstitial_ad();
      return;
      }
    });

    ((Button)findViewById(R.id.cancel_button)).setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
      close();
      return;
      }
    });

    // Give this view the focus
    requestFocus();

    return;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    gb.current_subview = this;
    return;
  }
    
  public void close()
  {
     // Clearing current_subview first leaves no reference to this view in gb after it is removed.
     gb.current_subview = null;
     ViewGroup parent = (ViewGroup)getParent();
     if(parent != null) parent.removeView(this);
     View wb = gb.viewFactory.getWhiteboardView();
     if(wb != null) wb.setVisibility(VISIBLE);
     gb.set_tabs_enabled(true);
     return;
  }
}
