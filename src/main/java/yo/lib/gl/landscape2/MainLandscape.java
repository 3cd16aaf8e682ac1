/*
 * Builds the main landscape scene: a parallax view with sky and land, a season book holding
 * balloons, trees, house, fence, ground, horses, holiday decorations, birds, snowman and
 * airplanes, plus a flower foreground on the land. A wind model and, when the stage has a sound
 * manager, a landscape sound manager are created in init, follow the content play flag and are
 * torn down in dispose. The horse part is also rearranged by hand for screenshots and video
 * capture, which place horses at fixed positions multiplied by the view's vector scale.
 */
package yo.lib.gl.landscape2;

import rs.lib.DisplayConfig;
import rs.lib.FloatRange;
import rs.lib.util.ObjectUtils;

import yo.lib.gl.animals.horse.Horse;
import yo.lib.gl.effects.halloween.HalloweenPumpkinPart;
import yo.lib.gl.effects.newyearTree.NewyearTreePart;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.AirCoveredPart;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.FlowerForegroundPart;
import yo.lib.gl.stage.landscape.parts.SnowmanPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.landscape.parts.horse.HorseWalkingArea;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsePart;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;

public class MainLandscape extends Landscape {
    /**
     * Static, so one value serves every instance; it is passed to the birds part as its distance.
     */
    private static float birdsDistance = 600;
    public HousePart house;
    public FlowerForegroundPart foreground;
    public BalloonsPart balloons;
    private LandscapeSoundManager soundManager;
    private DynamicWindModel windModel;
    /**
     * Kept as a field so screenshot and video setup can rebuild its horses from its first walking
     * area.
     */
    private DefaultWalkingHorsesPart horses;

    @Override
    protected void doInit() {
        // The view is configured and installed before any part is added, since later steps read
        // its vector scale through getView.
        LandscapeView view = new LandscapeView(this);
        view.setParallaxFocalLength(1);
        view.setParallaxDistanceToLand(500);
        setView(view);

        view.addSkyPart(new ClassicSkyPart("sky"));

        LandPart land = new LandPart("land");
        view.addLandPart(land);

        // Most parts go into the season book rather than directly onto the land; only the book and
        // the foreground are added to the land.
        SpriteTreeSeasonBook seasons = new SpriteTreeSeasonBook("seasonBook");
        land.add(seasons);

        // The wind model is created early so it can be handed to the sound manager at the end of
        // init, and it starts in the current content play state.
        windModel = new DynamicWindModel();
        windModel.setStageModel(getStageModel());
        windModel.setPlay(myIsContentPlay);

        balloons = new BalloonsPart("balloons", "trees_mc");
        // Ground level 855 is multiplied by the view's vector scale; for example a scale of 2
        // gives 1710.
        float balloonsGroundLevel = 855 * getView().getVectorScale();
        balloons.setGroundLevel(balloonsGroundLevel);
        seasons.add(balloons);

        ExtraPart extra = new ExtraPart();
        seasons.add(extra);

        SingleTreePart single = new SingleTreePart("singleTreeContainer_mc");
        single.setParallaxDistance(500);
        seasons.add(single);

        house = new HousePart("house_mc");
        house.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
        seasons.add(house);

        StaticObjectPart distantTrees = new StaticObjectPart("trees_mc", HousePart.DEFAULT_PARALLAX_DISTANCE);
        distantTrees.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
        distantTrees.snowInWinter = true;
        seasons.add(distantTrees);

        StaticObjectPart distantFence = new StaticObjectPart("distantFence_mc", HousePart.DEFAULT_PARALLAX_DISTANCE);
        distantFence.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
        seasons.add(distantFence);

        AirCoveredPart groundPart = new AirCoveredPart("ground_mc", 50, 1000);
        groundPart.setDistance(5000);
        groundPart.setParallaxDistance(500);
        seasons.add(groundPart);
        groundPart.snowInWinter = true;

        // Its walking areas are not set here but in DefaultWalkingHorsesPart's start.
        horses = new DefaultWalkingHorsesPart("horses");
        horses.setDistance(500);
        horses.setParallaxDistance(500);
        seasons.add(horses);

        // newyear tree
        NewyearTreePart newyearTree = new NewyearTreePart(HousePart.DEFAULT_PARALLAX_DISTANCE, "newyearTree", null);
        newyearTree.vectorX = 630;
        newyearTree.vectorY = 910;
        newyearTree.scale = 1.3f;
        newyearTree.setParallaxDistance(700);
        seasons.add(newyearTree);

        foreground = new FlowerForegroundPart("foreground");
        foreground.assetsDir = getStageModel().clipDir + "/stage/foreground/burdocks";
        foreground.setParallaxDistance(300);
        land.add(foreground);

        BirdsPart birdsPart = new BirdsPart(birdsDistance, "birds", "trees_mc");
        birdsPart.birdType = "crow";
        birdsPart.setVectorHeight(125);
        seasons.add(birdsPart);

        SnowmanPart snowman = new SnowmanPart("snowman");
        snowman.vectorX = 330;
        snowman.vectorY = 930;
        seasons.add(snowman);
        snowman.setParallaxDistance(500);

        AirplanesPart airplanes = new AirplanesPart();
        airplanes.yRange = new FloatRange(550, 750);
        airplanes.distanceRange = new FloatRange(1200, 2000);
        AirplanesPart ap = airplanes;
        seasons.add(ap);

        GarlandPart garland = new GarlandPart("garland_mc");
        garland.setParallaxDistance(HousePart.DEFAULT_PARALLAX_DISTANCE);
        seasons.add(garland);

        HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(1000);
        pumpkin.setParallaxDistance(500);
        pumpkin.x = 320;
        pumpkin.y = 928;
        pumpkin.scaleRadiusPercent = 0.1f;
        pumpkin.identityScale = 0.75f;
        seasons.add(pumpkin);

        // The egg hunt part is added only if the egg hunt model is enabled at init time; a later
        // change is not picked up here.
        if (getStageModel().eggHuntModel.isEnabled()) {
        	seasons.add(new EggHuntPart());
        }
        // Sound is optional: without a stage sound manager, soundManager stays null, and dispose
        // and content play check for that.
        if (getStageModel().soundManager != null ) {
            soundManager = new LandscapeSoundManager (getStageModel(), windModel);
            // Play state is set on the context before start, so it is already in place when start
            // runs the first update.
            soundManager.setPlay(this.myIsContentPlay);
            soundManager.start();
        }
    }

