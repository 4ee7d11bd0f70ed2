/*
 * Runs a listening quiz: each round deals eight answer buttons from a sorted word list, picks one
 * at random, plays its sound clip, and the user taps the word they think they heard. Clips are
 * found by reflection over the raw resources and split into English and Hebrew sets by a name
 * prefix; the chosen language decides which word list and word-to-resource map the rounds use.
 * Correct and incorrect counts live in static fields mirrored in SharedPreferences. On the first
 * launch of a new day, the previous day's counts and grade are appended to comma-separated series
 * strings and the counts are reset. A loop switch replays the current clip on a timer, tooltips
 * explain the controls for the first launches, and rewarded video ads lower the incorrect count.
 */
package com.jallatra.dvir.hearingtraining;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.tooltip.Tooltip;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private static final String TAG = "HEAR";

    /**
     * One day in milliseconds, 1000*60*60*24 = 86,400,000, used to date the seeded statistics row
     * as yesterday.
     */
    private static final long DATE_IN_MILISECONDS = 1000 * 60 * 60 * 24;
    /**
     * Stored dates are compared as strings with today's formatted date, so changing this pattern
     * would make dates saved earlier never equal today.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Answer buttons in layout order; prepareNext writes consecutive words into them, and their
     * count sets how many words a round shows.
     */
    private List<Button> buttons;
    /**
     * soundWordsSelected points at either soundWords or soundWordsHeb, both sorted display names;
     * prepareLanguage swaps it.
     */
    private List<String> soundWords, soundWordsHeb, soundWordsSelected;
    /**
     * The answer buttons plus every control button, switched on or off together by enableButtons.
     */
    private List<View> clickableList;
    private TextView label, correct, incorrect;
    private Random random = new Random();
    private MediaPlayer mPlayer;
    /**
     * Each map goes from a displayed word to its raw resource id; soundMapSelected is the one
     * playSound reads.
     */
    private Map<String, Integer> soundMapSelected, soundMap, soundMapHeb;
    private static int BUTTON_DEFAULT_COLOR = Color.LTGRAY;
    private static final int TOOLTIP_COLOR = 0xddffffdd;
    /**
     * Displayed text of the correct button; selectAnswer compares button text with it and
     * playSound looks it up as a map key, so both rely on button text being exactly a map key.
     */
    private String playedSound;
    private Switch loopSwitch;
    /**
     * A fresh Timer and task are made each time the loop starts, because stopLoop cancels both and
     * a cancelled Timer cannot be scheduled again.
     */
    TimerTask loopTask;
    Timer loopTimer;
    private static final String HEB_PREFIX = "_heb_";
    /**
     * Remembers whether looping was on across onPause, so onResume can turn the switch back on.
     */
    private boolean wasInLoop;
    /**
     * Length in milliseconds of the last clip started; loopSound adds it to the replay period.
     */
    private int duration;
    private AdView mAdView;
    private SharedPreferences sharedPreferences;
    private Tooltip bonusTip;
    /**
     * Static, but loadLabels reloads both counts from preferences on each onCreate.
     */
    static int correctCount;
    static int incorrectCount;
    /**
     * Position in the selected word list where the next deal starts; prepareNext wraps it to 0 at
     * the list end.
     */
    private int wordIndex;
    private List<Tooltip> tooltips;
    /**
     * Static so the static convertWord can read it; loadVoices fills it before converting any
     * name.
     */
    private static Map<Character, Character> lettersMap;
    public static boolean currentLanguageEnglish;
    //Bonus stuff
    RewardedVideoAd mRewardedVideoAd;
    /**
     * When set, onPause and onResume pass the lifecycle on to the rewarded video ad.
     */
    boolean isInVideoAdMode = false;
    /**
     * The bonus tooltip appears at every nonzero multiple of this many incorrect answers.
     */
    static final int REDUCE_AMOUNT = 10;

    /**
     * Clamps at zero, so a reward of 10 with 7 Xs leaves 0, not -3; updateRatings then shows and
     * saves the new count.
     */
    public void rewardUser(int amount) {
        incorrectCount -= amount;
        if (incorrectCount < 0) {
            incorrectCount = 0;
        }
        updateRatings();
    }

    /**
     * Refreshes the X label and saves the count under "incorrect", the key loadLabels reads on the
     * next launch.
     */
    private void updateRatings() {
        Log.d(TAG, "Loaded incorrect count: " + incorrectCount);
        String newLabelText = "X: " + incorrectCount;
        incorrect.setText(newLabelText);
        sharedPreferences.edit().putInt("incorrect", incorrectCount).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // loadStatisticsSet runs last because it needs the counts that loadLabels reads and
        // rewrites both labels when it resets them.
        loadVoices();
        loadLanguage();
        loadButtons();
        loadLabels();
        prepareNext();
        loadLoopSwitch();
        loadToolTips();
        loadStatisticsSet();
        Log.d(TAG, "Finished onCreate  ");
    }

    /**
     * Every series entry is followed by this comma, e.g. "3,5,"; String.split drops the trailing
     * empty piece, leaving one element per day.
     */
    private static final String seriesDelimiter = ",";
    /**
     * The four series are parallel: entry n of each one belongs to the same day.
     */
    String seriesCorrect, seriesIncorrect, seriesGrade, seriesDate;

    /**
     * Swaps the active map and list, then relabels every control; the language button shows the
     * name of the other language, the one a tap switches to.
     */
    private void prepareLanguage() {
        if (currentLanguageEnglish) {
            soundMapSelected = soundMap;
            soundWordsSelected = soundWords;
        } else {
            soundMapSelected = soundMapHeb;
            soundWordsSelected = soundWordsHeb;
        }
        TextView language = findViewById(R.id.language);
        language.setText(currentLanguageEnglish ? R.string.hebrew : R.string.english);
        TextView next = findViewById(R.id.next);
        next.setText(currentLanguageEnglish ? R.string.next : R.string.next_heb);
        TextView loop = findViewById(R.id.loop);
        loop.setText(currentLanguageEnglish ? R.string.loop : R.string.loop_heb);
        TextView again = findViewById(R.id.again);
        again.setText(currentLanguageEnglish ? R.string.again : R.string.again_heb);
        TextView bug = findViewById(R.id.bug);
        bug.setText(currentLanguageEnglish ? R.string.bug : R.string.bug_heb);
        TextView tips = findViewById(R.id.tips);
        tips.setText(currentLanguageEnglish ? R.string.tips : R.string.tips_heb);
        TextView bonus = findViewById(R.id.bonus);
        bonus.setText(currentLanguageEnglish ? R.string.bonus : R.string.bonus_heb);
        TextView statistics = findViewById(R.id.statistics);
        statistics.setText(currentLanguageEnglish ? R.string.statistics : R.string.statistics_heb);
    }

    /**
     * Also opens the preferences file that every later step reads and writes, so it must run
     * before loadLabels, loadToolTips and loadStatisticsSet. English is the default when nothing
     * is stored.
     */
    private void loadLanguage() {
        sharedPreferences = getSharedPreferences("savedData", MODE_PRIVATE);
        currentLanguageEnglish = sharedPreferences.getBoolean("language", true);
        Log.d(TAG, "Loaded current Language English: " + currentLanguageEnglish);
        prepareLanguage();
    }

    /**
     * Three cases: no stored date (first launch) seeds a zero row dated yesterday and resets the
     * counts; a stored date other than today closes that day by appending its counts and grade
     * under that date and resetting; the same date leaves everything unchanged.
     */
    private void loadStatisticsSet() {
        String lastDatePlay = sharedPreferences.getString("lastDatePlay", "");
        //in case was never played
        if (lastDatePlay == null || lastDatePlay.isEmpty()) {
            //enforce any score to save
            Date yesterday = new Date();
            // Dating the seed row one day back keeps it distinct from the row for today that
            // loadStatisticsValues appends when statistics are shown.
            yesterday.setTime(yesterday.getTime() - DATE_IN_MILISECONDS);
            if (correctCount + incorrectCount > 0) {
                calculateGrade();
            }
            // Writes today's date as lastDatePlay, so later launches on the same day fall into the
            // no-change case.
            saveStatisticsAndResetCounts(DATE_FORMAT.format(yesterday), 0, 0, calculateGrade());
        } else if (!lastDatePlay.equals(getTodayDate())) {
            //last date played not equals current date - need to prepare reset statistics
            saveStatisticsAndResetCounts(lastDatePlay, correctCount, incorrectCount, calculateGrade());
        }
    }

    private String getTodayDate() {
        return DATE_FORMAT.format(new Date());
    }

    /**
     * Adds today's live counts, grade and date to copies of the stored series without saving them:
     * stored "3,4," with 5 correct today gives "3,4,5,". Stored series therefore hold only closed
     * days.
     */
    private void loadStatisticsValues() {
        seriesCorrect = getAndConcatStatistics("seriesCorrect", correctCount);
        seriesIncorrect = getAndConcatStatistics("seriesIncorrect", incorrectCount);
        seriesGrade = getAndConcatStatistics("seriesGrade", calculateGrade());
        seriesDate = getAndConcatStatistics("seriesDate", getTodayDate());
    }

    public void statistics(View view) {
        loadStatisticsValues();
        Log.d(TAG, "Loaded statistics set: " + seriesCorrect + "| " + seriesIncorrect + "| " + seriesGrade + "|" + seriesDate);
        openGraphPage();
    }

    /**
     * Whole percentage rounded down, 0 when nothing was answered: 7 correct and 3 incorrect give
     * 700/10 = 70, while 2 of 3 give 66.
     */
    private int calculateGrade() {
        return correctCount + incorrectCount == 0 ? 0 : ((correctCount * 100) / (correctCount + incorrectCount));
    }

    /**
     * The extras use the same keys as the preference entries; StatisticsActivity receives the four
     * parallel strings.
     */
    private void openGraphPage() {
        Intent i = new Intent(this, StatisticsActivity.class);
        i.putExtra("seriesCorrect", seriesCorrect);
        i.putExtra("seriesIncorrect", seriesIncorrect);
        i.putExtra("seriesGrade", seriesGrade);
        i.putExtra("seriesDate", seriesDate);
        startActivity(i);
    }

    /**
     * Reads the stored series (empty if absent) and appends the value and a comma; nothing is
     * written back here.
     */
    private String getAndConcatStatistics(String key, Object newSeries) {
        return sharedPreferences.getString(key, "") + newSeries + seriesDelimiter;
    }


    /**
     * Appends one row for lastDatePlay to all four series, resets both counts and saves them, and
     * marks today as the last play date.
     */
    private void saveStatisticsAndResetCounts(String lastDatePlay, int newCorrect, int newIncorrect, int newGrade) {
        //Previous episodes - save old grade
        String updatedSeriesCorrect = getAndConcatStatistics("seriesCorrect", newCorrect);
        String updatedSeriesIncorrect = getAndConcatStatistics("seriesIncorrect", newIncorrect);
        String updatedSeriesGrade = getAndConcatStatistics("seriesGrade", newGrade);
        String updatedSeriesDate = getAndConcatStatistics("seriesDate", lastDatePlay);

        Log.d(TAG, "Loaded statistics set: " + updatedSeriesCorrect + "|" + updatedSeriesIncorrect + "|" + updatedSeriesGrade + "|" + updatedSeriesDate);

        sharedPreferences.edit().putString("seriesCorrect", updatedSeriesCorrect)
                .apply();
        sharedPreferences.edit().putString("seriesIncorrect", updatedSeriesIncorrect)
                .apply();
        sharedPreferences.edit().putString("seriesGrade", updatedSeriesGrade)
                .apply();
        sharedPreferences.edit().putString("seriesDate", updatedSeriesDate)
                .apply();

        // Zeroing here makes today start from a clean count; the next two calls save both zeros
        // and refresh both labels.
        correctCount = 0;
        incorrectCount = 0;
        sharedPreferences.edit().putInt("incorrect", incorrectCount).apply();
        updateRatings();
        updateCorrectLabel();
        sharedPreferences.edit().putString("lastDatePlay", getTodayDate()).apply();
    }

    /**
     * Flips and saves the language, relabels the controls, rebuilds the tooltips in the new
     * language and deals a new round from the new list. wordIndex carries over, and prepareNext
     * wraps it if the new list is shorter.
     */
    public void language(View view) {
        currentLanguageEnglish = !currentLanguageEnglish;
        sharedPreferences.edit().putBoolean("language", currentLanguageEnglish).apply();
        Log.d(TAG, "Language changed to: " + currentLanguageEnglish);
        prepareLanguage();
        loadToolTips();
        prepareNext();
    }


    /**
     * Ads are set up on every start; expandButtons may do nothing here because the layout may not
     * be measured yet.
     */
    @Override
    protected void onStart() {
        super.onStart();
        initializeAds();
        expandButtons();
    }

    /**
     * tipsReproduce counts calls: while it is 10 or less the tips stay shown and the count goes
     * up, so from the twelfth call on (stored value 11) the tips are created and at once
     * dismissed. Switching language also calls this and adds to the count.
     */
    private void loadToolTips() {
        Log.d(TAG, "loadToolTips");
        createTips();
        int showedTips = sharedPreferences.getInt("tipsReproduce", 0);
        Log.d(TAG, "Tips showed reproduce: " + showedTips);
        if (showedTips > 10) {
            hideTips();
        } else {
            sharedPreferences.edit().putInt("tipsReproduce", ++showedTips).apply();
        }
        Log.d(TAG, "Finish loadToolTips");
    }

    /**
     * Tips appear as they are built, so earlier ones are dismissed first. The bonus tip must be
     * added first because bonusTip is taken from index 0.
     */
    private void createTips() {
        if (tooltips != null) {
            hideTips();
        }
        tooltips = new ArrayList<>();
        addToolTip(R.id.bonus, currentLanguageEnglish ? R.string.bonus_tip : R.string.bonus_tip_heb, TOOLTIP_COLOR, Gravity.BOTTOM);
        bonusTip = tooltips.get(0);
        addToolTip(R.id.next, currentLanguageEnglish ? R.string.next_tip : R.string.next_tip_heb, TOOLTIP_COLOR, Gravity.BOTTOM);
        addToolTip(R.id.again, currentLanguageEnglish ? R.string.again_tip : R.string.again_tip_heb, TOOLTIP_COLOR, Gravity.BOTTOM);
        addToolTip(R.id.bug, currentLanguageEnglish ? R.string.bug_tip : R.string.bug_tip_heb, TOOLTIP_COLOR, Gravity.BOTTOM);
        addToolTip(R.id.loop, currentLanguageEnglish ? R.string.loop_tip : R.string.loop_tip_heb, TOOLTIP_COLOR, Gravity.TOP);
        addToolTip(R.id.correct, currentLanguageEnglish ? R.string.correct_tip : R.string.correct_tip_heb, TOOLTIP_COLOR, Gravity.TOP);
        addToolTip(R.id.tips, currentLanguageEnglish ? R.string.tips_tip : R.string.tips_tip_heb, TOOLTIP_COLOR, Gravity.BOTTOM);
        addToolTip(R.id.label, currentLanguageEnglish ? R.string.label_tip : R.string.label_tip_heb, TOOLTIP_COLOR, Gravity.TOP);
        addToolTip(R.id.language, currentLanguageEnglish ? R.string.language_tip : R.string.language_tip_heb, TOOLTIP_COLOR, Gravity.TOP);
        addToolTip(R.id.statistics, currentLanguageEnglish ? R.string.statistics_tip : R.string.statistics_tip_heb, TOOLTIP_COLOR, Gravity.TOP);
    }

    /**
     * Anchors a tooltip to the view with the given id; cancelable, so a tap on it dismisses it.
     */
    private void addToolTip(int id, int textId, int color, int location) {
        Tooltip tip = new Tooltip.Builder((View) findViewById(id))
                .setText(textId)
                .setCancelable(true)
                .setGravity(location)
                .setBackgroundColor(color)
                .show();
        tooltips.add(tip);
    }

    private void hideTips() {
        Log.d(TAG, "hideTips");
        for (Tooltip t : tooltips) {
            t.dismiss();
        }
    }

    /**
     * Works as a toggle: if any tip is visible, all are hidden; otherwise all are shown again.
     */
    public void tips(View v) {
        Log.d(TAG, "tips");
        boolean isShowing = false;
        for (Tooltip tip : tooltips) {
            if (tip.isShowing()) {
                isShowing = true;
                break;
            }
        }
        //hide tips after pressing the tip button
        if (isShowing) {
            hideTips();
        } else {
            for (Tooltip t : tooltips) {
                t.show();
            }
        }
    }

    /**
     * Switch changes drive the loop: checking it starts the timed replay, unchecking stops it and
     * the current clip. setChecked calls from code fire this listener too.
     */
    private void loadLoopSwitch() {
        Log.d(TAG, "loadLoopSwitch");
        wasInLoop = false;
        loopSwitch = findViewById(R.id.loop);

        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d(TAG, "Loop switched to: " + isChecked);
                if (isChecked) {
                    //start loop
                    wasInLoop = true;
                    loopSound();
                } else {
                    wasInLoop = false;
                    stopLoop();
                }
            }
        });
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        Log.d(TAG, "Was in loop: " + wasInLoop);
        if (isInVideoAdMode) {
            mRewardedVideoAd.pause(this);
        }
        // Unchecking fires the listener, which stops the loop but also clears wasInLoop; saving
        // and restoring it keeps the earlier state for onResume.
        boolean wasInside = wasInLoop;
        loopSwitch.setChecked(false);
        wasInLoop = wasInside;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume:");
        super.onResume();
        if (isInVideoAdMode) {
            mRewardedVideoAd.resume(this);
        }
        Log.d(TAG, "Was in loop: " + wasInLoop);
        // Checking the switch fires its listener, which restarts the timed replay.
        if (wasInLoop) {
            loopSwitch.setChecked(true);
        }
        expandButtons();
    }

    /**
     * Loads the banner ad and gets the rewarded video instance, with this activity as its listener
     * for the reward and close callbacks.
     */
    private void initializeAds() {
        Log.d(TAG, "initializeAds");
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);

        // Load ad request into the ad view.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
    }

    /**
     * Reads both counts from preferences into the static fields and shows them as "V: n" and "X:
     * n".
     */
    private void loadLabels() {
        Log.d(TAG, "loadLabel");
        label = findViewById(R.id.label);
        correct = findViewById(R.id.correct);
        incorrect = findViewById(R.id.incorrect);

        correctCount = sharedPreferences.getInt("correct", 0);
        Log.d(TAG, "Loaded correct count: " + correctCount);
        String newLabelText = "V: " + correctCount;
        correct.setText(newLabelText);

        incorrectCount = sharedPreferences.getInt("incorrect", 0);
        Log.d(TAG, "Loaded incorrect count: " + incorrectCount);
        newLabelText = "X: " + incorrectCount;
        incorrect.setText(newLabelText);
        Log.d(TAG, "Finished loadLabel");

    }

    private void loadButtons() {
        Log.d(TAG, "loadButtons");
        buttons = new ArrayList<>();
        buttons.add(findViewById(R.id.answer0));
        buttons.add(findViewById(R.id.answer1));
        buttons.add(findViewById(R.id.answer2));
        buttons.add(findViewById(R.id.answer3));
        buttons.add(findViewById(R.id.answer4));
        buttons.add(findViewById(R.id.answer5));
        buttons.add(findViewById(R.id.answer6));
        buttons.add(findViewById(R.id.answer7));
        Log.d(TAG, "Finished loadButtons");
        clickableList = new ArrayList<>(buttons);
        clickableList.add(findViewById(R.id.next));
        clickableList.add(findViewById(R.id.loop));
        clickableList.add(findViewById(R.id.again));
        clickableList.add(findViewById(R.id.bug));
        clickableList.add(findViewById(R.id.tips));
        clickableList.add(findViewById(R.id.bonus));
        clickableList.add(findViewById(R.id.language));
        clickableList.add(findViewById(R.id.statistics));
    }

    /**
     * The window first gaining focus comes after layout, so button heights can be computed here;
     * tips are hidden again once the show limit is passed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        expandButtons();
        int showedTips = sharedPreferences.getInt("tipsReproduce", 0);
        Log.d(TAG, "Tips showed reproduce: " + showedTips);
        if (showedTips > 10) {
            hideTips();
        }
    }

    /**
     * Does nothing until both the background and the first button have a nonzero height. The
     * leftover height, background minus the label, again, bonus and ad heights and the first
     * button's top, is multiplied by 2 and divided by the eight buttons, so each gets a quarter of
     * it: 1600 minus 600 gives 1000*2/8 = 250.
     */
    private void expandButtons() {

        int backgroundHeight = findViewById(R.id.background).getHeight();
        if (backgroundHeight != 0 && buttons.get(0).getHeight() != 0) {
            int labelsHeight = getHeightAndTop(findViewById(R.id.label));
            int moreHeight = getHeightAndTop(findViewById(R.id.again));
            int bonusHeight = getHeightAndTop(findViewById(R.id.bonus));
            int adHeight = getHeightAndTop(mAdView);
            int heightDiff = labelsHeight + moreHeight + bonusHeight + adHeight + buttons.get(0).getTop();
            int eachButtonHeight = (backgroundHeight - heightDiff) * 2 / buttons.size();

            Log.d(TAG, "background height: " + backgroundHeight);
            Log.d(TAG, "heightDiff height: " + heightDiff);
            Log.d(TAG, "button height: " + buttons.get(0).getHeight());
            Log.d(TAG, "adView height: " + mAdView.getHeight());
            Log.d(TAG, "eachButtonHeight height: " + eachButtonHeight);

            for (Button b : buttons) {
                b.setHeight(eachButtonHeight);
            }
        }
    }

    /**
     * Measured height plus top padding; measured values are used because the views have already
     * been laid out when this runs.
     */
    private int getHeightAndTop(View view) {
        return view.getMeasuredHeight() + view.getPaddingTop();
    }

    /**
     * Each public static int field of R.raw is a clip resource id. Names with HEB_PREFIX go to the
     * Hebrew map after transliteration and the rest to the English map. TreeSets sort and
     * de-duplicate the display names; if two resources convert to the same text, the map keeps the
     * later id.
     */
    private void loadVoices() {
        Log.d(TAG, "loadVoices");
        lettersMap = loadLettersMap();
        final Field[] fields = R.raw.class.getFields();

        soundMap = new HashMap<>();
        soundMapHeb = new HashMap<>();

        TreeSet<String> soundWordsSet = new TreeSet<>();
        TreeSet<String> soundWordsHebSet = new TreeSet<>();
        for (Field field : fields) {
            try {
                String name = field.getName();

                if (isHebrew(name)) {
                    name = convertToShowHebrew(name);
                    // For a static field the object passed to getInt is ignored, so passing the
                    // field itself works.
                    soundMapHeb.put(name, field.getInt(field));
                    soundWordsHebSet.add(name);
                } else {
                    name = convertToShow(name);
                    soundMap.put(name, field.getInt(field));
                    soundWordsSet.add(name);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Arrays.asList gives fixed-size lists, which is enough since the word lists are only
        // read.
        soundWords = Arrays.asList(soundWordsSet.toArray(new String[0]));
        soundWordsHeb = Arrays.asList(soundWordsHebSet.toArray(new String[0]));
        Log.d(TAG, "There are " + soundWords.size() + " words in list");
        Log.d(TAG, "There are " + soundMap.size() + " words in map");

        // The start index is drawn from the English list size even when Hebrew is active;
        // prepareNext wraps it. At least one English clip is required, because nextInt rejects a
        // bound of zero.
        wordIndex = random.nextInt(soundWords.size());
        Log.d(TAG, "current index is: " + wordIndex);
        Log.d(TAG, "Finished loadVoices");
    }

    /**
     * Strips the prefix before transliterating, so only the word part is shown.
     */
    private String convertToShowHebrew(String name) {
        name = name.substring(HEB_PREFIX.length());
        return convertWord(name);
    }

    /**
     * Swaps each Latin letter for its Hebrew letter via lettersMap and keeps unmapped characters.
     * It then gives final forms to the last letter and the letter before the first space: "mn_kn"
     * becomes מנ כנ and then מן כן. Only the first space is handled, and one-letter names skip the
     * final-form step.
     */
    private static String convertWord(String name) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);

            Character hebrewLetter = lettersMap.get(ch);
            if (hebrewLetter == null) {
                hebrewLetter = ch;
            }
            stringBuilder.append(hebrewLetter);
        }
        int lastLetterIndex = name.length() - 1;
        if (lastLetterIndex > 0) {
            replacePostfix(stringBuilder, lastLetterIndex);
            int spaceIndex = stringBuilder.indexOf(" ");
            if (spaceIndex > 0) {
                replacePostfix(stringBuilder, spaceIndex - 1);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Only the five letters with final forms change; the replacement is one character for one, so
     * indexes in the builder stay valid.
     */
    private static void replacePostfix(StringBuilder stringBuilder, int i) {
        char lastChar = stringBuilder.charAt(i);
        switch (lastChar) {
            case '\u05db' /*כ*/:
                stringBuilder.replace(i, i + 1, "\u05da"); // replace with ך
                break;
            case '\u05de' /*מ*/:
                stringBuilder.replace(i, i + 1, "\u05dd"); // replace with ם
                break;
            case '\u05e0' /*נ*/:
                stringBuilder.replace(i, i + 1, "\u05df"); // replace with ן
                break;
            case '\u05e4' /*פ*/:
                stringBuilder.replace(i, i + 1, "\u05e3"); // replace with ף
                break;
            case '\u05e6' /*צ*/:
                stringBuilder.replace(i, i + 1, "\u05e5"); // replace with ץ
                break;
        }
    }


    private boolean isHebrew(String name) {
        return name.startsWith(HEB_PREFIX);
    }

    /**
     * This handles the answer buttons, matching by displayed text against playedSound. A right
     * answer counts, shows and animates. A wrong one turns the button pink and unclickable and
     * counts and persists an X. That button is clickable again once prepareNext deals the next
     * round, which resets its color too.
     */
    public void selectAnswer(View v) {
        Log.d(TAG, "selectAnswer");
        Button button = (Button) v;
        //compare answer with clicked on value
        String answer = button.getText().toString();
        Log.d(TAG, "Compare selections: " + playedSound + " == " + answer);
        //the correct option was selected
        if (playedSound.equals(answer)) {
            String newLabelText = (currentLanguageEnglish ? "Answer correct!\nThe answer is: " : "תשובה נכונה!\nהתשובה הייתה: ") + playedSound;
            label.setText(newLabelText);
            //if current answer is correct - show answer and mark green
            correctCount++;
            updateCorrectLabel();
            playAnimation(button);
        } else {
            //selected incorrect - label in red and play the selected option if not in loop mode
            button.setBackgroundColor(0xffffaaaa);
            //deactivate the button
            button.setClickable(false);

            label.setText(currentLanguageEnglish ? R.string.answer_incorrect : R.string.answer_incorrect_heb);
            //only in case not in loop switch
            if (loopSwitch == null || (!loopSwitch.isChecked())) {
                playSound();
            }
            // Pre-increment, so the label shows the count including this answer before it is
            // saved.
            String newLabelText = "X: " + ++incorrectCount;
            sharedPreferences.edit().putInt("incorrect", incorrectCount).apply();
            Log.d(TAG, "Incorrect count is: " + incorrectCount);
            incorrect.setText(newLabelText);

            showTipForBonus();
        }
        Log.d(TAG, "Finished selectAnswer");
    }

    private void updateCorrectLabel() {
        String newLabelText = "V: " + correctCount;
        sharedPreferences.edit().putInt("correct", correctCount).apply();
        Log.d(TAG, "Correct count is: " + correctCount);
        correct.setText(newLabelText);
    }

    /**
     * Stops the loop but leaves wasInLoop set, so the end of the animation can restart it. All
     * controls stay disabled for the whole fade: 500 ms run once and repeated 3 times is 2000 ms.
     */
    private void playAnimation(Button button) {
        if (wasInLoop) {
            stopLoop();
        }
        //disable the click to avoid problems
        enableButtons(false);
        // The "backgroundColor" property calls setBackgroundColor; ArgbEvaluator blends each color
        // channel instead of interpolating the packed int.
        ObjectAnimator colorFade = ObjectAnimator.ofInt(button, "backgroundColor", 0xff00ffff, 0xff00ff00);
        colorFade.setDuration(500);
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.setRepeatCount(3);
        colorFade.setRepeatMode(ValueAnimator.REVERSE);
        colorFade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                playSound();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Dealing the next round comes before the controls are enabled again, so no tap
                // can land on the old round.
                prepareNext();
                //enable the buttons again
                enableButtons(true);

                if (wasInLoop) {
                    loopSound();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //not in use
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorFade.start();
    }

    /**
     * Toggles only clickability; the views stay visible and keep their colors.
     */
    private void enableButtons(boolean flag) {
        for (View b : clickableList) {
            b.setClickable(flag);
        }
    }

    /**
     * True at 10, 20, 30 and every later nonzero multiple of REDUCE_AMOUNT, each time the count
     * reaches one.
     */
    private void showTipForBonus() {
        if (incorrectCount == REDUCE_AMOUNT || ((incorrectCount % REDUCE_AMOUNT == 0) && incorrectCount != 0)) {
            bonusTip.show();
        }
    }

    public void next(View v) {
        Log.d(TAG, "next");
        prepareNext();
        Log.d(TAG, "Finished next");
    }

    /**
     * Fills the buttons with consecutive words from wordIndex, wrapping at the list end: with 20
     * words and wordIndex 16, the buttons get words 16 to 19 and then 0 to 3, and wordIndex ends
     * at 4. A random button becomes the answer, and every button's color and clickability are
     * reset.
     */
    private void prepareNext() {
        Log.d(TAG, "wordIndex before replacing words: " + wordIndex);
        for (Button button : buttons) {
            if (wordIndex >= soundWordsSelected.size()) {
                wordIndex = 0;
            }
            button.setText(soundWordsSelected.get(wordIndex++));
            button.setBackgroundColor(BUTTON_DEFAULT_COLOR);
            button.setClickable(true);
        }
        Log.d(TAG, "wordIndex after replacing words: " + wordIndex);
        int index = random.nextInt(buttons.size());
        Log.d(TAG, "random index selected for correct answer is: " + index);
        playedSound = buttons.get(index).getText().toString();
        Log.d(TAG, "the word from the index is: " + playedSound);

        // loopSwitch is null during onCreate, because loadLoopSwitch runs after the first deal, so
        // the first round plays once.
        if (loopSwitch != null && loopSwitch.isChecked()) {
            loopSound();
        } else {
            playSound();
        }
        label.setText(currentLanguageEnglish ? R.string.select_answer : R.string.select_answer_heb);
    }

    /**
     * Underscores become spaces and the first letter is upper-cased: "good_morning" shows as "Good
     * morning".
     */
    private String convertToShow(String s) {
        s = s.replace("_", " ");
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public void playAgain(View v) {
        Log.d(TAG, "playAgain");
        playSound();
        Log.d(TAG, "Finished playAgain");
    }

    /**
     * The timer thread calls playSound off the UI thread, so the loop and player methods share
     * this object's lock.
     */
    private synchronized void stopLoop() {
        if (loopTask != null) {
            loopTask.cancel();
        }
        if (loopTimer != null) {
            loopTimer.cancel();
        }
        stopSound();
    }

    /**
     * Restarts replay with the first play at once and then every duration + 3000 ms; a 1200 ms
     * clip repeats every 4200 ms. The period is fixed when scheduled, from the last clip started
     * before this call.
     */
    private synchronized void loopSound() {
        Log.d(TAG, "loopSound");
        if (!loopSwitch.isChecked()) {
            return;
        }
        stopLoop();
        loopTimer = new Timer();
        loopTask = new TimerTask() {
            @Override
            public void run() {
                playSound();
            }
        };
        loopTimer.schedule(loopTask, 0, duration + 3000);
        Log.d(TAG, "Finished loopSound");
    }

    /**
     * Stops and releases the player and clears the field so no released player is used again;
     * errors are only logged.
     */
    private synchronized void stopSound() {
        try {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces any playing clip with a new player for the current answer's resource and
     * records its duration for loopSound. Any exception here is logged and the round goes on
     * without sound.
     */
    private synchronized void playSound() {
        Log.d(TAG, "playSound");
        try {
            stopSound();
            Integer value = soundMapSelected.get(playedSound);
            Log.d(TAG, "Sound ID by word is: " + value);
            mPlayer = MediaPlayer.create(this, value);

            duration = mPlayer.getDuration();
            mPlayer.start();
            Log.d(TAG, "Sound started");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "Finished playSound");
    }

    /**
     * Starts loading a rewarded video; it is shown from onRewardedVideoAdLoaded once loading ends.
     */
    public void bonus(View v) {
        Log.d(TAG, "bonus");
        Toast.makeText(this, "Video loading...", Toast.LENGTH_SHORT).show();
        loadRewardedVideoAd();
        Log.d(TAG, "Finished bonus");
    }

    /**
     * The flag is set before the video exists so a pause during loading is already passed to the
     * ad; loading runs asynchronously, so the logged isLoaded value is read before it ends.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
        isInVideoAdMode = true;
        Log.d(TAG, "Is loaded: " + mRewardedVideoAd.isLoaded());
    }

    /**
     * Builds a mailto intent whose body lists the current option buttons and a statistics table
     * that includes today's live row. A chooser opens only if some app resolves the intent;
     * otherwise a toast reports it.
     */
    public void reportABug(View v) {
        Log.d(TAG, "reportABug");

        String[] TO = {"support@mail.example"};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_CC, CC);


        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug Report in Hearing Training");

        StringBuilder emailBody = new StringBuilder();
        emailBody.append("Dear Hearing Training,\n\nWe are enjoying using your app!");
        emailBody.append("\nBut we found a bug in your app (Type here what you think): \n\n");
        emailBody.append("\n");
        emailBody.append("\n\nOption Buttons:\n");
        for (Button b : buttons) {
            emailBody.append(b.getText());
            emailBody.append("\n");
        }
        emailBody.append("\n\n");
        loadStatisticsValues();
        // Each series is split on the delimiter, giving four parallel arrays with one element per
        // day for the table.
        emailBody.append(StatisticsActivity.generateChart(seriesDate.split(seriesDelimiter), seriesCorrect.split(seriesDelimiter), seriesIncorrect.split(seriesDelimiter), seriesGrade.split(seriesDelimiter)));
        emailBody.append("\nThanks.");

        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        Log.d(TAG, "Added the body: " + emailBody.toString());
        String emailAppChooser = "Send Email Using: ";

        try {
            if (emailIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(emailIntent, emailAppChooser));
                Log.d(TAG, "Finished sending email...");
            } else {
                Log.d(TAG, "There is no activity that can handle it.");
                Toast.makeText(this, "Failed to get email client.", Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Failed sending email");
        }
    }

    /**
     * One Latin letter per Hebrew base letter, plus underscore to space; final forms are not here,
     * since replacePostfix adds them by position.
     */
    private static Map<Character, Character> loadLettersMap() {
        Map<Character, Character> hebrewLetters = new HashMap<>();
        hebrewLetters.put('a', 'א');
        hebrewLetters.put('b', 'ב');
        hebrewLetters.put('g', 'ג');
        hebrewLetters.put('d', 'ד');
        hebrewLetters.put('h', 'ה');
        hebrewLetters.put('v', 'ו');
        hebrewLetters.put('z', 'ז');
        hebrewLetters.put('j', 'ח');
        hebrewLetters.put('t', 'ט');
        hebrewLetters.put('i', 'י');
        hebrewLetters.put('k', 'כ');
        hebrewLetters.put('l', 'ל');
        hebrewLetters.put('m', 'מ');
        hebrewLetters.put('n', 'נ');
        hebrewLetters.put('s', 'ס');
        hebrewLetters.put('e', 'ע');
        hebrewLetters.put('p', 'פ');
        hebrewLetters.put('c', 'צ');
        hebrewLetters.put('q', 'ק');
        hebrewLetters.put('r', 'ר');
        hebrewLetters.put('f', 'ש');
        hebrewLetters.put('x', 'ת');
        hebrewLetters.put('_', ' ');
        return hebrewLetters;
    }


    /**
     * The amount comes from the reward item and lowers the X count through rewardUser, which stops
     * at zero.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        Toast.makeText(this, "Rewarded! " + rewardItem.getAmount() + " Xs reduced!", Toast.LENGTH_SHORT).show();
        rewardUser(rewardItem.getAmount());
        //enable buttons after viewing
        enableButtons(true);
    }

    /**
     * Leaving the app, closing the video or failing to load all end ad mode and give back the
     * controls disabled when the video was shown.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "onRewardedVideoAdLeftApplication");
        isInVideoAdMode = false;
        enableButtons(true);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed");
        isInVideoAdMode = false;
        enableButtons(true);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Toast.makeText(this, "Video failed to load, try again later.", Toast.LENGTH_SHORT).show();
        isInVideoAdMode = false;
        enableButtons(true);
    }

    /**
     * Shows the video as soon as it loads and blocks taps on the quiz until a close, leave,
     * failure or reward callback enables them again.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "onRewardedVideoAdLoaded");
        mRewardedVideoAd.show();
        //disable clicks while the video is shown
        enableButtons(false);
        isInVideoAdMode = true;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");

    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "onRewardedVideoStarted");

    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d(TAG, "onRewardedVideoCompleted");

    }

    public void loopTouch(View v){

    }

    /**
     * Releases the ad and the media player before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(this);
        }
        stopSound();
        isInVideoAdMode = false;
        super.onDestroy();
    }
}
