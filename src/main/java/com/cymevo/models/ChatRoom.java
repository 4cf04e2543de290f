/*
 * Read-only chat room as listed by ChatService.getRooms that also serves as a ChatKit dialog:
 * getDialogName returns the same name as getName, and the unread count and last message come
 * straight from the fields.
 */
package com.cymevo.models;

import com.stfalcon.chatkit.commons.models.IDialog;

/**
 * A chat conversation; type is "one_to_one" or "group".
 */
public class ChatRoom implements IDialog<ChatMessage> {
    private String id;
    private String name;
    private String type;
    private String imageUrl;
    private ChatMessage lastMessage;
    private int unreadCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * The dialog photo is the room's imageUrl, which has no getter of its own.
     */
    @Override
    public String getDialogPhoto() {
        return imageUrl;
    }

    @Override
    public String getDialogName() {
        return name;
    }
}
