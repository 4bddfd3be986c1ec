/*
 * Shows notices built from JSONObject entries, with a new row on each call holding the titre and
 * date strings. A row gets a background color from resources when its vu field equals the string
 * "1".
 */
package app.documents;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class NoticeListAdapter extends BaseAdapter {
    public ArrayList items;
    Activity activity;
    LayoutInflater inflater;

    public NoticeListAdapter(ArrayList items, Activity activity){
        this.items = items;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(2131427394, null);
        TextView title = row.findViewById(2131231352);
        TextView date = row.findViewById(2131230914);

        // The cast happens before the try, so the catch below does not cover it. A getString
        // failure inside the try is logged and leaves the later fields unset.
        JSONObject item = (JSONObject) items.get(position);
        try {
            title.setText(item.getString("titre"));
            date.setText(item.getString("date"));

            // Rows whose vu is anything other than "1" keep the default background. Since every
            // row is freshly inflated, a colored row never carries over to another position.
            if(item.getString("vu").equals("1"))
                row.setBackgroundColor(activity.getResources().getColor(2131034145));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

}
