/*
 * Edits a collage text item. onCreateView fills the field from CollageState.currentItem when that
 * is a text item and builds one font button per entry of CollageState.fontFiles. The buttons
 * change only the preview font and selectedFont, and OK writes the text and font to the shared
 * state before MainActivity closes the panel. onStart shows the soft keyboard unless a hardware
 * keyboard is out, and onStop hides it.
 */
package com.melrafen.photocollage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrafen.photocollage.classes.CollageItemView;

import net.zenjoy.photocollage4.R;

/**
 * Text panel: edits the text and font of CollageState.currentItem when it is a text item, else
 * of a new text item that OK adds to the collage.
 */
public class TextFragment extends Fragment implements View.OnClickListener {

	EditText editText;

	/** Index into CollageState.fontFiles. */
	int selectedFont = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_text, container, false);

		editText = (EditText)rootView.findViewById(R.id.text_edit_text);
		rootView.findViewById(R.id.text_top_button_ok).setOnClickListener(this);

		CollageItemView item = CollageState.currentItem;
		// getText is null for stickers, so a selected sticker leaves the field empty and the font
		// at 0.
		if (item != null && item.getText() != null) {
			editText.setText(item.getText());
			selectedFont = item.getFontIndex();
		}
		editText.setTypeface(CollageItemView.getTypeface(getActivity(), selectedFont));

		// One button a font, its word shown in that font; the tag is the font index
		LinearLayout fontContainer = (LinearLayout)rootView.findViewById(R.id.text_font_scroll_container_view);
		for (int i = 0; i < CollageState.fontFiles.length; i++) {
			Button button = new Button(getActivity());
			button.setText(R.string.text);
			button.setTypeface(CollageItemView.getTypeface(getActivity(), i));
			// Read back as an Integer by fontClickListener.
			button.setTag(i);
			button.setOnClickListener(fontClickListener);
			fontContainer.addView(button);
		}

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		editText.requestFocus();
		// No soft keyboard is shown while CollageState reports a hardware keyboard.
		if (!CollageState.hardKeyboardShown)
			CollageState.setKeyboardVisible(getActivity(), editText, true);
	}

	/** OK and Back both close the panel, so the keyboard goes with it. */
	@Override
	public void onStop() {
		super.onStop();
		CollageState.setKeyboardVisible(getActivity(), editText, false);
	}

	View.OnClickListener fontClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectedFont = (Integer)v.getTag();
			editText.setTypeface(CollageItemView.getTypeface(getActivity(), selectedFont));
		}
	};

	/** OK: an empty field adds nothing. */
	@Override
	public void onClick(View v) {
		String text = editText.getText().toString();
		if (text.length() > 0) {
			// The same text-item test as in onCreateView: an existing text item is edited in
			// place; otherwise a new item is added to the collage container.
			if (CollageState.currentItem != null && CollageState.currentItem.getText() != null)
				CollageState.currentItem.setText(text, selectedFont);
			else
				CollageState.collageContainer.addView(new CollageItemView(getActivity(), text, selectedFont));
		}
		// Closes even when nothing was added.
		MainActivity.instance.closeFragment();
	}
}
