package com.cymevo.ui.activities.chatHomeActivity;

import chathome.ChatHomePresenter;

import rooms.RoomIdResolver;

import app.banner.ImageLoader;

/**
 * Sets ChatHomeActivity's package-visible dependencies. Each method assigns one field, and nothing
 * else checks them.
 */
public final class ChatHomeActivityInjector implements jc.a_2<ChatHomeActivity> {

    public static void injectRoomIdResolver(ChatHomeActivity instance, RoomIdResolver presenter) {
        instance.roomIdResolver = presenter;
    }

    public static void injectPresenter(ChatHomeActivity instance, ChatHomePresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectImageLoader(ChatHomeActivity instance, ImageLoader i) {
        instance.imageLoader = i;
    }
}
