/*
 * Method-level annotation holding a required URI string and the accepted request methods, which
 * default to GET alone. Runtime retention keeps both readable by reflection.
 */
package com.zalvovel.netty.http.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})//注解类型
@Retention(RetentionPolicy.RUNTIME)//注解的生命时长
/**
 * 用于指定请求的url、请求方法
 * 
 */
public @interface RequestURI {
	String value();

	RequestMethod[] method() default RequestMethod.GET;
}
