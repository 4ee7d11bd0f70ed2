package com.jallatra.dvir.hearingtraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.tooltip.Tooltip;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts the app as Android does, from the manifest's launcher entry, with its sounds known to MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final int CLIP_MS = 1000;
    static final int[] ANSWERS = {R.id.answer0, R.id.answer1, R.id.answer2, R.id.answer3,
            R.id.answer4, R.id.answer5, R.id.answer6, R.id.answer7};

    final Application app = RuntimeEnvironment.getApplication();
    /** Every player the app creates, in order; the loop creates them on its timer's thread. */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void tellMediaPlayerAboutTheSounds() throws IllegalAccessException {
        // A device knows every raw sound; Robolectric's MediaPlayer only those it is told about.
        for (Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("savedData", Context.MODE_PRIVATE);
    }

    /** Saved counts for today, so that the start does not archive them. */
    void saveCounts(int correct, int incorrect) {
        prefs().edit().putInt("correct", correct).putInt("incorrect", incorrect)
                .putString("lastDatePlay", MainActivity.DATE_FORMAT.format(new Date())).commit();
    }

    @SuppressWarnings("unchecked")
    ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        return Robolectric.buildActivity(activity, launcher).setup().windowFocusChanged(true);
    }

    List<String> answerTexts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : ANSWERS) {
            texts.add(((Button) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /** The raw resource name of the word playing now, such as good_morning. */
    String playedSound() {
        ShadowMediaPlayer player = lastPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return app.getResources().getResourceEntryName(player.getSourceResId());
    }

    /** The English answer button whose word is playing, or another one. */
    Button answerButton(MainActivity activity, boolean right) {
        String played = playedSound();
        for (int id : ANSWERS) {
            Button button = activity.findViewById(id);
            if (button.getText().toString().toLowerCase().replace(' ', '_').equals(played) == right) {
                return button;
            }
        }
        fail("no " + (right ? "right" : "wrong") + " answer for " + played);
        return null;
    }

    List<Tooltip> tooltips(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "tooltips");
    }

    int showingTips(MainActivity activity) {
        int showing = 0;
        for (Tooltip tip : tooltips(activity)) {
            showing += tip.isShowing() ? 1 : 0;
        }
        return showing;
    }
}
