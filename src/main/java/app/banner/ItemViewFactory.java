/*
 * Builds the small views used in lists and detail screens. Each one is inflated with no parent,
 * filled from a model object, and most are tagged with their source object or title so click
 * handlers can recover it. Expandable info blocks toggle an HTML answer through toggleInfoAnswer,
 * and they can be built lazily through an Observable. Color helpers recolor backgrounds, compound
 * drawables and a start-side circle icon, and a touch helper dims any view while it is pressed.
 */
package app.banner;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.contract.HostActivity;

import androidx.core.graphics.drawable.DrawableCompat;

import com.cymevo.MyApplication;
import com.cymevo.models.MapData;
import com.cymevo.models.PropertyItem;
import com.cymevo.roomDatabase.models.Material;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.ui.customViews.AvatarView;
import com.cymevo.ui.customViews.MImageView;
import com.cymevo.ui.customViews.MMaterialOutlineButton;
import com.cymevo.ui.customViews.MTextView;

import io.navus.timm2021.R;

import io.reactivex.Observable;

public class ItemViewFactory {
    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    private static ItemViewFactory instance = null;

    /**
     * Dims the view to 30% opacity on press and restores it on release or cancel. Other actions
     * such as ACTION_MOVE leave the alpha as it is, so a drag keeps the view dimmed until the
     * finger lifts.
     */
    public static void setTouchAlpha(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setAlpha(0.3f);
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.setAlpha(1f);
        }
    }

    /**
     * Inflates the expandable info block. The title and arrow start unselected, and each tap on
     * the title row flips the description through toggleInfoAnswer.
     */
    private LinearLayout buildInfoLayout(PropertyItem propertyItem, Context context) {

        LinearLayout titleInfoLayout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.info_layout, null);
        MTextView infoTitle = titleInfoLayout.findViewById(R.id.info_title);
        AppCompatTextView infoDescription = titleInfoLayout.findViewById(R.id.info_description);
        MImageView arrow = titleInfoLayout.findViewById(R.id.arrow);
        RelativeLayout titleLayout = titleInfoLayout.findViewById(R.id.title_layout);

        infoTitle.setSelected(false);
        arrow.setSelected(false);

        // Relies on the inflated layout carrying a LayoutTransition, since getLayoutTransition
        // returns null otherwise. Enabling CHANGING makes the block's height change animate over
        // 500 ms when the description opens or closes.
        LayoutTransition transition = titleInfoLayout.getLayoutTransition();
        transition.setDuration(500);
        transition.enableTransitionType(LayoutTransition.CHANGING);

        // The context must be a HostActivity or this cast throws ClassCastException. The movement
        // method makes links in the description clickable.
        infoDescription.setMovementMethod(LinkMovementHelper.getInstance((HostActivity) context));

        infoTitle.setText(HtmlFormatter.fromHtml(propertyItem.getTitle()));

        // Makes embedded images span the full width: <img src="a.png"> becomes <img style="width:
        // 100%" src="a.png">. Only tags written exactly as <img src=" with a double quote are
        // rewritten.
        final String description = propertyItem.getDescription()
                .replace("<img src=\"", "<img style=\"width: 100%\" src=\"");

        // The description is captured once here, so later changes to the PropertyItem do not reach
        // a block that is already built.
        titleLayout.setOnClickListener(clicked -> {
            toggleInfoAnswer(infoDescription, description, titleLayout, context, infoTitle, arrow, clicked);
        });

        return titleInfoLayout;
    }

    /**
     * Flips the description's visibility first and then derives every other state from the new
     * value, so the title, arrow and background always follow the description.
     */
    private static void toggleInfoAnswer(AppCompatTextView infoDescription, String description,
                                         RelativeLayout titleLayout, Context context, MTextView infoTitle,
                                         MImageView arrow, View clicked) {
        infoDescription.setVisibility(infoDescription.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE);

        // The HTML is parsed again on every open, with HtmlImageGetter loading images into the
        // text view. On close the text is left untouched.
        if (infoDescription.getVisibility() == View.VISIBLE) {
            infoDescription.setText(Html
                    .fromHtml(description,
                            new HtmlImageGetter(infoDescription), null));
        }

        titleLayout.setBackgroundColor(ContextCompat
                .getColor(context, (infoDescription.getVisibility() == (View.VISIBLE)) ?
                        R.color.gray_light_question : R.color.white));

        infoTitle.setSelected(infoDescription.getVisibility() == (View.VISIBLE));
        arrow.setSelected(infoDescription.getVisibility() == (View.VISIBLE));

        // Rotation is absolute: opening turns the arrow to 90 degrees and closing turns it to -90,
        // each over 500 ms.
        arrow.animate()
                .rotation((infoDescription.getVisibility() == View.VISIBLE)
                        ? 90
                        : -90)
                .setDuration(500)
                .start();
    }

    /**
     * The class lock keeps two threads from each building their own instance.
     */
    public static ItemViewFactory getInstance() {
        synchronized (ItemViewFactory.class) {
            if (instance == null) {
                instance = new ItemViewFactory();
            }

            return instance;
        }
    }

    public void setTouchAlphaListener(View view) {
        view.setOnTouchListener((v, event) -> onTouchAlpha(v, event));
    }

    /**
     * Returns false so the touch is not consumed, and the view's own click handling still runs
     * after the alpha change.
     */
    private static boolean onTouchAlpha(View v, MotionEvent event) {
        setTouchAlpha(v, event);
        return false;
    }

    /**
     * Inflates a filter row tagged with its title. A null color hides the swatch and an empty
     * string paints it white. Any other value goes through Color.parseColor, which throws
     * IllegalArgumentException for text it cannot parse.
     */
    public View createFilterItem(String title, String color, Context context) {

        RelativeLayout row = (RelativeLayout) LayoutInflater.from(context)
                .inflate(R.layout.program_filter_item, null);

        row.setTag(title);

        TextView textView = row.findViewById(R.id.list_text);
        CardView colorView = row.findViewById(R.id.color);

        if (color != null) {
            colorView.setCardBackgroundColor(!TextUtils.isEmpty(color)
                    ? Color.parseColor(color)
                    : ContextCompat.getColor(context, android.R.color.white));
        } else {
            colorView.setVisibility(View.GONE);
        }

        textView.setText(title);

        return row;
    }

    /**
     * Defers inflation until subscription, so the layout is built on whatever scheduler the caller
     * subscribes on.
     */
    public Observable<LinearLayout> createInfoLayoutAsync(PropertyItem item, Context context) {
        return Observable.fromCallable(() -> createInfoLayout(item, context));
    }

    private LinearLayout createInfoLayout(PropertyItem item, Context context) {
        return buildInfoLayout(item, context);
    }

    /**
     * The button's view id is the map's floor number, so a click handler can read the floor back
     * with getId().
     */
    public View createMapButton(MapData map, Context context) {
        Button button = (MMaterialOutlineButton) LayoutInflater.from(context)
                .inflate(R.layout.maps_button, null);
        button.setId(map.getFloor());
        button.setText(map.getName());
        return button;
    }

    public View createMaterialRow(Material m, Context context, boolean hasAudio) {
        LinearLayout materialRow = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.material_row, null);

        TextView title = materialRow.findViewById(R.id.material_title);
        ImageView header = materialRow.findViewById(R.id.material_image);

        title.setText(m.getTitle());

        int resource = 0;
        // "main" gets the audio-and-PDF icon when hasAudio is true and the plain main icon
        // otherwise. Any unlisted type keeps the layout's default image, and a null type makes the
        // string switch throw NullPointerException.
        switch (m.getType()) {
            case "main":
                resource = (hasAudio)
                        ? R.drawable.ic_material_audio_pdf : R.drawable.ic_material_main;
                break;
            case "supporting":
                resource = R.drawable.ic_material_supporting;
                break;
            case "webcast":
                resource = R.drawable.ic_material_webcast;
                break;
        }

        // 0 means no case matched, so the inflated image is left in place.
        if (resource != 0) {
            header.setImageDrawable(ContextCompat.getDrawable(context,
                    resource));
        }

        materialRow.setTag(m);

        return materialRow;
    }

    public View createSelectedItem(String title, Context context) {
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context)
                .inflate(R.layout.selected_item, null);

        TextView textView = (TextView) frameLayout.findViewById(R.id.text);
        // Recolors the text view's existing background drawable rather than replacing it, so its
        // shape and corners are kept.
        setBackgroundColor(textView, context.getResources().getColor(R.color.gray_light));

        frameLayout.setTag(title);

        textView.setText(title);

        return frameLayout;
    }

    public View createSpeakerRow(Speaker speaker, Context context) {

        LinearLayout row = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.speaker_presentation_item, null);

        TextView speakerName = (TextView) row.findViewById(R.id.speaker_name);
        AvatarView speakerImage = (AvatarView) row.findViewById(R.id.speaker_image);

        speakerName.setText(speaker.getName());
        speakerImage.setData(speaker.getName(), speaker.getImageUrlThumb());

        row.setTag(speaker);

        return row;
    }

    /**
     * Changes the fill color of a shape, gradient or plain color background in place. Any other
     * background type, including none, is only logged and left unchanged.
     */
    public void setBackgroundColor(View view, Integer color) {
        Drawable background = view.getBackground();

        if (background instanceof ShapeDrawable) {
            // mutate() gives this view its own drawable state, so other views using the same
            // drawable resource keep their color.
            Drawable shape = background.mutate();
            ((ShapeDrawable) shape).getPaint().setColor(color);
        } else if (background instanceof GradientDrawable) {
            Drawable shape = background.mutate();
            ((GradientDrawable) shape).setColor(color);
        } else if (background instanceof ColorDrawable) {
            Drawable shape = background.mutate();
            ((ColorDrawable) shape).setColor(color);
        } else {
            MyApplication.log("? ", "Not a valid background type");
        }
    }

    /**
     * Exactly "#ffffff" in lowercase removes all four compound drawables. Every other value,
     * including "#FFFFFF", tints each non-null drawable.
     */
    public void setCompoundTint(TextView tv, String color) {
        if (color.equals("#ffffff")) {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            Drawable[] compoundDrawables = tv.getCompoundDrawables();
            for (Drawable compoundDrawable : compoundDrawables) {
                if (compoundDrawable != null) {
                    DrawableCompat.setTint(compoundDrawable, Color.parseColor(color));
                }
            }
        }

    }

    /**
     * A null or empty color clears the start drawable. Otherwise a circle shape tinted with the
     * color is placed on the start side, which is the right side in right-to-left layouts.
     */
    public void setCircleIcon(TextView view, String color) {
        Drawable icon = null;
        if (!TextUtils.isEmpty(color)) {
            icon = view.getContext().getResources().getDrawable(R.drawable.shape_circle);
            icon.setTint(Color.parseColor(color));
        }
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
    }
}
