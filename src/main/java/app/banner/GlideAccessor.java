package app.banner;

import android.content.Context;

import androidx.fragment.app.e_2;

import com.bumptech.glide.Glide;

/**
 * Both casts throw at runtime if the returned object is not a GlideRequests.
 */
public final class GlideAccessor {
    public static GlideRequests glideFor(Context context) {
        return (GlideRequests) Glide.t(context);
    }

    public static GlideRequests glideForFragment(e_2 host) {
        return (GlideRequests) Glide.u(host);
    }
}
