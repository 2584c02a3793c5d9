/*
 * Backs a list of alarm records that also supplies sticky section headers and a section index.
 * Each row shows a record's time, parent device name, device name and a localized type label
 * chosen from its event code, all tinted grey or red by a lookup in DeviceDao. A record's section
 * number serves as both its header id and its section, and the header shows its day field.
 * removeAlarms and clearAll change both the in-memory list and DeviceDao before notifying the
 * list. The select icon's click handler calls the listener from setOnItemSelectorListener, so that
 * listener has to be set before any tap.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.taltalia.eye.widget.stickyListHeaders.StickyListHeadersAdapter;
import com.tvviewer.eye.R;

import db.DeviceDao;
import app.play.listener.KeyValueListener;
import app.play.model.AlarmRecord;
import app.play.model.EditMode;

import java.util.ArrayList;
import java.util.List;

public class AlarmListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
    private Context context;
    /**
     * Holds the caller's list by reference, since the constructor and setAlarms assign it without
     * copying, so removals here also change the caller's list.
     */
    private List<AlarmRecord> alarms = new ArrayList<>();
    private SparseArray<Object> selectionStates = new SparseArray<Object>();
    /**
     * Scratch reference reassigned on every getView call; it is only meaningful during that call.
     */
    private ItemHolder holder;
    private LayoutInflater inflater;
    private KeyValueListener listener;

    /**
     * Caches a row's child views in the row's tag so findViewById runs once per inflated row, not
     * on every rebind.
     */
    public static class ItemHolder {
        private TextView timeView;
        private TextView devNameView;
        private TextView channelNameView;
        private TextView alarmTypeView;
        private ImageView selectIcon;

    }

    static class HeaderHolder {
        TextView headerView;
    }

    public AlarmListAdapter(Context context, List<AlarmRecord> alarms, EditMode editMode) {
        this.context = context;
        this.alarms = alarms;
        inflater = LayoutInflater.from(this.context);
    }

    public void clearSelections(){
        selectionStates.clear();
    }

    public void clearAll(){
        // Passing the list to its own removeAll empties it; the stored alarms in DeviceDao are
        // then cleared and the list redrawn.
        alarms.removeAll(alarms);
        DeviceDao.getInstance(context).clearAlarms();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public AlarmRecord getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions at or past the end map to section 0 instead of throwing.
        if (position < getCount()) return getItem(position).getSection();
        else return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        holder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.item_alarmlist, parent, false);
            holder = new ItemHolder();
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            holder.devNameView = (TextView) view.findViewById(R.id.tv_devname);
            holder.channelNameView = (TextView) view.findViewById(R.id.tv_channelname);
            holder.alarmTypeView = (TextView) view.findViewById(R.id.tv_alarmtype);
            holder.selectIcon = (ImageView) view.findViewById(R.id.img_item_alarm_select);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        AlarmRecord record = getItem(position);
        String alarmType = "";
        String alarmId = null;
        // Codes without a case, for example 1 or 18, leave alarmType as the empty string, so the
        // type column is blank and the listener receives an empty label.
        switch (record.getAlarm_event()) {
            case 2:// 移动侦测
                alarmType = context.getString(R.string.channel_type3);
                break;
            case 3: // 封面
                alarmType = context.getString(R.string.ALARM_TYPE_VIDEO_BLIND);
                break;
            case 4: // 视频丢失
                alarmType = context.getString(R.string.ALARM_TYPE_VIDEO_LOSS);
                break;
            case 10: // 越界
                alarmType = context.getString(R.string.ALARM_TYPE_VIDEO_CROSS);
                break;
            case 11: //入侵
                alarmType = context.getString(R.string.ALARM_TYPE_VIDEO_AREA);
                break;
            case 5: // 音频异常
                alarmType = context.getString(R.string.channel_type4);
                break;
            case 12: // 进入逻辑
                alarmType = context.getString(R.string.alarm_type_in);
                break;
            case 13: // 出入逻辑
                alarmType = context.getString(R.string.alarm_type_out);
                break;
            case 14: // 遗留逻辑
                alarmType = context.getString(R.string.alarm_type_foget);
                break;
            case 15: // 拿取逻辑
                alarmType = context.getString(R.string.alarm_type_pickup);
                break;
            case 16: // 移动逻辑
                alarmType = context.getString(R.string.alarm_type_move);
                break;
            case 17: // 人脸逻辑
                alarmType = context.getString(R.string.alarm_type_face);
                break;
            case 19: // 徘徊逻辑
                alarmType = context.getString(R.string.alarm_type_loitering);
                break;
            case 20: // 禁停逻辑
                alarmType = context.getString(R.string.alarm_type_forbidden_parking);
                break;
            case 21: // 聚集逻辑
                alarmType = context.getString(R.string.alarm_type_gathering);
                break;
        }
        final String fAlarmType = alarmType;
        // The click handler is replaced on each bind because recycled views move between records;
        // without that a tap would report the record the view showed earlier.
        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntry(fAlarmType, record);
            }
        });
        int textColor;
        alarmId = record.getAlarm_id();
        DeviceDao dao = DeviceDao.getInstance(context);
        // The row is grey with the plain select icon only when findAlarm returns exactly this
        // record's id; a null result or a different string gives red text and the alternate icon.
        // For example, id "a1" with findAlarm returning "a1" is grey, and returning null is red.
        String alarm = dao.findAlarm(alarmId);
        if (null != alarm) {
            if ((alarm.equals(alarmId))) {
                textColor = Color.parseColor("#767575");
                holder.selectIcon.setBackgroundResource(R.drawable.ico_alarminfor_select);
            } else {
                textColor = Color.parseColor("#ee1d24");
                holder.selectIcon.setBackgroundResource(R.drawable.ico_alarminfor_select_pre);
            }
        } else {
            textColor = Color.parseColor("#ee1d24");
            holder.selectIcon.setBackgroundResource(R.drawable.ico_alarminfor_select_pre);
        }
        // All four text fields get the same colour on each bind, so recycled rows never keep a
        // previous record's colour.
        holder.timeView.setText(record.getTime());
        holder.timeView.setTextColor(textColor);
        holder.devNameView.setText(record.getDev_parent_name());
        holder.devNameView.setTextColor(textColor);
        holder.channelNameView.setText(record.getDev_name());
        holder.channelNameView.setTextColor(textColor);
        holder.alarmTypeView.setText(alarmType);
        holder.alarmTypeView.setTextColor(textColor);
        return view;
    }

    public void setOnItemSelectorListener(KeyValueListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the adapter's data list.
     */
    public void setAlarms(List<AlarmRecord> alarms) {
        // No notifyDataSetChanged call follows, so the caller has to trigger the redraw after
        // replacing the list.
        this.alarms = alarms;
    }


    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Matches each checked record by alarm id. Only the first match per checked record is removed,
     * and it is also deleted from DeviceDao by that row's alarm id. checkedItem is emptied
     * afterwards, so callers must not reuse it.
     */
    public void removeAlarms(SparseArray<AlarmRecord> checkedItem) {
        int length = checkedItem.size();
        for (int i = 0; i < length; i++) {
            AlarmRecord removedAlarm = checkedItem.valueAt(i);
            String alarm_id = removedAlarm.getAlarm_id();
            // Removing by object and then breaking keeps the index loop valid, since no further
            // element is read from the shifted list after the removal.
            for (int j = 0; j < alarms.size(); j++) {
                AlarmRecord alarm = alarms.get(j);
                if (alarm.getAlarm_id().equals(alarm_id)) {
                    alarms.remove(alarm);
                    DeviceDao.getInstance(context).deleteAlarm(alarm.getAlarm_id());
                    break;
                }
            }
        }
        // One notifyDataSetChanged after all removals redraws the list once rather than once per
        // deleted row; the selection states are emptied first.
        clearSelections();
        checkedItem.clear();
        notifyDataSetChanged();
    }

    /**
     * Header text is the day field of the row at position, so every row in one section needs the
     * same day.
     */
    @Override
    public View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderHolder holder;
        if (view == null) {
            holder = new HeaderHolder();
            view = inflater.inflate(R.layout.item_alarm_header, parent, false);
            holder.headerView = (TextView) view.findViewById(R.id.header);
            view.setTag(holder);
        } else {
            holder = (HeaderHolder) view.getTag();
        }
        // getItem throws for a position outside the list, unlike getHeaderId, which falls back to
        // 0.
        AlarmRecord record = getItem(position);
        holder.headerView.setText(record.day);
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Uses the same section number as getSectionForPosition, so header grouping and section
        // indexing agree; out-of-range positions also give 0.
        if (position < getCount()) return getItem(position).getSection();
        else return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }
}
