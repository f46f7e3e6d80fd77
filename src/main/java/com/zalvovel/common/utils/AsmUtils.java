package com.zalvovel.common.utils;

import java.lang.reflect.Method;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;

public class AsmUtils {
	/**
	 * one shared discoverer serves every call
	 */
	private static final LocalVariableTableParameterNameDiscoverer DISCOVERER = new LocalVariableTableParameterNameDiscoverer();

	/**
	 * the method's parameter names in declaration order, read by ASM from the
	 * local variable table of the compiled class
	 * @param method
	 * @return
	 */
	public static final String[] getMethodParamNames(Method method) {
		// returns null when the class file has no local variable table, as when compiled without
		// debug info
		return DISCOVERER.getParameterNames(method);
	}
}
