/*
 * Shows a button guide labelled with the translated "Landscape collection" text and finishes this
 * guide once that button guide reports onFinish. launch defers the setup to the thread controller
 * and skips it when the guide has already finished.
 */
package yo.activity.guide;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.locale.LocaleManager;

import yo.app.hud.ButtonGuideController;
import yo.app.hud.LandscapeGuideHelper;

public class LandscapeCollectionGuide extends TimedGuide {

    public LandscapeCollectionGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected void launch() {
        this.getAppController().getThreadController().callSoon(()-> {
            if (!isFinished()) {
                createTimer();
            }
            return null;
        });
    }

    private void createTimer() {
        LandscapeGuideHelper helper = getAppController().getView().currentView.getForecastHolder().getAdHolder();

        ButtonGuideController buttonGuide = new ButtonGuideController(helper);
        buttonGuide.setText(LocaleManager.translate("Landscape collection"));
        buttonGuide.state = ButtonGuideController.ACTION_HIDE;
        buttonGuide.onFinish.add(onCollectionReady);
        buttonGuide.show();
    }

    private Listener onCollectionReady = new Listener() {
        @Override
        public void onEvent(Object event) {
            handleCollectionReady((Event) event);
        }

        // Removes itself from the button guide carried on the event before finishing, so the
        // listener does not stay attached to that guide.
        public void handleCollectionReady(Event e) {
            ((ButtonGuideController.ButtonGuideEvent) e).guide.onFinish.remove(this);
            LandscapeCollectionGuide.this.finish();
        }
    };
}
