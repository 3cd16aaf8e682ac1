/*
 * Keeps the moment, light, air, thunder and frame clock that stage parts read, and owns the
 * sub-models it builds in its constructor. Every change, whether from the moment model, thunder, a
 * setter or a part, asks requestDelta() for the one pending YoStageModelDelta and sets flags on
 * it. The same call posts the deferred validate, which hands that delta to onChange listeners and
 * starts a fresh one. Changes to play state skip the delta and go straight out through
 * onPlayChange. findColorTransform combines the light model's ambient colour with the air model's
 * distance cover for anything drawn on the stage.
 */
package yo.lib.gl.stage.model;

import rs.lib.AppLog;
import rs.lib.core.color.ColorTransform;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.event.DataEvent;
import rs.lib.event.EventDispatcher;
import rs.lib.event.DeltaEvent;
import rs.lib.sound.DebugFactory;
import rs.lib.thread.DeferredCall;
import rs.lib.time.FrameClock;
import rs.lib.time.Moment;

import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.model.thunder.ThunderModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentAstro;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The stage's model of place, moment, weather, light and air that every stage part reads.
 * Changes gather in one YoStageModelDelta and go out once per validation through onChange, as a
 * DataEvent whose data is the delta.
 */
public final class YoStageModel {
    public String name = "YoStage";
    public final MomentModel momentModel;
    public final Moment moment;
    public final LightModel light;
    public final AirModel air;
    public final ThunderModel thunder;
    public final FrameClock ticker;
    public final DebugFactory soundManager;
    public final EggHuntModel eggHuntModel;
    public final NewYearMonitor newYearMonitor;
    /**
     * Receives a DataEvent whose data is the gathered YoStageModelDelta, once for each run of
     * validate.
     */
    public final EventDispatcher<Event> onChange = new EventDispatcher<Event>();
    /**
     * Dispatched with null from setPlay; it carries no delta.
     */
    public final EventDispatcher<Event> onPlayChange = new EventDispatcher<Event>();

    /**
     * Folder the landscape clips (atlases, armatures) are read from, under the assets.
     */
    public String clipDir = "clip";

    /**
     * The host's role (app, widget, wallpaper = 4...).
     */
    public int appRole = 0;

    /**
     * The delta being gathered between validations; null once validate has sent it.
     */
    private YoStageModelDelta myDelta;
    /**
     * Posted by requestDelta and run by apply; set to null in dispose, after which neither does
     * anything.
     */
    private DeferredCall myValidateAction;
    private boolean myIsPlay = false;
    private boolean myIsFun = true;
    private boolean myAnimatePhotoLandscapes = true;
    private float myScreenTopY = 0;

