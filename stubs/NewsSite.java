/*
 * Stand-in for the news archive site's search and article pages, which can't be reached from here.
 * It is not the site: it serves the articles of a file in the site's page layout that the crawler reads.
 * Start: java stubs/NewsSite.java PORT ARTICLES_FILE
 * and point the crawler at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 * ARTICLES_FILE: UTF-8, one article a line, tab-separated:
 * id, provider id, date (yyyy.MM.dd), title, body with its paragraphs separated by |
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NewsSite {
	static List<String[]> articles = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of(args[1]), UTF_8)) {
			if (!line.isBlank())
				articles.add(line.split("\t", 5));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/jsp/sch/mnews/search.jsp", NewsSite::search);
		server.createContext("/jsp/sch/common/popup/newsviewpopup.jsp", NewsSite::popup);
		server.start();
		System.out.println("News site stand-in on port " + args[0]);
	}

	/* 기간과 ProviderId에 맞는 기사를 10개씩 보여주는 검색 페이지 */
	static void search(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Set<String> providers = new HashSet<>();
		Matcher m = Pattern.compile("<ProviderId:contains:([^>]*)>").matcher(q.getOrDefault("prefixQuery", ""));
		while (m.find())
			providers.add(m.group(1));
		List<String[]> found = new ArrayList<>();
		for (String[] a : articles) {
			if (providers.contains(a[1]) && a[2].compareTo(q.getOrDefault("startDate", "")) >= 0
					&& a[2].compareTo(q.getOrDefault("endDate", "")) <= 0)
				found.add(a);
		}
		String start = q.getOrDefault("pageStartNumber", "");
		int from = start.isBlank() ? 0 : Integer.parseInt(start);
		StringBuilder html = new StringBuilder("<html><body><div class=\"resulttxt\">검색결과 총 " + found.size() + "건</div><table>");
		for (String[] a : found.subList(Math.min(from, found.size()), Math.min(from + 10, found.size()))) {
			String weekday = LocalDate.parse(a[2], DateTimeFormatter.ofPattern("yyyy.MM.dd"))
					.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.KOREAN);
			html.append("<tr><td class=\"sort\">" + a[2] + "(" + weekday + ")</td>"
					+ "<td><a class=\"detail_popup\" href=\"" + a[0] + "\">" + escape(a[3]) + "</a></td></tr>");
		}
		respond(ex, 200, html + "</table></body></html>");
	}

	/* 기사 한 건: 제목은 h3, 본문 문단마다 p */
	static void popup(HttpExchange ex) throws IOException {
		String id = query(ex).get("newsId");
		for (String[] a : articles) {
			if (a[0].equals(id)) {
				StringBuilder html = new StringBuilder("<html><body><h3>" + escape(a[3]) + "</h3>");
				for (String paragraph : a[4].split("\\|"))
					html.append("<p>" + escape(paragraph) + "</p>");
				respond(ex, 200, html + "</body></html>");
				return;
			}
		}
		respond(ex, 404, "<html><body>No such news</body></html>");
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		}
		return q;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void respond(HttpExchange ex, int status, String html) throws IOException {
		byte[] body = html.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
