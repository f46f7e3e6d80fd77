/*
 * Sets up each accepted socket as an HTTP endpoint and answers each whole request. The handler
 * merges query-string parameters, plus the form-encoded body for POST, into one map, keeping the
 * first value of each name. It passes that map and the raw UTF-8 body to HttpHandlerUtils.process
 * along with the Spring context. A String result is written as the answer, and an Exception result
 * is logged and answered with 500. An empty flush then follows, and the connection is closed
 * unless the request asked for keep-alive.
 */
package com.zalvovel.netty.server;

import com.zalvovel.netty.utils.HttpHandlerUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * pipeline of an accepted connection: HTTP codec, whole requests, then
 * {@link HttpHandlerUtils#process}
 * 
 */
public class EcHttpServerInitializer extends ChannelInitializer<SocketChannel> {
	private static final Logger logger = Logger.getLogger(EcHttpServerInitializer.class);
	/**
	 * Cap on aggregated request content: 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final int MAX_CONTENT_LENGTH = 1024 * 1024;
	/**
	 * One context, shared by every channel this initializer sets up.
	 */
	private ApplicationContext context;

	public EcHttpServerInitializer(ApplicationContext context) {
		this.context = context;
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		// Order matters: the codec turns bytes into HTTP parts, the aggregator joins them into the
		// FullHttpRequest the handler reads, and each channel gets its own handler instance.
		ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LENGTH),
				new EcHttpServerHandler());
	}

	/**
	 * For ?a=1&a=2 only a=1 is kept, and existing keys are overwritten, so the later call for a
	 * POST body lets form fields replace same-named URI parameters.
	 */
	private static final void putParameters(Map<String, String> queryMap, QueryStringDecoder decoder) {
		for (Map.Entry<String, List<String>> en : decoder.parameters().entrySet()) {
			queryMap.put(en.getKey(), en.getValue().get(0));
		}
	}

	private class EcHttpServerHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
			Map<String, String> queryMap = new HashMap<String, String>();
			putParameters(queryMap, new QueryStringDecoder(request.getUri()));
			// Decoded for every method, and passed to process as the raw body even when it is not
			// parsed as parameters.
			String queryContent = request.content().toString(CharsetUtil.UTF_8);
			if (request.getMethod().equals(HttpMethod.POST)) {
				// hasPath false makes the whole body a query string, so "who=bob" yields who=bob.
				putParameters(queryMap, new QueryStringDecoder(queryContent, false));
			}
			Object result = HttpHandlerUtils.process(context, request, request, ctx, queryMap, queryContent);
			if (result instanceof String) {
				HttpHandlerUtils.writeResponse(request, null, request, (String) result, ctx);
			} else if (result instanceof Exception) {
				logger.error("error in " + request.getUri(), (Exception) result);
				HttpHandlerUtils.writeResponse(request, null, HttpResponseStatus.INTERNAL_SERVER_ERROR, ctx);
			}
			// Flushes anything still queued, so the close listener below runs only after the
			// answer has gone out.
			ChannelFuture future = ctx.writeAndFlush(Unpooled.EMPTY_BUFFER);
			if (!HttpHeaders.isKeepAlive(request)) {
				future.addListener(ChannelFutureListener.CLOSE);
			}
		}
	}
}