    @Override
    protected void doDispose() {
        // windModel is disposed without a null check because init always creates it, so dispose
        // expects init to have run.
        windModel.dispose();
        windModel = null;
        if (soundManager != null) {
            soundManager.dispose();
        }
        super.doDispose();
    }

    @Override
    protected void doContentPlay(boolean isPlay) {
        super.doContentPlay(isPlay);
        // Wind and sound follow the same play flag; the sound manager is skipped when none was
        // created.
        windModel.setPlay(isPlay);
        if (soundManager != null) {
            soundManager.setPlay(isPlay);
        }
    }

    @Override
    public void setupScreenshot(String name) {
        // The list read here is the one filled in DefaultWalkingHorsesPart's start; every horse
        // below is created against its first strip, 0 to 320.
        HorseWalkingArea area = this.horses.areas.get(0);
        WalkingHorsePart part;
        Horse horse;
        // Clearing the content container first keeps earlier horses from mixing with the scripted
        // ones.
        this.horses.getContentContainer().removeChildren();
        // Positions below are multiplied by this scale; for example x 82.089554 at scale 2 becomes
        // about 164.18.
        float vectorScale = this.getView().getVectorScale();
        // Tablets get their own layouts for names 0 and 1; other devices use the later branches,
        // and any other name leaves the container empty.
        if (DisplayConfig.isTablet) {
            if (ObjectUtils.equal(name, "0")) {
                // In every layout createHorsePart gets 0 for the first horse and 1 for each later
                // one.
                part = this.horses.createHorsePart(0, area);
                this.horses.add(part);

                horse = part.getHorse();
                // Going to the end frame leaves the horse on the last frame of that track.
                horse.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
                horse.setWorldX(82.089554f * vectorScale);
                horse.setWorldY(860.44775f * vectorScale);

                part = this.horses.createHorsePart(1, area);
                this.horses.add(part);
                horse = part.getHorse();
                horse.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
                horse.setDirection(1);
                horse.setWorldX(820.8955f * vectorScale);
                horse.setWorldY(860.44775f * vectorScale);

                part = this.horses.createHorsePart(1, area);
                this.horses.add(part);
                horse = part.getHorse();
                // graze_left is only selected here, not moved to any particular frame.
                horse.getTrackStack().selectTrackByName("graze_left");
                horse.setDirection(1);
                horse.setWorldX(671.6418f * vectorScale);
                horse.setWorldY(895.52234f * vectorScale);
                // Scale is multiplied rather than set, so the horse becomes 1.5 times its own
                // scale; a base of 0.8 would give 1.2.
                horse.setScale(horse.getScale() * 1.5f);
            }
            else if (ObjectUtils.equal(name, "1")) {
                part = this.horses.createHorsePart(0, area);
                this.horses.add(part);

                horse = part.getHorse();
                horse.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
                horse.setWorldX(320.8955f * vectorScale);
                horse.setWorldY(869.40295f * vectorScale);

                part = this.horses.createHorsePart(1, area);
                this.horses.add(part);
                horse = part.getHorse();
                horse.getTrackStack().selectTrackByName("graze_left");
                horse.setWorldX(82.089554f * vectorScale);
                horse.setWorldY(873.1343f * vectorScale);
                horse.setScale(horse.getScale() * 1.3f);

                part = this.horses.createHorsePart(1, area);
                this.horses.add(part);
                horse = part.getHorse();
                horse.getTrackStack().selectTrackByName("graze_left");
                horse.setDirection(1);
                horse.setWorldX(783.5821f * vectorScale);
                horse.setWorldY(860.44775f * vectorScale);
            }
        }
        else if (ObjectUtils.equal(name, "0")) {
            part = this.horses.createHorsePart(0, area);
            this.horses.add(part);

            horse = part.getHorse();
            horse.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
            horse.setWorldX(253.73134f * vectorScale);
            horse.setWorldY(865.67163f * vectorScale);

            part = this.horses.createHorsePart(1, area);
            this.horses.add(part);
            horse = part.getHorse();
            horse.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
            horse.setDirection(1);
            horse.setWorldX(708.9552f * vectorScale);
            horse.setWorldY(860.44775f * vectorScale);
            horse.setScale(horse.getScale() * 0.9f);

            part = this.horses.createHorsePart(1, area);
            this.horses.add(part);
            horse = part.getHorse();
            horse.getTrackStack().selectTrackByName("graze_left");
            horse.setDirection(1);
            horse.setWorldX(634.32837f * vectorScale);
            horse.setWorldY(880.597f * vectorScale);
            horse.setScale(horse.getScale() * 1.1f);
        }
        else if (ObjectUtils.equal(name, "1")) {
            part = this.horses.createHorsePart(0, area);
            this.horses.add(part);

            horse = part.getHorse();
            horse.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
            horse.setWorldX(320.8955f * vectorScale);
            horse.setWorldY(869.40295f * vectorScale);

            part = this.horses.createHorsePart(1, area);
            this.horses.add(part);
            horse = part.getHorse();
            horse.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
            horse.setDirection(1);
            horse.setWorldX(708.9552f * vectorScale);
            horse.setWorldY(860.44775f * vectorScale);
            horse.setScale(horse.getScale() * 0.9f);

            part = this.horses.createHorsePart(1, area);
            this.horses.add(part);
            horse = part.getHorse();
            horse.getTrackStack().selectTrackByName("graze_left");
            horse.setDirection(2);
            horse.setWorldX(634.32837f * vectorScale);
            horse.setWorldY(880.597f * vectorScale);
            horse.setScale(horse.getScale() * 1.1f);
        }
    }

    @Override
    public void setupVideoCapture(String name) {
        // Video capture uses the same first area but clears through removeAll instead of the
        // content container, and places two horses as in the tablet layout for name 0.
        HorseWalkingArea area = this.horses.areas.get(0);
        this.horses.removeAll();
        WalkingHorsePart part = this.horses.createHorsePart(0, area);
        this.horses.add(part);
        Horse horse = part.getHorse();
        horse.getTrackStack().selectTrackByName("start_walk_head_down_left").gotoEndFrame();
        float vectorScale = this.getView().getVectorScale();
        horse.setWorldX(82.089554f * vectorScale);
        horse.setWorldY(860.44775f * vectorScale);
        // Each part's browse is called after its horse is posed, which the screenshot layouts
        // never do.
        part.browse();

        part = this.horses.createHorsePart(1, area);
        this.horses.add(part);
        horse = part.getHorse();
        horse.getTrackStack().selectTrackByName("start_walk_left").getMovieClip().gotoFrame(11);
        horse.setDirection(1);
        horse.setWorldX(820.8955f * vectorScale);
        horse.setWorldY(860.44775f * vectorScale);
        part.browse();
    }
}
