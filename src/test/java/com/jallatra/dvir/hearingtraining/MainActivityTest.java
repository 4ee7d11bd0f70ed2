/*
 * Drives MainActivity end to end under Robolectric. Each test seeds the savedData preferences,
 * launches through the base class, clicks real buttons, then checks the views, the saved counts
 * and the players recorded by the shared create listener. Timing is handled in two ways. Idling
 * the main looper runs posted and delayed work such as the answer flash and the rewarded video.
 * The loop switch plays on its own timer thread, so those tests poll with waitForPlays instead. A
 * round shows eight consecutive words from a sorted list that wraps, so runs of words are compared
 * circularly.
 */
package com.jallatra.dvir.hearingtraining;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MainActivityTest extends AppTestBase {

    /** The English sounds in res/raw, sorted as the app lists them. */
    private static final List<String> ENGLISH = Arrays.asList("Apple", "Bread", "Cat", "Dog",
            "Good morning", "House", "Thank you", "Water", "Yellow");
    /** The Hebrew sounds in res/raw as their names read through the app's letter map. */
    private static final List<String> HEBREW = Arrays.asList("אף", "בית", "יום טוב", "כלב",
            "לחם", "מים", "מלך", "ספר", "עץ", "ענן", "שלום");
    /**
     * Every control besides the answer buttons; all of them must stop taking taps during the
     * correct-answer flash and the bonus video, and take them again afterwards.
     */
    private static final int[] CONTROLS = {R.id.next, R.id.loop, R.id.again, R.id.bug, R.id.tips,
            R.id.bonus, R.id.language, R.id.statistics};

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks that shown is a run starting at index first and wrapping by modulo. With the nine
     * English words and first 8, shown must read Yellow, Apple, Bread, and so on; first may also
     * be 9, which wraps to Apple.
     */
    private static void assertConsecutive(List<String> words, int first, List<String> shown) {
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(words.get((first + i) % words.size()), shown.get(i));
        }
    }

    /**
     * One expected state for all eight answer buttons and every listed control, so any single view
     * left out of the lock or unlock fails the test.
     */
    private static void assertControlsClickable(MainActivity activity, boolean clickable) {
        for (int id : ANSWERS) {
            assertEquals(clickable, activity.findViewById(id).isClickable());
        }
        for (int id : CONTROLS) {
            assertEquals(clickable, activity.findViewById(id).isClickable());
        }
    }

    /** Waits for the loop's timer thread to create the count-th player and start it. */
    private void waitForPlays(int count) throws InterruptedException {
        // The ten-second deadline stops a loop that never plays from hanging the test; the
        // assertion after the wait then reports how many plays arrived.
        long end = System.currentTimeMillis() + 10_000;
        // Both conditions are needed because a player joins the list when it is created, before it
        // is started, so the count alone can be reached while the newest player is still idle.
        while ((players.size() < count || lastPlayer().getState() != ShadowMediaPlayer.State.STARTED)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("played " + players.size() + " of " + count, players.size() >= count);
    }

    @Test
    public void launchStartsARoundWithTheSavedCountsAndTips() throws Exception {
        saveCounts(4, 2);
        MainActivity activity = launch().get();

        List<String> shown = answerTexts(activity);
        // The first shown word fixes where the run begins, so any starting word passes but a gap
        // or a wrong order does not.
        assertConsecutive(ENGLISH, ENGLISH.indexOf(shown.get(0)), shown);
        // answerButton fails the test unless some button matches the word the newest player is
        // playing.
        assertNotNull(answerButton(activity, true));
        assertEquals("V: 4", text(activity, R.id.correct));
        assertEquals("X: 2", text(activity, R.id.incorrect));
        assertEquals(activity.getString(R.string.select_answer), text(activity, R.id.label));
        assertEquals(tooltips(activity).size(), showingTips(activity));
    }

    @Test
    public void rightAnswerCountsFlashesAndStartsTheNextRound() throws Exception {
        MainActivity activity = launch().get();
        List<String> before = answerTexts(activity);
        Button right = answerButton(activity, true);
        String word = right.getText().toString();

        // The count, the label and the lock all change within the click itself, before any looper
        // work runs.
        right.performClick();
        assertEquals("V: 1", text(activity, R.id.correct));
        assertEquals("Answer correct!\nThe answer is: " + word, text(activity, R.id.label));
        assertControlsClickable(activity, false);
        assertEquals(0xff00ffff, ((ColorDrawable) right.getBackground()).getColor());

        // Robolectric's idle runs the whole flash, frame by frame.
        shadowOf(getMainLooper()).idle();
        // The new round starts right after the last word of the old one; if the old run ended at
        // index 8, the new one wraps to index 0.
        assertConsecutive(ENGLISH, ENGLISH.indexOf(before.get(7)) + 1, answerTexts(activity));
        assertNotNull(answerButton(activity, true));
        assertEquals(activity.getString(R.string.select_answer), text(activity, R.id.label));
        assertControlsClickable(activity, true);
        // The count is also written to preferences, not only shown on screen.
        assertEquals(1, prefs().getInt("correct", 0));
    }

    @Test
    public void wrongAnswerTurnsPinkCountsAndPlaysTheWordAgain() throws Exception {
        MainActivity activity = launch().get();
        String played = playedSound();
        // Taken before the click, because a wrong answer must create exactly one more player.
        int plays = players.size();
        Button wrong = answerButton(activity, false);

        wrong.performClick();
        assertEquals(0xffffaaaa, ((ColorDrawable) wrong.getBackground()).getColor());
        // Only the tapped button is disabled; the next-button test checks that a new round enables
        // it again.
        assertFalse(wrong.isClickable());
        assertEquals("X: 1", text(activity, R.id.incorrect));
        assertEquals(1, prefs().getInt("incorrect", 0));
        assertEquals(activity.getString(R.string.answer_incorrect), text(activity, R.id.label));
        assertEquals(plays + 1, players.size());
        // The replay uses the same resource, so the round itself is unchanged.
        assertEquals(played, playedSound());
    }

    @Test
    public void bonusTipShowsAtEveryTenthX() throws Exception {
        // Starts one below a multiple of ten, so a single wrong tap reaches it: 19 + 1 = 20.
        saveCounts(0, 19);
        MainActivity activity = launch().get();
        // Tips are hidden first, so any tip showing afterward was shown by the bonus path.
        activity.findViewById(R.id.tips).performClick();

        answerButton(activity, false).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("X: 20", text(activity, R.id.incorrect));
        assertTrue(tooltips(activity).get(0).isShowing());
        assertEquals(1, showingTips(activity));

        activity.findViewById(R.id.tips).performClick();
        // This tap takes X to 21, not a multiple of ten, so nothing brings back the tip the tips
        // button just hid.
        answerButton(activity, false).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, showingTips(activity));
    }

    @Test
    public void nextShowsTheFollowingWordsWrappingRoundAndPlaysOne() throws Exception {
        MainActivity activity = launch().get();
        List<String> before = answerTexts(activity);
        // A wrong tap first, so the next round also shows that the disabled button is enabled
        // again.
        answerButton(activity, false).performClick();
        // Counted after the wrong tap, because that tap itself plays the word again.
        int plays = players.size();

        activity.findViewById(R.id.next).performClick();
        assertConsecutive(ENGLISH, ENGLISH.indexOf(before.get(7)) + 1, answerTexts(activity));
        assertEquals(plays + 1, players.size());
        assertNotNull(answerButton(activity, true));
        // The button tapped wrong in the last round takes answers again.
        assertControlsClickable(activity, true);
    }

    @Test
    public void againPlaysTheSameWord() throws Exception {
        MainActivity activity = launch().get();
        String played = playedSound();
        int plays = players.size();

        activity.findViewById(R.id.again).performClick();
        // Again creates a new player rather than restarting the last one.
        assertEquals(plays + 1, players.size());
        assertEquals(played, playedSound());
    }

    @Test
    public void loopRepeatsTheWordAndCarriesOnAfterARightAnswer() throws Exception {
        MainActivity activity = launch().get();
        Switch loop = activity.findViewById(R.id.loop);
        String played = playedSound();
        int plays = players.size();

        long on = System.currentTimeMillis();
        loop.performClick();
        waitForPlays(plays + 2);
        // The second play comes no sooner than one clip length plus 3000 ms after switching on,
        // less 50 ms of slack; with CLIP_MS at 1000 that is at least 3950 ms.
        assertTrue(System.currentTimeMillis() - on >= CLIP_MS + 3000 - 50);
        assertEquals(played, playedSound());

        answerButton(activity, true).performClick();
        // Three seconds of main-looper time runs the correct-answer flash so the next round
        // starts; the loop thread then plays its word.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForPlays(players.size() + 1);
        assertNotNull(answerButton(activity, true));
        // The switch stays on across rounds.
        assertTrue(loop.isChecked());

        loop.performClick();
        // TimerTask.cancel returns false when the task was already cancelled, so this shows that
        // switching off cancelled the timer task; the last player has also reached END.
        assertFalse(activity.loopTask.cancel());
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
    }

    @Test
    public void pausingStopsTheLoopAndResumingStartsItAgain() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Switch loop = activity.findViewById(R.id.loop);
        loop.performClick();

        controller.pause();
        // Pausing turns the switch off on screen and cancels the loop's task.
        assertFalse(loop.isChecked());
        assertFalse(activity.loopTask.cancel());

        int plays = players.size();
        controller.resume();
        // Resume turns the switch back on, so the loop's on state survives a pause.
        assertTrue(loop.isChecked());
        waitForPlays(plays + 1);
        // Leaves the loop stopped when the test ends.
        controller.pause();
    }

    @Test
    public void languageSwapsToHebrewAndComesBackAfterARestart() throws Exception {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.language).performClick();
        // Language is stored as a boolean where false means Hebrew, which is why the Hebrew tests
        // seed false.
        assertFalse(prefs().getBoolean("language", true));

        // The same checks run on the switched screen and on a fresh launch, so the choice survives
        // a restart. playedSound reads the newest player, which belongs to the most recent launch.
        for (MainActivity screen : new MainActivity[] {activity, launch().get()}) {
            assertTrue(HEBREW.containsAll(answerTexts(screen)));
            assertTrue(playedSound().startsWith("_heb_"));
            assertEquals("English", text(screen, R.id.language));
            assertEquals(screen.getString(R.string.next_heb), text(screen, R.id.next));
            assertEquals(screen.getString(R.string.select_answer_heb), text(screen, R.id.label));
        }
    }

    @Test
    public void hebrewNamesReadThroughTheLetterMapWithFinalLetters() throws Exception {
        prefs().edit().putBoolean("language", false).commit();
        MainActivity activity = launch().get();
        Set<String> shown = new TreeSet<>(answerTexts(activity));
        // Two rounds of eight words cover all eleven Hebrew words, since the run wraps and 8 + 8 >
        // 11.
        activity.findViewById(R.id.next).performClick();
        shown.addAll(answerTexts(activity));

        // The set must equal the whole list, so a missing word or an extra word fails.
        assertEquals(new TreeSet<>(HEBREW), shown);
    }

    @Test
    public void tipsButtonHidesShowingTipsAndShowsHiddenOnes() throws Exception {
        MainActivity activity = launch().get();
        int all = tooltips(activity).size();

        activity.findViewById(R.id.tips).performClick();
        assertEquals(0, showingTips(activity));
        activity.findViewById(R.id.tips).performClick();
        // Showing tips takes main-looper work, while hiding them happens within the click.
        shadowOf(getMainLooper()).idle();
        assertEquals(all, showingTips(activity));
    }

    @Test
    public void tipsStayHiddenAfterElevenLoads() throws Exception {
        // With the tips load counter at 11, no tip shows on launch.
        prefs().edit().putInt("tipsReproduce", 11).commit();
        MainActivity activity = launch().get();

        assertEquals(0, showingTips(activity));
    }

    /**
     * Launches with the given X, taps bonus and runs the 5-second video; controls must be locked
     * while it plays and unlocked after it closes.
     */
    private MainActivity watchBonusVideo(int incorrect) throws Exception {
        saveCounts(0, incorrect);
        MainActivity activity = launch().get();
        activity.findViewById(R.id.bonus).performClick();
        // Idling runs the posted load, open and start callbacks but not the delayed completion, so
        // the controls are still locked here.
        shadowOf(getMainLooper()).idle();
        assertControlsClickable(activity, false);
        // Five seconds lets the delayed completion, reward and close run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertControlsClickable(activity, true);
        return activity;
    }

    @Test
    public void bonusVideoTakesTheRewardOffXAndTheLowerXStays() throws Exception {
        // A reward of 10 takes 13 down to 3; the second launch reads the value back from
        // preferences.
        MainActivity activity = watchBonusVideo(13);

        assertEquals("X: 3", text(activity, R.id.incorrect));
        assertEquals("X: 3", text(launch().get(), R.id.incorrect));
    }

    @Test
    public void bonusNeverTakesXBelowZero() throws Exception {
        // Taking the reward of 10 from 4 would give -6; the count stops at 0.
        assertEquals("X: 0", text(watchBonusVideo(4), R.id.incorrect));
    }

    @Test
    public void reportABugOpensAnEmailWithTheOptionsAndTheChart() throws Exception {
        // Registering an activity for mailto SENDTO gives the app an email client to find, which
        // the next test lacks.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        MainActivity activity = launch().get();

        activity.findViewById(R.id.bug).performClick();
        // The app wraps its email in a chooser, so the email itself is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", email.getDataString());
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists every answer label, one per line, in button order.
        assertTrue(body.contains("Option Buttons:\n" + String.join("\n", answerTexts(activity)) + "\n"));
        assertTrue(body.contains("Day_|____Date_____|__V__|__X__|_Grade_"));
        // On a first launch the zero day archived as yesterday is day 0, so today is day 1 with
        // all counts and the grade at zero.
        assertTrue(body.contains("1___|_" + MainActivity.DATE_FORMAT.format(new Date()) + "_|_0___|_0___|_0___"));
    }

    @Test
    public void reportABugWithoutAnEmailAppSaysSo() throws Exception {
        MainActivity activity = launch().get();

        activity.findViewById(R.id.bug).performClick();
        // With no activity handling mailto, nothing starts and a toast says so instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Failed to get email client.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaterDayArchivesTheLastDayAndStartsTheCountsAgain() throws Exception {
        // Last play on an old date with one day already archived; each series is a list of values,
        // each followed by a comma.
        prefs().edit().putInt("correct", 6).putInt("incorrect", 2).putString("lastDatePlay", "01/01/2000")
                .putString("seriesCorrect", "3,").putString("seriesIncorrect", "1,")
                .putString("seriesGrade", "75,").putString("seriesDate", "31/12/1999,").commit();
        MainActivity activity = launch().get();

        assertEquals("3,6,", prefs().getString("seriesCorrect", null));
        assertEquals("1,2,", prefs().getString("seriesIncorrect", null));
        // The old day's grade is 6 correct out of 6 + 2 answers, which is 75.
        assertEquals("75,75,", prefs().getString("seriesGrade", null));
        assertEquals("31/12/1999,01/01/2000,", prefs().getString("seriesDate", null));
        assertEquals(MainActivity.DATE_FORMAT.format(new Date()), prefs().getString("lastDatePlay", null));
        assertEquals("V: 0", text(activity, R.id.correct));
        assertEquals("X: 0", text(activity, R.id.incorrect));
        // Both counts are reset; the -1 defaults make a missing key fail the sum.
        assertEquals(0, prefs().getInt("correct", -1) + prefs().getInt("incorrect", -1));
    }

    @Test
    public void aFirstStartArchivesAZeroDayDatedYesterday() throws Exception {
        launch();

        // One day earlier in milliseconds, formatted the same way as the archived date.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        assertEquals(MainActivity.DATE_FORMAT.format(yesterday) + ",", prefs().getString("seriesDate", null));
        assertEquals("0,", prefs().getString("seriesCorrect", null));
        assertEquals("0,", prefs().getString("seriesIncorrect", null));
        // With no answers, the grade is stored as 0.
        assertEquals("0,", prefs().getString("seriesGrade", null));
        assertEquals(MainActivity.DATE_FORMAT.format(new Date()), prefs().getString("lastDatePlay", null));
    }

    @Test
    public void bannerLoadsItsAd() throws Exception {
        View banner = launch().get().findViewById(R.id.adView);

        // The banner's loadAd paints a background, so a non-null background shows that a load
        // request ran.
        assertNotNull(banner.getBackground());
    }
}
