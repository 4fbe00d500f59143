/*
 * Home screen that shows three pages of today's film covers in a ViewPager, with a bottom image
 * behind them that follows the current page. onCreate loads the entry map through
 * SharedPreferencesHelper, shows a loading dialog and obtains storage permission before starting
 * DownloadService. It also registers UpdateUIBCR, whose callback posts messages to a Handler that
 * builds either the normal pager UI or the no-wifi UI. onStart starts a change of entries when the
 * stored date is a different day. onDestroy writes the map back and unregisters the receiver. The
 * UI reads the static todayImageCuts and globalImageCutMap while holding the ImageCutList.class
 * lock.
 */
package veldanor.net.cut.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import veldanor.net.cut.ImageCut;
import veldanor.net.cut.ImageCutList;
import veldanor.net.cut.R;
import veldanor.net.cut.broadcast.UpdateUIBCR;
import veldanor.net.cut.service.DownloadService;
import veldanor.net.cut.util.DateUtil;
import veldanor.net.cut.util.SharedPreferencesHelper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static veldanor.net.cut.ImageCutList.globalImageCutMap;
import static veldanor.net.cut.ImageCutList.todayImageCuts;

/**
 * 剪接图片选择界面活动类
 */
public class ImageCutSelectActivity extends AppCompatActivity {
    /**
     * The center frame is 80% of the screen width, and its height keeps the screen's aspect ratio
     * (see setCenterFrame).
     */
    private final float centerFrameScale = 0.8f;
    /**
     * The cover area takes 60% of the center frame's height.
     */
    private final float coverImageHeightScale = 0.6f; //封面图片的高度比例
    private static final int INIT_ABNORMAL_UI = 0; //初始化异常界面
    private static final int INIT_NORMAL_UI = 1; //初始化正常界面
    public static final String CURRENT_PAGE = "current_page"; //当前页面
    private static final int REQUEST_CODE_REQUEST_PERMISSION = 1; //请求授权码
    private static final String IS_FIRST_ON_CREATE = "is_first_onCreate"; //是否第一次onCreate的键值
    /**
     * Page index from 0 to 2. It is kept across recreation and passed to MainActivity as
     * CURRENT_PAGE.
     */
    private int currentIndex = 0; //当前在哪个页面
    private ImageView[] dots; //底部小圆点
    private ViewPager viewPager;
    private SimpleDraweeView coverDraweeV; //封面图像
    private SimpleDraweeView bottomLayer; //底部图像
    private float screenScale;
    private View viewPagerView;
    private LinearLayout centerLinearLayout; //中间的圆角矩形
    private FrameLayout coverParentFrame; //封面父视图
    /**
     * Static, and replaced on every onCreate, so messages go to the handler of the newest
     * instance.
     */
    private static Handler handler; //用来改变界面的句柄
    private TextView briefIntroTxt;
    private TextView markTxt;
    private TextView titleTxt; //片名
    private List<View> coverViewList; //直接显示在viewPager里的View
    private boolean isFirstOnCreate = true; //是否第一次onCreate
    private CoverVPAdapter adapter;
    private UpdateUIBCR updateUIBCR; //用来改变界面的广播接收器
    /**
     * Set when a build message is queued and cleared at the end of initAbnormalUI and
     * initNormalUI. While it is true, further build broadcasts are dropped.
     */
    private boolean isSetting = false; //是否正在改变界面
    private ProgressDialog progressDialog;
    /**
     * setContentView runs only once, so a later build reuses the same layout and the cached
     * viewPager and bottomLayer stay valid.
     */
    private boolean isFirstSetContentView = true; //是否第一次调用setContentView()
    private UpdateUIBCR.UpdateUICallBack updateUICallBack = new UpdateUIBCR.UpdateUICallBack() {
        @Override
        public void onUpdateUI(int which) {
            // Any broadcast closes the loading dialog first.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (which == UpdateUIBCR.NO_ENOUGH_SOURCE) {
                if (handler != null && !isSetting) {
                    isSetting = true;
                    handler.sendEmptyMessage(INIT_ABNORMAL_UI);
                }
            } else if (which == UpdateUIBCR.NO_ENOUGH_UNFINISHED_IMAGE_CUT){
                // bottomLayer is set only by initNormalUI, so before the normal UI exists these
                // two messages show nothing.
                if(bottomLayer!=null) Snackbar.make(bottomLayer,"没有足够的电影资源",Snackbar.LENGTH_SHORT).show();
            }else if (which == UpdateUIBCR.NO_WIFI) {
                if(bottomLayer != null)Snackbar.make(bottomLayer, "没有WIFI网络", Snackbar.LENGTH_SHORT).show();
            }else if (which == UpdateUIBCR.COVER_READY) {
                if (handler != null && !isSetting) {
                    handler.sendEmptyMessage(INIT_NORMAL_UI);
                    isSetting = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the restored flag is false, so the map is not reloaded and no new dialog
        // is shown.
        if (savedInstanceState != null) {
            isFirstOnCreate = savedInstanceState.getBoolean(IS_FIRST_ON_CREATE);
            currentIndex = savedInstanceState.getInt(CURRENT_PAGE);
        }

        if (isFirstOnCreate) {
            if(progressDialog==null||!progressDialog.isShowing())
                progressDialog = ProgressDialog.show(this, "Loading...", "Please wait...", true, false);
            // Replaces the static map with the persisted entries, only on first creation.
            ImageCutList.globalImageCutMap = SharedPreferencesHelper.readAllImageCutsFromSP(this);
            isFirstOnCreate = false;
        }

        // Without write permission, both branches make the same request, and the fetch starts from
        // onRequestPermissionsResult. With permission, the fetch starts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_REQUEST_PERMISSION);
            }
        } else {
            DownloadService.startActonFirstFetchUrls(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Built with no Looper argument, so it binds to the thread running onCreate (the main
        // thread) and UI builds run there.
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case INIT_ABNORMAL_UI:
                        initAbnormalUI();
                        break;
                    case INIT_NORMAL_UI:
                        initNormalUI();
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered last and unregistered in onDestroy.
        initUpdateUIBCR(); //初始化UIBCR接收消息
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_REQUEST_PERMISSION) {
            // An empty result (an interrupted request) fails the length check and is treated as a
            // denial.
            if (grantResults.length == 1  &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DownloadService.startActonFirstFetchUrls(this);
            } else {
                // No broadcast comes without the permission, so the loading dialog is closed here.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                initAbnormalUI();
                Toast.makeText(this, "需要打开读写SD卡权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 异常UI
     */
    private void initAbnormalUI() {
        // The first build sets the layout; a later call reuses it.
        if (isFirstSetContentView) {
            setContentView(R.layout.activity_image_cut_select_normal);
            isFirstSetContentView = false;
        }
        SimpleDraweeView imageView = findViewById(R.id.activity_image_cut_select_no_wifi);
        assert imageView != null;
        imageView.setImageURI(Uri.parse("res:///" + R.drawable.no_wifi_cinema));
        imageView.setVisibility(View.VISIBLE);
        // Clears the guard so a later COVER_READY can build the normal UI.
        isSetting = false;
    }

    /**
     * 正常UI，显示电影选择界面
     */
    private void initNormalUI() {
        if (isFirstSetContentView) {
            setContentView(R.layout.activity_image_cut_select_normal);
            isFirstSetContentView = false;
        }

        SimpleDraweeView imageView = findViewById(R.id.activity_image_cut_select_no_wifi);
        assert imageView != null;
        // Hides the no-wifi image in case the abnormal UI was shown earlier.
        imageView.setVisibility(View.GONE);

        // Views are looked up only once.
        if (viewPager == null)
            viewPager = findViewById(R.id.activity_main_image_cut_select_vp);
        if (bottomLayer == null) {
            bottomLayer = findViewById(R.id.activity_image_cut_select_bottom_layer);
        }

        if (coverViewList != null) {
            coverViewList.clear();
        }
        // Each build creates a new page list and adapter.
        coverViewList = new ArrayList<>();
        // Uses the same lock as ImageCutList's static synchronized methods, so they cannot change
        // the map while the pages read it.
        synchronized (ImageCutList.class) {
            addViewsToVp();
        }
        adapter = new CoverVPAdapter(coverViewList);

        viewPager.setAdapter(adapter);
        synchronized (ImageCutList.class) {
            updateBottomLayer();
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // setCurDot runs before currentIndex changes, because it uses the old index to
                // disable the previous dot.
                setCurDot(position);
                currentIndex = position;
                updateBottomLayer();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // initBottomDots also resets currentIndex to 0 and enables the first dot.
        initBottomDots();
        // Cleared last, so broadcasts arriving during the build are dropped.
        isSetting = false;

    }

    /**
     * 初始化底部小圆点
     */
    private void initBottomDots() {
        LinearLayout layout = findViewById(R.id.activity_main_image_cut_ll);
        // Takes the first three children of the dot layout, one per page built in addViewsToVp.
        dots = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            assert layout != null;
            dots[i] = (ImageView) layout.getChildAt(i);
            dots[i].setEnabled(false);
            dots[i].setTag(i);
        }
        currentIndex = 0;
        dots[currentIndex].setEnabled(true);
    }

    private void setCurDot(int positon) {
        // Ignores out-of-range or unchanged positions. Moving from page 0 to 1 enables dot 1 and
        // disables dot 0.
        if (positon < 0 || positon > 2 || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(true);
        dots[currentIndex].setEnabled(false);
    }

    /**
     * 初始化UpdateUIBCR接收消息
     */
    private void initUpdateUIBCR() {
        updateUIBCR = new UpdateUIBCR();
        updateUIBCR.setUpdateUICallBack(updateUICallBack);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UpdateUIBCR.ACTION_UPDATE_UI);
        registerReceiver(updateUIBCR, intentFilter);
    }

    /**
     * 切换至当日电影页面的监听器
     */
    private View.OnClickListener centerFrameClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses currentIndex at click time, so any page's frame opens MainActivity at the page
            // now shown.
            Intent intent = new Intent(ImageCutSelectActivity.this, MainActivity.class);
            intent.putExtra(CURRENT_PAGE, currentIndex); //当前电影的下标
            startActivity(intent);
        }
    };

    private void findViews(View view) {
        // Rebinds the fields to the page just inflated; setCenterFrame and setCoverParentFrame
        // then size those views, so findViews must come first.
        coverDraweeV = view.findViewById(R.id.activity_image_cut_select_cover);
        centerLinearLayout = view.findViewById(R.id.activity_image_cut_select_center_frame);
        coverParentFrame = view.findViewById(R.id.activity_image_cut_select_cover_parent_frame);
        briefIntroTxt = view.findViewById(R.id.activity_image_cut_select_brief_intro);
        markTxt = view.findViewById(R.id.activity_image_cut_select_mark);
        titleTxt = view.findViewById(R.id.activity_image_cut_select_title);
    }

    /**
     * 增加viewpager的子图
     */
    private void addViewsToVp() {
        LayoutInflater layoutInflater = getLayoutInflater();
        // Three pages are always built. Pages past todayImageCuts.size() keep the layout's
        // defaults with no cover or text; with two names, page 2 stays blank.
        for (int i = 0; i < 3; i++) {
            // With a non-null root, inflate attaches the content to that new FrameLayout and
            // returns the FrameLayout, so each page is its own wrapper.
            viewPagerView = layoutInflater.inflate(R.layout.content_image_cut_select, new FrameLayout(this));
            findViews(viewPagerView);
            setCenterFrame();
            setCoverParentFrame();
            if (i < todayImageCuts.size()) {
                String name = todayImageCuts.get(i);
                ImageCut coverBean= globalImageCutMap.get(name);
                // With DISK_CACHE as the lowest permitted level, a cover is taken only from memory
                // or disk cache and is never fetched from the network.
                ImageRequest coverRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverBean.cover))
                        .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE).build();
                // Passing the old controller lets Fresco reuse it instead of building a new one.
                DraweeController coverController = Fresco.newDraweeControllerBuilder().setImageRequest(coverRequest).setOldController(coverDraweeV.getController()).build();
                coverDraweeV.setController(coverController);
                briefIntroTxt.setText(coverBean.comments);
                // A mark of 8.5 shows as 8.5分.
                markTxt.setText(coverBean.mark + "分");
                titleTxt.setText(coverBean.name);
            }
            centerLinearLayout.setOnClickListener(centerFrameClick); //为centerLinearLayout添加监听器
            coverViewList.add(viewPagerView);
        }
    }

    /**
     * 更新底部图像
     */
    private void updateBottomLayer() {
        // An index past today's list, or a name missing from the map, leaves the bottom image
        // unchanged.
        if (currentIndex < todayImageCuts.size()) {
            String name = todayImageCuts.get(currentIndex);
            if (globalImageCutMap.containsKey(name)) {
                ImageCut coverBean = globalImageCutMap.get(name);
                ImageRequest bottomLayerRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverBean.cover)).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.DISK_CACHE).build();
                DraweeController bottomLayerController = Fresco.newDraweeControllerBuilder().setImageRequest(bottomLayerRequest).setOldController(bottomLayer.getController()).build();
                bottomLayer.setController(bottomLayerController);
            }
        }
    }

    /**
     * 设置图像居中框
     */
    private void setCenterFrame() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Height over width. On a 1080x1920 screen, the ratio is about 1.778, so the frame is 864
        // wide and 1536 tall.
        screenScale = (float) height / width;
        ViewGroup.LayoutParams para = centerLinearLayout.getLayoutParams();
        para.height = (int) (width * centerFrameScale * screenScale);
        para.width = (int) (width * centerFrameScale);
        centerLinearLayout.setLayoutParams(para);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists only from API 21.
            centerLinearLayout.setElevation(20);
        }
    }

    /**
     * 设置图像居中框的父框架
     */
    private void setCoverParentFrame() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        screenScale = (float) height / width;
        ViewGroup.LayoutParams para = coverParentFrame.getLayoutParams();
        // On the same 1080x1920 screen: 864 wide, and 1536*0.6 = 921.6, truncated to 921 tall.
        para.height = (int) (width * centerFrameScale * screenScale * coverImageHeightScale);
        para.width = (int) (width * centerFrameScale);
        coverParentFrame.setLayoutParams(para);
    }

    /**
     * Serves prebuilt page views: each view is its own key object, instantiateItem adds it to the
     * container and destroyItem removes it.
     */
    private class CoverVPAdapter extends PagerAdapter {
        private List<View> coverViewList;

        public CoverVPAdapter(List<View> coverViewList) {
            this.coverViewList = coverViewList;
        }

        @Override
        public int getCount() {
            return coverViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(coverViewList.get(position));
            return coverViewList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping the
            // old ones.
            return PagerAdapter.POSITION_NONE;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved so that recreation skips the map reload and returns to the same page.
            outState.putBoolean(IS_FIRST_ON_CREATE, isFirstOnCreate);
            outState.putInt(CURRENT_PAGE, currentIndex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt(CURRENT_PAGE);
            isFirstOnCreate = savedInstanceState.getBoolean(IS_FIRST_ON_CREATE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Date preDate = SharedPreferencesHelper.getDateFromSP(this);
        Date currentDate = new Date();
        // A stored time of 0 is treated as no date yet, and only today's date is saved.
        if (preDate.getTime() == 0) {
            SharedPreferencesHelper.writeDateToSP(this, currentDate);
        } else if (!DateUtil.isSameDate(preDate, currentDate)){
            if (progressDialog == null || !progressDialog.isShowing())
                progressDialog = ProgressDialog.show(this, "切换影片中...", "请稍等...");
            SharedPreferencesHelper.writeDateToSP(this, currentDate);
            DownloadService.startActionChangeImageCuts(this);
        }

    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of finishing, so this activity stays alive.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // The map is written before the receiver is unregistered, and the dialog is dismissed so
        // it is not left attached to a destroyed window.
        SharedPreferencesHelper.writeAllToSP(this,ImageCutList.globalImageCutMap);
        unregisterReceiver(updateUIBCR);
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();
    }
}
