/*
 * Starts a Netty server on a background thread with a caller-supplied channel initializer. The
 * constructor stores the initializer and port and calls start, which runs exe under a class-wide
 * lock. exe binds the port, blocks until the server channel closes, and then shuts down both event
 * loop groups.
 */
package com.zalvovel.netty.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class Netty4TcpServer {
	
	private static final Logger logger = Logger.getLogger(Netty4TcpServer.class);
	private int port;// 监听端口号
	private static final Lock lock = new ReentrantLock();//避免重复初始化

	/**
	 * This flag is static, so it is shared with all instances. Only the first exe in the process
	 * binds; later ones wait on the lock while the first server runs, then log a warning and
	 * return.
	 */
	private static boolean isRunning = false;	//启动标识
	private ChannelInitializer<?> channelInitializer;
	public Netty4TcpServer(ChannelInitializer<?> channelInitializer, int port) {
		this.channelInitializer=channelInitializer;
		this.port = port;
		start();
	}

	private void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					lock.lock();
					try {
						exe();
					} finally {
						lock.unlock();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void exe() throws Exception {
		if (isRunning) {
			logger.warn("================server is running================");
			return;
		}
		logger.info("==============start [" + port + "] ==============");
		isRunning = true;
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(this.channelInitializer)
					.option(ChannelOption.SO_BACKLOG, 128)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_TIMEOUT, 30000)
					.childOption(ChannelOption.SO_REUSEADDR, true)
					.childOption(ChannelOption.SO_KEEPALIVE, true);

			// Bind and start to accept incoming connections.
			ChannelFuture f = b.bind(port).sync();
			
			// Wait until the server socket is closed.
			f.channel().closeFuture().sync();
		} finally {
			// Runs both on normal close and when bind throws, so the event loop threads created
			// above do not outlive the attempt.
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}
}
