/*
 * Builds a form prefilled from the stored user data, with four text fields and a country spinner
 * whose entries are loaded from the country table in the background. Pressing save builds a
 * UserPost from the field texts and passes it, with the selected Country, to the hosting activity;
 * the cast throws unless that activity implements Listener. The countries list holds the loaded
 * Country objects in spinner order, so a selected position maps back to one, and the query's
 * subscription is cleared in onDestroy.
 */
package profile;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cymevo.MyApplication;
import com.cymevo.models.UserData;
import com.cymevo.models.apiPostModels.UserPost;
import com.cymevo.roomDatabase.models.Country;

import java.util.ArrayList;
import java.util.List;

import dialogs.BaseDialog;
import io.navus.timm2021.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Edits the signed-in user's profile; the hosting screen saves it.
 */
public class ProfileDialog extends BaseDialog {
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Filled only by the country query, in the same order as the spinner's names, so a spinner
     * position indexes it directly.
     */
    private final List<Country> countries = new ArrayList<>();
    private LinearLayout form;

    public interface Listener {

        void updateProfile(UserPost user, Country country);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        UserData user = component().preferenceStore().getUserData();
        form = form(requireContext());
        EditText name = addField(form, R.string.name, user.getName());
        EditText email = addField(form, R.string.email, user.getEmail());
        EditText city = addField(form, R.string.city, user.getCity());
        EditText speciality = addField(form, R.string.speciality, user.getSpeciality());
        // The spinner stays empty until the query returns; pressing save before then passes a null
        // country because countries is still empty.
        Spinner country = new Spinner(requireContext());
        form.addView(country);
        disposables.add(component().countryDao().getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    countries.addAll(list);
                    List<String> names = new ArrayList<>();
                    for (Country item : list) names.add(item.getName());
                    country.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, names));
                    // A stored country name missing from the list leaves the spinner at its first
                    // entry, position 0.
                    if (names.contains(user.getCountry())) country.setSelection(names.indexOf(user.getCountry()));
                }, MyApplication::logException));
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.profile)
                .setView(form)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The dialog stays open until the host reports the result.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
                ((Listener) requireActivity()).updateProfile(new UserPost().setName(name.getText().toString())
                                .setEmail(email.getText().toString()).setCity(city.getText().toString())
                                .setSpeciality(speciality.getText().toString()),
                        countries.isEmpty() ? null : countries.get(country.getSelectedItemPosition()))));
        return dialog;
    }

    public void setFieldsEnabled(boolean enabled) {
        // Enables or disables every child of the form, the spinner included; before onCreateDialog
        // has built the form it does nothing.
        for (int i = 0; form != null && i < form.getChildCount(); i++) form.getChildAt(i).setEnabled(enabled);
    }

    @Override
    public void onDestroy() {
        // Clearing drops a pending country result so it cannot reach the views of a destroyed
        // dialog, where requireContext would throw.
        disposables.clear();
        super.onDestroy();
    }
}
