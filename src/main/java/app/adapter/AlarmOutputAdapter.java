/*
 * Lists alarm outputs, each a PageState whose title names the row and whose page index picks the
 * button text from the alarm_output_Set string array. Tapping a row's button opens a popup with
 * three choices. Each choice writes 0, 1 or 2 into that PageState, redraws the list, closes the
 * popup and passes the changed object to the listener. The list holds the caller's PageState
 * objects, so the change is made in place and the caller sees it without copying back.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taltalia.eye.utils.PageState;
import com.tvviewer.eye.R;

import listener.ui.NoOpListener;

import java.util.List;

public class AlarmOutputAdapter extends BaseAdapter {
    private Context context;
    private List<PageState> outputs;
    private NoOpListener listener;
    private ViewHolder holder;
    private LayoutInflater inflater;
    private String[] outputLabels;

    public AlarmOutputAdapter(List<PageState> outputs, Context context, NoOpListener listener) {
        this.outputs = outputs;
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(this.context);
        // Read once; the popup uses entries 0 to 2, so the array needs at least three, and every
        // page index shown must fall inside it.
        outputLabels = this.context.getResources().getStringArray(R.array.alarm_output_Set);
    }

    @Override
    public int getCount() {
        return outputs.size();
    }

    @Override
    public Object getItem(int position) {
        return outputs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        holder = null;
        final PageState output = outputs.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.item_alarmoutput, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.tv_alarm_device_name);
            holder.settingsButton = (Button) view.findViewById(R.id.btn_alarm_out_settings);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.nameView.setText(output.getPageTitle());
        // The page index is used directly as an array position: index 1 shows outputLabels[1].
        holder.settingsButton.setText(outputLabels[output.getPageIndex()]);
        // Rebound on each call so the handler captures this row's PageState and not the one a
        // recycled view showed before.
        holder.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v, output);
            }
        });
        return view;
    }

    private void showPopup(View parent, final PageState output) {
        View popupWindowsView = LayoutInflater.from(context).inflate(R.layout.alarm_out_popwindows, null);
        Button SLabel = (Button) popupWindowsView.findViewById(R.id.btn_alarm_out_schedule);
        Button MLabel = (Button) popupWindowsView.findViewById(R.id.btn_alarm_out_manual);
        Button OLabel = (Button) popupWindowsView.findViewById(R.id.btn_alarm_out_stop);
        SLabel.setText(outputLabels[0]);
        MLabel.setText(outputLabels[1]);
        OLabel.setText(outputLabels[2]);
        // 创建一个PopuWidow对象
        final PopupWindow pw = new PopupWindow(popupWindowsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 让pw可点击
        pw.setTouchable(true);
        // Returning false leaves every touch unconsumed, so it goes on to the popup's own
        // handling.
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // 设置背景
        pw.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pop_shape_out));
        // The negative offset lifts the popup by three anchor heights from its usual place below
        // the anchor. For a 40-pixel button it moves up 120 pixels, putting its top 80 pixels
        // above the button's top, before any adjustment to fit the screen.
        pw.showAsDropDown(parent, 0, -(3 * parent.getHeight()));
        // The three handlers differ only in the index written; each redraws before dismissing so
        // the row label changes, then notifies the listener last.
        SLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                output.setPageIndex(0);
                notifyDataSetChanged();
                pw.dismiss();
                listener.onAlarmOutputChanged(output);
            }
        });
        MLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                output.setPageIndex(1);
                notifyDataSetChanged();
                pw.dismiss();
                listener.onAlarmOutputChanged(output);
            }
        });
        OLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                output.setPageIndex(2);
                notifyDataSetChanged();
                pw.dismiss();
                listener.onAlarmOutputChanged(output);
            }
        });
    }

    private class ViewHolder {
        private TextView nameView;
        private Button settingsButton;
    }
}
