package veldanor.net.cut;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import veldanor.net.cut.activity.ImageCutSelectActivity;
import veldanor.net.cut.activity.MainActivity;
import veldanor.net.cut.example.Start;
import veldanor.net.cut.util.SharedPreferencesHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the reader, opened at the second of today's cuts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReaderTest {
    private ImageCut cut;

    @Before
    public void start() {
        Start.startApp();
        cut = Cuts.cut("r", 0, true, false);
        cut.preReadPos = 1;
        ImageCutList.globalImageCutMap.put("x", Cuts.cut("x", 0, true, false));
        ImageCutList.globalImageCutMap.put("r", cut);
        ImageCutList.todayImageCuts.add("x");
        ImageCutList.todayImageCuts.add("r");
    }

    private ActivityController<MainActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent.putExtra(ImageCutSelectActivity.CURRENT_PAGE, 1)).setup();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pagerSeekBarAndIntroFollowEachOtherAndLastPageFinishesTheCut() {
        MainActivity reader = open().get();
        ViewPager pager = reader.findViewById(R.id.activity_main_image_cut_select_vp);
        SeekBar seekBar = reader.findViewById(R.id.activity_main_seekbar);
        TextView intro = reader.findViewById(R.id.activity_main_image_cut_brief_intro);
        assertEquals("r", reader.getSupportActionBar().getTitle());

        pager.setCurrentItem(0);
        assertEquals(0, seekBar.getProgress());
        assertEquals("r page 2", intro.getText().toString());
        assertFalse(cut.hasFinished);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(cut.hasFinished);

        idle();
        assertFalse(reader.getSupportActionBar().isShowing());
        tap(pager);
        assertTrue(reader.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // The bars hide by themselves after five seconds; the next tap shows them again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(reader.getSupportActionBar().isShowing());
        tap(pager);
        assertTrue(reader.getSupportActionBar().isShowing());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }

    @Test
    public void reopensAtLastReadPageAndUpSavesTheNewOne() {
        ActivityController<MainActivity> controller = open();
        MainActivity reader = controller.get();
        ViewPager pager = reader.findViewById(R.id.activity_main_image_cut_select_vp);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, ((SeekBar) reader.findViewById(R.id.activity_main_seekbar)).getProgress());
        assertEquals("r page 3", Start.text(pager.getRootView(), R.id.activity_main_image_cut_brief_intro));
        assertTrue(Cuts.shows(pager.getRootView(), "已定位上次阅读进度"));

        pager.setCurrentItem(0);
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, SharedPreferencesHelper.readAllImageCutsFromSP(reader).get("r").preReadPos);
    }
}
