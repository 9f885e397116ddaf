/*
 * Keeps the collage editor's shared state in public static fields: the current fragment and item,
 * screen and canvas sizes, the chosen grid, ratio, frame and background, the line, corner and
 * shadow settings, and the lookup tables whose indices those choices refer to. Other classes read
 * and write these fields directly, and no synchronization guards them. It also offers small
 * helpers: one draws a blurred black shadow under a bitmap, one checks for an extra-large screen,
 * one shows or hides the soft keyboard, and one deactivates every item view in the collage
 * container.
 */
package com.melrafen.photocollage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.melrafen.photocollage.classes.CollageItemView;
import com.melrafen.photocollage.classes.CollageView;

import net.zenjoy.photocollage4.R;

public class CollageState {

    /**
     * A single Fragment made once when the class loads; being static and final, the same object
     * lasts for the whole process.
     */
    public static final Fragment placeholderFragment = new Fragment();
    /**
     * Both start as null and stay null until other code assigns them, so readers must handle null.
     */
    public static Fragment currentFragment = null;
    public static CollageItemView currentItem = null;

    public static MainActivity mainActivity;

    /**
     * Both start at 0 until assigned. StyleFragment divides screenHeight by 120 and 12 to size its
     * buttons, so a 0 height gives zero-sized buttons.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * StyleFragment hides its corner-radius row when this value is 256 or more.
     */
    public static int selectedGridId = -1;
    /**
     * StyleFragment maps seek-bar progress linearly onto these settings: progress 100 gives a
     * corner radius of 50, a line thickness of 0.1 and a shadow size of 5.
     */
    public static float cornerRadius = 0;
    public static float lineThickness = 0.02f;
    public static float shadowSize = 0;

    /**
     * The first entry is null; every later entry is a font file name. There are 31 entries in all.
     */
    public static String[] fontFiles = {null,
            "Acidic1.ttf",
            "Akronim-Regular.ttf",
            "Angelina1.ttf",
            "Atreyu.otf",
            "Bangers.ttf",
            "Calligraffitti-Regular.ttf",
            "CevicheOne-Regular.ttf",
            "CheekyRabbit.ttf",
            "Condiment-Regular.ttf",
            "Courgette.ttf",
            "DancingScript-Bold.ttf",
            "DancingScript.ttf",
            "Eater-Regular.ttf",
            "Escuela.ttf",
            "FaracoHand.ttf",
            "FreebooterScript.ttf",
            "HomemadeApple.ttf",
            "Infinity.ttf",
            "Inkburrow.ttf",
            "JoshHandwriting.ttf",
            "Journal1.ttf",
            "LobsterTwo.ttf",
            "MarcelleScript.ttf",
            "Metropolis1920.otf",
            "Playball.ttf",
            "SoulMission.ttf",
            "StraightBaller.ttf",
            "TheMockingBird.ttf",
            "Tommaso.ttf",
            "Trochut.ttf"};

    /**
     * Packed ARGB ints, used as they stand by View.setBackgroundColor. StyleFragment creates one
     * button per entry and tags it with its index, which it passes to
     * CollageView.setCustomBackgroundColorId.
     */
    public static final int[] backgroundColors = new int[]{
            -1, -2500135, -5723992, -11250604, -14277082, -16777216, -6094848,
            -65536, -43776, -29696, -23808, -25009, -12439, -256, -107,
            -3342545, -7667968, -16727803, -16017354, -16752098, -16758223, -10431616,
            -9708289, -16661505, -16741633, -16750849, -16761157, -16766287, -12255007,
            -12451712, -10747726, -6408449, -4325145, -3538782, -49447, -53388,
            -37999, -29256, -8820409, -9948416, -12574976
    };

