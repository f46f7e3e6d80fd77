/*
 * Checks that an instance freed to EcHttpCache comes back from the next get or take of the same
 * class.
 */
package com.zalvovel.netty.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EcHttpCacheTest {

	@Test
	public void handsBackFreedInstances() {
		EcHttpCache cache = new EcHttpCache(2);
		StringBuilder made = cache.get(StringBuilder.class);
		assertNotNull(made);
		cache.free(made);
		assertSame(made, cache.get(StringBuilder.class));
		cache.free(made);
		assertSame(made, cache.take(StringBuilder.class));
	}
}
