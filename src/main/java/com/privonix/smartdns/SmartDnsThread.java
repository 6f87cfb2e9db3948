package com.privonix.smartdns;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Task pool of core to max threads. A task is handed straight to a thread, so addTask throws
 * RejectedExecutionException when all max threads are busy or the pool has stopped.
 */
public class SmartDnsThread {
	private ThreadPoolExecutor mPool;

	public SmartDnsThread(int core, int max) {
		mPool = new ThreadPoolExecutor(core, max, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
	}

	public void addTask(Runnable task) {
		mPool.execute(task);
	}

	/**
	 * Takes no more tasks and waits up to waitMs for the running ones to end.
	 */
	public void stop(long waitMs) {
		mPool.shutdown();
		try {
			mPool.awaitTermination(waitMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int getPoolSize() {
		return mPool.getPoolSize();
	}

	public int getActiveCount() {
		return mPool.getActiveCount();
	}

	public String dump() {
		return "poolSize=" + mPool.getPoolSize() + " activeCount=" + mPool.getActiveCount()
				+ " completed=" + mPool.getCompletedTaskCount();
	}
}