    /**
     * Thumbnails for the background pattern strip: 45 entries, the same count and order as
     * patternIds. Entries 0 to 10 use the preview resources, and later entries use the plain
     * mipmaps. A tapped thumbnail passes its index to setCustomBackgroundImageId.
     */
    public static final int[] patternPreviewIds = new int[]{
            R.mipmap.s_pattern_0_preview,
            R.mipmap.s_pattern_1_preview,
            R.mipmap.s_pattern_2_preview,
            R.mipmap.s_pattern_3_preview,
            R.mipmap.s_pattern_4_preview,
            R.mipmap.s_pattern_5_preview,
            R.mipmap.s_pattern_6_preview,
            R.mipmap.s_pattern_7_preview,
            R.mipmap.s_pattern_8_preview,
            R.mipmap.s_pattern_9_preview,
            R.mipmap.s_pattern_10_preview,
            R.mipmap.s_pattern_11,
            R.mipmap.s_pattern_12,
            R.mipmap.s_pattern_13,
            R.mipmap.s_pattern_14,
            R.mipmap.s_pattern_15,
            R.mipmap.s_pattern_16,
            R.mipmap.s_pattern_17,
            R.mipmap.s_pattern_18,
            R.mipmap.s_pattern_19,
            R.mipmap.s_pattern_20,
            R.mipmap.s_pattern_21,
            R.mipmap.s_pattern_22,
            R.mipmap.s_pattern_23,
            R.mipmap.s_pattern_24,
            R.mipmap.s_pattern_25,
            R.mipmap.s_pattern_26,
            R.mipmap.s_pattern_27,
            R.mipmap.s_pattern_28,
            R.mipmap.s_pattern_29,
            R.mipmap.s_pattern_30,
            R.mipmap.s_pattern_31,
            R.mipmap.s_pattern_32,
            R.mipmap.s_pattern_33,
            R.mipmap.s_pattern_34,
            R.mipmap.s_pattern_35,
            R.mipmap.s_pattern_36,
            R.mipmap.s_pattern_37,
            R.mipmap.s_pattern_38,
            R.mipmap.s_pattern_39,
            R.mipmap.s_pattern_40,
            R.mipmap.s_pattern_41,
            R.mipmap.s_pattern_42,
            R.mipmap.s_pattern_43,
            R.mipmap.s_pattern_44
    };

    /**
     * -1 lies outside every index of patternIds. The color selection starts at the first entry of
     * backgroundColors.
     */
    public static int selectedBackgroundImageId = -1;
    public static int selectedBackgroundColorId = 0;

    /**
     * Keep this array the same length (45) and order as patternPreviewIds, so one index names both
     * a thumbnail and its drawable.
     */
    public static final int[] patternIds = new int[]{
            R.drawable.bitmap_pattern_0,
            R.drawable.bitmap_pattern_1,
            R.drawable.bitmap_pattern_2,
            R.drawable.bitmap_pattern_3,
            R.drawable.bitmap_pattern_4,
            R.drawable.bitmap_pattern_5,
            R.drawable.bitmap_pattern_6,
            R.drawable.bitmap_pattern_7,
            R.drawable.bitmap_pattern_8,
            R.drawable.bitmap_pattern_9,
            R.drawable.bitmap_pattern_10,
            R.drawable.bitmap_pattern_11,
            R.drawable.bitmap_pattern_12,
            R.drawable.bitmap_pattern_13,
            R.drawable.bitmap_pattern_14,
            R.drawable.bitmap_pattern_15,
            R.drawable.bitmap_pattern_16,
            R.drawable.bitmap_pattern_17,
            R.drawable.bitmap_pattern_18,
            R.drawable.bitmap_pattern_19,
            R.drawable.bitmap_pattern_20,
            R.drawable.bitmap_pattern_21,
            R.drawable.bitmap_pattern_22,
            R.drawable.bitmap_pattern_23,
            R.drawable.bitmap_pattern_24,
            R.drawable.bitmap_pattern_25,
            R.drawable.bitmap_pattern_26,
            R.drawable.bitmap_pattern_27,
            R.drawable.bitmap_pattern_28,
            R.drawable.bitmap_pattern_29,
            R.drawable.bitmap_pattern_30,
            R.drawable.bitmap_pattern_31,
            R.drawable.bitmap_pattern_32,
            R.drawable.bitmap_pattern_33,
            R.drawable.bitmap_pattern_34,
            R.drawable.bitmap_pattern_35,
            R.drawable.bitmap_pattern_36,
            R.drawable.bitmap_pattern_37,
            R.drawable.bitmap_pattern_38,
            R.drawable.bitmap_pattern_39,
            R.drawable.bitmap_pattern_40,
            R.drawable.bitmap_pattern_41,
            R.drawable.bitmap_pattern_42,
            R.drawable.bitmap_pattern_43,
            R.drawable.bitmap_pattern_44
    };

