/*
 * Extends MutableLiveData with one boolean per observer, keyed by the observer's toString():
 * setValue raises every flag, and each wrapped observer forwards a value only while its flag is
 * up, lowering it on delivery.
 */
package yo.host.ui.landscape.event;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivers each new value to every observer at most once.
 */
public class ObservableList<T> extends MutableLiveData<T> {

    private Map<String, Boolean> pendingObservers = new HashMap<>();

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (hasActiveObservers()) {
        }
        // Starts lowered, so an observer added after a value was set does not receive that stored
        // value.
        pendingObservers.put(observer.toString(), false);
        super.observe(owner, t -> {
            String key = observer.toString();
            if (pendingObservers.containsKey(key) && pendingObservers.get(key)) {
                pendingObservers.put(key, false);
                observer.onChanged(t);
            }
        });
    }

    @Override
    public void setValue(T value) {
        for (String key : pendingObservers.keySet()) {
            pendingObservers.put(key, true);
        }
        super.setValue(value);
    }

}
