package com.cyviria.spanishmo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as a phone would, its launcher activity with the services it starts or binds, and prints what the
 * screen shows: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Every track lasts 90000 ms (1:30), and both services answer binding so the launched
        // screen connects to them.
        AndroidHost host = new AndroidHost().media(90000)
                .bindable("com.cyviria.spanishmo.audio.action.START", AudioService.class)
                .bindable("com.cyviria.spanishmo.AudioCache.action.START", AudioCacheService.class);
        // The launcher activity is looked up from the package rather than named, so whichever
        // activity launches is the one shown.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Delivers the starts from launch, lets 3 seconds of looper time pass for delayed posts,
        // then delivers whatever those started.
        host.pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pump();

        System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle() + " ==");
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.item_title);
            TextView description = list.getAdapter().getView(i, null, list).findViewById(R.id.item_description);
            System.out.println((i + 1) + ". " + title.getText() + " - " + description.getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText() + "  "
                + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) screen.findViewById(R.id.time_total)).getText());
    }
}
