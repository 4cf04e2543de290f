package app.banner;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;

import e2.a_2;
import e2.h_2;

import m1.c_2;
import m1.d_2;

import o1.j_2;

/***
 * Request options whose chained calls keep returning this type.
 */
public final class AppRequestOptions extends h_2 {
    /**
     * Each override only calls the base method and casts its result, so chained calls keep the
     * AppRequestOptions type. The cast fails with ClassCastException if the base ever returns an
     * object that is not an AppRequestOptions.
     */
    @Override
    public AppRequestOptions a(a_2<?> options) {
        return (AppRequestOptions) super.a(options);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    public AppRequestOptions d() {
        return (AppRequestOptions) super.d();
    }

    /**
     * The clone must keep this type as well, or chains started from a copy fall back to the base
     * type.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions i(Class<?> resourceClass) {
        return (AppRequestOptions) super.i(resourceClass);
    }

    @Override
    public AppRequestOptions j(j_2 diskCacheStrategy) {
        return (AppRequestOptions) super.j(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions n(v1.m_2 downsampleStrategy) {
        return (AppRequestOptions) super.n(downsampleStrategy);
    }

    @Override
    public AppRequestOptions o(int value) {
        return (AppRequestOptions) super.o(value);
    }

    @Override
    public AppRequestOptions W() {
        return (AppRequestOptions) super.W();
    }

    @Override
    public AppRequestOptions X() {
        return (AppRequestOptions) super.X();
    }

    @Override
    public AppRequestOptions Y() {
        return (AppRequestOptions) super.Y();
    }

    @Override
    public AppRequestOptions Z() {
        return (AppRequestOptions) super.Z();
    }

    @Override
    public AppRequestOptions c0(int width, int height) {
        return (AppRequestOptions) super.c0(width, height);
    }

    @Override
    public AppRequestOptions d0(int resourceId) {
        return (AppRequestOptions) super.d0(resourceId);
    }

    @Override
    public AppRequestOptions e0(Drawable drawable) {
        return (AppRequestOptions) super.e0(drawable);
    }

    @Override
    public AppRequestOptions f0(Priority priority) {
        return (AppRequestOptions) super.f0(priority);
    }

    @Override
    public <Y> AppRequestOptions m0(d_2<Y> option, Y value) {
        return (AppRequestOptions) super.m0(option, value);
    }

    @Override
    public AppRequestOptions n0(c_2 key) {
        return (AppRequestOptions) super.n0(key);
    }

    @Override
    public AppRequestOptions p0(float sizeMultiplier) {
        return (AppRequestOptions) super.p0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions q0(boolean isCacheable) {
        return (AppRequestOptions) super.q0(isCacheable);
    }

    @Override
    public AppRequestOptions s0(m1.h_2<Bitmap> transformation) {
        return (AppRequestOptions) super.s0(transformation);
    }

    @Override
    public AppRequestOptions w0(boolean skip) {
        return (AppRequestOptions) super.w0(skip);
    }
}
