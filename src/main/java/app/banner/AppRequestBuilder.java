package app.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import e2.a_2;
import e2.g_2;

import m1.d_2;

import o1.j_2;

// Request builder whose chained calls keep returning this type
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so only code in app.banner can construct it.
     */
    AppRequestBuilder(Glide glideContext, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glideContext, requestManager, transcodeClass, context);
    }

    /**
     * These casts are unchecked raw-type casts. They rely on the base method returning this same
     * builder type at runtime; otherwise they throw ClassCastException at the call site.
     */
    @Override
    public AppRequestBuilder<TranscodeType> z0(g_2<TranscodeType> targetListener) {
        return (AppRequestBuilder) super.z0(targetListener);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(a_2<?> options) {
        return (AppRequestBuilder) super.a(options);
    }

    /**
     * withFade, withCache, withPreload and withPlaceholder are named wrappers over base methods
     * with different names. Renaming either side must keep each pairing, since callers use only
     * the wrapper names.
     */
    public AppRequestBuilder<TranscodeType> withFade() {
        return (AppRequestBuilder) super.c();
    }

    /**
     * Cloning must keep the subclass type, or any chain continued from the copy loses these
     * methods.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> i(Class<?> resourceClass) {
        return (AppRequestBuilder) super.i(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> j(j_2 diskCacheStrategy) {
        return (AppRequestBuilder) super.j(diskCacheStrategy);
    }

    public AppRequestBuilder<TranscodeType> withCache() {
        return (AppRequestBuilder) super.m();
    }

    @Override
    public AppRequestBuilder<TranscodeType> n(v1.m_2 downsampleStrategy) {
        return (AppRequestBuilder) super.n(downsampleStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> o(int value) {
        return (AppRequestBuilder) super.o(value);
    }

    public AppRequestBuilder<TranscodeType> withPreload() {
        return (AppRequestBuilder) super.p();
    }

    @Override
    public AppRequestBuilder<TranscodeType> N0(g_2<TranscodeType> targetListener) {
        return (AppRequestBuilder) super.N0(targetListener);
    }

    public AppRequestBuilder<TranscodeType> withPlaceholder(Drawable drawable) {
        return (AppRequestBuilder) super.O0(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> P0(Integer resourceId) {
        return (AppRequestBuilder) super.P0(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> Q0(Object model) {
        return (AppRequestBuilder) super.Q0(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> R0(String string) {
        return (AppRequestBuilder) super.R0(string);
    }

    @Override
    public AppRequestBuilder<TranscodeType> W() {
        return (AppRequestBuilder) super.W();
    }

    @Override
    public AppRequestBuilder<TranscodeType> X() {
        return (AppRequestBuilder) super.X();
    }

    @Override
    public AppRequestBuilder<TranscodeType> Y() {
        return (AppRequestBuilder) super.Y();
    }

    @Override
    public AppRequestBuilder<TranscodeType> Z() {
        return (AppRequestBuilder) super.Z();
    }

    @Override
    public AppRequestBuilder<TranscodeType> c0(int width, int height) {
        return (AppRequestBuilder) super.c0(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d0(int resourceId) {
        return (AppRequestBuilder) super.d0(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> e0(Drawable drawable) {
        return (AppRequestBuilder) super.e0(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> f0(Priority priority) {
        return (AppRequestBuilder) super.f0(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> m0(d_2<Y> option, Y value) {
        return (AppRequestBuilder) super.m0(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> n0(m1.c_2 key) {
        return (AppRequestBuilder) super.n0(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> p0(float sizeMultiplier) {
        return (AppRequestBuilder) super.p0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> q0(boolean isCacheable) {
        return (AppRequestBuilder) super.q0(isCacheable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> s0(m1.h_2<Bitmap> transformation) {
        return (AppRequestBuilder) super.s0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> w0(boolean skip) {
        return (AppRequestBuilder) super.w0(skip);
    }
}
