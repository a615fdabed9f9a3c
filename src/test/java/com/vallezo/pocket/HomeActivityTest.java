/*
 * These tests drive HomeActivity through Robolectric's activity lifecycle and main looper, and
 * check what it shows and which intents it starts. setUp grants storage access, marks the startup
 * screen as already shown and sets the wallpaper flag, so most tests start straight in the
 * library. rom() and install() create library files and launchable packages before the activity
 * starts, because the library is built while the activity is set up. Views are found by a
 * substring of their text or content description, and delayed work is advanced with idle() instead
 * of real time. removeRoms deletes the created files afterwards.
 */
package com.vallezo.pocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each job of HomeActivity, through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * rom() writes real files under this absolute path. removeRoms deletes them and then each
     * parent directory that has become empty.
     */
    static final File GAMES = new File("/storage/emulated/0/Onyx/Games");
    static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Each of these is matched as a substring by find(), so a label such as "3 TITLES  /  LOCAL
     * LIBRARY" is found by LIBRARY.
     */
    static final String SPLASH = "Onyx Pocket startup screen", LIBRARY = "LOCAL LIBRARY",
            DASHBOARD = "Android edition", CLOCK = "com.google.android.deskclock";
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Every file rom() creates is added here so that removeRoms can delete it.
     */
    List<File> roms = new ArrayList<>();

    @Before
    public void setUp() {
        // With shown already true, start() goes straight to the library. Tests that need the
        // startup screen set it to false before the activity is built.
        HomeActivity.shown = true;
        shadowOf(app).grantPermissions(STORAGE);
        // The wallpaper job has its own test; elsewhere it would only render in the background.
        preferences().edit().putBoolean("wallpaperPocket", true).commit();
    }

    @After
    public void removeRoms() {
        for (File rom : roms) rom.delete();
        // The loop deletes GAMES and then each parent in turn. It stops at the first directory
        // that cannot be deleted, for example one that still holds other files, so those
        // directories are kept. The body is empty because the delete happens in the condition.
        for (File dir = GAMES; dir != null && dir.delete(); dir = dir.getParentFile()) { }
    }

    @Test
    public void firstStartShowsSplashThenLibraryAndARecreationSkipsIt() {
        HomeActivity.shown = false;
        // Created only, so that the clock moves by the test's own steps from onCreate on.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).create().get();
        // After 1399 ms the startup screen is still up, and one more millisecond removes it, so it
        // lasts exactly 1400 ms from onCreate.
        idle(1399);
        assertNotNull(find(first, SPLASH));
        idle(1);
        assertNull(find(first, SPLASH));
        assertNotNull(find(first, LIBRARY));
        // This second activity is checked without any idle time. Because the first start set
        // shown, it opens the library at once.
        assertNotNull(find(start(), LIBRARY));
    }

    @Test
    public void firstStartSetsTheWallpaperAndKeepsACopy() throws Exception {
        // Clearing the preferences drops the wallpaperPocket flag that setUp wrote, so the
        // wallpaper job runs on this start.
        preferences().edit().clear().commit();
        HomeActivity activity = start();
        // The flag is set by background work, so this polls it every 50 ms for at most 600 rounds,
        // which is 30 seconds, before the assertions run.
        for (int i = 0; i < 600 && !preferences().getBoolean("wallpaperPocket", false); i++) {
            Thread.sleep(50);
        }
        assertTrue(preferences().getBoolean("wallpaperPocket", false));
        assertEquals(720, WallpaperServiceShadow.wallpaper.getWidth());
        assertEquals(1440, WallpaperServiceShadow.wallpaper.getHeight());
        assertTrue(new File(activity.getFilesDir(), "onyx-pocket-wallpaper.png").length() > 0);
    }

    @Test
    public void storageAccessIsAskedForAndADenialOffersSettingsAndTools() {
        shadowOf(app).denyPermissions(STORAGE);
        HomeActivity.shown = false;
        HomeActivity activity = start();
        idle(1400);
        // The permission request is made only after the 1400 ms startup screen, and it uses
        // request code 17.
        assertEquals(17, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(find(activity, SPLASH));
        String[] permissions = {STORAGE};
        activity.onRequestPermissionsResult(17, permissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial opens a dialog. Its positive button starts the app details settings for this
        // package.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent details = started(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.vallezo.pocket", details.getDataString());
        // An interrupted request has no results and counts as a denial.
        activity.onRequestPermissionsResult(17, permissions, new int[0]);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(find(activity, DASHBOARD));
        shadowOf(app).grantPermissions(STORAGE);
        // A later grant moves the activity on to the library without restarting it.
        activity.onRequestPermissionsResult(17, permissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(find(activity, LIBRARY));
    }

    @Test
    public void libraryShowsInstalledEntriesTwoToARowWithTheirCount() throws Exception {
        // Only entries whose files exist are listed. Star Lantern and Twin Tide Tales have no file
        // here, so their tiles are missing.
        rom("moss-runner.gb");
        rom("neon-drift-circuit.iso");
        install(CLOCK);
        HomeActivity activity = start();
        View moss = find(activity, "Play Moss Runner"), neon = find(activity, "Play Neon Drift"),
                clock = find(activity, "Play Clock");
        assertNull(find(activity, "Play Star Lantern"));
        assertNull(find(activity, "Play Twin Tide Tales"));
        // Tiles are laid out two to a row. The first two share a parent, the third starts a new
        // row, and that row still holds two children.
        assertSame(moss.getParent(), neon.getParent());
        assertNotSame(moss.getParent(), clock.getParent());
        assertEquals(2, ((ViewGroup) clock.getParent()).getChildCount());
        assertEquals("3 TITLES  /  LOCAL LIBRARY", text(activity, LIBRARY));
    }

    @Test
    public void filterChipShowsOnlyItsSystemAndStaysChosen() throws Exception {
        rom("moss-runner.gb");
        rom("neon-drift-circuit.iso");
        HomeActivity activity = start();
        click(activity, "PSP");
        assertNotNull(find(activity, "Play Neon Drift"));
        assertNull(find(activity, "Play Moss Runner"));
        assertEquals(HomeActivity.LIME, chipColor(activity, "PSP"));
        assertNotEquals(HomeActivity.LIME, chipColor(activity, "ALL"));
        // The chosen filter survives a trip to the dashboard and back, since the count still reads
        // 1 after returning.
        click(activity, "•••");
        click(activity, "ONYX ARCADE");
        assertEquals("1 TITLES  /  LOCAL LIBRARY", text(activity, LIBRARY));
        // The app entry's package has no launcher entry here, so it is not installed.
        click(activity, "APPS");
        assertEquals("0 TITLES  /  LOCAL LIBRARY", text(activity, LIBRARY));
    }

    @Test
    public void coversShowTheAppIconTheBundledArtOrTheDrawnPlaceholder() throws Exception {
        rom("moss-runner.gb");
        rom("twin-tide-tales.nds");
        install(CLOCK);
        ColorDrawable icon = new ColorDrawable(HomeActivity.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon(CLOCK, icon);
        HomeActivity activity = start();
        // assertSame checks that the tile holds the exact drawable the package manager returns.
        assertSame(icon, cover(activity, "Play Clock").appIcon);
        HomeActivity.CoverView art = cover(activity, "Play Moss Runner");
        assertNull(art.appIcon);
        assertNotNull(art.cover);
        HomeActivity.CoverView drawn = cover(activity, "Play Twin Tide Tales");
        assertNull(drawn.appIcon);
        assertNull(drawn.cover);
    }

    @Test
    public void romTilesStartRetroArchWithTheirCoreAndAgainAfterTwoSeconds() throws Exception {
        // Each row gives the file name, the tile title, the profile name used in CONFIGFILE and
        // the core name used in LIBRETRO.
        String[][] games = {{"moss-runner.gb", "Moss Runner", "gb", "gambatte"},
                {"star-lantern.gba", "Star Lantern", "gba", "mgba"},
                {"twin-tide-tales.nds", "Twin Tide Tales", "nds", "desmume2015"}};
        for (String[] game : games) rom(game[0]);
        HomeActivity activity = start();
        for (String[] game : games) {
            click(activity, "Play " + game[1]);
            Intent intent = started(activity);
            assertEquals(new ComponentName("com.retroarch.ra32",
                    "com.retroarch.browser.retroactivity.RetroActivityFuture"),
                    intent.getComponent());
            assertEquals(new File(GAMES, game[0]).getPath(), intent.getStringExtra("ROM"));
            assertEquals("/data/user/0/com.retroarch.ra32/cores/" + game[3]
                    + "_libretro_android.so", intent.getStringExtra("LIBRETRO"));
            assertEquals("/storage/emulated/0/Onyx/Profiles/" + game[2] + ".cfg",
                    intent.getStringExtra("CONFIGFILE"));
            // Nothing is started again at 1999 ms. At 2000 ms the same intent is started a second
            // time. The intents are compared through toUri(0) because Intent has no value
            // equality.
            idle(1999);
            assertNull(started(activity));
            idle(1);
            assertEquals(intent.toUri(0), started(activity).toUri(0));
        }
    }

    @Test
    public void pspTileHandsPpssppAContentUriThatTheProviderServes() throws Exception {
        rom("neon-drift-circuit.iso");
        HomeActivity activity = start();
        click(activity, "Play Neon Drift");
        Intent intent = started(activity);
        Uri uri = Uri.parse("content://com.vallezo.pocket.games/psp/neon-drift-circuit.iso");
        assertEquals("org.ppsspp.ppsspp.PpssppActivity", intent.getComponent().getClassName());
        assertEquals(uri, intent.getData());
        assertEquals(uri, intent.getClipData().getItemAt(0).getUri());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Unlike the ROM tiles, the PSP tile starts nothing more after 2000 ms.
        idle(2000);
        assertNull(started(activity));
        // rom() wrote the file name as the file's contents, so reading back the name shows the
        // provider served that very file.
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("neon-drift-circuit.iso", new String(input.readAllBytes(), "UTF-8"));
        }
        // A wrong file name and a right name under the wrong system are both refused.
        for (String other : new String[] {"psp/other.iso", "gb/neon-drift-circuit.iso"}) {
            try {
                activity.getContentResolver().openInputStream(
                        Uri.parse("content://com.vallezo.pocket.games/" + other));
                fail(other);
            } catch (FileNotFoundException expected) { }
        }
    }

    @Test
    public void appTileLaunchesItsPackage() throws Exception {
        install(CLOCK);
        HomeActivity activity = start();
        click(activity, "Play Clock");
        assertEquals(CLOCK, started(activity).getComponent().getPackageName());
    }

    @Test
    public void dashboardReturnsToLibraryAndOpensSettingsOrSaysAnAppIsMissing() {
        HomeActivity activity = start();
        click(activity, "•••");
        assertNotNull(find(activity, DASHBOARD));
        click(activity, "SETTINGS");
        assertEquals(Settings.ACTION_SETTINGS, started(activity).getAction());
        click(activity, "FILES");
        // FILES resolves to no installed app here, so a dialog explains that it is missing.
        assertEquals("This app is not installed or enabled.", dialog().getMessage());
        // Once activity checks are on, intents that resolve to nothing fail to start. SETTINGS,
        // which opened before, now shows "Not available".
        shadowOf(app).checkActivities(true);
        click(activity, "SETTINGS");
        assertEquals("Not available", dialog().getTitle());
        click(activity, "ONYX ARCADE");
        assertNotNull(find(activity, LIBRARY));
    }

    @Test
    public void connectAndToolsItemsStartWhatTheyName() throws Exception {
        install(CLOCK);
        HomeActivity activity = start();
        click(activity, "•••");
        // The items are listed in dialog order. Items 1 and 2 both open the Bluetooth settings.
        String[] connect = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS};
        for (int item = 0; item < connect.length; item++) {
            click(activity, "CONNECT");
            dialog().clickOnItem(item);
            assertEquals(connect[item], started(activity).getAction());
        }
        // TOOLS item 1 launches the clock package, item 8 opens the home app settings, and item 7
        // replays the startup screen.
        click(activity, "TOOLS");
        dialog().clickOnItem(1);
        assertEquals(CLOCK, started(activity).getComponent().getPackageName());
        click(activity, "TOOLS");
        dialog().clickOnItem(8);
        assertEquals(Settings.ACTION_HOME_SETTINGS, started(activity).getAction());
        click(activity, "TOOLS");
        dialog().clickOnItem(7);
        assertNotNull(find(activity, SPLASH));
    }

    @Test
    public void homePressReplaysSplashOnlyWhenAskedAndBackKeyShowsLibrary() {
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // A MAIN intent with the preview_startup extra replays the startup screen on the running
        // activity. A plain HOME intent returns it to the library.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("preview_startup", true));
        assertNotNull(find(activity, SPLASH));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertNotNull(find(activity, LIBRARY));
        click(activity, "•••");
        // Both the down and up events are sent, and pressing back from the dashboard lands on the
        // library.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(find(activity, LIBRARY));
    }

    HomeActivity start() {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views exist when this returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    SharedPreferences preferences() {
        return app.getSharedPreferences("HomeActivity", Context.MODE_PRIVATE);
    }

    static void idle(long millis) {
        // This advances the main looper's clock and runs every task that falls due, so delayed
        // launches and screen changes happen within the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A ROM file at the library's path whose content is its own name. */
    void rom(String name) throws Exception {
        GAMES.mkdirs();
        File rom = new File(GAMES, name);
        try (FileOutputStream output = new FileOutputStream(rom)) {
            // Writing the name as the contents lets the provider test check which file it got.
            output.write(name.getBytes("UTF-8"));
        }
        roms.add(rom);
    }

    /** Installs a package with a launcher entry. */
    void install(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package, an activity and a MAIN/LAUNCHER filter are all registered, so the app
        // counts as installed and launchable.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static Intent started(HomeActivity activity) {
        // Each call takes the next recorded start and consumes it, or returns null if there is
        // none. Back-to-back checks therefore see each launch only once.
        return shadowOf(activity).getNextStartedActivity();
    }

    static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The click posts its work, and running the looper with no delay applies it before the
        // next assertion.
        idle(0);
    }

    /** The first view, depth first, whose text (or else description) contains part. */
    static View find(View view, String part) {
        // TextViews match on their text. Other views, such as tiles, match on their content
        // description.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view.getContentDescription();
        // A view is checked before its children, so a tile whose description matches is returned
        // rather than a label inside it.
        if (text != null && text.toString().contains(part)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), part);
            if (found != null) return found;
        }
        return null;
    }

    static View find(HomeActivity activity, String part) {
        return find(activity.findViewById(android.R.id.content), part);
    }

    static void click(HomeActivity activity, String part) {
        find(activity, part).performClick();
    }

    static String text(HomeActivity activity, String part) {
        return ((TextView) find(activity, part)).getText().toString();
    }

    static int chipColor(HomeActivity activity, String label) {
        return ((ColorDrawable) find(activity, label).getBackground()).getColor();
    }

    static HomeActivity.CoverView cover(HomeActivity activity, String tile) {
        // The cover is the tile's first child. The cast fails if find returns a view that is not a
        // ViewGroup.
        return (HomeActivity.CoverView) ((ViewGroup) find(activity, tile)).getChildAt(0);
    }
}
