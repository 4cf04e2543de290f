/*
 * Lists the user's notes for one presentation, with the injected NotesPresenter doing the loading
 * and calling back through the NotesView methods (showNotes, addNotes, setRefreshing, showTitle,
 * showEmptyText). The presentation id comes from the intent extra "presentation", defaulting to 0,
 * and is kept across recreation. Every onResume asks the presenter to load notes for that id. The
 * add button opens a NoteDialog, and saveNote, the NoteDialogListener callback, forwards the text
 * to the presenter. Tapping the title asks the presenter to create a note, and deleting a note
 * requires confirmation in a dialog first.
 */
package com.cymevo.ui.activities.notesActivity;

import listeners.NoteListView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import notes.NotesPresenter;
import notes.NotesView;

import com.cymevo.models.PresentationsFromList;
import com.cymevo.roomDatabase.models.Note;
import com.cymevo.ui.activities.presentationDetailActivity.PresentationDetailsActivity;
import com.cymevo.ui.customViews.MTextView;
import com.google.android.material.snackbar.Snackbar;

import app.base.BaseActivity;

import dialogs.NoteDialog;
import dialogs.NoteDialog.NoteDialogListener;

import io.navus.timm2021.R;

import java.util.List;

import modules.NotesPresenterModule;

import adapters.NotesAdapter;

import bindings.ActivityNotesBinding;

/**
 * The activity that shows the user's notes
 * of a presentation
 */

public class NotesActivity extends BaseActivity<ActivityNotesBinding>
      implements NotesView, NoteListView, NoteDialogListener {

   /**
    * Package-private so the generated injector can assign it; it is set through inject in
    * initViews and detached in onDestroy.
    */
   NotesPresenter presenter;

   private TextView emptyText;
   private MTextView titleText;
   private TextView subtitleText;
   private RecyclerView notesList;
   private SwipeRefreshLayout refreshLayout;

   private NotesAdapter adapter;

   /**
    * Boxed id, assigned in onCreate and unboxed when saved and when passed to loadNotes.
    */
   private Integer presentationId;
   private final Context context = this;

   @Override
   protected int getLayoutId() {
      return R.layout.activity_notes;
   }

   @Override
   protected boolean shouldHideNavigation() {
      return false;
   }

   @Override
   protected void initViews() {
      // The module receives this activity as the view, which is how the presenter's callbacks
      // reach these methods.
      getAppComponent().notesComponentFactory()
            .create(new NotesPresenterModule(this))
            .inject(this);
   }

   @Override
   public void showTitle(String title) {
      titleText.setText(title);
      titleText.setBrandedColor(true);
   }

   @Override
   public void showSubtitle(String subtitle) {
      subtitleText.setText(subtitle);
   }

   @Override
   public void setRefreshing(final boolean refreshing) {
      // The change is posted to the view's queue instead of being applied directly, so it always
      // runs on the main thread.
      refreshLayout.post(() -> setRefreshingState(refreshing));
   }

   private void setRefreshingState(final boolean refreshing) {
      refreshLayout.setRefreshing(refreshing);
   }

   @Override
   public void saveNote(String noteText) {
      presenter.saveNote(noteText);
   }

   @Override
   public void openPresentation(PresentationsFromList presentation) {
      // Finishing after the launch means that going back from the details screen does not return
      // here.
      startActivity(new Intent(context, PresentationDetailsActivity.class)
            .putExtra("presentations", presentation)
      );
      finish();
   }

   @Override
   public void showNotes(List<Note> notes) {
      // Each call builds a new adapter and replaces the old list. addNotes appends to the current
      // adapter, so it requires showNotes to have run at least once, because the adapter starts
      // out null.
      adapter = new NotesAdapter(notes, this, prefs);
      notesList.setAdapter(adapter);
   }

   @Override
   public void addNotes(List<Note> notes) {
      adapter.addItems(notes);
   }

   private void onAddButtonClick(View view) {
      showNoteDialog();
   }

   private void onTitleClick(View view) {
      addNote();
   }

   void showNoteDialog() {
      NoteDialog dialog = new NoteDialog();
      dialog.show(getSupportFragmentManager(), "note_dialog");
   }

   void addNote() {
      presenter.createNote();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      styleRefreshLayout(refreshLayout);
      setLayoutEnabled(true);
      if (savedInstanceState == null) {
         presentationId = getIntent().getIntExtra("presentation", 0);
      } else {
         presentationId = savedInstanceState.getInt("presentation", 0);
      }
   }

   @Override
   public void confirmDelete(final int position, final Note note) {
      // Only the positive button has an action; the negative button just dismisses the dialog.
      dialogUtil.showConfirmDialog(context, R.string.note_delete_info, R.string.info, R.string.yes, R.string.no, (dialog, which) -> onDeleteConfirmed(note, position, dialog, which), null, true);
   }

   private void onDeleteConfirmed(Note note, int position, DialogInterface dialog, int which) {
      // The presenter deletes the stored note while the adapter removes the row at the position
      // captured when the dialog opened, and a short snackbar then confirms the deletion.
      presenter.deleteNote(note);
      adapter.removeAt(position);
      Snackbar.make(notesList, R.string.note_deleted, Snackbar.LENGTH_SHORT).show();
   }

   @Override
   public void showEmptyText(String emptyText) {
      // Null or empty text leaves the empty view as it was; it is never hidden here.
      if (TextUtils.isEmpty(emptyText)) {
         return;
      }
      TextView emptyTextView = this.emptyText;
      emptyTextView.setText(emptyText);
      emptyTextView.setVisibility(View.VISIBLE);
   }

   @Override
   protected void onDestroy() {
      NotesPresenter presenter = this.presenter;
      // Guards against a presenter that was never injected before the view is detached.
      if (presenter != null) {
         presenter.detachView();
      }
      super.onDestroy();
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Runs on the first resume after onCreate and again on every return to this screen, so the
      // list is reloaded each time.
      presenter.loadNotes(presentationId);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Unboxes the id; onCreate has always assigned it before this point.
      outState.putInt("presentation", presentationId);
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onAfterBindings() {
      emptyText = binding.emptyText;
      titleText = binding.titleText;
      subtitleText = binding.subtitleText;
      notesList = binding.listLayout.recyclerView;
      refreshLayout = binding.listLayout.swipeRefresh;
      // Click handlers are wired here, once the bound views are available.
      binding.addButton.setOnClickListener(view -> onAddButtonClick(view));
      titleText.setOnClickListener(view -> onTitleClick(view));
   }

   @Override
   public void onClick(View view) {
      super.onClick(view);
   }

}
