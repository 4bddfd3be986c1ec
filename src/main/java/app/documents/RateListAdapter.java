/*
 * Lists currency rates from JSONObject entries in one of two row forms, chosen by the
 * constructor's compact flag. Compact rows show iso, label and an fcfa value. Full rows show iso,
 * label and separate vente and achat values. Even positions get a different background on one
 * inner view, which stripes the list.
 */
package app.documents;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

import www.bceao.object.AppController;

public class RateListAdapter extends BaseAdapter {
    public ArrayList items;
    Activity activity;
    LayoutInflater inflater;
    public ImageLoader imageLoader;
    /**
     * Fixed for the adapter's lifetime, and it picks both the row resource and the keys read. When
     * it is true, each entry must carry fcfa; when it is false, each entry must carry vente and
     * achat.
     */
    boolean compact;

    public RateListAdapter(ArrayList items, Activity activity, boolean compact){
        this.items = items;
        this.activity = activity;
        this.compact = compact;
        inflater = LayoutInflater.from(activity);
        imageLoader = AppController.getInstance().getImageLoader();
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
        View row;

        // A row is inflated fresh on every call, so a stripe set on an even row never remains on
        // an odd one.
        if (compact)
            row = inflater.inflate(2131427393, null);
        else
            row = inflater.inflate(2131427392, null);

        View line = row.findViewById(2131231054);

        // Positions 0, 2 and 4 get the alternate background. Positions 1, 3 and 5 keep the
        // resource's default.
        if(position%2 == 0)
            line.setBackgroundResource(2131034931);

        try {
            JSONObject item = (JSONObject) items.get(position);

            // Both values are read before either is shown, so a missing label leaves iso blank as
            // well.
            String iso = item.getString("iso");
            String label = item.getString("label");

            TextView t_iso = row.findViewById(2131230930);
            TextView t_label = row.findViewById(2131230931);

            t_iso.setText(iso);
            t_label.setText(label);

            // A key missing in either branch is logged after iso and label are already set, so
            // those two still show.
            if(compact) {
                String fcfa = item.getString("fcfa");
                TextView t_fcfa = row.findViewById(2131230971);
                t_fcfa.setText(fcfa);
            } else {
                String vente = item.getString("vente");
                String achat = item.getString("achat");

                TextView t_vente = row.findViewById(2131231377);
                TextView t_achat = row.findViewById(2131230769);

                t_vente.setText(vente);
                t_achat.setText(achat);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

}
