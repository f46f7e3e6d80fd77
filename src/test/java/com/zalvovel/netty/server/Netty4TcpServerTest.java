/*
 * Starts Netty4TcpServer with the caller's own initializer, whose handler writes every message
 * straight back. The test then connects with retries, sends "ping" and expects the same four bytes
 * back.
 */
package com.zalvovel.netty.server;

import static org.junit.Assert.assertEquals;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Netty4TcpServerTest {

	@Test
	public void echoesThroughCallersInitializer() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		new Netty4TcpServer(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new ChannelInboundHandlerAdapter() {
					@Override
					public void channelRead(ChannelHandlerContext ctx, Object msg) {
						// Writes the received buffer itself back, and the write takes it over, so
						// it is not released here.
						ctx.writeAndFlush(msg);
					}
				});
			}
		}, port);
		Socket socket = null;
		// Gives up after 101 attempts, 100 ms apart, by rethrowing the last ConnectException.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		try (Socket client = socket) {
			client.setSoTimeout(5000);
			client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
			byte[] answer = new byte[4];
			// Blocks until exactly four bytes arrive, even if the echo comes in pieces; the
			// 5-second timeout ends the wait otherwise.
			new DataInputStream(client.getInputStream()).readFully(answer);
			assertEquals("ping", new String(answer, StandardCharsets.UTF_8));
		}
	}
}
