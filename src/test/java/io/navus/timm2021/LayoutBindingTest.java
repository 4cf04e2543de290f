package io.navus.timm2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import app.databinding.BaseLayoutBinding;
import app.databinding.LoginBinding;
import bindings.ChatHomeBinding;

@RunWith(RobolectricTestRunner.class)
public class LayoutBindingTest {
    private static final int[] SCREENS = {
            R.layout.activity_splash, R.layout.activity_about, R.layout.activity_badge,
            R.layout.activity_session_details, R.layout.activity_chat_home, R.layout.activity_chat_info,
            R.layout.activity_congress, R.layout.activity_delegate_details, R.layout.activity_delegates,
            R.layout.activity_event_preview, R.layout.activity_exhibitor, R.layout.activity_exhibitor_information,
            R.layout.activity_maps, R.layout.activity_home, R.layout.activity_more, R.layout.activity_my_events,
            R.layout.activity_my_notes, R.layout.activity_news_details, R.layout.activity_notes,
            R.layout.activity_notification, R.layout.activity_profile, R.layout.login_fragment_layout};

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /** As BaseActivity.initBinding: the base layout is the content, the screen goes into its container. */
    @Test
    public void screenIsBoundInsideBaseLayout() {
        BaseLayoutBinding host = DataBindingUtil.setContentView(activity, R.layout.base_layout);
        FrameLayout container = host.getRoot().findViewById(R.id.base_content_container);

        ChatHomeBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity),
                R.layout.activity_chat_home, container, true);

        assertSame(container, binding.getRoot().getParent());
        assertSame(binding.content.getRoot(), activity.findViewById(R.id.content));
        assertNotNull(host.getRoot().findViewById(R.id.navigation));
    }

    /** Every field of every screen binding, down through its includes, is a view of its type. */
    @Test
    public void everyScreenBindsItsViews() throws Exception {
        for (int layout : SCREENS) {
            ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), layout, null, false);
            assertBound(activity.getResources().getResourceEntryName(layout), binding);
        }
    }

    /** The login form's screens (LoginFragment clones them into content_layout) show their own rows. */
    @Test
    public void loginScreensSwitchTheFormRows() {
        LoginBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.login_fragment_layout, null, false);
        ConstraintSet screen = new ConstraintSet();

        screen.clone(activity, R.layout.login_layout_login);
        screen.applyTo(binding.form.contentLayout);
        assertEquals(View.VISIBLE, binding.form.passwordLayout.getVisibility());
        assertEquals(View.GONE, binding.form.codeLayout.getVisibility());

        screen.clone(activity, R.layout.login_layout_register);
        screen.applyTo(binding.form.contentLayout);
        assertEquals(View.VISIBLE, binding.form.nameLayout.getVisibility());
        assertEquals(View.GONE, binding.form.forgotPassword.getVisibility());
    }

    private static void assertBound(String path, ViewDataBinding binding) throws IllegalAccessException {
        assertNotNull(path, binding);
        for (Field field : binding.getClass().getDeclaredFields()) {
            if (!Modifier.isPublic(field.getModifiers())) continue;
            Object value = field.get(binding);
            String name = path + "." + field.getName();
            if (value instanceof ViewDataBinding) {
                assertBound(name, (ViewDataBinding) value);
            } else {
                assertNotNull(name, value);
            }
        }
    }
}
