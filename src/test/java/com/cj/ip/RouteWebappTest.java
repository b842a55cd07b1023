/*
 * Runs the real webapp in an embedded Jetty against a temporary copy of src/main/webapp, using a
 * routes file written by the test. Each request goes out from a socket bound to a chosen 127.0.0.n
 * address, so route matching is tested by client address. Each test gets a fresh copy and server
 * from setUp and tearDown, and restart reloads the configuration from that copy. The last test
 * checks ip_util directly, without the server.
 */
package com.cj.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a copy of src/main/webapp, through its own web.xml, in an embedded Jetty;
 * each client socket is bound to 127.0.0.N, so that the filter sees that address.
 */
public class RouteWebappTest
{
	private static final String ROUTES = "# comment\n// comment\n\nno tab line\n127.0.0.300\t/denied.txt\n"
		+ "127.0.0.2\t/denied.txt\n127.0.0.4\thttp://localhost/moved\n127.0.0.6\tnone\n127.0.0.10 - 127.0.0.12\t/denied.txt\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File webapp;
	private Server server;
	private int port;

	@Before
	public void setUp() throws Exception
	{
		webapp = new File(tmp.getRoot(), "webapp");
		Path src = Paths.get("src/main/webapp");
		try (Stream<Path> paths = Files.walk(src))
		{
			// Files.walk lists src itself first, and relativize turns it into an empty path, so
			// the first copy creates the webapp directory. The walk lists each directory before
			// its contents, so every parent exists before a file is copied into it.
			for (Path p : (Iterable<Path>)paths::iterator)
				Files.copy(p, webapp.toPath().resolve(src.relativize(p).toString()));
		}
		// Written after the copy, so this replaces any routes.txt that came from src/main/webapp.
		write("WEB-INF/routes.txt", ROUTES);
		write("hello.txt", "hello");
		write("denied.txt", "denied");
		start();
	}

	@After
	public void tearDown() throws Exception
	{
		server.stop();
	}

	private void write(String name, String text) throws Exception
	{
		Files.write(new File(webapp, name).toPath(), text.getBytes("UTF-8"));
	}

