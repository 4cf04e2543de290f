/*
 * Wraps Glide's RequestBuilder so that each chained call hands back an AppRequestBuilder, letting
 * the added shortcut methods and the stock Glide options mix in one chain. Each override forwards
 * its arguments unchanged to the parent and casts the result, so all request state lives in the
 * parent builder. Four extra methods give other names to stock calls: withFade applies
 * center-crop, withCache turns off transition animations, withPreload applies fit-center, and
 * withPlaceholder loads a given Drawable as the request's model. The casts rely on the parent
 * returning an instance of this class.
 */
package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.Option;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

// Request builder whose chained calls keep returning this type
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so only classes in app.banner can create one; the arguments pass straight
     * to RequestBuilder, which keeps the Glide instance, the owning RequestManager and the class
     * the result is transcoded to.
     */
    AppRequestBuilder(Glide glideContext, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glideContext, requestManager, transcodeClass, context);
    }

    /**
     * Appends a listener to those already set, whereas listener replaces them all.
     */
    @Override
    public AppRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> targetListener) {
        return (AppRequestBuilder) super.addListener(targetListener);
    }

    /**
     * Copies the options set in the argument over this request's own, so the argument's values
     * win.
     */
    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (AppRequestBuilder) super.apply(options);
    }

    /**
     * Sets a center-crop transformation: the image is scaled to fill the target and the overflow
     * is cut off.
     */
    public AppRequestBuilder<TranscodeType> withFade() {
        return (AppRequestBuilder) super.centerCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (AppRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * Calls dontAnimate, which makes Glide show the loaded image without a transition animation.
     */
    public AppRequestBuilder<TranscodeType> withCache() {
        return (AppRequestBuilder) super.dontAnimate();
    }

    @Override
    public AppRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder) super.downsample(downsampleStrategy);
    }

    /**
     * Quality on the 0 to 100 scale of Bitmap.compress, used when Glide encodes bitmaps.
     */
    @Override
    public AppRequestBuilder<TranscodeType> encodeQuality(int value) {
        return (AppRequestBuilder) super.encodeQuality(value);
    }

    /**
     * Sets a fit-center transformation, scaling the image to fit inside the target while keeping
     * its aspect ratio.
     */
    public AppRequestBuilder<TranscodeType> withPreload() {
        return (AppRequestBuilder) super.fitCenter();
    }

    @Override
    public AppRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> targetListener) {
        return (AppRequestBuilder) super.listener(targetListener);
    }

    /**
     * Uses the Drawable itself as the model to load, replacing any model set before;
     * BannerController uses it to put an already fetched popup image into the dialog's view.
     */
    public AppRequestBuilder<TranscodeType> withPlaceholder(Drawable drawable) {
        return (AppRequestBuilder) super.load(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (AppRequestBuilder) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(String string) {
        return (AppRequestBuilder) super.load(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder) super.optionalFitCenter();
    }

    /**
     * Makes Glide decode and size the image to this width and height in pixels instead of the
     * target's measured size.
     */
    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        return (AppRequestBuilder) super.override(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (AppRequestBuilder) super.placeholder(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (AppRequestBuilder) super.placeholder(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(Priority priority) {
        return (AppRequestBuilder) super.priority(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (AppRequestBuilder) super.set(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return (AppRequestBuilder) super.signature(key);
    }

    /**
     * Loads at this fraction of the target's size; Glide rejects values outside 0 to 1.
     */
    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (AppRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * Passing true makes Glide bypass its memory cache for this request.
     */
    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean isCacheable) {
        return (AppRequestBuilder) super.skipMemoryCache(isCacheable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (AppRequestBuilder) super.transform(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean skip) {
        return (AppRequestBuilder) super.useAnimationPool(skip);
    }
}