    /**
     * -1 matches the tag StyleFragment gives its default frame button.
     */
    public static int selectedFrameId = -1;
    /**
     * Both start at 0. StyleFragment's ratio listener reads them to size collageContainer just
     * after calling setCollageSize.
     */
    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    public static int selectedRatioId = 0;
    /**
     * Side length from which StyleFragment derives each ratio. For example, with baseSize 600,
     * ratio index 1 gives 600 by 400 and index 6 gives 300 by 600.
     */
    public static int baseSize = 0;

    /**
     * Order matters: index i must match case i in StyleFragment's ratio switch (1:1, 3:2, 2:3,
     * 4:3, 3:4, 2:1, 1:2). StyleFragment shows one button per entry.
     */
    public static final int[] ratioIds = new int[]{
            R.drawable.selector_ratio_1x1,
            R.drawable.selector_ratio_3x2,
            R.drawable.selector_ratio_2x3,
            R.drawable.selector_ratio_4x3,
            R.drawable.selector_ratio_3x4,
            R.drawable.selector_ratio_2x1,
            R.drawable.selector_ratio_1x2
    };

    public static final int[] stickerIds = {
            R.mipmap.s_sticker_0,
            R.mipmap.s_sticker_1,
            R.mipmap.s_sticker_2,
            R.mipmap.s_sticker_3,
            R.mipmap.s_sticker_4,
            R.mipmap.s_sticker_5,
            R.mipmap.s_sticker_6,
            R.mipmap.s_sticker_7,
            R.mipmap.s_sticker_8,
            R.mipmap.s_sticker_9
    };

    /**
     * Ten entries, the same count as stickerIds, imageBitmaps and imageUris.
     */
    public static final int[] stickerCounts = {
            29, 20, 14, 11, 19, 13, 29, 10, 12, 66
    };

    public static Bitmap emptyCellBitmap = null;
    public static Bitmap fancyEmptyCellBitmap = null;
    /**
     * Ten parallel slots, each starting at null.
     */
    public static Bitmap[] imageBitmaps = {null, null, null, null, null, null, null, null, null, null};
    public static Uri imageUris[] = {null, null, null, null, null, null, null, null, null, null};

    /**
     * Both stay null until assigned. deactivateAllItems checks collageContainer for null, but
     * StyleFragment's listeners call collageView and collageContainer directly, so both must be
     * set before that panel is used.
     */
    public static CollageView collageView = null;
    public static RelativeLayout collageContainer = null;

    public static boolean hardKeyboardShown = false;

    /**
     * Returns a new bitmap the size of source: a black, blurred copy of source's alpha mask drawn
     * first, with source painted on top. Any part of the blur that extends past source's bounds is
     * cut off by the output size. The caller owns the result, and source is left untouched.
     */
    public static Bitmap blurBitmap(Bitmap source, float radius) {

        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offCanvas = new Canvas(bitmap);
        offCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint blurPaint = new Paint();
        blurPaint.setAntiAlias(true);
        blurPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        int[] offsetXY = new int[2];
        // With a blur mask filter on the paint, extractAlpha returns a mask larger than source and
        // writes its position into offsetXY, which can be negative; drawing at that offset lines
        // the halo up with source.
        Bitmap alphaBitmap = source.extractAlpha(blurPaint, offsetXY);
        Paint shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.BLACK);
        offCanvas.drawBitmap(alphaBitmap, offsetXY[0], offsetXY[1], shadowPaint);
        // The temporary mask is freed once it has been drawn into the output bitmap.
        alphaBitmap.recycle();
        // Drawn after the shadow so that the image sits above it.
        offCanvas.drawBitmap(source, 0, 0, null);

        return bitmap;
    }

    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are compared, and XLARGE is the highest size, so a
        // LARGE screen returns false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A null view does nothing. Hiding uses the view's window token, so the view should be
     * attached to a window for the hide to take effect.
     */
    public static void setKeyboardVisible(Activity activity, View view, boolean visible) {
        if( view != null )
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if( visible )
            {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Only direct children of collageContainer that are CollageItemView are deactivated; other
     * children and any nested views are skipped.
     */
    public static void deactivateAllItems(){
        if( collageContainer == null || collageContainer.getChildCount() == 0 )
            return;

        for( int i = 0; i < collageContainer.getChildCount(); i++ )
        {
            View v = collageContainer.getChildAt(i);
            if( v instanceof CollageItemView )
                ((CollageItemView)v).setActive(false);
        }
    }
}
