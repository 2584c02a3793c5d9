/*
 * Feeds a list with rows built from three parallel arrays, so row i shows titles[i], subtitles[i]
 * and icons[i] as an image resource. The row count comes from titles alone, so subtitles and icons
 * need at least as many entries or getView throws an ArrayIndexOutOfBoundsException. getView
 * inflates a row only when no recycled view is handed in. It keeps the row's three child views in
 * a holder set as the view's tag and rebinds all three fields on every call.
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

public class AboutFeatureAdapter extends BaseAdapter {
    private String[] titles;
    private String[] subtitles;
    private int[] icons;
    private Context context;

    public AboutFeatureAdapter(Context context, String[] titles, int[] icons,
                               String[] subtitles) {
        super();
        this.titles = titles;
        this.subtitles = subtitles;
        this.icons = icons;
        this.context = context;
    }


    public int getCount() {
        return titles.length;
    }


    /**
     * Returns the position itself, boxed as an Integer, rather than an element of any array.
     */
    public Object getItem(int position) {
        return position;
    }


    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View vi = convertView;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            vi = inflater.inflate(R.layout.item_about_featurelist, null);
            holder.titleView = (TextView) vi.findViewById(R.id.textView1);
            holder.subtitleView = (TextView) vi.findViewById(R.id.textView2);
            holder.iconView = (ImageView) vi.findViewById(R.id.iv_icon);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(titles[position]);
        holder.iconView.setImageResource(icons[position]);
        holder.subtitleView.setText(subtitles[position]);
        return vi;
    }

    private class ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView iconView;
    }
}
