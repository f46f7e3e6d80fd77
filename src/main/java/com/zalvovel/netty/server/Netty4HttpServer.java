/*
 * Starts a Netty HTTP server on a background thread. Each constructor stores its settings and
 * calls start, which runs exe under a class-wide lock. exe binds the port with a pipeline from
 * EcHttpServerInitializer and scans the handler package through HttpHandlerUtils. It then blocks
 * until the server channel closes and shuts both event loop groups down. Because the running flag
 * and the lock are static, only one server per process gets past the check in exe.
 */
package com.zalvovel.netty.server;

import com.zalvovel.netty.utils.HttpHandlerUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class Netty4HttpServer {
	private static final Logger logger = Logger.getLogger(Netty4HttpServer.class);
	private int port;// 监听端口号
	private int requestQueueSize = 100;//请求列队大小
	private String handlerPkg;
	private ApplicationContext context;
	private static final Lock lock = new ReentrantLock();//避免重复初始化

	/**
	 * This flag is shared by every instance. The first thread to hold the lock sets it and keeps
	 * the lock while serving, so a second server's thread waits until the first channel closes and
	 * then returns at the check in exe.
	 */
	private static boolean isRunning = false;	//启动标识

	public Netty4HttpServer(ApplicationContext context, int port, String handlerPkg) {
		this.context = context;
		this.port = port;
		this.handlerPkg = handlerPkg;
		// start only spawns the thread, so this returns at once; errors from exe are printed
		// inside that thread, not caught here.
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Netty4HttpServer(ApplicationContext context, int port, String handlerPkg,int requestQueueSize) {
		this.context = context;
		this.port = port;
		this.handlerPkg = handlerPkg;
		this.requestQueueSize=requestQueueSize;
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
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
					.childHandler(new EcHttpServerInitializer(context))
					.option(ChannelOption.SO_BACKLOG, 128)
					.option(ChannelOption.TCP_NODELAY, true)
					.option(ChannelOption.SO_TIMEOUT, 30000)
					.childOption(ChannelOption.SO_REUSEADDR, true)
					.childOption(ChannelOption.SO_KEEPALIVE, true);

			// Bind and start to accept incoming connections.
			ChannelFuture f = b.bind(port).sync();
			// 初始化并扫描handler包
			HttpHandlerUtils.init(context, handlerPkg);
			
			// Wait until the server socket is closed.
			f.channel().closeFuture().sync();
		} finally {
			workerGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}
}
