/*
 * Displays the images of one image cut, chosen by its index in ImageCutList.todayImageCuts, as
 * swipeable pages, and keeps a ViewPager, a SeekBar and a brief intro text in step. The page index
 * flows both ways: swiping updates the seek bar through ViewPagerChangeListener, dragging the seek
 * bar moves the pager through SeekBarListener, and both paths store the index in preReadPos. A
 * single tap toggles the action bar and seek bar, which hide again on their own, and the intro
 * text shows only while they are hidden. On destroy the reached position is written back to the
 * shared ImageCut and persisted.
 */
package veldanor.net.cut.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import veldanor.net.cut.ImageCut;
import veldanor.net.cut.ImageCutList;
import veldanor.net.cut.R;
import veldanor.net.cut.fragment.SlidePageFragment;
import veldanor.net.cut.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the images of one image cut page by page, with a seek bar and a brief intro.
 */
public class MainActivity extends AppCompatActivity {
    private TextView briefIntroTxt;
    private SeekBar seekBar;

    /**
     * Holds the state the last toggle asked for; hide() and show() set it at once, before their
     * delayed runnables run, so a quick second tap reverses the first.
     */
    private boolean isActionBarVisible;

    private ViewPager viewPager;
    private GestureDetector tapGestureDetector;
    /**
     * Index into ImageCutList.todayImageCuts; every lookup of the current ImageCut goes through
     * the name stored at this index.
     */
    private int currentImageCutIndex = 0;
    /**
     * Also mirrors the seek bar progress; reaching imageList.size() - 1 marks the cut finished.
     */
    private int preReadPos = 0; // record the image cut is read to which position
    /**
     * Image keys from the cut's sourceUrls, in the map's iteration order; page i shows
     * imageList.get(i), and the brief intro is looked up by the same key.
     */
    private List<String> imageList = new ArrayList<>();

    /**
     * One handler posts both runnables, so removeCallbacks can cancel a pending show or hide
     * before the other is posted.
     */
    private final Handler hideHandler = new Handler();
    private static final String PRE_READ_POSITION = "pre_read_position";
    private static final int UI_ANIMATION_DELAY = 100;

