/*
 * A members injector that fills ChatHomeActivity's package-private resolver, presenter and image
 * loader fields from three providers. injectMembers calls each provider's get once per call, in a
 * fixed order, and hands the values to static setters. Those setters can also be called on their
 * own to assign a single field.
 */
package com.cymevo.ui.activities.chatHomeActivity;

import chathome.ChatHomePresenter;

import rooms.RoomIdResolver;

import app.banner.ImageLoader;

public final class ChatHomeActivityInjector implements dagger.MembersInjector<ChatHomeActivity> {
    private final javax.inject.Provider<RoomIdResolver> roomIdResolverProvider;

    private final javax.inject.Provider<ChatHomePresenter> presenterProvider;

    private final javax.inject.Provider<ImageLoader> imageLoaderProvider;

    public ChatHomeActivityInjector(javax.inject.Provider<RoomIdResolver> roomIdResolverProvider, javax.inject.Provider<ChatHomePresenter> presenterProvider, javax.inject.Provider<ImageLoader> imageLoaderProvider) {
        this.roomIdResolverProvider = roomIdResolverProvider;
        this.presenterProvider = presenterProvider;
        this.imageLoaderProvider = imageLoaderProvider;
    }

    @Override
    public void injectMembers(ChatHomeActivity instance) {
        // Provider values are requested afresh on each injection; whether they are new instances
        // depends on the providers.
        injectRoomIdResolver(instance, roomIdResolverProvider.get());
        injectPresenter(instance, presenterProvider.get());
        injectImageLoader(instance, imageLoaderProvider.get());
    }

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
