/*
 * Runs the app's launcher activity inside Robolectric as a one-off entry point and reports its
 * first screen on standard output. It asks the package manager which activity answers a
 * MAIN/LAUNCHER intent for this package and builds that class with the same intent. It then idles
 * the main looper so posted work such as dialogs has appeared. Next it prints the action bar
 * title, each template row or the empty-list text, the visible menu titles and any showing alert
 * dialog. Finally it lays the decor view out at a fixed size and saves a PNG.
 */
package com.belrorio.emailtemplateslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start, not a test: opens the launcher activity as the Android launcher does, prints
 * what its screen shows and writes target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Class.forName uses the resolved name, so whichever activity the manifest marks as
        // launcher is opened; asSubclass fails at once if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + launcher.activityInfo.name + " ==");
        // The cast requires the launcher to be an AppCompatActivity that has a support action bar,
        // or this line throws.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.lTemplates);
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + list.getAdapter().getItem(i));
            }
        } else {
            System.out.println(((TextView) activity.findViewById(R.id.tEmptyListTemplates)).getText());
        }
        // Hidden items are skipped, so only what a user could see is listed.
        Menu menu = shadowOf(activity).getOptionsMenu();
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
        }
        System.out.println(items);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + Arrays.toString(shadowOf(dialog).getItems()));
        }

        View window = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi, where one dp is two
        // pixels.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or opening the stream fails.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
