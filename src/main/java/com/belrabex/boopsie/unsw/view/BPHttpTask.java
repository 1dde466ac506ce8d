/*
 * Holds one HTTP message as header text and content text, tagged as a server task or a client
 * task.
 */
package com.belrabex.boopsie.unsw.view;

public class BPHttpTask {
    public static final int        HTTP_TASK_SERVER   = 1;
    public static final int        HTTP_TASK_CLIENT   = 2;

    public int                    iHttpType;
    public String                 Header;
    public String                 Content;

    public BPHttpTask(int iType, String sHeader, String sContent)
    {
        iHttpType = iType;
        Header = sHeader;
        Content = sContent;
    }

}
