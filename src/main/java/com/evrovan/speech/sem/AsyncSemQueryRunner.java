package com.evrovan.speech.sem;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Request a semantic parse analysis asynchronously.
 *
 * <p>This class runs the queries on a single background thread.
 */
public class AsyncSemQueryRunner
{
	/** The executor service */
	private final ExecutorService executorService;

	/** The queryExecutor */
	private final SemQueryExecutor queryExecutor;

	/**
	 * One worker thread plus a one-slot queue allows at most one query running and one waiting. A
	 * third submit blocks the caller until the waiting query starts.
	 */
	public AsyncSemQueryRunner(SemQueryExecutor queryExecutor)
	{
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1);

		final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 0,
				TimeUnit.MILLISECONDS, queue);

		// backpressure
		threadPool.setRejectedExecutionHandler(new RejectedExecutionHandler()
		{

			// Backpressure: instead of dropping the task, block the submitting thread with put()
			// until the queue slot frees up.
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
			{
				try
				{
					executor.getQueue().put(r);
				} catch (InterruptedException e)
				{
					// An interrupt while waiting becomes a rejection, which submit catches and
					// reports as -1.
					throw new RejectedExecutionException("Unexpected InterruptedException",
							e);
				}
			}
		});
		this.executorService = threadPool;
		this.queryExecutor = queryExecutor;
	}

	/**
	 * @param listener    the listener for request SDK callbacks
	 * @param query       the input query text
	 * @return A return code.  0 on success.
	 */
	public int submit(final SemResultListener listener, final String query)
	{
		// Stays -1 when the executor is shut down or execute throws, including an interrupted
		// blocking put.
		int returnCode = -1;
		if (!executorService.isShutdown())
		{
			try
			{
				executorService.execute(new Runnable()
				{
					@Override
					public void run()
					{
						queryExecutor.execute(new OnlineSemQuery(query), listener);
					}
				});
				returnCode = 0;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return returnCode;
	}
}
