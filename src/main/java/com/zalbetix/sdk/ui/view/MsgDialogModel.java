/*
 * Immutable set of the four texts that MsgDialog.onCreate puts on its title, message and two
 * buttons; all four are set once by the constructor.
 */
package com.zalbetix.sdk.ui.view;

/**
 * Texts of a {@link MsgDialog}: title, message and the left / right button words.
 */
public class MsgDialogModel {
    public final String title;
    public final String msg;
    public final String leftText;
    public final String rightText;

    public MsgDialogModel(String title, String msg, String leftText, String rightText) {
        this.title = title;
        this.msg = msg;
        this.leftText = leftText;
        this.rightText = rightText;
    }
}
