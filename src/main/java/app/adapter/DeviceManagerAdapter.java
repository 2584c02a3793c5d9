/*
 * Shows a flat list of DeviceInfo entries, each with its name and an icon picked from the PlayNode
 * type and online state, and lets callers edit that list in place. removeItem and addItem change
 * the held list and redraw at once, while setDevices swaps the list without a redraw, so the
 * caller has to trigger one afterwards. Rows are recycled through a ViewHolder in the view tag,
 * and the drag handle is hidden on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.play.model.DeviceInfo;
import app.play.model.PlayNode;

import com.tvviewer.eye.R;

import java.util.List;

public class DeviceManagerAdapter extends BaseAdapter {
    private List<DeviceInfo> devices;
    private Context context;

    public DeviceManagerAdapter(List<DeviceInfo> devices,
                                Context context) {
        super();
        this.devices = devices;
        this.context = context;
    }

    public void setDevices(List<DeviceInfo> devices) {
        this.devices = devices;
    }

    /**
     * Removes by index and shifts later entries down one place; an index outside 0..size-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public void removeItem(int position) {
        devices.remove(position);
        notifyDataSetChanged();
    }

    /**
     * position may equal the size to append. For example, with 3 devices, position 3 adds at the
     * end and position 0 pushes the others down.
     */
    public void addItem(DeviceInfo item, int position) {
        devices.add(position, item);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_devicemanager_devlist, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_dev_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.dragHandleView = (ImageView) convertView.findViewById(R.id.drag_handle);

            convertView.setTag(holder);
        }

        ViewHolder mHolder = (ViewHolder) convertView.getTag();

        mHolder.nameView.setText(devices.get(position).getDevicename());

        DeviceInfo deviceInfo = devices.get(position);
        PlayNode playNode = deviceInfo.getPlaynode();
        // A DVR, directory or camera PlayNode gets the DVR icon (on or off); otherwise a
        // DeviceInfo marked as a directory gets the IPC icon.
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

        // Hidden on each bind, so even recycled rows never show the drag handle.
        mHolder.dragHandleView.setVisibility(View.GONE);

        return convertView;
    }

    private class ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private ImageView dragHandleView;
    }
}
