/*
 * Room entity for a news article, keyed by id, with HTML content, an optional external link, a
 * creation time that NewsDao sorts by, and an embedded image pair.
 */
package com.cymevo.roomDatabase.models;

import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class News implements Serializable {
    @PrimaryKey
    public int id;
    public String title;
    // HTML
    public String content;
    public String externalUrl;
    /**
     * Text, ordered as a string by NewsDao's descending sort.
     */
    public String createdAt;
    @Embedded
    public Resource resource;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * The article image in two sizes.
     */
    public static class Resource implements Serializable {
        /**
         * A plain class, not an entity, so it has no id and exists only inside a News row.
         */
        public String normalImage;
        public String thumbImage;

        public String getNormalImage() {
            return normalImage;
        }

        public String getThumbImage() {
            return thumbImage;
        }
    }
}
