/*
 * Class-level annotation carrying one required string; runtime retention lets reflection read it
 * while the program runs.
 */
package com.zalvovel.netty.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})//注解类型
@Retention(RetentionPolicy.RUNTIME)//注解的生命时长 
public @interface Module {
	String value();
}
