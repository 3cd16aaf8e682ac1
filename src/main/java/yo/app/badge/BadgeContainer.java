/*
 * Holds a fixed list of badges in a horizontal layout and shows only the active ones.
 * refreshBadges must run before any badge appears: it refreshes each badge, subscribes to its
 * events and adds the active ones as children. After that, each BadgeEvent adds or removes its
 * badge as its activity changes. layoutBadges slides the row within the current HUD, and disposal
 * unsubscribes and disposes every badge.
 */
package yo.app.badge;

import java.util.ArrayList;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.gl.control.LayoutControl;
import rs.lib.gl.scroll.layout.HorizontalLayout;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.DobSlideController;

import app.AppController;
import yo.app.hud.LandscapeHud;

public class BadgeContainer extends LayoutControl {


	private ArrayList<Badge> badges = new ArrayList<>();
	private final AppController host;
	private DobSlideController layout;

	public BadgeContainer(AppController host) {
		super(createBadgeLayout());
		this.host = host;
        badges.add(new HolidayBadge(host));
        badges.add(new EggHuntBadge(host));
        badges.add(new WorldCupWidget(host));
		layout = new DobSlideController(this);
    }

	@Override
	protected void doDispose() {
		int count = badges.size();
		for (int i = 0; i < count; i++) {
			Badge badge = badges.get(i);
			badge.events.remove(badgeListener);
			if (!badge.isDisposed()) badge.dispose();
		}
		badges.clear();
		badges = null;
		// Stops an ongoing slide so it no longer moves a disposed container.
		if (layout.isSliding()) {
			layout.stop();
			layout = null;
		}
		super.doDispose();
	}



	public void refreshBadges() {
		int count = badges.size();
		for (int i = 0; i < count; i++) {
			Badge b = badges.get(i);
			b.refresh();
			b.events.add(badgeListener);
			if (b.isActive()) addChild(b);
		}
	}

	public void layoutBadges(boolean flying) {
        LandscapeHud r = host.getView().currentView;
        setX(0);
        layout.setViewport(r);
        // Mode 1 is used while flying and mode 2 otherwise; the slide always starts from x 0.
        layout.setMode(flying ? 1 : 2);
        layout.slide();
    }

    // Shows or hides a badge when its activity changes
    private Listener<Event> badgeListener = e -> {
		// One listener serves every badge, so the event's badge decides which child is nested or
		// removed.
		BadgeEvent event = (BadgeEvent)e;
		Badge widget = event.badge;
		DisplayUtil.nest(this, event.badge, widget.isActive());
	};

    private static HorizontalLayout createBadgeLayout() {
		return new HorizontalLayout();
	}

}
