/*
 * Pools reusable objects in bounded queues keyed by class. get and take hand out pooled instances,
 * and free returns one under its runtime class. Queues are created lazily, each with the capacity
 * given at construction.
 */
package com.zalvovel.netty.cache;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class EcHttpCache {
	private static final Logger logger = Logger.getLogger(EcHttpCache.class);
	private final Map<Class<?>, ArrayBlockingQueue<?>> caches = new ConcurrentHashMap<Class<?>, ArrayBlockingQueue<?>>();
	private int cacheSize;

	public EcHttpCache(int cacheSize) {
		this.cacheSize = cacheSize;
	}


	public final <T> void free(T t) {
		@SuppressWarnings("unchecked")
		ArrayBlockingQueue<T> queue = (ArrayBlockingQueue<T>) caches.get(t
				.getClass());
		if (queue == null) {
			// ArrayBlockingQueue rejects a capacity below 1, so a cacheSize of zero fails here on
			// the first call for any class.
			queue = new ArrayBlockingQueue<T>(cacheSize);
			caches.put(t.getClass(), queue);
		}
		// offer silently drops the object when the queue is full: with cacheSize 2, a third free
		// of one class before any get is discarded.
		queue.offer(t);
	}

	public final void debug() {
		if (logger.isDebugEnabled()) {
			logger.debug("======================cache info start============================");
			for (Map.Entry<Class<?>, ArrayBlockingQueue<?>> en : caches.entrySet()) {
				logger.debug(en.getKey().getSimpleName() + ".size="
						+ en.getValue().size());
			}
			logger.debug("======================cache info end ============================");
		}
	}

	public final <T> T get(Class<T> cacheClass) {
		@SuppressWarnings("unchecked")
		ArrayBlockingQueue<T> queue = (ArrayBlockingQueue<T>) caches
				.get(cacheClass);
		if (queue == null) {
			queue = new ArrayBlockingQueue<T>(cacheSize);
			caches.put(cacheClass, queue);
		}
		T t = queue.poll();
		// An empty queue falls back to the public no-argument constructor, and any failure there
		// ends in the RuntimeException below.
		if (t == null) {
			try {
				t = cacheClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				t = null;
			}
		}
		if (t != null) {
			return t;
		}
		throw new RuntimeException("error class=" + cacheClass);
	}

	public final <T> T take(Class<T> cacheClass) {
		try {
			@SuppressWarnings("unchecked")
			ArrayBlockingQueue<T> queue = (ArrayBlockingQueue<T>) caches
					.get(cacheClass);
			if (queue == null) {
				queue = new ArrayBlockingQueue<T>(cacheSize);
				caches.put(cacheClass, queue);
				// A newly created queue is seeded with one instance so the first take returns at
				// once; an existing empty queue makes take block until free supplies one.
				queue.put(cacheClass.newInstance());
			}
			return queue.take();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
