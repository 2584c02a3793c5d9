/*
 * Builds the expandable device tree: each TreeNode is a header with an expand arrow and a type
 * icon, and each CheckableDevice under it is a row with a thumbnail, online text and a status
 * icon. In ViewMode.SINGLE all checkboxes are hidden. In any other mode the header box is derived
 * from how many children are selected, clicking it pushes its state down to every child, and a
 * child box toggles only that device. Binding a child row also writes the parent's online state
 * into the child's PlayNode, so getChildView changes the model as well as the view. Child
 * thumbnails are read from a per-channel folder under basePath on external storage. setGroups must
 * be called before the list is shown.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.ViewMode;
import app.play.model.CheckableDevice;
import app.play.model.DeviceInfo;
import app.play.model.PlayNode;
import app.play.model.TreeNode;

import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.SdCardHelper;
import com.tvviewer.eye.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class DeviceGroupAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<TreeNode> groups;
    private LayoutInflater inflater;
    private int indent = 0;
    public int indentStep;
    /**
     * ViewMode.SINGLE hides every checkbox; any other mode shows them and turns on tri-state group
     * handling.
     */
    private ViewMode selectMode;
    /**
     * Root folder for channel snapshots. For example, card path "/mnt/sdcard" and app name
     * "Viewer" give "/mnt/sdcard/Viewer/.channels/".
     */
    private String basePath;
    /**
     * Rebuilt on each child bind; after binding, it holds only the last row's folder.
     */
    private String channelPath;
    private ArrayList<CheckableDevice> collected = null;

    public DeviceGroupAdapter(Context context, int indent, ViewMode selectMode) {
        super();
        this.context = context;
        this.indent = indent;
        this.selectMode = selectMode;
        this.basePath = SdCardHelper.getInstance().getSdCardPath() + "/" + context.getString(R.string.app_name) + "/.channels/";
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.indentStep = DensityUtil.dip2px(context, 30);
    }

    public List<TreeNode> getGroups() {
        // Hands back the adapter's own list, so changes made by callers show up after the next
        // redraw.
        return groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildCount();
    }

    @Override
    public CheckableDevice getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChild(childPosition);
    }

    @Override
    public TreeNode getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TreeNode groupNode = getGroup(groupPosition);

        if (convertView == null) {
            convertView = createGroupView(context);
        }
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.rl_devlist_item);
        layout.setPadding(indent, 0, 0, 0);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_device);
        TextView text = (TextView) convertView.findViewById(R.id.tv_item_device);
        text.setText(groupNode.getName());

        ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_groupindicator);
        ImageView statusImg = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);

        // The arrow follows the expanded state the list passes in: down when open, right when
        // closed.
        if (isExpanded) {
            indicator.setImageResource(R.drawable.icon_arrowlistdown);
        } else {
            indicator.setImageResource(R.drawable.icon_arrowlistright);
        }

        // Unlike the card and alarm adapters, a PlayNode directory also gets the DVR icon here; a
        // group without a device gets the collect-folder icon.
        DeviceInfo device = groupNode.getDevice();
        if (device != null) {
            PlayNode playNode = device.getPlaynode();
            if (playNode.IsDvr() || playNode.IsDirectory() || playNode.isCamera()) {
                if (playNode.isOnline()) {
                    statusImg.setImageResource(R.drawable.devicelist_icon_devicdvr_on);
                } else {
                    statusImg.setImageResource(R.drawable.devicelist_icon_devicdvr);
                }
            } else if (device.isDirectory()) {
                if (playNode.isOnline()) {
                    statusImg.setImageResource(R.drawable.devicelist_icon_deviceipc_on);
                } else {
                    statusImg.setImageResource(R.drawable.devicelist_icon_deviceipc);
                }
            }
        } else {
            statusImg.setImageResource(R.drawable.devicelist_icon_collectfile2);
        }
        if (selectMode == ViewMode.SINGLE) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            // The tri-state is derived from counts. For example, 5 of 5 selected gives the "all"
            // icon with checked true; 2 of 5 gives the "not all" icon, still checked; 0 selected,
            // or a group with no children, gives the empty icon, unchecked. Any other count leaves
            // the drawable null and only unchecks the node.
            int selectedCount = groupNode.getSelectedCount();
            int childCount = groupNode.getChildCount();
            Drawable d = null;
            if (selectedCount == childCount && childCount != 0) {
                // all children selected
                d = context.getResources().getDrawable(R.drawable.btn_singlebox_all);
                checkBox.setChecked(true);
                // The derived state is written back into the node, so GroupClickListener toggles
                // from it. Example: with 2 of 5 children selected the node is checked, so a click
                // unchecks it and clears all 5 children.
                groupNode.setChecked(true);
            } else if (selectedCount > 0 && selectedCount < childCount) {
                // some children selected
                d = context.getResources().getDrawable(R.drawable.btn_singlebox_notall);
                checkBox.setChecked(true);
                groupNode.setChecked(true);
            } else if (selectedCount == 0) {
                // no child selected
                d = context.getResources().getDrawable(R.drawable.btn_singlebox_n);
                checkBox.setChecked(false);
                groupNode.setChecked(false);
            } else {
                groupNode.setChecked(false);
            }
            // The state icon is placed to the right of the box text at its own size; a null
            // drawable clears it.
            checkBox.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            checkBox.setOnClickListener(new GroupClickListener(groupPosition));
        }
        return convertView;
    }

    class GroupClickListener implements View.OnClickListener {

        private int groupIndex;

        GroupClickListener(int groupIndex) {
            super();
            this.groupIndex = groupIndex;
        }

        @Override
        public void onClick(View v) {
            groups.get(groupIndex).toggleChecked();

            int childCount = groups.get(groupIndex).getChildCount();

            boolean isChecked = groups.get(groupIndex).isChecked();

            for (int i = 0; i < childCount; i++) {
                // Children receive the group's new value, so a mixed group becomes uniform after
                // one click.
                getChild(groupIndex, i).setChecked(isChecked, true);
            }
            notifyDataSetChanged();
        }

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckableDevice child = getChild(groupPosition, childPosition);
        TreeNode groupNode = getGroup(groupPosition);

        if (convertView == null) {
            convertView = createChildView(context);
        }
        convertView.setPadding(indent + indentStep, 0, 0, 0);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_device);
        TextView nameText = (TextView) convertView.findViewById(R.id.tv_item_device);
        TextView subNameText = (TextView) convertView.findViewById(R.id.tv_sub_item_device);
        TextView onLine = (TextView) convertView.findViewById(R.id.tvIfOnLine);

        ImageView picView = (ImageView) convertView.findViewById(R.id.iv_pic);
        ImageView statusImg = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);

        DeviceInfo device = child.getDevice();

        // When the group is a real device, the child's ucDevState is set to 1 if the group is
        // online and 0 otherwise, before the child's isOnline() is read below. Groups without a
        // device leave the child state as it is.
        if (groupNode.getDevice() != null) {
            if (groupNode.getDevice().getPlaynode().isOnline()) {
                device.getPlaynode().node.ucDevState = 1;
            } else {
                device.getPlaynode().node.ucDevState = 0;
            }
        }
        // Per-channel snapshot folder, for example basePath + "Cam1/".
        channelPath = basePath + device.getDevicename().toString() + "/";

        if (device.getPlaynode().isOnline()) {
            // Membership is checked on the CheckableDevice itself, picking the collect-online icon
            // over the plain online icon.
            if (hasCollected() && collected.contains(child)) {
                statusImg.setImageResource(R.drawable.devicelist_icon_channelcollectonline);
            } else {
                statusImg.setImageResource(R.drawable.devicelist_icon_channelonline);
            }

            // When the folder has files, the first name returned by File.list() is decoded at half
            // size and cut to 100x100. For example, a 640x480 file decodes to 320x240 and is then
            // centre-cropped and scaled to 100x100. An empty folder shows the default online
            // picture.
            if (!FileUtils.isDirEmpty(channelPath)) {
                File imgfile;

                String[] fileList = new File(channelPath).list();
                imgfile = new File(channelPath + fileList[0]);
                String filename = imgfile.getName();
                // filename equals fileList[0], so the decode path is channelPath joined with that
                // entry.
                Bitmap bitmap = BitmapFactory.decodeFile(channelPath + filename, createThumbnailOptions(2));
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                picView.setImageBitmap(bitmap);
            } else {
                picView.setImageResource(R.drawable.dev_adapter_online);
            }
            onLine.setText(R.string.online_device);
        } else {
            if (hasCollected() && collected.contains(child)) {
                statusImg.setImageResource(R.drawable.devicelist_icon_channelcollect);
            } else {
                statusImg.setImageResource(R.drawable.devicelist_icon_channel);
            }
            onLine.setText(R.string.offline_dev);
            picView.setImageResource(R.drawable.dev_adapter_offline);
        }

        // Under a real device group, the row shows only the channel name. Under a group without a
        // device, the main line shows the parent device's name, looked up in
        // AndroidApplication.sessionMap by getParentDevId(), and the sub line shows the channel
        // name, so the map must hold an entry for that id.
        if (groupNode.getDevice() != null) {
            subNameText.setVisibility(View.GONE);
            nameText.setText(child.getDevice().getDevicename());
        } else {
            String devId = device.getParentDevId();
            String devName = AndroidApplication.sessionMap.get(devId).getDevicename();
            subNameText.setVisibility(View.VISIBLE);
            subNameText.setText(child.getDevice().getDevicename());
            nameText.setText(devName);
        }

        if (selectMode == ViewMode.SINGLE) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            // The box mirrors the model, and the listener captures this row's group and child
            // positions.
            checkBox.setChecked(child.isChecked());
            checkBox.setOnClickListener(new ChildClickListener(groupPosition, childPosition));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChildClickListener implements View.OnClickListener {

        private int groupIndex;
        private int childIndex;

        ChildClickListener(int groupIndex, int childIndex) {
            super();
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }

        @Override
        public void onClick(View v) {
            // Arguments go in child-then-group order, matching toggleChild's signature.
            toggleChild(childIndex, groupIndex);
        }
    }

    /**
     * Toggles the checked state of the given child.
     */
    public void toggleChild(int child, int group) {
        // Only the child flips; the header icon is re-derived from getSelectedCount() in the
        // redraw that notifyDataSetChanged triggers.
        getChild(group, child).toggle();
        notifyDataSetChanged();
    }

    public void setCollected(ArrayList<CheckableDevice> collected, List<TreeNode> collTree) {
        // Sets the list that hasCollected and both collect-icon checks in getChildView read.
        this.collected = collected;
    }

    public boolean hasCollected() {
        return (collected != null && collected.size() > 0) ? true : false;
    }

    public RelativeLayout createGroupView(Context context) {
        return (RelativeLayout) inflater.inflate(R.layout.item_device_group, null);
    }

    public RelativeLayout createChildView(Context context) {
        return (RelativeLayout) inflater.inflate(R.layout.item_child_device, null);
    }

    /**
     * inSampleSize 2 halves each dimension, so the decoded bitmap has a quarter of the pixels;
     * inPurgeable lets the platform reclaim its pixel memory.
     */
    private BitmapFactory.Options createThumbnailOptions(int inSampleSize) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inPurgeable = true;
        option.inSampleSize = inSampleSize;
        return option;
    }

	public void setGroups(List<TreeNode> groups) {
		this.groups = groups;
	}

}
