/*
 * Robolectric tests cover the home screen, the side drawer with its French/English switch, and the
 * web-page screen, each against a local content server serving JSON arrays written into a
 * temporary folder. setUp clears the static registration ID and messaging token and sets French
 * both for Host and for the app locale; tearDown stops any server a test started. Tests build
 * activities with Robolectric, poll with Host.waitFor for asynchronous loads, and read the intents
 * Robolectric records to check where each tap leads. The offline paths run with no server, or
 * after stopping one, and rely on copies cached by an earlier successful load.
 */
package www.bceao.bceao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import contentserver.ContentServer;
import data.NotificationItem;
import data.UnreadNotificationCounter;

/** Jobs 2, 3 and 4: home screen, side menu with the language switch, web pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder();
        // Both are static, so they are reset before each test to keep one test's values from
        // reaching the next.
        MainActivity.registrationId = "";
        FirebaseMessaging.token = "";
        setLanguage("fr");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Changes Host's language and the app's locale together. Tests that switch language midway
     * call this so that requests and resource labels agree.
     */
    private static void setLanguage(String lang) {
        Host.language(lang);
        DrawerActivity.setAppLocale(RuntimeEnvironment.getApplication(), lang);
    }

    /** The five home arrays, in French (and the offer and regulation in English too). */
    private void homeData() throws Exception {
        // Items carrying "_lang" belong to that language only. The English switch test sees
        // "Supplies" in place of "Fournitures" and "Decision 40" in place of "Décision 40".
        // Indicators carry no "_lang".
        Host.data(dir, "banniere",
                Host.item("_lang", "fr", "_date", "2026-12-10", "nid", "11", "title", "Réunion", "field_date", "10/12/2026",
                        "field_image", "b.png", "type", "Communiqués de presses"),
                Host.item("_lang", "fr", "_date", "2026-12-08", "nid", "12", "title", "Conférence", "field_date", "08/12/2026",
                        "field_image", "b.png", "type", "evenements"));
        Host.data(dir, "appels_offres_encours",
                Host.item("_lang", "fr", "nid", "14", "title", "Fournitures", "field_reference", "AO-1", "field_date_fin", "13/01/2027"),
                Host.item("_lang", "en", "nid", "15", "title", "Supplies", "field_reference", "AO-1", "field_date_fin", "13/01/2027"));
        Host.data(dir, "indicateur",
                Host.item("field_valeur", "2.8", "field_text_valeur", "Inflation"),
                Host.item("field_valeur", "3.25", "field_text_valeur", "Taux minimum"));
        Host.data(dir, "reglementations", Host.item("_lang", "fr", "title", "Décision 40", "field_fichier", "files/r.pdf"),
                Host.item("_lang", "en", "title", "Decision 40", "field_fichier", "files/r.pdf"));
        Host.data(dir, "publications", Host.item("_lang", "fr", "title", "Rapport annuel", "field_theme_publication", "Rapports",
                "field_date", "04/12/2026", "field_fichier", "files/p.pdf"));
    }

    /**
     * The PDF and web-page URLs checked below are expected to start with this resource string.
     */
    private static String base() {
        return RuntimeEnvironment.getApplication().getString(R.string.base_url);
    }

    /**
     * Each call consumes one recorded start, so a final assertNull(next()) proves that no further
     * screen was launched.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Home counts as filled when all four blocks are visible and the banner pager has created at
     * least one page view.
     */
    private static boolean filled(Activity a) {
        return shown(a, R.id.btn_offre) && shown(a, R.id.btn_indc) && shown(a, R.id.btn_reglementations)
                && shown(a, R.id.btn_publications) && ((ViewPager) a.findViewById(R.id.pager_banner)).getChildCount() > 0;
    }

    private static ActivityController<AccueilActivity> home() {
        return Robolectric.buildActivity(AccueilActivity.class).setup();
    }

    /** The drawer slides on draw frames, which Robolectric doesn't run by itself. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** The snackbar's text, or null when none is shown. */
    private static String snackbar(View view) {
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text) {
            return ((TextView) view).getText().toString();
        }
        // Depth-first search of the view tree that returns the first snackbar text found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String found = snackbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // From the launcher to the filled home screen, and where each block's tap leads.
    @Test
    public void homeFromStartFillsBlocksAndOpensTheirScreens() throws Exception {
        homeData();
        server = Host.startServer(dir);
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grants the notification permission and delivers the result with request code 21. The
        // test then waits for the splash screen to start the home screen.
        splash.get().onRequestPermissionsResult(21, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent[] started = new Intent[1];
        // Earlier starts that target other screens are consumed and skipped until one targets
        // AccueilActivity.
        Host.waitFor(() -> (started[0] = next()) != null && started[0].getComponent() != null
                && started[0].getComponent().getClassName().equals(AccueilActivity.class.getName()));
        // Home is built from the splash screen's own intent, so any extras the splash screen put
        // on it are seen.
        AccueilActivity home = Robolectric.buildActivity(AccueilActivity.class, started[0]).setup().get();
        Host.waitFor(() -> filled(home));
        assertEquals("Fournitures", text(home, R.id.txt_titre_offre));
        // The expected strings show the formatting: the offer end date after "Date limite : ", the
        // inflation value with "%" appended, and the theme and date joined by " | ".
        assertEquals("Date limite : 13/01/2027", text(home, R.id.txt_delai_offre));
        assertEquals("2.8%", text(home, R.id.txt_inflation));
        assertEquals("Taux minimum", text(home, R.id.txt_label_riposte));
        assertEquals("Décision 40", text(home, R.id.txt_reglementation));
        assertEquals("Rapports | 04/12/2026", text(home, R.id.txt_delai_publication));

        ViewPager pager = home.findViewById(R.id.pager_banner);
        assertEquals(2, pager.getAdapter().getCount());
        List<String> opened = new ArrayList<>();
        // The pager may hold its pages in any order, so results are collected and checked
        // together. The press-release item gives "11truefalse" (communique set) and the event item
        // gives "12falsetrue".
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
            Intent detail = next();
            assertEquals(CommuniqueDePresseDetailsActivity.class.getName(), detail.getComponent().getClassName());
            opened.add(detail.getStringExtra("nid") + detail.getBooleanExtra("communique", false)
                    + detail.getBooleanExtra("evenement", false));
        }
        assertTrue(opened.toString(), opened.contains("11truefalse") && opened.contains("12falsetrue"));

        home.findViewById(R.id.btn_offre).performClick();
        Intent offer = next();
        assertEquals(AppelsOffresDetailsActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("14", offer.getStringExtra("nid"));
        home.findViewById(R.id.btn_reglementations).performClick();
        // Regulation and publication taps start a view intent whose data is the base URL plus the
        // item's field_fichier.
        assertEquals(base() + "files/r.pdf", next().getDataString());
        home.findViewById(R.id.btn_publications).performClick();
        assertEquals(base() + "files/p.pdf", next().getDataString());
        assertNull(next());
    }

    // The burger and Back, every entry, the badge.
    @Test
    public void sideMenuOpensEveryEntry() throws Exception {
        server = Host.startServer(dir);
        // The unread notification is stored before the home screen is created, so its badge starts
        // at "1".
        new UnreadNotificationCounter(RuntimeEnvironment.getApplication())
                .insertNotification(new NotificationItem(0, "t", "d", "communique", "0", "01/01/2027"));
        AccueilActivity home = home().get();
        assertEquals("1", text(home, R.id.notifLeftMenuInfo));
        assertTrue(shown(home, R.id.notifLeftMenuInfo));

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.sideMenuBurgerButton).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        home.findViewById(R.id.sideMenuBurgerButton).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The drawer is reopened so that Back is shown closing it rather than finishing the
        // activity.
        home.findViewById(R.id.sideMenuBurgerButton).performClick();
        settle(drawer);
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(home.isFinishing());

        // An entry paired with a class must start that activity. An entry paired with an integer
        // must start WebViewActivity with that "flag" extra.
        Object[][] entries = {
                {R.id.notifLeftMenuButton, NotificationsActivity.class}, {R.id.sideMenuEtatsMembres, EtatsMembresActivity.class},
                {R.id.sideMenuVisiteVirtuelle, VisiteVirtuelleActivity.class},
                {R.id.sideMenuCommuniqueDePresse, CommuniqueDePresseActivity.class},
                {R.id.sideMenuInterventionGouv, InterventionDuGouverneurActivity.class},
                {R.id.sideMenuEvenementsOfficiels, EvenementsActivity.class}, {R.id.sideMenuAppelsOffres, AppelsOffresActivity.class},
                {R.id.sideMenupublications, PublicationActivity.class}, {R.id.sideMenuReglementations, ReglementationsActivity.class},
                {R.id.sideMenuStatistiques, StatistiquesActivity.class}, {R.id.sideMenuConditions, ConditionBanqueActivity.class},
                {R.id.sideMenuCoursDevises, CoursDevisesActivity.class}, {R.id.sideMenuTauxInflation, TauxInflationActivity.class},
                {R.id.sideMenuPolitique, 1}, {R.id.sideMenuAPropos, 2}, {R.id.sideMenuOrganisation, 3}, {R.id.sideMenuMobileForms, 4}};
        for (Object[] entry : entries) {
            home.findViewById((Integer) entry[0]).performClick();
            Intent intent = next();
            if (entry[1] instanceof Class) {
                assertEquals(((Class<?>) entry[1]).getName(), intent.getComponent().getClassName());
            } else {
                assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(entry[1], intent.getIntExtra("flag", 0));
            }
        }
        home.findViewById(R.id.sideMenuEmail).performClick();
        // The email entry starts an intent that wraps the SENDTO mailto intent in EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        for (int id : new int[]{R.id.sideMenuBceaoCommunaute, R.id.sideMenuYoutube, R.id.sideMenuTwitter, R.id.sideMenuFacebook}) {
            home.findViewById(id).performClick();
            // The remaining four entries start VIEW intents.
            assertEquals(Intent.ACTION_VIEW, next().getAction());
        }
        assertNull(next());
    }

    // The English switch stores "en" and reloads the screen, whose labels and requests
    // then are in English; the active language does nothing.
    @Test
    public void englishSwitchReloadsInEnglish() throws Exception {
        homeData();
        server = Host.startServer(dir);
        ActivityController<AccueilActivity> controller = home();
        AccueilActivity home = controller.get();
        Host.waitFor(() -> filled(home));
        home.findViewById(R.id.sideMenuFrenchLangue).performClick();
        // Tapping the language already active schedules no reload, so reloadTask stays null.
        assertNull(home.reloadTask);

        home.findViewById(R.id.sideMenuEnglishLangue).performClick();
        assertEquals("en", home.getSavedLanguage());
        // The reload recreates the activity, replacing the instance the controller returns, so the
        // test waits until it differs.
        Host.waitFor(() -> controller.get() != home);
        AccueilActivity english = controller.get();
        Host.waitFor(() -> shown(english, R.id.btn_reglementations) && shown(english, R.id.btn_offre));
        assertEquals("Latest regulation", text(english, R.id.txt_label_reglementation));
        assertEquals("Decision 40", text(english, R.id.txt_reglementation));
        assertEquals("Supplies", text(english, R.id.txt_titre_offre));
        assertEquals("Calls for tenders", text(english, R.id.sideMenuAppelsOffres));
        english.findViewById(R.id.sideMenuEnglishLangue).performClick();
        assertNull(english.reloadTask);
    }

    // Each flag loads its page from the server; a load error shows the retry snackbar.
    @Test
    public void webPagesLoadByFlagAndRetryOnError() throws Exception {
        Host.data(dir, "pagemobile", Host.item("_lang", "en", "_list", "67", "title", "Our missions", "body", "<p>Monetary policy</p>"));
        server = Host.startServer(dir);
        String[] pages = {"52", "67", "460", "1193"};
        // Flag n loads "pagemobile/" + pages[n - 1] + "/" + language from the base URL, in French
        // here.
        for (int flag = 1; flag <= 4; flag++) {
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                    new Intent().putExtra("flag", flag)).setup().get();
            WebView web = page.findViewById(R.id.webView);
            assertEquals(base() + "pagemobile/" + pages[flag - 1] + "/fr", shadowOf(web).getLastLoadedUrl());
        }
        setLanguage("en");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("flag", 2)).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The section title comes from the English page item whose "_list" is 67.
        assertEquals("Our missions", text(page, R.id.section));
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(base() + "pagemobile/67/en", url);
        // Fetches the same URL directly to confirm the server returns the item's HTML body.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<p>Monetary policy</p>"));
        }

        // Simulates a failed load followed by the page-finished callback. The screen then shows
        // the connection-error snackbar and hides both the WebView and the loader.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connection error", snackbar(page.getWindow().getDecorView()));
        assertFalse(shown(page, R.id.webView));
        assertFalse(shown(page, R.id.loading));
        web.loadUrl("about:blank"); // so that the retry's load shows
        // Retry reloads the same URL with the loader shown. The next onPageFinished reveals the
        // WebView.
        page.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(shown(page, R.id.loading));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shown(page, R.id.webView));
    }

    // With the server down and nothing cached every block hides and the retry snackbar reloads
    // them all once the server answers; a block whose array comes back empty hides.
    @Test
    public void blocksHideWhenFailingOrEmptyAndRetryReloads() throws Exception {
        // No server is running, so every block's request fails, and with nothing cached each block
        // hides.
        AccueilActivity home = home().get();
        View root = home.getWindow().getDecorView();
        Host.waitFor(() -> snackbar(root) != null);
        assertEquals("Vérifiez votre connexion puis réessayez", snackbar(root));
        for (int id : new int[]{R.id.pager_banner, R.id.btn_offre, R.id.btn_indc, R.id.btn_reglementations, R.id.btn_publications}) {
            assertFalse(shown(home, id));
        }
        homeData();
        // Overwrites the banner data just written with an empty array, so the retry brings back
        // the four blocks but shows the no-news snackbar instead of banners.
        Host.data(dir, "banniere");
        server = Host.startServer(dir);
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Host.waitFor(() -> "Aucune actualité à la une".equals(snackbar(root)) && shown(home, R.id.btn_offre) && shown(home, R.id.btn_indc)
                && shown(home, R.id.btn_reglementations) && shown(home, R.id.btn_publications));
        assertFalse(shown(home, R.id.pager_banner));

        // All four blocks now get empty arrays, and the retry hides them as well as the banner
        // progress bar.
        for (String type : new String[]{"appels_offres_encours", "indicateur", "reglementations", "publications"}) {
            Host.data(dir, type);
        }
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Host.waitFor(() -> !shown(home, R.id.btn_offre) && !shown(home, R.id.btn_indc) && !shown(home, R.id.btn_reglementations)
                && !shown(home, R.id.btn_publications) && !shown(home, R.id.prg_banners) && snackbar(root) != null);

        // The "no news" retry brings every block back, the latest regulation included.
        homeData();
        Host.data(dir, "banniere");
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Host.waitFor(() -> shown(home, R.id.btn_offre) && shown(home, R.id.btn_reglementations) && shown(home, R.id.btn_publications));
    }

    // Offline, the home screen shows the last copy it stored.
    @Test
    public void offlineHomeShowsCachedCopy() throws Exception {
        homeData();
        server = Host.startServer(dir);
        // The online load caches each array. After the server stops, a new home instance fills
        // entirely from those copies.
        AccueilActivity online = home().get();
        Host.waitFor(() -> filled(online));
        server.stop();
        server = null;
        AccueilActivity offline = home().get();
        Host.waitFor(() -> filled(offline));
        assertEquals(2, ((ViewPager) offline.findViewById(R.id.pager_banner)).getAdapter().getCount());
        assertEquals("Fournitures", text(offline, R.id.txt_titre_offre));
        assertEquals("3.25%", text(offline, R.id.txt_riposte));
        assertEquals("Rapport annuel", text(offline, R.id.txt_titre_publication));
        assertEquals("Décision 40", text(offline, R.id.txt_reglementation));
    }

    // The current screen's entry only closes the drawer; the badge follows the unread count when
    // the screen comes back; a screen that comes back after the language changed reloads in it.
    @Test
    public void sameScreenEntryLanguageOnReturnAndBadge() throws Exception {
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class).setup();
        NotificationsActivity notices = controller.get();
        // No unread notifications exist yet, so the badge is hidden.
        assertFalse(shown(notices, R.id.notifLeftMenuInfo));
        DrawerLayout drawer = notices.findViewById(R.id.accueil_menu_coulissant);
        notices.findViewById(R.id.sideMenuBurgerButton).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The entry for the screen already shown only closes the drawer and starts nothing.
        notices.findViewById(R.id.notifLeftMenuButton).performClick();
        settle(drawer);
        assertNull(next());
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // The notification is stored while the screen is stopped. Restart and resume refresh the
        // badge on the same instance.
        controller.pause().stop();
        new UnreadNotificationCounter(RuntimeEnvironment.getApplication())
                .insertNotification(new NotificationItem(0, "t", "d", "communique", "0", "01/01/2027"));
        controller.restart().resume();
        assertSame(notices, controller.get());
        assertEquals("1", text(notices, R.id.notifLeftMenuInfo));
        assertTrue(shown(notices, R.id.notifLeftMenuInfo));

        controller.pause().stop();
        // The language changes while the screen is stopped. On return the activity recreates
        // itself, seen as a new instance with English labels.
        setLanguage("en");
        controller.restart().resume();
        Host.waitFor(() -> controller.get() != notices);
        assertEquals("Calls for tenders", text(controller.get(), R.id.sideMenuAppelsOffres));
    }
}
