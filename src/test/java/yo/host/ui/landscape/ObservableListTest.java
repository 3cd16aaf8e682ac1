/*
 * Checks the one-shot delivery of ObservableList with a lifecycle driven by hand. A resumed owner
 * is built, observers are registered before and after values are set, and each observer's list is
 * compared with what it should have collected after every setValue.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import yo.host.ui.landscape.event.ObservableList;

/**
 * The organizer's one-shot events: a value set before an observer came is not replayed to it,
 * each new value reaches every observer once, and observing again does not replay the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObservableListTest {

    /**
     * Builds a LifecycleOwner whose registry is already RESUMED, so observers registered under it
     * are active without an activity being started.
     */
    private static LifecycleOwner startedOwner() {
        LifecycleOwner[] owner = new LifecycleOwner[1];
        // The one-slot array lets the registry's provider refer to the owner, which is only
        // assigned on the next line; that owner in turn returns this registry.
        LifecycleRegistry registry = new LifecycleRegistry(() -> owner[0].getLifecycle());
        owner[0] = () -> registry;
        registry.setCurrentState(Lifecycle.State.RESUMED);
        return owner[0];
    }

    @Test
    public void eachValueIsDeliveredOnceAndNotReplayed() {
        ObservableList<String> events = new ObservableList<>();
        events.setValue("before");

        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        LifecycleOwner owner = startedOwner();
        events.observe(owner, first::add);
        events.observe(owner, second::add);
        // "before" was set while nobody observed, so nothing is replayed on registration.
        assertEquals(0, first.size());

        events.setValue("toast");
        assertEquals(List.of("toast"), first);
        assertEquals(List.of("toast"), second);

        // A fresh owner, so the late observer joins only after "toast" was delivered and must not
        // receive it.
        List<String> late = new ArrayList<>();
        events.observe(startedOwner(), late::add);
        assertEquals(0, late.size());

        events.setValue("next");
        assertEquals(List.of("toast", "next"), first);
        assertEquals(List.of("next"), late);
    }
}