    /**
     * Hides the action bar and seek bar, then reveals the intro text 100 ms later, so the text
     * takes the place of the bars.
     */
    private final Runnable hidePartRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // The delayed hide posts this directly, so the flag is cleared here as well as in hide().
            isActionBarVisible = false;
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            if (seekBar != null) {
                seekBar.setVisibility(View.INVISIBLE);
            }
            briefIntroTxt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    briefIntroTxt.setVisibility(View.VISIBLE);
                }
            }, UI_ANIMATION_DELAY);
        }
    };

    /**
     * Shows the bars, hides the intro text after 100 ms, and schedules an automatic hide after
     * 2500 * 2 = 5000 ms, so the bars stay up five seconds unless tapped away first. It leaves
     * isActionBarVisible alone because show() already set it.
     */
    private final Runnable showPartRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            if (seekBar != null) {
            seekBar.setVisibility(View.VISIBLE);
            }
            briefIntroTxt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    briefIntroTxt.setVisibility(View.INVISIBLE);
                }
            }, UI_ANIMATION_DELAY);
            delayedHide(2500 * 2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // for saving and restoring activity state when system shutdown
        currentImageCutIndex = getIntent().getIntExtra(
                ImageCutSelectActivity.CURRENT_PAGE,
                0);
        initPreReadPos();

        if (savedInstanceState != null) {
            currentImageCutIndex = savedInstanceState.getInt(ImageCutSelectActivity.CURRENT_PAGE);
            preReadPos = savedInstanceState.getInt(MainActivity.PRE_READ_POSITION);
        }

        // Show the Up button in action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(ImageCutList.todayImageCuts.get(currentImageCutIndex));
        }

        // initList() must run before initViews(), because the seek bar maximum comes from
        // imageList.size(); with 10 images the max is 9, matching pager positions 0 to 9.
        initList();

        initViews();
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());
        pagerAdapter.addAll(imageList);
        viewPager.setAdapter(pagerAdapter);

        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        viewPager.addOnPageChangeListener(new ViewPagerChangeListener());

        isActionBarVisible = false;

        tapGestureDetector = new GestureDetector(this, new TapGestureListener());
        // sent the touch event in SlidePageFragment to MainActivity
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                // Returning false lets the ViewPager still handle every event, so swiping keeps
                // working while taps are only observed here.
                return false;
            }
        });

        // Locate the position user has read
        viewPager.setCurrentItem(preReadPos);
        // The seek bar and intro are set directly as well, so they show the restored position
        // without depending on the pager's callbacks.
        seekBar.setProgress(preReadPos);
        Snackbar.make(viewPager, "已定位上次阅读进度", Snackbar.LENGTH_SHORT).show();
        setBriefIntroTxt(preReadPos);
    }

    /**
     * Only the keys of sourceUrls are taken; the Boolean values are not used here.
     */
    private void initList() {
        for (Map.Entry<String, Boolean> entry: ImageCutList.globalImageCutMap
                .get(ImageCutList.todayImageCuts.get(currentImageCutIndex)).sourceUrls.entrySet()) {
            imageList.add(entry.getKey());
        }
    }

    /**
     * Reads the position last saved on the shared ImageCut for the current index; onDestroy writes
     * it back.
     */
    private void initPreReadPos() {
        String name = ImageCutList.todayImageCuts.get(currentImageCutIndex);
        preReadPos =ImageCutList.globalImageCutMap.get(name).preReadPos;
    }

    private void initViews() {
        viewPager = findViewById(R.id.activity_main_image_cut_select_vp);
        seekBar = findViewById(R.id.activity_main_seekbar);
        briefIntroTxt = findViewById(R.id.activity_main_image_cut_brief_intro);

        if (seekBar != null) {
            seekBar.setMax(imageList.size() - 1);
        }
    }

    private void toggle() {
        if (isActionBarVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Hide the some parts of activity, like action bar, partially not others.
     */
    private void hide() {
        isActionBarVisible = false;
        // Cancelling a pending show means a tap during the 100 ms delay cannot leave the bars
        // visible after a hide.
        hideHandler.removeCallbacks(showPartRunnable);
        hideHandler.postDelayed(hidePartRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Show the hidden parts of activity.
     */
    private void show() {
        isActionBarVisible = true;
        hideHandler.removeCallbacks(hidePartRunnable);
        hideHandler.postDelayed(showPartRunnable, UI_ANIMATION_DELAY);
    }

    /**
     * Schedules a call to hide() in delayMillis, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Removing first keeps only one hide pending, so the 5000 ms hide from showPartRunnable is
        // replaced rather than added to.
        hideHandler.removeCallbacks(hidePartRunnable);
        hideHandler.postDelayed(hidePartRunnable, delayMillis);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the bars 100 ms after creation, so reading starts with the bars hidden and the
        // intro visible.
        delayedHide(UI_ANIMATION_DELAY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saves the two values that onCreate and onRestoreInstanceState read back under the
            // same keys.
            outState.putInt(ImageCutSelectActivity.CURRENT_PAGE, currentImageCutIndex);
            outState.putInt(MainActivity.PRE_READ_POSITION, preReadPos);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentImageCutIndex = savedInstanceState.getInt(ImageCutSelectActivity.CURRENT_PAGE);
            preReadPos = savedInstanceState.getInt(MainActivity.PRE_READ_POSITION);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public class SlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<String> list = new ArrayList<>();

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment is built from the image key at its position; the state adapter
            // may destroy and rebuild fragments as the user pages.
            return SlidePageFragment.newInstance(list.get(position));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public void addAll(List<String> picList) {
            // Keeps the given list itself rather than a copy, so the adapter shares the activity's
            // imageList.
            list = picList;
        }
    }

    /**
     * Listener of ViewPager change events
     */
    private class ViewPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Setting progress calls SeekBarListener with fromUser false, which updates preReadPos
            // without moving the pager again.
            seekBar.setProgress(position);

            // Set the corresponding brief intro of certain page
            setBriefIntroTxt(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Listener of Seekbar change events
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags move the pager; progress set from onPageSelected skips this, which
            // stops the two listeners from calling each other in a loop.
            if (fromUser) {
                viewPager.setCurrentItem(progress);
            }
            preReadPos = progress;

            // Declare the end of image cut
            if (preReadPos == imageList.size() - 1) {
                String imageCutName = ImageCutList.todayImageCuts.get(currentImageCutIndex);
                ImageCut imageCut = ImageCutList.globalImageCutMap.get(imageCutName);
                imageCut.hasFinished = true;

                ImageCutList.globalImageCutMap.setValueAt(
                        ImageCutList.globalImageCutMap.indexOfKey(imageCutName), imageCut);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Listener of Gesture detection
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap arrives only after the double-tap timeout, so one tap toggles
            // the bars exactly once.
            toggle();
            return false;
        }
    }

    /**
     * Set the brief intro based on exact image being displayed.
     *
     * @param position index of the displayed image
     */
    private void setBriefIntroTxt(int position) {
        ImageCut imageCut = ImageCutList.globalImageCutMap
                .get(ImageCutList.todayImageCuts.get(currentImageCutIndex));
        // briefIntro is keyed by the image key, not by page position.
        briefIntroTxt.setText(imageCut.briefIntro.get(imageList.get(position)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button closes this activity, and onDestroy then saves the progress.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Save the image cut reading progress.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Progress is saved here, so it holds whatever preReadPos reached last, including a value
        // restored from saved state.
        String imageCutName = ImageCutList.todayImageCuts.get(currentImageCutIndex);
        ImageCut imageCut = ImageCutList.globalImageCutMap.get(imageCutName);
        imageCut.preReadPos = preReadPos;

        ImageCutList.globalImageCutMap.setValueAt(
                ImageCutList.globalImageCutMap.indexOfKey(imageCutName), imageCut);

        // Persists the updated cut through SharedPreferencesHelper so the reading position
        // outlives the process.
        SharedPreferencesHelper.writeToSP(this, imageCut);
    }
}    // end of class
