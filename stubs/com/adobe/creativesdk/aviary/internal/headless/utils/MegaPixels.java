// A plain stand-in for the photo editor's output sizes, not rebuilt: the stand-in editor ignores them.
package com.adobe.creativesdk.aviary.internal.headless.utils;

public enum MegaPixels {
	Mp5
}
