package com.zalvovel.common.utils;

import org.springframework.core.convert.support.DefaultConversionService;

public class BeanUtils {

	/**
	 * a request's string as the given type: String, the primitives and their
	 * wrappers; throws when it doesn't convert or a primitive gets none
	 * @param type
	 * @param val
	 * @return
	 */
	public static final Object getRealVal(Class<?> type, String val) {
		// the shared instance is reused rather than built per call; "2.5" as double gives 2.5
		return DefaultConversionService.getSharedInstance().convert(val, type);
	}
}
