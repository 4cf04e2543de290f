/*
 * Shows one chat room and lets the user post to it. onCreate reads the room id and sets up an
 * adapter that starts empty. onResume marks the room as current in prefs and starts a poll of the
 * chat service, held in the resume disposables, that fetches at once and then every
 * REFRESH_SECONDS. Sending posts the trimmed text and appends the returned message locally without
 * waiting for the next poll.
 */
package com.cymevo.ui.activities.chatActivity;

import android.os.Bundle;

import com.cymevo.MyApplication;
import com.cymevo.models.ChatMessage;
import com.cymevo.retrofit.apiServices.ChatService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adapters.RowAdapter;
import app.base.BaseActivity;
import databinding.ActivityChatBinding;
import io.navus.timm2021.R;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * One chat room ("room_id", named "room_name"): its messages and a field to write in. While the
 * screen is in front the messages are fetched again every few seconds, so the other side's show.
 */
public class ChatActivity extends BaseActivity<ActivityChatBinding> {
    /**
     * Both the poll period and the wait before polling resumes after a failed fetch.
     */
    static final long REFRESH_SECONDS = 5;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RowAdapter<ChatMessage> adapter;
    private String roomId;

    public ChatService chatService;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return true;
    }

    @Override
    protected void initViews() {
        getAppComponent().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomId = getIntent().getStringExtra("room_id");
        setTitleAsync(getIntent().getStringExtra("room_name"));
        adapter = new RowAdapter<ChatMessage>(Collections.emptyList()) {
            @Override
            protected void bind(Row row, ChatMessage message, int position) {
                row.setTexts(message.getText(), message.getUserName());
            }
        };
        binding.recyclerView.setAdapter(adapter);
        binding.sendButton.setOnClickListener(v -> send());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while the room is on screen and cleared in onPause.
        prefs.setCurrentRoom(roomId);
        // interval(0, ...) fetches immediately, so messages appear without a first wait. A failed
        // fetch is logged, and retryWhen resubscribes after the same delay, which restarts the
        // interval with an immediate fetch. E.g. a failure at 10 s brings the next fetch at 15 s.
        getResumeDisposables().add(Observable.interval(0, REFRESH_SECONDS, TimeUnit.SECONDS)
                .flatMapSingle(tick -> chatService.getMessages(roomId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(MyApplication::logException)
                .retryWhen(errors -> errors.delay(REFRESH_SECONDS, TimeUnit.SECONDS))
                .subscribe(messages -> showMessages(messages.getData()), this::onError));
    }

    @Override
    public void onPause() {
        prefs.setCurrentRoom(null);
        super.onPause();
    }

    private void showMessages(List<ChatMessage> messages) {
        // Only the count is compared: a poll with as many messages as the list holds is dropped,
        // so the list and scroll are left alone. Changes that keep the count are therefore not
        // shown, and a message just sent and appended locally makes the next matching poll a
        // no-op.
        if (messages.size() == adapter.getItemCount()) return;
        adapter.setItems(messages);
        binding.recyclerView.scrollToPosition(messages.size() - 1);
    }

    private void send() {
        // getText may return null, so it falls back to an empty string; whitespace-only input
        // becomes empty after the trim and is not sent.
        String text = binding.messageInput.getText() == null ? "" : binding.messageInput.getText().toString().trim();
        if (text.isEmpty()) return;
        // Held in disposables, not the resume set, so a send in flight is not cancelled by
        // onPause, only by onDestroy.
        disposables.add(chatService.sendMessage(roomId, new ChatMessage(text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    // The field is cleared only on success, so after an error the text stays for
                    // another try.
                    binding.messageInput.setText(null);
                    List<ChatMessage> added = Collections.singletonList(sent.getData());
                    adapter.addItems(added);
                    binding.recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }, this::onError));
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