    /**
     * Turns a moment model change into stage delta flags and makes thunder, light and air
     * recompute before the delta is dispatched. "all" implies both weather and day.
     */
    private Listener<Event> onMomentModelChange = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The event is taken to be a DeltaEvent carrying a MomentModelDelta; any other event
            // would fail this cast.
            MomentModelDelta md = (MomentModelDelta) ((DeltaEvent) event).delta;
            YoStageModelDelta delta = requestDelta();
            delta.momentModelDelta = md;
            if (md.all) delta.all = true;
            if (md.all || md.weather) delta.weather = true;
            if (md.all || md.day) delta.day = true;
            // The thunderstorm and the overcast sheet light depend on the weather, so both are
            // refreshed when the weather changes.
            if (md.all || md.weather) {
                thunder.onWeatherChange();
                light.invalidateOvercastSheetLight();
            }
            // Light and air follow sun position, weather and time, so any of these flags makes
            // both recompute.
            if (md.all || md.astro || md.weather || md.moment) {
                light.invalidateOvercastSheetLight();
                light.onMomentModelChange();
                air.onMomentModelChange();
            }
        }
    };

    private Runnable validate = new Runnable() {
        @Override
        public void run() {
            // Validations after the delta has already gone out dispatch nothing.
            if (myDelta == null) return;
            YoStageModelDelta delta = myDelta;
            // Cleared before the dispatch, so listeners that request a delta start a new one.
            myDelta = null;
            onChange.dispatch(new DataEvent(Event.Companion.getChange(), delta));
        }
    };

    /**
     * The clock and the sub-models are built before the listener is added. Light and air are
     * computed once here, so they hold values before any moment change arrives. A first delta
     * marked "all" is requested, so the first validation tells every part to read everything.
     */
    public YoStageModel(MomentModel momentModel, DebugFactory soundManager) {
        this.momentModel = momentModel;
        this.moment = momentModel.moment;
        this.soundManager = soundManager;
        myValidateAction = new DeferredCall(validate, "YoStageModel.validate()");
        ticker = new FrameClock();
        thunder = new ThunderModel(this);
        light = new LightModel(this);
        air = new AirModel(this);
        eggHuntModel = new EggHuntModel();
        newYearMonitor = new NewYearMonitor(this);
        momentModel.onChange.add(onMomentModelChange);
        light.onMomentModelChange();
        air.onMomentModelChange();
        requestDelta().all = true;
    }

    public void dispose() {
        // Unsubscribes first, so a late moment change cannot post a validation on a model that is
        // being torn down.
        momentModel.onChange.remove(onMomentModelChange);
        ticker.setActive(false);
        ticker.release();
        thunder.dispose();
        light.dispose();
        air.dispose();
        newYearMonitor.dispose();
        // Cancels any validation still pending, so no delta is dispatched after dispose.
        myValidateAction.cancelCall();
        myValidateAction.clear();
        myValidateAction = null;
    }

    /**
     * The delta being gathered; asking for it schedules one validation.
     */
    public YoStageModelDelta requestDelta() {
        // Every request posts the validation again. Flags from all requests before it runs stay in
        // this one delta.
        if (myDelta == null) myDelta = new YoStageModelDelta();
        if (myValidateAction != null) myValidateAction.postCallback();
        return myDelta;
    }

    /**
     * Dispatches the gathered delta now instead of waiting for the scheduled validation.
     */
    public void apply() {
        if (myValidateAction != null) myValidateAction.runNow();
    }

    public void onThunderChange() {
        // A bolt's flash changes both the ambient light and the air, so both recompute along with
        // the thunder flag.
        requestDelta().thunder = true;
        light.onThunderChange();
        air.onThunderChange();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public void setPlay(boolean value) {
        // Setting the same value again does nothing, so onPlayChange fires only on a real change.
        if (myIsPlay == value) return;
        myIsPlay = value;
        // The frame clock runs only while playing, and thunder starts bolts only then.
        ticker.setActive(value);
        thunder.setPlay(value);
        onPlayChange.dispatch(null);
    }

    public boolean haveFun() {
        return myIsFun;
    }

    public void setFun(boolean value) {
        if (myIsFun == value) return;
        myIsFun = value;
        // Listeners see the change as the "fun" flag of the next delta.
        requestDelta().fun = true;
    }

    public boolean toAnimatePhotoLanscapes() {
        return myAnimatePhotoLandscapes;
    }

    public void setAnimatePhotoLanscapes(boolean value) {
        if (myAnimatePhotoLandscapes == value) return;
        myAnimatePhotoLandscapes = value;
        requestDelta().animatePhotoLandscapes = true;
    }

    public float getScreenTopY() {
        return myScreenTopY;
    }

    public void setScreenTopY(float value) {
        if (myScreenTopY == value) return;
        myScreenTopY = value;
        // A new screen top affects every part's layout, so the whole stage is marked for
        // re-reading.
        requestDelta().all = true;
    }

    public Location getLocation() {
        return momentModel.location;
    }

    public MomentWeather getWeather() {
        return momentModel.weather;
    }

    public MomentDay getDay() {
        return momentModel.day;
    }

    public MomentAstro getAstro() {
        return momentModel.astro;
    }

    /**
     * The wind speed along the screen, in m/s: positive blows to the right (wind from the west),
     * negative to the left. A variable or unknown direction gives the whole speed to the right.
     */
    public float getWindSpeed2d() {
        // The speed is the full wind speed projected onto the screen's x axis with the opposite
        // sign of the sine of the direction.
        MomentWeather weather = momentModel.weather;
        float speed = weather.wind.speed.getValue();
        // An unknown speed means no wind at all.
        if (Float.isNaN(speed)) return 0;
        float direction = weather.wind.direction.getValue();
        if (weather.wind.direction.variable || Float.isNaN(direction)) return speed;
        // For example, speed 10 from 270 (west) gives -10·sin(270°) = 10, blowing right. From 90
        // (east) it gives -10, and from 0 (north) it gives 0.
        float v = (float) (-speed * Math.sin(Math.toRadians(direction)));
        // A wind straight from the north or south still moves things a little.
        if (Math.abs(v) < speed * 0.2f) v = (v < 0 ? -1 : 1) * speed * 0.2f;
        return v;
    }

    public void findColorTransform(float[] ct, float distance) {
        // Plain ground under white light, with no own colour.
        findColorTransform(ct, distance, LightModel.MATERIAL_GROUND, 0xffffff);
    }

    public void findColorTransform(float[] ct, float distance, String material) {
        findColorTransform(ct, distance, material, 0xffffff);
    }

    /**
     * Fills ct with the transform that shows an object of the given colour and material at the
     * given distance (in meters): lit by the ambient light, or shining by itself for "light",
     * with snow reflecting more, then covered by the air (mist) of that distance.
     */
    public void findColorTransform(float[] ct, float distance, String material, int color) {
        // A null array is logged and left alone, without throwing.
        if (ct == null) {
            AppLog.logSevere("YoStageModel.findColorTransform(), ct is null");
            return;
        }
        int lightColor;
        // The "light" material ignores the ambient light, since it shines by itself.
        if (LightModel.MATERIAL_LIGHT.equals(material)) {
            lightColor = 0xffffff;
        } else {
            lightColor = light.getAmbientLightColor();
            if (LightModel.MATERIAL_SNOW.equals(material)) {
                // Snow and snow in the air scale the ambient colour by their reflection ratios.
                lightColor = rs.lib.color.ColorUtils.scale(lightColor, LightModel.DEFAULT_SNOW_REFLECTION_RATIO);
            } else if (LightModel.MATERIAL_AIR_SNOW.equals(material)) {
                lightColor = rs.lib.color.ColorUtils.scale(lightColor, LightModel.AIR_SNOW_REFLECTION_RATIO);
            }
        }
        // Only a colour other than white is multiplied into the light. White leaves the light as
        // it is.
        if (color != 0xffffff) lightColor = rs.lib.color.ColorUtils.multiply(lightColor, color);
        // A NaN, zero or negative distance uses the cover 0xffffff instead of asking the air
        // model.
        int cover = Float.isNaN(distance) || distance <= 0 ? 0xffffff : air.findDistanceMistCover(distance);
        if (LightModel.MATERIAL_LIGHT.equals(material) && !Float.isNaN(distance) && distance > 0) {
            // A lamp is seen through the air, so the clean-air cover applies to it too.
            cover = air.findDistanceAirCover(distance);
        }
        // The final mix uses the light colour, the cover and a factor of 1.
        ColorTransform.setColorMix(ct, lightColor, cover, 1f);
    }
}
