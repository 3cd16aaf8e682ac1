// Stand-in for androidx.lifecycle:lifecycle-viewmodel (an AAR): the store of a screen's view models.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, ViewModel> map = new HashMap<>();

    ViewModel get(String key) {
        return map.get(key);
    }

    void put(String key, ViewModel model) {
        ViewModel old = map.put(key, model);
        if (old != null) old.clear();
    }

    public void clear() {
        for (ViewModel m : map.values()) m.clear();
        map.clear();
    }
}
