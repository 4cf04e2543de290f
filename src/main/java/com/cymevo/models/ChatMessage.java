package com.cymevo.models;

import com.cymevo.utils.DateFormatter;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;

public class ChatMessage implements IMessage, DateFormatter {
    private String userName;
    private String text;
    private String createdAt;

    public ChatMessage() {
    }

    public ChatMessage(String text) {
        this.text = text;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }

    /**
     * When the message was sent; null when the backend's time cannot be read.
     */
    public Date getCreatedAt() {
        return formatToConferenceDate(createdAt);
    }
}
