package com.ralrevo.groupboard;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Tunnelling: carries the board protocol over HTTP requests to the board host's relay, for networks that
// let only web traffic through. POST /tunnel/open?port=N opens a session to that port and answers its id;
// POST /tunnel/<id> sends what was written and answers what the server sent since the last exchange
// (404 once the server has closed); POST /tunnel/<id>/close ends the session.
class tunnel
{
	private static final int POLL_TIME = 100;		// get() asks the relay at most this often (ms)
	private static final int READ_POLL_TIME = 25;	// a blocked read asks this often (ms)
	private static final int READ_TIMEOUT = 15000;	// a blocked read gives up after this (ms)
	private NetworkThread nt;
	private String base;	// http://host:port/tunnel/<id>
	private volatile boolean open = false;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();	// written, not yet posted
	private byte[] received = new byte[0];	// from the server, not yet read
	private int received_pos = 0;
	private long last_post = 0;

	tunnel(NetworkThread nt) { this.nt = nt; }

	boolean open(String host, int http_port, int target_port)
	{
		try {
			byte[] id = request("http://" + host + ":" + http_port + "/tunnel/open?port=" + target_port, new byte[0]);
			if (id == null || id.length == 0) return false;
			base = "http://" + host + ":" + http_port + "/tunnel/" + new String(id, "UTF-8").trim();
			open = true;
		} catch (IOException e) {
			open = false;
		}
		return open;
	}

	boolean is_open() { return open || ready() > 0; }

	private int ready() { return received.length - received_pos; }

	// One POST; the answer's body, or null when the relay says the session is gone
	private static byte[] request(String url, byte[] body) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
		try {
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			c.setUseCaches(false);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
			if (c.getResponseCode() != 200) return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) got.write(buf, 0, n);
			in.close();
			return got.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	// Send the pending output and keep what comes back
	private void exchange() throws IOException
	{
		if (!open) throw new EOFException("tunnel closed");
		byte[] out = pending.toByteArray();
		pending.reset();
		last_post = System.currentTimeMillis();
		byte[] got;
		try {
			got = request(base, out);
		} catch (IOException e) {
			open = false;
			throw e;
		}
		if (got == null) {
			open = false;
			throw new EOFException("tunnel closed by the server");
		}
		if (got.length > 0) {
			byte[] all = new byte[ready() + got.length];
			System.arraycopy(received, received_pos, all, 0, ready());
			System.arraycopy(got, 0, all, ready(), got.length);
			received = all;
			received_pos = 0;
		}
	}

	void post()
	{
		try { if (open) exchange(); } catch (IOException e) {}
	}

	// Bytes from the server ready to read; asks the relay at most every POLL_TIME ms (or waits up to wait ms)
	int get(int wait)
	{
		long end = System.currentTimeMillis() + wait;
		while (ready() == 0 && open) {
			long now = System.currentTimeMillis();
			if (now - last_post >= (wait > 0 ? READ_POLL_TIME : POLL_TIME)) post();
			else if (wait <= 0) {
				sleep(5);	// get(0) is called in a tight loop: don't spin
				break;
			}
			if (ready() > 0 || now >= end) break;
			sleep(READ_POLL_TIME);
		}
		return ready();
	}

	private static void sleep(int ms)
	{
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}

	void close()
	{
		if (!open) return;
		open = false;
		final String url = base + "/close";
		// Not on the caller's thread: cancel_connect() closes from the UI thread
		new Thread() {
			public void run() {
				try { request(url, new byte[0]); } catch (IOException e) {}
			}
		}.start();
	}

	OutputStream getOutputStream()
	{
		return new OutputStream() {
			public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }
			public void write(byte[] b, int off, int len) throws IOException {
				if (!open) throw new IOException("tunnel closed");
				pending.write(b, off, len);
				if (nt != null && nt.handler != null) nt.schedule_post();
			}
		};
	}

	InputStream getInputStream()
	{
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				read(b, 0, 1);
				return b[0] & 0xff;
			}
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) return 0;
				long end = System.currentTimeMillis() + READ_TIMEOUT;
				for (int tries = 0; ready() == 0; ++tries) {
					if (System.currentTimeMillis() > end) throw new IOException("tunnel read timed out");
					if (tries > 0) sleep(READ_POLL_TIME);
					exchange();	// posts any pending output too
				}
				int n = Math.min(len, ready());
				System.arraycopy(received, received_pos, b, off, n);
				received_pos += n;
				return n;
			}
			public int available() { return ready(); }
		};
	}
}
