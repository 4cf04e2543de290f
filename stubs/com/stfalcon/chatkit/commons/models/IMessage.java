/*
 * Stand-in for ChatKit (not served): a chat message, as far as the dialogs list shows it.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getText();

    Date getCreatedAt();
}
