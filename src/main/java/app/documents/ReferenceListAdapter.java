/*
 * Lists reference entries from JSONObject items, reusing the row resource that NewsListAdapter
 * also inflates. The first text shows field_reference, " / ", a string resource and the trimmed
 * field_date_fin. The second shows the title rendered from HTML. The third shows another string
 * resource followed by the trimmed field_date_debut.
 */
package app.documents;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class ReferenceListAdapter extends BaseAdapter {
    public ArrayList items;
    Activity activity;
    LayoutInflater inflater;

    public ReferenceListAdapter(ArrayList items, Activity activity){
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
        View row = inflater.inflate(2131427395, null);

        View thumbnail = row.findViewById(2131231042);
        // Hidden on every row, because this adapter never loads an image.
        thumbnail.setVisibility(View.GONE);

        TextView reference = row.findViewById(2131230914);
        TextView title = row.findViewById(2131231352);
        TextView dateDebut = row.findViewById(2131231353);

        // Made visible before any data is read, so it stays visible even when a lookup below
        // throws.
        dateDebut.setVisibility(View.VISIBLE);

        try {
            JSONObject item = (JSONObject) items.get(position);

            // For example, reference R12, resource text T and field_date_fin " 9 " produce "R12 /
            // T 9". A missing key stops here, which leaves the title and the start-date text
            // unset.
            reference.setText(item.getString("field_reference")+" / "+activity.getString(2131820618)+" "+item.getString("field_date_fin").trim());
            title.setText(Html.fromHtml(item.getString("title")));
            dateDebut.setText(activity.getString(2131820788)+" "+item.getString("field_date_debut").trim());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }
}
