/*
 * Returns Glide.with for a context or activity, cast to GlideRequests, which throws
 * ClassCastException unless Glide returns that type.
 */
package app.banner;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideAccessor {
    public static GlideRequests glideFor(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests glideForFragment(FragmentActivity host) {
        return (GlideRequests) Glide.with(host);
    }
}
