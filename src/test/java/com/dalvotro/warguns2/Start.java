/*
 * Brings up the app's launcher activity through Device, lays its decor view out at a fixed
 * 480×800, prints the title and every list row, then draws the decor into a bitmap and saves it as
 * target/screen.png.
 */
package com.dalvotro.warguns2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not a test: brings the launcher activity up in Robolectric, prints what the
 * screen shows and writes target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final Activity activity = new Device().start().get();
        final View decor = activity.getWindow().getDecorView();
        // The view must be measured and laid out before it is drawn; otherwise the decor would
        // have no size and the image would be blank.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getTitle());
        final ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            // A row is either a TextView itself or a layout that holds its text in
            // android.R.id.text1.
            System.out.println("Row " + i + ": " + (row instanceof TextView ? ((TextView) row).getText()
                    : ((TextView) row.findViewById(android.R.id.text1)).getText()));
        }
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. If the target folder is
        // missing, FileOutputStream throws.
        final File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
