package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Screen listing files on the server. titles and filenames are parallel lists: the same index
 * always refers to the same file.
 */
public class LoadView extends LinearLayout implements Closeable {
  ListView load_list;
  Groupboard gb;
  Button upload_button;
  ArrayAdapter<String> files;
  // Both titles & filenames for loaded dialog box
  ArrayList<String> titles          = new ArrayList<String>();    // list of titles for the files elements
  ArrayList<String> filenames       = new ArrayList<String>();    // list of the corresponding file names

  public LoadView(Context context)  {
    super(context);
    gb = (Groupboard)context;
    LayoutInflater.from(context).inflate(R.layout.load, this);
    return;
  }

  /**
   * Entries that arrive before onAttachedToWindow has created the adapter are dropped, so both
   * lists stay empty until the view is attached.
   */
  void add_file(String filename,String title,boolean is_local) {
    if (files != null) {
      filenames.add(filename);
      titles.add(title);
      files.notifyDataSetChanged();
    }

    return;
  }

  /**
   * An image becomes the background on every client: the board (for designers the page) is cleared
   * and the image sent as a background picture.
   */
  void show_image(String filename) {
      // Designers lose only the current page. Everyone else has the whole board cleared, on both
      // client and server.
      if(gb.is_designer) {
        // Clear the current page
        gb.viewFactory.getWhiteboardView().clear_current_page();    // clear client
        gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CLEAR_CURRENT_PAGE));       // clear server
      }
      else {
        gb.viewFactory.getWhiteboardView().clear();                 // clear client
        gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CLEAR));            // clear server
      }

      // Place the image on the board as its background picture.
      HashMap<String,Object> item = new HashMap<String,Object>();
      // A background picture at 0,0 sized to the full board, with the filename as its text. item_id -1 is
      // also passed to storeItem below.
      item.put( "tool",whiteboard_protocol.BACKGROUND_PIC);
      item.put( "size",0);
      item.put( "x",0);
      item.put( "y",0);
      item.put( "width",gb.viewFactory.getWhiteboardView().get_board_width());
      item.put( "height",gb.viewFactory.getWhiteboardView().get_board_height());
      item.put( "col",0);
      item.put("item_id",-1);
      item.put("text",filename);

      // Construct a drawitem message to send to the network.
      gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_SHAPE,item));

          gb.viewFactory.getWhiteboardView().drawShape(whiteboard_protocol.BACKGROUND_PIC,0,0,0,0,0,filename,0, null, false);                // draw to local whiteboard
      gb.viewFactory.getWhiteboardView().storeItem(whiteboard_protocol.BACKGROUND_PIC,0,0,0,0,0,filename,0,-1,-1,null);        // store it for later erasure
  }

  /**
   * The whiteboard and tabs stay hidden or disabled until this runs. It can be called when already
   * detached, because a null parent is skipped.
   */
  public void close()
  {
     gb.current_subview = null;
     ViewGroup parent = (ViewGroup)getParent();
     if(parent != null) parent.removeView(this);
     View wb = gb.viewFactory.getWhiteboardView();
     if(wb != null) wb.setVisibility(VISIBLE);
     gb.set_tabs_enabled(true);
     return;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    gb.current_subview = this;

    // The list is rebuilt from server replies on every attach. Clearing here, before the adapter
    // exists, stops entries from a previous visit showing twice.
    filenames.clear();
    titles.clear();

    load_list     = (ListView)findViewById(R.id.load_list);

    // The adapter shows the titles list itself. Any change to titles needs notifyDataSetChanged,
    // plus the same change at the same index in filenames.
    files = new ArrayAdapter<String>(gb, android.R.layout.simple_list_item_1, titles);
    load_list.setAdapter(files);

    // Long-press delete is offered only to admins. Other users get plain clicks only.
    if(gb.we_are_admin)
    {
       load_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
       {
          public boolean onItemLongClick(AdapterView<?> parent,View clicked_view,final int position,long id)
          {
             final String filename = filenames.get(position);
             AlertDialog.Builder alert = new AlertDialog.Builder(gb);

             alert.setTitle(R.string.ok_delete);
             alert.setMessage(R.string.sure_want_delete_file);
             alert.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
             {
                public void onClick(DialogInterface dlg,int j)
                {
                   // Lower-casing makes the extension test ignore case, so "PHOTO.JPG" is treated
                   // as an image.
                   String lower_case_filename = filename.toLowerCase(Locale.ROOT);
                   if( lower_case_filename.endsWith(".jpg") ||
                       lower_case_filename.endsWith(".png") ||
                       lower_case_filename.endsWith(".jpeg") ||
                       lower_case_filename.endsWith(".gif")
                       )
                   {
                      // The filename has an image file extension, therefore it could be an uploaded image file.  
                      // Send an image delete message.
                      gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_DELETE_BACKGROUND,filename));
                   }
                   else
                   {
                      // Otherwise it could be a document file or a whiteboard file.  Just send a document delete message the server.
                      gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_DELETE_PIC,filename));
                   }
                   
                   // Remove at the same index from both lists so titles and filenames stay
                   // aligned.
                   titles.remove(position);
                   filenames.remove(position);
                   files.notifyDataSetChanged();
                }
             });
             alert.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg,int j) {}      // do nothing
             });

             alert.show();

             // Returning true consumes the long press, so the item-click handler does not also
             // run.
             return(true);
          }
       });
    }

    load_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent,View clicked_view,int position,long id) {
      String filename = filenames.get(position);
      // The same case-insensitive image test as in the delete dialog. Images are shown as a board
      // item, and anything else is loaded by the server.
      String lower_case_filename = filename.toLowerCase(Locale.ROOT);
      if( lower_case_filename.endsWith(".jpg") ||
          lower_case_filename.endsWith(".png") ||
          lower_case_filename.endsWith(".jpeg") ||
          lower_case_filename.endsWith(".gif")
          )
        show_image(filename);
      else {
        // Not an image file, send a message to load it
        gb.viewFactory.getWhiteboardView().clear();    // clear the whiteboard, client side
        // Clear first so the loaded file is not drawn over the old content.
        gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_CLEAR));   // clear the whiteboard, server side
        gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_DOWNLOAD_PIC,filename));   // load filename from server
      }
      // Close this view before switching to view 0.
      close();
      gb.set_view(0);
      return;
      }
    });

    upload_button = (Button)findViewById(R.id.upload_button);
    upload_button.setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
      AlertDialog.Builder alert = new AlertDialog.Builder(gb);

      alert.setTitle(R.string.please_choose_source);
      alert.setMessage(R.string.choose_take_new_photo_or_existing);
      alert.setPositiveButton(R.string.take_new_photo,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg,int j)  {
        // Take a new photo.
        try {

          // To upload the picture to the server, capture it to a temporary file.
          StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
          StrictMode.setVmPolicy(builder.build());
          // createTempFile adds a random part between prefix and suffix. An IOException here ends
          // in the error alert.
          File temp = File.createTempFile("android_upload",".jpg",gb.getExternalCacheDir());
          String photoPath = temp.getPath();
          Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          // The authority must match the FileProvider declared for the app, or getUriForFile
          // throws.
          cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(gb,"com.ralrevo.groupboard.fileprovider",temp));

          // Launch the camera app.  If we don't already have camera and write permissions request them and don't attempt to start the camera yet.
          if ( ContextCompat.checkSelfPermission(gb,android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(gb,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
          {
             // upload_path is set only when the camera is actually started. After a permission
             // request the user has to tap again, and a new temp file is made.
             gb.upload_path = photoPath;
             // Request code 2 marks a camera capture and 1 marks a gallery pick. The permission
             // request uses code 0.
             gb.startActivityForResult(cameraIntent,2);
             close();
          } else {
             // We don't have permissions to launch the camera, request permission.
             temp.delete();
             ActivityCompat.requestPermissions(gb,new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
          }

        } catch (IOException e) {
          gb.alert(gb.getString(R.string.error),gb.getString(R.string.error_writing_file));
        }
      }});
      alert.setNegativeButton(R.string.upload_existing_photo,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dlg,int j) {
          Intent intent = new Intent();
          intent.setType("image/*");
          intent.setAction(Intent.ACTION_GET_CONTENT);
          gb.startActivityForResult(Intent.createChooser(intent,gb.getString(R.string.select_picture_upload)),1);
          close();
      }});
      alert.show();
      return;
      }
    });
    // Only the label changes for designers. The button's action is the same.
    if (gb.is_designer)
      upload_button.setText(gb.getString(R.string.upload_image_or_document));

    ((Button)findViewById(R.id.cancel_button)).setOnClickListener(new OnClickListener() {
    public void onClick(View v) {
      close();
      return;
      }
    });
    // Start getting the list of files for the Open menu on the server
    gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_GET_GALLERY_INDEX));      // request the list of saved files
    gb.network_thread.handler.sendMessage(Message.obtain(gb.network_thread.handler,messages.TRANSMIT_GET_BACKGROUND_INDEX)); // and the list of images

    return;
  }
}
