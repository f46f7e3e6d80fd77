/*
 * Starts the example server once on a free loopback port and waits until it answers. Each test
 * then writes raw HTTP/1.1 text over a new socket and checks the status line, headers and body
 * that come back. All tests share that one server and the static port.
 */
package com.zalvovel.netty.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovel.netty.example.ExampleServer;
import com.zalvovel.netty.utils.HttpHandlerUtils;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * the example's {@link com.zalvovel.netty.example.CalcModule} served by
 * {@link Netty4HttpServer}; every request asks Connection: close and is read
 * up to the closed connection
 */
public class Netty4HttpServerTest {
	/**
	 * The header expected on answers whose body is JSON.
	 */
	private static final String JSON = "Content-Type: text/json; charset=UTF-8\r\n";
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed at once so the server
		// can bind that number.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		ExampleServer.main(new String[] { String.valueOf(port) });
		// Polls at most 100 times, 100 ms apart, so it gives the server about ten seconds to start
		// answering.
		for (int i = 0; i < 100 && !answers(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean answers() throws IOException {
		try {
			return get("/calc/greet?who=x").endsWith("hello x");
		} catch (ConnectException e) {
			return false;
		}
	}

	private static String call(String method, String uri, String headers, String body) throws IOException {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.setSoTimeout(5000);
			// Content-Length counts chars, which matches the byte count only for ASCII bodies such
			// as these forms.
			String request = method + " " + uri + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + headers
					+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// "\\A" only matches at the start of input, so next() returns everything up to end of
			// stream, which Connection: close makes reachable.
			Scanner answer = new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A");
			String text = answer.next();
			// Scanner keeps read errors to itself instead of throwing them, so they have to be
			// fetched here.
			if (answer.ioException() != null) {
				throw answer.ioException(); // the time-out, where the connection stayed open
			}
			return text;
		}
	}

	private static String get(String uri) throws IOException {
		return call("GET", uri, "", "");
	}

	private static String post(String uri, String form) throws IOException {
		return call("POST", uri, "", form);
	}

	@Test
	public void getBindsParametersByNameAndType() throws IOException {
		String answer = get("/calc/add?a=40&b=2.5&who=ann");
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.contains(JSON));
		assertTrue(answer, answer.endsWith("\r\n\r\n{\"who\":\"ann\",\"sum\":42.5}"));
		assertTrue(get("/calc/greet?who=ann").endsWith("\r\n\r\nhello ann"));
	}

	@Test
	public void postBindsFormFieldsAndMethodRuleHolds() throws IOException {
		assertTrue(post("/calc/greet", "who=bob").endsWith("\r\n\r\nhello bob"));
		String logged = post("/calc/log", "msg=hi");
		assertTrue(logged, logged.contains(JSON) && logged.endsWith("\r\n\r\n{}"));
		// add names no method, and it still turns POST away.
		assertTrue(post("/calc/add", "a=1&b=2").endsWith("\r\n\r\nMethod.POST is not supported!"));
		assertTrue(get("/calc/log?msg=hi").endsWith("\r\n\r\nMethod.GET is not supported!"));
	}

	@Test
	public void errorsAnswerBadUrlOrServerError() throws IOException {
		assertTrue(get("/nope/add").endsWith("\r\n\r\nbad url request!"));
		assertTrue(get("/calc/nope?a=1").endsWith("\r\n\r\nbad url request!"));
		assertTrue(get("/calc/div?a=1&b=0").contains("\r\n\r\n{\"code\":500,"));
		// "x" cannot be converted to int, which also ends in a 500 answer.
		assertTrue(get("/calc/add?a=x&b=1").contains("\r\n\r\n{\"code\":500,"));
	}

	@Test
	public void contextArgumentsSeeParametersAndSetHeaders() throws IOException {
		String answer = get("/calc/echo?x=1");
		assertTrue(answer, answer.contains("Content-Type: text/plain; charset=UTF-8\r\n"));
		assertTrue(answer, answer.endsWith("\r\n\r\n{x=1}"));
	}

	// call() reads each answer up to the connection that Connection: close closes
	@Test
	public void sessionCookieAndConnectionClose() throws IOException {
		// (?s) lets . match line breaks, and the 36 hex-or-hyphen characters match a UUID-shaped
		// new session id.
		assertTrue(get("/calc/greet?who=x").matches("(?s).*\r\nSet-Cookie: jSessionId=[0-9a-f-]{36}\r\n.*"));
		String answer = call("GET", "/calc/greet?who=x", "Cookie: jSessionId=abc\r\n", "");
		// A session id the client sends comes back unchanged in Set-Cookie.
		assertTrue(answer, answer.contains("\r\nSet-Cookie: jSessionId=abc\r\n"));
	}

	@Test
	public void handlerAndMethodNamesComeFromTheUri() {
		HttpRequest withQuery = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/calc/add?a=1");
		HttpRequest plain = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/calc/add");
		assertEquals("calc", HttpHandlerUtils.getHandlerName(withQuery));
		assertEquals("add", HttpHandlerUtils.getHandlerMethodName(withQuery));
		assertEquals("calc", HttpHandlerUtils.getHandlerName(plain));
		assertEquals("add", HttpHandlerUtils.getHandlerMethodName(plain));
		// A URI with only one path segment has no handler name.
		assertNull(HttpHandlerUtils.getHandlerName(new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/calc")));
	}
}
