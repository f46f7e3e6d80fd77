/*
 * Example handlers that the HTTP test drives. Arguments are bound from parameters by name and
 * type, maps come back as JSON, and Strings come back as plain text.
 */
package com.zalvovel.netty.example;

import com.zalvovel.netty.http.annotation.Module;
import com.zalvovel.netty.http.annotation.RequestMethod;
import com.zalvovel.netty.http.annotation.RequestURI;
import com.zalvovel.netty.http.bean.RequestContext;
import com.zalvovel.netty.http.bean.ResponseContext;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * example module: /calc/add, /calc/div, /calc/greet, /calc/log, /calc/echo
 * 
 */
@Module("calc")
public class CalcModule {
	private static final Logger logger = Logger.getLogger(CalcModule.class);

	@RequestURI("add")
	public Map<String, Object> add(int a, double b, String who) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("who", who);
		// int plus double gives a double, so a=40 and b=2.5 give 42.5.
		result.put("sum", a + b);
		return result;
	}

	@RequestURI("div")
	public int div(int a, int b) {
		// b=0 throws ArithmeticException, which the test expects as a JSON 500 answer.
		return a / b;
	}

	@RequestURI(value = "greet", method = { RequestMethod.GET, RequestMethod.POST })
	public String greet(String who) {
		return "hello " + who;
	}

	@RequestURI(value = "log", method = RequestMethod.POST)
	public void log(String msg) {
		logger.info(msg);
	}

	@RequestURI("echo")
	public String echo(RequestContext request, ResponseContext response) {
		response.getHeaders().put(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
		// Map.toString, so ?x=1 gives {x=1}.
		return request.getParameters().toString();
	}
}
