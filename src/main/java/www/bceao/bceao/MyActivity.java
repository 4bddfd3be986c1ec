/*
 * Base FragmentActivity that gives its subclasses a shared side drawer, a header with an
 * unread-notification counter, and a French/English switch. A subclass calls setMenu after setting
 * its layout. setMenu records the drawer, the child activity and the language in effect, then
 * routes every header and drawer button to onClick. onClick either opens another screen or an
 * external link, or, for the language buttons, saves the new code in default shared preferences
 * and starts Chargement, which recreates the child after a short wait behind a progress dialog.
 * onResume uses the language recorded by setMenu to rebuild screens left behind by a switch, and
 * refreshes the unread count in the header and the launcher badge.
 */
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

import www.bceao.R;
import www.bceao.object.BDD;

/**
 * Implements OnClickListener itself, so one onClick handles every view registered in setMenu and
 * tells them apart by view id.
 */
public class MyActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Language toggles: their background and text colour show which language is active.
     */
    TextView btn_fr,btn_en;
    /**
     * Holds the most recent language-change task; each switch replaces it with a new instance.
     */
    Chargement chargement;
    /**
     * Stays null until setMenu runs. onBackPressed checks for null, but the onClick branches call
     * it directly.
     */
    DrawerLayout drawerLayout;
    TextView nbr_notifications;
    /**
     * Language code read when setMenu ran. onResume compares it with the saved code to detect a
     * switch made on another screen.
     */
    String loaded_langue;

    /**
     * Activity whose views were wired in setMenu. It is used as the Intent context, for the
     * current-screen class checks, and as the activity recreated after a language change.
     */
    Activity activity_fils;
    /**
     * Sets the JVM default locale and pushes a Configuration carrying only that locale into the
     * context's resources, so later string lookups on that context resolve in the new language.
     * Views already inflated keep their text until their activity is recreated.
     */
    public static void changeLang(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

    }

    /**
     * The preference key is itself a string resource, not a literal. Returns "" when no language
     * was ever saved, and "" matches neither "fr" nor "en".
     */
    public String getLangue() {
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getString(getApplicationContext().getString(R.string.langue), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: this screen loaded with "fr", and the user switched to "en" on another screen.
        // The codes now differ, so the activity is rebuilt and its layout reloads in English. The
        // rest of this method still runs on the current views.
        if (!getLangue().equals(loaded_langue)){
          this.recreate();
        }
        // The unread count is re-read from the local database on every resume, so it reflects
        // notifications viewed on other screens.
        BDD bdd = new BDD(getApplicationContext());
       int nbr_msg = bdd.getNotificationsNonVue();

        if (nbr_msg>0){
            // The int is concatenated into text because setText(int) would treat the number as a
            // string resource id.
            nbr_notifications.setText(""+nbr_msg);
            nbr_notifications.setVisibility(View.VISIBLE);
        }else {
            nbr_notifications.setVisibility(View.GONE);
        }
        // The badge is broadcast even when the count is 0, so the launcher can clear a previous
        // count.
        setBadge(getApplicationContext(),nbr_msg);
    }

    /**
     * Sends a broadcast that carries the count, this package and MainActivity's class name as the
     * launcher entry to badge. No result is returned, and nothing happens when no receiver handles
     * the action.
     */
    public static void setBadge(Context context, int count) {
        String launcherClassName = MainActivity.class.getName();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        context.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a second back press finishes the activity. The null
        // check covers activities that never called setMenu.
        if (drawerLayout!=null){
            if (drawerLayout.isDrawerOpen(Gravity.START)){
                drawerLayout.closeDrawer(Gravity.START);
            }else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Subclasses call this after setting a layout that contains every id below. A missing id makes
     * findViewById return null, and registering the listener then throws. This must also run
     * before onResume, which uses nbr_notifications and the language loaded here, and before any
     * click that touches drawerLayout.
     */
    public void setMenu(FragmentActivity activity, DrawerLayout drawerLayout) {
        activity_fils = activity;
        this.drawerLayout = drawerLayout;
        // This snapshot is the baseline that onResume compares against the saved preference.
        loaded_langue = getLangue();
        this.nbr_notifications= activity.findViewById(R.id.nbr_notifications);
        activity_fils.findViewById(R.id.btn_menu).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_retour).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_notification).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_avis).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_comminuque).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_reglement).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_publication).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_intervention).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_agenda).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_cours).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_taux).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_stat).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_condition).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_presentation).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_mission).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_organigrame).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_etats).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_visite).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_contact).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_menu_monions_legales).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_linkedin).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_youtube).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_twitter).setOnClickListener(this);
        activity_fils.findViewById(R.id.btn_facebook).setOnClickListener(this);

        btn_fr=activity.findViewById(R.id.btn_fr);
        btn_en=activity.findViewById(R.id.btn_en);

        btn_fr.setOnClickListener(this);
        btn_en.setOnClickListener(this);
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only the exact code "fr" highlights the French button. Any other value, including ""
        // before any choice, highlights English.
        if (prefs.getString(getString(R.string.langue), "").equals("fr")){
            btn_fr.setBackground(getResources().getDrawable(R.drawable.btn_langue_on));
            btn_fr.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.brown3));
            btn_en.setBackground(getResources().getDrawable(R.drawable.btn_langue_off));
            btn_en.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        }else {
            btn_fr.setBackground(getResources().getDrawable(R.drawable.btn_langue_off));
            btn_fr.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            btn_en.setBackground(getResources().getDrawable(R.drawable.btn_langue_on));
            btn_en.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.brown3));
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Bundle bundle ;

        switch (view.getId()){
            case R.id.btn_twitter:
                try {
                    // get the Twitter app if possible
                    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleOfficial")));
                } catch (Exception e) {
                    // no Twitter app, revert to browser
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/ExampleOfficial"));
                    this.startActivity(browserIntent);
                }
                // The drawer is closed whether the app or the browser handled the link.
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_youtube:
                // Opens the channel URL with whichever app handles it; unlike the Twitter branch,
                // this one leaves the drawer as it is.
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/exampleChannel")));
                break;
            case R.id.btn_retour:
                // Finishes the current screen and returns to whatever is below it in the back
                // stack.
                finish();
                break;
            case R.id.btn_menu:
                // Toggles the drawer from the start edge, which is the same edge onBackPressed
                // checks.
                if (drawerLayout.isDrawerOpen(Gravity.START)){
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                break;
            case R.id.btn_notification:
                // Comparing the child's runtime class with the target means the entry for the
                // current screen only closes the drawer instead of stacking a duplicate. In this
                // branch the drawer is not closed when the notifications screen is started.
                if (activity_fils.getClass()!= NotificationsActivity.class) {
                    intent = new Intent(activity_fils, NotificationsActivity.class);
                    // Every navigation intent here uses FLAG_ACTIVITY_NEW_TASK. Its context is
                    // activity_fils, while startActivity is called on this instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_avis:
                if (activity_fils.getClass()!= AppelsOffresActivity.class) {
                    intent = new Intent(activity_fils, AppelsOffresActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_comminuque:
                if (activity_fils.getClass()!= CommuniqueDePresseActivity.class) {
                    intent = new Intent(activity_fils, CommuniqueDePresseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_reglement:
                if (activity_fils.getClass()!= ReglementationsActivity.class) {
                    intent = new Intent(activity_fils, ReglementationsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_intervention:
                if (activity_fils.getClass()!= InterventionDuGouverneurActivity.class) {
                    intent = new Intent(activity_fils, InterventionDuGouverneurActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_publication:
                if (activity_fils.getClass()!= PublicationActivity.class) {
                    intent = new Intent(activity_fils, PublicationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_agenda:
                if (activity_fils.getClass()!= EvenementsActivity.class) {
                    intent = new Intent(activity_fils, EvenementsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_cours:
                if (activity_fils.getClass()!= CoursDevisesActivity.class) {
                    intent = new Intent(activity_fils, CoursDevisesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_taux:
                if (activity_fils.getClass()!= TauxInflationActivity.class) {
                    intent = new Intent(activity_fils, TauxInflationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_stat:
                if (activity_fils.getClass()!= StatistiquesActivity.class) {
                    intent = new Intent(activity_fils, StatistiquesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_condition:
                if (activity_fils.getClass()!= ConditionBanqueActivity.class) {
                    intent = new Intent(activity_fils, ConditionBanqueActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_presentation:
                // Opens WebViewActivity with an int extra "flag" chosen per button: 1 here, 2 for
                // mission, 3 for organigrame and 4 for monions_legales. These branches have no
                // current-screen check, so each press starts a new WebViewActivity.
                bundle = new Bundle();
                intent = new Intent(activity_fils, WebViewActivity.class);
                bundle.putInt("flag",1);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_menu_visite:
                if (activity_fils.getClass()!= VisiteVirtuelleActivity.class) {
                    intent = new Intent(activity_fils, VisiteVirtuelleActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_etats:
                if (activity_fils.getClass()!= EtatsMembresActivity.class) {
                    intent = new Intent(activity_fils, EtatsMembresActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    drawerLayout.closeDrawer(Gravity.START);
                }else {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
            case R.id.btn_menu_mission:
                bundle = new Bundle();
                intent = new Intent(activity_fils, WebViewActivity.class);
                bundle.putInt("flag",2);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_menu_organigrame:
                bundle = new Bundle();
                intent = new Intent(activity_fils, WebViewActivity.class);
                bundle.putInt("flag",3);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_menu_monions_legales:
                bundle = new Bundle();
                intent = new Intent(activity_fils, WebViewActivity.class);
                bundle.putInt("flag",4);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;
            case R.id.btn_menu_contact:
                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps. The subject is
                // prefilled and the body is empty.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","contact@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Un message via l'application Exemple");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                Intent chooser = Intent.createChooser(emailIntent, "Send email...");
                // The flag goes on the chooser, which is the intent actually started, not on the
                // wrapped mail intent.
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.btn_fr:
                SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Does nothing when French is already saved, so repeated taps do not trigger a
                // reload.
                if (!prefs.getString(getString(R.string.langue), "").equals("fr")){
                    // Order matters: the locale is updated first, then commit writes the
                    // preference synchronously. The new code is therefore stored before Chargement
                    // recreates the child and before other screens' onResume reads it.
                    changeLang(getApplicationContext(), "fr");
                    // preference
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.langue),"fr");
                    editor.commit();
                    drawerLayout.closeDrawer(Gravity.START);
                    chargement = new Chargement();
                    // The recreation itself happens later, in Chargement.onPostExecute.
                    chargement.execute();
                }

                break;
            case R.id.btn_en:
                // It needs a name distinct from prefs because all cases of a switch share one
                // block scope.
                SharedPreferences prefs2= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (!prefs2.getString(getString(R.string.langue), "").equals("en")){
                    changeLang(getApplicationContext(), "en");
                    // preference
                    SharedPreferences.Editor editor = prefs2.edit();
                    editor.putString(getString(R.string.langue),"en");
                    editor.commit();
                    drawerLayout.closeDrawer(Gravity.START);
                    chargement = new Chargement();
                    chargement.execute();
                }

                break;
        }
    }
    public void setScreen(String screen){

    }


    /**
     * Inner, not static, so it can use MyActivity.this for the dialog and read activity_fils after
     * the delay.
     */
    public class Chargement extends AsyncTask<Void, Integer, String> {
        int myProgress;
        ProgressDialog dialog;


        @Override
        protected void onPreExecute() {
            // The counter is reset so each new instance waits the full time.
            myProgress = 0;
            // Indeterminate dialog with an empty title, shown on the UI thread before the
            // background wait starts.
            dialog = ProgressDialog.show(MyActivity.this, "",
                    getString(R.string.loading), true);
        }

        @Override
        protected String doInBackground(Void... params) {
            // 50 steps of 20 ms, about one second, spent off the UI thread. No progress is
            // published, and the returned "" is ignored by onPostExecute.
            while (myProgress < 50) {
                SystemClock.sleep(20);
                myProgress++;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // If the task was cancelled, the child is not recreated and the dialog is not
            // dismissed here. Otherwise activity_fils is rebuilt so its views reload with the
            // locale set before the task started.
            if (!isCancelled()) {
                activity_fils.recreate();
                dialog.dismiss();
            }
        }

        /**
         * Stays empty because doInBackground never calls publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
