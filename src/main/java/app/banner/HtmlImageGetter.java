package app.banner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.cymevo.MyApplication;

import e2.d_2;

import f2.h_2;
import f2.i_2;

import g2.b_2;

import o1.j_2;

/**
 * Returns a drawable immediately and fills it in once the remote image arrives. The TextView's
 * text is then re-set so the new bounds take effect.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    private final TextView textView;


    private class ImageTarget extends BitmapDrawable implements i_2<Bitmap> {
        protected Drawable drawable;

        ImageTarget() {
            // Starts as a 1x1 bitmap so Html has a non-null drawable while the load is pending.
            super(textView.getContext().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        /**
         * A view not yet laid out (zero width or height) is measured unconstrained. Otherwise the
         * full width and one line height are reported.
         */
        private void measureSize(h_2 cb) {
            if (
                    textView.getHeight() == 0 ||
                            textView.getWidth() == 0) {
                textView.measure(0, 0);
                cb.e(textView.getMeasuredWidth(), textView.getMeasuredHeight());
                return;
            }
            cb.e(textView.getWidth(), textView.getLineHeight());
        }

        private void applyDrawable(Drawable drawable) {
            if (textView == null) return;
            this.drawable = drawable;

            // Images wider than the view are scaled down to its measured width, keeping the aspect
            // ratio. For example, 1200x800 in a 600-wide view becomes 600x400. Integer division
            // truncates the height.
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
            // Setting the same text again makes the view lay out with the new drawable bounds.
            textView.setText(textView.getText());
        }

        @Override
        public void draw(Canvas canvas) {
            if (textView == null) return;
            if (drawable == null) return;
            // Errors while drawing are logged instead of propagated to the text view's draw pass.
            try {
                drawable.draw(canvas);
            } catch (Exception e) {
                MyApplication.logException(e);
            }
        }

        @Override
        public void a() {

        }

        @Override
        public void e(h_2 cb) {
            if (textView == null) return;
            // post in order to get correct size of text view
            textView.post(() -> measureSize(cb));
        }

        @Override
        public void f(Drawable result) {
            if (result == null) return;
            applyDrawable(result);
        }

        @Override
        public void h(Drawable result) {
            if (result == null) return;
            applyDrawable(result);
        }

        @Override
        public void k(Drawable errorDrawable) {
            if (errorDrawable == null) return;
            applyDrawable(errorDrawable);
        }

        @Override
        public void j(h_2 cb) {

        }

        @Override
        public void m(d_2 request) {

        }

        @Override
        public void l() {

        }

        @Override
        public void d() {

        }

        @Override
        public d_2 i() {
            return null;
        }

        @Override
        public void g(Bitmap resource, b_2<? super Bitmap> transition) {
            if (textView == null) return;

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
        // A drawable is always returned, even with no text view, so Html never receives null.
        ImageTarget d = new ImageTarget();
        if (textView == null) return d;

        GlideAccessor.glideFor(textView.getContext())
                .c()
                .R0(source)
                .j(j_2.a)
                .I0(d);
        return d;
    }
}
