// Stand-in for the board server, which can't be had here: a small working replacement. It speaks the
// client's board protocol (port lookup on 41211, one port per board), serves images, board lists and free
// board registration over HTTP on port 80 and relays the tunnel. Start: java stubs/server/BoardServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoardServer
{
	static final int LOOKUP_PORT = 41211, HTTP_PORT = 80;
	static final Object lock = new Object();	// guards every board, user, picture, image and session
	static ArrayList<Board> boards = new ArrayList<Board>();
	static TreeMap<String, byte[]> images = new TreeMap<String, byte[]>();
	static HashMap<String, Session> sessions = new HashMap<String, Session>();
	static Set<Closeable> socks = Collections.synchronizedSet(new HashSet<Closeable>());
	static List<Thread> acceptors = Collections.synchronizedList(new ArrayList<Thread>());
	static HttpServer http;
	static ExecutorService pool;
	static int next_user, next_picture, next_session;

	static class Board {
		int id, port, flags, category, max_users, visits, week;
		String title, url = "", email = "", password, admin_password;
		boolean chat, designer, free, visible = true, no_draw, no_clear, no_load;
		ArrayList<Client> users = new ArrayList<Client>();
		ArrayList<Item> items = new ArrayList<Item>();
		ArrayList<String> bans = new ArrayList<String>();
		ArrayList<Picture> pictures = new ArrayList<Picture>();
	}
	static class Client { Board b; Socket s; OutputStream out; int id; String name = "", ip; boolean admin; }
	static class Item implements Cloneable {
		int tool, size, id, item_id, x, y, w, h, col;
		byte[] steps;	// compressed lines (tool 40): n, then 4 x (dx, dy)
		String text;
		Item copy() { try { return (Item)clone(); } catch (CloneNotSupportedException e) { return this; } }
	}
	static class Picture { String file, title, author, ip; ArrayList<Item> items = new ArrayList<Item>(); }
	static class Session { Socket s; ByteArrayOutputStream buf = new ByteArrayOutputStream(); boolean closed; }

	// Builds a packet: big-endian numbers, strings as unsigned short byte length + UTF-8
	static class P {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		P b(int v) { bo.write(v); return this; }
		P s(int v) { bo.write(v >> 8); bo.write(v); return this; }
		P i(int v) { s(v >> 16); return s(v); }
		P raw(byte[] x) { bo.write(x, 0, x.length); return this; }
		P str(String t) { byte[] x = utf8(t); return s(x.length).raw(x); }
		byte[] get() { return bo.toByteArray(); }
	}
	static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	public static void main(String[] args) throws IOException
	{
		stop();
		String file = args.length > 0 ? args[0] : "stubs/server/boards.txt";
		String dir = args.length > 1 ? args[1] : "stubs/server/images";
		try {
			synchronized (lock) {
				for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
					if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
					String[] f = (line + "|||||").split("\\|", -1);
					add_board(Integer.parseInt(f[0].trim()), f[1], f[2], f[3], f[4], f[5].trim().isEmpty() ? 20 : Integer.parseInt(f[5].trim()));
				}
				File[] list = new File(dir).listFiles();
				if (list != null) for (File i : list) if (i.isFile()) images.put(i.getName(), Files.readAllBytes(i.toPath()));
			}
			ServerSocket lookup = listen(LOOKUP_PORT);
			acceptors.add(start(() -> accept_loop(lookup, null)));
			http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 50);
			http.createContext("/", BoardServer::http);
			pool = Executors.newCachedThreadPool();
			http.setExecutor(pool);
			http.start();
		} catch (IOException | RuntimeException e) { stop(); throw e; }
		System.out.println("BoardServer: port lookup on " + LOOKUP_PORT + ", " + boards.size() + " boards on ports the system picks, HTTP on " + HTTP_PORT + ", boards file " + file + ", " + images.size() + " images from " + dir);
	}

	// Closes every socket, tunnel session and the HTTP server and forgets all state
	public static void stop()
	{
		HttpServer h = http;
		ExecutorService p = pool;
		if (h != null) h.stop(0);
		if (p != null) p.shutdownNow();
		synchronized (lock) {
			http = null;
			pool = null;
			for (Closeable c : new ArrayList<Closeable>(socks)) close(c);
			boards = new ArrayList<Board>();
			images = new TreeMap<String, byte[]>();
			sessions = new HashMap<String, Session>();
			next_user = next_picture = next_session = 0;
		}
		// A closed port is free again only once its accept loop has left accept()
		for (Thread t : new ArrayList<Thread>(acceptors)) {
			try { t.join(2000); } catch (InterruptedException e) {}
		}
		acceptors.clear();
	}

	static Board add_board(int id, String title, String password, String admin_password, String flags, int max_users) throws IOException
	{
		Board b = new Board();
		b.id = id;
		b.title = title;
		b.password = password;
		b.admin_password = admin_password;
		b.chat = flags.contains("c");
		b.designer = flags.contains("d");
		b.free = flags.contains("f");
		b.flags = (b.chat ? 2 : 0) | (b.designer ? 0x40 : 0);
		b.max_users = max_users;
		ServerSocket ss = listen(0);		// a free port, which no client connection holds
		b.port = ss.getLocalPort();
		boards.add(b);
		acceptors.add(start(() -> accept_loop(ss, b)));
		return b;
	}

	static ServerSocket listen(int port) throws IOException
	{
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(port), 50);
		socks.add(ss);
		return ss;
	}

	static Thread start(Runnable r)
	{
		Thread t = new Thread(r, "BoardServer");
		t.start();
		return t;
	}

	static void close(Closeable c)
	{
		socks.remove(c);
		try { if (c != null) c.close(); } catch (IOException e) {}
	}

	// Sends our last bytes, then waits briefly for the other side to close first
	static void finish(Socket s)
	{
		try {
			s.shutdownOutput();
			s.setSoTimeout(2000);
			while (s.getInputStream().read() >= 0) ;
		} catch (IOException e) {}
		close(s);
	}

	static void accept_loop(ServerSocket ss, Board b)
	{
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				socks.add(s);
				start(() -> {
					try {
						if (b == null) lookup(s);
						else serve(b, s);
					} catch (IOException e) {}
					close(s);
				});
			} catch (IOException e) {}
		}
	}

	static Board find(int id)
	{
		synchronized (lock) { for (Board b : boards) if (b.id == id) return b; }
		return null;
	}

	static void lookup(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		if (in.readUnsignedByte() != 8) return;
		in.readShort();
		Board b = find(in.readInt());
		in.readByte();
		if (b == null) return;
		s.getOutputStream().write(new P().b(39).s(2).s(b.port).get());
		finish(s);
	}

	static void send(Client c, byte[] p)
	{
		synchronized (c) {
			try { c.out.write(p); c.out.flush(); } catch (IOException e) { close(c.s); }
		}
	}
	static void others(Client c, byte[] p) { for (Client o : c.b.users) if (o != c) send(o, p); }
	static void all(Board b, byte[] p) { for (Client o : b.users) send(o, p); }

	static byte[] user_info(Client o, boolean to_admin)
	{
		byte[] name = utf8(o.name), ip = to_admin ? utf8(o.ip) : new byte[0];
		return new P().b(70).i(o.id).s(name.length).s(ip.length).raw(name).raw(ip).get();
	}

	static byte[] item_bytes(Item it, boolean designer)
	{
		P p = new P().b(it.tool);
		if (it.tool == 40) {
			p.b(it.steps[0]).i(it.id);
			if (designer) p.i(it.item_id);
			p.raw(Arrays.copyOfRange(it.steps, 1, 9)).b(it.col);
		} else {
			p.b(it.size).i(it.id);
			if (designer) p.i(it.item_id);
			p.s(it.x).s(it.y).s(it.w).s(it.h).b(it.col);
		}
		return p.str(it.text).get();
	}

	// Bytes the client wrote with writeBytes of modified UTF-8, without a length
	static String mutf(DataInputStream in, int len) throws IOException
	{
		byte[] x = new byte[len];
		in.readFully(x);
		try { return new DataInputStream(new ByteArrayInputStream(new P().s(len).raw(x).get())).readUTF(); }
		catch (IOException e) { return new String(x, StandardCharsets.UTF_8); }
	}

	static void serve(Board b, Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		Client c = new Client();
		c.b = b;
		c.s = s;
		c.out = s.getOutputStream();
		c.ip = s.getInetAddress().getHostAddress();
		c.out.write(2);
		if (in.readUnsignedByte() != 15) return;
		in.readInt();
		String pw = in.readUTF();
		byte[] refuse = null;
		synchronized (lock) {
			c.admin = !b.admin_password.isEmpty() && pw.equals(b.admin_password);
			if (b.bans.contains(c.ip)) refuse = new P().b(17).str("You are banned from this board").get();
			else if (!c.admin && !b.password.isEmpty() && !pw.equals(b.password)) refuse = new byte[] { 19 };
			else if (b.users.size() >= b.max_users) refuse = new byte[] { 18 };
		}
		if (refuse != null) {
			send(c, refuse);
			finish(s);
			return;
		}
		synchronized (lock) {
			c.id = ++next_user;
			b.visits++;
			b.week++;
			P p = new P().b(16).s(b.users.size()).b((b.chat ? 2 : 0) | (b.designer ? 0x40 : 0));
			if (b.designer) p.i(c.id);
			p.str(b.title);
			if (c.admin) p.b(30);
			if (b.free) p.b(51).str("whiteboard.example");
			if (!c.admin && b.no_draw) p.b(38);
			if (!c.admin && b.no_clear) p.b(31);
			if (!c.admin && b.no_load) p.b(43);
			for (Client o : b.users) if (!o.name.isEmpty()) p.raw(user_info(o, c.admin));
			if (b.chat) p.b(74).str("Welcome to " + b.title);
			for (Item it : b.items) p.raw(item_bytes(it, b.designer));
			send(c, p.get());
			all(b, new P().b(6).i(c.id).get());
			b.users.add(c);
		}
		try {
			while (handle(c, in.readUnsignedByte(), in)) ;
		} catch (IOException e) {
		} finally {
			synchronized (lock) { if (b.users.remove(c)) all(b, new P().b(7).i(c.id).get()); }
		}
	}

	// Shape codes: anything 1..69 that is neither a command nor a code that clients read another way
	static boolean is_shape(int code) { return code >= 1 && code <= 69 && " 6 7 15 16 17 18 19 22 25 27 30 36 47 48 51 53 67 68 69 ".indexOf(" " + code + " ") < 0; }

	// Handles one packet from a joined client; false closes the client
	static boolean handle(Client c, int code, DataInputStream in) throws IOException
	{
		Board b = c.b;
		synchronized (lock) { if (!b.users.contains(c)) return false; }	// banned or dropped meanwhile
		switch (code) {
		case 40: {
			Item it = new Item();
			it.tool = 40;
			it.id = c.id;
			it.steps = new byte[9];
			in.readFully(it.steps);
			it.col = in.readUnsignedByte();
			it.item_id = b.designer ? in.readInt() : -1;
			it.text = in.readUTF();
			synchronized (lock) { if (c.admin || !b.no_draw) { b.items.add(it); others(c, item_bytes(it, b.designer)); } }
			break;
		}
		case 5:
			synchronized (lock) { if (c.admin || !b.no_clear) { b.items.clear(); others(c, new byte[] { 5 }); } }
			break;
		case 8: {
			int tlen = in.readUnsignedShort(), nlen = in.readUnsignedShort();
			Picture p = new Picture();
			p.title = mutf(in, tlen);
			p.author = mutf(in, nlen);
			p.ip = c.ip;
			synchronized (lock) {
				p.file = "picture" + (++next_picture) + ".gbd";
				for (Item it : b.items) p.items.add(it.copy());
				b.pictures.add(p);
			}
			break;
		}
		case 24:
			synchronized (lock) { for (Picture p : b.pictures) send(c, new P().b(25).str(p.file).str(p.title).str(p.author).str(p.ip).get()); }
			break;
		case 26:
			synchronized (lock) {
				for (String f : images.keySet()) send(c, new P().b(27).str(f.lastIndexOf('.') > 0 ? f.substring(0, f.lastIndexOf('.')) : f).str(f).get());
			}
			break;
		case 9: {
			String file = in.readUTF();
			synchronized (lock) {
				if (!c.admin && b.no_load) break;
				for (Picture p : b.pictures) if (p.file.equals(file)) {
					b.items = new ArrayList<Item>();
					P out = new P();
					for (Item it : p.items) { b.items.add(it.copy()); out.raw(item_bytes(it, b.designer)); }
					all(b, out.get());
					break;
				}
			}
			break;
		}
		case 28:
		case 29: {
			String file = in.readUTF();
			synchronized (lock) {
				if (!c.admin) break;
				if (code == 29) images.remove(file);
				else b.pictures.removeIf(p -> p.file.equals(file));
			}
			break;
		}
		case 49: {
			int x = in.readShort(), y = in.readShort(), size = in.readByte(), col = in.readByte();
			synchronized (lock) { others(c, new P().b(49).i(c.id).s(x).s(y).b(size).b(col).get()); }
			break;
		}
		case 45:
		case 46: {
			int id = in.readInt(), item_id = in.readInt(), dx = code == 46 ? in.readShort() : 0, dy = code == 46 ? in.readShort() : 0;
			synchronized (lock) {
				if (code == 45) b.items.removeIf(it -> it.id == id && it.item_id == item_id);
				else for (Item it : b.items) if (it.id == id && it.item_id == item_id && it.tool != 40) { it.x += dx; it.y += dy; }
				P p = new P().b(code).i(id).i(item_id);
				if (code == 46) p.s(dx).s(dy);
				others(c, p.get());
			}
			break;
		}
		case 38: case 39: case 31: case 32: case 43: case 44:
			synchronized (lock) {
				if (!c.admin) break;
				if (code == 38 || code == 39) b.no_draw = code == 38;
				else if (code == 31 || code == 32) b.no_clear = code == 31;
				else b.no_load = code == 43;
				for (Client o : b.users) if (!o.admin) send(o, new byte[] { (byte)code });
			}
			break;
		case 35:
			synchronized (lock) {
				if (c.admin) send(c, new P().b(36).i(b.flags).i(b.category).i(b.visits).i(b.week).i(0).b(b.visible ? 1 : 0)
					.str(b.title).str(b.url).str(b.email).str(b.password).str(b.admin_password).get());
			}
			break;
		case 37: {
			int flags = in.readInt();
			int[] len = new int[5];
			String[] s = new String[5];
			for (int i = 0; i < 5; ++i) len[i] = in.readUnsignedShort();
			for (int i = 0; i < 5; ++i) s[i] = mutf(in, len[i]);
			boolean visible = in.readByte() != 0;
			int category = in.readInt();
			synchronized (lock) {
				if (!c.admin) break;
				b.flags = flags;
				b.title = s[0];
				b.url = s[1];
				b.email = s[2];
				b.password = s[3];
				b.admin_password = s[4];
				b.visible = visible;
				b.category = category;
			}
			break;
		}
		case 21:
			synchronized (lock) { if (c.admin) send(c, new P().b(22).str(String.join(":", b.bans)).get()); }
			break;
		case 23: {
			String list = in.readUTF();
			synchronized (lock) {
				if (!c.admin) break;
				b.bans = new ArrayList<String>();
				for (String a : list.split(":")) if (!a.trim().isEmpty()) b.bans.add(a.trim());
			}
			break;
		}
		case 74: {
			int id = in.readInt();
			in.readUTF();
			synchronized (lock) {
				if (!c.admin) break;
				for (Client o : b.users) if (o.id == id) {
					if (!b.bans.contains(o.ip)) b.bans.add(o.ip);
					send(o, new P().b(17).str("You have been banned").get());
					try { o.s.shutdownOutput(); } catch (IOException e) {}
					b.users.remove(o);
					all(b, new P().b(7).i(o.id).get());
					break;
				}
			}
			break;
		}
		case 70: {
			String name = in.readUTF();
			synchronized (lock) {
				if (!b.chat) break;
				c.name = name;
				for (Client o : b.users) send(o, user_info(c, o.admin));		// the user too, to name its own lines
			}
			break;
		}
		case 71: {
			String text = in.readUTF();
			synchronized (lock) { if (b.chat) all(b, new P().b(71).i(c.id).str(text).get()); }
			break;
		}
		case 72: {
			int to = in.readInt();
			String text = in.readUTF();
			synchronized (lock) { if (b.chat) for (Client o : b.users) if (o.id == to) send(o, new P().b(72).i(c.id).str(text).get()); }
			break;
		}
		case 73:	// private chat request: nothing to do here
			in.readInt();
			break;
		default: {
			if (!is_shape(code)) return false;
			Item it = new Item();
			it.tool = code;
			it.id = c.id;
			it.size = in.readByte();
			it.x = in.readShort();
			it.y = in.readShort();
			it.w = in.readShort();
			it.h = in.readShort();
			it.col = in.readUnsignedByte();
			it.item_id = b.designer ? in.readInt() : -1;
			it.text = in.readUTF();
			synchronized (lock) { if (c.admin || !b.no_draw) { b.items.add(it); others(c, item_bytes(it, b.designer)); } }
		}
		}
		return true;
	}

	// ---- HTTP: images, board lists, free board registration, tunnel relay

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}
	static void reply(HttpExchange ex, int status, String text) throws IOException { reply(ex, status, "text/plain; charset=utf-8", utf8(text)); }

	static void http(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			HashMap<String, String> q = new HashMap<String, String>();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/java/") && path.length() > 6) {
				String f = path.substring(6);
				if (method.equals("PUT") || method.equals("POST")) {
					synchronized (lock) { images.put(f, body); }
					reply(ex, 200, "stored " + f);
					return;
				}
				byte[] img;
				synchronized (lock) { img = images.get(f); }
				String l = f.toLowerCase(Locale.ROOT);
				if (img == null) reply(ex, 404, "no such image");
				else reply(ex, 200, l.endsWith(".png") ? "image/png" : l.endsWith(".gif") ? "image/gif"
					: l.endsWith(".jpg") || l.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", img);
			} else if (path.equals("/mp/inusexml.cgi")) reply(ex, 200, "text/xml", list(0, ""));
			else if (path.equals("/boardlist/top100boards.xml")) reply(ex, 200, "text/xml", list(1, ""));
			else if (path.equals("/mp/search.cgi")) reply(ex, 200, "text/xml", list(2, q.getOrDefault("keywords", "").trim()));
			else if (path.equals("/mp/newboard.cgi")) {
				String title = q.getOrDefault("title", "").trim();
				Board b;
				synchronized (lock) {
					int id = 1;
					for (Board o : boards) id = Math.max(id, o.id + 1);
					b = add_board(id, title.isEmpty() ? "Free board" : title, "", "", "cf", 20);
				}
				reply(ex, 200, "" + b.id);
			} else if (path.startsWith("/tunnel/")) tunnel(ex, path.substring(8), q, body);
			else reply(ex, 404, "not found");
		} catch (IOException | RuntimeException e) {
			try { reply(ex, 500, e.toString()); } catch (IOException | RuntimeException e2) {}
		} finally {
			ex.close();
		}
	}

	static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	// mode 0: boards in use, 1: by visits this week, 2: title search
	static byte[] list(int mode, String keywords)
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results>\n");
		String k = keywords.toLowerCase(Locale.ROOT);
		synchronized (lock) {
			ArrayList<Board> l = new ArrayList<Board>();
			for (Board b : boards) if (b.visible && (mode != 0 || b.users.size() > 0) && (mode != 2 || b.title.toLowerCase(Locale.ROOT).contains(k))) l.add(b);
			if (mode == 1) l.sort((a, b) -> b.week - a.week);
			for (int i = 0; i < l.size() && i < 100; ++i) {
				Board b = l.get(i);
				sb.append("<board><id>" + b.id + "</id><title>" + xml(b.title) + "</title><num_users>" + b.users.size()
					+ "</num_users><visits_per_week>" + b.week + "</visits_per_week></board>\n");
			}
		}
		return utf8(sb.append("</results>\n").toString());
	}

	// POST /tunnel/open?port=N -> session id; POST /tunnel/<id> (body: bytes for the target) -> bytes the
	// target sent since the last exchange, 404 once it has closed; POST /tunnel/<id>/close ends the session
	static void tunnel(HttpExchange ex, String what, Map<String, String> q, byte[] body) throws IOException
	{
		if (what.equals("open")) {
			int port = Integer.parseInt(q.getOrDefault("port", "0"));
			boolean ok = port == LOOKUP_PORT;
			synchronized (lock) { for (Board b : boards) ok |= b.port == port; }
			if (!ok) { reply(ex, 403, "port not allowed"); return; }
			Session se = new Session();
			se.s = new Socket();
			socks.add(se.s);
			try { se.s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 3000); }
			catch (IOException e) { close(se.s); throw e; }
			String id;
			synchronized (lock) { id = "" + (++next_session); sessions.put(id, se); }
			start(() -> {
				byte[] buf = new byte[4096];
				try {
					InputStream in = se.s.getInputStream();
					for (int n; (n = in.read(buf)) >= 0; ) synchronized (se) { se.buf.write(buf, 0, n); }
				} catch (IOException e) {}
				synchronized (se) { se.closed = true; }
			});
			reply(ex, 200, id);
			return;
		}
		boolean end = what.endsWith("/close");
		String id = end ? what.substring(0, what.length() - 6) : what;
		Session se;
		synchronized (lock) { se = sessions.get(id); }
		if (se == null) { reply(ex, 404, "no such session"); return; }
		if (!end && body.length > 0) try { se.s.getOutputStream().write(body); } catch (IOException e) {}
		byte[] got;
		synchronized (se) {
			got = se.buf.toByteArray();
			se.buf.reset();
			end |= got.length == 0 && se.closed;
		}
		if (end) {
			synchronized (lock) { sessions.remove(id); }
			close(se.s);
			reply(ex, what.endsWith("/close") ? 200 : 404, "closed");
		} else reply(ex, 200, "application/octet-stream", got);
	}
}
