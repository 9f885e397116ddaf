/*
 * Runs the collage editor screen. It sizes a square canvas from the display, builds a grid collage
 * view in the root layout, and swaps editing fragments (album picker, styles, text, stickers,
 * result) into one container, recording the active one in the static CollageState. Picked photos
 * are animated into a preview strip, then decoded into the parallel CollageState.imageBitmaps and
 * imageUris slots and pushed into the collage view at the same index. Dragging, the popup menu and
 * external editor results all read and write those same slots. Saving renders the collage to a
 * 1024 by 1024 bitmap, writes it on a background thread and opens a result fragment, which may
 * show an interstitial. A timer and a main-thread handler drive banner reloads and loading-overlay
 * timeouts, and back presses are routed by the class of the current fragment.
 */
package com.melrafen.photocollage;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melrafen.photocollage.classes.CollageLayout;
import com.melrafen.photocollage.classes.CollageView2;
import com.melrafen.photocollage.classes.FancyCollageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenjoy.common.ads.InterstitialAdManager;
import com.zentertain.common.ui.ProgressWheel;
import com.zentertain.common.util.ActivityTracker;
import com.zentertain.common.util.AppState;
import com.zentertain.common.util.DrawerActions;
import com.zentertain.common.util.ImageUtils;
import com.zentertain.common.util.ViewUtils;
import com.zentertain.common.utils.AppUtils;

import net.zenjoy.photocollage4.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the drawer rows, the receiver of grid cell taps and long presses
 * from the collage view, and the listener for interstitial loading and finishing.
 */
