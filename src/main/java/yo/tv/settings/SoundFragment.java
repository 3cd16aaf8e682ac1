package yo.tv.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.locale.LocaleManager;
import app.R;
import yo.host.settings.sound.SoundSettings;

@SuppressLint("NewApi")
public class SoundFragment extends GuidedStepFragment {

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(LocaleManager.translate("Sound"), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
	}
	
	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		float value = SoundSettings.getVolume() * 100;
		for (int i = 0; i < 11; i++ ) {
			float point = i * 10;
			String label = (int)Math.floor(point) + "%";
			GuidedAction action = (new GuidedAction.Builder())
					.id(i).title(label)
					.checkSetId('\u0001')
					.build();
			if (Math.abs(value - point) < 10) {
				action.setChecked(true);
			}
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}	
	
	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		int aId = (int) action.getId();
		float value = aId / 10f;
		SoundSettings.setVolume(value);
		super.onGuidedActionClicked(action);
	}

}
