// One promoted app of the more-apps list.
package com.melrafen.photocollage;

/**
 * A plain holder with public, settable fields, filled by CollageAppsHelper.getPromoApps.
 */
public class MoreAppInfo {

	public String title;
	public String content;
	/** The icon, under images/more_app/ in assets. */
	public String imagePath;
	/**
	 * The app's package, used to check whether it is installed.
	 */
	public String packageName;

	public MoreAppInfo(String title, String content, String imagePath, String packageName) {
		this.title = title;
		this.content = content;
		this.imagePath = imagePath;
		this.packageName = packageName;
	}
}
