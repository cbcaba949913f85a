package com.torvivio.lib.blackbox.profile;

/**
 * One camcorder profile with the camera preview size chosen for it.
 */
public class BaseProfile {

	public static class Profile {
		public int previewWidth;
		public int previewHeight;
		public int videoFrameWidth;
		public int videoFrameHeight;
		public int videoFrameRate;
		public int videoBitRate;
	}
}
