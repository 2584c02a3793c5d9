/*
 * Builds a single-choice list for a dialog: each row shows items[position], and its check icon
 * appears only when position equals selectedIndex. selectedIndex is public, so a caller can move
 * the mark, but the rows change only after notifyDataSetChanged. The count and each item come from
 * items.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tvviewer.eye.R;

public class DialogItemAdapter extends BaseAdapter{
    private Context context;
    private ViewHolder holder;
    private String[] items;
    private int[] numbers;
    public int selectedIndex;


    public DialogItemAdapter(Context context, String[] items, int selectedIndex) {
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The holder field is reset and refilled on each call, so it only describes the row being
        // bound.
        holder = null;
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adddev_dialog_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.tv_left);
            holder.checkIcon = (ImageView) view.findViewById(R.id.iv_right);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        if(items == null) {
            holder.textView.setText(""+numbers[position]);
        }else {
            holder.textView.setText(items[position]);
        }
        // Both branches set visibility because a recycled row may still show another position's
        // icon; with selectedIndex 2 only row 2 is checked, and with -1 none is.
        if(selectedIndex == position) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        }else {
            holder.checkIcon.setVisibility(View.GONE);
        }
        return view;
    }

    private class ViewHolder {
        private TextView textView;
        private ImageView checkIcon;
    }
}
