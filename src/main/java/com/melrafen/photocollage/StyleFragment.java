/*
 * Builds and drives the collage style panel: four tab buttons (shape, background, frame, ratio)
 * that each reveal one menu, plus border, shadow and corner seek bars. onCreateView inflates the
 * layout, seeds the seek bars from CollageState and wires the tab and close clicks. onStart then
 * fills the ratio, background color, background pattern and frame strips with new buttons, each
 * tagged with an index, and opens the shape tab. The listeners pass those indices and the seek-bar
 * values straight to CollageState.collageView, and the ratio listener also updates
 * CollageState.selectedRatioId and resizes collageContainer. Tapping OK or the root view closes
 * the panel through MainActivity.instance.
 */
package com.melrafen.photocollage;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.zenjoy.photocollage4.R;

public class StyleFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Each tab button's selected state tracks which of the four menus below is visible.
     */
    View shapeButton;
    View bgButton;
    View frameButton;
    View ratioButton;

    LinearLayout shapeMenuView;
    LinearLayout bgMenuView;
    LinearLayout frameMenuView;
    LinearLayout ratioMenuView;
    LinearLayout shapeCornerView;

    SeekBar borderSeekBar;
    SeekBar shadowSeekBar;
    SeekBar cornerSeekBar;

    /**
     * Rebuilt on each onStart. A button's position in this list equals its tag, which lets
     * ratioClickListener find the button to highlight.
     */
    List<ImageButton> ratioButtons = new ArrayList<ImageButton>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to its
        // container.
        View view = inflater.inflate(R.layout.fragment_style, container, false);

        shapeMenuView = (LinearLayout) view.findViewById(R.id.style_shape_menu_view);
        bgMenuView = (LinearLayout) view.findViewById(R.id.style_bg_menu_view);
        frameMenuView = (LinearLayout) view.findViewById(R.id.style_frame_menu_view);
        ratioMenuView = (LinearLayout) view.findViewById(R.id.style_ratio_menu_view);

        shapeButton = view.findViewById(R.id.style_menu_shape_button);
        bgButton = view.findViewById(R.id.style_menu_bg_button);
        frameButton = view.findViewById(R.id.style_menu_frame_button);
        ratioButton = view.findViewById(R.id.style_menu_ratio_button);

        borderSeekBar = (SeekBar) view.findViewById(R.id.style_seek_bar_border);
        shadowSeekBar = (SeekBar) view.findViewById(R.id.style_seek_bar_shadow);
        cornerSeekBar = (SeekBar) view.findViewById(R.id.style_seek_bar_corner);
        shapeCornerView = (LinearLayout) view.findViewById(R.id.style_shape_corner_view);


        // The corner-radius row is shown only while selectedGridId is below 256; the starting
        // value of -1 keeps it visible.
        if (CollageState.selectedGridId >= 256) {
            shapeCornerView.setVisibility(View.GONE);
        } else {
            shapeCornerView.setVisibility(View.VISIBLE);
        }

        // Each progress value is set before its listener is attached, so seeding the bars does not
        // call back into collageView. The mapping is value / max * 100; for example, a
        // cornerRadius of 25 becomes progress 50. The (int) cast truncates.
        borderSeekBar.setProgress((int) (CollageState.lineThickness / 0.1f * 100));
        borderSeekBar.setOnSeekBarChangeListener(this);
        cornerSeekBar.setProgress((int) (CollageState.cornerRadius / 50f * 100));
        cornerSeekBar.setOnSeekBarChangeListener(this);
        shadowSeekBar.setProgress((int) (CollageState.shadowSize / 5f * 100));
        shadowSeekBar.setOnSeekBarChangeListener(this);

        // menu buttons
        shapeButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        frameButton.setOnClickListener(this);
        ratioButton.setOnClickListener(this);

        // controls
        view.findViewById(R.id.style_top_button_ok).setOnClickListener(this);
        // A tap on the root view closes the panel just as the OK button does.
        view.findViewById(R.id.root).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizes scale with screen height using integer division. At 720 px: gap 6, icon 60, and
        // frame margins of 12 left/right and 6 top/bottom.
        int gap = CollageState.screenHeight / 120;
        int iconButtonSize = CollageState.screenHeight / 12;

        // frame buttons
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconButtonSize, iconButtonSize);
        params.setMargins(gap * 2, gap, gap * 2, gap);

        // ratio button
        ratioButtons.clear();

        // The strip is looked up through the activity rather than the fragment's own view. If it
        // is not found, that strip is skipped.
        LinearLayout container = (LinearLayout) getActivity().findViewById(R.id.style_ratio_scroll_container_view);
        LinearLayout.LayoutParams ratioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (container != null) {
            // Existing children are removed so that repeated starts do not add duplicate buttons.
            container.removeAllViews();
            for (int i = 0; i < CollageState.ratioIds.length; i++) {
                ImageButton ratioItemButton = new ImageButton(getActivity());
                ratioItemButton.setBackgroundResource(CollageState.ratioIds[i]);
                ratioItemButton.setLayoutParams(ratioParams);

                container.addView(ratioItemButton);
                // The tag is the index into CollageState.ratioIds and into ratioButtons, read back
                // by ratioClickListener.
                ratioItemButton.setTag(i);
                ratioItemButton.setOnClickListener(ratioClickListener);

                ratioButtons.add(ratioItemButton);
                if (CollageState.selectedRatioId == i)
                    ratioItemButton.setSelected(true);
            }
        }

        // bg color button
        container = (LinearLayout) getActivity().findViewById(R.id.style_bg_color_container_view);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts dp sizes to pixels. At density 2.0, each color swatch is (int)66.6 = 66 px wide
        // and 100 px tall.
        float logicalDensity = metrics.density;

        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams((int) (33.3 * logicalDensity), (int) (50 * logicalDensity));

        if (container != null) {
            container.removeAllViews();
            for (int i = 0; i < CollageState.backgroundColors.length; i++) {
                ImageButton bgItemButton = new ImageButton(getActivity());
                bgItemButton.setBackgroundColor(CollageState.backgroundColors[i]);
                bgItemButton.setLayoutParams(bgParams);

                container.addView(bgItemButton);
                bgItemButton.setTag(i);
                bgItemButton.setOnClickListener(backgroundColorClickListener);
            }
        }
        // bg image button
        container = (LinearLayout) getActivity().findViewById(R.id.style_bg_scroll_container_view);
        // Pattern thumbnails are about 66.7 dp square with 7 dp margins. At density 3.0, that is
        // 200 px square with 21 px margins.
        LinearLayout.LayoutParams bgImageParams = new LinearLayout.LayoutParams((int) (66.7 * logicalDensity), (int) (66.7 * logicalDensity));
        bgImageParams.setMargins((int) (7 * logicalDensity), (int) (7 * logicalDensity), (int) (7 * logicalDensity), (int) (7 * logicalDensity));

        if (container != null) {
            container.removeAllViews();
            for (int i = 0; i < CollageState.patternPreviewIds.length; i++) {
                ImageButton bgItemButton = new ImageButton(getActivity());
                bgItemButton.setBackgroundResource(CollageState.patternPreviewIds[i]);
                bgItemButton.setLayoutParams(bgImageParams);

                container.addView(bgItemButton);
                bgItemButton.setTag(i);
                bgItemButton.setOnClickListener(backgroundImageClickListener);
            }
        }

        // frame button
        container = (LinearLayout) getActivity().findViewById(R.id.style_frame_scroll_container_view);
        if (container != null) {
            container.removeAllViews();

            ImageButton frameItemButton = new ImageButton(getActivity());
            // If the asset cannot be read, the IOException is only logged, and the button is still
            // added without a background.
            try {
                InputStream previewStream = getActivity().getAssets().open("images/frames/s_frame_default_preview.png");
                frameItemButton.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(previewStream)));
                previewStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            container.addView(frameItemButton);
            // Tag -1 marks the default frame and equals the starting CollageState.selectedFrameId.
            frameItemButton.setTag(-1);
            frameItemButton.setOnClickListener(frameClickListener);
            frameItemButton.setLayoutParams(params);

            // Frames are added from 39 down to 0, so the strip shows the default first, then frame
            // 39 down to frame 0. Each tag is the frame number, not the button's position.
            for (int i = 39; i >= 0; i--) {
                frameItemButton = new ImageButton(getActivity());
                // For example, i = 7 opens images/frames/s_frame_7_preview.png from the assets.
                String filePath = "images/frames/s_frame_" + i + "_preview.png";
                try {
                    InputStream previewStream = getActivity().getAssets().open(filePath);
                    frameItemButton.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(previewStream)));
                    previewStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                container.addView(frameItemButton);
                frameItemButton.setLayoutParams(params);
                frameItemButton.setTag(i);
                frameItemButton.setOnClickListener(frameClickListener);
            }

        }
        // Every start resets the panel to the shape tab, whichever tab was open before.
        onButtonShape();
    }

    /**
     * Each of the four tab methods selects exactly one tab button and makes only its menu visible.
     * A new tab needs a matching button and menu line in all of them.
     */
    public void onButtonShape() {
        shapeButton.setSelected(true);
        bgButton.setSelected(false);
        frameButton.setSelected(false);
        ratioButton.setSelected(false);

        shapeMenuView.setVisibility(View.VISIBLE);
        bgMenuView.setVisibility(View.GONE);
        frameMenuView.setVisibility(View.GONE);
        ratioMenuView.setVisibility(View.GONE);
    }

    public void onButtonBg() {
        shapeButton.setSelected(false);
        bgButton.setSelected(true);
        frameButton.setSelected(false);
        ratioButton.setSelected(false);

        shapeMenuView.setVisibility(View.GONE);
        bgMenuView.setVisibility(View.VISIBLE);
        frameMenuView.setVisibility(View.GONE);
        ratioMenuView.setVisibility(View.GONE);
    }

    public void onButtonFrame() {
        shapeButton.setSelected(false);
        bgButton.setSelected(false);
        frameButton.setSelected(true);
        ratioButton.setSelected(false);

        shapeMenuView.setVisibility(View.GONE);
        bgMenuView.setVisibility(View.GONE);
        frameMenuView.setVisibility(View.VISIBLE);
        ratioMenuView.setVisibility(View.GONE);
    }

    public void onButtonRatio() {
        shapeButton.setSelected(false);
        bgButton.setSelected(false);
        frameButton.setSelected(false);
        ratioButton.setSelected(true);

        shapeMenuView.setVisibility(View.GONE);
        bgMenuView.setVisibility(View.GONE);
        frameMenuView.setVisibility(View.GONE);
        ratioMenuView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Tabs, OK and root are routed by view id. OK and root close the panel first, then log the
        // analytics event.
        switch (view.getId()) {
            case R.id.style_menu_shape_button:
                onButtonShape();
                break;
            case R.id.style_menu_bg_button:
                onButtonBg();
                break;
            case R.id.style_menu_frame_button:
                onButtonFrame();
                break;
            case R.id.style_menu_ratio_button:
                onButtonRatio();
                break;
            case R.id.style_top_button_ok:
            case R.id.root: {
                MainActivity.instance.closeFragment();
                FlurryAgent.logEvent("Click style-ok.");
                break;
            }
            default:
                break;
        }
    }

    private View.OnClickListener frameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Unboxes the Integer tag set in onStart: -1 for the default frame, otherwise a frame
            // number from 0 to 39.
            int id = (Integer) view.getTag();
            CollageState.collageView.setCustomBorderId(id);
        }
    };

    private View.OnClickListener backgroundImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag is an index into CollageState.patternPreviewIds, which has the same order as
            // patternIds.
            int id = (Integer) view.getTag();
            CollageState.collageView.setCustomBackgroundImageId(id);
        }
    };

    private View.OnClickListener backgroundColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag is an index into CollageState.backgroundColors.
            int id = (Integer) view.getTag();
            CollageState.collageView.setCustomBackgroundColorId(id);
        }
    };

    private View.OnClickListener ratioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // All buttons are cleared first so that only the tapped ratio stays highlighted.
            for (ImageButton button : ratioButtons) {
                button.setSelected(false);
            }
            CollageState.selectedRatioId = (Integer) view.getTag();
            // This works because each button's tag equals its position in ratioButtons.
            ratioButtons.get(CollageState.selectedRatioId).setSelected(true);

            // update collage width, height
            switch (CollageState.selectedRatioId) {
                case 0: {
                    CollageState.collageView.setCollageSize(CollageState.baseSize, CollageState.baseSize);
                    break;
                }
                case 1: {
                    CollageState.collageView.setCollageSize(CollageState.baseSize, (int) (CollageState.baseSize * 2f / 3f));
                    break;
                }
                case 2: {
                    CollageState.collageView.setCollageSize((int) (CollageState.baseSize * 2f / 3f), CollageState.baseSize);
                    break;
                }
                case 3: {
                    CollageState.collageView.setCollageSize(CollageState.baseSize, (int) (CollageState.baseSize * 3f / 4f));
                    break;
                }
                case 4: {
                    CollageState.collageView.setCollageSize((int) (CollageState.baseSize * 3f / 4f), CollageState.baseSize);
                    break;
                }
                case 5: {
                    CollageState.collageView.setCollageSize(CollageState.baseSize, (int) (CollageState.baseSize / 2f));
                    break;
                }
                case 6: {
                    CollageState.collageView.setCollageSize((int) (CollageState.baseSize / 2f), CollageState.baseSize);
                    break;
                }
                default:break;
            }
            // The container takes whatever canvasWidth and canvasHeight hold after setCollageSize,
            // and is centered in its parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CollageState.canvasWidth, CollageState.canvasHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            CollageState.collageContainer.setLayoutParams(params);
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Runs for programmatic changes as well as user drags, because fromUser is ignored. Each
        // bar maps progress linearly; at progress 50 it gives a thickness of 0.05, a shadow of 2.5
        // or a corner radius of 25, the reverse of the mapping in onCreateView.
        switch (seekBar.getId()) {
            case R.id.style_seek_bar_border: {

                CollageState.collageView.setLineThickness(progress / 100f * 0.1f);
                break;
            }

            case R.id.style_seek_bar_shadow: {

                CollageState.collageView.setShadowSize(progress / 100f * 5f);
                break;
            }
            case R.id.style_seek_bar_corner: {

                CollageState.collageView.setCornerRadius(progress / 100f * 50f);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Both tracking callbacks are empty because every change is applied in onProgressChanged while
     * the thumb moves.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
