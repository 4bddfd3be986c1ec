package www.bceao.bceao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import data.UnreadNotificationCounter;

/**
 * Abstract base for screens that share the side menu. A subclass must call setupDrawer before its
 * first onResume, because onResume, onClick and the menu listeners all use badgeView, drawerLayout
 * and activity, which only setupDrawer assigns.
 */
public abstract class DrawerActivity extends FragmentActivity implements View.OnClickListener {

    TextView frenchButton, englishButton;
    DrawerLayout drawerLayout;
    /**
     * The screen passed to setupDrawer. It is the context for menu intents, and its exact class
     * decides whether a menu entry opens a new screen.
     */
    Activity activity;
    TextView badgeView;
    String savedLanguage;
    ReloadTask reloadTask;

    /**
     * Locale.setDefault changes the JVM-wide default, so formatting anywhere in the process
     * follows the chosen language, not only resource lookup.
     */
    public static void setAppLocale(Context context, String localeCode) {
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Sent as a plain broadcast with the app's package and MainActivity as the class, so a
     * receiver can match the badge to the launcher icon. A count of 0 is sent as well, which lets
     * the badge be cleared.
     */
    public static void updateBadgeCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }

    /**
     * Returns "" when no language has been stored yet.
     */
    public String getSavedLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getApplicationContext().getString(R.string.key_language), "");
    }

    /**
     * Registers this object as the click listener for every menu view, so each id listed here
     * needs a case in onClick.
     */
    public void setupDrawer(FragmentActivity activity, DrawerLayout drawerLayout) {

        this.activity = activity;
        this.drawerLayout = drawerLayout;

        badgeView = activity.findViewById(R.id.notifLeftMenuInfo);

        activity.findViewById(R.id.sideMenuBurgerButton).setOnClickListener(this);
        activity.findViewById(R.id.closeButton).setOnClickListener(this);
        activity.findViewById(R.id.notifLeftMenuButton).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuAppelsOffres).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuCommuniqueDePresse).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuReglementations).setOnClickListener(this);
        activity.findViewById(R.id.sideMenupublications).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuInterventionGouv).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuEvenementsOfficiels).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuCoursDevises).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuTauxInflation).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuStatistiques).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuConditions).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuPolitique).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuAPropos).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuOrganisation).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuEtatsMembres).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuVisiteVirtuelle).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuEmail).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuMobileForms).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuBceaoCommunaute).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuYoutube).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuTwitter).setOnClickListener(this);
        activity.findViewById(R.id.sideMenuFacebook).setOnClickListener(this);

        //MISE EN PLACE DES BOUTONS DE LANGUES
        frenchButton = activity.findViewById(R.id.sideMenuFrenchLangue);
        // Every id looked up here must exist in the caller's layout, or the setOnClickListener
        // calls fail on null.
        englishButton = activity.findViewById(R.id.sideMenuEnglishLangue);
        frenchButton.setOnClickListener(this);
        englishButton.setOnClickListener(this);
        //CHANGEMENT DE LA LANGUE SUIVANT LA LANGUE UTILISEE
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(getString(R.string.key_language), "").equals("fr")) {
            frenchButton.setBackground(getResources().getDrawable(R.drawable.round_corner_button));
            frenchButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteSmoke));
            englishButton.setBackground(getResources().getDrawable(R.drawable.round_corner_button_no_color));
            englishButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        } else {
            frenchButton.setBackground(getResources().getDrawable(R.drawable.round_corner_button_no_color));
            frenchButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
            englishButton.setBackground(getResources().getDrawable(R.drawable.round_corner_button));
            englishButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteSmoke));
        }
    }

    public void setTitleText(String titre) {

    }

    /**
     * Without a drawer, either because setupDrawer was never called or it was given null, back
     * simply finishes the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                finish();
            }
        } else finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        SharedPreferences prefs;
        Bundle bundle;

        switch (v.getId()) {

            case R.id.sideMenuBurgerButton:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;

            case R.id.closeButton:
                finish();
                break;

            case R.id.notifLeftMenuButton:
                // Compares exact classes, so a subclass of the target screen still counts as a
                // different screen. Tapping the entry for the current screen starts nothing new,
                // which keeps duplicate copies of it off the stack.
                if (activity.getClass() != NotificationsActivity.class) {
                    intent = new Intent(activity, NotificationsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuYoutube:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/ExampleBankVideos"));
                startActivity(intent);
                break;

            case R.id.sideMenuPolitique:
                intent = new Intent(activity, WebViewActivity.class);
                bundle = new Bundle();
                // The four WebViewActivity entries differ only in the int stored under "flag": 1,
                // 2, 3 and 4. Each entry needs its own value.
                bundle.putInt("flag", 1);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuAppelsOffres:
                if (activity.getClass() != AppelsOffresActivity.class) {
                    intent = new Intent(activity, AppelsOffresActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuCommuniqueDePresse:
                if (activity.getClass() != CommuniqueDePresseActivity.class) {
                    intent = new Intent(activity, CommuniqueDePresseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuFacebook:
                try {
                    // getPackageInfo throws when the Facebook app is not installed. The catch then
                    // switches to the web page for the same numeric id.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/profile.php?id=100000000000000"));
                }
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuReglementations:
                if (activity.getClass() != ReglementationsActivity.class) {
                    intent = new Intent(activity, ReglementationsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuCoursDevises:
                if (activity.getClass() != CoursDevisesActivity.class) {
                    intent = new Intent(activity, CoursDevisesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuInterventionGouv:
                if (activity.getClass() != InterventionDuGouverneurActivity.class) {
                    intent = new Intent(activity, InterventionDuGouverneurActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuTauxInflation:
                if (activity.getClass() != TauxInflationActivity.class) {
                    intent = new Intent(activity, TauxInflationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuEvenementsOfficiels:
                if (activity.getClass() != EvenementsActivity.class) {
                    intent = new Intent(activity, EvenementsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuStatistiques:
                if (activity.getClass() != StatistiquesActivity.class) {
                    intent = new Intent(activity, StatistiquesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuVisiteVirtuelle:
                if (activity.getClass() != VisiteVirtuelleActivity.class) {
                    intent = new Intent(activity, VisiteVirtuelleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.sideMenuEtatsMembres:
                if (activity.getClass() != EtatsMembresActivity.class) {
                    intent = new Intent(activity, EtatsMembresActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenupublications:
                if (activity.getClass() != PublicationActivity.class) {
                    intent = new Intent(activity, PublicationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.sideMenuBceaoCommunaute:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/example-bank"));
                startActivity(intent);
                break;

            case R.id.sideMenuEmail:
                // A mailto URI with ACTION_SENDTO limits the choice to apps that handle email
                // addresses. The subject is fixed and the body starts empty.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@bank.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Un message via l'application Banque Exemple");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                Intent mailer = Intent.createChooser(emailIntent, "Send email...");
                // The flag is set on the chooser intent, since that is the intent actually started
                // here.
                mailer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mailer);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuMobileForms:
                intent = new Intent(activity, WebViewActivity.class);
                bundle = new Bundle();
                bundle.putInt("flag", 4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuTwitter:
                try {
                    // get the Twitter app if possible
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleBankNews")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleBankNews")));
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuAPropos:
                intent = new Intent(activity, WebViewActivity.class);
                bundle = new Bundle();
                bundle.putInt("flag", 2);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuOrganisation:
                intent = new Intent(activity, WebViewActivity.class);
                bundle = new Bundle();
                bundle.putInt("flag", 3);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.sideMenuConditions:
                if (activity.getClass() != ConditionBanqueActivity.class) {
                    intent = new Intent(activity, ConditionBanqueActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            //MISE EN PLACE DES DIFFERENTS ACTIONS SUIVANT LE BOUTON DE LANGUE UTILISE

            case R.id.sideMenuFrenchLangue:
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Tapping the language that is already active does nothing, so no reload happens.
                // A stored value of "" counts as different and does trigger the switch.
                if (!prefs.getString(getString(R.string.key_language), "").equals("fr")) {
                    setAppLocale(getApplicationContext(), "fr");
                    // commit writes synchronously and returns only after the value is saved,
                    // before the reload task starts.
                    prefs.edit().putString(getString(R.string.key_language), "fr").commit();
                    drawerLayout.closeDrawer(Gravity.START);
                    // A new task is created on each switch because an AsyncTask instance can only
                    // be executed once.
                    reloadTask = new ReloadTask();
                    reloadTask.execute(); //RECHARGEMENT DE LA PAGE COURANTE POUR PERMETTRE LE CHANGEMENT DE LANGUE
                }
                break;

            case R.id.sideMenuEnglishLangue:
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (!prefs.getString(getString(R.string.key_language), "").equals("en")) {
                    setAppLocale(getApplicationContext(), "en");
                    prefs.edit().putString(getString(R.string.key_language), "en").commit();
                    drawerLayout.closeDrawer(Gravity.START);
                    reloadTask = new ReloadTask();
                    reloadTask.execute(); //RECHARGEMENT DE LA PAGE COURANTE POUR PERMETTRE LE CHANGEMENT DE LANGUE
                }
                break;
        }
    }

    /**
     * Reads badgeView unconditionally, so it relies on setupDrawer having run first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //RECHARGEMENT DE LA PAGE SI LE CHANGEMENT DE LANGUE A MARCHE
        if (!getSavedLanguage().equals(savedLanguage))
            recreate();

        //INITIALISATION DU BADGE DU DRAWER

        //recuperation du nombre de notifications non lues
        int unReadCount = new UnreadNotificationCounter(getApplicationContext()).getUnreadCount();

        //Mise a jour du badge dans la page
        if (unReadCount > 0) {
            // When there are no unread notifications the badge is hidden rather than showing 0.
            badgeView.setText("" + unReadCount);
            badgeView.setVisibility(View.VISIBLE);
        } else
            badgeView.setVisibility(View.GONE);

        //Mise a jour du badge sur l'icone de l'application
        updateBadgeCount(getApplicationContext(), unReadCount);

    }

    /**
     * Shows a waiting dialog, waits about one second off the main thread, then rebuilds the screen
     * so the new locale is applied to its views.
     */
    public class ReloadTask extends AsyncTask<Void, Integer, String> {

        /**
         * Counts the delay steps. It starts at 0 in every new instance, so each reload gets the
         * full wait.
         */
        int progress = 0;
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is attached to this DrawerActivity and shown on the main thread before
            // doInBackground starts.
            progressDialog = ProgressDialog.show(DrawerActivity.this, "", getString(R.string.music_choice_wating), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            return simulateDelay(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        // Short pause so the progress dialog is visible before the page is rebuilt
        protected String simulateDelay(Void... params) {
            // The returned empty string carries no data. It only satisfies the String result type.
            String done = "";
            // 50 iterations of 20 ms each give roughly 50 × 20 = 1000 ms of delay.
            int nbIter = 50;
            while (progress < nbIter) {
                SystemClock.sleep(20);
                progress++;
            }
            return done;
        }

        protected void updateProgress(Integer... data) {
        }

        /**
         * Runs on the main thread. If the task was cancelled, no rebuild happens and the dialog is
         * not dismissed here.
         */
        protected void onLoadFinished(String data) {
            if (!isCancelled()) {
                activity.recreate();
                progressDialog.dismiss();
            }
        }
    }
}
