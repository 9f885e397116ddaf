/*
 * Hosts a two-page ViewPager that acts as the launcher screen, with every button on both pages
 * dispatched to this fragment's single onClick. The inner adapter inflates page 0 or page 1 on
 * demand, wires that page's buttons to the fragment and adds the view to the pager, and
 * destroyItem removes it again. onClick maps each button id to an action: starting a new grid,
 * opening the editor or lock screen through MainActivity.instance, launching another activity or
 * external app, opening a web page, or flipping between the pages. Each resume hides the ad
 * banner.
 */
package com.melrafen.photocollage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zentertain.common.utils.AppUtils;

import net.zenjoy.photocollage4.R;

public class MainPagerFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Set in onCreateView and used by the left and right buttons to switch pages, so those clicks
	 * rely on it being non-null.
	 */
	ViewPager viewPager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grid, container, false);
		viewPager = (ViewPager)rootView.findViewById(R.id.view_pager);
		viewPager.setAdapter(new MainPagerAdapter(getActivity()));
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the banner is hidden again even after another
		// screen has shown it.
		MainActivity.instance.hideAdBanner();
	}

	@Override
	public void onClick(View v) {
		
		// Only the square_button case assigns and uses this intent.
		Intent intent;
		
		switch (v.getId()) {
		case R.id.grid_button:
			MainActivity.instance.openPhotoPickerForNewGrid(10);
			break;
		case R.id.beauty_button:
			MainActivity.instance.onButtonPhotoEditor(null);
			break;
		case R.id.square_button:
			intent = new Intent(getActivity(), com.zenjoy.pipcollage.MainActivity.class);
			startActivity(intent);
			break;
		case R.id.more_button:
			MainActivity.instance.onButtonLock(null);
			break;
		case R.id.facebook_button:
			String url = "https://social.example/collage-app/";
			AppUtils.openUrl(getActivity(), url);
			break;
		// The page buttons jump to fixed indices. right_button lives on page 0 and left_button on
		// page 1, so each moves to the other page.
		case R.id.left_button:
			viewPager.setCurrentItem(0);
			break;
		case R.id.right_button:
			viewPager.setCurrentItem(1);
			break;
		case R.id.pip_button:
			AppUtils.openSquareApp(getActivity());
			break;
		case R.id.camera_button:
			AppUtils.openCameraApp(getActivity());
			break;
		}
	}
	
	private class MainPagerAdapter extends PagerAdapter {
		
		Context context;
		
		public MainPagerAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// Fixed page count. instantiateItem treats any position other than 0 as the second
			// page.
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so an identity
			// comparison is enough.
			return (view == object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			View view;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			switch (position) {
			case 0:
				// Inflated without a parent because the view is added to the container explicitly
				// below.
				view = inflater.inflate(R.layout.main_page_one, null, false);
				view.findViewById(R.id.grid_button).setOnClickListener(MainPagerFragment.this);
				view.findViewById(R.id.square_button).setOnClickListener(MainPagerFragment.this);
				view.findViewById(R.id.beauty_button).setOnClickListener(MainPagerFragment.this);
				view.findViewById(R.id.more_button).setOnClickListener(MainPagerFragment.this);
				view.findViewById(R.id.right_button).setOnClickListener(MainPagerFragment.this);
				break;
			default:
				view = inflater.inflate(R.layout.main_page_two, null, false);
				String packageName;
				// Each external-app button shows either a normal image or a download image,
				// depending on whether its package is installed. The check runs only when the page
				// is instantiated.
				ImageButton button = (ImageButton)view.findViewById(R.id.pip_button);
				packageName = "com.zenjoy.instasquare";
				if (AppUtils.isAppInstalled(getActivity(), packageName)) {
					button.setImageResource(R.drawable.button_square);
				} else {
					button.setImageResource(R.drawable.button_square_download);
				}
				button.setOnClickListener(MainPagerFragment.this);
				
				button = (ImageButton)view.findViewById(R.id.camera_button);
				packageName = "com.zentertain.filtercamera";
				if (AppUtils.isAppInstalled(getActivity(), packageName)) {
					button.setImageResource(R.drawable.button_camera);
				} else {
					button.setImageResource(R.drawable.button_camera_download);
				}
				button.setOnClickListener(MainPagerFragment.this);
				
				view.findViewById(R.id.facebook_button).setOnClickListener(MainPagerFragment.this);
				view.findViewById(R.id.left_button).setOnClickListener(MainPagerFragment.this);
				break;
			}
			
			// The pager expects instantiateItem to add the view to the container itself; without
			// this step the page would show nothing.
			container.addView(view);
			return view;
		}
	}
	
}
