/*
 * Backs a list of news rows built from JSONObject entries. Each row shows the trimmed field_date
 * and the title rendered from HTML. When field_image is non-empty, a thumbnail is loaded
 * asynchronously through the shared ImageLoader. The thumbnail is hidden when the image path is
 * empty, missing or fails to load. getItem and getItemId both return the position, not the entry.
 */
package app.documents;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONObject;

import www.bceao.object.AppController;

public class NewsListAdapter extends BaseAdapter {
    public ArrayList items;
    Activity activity;
    LayoutInflater inflater;
    public ImageLoader imageLoader;

    public NewsListAdapter(ArrayList items, Activity activity){
        this.items = items;
        this.activity = activity;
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
        // A new row is inflated on every call and convertView is not used. As a result, no row
        // carries a previous row's image request or hidden thumbnail.
        View row = inflater.inflate(2131427395, null);
        TextView date = row.findViewById(2131230914);
        TextView title = row.findViewById(2131231352);
        // Declared final so the image listener can fill or hide it once the request finishes.
        final ImageView thumbnail = row.findViewById(2131231042);
        try {
            JSONObject item = (JSONObject) items.get(position);

            // A missing field_date or title skips the rest of the row setup, so the text stays
            // blank and the thumbnail stays visible.
            date.setText(item.getString("field_date").trim());

            title.setText(Html.fromHtml(item.getString("title")));

            // This inner try keeps a missing field_image from undoing the text already set. In
            // that case it only hides the thumbnail.
            try {
                if(item.getString("field_image").length() > 0) {

                    String imageUrl = activity.getString(2131820545) + item.getString("field_image");

                    imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            thumbnail.setVisibility(View.GONE);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                            // Volley may call onResponse first with a null bitmap before loading
                            // completes, so only a non-null bitmap is shown.
                            if (response.getBitmap() != null) {
                                thumbnail.setImageBitmap(response.getBitmap());
                            }
                        }
                    });

                }else
                    thumbnail.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                thumbnail.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

}
