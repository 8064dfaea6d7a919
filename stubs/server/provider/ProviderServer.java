// Stand-in for the TV provider's SOAP server (subscriber, PVR and EPG services), which can't be had
// here. HTTPS on 127.0.0.1:443; its data comes from stubs/provider-data.txt. It checks credentials,
// serves the channels and the EPG, and keeps each account's recordings and schedulings in memory.
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProviderServer {
	/** Programmes are laid on this many days before and after today. */
	static final int DAYS_AROUND = 6;

	static class Account {
		String id, code;
		int streams;
		long diskTotal, diskFree, paddingBefore, paddingAfter;
		boolean boxAnswers;
		Map<Long, String[]> recordings = new LinkedHashMap<>();
		Map<Long, String[]> schedulings = new LinkedHashMap<>();
	}

	final Map<String, Account> accounts = new HashMap<>();
	final List<String[]> channels = new ArrayList<>();
	/** Each programme: channelId, id, startDate, stopDate, title, short, long. */
	final List<String[]> programs = new ArrayList<>();
	private long nextId = 1000;
	private HttpsServer server;

	public ProviderServer(String dataFile) throws IOException {
		List<String[]> plan = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split(" ", 2);
			if (line.startsWith("#") || f.length < 2) {
				continue;
			}
			String[] w = f[1].split(" ");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.id = w[0];
				a.code = w[1];
				a.streams = Integer.parseInt(w[2]);
				a.diskTotal = Long.parseLong(w[3]);
				a.diskFree = Long.parseLong(w[4]);
				a.paddingBefore = Long.parseLong(w[5]);
				a.paddingAfter = Long.parseLong(w[6]);
				a.boxAnswers = w[7].equals("yes");
				accounts.put(a.id, a);
			} else if (f[0].equals("channel")) {
				String[] c = f[1].split(" ");
				channels.add(new String[] { c[0], f[1].substring(c[0].length() + 1, f[1].lastIndexOf(' ')), c[c.length - 1] });
			} else if (f[0].equals("program")) {
				plan.add(f[1].split(" ", 4));
			} else if (f[0].equals("recording")) {
				String[] r = f[1].split(" ", 7);
				String[] text = r[6].split("\\|");
				accounts.get(r[0]).recordings.put(Long.parseLong(r[1]), new String[] { r[2], text[0], text[1],
						date(Integer.parseInt(r[3]), r[4], 0), String.valueOf(Integer.parseInt(r[5]) * 60) });
			}
		}
		for (int day = -DAYS_AROUND; day <= DAYS_AROUND; day++) {
			int index = 0;
			for (String[] p : plan) {
				String[] text = p[3].split("\\|");
				long id = Long.parseLong(p[0]) * 100000 + (day + DAYS_AROUND) * 100 + index++;
				programs.add(new String[] { p[0], String.valueOf(id), date(day, p[1], 0),
						date(day, p[1], Integer.parseInt(p[2])), text[0], text[1], text[2] });
			}
		}
	}

	/** Local time HH:mm on today + day, plus minutes, as the services write dates (GMT). */
	static String date(int day, String localTime, int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(localTime.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(localTime.substring(3, 5)));
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.DATE, day);
		c.add(Calendar.MINUTE, minutes);
		return format(c.getTime());
	}

	static String format(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm':00.000Z'");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	static long parse(String date) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return f.parse(date).getTime();
		} catch (Exception e) {
			throw new IllegalArgumentException(date);
		}
	}

	public void start() throws Exception {
		String keystore = System.getProperty("stub.keystore", "target/stub.jks");
		char[] pass = System.getProperty("stub.pass", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/soap/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element env = dbf.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			Element request = children(children(env).get(0)).get(0);
			synchronized (this) {
				body = answer(request.getLocalName(), request);
			}
		} catch (SecurityException e) {
			status = 401;
			body = "";
		} catch (Exception e) {
			status = 500;
			body = e.toString();
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static List<Element> children(Node parent) {
		List<Element> ret = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				ret.add((Element) n);
			}
		}
		return ret;
	}

	static List<String> values(Element parent, String name) {
		List<String> ret = new ArrayList<>();
		for (Element e : children(parent)) {
			if (e.getLocalName().equals(name)) {
				ret.add(e.getTextContent());
			}
		}
		return ret;
	}

	static String value(Element parent, String name) {
		List<String> v = values(parent, name);
		return v.isEmpty() ? null : v.get(0);
	}

	static Element child(Element parent, String name) {
		for (Element e : children(parent)) {
			if (e.getLocalName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	private String answer(String method, Element req) {
		StringBuilder sb = new StringBuilder();
		if (method.equals("getEpg")) {
			writeEpg(sb, req);
			return envelope(method, sb);
		}
		Account a = accounts.get(value(req, "username"));
		if (a == null || !a.code.equals(value(req, "password"))) {
			throw new SecurityException();
		}
		if (method.equals("getPvrStreams")) {
			sb.append("<pvrStreams>").append(a.streams).append("</pvrStreams>");
		} else if (method.equals("getChannels")) {
			for (String[] c : channels) {
				sb.append("<channel>");
				tag(sb, "id", c[0]);
				tag(sb, "name", c[1]);
				tag(sb, "sortOrder", c[2]);
				sb.append("</channel>");
			}
		} else if (!a.boxAnswers) {
			return "";
		} else if (method.equals("getRecordings") || method.equals("batchRecordings")) {
			for (String id : values(req, "removeRecordingId")) {
				a.recordings.remove(Long.parseLong(id));
			}
			Element update = child(req, "updateRecordings");
			for (Element r : update == null ? new ArrayList<Element>() : children(update)) {
				String[] rec = a.recordings.get(Long.parseLong(value(r, "id")));
				if (rec != null) {
					rec[1] = value(r, "title");
					rec[2] = value(r, "description");
				}
			}
			writeItems(sb, "recordings", "recording", a.recordings);
			tag(sb, "freeSpace", String.valueOf(a.diskFree));
			tag(sb, "diskSpace", String.valueOf(a.diskTotal));
		} else if (method.equals("getSchedulings") || method.equals("batchSchedulings")) {
			for (String id : values(req, "removeSchedulingId")) {
				a.schedulings.remove(Long.parseLong(id));
			}
			Element update = child(req, "updateSchedulings");
			for (Element s : update == null ? new ArrayList<Element>() : children(update)) {
				long id = Long.parseLong(value(s, "id"));
				String[] old = a.schedulings.remove(id);
				if (old != null && !schedule(a, id, s, 0, 0)) {
					a.schedulings.put(id, old);
				}
			}
			Element add = child(req, "addSchedulings");
			for (Element s : add == null ? new ArrayList<Element>() : children(add)) {
				schedule(a, nextId++, s, a.paddingBefore, a.paddingAfter);
			}
			writeItems(sb, "schedulings", "scheduling", a.schedulings);
			tag(sb, "freeSpace", String.valueOf(a.diskFree));
			tag(sb, "diskSpace", String.valueOf(a.diskTotal));
			tag(sb, "paddingBefore", String.valueOf(a.paddingBefore));
			tag(sb, "paddingAfter", String.valueOf(a.paddingAfter));
		} else {
			throw new IllegalArgumentException(method);
		}
		return envelope(method, sb);
	}

	/**
	 * Keeps the scheduling unless the box already records as many others at that time as it has streams.
	 * The box pads an added scheduling by the account's paddings: it starts paddingBefore earlier and
	 * lasts paddingBefore + paddingAfter longer, its programme still found from the start as sent. An
	 * update is kept as sent (padding 0).
	 */
	private boolean schedule(Account a, long id, Element s, long paddingBefore, long paddingAfter) {
		String start = value(s, "startDate");
		long from = parse(start) - paddingBefore * 1000;
		long duration = Long.parseLong(value(s, "duration")) + paddingBefore + paddingAfter;
		long to = from + duration * 1000;
		int busy = 0;
		for (String[] other : a.schedulings.values()) {
			long otherFrom = parse(other[3]);
			if (otherFrom < to && otherFrom + Long.parseLong(other[4]) * 1000 > from) {
				busy++;
			}
		}
		if (busy >= a.streams) {
			return false;
		}
		String programId = "";
		for (String[] p : programs) {
			if (p[0].equals(value(s, "channelId")) && p[2].equals(start)) {
				programId = p[1];
			}
		}
		a.schedulings.put(id, new String[] { value(s, "channelId"), value(s, "title"), value(s, "description"),
				format(new Date(from)), String.valueOf(duration), programId });
		return true;
	}

	private void writeEpg(StringBuilder sb, Element req) {
		String start = value(req, "startDate");
		String stop = value(req, "stopDate");
		boolean noLong = "true".equals(value(req, "excludeLongDescription"));
		boolean noShort = "true".equals(value(req, "excludeShortDescription"));
		for (String channelId : values(req, "channelId")) {
			sb.append("<channelEpg>");
			tag(sb, "channelId", channelId);
			for (String[] p : programs) {
				if (p[0].equals(channelId) && p[2].compareTo(stop) < 0 && p[3].compareTo(start) > 0) {
					sb.append("<program>");
					tag(sb, "id", p[1]);
					tag(sb, "title", p[4]);
					tag(sb, "startDate", p[2]);
					tag(sb, "stopDate", p[3]);
					if (!noShort) {
						tag(sb, "shortDescription", p[5]);
					}
					if (!noLong) {
						tag(sb, "longDescription", p[6]);
					}
					sb.append("</program>");
				}
			}
			sb.append("</channelEpg>");
		}
	}

	private static void writeItems(StringBuilder sb, String list, String item, Map<Long, String[]> items) {
		sb.append('<').append(list).append('>');
		for (Map.Entry<Long, String[]> e : items.entrySet()) {
			String[] v = e.getValue();
			sb.append('<').append(item).append('>');
			tag(sb, "id", String.valueOf(e.getKey()));
			tag(sb, "channelId", v[0]);
			tag(sb, "title", v[1]);
			tag(sb, "description", v[2]);
			tag(sb, "startDate", v[3]);
			tag(sb, "duration", v[4]);
			if (v.length > 5 && !v[5].isEmpty()) {
				tag(sb, "programId", v[5]);
			}
			sb.append("</").append(item).append('>');
		}
		sb.append("</").append(list).append('>');
	}

	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
				.append("</").append(name).append('>');
	}

	private static String envelope(String method, StringBuilder content) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ method + "Response>" + content + "</" + method + "Response></soap:Body></soap:Envelope>";
	}

	/** Runs the stand-in alone until the process is stopped. */
	public static void main(String[] args) throws Exception {
		new ProviderServer(args.length > 0 ? args[0] : "stubs/provider-data.txt").start();
		System.out.println("provider stand-in on https://127.0.0.1:443");
	}
}
