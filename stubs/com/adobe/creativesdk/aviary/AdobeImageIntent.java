// A plain stand-in for the photo editor's intent builder, not rebuilt: it starts StandInEditorActivity.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

public class AdobeImageIntent {

	static final String EXTRA_OUTPUT = "extra-output";
	static final String EXTRA_OUTPUT_QUALITY = "extra-output-quality";

	/**
	 * The input uri is the intent's data, the output uri and the options are extras.
	 */
	public static class Builder {

		private final Intent intent;

		public Builder(Context context) {
			intent = new Intent(context, StandInEditorActivity.class);
		}

		public Builder setData(Uri uri) {
			intent.setData(uri);
			return this;
		}

		public Builder withOutput(Uri uri) {
			intent.putExtra(EXTRA_OUTPUT, uri);
			return this;
		}

		public Builder withOutputFormat(Bitmap.CompressFormat format) {
			intent.putExtra("extra-output-format", format.name());
			return this;
		}

		public Builder withOutputQuality(int quality) {
			intent.putExtra(EXTRA_OUTPUT_QUALITY, quality);
			return this;
		}

		public Builder withOutputSize(MegaPixels size) {
			intent.putExtra("extra-output-size", size.name());
			return this;
		}

		public Builder withNoExitConfirmation(boolean noExitConfirmation) {
			intent.putExtra("extra-no-exit-confirmation", noExitConfirmation);
			return this;
		}

		public Builder saveWithNoChanges(boolean saveWithNoChanges) {
			intent.putExtra("extra-save-with-no-changes", saveWithNoChanges);
			return this;
		}

		public Builder withPreviewSize(int previewSize) {
			intent.putExtra("extra-preview-size", previewSize);
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
