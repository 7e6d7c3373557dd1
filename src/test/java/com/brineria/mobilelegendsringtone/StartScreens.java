/*
 * Runs each screen with ServiceHost, so services that the screens start or bind actually run
 * inside the test. Every screen gets the same 1080 by 1920 pixel frame, which at xxhdpi (density
 * 3) matches the 360 by 640 dp qualifiers. After capture, the activity is finished and the single
 * shared AudioService is sent its stop action, so playback begun on one screen doesn't carry into
 * the next.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app in its host, Robolectric: every launcher screen of the manifest is opened as a
 * launcher opens it, its first row is tapped so it plays, and the screen is printed and saved as
 * target/screens/(screen).png. Run with: mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartScreens {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost(app);
        // setPackage limits the query to this app's manifest, and each match becomes one screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
        // An empty list would mean no launcher activity, so nothing would be captured and the run
        // would pass silently.
        assertFalse(screens.isEmpty());
        File folder = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is ignored, and the
        // later FileOutputStream throws if the folder truly can't be used.
        folder.mkdirs();
        for (ResolveInfo screen : screens) {
            // Copying launcher keeps its action and category, so the activity receives the same
            // intent a home screen sends.
            Intent start = new Intent(launcher).setClassName(app, screen.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class), start).setup().get();
            // setup() takes the activity through resume; deliver then runs the services started or
            // bound during that time, before any views are read.
            host.deliver();
            View root = activity.getWindow().getDecorView();
            // Layout is forced at the bitmap's size so that the list has laid out its first row,
            // giving position 0 a view holder to click.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The click can start playback through a service, so services are delivered and layout
            // is run again before the rows and now-playing text are printed.
            host.deliver();
            root.layout(0, 0, 1080, 1920);

            System.out.println("== " + activity.getTitle());
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("   " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
            }
            System.out.println("   now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());

            // The bitmap matches the layout size, so the decor view draws unscaled; PNG is
            // lossless, so the quality of 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(folder, activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            activity.finish();
            // The stop intent goes straight to the AudioService instance that the host reuses for
            // every screen.
            host.audio.onStartCommand(new Intent(host.audio.getStopAction()), 0, 1);
        }
    }
}
