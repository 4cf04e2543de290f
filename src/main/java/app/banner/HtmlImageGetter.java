/*
 * Resolves images in HTML shown by a TextView: for each image source it hands Html a placeholder
 * drawable at once and lets Glide fill it asynchronously. That placeholder, an ImageTarget, is
 * both the Drawable placed in the text and the Glide target; when a bitmap arrives it wraps it,
 * scales it down to the view's measured width and re-sets the text so the view lays out again.
 * Glide gets its request size from a posted measurement of the TextView.
 */
package app.banner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.cymevo.MyApplication;

import com.bumptech.glide.request.Request;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class HtmlImageGetter implements Html.ImageGetter {
    private final TextView textView;


    /**
     * Starts as a 1x1 bitmap drawable and draws through the wrapped drawable once one is applied;
     * its own bounds are kept equal to the wrapped one's, which is the space the text layout
     * reserves.
     */
    private class ImageTarget extends BitmapDrawable implements Target<Bitmap> {
        protected Drawable drawable;

        ImageTarget() {
            super(textView.getContext().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        /**
         * A view not yet laid out reports 0, so it is measured with unspecified specs (0, 0) and
         * its natural size used; otherwise the request is sized to the view's width and one line's
         * height.
         */
        private void measureSize(SizeReadyCallback cb) {
            if (
                    textView.getHeight() == 0 ||
                            textView.getWidth() == 0) {
                textView.measure(0, 0);
                cb.onSizeReady(textView.getMeasuredWidth(), textView.getMeasuredHeight());
                return;
            }
            cb.onSizeReady(textView.getWidth(), textView.getLineHeight());
        }

        /**
         * Caps the width at the view's measured width and keeps the aspect ratio, e.g. a 1200x800
         * image in a 600-wide view gets 600x400 bounds (800*600/1200); narrower images keep their
         * own size.
         */
        private void applyDrawable(Drawable drawable) {
            if (textView == null) return;
            this.drawable = drawable;

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            int screenWidth = textView.getMeasuredWidth();
            if (drawableWidth > screenWidth) {
                int newDrawableHeight = drawableHeight * screenWidth / drawableWidth;
                drawable.setBounds(0, 0, screenWidth, newDrawableHeight);
                setBounds(0, 0, screenWidth, newDrawableHeight);
            } else {
                drawable.setBounds(0, 0, drawableWidth, drawableHeight);
                setBounds(0, 0, drawableWidth, drawableHeight);
            }
            // Setting the same text again makes the TextView recompute its layout with the new
            // image bounds.
            textView.setText(textView.getText());
        }

        @Override
        public void draw(Canvas canvas) {
            if (textView == null) return;
            if (drawable == null) return;
            // Drawing errors are logged, not thrown, so a failing image does not abort drawing the
            // rest of the text.
            try {
                drawable.draw(canvas);
            } catch (Exception e) {
                MyApplication.logException(e);
            }
        }

        @Override
        public void onStart() {

        }

        /**
         * Glide holds the load until cb receives the posted measurement.
         */
        @Override
        public void getSize(SizeReadyCallback cb) {
            if (textView == null) return;
            // post in order to get correct size of text view
            textView.post(() -> measureSize(cb));
        }

        /**
         * Placeholder, cleared and error drawables all go through applyDrawable when Glide
         * supplies one.
         */
        @Override
        public void onLoadStarted(Drawable result) {
            if (result == null) return;
            applyDrawable(result);
        }

        @Override
        public void onLoadCleared(Drawable result) {
            if (result == null) return;
            applyDrawable(result);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (errorDrawable == null) return;
            applyDrawable(errorDrawable);
        }

        @Override
        public void removeCallback(SizeReadyCallback cb) {

        }

        @Override
        public void setRequest(Request request) {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public Request getRequest() {
            return null;
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            if (textView == null) return;

            // Wrapping with the view's resources gives the bitmap the screen's density.
            applyDrawable(new BitmapDrawable(textView.getContext().getResources(), resource));
        }
    }

    /***
     * Constructor
     * @param t target text view
     */
    public HtmlImageGetter(TextView t) {
        textView = t;
    }

    @Override
    public Drawable getDrawable(String source) {
        ImageTarget d = new ImageTarget();
        if (textView == null) return d;

        // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded bitmap on disk, so
        // rendering the same HTML again can skip the network.
        GlideAccessor.glideFor(textView.getContext())
                .asBitmap()
                .load(source)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(d);
        return d;
    }
}
