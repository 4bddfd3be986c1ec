/*
 * Feeds a ViewPager with banner pages built from a list of JSONObject entries. Each page shows the
 * entry's title rendered from HTML, its trimmed date and a background image fetched through the
 * shared Volley ImageLoader. Tapping a page opens CommuniqueDePresseDetailsActivity for the
 * entry's nid, with a boolean flag chosen by the entry's type. instantiateItem creates each page
 * and returns the page view itself as its key, and destroyItem removes that same view. The field
 * holds the caller's list by reference, so the count and the content follow that list.
 */
package app.documents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import www.bceao.bceao.CommuniqueDePresseDetailsActivity;
import www.bceao.object.AppController;

public class BannerPagerAdapter extends PagerAdapter {
    Activity activity;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    /**
     * Every element must be a JSONObject, because instantiateItem casts each one by position. The
     * constructor replaces this initial empty list with the list it receives.
     */
    ArrayList items = new ArrayList();

    public BannerPagerAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // Shares the loader held by AppController, so every page's image request goes through that
        // one instance.
        imageLoader = AppController.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        // The count is read from the list each time, so a change to the list reaches the pager
        // only after notifyDataSetChanged.
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view as its key object, so an identity check is enough
        // to match a page to its key.
        return view == o;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Inflated without a parent and added to the container at once, so a JSON lookup below
        // that throws leaves the page in the pager.
        View item = inflater.inflate(2131427390, null);
        ((ViewPager) container).addView(item, 0);

        // Declared final so the image listener, which runs after this method returns, can capture
        // it.
        final ImageView imageView = item.findViewById(2131231042);
        TextView title = item.findViewById(2131231333);
        TextView date = item.findViewById(2131230914);
        TextView type = item.findViewById(2131231366);

        try {
            // Declared final because the click listener reads type and nid from this entry when
            // the page is tapped, not when the page is built.
            final JSONObject object = (JSONObject) items.get(position);

            // A missing title, field_date or field_image key jumps to the catch before the image
            // request and the click listener are set up. Such a page shows partial text and does
            // nothing when tapped.
            title.setText(Html.fromHtml(object.getString("title")));
            date.setText(object.getString("field_date").trim());

            // field_image is appended to the string resource's text with no separator. For
            // example, base B and path p/a.jpg give Bp/a.jpg.
            String imageUrl = activity.getString(2131820545)+object.getString("field_image");

            // The request is asynchronous. Volley may call onResponse first with no bitmap and
            // again once the image is loaded, which is why the bitmap is checked for null.
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               // Errors are only logged, and the page keeps no image.
               error.printStackTrace();
           }

           @Override
           public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
               if(response.getBitmap() != null){
                   // The bitmap is applied as the view's background, not its image source, so it
                   // is drawn to fill the view's bounds.
                   imageView.setBackground(new BitmapDrawable(activity.getResources(),response.getBitmap()));
               }
           }
       });

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The type chooses which flag goes with nid. A type other than the three
                        // matched below does nothing on tap.
                        String itemType = object.getString("type");

                        if(itemType.equals("evenements")){

                            // The details screen receives nid plus exactly one of evenement,
                            // communique or intervention set to true.
                            Intent i = new Intent(activity,CommuniqueDePresseDetailsActivity.class);
                            Bundle b = new Bundle();
                            b.putString("nid", object.getString("nid")); //Your id
                            b.putBoolean("evenement", true);

                            i.putExtras(b); //Put your id to your next Intent

                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(i);

                        }else if(itemType.equals("Communiqués de presses")){

                            Intent i = new Intent(activity,CommuniqueDePresseDetailsActivity.class);
                            Bundle b = new Bundle();
                            b.putString("nid", object.getString("nid")); //Your id
                            b.putBoolean("communique", true);

                            i.putExtras(b); //Put your id to your next Intent

                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(i);

                        }else if(itemType.equals("Intervention du gouverneur")){

                            Intent i = new Intent(activity,CommuniqueDePresseDetailsActivity.class);
                            Bundle b = new Bundle();
                            b.putString("nid", object.getString("nid")); //Your id
                            b.putBoolean("intervention", true);

                            i.putExtras(b); //Put your id to your next Intent

                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(i);

                        }
                    } catch(Exception e) {
                        // Catches any exception, including a missing nid, so a bad entry only logs
                        // the error and starts nothing.
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * object is the view that instantiateItem returned, so it can be removed from the pager
     * directly.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * No work is needed around a batch of page changes, so this hook and startUpdate are left
     * empty.
     */
    @Override
    public void finishUpdate(View arg0) {
    }

    /**
     * Pager state is neither saved nor restored, and saveState returns null.
     */
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {
    }
}
