/*
 * Runs a launcher-style home screen built entirely in code: a branded splash, then a game library
 * grid read from the bundled games.json asset, plus a secondary dashboard of app shortcuts and
 * system settings. Every screen is rebuilt from scratch and swapped in with setContentView, so
 * moving between screens is just a call to arcade(), dashboard() or splash(). The only screen
 * state kept between rebuilds is activeSystem, the selected filter. Game tiles pass their JSON
 * entry to play(), which either launches an installed app or builds an explicit intent for an
 * external emulator. The static drawing helpers logo, pixel and art are shared by the splash, the
 * dashboard header, the placeholder covers and a wallpaper bitmap rendered once on a background
 * thread.
 */
package com.vallezo.pocket;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity {
    /**
     * Packed ARGB colours shared by every screen and by the static drawing helpers; all use alpha
     * 0xFF, so nothing drawn with them is translucent.
     */
    static final int BG = 0xFF050705, LIME = 0xFFB6FF00, RED = 0xFFFF174D,
            WHITE = 0xFFE5EFDC;
    /**
     * Static, so it lasts as long as the process rather than the activity: a recreated activity
     * instance skips the splash, while a fresh process shows it again.
     */
    static boolean shown = false;
    /**
     * Created during construction on the main thread, so the delayed splash exit and the delayed
     * emulator relaunch both run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * The current library filter, either "all" or one of the system ids listed in arcade(); kept
     * in a field so a filter tap can rebuild the whole screen and the choice survives trips to the
     * dashboard and back.
     */
    String activeSystem = "all";

    /**
     * Converts dp to physical pixels, rounding to nearest by adding 0.5 before truncation: at
     * density 2.75, dp(7) is 7*2.75+0.5 = 19.75, which becomes 19.
     */
    int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Only the first onCreate in the process shows the splash, and the splash calls home()
        // itself after its delay.
        if (!shown) { shown = true; splash(); } else home();
        // Called on every creation, but applyWallpaper returns at once after its preference flag
        // has been set.
        applyWallpaper();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent whose preview_startup extra is true replays the splash; any other intent
        // returns straight to the library.
        if (intent.getBooleanExtra("preview_startup", false)) splash(); else home();
    }

    void splash() {
        setContentView(new BrandView(this, true));
        // After 1400 ms the library replaces the splash, unless the activity is already finishing.
        handler.postDelayed(new Runnable() { public void run() {
            if (!isFinishing()) home();
        }}, 1400);
    }

    /**
     * Every path back to the main screen goes through here: splash exit, a new intent, and the
     * back key. Changing the landing screen therefore only needs this method.
     */
    void home() {
        arcade();
    }

    /**
     * Builds the secondary menu reached from the ••• button and from the permission dialog. It
     * holds a brand header, a primary button back to the library, launch shortcuts, and a row of
     * two half-width buttons.
     */
    void dashboard() {
        ScrollView root = new ScrollView(this);
        root.setBackground(new GridBackground());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        page.setPadding(dp(24), dp(12), dp(24), dp(28));
        root.addView(page);

        BrandView logo = new BrandView(this, false);
        // The 230 dp height fits the non-startup BrandView drawing, whose lowest text baseline
        // sits at dp(216).
        page.addView(logo, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(230)));

        label(page, "PLAY / EXPLORE / CREATE", RED, 12);
        label(page, "YOUR POCKET. YOUR ARCADE.", WHITE, 17);

        button(page, "ONYX ARCADE", "Your handheld game library", new Runnable() {
            public void run() { arcade(); } }, true);
        button(page, "FILES", "Games, downloads and storage", new Runnable() {
            public void run() { launch("com.google.android.apps.nbu.files"); } }, false);
        button(page, "BROWSER", "Explore the web", new Runnable() {
            public void run() { launch("com.android.chrome"); } }, false);

        // Horizontal by default, so the two short button() calls below share its width through
        // their weight of 1.
        LinearLayout lower = new LinearLayout(this);
        page.addView(lower);
        button(lower, "CONNECT", new Runnable() { public void run() { connections(); } });
        button(lower, "SETTINGS", new Runnable() {
            public void run() { safe(new Intent(Settings.ACTION_SETTINGS)); } });
        button(page, "TOOLS", "Phone, camera and utilities", new Runnable() {
            public void run() { tools(); } }, false);

        // label returns the view so its padding can be changed after it has been added; the extra
        // top padding separates the version text from the last button.
        TextView version = label(page, "ONYX POCKET  /  0.4\nAndroid edition", 0xFF819079, 11);
        version.setPadding(0, dp(24), 0, 0);
        setContentView(root);
    }

    /**
     * Adds a bold monospace line to parent and returns it. The size is in scaled pixels (sp),
     * because setTextSize with a plain number uses that unit.
     */
    TextView label(LinearLayout parent, String text, int color, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setPadding(0, dp(6), 0, dp(8));
        parent.addView(view);
        return view;
    }

    /**
     * Adds a full-width, 76 dp tall card button whose title and subtitle share one text split by a
     * newline. Primary buttons get a lime fill with dark text; the others get a dark fill with a
     * dim outline.
     */
    void button(LinearLayout parent, String title, String subtitle, final Runnable action,
                boolean primary) {
        Button view = new Button(this);
        view.setText(title + "\n" + subtitle);
        view.setAllCaps(false);
        // Only the title length is checked: titles over 40 characters shrink the whole button text
        // to 12 sp, and the subtitle length is never counted.
        view.setTextSize(title.length() > 40 ? 12 : 14);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setTextColor(primary ? BG : WHITE);
        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(18), dp(12), dp(12), dp(12));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? LIME : 0xFF10180E);
        shape.setStroke(dp(1), primary ? LIME : 0xFF415335);
        shape.setCornerRadius(dp(7));
        view.setBackground(shape);
        // With a margin only above, stacked buttons are separated by 10 dp gaps.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(76));
        params.setMargins(0, dp(10), 0, 0);
        parent.addView(view, params);
        view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            action.run(); } });
    }

    /**
     * Compact variant for horizontal rows: width 0 with weight 1 makes all such buttons in one row
     * split its width equally.
     */
    void button(LinearLayout parent, String title, final Runnable action) {
        Button view = new Button(this);
        view.setText(title);
        view.setTextColor(LIME);
        view.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        view.setBackgroundColor(0xFF172312);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(3), dp(12), dp(3), 0);
        parent.addView(view, params);
        view.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            action.run(); } });
    }

    /**
     * Every outside launch in this class ends here. Any exception from startActivity, such as
     * ActivityNotFoundException when nothing handles the intent, becomes a dialog instead of a
     * crash.
     */
    void safe(Intent intent) {
        try { startActivity(intent); }
        catch (Exception ex) {
            new AlertDialog.Builder(this).setTitle("Not available")
                    .setMessage("This app is not installed or enabled.")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * A null launch intent means the package is missing or has no launcher entry. That case shows
     * the same message as a start that fails inside safe().
     */
    void launch(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) safe(intent);
        else new AlertDialog.Builder(this).setMessage("This app is not installed or enabled.")
                .setPositiveButton("OK", null).show();
    }

    void connections() {
        // Index 0 opens Wi-Fi settings; every other index opens Bluetooth settings.
        final String[] names = {"Wi-Fi", "Bluetooth", "Game controller pairing"};
        new AlertDialog.Builder(this).setTitle("Connect")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Controller pairing goes through the Bluetooth settings.
                        safe(new Intent(which == 0 ? Settings.ACTION_WIFI_SETTINGS
                                : Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                }).show();
    }

    void tools() {
        // names and packages are aligned by index for the first seven entries only. The last two
        // names have no package and are matched by index in the listener, so inserting an entry
        // means updating both arrays and the literal 7.
        final String[] names = {"Camera", "Clock", "Calculator", "Phone", "Messages",
                "Contacts", "Install apps", "Replay startup screen", "Use original home screen"};
        final String[] packages = {"com.motorola.camera2", "com.google.android.deskclock",
                "com.google.android.calculator", "com.google.android.dialer",
                "com.google.android.apps.messaging", "com.google.android.contacts",
                "com.android.vending"};
        new AlertDialog.Builder(this).setTitle("Tools")
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Indexes 0 to 6 launch the matching package, and 7 replays the splash,
                        // which returns to the library on its own. Index 8 opens the system's
                        // default-home settings.
                        if (which < packages.length) launch(packages[which]);
                        else if (which == 7) splash();
                        else safe(new Intent(Settings.ACTION_HOME_SETTINGS));
                    }
                }).show();
    }

    /**
     * Reads the whole games.json asset into memory and parses it as a JSON array. I/O and parse
     * errors propagate to the caller: arcade() then shows a fallback message, and GamesProvider
     * serves nothing.
     */
    static JSONArray readGames(Context context) throws Exception {
        InputStream input = context.getAssets().open("games.json");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
        input.close();
        // The bytes are collected first and decoded in one pass, so multi-byte UTF-8 characters
        // split across two 4096-byte reads stay intact.
        return new JSONArray(output.toString("UTF-8"));
    }

    /**
     * Builds the main library screen, and runs again in full on every filter tap. Without storage
     * read permission it only requests it and returns, leaving the current content in place;
     * onRequestPermissionsResult calls back here once access is granted.
     */
    void arcade() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 17 must match the value checked in onRequestPermissionsResult.
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 17);
            return;
        }
        ScrollView root = new ScrollView(this);
        root.setBackground(new GridBackground());
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(14), dp(16), dp(24));
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        root.addView(page);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header);
        TextView title = new TextView(this);
        title.setText("ONYX POCKET");
        title.setTextColor(LIME);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setTextSize(25);
        // Width 0 with weight 1 lets the title take all the header width left by the fixed 55 dp
        // settings button.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1));
        Button settings = new Button(this);
        settings.setText("•••");
        settings.setTextColor(RED);
        settings.setContentDescription("Settings and tools");
        settings.setBackgroundColor(BG);
        header.addView(settings, new LinearLayout.LayoutParams(dp(55), dp(52)));
        settings.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            dashboard(); } });

        label(page, "YOUR HANDHELD ARCADE", RED, 12);

        HorizontalScrollView filterScroll = new HorizontalScrollView(this);
        filterScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filterRow = new LinearLayout(this);
        filterScroll.addView(filterRow);
        page.addView(filterScroll);
        // Parallel arrays: the id is what activeSystem stores and what each game's system field is
        // compared with, while the label is only displayed, so "nds" shows as DS and "android" as
        // APPS.
        String[] systems = {"all", "gb", "gba", "nds", "psp", "android"};
        String[] systemLabels = {"ALL", "GB", "GBA", "DS", "PSP", "APPS"};
        for (int index = 0; index < systems.length; index++) {
            final String id = systems[index];
            Button filter = new Button(this);
            filter.setText(systemLabels[index]);
            // Both the TextView and the View minimum widths are cleared, so short labels are not
            // stretched to the default button width.
            filter.setMinWidth(0);
            filter.setMinimumWidth(0);
            filter.setPadding(dp(10), 0, dp(10), 0);
            filter.setTextSize(12);
            filter.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            // The selected filter is drawn inverted, with dark text on lime.
            filter.setTextColor(activeSystem.equals(id) ? BG : LIME);
            filter.setBackgroundColor(activeSystem.equals(id) ? LIME : 0xFF162010);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(42));
            params.setMargins(0, dp(10), dp(7), dp(10));
            filterRow.addView(filter, params);
            // Each listener captures its own id. Tapping stores it and rebuilds the screen, so the
            // highlight and the grid both follow the new choice.
            filter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                activeSystem = id; arcade(); } });
        }

        // Counts only the tiles actually shown and drives both the two-per-row pairing and the
        // count label. It is declared outside the try, so after a failure part way through it
        // keeps the number reached so far.
        int visible = 0;
        try {
            JSONArray games = readGames(this);
            LinearLayout row = null;
            for (int i = 0; i < games.length(); i++) {
                final JSONObject game = games.getJSONObject(i);
                // getString throws when system, path, package or displayTitle is missing. That
                // aborts the rest of the list into the catch message, while tiles already added
                // stay on screen.
                String system = game.getString("system");
                boolean installed;
                // An app entry counts as installed when it has a launcher intent; any other entry
                // needs its path to name an existing regular file.
                if (system.equals("android")) {
                    installed = getPackageManager()
                            .getLaunchIntentForPackage(game.getString("package")) != null;
                } else installed = new File(game.getString("path")).isFile();
                if (!installed) continue;
                // Entries that are hidden by the filter or not installed are skipped before
                // visible changes, so the row pairing below counts only tiles that will show.
                if (!activeSystem.equals("all") && !activeSystem.equals(system)) continue;
                // Two tiles per row.
                if (visible % 2 == 0) {
                    // An even count means the previous row is full or no row exists yet, so a new
                    // row starts; with visible at 0, 1, 2, 3, rows start at the first and third
                    // tiles.
                    row = new LinearLayout(this);
                    page.addView(row);
                }
                visible++;
                final LinearLayout tile = new LinearLayout(this);
                tile.setOrientation(LinearLayout.VERTICAL);
                tile.setPadding(dp(7), dp(7), dp(7), dp(9));
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(0xFF11190E);
                shape.setStroke(dp(1), 0xFF43542D);
                shape.setCornerRadius(dp(7));
                tile.setBackground(shape);
                // Width 0 with weight 1 gives each tile half the row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(dp(4), dp(5), dp(4), dp(5));
                row.addView(tile, params);
                // Clickable and focusable, so key or controller navigation can move between tiles
                // and activate them.
                tile.setClickable(true);
                tile.setFocusable(true);
                tile.setContentDescription("Play " + game.getString("displayTitle"));
                tile.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    play(game); } });
                // Focus is shown by widening the border to a 3 dp lime stroke. Each tile owns its
                // own GradientDrawable, so the cast and setStroke change only this tile.
                tile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean focused) {
                        ((GradientDrawable) v.getBackground()).setStroke(
                                dp(focused ? 3 : 1), focused ? LIME : 0xFF43542D);
                    }
                });

                // The cover has a fixed height of 164 dp. CoverView loads its icon or art in its
                // constructor, so each rebuild of the screen loads it again.
                CoverView cover = new CoverView(this, game);
                tile.addView(cover, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(164)));
                TextView name = new TextView(this);
                name.setText(game.getString("displayTitle"));
                name.setTextColor(WHITE);
                name.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                name.setTextSize(12);
                // Fixing the title at exactly three lines keeps the tiles in a row the same height
                // whatever the title length; longer titles end in an ellipsis.
                name.setMinLines(3);
                name.setMaxLines(3);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(0, dp(8), 0, 0);
                tile.addView(name);
                TextView action = new TextView(this);
                action.setText(system.toUpperCase() + "  /  PLAY");
                action.setTextColor(LIME);
                action.setTextSize(11);
                action.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                tile.addView(action);
            }
            // Pad an odd last row so the single tile keeps half width.
            if (visible % 2 != 0 && row != null)
                row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        } catch (Exception ex) {
            // Catches any failure while reading or parsing the library or building a tile. The
            // count label below still reports the tiles made before the failure.
            label(page, "Could not open the library. Your files remain in Onyx/Games.",
                    WHITE, 14);
        }

        // Reports the filtered count, not the number of entries in the file.
        label(page, visible + " TITLES  /  LOCAL LIBRARY", LIME, 12);
        label(page, "Tap a cover or use a controller to choose a game. "
                + "Settings and tools: •••", 0xFF93A286, 11);
        setContentView(root);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 17 is handled here. An empty grantResults, which the platform returns
        // when the request is interrupted, falls into the denial branch.
        if (requestCode == 17 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            arcade();
        } else if (requestCode == 17) {
            new AlertDialog.Builder(this)
                    .setMessage("Allow file access in Settings to show your local game library.")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // Opens the app-details settings page for the package named in this
                            // URI, so storage access can be granted by hand.
                            safe(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:com.vallezo.pocket")));
                        }
                    })
                    .setNegativeButton("Tools", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            // The dashboard needs no storage access, so it gives the user
                            // something to do instead of the blocked library.
                            dashboard();
                        }
                    }).show();
        }
    }

    /**
     * Chooses how to start a game from its system field. App entries go through launch(); psp gets
     * a view intent carrying a content URI; every other system gets a main intent with file paths
     * in extras. Any JSON or intent error ends in the catch dialog.
     */
    void play(JSONObject game) {
        try {
            String system = game.getString("system");
            // App entries carry no path, so a missing one reads as empty here.
            String path = game.optString("path");
            if (system.equals("android")) {
                launch(game.getString("package"));
                return;
            }

            Intent intent;
            if (system.equals("psp")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName(
                        "org.ppsspp.ppsspp", "org.ppsspp.ppsspp.PpssppActivity"));
                Uri gameUri = new Uri.Builder()
                        .scheme("content")
                        .authority("com.vallezo.pocket.games")
                        .appendPath(system)
                        .appendPath(new File(path).getName())
                        .build();
                intent.setDataAndType(gameUri, "application/octet-stream");
                // The read grant, together with the URI copied into ClipData, lets the receiving
                // app open this content URI without storage permission of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("game", gameUri));
            } else {
                // gb maps to gambatte and gba to mgba; any other value, including nds, maps to
                // desmume2015. The chosen name fills in the core library path below.
                String core = system.equals("gb") ? "gambatte"
                        : system.equals("gba") ? "mgba" : "desmume2015";
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(
                        "com.retroarch.ra32",
                        "com.retroarch.browser.retroactivity.RetroActivityFuture"));
                // The ROM extra passes the raw file path, and the config file depends on the
                // system: gba gives /storage/emulated/0/Onyx/Profiles/gba.cfg.
                intent.putExtra("ROM", path);
                intent.putExtra("LIBRETRO",
                        "/data/user/0/com.retroarch.ra32/cores/"
                        + core + "_libretro_android.so");
                intent.putExtra("CONFIGFILE",
                        "/storage/emulated/0/Onyx/Profiles/" + system + ".cfg");
            }
            safe(intent);
            // RetroArch gets the same intent a second time after a short delay.
            if (!system.equals("psp")) {
                // The copy has the same component and extras as the first intent, and is started
                // again 2000 ms later through safe().
                final Intent retry = new Intent(intent);
                handler.postDelayed(new Runnable() { public void run() {
                    safe(retry); } }, 2000);
            }
        } catch (Exception ex) {
            new AlertDialog.Builder(this).setMessage("Could not launch this game. Check the emulator setup.")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Renders the brand art to a 720x1440 bitmap once, sets it as the system wallpaper, and keeps
     * a PNG copy in private storage. The preference flag is written only after every step
     * succeeds, so any failure leaves it unset and the next onCreate tries again.
     */
    void applyWallpaper() {
        if (getPreferences(MODE_PRIVATE).getBoolean("wallpaperPocket", false)) return;
        // Runs off the main thread because drawing, setBitmap and PNG compression of a full-size
        // bitmap can take noticeable time.
        new Thread(new Runnable() { public void run() {
            try {
                Bitmap image = Bitmap.createBitmap(720, 1440, Bitmap.Config.ARGB_8888);
                // Passing false omits the footer title and places the logo at 42% of the height.
                art(new Canvas(image), 720, 1440, false);
                WallpaperManager.getInstance(HomeActivity.this).setBitmap(image);
                FileOutputStream output = new FileOutputStream(
                        new File(getFilesDir(), "onyx-pocket-wallpaper.png"));
                image.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.close();
                getPreferences(MODE_PRIVATE).edit().putBoolean("wallpaperPocket", true).apply();
            } catch (Exception ignored) {}
        }}).start();
    }

    @Override
    public void onBackPressed() { home(); }

    /**
     * Draws the mark in a 100x100 design space: the canvas is moved so that (cx, cy) is the centre
     * and scaled by size/100. For example, size 105 scales by 1.05 with the top-left corner at
     * cx-52.5, cy-52.5. save and restore undo both transforms for the caller.
     */
    static void logo(Canvas canvas, float cx, float cy, float size) {
        canvas.save();
        canvas.translate(cx - size / 2f, cy - size / 2f);
        float scale = size / 100f;
        canvas.scale(scale, scale);
        Paint fill = new Paint();
        fill.setColor(LIME);
        // An octagon with corners cut 20 units in, inset 2 units from the edges of the box.
        Path octagon = new Path();
        octagon.moveTo(22,2); octagon.lineTo(78,2); octagon.lineTo(98,22); octagon.lineTo(98,78);
        octagon.lineTo(78,98); octagon.lineTo(22,98); octagon.lineTo(2,78);
        octagon.lineTo(2,22); octagon.close();
        canvas.drawPath(octagon, fill);
        fill.setColor(BG);
        // A dark square is cut out of the middle, then two red bars are drawn over it.
        canvas.drawRect(25, 25, 75, 75, fill);
        fill.setColor(RED);
        canvas.drawRect(58, 34, 68, 68, fill);
        canvas.drawRect(36, 58, 68, 68, fill);
        canvas.restore();
    }

    // Draws text in a 5x7 block font, centred on cx.
    static void pixel(Canvas canvas, String text, float cx, float y, float block, int color) {
        // Each glyph is 35 characters, five per row for seven rows, top row first, and a '1' marks
        // a filled block. The map is rebuilt on every call.
        HashMap<Character, String> font = new HashMap<Character, String>();
        font.put('O',"01110100011000110001100011000101110");
        font.put('N',"10001110011010110011100011000110001");
        font.put('Y',"10001100010101000100001000010000100");
        font.put('X',"10001100010101000100010101000110001");
        font.put('S',"01111100001000001110000010000111110");
        font.put(' ',"00000000000000000000000000000000000");
        font.put('P',"11110100011000111110100001000010000");
        font.put('C',"01111100001000010000100001000001111");
        font.put('K',"10001100101010011000101001001010001");
        font.put('E',"11111100001000011110100001000011111");
        font.put('T',"11111001000010000100001000010000100");
        // Each character takes 5 blocks plus a 1-block gap, minus the trailing gap: "ONYX" at
        // block 18 is (4*6-1)*18 = 414 wide, so it starts 207 left of cx.
        float left = cx - ((text.length() * 6 - 1) * block) / 2f;
        Paint p = new Paint(); p.setColor(color);
        for (char ch : text.toCharArray()) {
            String glyph = font.get(ch);
            // A character with no glyph draws nothing but still advances the position, so it acts
            // as a space.
            if (glyph != null) for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++)
                    if (glyph.charAt(row * 5 + col) == '1')
                        canvas.drawRect(left + col * block, y + row * block,
                                left + (col + 1) * block, y + (row + 1) * block, p);
            left += block * 6;
        }
    }

    /**
     * Paints the full brand scene for the splash and the wallpaper, scaled entirely from w and h.
     * It draws a 48-pixel grid, the logo, pixel-font titles and a two-colour bar along the bottom.
     * At w 720 the logo is 165.6 px wide and the ONYX blocks are 18 px.
     */
    static void art(Canvas c, int w, int h, boolean startup) {
        Paint p = new Paint(); c.drawColor(BG); p.setColor(0xFF10180C);
        for (int x=0;x<w;x+=48) c.drawLine(x,0,x,h,p);
        for (int y=0;y<h;y+=48) c.drawLine(0,y,w,y,p);
        // All vertical offsets below are fractions of w, measured from a logo centre placed at 40%
        // of h for the splash or 42% otherwise.
        float logoY = h * (startup ? 0.40f : 0.42f);
        logo(c, w / 2f, logoY, w * 0.23f);
        pixel(c, "ONYX", w / 2f, logoY + w * 0.18f, w / 40f, LIME);
        pixel(c, "POCKET", w / 2f, logoY + w * 0.39f, w / 60f, LIME);
        p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER); p.setTextSize(w * 0.027f); p.setColor(RED);
        c.drawText("PLAY / EXPLORE / CREATE", w / 2f, logoY + w * 0.61f, p);
        // The bottom 6-pixel strip splits at 83% of the width, with lime on the left and red on
        // the right.
        p.setColor(LIME); c.drawRect(0, h-6, w * 0.83f, h, p);
        p.setColor(RED); c.drawRect(w * 0.83f, h-6, w, h, p);
        if (startup) {
            p.setColor(WHITE); p.setTextSize(w * 0.022f);
            c.drawText("ONYX POCKET", w / 2f, h * 0.83f, p);
        }
    }

    /**
     * Serves as either the full-screen splash (startup) or the dashboard header. The header
     * positions are fixed dp values sized for the 230 dp slot that dashboard() gives it.
     */
    class BrandView extends View {
        boolean startup;
        BrandView(Context context, boolean startupScreen) {
            super(context); startup = startupScreen;
            setContentDescription(startup ? "Onyx Pocket startup screen"
                    : "Onyx OS logo");
        }
        @Override protected void onDraw(Canvas canvas) {
            // The splash reuses art() with the view's own size, so it fills any screen.
            if (startup) { art(canvas, getWidth(), getHeight(), true); return; }
            Paint text = new Paint();
            logo(canvas, getWidth()/2f, dp(77), dp(105));
            pixel(canvas, "ONYX", getWidth()/2f, dp(152), dp(5), LIME);
            text.setColor(RED); text.setTypeface(Typeface.MONOSPACE);
            text.setTextAlign(Paint.Align.CENTER); text.setTextSize(dp(11));
            canvas.drawText("POCKET", getWidth()/2f, dp(216), text);
        }
    }

    /**
     * Opaque screen background: solid BG with a 32 dp grid across its bounds. Alpha and colour
     * filters are ignored, which matches reporting OPAQUE.
     */
    class GridBackground extends Drawable {
        @Override public void draw(Canvas c){Paint p=new Paint();c.drawColor(BG);p.setColor(0xFF111B0D);for(int x=0;x<getBounds().width();x+=dp(32))c.drawLine(x,0,x,getBounds().height(),p);for(int y=0;y<getBounds().height();y+=dp(32))c.drawLine(0,y,getBounds().width(),y,p);}
        @Override public void setAlpha(int a){} @Override public void setColorFilter(ColorFilter f){}
        @Override public int getOpacity(){return PixelFormat.OPAQUE;}
    }

    /**
     * The cover for one tile, chosen in order: the app icon for android entries, then a bundled
     * art asset, then a drawn placeholder showing the title. All loading happens in the
     * constructor, so onDraw only lays out and paints.
     */
    class CoverView extends View {
        String title, system; Bitmap cover;
        Drawable appIcon; Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * optString does not throw on missing keys, so a missing title or system cannot fail the
         * cover, unlike the getString calls in arcade().
         */
        CoverView(Context c, JSONObject g){ super(c); title=g.optString("displayTitle"); system=g.optString("system").toUpperCase();
            // A failed icon lookup leaves appIcon null, so the cover falls through to the art or
            // the placeholder.
            if(system.equals("ANDROID")) try { appIcon = getPackageManager().getApplicationIcon(g.getString("package")); } catch(Exception ignored) {}
            String art=g.optString("art");
            if(!art.isEmpty()) try { BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half the width and height, a quarter of the
                // pixels, which is enough for a 164 dp cover.
                options.inSampleSize = 2;
                InputStream i=getAssets().open(art); cover=BitmapFactory.decodeStream(i, null, options); i.close(); } catch(Exception ignored) {}
        }
        /**
         * The icon is drawn as a centred square at 3/4 of the smaller side. Art is fitted inside
         * by the smaller scale ratio: a 400x600 cover in a 300x450 view gives s 0.75 and fills it,
         * while in a 300x300 view s is 0.5, so it draws 200x300 with 50 px margins on each side.
         */
        @Override protected void onDraw(Canvas c){ int w=getWidth(),h=getHeight(); c.drawColor(0xFF080D07); if(appIcon!=null){int size=Math.min(w,h)*3/4;appIcon.setBounds((w-size)/2,(h-size)/2,(w+size)/2,(h+size)/2);appIcon.draw(c);return;} if(cover!=null){float sw=w/(float)cover.getWidth(),sh=h/(float)cover.getHeight(),s=Math.min(sw,sh),dw=cover.getWidth()*s,dh=cover.getHeight()*s; c.drawBitmap(cover,null,new RectF((w-dw)/2,(h-dh)/2,(w+dw)/2,(h+dh)/2),p); return; }
            // The shader is cleared right after the gradient fill, because the same Paint draws
            // the lines and text that follow.
            p.setShader(new LinearGradient(0,0,w,h,new int[]{0xFF243526,0xFF080D0B},null,Shader.TileMode.CLAMP)); c.drawRect(0,0,w,h,p); p.setShader(null);
            p.setColor(0xFF354D2E); for(int y=0;y<h;y+=dp(16)) c.drawLine(0,y,w,y,p);
            logo(c, w * .50f, h * .29f, w * .38f);
            p.setColor(RED); p.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)); p.setTextSize(dp(9)); p.setTextAlign(Paint.Align.CENTER); c.drawText("ONYX CUSTOM COVER", w/2f, h * .53f, p);
            // The title is split on single spaces, and its lines start at 64% of the height.
            p.setColor(WHITE); p.setTextSize(dp(11)); String[] words=title.split(" "); String line=""; float y=h * .64f;
            // Greedy word wrap: words join the line until the next one would pass the width minus
            // 10 dp, then the line is drawn and y moves down 14 dp. A line only breaks when it is
            // non-empty, so a single overlong word still gets a line of its own.
            for(String word: words){ String next=line.isEmpty()?word:line+" "+word; if(p.measureText(next)>w-dp(10)&&!line.isEmpty()){c.drawText(line,w/2f,y,p);y+=dp(14);line=word;}else line=next;} c.drawText(line,w/2f,y,p);
            // The upper-cased system name sits 9 dp above the bottom edge.
            p.setColor(LIME); p.setTextSize(dp(9)); c.drawText(system,w/2f,h-dp(9),p);
        }
    }
}
