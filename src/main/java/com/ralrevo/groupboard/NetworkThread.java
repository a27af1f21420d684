/*
 * Runs the client side of a binary board protocol on its own Looper thread. A Handler takes
 * TRANSMIT_* requests from the UI and writes packets to the server. The server_read Runnable,
 * posted on the same Looper, polls the input stream and turns server packets into messages for
 * gb.handler. Because both run on one Looper, the handler's writes and server_read's reads happen
 * one at a time, and server_read yields after MAX_PACKETS_PER_LOOP packets or a pacing pause so
 * queued sends get their turn. Connecting takes two stages: a manager connection returns the board
 * instance's port, which is then opened directly or through the tunnel. run() must have started
 * before any message is sent, and stop_running() ends the loop and closes the connection.
 */
package com.ralrevo.groupboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

// The Network Thread that does all the server communication
class NetworkThread extends Thread
{
	/**
	 * Must equal the version short in the manager's reply, or connect_to_server gives up before
	 * opening the board connection.
	 */
	private static final int CURRENT_VERSION = 2;
	/**
	 * The Unicode replacement character U+FFFD, which byteArrayToCharArray emits for each
	 * malformed byte sequence.
	 */
	private static final char REPLACEMENT_CHAR = (char)65533;
	/**
	 * Caps one pass of server_read, so that outgoing messages queued on the same Looper are
	 * handled between passes even while the server streams data.
	 */
	private static final int MAX_PACKETS_PER_LOOP = 200;	// Maximum number of packets to receive from the server each time we loop
	/**
	 * Port of the first-stage connection, which only answers with the port number of the board
	 * instance.
	 */
	private static final int GBMANAGER_PORT = 41211;
	/**
	 * With tunnelling, both stages connect to this port, and the wanted destination port is passed
	 * to tunnel.open as its third argument.
	 */
	private static final int TUNNEL_PORT = 80;
	/**
	 * Also the longest time a normal pacing wait on data_processed blocks; a FILL packet waits
	 * 2000 ms instead.
	 */
	private static final int PAUSE_TIME = 100;		// Time in ms to wait for the UI to process received shapes
	private Socket server;
	private boolean running;
	/**
	 * Type of the last packet that went through the dispatch switch, starting at -1; it is only
	 * read by the unknown-packet log line.
	 */
	private int last_good_pkt = -1;
	/**
	 * Static scratch buffer pair used only by string_to_utf. Both are created lazily, bytes_out is
	 * reset on every call, and all instances share them.
	 */
	private static DataOutputStream data_out;
	private static ByteArrayOutputStream bytes_out;
	// Tunnelling
	private boolean use_tunnel = false;
	/**
	 * Set by cancel_connect so the CONNECT_TO_SERVER case neither retries through the tunnel nor
	 * shows a connection error.
	 */
	private boolean user_cancelled = false;
	private tunnel tunnel_link;
	/**
	 * Set from bit 2 of the ENTER_BOARD flags; chat, name-change and ban sends are refused while
	 * it is false.
	 */
	private boolean chat = false;
	/**
	 * True only between a completed connect_to_server handshake and the next disconnect; every
	 * TRANSMIT_* case and the read loop check it first.
	 */
	private boolean connected = false;
	/**
	 * Set from bit 0x40 of the ENTER_BOARD flags. It changes packet layouts both ways: designers
	 * send and receive an extra four-byte item id in shape packets.
	 */
	private boolean is_designer = false;
	private String current_server_host = "";
	/**
	 * Target of the latest connect request, kept even when the attempt fails so the password
	 * dialog can retry the same host and board; the current_* fields hold only a successful
	 * connection and are cleared by disconnect.
	 */
	private String connecting_to_server_host = "";
	private String current_password = "";
	private int current_board_id = 0;
	private int connecting_to_board_id = 0;
	private Groupboard gb;	// Reference to main class
	/**
	 * Replaced on each connection stage; only the direct board connection wraps the socket in a
	 * 4096-byte buffer.
	 */
	DataInputStream is;		// Input stream for reading data from the server
	DataOutputStream os;	// Output stream for writing data to the server
	/**
	 * Monitor that server_read waits on to pace incoming shapes; a notify on it from another
	 * thread ends the wait early.
	 */
	Object data_processed = new Object();
	/**
	 * Wall-clock time of the last pacing pause; both shape paths compare it with PAUSE_TIME.
	 */
	private long last_pause_time = System.currentTimeMillis();
	
	/**
	 * Keeps the main Groupboard for its handler, strings and preferences; run() clears it on exit.
	 */
	NetworkThread(Groupboard m_gb) { gb = m_gb; }
	
	boolean is_connected() { return connected; }
	
	/**
	 * Tears down whichever transport is in use and resets the connection state, then tells the UI.
	 * It is safe to call repeatedly because every close is guarded by a null check and the fields
	 * are nulled afterwards.
	 */
	private void disconnect()
	{
		connected = false;
		try {
			// Shutting down both directions first makes a read blocked in server_read end instead
			// of waiting on the open socket.
			if (server != null && server.isConnected()) {
				Log.i("Groupboard", "disconnecting from server");
				server.shutdownInput();
				server.shutdownOutput();
			}
			if (use_tunnel) { if (tunnel_link != null) tunnel_link.close(); }
			else if (server != null) server.close();
			if (os != null) os.close();
			if (is != null) is.close();
		} catch (IOException e) {
			Log.d("Groupboard", "Got IOException while closing socket:" + e.toString());
		}
		// Clearing current_board_id to 0 also stops a later ENTER_BOARD packet from being reported
		// as CONNECTED_TO_BOARD.
		current_server_host = "";
		current_password = "";
		current_board_id = 0;
		os = null;
		is = null;
		tunnel_link = null;
		server = null;
		// After stop_running, running is false, so the disconnect at the end of run() sends
		// nothing to a UI that may be gone.
		if (running)
			gb.handler.sendMessage(Message.obtain(gb.handler, messages.DISCONNECTED_FROM_SERVER));
	}

	/**
	 * Callable from another thread while connect_to_server blocks. Closing the socket makes the
	 * blocked call throw, connect_to_server returns false, and the flag suppresses the tunnel
	 * retry and the error alert.
	 */
	void cancel_connect() { user_cancelled = true; disconnect(); }

	/**
	 * Removing any pending TUNNEL_POST first keeps at most one queued, so repeated calls push the
	 * post back to one second after the latest call.
	 */
	void schedule_post()
	{ // Ask the tunnel to post its output in 1 second's time
		handler.removeMessages(messages.TUNNEL_POST);
		handler.sendMessageDelayed(Message.obtain(handler, messages.TUNNEL_POST), 1000);
	}

