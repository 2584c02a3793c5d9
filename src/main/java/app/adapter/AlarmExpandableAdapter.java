/*
 * Draws a two-level list in which each TreeNode in groups becomes a header row and each
 * CheckableDevice under it becomes an indented child row, both inflated from the alarm item
 * layouts. Header icons come from the node's DeviceInfo and PlayNode type and online state. Child
 * icons come from the child's online, defence and collect state. Each row binds a hidden CheckBox
 * whose click listener changes checked state on the model objects and then calls
 * notifyDataSetChanged, so every view is redrawn from the model. setGroups must be called before
 * the list asks for counts, because groups has no value until then.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.play.model.CheckableDevice;
import app.play.model.DeviceInfo;
import app.play.model.PlayNode;
import app.play.model.TreeNode;

import com.taltalia.eye.utils.DensityUtil;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class AlarmExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<TreeNode> groups;
    private LayoutInflater inflater;
    /**
     * Left padding in pixels for header rows; child rows use indent plus indentStep.
     */
    private int indent = 0;
    /**
     * Extra child indentation, taken from DensityUtil.dip2px(context, 30) once in the constructor.
     */
    public int indentStep;
    /**
     * List consulted for the collect icon on offline child rows, and only when hasCollected() is
     * true.
     */
    private ArrayList<CheckableDevice> collected = null;

    public AlarmExpandableAdapter(Context context, int indent) {
        super();
        this.context = context;
        this.indent = indent;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.indentStep = DensityUtil.dip2px(context, 30);
    }

    public void setGroups(List<TreeNode> groups) {
        this.groups = groups;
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
    public TreeNode getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public CheckableDevice getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChild(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the child position alone, so children at the same index in different
        // groups report the same id.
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
        // Padding goes on the inner rl_devlist_item layout and is reapplied on every bind, because
        // a recycled convertView keeps earlier settings.
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.rl_devlist_item);
        layout.setPadding(indent, 0, 0, 0);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_device);
        TextView text = (TextView) convertView.findViewById(R.id.tv_item_device);
        text.setText(groupNode.getName());

        ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_groupindicator);
        ImageView statueImg = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);
        ImageView divider = (ImageView) convertView.findViewById(R.id.group_divider);

        // The first header has no divider above it, and both branches set visibility so that a
        // view recycled from another position is corrected.
        if (groupPosition == 0) {
            divider.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }
        // Header rows never show the expand arrow here.
        indicator.setVisibility(View.GONE);

        // Icon choice: a node with no device gets the collect-folder icon, a DVR or camera node
        // gets the DVR icon (on or off), a directory device gets the IPC icon, and anything else
        // has its image cleared. For example, an offline camera node shows
        // devicelist_icon_devicdvr.
        DeviceInfo device = groupNode.getDevice();
        if (device != null) {
            PlayNode playNode = device.getPlaynode();
            if (playNode.IsDvr() || playNode.isCamera()) {
                if (playNode.isOnline()) {
                    statueImg.setImageResource(R.drawable.devicelist_icon_devicdvr_on);
                } else {
                    statueImg.setImageResource(R.drawable.devicelist_icon_devicdvr);
                }
            } else if (device.isDirectory()) {
                if (playNode.isOnline()) {
                    statueImg.setImageResource(R.drawable.devicelist_icon_deviceipc_on);
                } else {
                    statueImg.setImageResource(R.drawable.devicelist_icon_deviceipc);
                }
            } else {
                statueImg.setImageDrawable(null);
            }
        } else {
            statueImg.setImageResource(R.drawable.devicelist_icon_collectfile2);
        }
        // The box is kept in step with the model even though it is hidden, and a fresh listener
        // carries this position so that a recycled view never acts on its old group.
        checkBox.setChecked(groupNode.isChecked());
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(new GroupClickListener(groupPosition));

        return convertView;
    }

    /**
     * Holds the group index captured when the header was bound.
     */
    class GroupClickListener implements View.OnClickListener {

        private int groupIndex;

        GroupClickListener(int groupIndex) {
            super();
            this.groupIndex = groupIndex;
        }

        @Override
        public void onClick(View v) {
            // The group toggles first, and the new value is then copied to every child. For
            // example, an unchecked group with three children becomes checked and all three
            // children are set checked.
            groups.get(groupIndex).toggleChecked();

            int childCount = groups.get(groupIndex).getChildCount();

            boolean isChecked = groups.get(groupIndex).isChecked();

            for (int i = 0; i < childCount; i++) {
                getChild(groupIndex, i).setChecked(isChecked, true);
            }
            // Redraws all rows so the group and child boxes show the new model state.
            notifyDataSetChanged();
        }

    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        CheckableDevice child = getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = createChildView(context);
        }
        // Padding is set on the row root. For example, indent 20 and indentStep 60 give 80 px.
        convertView.setPadding(indent + indentStep, 0, 0, 0);

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_device);
        TextView text = (TextView) convertView.findViewById(R.id.tv_item_device);
        text.setText(child.getDevice().getDevicename());

        ImageView statueImg = (ImageView) convertView.findViewById(R.id.iv_dev_type_status);

        DeviceInfo deviceInfo = child.getDevice();

        // Online children show the alarm icon when the PlayNode reports defence and the plain
        // online icon otherwise. Offline children show the collect icon only when the collected
        // list reports the device.
        if (deviceInfo.getPlaynode().isOnline()) {
            if (deviceInfo.getPlaynode().isDefence()) {
                statueImg.setImageResource(R.drawable.devicelist_icon_channelonlinealarm);
            } else {
                statueImg.setImageResource(R.drawable.devicelist_icon_channelonline);
            }
        } else {
            if (hasCollected() && collected.contains(child.getDevice())) {
                statueImg.setImageResource(R.drawable.devicelist_icon_channelcollect);
            } else {
                statueImg.setImageResource(R.drawable.devicelist_icon_channel);
            }
        }
        checkBox.setChecked(child.isChecked());
        checkBox.setVisibility(View.GONE);
        // A new listener per bind ties the click to this group and child position.
        checkBox.setOnClickListener(new ChildClickListener(groupPosition, childPosition));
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
        // Only this child flips; the group's own checked flag is left as it was.
        getChild(group, child).toggle();
        notifyDataSetChanged();
    }

    public boolean hasCollected() {
        // True only for a non-null list with at least one entry.
        return (collected != null && collected.size() > 0) ? true : false;
    }

    public RelativeLayout createGroupView(Context context) {
        // Inflating with a null parent drops the root's layout params; the class-level
        // SuppressLint silences the lint warning about it.
        return (RelativeLayout) inflater.inflate(R.layout.item_alarm_group, null);
    }

    public RelativeLayout createChildView(Context context) {
        return (RelativeLayout) inflater.inflate(R.layout.item_alarm_child, null);
    }

}
