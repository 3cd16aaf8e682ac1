/*
 * Draws a flag on a pole for the current location's country and keeps it in step with location and
 * weather. The preload task fetches that country's flag texture, and doAttach builds the pole and
 * the flag from it and subscribes to location changes, which reload the texture when the country
 * changes. Stage model changes re-apply the wind strength and the distance tint. On a notable day
 * a FlagRaiser animates the flag up the pole. doDetach unsubscribes and removes the display
 * objects.
 */
package yo.lib.gl.americana.house;

import rs.lib.AppLog;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.task.Task2;
import rs.lib.event.DeltaEvent;
import rs.lib.gl.effect.Flag;
import rs.lib.task2.CallbackTask;
import rs.lib.texture.ColorRect;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.util.AppdataBaseTexture;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;

public class FlagPart extends LandscapePart {

    /**
     * The texture load that is in flight or last finished; each loadFlag replaces it, and dispose
     * cancels it.
     */
    public TextureNode loadTask;

    private int poleColor = 0xAAAAAA;

    /**
     * Pole position in vector units, multiplied by the vector scale when drawn.
     */
    public int poleX = 650, poleY = 860;

    private Flag flag;

    /**
     * Country code of the flag on show; loadFlag updates it only after a successful load, so a
     * failed load keeps the old code.
     */
    private String countryCode;

    private FlagRaiser flagRaiser;

    private Listener<Event> locationListener = new Listener() {
        @Override
        public void onEvent(Object eventObj) {
            Event e = (Event) eventObj;
            onLocationChange(e);
        }

        public void onLocationChange(Event e) {
            // Only deltas marked switched count, and the texture is reloaded only when the country
            // code actually differs.
            if (((LocationDelta) ((DeltaEvent) e).delta).switched) {
                String countryCode = determineCountryCode();
                if (!ObjectUtils.equal(FlagPart.this.countryCode, countryCode)) {
                    loadFlag(countryCode);
                }
            }
        }
    };

    public FlagPart(String landscapeId, float distance) {
        super(landscapeId);
        myDistance = distance;

    }

    @Override
    protected Task2 doCreatePreloadTask() {
        AppLog.log("doCreatePreloadTask(), this=" + this);
        // The preload also records the country code that the flag built in doAttach will show.
        countryCode = determineCountryCode();
        loadTask = createTexture(countryCode).getLoadTaskBuilder().create();
        CallbackTask result = new CallbackTask(500L, loadTask);
        result.autoStart = true;
        // a flag that fails to load is left out (doAttach checks), the landscape still loads
        result.ignoreError = true;
        return result;
    }

    @Override
    protected void doDispose() {
        AppLog.log("doDispose(), this=" + this);
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    @Override
    protected void doAttach() {
        AppLog.log("doAttach(), this=" + this);
        // A failed preload leaves no flag, but the location listener is still added, so a later
        // country switch can load one.
        if (loadTask.getError() == null) {
            setupFlag(loadTask.getTexture());
        }
        getStageModel().getLocation().onChange.add(locationListener);
    }

    @Override
    protected void doDetach() {
        AppLog.log("doDetach(), this=" + this);
        getStageModel().getLocation().onChange.remove(locationListener);
        if (flag != null) {
            removeFlag();
        }
    }

    /**
     * Cancels any pending load and starts a new one. On success the old flag is removed before the
     * new one is set up; on failure the current flag and country code stay as they are.
     */
    private void loadFlag(final String countryCode) {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = createTexture(countryCode).getLoadTaskBuilder().create();
        loadTask.getOnFinishSignal().addOnce(event -> {
            TextureNode t = loadTask;
            if (t.isSuccess()) {
                Texture texture = t.getTexture();
                if (flag != null) {
                    removeFlag();
                }
                FlagPart.this.countryCode = countryCode;
                setupFlag(texture);
            }
        });
        loadTask.start();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (flag != null) {
            // Wind and tint depend on weather and light, so only those deltas, or a full change,
            // trigger an update, and only while a flag exists.
            if (delta.all || delta.weather || delta.light) {
                updateWind();
            }
        }
    }

    private void setupFlag(Texture texture) {
        DisplayObjectContainer landscapeContainer = getContentContainer();
        float scale = getVectorScale();

        ColorRect pole = new ColorRect();
        // The pole and the flag share the same scaled anchor; at scale 1 the pole is 2.5 by 192 at
        // (650, 860).
        pole.setSize(2.5f * scale, 192 * scale);
        float x = poleX * scale;
        float y = poleY * scale;
        pole.setX(x);
        pole.setY(y);
        pole.setColor(poleColor);
        landscapeContainer.addChild(pole);

        flag = new Flag(texture);
        flag.setX(x);
        flag.setY(y);
        // The height is fixed at 40 vector units and the width keeps the texture's aspect ratio;
        // at scale 1 a 256 by 128 texture gives h = 40 and w = 256 * 40 / 128 = 80.
        int h = (int) (scale * 40);
        int w = (int) ((float) (texture.getWidth() * h) / texture.getHeight());
        flag.setSize(w, h);

        float windSpeed = stageModel.getWindSpeed2d();
        flag.setStrength(windSpeed);

        landscapeContainer.addChild(flag);
        updateWind();

        // The raiser runs only when the day is notable and haveFun allows it; otherwise the flag
        // stays at the pole top.
        boolean isNotableDay = stageModel.momentModel.day.isNotableDate(5);

        if (isNotableDay && stageModel.haveFun()) {
            flagRaiser = new FlagRaiser(this);
            flagRaiser.start();
        }
    }

    private void removeFlag() {
        // Callers must check that a flag exists first; calling this with none throws.
        if (flag == null) {
            throw new IllegalStateException("myFlag is null");
        }

        // The raiser is stopped first, because its tick handler moves the flag returned by
        // getFlag.
        if (flagRaiser != null) {
            flagRaiser.stop();
            flagRaiser = null;
        }

        // Clears every child of the content container, so the pole goes along with the flag.
        getContentContainer().removeChildren();
        flag = null;
    }

    private void updateWind() {
        float windSpeed = stageModel.getWindSpeed2d();
        flag.setStrength(windSpeed);

        // The color transform is looked up for this part's distance and applied to the part's
        // whole display object.
        float[] t = myDob.requestColorTransform();
        stageModel.findColorTransform(t, myDistance);
        myDob.applyColorTransform();
    }

    private String determineCountryCode() {
        String geonameId = getStageModel().getLocation().getInfo().getCountryId();
        String code = LocationConstants.geonameIdToCountryCode.get(geonameId);
        // A country id with no entry in the map falls back to us.
        if (code == null) {
            code = "us";
        }
        return code;
    }

    private AppdataBaseTexture createTexture(String countryCode) {
        // For example, country code de gives flag/256/de.png.
        String path = "flag/256/" + countryCode + ".png";
        return new AppdataBaseTexture(getStage(), path);
    }

    Flag getFlag() {
        return flag;
    }

    int getPoleTopY() {
        // At scale 1 the pole top is 860 and the raise starts at 1030, which is 170 units lower.
        return (int) (poleY * getVectorScale());
    }

    int getFlagStartY() {
        return (int) (1030 * getVectorScale());
    }
}
