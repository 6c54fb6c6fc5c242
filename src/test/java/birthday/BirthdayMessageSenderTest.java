package birthday;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

public class BirthdayMessageSenderTest {
	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);
	HttpServer server;
	String page;

	@Before
	public void start() throws Exception {
		// Matches the port ServerSetupTest.SMTP listens on; the last test changes this property,
		// so it is reset before every test.
		System.setProperty("mail.smtp.port", "3025");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 7998), 0);
		server.createContext("/birthday/birthday_index.asp", ex -> {
			// `page` is read on each request, so it must be set before main fetches the page.
			byte[] body = page.getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Restores System.out in `finally`, so a throwing `run` cannot leave console output captured.
	 */
	String output(Runnable run) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void mainSendsOneMessageToEachAddressOnThePage() throws Exception {
		// Four paragraphs, one without an address, so three messages are expected; cy's address
		// sits after other text in its paragraph.
		page = "<html><body><p>ann@example.com</p><p>bob@example.com</p><p>no address here</p><p>Cy Li, 18 Dec: cy@example.com</p></body></html>";
		BirthdayMessageSender.main(new String[] {"x"});
		Properties p = new Properties();
		p.load(new FileInputStream("birthday_details.properties"));
		MimeMessage[] got = greenMail.getReceivedMessages();
		assertEquals(3, got.length);
		assertArrayEquals(InternetAddress.parse("ann@example.com"), got[0].getAllRecipients());
		assertArrayEquals(InternetAddress.parse("bob@example.com"), got[1].getAllRecipients());
		assertArrayEquals(InternetAddress.parse("cy@example.com"), got[2].getAllRecipients());
		for (MimeMessage m : got) {
			assertEquals(new InternetAddress(p.getProperty("From"), p.getProperty("Name")).toString(), m.getFrom()[0].toString());
			assertEquals(p.getProperty("Subject"), m.getSubject());
			assertEquals(p.getProperty("Message"), GreenMailUtil.getBody(m).trim());
		}
		assertFalse(new File("parse.txt").exists());
	}

	@Test
	public void linksPutLinkTargetsIntoTheText() throws Exception {
		page = "<html><body><a href=\"mailto:ann@example.com\">Ann Lee</a></body></html>";
		BirthdayMessageSender.main(new String[] {"x"});
		// Without -links the link text "Ann Lee" holds no address, so nothing is sent. GreenMail's
		// received list then holds only the second call's message at index 0.
		assertEquals(0, greenMail.getReceivedMessages().length);
		BirthdayMessageSender.main(new String[] {"-links", "x"});
		assertArrayEquals(InternetAddress.parse("ann@example.com"), greenMail.getReceivedMessages()[0].getAllRecipients());
	}

	@Test
	public void withoutPageArgumentMainPrintsUsageAndSendsNothing() {
		String out = output(() -> {
			try {
				BirthdayMessageSender.main(new String[] {"-links"});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out.startsWith("Usage: "));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void sendMailPrintsSendFailureAndReturns() throws Exception {
		// Binding port 0 yields a free port, which is closed again, so connecting to it should
		// fail.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("mail.smtp.port", String.valueOf(free.getLocalPort()));
		}
		assertTrue(output(() -> new SendMail("ann@example.com")).contains("\nException "));
	}
}
