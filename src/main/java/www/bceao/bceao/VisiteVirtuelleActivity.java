/*
 * Shows one of three fixed images in a tabbed view and switches the image when a tab is tapped.
 * onClick recolours the tabs, stores the chosen tab number in selectedItem and calls loadImage,
 * which maps that number to a relative path, cancels any image still loading and asks the shared
 * Volley image loader for the new one. A loaded bitmap is saved to the file cache under its
 * relative path, and a failed load shows the copy saved for that path along with a retry bar.
 */
package www.bceao.bceao;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import cache.FileCache;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.snackbar.Snackbar;

import www.bceao.object.AppController;

public class VisiteVirtuelleActivity extends DrawerActivity implements View.OnClickListener
{

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    TextView tab_one, tab_two, tab_three;
    View indicator_one, indicator_two, indicator_three;
    ImageView imageView;

    /**
     * Paths relative to the base URL; onCreate fills them in, so they are empty until then.
     */
    String path_one = "";
    String path_two = "";
    String path_three = "";
    /**
     * Ranges over 1 to 3 to match the tabs; it starts at 1 so the first load shows the first tab's
     * image.
     */
    int selectedItem = 1;
    /**
     * The image being loaded; a new tab cancels it, so its late answer never shows in the view.
     */
    ImageLoader.ImageContainer imageRequest;

    private void loadImage()
    {
        // The image is hidden and the spinner shown until one of the listener callbacks swaps them
        // back.
        imageView.setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        String path = "";
        switch (selectedItem)
        {
            case 1:
                path = path_one;
                break;
            case 2:
                path = path_two;
                break;
            case 3:
                path = path_three;
                break;

            // Any other number leaves path empty, so only the base URL is requested.
            default:
                break;
        }
        // Copied into a final local so both callbacks use the path this request was made for, even
        // if the tab changes later.
        final String path_ = path;
        if (imageRequest != null)
            imageRequest.cancelRequest();
        imageRequest = AppController.getInstance().getImageLoader().get(getString(R.string.url_base) + path,
                new ImageLoader.ImageListener()
                {

                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        error.printStackTrace();
                        FileCache cache = new FileCache();
                        String cacheKey = path_;
                        // Reads the bitmap last saved by onResponse for this path; it is set as
                        // the background whether or not a copy was found.
                        Bitmap bmp = cache.loadBitmap(cacheKey);
                        imageView.setBackground(new BitmapDrawable(getResources(), bmp));
                        imageView.setVisibility(View.VISIBLE);
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        // Retry calls loadImage, which reads selectedItem when tapped, so it loads
                        // whichever tab is selected at that moment.
                        Snackbar.make(findViewById(R.id.coordinator),
                                getString(R.string.errormsg), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {

                                loadImage();
                            }
                        }).show();
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response,
                                           boolean isImmediate)
                    {
                        // Volley's image loader first calls back at once with no bitmap when the
                        // image isn't in its memory cache; the null check skips that call and
                        // keeps the spinner until the real image arrives.
                        if (response.getBitmap() != null)
                        {
                            findViewById(R.id.loading).setVisibility(View.GONE);
                            // set the bitmap into ImageView
                            imageView
                                    .setBackground(new BitmapDrawable(getResources(), response.getBitmap()));
                            imageView.setVisibility(View.VISIBLE);
                            FileCache cache = new FileCache();
                            String cacheKey = path_;
                            // Saved under the relative path, the same key the error callback
                            // reads.
                            cache.saveBitmap(cacheKey, response.getBitmap());
                        }

                    }
                });
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.tab_one:
                // Each case colours the chosen tab and its indicator red and puts the other two
                // back to their plain colours before loading.
                tab_one.setTextColor(getResources().getColor(R.color.red));
                tab_two.setTextColor(getResources().getColor(R.color.primary));
                tab_three.setTextColor(getResources().getColor(R.color.primary));

                indicator_one.setBackgroundColor(getResources().getColor(R.color.red));
                indicator_two.setBackgroundColor(getResources().getColor(R.color.red_faded));
                indicator_three.setBackgroundColor(getResources().getColor(R.color.red_faded));

                // Has to be set before loadImage, which reads it to pick the path.
                selectedItem = 1;
                loadImage();
                break;
            case R.id.tab_two:
                tab_one.setTextColor(getResources().getColor(R.color.primary));
                tab_two.setTextColor(getResources().getColor(R.color.red));
                tab_three.setTextColor(getResources().getColor(R.color.primary));


                indicator_one.setBackgroundColor(getResources().getColor(R.color.red_faded));
                indicator_two.setBackgroundColor(getResources().getColor(R.color.red));
                indicator_three.setBackgroundColor(getResources().getColor(R.color.red_faded));
                selectedItem = 2;
                loadImage();
                break;
            case R.id.tab_three:
                tab_one.setTextColor(getResources().getColor(R.color.primary));
                tab_two.setTextColor(getResources().getColor(R.color.primary));
                tab_three.setTextColor(getResources().getColor(R.color.red));


                indicator_one.setBackgroundColor(getResources().getColor(R.color.red_faded));
                indicator_two.setBackgroundColor(getResources().getColor(R.color.red_faded));
                indicator_three.setBackgroundColor(getResources().getColor(R.color.red));
                selectedItem = 3;
                loadImage();
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visite_virtuelle);
        super.setTitleText("Visite Virtuelle");
        findViewById(R.id.section).setVisibility(View.VISIBLE);
        findViewById(R.id.section_menu).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.section))
                .setText(getString(R.string.section_visite));

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(VisiteVirtuelleActivity.this, drawerLayout);
        savedLanguage = super.getSavedLanguage();

        imageView = findViewById(R.id.image);

        tab_one = findViewById(R.id.tab_one);
        tab_two = findViewById(R.id.tab_two);
        tab_three = findViewById(R.id.tab_three);

        tab_one.setOnClickListener(this);
        tab_two.setOnClickListener(this);
        tab_three.setOnClickListener(this);

        indicator_one = findViewById(R.id.indicator_one);
        indicator_two = findViewById(R.id.indicator_two);
        indicator_three = findViewById(R.id.indicator_three);

        // The paths are set before the first loadImage, which would otherwise request an empty
        // path; with selectedItem still 1 it loads path_one.
        path_one = "sites/default/files/inline-images/vuedensemble.jpg";
        path_two = "sites/default/files/inline-images/delaboaalabceao.jpg";
        path_three = "sites/default/files/inline-images/cyclemonnaie.jpg";
        loadImage();
    }

}
