package com.cymevo.models;

/**
 * A push notification of the conference, as listed by the backend. A deep link names the screen
 * (and entity) that opening it leads to.
 */
public class ServerNotification {
    private int id;
    private String title;
    private String message;
    private DeepLink deepLink;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public static class DeepLink {
        private String type;
        private Integer entityId;

        public String getType() {
            return type;
        }

        public Integer getEntityId() {
            return entityId;
        }
    }

    public enum Type {
        BLOCK, NEWS, SPONSORS, SPEAKERS, PROGRAMME, PROGRAMME_INDUSTRY, PROGRAMME_POSTER,
        PRESENTATION, VOTING, UNKNOWN;

        /**
         * Case-insensitive; null or an unknown name gives UNKNOWN.
         */
        public static Type getTypeFromString(String type) {
            for (Type value : values()) {
                if (value.name().equalsIgnoreCase(type)) return value;
            }
            return UNKNOWN;
        }
    }
}
