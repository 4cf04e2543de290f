/*
 * Provider that builds a new MaterialFileManager on each get() call, pulling the application, file
 * service and ChatState from their own providers each time.
 */
package app.banner;

import app.data.ChatState;

import com.cymevo.MyApplication;
import com.cymevo.retrofit.apiServices.FileRemoteService;

import javax.inject.Provider;

public final class MaterialFileManagerFactory implements Provider<MaterialFileManager> {
    private final Provider<MyApplication> applicationProvider;

    private final Provider<FileRemoteService> fileServiceProvider;

    private final Provider<ChatState> tokenStoreProvider;

    public MaterialFileManagerFactory(Provider<MyApplication> applicationProvider,
                                      Provider<FileRemoteService> fileServiceProvider, Provider<ChatState> tokenStoreProvider) {
        this.applicationProvider = applicationProvider;
        this.fileServiceProvider = fileServiceProvider;
        this.tokenStoreProvider = tokenStoreProvider;
    }

    @Override
    public MaterialFileManager get() {
        return newFileManager(applicationProvider.get(), fileServiceProvider.get(), tokenStoreProvider.get());
    }

    /**
     * Static shortcut for the constructor, taking the same three providers in the same order.
     */
    public static MaterialFileManagerFactory create(Provider<MyApplication> applicationProvider,
                                                    Provider<FileRemoteService> fileServiceProvider, Provider<ChatState> tokenStoreProvider) {
        return new MaterialFileManagerFactory(applicationProvider, fileServiceProvider, tokenStoreProvider);
    }

    /**
     * Builds a manager directly from resolved dependencies, without going through any provider.
     */
    public static MaterialFileManager newFileManager(MyApplication application,
                                                     FileRemoteService fileService, ChatState tokenStore) {
        return new MaterialFileManager(application, fileService, tokenStore);
    }
}
