package com.zalvovel.netty.example;

import com.zalvovel.netty.server.Netty4HttpServer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * example: serves {@link CalcModule} on the port given as argument, 8080 when none
 * 
 */
public class ExampleServer {

	public static void main(String[] args) {
		// a non-numeric argument throws NumberFormatException before anything starts
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new Netty4HttpServer(new AnnotationConfigApplicationContext(CalcModule.class), port, "com.zalvovel.netty.example");
	}
}
