/*
 * Holds a task's type code, its payload object and a waiting-for-response flag that starts false.
 */
package com.belrabex.boopsie.unsw.view;

public class BPTask {
	public static final int     TASK_SENDFILE      = 1;
	public static final int     TASK_PLAYFILE      = 2;
	public static final int     TASK_HTTPTASK      = 3;

	public int 				iTaskType;
	
	public Object			oData;
	
	public boolean			bWaitingResponse;
	
    public BPTask(int iType, Object oD)
    {
    	iTaskType = iType;
    	oData = oD;
    	bWaitingResponse = false;
    }
}
