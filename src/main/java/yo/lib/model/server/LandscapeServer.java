package yo.lib.model.server;

import android.content.Context;

import java.io.File;

import rs.lib.Engine;
import rs.lib.android.util.DeviceInfo;

/**
 * Builds local paths and remote URLs for landscape files.
 */
public class LandscapeServer {

	

	public static final String LOCAL_LANDSCAPE_ROOT_PATH = "landscape";
	public static final String DOMAIN = "landscape.skyapp.example";
	/**
	 * Base URL of the photo landscapes' files, without a trailing slash; its path is one segment, as
	 * PhotoLandscape.parseShortId reads the ids built on it. A run may point it at another server.
	 */
	public static String landscapeBaseUrl = "http://" + DOMAIN + "/l";
	private static final String URL = "http://" + DOMAIN;
	public static final String THUMB_FILE_NAME = "thumb.jpg";
	/**
	 * Base URL of the showcase API (ends with "/"); a run may point it at another server.
	 */
	public static String showcaseApiUrl = "http://landscape.example/api/";
	
	/**
	 * relPath is resolved under the device storage directory, not the working directory.
	 */
	public static File resolveFile(String relPath) {
		return new File(getRepoDir(), relPath);
	}
	
	public static File getRepoDir() {
		Engine engine = Engine.getInstance();
		Context context = engine.getContext();
		return DeviceInfo.getStorageDir(context);
	}

	public static String resolvePhotoFileUrl(String landscapeId, String fileName) {
		return landscapeBaseUrl + "/" + landscapeId + "/" + fileName;
	}
	
	public static String resolvePhotoLandscapeUrl(String landscapeId) {
		 return landscapeBaseUrl + "/" + landscapeId;
	}
	 
	public static String resolvePhotoThumbnailUrl(String landscapeId) {
		return landscapeBaseUrl + "/" + landscapeId + "/" + THUMB_FILE_NAME;
	}
		
	/**
	 * Accepts either scheme for the domain, and the ids built on landscapeBaseUrl; null gives false.
	 */
	public static boolean isLandscapeUrl(String url) {
		return url != null && (url.startsWith(URL) || url.startsWith("https://" + DOMAIN) || url.startsWith(landscapeBaseUrl + "/"));
	}


}
