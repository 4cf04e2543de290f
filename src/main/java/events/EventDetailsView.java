package events;

public interface EventDetailsView {

    void setName(String name);

    void setDate(String date);

    void setVenue(String venue);

    void setDescription(String description);

    void loadBanner(String source);

    /**
     * Joining needs a signed-in user: asks for the login.
     */
    void goBack();

    void updateJoinState(boolean joining);

    void openSplashForConference(Integer conferenceId);

    void onError(Throwable throwable);
}
