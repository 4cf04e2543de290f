package com.cymevo.roomDatabase.pojo;

import com.cymevo.roomDatabase.models.Presentation;

/**
 * A presentation as shown in a block's slot list: with its block's title and type and whether it
 * is on the user's timeline.
 */
public class SlotPresentation extends Presentation {
    public String blockTitle;
    public String blockType;
    public boolean favorite;

    public String getBlockTitle() {
        return blockTitle;
    }

    public String getBlockType() {
        return blockType;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