	/**
	 * Created in run(), so it stays null until the thread has started; every TRANSMIT_* message
	 * must be sent to it.
	 */
	Handler handler = null;

	// Drop the connection and tell the UI about the data error
	private void data_error()
	{
		// The UI gets DISCONNECTED_FROM_SERVER from disconnect (while running) and then
		// LOST_CONNECTION, in that order.
		disconnect();
		if (gb.handler != null) gb.handler.sendMessage(Message.obtain(gb.handler, messages.LOST_CONNECTION));
	}

	private void alert(String title, String msg)
	{
		// Packs title and message into a map so the UI thread, not this one, builds the dialog for
		// SHOW_ALERT.
		HashMap<String, Object> message_data = new HashMap<String, Object>(3);
		message_data.put("title", title);
		message_data.put("msg", msg);
		gb.handler.sendMessage(Message.obtain(gb.handler, messages.SHOW_ALERT, message_data));
	}

	void stop_running()
	{
		// Quitting the Looper makes Looper.loop() in run() return; messages still queued are
		// dropped and run() then closes the connection.
		running = false;
		if (handler != null && handler.getLooper() != null) handler.getLooper().quit();
	}

	/**
	 * Performs the two-stage handshake and returns true only when the board instance has accepted
	 * SET_BOARD. Any IOException or an unexpected reply gives false with connected still false.
	 * prompt_password is sent as a one-byte flag to the manager, and password travels in
	 * SET_BOARD.
	 */
	private boolean connect_to_server(String server_host, int board_id, String password, boolean prompt_password)
	{
		// Cleared on every attempt, so a cancel only affects the attempt that was in progress.
		user_cancelled = false;
		try {
			Log.i("Groupboard", "Connecting to " + server_host + "...");
			// Drops an existing connection first, so at most one board connection is open at a
			// time.
			if (connected) disconnect();
			if (running) gb.handler.sendMessage(Message.obtain(gb.handler, messages.CONNECTING_TO_SERVER, server_host));
			if (use_tunnel) {
				tunnel_link = new tunnel(this);
				// The manager stage opens the tunnel to GBMANAGER_PORT; a failed open clears
				// tunnel_link and fails the attempt.
				if (!tunnel_link.open(server_host, TUNNEL_PORT, GBMANAGER_PORT)) { tunnel_link = null; return false; }
				if (tunnel_link == null) return false;
				os = new DataOutputStream(tunnel_link.getOutputStream());
				is = new DataInputStream(tunnel_link.getInputStream());
			} else {
				server = new Socket();
				server.connect(new InetSocketAddress(server_host, GBMANAGER_PORT));
				if (server == null) return false;
				os = new DataOutputStream(server.getOutputStream());
				is = new DataInputStream(server.getInputStream());
			}
			Log.i("Groupboard", "Connected!");
			// The manager request is: type byte, a short of 5 (equal to the four-byte board id
			// plus one flag byte written after it), the board id and the password-prompt flag.
			os.writeByte(gbmanager_protocol.GET_PORT_NUMBER);
			os.writeShort(5);
			os.writeInt(board_id);
			if (prompt_password) os.writeByte(1);
			else os.writeByte(0);
			// The reply must be REPLY_PORT_NUMBER, then a version equal to CURRENT_VERSION, then
			// the board instance port, which data now holds.
			int data = is.readUnsignedByte();
			if (data != gbmanager_protocol.REPLY_PORT_NUMBER) return false;
			data = is.readUnsignedShort();
			if (data != CURRENT_VERSION) return false;
			data = is.readUnsignedShort();	// Port number of server board instance
			// The manager connection is only needed for the port, so it is closed before the
			// second stage reuses os, is, server and tunnel_link.
			os.close();
			is.close();
			os = null;
			is = null;
			if (use_tunnel) {
				tunnel_link.close();
				tunnel_link = null;
			} else {
				server.close();
				server = null;
			}
			// Connect to board instance on server
			if (use_tunnel) {
				tunnel_link = new tunnel(this);
				if (!tunnel_link.open(server_host, TUNNEL_PORT, data)) { tunnel_link = null; return false; }
				if (tunnel_link == null) return false;
				os = new DataOutputStream(tunnel_link.getOutputStream());
				is = new DataInputStream(tunnel_link.getInputStream());
			} else {
				server = new Socket();
				server.connect(new InetSocketAddress(server_host, data));
				os = new DataOutputStream(server.getOutputStream());
				is = new DataInputStream(new BufferedInputStream(server.getInputStream(), 4096));
			}
			// The board instance must answer with a 2
			int result = is.readByte();
			// readByte is signed, so any reply other than exactly 2 ends the attempt before
			// SET_BOARD is sent.
			if (result != 2) return false;
			os.writeByte(whiteboard_protocol.SET_BOARD);
			os.writeInt(board_id);
			// A null password is sent as a zero short, which is the same two bytes writeUTF writes
			// for an empty string, so the server cannot tell null from "".
			if (password == null) os.writeShort(0);
			else os.writeUTF(password);
			// connected is only set after SET_BOARD is written; the board's reply (ENTER_BOARD,
			// WRONG_PASSWORD, ERROR) is read later by server_read.
			connected = true;
			HashMap<String, Object> message_data = new HashMap<String, Object>(3);
			message_data.put("server_host", server_host);
			message_data.put("board_id", new Integer(board_id));
			if (running) gb.handler.sendMessage(Message.obtain(gb.handler, messages.CONNECTED_TO_SERVER, message_data));
			return true;
		} catch (UnknownHostException e) {
			Log.e("Groupboard", "Error connecting to server (unknown host): " + e.getMessage());
		} catch (IOException e) {
			Log.e("Groupboard", "Error connecting to server (IO exception): " + e.getMessage());
		}
		return false;
	}

