/*
 * Shows a practice history as two line graphs and a text table, built from four comma-separated
 * strings passed in the launching intent, behind a rewarded video ad. onCreate sets the toolbar
 * and label texts, splits the extras into parallel arrays, and renders the graphs and the table
 * from them. onStart then initializes ads and loads a rewarded video, which is shown as soon as it
 * loads; closing it without a reward, or a failed load, ends the activity.
 * isRewardedVideoFinshedWatching gates this, and isInVideoAdMode tells onPause and onResume
 * whether to forward to the ad.
 */
package com.jallatra.dvir.hearingtraining;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Arrays;

public class StatisticsActivity extends AppCompatActivity implements RewardedVideoAdListener{
    private final static String TAG="Statistics";

    //Graph
    private String []seriesCorrect;
    /**
     * Parallel arrays in which index i of each describes the same day; the correct, incorrect and
     * grade entries must parse as integers for the graphs.
     */
    private String []seriesInorrect;
    private String []seriesGrade;
    private String []seriesDate;

    //Video Ad
    RewardedVideoAd mRewardedVideoAd ;
    /**
     * Set by onRewarded or onRewardedVideoCompleted; once true, onStart loads no further video and
     * the close and load-failure callbacks no longer finish the activity.
     */
    boolean isRewardedVideoFinshedWatching=false;
    /**
     * True from the load request until the ad closes, leaves the app, fails to load or the
     * activity is destroyed; onPause and onResume forward to the ad only while it is set.
     */
    boolean isInVideoAdMode=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        // set toolbar
        setToolbar();

        // set language
        setLanguage();

        //load the data from the intent
        loadFromIntent();

        //fill the graph
        drawGraph();

