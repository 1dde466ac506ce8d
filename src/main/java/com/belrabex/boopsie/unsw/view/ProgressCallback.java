package com.belrabex.boopsie.unsw.view;

/**
 * What a network worker reports to the screen that started it.
 */
public interface ProgressCallback
{
	void setProgressState(int istate);

	void setMaxVirtualProgress(long lval);

	long getMaxVirtualProgress();

	void setReturnValue(String s);

	/**
	 * Receives the exception the worker hit, so the screen can report it.
	 */
	void networkException(Exception ioe);
}
