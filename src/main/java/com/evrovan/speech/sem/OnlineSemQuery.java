/*
 * Mutable holder for the query text that transports and listeners read.
 */
package com.evrovan.speech.sem;

/**
 * 查询对象
 */
public class OnlineSemQuery
{
	String input;

	public OnlineSemQuery(String input)
	{
		this.input = input;
	}

	public String getInput()
	{
		return input;
	}

	public void setInput(String input)
	{
		this.input = input;
	}

}
