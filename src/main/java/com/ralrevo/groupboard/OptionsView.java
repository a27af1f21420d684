/*
 * Runs the options panel: each time the view is attached, setup_gui loads the activity's private
 * preferences into the fields and checkboxes and registers listeners. Each listener writes its
 * change back to the preferences with commit and most also push the new value into the Groupboard
 * activity (gb). The player name is sent to the server only when its field loses focus. The width
 * and height fields and the infinite whiteboard checkbox all drive gb.board_width and
 * gb.board_height, where -1 means no explicit size, followed by gb.relayout_board().
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;

public class OptionsView extends LinearLayout {

  /**
   * Upper bound for a typed board dimension; the text watchers below replace any larger number
   * with this value in the field itself.
   */
  public final static int max_width = 6000;
  public final static int max_height = 6000;

  private static final String TAG = "Groupboard";
  Groupboard gb;
  SharedPreferences settings;

  EditText name;
  EditText width;
  EditText height;

  public OptionsView(Context context)  {
    super(context);
    gb = (Groupboard)context;
    LayoutInflater.from(context).inflate(R.layout.options, this);
    return;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // setup_gui runs on every attach, so the controls are refreshed from the stored preferences
    // and the listeners registered again each time the panel is shown.
    setup_gui();
    return;
  }

  /**
   * Shows the ad view for free boards and hides it otherwise, the same choice setup_gui makes from
   * gb.is_free_board.
   */
  void set_is_free_board(boolean is_free_board) {
  AdView adView = (AdView)findViewById(R.id.ad_view);
  if (is_free_board)
    gb.show_ad(adView);
  else
    gb.hide_ad(adView);
  return;
  }

  private void setup_gui() {
  // These are the activity's private preferences; SaveView reads the same "name" key to prefill
  // its own name field.
  settings = gb.getPreferences(Context.MODE_PRIVATE);

  name = (EditText)findViewById(R.id.name);
  name.setText(settings.getString("name",""));
  width = (EditText)findViewById(R.id.width);
  // -1 means no board size is set, so the field keeps whatever text the layout gives it.
  if (gb.board_width != -1)
    width.setText(Integer.toString(gb.board_width));
  height = (EditText)findViewById(R.id.height);
  if (gb.board_height != -1)
    height.setText(Integer.toString(gb.board_height));
  AdView adView = (AdView)findViewById(R.id.ad_view);
  if (gb.is_free_board)
    gb.show_ad(adView);
  else
    gb.hide_ad(adView);

  name.setOnFocusChangeListener(new OnFocusChangeListener() {
  public void onFocusChange(View v,boolean hasFocus) {
    // The name is stored and sent only when focus leaves the field, not on each keystroke; the
    // server message is skipped when no network thread exists.
    if (!hasFocus) {
      Editor editor = settings.edit();
      editor.putString("name",name.getText().toString());
      editor.commit();
      // Tell the server our name has changed
      if(gb.network_thread != null) {
        gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CHANGE_NAME,name.getText().toString()));
      }
    }
  }});

  CheckBox check = (CheckBox)findViewById(R.id.clear);
  // shake_to_clear defaults to true, while the next few options default to false; each listener
  // applies the change to gb before committing it.
  check.setChecked(settings.getBoolean("shake_to_clear",true));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  public void onCheckedChanged(CompoundButton button,boolean isChecked) {
    gb.shake_to_clear(isChecked);
    Editor editor = settings.edit();
    editor.putBoolean("shake_to_clear",isChecked);
    editor.commit();
    }});

  check = (CheckBox)findViewById(R.id.show_eraser);
  check.setChecked(settings.getBoolean("show_eraser",false));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  public void onCheckedChanged(CompoundButton button,boolean isChecked) {
    gb.set_show_eraser(isChecked);
    Editor editor = settings.edit();
    editor.putBoolean("show_eraser",isChecked);
    editor.commit();
    }});

  check = (CheckBox)findViewById(R.id.pressure_alpha);
  check.setChecked(settings.getBoolean("pressure_alpha",false));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  public void onCheckedChanged(CompoundButton button,boolean isChecked) {
    gb.set_pressure_alpha(isChecked);
    Editor editor = settings.edit();
    editor.putBoolean("pressure_alpha",isChecked);
    editor.commit();
    }});

  // confirm_exit is only persisted here; nothing in gb is updated.
  check = (CheckBox)findViewById(R.id.confirm_exit);
  check.setChecked(settings.getBoolean("confirm_exit",false));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  public void onCheckedChanged(CompoundButton button,boolean isChecked) {
    Editor editor = settings.edit();
    editor.putBoolean("confirm_exit",isChecked);
    editor.commit();
    }});

  check = (CheckBox)findViewById(R.id.disable_flood_fill);
  check.setChecked( settings.getBoolean("disable_flood_fill",false));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    gb.set_flood_fill_disabled(isChecked);
    Editor editor = settings.edit();
    editor.putBoolean("disable_flood_fill",isChecked);
    editor.commit();
    }});

  check = (CheckBox)findViewById(R.id.show_title);
  // The title bar setting is saved but not applied to gb; instead a SHOW_ALERT message with
  // "title" and "msg" keys goes to gb.handler so the activity shows an information alert.
  check.setChecked( settings.getBoolean("show_title",true ));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Editor editor = settings.edit();
        editor.putBoolean("show_title",isChecked);
        editor.commit();
        HashMap<String, String> msg_info = new HashMap<String, String>(3);
        msg_info.put("title",gb.getString(R.string.information));
        msg_info.put("msg",gb.getString(R.string.titlebar_change));
        gb.handler.sendMessage(Message.obtain(gb.handler,messages.SHOW_ALERT,msg_info));
    }});

  check = (CheckBox)findViewById(R.id.show_drawing_user);
  check.setChecked( settings.getBoolean("show_drawing_user",true ));
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  public void onCheckedChanged(CompoundButton button,boolean isChecked) {
    Editor editor = settings.edit();
    editor.putBoolean("show_drawing_user",isChecked);
    editor.commit();
    // Unlike the other checkboxes, the preference is committed before gb is updated.
    gb.set_show_drawing_user(isChecked);
    }});

  Button button = (Button)findViewById(R.id.hide_adverts);
  // INVISIBLE hides the button but keeps its space in the layout.
  if (settings.getBoolean("no_adverts",false))
    button.setVisibility(View.INVISIBLE);
  else {
    button.setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
      gb.purchase_remove_adverts();
      }});
  }

  check = (CheckBox)findViewById(R.id.infinite_whiteboard);

  // Make this inaccessible for designers
  if (gb.is_designer)
    check.setVisibility(View.INVISIBLE);
  else
    check.setVisibility(View.VISIBLE);

  // Two flags are kept apart: infinite_whiteboard records that the feature is owned,
  // user_infinite_whiteboard that the user wants it on.
  boolean have_infinite_whiteboard = settings.getBoolean("infinite_whiteboard", false);
  boolean user_wants_infinite_whiteboard = settings.getBoolean("user_infinite_whiteboard", false);

  check.setChecked(have_infinite_whiteboard && user_wants_infinite_whiteboard);      // only set the box if the user both wants and has infinite whiteboard
  if(have_infinite_whiteboard && user_wants_infinite_whiteboard)                            // if the user wants and has infinite whiteboard...
    {
      // While the infinite board is active, a fixed size cannot be typed.
      width.setEnabled(false);                    // ...then disable the edit text boxes
      height.setEnabled(false);
    }
  
  check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  public void onCheckedChanged(CompoundButton button,boolean isChecked) {
    Editor editor = settings.edit();
    // The wish is stored before any purchase, so it persists even when the purchase flow started
    // below does not complete.
    editor.putBoolean("user_infinite_whiteboard",isChecked);    // remember whether the user wants or does not want infinite whiteboard
    editor.commit();
    width.setEnabled(!isChecked);
    height.setEnabled(!isChecked);
    if(isChecked) {
      // Turning it on drops any fixed size (-1 for both) and relays out the board at once, whether
      // or not the feature is owned yet.
      gb.board_width  = -1;
      gb.board_height = -1;
      gb.relayout_board();
      if(settings.getBoolean("infinite_whiteboard", false))     // if infinite whiteboard has already been purchased, we are done
        gb.infinite_whiteboard = true;
      else                                                                    // otherwise, initiate the infinite whiteboard in-app purchase
        gb.purchase_infinite_whiteboard();
    }
    else                                                               // remove
      gb.infinite_whiteboard = false;

    }});

  // Handle board width/height via preferences
  width.addTextChangedListener(new TextWatcher() {
  public void afterTextChanged(Editable s) {
    // -1 is stored when the text is not an integer, for example an empty field or "abc". Typing
    // 7000 writes "6000" into the field, which fires this watcher again and stores 6000 a second
    // time.
    int widthVal = -1;
    try {
      widthVal = Integer.valueOf(s.toString());
    } catch (NumberFormatException e) {}
    if (widthVal > max_width) {
        width.setText(Integer.toString(max_width));
	    widthVal = max_width;
    }
    Log.d(TAG,"setting board_width preference to " + widthVal);
    Editor editor = settings.edit();
    editor.putInt("board_width",widthVal);
    editor.commit();
    set_board_size();
    }

  public void beforeTextChanged(CharSequence s,int start,int count,int after) {}

  public void onTextChanged(CharSequence s,int start,int before,int count) {}
  });
  height.addTextChangedListener(new TextWatcher() {
  public void afterTextChanged(Editable s) {
    Editor editor = settings.edit();
    // Same handling as width: non-numeric text stores -1 and anything above max_height is replaced
    // by max_height in the field.
    int heightVal = -1;
    try {
      heightVal = Integer.valueOf(s.toString());
    } catch (NumberFormatException e) {}
    if (heightVal > max_height) {
        height.setText(Integer.toString(max_height));
	    heightVal = max_height;
    }
    Log.d(TAG,"setting board_height preference to " + heightVal);
    editor.putInt("board_height",heightVal);
    editor.commit();
    set_board_size();
    }

  public void beforeTextChanged(CharSequence s,int start,int count,int after) {}

  public void onTextChanged(CharSequence s,int start,int before,int count) {}
  });

  return;
  }

  /**
   * toggle() fires the checkbox listener, so unchecking also stores user_infinite_whiteboard as
   * false, re-enables the size fields and clears gb.infinite_whiteboard.
   */
  void uncheck_inf_whiteboard() {
  CheckBox checkBox = (CheckBox)findViewById(R.id.infinite_whiteboard);
  if (checkBox != null)
    if (checkBox.isChecked())
      checkBox.toggle();     
  return;
  }

  /**
   * Both fields must hold integers, or both sizes become -1. For example "800" and "" give -1,-1,
   * while "800" and "600" give 800,600. The board is relaid out in every case.
   */
  private void set_board_size() {
  String w = width.getText().toString();
  String h = height.getText().toString();
  Log.d(TAG,"set_board_size: " + w + "," + h);
  if ((!w.equals("")) && (!h.equals("")))
    try {
      gb.board_width = Integer.valueOf(w);
      gb.board_height = Integer.valueOf(h);
    } catch (NumberFormatException e) {
      gb.board_width = -1;
      gb.board_height = -1;
    }
  else {
    gb.board_width = -1;
    gb.board_height = -1;
  }
  gb.relayout_board();
  return;
  }
}
