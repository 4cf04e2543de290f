/*
 * Shows the presentations that have notes in a pull-to-refresh list, backed by MyNotesPresenter.
 * Each resume asks the presenter to reload, so notes changed elsewhere appear on return. Opening a
 * presentation starts NotesActivity with the selected presentation id. The note editor fragment,
 * when requested, replaces the content of the root view.
 */
package com.cymevo.ui.activities.myNotesActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.ui.activities.notesActivity.NotesActivity;

import databinding.ActivityMyNotesBinding;

import io.navus.timm2021.R;

import java.io.Serializable;

import javax.inject.Inject;

import modules.MyNotesModule;

import mynotes.MyNotesPresenter;
import mynotes.MyNotesView;

import notes.NoteEditorFragment;

public class MyNotesActivity extends BaseActivity<ActivityMyNotesBinding> implements MyNotesView, NoteEditorFragment.NoteEditorListener {

    @Inject
    MyNotesPresenter presenter;

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }


    @Override
    protected void initViews() {
        // A MyNotesModule built from this activity is handed to the component factory, which fills
        // the presenter field.
        getAppComponent().myNotesComponentFactory().create(new MyNotesModule(this))
            .inject(this);
    }

    @Override
    protected void onAfterBindings() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_notes;
    }


    private void setListRefreshing(boolean refreshing) {
        binding.content.swipeRefresh.setRefreshing(refreshing);
    }


    @Override
    public void showEditor(NoteEditorFragment fragment) {
        // Replaces whatever is in R.id.root without adding to the back stack, so Back leaves the
        // activity instead of closing only the editor.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.root, fragment)
            .commit();
    }

    @Override
    public void updateNoteCount(Integer count) {
        // Defers to the listener interface's default behaviour instead of changing it here.
        NoteEditorFragment.NoteEditorListener.super.updateNoteCount(count);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        styleRefreshLayout(binding.content.swipeRefresh);
    }

    @Override
    protected void onDestroy() {
        // Guards the case where injection never set the presenter before the activity is
        // destroyed.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the list is loaded on
        // entry and reloaded on each return.
        presenter.getPresentationWithNotes();
    }


    @Override
    public void openNotes(PresentationsFromList presentation) {
        startActivity(new Intent(this, NotesActivity.class)
            .putExtra("presentation", (Serializable) presentation.getPresentationIds().get(presentation.getLocation())));
    }

    @Override
    public void setRefreshing(boolean show) {
        // Posting queues the change on the refresh view, so the presenter can call this before the
        // view is ready or from off the main thread.
        binding.content.swipeRefresh.post(() -> setListRefreshing(show));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }
}
