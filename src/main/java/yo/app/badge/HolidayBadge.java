/*
 * Shows a holiday icon with a day countdown near a fixed date: December 24, or December 31 for
 * locations flagged as CIS. updateCountdown recomputes visibility and text at construction, on
 * every day change and on full moment updates. It dispatches no BadgeEvent, so BadgeContainer
 * reads isActive when refreshBadges runs.
 */
package yo.app.badge;

import java.util.Calendar;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.render.font.FontManager;
import rs.lib.event.DataEvent;
import rs.lib.gl.display.ScaleParams;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.texture.TextureSprite2;
import rs.lib.texture.text.TextField;
import rs.lib.time.IsoCalendar;
import rs.lib.time.TimeUtils;

import app.AppController;
import yo.lib.gl.GlResources;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class HolidayBadge extends Badge {
	private AppController host;
	private TextField countdownText;
	public static boolean forceShow = false;
	private TextureSprite2 holyIcon;
	private float iconSize;

	public HolidayBadge(AppController host) {
		this.host = host;

		SpriteAtlas sa = GlResources.getInstance().uiAtlas;
		holyIcon = new TextureSprite2(sa.getRegion("holy"));
		addChild(holyIcon);

		FontManager cfont = host.getView().currentView.getStage().getFontManager();
		TextField t = new TextField(cfont.getDefaultFontStyle());
		t.setText("?");
		t.alignment = 0;
		ScaleParams df = new ScaleParams(0x888888, .8f);
		df.scaleY = 2;
		df.scaleX = 2;
		t.setScaleParams(df);
		addChild(t);
		countdownText = t;

		// The icon is scaled from the label height: with text 20 high, iconSize is 17.8, and an
		// icon 40 high gets a scale of 17.8 / 32, about 0.56.
		iconSize = countdownText.getTextHeight() * .89f;
		float s = iconSize / (holyIcon.getHeight() * .8f);
		holyIcon.setScaleX(s);
		holyIcon.setScaleY(s);

		MomentModel progressModel = host.getModel().getMoment();
		progressModel.onChange.add(modelListener);
		progressModel.day.onChange.add(dayListener);
		updateCountdown();
	}

	@Override
	protected void doDispose() {
		MomentModel progressModel = host.getModel().getMoment();
		progressModel.day.onChange.remove(dayListener);
		progressModel.onChange.remove(modelListener);
		super.doDispose();
	}


	private Listener<Event> modelListener = e -> {
		MomentModelDelta delta = (MomentModelDelta)((DataEvent)e).data;
		// Only full model updates recompute the countdown; partial deltas are ignored.
		if (delta.all) {
			updateCountdown();
		}
	};

	private Listener<Event> dayListener = e -> updateCountdown();

	@Override
	protected void doLayout() {
		holyIcon.setX(0);
		holyIcon.setY(0);

		// The label is centered on 45% of the icon width and raised by 20% of the icon height.
		countdownText.setX(holyIcon.getWidth() * .45f - countdownText.getTextWidth() / 2);
		countdownText.setY(-holyIcon.getHeight() * .2f);

		setSize(holyIcon.getWidth(), holyIcon.getHeight());
	}

	private void updateCountdown() {
		MomentModel progressModel = host.getModel().getMoment();
		long now = TimeUtils.getLocalTimeAt(progressModel.moment.getTimeZone());
		if (HolidayBadge.forceShow) {
			// With forceShow, the moment's own local time replaces the current time in its zone.
			now = progressModel.moment.getLocalTime();
		}
		// Christmas Eve, or New Year's Eve in CIS countries
		Calendar calendar = IsoCalendar.getThreadCalendar();
		calendar.set(Calendar.MONTH, Calendar.DECEMBER);
		calendar.set(Calendar.DATE, 24);
		if (progressModel.location.getInfo().isCis()) {
			calendar.set(Calendar.MONTH, Calendar.DECEMBER);
			calendar.set(Calendar.DATE, 31);
		}
		long after = TimeUtils.diffDays(calendar.getTimeInMillis(), now);
		// A diffDays result of -1 to 7 shows the icon, and 1 to 7 also shows the number: 3 shows
		// "3", 0 or -1 shows the icon alone, and 8 shows nothing. forceShow shows both whatever
		// the date.
		active = after >= -1 && after <= 7 || forceShow;
		holyIcon.setVisible(active);

		boolean soonEnough = after > 0 && after <= 7 || forceShow;
		countdownText.setVisible(soonEnough);
		if (soonEnough) {
			countdownText.setText("" + after);
		}
		invalidate();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	private boolean active = false;


}
