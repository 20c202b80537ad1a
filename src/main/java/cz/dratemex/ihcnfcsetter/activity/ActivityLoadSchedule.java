/*
 * Shows stored schedules in an expandable list with one group titled with the SHT7 label. A
 * CursorLoader with id 0 queries ScheduleDao.contentUri; onLoadFinished fills the lists by device
 * type and refreshes the adapter, which reads the activity's lists directly. Tapping a child opens
 * ActivitySwitchScheduleMenu with that schedule as the "schedule" extra, and a long press asks for
 * confirmation before deleting by name. The loader is destroyed in onPause and created again in
 * onResume, so the query reruns each time the screen returns.
 */
package cz.dratemex.ihcnfcsetter.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcnfcsetter.R;
import cz.dratemex.ihcnfcsetter.model.Schedule;
import cz.dratemex.ihcnfcsetter.provider.ScheduleDao;
import cz.dratemex.ihcnfcsetter.switching.ActivitySwitchScheduleMenu;
import cz.dratemex.ihcnfcsetter.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityLoadSchedule extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Only group 0 has children, and they come from sht7Schedules; every other group reports none.
     */
    class ScheduleAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public ScheduleAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == 0) {
                return sht7Schedules.get(childPosition);
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are reused, so every view property and listener below is set again on each
            // bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_child, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(R.id.text);

            if (groupPosition == 0) {
                textView.setText(sht7Schedules.get(childPosition).name);
            }

            // The listener captures childPosition at bind time and reads the list when clicked.
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (groupPosition == 0) {
                        startActivity(new Intent(ActivityLoadSchedule.this, ActivitySwitchScheduleMenu.class)
                                .putExtra("schedule", sht7Schedules.get(childPosition)));
                    }
                }
            });
            textView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    ConfirmDialog.show(ActivityLoadSchedule.this, getString(R.string.confirm_delete_schedule, textView.getText()), null, new Runnable() {
                        @Override
                        public void run() {
                            // The delete is keyed on the text shown in the row, read when the
                            // runnable runs.
                            ScheduleDao.deleteByName(textView.getText().toString());
                        }
                    });

                    return true;
                }
            });

            // The default background is set first so that a reused former last row loses the
            // last-row strip.
            convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pozadi);

            if (childPosition == getChildrenCount(groupPosition) - 1) {
                // last child
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (groupPosition == 0) {
                return sht7Schedules.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupTitles[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return groupTitles.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_group, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.itemText);
            textView.setText(groupTitles[groupPosition]);

            if (isExpanded) {
                // Expanded
                ((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.sipka_rozbalena);
                // An expanded group with no children keeps the strip background of a collapsed
                // group.
                convertView.findViewById(R.id.rLayout).setBackgroundResource(getChildrenCount(groupPosition) > 0 ? R.drawable.pozadi : R.drawable.pruh_modry_on);

                convertView.findViewById(R.id.viewLeft).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.VISIBLE);

                // The upper view is shown only above the first group.
                if (groupPosition == 0) {
                    // First
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
                }
            } else {
                // Collapsed
                ((ImageView) convertView.findViewById(R.id.roomGroupIndicator)).setImageResource(R.drawable.sipka_zabalena);
                convertView.findViewById(R.id.rLayout).setBackgroundResource(R.drawable.pruh_modry_on);

                convertView.findViewById(R.id.viewLeft).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewRight).setVisibility(View.GONE);
                convertView.findViewById(R.id.viewUpper).setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Index of the open group, or -1 before any group has been expanded.
     */
    private int expandedGroup = -1;
    private ExpandableListView expandableList;
    private List<Schedule> sht7Schedules = new ArrayList<Schedule>();
    private List<Schedule> rftcSchedules = new ArrayList<Schedule>();
    /**
     * Set in onCreate to a single title; getGroupCount returns its length.
     */
    private String[] groupTitles;
    private ScheduleAdapter adapter;

    /**
     * Only the controlBoxLeft id closes the screen; other ids are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.controlBoxLeft) {
            this.finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_schedule);
        this.groupTitles = new String[]{Schedule.DeviceType.SHT7.getLabel()};
        this.expandableList = (ExpandableListView) this.findViewById(R.id.list);
        this.expandableList.setEmptyView(this.findViewById(R.id.emptyView));
        this.expandableList.setChildDivider(this.getResources().getDrawable(android.R.color.black));
        this.expandableList.setDividerHeight(0);
        // Keeps at most one group open by collapsing the previously expanded one when a different
        // group opens.
        this.expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                if (expandedGroup != -1 && groupPosition != expandedGroup) {
                    expandableList.collapseGroup(expandedGroup);
                }

                expandedGroup = groupPosition;
            }

        });
        this.adapter = new ScheduleAdapter(this);
        this.expandableList.setAdapter(adapter);
        // Destroying a leftover loader first makes restartLoader bind this activity as the
        // callbacks and run the query again.
        if (this.getLoaderManager().getLoader(0) != null) {
            this.getLoaderManager().destroyLoader(0);
        }
        this.getLoaderManager().restartLoader(0, null, this);

        setBackButton(R.string.back);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Requests every column and row of the content URI, with no selection or sort order.
        return new CursorLoader(ActivityLoadSchedule.this, ScheduleDao.contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        reloadSchedules(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void reloadSchedules(Loader<Cursor> loader, Cursor cursor) {
        this.fillSchedules(cursor);
        this.adapter.notifyDataSetChanged();
    }

    public void fillSchedules(Cursor cursor) {
        // Both lists are cleared first so a repeated load does not duplicate entries.
        this.rftcSchedules.clear();
        this.sht7Schedules.clear();
        try {
            while (cursor.moveToNext()) {
                Schedule schedule = ScheduleDao.fromCursor(cursor);
                if (schedule.type == Schedule.DeviceType.RFTC) {
                    this.rftcSchedules.add(schedule);
                }
                if (schedule.type == Schedule.DeviceType.SHT7) {
                    this.sht7Schedules.add(schedule);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which recreates loader 0 when it is absent.
        this.getLoaderManager().destroyLoader(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.getLoaderManager().getLoader(0) == null) {
            this.getLoaderManager().restartLoader(0, null, this);
        }
    }
}
