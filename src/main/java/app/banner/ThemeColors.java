/*
 * Turns the server-supplied primary color in settings into Android color values and color state
 * lists, falling back to the app's color resources when none is set.
 */
package app.banner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.cymevo.MyApplication;

import io.navus.timm2021.R;

public class ThemeColors {
    public PreferenceStore settings;
    public MyApplication app;

    public ThemeColors(PreferenceStore settings, MyApplication app) {
        this.settings = settings;
        this.app = app;
    }

    /**
     * The first state list matches when attrId is absent and the second when present, e.g. pressed
     * or not. Either resource id colorPrimary or colorAccent is replaced by the server primary
     * color when one is set, so both then map to the same color.
     */
    public ColorStateList buildStateColorList(int attrId, int untouchedColor, int touchedColor) {
        int[][] states = {{-attrId}, {attrId}};
        int colorUntouchedRes = untouchedColor == R.color.colorPrimary || untouchedColor == R.color.colorAccent ? primaryOr(untouchedColor) : ContextCompat.getColor(app, untouchedColor);
        int colorTouchedRes = touchedColor == R.color.colorPrimary || touchedColor == R.color.colorAccent ? primaryOr(touchedColor) : ContextCompat.getColor(app, touchedColor);
        int[] colors = {colorUntouchedRes, colorTouchedRes};
        return new ColorStateList(states, colors);
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored string is not a format it
     * knows, such as #RRGGBB.
     */
    public int primaryOr(int color) {
        return TextUtils.isEmpty(settings.getSettings().getColorPrimary()) ? ContextCompat.getColor(app, color) : Color.parseColor(settings.getSettings().getColorPrimary());
    }

    public ColorStateList checkedColorList(boolean state) {
        return ColorStateList.valueOf(state ? primaryOr(R.color.colorPrimary) : ContextCompat.getColor(app, R.color.unselected_color));
    }

    public String primaryColorHex(Context context) {
        return TextUtils.isEmpty(settings.getSettings().getColorPrimary()) ? MyApplication.getColorHex(R.color.colorAccent, context) : settings.getSettings().getColorPrimary();
    }

    /**
     * Scales each RGB channel by factor and keeps alpha; results above 255 are clamped, e.g.
     * 0xFF6496C8 with 0.8 gives red 80, green 120, blue 160.
     */
    public int darkenColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);

        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }
}
