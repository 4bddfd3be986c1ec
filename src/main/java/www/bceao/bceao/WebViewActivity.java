/*
 * Shows one of four fixed server pages in a web view, chosen by the integer "flag" extra, with a
 * matching title and subtitle. The WebViewClient keeps the view hidden until a page finishes
 * without an error; on an error it hides the view and offers a retry that reloads the same URL.
 */
package www.bceao.bceao;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

public class WebViewActivity extends DrawerActivity
{

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private WebView webView;
    /**
     * Left empty when the extra is missing or its flag is not 1 to 4, so both headings are blank
     * and an empty URL is loaded.
     */
    private String titleText = "", subtitleText = "", url = "";
    /**
     * Shared by both callbacks: set on an error and cleared by retry before reloading.
     */
    private boolean hasError = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        findViewById(R.id.section).setVisibility(View.VISIBLE);
        findViewById(R.id.section_menu).setVisibility(View.GONE);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("flag"))
        {
            int flag = extras.getInt("flag");
            switch (flag)
            {
                case 1:
                    super.setTitleText("Presentation De La BCEAO");
                    titleText = getString(R.string.presentation_bceao);
                    subtitleText = getString(R.string.baseline52);
                    // Each case builds "pagemobile/<id>/<language>" under the base URL; flag 1
                    // uses id 52.
                    url = getString(R.string.url_base) +
                            "pagemobile/" + 52 + "/" + super.getSavedLanguage();
                    break;

                case 2:
                    super.setTitleText("Nos Missions");
                    titleText = getString(R.string.nos_missions);
                    subtitleText = getString(R.string.baseline67);
                    url = getString(R.string.url_base) +
                            "pagemobile/" + 67 + "/" + super.getSavedLanguage();
                    break;
                case 3:
                    super.setTitleText("Organigramme");
                    titleText = getString(R.string.organigramme);
                    subtitleText = getString(R.string.baseline460);
                    url = getString(R.string.url_base) +
                            "pagemobile/" + 460 + "/" + super.getSavedLanguage();
                    break;
                case 4:
                    super.setTitleText("Montions Legales");
                    titleText = getString(R.string.montions_legales);
                    subtitleText = getString(R.string.baseline1193);
                    url = getString(R.string.url_base) +
                            "pagemobile/" + 1193 + "/" + super.getSavedLanguage();
                    break;
            }
        }
        ((TextView) findViewById(R.id.section)).setText(titleText);
        ((TextView) findViewById(R.id.static_title)).setText(subtitleText);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null,
                R.string.drawer_open, R.string.drawer_open);
        drawerLayout.setDrawerListener(drawerToggle);
        super.setupDrawer(WebViewActivity.this, drawerLayout);
        savedLanguage = super.getSavedLanguage();

        webView = findViewById(R.id.webView);
        // JavaScript is turned on for the loaded pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.e("onPageFinished", "onPageFinished");
                // onPageFinished also runs after a failed load, so the flag keeps the error page
                // hidden.
                if (!hasError)
                {
                    webView.setVisibility(View.VISIBLE);
                }
                // The spinner is hidden whether or not the load failed.
                findViewById(R.id.loading).setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.e("error", "description=" + description);
                hasError = true;
                webView.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.coordinator),
                        getString(R.string.errormsg), Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.retry), new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {

                        findViewById(R.id.loading).setVisibility(View.VISIBLE);
                        // Cleared before reloading, so the next onPageFinished shows the page if
                        // the reload works.
                        hasError = false;
                        // Reloads the activity's url field, not the failing URL passed to the
                        // callback.
                        webView.loadUrl(url);
                    }
                }).show();
            }
        });
        webView.loadUrl(url);
    }

}
