/*
 * Holds one landscape's display and selection state for the organizer lists as public mutable
 * fields; only categoryId is fixed once the entry is constructed. Hashing uses id alone, and
 * equality prefers the ids of the attached info objects when both entries have one.
 */
package yo.host.ui.landscape;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LandscapeEntry {
    public LandscapeInfo info;
    public String author;
    public String name;
    public boolean isDefault;
    public boolean selected;
    public String id;
    public String thumbnailUrl;
    public boolean isNear;
    public final String categoryId;
    public boolean checked;
    public boolean showDownloads;
    public boolean updated;
    /**
     * Base entries start in group 1; the near entry subclass sets 2.
     */
    public int group = 1;
    public boolean isNew;
    public long downloads;
    public boolean hasNightView;
    public boolean selectable;
    public boolean authored;
    public boolean showTitle = true;
    public boolean unlocked;

    public LandscapeEntry(String categoryId, String id) {
        this.categoryId = categoryId;
        this.id = id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof  LandscapeEntry)) return false;
        // Entries whose id hashes differ are never equal. When the hashes match and both entries
        // carry info, the info ids decide; otherwise the plain ids decide.
        if (hashCode() != obj.hashCode()) return false;
        LandscapeEntry other = (LandscapeEntry)obj;

        return info != null && other.info != null ? (info.getId().equals(other.info.getId())) : id.equals(other.id);
    }

    @Override
    public String toString() {
        return super.toString() + String.format(": id=%s,unlocked=%b", id, unlocked);
    }
}