	// Thread body
	public void run()
	{
		// running must be true before the Runnable below is first posted, or server_read would
		// disconnect at once.
		running = true;
		Looper.prepare();
		// Handles UI requests. Each TRANSMIT_* case writes one packet to os and turns an
		// IOException into data_error, which drops the connection.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {// Send data to server
				// Shape packet: tool byte, page byte (read from the map's "size" key), x, y, width
				// and height as shorts, colour byte, the item id only for designers, then the text
				// as modified UTF-8.
				case messages.TRANSMIT_SHAPE:
					if (!connected) break;
					HashMap<String, Object> message_data = (HashMap<String, Object>)msg.obj;
					int tool = (Integer)message_data.get("tool");
					int page_id = (Integer)message_data.get("size");
					int x = (Integer)message_data.get("x");
					int item_id = (Integer)message_data.get("item_id");
					int y = (Integer)message_data.get("y");
					int width = (Integer)message_data.get("width");
					int height = (Integer)message_data.get("height");
					int col = (Integer)message_data.get("col");
					String text = (String)message_data.get("text");
					// A colour outside the byte range is sent as a "#col " prefix on the text
					if (col > 255 || col < 0) {
						// writeByte below keeps only the low 8 bits, so the full colour travels in
						// the text; e.g. col 300 and text "abc" sends "#300 abc" and colour byte
						// 44.
						if (!text.startsWith("#")) text = "#" + col + " " + text;
					}
					try {
						os.writeByte(tool);
						os.writeByte(page_id);
						os.writeShort(x);
						os.writeShort(y);
						os.writeShort(width);
						os.writeShort(height);
						os.writeByte(col);
						// The extra int must match is_designer, because the server parses designer
						// packets with it.
						if (is_designer) os.writeInt(item_id);
						os.writeUTF(text);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_CHAT:
					if (!connected) {
						alert(gb.getString(R.string.not_connected), gb.getString(R.string.not_connected_message));
						break;
					}
					if (!chat) {
						gb.alert(gb.getString(R.string.chat_not_enabled), gb.getString(R.string.chat_not_enabled_for_groupboard));
						break;
					}
					try {
						// arg1 selects the target: 0 sends to everyone, any other value is the
						// user id the message goes to.
						if (msg.arg1 == 0) os.writeByte(chat_protocol.CHAT_TO_ALL);	// Send on main board
						else {
							os.writeByte(chat_protocol.CHAT_TO_USER);
							os.writeInt(msg.arg1);
						}
						text = (String)msg.obj;
						os.writeUTF(text);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_CHANGE_NAME:
					// Sent quietly only when chat is on; a saved name is also sent automatically
					// after ENTER_BOARD.
					if (!connected || !chat) break;
					try {
						text = (String)msg.obj;
						os.writeByte(chat_protocol.CHANGE_NAME);
						os.writeUTF(text);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.CONNECT_TO_SERVER:
					SharedPreferences preferences = gb.getPreferences(Context.MODE_PRIVATE);
					// The tunnelling preference is re-read on each connect, so a fallback from an
					// earlier connect does not carry over.
					use_tunnel = preferences.getBoolean("use_tunnelling", false);
					message_data = (HashMap<String, Object>)msg.obj;
					String server_host = (String)message_data.get("server_host");
					page_id = (Integer)message_data.get("board_id");
					String password = (String)message_data.get("password");
					boolean multiuser = ((Boolean)message_data.get("multiuser")).booleanValue();
					connecting_to_server_host = server_host;
					connecting_to_board_id = page_id;
					// Runs the whole blocking handshake on this thread, so no outgoing message and
					// no server_read pass runs until it returns.
					boolean success = connect_to_server(server_host, page_id, password, multiuser);
					if (!success) {
						// If the direct connection failed, try again with tunnelling
						if (!use_tunnel && !user_cancelled) {
							// use_tunnel stays true after this, so TUNNEL_POST and the read loop
							// use the tunnel for this connection.
							use_tunnel = true;
							success = connect_to_server(server_host, page_id, password, multiuser);
							// if success, let the user know we turned tunnelling on
							if (success && running) gb.handler.sendMessage(Message.obtain(gb.handler, messages.SHOW_TOAST, gb.getString(R.string.using_tunnelling)));
						}
						if (!success && running) {
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.DISCONNECTED_FROM_SERVER));
							if (!user_cancelled) alert(gb.getString(R.string.error), gb.getString(R.string.error_connecting_server));
						}
					}
					// Set only after success. Because server_read runs on this Looper after this
					// case ends, current_board_id is already non-zero when ENTER_BOARD is read.
					if (success) {
						current_board_id = page_id;
						current_server_host = server_host;
						current_password = password;
					}
					break;
				case messages.DISCONNECT_FROM_SERVER:
					disconnect();
					break;
				case messages.TRANSMIT_CLEAR:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.CLEAR);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_COMPRESSED_LINES:
					// Only sent while connected; otherwise the request is dropped without notice.
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					item_id = (Integer)message_data.get("item_id");
					ArrayList<Integer> dx_list = (ArrayList<Integer>)message_data.get("dx");
					ArrayList<Integer> dy_list = (ArrayList<Integer>)message_data.get("dy");
					try {
						os.writeByte(whiteboard_protocol.COMPRESSED_LINES);	// Send packet ID
						// The count goes out as the list size, but exactly four dx/dy byte pairs
						// follow, padded with zeros. E.g. 2 points gives count 2, then (dx0,dy0),
						// (dx1,dy1), (0,0), (0,0). Each delta keeps only its low 8 bits.
						os.writeByte(dx_list.size());
						for (int i=0;i<4;++i) {
							if (i < dx_list.size()) {
								os.writeByte(dx_list.get(i));
								os.writeByte(dy_list.get(i));
							} else {
								os.writeByte(0);
								os.writeByte(0);
							}
						}
						// Fixed colour byte 0, the designer item id, then a zero short that stands
						// for an empty text string.
						os.writeByte(0);
						if (is_designer) os.writeInt(item_id);
						os.writeShort(0);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_GET_GALLERY_INDEX:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.GET_GALLERY_INDEX);	// Send packet ID
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_GET_BACKGROUND_INDEX:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.GET_BACKGROUND_INDEX);	// Send packet ID
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_DOWNLOAD_PIC:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.DOWNLOAD_PIC);	// Send packet ID
						text = (String)msg.obj;
						os.writeUTF(text);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				// Reads the map's "title" and "name" entries. Unlike writeUTF, both byte lengths
				// are sent before both byte runs.
				case messages.TRANSMIT_SAVE:
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					String email = (String)message_data.get("title");
					String message = (String)message_data.get("name");
					try {
						os.writeByte(whiteboard_protocol.UPLOAD_PIC);	// Send packet ID
						// string_to_utf gives one char per encoded byte, so length() is the byte
						// count and writeBytes reproduces the encoded bytes, e.g. "é" gives 2
						// chars and a length of 2.
						String email_utf8 = string_to_utf(email);
						os.writeShort(email_utf8.length());
						String message_utf8 = string_to_utf(message);
						os.writeShort(message_utf8.length());
						// Testing the original string's length is the same as testing the encoded
						// one, because only an empty string encodes to zero bytes.
						if (email.length() > 0) os.writeBytes(email_utf8);
						if (message.length() > 0) os.writeBytes(message_utf8);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_BAN:
					// Unlike TRANSMIT_CHAT, a ban while disconnected is dropped without an alert.
					if (!connected) break;
					if (!chat) {
						gb.alert(gb.getString(R.string.chat_not_enabled), gb.getString(R.string.chat_not_enabled_for_groupboard));
						break;
					}
					try {
						os.writeByte(chat_protocol.BAN_CLIENT);
						// arg1 is the id of the client to ban.
						os.writeInt(msg.arg1);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_DELETE_PIC:
					if (!connected) break;
					// The picture name from msg.obj is sent as modified UTF-8 after the packet id.
					text = (String)msg.obj;
					try {
						os.writeByte(whiteboard_protocol.DELETE_GALLERY_PIC);
						os.writeUTF(text);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;

				case messages.TRANSMIT_DELETE_BACKGROUND:
					if (!connected) break;
					text = (String)msg.obj;
					try {
						os.writeByte(whiteboard_protocol.DELETE_BACKGROUND_PIC);
						os.writeUTF(text);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_POINTER:
					// Pointer packet: x and y shorts, then the "size" value and the colour as
					// single bytes.
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					page_id = (Integer)message_data.get("size");
					x = (Integer)message_data.get("x");
					y = (Integer)message_data.get("y");
					col = (Integer)message_data.get("col");
					try {
						os.writeByte(whiteboard_protocol.POINTER);
						os.writeShort(x);
						os.writeShort(y);
						os.writeByte(page_id);
						os.writeByte(col);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_CLEAR_CURRENT_PAGE:
					// Designer-only. The body copies a designer shape packet with every field
					// zero: page byte, four shorts, colour byte, item id int and an empty text.
					if (!connected || !is_designer) break;
					try {
						os.writeByte(whiteboard_protocol.CLEAR_PANEL);
						os.writeByte(0);
						os.writeShort(0);
						os.writeShort(0);
						os.writeShort(0);
						os.writeShort(0);
						os.writeByte(0);
						os.writeInt(0);
						os.writeShort(0);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_SET_PANEL:
					// Uses the same zeroed designer layout as CLEAR_PANEL, with the target page in
					// the page byte and the old page in the text.
					if (!connected || !is_designer) break;
					message_data = (HashMap<String, Object>)msg.obj;
					page_id = (Integer)message_data.get("old_page");
					int page_to_move_to = (Integer)message_data.get("page");
					try {
						os.writeByte(whiteboard_protocol.SET_PANEL);	// Move page
						os.writeByte(page_to_move_to);		// Page to move page to
						os.writeShort(0);
						os.writeShort(0);
						os.writeShort(0);
						os.writeShort(0);
						os.writeByte(0);
						os.writeInt(0);
						// The old page goes as 1-based text, e.g. old_page 0 is sent as "1".
						message = Integer.toString(page_id + 1);
						os.writeUTF(message);	// Old page number
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_DELETE_ITEM:
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					// "id" is the object id and "item_id" the original item id, matching the order
					// of the server's own DELETE_ITEM packet.
					int id = (Integer)message_data.get("id");
					item_id = (Integer)message_data.get("item_id");
					try {
						os.writeByte(whiteboard_protocol.DELETE_ITEM);	// Delete object(s)
						os.writeInt(id);	// Object ID
						os.writeInt(item_id);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_DISABLE_DRAW:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.DISABLE_DRAW);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_ENABLE_DRAW:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.ENABLE_DRAW);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_DISABLE_CLEAR:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.DISABLE_CLEAR);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_ENABLE_CLEAR:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.ENABLE_CLEAR);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_DISABLE_LOAD:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.DISABLE_LOAD);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_ENABLE_LOAD:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.ENABLE_LOAD);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_GET_BOARD_INFO:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.GET_BOARD_INFO);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				// Every string is converted with string_to_utf before the try, so each length
				// written below is a byte count.
				case messages.TRANSMIT_SET_BOARD_INFO:
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					String board_title = (String)message_data.get("title");
					String board_title_utf8 = string_to_utf(board_title);
					email = (String)message_data.get("email");
					String email_utf8 = string_to_utf(email);
					password = (String)message_data.get("password");
					String password_utf8 = string_to_utf(password);
					String admin_password = (String)message_data.get("admin_password");
					String admin_password_utf8 = string_to_utf(admin_password);
					String url = (String)message_data.get("url");
					String url_utf8 = string_to_utf(url);
					multiuser = ((Boolean)message_data.get("visible")).booleanValue();
					page_id = (Integer)message_data.get("category");
					int board_flags = (Integer)message_data.get("flags");
					try {
						os.writeByte(whiteboard_protocol.SET_BOARD_INFO);
						os.writeInt(board_flags);
						// All five lengths come first in the order title, url, email, password,
						// admin password; the byte runs follow in the same order, and empty ones
						// are skipped.
						os.writeShort(board_title_utf8.length());
						os.writeShort(url_utf8.length());
						os.writeShort(email_utf8.length());
						os.writeShort(password_utf8.length());
						os.writeShort(admin_password_utf8.length());
						if (board_title_utf8.length() > 0) os.writeBytes(board_title_utf8);
						if (url_utf8.length() > 0) os.writeBytes(url_utf8);
						if (email_utf8.length() > 0) os.writeBytes(email_utf8);
						if (password_utf8.length() > 0) os.writeBytes(password_utf8);
						if (admin_password_utf8.length() > 0) os.writeBytes(admin_password_utf8);
						// Then a visibility byte (1 or 0, from the "visible" key) and the category
						// as an int.
						int visible = 0;
						if (multiuser) visible = 1;
						os.writeByte(visible);
						os.writeInt(page_id);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_GET_BAN_LIST:
					if (!connected) break;
					try {
						os.writeByte(whiteboard_protocol.GET_BAN_LIST);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_SET_BAN_LIST:
					if (!connected) break;
					try {
						// The ban list text is sent in a single writeUTF, so it must encode to at
						// most 65535 bytes.
						password = (String)msg.obj;
						os.writeByte(whiteboard_protocol.SET_BAN_LIST);
						os.writeUTF(password);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TUNNEL_POST:
					// Runs on this thread, so a tunnel post never overlaps a write or read of the
					// tunnel streams.
					if (use_tunnel && tunnel_link != null) tunnel_link.post();
					break;
				case messages.TRANSMIT_MOVE_ITEM:
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					id = (Integer)message_data.get("id");
					item_id = (Integer)message_data.get("item_id");
					// dx and dy are sent as shorts, so offsets outside -32768..32767 wrap.
					int dx = (Integer)message_data.get("dx");
					int dy = (Integer)message_data.get("dy");
					try {
						os.writeByte(whiteboard_protocol.MOVE_ITEM);	// Move object
						os.writeInt(id);	// Object ID
						os.writeInt(item_id);
						os.writeShort(dx);
						os.writeShort(dy);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				case messages.TRANSMIT_BAN_REASON:
					if (!connected) break;
					message_data = (HashMap<String, Object>)msg.obj;
					id = (Integer)message_data.get("id");
					String reason = (String)message_data.get("reason");
					// A null reason is replaced by "", since writeUTF cannot write null.
					if (reason == null) reason = "";
					// Chat has to be enabled for this groupboard
					if (!chat) {
						gb.alert(gb.getString(R.string.chat_not_enabled), gb.getString(R.string.chat_not_enabled_for_groupboard));
						break;
					}
					try {
						os.writeByte(chat_protocol.BAN_CLIENT_REASON);	// BAN
						os.writeInt(id);
						os.writeUTF(reason);
					} catch (IOException e) {
						Log.e("Groupboard", "Got IOException while sending data to server: " + e.toString());
						data_error();
					}
					break;
				}
			}
		};

		// Repeatedly check the server for data
		server_read = new Runnable() {
			// One polling pass. It reads up to MAX_PACKETS_PER_LOOP packets, dispatches each to
			// the UI as a message, then posts itself again. Each packet's fields must be read
			// completely and in order, because any unread byte would be taken as the next packet
			// type.
			public void run() {
				// Once stopped, the pass closes the connection and does not repost, which ends the
				// polling.
				if (!running) { disconnect(); return; }
				// While not connected it keeps checking every 50 ms, so reading resumes on its own
				// after connect_to_server succeeds.
				if (!connected) { handler.postDelayed(server_read, 50); return; };
				int data;
				String data_str;
				try {
					// The counter normally grows by one per packet; pacing pauses set it to the
					// maximum to end the pass early.
					loop: for (int pkts_this_time=0;running && connected && pkts_this_time<MAX_PACKETS_PER_LOOP;) {
						if (use_tunnel && tunnel_link != null) {
							// A result below 1 means no data is ready; the pass ends and the
							// repost at the bottom polls again with no delay.
							data = tunnel_link.get(0); // Check if there's any data from the server
							if (tunnel_link == null || !tunnel_link.is_open()) {
								data_error();
								break loop;
							}
							if (data < 1) {
								break loop; // Exit the for loop (data not ready yet) and repost ourselves
							}
						} else {
							// available() avoids blocking this thread; with nothing buffered the
							// pass returns and retries after 25 ms, skipping the repost at the
							// bottom.
							if (is.available() < 1) {
								handler.postDelayed(server_read, 25);
								return; // No data to read - repost ourselves
							}
						}
						data = is.readUnsignedByte(); // Read server packet type
						// The read can block; if disconnect ran meanwhile, the byte is ignored.
						if (!connected || !running) break; // Abort if server has now disconnected
						++pkts_this_time;
						switch (data) {
						case whiteboard_protocol.CLEAR:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_CLEAR));
							break;
						case whiteboard_protocol.NEWUSER:
							// The user id travels in arg1.
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_NEWUSER, is.readInt(), 0));
							break;
						case whiteboard_protocol.DELUSER:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_DELUSER, is.readInt(), 0));
							break;
						case whiteboard_protocol.REPLY_BAN_LIST:
							// Like every string read here, the ban list is a two-byte length
							// followed by that many UTF-8 bytes.
							data_str = read_string();
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_BAN_LIST, data_str));
							break;
						case whiteboard_protocol.REPLY_GALLERY_INDEX:	// File info
							// Gallery entries have four strings; background entries below have
							// two, in the order title then filename, and is_image tells the UI
							// which list it belongs to.
							String filename = read_string();
							String title = read_string();
							String author = read_string();
							String ip_address = read_string();
							HashMap<String, Object> message_data = new HashMap<String, Object>(3);
							message_data.put("filename", filename);
							message_data.put("title", title);
							message_data.put("author", author);
							message_data.put("ip", ip_address);
							message_data.put("is_image", new Boolean(false));
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_FILENAME, message_data));
							break;
						case whiteboard_protocol.REPLY_BACKGROUND_INDEX:	// Image info
							title = read_string();
							filename = read_string();
							message_data = new HashMap<String, Object>(3);
							message_data.put("title", title);
							message_data.put("filename", filename);
							message_data.put("is_image", new Boolean(true));
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_FILENAME, message_data));
							break;
						case whiteboard_protocol.REPLY_BOARD_INFO:	// Board settings
						{
							// Five ints, a visibility byte, then five strings; the order must
							// match the server exactly.
							int board_flags = is.readInt();
							int category = is.readInt();
							int visits = is.readInt();
							int visits_this_week = is.readInt();
							int visits_prev_week = is.readInt();
							byte visible = is.readByte();
							String board_title = read_string();
							String url = read_string();
							String email = read_string();
							String password = read_string();
							String admin_password = read_string();
							message_data = new HashMap<String, Object>(3);
							message_data.put("flags", new Integer(board_flags));
							message_data.put("category", new Integer(category));
							message_data.put("visits", new Integer(visits));
							message_data.put("visits_this_week", new Integer(visits_this_week));
							message_data.put("visits_prev_week", new Integer(visits_prev_week));
							message_data.put("visible", new Boolean(visible != 0));
							message_data.put("title", board_title);
							message_data.put("url", url);
							message_data.put("email", email);
							message_data.put("password", password);
							message_data.put("admin_password", admin_password);
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_BOARD_INFO, message_data));
							break;
						}
						case whiteboard_protocol.POINTER:	// Pointer
						{
							// The id is read first here, while the outgoing POINTER packet has no
							// id; the size byte is signed and the colour unsigned.
							int id = is.readInt();
							short x = is.readShort();
							short y = is.readShort();
							byte size = is.readByte();
							int col = is.readUnsignedByte();
							message_data = new HashMap<String, Object>(3);
							message_data.put("id", new Integer(id));
							message_data.put("x", new Integer(x));
							message_data.put("y", new Integer(y));
							message_data.put("size", new Integer(size));
							message_data.put("col", new Integer(col));
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_POINTER, message_data));
							break;
						}
						case whiteboard_protocol.CHECK_DOC_HOST:
							// The site string is always consumed; SHOW_ADVERT is sent only when it
							// equals one fixed host name.
							String site = read_string();
							if (site.equals("whiteboard.example")) gb.handler.sendMessage(Message.obtain(gb.handler, messages.SHOW_ADVERT));
							break;
						case whiteboard_protocol.PAN:	// Ignored packet with three shorts
							// The three shorts are read and thrown away only to keep the stream
							// aligned.
							is.readShort();
							is.readShort();
							is.readShort();
							break;
						case whiteboard_protocol.DISABLE_DRAW:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_DISABLE_DRAW));
							break;
						case whiteboard_protocol.ENABLE_DRAW:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_ENABLE_DRAW));
							break;
						case whiteboard_protocol.ENTER_BOARD:	// Board info
						{
							short num_users = is.readShort();
							byte board_flags = is.readByte();
							int our_id = -1;
							is_designer = false;
							// Bit 0x40 marks a designer, and only then does the packet carry our
							// own id; otherwise our_id stays -1.
							if ((board_flags & 0x40) != 0) {
								is_designer = true;
								our_id = is.readInt();
							}
							chat = (board_flags & 2) != 0;
							// The non-greedy pattern removes each tag separately, e.g. "<b>Art</b>
							// club" becomes "Art club".
							String board_title = read_string().replaceAll("\\<.*?>", ""); // Strip HTML tags
							// current_board_id is still 0 only when no connection has succeeded;
							// in that case the board is not reported to the UI.
							if (current_board_id != 0) {
								message_data = new HashMap<String, Object>(3);
								message_data.put("num_users", new Integer(num_users));
								message_data.put("flags", new Integer(board_flags));
								message_data.put("title", board_title);
								message_data.put("password", current_password);
								message_data.put("server_host", current_server_host);
								message_data.put("board_id", new Integer(current_board_id));
								message_data.put("our_id", new Integer(our_id));
								message_data.put("is_designer", new Boolean(is_designer));
								gb.handler.sendMessage(Message.obtain(gb.handler, messages.CONNECTED_TO_BOARD, message_data));
								// The saved chat name is written straight to os from this thread;
								// an empty saved name sends nothing.
								if (chat) {
									// Send our saved chat name
									String chat_name = gb.getPreferences(Context.MODE_PRIVATE).getString("name", "");
									if (!chat_name.equals("")) {
										os.writeByte(chat_protocol.CHANGE_NAME);
										os.writeUTF(chat_name);
									}
								}
							}
							break;
						}
						case whiteboard_protocol.ERROR:	// Error message from server
							// The server's error text is shown as it is, and the connection is
							// then closed.
							data_str = read_string();
							alert(gb.getString(R.string.error), data_str);
							disconnect();
							break;
						case whiteboard_protocol.TOO_MANY_USERS:
							alert(gb.getString(R.string.error), gb.getString(R.string.too_many_users));
							disconnect();
							break;
						case whiteboard_protocol.WRONG_PASSWORD:	// Password required
						{
							// The connection is closed first; the dialog then starts a new
							// connection with the password the user entered.
							disconnect();
							AlertDialog.Builder builder = new AlertDialog.Builder(gb);
							builder.setTitle(R.string.enter_password);
							final EditText input = new EditText(gb);
							input.setSingleLine(true);
							builder.setView(input);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String entered_password = input.getText().toString();
									// Retries the stored target with prompt_password true and
									// records current_* only on success.
									if (connect_to_server(connecting_to_server_host, connecting_to_board_id, entered_password, true)) {
										current_board_id = connecting_to_board_id;
										current_server_host = connecting_to_server_host;
										current_password = entered_password;
									}
									// The entered password is saved whether or not the retry
									// succeeded.
									SharedPreferences.Editor editor = gb.getPreferences(Context.MODE_PRIVATE).edit();
									editor.putString("password", entered_password);
									editor.commit();
								}
							});
							builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							});
							builder.show();
							break;
						}
						case whiteboard_protocol.IS_ADMIN:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_ADMIN));
							break;
						case whiteboard_protocol.DISABLE_CLEAR:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_DISABLE_CLEAR));
							break;
						case whiteboard_protocol.ENABLE_CLEAR:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_ENABLE_CLEAR));
							break;
						case whiteboard_protocol.DISABLE_LOAD:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_DISABLE_LOAD));
							break;
						case whiteboard_protocol.ENABLE_LOAD:
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_ENABLE_LOAD));
							break;
						case whiteboard_protocol.DELETE_ITEM:
							// Both ids are ints; MOVE_ITEM below adds a signed dx and dy short.
							int object_id = is.readInt();
							int original_item_id = is.readInt();
							message_data = new HashMap<String, Object>(3);
							message_data.put("id", new Integer(object_id));
							message_data.put("item_id", new Integer(original_item_id));
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_DELETE_ITEM, message_data));
							break;
						case whiteboard_protocol.MOVE_ITEM:
							object_id = is.readInt();
							original_item_id = is.readInt();
							short dx = is.readShort();
							short dy = is.readShort();
							message_data = new HashMap<String, Object>(3);
							message_data.put("id", new Integer(object_id));
							message_data.put("item_id", new Integer(original_item_id));
							message_data.put("dx", new Integer(dx));
							message_data.put("dy", new Integer(dy));
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_MOVE_ITEM, message_data));
							break;
						case chat_protocol.CHANGE_NAME: // Chat - info about another chat user
							// Name and address lengths come as two shorts before both byte runs;
							// only positive lengths are read.
							object_id = is.readInt();
							short name_length = is.readShort();
							short ip_length = is.readShort();
							String user_name = "";
							if (name_length > 0) user_name = read_string(name_length);
							String ip = "";
							if (ip_length > 0) ip = read_string(ip_length);
							message_data = new HashMap<String, Object>(3);
							message_data.put("id", new Integer(object_id));
							message_data.put("name", user_name);
							message_data.put("ip", ip);
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_CHANGE_NAME, message_data));
							break;
						case chat_protocol.CHAT_TO_ALL:
						case chat_protocol.CHAT_TO_USER:
						case chat_protocol.MESSAGE:	// Chat message
							int chat_id = 0;
							// Only CHAT_TO_ALL and CHAT_TO_USER carry the sender id; for MESSAGE
							// chat_id stays 0. The packet type is passed as arg2 so the UI can
							// tell the three apart.
							if (data != chat_protocol.MESSAGE) chat_id = is.readInt();
							data_str = read_string();
							gb.handler.sendMessage(Message.obtain(gb.handler, messages.RECEIVED_CHAT, chat_id, data, data_str));
							break;
						// Shape packets
						default:
							// Any type outside the shape range cannot be parsed, so the stream
							// cannot be resynced and the connection is dropped.
							if (data < whiteboard_protocol.MIN_PACKET || data > whiteboard_protocol.MAX_PACKET) {
								Log.e("Groupboard", "Unknown packet " + data + " received from server (last packet=" + last_good_pkt + ")");
								data_error();
								break;
							}
							int pkt_type = data;
							if (data == whiteboard_protocol.COMPRESSED_LINES || data == whiteboard_protocol.REMOVED_COMPRESSED_LINES) {
								// The count is a signed byte and is clamped to
								// MAX_COMPRESSED_DATA, but four coordinate pairs are always read
								// below whatever the count.
								byte num_points = is.readByte(); // Number of points in shape
								byte num_actual_points = num_points;
								if (num_actual_points > whiteboard_protocol.MAX_COMPRESSED_DATA) num_actual_points = whiteboard_protocol.MAX_COMPRESSED_DATA;	// Only handle up to 4 points
								object_id = is.readInt(); // Object ID
								original_item_id = -1;
								if (is_designer) { // Packet for designers includes an additional "original-item-ID" field
									original_item_id = is.readInt();
								}
								// Coordinates are signed byte offsets, so each lies in -128..127.
								int[] xcoords = new int[4];
								int[] ycoords = new int[4];
								for (int i=0;i<4;++i) {
									xcoords[i] = is.readByte();
									ycoords[i] = is.readByte();
								}
								int col = is.readUnsignedByte();
								String text = read_string();
								// A removed shape is still read in full to keep the stream
								// aligned, but nothing is sent to the UI.
								if (data != whiteboard_protocol.REMOVED_COMPRESSED_LINES) {
									CompressedShape compressed_shape = new CompressedShape(object_id, original_item_id, num_actual_points, xcoords, ycoords, col, text);
									// Queued for the current uptime, which behaves like a plain
									// send.
									if (gb != null && gb.handler != null) gb.handler.sendMessageAtTime(Message.obtain(gb.handler, messages.RECEIVED_COMPRESSED_LINES, compressed_shape), SystemClock.uptimeMillis());
									long current_time = System.currentTimeMillis();
									// At most one pause per PAUSE_TIME ms. It is skipped when the
									// UI has set need_more_data, and unlike the full-shape path it
									// does not end the pass.
									if (current_time - last_pause_time > PAUSE_TIME) {
										last_pause_time = current_time;
										try {
											synchronized(data_processed) {
												if (!gb.need_more_data) data_processed.wait(PAUSE_TIME);
											}
										} catch (InterruptedException exception) {}
									}
								}
							} else {
								// Full shape: flags byte, object id, the designer-only original
								// id, bounding box as four shorts, colour, text, and point data
								// for polygon types only.
								byte flags = is.readByte();
								object_id = is.readInt(); // Object ID
								original_item_id = -1;
								if (is_designer) { // Packet for designers includes an additional "original-item-ID" field
									original_item_id = is.readInt();
								}
								// Bounds
								short x = is.readShort();
								short y = is.readShort();
								short x2 = is.readShort();
								short y2 = is.readShort();
								int col = is.readUnsignedByte();
								String text = read_string();
								Path polygon = null;
								if (pkt_type == whiteboard_protocol.POLYGON || pkt_type == whiteboard_protocol.SOLID_POLYGON || pkt_type == whiteboard_protocol.HATCHED_POLYGON) {
									polygon = new Path();	// Polygon points
									// num_points counts every point including the first, e.g. 3
									// gives one moveTo and two lineTo calls, and close() adds the
									// edge back to the start.
									short num_points = is.readShort();
									polygon.moveTo(is.readShort(), is.readShort()); // Move to first point
									for (int i=0;i<num_points - 1;++i) polygon.lineTo(is.readShort(), is.readShort());
									polygon.close();
								}
								// REMOVED_ITEM packets are consumed but not forwarded.
								if (pkt_type != whiteboard_protocol.REMOVED_ITEM) {
									Shape shape = new Shape(pkt_type, flags, object_id, original_item_id, x, y, x2, y2, col, text, polygon);
									if (gb != null && gb.handler != null) gb.handler.sendMessageAtTime(Message.obtain(gb.handler, messages.RECEIVED_SHAPE, shape), SystemClock.uptimeMillis());
								}
								long current_time = System.currentTimeMillis();
								// Only pause after a certain amount of time
								if (current_time - last_pause_time > PAUSE_TIME || pkt_type == whiteboard_protocol.FILL) {
									try {
										synchronized(data_processed) {
											// Wait longer for packet type 64
											if (pkt_type == whiteboard_protocol.FILL) data_processed.wait(2000);
											else data_processed.wait(PAUSE_TIME);
										}
									} catch (InterruptedException exception) {}
									last_pause_time = current_time;
									// Ending the pass after a pause lets queued outgoing messages
									// run before more packets are read.
									pkts_this_time = MAX_PACKETS_PER_LOOP;	// Force us to get out of "for" loop
								}
							}
							break;
						}
						// Reached by every packet that left the switch, including the unknown-type
						// case after data_error.
						last_good_pkt = data;
					} // End of "for(packets" loop
				} catch (SocketTimeoutException e) {  
				} catch (OutOfMemoryError e) {
					// The board size is sent with the report; the connection is then dropped,
					// because the stream position is unknown.
					gb.report_out_of_memory("Out of memory in network thread", String.valueOf(gb.board_width) + "," + String.valueOf(gb.board_height));
					data_error();
				} catch (IOException e) {
					// disconnect closes the socket and makes a pending read fail; that is expected
					// and is only an error while still connected.
					if (connected) {
						Log.e("Groupboard", "Got IOException: " + e.toString());
						data_error();
					}
				}
				// Reposts with no delay, since data may still be waiting after a capped pass or a
				// pause.
				if (running) { handler.post(server_read); } // Call ourselves again to see if server has data waiting
			}
		};

		// The first pass runs once Looper.loop() starts processing this thread's queue.
		handler.post(server_read); // Start reading server messages
		// Blocks here, handling UI messages and server_read passes, until stop_running quits the
		// Looper.
		Looper.loop();
		// With running false, disconnect below sends no message to the UI.
		running = false;
		disconnect();
		Log.d("Groupboard", "Network thread exiting");
		// Drops the reference to the activity so it is not held after the thread ends.
		gb = null;
	}	// end of run()

	/**
	 * Assigned in run() and reposted by itself; handler.post needs the same instance each time.
	 */
	Runnable server_read = null;

	// Read a string prefixed with its length in bytes
	private String read_string()
	{
		// Returns "" when the length cannot be read, so the caller continues even though the
		// stream may be out of step.
		String str = "";
		int string_size;
		try {
			// Unsigned, so the length is 0..65535 bytes.
			string_size = is.readUnsignedShort(); // Read string with length
			str = read_string(string_size);
		} catch (IOException e) {}
		return str;
	}
	/**
	 * Reads exactly string_size bytes and decodes them as UTF-8. Zero or negative sizes read
	 * nothing and return "".
	 */
	private String read_string(int string_size)
	{
		byte[] ba;
		int bytes_read;
		String str = "";
		if (string_size > 0) {
			try {
				bytes_read = 0;
				ba = new byte[string_size];
				while (bytes_read < string_size) {
					// read may return fewer bytes than asked, so it loops until the count is met.
					int new_bytes = is.read(ba, bytes_read, string_size - bytes_read);
					// End of stream returns "" at once; the bytes already read are discarded.
					if (new_bytes == -1) return "";
					bytes_read += new_bytes;
				}
				// Decoded with byteArrayToCharArray below, so malformed bytes become U+FFFD
				// instead of throwing.
				str = new String(byteArrayToCharArray(ba));
			} catch (IOException e) {
				Log.e("Groupboard", "Got IOException while reading string: " + e.toString() + "(string_size=" + string_size);
			}
		}
		return str;
	}
	/**
	 * Encodes with DataOutputStream's modified UTF-8. Returns null for null, which makes the
	 * length() calls in the callers throw.
	 */
	private String string_to_utf(String s)
	{ // Encode a string as modified UTF-8, returned as one char per byte
		if (s == null) return null;
		if (bytes_out == null) {
			bytes_out = new ByteArrayOutputStream();
		}
		if (data_out == null) data_out = new DataOutputStream(bytes_out);
		// Reset so only this string's bytes are in the buffer.
		bytes_out.reset();
		try {
			data_out.writeUTF(s);
		} catch (IOException e) { }
		// The hibyte-0 String constructor makes one char per byte from offset 2, so the result can
		// be written back with writeBytes; e.g. "é" gives 00 02 C3 A9 and returns the chars 0xC3
		// and 0xA9.
		byte[] ba = bytes_out.toByteArray();
		// Skip the two length bytes written by writeUTF
		return new String(ba, 0, 2, ba.length - 2);
	}
		
	// Helper function to convert UTF-8 byte[] to char[]
	public static char[] byteArrayToCharArray(byte[] src) {
		// Decodes UTF-8 into at most src.length chars. No sequence makes more chars than it
		// consumes bytes, so dst never overflows. Multi-byte sequences shrink the output, which is
		// copied to the exact size at the end.
		char[] dst = new char[src.length];
		byte b, b1;
		int off = 0;
		final int limit = off + src.length;
		int dp = 0;
		decode: while (off < limit) {
			b1 = src[off++];
			// A single byte below 0x80 is ASCII and maps straight to a char.
			if ((b1 & 0x80) == 0x00) {
				dst[dp++] = (char) (b1 & 0xFF);
				continue;
			}
			// Accepts lead bytes for sequences of 2 to 6 bytes. Anything else, including a stray
			// continuation byte, becomes one replacement char.
			if ((b1 & 0xE0) == 0xC0 || (b1 & 0xF0) == 0xE0
					|| (b1 & 0xF8) == 0xF0 || (b1 & 0xFC) == 0xF8
					|| (b1 & 0xFE) == 0xFC) {
				// utfCount is the number of continuation bytes still to read: 1 for a 110xxxxx
				// lead, up to 5 for 1111110x.
				int utfCount = 1;
				if ((b1 & 0xF0) == 0xE0)
					utfCount = 2;
				else if ((b1 & 0xF8) == 0xF0)
					utfCount = 3;
				else if ((b1 & 0xFC) == 0xF8)
					utfCount = 4;
				else if ((b1 & 0xFE) == 0xFC)
					utfCount = 5;
				// A sequence cut off by the end of the array becomes one replacement char, and the
				// remaining bytes are then decoded as new leads.
				if (off + utfCount <= limit) {
					// The mask keeps the lead's payload bits: 0x1F for 2-byte, 0x0F for 3-byte,
					// 0x07 for 4-byte. E.g. C3 A9: c = 0x03, then (0x03 << 6) | 0x29 = 0xE9, which
					// is "é".
					int c = b1 & (0x1f >> (utfCount - 1));
					int i = 0;
					while (i < utfCount) {
						b = src[off++];
						if ((b & 0xC0) != 0x80) {
							// Not a continuation byte: emit a replacement and re-read this byte
							dst[dp++] = REPLACEMENT_CHAR;
							// Stepping back makes the byte that broke the sequence be decoded
							// again as a possible lead.
							off--;
							continue decode;
						}
						c = (c << 6) | (b & 0x3F);
						i++;
					}
					// Surrogate values are accepted only from 3-byte sequences, the form modified
					// UTF-8 uses for each half of a supplementary character.
					if (utfCount != 2 && c >= 0xD800 && c <= 0xDFFF) {
						dst[dp++] = REPLACEMENT_CHAR;
					} else if (c > 0x10FFFF) {
						dst[dp++] = REPLACEMENT_CHAR;
					} else if (c < 0x10000) {
						dst[dp++] = (char) c;
					} else {
						// Encode as a surrogate pair
						dst[dp++] = (char) (0xD800 | (0xFFFF & (((c >> 16) & 0x1F) - 1)) << 6 | ((c & 0xFFFF) >> 10));
						dst[dp++] = (char) (0xDC00 + (c & 0x3FF));
					}
				} else {
					// Too few bytes left for the announced sequence length.
					dst[dp++] = REPLACEMENT_CHAR;
				}
			} else {
				dst[dp++] = REPLACEMENT_CHAR;
			}
		}
		// Trims dst when multi-byte sequences made fewer chars than there were input bytes.
		if (dp != dst.length) {
			char[] result = new char[dp];
			System.arraycopy(dst, 0, result, 0, dp);
			return result;
		}
		return dst;
	}

}
