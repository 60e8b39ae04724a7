package com.elvera.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs the app's network requests off the main thread.
 */
public class ThreadPoolFactory {
	private static ExecutorService pool;

	public static synchronized ExecutorService getInstance() {
		if (pool == null) {
			pool = Executors.newCachedThreadPool();
		}
		return pool;
	}
}