	private void start() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext ctx = new WebAppContext(webapp.getPath(), "/");
		// Lets the webapp load RouteServlet and the other project classes from the test classpath.
		ctx.setParentLoaderPriority(true);
		// /noconfig gets no init parameter, and /badsave gets a config path under a missing
		// directory, so the tests can reach the servlet's error messages.
		ctx.addServlet(RouteServlet.class, "/noconfig");
		ServletHolder bad = new ServletHolder(RouteServlet.class);
		bad.setInitParameter(IP_Const.CONFIG, "missing/routes.txt");
		ctx.addServlet(bad, "/badsave");
		server.setHandler(ctx);
		server.start();
		// The connector sets no port, so Jetty picks a free one, which is known only after start.
		port = connector.getLocalPort();
	}

	private void restart() throws Exception
	{
		server.stop();
		start();
	}

	/** GET path from client address 127.0.0.n; the whole response, head and body. */
	private String get(int n, String path) throws Exception
	{
		try (Socket s = new Socket())
		{
			s.setSoTimeout(10000);
			// Binding to 127.0.0.n sets the client address the server sees; n must be 1 to 255.
			s.bind(new InetSocketAddress("127.0.0." + n, 0));
			s.connect(new InetSocketAddress("127.0.0.1", port));
			OutputStream out = s.getOutputStream();
			// HTTP/1.0 makes the server close the connection after one response, so the read below
			// ends at end of stream.
			out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			out.flush();
			InputStream in = s.getInputStream();
			// The \A delimiter makes next return the whole stream as one token.
			Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return(sc.hasNext() ? sc.next() : "");
		}
	}

	private String body(int n, String path) throws Exception
	{
		String r = get(n, path);
		// If the response has no blank line, indexOf gives -1 and this returns everything from
		// index 3 on.
		return(r.substring(r.indexOf("\r\n\r\n") + 4));
	}

	private static String listed(String first, String last, String dest)
	{
		return(first + "&nbsp;-&nbsp;" + last + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + dest);
	}

	@Test
	public void startReadsValidLinesOnly() throws Exception
	{
		String page = body(1, "/admin");
		// split gives one piece more than the number of </option> tags when text follows the last
		// tag. The test subtracts two and expects 4, the number of valid ROUTES lines.
		assertEquals(4, page.split("</option>").length - 2);
		assertTrue(page.contains(listed("127.0.0.10", "127.0.0.12", "/denied.txt")));
		assertFalse(page.contains("127.0.0.300"));
	}

	@Test
	public void forwardsToWebappPath() throws Exception
	{
		assertEquals("denied", body(2, "/hello.txt"));
	}

	@Test
	public void redirectsToHttpDestination() throws Exception
	{
		String r = get(4, "/hello.txt");
		assertTrue(r, r.startsWith("HTTP/1.1 302"));
		assertTrue(r, r.contains("Location: http://localhost/moved\r\n"));
	}

	@Test
	public void noneLetsRequestGoOn() throws Exception
	{
		assertEquals("hello", body(6, "/hello.txt"));
	}

	@Test
	public void unlistedClientPassesOrGoesToDefault() throws Exception
	{
		assertEquals("hello", body(1, "/hello.txt"));
		String xml = new String(Files.readAllBytes(new File(webapp, "WEB-INF/web.xml").toPath()), "UTF-8");
		// Replaces a none param value in web.xml with a default URL. After the restart, unlisted
		// client 1 is redirected to it, while listed client 2 still gets its own route.
		write("WEB-INF/web.xml", xml.replace("<param-value>none</param-value>", "<param-value>http://localhost/default</param-value>"));
		restart();
		assertTrue(get(1, "/hello.txt").contains("Location: http://localhost/default\r\n"));
		assertEquals("denied", body(2, "/hello.txt"));
	}

	@Test
	public void oneAddressAndRangeMatchOnlyTheirAddresses() throws Exception
	{
		// Clients 3 and 13 lie just outside the routes. Clients 10 and 12 are the range ends, so
		// both ends are inclusive.
		assertEquals("denied", body(2, "/hello.txt"));
		assertEquals("hello", body(3, "/hello.txt"));
		assertEquals("denied", body(10, "/hello.txt"));
		assertEquals("denied", body(12, "/hello.txt"));
		assertEquals("hello", body(13, "/hello.txt"));
	}

	@Test
	public void pageListsRoutesAndControls() throws Exception
	{
		String page = body(1, "/admin");
		assertTrue(page.contains(listed("127.0.0.2", "127.0.0.2", "/denied.txt")));
		assertTrue(page.contains(listed("127.0.0.4", "127.0.0.4", "http://localhost/moved")));
		assertTrue(page.contains("value=\"Delete\"") && page.contains("value=\"Save   \"") && page.contains("value=\"Add    \""));
	}

	@Test
	public void addedRouteIsListedAndApplied() throws Exception
	{
		String page = body(1, "/admin?act=add&ip1=127.0.0.7&ip2=127.0.0.8&dest=/denied.txt");
		assertTrue(page.contains(listed("127.0.0.7", "127.0.0.8", "/denied.txt")));
		assertEquals("denied", body(8, "/hello.txt"));
	}

	@Test
	public void addRejectsBadInput() throws Exception
	{
		assertTrue(body(1, "/admin?act=add&ip1=127.0.0.7&dest=").contains("Please, type IP address and URL"));
		assertTrue(body(1, "/admin?act=add&ip1=127.0.0.7&ip2=127.0.1&dest=none").contains("Invalid IP address 127.0.1"));
		String page = body(1, "/admin?act=add&ip1=127.0.0.9&ip2=127.0.0.8&dest=none");
		assertTrue(page.contains("Invalid interval 127.0.0.9 - 127.0.0.8"));
		// The count stays at four, so none of the rejected adds reached the table.
		assertEquals(4, page.split("</option>").length - 2);
	}

	@Test
	public void deletedRoutesLeaveListAndFilter() throws Exception
	{
		// ip repeats, once per route to delete, each value written as first-last.
		String page = body(1, "/admin?act=del&ip=127.0.0.2-127.0.0.2&ip=127.0.0.10-127.0.0.12");
		assertFalse(page.contains(listed("127.0.0.2", "127.0.0.2", "/denied.txt")));
		assertFalse(page.contains("127.0.0.10"));
		assertEquals("hello", body(2, "/hello.txt"));
		assertEquals("hello", body(11, "/hello.txt"));
	}

	@Test
	public void savedTableComesBackAfterRestart() throws Exception
	{
		body(1, "/admin?act=add&ip1=127.0.0.7&dest=/denied.txt");
		body(1, "/admin?act=del&ip=127.0.0.2-127.0.0.2");
		assertFalse(body(1, "/admin?act=save").contains("Could not save data"));
		// The restart reads routes.txt again, so the checks after it see only what save wrote.
		restart();
		String page = body(1, "/admin");
		assertTrue(page.contains(listed("127.0.0.7", "127.0.0.7", "/denied.txt")));
		assertFalse(page.contains(listed("127.0.0.2", "127.0.0.2", "/denied.txt")));
		assertEquals("denied", body(7, "/hello.txt"));
		assertEquals("hello", body(8, "/hello.txt"));
		assertTrue(body(1, "/badsave?act=save").contains("Could not save data"));
	}

	@Test
	public void servletWithoutConfigSaysSo() throws Exception
	{
		assertTrue(body(1, "/noconfig").contains("Could not get an initial parameter config"));
	}

	@Test
	public void addressRules()
	{
		// An address needs exactly four octets from 0 to 255, with no empty octet, no trailing
		// characters and at most three digits each.
		assertTrue(ip_util.validIP("0.0.0.0") && ip_util.validIP("255.255.255.255"));
		assertFalse(ip_util.validIP("256.1.1.1"));
		assertFalse(ip_util.validIP("1.2.3"));
		assertFalse(ip_util.validIP("1.2..3"));
		assertFalse(ip_util.validIP("1.2.3."));
		assertFalse(ip_util.validIP("1.2.3.4x"));
		assertFalse(ip_util.validIP("1.2.3.0004"));
		assertTrue(ip_util.getLong("10.0.0.9") < ip_util.getLong("10.0.0.10"));
		assertTrue(ip_util.getLong("10.0.0.255") < ip_util.getLong("10.0.1.0"));
	}
}
