/*
 * Runs a local JDK HttpServer that answers every path with 204 and no body, sends a GET and a POST
 * to it through HttpRequest, and checks the result and the "HttpRequest" log tag. setUp and
 * tearDown create and stop a server for each test.
 */
package com.selveren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dralario.http.HttpRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The request layer under every screen: replies without a body, and what a post writes to the log. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, read back from getAddress when the URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// A length of -1 sends 204 with no body; the request body is read first so the
			// client's post is fully consumed.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		// The query carries a session_id value the log must never contain.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log?session_id=s3cr3t&response=abc";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void replyWithoutBodyIsASuccessThatKeepsTheResult() {
		HttpRequest get = new HttpRequest(req -> { });
		get.request(url);
		// With no body the result stays null, and the call returns without error.
		assertNull(get.getResult());
		HttpRequest post = new HttpRequest(req -> { });
		post.post(url, new String[] { "log line" });
		assertNull(post.getResult());
	}

	@Test
	public void postLogsNoQueryString() {
		new HttpRequest(req -> { }).post(url, new String[] { "log line" });
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpRequest")) {
			// Every message under the tag is checked, so a URL may only be logged without its
			// query string.
			assertFalse(item.msg, item.msg.contains("s3cr3t"));
		}
	}
}
