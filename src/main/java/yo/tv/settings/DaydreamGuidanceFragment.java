/*
 * Shows a help screen for setting the app as a daydream, using a custom guidance layout in place
 * of the default one. The help text is an HTML string resource. Inline images in it named
 * "settings" or "daydream" are turned into drawables by the inner image getter. The screen adds no
 * actions of its own.
 */
package yo.tv.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.locale.LocaleManager;
import app.R;

@SuppressLint("NewApi")
public class DaydreamGuidanceFragment extends GuidedStepFragment {

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(LocaleManager.translate("Daydream"), null, "YoWindow", ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
	}

	@Override
	public GuidanceStylist onCreateGuidanceStylist() {
		return new GuidanceStylist() {
			@Override
			public int onProvideLayoutId() {
				return R.layout.tv_daydream_guidance;
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance lastQuestionDescription) {
				View guidanceView = super.onCreateView(inflater, container, lastQuestionDescription);
				TextView view = (TextView)guidanceView.findViewById(R.id.help);
				// The image getter is handed to Html.fromHtml so that each img source in the help
				// string is looked up by name. FROM_HTML_MODE_COMPACT separates block elements
				// with single line breaks.
				view.setText(Html.fromHtml(getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT, new DaydreamImageGetter(), null));
				return guidanceView;
			}
		};
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		super.onCreateActions(actions, savedInstanceState);
	}

	private class DaydreamImageGetter implements Html.ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			int id = 0;
			if (source.equals("settings")) {
				id = R.drawable.ic_settings_white_24px; 
			}
			else if (source.equals("daydream")) {
				id = R.drawable.ic_settings_system_daydream_white_24px; 
			}
			else {
				// Any source name other than the two above gets no drawable from this getter.
				return null;
			}
			// The id is always set to one of the two icons here, because every other case has
			// already returned.
			Drawable d = getResources().getDrawable(id);
			// Without bounds the drawable has zero size and would not show inside the text, so it
			// is sized to its intrinsic width and height.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
		
	}

}
