/*
 * Drawing tools panel for the Groupboard activity. On each attach it turns the whiteboard's eraser
 * off and fills the size, colour and tool spinners from the activity's current values. User
 * choices go back to the activity and are saved in its private preferences under size, color and
 * tool. Positions map to values by fixed rules: size is position plus one, colour is the position
 * itself, and tools go through two switch tables that must stay in step. The load, save, clear,
 * undo and help buttons each hide the whiteboard's drawing options before calling the matching
 * activity method.
 */
package com.ralrevo.groupboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;

public class DrawingToolsView extends LinearLayout {
	/**
	 * Counts colour callbacks since the last setup; it is reset there so the first callback of
	 * each setup is ignored.
	 */
	private int count = 0;
	private static final String TAG = "Groupboard";
	Groupboard gb;
	/**
	 * Set at the start of setup_gui; the listeners read it when they fire.
	 */
	SharedPreferences settings;

	public DrawingToolsView(Context context) {
        super(context);
        // The context must be the Groupboard activity; widgets are wired only on attach.
        gb = (Groupboard)context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.drawing_tools, this);      
    }
	
	@Override 
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching the panel always leaves eraser mode off.
		gb.viewFactory.getWhiteboardView().set_eraser(false);
		setup_gui();
	}
	
	private void setup_gui() { 
        settings = gb.getPreferences(Context.MODE_PRIVATE);

      // Size
	   Spinner size = (Spinner) findViewById(R.id.size);
	   Resources res = gb.getResources();
		IconTextAdapter adapter = new IconTextAdapter(gb, R.layout.row,
				res.getStringArray(R.array.size_icons), res.getStringArray(R.array.size));
	   size.setAdapter(adapter);
	   // Sizes start at 1 and positions at 0, so a size of 3 selects position 2.
	   size.setSelection(gb.get_size() - 1);
	   size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	    	  // Choosing position 4 applies and stores size 5.
	    	  gb.set_size(position + 1);
	    	  SharedPreferences.Editor ed = settings.edit();
	    	  ed.putInt("size", position + 1);
	    	  ed.commit();
	      }

	      public void onNothingSelected(AdapterView<?> parent) {} });
	   
	   
	   
	   
	   
	   
	  // Colour
		count = 0;
	   MySpinner color = (MySpinner) findViewById(R.id.colour);
		String[] colour_texts = res.getStringArray(R.array.colour);
		IconTextAdapter color_adapter = new IconTextAdapter(gb, R.layout.row,
				res.getStringArray(R.array.colour_icons), colour_texts);
	   color.setAdapter(color_adapter);
	   int colour = gb.get_colour();
	   // A stored colour outside the array, such as -1 or one equal to its length, falls back to
	   // the last entry; with N texts that is position N - 1.
	   if(colour > colour_texts.length - 1 || colour < 0)
		   colour = colour_texts.length - 1;
	   color.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
	      public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	    	  // the first event comes from the initial selection below
	    	  count++;
	    	  if(count == 1)
	    		  return;
	    	  // Position 11 opens the palette instead of storing a colour; every other position is
	    	  // applied and saved under color.
	    	  if(position == 11) {
	    		  gb.show_palette();
	    	  }
	    	  else {
		    	  gb.set_colour(position);
		    	  SharedPreferences.Editor ed = settings.edit();
		    	  ed.putInt("color", position);
		    	  ed.commit();
	    	  }

	      }

	      public void onNothingSelected(AdapterView<?> parent) {} });
	   color.setSelection(colour);
	   



       // Tools
       Spinner tool = (Spinner) findViewById(R.id.tool);
		IconTextAdapter tool_adapter = new IconTextAdapter(gb, R.layout.row,
				res.getStringArray(R.array.designer_tool_icons), res.getStringArray(R.array.designer_tool));
       tool.setAdapter(tool_adapter);
     	// Maps the current tool back to its spinner position. Positions 8 to 10 are set only for
     	// designers; for non-designers or an unlisted tool no selection is made, and the spinner
     	// keeps its current position.
     	int tool_sel = gb.get_tool();
    	switch(tool_sel) {
    	case whiteboard_protocol.FREEHAND:
    		tool.setSelection(0);
    		break;
    	case whiteboard_protocol.TEXT:
    		tool.setSelection(1);
    		break;
    	case whiteboard_protocol.LINE:
    		tool.setSelection(2);
    		break;
    	case whiteboard_protocol.RECTANGLE:
    		tool.setSelection(3);
    		break;
    	case whiteboard_protocol.CIRCLE:
    		tool.setSelection(4);
    		break;
    	case whiteboard_protocol.FILLED_RECTANGLE:
    		tool.setSelection(5);
    		break;
    	case whiteboard_protocol.FILLED_CIRCLE:
    		tool.setSelection(6);
    		break;
    	case whiteboard_protocol.FILL:
    		tool.setSelection(7);
    		break;
    	case whiteboard_protocol.POINTER:
    		if(gb.is_designer)
    			tool.setSelection(8);
    		break;
    	case whiteboard_protocol.HIGHLIGHTER:
    		if(gb.is_designer)
    			tool.setSelection(9);
    		break;
    	case 0:
    		if(gb.is_designer)
    			tool.setSelection(10);
    		break;
    	default:	
    	}
    	
       tool.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            	  // Any position not in the table falls back to freehand, the same as position 0.
            	  int tool = whiteboard_protocol.FREEHAND;
            	  switch(position) {
              		case 0:
              			tool = whiteboard_protocol.FREEHAND;
              			break;
              		case 1:
              			tool = whiteboard_protocol.TEXT;
              			break;
              		case 2:
              			tool = whiteboard_protocol.LINE;
              			break;
              		case 3:
              			tool = whiteboard_protocol.RECTANGLE;
              			break;
              		case 4:
              			tool = whiteboard_protocol.CIRCLE;
              			break;
              		case 5:
              			tool = whiteboard_protocol.FILLED_RECTANGLE;
              			break;
              		case 6:
              			tool = whiteboard_protocol.FILLED_CIRCLE;
              			break;
              		case 7:
              			tool = whiteboard_protocol.FILL;
              			break;
              		case 8:
              			tool = whiteboard_protocol.POINTER;
              			break;
              		case 9:
              			tool = whiteboard_protocol.HIGHLIGHTER;
              			break;
              		case 10:
              			tool = 0;
              			break;
            	  }
        		  // Non-designers are refused positions 8 and up: SHOW_ALERT shows the error, and
        		  // reselecting position 0 triggers a new callback that stores freehand.
        		  if(!gb.is_designer && position >= 8) {
        			  HashMap<String, String> map = new HashMap<String, String>(3);
        			  map.put("title", gb.getString(R.string.error));
        			  map.put("msg", gb.getString(R.string.only_available_designer));
        			  // The alert goes through the activity's handler as a SHOW_ALERT message
        			  // whose map carries title and msg.
        			  gb.handler.sendMessage(Message.obtain(gb.handler, messages.SHOW_ALERT, map));
        			  Spinner tool_spinner = (Spinner) findViewById(R.id.tool);
        			  tool_spinner.setSelection(0);
        		  }
        		  else {
        			  // Reached for positions 0 to 7, and for 8 to 10 only when the user is a
        			  // designer; the tool is applied to the activity and saved under tool.
        			  gb.set_tool(tool);
        			  SharedPreferences.Editor ed = settings.edit();
        			  ed.putInt("tool", tool);
        			  ed.commit();
        		  }
              }

              public void onNothingSelected(AdapterView<?> parent) {} });
    		
       Button load = (Button) findViewById(R.id.load_button);
       load.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
		    	// Each button hides the drawing options first, so the options panel is closed
		    	// before a load, save, clear, undo or help action.
		    	gb.viewFactory.getWhiteboardView().hide_drawing_options();
		    	gb.load();
		    }});
		
       Button save = (Button) findViewById(R.id.save_button);
       save.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
		    	gb.viewFactory.getWhiteboardView().hide_drawing_options();
		    	gb.save();
		    }});
		
       Button clear = (Button) findViewById(R.id.clear_button);
       clear.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	gb.viewFactory.getWhiteboardView().hide_drawing_options();
		    	gb.clear();
		    }});
		
       Button undo = (Button) findViewById(R.id.undo_button);
       undo.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
		    	gb.viewFactory.getWhiteboardView().hide_drawing_options();
		    	gb.undo();
		    }});
		
       Button help = (Button) findViewById(R.id.help_button);
       help.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) { 
		    	gb.viewFactory.getWhiteboardView().hide_drawing_options();
		    	gb.show_faq();
		    }});


		
	}


}