        //Draw the Chart
        drawChart();

    }


    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
        // Set right after the request rather than on load, so a pause while the video is still
        // loading is already forwarded to the ad.
        isInVideoAdMode = true;
        Log.d(TAG,"Is loaded: " +mRewardedVideoAd.isLoaded());
    }

    /**************************************/
    /** VideoAd Listener Implementation **/
    /************************************/
    @Override
    public void onRewarded(RewardItem rewardItem) {
        isRewardedVideoFinshedWatching = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG,"onRewardedVideoAdLeftApplication");
        isInVideoAdMode = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG,"onRewardedVideoAdClosed");
        isInVideoAdMode = false;
        // A close counts as a refusal unless a reward or completion callback came first, in which
        // case the statistics stay on screen.
        if (!isRewardedVideoFinshedWatching) {
            Toast.makeText(this,"To see the statistics page, please finish watching the video",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        isInVideoAdMode = false;
        // A load failure also ends the activity unless the reward was already earned on this
        // screen.
        if (!isRewardedVideoFinshedWatching) {
            Toast.makeText(this,"The video failed to load; please check the internet connection and try again",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG,"onRewardedVideoAdLoaded");
        // The video starts as soon as it loads, with no user action needed.
        mRewardedVideoAd.show();
        isInVideoAdMode = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG,"onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG,"onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(TAG,"onRewardedVideoCompleted");
        isRewardedVideoFinshedWatching = true;

    }

    /******************************/
    /** activity life cycle stuff**/
    /*****************************/

    @Override
    public void onDestroy() {
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.destroy(this);
        isInVideoAdMode = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mRewardedVideoAd is non-null whenever the flag is set, because initializeAds assigns it
        // before loadRewardedVideoAd sets the flag.
        if (isInVideoAdMode)
            mRewardedVideoAd.pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isInVideoAdMode)
            mRewardedVideoAd.resume(this);
    }

    private void loadFromIntent() {
        Intent intent = getIntent();

        // Each extra must be present and comma-separated; for example "5,7,3" gives ["5","7","3"],
        // and split drops empty trailing pieces.
        seriesCorrect = intent.getStringExtra("seriesCorrect").split(",");
        seriesInorrect= intent.getStringExtra("seriesIncorrect").split(",");
        seriesGrade   = intent.getStringExtra("seriesGrade").split(",");
        seriesDate    = intent.getStringExtra("seriesDate").split(",");

        Log.d(TAG,"Values: "+ Arrays.toString(seriesCorrect) + "| " +
                               Arrays.toString(seriesInorrect) + "| " +
                               Arrays.toString(seriesGrade) + "| " +
                               Arrays.toString(seriesDate));
    }


    private void setLanguage() {
        //set the statistics heading
        TextView tv = findViewById(R.id.StatisticsHeading);
        // Each of the three labels picks between the plain resource and its _heb variant using the
        // static MainActivity.currentLanguageEnglish flag.
        int text = MainActivity.currentLanguageEnglish ? R.string.statistics_heading : R.string.statistics_heading_heb;
        tv.setText(text);

        //set the Graph texts
        tv = findViewById(R.id.graphLabel);
        text = MainActivity.currentLanguageEnglish ? R.string.graph_label : R.string.graph_label_heb;
        tv.setText(text);

        tv = findViewById(R.id.graphGradeLabel);
        text = MainActivity.currentLanguageEnglish ?  R.string.graph_grade_label :  R.string.graph_grade_label_heb;
        tv.setText(text);
    }


    /**
     * Builds a fixed-width table that pads with underscores and separates cells with "|_", one row
     * per date index, numbered from 0. Each row reads all four arrays at index i, so corrects,
     * incorrects and grades need at least as many entries as dates.
     */
    public static StringBuilder generateChart (String [] dates,String [] corrects, String [] incorrects, String [] grades) {

        StringBuilder s = new StringBuilder("Day_|____Date_____|__V__|__X__|_Grade_");
        s.append(System.lineSeparator());

        for (int i=0; i<dates.length;i++) {
            // Example: index 3 at width 4 gives "3___|_", and a grade "85" in the last cell gives
            // "85__" followed by a line separator.
            appendSpaces(s,Integer.toString(i),4,false);
            appendSpaces(s,dates[i],11,false);
            appendSpaces(s,corrects[i],4,false);
            appendSpaces(s,incorrects[i],4,false);
            appendSpaces(s,grades[i],4,true);
        }
        return s;
    }

    private void drawChart() {
        TextView tv = findViewById(R.id.chart);
        tv.setText(generateChart(seriesDate,seriesCorrect,seriesInorrect,seriesGrade));
    }


    /**
     * Pads str with underscores up to lenght characters, then closes the cell with "|_", or with a
     * line break when finish is true; a value already longer than lenght is written whole with no
     * padding, which widens that row.
     */
    private static void appendSpaces(StringBuilder s, String str, int lenght,boolean finish) {
        s.append(str);
        for (int i=str.length();i < lenght; i++){
            s.append("_");
        }

        if (!finish)
            s.append("|_");
        else
            s.append(System.lineSeparator());
    }



    private void setToolbar() {
        //Setting Toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Toolbar Back button
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    private void drawGraph() {
        GraphView g = findViewById(R.id.graph);
        addSeriesToGraph(g,this.seriesCorrect,Color.BLUE);
        addSeriesToGraph(g,this.seriesInorrect,Color.RED);
        // The label count follows seriesCorrect only; seriesInorrect shares the same axes.
        fixGraphView(g,seriesCorrect.length);

        GraphView g2 = findViewById(R.id.graphGrade);
        addSeriesToGraph(g2,this.seriesGrade,Color.GREEN);
        fixGraphView(g2,seriesGrade.length);
        // Grades are pinned to a 0 to 100 Y range, while the first graph's Y bounds are left to
        // the library.
        fixGraphYAxis(g2,0,100);
    }

    private void fixGraphYAxis(GraphView g, int minimum, int maximum) {
        g.getViewport().setMinY(minimum);
        g.getViewport().setMaxY(maximum);
        g.getViewport().setYAxisBoundsManual(true);
    }


    private void fixGraphView(GraphView g, int numberSeries) {
        //Handling scrolling
        g.getViewport().setScrollable(true);
        g.getViewport().setScrollableY(true);

        g.getViewport().setScalable(true);
        g.getViewport().setScalableY(true);


        // With 10 points or fewer each index gets its own horizontal label (6 points give 6
        // labels); longer series switch to rounded labels instead.
        if (numberSeries <= 10)
            g.getGridLabelRenderer().setNumHorizontalLabels(numberSeries);
        else
            g.getGridLabelRenderer().setHumanRounding(true);


    }

    private void addSeriesToGraph(GraphView g, String[] seriesData, int color) {
        DataPoint [] dataPoints = convertToDataPoints(seriesData);
        LineGraphSeries lgs = new LineGraphSeries(dataPoints);
        lgs.setColor(color);
        g.addSeries(lgs);

    }

    private DataPoint [] convertToDataPoints(String[] seriesData) {
        DataPoint[] dataPoints = new DataPoint[seriesData.length];

        for (int i=0;i<seriesData.length;i++) {
            // X is the position in the array and Y is the parsed integer, so "5,7" becomes (0,5)
            // and (1,7); an entry that is not an integer throws NumberFormatException.
            dataPoints[i] =    new DataPoint(i,Integer.valueOf(seriesData[i]));
        }
        Log.d(TAG,"DataPoints: " +Arrays.toString(dataPoints));
        return dataPoints;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once the reward is earned it holds for this screen, so a return from the video (or the
        // background) loads no other video.
        if (!isRewardedVideoFinshedWatching) {
            // initializeAds must run first because loadRewardedVideoAd uses the mRewardedVideoAd
            // instance that it assigns.
            initializeAds();
            loadRewardedVideoAd();
        }

    }

    private void initializeAds() {
        // Ads initilization
        Log.d(TAG,"initializeAds");
        // Runs on each onStart until the reward is earned, and the ad instance and listener are
        // fetched again each time.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        // The banner is requested on every call, so each onStart before the reward is earned sends
        // a new banner request.
        final AdView bannerAd = this.findViewById(R.id.adView2); // for banner ad
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(bannerAdRequest);
    }


}
