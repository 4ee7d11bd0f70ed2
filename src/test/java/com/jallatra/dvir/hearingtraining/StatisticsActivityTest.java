/*
 * Opens StatisticsActivity as the app does, from the intent the main screen's statistics button
 * starts, with one archived day and today's counts seeded. It then drives the rewarded video that
 * guards the page. Idling the main looper for five seconds lets the video's delayed callbacks run
 * through to the reward and the close. Calling the listener methods directly covers a video closed
 * early and one that fails to load. Graph values are read back point by point, and the text chart
 * is checked both on screen and through generateChart.
 */
package com.jallatra.dvir.hearingtraining;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StatisticsActivityTest extends AppTestBase {

    /**
     * Kept so that a test can step the screen through its lifecycle after the video.
     */
    private ActivityController<StatisticsActivity> controller;

    /** One archived day and today's 2 V and 2 X, opened from the main screen's statistics button. */
    private StatisticsActivity openStatistics() throws Exception {
        // Today's 2 V and 2 X give a grade of 50, shown beside the archived day's 75.
        saveCounts(2, 2);
        prefs().edit().putString("seriesCorrect", "3,").putString("seriesIncorrect", "1,")
                .putString("seriesGrade", "75,").putString("seriesDate", "16/12/2026,").commit();
        MainActivity main = launch().get();
        main.findViewById(R.id.statistics).performClick();
        // The screen is built from the intent the main screen started, so it opens as it would in
        // the app.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StatisticsActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(StatisticsActivity.class, intent);
        return controller.setup().get();
    }

    /**
     * Collects the Y values across the series' full X range, in the order the iterator gives them.
     */
    private static List<Double> values(Series<?> series) {
        List<Double> values = new ArrayList<>();
        Iterator<? extends DataPointInterface> points = series.getValues(series.getLowestValueX(), series.getHighestValueX());
        while (points.hasNext()) {
            values.add(points.next().getY());
        }
        return values;
    }

    @Test
    public void statisticsShowEveryArchivedDayAndTodayAfterTheVideo() throws Exception {
        StatisticsActivity statistics = openStatistics();
        // Five seconds runs the video to its close; the screen stays open because the reward
        // arrives before the close.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(statistics.isFinishing());

        GraphView graph = statistics.findViewById(R.id.graph);
        // The first series holds V per day and the second holds X: the archived 3 and 1, then
        // today's 2 and 2.
        assertEquals(List.of(3.0, 2.0), values(graph.getSeries().get(0)));
        assertEquals(List.of(1.0, 2.0), values(graph.getSeries().get(1)));
        GraphView grade = statistics.findViewById(R.id.graphGrade);
        assertEquals(List.of(75.0, 50.0), values(grade.getSeries().get(0)));
        // The grade axis is fixed from 0 to 100 rather than fitted to the data.
        assertEquals(0, grade.getViewport().getMinY(false), 0);
        assertEquals(100, grade.getViewport().getMaxY(false), 0);
        String chart = ((TextView) statistics.findViewById(R.id.chart)).getText().toString();
        // The archived day is row 0 and today is row 1; each cell is padded with underscores to
        // its column's width.
        assertTrue(chart.contains("0___|_16/12/2026_|_3___|_1___|_75__"));
        assertTrue(chart.contains("1___|_" + MainActivity.DATE_FORMAT.format(new Date()) + "_|_2___|_2___|_50__"));
        assertNotNull(statistics.findViewById(R.id.adView2).getBackground());

        // Back from the video's own screen, the earned reward holds and no other video loads.
        controller.pause().stop().restart().start().resume();
        assertFalse(statistics.isInVideoAdMode);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(statistics.isFinishing());
    }

    @Test
    public void upButtonReturns() throws Exception {
        StatisticsActivity statistics = openStatistics();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // DISPLAY_HOME_AS_UP being set means the action bar offers the up button that the click
        // below uses.
        assertTrue((statistics.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(statistics).clickMenuItem(android.R.id.home);
        assertTrue(statistics.isFinishing());
    }

    @Test
    public void closingTheVideoUnwatchedClosesTheScreenWithAMessage() throws Exception {
        StatisticsActivity statistics = openStatistics();

        // Called straight away, before any reward, as if the video were closed before it ended.
        statistics.onRewardedVideoAdClosed();
        assertTrue(statistics.isFinishing());
        assertEquals("To see the statistics page, please finish watching the video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoThatFailsToLoadClosesTheScreenWithAMessage() throws Exception {
        StatisticsActivity statistics = openStatistics();

        // The error code passed is 0.
        statistics.onRewardedVideoAdFailedToLoad(0);
        assertTrue(statistics.isFinishing());
        assertEquals("The video failed to load; please check the internet connection and try again",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chartPadsEachColumnAndWritesARowADay() {
        // The four arrays are parallel, one entry per day: dates, V, X and grade.
        String chart = StatisticsActivity.generateChart(new String[] {"16/12/2026", "17/12/2026"},
                new String[] {"12", "3"}, new String[] {"0", "10"}, new String[] {"100", "23"}).toString();

        // Rows end with the platform line separator, so the expected text is built with it.
        String nl = System.lineSeparator();
        // Each value is padded with underscores to its column: 12 under V becomes _12__ and 100
        // under Grade becomes _100_.
        assertEquals("Day_|____Date_____|__V__|__X__|_Grade_" + nl
                + "0___|_16/12/2026_|_12__|_0___|_100_" + nl
                + "1___|_17/12/2026_|_3___|_10__|_23__" + nl, chart);
    }
}
