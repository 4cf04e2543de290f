/*
 * Turns server notifications, configured menu entries and plain screen names into Android intents
 * and starts them. routeNotification resolves a notification off the main thread. Repositories
 * confirm that the linked block, news item, sponsor, speaker or presentation exists, and a missing
 * target falls back to the home screen or a list screen. The other public methods start activities
 * directly from the given Context. They read program settings from the preference store and login
 * and chat rights from the chat state, and they show confirm, login or preview dialogs where a
 * choice or sign-in is needed.
 */
package app.banner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.data.ChatState;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.models.PropertySettings;
import com.cymevo.models.ServerNotification;
import com.cymevo.roomDatabase.models.Location;
import com.cymevo.roomDatabase.models.News;
import com.cymevo.roomDatabase.models.Speaker;
import com.cymevo.roomDatabase.models.Sponsor;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.ui.activities.chatHomeActivity.ChatHomeActivity;
import com.cymevo.ui.activities.chatIntroActivity.ChatIntroActivity;
import com.cymevo.ui.activities.delegatesListActivity.DelegatesActivity;
import com.cymevo.ui.activities.exhibitorsActivity.SponsorActivity;
import com.cymevo.ui.activities.homeActivity.HomeActivity;
import com.cymevo.ui.activities.congressActivity.InfoActivity;
import com.cymevo.ui.activities.landingHome.LandingActivity;
import com.cymevo.ui.activities.landingHome.NavusLandingActivity;
import com.cymevo.ui.activities.materialsActivity.MaterialsActivity;
import com.cymevo.ui.activities.myNotesActivity.MyNotesActivity;
import com.cymevo.ui.activities.myTimelineActivity.MyTimelineActivity;
import com.cymevo.ui.activities.newsActivity.NewsActivity;
import com.cymevo.ui.activities.newsDetails.NewsDetailsActivity;
import com.cymevo.ui.activities.notificationActivity.NotificationActivity;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.activities.profileActivity.AccountActivity;
import com.cymevo.ui.activities.programActivity.ProgramActivity;
import com.cymevo.ui.activities.speakerActivity.SpeakerActivity;
import com.cymevo.ui.activities.speakerInformationActivity.SpeakerInformationActivity;
import com.cymevo.ui.activities.sponsorInformationActivity.SponsorInformationActivity;
import com.cymevo.ui.activities.votingActivity.VotingActivity;
import com.cymevo.ui.activities.votingLandingActivity.VotingLandingActivity;

import app.base.BaseActivity;

import repository.BlockRepository;
import repository.MaterialRepository;
import repository.NewsRepository;
import repository.SpeakerRepository;
import repository.SponsorRepository;

import app.login.LoginFragment;

import io.navus.timm2021.R;

