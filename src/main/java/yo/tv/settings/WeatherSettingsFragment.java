/*
 * Shows two rows, current weather and forecast, each described by the name of the provider that
 * WeatherManager resolves for it; clicking either row pushes a provider picker step. The listener
 * is added in onStart and removed in onStop, so it is registered only while the fragment is
 * started. While registered, each onProviderChange event rewrites both descriptions.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist.Guidance;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;
import rs.lib.util.ObjectUtils;

import app.R;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsFragment extends GuidedStepFragment {
    /**
     * Held in a field so that onStop removes the same instance that onStart added.
     */
    private Listener<Event> providerListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            refreshProviderNames();
        }
    };

    @Override
    public Guidance onCreateGuidance(Bundle bundle) {
        String title = LocaleManager.translate("Weather");
        String sub = getString(R.string.app_name);
        return new Guidance(title, null, sub, ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstance) {
        // Descriptions start empty; onStart fills them with provider names.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(1)
                .title(LocaleManager.translate("Current weather"))
                .description("")
                .build());
        actions.add(new GuidedAction.Builder(getActivity())
                .id(2)
                .title(LocaleManager.translate("Weather forecast"))
                .description("")
                .build());

        super.onCreateActions(actions, savedInstance);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        if (id == 1) {
            openCurrentSettings();
        }
        else if (id == 2) {
            openForecastSettings();
        }
        else {
            // Only ids other than 1 and 2 reach the default click handling.
            super.onGuidedActionClicked(action);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing before subscribing shows the current providers at once, without waiting for a
        // change event.
        refreshProviderNames();
        WeatherManager.geti().onProviderChange.add(providerListener);
    }

    @Override
    public void onStop() {
        // Mirrors the add in onStart; otherwise WeatherManager would keep a reference to this
        // fragment through the anonymous listener.
        WeatherManager.geti().onProviderChange.remove(providerListener);
        super.onStop();
    }

    private void refreshProviderNames() {
        List<GuidedAction> actions = getActions();
        for (int i = 0; i < actions.size(); i++) {
            GuidedAction action = actions.get(i);
            String providerId;
            // Rows are matched by id rather than by position, and any row with another id is
            // skipped.
            if (action.getId() == 1) {
                providerId = WeatherManager.geti().resolveProviderId("current");
            }
            else if (action.getId() == 2) {
                providerId = WeatherManager.geti().resolveProviderId("forecast");
            }
            else {
                continue;
            }

            String label = getProviderLabel(providerId);
            action.setDescription(label);
        }
    }

    public static String getProviderLabel(String providerId) {
        // A null provider id shows the translated "Default"; for example, if
        // resolveProviderId("forecast") returns null, the forecast row reads Default.
        return ObjectUtils.equal(providerId, null) ? LocaleManager.translate("Default") : WeatherManager.getProviderName(providerId);
    }

    private void openForecastSettings() {
        GuidedStepFragment.add(getFragmentManager(), new ForecastProviderFragment());
    }

    private void openCurrentSettings() {
        GuidedStepFragment.add(getFragmentManager(), new CurrentWeatherProviderFragment());
    }
}
