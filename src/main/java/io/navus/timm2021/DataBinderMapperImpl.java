/*
 * Maps a layout resource id to its binding class: getDataBinder switches on the id and hands the
 * inflated root, unchanged, to that class's static bind. Each layout bound through data binding
 * needs its own case here, and the root passed in must come from that same layout.
 */
package io.navus.timm2021;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import app.databinding.BaseLayoutBinding;
import app.databinding.LoginBinding;
import bindings.ActivityDelegateDetailsBinding;
import bindings.ActivityDelegatesBinding;
import bindings.ActivityEventPreviewBinding;
import bindings.ActivityExhibitorBinding;
import bindings.ActivityNewsDetailsBinding;
import bindings.ActivityNotesBinding;
import bindings.ActivityNotificationBinding;
import bindings.ChatHomeBinding;
import bindings.ChatIntroBinding;
import bindings.InfoBinding;
import databinding.ActivityAboutBinding;
import databinding.ActivityBadgeBinding;
import databinding.ActivityChatBinding;
import databinding.ActivityDetailBinding;
import databinding.ActivityExhibitorInformationBinding;
import databinding.ActivityListBinding;
import databinding.ActivityMoreBinding;
import databinding.ActivityMyEventsBinding;
import databinding.ActivityMyNotesBinding;
import databinding.ActivityProfileBinding;
import databinding.ActivityScannerBinding;
import databinding.ActivitySessionDetailsBinding;
import databinding.ActivitySplashBinding;
import databinding.ActivityTabsBinding;
import databinding.ActivityVotingBinding;
import y2.HomeActivityBinding;
import y2.MapsActivityBinding;

/**
 * The app's binding mapper, as the data-binding compiler generates it: the binding class of each
 * layout that is inflated through DataBindingUtil.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(View view, int layoutId) {
        // Returns null for any layout without a case, so a new layout left out of this switch
        // gives the caller no binding rather than an error.
        switch (layoutId) {
            case R.layout.activity_splash:
                return ActivitySplashBinding.bind(view);
            case R.layout.activity_about:
                return ActivityAboutBinding.bind(view);
            case R.layout.activity_badge:
                return ActivityBadgeBinding.bind(view);
            case R.layout.activity_session_details:
                return ActivitySessionDetailsBinding.bind(view);
            // Several binding classes are not named after their layout: activity_chat_home binds
            // to ChatHomeBinding, activity_chat_info to ChatIntroBinding and activity_congress to
            // InfoBinding, so search by layout id rather than class name.
            case R.layout.activity_chat_home:
                return ChatHomeBinding.bind(view);
            case R.layout.activity_chat_info:
                return ChatIntroBinding.bind(view);
            case R.layout.activity_congress:
                return InfoBinding.bind(view);
            case R.layout.activity_delegate_details:
                return ActivityDelegateDetailsBinding.bind(view);
            case R.layout.activity_delegates:
                return ActivityDelegatesBinding.bind(view);
            case R.layout.activity_event_preview:
                return ActivityEventPreviewBinding.bind(view);
            case R.layout.activity_exhibitor:
                return ActivityExhibitorBinding.bind(view);
            case R.layout.activity_exhibitor_information:
                return ActivityExhibitorInformationBinding.bind(view);
            // activity_maps and activity_home use bindings from the y2 package, whose names put
            // Activity first: MapsActivityBinding and HomeActivityBinding.
            case R.layout.activity_maps:
                return MapsActivityBinding.bind(view);
            case R.layout.activity_home:
                return HomeActivityBinding.bind(view);
            case R.layout.activity_more:
                return ActivityMoreBinding.bind(view);
            case R.layout.activity_my_events:
                return ActivityMyEventsBinding.bind(view);
            case R.layout.activity_my_notes:
                return ActivityMyNotesBinding.bind(view);
            case R.layout.activity_news_details:
                return ActivityNewsDetailsBinding.bind(view);
            case R.layout.activity_notes:
                return ActivityNotesBinding.bind(view);
            case R.layout.activity_notification:
                return ActivityNotificationBinding.bind(view);
            case R.layout.activity_profile:
                return ActivityProfileBinding.bind(view);
            case R.layout.activity_list:
                return ActivityListBinding.bind(view);
            case R.layout.activity_tabs:
                return ActivityTabsBinding.bind(view);
            case R.layout.activity_detail:
                return ActivityDetailBinding.bind(view);
            case R.layout.activity_scanner:
                return ActivityScannerBinding.bind(view);
            case R.layout.activity_chat:
                return ActivityChatBinding.bind(view);
            case R.layout.activity_voting:
                return ActivityVotingBinding.bind(view);
            // base_layout and login_fragment_layout use the app.databinding classes;
            // login_fragment_layout maps to LoginBinding.
            case R.layout.base_layout:
                return BaseLayoutBinding.bind(view);
            case R.layout.login_fragment_layout:
                return LoginBinding.bind(view);
            // Reached by every layout id not listed above; callers must handle the null.
            default:
                return null;
        }
    }
}
