package com.cymevo.ui.activities.programActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevo.MyApplication;
import com.cymevo.roomDatabase.Database;
import com.cymevo.roomDatabase.dao.BlockDao;
import com.cymevo.roomDatabase.models.Block;
import com.cymevo.ui.activities.blockDetailsActivity.BlockDetailsActivity;
import com.cymevo.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import adapters.RowAdapter;
import app.base.BaseActivity;
import app.voting.fragments.ViewPagerAdapter;
import databinding.ActivityTabsBinding;
import io.navus.timm2021.R;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The programme: the blocks of the types given as "types" (all blocks without), one tab per day.
 * "callerType" tells which part of the programme was asked for: posters (TAB_FIRST), the
 * programme (TAB_SECOND) or industry sessions (TAB_THIRD).
 */
public class ProgramActivity extends BaseActivity<ActivityTabsBinding> implements DateFormatter {
    public static final Integer TAB_FIRST = 0;
    public static final Integer TAB_SECOND = 1;
    public static final Integer TAB_THIRD = 2;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public Database database;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tabs;
    }

    @Override
    protected boolean shouldHideNavigation() {
        return false;
    }

    @Override
    protected void initViews() {
        getAppComponent2().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleAsync(getIntent().hasExtra("title") ? getIntent().getStringExtra("title") : getString(R.string.program));
        ArrayList<String> types = (ArrayList<String>) getIntent().getSerializableExtra("types");
        binding.progressBar.setVisibility(View.VISIBLE);
        disposables.add(blocks(database.blockDao(), types)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(blocks -> showDays(blocks, types), MyApplication::logException));
    }

    static Single<List<Block>> blocks(BlockDao blockDao, ArrayList<String> types) {
        return types == null || types.isEmpty() ? blockDao.getAll() : blockDao.getByTypes(types);
    }

    private void showDays(List<Block> blocks, ArrayList<String> types) {
        binding.progressBar.setVisibility(View.GONE);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        List<String> days = new ArrayList<>();
        for (Block block : blocks) {
            String day = format(formatToConferenceDate(block.getStartsAt()), Format.DATABASE);
            if (days.contains(day)) continue;
            days.add(day);
            adapter.addFragment(DayFragment.newInstance(day, types), formatToTabDate(day));
        }
        binding.viewPager.setAdapter(adapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * The blocks of one day ("dd.MM.yyyy"); picking one opens it.
     */
    public static class DayFragment extends Fragment implements DateFormatter {
        private final CompositeDisposable disposables = new CompositeDisposable();

        static DayFragment newInstance(String day, ArrayList<String> types) {
            DayFragment fragment = new DayFragment();
            Bundle arguments = new Bundle();
            arguments.putString("day", day);
            arguments.putStringArrayList("types", types);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView list = new RecyclerView(inflater.getContext());
            list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
            String day = requireArguments().getString("day");
            disposables.add(blocks(((MyApplication) requireContext().getApplicationContext()).getDatabase().blockDao(),
                    requireArguments().getStringArrayList("types"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(blocks -> {
                        List<Block> ofDay = new ArrayList<>();
                        for (Block block : blocks) {
                            if (day.equals(format(formatToConferenceDate(block.getStartsAt()), Format.DATABASE))) ofDay.add(block);
                        }
                        list.setAdapter(new RowAdapter<Block>(ofDay) {
                            @Override
                            protected void bind(Row row, Block block, int position) {
                                row.setTexts(block.getTitle(), format(formatToConferenceDate(block.getStartsAt()), Format.TIME)
                                        + " - " + format(formatToConferenceDate(block.getEndsAt()), Format.TIME));
                                row.itemView.setOnClickListener(v -> startActivity(new Intent(getContext(), BlockDetailsActivity.class)
                                        .putExtra("blockId", block.getId())));
                            }
                        });
                    }, MyApplication::logException));
            return list;
        }

        @Override
        public void onDestroyView() {
            disposables.clear();
            super.onDestroyView();
        }
    }
}