import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class IntentRouter {
   /**
    * Also answers whether a presentation id exists, for both presentation and voting deep links.
    */
   private final MaterialRepository presentationRepository;
   /**
    * Supplies the program settings whose title and filters fill the program screen extras.
    */
   private final PreferenceStore eventDataProvider;
   private final SpeakerRepository speakerRepository;
   private final BlockRepository blockRepository;
   private final NewsRepository newsRepository;
   private final SponsorRepository sponsorRepository;
   private final DialogHelper dialogHelper;
   /**
    * Holds the login and chat-access flags that choose between account and login, and between chat
    * home and chat intro.
    */
   private final ChatState sessionManager;

   public IntentRouter(MaterialRepository presentationRepository, PreferenceStore eventDataProvider, SpeakerRepository speakerRepository, BlockRepository blockRepository, NewsRepository newsRepository, SponsorRepository sponsorRepository, DialogHelper dialogHelper, ChatState sessionManager) {
      this.presentationRepository = presentationRepository;
      this.eventDataProvider = eventDataProvider;
      this.speakerRepository = speakerRepository;
      this.blockRepository = blockRepository;
      this.newsRepository = newsRepository;
      this.sponsorRepository = sponsorRepository;
      this.dialogHelper = dialogHelper;
      this.sessionManager = sessionManager;
   }

   /**
    * Maps a settings entry to the program tab to preselect. Only a "program" entry with exactly
    * one filter is inspected: ["Industrial Symposium"] gives the third tab and ["Poster"] the
    * first. ["Poster", "Oral"] or any other single filter gives the second. "oral" and unknown
    * types also get the second.
    */
   private Integer resolveCallerType(PropertySettings settings) {
      switch (settings.getType()) {
         case "poster":
            return ProgramActivity.TAB_FIRST;
         case "program":
            if (settings.getFilters().size() == 1) {
               if (settings.getFilters().get(0).equals("Industrial Symposium")) {
                  return ProgramActivity.TAB_THIRD;
               } else if (settings.getFilters().get(0).equals("Poster")) {
                  return ProgramActivity.TAB_FIRST;
               }
            }

            return ProgramActivity.TAB_SECOND;
         case "is":
            return ProgramActivity.TAB_THIRD;
         default:
            return ProgramActivity.TAB_SECOND;
      }
   }

   /**
    * The repository calls here return their results directly, so this runs inside
    * routeNotification's io-scheduled chain rather than on the caller's thread.
    */
   private Intent resolveNotificationIntent(Context context, ServerNotification notification) {
      // Without a deep link, only the message text is shown on the notification screen.
      if (notification.getDeepLink() == null) {
         return new Intent(context, NotificationActivity.class)
            .putExtra("message_text", notification.getMessage());
      }

      Integer entityId = notification.getDeepLink().getEntityId();
      // Fallback whenever a linked entity is missing or the type has no case below.
      Intent defaultIntent = new Intent(context, HomeActivity.class);
      ServerNotification.Type type = ServerNotification.Type.getTypeFromString(notification.getDeepLink().getType());

      switch (type) {
         case BLOCK:
            // A null id, or checkIfExists returning 0, sends the user home instead of to the
            // block.
            return entityId != null
               ? (blockRepository.checkIfExists(entityId) != 0
                  ? new Intent(context, BlockDetailsActivity.class)
                  .putExtra("blockId", entityId)
                  : defaultIntent)
               : defaultIntent;
         // News, sponsor and speaker links share one rule. No id opens the list screen, an id that
         // is not found opens home, and a found entity is passed whole as an extra.
         case NEWS: {
            if (entityId == null) {
               return new Intent(context, NewsActivity.class);
            }
            News news = newsRepository.getById(entityId);
            return news != null
               ? new Intent(context, NewsDetailsActivity.class)
               .putExtra("news_data", news)
               : defaultIntent;
         }
         case SPONSORS: {
            if (entityId == null) {
               return new Intent(context, SponsorActivity.class);
            }
            Sponsor sponsor = sponsorRepository.getById(entityId);
            return sponsor != null
               ? new Intent(context, SponsorInformationActivity.class)
               .putExtra("exhibitor", sponsor)
               : defaultIntent;
         }
         case SPEAKERS: {
            if (entityId == null) {
               return new Intent(context, SpeakerActivity.class);
            }
            Speaker speaker = speakerRepository.getById(entityId);
            return speaker != null
               ? new Intent(context, SpeakerInformationActivity.class)
               .putExtra("speaker", speaker)
               : defaultIntent;
         }
         case PROGRAMME:
            // Uses the program title and the filters of the first program item, so the settings
            // must hold at least one item.
            return new Intent(context, ProgramActivity.class)
               .putExtra("callerType", ProgramActivity.TAB_SECOND)
               .putExtra("title", eventDataProvider.getSettings().getProgramSettings().getTitle())
               .putExtra("types", eventDataProvider.getSettings().getProgramSettings().getItems().get(0).getProperties().getFilters());
         case PROGRAMME_INDUSTRY:
            // The title is a single space, and the list is fixed to the industry tab and one
            // filter.
            return new Intent(context, ProgramActivity.class)
               .putExtra("callerType", ProgramActivity.TAB_THIRD)
               .putExtra("title", " ")
               .putExtra("types", new ArrayList<>(Collections.singleton("Industrial Symposium")));
         case PROGRAMME_POSTER:
            return new Intent(context, ProgramActivity.class)
               .putExtra("callerType", ProgramActivity.TAB_FIRST)
               .putExtra("title", context.getString(R.string.title_activity_landing_posters))
               .putExtra("types", new ArrayList<>(Collections.singleton("Poster")));
         case PRESENTATION:
            // The id travels wrapped in a PresentationsFromList under the "presentations" key, and
            // an unknown id goes home.
            return entityId != null
               ? (presentationRepository.checkIfExists(entityId) != 0
                  ? new Intent(context, PresentationDetailsActivity.class)
                  .putExtra("presentations", new PresentationsFromList(entityId))
                  : defaultIntent)
               : defaultIntent;
         // Unlike the other types, an unknown or missing presentation falls back to the voting
         // landing screen, not home.
         case VOTING:
            if (entityId != null) {
               return presentationRepository.checkIfExists(entityId) != 0
                  ? new Intent(context, VotingActivity.class)
                  .putExtra("presentation_id", entityId)
                  : new Intent(context, VotingLandingActivity.class);
            } else {
               return new Intent(context, VotingLandingActivity.class);
            }
      }

      // Reached by enum values that have no case in the switch.
      return defaultIntent;
   }

   private static Intent putNotificationId(ServerNotification notification, Intent intent) {
      // Applied after resolution, so every routed intent carries the notification id, fallback
      // intents included.
      return intent.putExtra("notification_id", notification.getId());
   }

   // Opens the hashtag in the Twitter app, or on the web when the app is not installed.
   private static void openTwitterHashtag(Context context, String twitterString, DialogInterface dialog, int which) {
      // getPackageInfo throws when the package is not installed, which sends control to the web
      // link. An installed but disabled app opens nothing.
      try {
         PackageInfo appInfo = context.getPackageManager().getPackageInfo("com.twitter.android", 0);
         if (appInfo.applicationInfo.enabled) {
            context.startActivity((new Intent("android.intent.action.VIEW"))
               .setData(Uri.parse("twitter://hashtag/" + twitterString)));
         }
      } catch (Exception e) {
         context.startActivity((new Intent("android.intent.action.VIEW"))
            .setData(Uri.parse("https://twitter.com/hashtag/" + twitterString)));
      }

   }

   public Single<Intent> routeNotification(ServerNotification notification, Context context) {
      // Nothing runs until subscription. Resolution and id tagging then happen on an io thread,
      // and the result arrives there unless the caller adds observeOn.
      return Single.just(notification)
         .subscribeOn(Schedulers.io())
         .map((notification1) -> resolveNotificationIntent(context, notification1))
         .map((intent) -> putNotificationId(notification, intent))
         .flatMap(Single::just);
   }

   public void sendSupportEmail(Context context) {
      // SENDTO with a mailto URI limits the handlers to email apps, and the subject is left empty.
      Intent intent = new Intent("android.intent.action.SENDTO");
      intent.setData(Uri.parse("mailto:support@helpdesk.example"));
      intent.putExtra("android.intent.extra.EMAIL", "support@helpdesk.example");
      intent.putExtra("android.intent.extra.SUBJECT", "");

      try {
         context.startActivity(intent);
      } catch (Exception e) {
         // A failure to start the activity is printed and not rethrown.
         e.printStackTrace();
      }

   }

   public void openChat(Context context) {
      // Chat home needs both a login and chat access, otherwise the intro screen opens. Back
      // navigation stays enabled either way.
      if (sessionManager.isLoggedIn() && sessionManager.hasChatAccess()) {
         context.startActivity(new Intent(context, ChatHomeActivity.class).putExtra("back_disabled", false));
      } else {
         context.startActivity(new Intent(context, ChatIntroActivity.class).putExtra("back_disabled", false));
      }

   }

   /**
    * An unknown type opens nothing. "cymevo" and "dialogue" ignore the title.
    */
   public void navigateTo(String type, String title, Context context) {
      switch (type) {
         case "speakers":
            context.startActivity((new Intent(context, SpeakerActivity.class)).putExtra("title", title));
            break;
         case "timeline":
            context.startActivity((new Intent(context, MyTimelineActivity.class)).putExtra("title", title));
            break;
         case "cymevo":
            context.startActivity(new Intent(context, MaterialsActivity.class));
            break;
         case "voting":
            context.startActivity((new Intent(context, VotingLandingActivity.class)).putExtra("title", title));
            break;
         case "delegates":
            context.startActivity((new Intent(context, DelegatesActivity.class)).putExtra("title", title));
            break;
         case "program":
            // Program filters come from settings, while e_posters below fixes the filter to
            // "Poster" and preselects the first tab.
            context.startActivity(new Intent(context, ProgramActivity.class).putExtra("callerType", ProgramActivity.TAB_SECOND).putExtra("title", title).putExtra("types", eventDataProvider.getSettings().getProgramSettings().getProgramFilters()));
            break;
         case "dialogue":
            context.startActivity(new Intent(context, InfoActivity.class));
            break;
         case "e_posters":
            context.startActivity(new Intent(context, ProgramActivity.class).putExtra("callerType", ProgramActivity.TAB_FIRST).putExtra("title", title).putExtra("types", new ArrayList<>(Collections.singleton("Poster"))));
            break;
         case "notes":
            context.startActivity((new Intent(context, MyNotesActivity.class)).putExtra("title", title));
            break;
         case "summary_builder":
            // Same screen as "dialogue", but with the summary flag and a title.
            context.startActivity((new Intent(context, InfoActivity.class)).putExtra("summary", true).putExtra("title", title));
      }

   }

   public void showLoginDialog(Context context) {
      (new LoginFragment()).show(((FragmentActivity) context).getSupportFragmentManager(), "login_dialog");
   }

   public void handleSettingsAction(PropertySettings settingsElement, Context context) {
      // Types with no case below do nothing.
      switch (settingsElement.getType()) {
         case "twitter":
            this.openTwitter(context, settingsElement.getHashtag());
            break;
         case "dialog":
            // Contexts that are not a BaseActivity cannot host the preview dialog, so the entry is
            // ignored there.
            if (context instanceof BaseActivity) {
               ((BaseActivity) context).showPreviewDialog(settingsElement.getTitle(), settingsElement.getDescription());
            }
            break;
         case "external":
            dialogHelper.openUrl(context, settingsElement.getLink());
            break;
         case "poster":
         case "program":
         case "is":
         case "oral":
            // The four program-like types share one screen: resolveCallerType picks the tab, and
            // the entry's own filters limit the list.
            context.startActivity(new Intent(context, ProgramActivity.class)
               .putExtra("callerType", resolveCallerType(settingsElement))
               .putExtra("title", settingsElement.getTitle())
               .putExtra("types", settingsElement.getFilters()));
            break;
         case "email":
            context.startActivity(new Intent("android.intent.action.VIEW")
               .setData(Uri.parse(settingsElement.getLink().contains("mailto:") ? settingsElement.getLink() : "mailto:" + settingsElement.getLink())));
            break;
         case "exhibitors":
            context.startActivity((new Intent(context, SponsorActivity.class))
               .putExtra("title", settingsElement.getTitle()));
            break;
         case "blocks":
            // Opens one block by the entry's id without checking that the block exists.
            context.startActivity(new Intent(context, BlockDetailsActivity.class)
               .putExtra("blockId", settingsElement.getId()));
      }

   }

   public void openTwitter(Context context, String hashtag) {
      // Strips one leading '#': "#event" becomes "event", and "##event" becomes "#event".
      final String tag = hashtag.startsWith("#") ? hashtag.substring(1) : hashtag;
      // The app or web page opens only through the listener handed to the confirm dialog.
      dialogHelper.showConfirmDialog(context, (dialog, which) ->
         openTwitterHashtag(context, tag, dialog, which));
   }

   public void openAccount(Context context) {
      if (sessionManager.isLoggedIn()) {
         Intent intent = new Intent(context, AccountActivity.class);
         // An extra marks accounts opened from either landing screen, and other callers omit it.
         if (context instanceof NavusLandingActivity || context instanceof LandingActivity) {
            intent.putExtra("landing", 222);
         }

         context.startActivity(intent);
      } else {
         // Signed-out users get the login dialog instead, with the same FragmentActivity
         // requirement.
         showLoginDialog(context);
      }

   }

   public void openMap(Location model, Context context) {
      // getXCoord goes first and getYCoord second, with the encoded name as the query. For
      // example, 45.8, 15.9 and "Hall A" give geo:45.8,15.9?q=Hall%20A.
      Uri gmmIntentUri = Uri.parse("geo:" + model.getXCoord() + "," + model.getYCoord() + "?q=" + Uri.encode(model.getName()));
      Intent mapIntent = new Intent("android.intent.action.VIEW", gmmIntentUri);
      // Restricting the intent to the maps package makes resolveActivity return null when that app
      // is missing.
      mapIntent.setPackage("com.google.android.apps.maps");
      if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
         context.startActivity(mapIntent);
      } else {
         // The web fallback searches by coordinates only and drops the name.
         String url = "https://www.google.com/maps/search/?api=1&query=" + model.getXCoord() + "," + model.getYCoord();
         context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
      }

   }
}
