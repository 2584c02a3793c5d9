/*
 * Feeds a list view with rows built from FileRecord entries: each row shows the record's url as
 * its address, clears the model text and shows one fixed device icon. Row views are inflated once
 * and then recycled through a holder kept in the view's tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.play.model.FileRecord;

import com.tvviewer.eye.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private List<FileRecord> devices;
	private Context context;

	public DeviceListAdapter(List<FileRecord> devices, Context context) {
		this.devices = devices;
		this.context = context;
	}
	
	/**
	 * Only the list reference is replaced; the caller must call notifyDataSetChanged before the
	 * list view shows the new rows.
	 */
	public void setDevices(List<FileRecord> devices) {
		this.devices = devices;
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
		// Ids are plain positions, so they change meaning whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.item_onlinesearchactivity_devlist, null);
			holder.ipAddress = (TextView) view.findViewById(R.id.tv_ipaddress);
			holder.devModel = (TextView) view.findViewById(R.id.tv_devmodel);
			holder.icon = (ImageView) view.findViewById(R.id.iv_icon);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		FileRecord device = devices.get(position);
		holder.ipAddress.setText(device.url);
		holder.devModel.setText("");
		holder.icon.setImageResource(R.drawable.devicelist_icon_devicdvr_on);

		return view;
	}

	private class ViewHolder {
		private TextView ipAddress;
		private TextView devModel;
		private ImageView icon;
	}
}
