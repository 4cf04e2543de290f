/*
 * Narrows RequestManager's builder types to AppRequestBuilder so callers get the app's builder
 * without casting, and wraps each option set it stores in AppRequestOptions.
 */
package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * The request manager Glide.with hands out in this app: its requests are AppRequestBuilders.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode,
                         @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // asBitmap, asDrawable and load build through as in RequestManager, which is why the casts
        // below hold.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that are not AppRequestOptions are copied into a new one by applying them; ones
        // that already are pass through unchanged.
        super.setRequestOptions(toSet instanceof AppRequestOptions ? toSet : new AppRequestOptions().apply(toSet));
    }
}
