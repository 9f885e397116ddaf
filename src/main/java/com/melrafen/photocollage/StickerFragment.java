/*
 * Lets the user pick a sticker group, browse its previews and drop stickers onto the collage, and
 * sets the opacity of the active collage item. onStart rebuilds the group buttons, which selects a
 * group and fills the sticker row through populateStickers, then syncs the seek bar from the
 * active item's alpha. Tapping a preview deactivates all items and adds a new CollageItemView for
 * the selected group and index, at the seek bar's current opacity. Moving the seek bar writes
 * alpha to the first active CollageItemView in CollageState.collageContainer. Group data, screen
 * height and the container come from static CollageState fields that must be set before onStart.
 */
package com.melrafen.photocollage;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;
import com.melrafen.photocollage.classes.CollageItemView;
import com.melrafen.photocollage.classes.VerticalSeekBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.zenjoy.photocollage4.R;

public class StickerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private View rootView;
	
	LinearLayout groupContainer, stickerContainer;

	HorizontalScrollView scrollView;

	VerticalSeekBar opacitySeekBar;

	ImageButton opacityButton;
	View adMask;
	
	/**
	 * Index into CollageState.stickerIds and CollageState.stickerCounts. The stickerCounts entry gives the
	 * number of stickers in that group.
	 */
	int selectedGroup = 0;
	
	/**
	 * Kept in on-screen order, which differs from stickerIds order: the last group's button sits
	 * at index 0.
	 */
	List<ImageButton> groupButtons = new ArrayList<ImageButton>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_sticker, container, false);
		
		groupContainer = (LinearLayout)rootView.findViewById(R.id.sticker_group_scroll_container_view);
		stickerContainer = (LinearLayout)rootView.findViewById(R.id.sticker_scroll_container_view);
		scrollView = (HorizontalScrollView)rootView.findViewById(R.id.sticker_scroll_view);
		
		opacitySeekBar = (VerticalSeekBar)rootView.findViewById(R.id.sticker_opacity_seek_bar);
		opacitySeekBar.setOnSeekBarChangeListener(this);
		
		opacityButton = (ImageButton)rootView.findViewById(R.id.sticker_opacity_button);
		opacityButton.setSelected(false);
		opacityButton.setOnClickListener(this);
		
		rootView.findViewById(R.id.sticker_top_button_ok).setOnClickListener(this);

		adMask = rootView.findViewById(R.id.sticker_ad_mask_view);
		adMask.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds the buttons from scratch on every start, so repeated starts do not duplicate
		// them. It runs before the opacity sync below.
		populateGroupButtons();
		
		// Find the active collage item
		for (int i = 0; i < CollageState.collageContainer.getChildCount(); i++) {
			View child = CollageState.collageContainer.getChildAt(i);
			if (child instanceof CollageItemView) {
				// Get the opacity
				CollageItemView itemView = (CollageItemView)child;
				if (itemView.isActive()) {
					// Maps alpha 0..1 onto the bar's range, so alpha 0.5 with a max of 100 gives
					// progress 50. If the progress changes, onProgressChanged fires and writes the
					// alpha back to the same item.
					int progress = (int)(itemView.getAlpha() * opacitySeekBar.getMax());
					opacitySeekBar.setProgress(progress);
					
					break;
				}
			}
		}
	}
	
	/**
	 * Does nothing until onCreateView has created the seek bar. It uses the same alpha-to-progress
	 * mapping as onStart.
	 */
	public void setOpacity(float alpha) {
		if (opacitySeekBar != null) {
			int progress = (int)(opacitySeekBar.getMax() * alpha);
			opacitySeekBar.setProgress(progress);
		}
	}
	
	void populateGroupButtons() {
		groupButtons.clear();
		groupContainer.removeAllViews();
		
		// Sizes scale with screen height. For example, 1080 px gives a margin of 9 and a button
		// size of 108.
		int globalMargin = CollageState.screenHeight / 120;
		int buttonSize = CollageState.screenHeight / 10;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
		// Horizontal margins get 2 extra px and vertical margins are halved with integer division.
		// A margin of 9 gives 11 on the left and right and 4 on the top and bottom.
		params.setMargins(globalMargin+2, globalMargin/2, globalMargin+2, globalMargin/2);

		for (int i = 0; i < CollageState.stickerIds.length; i++) {
			ImageButton button = new ImageButton(getActivity());
			
			// Last button of the list is put at the first
			if (i == CollageState.stickerIds.length - 1) {
				groupContainer.addView(button, 0);
			} else {
				groupContainer.addView(button);
			}
			
			button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			button.setBackgroundDrawable(null);
			button.setBackgroundResource(R.drawable.button_highlight_sticker);
			button.setImageResource(CollageState.stickerIds[i]);
			button.setLayoutParams(params);
			button.setTag(i);
			button.setOnClickListener(groupClickListener);
			
			// Last button of the list is put at the first
			if (i == CollageState.stickerIds.length - 1) {
				groupButtons.add(0, button);
			} else {
				groupButtons.add(button);
			}
		}
		
		// The click handler replaces this with the tag of groupButtons.get(0), which belongs to
		// the last group. With 5 groups the tags run 4, 0, 1, 2, 3, so group 4 starts selected.
		selectedGroup = 0;
		groupClickListener.onClick(groupButtons.get(selectedGroup));
	}
	
	void populateStickers() {
		// Guards against a group index outside stickerCounts, and against running before the view
		// exists.
		if (selectedGroup < 0 || selectedGroup >= CollageState.stickerCounts.length || stickerContainer == null) {
			return;
		}
		
		stickerContainer.removeAllViews();
		
		int buttonSize = CollageState.screenHeight / 10;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        
        for (int i = 0; i < CollageState.stickerCounts[selectedGroup]; i++) {
        	ImageButton stickerButton = new ImageButton(getActivity());

        	// Previews follow a fixed path per group and index. Group 2, sticker 3 reads
        	// images/stickers/s2/s2_3_preview.png.
        	String path = "images/stickers/s" + selectedGroup + "/s" + selectedGroup + "_" + i + "_preview.png";

			try {
				InputStream previewStream = getActivity().getAssets().open(path);
				stickerButton.setImageBitmap(BitmapFactory.decodeStream(previewStream));
				previewStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	
        	stickerContainer.addView(stickerButton);
			
			// Scroll the view to the beginning
			scrollView.scrollTo(0, 0);
			
			stickerButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			stickerButton.setBackgroundDrawable(null);
			stickerButton.setLayoutParams(params);
			// The tag is the sticker index within the group; stickerClickListener pairs it with
			// selectedGroup to build the item.
			stickerButton.setTag(i);
			stickerButton.setOnClickListener(stickerClickListener);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.sticker_opacity_button:
			// Visibility and enabled state both follow the button's toggled selected state.
			opacityButton.setSelected(!opacityButton.isSelected());
			if (opacityButton.isSelected()) {
				opacitySeekBar.setVisibility(View.VISIBLE);
				opacitySeekBar.setEnabled(true);
			} else {
				opacitySeekBar.setVisibility(View.INVISIBLE);
				opacitySeekBar.setEnabled(false);
			}
			break;
		
		case R.id.sticker_top_button_ok:
			MainActivity.instance.closeFragment();
			
			// track
			FlurryAgent.logEvent("Click sticker-ok.");
			
			break;
		}
	}
	
View.OnClickListener groupClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Buttons with a negative tag are ignored; populateGroupButtons only sets tags of 0 or
			// more.
			if ((Integer)v.getTag() < 0) return;
			
			selectedGroup = (Integer)v.getTag();
			// Clearing every button first leaves only the tapped one highlighted.
			for (ImageButton button: groupButtons) {
				button.setSelected(false);
			}
			
			v.setSelected(true);
			
			populateStickers();
		}
	};
	
	View.OnClickListener stickerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Deactivate all
			CollageState.deactivateAllItems();
			
			int index = (Integer)v.getTag();
			
			CollageItemView itemView = new CollageItemView(getActivity(), selectedGroup, index);
			// The new sticker takes the bar's current opacity: progress 75 of max 100 gives alpha
			// 0.75.
			itemView.setAlpha((float)opacitySeekBar.getProgress() / opacitySeekBar.getMax());
			
			CollageState.collageContainer.addView(itemView);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.sticker_opacity_seek_bar:
			
			// Find the active collage item
			for (int i = 0; i < CollageState.collageContainer.getChildCount(); i++) {
				View child = CollageState.collageContainer.getChildAt(i);
				if (child instanceof CollageItemView) {
					// Apply the opacity to the active item
					CollageItemView itemView = (CollageItemView)child;
					if (itemView.isActive()) {
						itemView.setAlpha((float)progress / seekBar.getMax());
						break;
					}
				}
			}
			
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