@SuppressLint("ResourceAsColor")
public class MainActivity extends FragmentActivity implements View.OnClickListener,
		CollageLayout.OnGridItemListener, InterstitialAdManager.Listener {
	/**
	 * Set to the newest instance in onCreate, so other code reaches the live activity through this
	 * static field.
	 */
	public static MainActivity instance = null;
	/**
	 * Built in onCreate and null before it runs; every image display call in this class passes it
	 * to get stub, empty and error images, memory and disk caching, EXIF rotation and RGB_565
	 * decoding.
	 */
	public static DisplayImageOptions imageOptions = null;
	/**
	 * Computed once when the class loads, from the external storage root; both the standalone
	 * editor output and SaveTask write into this folder.
	 */
	private static final String photoDir = Environment.getExternalStorageDirectory().toString() + "/PhotoCollage4";

	/**
	 * onActivityResult checks this code before the 8192-based range of grid edit codes, so it is
	 * never taken for a grid slot edit.
	 */
	private static final int REQUEST_MAIN_PHOTOEDITOR = 12288;

	private DrawerLayout drawerLayout;

	View topBar;
	TextView topText;
	View topMenu;
	View menuView;
	/**
	 * Static, so it keeps its value when the activity is recreated; only the first onResume with
	 * ads enabled shows the full-screen loading view.
	 */
	private static boolean firstLaunch = true;

	public View moreAppView;
	public View popupMenu;
	FrameLayout fragmentContainer;
	/**
	 * Width and height of the popup background bitmap, read once and used only to keep the popup
	 * menu on screen.
	 */
	int popupWidth;
	int popupHeight;

	/**
	 * Floating copy of the dragged cell, moved by onDragMove.
	 */
	public ImageView dragImage;
	/**
	 * Outline left over the source cell's screen position while a drag runs.
	 */
	public ImageView dragBorderImage;
	/**
	 * Highlight placed over the cell currently under the finger.
	 */
	public ImageView dragShadowImage;
	/**
	 * Cell being dragged; null when no drag runs, and onDragDrop skips the swap in that case.
	 */
	public ImageView dragSource;
	/**
	 * Cell under the finger on the last move, or null.
	 */
	public ImageView dragTarget;

	/**
	 * Covers the screen while SaveTask writes the collage.
	 */
	View fullscreenMask;

	/**
	 * Loading view shown on first launch; handler message 2 or onAdFinished hides it.
	 */
	public View fullscreenLoad;

	/**
	 * Shown with the ad progress wheel while an interstitial loads.
	 */
	public View fullscreenLoadAd;
	View adBanner;
	TextView adLoadingText;
	ProgressWheel progressWheel;

	public ProgressWheel adProgressWheel;

	/**
	 * Set by every onActivityResult; while true, openResult shows no interstitial, and onResume
	 * clears it once instead of showing one.
	 */
	public boolean resultReceived = false;

	/**
	 * Looked up by the highest filled slot in closeGalleryPreview: if slot 2 is the highest
	 * filled, grid id gridIndexes[2], which is 3, is applied.
	 */
	public static final int[] gridIndexes = { 0, 1, 3, 11, 22, 42, 48, 56, 62,
			58, };

	int pendingIndex = 0;

	View galleryMenu;
	HorizontalScrollView previewScroll;
	LinearLayout previewContainer;
	TextView previewCountText;
	ImageView galleryAnimImage;

	/**
	 * Number of items in the preview strip; also the upper bound for the slot scans in
	 * onPreviewLoaded and updatePreviewCount.
	 */
	int previewCount = 0;
	/**
	 * Strip item, and so slot, that the next picked photo fills.
	 */
	int selectedPreview = 0;

	/**
	 * Checked and cancelled at the start of animatePreviewToGrid when running.
	 */
	AnimatorSet previewAnimator = new AnimatorSet();

	/**
	 * Five banners form a fallback chain: the timer reloads A, each failure loads the next one,
	 * and a success hides the others so only one shows.
	 */
	public AdView adBannerA = null;
	public AdView adBannerB = null;
	public AdView adBannerC = null;
	public AdView adBannerD = null;
	public AdView adBannerE = null;

	MoreAppAdapter moreAppAdapter = null;
	ListView moreAppList = null;
	/**
	 * Shared by the periodic banner reload and the ten-second interstitial timeout; onDestroy
	 * cancels it.
	 */
	Timer timer = new Timer();

	/**
	 * Runs on the timer's own thread, so it only posts message 1 and leaves the banner request to
	 * the main-thread handler.
	 */
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	/**
	 * Created while the activity is built on the main thread, so it runs there. Each code acts
	 * only while a session is active and is dropped otherwise: 1 reloads banner A, 2 hides the
	 * first-launch view, 3 marks the interstitial as timed out.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (InterstitialAdManager.sessionActive) {
				if (msg.what == 1) {
					adBannerA.loadAd(new AdRequest.Builder().build());
				} else if (msg.what == 2) {
					fullscreenLoad.setVisibility(View.GONE);
				} else if (msg.what == 3) {
					InterstitialAdManager.timedOut = true;
					InterstitialAdManager.onLoadTimeout();
				}
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Must come before the view lookups below, which all read this layout.
		setContentView(R.layout.activity_main);
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.ic_stub)
				.showImageForEmptyUri(R.mipmap.ic_empty)
				.showImageOnFail(R.mipmap.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Must happen before any displayImage call, including those in the preview strip.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		fragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);

		topBar = findViewById(R.id.main_top);
		topText = (TextView)findViewById(R.id.main_top_text_view);
		topMenu = findViewById(R.id.main_top_menu);

		menuView = findViewById(R.id.main_menu_view);

		popupMenu = findViewById(R.id.main_pop_menu);
		dragImage = (ImageView)findViewById(R.id.main_drag_image_view);
		dragBorderImage = (ImageView)findViewById(R.id.main_drag_border_image_view);
		dragShadowImage = (ImageView)findViewById(R.id.main_drag_shadow_image_view);

		fullscreenMask = findViewById(R.id.fullscreen_mask_view);
		fullscreenLoad = findViewById(R.id.fullscreen_load_view);
		fullscreenLoadAd = findViewById(R.id.fullscreen_load_ad_view);
		adBanner = findViewById(R.id.ad_banner);
		adLoadingText = (TextView)findViewById(R.id.title_ad_loading_0);

		progressWheel = (ProgressWheel)findViewById(R.id.progress_wheel);
		// Both wheels stay idle until a save or an ad load starts them.
		progressWheel.stopSpinning();

		adProgressWheel = (ProgressWheel)findViewById(R.id.ad_progress_wheel);
		adProgressWheel.stopSpinning();

		// Stays hidden until onGridItemMenu places and shows it.
		popupMenu.setVisibility(View.GONE);

		giftButton = (ImageButton)findViewById(R.id.main_top_gift_button);

		// initLayoutMetrics must run first: it sets the canvas size and clears collageView and
		// collageContainer, so setGridLayout(0) always builds a fresh view.
		initDrawer();
		initLayoutMetrics();
		setGridLayout(0);
		// Replaces the 0 just stored by setGridLayout; the view itself keeps grid 0.
		CollageState.selectedGridId = -1;
		initPreviewViews();
		initAds();
		initMoreApps();
		// Asked for last, once the screen is built; the result is not checked here.
		requestStoragePermission();
	}

	/**
	 * Fills the promotional list once at start-up; the list view stays hidden until onButtonLock
	 * shows its panel.
	 */
	private void initMoreApps() {
		moreAppView = findViewById(R.id.main_more_app_view);
		moreAppList = (ListView)findViewById(R.id.main_more_app_list_view);

		moreAppAdapter = new MoreAppAdapter(this, null);
		moreAppList.setAdapter(moreAppAdapter);

		moreAppAdapter.setItems(CollageAppsHelper.getPromoApps());
		moreAppAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only on API 23 or later when write access is not yet granted and the request
	 * dialog was started with code 1; onCreate ignores the result.
	 */
	private boolean requestStoragePermission() {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			ret = true;
		}
		return ret;
	}

	/**
	 * The drawer stays locked closed so an edge swipe cannot open it; onButtonMaterialMenu opens
	 * it, the opened callback unlocks it so it can be swiped shut, and the closed callback locks
	 * it again.
	 */
	private void initDrawer() {
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

		drawerLayout.setScrimColor(getResources().getColor(R.color.black70));
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// keep focus from jumping to any component under the drawer
		drawerLayout.setFocusableInTouchMode(true);

		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {

			}

			@Override
			public void onDrawerStateChanged(int arg0) {

			}

			@Override
			public void onDrawerOpened(View drawerView) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		});

		findViewById(R.id.linear_layout_drawer_photoeditor).setOnClickListener(this);
		findViewById(R.id.linear_layout_drawer_instasquare).setOnClickListener(this);
		findViewById(R.id.linear_layout_drawer_help).setOnClickListener(this);
		findViewById(R.id.linear_layout_drawer_rate).setOnClickListener(this);
	}

	/**
	 * The popup background is decoded only to read its size. The resulting square canvas is stored
	 * in CollageState for every collage view built later.
	 */
	private void initLayoutMetrics() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		CollageState.screenWidth = displayMetrics.widthPixels;
		CollageState.screenHeight = displayMetrics.heightPixels;

		Bitmap popupBg = BitmapFactory.decodeResource(getResources(),
				R.drawable.popup_menu_bg);
		popupWidth = popupBg.getWidth();
		popupHeight = popupBg.getHeight();

		// editing area: 500/800 of the display height, capped by the display width
		double screenRatio = 500.0f / 800.0f;
		// Example: on a 1080 by 1920 phone this gives 1200, the width cap wins and baseSize is
		// 1080; on a tablet it becomes 864.
		double spaceWidth = screenRatio * CollageState.screenHeight;
		double baseSize = Math.min(spaceWidth, CollageState.screenWidth);

		if (CollageState.isTablet(this)) {
			baseSize *= 0.8;
		}

		CollageState.baseSize = (int)baseSize;
		CollageState.canvasWidth = CollageState.baseSize;
		CollageState.canvasHeight = CollageState.baseSize;

		CollageState.emptyCellBitmap = BitmapFactory.decodeResource(getResources(),
				R.mipmap.add_image);
		CollageState.fancyEmptyCellBitmap = BitmapFactory.decodeResource(getResources(),
				R.mipmap.add_image_fancy);

		// MainPagerFragment is the first current fragment, so a back press at start sends the user
		// to the home screen.
		MainPagerFragment fragment = new MainPagerFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, fragment)
				.commit();
		CollageState.currentFragment = fragment;

		// CollageState fields are static and outlive a recreated activity, so they are reset here.
		// The image slots are set to null without recycling.
		CollageState.mainActivity = this;
		CollageState.collageView = null;
		CollageState.collageContainer = null;
		for (int i = 0; i < CollageState.imageBitmaps.length; i++) {
			CollageState.imageBitmaps[i] = null;
		}
	}

	/**
	 * The count view closes the picker, which ends the photo selection flow.
	 */
	private void initPreviewViews() {
		galleryMenu = findViewById(R.id.gallery_menu_view);
		previewContainer = (LinearLayout)findViewById(R.id.preview_image_scroll_container_view);
		previewCountText = (TextView)findViewById(R.id.preview_image_text_view);
		previewScroll = (HorizontalScrollView)findViewById(R.id.preview_image_scroll_view);
		galleryAnimImage = (ImageView)findViewById(R.id.gallery_animation_image_view);

		findViewById(R.id.preview_image_count_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeGalleryPreview();
			}
		});
	}

	/**
	 * The first tick runs at once and later ones every 40 seconds; each posts message 1, which the
	 * handler acts on only while a session is active.
	 */
	private void initAds() {
		initAdViews();
		InterstitialAdManager.init(this);
		InterstitialAdManager.preload(this);
		timer.scheduleAtFixedRate(timerTask, 0, 40 * 1000);
	}

	/**
	 * Lets a newly loaded banner be the only visible one.
	 */
	private void hideAdBanners() {

		adBannerA.setVisibility(View.INVISIBLE);
		adBannerB.setVisibility(View.INVISIBLE);
		adBannerC.setVisibility(View.INVISIBLE);
		adBannerD.setVisibility(View.INVISIBLE);
		adBannerE.setVisibility(View.INVISIBLE);
	}

	/**
	 * Example: A fails, so B is requested; B loads, so all five are hidden and B is shown. A
	 * failure of E ends the chain until the next timer tick starts again at A.
	 */
	private void initAdViews() {
		adBannerA = (AdView)findViewById(R.id.ad_banner_inter_a);
		adBannerB = (AdView)findViewById(R.id.ad_banner_inter_b);
		adBannerC = (AdView)findViewById(R.id.ad_banner_inter_c);
		adBannerD = (AdView)findViewById(R.id.ad_banner_inter_d);
		adBannerE = (AdView)findViewById(R.id.ad_banner_inter_e);

		adBannerA.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				hideAdBanners();
				adBannerA.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adBannerA.setVisibility(View.INVISIBLE);
				adBannerB.loadAd(new AdRequest.Builder().build());
			}

		});

		adBannerB.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				hideAdBanners();
				adBannerB.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adBannerB.setVisibility(View.INVISIBLE);
				adBannerC.loadAd(new AdRequest.Builder().build());
			}

		});

		adBannerC.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				hideAdBanners();
				adBannerC.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adBannerC.setVisibility(View.INVISIBLE);
				adBannerD.loadAd(new AdRequest.Builder().build());
			}

		});

		adBannerD.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				hideAdBanners();
				adBannerD.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adBannerD.setVisibility(View.INVISIBLE);
				adBannerE.loadAd(new AdRequest.Builder().build());
			}

		});

		adBannerE.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				hideAdBanners();
				adBannerE.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adBannerE.setVisibility(View.INVISIBLE);
			}

		});
	}

	/**
	 * Toggles the main banner container; GONE also removes its space from the layout.
	 */
	public void showAdBanner() {
		adBanner.setVisibility(View.VISIBLE);
	}

	public void hideAdBanner() {
		adBanner.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any other keyboard state leaves hardKeyboardShown unchanged.
		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			// qwerty keyboard visible
			CollageState.hardKeyboardShown = true;
		} else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			// qwerty keyboard hidden
			CollageState.hardKeyboardShown = false;
		}
	}

	/**
	 * Snapshots the cell as drawn into an RGB_565 bitmap of the view's size; the view must be laid
	 * out, since a zero width or height makes createBitmap throw.
	 */
	public void startDrag(ImageView imageView, boolean enableRotate) {
		Bitmap bitmap = Bitmap.createBitmap(imageView.getWidth(),
				imageView.getHeight(),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		imageView.draw(canvas);
		if (bitmap == null) {
			resetDragViews();
			return;
		}

		dragSource = imageView;
		// The source is hidden so only the floating copy shows where the photo is moving.
		dragSource.setVisibility(View.INVISIBLE);
		int[] position = new int[2];
		dragSource.getLocationOnScreen(position);

		ViewGroup.LayoutParams borderParams = dragBorderImage.getLayoutParams();
		borderParams.width = imageView.getWidth();
		borderParams.height = imageView.getHeight();
		dragBorderImage.setLayoutParams(borderParams);
		dragBorderImage.setX(position[0]);
		dragBorderImage.setY(position[1]);
		dragBorderImage.setVisibility(View.VISIBLE);

		// Both values scale with screenWidth over 480. Example: at 1080 the
		// extend is 67 and the offset 33 after integer division. The drag copy shrinks by the
		// extend and shifts by the offset, so it sits about centred inside the border.
		int imageExtend = (30 * CollageState.screenWidth) / 480;
		int imageOffset = (15 * CollageState.screenWidth) / 480;

		dragImage.setImageBitmap(bitmap);
		ViewGroup.LayoutParams imageParams = dragImage.getLayoutParams();
		imageParams.width = imageView.getWidth() - imageExtend;
		imageParams.height = imageView.getHeight() - imageExtend;
		dragImage.setLayoutParams(imageParams);
		dragImage.setX(position[0] + imageOffset);
		dragImage.setY(position[1] + imageOffset);
		dragImage.setVisibility(View.VISIBLE);
	}

	/**
	 * The finger's raw screen position is tested against every collage cell except the source. The
	 * first hit becomes dragTarget, with the shadow sized and placed over it; no hit hides the
	 * shadow and clears the target. collageView must be set.
	 */
	public void onDragMove(int offsetX, int offsetY, MotionEvent event) {
		dragImage.setX(dragImage.getX() + offsetX);
		dragImage.setY(dragImage.getY() + offsetY);
		Point p = new Point((int)event.getRawX(), (int)event.getRawY());

		for (int i = 0; i < CollageState.collageView.getImageListSize(); i++) {
			ImageView imageToCheck = CollageState.collageView.getImageView(i);
			if (imageToCheck != dragSource
					&& ViewUtils.isPointInView(imageToCheck, p)) {
				dragTarget = imageToCheck;
				dragShadowImage.setVisibility(View.INVISIBLE);
				int[] position = new int[2];
				dragTarget.getLocationOnScreen(position);

				ViewGroup.LayoutParams shadowParams = dragShadowImage.getLayoutParams();
				shadowParams.width = imageToCheck.getWidth();
				shadowParams.height = imageToCheck.getHeight();
				dragShadowImage.setLayoutParams(shadowParams);
				dragShadowImage.setX(position[0]);
				dragShadowImage.setY(position[1]);
				dragShadowImage.setVisibility(View.VISIBLE);

				return;
			}
		}
		dragShadowImage.setVisibility(View.INVISIBLE);
		dragTarget = null;
	}

	/**
	 * Swaps with the first other cell under the drop point; dropping outside every other cell
	 * changes nothing. The drag views stay as they are until resetDragViews.
	 */
	public void onDragDrop(MotionEvent event) {
		Point p = new Point((int)event.getRawX(), (int)event.getRawY());
		// Position i in the collage view's image list is the same slot i in imageBitmaps and
		// imageUris. The source's slot comes from its Integer tag. Swapping both arrays keeps each
		// bitmap paired with its uri.
		for (int i = 0; i < CollageState.collageView.getImageListSize(); i++) {
			ImageView imageToCheck = CollageState.collageView.getImageView(i);
			if (imageToCheck != dragSource
					&& ViewUtils.isPointInView(imageToCheck, p)) {
				if (dragSource == null) {
					continue;
				}
				// swap resources
				int dragSourceIndex = (Integer)dragSource.getTag();
				Bitmap imageToCheckBitmap = CollageState.imageBitmaps[i];
				Uri imageToCheckUri = CollageState.imageUris[i];

				CollageState.imageBitmaps[i] = CollageState.imageBitmaps[dragSourceIndex];
				CollageState.imageUris[i] = CollageState.imageUris[dragSourceIndex];
				CollageState.imageBitmaps[dragSourceIndex] = imageToCheckBitmap;
				CollageState.imageUris[dragSourceIndex] = imageToCheckUri;
				// set for image
				imageToCheck.setImageBitmap(CollageState.imageBitmaps[i]);
				dragSource.setImageBitmap(CollageState.imageBitmaps[dragSourceIndex]);

				return;
			}
		}
	}

	/**
	 * Hides all three drag overlays and forgets both cells, ready for the next drag.
	 */
	public void resetDragViews() {
		dragBorderImage.setVisibility(View.INVISIBLE);
		dragImage.setVisibility(View.INVISIBLE);
		dragShadowImage.setVisibility(View.INVISIBLE);
		dragSource = null;
		dragTarget = null;
	}

	/**
	 * A tap on a cell opens the picker with that cell selected and returnToGrid false.
	 */
	@Override
	public void onGridItemClick(int index) {
		openPhotoPicker(index, false);
	}

	/**
	 * Written by each picker open and close call.
	 */
	private boolean returnToGrid = false;
	/**
	 * Set only by openPhotoPickerForNewGrid; closeGalleryPreview consumes it to choose a grid from
	 * the number of filled slots.
	 */
	private boolean newGridPending = false;

	/**
	 * Hides the editor chrome and fills the preview strip from the current grid with the given
	 * cell selected, then replaces the container with the album picker. executePendingTransactions
	 * attaches the fragment at once, so currentFragment is live when this returns.
	 */
	public void openPhotoPicker(int index, boolean returnToGrid) {
		this.returnToGrid = returnToGrid;
		popupMenu.setVisibility(View.GONE);
		menuView.setVisibility(View.INVISIBLE);
		topBar.setVisibility(View.INVISIBLE);
		fragmentContainer.setVisibility(View.VISIBLE);

		galleryMenu.setVisibility(View.VISIBLE);
		populatePreview(index);
		AlbumFragment albumFragment = AlbumFragment
				.newInstance(false, returnToGrid);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, albumFragment)
				.commit();
		CollageState.currentFragment = albumFragment;
		getSupportFragmentManager().executePendingTransactions();
		CollageState.deactivateAllItems();
	}

	/**
	 * Like openPhotoPicker, but the strip gets gridCount items and the selection starts at the
	 * first empty slot; the grid is chosen afterwards in closeGalleryPreview.
	 */
	public void openPhotoPickerForNewGrid(int gridCount) {
		this.returnToGrid = true;
		newGridPending = true;
		popupMenu.setVisibility(View.GONE);
		menuView.setVisibility(View.INVISIBLE);
		topBar.setVisibility(View.INVISIBLE);
		fragmentContainer.setVisibility(View.VISIBLE);

		galleryMenu.setVisibility(View.VISIBLE);
		populateGridPreview(gridCount);
		AlbumFragment albumFragment = AlbumFragment.newInstance(false, true);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, albumFragment)
				.commit();
		CollageState.currentFragment = albumFragment;
		getSupportFragmentManager().executePendingTransactions();
		CollageState.deactivateAllItems();
	}

	/**
	 * The cell index is stored in the popup's tag for the edit, delete and change actions. The
	 * margins clamp the popup inside the screen: on a 1080 px wide screen with a 300 px popup, the
	 * left margin is at most 1080 - 300 - 70 = 710.
	 */
	@Override
	public void onGridItemMenu(int index, Point clickPosition) {
		popupMenu.setVisibility(View.VISIBLE);
		popupMenu.setTag(index);

		RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		popupParams.setMargins(
				Math.min(CollageState.collageView.getLeft() + clickPosition.x,
						CollageState.screenWidth - popupWidth - 70),
				Math.min(CollageState.collageView.getTop() + clickPosition.y,
						CollageState.screenHeight - popupHeight), 0, 0);
		popupMenu.setLayoutParams(popupParams);
	}

	/**
	 * Removes the current fragment, pops the back stack and empties the container, then restores
	 * the editor chrome and the banner. Any exception is logged and the steps after it are
	 * skipped, so the screen may keep part of the fragment UI.
	 */
	public void closeFragment() {
		try {
			CollageState.deactivateAllItems();
			if (CollageState.currentFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(CollageState.currentFragment).commit();
			}
			CollageState.currentFragment = null;
			getSupportFragmentManager().popBackStack();
			getSupportFragmentManager().executePendingTransactions();
			fragmentContainer.removeAllViews();
			fragmentContainer.setVisibility(View.GONE);
			galleryMenu.setVisibility(View.GONE);
			menuView.setVisibility(View.VISIBLE);
			topBar.setVisibility(View.VISIBLE);
			popupMenu.setVisibility(View.GONE);
			showAdBanner();
		} catch (Exception e) {
			Crashlytics.getInstance().core.logException(e);
		}
	}

	/**
	 * Closes the fragment first, so the back handling that follows sees currentFragment as null.
	 */
	public void closeFragmentAndBack() {
		closeFragment();
		onBackPressed();
	}

	/**
	 * Ids of 256 and above use FancyCollageView, lower ids CollageView2. The existing view is
	 * reused, with only its grid number changed, when its class matches. Example: a CollageView2
	 * with id 300 fails the second test and is rebuilt as a FancyCollageView; with id 10 it is
	 * kept.
	 */
	void setGridLayout(int gridId) {
		CollageState.selectedGridId = gridId;
		RelativeLayout rootView = (RelativeLayout)findViewById(R.id.main_root_view);

		if (CollageState.collageView != null
				&& (CollageState.selectedGridId >= 256 || CollageState.collageView instanceof CollageView2)
				&& (CollageState.selectedGridId < 256 || CollageState.collageView instanceof FancyCollageView)) {
			CollageState.collageView.setGridNumber(CollageState.selectedGridId);
		} else {
			// The container is detached from the old view first so it can be added to the new one
			// below.
			if (CollageState.collageView != null) {
				if (CollageState.collageContainer != null) {
					CollageState.collageView.removeView(CollageState.collageContainer);
				}

				rootView.removeView(CollageState.collageView);
			}

			if (CollageState.selectedGridId >= 256) {
				CollageState.collageView = new FancyCollageView(this);
			} else {
				CollageState.collageView = new CollageView2(this);
			}

			// A rebuilt view gets the square canvas size, centred, and the corner radius,
			// background and frame stored in CollageState are applied again, so a view-class
			// switch keeps the style.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					CollageState.canvasWidth,
					CollageState.canvasHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			CollageState.collageView.setLayoutParams(layoutParams);

			rootView.addView(CollageState.collageView);
			CollageState.collageView.setGridNumber(CollageState.selectedGridId);
			CollageState.collageView.setCornerRadius(CollageState.cornerRadius);
			// A background colour takes priority over a pattern. A negative id means nothing is
			// selected.
			if (CollageState.selectedBackgroundColorId >= 0) {
				CollageState.collageView.setCustomBackgroundColorId(CollageState.selectedBackgroundColorId);
			} else if (CollageState.selectedBackgroundImageId >= 0) {
				CollageState.collageView.setCustomBackgroundImageId(CollageState.selectedBackgroundImageId);
			}

			CollageState.collageView.setCustomBorderId(CollageState.selectedFrameId);

			if (CollageState.collageContainer != null) {
				CollageState.collageView.addView(CollageState.collageContainer);
			}
		}

		// Created once and then reused across rebuilds; with no match it is added to the view that
		// already exists.
		if (CollageState.collageContainer == null) {
			CollageState.collageContainer = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					CollageState.canvasWidth,
					CollageState.canvasHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			CollageState.collageContainer.setLayoutParams(layoutParams);
			CollageState.collageView.addView(CollageState.collageContainer);
		}

		// Moves the container to the end of the child list so it is drawn above the grid cells.
		CollageState.collageContainer.bringToFront();
	}

	ImageButton giftButton;

	/**
	 * Opens a store page through a view intent and records an analytics event.
	 */
	public void onButtonGift(View view) {
		Uri storeUri = Uri
				.parse("https://play.google.com/store/apps/details?id=com.example.filtercamera");
		Intent launchIntent = new Intent(Intent.ACTION_VIEW, storeUri);

		FlurryAgent.logEvent("Click Gift-button 1.");

		startActivity(launchIntent);
	}

	public void onButtonLock(View view) {
		moreAppView.setVisibility(View.VISIBLE);
	}

	public void onMoreBack(View view) {
		moreAppView.setVisibility(View.INVISIBLE);
	}

	public void onEditTopBack(View view) {
		onBackPressed();
	}

	/**
	 * Works only with no fragment open. Example: a random value of 0.12345 gives 12345 % 63 = 60,
	 * so grid 60 is used; ids are always 0 to 62, so a CollageView2 is used.
	 */
	public void onButtonRandom(View view) {
		if (CollageState.currentFragment == null) {
			setGridLayout((int)((100000 * Math.random()) % 63));
			popupMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Works only with no fragment open. The rendered bitmap is handed to SaveTask, which recycles
	 * it after writing.
	 */
	public void onButtonSave(View view) {
		if (CollageState.currentFragment == null) {
			popupMenu.setVisibility(View.GONE);
			CollageState.deactivateAllItems();
			Bitmap collage = CollageState.collageView.renderBitmap(1024, 1024);
			SaveTask saveTask = new SaveTask(collage);
			saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Interstitial loading callback: shows the ad loading view and spins its wheel.
	 */
	@Override
	public void onAdLoading() {
		fullscreenLoadAd.setVisibility(View.VISIBLE);
		adProgressWheel.startSpinning();
	}

	/**
	 * Hides both loading views, whichever of them was showing.
	 */
	@Override
	public void onAdFinished() {
		fullscreenLoad.setVisibility(View.GONE);
		fullscreenLoadAd.setVisibility(View.GONE);
		adProgressWheel.stopSpinning();
	}

	/**
	 * Runs from SaveTask's onPostExecute, which can arrive after the state was saved, hence
	 * commitAllowingStateLoss. The interstitial is requested only when ads are enabled, none is
	 * showing, a session is active and no activity result came in. A ten-second timer then posts
	 * message 3 to mark a timeout.
	 */
	public void openResult(Uri uri) {
		popupMenu.setVisibility(View.GONE);
		menuView.setVisibility(View.INVISIBLE);
		topBar.setVisibility(View.INVISIBLE);
		fragmentContainer.setVisibility(View.VISIBLE);
		ResultFragment resultFragment = ResultFragment.newInstance(uri);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.enter_from_bottom, 0);
		ft.replace(R.id.fragment_container, resultFragment).commitAllowingStateLoss();
		CollageState.currentFragment = resultFragment;
		getSupportFragmentManager().executePendingTransactions();

		if (!InterstitialAdManager.adsDisabled && !InterstitialAdManager.adShowing
				&& InterstitialAdManager.sessionActive && !resultReceived) {
			fullscreenLoadAd.setVisibility(View.VISIBLE);
			adProgressWheel.startSpinning();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
				}
			}, 10000);
			adLoadingText.setVisibility(View.VISIBLE);
			InterstitialAdManager.showInterstitial(this);
		}
	}

	/**
	 * Also used by onBackPressed with a null view; it replaces any fragment with the grid pager
	 * and hides the banner.
	 */
	public void onButtonGrid(View view) {
		popupMenu.setVisibility(View.GONE);
		menuView.setVisibility(View.INVISIBLE);
		topBar.setVisibility(View.INVISIBLE);
		fragmentContainer.setVisibility(View.VISIBLE);
		MainPagerFragment fragment = new MainPagerFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.commit();
		getSupportFragmentManager().beginTransaction().addToBackStack(null);
		CollageState.currentFragment = fragment;
		getSupportFragmentManager().executePendingTransactions();
		CollageState.deactivateAllItems();
		hideAdBanner();
	}

	/**
	 * Opens the grid style fragment only when no fragment is open.
	 */
	public void onButtonGridLite(View view) {
		if (CollageState.currentFragment == null) {
			popupMenu.setVisibility(View.GONE);
			menuView.setVisibility(View.INVISIBLE);
			topBar.setVisibility(View.INVISIBLE);
			fragmentContainer.setVisibility(View.VISIBLE);
			GridStyleFragment fragment = new GridStyleFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, fragment)
					.commit();
			CollageState.currentFragment = fragment;
			getSupportFragmentManager().executePendingTransactions();
			CollageState.deactivateAllItems();
		}
	}

	/**
	 * Works only when currentFragment is null; the onButton wrappers below clear it first, so
	 * their calls always get through. An existing StyleFragment is reused, otherwise a new one is
	 * attached. An unknown tool name opens the fragment with no tool selected.
	 */
	public void openEditTool(View view, String toolName) {
		if (CollageState.currentFragment == null) {
			popupMenu.setVisibility(View.GONE);
			menuView.setVisibility(View.INVISIBLE);
			topBar.setVisibility(View.INVISIBLE);
			fragmentContainer.setVisibility(View.VISIBLE);
			Fragment currentFragment = getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
			StyleFragment styleFragment;
			if (currentFragment != null
					&& currentFragment instanceof StyleFragment) {
				styleFragment = (StyleFragment)currentFragment;
			} else {
				styleFragment = new StyleFragment();
				getSupportFragmentManager().beginTransaction()
						.replace(
								R.id.fragment_container, styleFragment)
						.commit();
				CollageState.currentFragment = styleFragment;
				getSupportFragmentManager().executePendingTransactions();
			}
			if (toolName.equals("shape")) {
				styleFragment.onButtonShape();
			} else if (toolName.equals("bg")) {
				styleFragment.onButtonBg();
			} else if (toolName.equals("frame")) {
				styleFragment.onButtonFrame();
			} else if (toolName.equals("ratio")) {
				styleFragment.onButtonRatio();
			}
			CollageState.deactivateAllItems();
		}
	}

	public void onButtonShape(View view) {
		CollageState.currentFragment = null;
		openEditTool(view, "shape");
	}

	public void onButtonBg(View view) {
		CollageState.currentFragment = null;
		openEditTool(view, "bg");
	}

	public void onButtonFrame(View view) {
		CollageState.currentFragment = null;
		openEditTool(view, "frame");
	}

	public void onButtonRatio(View view) {
		CollageState.currentFragment = null;
		openEditTool(view, "ratio");
	}

	/**
	 * currentItem is cleared before TextFragment opens; nothing happens while another fragment is
	 * open.
	 */
	public void onButtonText(View view) {
		if (CollageState.currentFragment == null) {
			CollageState.currentItem = null;
			openTextFragment();
			CollageState.deactivateAllItems();
			FlurryAgent.logEvent("Click Text.");
		}
	}

	public void openTextFragment() {
		hideAdBanner();
		popupMenu.setVisibility(View.GONE);
		menuView.setVisibility(View.INVISIBLE);
		topBar.setVisibility(View.INVISIBLE);
		fragmentContainer.setVisibility(View.VISIBLE);
		TextFragment fragment = new TextFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.commit();
		CollageState.currentFragment = fragment;
		getSupportFragmentManager().executePendingTransactions();
	}

	public void onButtonSticker(View view) {
		if (CollageState.currentFragment == null) {
			popupMenu.setVisibility(View.GONE);
			menuView.setVisibility(View.INVISIBLE);
			topBar.setVisibility(View.INVISIBLE);
			fragmentContainer.setVisibility(View.VISIBLE);

			StickerFragment fragment = new StickerFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, fragment)
					.commit();
			CollageState.currentFragment = fragment;
			getSupportFragmentManager().executePendingTransactions();
			CollageState.deactivateAllItems();
		}
	}

	/**
	 * The button's tag must hold the Integer grid id.
	 */
	public void onButtonGridItem(View view) {
		setGridLayout((Integer)view.getTag());

		FlurryAgent.logEvent("Change a Grid to use.");
	}

	/**
	 * Each slot's cell is cleared before its bitmap is recycled, so the view is not left showing a
	 * recycled bitmap; the uris are cleared too, and the current grid number is set again.
	 */
	public void onButtonGridClear(View view) {
		for (int i = 0; i < CollageState.imageBitmaps.length; i++) {
			CollageState.collageView.setImageAt(null, i);
			if (CollageState.imageBitmaps[i] != null) {
				CollageState.imageBitmaps[i].recycle();
			}
			CollageState.imageBitmaps[i] = null;
			CollageState.imageUris[i] = null;
		}

		CollageState.collageView.setGridNumber(CollageState.selectedGridId);

		FlurryAgent.logEvent("Click delete.");
	}

	/**
	 * Opens the album picker in its single-image mode, with the gallery strip hidden.
	 */
	public void onButtonPhotoEditor(View view) {
		galleryMenu.setVisibility(View.GONE);
		AlbumFragment albumFragment = AlbumFragment.newInstance(true);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, albumFragment)
				.commit();
		CollageState.currentFragment = albumFragment;
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Same as the photo editor entry, but uses the three-argument album constructor with false for
	 * the last two flags.
	 */
	public void onButtonInstaSquare(View view) {
		galleryMenu.setVisibility(View.GONE);
		AlbumFragment albumFragment = AlbumFragment.newInstance(true, false,
				false);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, albumFragment)
				.commit();
		CollageState.currentFragment = albumFragment;
		getSupportFragmentManager().executePendingTransactions();
	}

	public void onButtonSelfieCamera(View view) {
		AppUtils.openCameraApp(this);
	}

	public void onImageChosen(Uri originalUri) {

	}

	/**
	 * A null uri is ignored. The output file in photoDir is named from the current time with the
	 * yyyy-MM-dd_kk.mm.ss pattern; the result returns under REQUEST_MAIN_PHOTOEDITOR.
	 */
	public void startImageEditor(Uri originalUri) {
		if (originalUri == null) {
			return;
		}

		long timeStamp = System.currentTimeMillis();
		File imageFile = new File(photoDir, DateFormat
				.format("yyyy-MM-dd_kk.mm.ss", timeStamp).toString() + ".jpg");

		Intent imageEditorIntent = new AdobeImageIntent.Builder(this)
				.setData(originalUri)
				.withOutput(Uri.parse("file://" + imageFile))
				.withOutputFormat(Bitmap.CompressFormat.JPEG)
				.withOutputQuality(100).withOutputSize(MegaPixels.Mp5)
				.withNoExitConfirmation(true).saveWithNoChanges(true)
				.withPreviewSize(1024).build();

		startActivityForResult(imageEditorIntent, REQUEST_MAIN_PHOTOEDITOR);
	}

	/**
	 * Results other than RESULT_OK are ignored except that resultReceived is still set at the end.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_MAIN_PHOTOEDITOR) {
				if (data != null && data.getData() != null) {
					ResultFragment resultFragment = ResultFragment.newInstance(data.getData(), true);
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, resultFragment).commitAllowingStateLoss();
					CollageState.currentFragment = resultFragment;
					getSupportFragmentManager().executePendingTransactions();
				} else {
					ViewUtils.showToast(this, "Save image error, please check your SD card and try again!");
				}
			} else if (requestCode >= 8192
					&& requestCode < 8192 + CollageState.imageUris.length) {
				// request codes from 8192 carry the index of the edited grid image
				if (data != null && data.getData() != null) {
					Uri outputUri = data.getParcelableExtra("extra-output-uri");
					Bundle extra = data.getExtras();

					if (extra != null
							&& extra.getBoolean("bitmap-changed")) {
						// Example: slot 3 was opened with code 8195, so 8195 - 8192 gives index 3.
						// Only an edit that reports bitmap-changed replaces the cell and its uri.
						int editingIndex = requestCode - 8192;
						// assign bitmap.
						Bitmap bitmap = ImageUtils
								.getInstance()
								.decodeBitmap(
										getApplicationContext(),
										outputUri,
										CollageState.collageView
												.getImageListSize());
						CollageState.collageView.setImageAt(bitmap,
								editingIndex);
						CollageState.imageUris[editingIndex] = outputUri;
					}
				} else {
					ViewUtils.showToast(this, "Save image error, please check your SD card and try again!");
				}
			}
		}
		resultReceived = true;

	}

	/**
	 * Shows a borderless dialog whose download button dismisses it, records an event and opens a
	 * store page.
	 */
	public void onButtonPhotoEditorAd(View view) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_photoeditor);
		dialog.findViewById(R.id.download_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						FlurryAgent.logEvent("Click Free Download.");
						Uri storeUri = Uri
								.parse("https://play.google.com/store/apps/details?id=com.example.photoeditor");
						Intent launchIntent = new Intent(Intent.ACTION_VIEW,
								storeUri);
						startActivity(launchIntent);
					}
				});
		dialog.show();
	}

	public void onButtonMaterialMenu(View view) {
		// The only way the drawer opens, since initDrawer locks swipes.
		drawerLayout.openDrawer(Gravity.START);
	}

	/**
	 * The popup's tag holds the cell index from onGridItemMenu; out-of-range indexes and empty
	 * slots do nothing.
	 */
	public void onPopupEdit(View view) {
		popupMenu.setVisibility(View.GONE);
		int editIndex = (Integer)popupMenu.getTag();
		if (editIndex >= 0
				&& editIndex < CollageState.imageBitmaps.length) {
			if (CollageState.imageUris[editIndex] != null) {
				File fileLocation = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ "PhotoCollage4");
				if (!fileLocation.exists()) {
					fileLocation.mkdirs();
				}

				// Each edit writes a file of its own, named by the slot and the time, so that no
				// other slot's uri comes to point at this edit's output.
				File imageFile = new File(fileLocation, "collage_temp_" + editIndex + "_"
						+ System.currentTimeMillis() + ".jpg");
				Uri fileUri = Uri.fromFile(imageFile);

				Intent imageEditorIntent = new AdobeImageIntent.Builder(this)
						.setData(CollageState.imageUris[editIndex])
						.withOutput(fileUri).withOutputFormat(Bitmap.CompressFormat.JPEG)
						.withOutputSize(MegaPixels.Mp5)
						.withOutputQuality(100).withNoExitConfirmation(true)
						.saveWithNoChanges(true).withPreviewSize(1024).build();

				// The slot index is folded into the request code so onActivityResult can tell
				// which cell the edited image belongs to.
				int requestCode = 8192 + editIndex;
				startActivityForResult(imageEditorIntent, requestCode);
			}
		}
	}

	/**
	 * Clears the cell view and its uri for the index stored in the popup's tag.
	 */
	public void onPopupDelete(View view) {
		popupMenu.setVisibility(View.GONE);
		int deleteIndex = (Integer)popupMenu.getTag();
		if (deleteIndex >= 0
				&& deleteIndex < CollageState.imageBitmaps.length) {
			CollageState.collageView.setImageAt(null, deleteIndex);
			CollageState.imageUris[deleteIndex] = null;
		}
	}

	/**
	 * Reopens the picker on the popup's cell, as a tap on that cell would.
	 */
	public void onPopupChange(View view) {
		popupMenu.setVisibility(View.GONE);
		int changeIndex = (Integer)popupMenu.getTag();
		if (changeIndex >= 0
				&& changeIndex < CollageState.imageBitmaps.length) {
			onGridItemClick(changeIndex);
		}
	}

	public void onPopupCancel(View view) {
		popupMenu.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the preview strip with one item per grid cell. The holder asset name comes from the
	 * grid id: id 3, slot 1 gives btnFrame3_1.png, and id 257, slot 1 gives
	 * fancyBtnFrame1_1.png. A missing asset leaves the holder empty. The count text shows filled
	 * over total, such as "2/4".
	 */
	public void populatePreview(int selectedIndex) {
		previewContainer.removeAllViews();

		// One strip item per cell of the current collage view; the caller's index becomes the
		// selected slot.
		previewCount = CollageState.collageView.getImageListSize();
		selectedPreview = selectedIndex;

		LayoutInflater inflater = LayoutInflater.from(this);
		int filledImageCount = 0;
		for (int i = 0; i < previewCount; i++) {
			View item = inflater.inflate(R.layout.item_preview_in_scroll,
					null, false);
			item.setTag(i);
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectItemPreview(view);
				}
			});

			ImageView previewHolder = (ImageView)item
					.findViewById(R.id.item_preview_holder);
			previewHolder.setSelected(selectedIndex == i);

			String gridHolderBitmapPath;
			if (CollageState.selectedGridId >= 256) {
				gridHolderBitmapPath = "images/grid_holder/fancyBtnFrame"
						+ (CollageState.selectedGridId - 256) + "_" + i
						+ ".png";
			} else {
				gridHolderBitmapPath = "images/grid_holder/btnFrame"
						+ CollageState.selectedGridId + "_" + i + ".png";
			}
			InputStream gridHolderBitmapStream;

			// An asset that cannot be opened throws IOException, which is caught, so that item
			// keeps an empty holder.
			try {
				gridHolderBitmapStream = getAssets().open(
						gridHolderBitmapPath);
				previewHolder.setImageBitmap(BitmapFactory
						.decodeStream(gridHolderBitmapStream));
				gridHolderBitmapStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			ImageView deleteImage = (ImageView)item
					.findViewById(R.id.item_preview_delete_button);
			// Clears the item's picture and its slot, refreshes the count, hides itself and
			// selects the item, so the next picked photo refills that slot.
			deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View parent = (View)v.getParent();
					((ImageView)parent
							.findViewById(R.id.item_preview_image_view))
							.setImageBitmap(null);
					int index = (Integer)parent.getTag();
					clearGridItem(index);
					updatePreviewCount();
					v.setVisibility(View.INVISIBLE);

					selectItemPreview(parent);
				}
			});

			// Only slots with a uri show a picture and a delete button and count as filled.
			if (CollageState.imageUris[i] != null) {
				ImageView imageView = (ImageView)item.findViewById(R.id.item_preview_image_view);
				ImageLoader.getInstance().displayImage(
						CollageState.imageUris[i].toString(),
						imageView,
						MainActivity.imageOptions);
				deleteImage.setVisibility(View.VISIBLE);
				filledImageCount++;
			}

			previewContainer.addView(item);
		}
		previewCountText.setText(filledImageCount + "/" + previewCount);
		Log.e("filledImageCount = ", "" + filledImageCount);
	}

	/**
	 * The selection starts at the first empty bitmap slot among the first gridCount, or 0 when all
	 * are filled. gridCount must not exceed the slot arrays' length.
	 */
	public void populateGridPreview(int gridCount) {
		previewContainer.removeAllViews();

		previewCount = gridCount;
		selectedPreview = 0;

		for (int i = 0; i < gridCount; i++) {
			if (CollageState.imageBitmaps[i] == null) {
				selectedPreview = i;
				break;
			}
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		int filledImageCount = 0;
		for (int i = 0; i < previewCount; i++) {
			View item = inflater.inflate(R.layout.item_preview_in_scroll,
					null, false);
			item.setTag(i);
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					selectItemPreview(view);
				}
			});

			ImageView previewHolder = (ImageView)item
					.findViewById(R.id.item_preview_holder);
			if (i == selectedPreview) {
				previewHolder.setSelected(true);
			}

			String gridHolderBitmapPath;
			if (CollageState.selectedGridId >= 256) {
				gridHolderBitmapPath = "images/grid_holder/fancyBtnFrame"
						+ (CollageState.selectedGridId - 256) + "_" + i
						+ ".png";
			} else {
				// Non-fancy grids use one shared holder asset for every item, since no grid id has
				// been chosen yet.
				gridHolderBitmapPath = "images/grid_holder/btnFrame0_0.png";
			}
			InputStream gridHolderBitmapStream;

			try {
				gridHolderBitmapStream = getAssets().open(
						gridHolderBitmapPath);
				previewHolder.setImageBitmap(BitmapFactory
						.decodeStream(gridHolderBitmapStream));
				gridHolderBitmapStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			ImageView deleteImage = (ImageView)item
					.findViewById(R.id.item_preview_delete_button);
			deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View parent = (View)v.getParent();
					((ImageView)parent
							.findViewById(R.id.item_preview_image_view))
							.setImageBitmap(null);
					int index = (Integer)parent.getTag();
					clearGridItem(index);
					updatePreviewCount();
					v.setVisibility(View.INVISIBLE);

					selectItemPreview(parent);
				}
			});

			if (CollageState.imageUris[i] != null) {
				ImageView imageView = (ImageView)item.findViewById(R.id.item_preview_image_view);
				ImageLoader.getInstance().displayImage(
						CollageState.imageUris[i].toString(),
						imageView,
						MainActivity.imageOptions);
				deleteImage.setVisibility(View.VISIBLE);
				filledImageCount++;
			}

			previewContainer.addView(item);
		}
		previewCountText.setText(filledImageCount + "/" + previewCount);
		Log.e("filledImageCount = ", "" + filledImageCount);
	}

	/**
	 * Clears the selected state on every item, then marks the given one; its tag must hold the
	 * Integer slot index.
	 */
	public void selectItemPreview(View view) {
		for (int i = 0; i < previewContainer.getChildCount(); i++) {
			previewContainer.getChildAt(i)
					.findViewById(
							R.id.item_preview_holder)
					.setSelected(false);
		}
		selectedPreview = (Integer)view.getTag();
		view.findViewById(R.id.item_preview_holder).setSelected(true);
	}

	/**
	 * sourceImageBounds holds width, height, x and y, the same order getPreviewImageBounds
	 * returns. With no strip item at selectedPreview nothing is animated and onPreviewLoaded is
	 * not called.
	 */
	public void animatePreviewToGrid(final Uri uri, int[] sourceImageBounds) {
		if (this.previewAnimator.isRunning()) {
			this.previewAnimator.cancel();
		}

		View item = previewContainer.getChildAt(selectedPreview);
		if (item != null) {
			Rect scrollBounds = new Rect();
			previewScroll.getHitRect(scrollBounds);
			// If the selected item is not visible, the strip scrolls to its far end.
			if (!item.getLocalVisibleRect(scrollBounds)) {
				previewScroll.scrollTo(previewScroll.getWidth(), 0);
			}

			ImageLoader.getInstance().displayImage(
					uri.toString(),
					galleryAnimImage,
					MainActivity.imageOptions);
			ViewGroup.LayoutParams params = galleryAnimImage.getLayoutParams();
			params.width = sourceImageBounds[0];
			params.height = sourceImageBounds[1];
			galleryAnimImage.setLayoutParams(params);
			galleryAnimImage.setX(sourceImageBounds[2]);
			galleryAnimImage.setY(sourceImageBounds[3]);
			galleryAnimImage.setVisibility(View.VISIBLE);

			int[] bounds = getPreviewImageBounds();
			// The duration is this distance divided by 3 in milliseconds: 600 px takes 200 ms.
			double dist = Math
					.sqrt((Math.pow(
							Math.abs((galleryAnimImage.getX()) - bounds[2]), 2)
							+ Math.pow(
									Math.abs(galleryAnimImage.getY() - bounds[3]),
									2)));
			// Scaling is about the view centre, so the target x is moved back by half the shrink.
			// Example: source 400 wide, preview 100, endScale 0.25, x target = preview x - 400 *
			// 0.75 * 0.5 = preview x - 150, so the scaled left edge lands on the preview.
			float endScale = 1.0f * bounds[0] / sourceImageBounds[0];
			galleryAnimImage
					.animate()
					.x((float)(bounds[2] - sourceImageBounds[0]
							* (1 - endScale)
							* 0.5))
					.y((float)(bounds[3] - sourceImageBounds[1]
							* (1 - endScale)
							* 0.5))
					.scaleX(endScale)
					.scaleY(endScale)
					.setDuration((long)(dist / 3))
					.setInterpolator(new AccelerateDecelerateInterpolator())
					.setListener(new AnimatorListenerAdapter() {

						@Override
						public void onAnimationEnd(Animator animator) {
							onPreviewLoaded(uri);
							galleryAnimImage.setVisibility(View.INVISIBLE);
						}

					})
					.start();
		}

		// animates picked image to preview grid
		// animates preview grid to select next empty image
		// executes callback
	}

	/**
	 * Fills the selected slot with the uri, recycling any previous bitmap first, and decodes it
	 * into the collage cell. Then the next empty slot is selected, searching from the current one
	 * to the end and then from 0. Example: four items, slot 2 just filled, slot 3 full, slot 0
	 * empty, so slot 0 is selected. When every slot is full the selection stays.
	 */
	public void onPreviewLoaded(Uri uri) {
		View item = previewContainer.getChildAt(selectedPreview);

		if (item != null) {
			// show loaded image
			final ImageView previewImage = (ImageView)item
					.findViewById(R.id.item_preview_image_view);
			ImageLoader.getInstance().displayImage(
					uri.toString(),
					previewImage,
					MainActivity.imageOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The item picture is hidden while it loads, and on success or failure
							// it is shown and the flying copy hidden.
							previewImage.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view,
								FailReason failReason) {
							previewImage.setVisibility(View.VISIBLE);
							galleryAnimImage.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingComplete(
								String imageUri,
								View view,
								Bitmap loadedImage) {
							previewImage.setVisibility(View.VISIBLE);
							galleryAnimImage.setVisibility(View.INVISIBLE);
						}
					});
			// show delete button
			item.findViewById(R.id.item_preview_delete_button)
					.setVisibility(
							View.VISIBLE);
			// replace bitmap/image at selected
			if (CollageState.imageUris[selectedPreview] != null) {
				clearGridItem(selectedPreview);
			}

			CollageState.imageUris[selectedPreview] = uri;
			loadGridItem(selectedPreview);
			updatePreviewCount();

			// find from selected to end
			for (int i = selectedPreview; i < previewCount; i++) {
				if (CollageState.imageUris[i] == null) {
					selectItemPreview(previewContainer.getChildAt(i));
					return;
				}
			}

			// roll back from start to selected
			for (int i = 0; i < previewCount; i++) {
				if (CollageState.imageUris[i] == null) {
					selectItemPreview(previewContainer.getChildAt(i));
					return;
				}
			}
		}
	}

	/**
	 * Returns width, height and screen x and y of the selected item's picture; a strip item must
	 * exist at selectedPreview.
	 */
	public int[] getPreviewImageBounds() {
		View item = previewContainer.getChildAt(selectedPreview);
		View previewImage = item
				.findViewById(R.id.item_preview_image_view);
		int[] values = new int[2];
		previewImage.getLocationOnScreen(values);
		return new int[]
				{ previewImage.getWidth(), previewImage.getHeight(), values[0],
						values[1] };
	}

	/**
	 * Counts the filled uris among the first previewCount slots and shows them over the total,
	 * such as 3/4.
	 */
	private void updatePreviewCount() {
		int count = 0;
		for (int i = 0; i < previewCount; i++) {
			if (CollageState.imageUris[i] != null) {
				count++;
			}
		}
		previewCountText.setText(count + "/" + previewCount);
	}

	/**
	 * Restores the top bar menu, empties the strip and closes the picker fragment. A pending new
	 * grid then takes its id from the highest filled slot through gridIndexes, so that slot index
	 * must be below its ten entries.
	 */
	public void closeGalleryPreview() {
		topText.setVisibility(View.GONE);
		galleryAnimImage.setVisibility(View.GONE);
		giftButton.setVisibility(View.GONE);
		this.topMenu.setVisibility(View.VISIBLE);
		previewContainer.removeAllViews();
		closeFragment();
		FlurryAgent.logEvent("Image selected.");

		// Change grid if new grid being made
		if (newGridPending) {
			newGridPending = false;
			// last filled slot, or 0 when none above it is filled
			int lastUsed;
			// Example: slots 0 to 2 filled and the rest empty stops at 2.
			for (lastUsed = CollageState.imageBitmaps.length - 1; lastUsed > 0
					&& CollageState.imageBitmaps[lastUsed] == null; lastUsed--) {
			}
			setGridLayout(gridIndexes[lastUsed]);
		}
	}

	/**
	 * Records the flag and closes the picker without an extra back step.
	 */
	public void closeGalleryKeepBack(boolean returnToGrid) {
		this.returnToGrid = returnToGrid;
		closeGalleryPreview();
	}

	/**
	 * After closing, a true flag also runs onBackPressed; with no fragment left, that opens the
	 * grid pager.
	 */
	public void closeGalleryAndBack(boolean returnToGrid) {
		this.returnToGrid = returnToGrid;
		closeGalleryPreview();
		if (returnToGrid) {
			onBackPressed();
		}
	}

	/**
	 * Shows the mask and spinner on the main thread, writes the bitmap on a pool thread, then
	 * hides them and opens the result on the main thread. The bitmap belongs to the task, which
	 * recycles it after writing.
	 */
	private class SaveTask extends AsyncTask<Void, Object, Uri> {
		Bitmap bitmap;
		String fileName;

		public SaveTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressWheel.startSpinning();
			fullscreenMask.setVisibility(View.VISIBLE);
		}

		@Override
		protected Uri doInBackground(Void... values) {
			return saveJpeg(values);
		}

		protected Uri saveJpeg(Void... params) {
			long time = System.currentTimeMillis();
			// The same time value gives both the file name and the time passed to saveImage.
			fileName = DateFormat
					.format("yyyy-MM-dd_kk.mm.ss", time)
					.toString() + ".jpg";
			Uri savedImageUri = ImageUtils
					.getInstance()
					.saveImage(getContentResolver(), fileName, time, photoDir,
							fileName, bitmap, null);
			bitmap.recycle();
			return savedImageUri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			onSaved(result);
		}

		protected void onSaved(Uri savedImageUri) {
			fullscreenMask.setVisibility(View.GONE);
			progressWheel.stopSpinning();
			openResult(savedImageUri);
			FlurryAgent.logEvent("Saved.");
		}
	}

	/**
	 * Recycles the slot's bitmap, clears the bitmap, uri and cell, then asks the runtime for a
	 * collection.
	 */
	private void clearGridItem(int index) {
		if (CollageState.imageBitmaps[index] != null) {
			CollageState.imageBitmaps[index].recycle();
		}
		CollageState.imageBitmaps[index] = null;
		CollageState.imageUris[index] = null;
		CollageState.collageView.setImageAt(null, index);
		System.gc();
	}

	/**
	 * Decodes the slot's uri, passing previewCount as the last argument, and shows it in the cell;
	 * an empty uri clears the cell.
	 */
	private void loadGridItem(int index) {
		if (CollageState.imageUris[index] != null) {
			CollageState.imageBitmaps[index] = ImageUtils
					.getInstance()
					.decodeBitmap(
							getApplicationContext(),
							CollageState.imageUris[index],
							previewCount);
			CollageState.collageView.setImageAt(CollageState.imageBitmaps[index],
					index);
		} else {
			CollageState.collageView.setImageAt(null, index);
		}
	}

	/**
	 * Checked in order: the promo panel, the drawer, no fragment (opens the grid pager), then the
	 * current fragment's exact class. Gallery goes back to an album built with the same options,
	 * and the grid pager sends the user to the home screen. Any other class, including subclasses
	 * of these, is simply closed.
	 */
	@Override
	public void onBackPressed() {
		if (moreAppView.getVisibility() == View.VISIBLE) {
			moreAppView.setVisibility(View.INVISIBLE);
		} else if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (CollageState.currentFragment == null) {
			onButtonGrid(null);
		} else {
			if (CollageState.currentFragment.getClass().equals(
					ResultFragment.class)) {
				((ResultFragment)CollageState.currentFragment).navigateBack();
			} else if (CollageState.currentFragment.getClass().equals(
					AlbumFragment.class)) {
				if (((AlbumFragment)CollageState.currentFragment)
						.getMultiSelect()) {
					onButtonGrid(null);
				} else {
					((AlbumFragment)CollageState.currentFragment).navigateBack();
				}
			} else if (CollageState.currentFragment != null
					&& CollageState.currentFragment.getClass().equals(
							GalleryFragment.class)) {
				GalleryFragment galleryFragment = (GalleryFragment)CollageState.currentFragment;
				AlbumFragment albumFragment = AlbumFragment
						.newInstance(galleryFragment.getSinglePick(),
								galleryFragment.getReturnToGrid(),
								galleryFragment.getAllowOk());
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, albumFragment)
						.commit();
				CollageState.currentFragment = albumFragment;
				getSupportFragmentManager().executePendingTransactions();
				topText.setVisibility(View.GONE);
				giftButton.setVisibility(View.GONE);
				topMenu.setVisibility(View.VISIBLE);
				CollageState.deactivateAllItems();
			} else if (CollageState.currentFragment.getClass().equals(
					MainPagerFragment.class)) {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}

			else {
				closeFragment();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume();
		// sessionActive is cleared in onStop only when the whole app leaves the foreground, so
		// this block runs once per foreground session rather than on every resume.
		if (!InterstitialAdManager.sessionActive) {
			InterstitialAdManager.sessionActive = true;
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.logEvent("Application Launched.");
			AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

			// Coming back from an activity result skips the interstitial once.
			if (resultReceived) {
				resultReceived = false;
			} else if (!InterstitialAdManager.adsDisabled && InterstitialAdManager.sessionActive) {
				// Only the first session in the process shows the full-screen loading view;
				// message 2 hides it after five seconds.
				if (firstLaunch) {
					fullscreenLoad.setVisibility(View.VISIBLE);
					firstLaunch = false;
					new Timer().schedule(new TimerTask() {

						@Override
						public void run() {
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);
						}
					}, 5000);
				}
				adLoadingText.setVisibility(View.GONE);
				InterstitialAdManager.showInterstitial(this);
			}

			if (CollageState.collageView != null) {
				CollageState.collageView.refresh();

				// While a picker is open the strip is rebuilt from the slots, with slot 0
				// selected.
				if (CollageState.currentFragment != null
						&& (CollageState.currentFragment.getClass().equals(
								GalleryFragment.class) || CollageState.currentFragment.getClass().equals(
								AlbumFragment.class))) {
					populatePreview(0);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both the periodic banner reload and any pending ad timeout.
		timer.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Moving between this app's own screens keeps the session; it ends only when no part of
		// the app is in the foreground.
		if (!AppState.isInForeground(getApplicationContext())) {
			FlurryAgent.onEndSession(this);
			InterstitialAdManager.sessionActive = false;
		}

	}

	@Override
	public void onClick(View view) {
		// Routes the drawer rows to their actions; the rate row also records an event.
		switch (view.getId()) {
			case R.id.linear_layout_drawer_photoeditor: {
				DrawerActions.openPhotoEditor(this);
				break;
			}
			case R.id.linear_layout_drawer_instasquare: {
				DrawerActions.openInstaSquare(this);
				break;
			}
			case R.id.linear_layout_drawer_help: {
				DrawerActions.openHelp(this);
				break;
			}
			case R.id.linear_layout_drawer_rate: {
				DrawerActions.openRate(this);
				FlurryAgent.logEvent("Click Drawer Rate.");
				break;
			}
			case R.id.preview_image_count_view: {
				closeGalleryPreview();
				break;
			}
		}
	}
}
