/*
 * Fixed-size thread pool whose queue holds at most one waiting task: a new task replaces any task
 * still waiting, while running tasks carry on.
 */
package com.pellavo.mobile.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SerialThreadPool extends ThreadPoolExecutor {
	private final int maxQueueSize = 1;

	public SerialThreadPool(int corePoolSize){
		super(corePoolSize, corePoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	public void execute(Runnable r) {
		// With one task already waiting, that task is removed first, so if A and then B arrive
		// while all threads are busy, only B runs.
		if (getQueue().size() == maxQueueSize)
			getQueue().poll();
		super.execute(r);
	}
}
