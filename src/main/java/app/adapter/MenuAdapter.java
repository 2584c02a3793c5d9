/*
 * Supplies menu rows from parallel arrays indexed by position: labels (or values when labels is
 * null), optional icons, and optional badge icons, with one position drawn as a divider. The
 * highlighted row comes from the shared AppConfig.selectedMenuRow. The label at position 3 can
 * carry an alarm-push drawable when the static showPushBadge flag is on and AppSettings says the
 * push has not been seen. Both shared values are read only while a row is bound, so the list must
 * be redrawn after either one changes.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppConfig;

import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;

public class MenuAdapter extends BaseAdapter {

    /**
     * Static, so the flag is shared by every instance and takes effect on the next redraw.
     */
    public static boolean showPushBadge = false;

    private Context context;
    private String[] labels;
    private int[] values;
    private int[] icons;
    private int[] newBadgeIcons;
    /**
     * This position shows only the divider image; it still counts in getCount, so its label is
     * never displayed.
     */
    private int dividerPosition;
    /**
     * Holder kept as a field but reset at the top of each getView; it only holds the row currently
     * being bound.
     */
    private ViewHolder holder;

    public MenuAdapter(Context context, String[] labels, int[] icons, int[] newBadgeIcons, int dividerPosition) {
        this.context = context;
        this.labels = labels;
        this.icons = icons;
        this.newBadgeIcons = newBadgeIcons;
        this.dividerPosition = dividerPosition;
    }

    @Override
    public int getCount() {
        // With no labels, the row count comes from values; with neither, there are no rows.
        if (labels == null) {
            return values == null ? 0 : values.length;
        }
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        if (labels == null) {
            // When labels is null, values supplies the items.
            return values[position];
        }
        return labels[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = null;
        if (convertView == null) {
            // Inflating against parent without attaching keeps the row root's layout params from
            // the menu layout.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_menu, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_menu_item);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_menu_item);
            holder.newBadgeView = (ImageView) convertView.findViewById(R.id.iv_menu_version_new);
            holder.dividerView = (ImageView) convertView.findViewById(R.id.divide_menu_item);
            holder.container = (LinearLayout) convertView.findViewById(R.id.menu_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Highlights the row whose position equals AppConfig.selectedMenuRow.
        if (AppConfig.selectedMenuRow == position) {
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.rigth_menu_selected_bg));
        } else {
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.rigth_menu_bg));
        }

        if (position == dividerPosition) {
            holder.nameView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            holder.newBadgeView.setVisibility(View.GONE);
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            // Every visibility is restored, because a recycled view may last have been the divider
            // row.
            holder.nameView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.newBadgeView.setVisibility(View.VISIBLE);
            holder.dividerView.setVisibility(View.GONE);
            if (labels == null) {
                holder.nameView.setText("" + values[position]);
            } else {
                holder.nameView.setText(labels[position]);
                // the fourth entry shows a new-alarm badge when enabled
                if (position == 3 && !AppSettings.getInstance().isAlarmPushSeen() && showPushBadge) {
                    Drawable drawable = context.getResources().getDrawable(R.drawable.main_icon_new_alarm_push);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    holder.nameView.setCompoundDrawablePadding(8);
                    holder.nameView.setCompoundDrawables(null, null, drawable, null);
                } else {
                    // Clears the badge so a recycled row does not keep it.
                    holder.nameView.setCompoundDrawables(null, null, null, null);
                }
            }

            if (icons == null) {
                // With no icon array the icon is hidden; otherwise icons must have an entry for
                // every non-divider position.
                holder.iconView.setVisibility(View.GONE);
            } else {
                holder.iconView.setImageResource(icons[position]);
            }

            if (newBadgeIcons == null) {
                holder.newBadgeView.setVisibility(View.GONE);
            } else {
                // newBadgeIcons must likewise have an entry for each non-divider position.
                holder.newBadgeView.setImageResource(newBadgeIcons[position]);
            }
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private ImageView dividerView;
        private ImageView newBadgeView;
        private LinearLayout container;
    }
}
