package com.cymevo.models;

public class ChatMessage {
    private int id;
    private String roomId;
    private int userId;
    private String userName;
    private String text;
    private String createdAt;

    public ChatMessage() {
    }

    public ChatMessage(String text) {
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
