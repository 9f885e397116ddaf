/*
 * Tests the home side of MainActivity: the state after start, the banner chain, the pager and
 * drawer links, the gift and promotion dialog, Back, and the loading screens. Most tests go
 * through ActivityHarness.start(), then click views or call handlers directly, running the main
 * looper after each step. Each link the app opens is read back in order from the intents it
 * started. The last test builds activities itself, because it checks how the ad session follows
 * two activities leaving the foreground.
 */
package com.melrafen.photocollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;
import com.zenjoy.common.ads.InterstitialAdManager;

import net.zenjoy.photocollage4.R;

import java.time.Duration;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2 and 14 to 17: the start, the home pager, the drawer, gift and dialog, Back, ads. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Each expected store link is this prefix followed by a package name.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=";

	private MainActivity activity;

	/**
	 * Takes the oldest unread intent that was started, so successive calls check the links in the
	 * order they were opened.
	 */
	private String nextUrl() {
		return shadowOf(activity).getNextStartedActivity().getData().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		ActivityHarness.idle();
	}

	/** Runs the drawer's slide to its end: the host draws no frames, which would step it. */
	private static DrawerLayout settle(View drawer) {
		// Each round moves the clock by one second and lets computeScroll step the drawer's
		// scroller; three rounds finish the slide.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			drawer.computeScroll();
		}
		return (DrawerLayout)drawer;
	}

	@Test
	public void startShowsHomeAndRunsTheBannerChain() throws Exception {
		activity = ActivityHarness.start();
		assertTrue(CollageState.currentFragment instanceof MainPagerFragment);
		assertFalse(((DrawerLayout)activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		// Start asks for the storage write permission first.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The layout shows every banner; each one hides when it fails and loads the next.
		final AdView[] banners = {activity.adBannerA, activity.adBannerB, activity.adBannerC,
				activity.adBannerD, activity.adBannerE};
		// Waiting for the last banner means that every one before it has failed and handed on, so
		// all five must then be hidden.
		ActivityHarness.waitFor(() -> banners[4].getVisibility() == View.INVISIBLE);
		for (AdView banner : banners) {
			assertEquals(View.INVISIBLE, banner.getVisibility());
		}
		assertEquals(View.GONE, activity.fullscreenLoad.getVisibility());
		// destroying the activity stops its banner timer
		ActivityHarness.controller.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> activity.timer.schedule(new TimerTask() {

			@Override
			public void run() {
			}
		}, 0));
	}

	@Test
	public void homePagerButtons() throws Exception {
		activity = ActivityHarness.start();
		ViewPager pager = (ViewPager)activity.findViewById(R.id.view_pager);
		click(R.id.square_button);
		// The square button starts the other MainActivity class bundled in the app.
		assertEquals(com.zenjoy.pipcollage.MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		click(R.id.more_button);
		assertEquals(View.VISIBLE, activity.moreAppView.getVisibility());
		activity.onMoreBack(null);
		assertEquals(View.INVISIBLE, activity.moreAppView.getVisibility());

		click(R.id.right_button);
		assertEquals(1, pager.getCurrentItem());
		click(R.id.facebook_button);
		assertEquals("https://social.example/collage-app/", nextUrl());
		ImageButton square = (ImageButton)activity.findViewById(R.id.pip_button);
		// With the app not installed, the button shows the download drawable and opens the store
		// page.
		assertEquals(R.drawable.button_square_download, shadowOf(square.getDrawable()).getCreatedFromResId());
		click(R.id.pip_button);
		assertEquals(STORE + "com.zenjoy.instasquare", nextUrl());
		click(R.id.camera_button);
		assertEquals(STORE + "com.zentertain.filtercamera", nextUrl());
		click(R.id.left_button);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void installedCompanionAppsOpen() throws Exception {
		// The packages are installed before start, so the page shows the open icons and the
		// buttons launch the apps by package.
		ActivityHarness.install("com.zenjoy.instasquare");
		ActivityHarness.install("com.zentertain.filtercamera");
		activity = ActivityHarness.start();
		((ViewPager)activity.findViewById(R.id.view_pager)).setCurrentItem(1);
		ActivityHarness.idle();
		ImageButton camera = (ImageButton)activity.findViewById(R.id.camera_button);
		assertEquals(R.drawable.button_camera, shadowOf(camera.getDrawable()).getCreatedFromResId());
		click(R.id.pip_button);
		assertEquals("com.zenjoy.instasquare", shadowOf(activity).getNextStartedActivity().getPackage());
		click(R.id.camera_button);
		assertEquals("com.zentertain.filtercamera", shadowOf(activity).getNextStartedActivity().getPackage());
	}

	@Test
	public void drawerRowsGiftAndEditorDialog() throws Exception {
		activity = ActivityHarness.start();
		activity.onButtonMaterialMenu(null);
		assertTrue(settle(activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
		int[] rows = {R.id.linear_layout_drawer_photoeditor, R.id.linear_layout_drawer_instasquare,
				R.id.linear_layout_drawer_help, R.id.linear_layout_drawer_rate};
		String[] urls = {STORE + "com.example.photoeditor", STORE + "com.zenjoy.instasquare",
				"https://social.example/collage-app/", STORE + activity.getPackageName()};
		// Each drawer row opens its own link, in the same order as urls.
		for (int i = 0; i < rows.length; i++) {
			click(rows[i]);
			assertEquals(urls[i], nextUrl());
		}

		activity.onButtonGift(null);
		assertEquals(STORE + "com.example.filtercamera", nextUrl());
		activity.onButtonPhotoEditorAd(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.download_button).performClick();
		// Download closes the dialog before the store page opens.
		assertFalse(dialog.isShowing());
		assertEquals(STORE + "com.example.photoeditor", nextUrl());
	}

	@Test
	public void backGoesThroughListDrawerAndScreens() throws Exception {
		activity = ActivityHarness.start();
		DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
		activity.onButtonLock(null);
		activity.onButtonMaterialMenu(null);
		settle(drawer);
		// The first Back leaves the drawer open, the second closes it, and the third sends a home
		// intent instead of finishing.
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, activity.moreAppView.getVisibility());
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		activity.onBackPressed();
		assertFalse(settle(drawer).isDrawerOpen(Gravity.START));
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// A multi-select album goes home; a panel closes to the collage, and Back there goes home.
		activity.openPhotoPickerForNewGrid(10);
		// Back from the multi-select album returns to the home pager.
		activity.onBackPressed();
		assertTrue(CollageState.currentFragment instanceof MainPagerFragment);
		activity.openPhotoPickerForNewGrid(10);
		activity.closeGalleryPreview();
		activity.onButtonShape(null);
		activity.onBackPressed();
		// Back from a style panel leaves no fragment and shows the collage menu; a further Back
		// goes home.
		assertEquals(null, CollageState.currentFragment);
		assertEquals(View.VISIBLE, activity.menuView.getVisibility());
		activity.onBackPressed();
		assertTrue(CollageState.currentFragment instanceof MainPagerFragment);
	}

	@Test
	public void interstitialAndTimeoutLeaveTheLoadScreensHidden() throws Exception {
		activity = ActivityHarness.start();
		activity.openResult(ActivityHarness.photo(0xFF2196F3, 40, 40));
		assertEquals(View.GONE, activity.fullscreenLoadAd.getVisibility());
		// The screen is made visible first, so the assertion proves that the message hid it.
		activity.fullscreenLoadAd.setVisibility(View.VISIBLE);
		// The test expects message 3 to set timedOut and hide fullscreenLoadAd, and message 2 to
		// hide fullscreenLoad.
		activity.handler.sendEmptyMessage(3);
		ActivityHarness.idle();
		assertTrue(InterstitialAdManager.timedOut);
		assertEquals(View.GONE, activity.fullscreenLoadAd.getVisibility());
		activity.fullscreenLoad.setVisibility(View.VISIBLE);
		activity.handler.sendEmptyMessage(2);
		ActivityHarness.idle();
		assertEquals(View.GONE, activity.fullscreenLoad.getVisibility());
	}

	@Test
	public void sessionEndsOnlyWhenTheAppLeavesTheForeground() {
		// Both activities are resumed together. Stopping main while square is still started keeps
		// the session; once both are stopped, it ends.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<com.zenjoy.pipcollage.MainActivity> square =
				Robolectric.buildActivity(com.zenjoy.pipcollage.MainActivity.class).setup();
		main.pause().stop();
		assertTrue(InterstitialAdManager.sessionActive);
		main.restart().resume();
		square.pause().stop();
		main.pause().stop();
		assertFalse(InterstitialAdManager.sessionActive);
	}
}
