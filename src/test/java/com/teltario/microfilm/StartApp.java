/*
 * Starts the app's launcher screen in the JVM and reports what it shows. startStandIns serves the
 * files under stubs/cdn and stubs/youtube over HTTP. It hands their URLs to the app through system
 * properties and registers the store package before any activity exists. stopStandIns shuts both
 * servers down in reverse order. start resolves the launcher activity through the package manager,
 * builds and shows it, and prints the visible view tree with dump. It then measures, lays out and
 * draws the decor view into a bitmap, which it saves as a PNG.
 */
package com.teltario.microfilm;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.stubs.cdn.CdnServer;
import com.teltario.stubs.youtube.YouTubeServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric with the
 * manifest's Application, prints the visible screen (view classes, id names, texts, icons) and writes
 * a PNG of it to target/screenshots/main.png (-Dpng.out=... to change). First it starts the stand-in
 * CDN and YouTube Data API of stubs/, points the app at them and installs the Play store, as on a
 * device that has it. Not matched by Surefire's default includes, so it runs only on request:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private CdnServer mCdn;
    private YouTubeServer mYouTube;

    @Before
    public void startStandIns() throws Exception {
        mCdn = CdnServer.start(new File("stubs/cdn"));
        // The app is pointed at the local servers through these properties, so they are set here,
        // before start builds the activity.
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());
        System.out.println("stand-in CDN at " + mCdn.getBaseUrl());
        mYouTube = YouTubeServer.start(new File("stubs/youtube"));
        System.setProperty("youtube.api", mYouTube.getRootUrl());
        System.out.println("stand-in YouTube Data API at " + mYouTube.getBaseUrl());
        PackageInfo store = new PackageInfo();
        // Only the package name is filled in, so lookups of that package find it installed but
        // with no other details.
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    @After
    public void stopStandIns() {
        mYouTube.stop();
        mCdn.stop();
    }

    @Test
    public void start() throws Exception {
        // Limiting the intent to this package keeps another package's launcher from being
        // resolved.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Null means no activity in this package answers MAIN with the LAUNCHER category.
        assertNotNull("the manifest names no launcher activity", launcher);
        String name = launcher.activityInfo.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // The intent gets the resolved class name, so the activity receives an explicit launch
        // intent. visible() attaches the window, so the decor view holds the content that dump
        // walks.
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(main.getPackage(), name))
                .setup().visible().get();
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("=== ").append(name).append(" ===\n");
        dump(decor, 0, out);
        System.out.print(out);

        // Exact measure specs force the decor to 480 by 800 pixels, whatever size its children ask
        // for.
        int w = 480, h = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png.out", "target/screenshots/main.png"));
        // The parent directories are created first, so the default path also works when
        // target/screenshots does not exist yet.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + png.getAbsolutePath());
        System.out.flush();
    }

    /**
     * Walks the tree depth first, indenting two spaces per level. A view that is not VISIBLE
     * returns at once, so its whole subtree is left out of the dump.
     */
    static void dump(View v, int depth, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) out.append("  ");
        out.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            out.append(" id=").append(idName(v));
        }
        if (v instanceof TextView) {
            out.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        // icons, such as the tabs' (which have no text), by their drawable's name
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() > 0) {
            // Only drawables whose created-from resource id is above zero get an icon entry;
            // images not built from a resource print none.
            out.append(" icon=").append(v.getResources().getResourceEntryName(
                    shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()));
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), depth + 1, out);
            }
        }
    }

    /**
     * Gives package:id/name for ids with a resource entry. Ids with none fall back to hex, so an
     * id of 42 prints as 0x2a.
     */
    static String idName(View v) {
        try {
            Resources r = v.getResources();
            return r.getResourcePackageName(v.getId()) + ":id/" + r.getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "0x" + Integer.toHexString(v.getId());
        }
    }
}
