/*
 * Runs a query and reports its outcome to the given listener.
 */
package com.evrovan.speech.sem;

/**
 * 查询执行类
 */
public interface SemQueryExecutor
{

	public void execute(OnlineSemQuery query, SemResultListener listener);
}
