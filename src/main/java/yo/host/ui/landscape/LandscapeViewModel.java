package yo.host.ui.landscape;

import java.util.Collections;
import java.util.List;

public class LandscapeViewModel {

    public List<LandscapeEntry> landscapes = Collections.emptyList();
    public String categoryId;
    public String title;
    public boolean loading;
    public boolean isNew;
    public boolean showFindButton;
    public boolean showLink;
    public boolean showEditButton;
    public int serverIndex;
    public boolean enabled = true;
    /**
     * Defaults to 1, the position that getSortTypeIndex gives for "near".
     */
    public int selectedIndex = 1;
    public boolean showAddButton;
    public long age;
    public boolean refreshing;

    public LandscapeViewModel(String categoryId, String title) {
        this.categoryId = categoryId;
        this.title = title;
    }

    /**
     * Maps the category id to a fixed position: native 0, near 1, author 2, recent 3, any other
     * value 4. A null categoryId throws from the string switch.
     */
    public int getSortTypeIndex() {
        switch (categoryId) {
            case "native":
                return 0;
            case "near":
                return 1;
            case "author":
                return 2;
            case "recent":
                return 3;
        }
        return 4;
    }
}
