// Stand-in for the intranet birthday page, which can't be had here: serves on port 7998
// /birthday/birthday_index.asp, listing the people of a roster whose birthday is today.
// Run: java stubs/BirthdayPage.java stubs/roster.txt   (roster lines: name,address,yyyy-MM-dd)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.MonthDay;

public class BirthdayPage {
	public static void main(String[] args) throws Exception {
		Path roster = Path.of(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7998), 0);
		server.createContext("/birthday/birthday_index.asp", ex -> {
			StringBuilder page = new StringBuilder("<html><body><table>\n");
			for (String line : Files.readAllLines(roster)) {
				String[] f = line.split(",");
				if (f.length == 3 && MonthDay.from(LocalDate.parse(f[2].trim())).equals(MonthDay.now()))
					page.append("<tr><td>").append(f[0].trim()).append("</td><td>").append(f[1].trim()).append("</td></tr>\n");
			}
			byte[] body = page.append("</table></body></html>\n").toString().getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.out.println("Birthday page on http://127.0.0.1:7998/birthday/birthday_index.asp");
	}
}
