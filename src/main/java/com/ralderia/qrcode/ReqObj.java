/*
 * Holds one request as two strings, an action and its content, each with a getter and setter; both
 * stay null until set.
 */
package com.ralderia.qrcode;

/**
 * One remote-control request: the action string and its content, posted to the paired PC.
 */
public class ReqObj {
    private String action;
    private String content;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
