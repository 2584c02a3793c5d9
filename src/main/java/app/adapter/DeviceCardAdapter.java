/*
 * Adapts a List<DeviceInfo> into cards that show each device's name and an icon picked from its
 * PlayNode type and online state, with one card drawn highlighted. setSelected records the
 * highlighted position and redraws the list, and every other card gets the unselected background.
 * Card views are recycled through a ViewHolder stored in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.play.model.DeviceInfo;
import app.play.model.PlayNode;

import com.tvviewer.eye.R;

import java.util.List;

public class DeviceCardAdapter extends BaseAdapter {
    private List<DeviceInfo> devices;
    private Context context;
    /**
     * -1 highlights no card, because positions start at 0.
     */
    public int selectedIndex = -1;

    public DeviceCardAdapter(List<DeviceInfo> devices, Context context) {
        super();
        this.devices = devices;
        this.context = context;
    }

    /**
     * Triggers a full redraw so that the previously highlighted card loses its background.
     */
    public void setSelected(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A holder is built only when a new card is inflated; recycled cards bring theirs back
            // through getTag.
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_device_card, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_dev_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_dev_icon);
            holder.cardLayout = (LinearLayout) convertView.findViewById(R.id.layout_dev_card);

            convertView.setTag(holder);
        }

        ViewHolder mHolder = (ViewHolder) convertView.getTag();
        // Both branches set a colour, because a recycled card may have been the selected one.
        if (selectedIndex == position) {
            mHolder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.dev_card_selected_bg));
        }
        else {
            mHolder.cardLayout.setBackgroundColor(context.getResources().getColor(R.color.dev_card_unselected_bg));
        }
        mHolder.nameView.setText(devices.get(position).getDevicename());

        DeviceInfo deviceInfo = devices.get(position);
        PlayNode playNode = deviceInfo.getPlaynode();
        // A DVR, directory or camera PlayNode gets the DVR icon. Otherwise a DeviceInfo marked as
        // a directory gets the IPC icon. For example, an online DVR shows
        // devicelist_icon_devicdvr_on and an offline directory device that matches neither
        // PlayNode test shows devicelist_icon_deviceipc.
        if (playNode.IsDvr() || playNode.IsDirectory() || playNode.isCamera()) {
            if (playNode.isOnline()) {
                mHolder.iconView.setImageResource(R.drawable.devicelist_icon_devicdvr_on);
            } else {
                mHolder.iconView.setImageResource(R.drawable.devicelist_icon_devicdvr);
            }
        }
        else if (deviceInfo.isDirectory()) {
            if (playNode.isOnline()) {
                mHolder.iconView.setImageResource(R.drawable.devicelist_icon_deviceipc_on);
            } else {
                mHolder.iconView.setImageResource(R.drawable.devicelist_icon_deviceipc);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private LinearLayout cardLayout;
    }
}
