/*
 * Holds the image list parsed from a capabilities response and looks up one image by its numeric
 * id.
 */
package yo.radar.foreca.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CapabilitiesData {
    @SerializedName("images")
    @Keep
    public List<ImageData> images;

    /**
     * Scans in list order and returns the first match, or null when the list is absent or no id
     * matches.
     */
    public ImageData findImageById(int imageId) {
        if (images != null) {
            for (ImageData imageData : images) {
                if (imageData.id == imageId) {
                    return imageData;
                }
            }
        }
        return null;
    }
}
