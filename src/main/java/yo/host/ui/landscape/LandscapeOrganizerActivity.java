/*
 * Hosts the landscape organizer fragment in a placeholder. The fragment gets the launching
 * intent's extras as its arguments. Once the fragment reports through its listener, the activity
 * observes the fragment-scoped view model's result event. When that event arrives, it becomes this
 * activity's result intent and the activity finishes.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.R;
import yo.host.Host;
import yo.host.ui.landscape.event.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.organizer.model.result.LandscapeOrganizerResult;
import yo.lib.android.BaseActivity;

public class LandscapeOrganizerActivity extends BaseActivity {

    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        super(Host.getInstance().uiRunner, R.id.fragment_placeholder);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return newFragment(savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);
    }

    private void onFragmentResult(LandscapeOrganizerResult event) {
        Intent intent = new Intent();
        // The event writes its own extras into the intent; its resultCode is passed to setResult
        // next.
        event.writeTo(intent);
        setResultAndFinish(event.resultCode, intent);
    }

    protected void setResultAndFinish(int resultCode, Intent intent) {
        setResult(resultCode, intent);
        finish();
    }

    protected LandscapeOrganizerFragment newFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment out = new LandscapeOrganizerFragment();
        out.setArguments(getIntent().getExtras());

        // The view model is scoped to the fragment, so it is fetched only when the fragment calls
        // this listener. The observer also follows the fragment's lifecycle.
        out.listeners.add(fragment -> {
            viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
            viewModel.getResultEvent().observe(fragment, this::onFragmentResult);
        });
        return out;
    }
}
