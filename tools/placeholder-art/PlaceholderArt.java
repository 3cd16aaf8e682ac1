// Writes the placeholder art that the stage and the native landscapes load (src/main/assets):
// plain textures, sprite atlases (name.png + name.bin, an AtlasData table of region rectangles)
// and sprite trees (name.png + name.bin, an AtlasInfo tree of containers, images and symbols).
// Each region is one solid block; colours tell the kinds apart. Sounds are a frame of silence.
// The season art that the app downloads (the seaside's, the town's, americana's) goes as zips
// (name_0.png + name_0.bin) to the server stand-in's documents, appdata/landscape/<dir>/, and
// americana's flags to appdata/flag/.
// Run: java -cp flatbuffers-java.jar tools/placeholder-art/PlaceholderArt.java src/main/assets src/test/resources/server
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * The writers resolve every name against the static root, which main and seasonZip point elsewhere
 * for a while and then set back, so each call writes wherever root points at that moment; tree and
 * writeNode also share the static nextCell.
 */
public class PlaceholderArt {
    /**
     * The folder that write and writeBin resolve names against; a name with slashes, such as
     * clip/stage/sky/lightening, makes subfolders under it.
     */
    static File root;

    public static void main(String[] args) throws IOException {
        // With no arguments the two folders default to the paths in the run line above, taken
        // relative to the working folder.
        root = new File(args.length > 0 ? args[0] : "src/main/assets");
        root.mkdirs();
        File serverRoot = new File(args.length > 1 ? args[1] : "src/test/resources/server");
        // plain textures of the stage
        solid("oc1.png", 64, 64, 0xc8d0d8);
        solid("star.png", 8, 8, 0xffffff);
        solid("wave.png", 32, 8, 0x6080a0);
        solid("rain.png", 16, 64, 0xa0b0c0);
        solid("snow.png", 32, 32, 0xf0f0ff);
        solid("rainbow_gradient.png", 64, 4, 0xff8040);

        // the sky atlas
        List<String> sky = new ArrayList<>();
        for (String s : new String[] {"glow", "moon_back", "crown", "plane1", "plane_red_light", "plane_trace_1", "horizon_clouds"}) sky.add(s);
        // For phases 0 to 9 both the plain and the two-digit name go in, such as moon_phase_3 and
        // moon_phase_03, each with its own cell; with the seven named regions and the clouds the
        // list holds 51 entries, so atlas draws 4 rows, a 256 x 64 texture.
        for (int i = 0; i < 16; i++) {
            sky.add("moon_phase_" + i);
            sky.add("moon_phase_" + String.format("%02d", i));
        }
        // Clouds 0 to 5 inclusive, again under both spellings, such as cloud4 and cloud04.
        for (int i = 0; i <= 5; i++) {
            sky.add("cloud" + i);
            sky.add("cloud" + String.format("%02d", i));
        }
        atlas("sky", sky, 0x8ab4e0);
        List<String> lightening = new ArrayList<>();
        for (int i = 1; i <= 5; i++) lightening.add("lightening" + i);
        atlas("clip/stage/sky/lightening", lightening, 0xf8f8a0);
        // the frames of the horse's and the cow's tracks, as Horse's track tables count them
        String[] tracks = {"graze_left", "graze_right", "head_down", "start_walk_head_down_left", "start_walk_head_down_right",
                "stop_walk_head_down_left", "stop_walk_head_down_right", "start_walk_left", "start_walk_right",
                "stop_walk_left", "stop_walk_right", "turn", "walk", "walk_head_down"};
        // The list starts with the bare animal name, and then frames appends the tracks' frames
        // without that prefix, such as graze_left_00 to graze_left_80. The horse's 621 names fill
        // 39 rows, a 256 x 624 texture, and the cow's 769 fill 49 rows, 256 x 784. Each counts
        // array must keep the order and length of tracks.
        atlas("horse", frames(list("horse"), tracks, new int[] {81, 81, 21, 25, 24, 25, 25, 16, 16, 16, 15, 161, 33, 81}), 0x8b5a2b);
        atlas("cow", frames(list("cow"), tracks, new int[] {51, 51, 21, 31, 31, 31, 31, 15, 15, 29, 29, 283, 49, 101}), 0x503020);

        // symbols shared by the landscapes
        Node share = new Node(null);
        for (String s : new String[] {"Egg", "Egg1", "Egg2", "Egg3", "Egg4", "Egg5", "Snowman", "Crow", "Seagull",
                "LanternGroundLightMask", "HeartLantern", "BeaconLight_Lamp", "BeaconLight_Ray", "Cutter", "Puff2", "Heart"}) {
            // symbolImage makes each entry both a symbol and an image, so each one takes a cell of
            // the texture.
            share.add(Node.symbolImage(s));
        }
        Node pumpkinDay = Node.symbolImage("PumpkinDay");
        share.add(pumpkinDay);
        // PumpkinNight is a symbol but not an image, so it takes no cell of its own; only its two
        // children do.
        Node pumpkinNight = Node.symbol("PumpkinNight");
        pumpkinNight.add(Node.image("body"));
        pumpkinNight.add(Node.image("innerGlow"));
        share.add(pumpkinNight);
        // The tree needs 19 cells. Because writeNode draws children before their parent, the
        // sixteen shared symbols get cells 0 to 15, PumpkinDay gets 16, body 17 and innerGlow 18,
        // and the texture is two rows, 256 x 32.
        tree("landscape_share", share, 0xc08040);

        Node aircrafts = new Node(null);
        Node airplane = Node.symbol("AirplaneMc");
        airplane.add(Node.image("body"));
        airplane.add(Node.image("color"));
        aircrafts.add(airplane);
        Node balloon = Node.symbol("YoBalloon");
        for (String part : new String[] {"body_mc", "sign_mc", "fire_mc", "fireGlow_mc", "fireFlash_mc"}) balloon.add(Node.image(part));
        aircrafts.add(balloon);
        tree("clip/stage/sky/aircrafts", aircrafts, 0xd0d0d0);

        // the New Year tree that stands in the village from mid December to mid January
        Node newyear = new Node(null);
        Node treeSymbol = Node.symbol("NewyearTreeSymbol");
        for (String part : new String[] {"background", "branches", "starDay", "starNight"}) treeSymbol.add(Node.image(part));
        for (String side : new String[] {"ballsFront", "ballsBack"}) {
            Node balls = Node.container(side);
            // ballsFront and ballsBack each hold ball1 to ball3, each with one color image, so the
            // tree symbol has 4 + 6 + 4 garland glows = 14 images.
            for (int b = 1; b <= 3; b++) {
                Node ball = Node.container("ball" + b);
                ball.add(Node.image("color"));
                balls.add(ball);
            }
            treeSymbol.add(balls);
        }
        Node treeGarland = Node.container("garland");
        for (int l = 1; l <= 4; l++) {
            Node lamp = Node.container("lamp" + l);
            lamp.add(Node.image("glow"));
            treeGarland.add(lamp);
        }
        treeSymbol.add(treeGarland);
        newyear.add(treeSymbol);
        tree("clip/stage/newyearTree", newyear, 0x207040);

        // the village, one tree per season
        String[] seasons = {"winter", "spring", "summer", "autumn", "naked"};
        // colors[i] belongs to seasons[i]; the village, seaside, town and americana loops all
        // index both arrays, so they must keep the same length and order.
        int[] colors = {0xf0f4f8, 0x90c060, 0x60a040, 0xc09040, 0x908060};
        for (int i = 0; i < seasons.length; i++) {
            Node land = new Node(null);
            land.add(Node.image("ground_mc"));
            land.add(Node.image("distantFence_mc"));
            land.add(Node.image("trees_mc"));
            Node house = Node.container("house_mc");
            house.add(Node.image("body"));
            house.add(Node.image("windows"));
            land.add(house);
            Node tree = Node.container("singleTreeContainer_mc");
            tree.add(Node.image("body"));
            tree.add(Node.image("snow"));
            land.add(tree);
            land.add(Node.container("extra_mc"));
            land.add(Node.container("horses"));
            land.add(Node.container("garland_mc"));
            land.add(Node.container("newyearTree"));
            // The village trees go straight into the assets as landscape/village/<season>.png and
            // .bin, while the later landscapes go zipped to the server folder.
            tree("landscape/village/" + seasons[i], land, colors[i]);
        }

        // the seaside, one downloaded tree per season: mountains, coast, boats with masts, the
        // lighthouse with its beacon and the beacon light's lamp and ray (symbols), the sea, the
        // front land's ground (the egg hunt's egg goes in it)
        File assetsRoot = root;
        for (int i = 0; i < seasons.length; i++) {
            Node land = new Node(null);
            Node mountains = Node.container("mountains_mc");
            for (int m = 1; m <= 5; m++) mountains.add(Node.image("mountain" + m + "_mc"));
            land.add(mountains);
            land.add(Node.image("backLand_mc"));
            Node lighthouse = Node.container("lighthouse_mc");
            lighthouse.add(Node.image("body"));
            Node beacon = Node.container("beacon_mc");
            beacon.add(Node.image("body_mc"));
            lighthouse.add(beacon);
            land.add(lighthouse);
            Node sea = Node.container("sea_mc");
            sea.add(Node.image("water_mc"));
            land.add(sea);
            Node boats = Node.container("boats_mc");
            boats.add(Node.image("body"));
            Node masts = Node.container("masts_mc");
            masts.add(Node.image("mast1"));
            masts.add(Node.image("mast2"));
            boats.add(masts);
            land.add(boats);
            Node coast = Node.container("coast_mc");
            coast.add(Node.image("body"));
            coast.add(Node.image("snow"));
            land.add(coast);
            Node frontLand = Node.container("frontLand_mc");
            frontLand.add(Node.container("ground_mc"));
            land.add(frontLand);
            // The beacon's lamp and ray go in as top-level symbol images of the tree, beside the
            // lighthouse container and not inside it.
            for (String s : new String[] {"BeaconLight_Lamp", "BeaconLight_Ray"}) land.add(Node.symbolImage(s));
            // Each season becomes appdata/landscape/seaside/<season>_0.zip, holding <season>_0.png
            // and <season>_0.bin; StubServer sends it for <url>/landscape/seaside/<season>_0.zip.
            seasonZip(new File(serverRoot, "appdata/landscape/seaside/" + seasons[i] + "_0.zip"), seasons[i] + "_0", land, colors[i]);
        }

        // the town, one downloaded tree per season: the row of houses behind the street (windows
        // lit by the rooms, doors people pass), the shops along the street, trees, lanterns, the
        // monument, and the figures that windows show
        for (int i = 0; i < seasons.length; i++) {
            Node land = new Node(null);
            land.add(object("ground"));
            land.add(object("ozerki"));
            land.add(Node.image("tv_tower"));
            land.add(Node.image("cell_tower"));
            Node secondLine = Node.container("secondLine");
            for (int h = 1; h <= 9; h++) {
                // House 8 of the row gets five windows and the other eight get four; windows sit
                // 20 apart from x 0.
                secondLine.add(house("second_line_house_" + h, h == 8 ? 5 : 4));
            }
            // The church gets two windows and one door clip at (0, 24), with its door_back and
            // door_back_night rooms at the same spot.
            secondLine.add(house("church", 2, "door"));
            secondLine.add(house("town_hall", 4, "door1", "door2"));
            Node garland = garland();
            // garland() always names its container "garland", so the town hall's copy is renamed
            // here, before any tree is written, and writeNode stores the new name.
            garland.name = "GarlandTownhall";
            secondLine.add(garland);
            land.add(secondLine);
            Node street = Node.container("streetLife");
            Node shops = Node.container("shops");
            String[] shopNames = {"pizza", "house2", "cafe1", "cafe2", "fineFoods", "shoes"};
            // along the street, where their doors are
            for (int k = 0; k < shopNames.length; k++) shops.add(house(shopNames[k], 2, "door").at(new int[] {80, 250, 360, 560, 760, 960}[k], 1060));
            street.add(shops);
            for (int t = 1; t <= 5; t++) street.add(object("tree" + t));
            for (int t = 1; t <= 2; t++) street.add(object("fir" + t));
            street.add(object("cafe"));
            // add returns the node it was called on, so sweeper and base both go into the monument
            // container.
            street.add(Node.container("monument").add(object("sweeper")).add(object("base")));
            street.add(object("booth"));
            for (int l = 1; l <= 4; l++) {
                Node lamp = Node.container("lamp");
                for (String part : new String[] {"body", "glow", "light_on", "light_off"}) lamp.add(Node.image(part));
                // Each of lantern1 to lantern4 holds its own body image and a lamp container with
                // the four lamp images.
                street.add(Node.container("lantern" + l).add(Node.image("body")).add(lamp));
            }
            street.add(object("parkBench"));
            street.add(object("streetDecor"));
            // first_line_house_7 is an empty container, with no images and so no cells.
            street.add(Node.container("first_line_house_7"));
            land.add(street);
            for (String s : new String[] {"ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile",
                    "ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront", "Skeleton", "CatShadow",
                    "LanternGroundLightMask", "HeartLantern"}) {
                land.add(Node.symbolImage(s));
            }
            seasonZip(new File(serverRoot, "appdata/landscape/town/" + seasons[i] + "_0.zip"), seasons[i] + "_0", land, colors[i]);
        }

        // americana, one downloaded tree per season: mountains, hills, forest, sea and clouds, the
        // town block behind (church, cinema with its marquee and posters, town hall, school,
        // flat houses), and the street's houses, cafe, parked cars and lights
        String[] posters = {"PosterAmericanSniper", "PosterAvatar", "PosterStarWars", "Poster85Minutes", "PosterAnchorman",
                "PosterPulpFiction", "PosterLegend", "PosterCasablanca", "PosterPulpFiction2", "PosterTerminator",
                "PosterSomeLikeItHot", "PosterRocky", "PosterForrestGump", "PosterJaws"};
        for (int i = 0; i < seasons.length; i++) {
            Node land = new Node(null);
            land.add(Node.container("mountains").add(object("mountain1")).add(object("mountain2")));
            for (String s : new String[] {"hills_mc", "forest_mc", "sea_mc", "clouds_mc", "ground1"}) land.add(object(s));
            land.add(Node.container("trees"));
            Node secondLine = Node.container("secondLine");
            secondLine.add(house("second_line_house_1", 3));
            // The garland is added after the church's windows and door, as a child of the church's
            // container.
            secondLine.add(house("church", 3, "door").add(garland()));
            // With zero windows and no doors, house gives just body and snow; the marquee and the
            // poster frame are added to it afterwards.
            Node cinema = house("cinema", 0);
            cinema.add(Node.container("marquee").add(Node.image("background")).add(Node.image("background_night")));
            cinema.add(Node.container("posterFrame_container"));
            secondLine.add(cinema);
            secondLine.add(house("town_hall", 4, "door1", "door2"));
            secondLine.add(object("flag"));
            secondLine.add(Node.container("flag2"));
            secondLine.add(house("school", 14, "door1", "door2").add(garland()));
            secondLine.add(house("second_line_house_2", 9, "door"));
            secondLine.add(house("second_line_house_3", 0));
            secondLine.add(object("ground2"));
            land.add(secondLine);
            Node street = Node.container("streetLife");
            // backdrop, parkedCars and streetLights are each a container holding a body image and
            // a lamps image.
            for (String s : new String[] {"backdrop", "parkedCars", "streetLights"}) street.add(Node.container(s).add(Node.image("body")).add(Node.image("lamps")));
            street.add(object("street"));
            street.add(house("cafe", 2, "door").add(garland()));
            for (String s : new String[] {"cafeChair1", "cafeChair2", "cafeTable1", "cafeChair3", "cafeChair4", "cafeTable2"}) street.add(object(s));
            for (String s : new String[] {"house1", "house2", "shop", "cafeHouse", "house3", "house4"}) street.add(house(s, 2, "door"));
            street.add(Node.container("shadow"));
            land.add(street);
            for (String s : posters) land.add(Node.symbolImage(s));
            for (String s : new String[] {"ManThinProfile", "ManThickProfile", "WomanOnionProfile", "WomanShortHairProfile",
                    "ManThinFront", "ManThickFront", "WomanOnionFront", "WomanShortHairFront", "Skeleton", "CatShadow"}) {
                land.add(Node.symbolImage(s));
            }
            seasonZip(new File(serverRoot, "appdata/landscape/americana/" + seasons[i] + "_0.zip"), seasons[i] + "_0", land, colors[i]);
        }
        // the flags that americana's pole downloads (AppdataServer.assetsUrl): appdata/flag/256/<country>.png
        root = new File(serverRoot, "appdata");
        solid("flag/256/gb.png", 32, 20, 0xc02030);
        solid("flag/256/us.png", 32, 20, 0x2040c0);
        root = assetsRoot;
        // the files of the photo landscapes that the showcase and the places name (the demo London
        // names 1717) (LandscapeServer.landscapeBaseUrl): photo/<id>/ photo.jpg, mask.png, thumb.jpg
        // (their landscape.ywlj is a document)
        photoLandscape(new File(serverRoot, "photo/1001"), 0x708090);
        photoLandscape(new File(serverRoot, "photo/1002"), 0xe0e8f0);
        photoLandscape(new File(serverRoot, "photo/1003"), 0x4070a0);
        photoLandscape(new File(serverRoot, "photo/1717"), 0x806050);

        // the actors of the towns: vehicles (body with wheels, cabin, the parts their kinds show or
        // hide), ghosts, gifts
        Node actors = new Node(null);
        for (String car : new String[] {"AmbulanceSymbol", "BusSymbol", "Fiat500Symbol", "FordBunnySymbol", "FordCrownSymbol",
                "HippobusSymbol", "KopeikaSymbol", "LorrySymbol", "MorrisMinorSymbol", "MustangSymbol", "PobedaSymbol",
                "RoverSymbol", "SchoolBusSymbol", "TaxiSymbol", "WvBugSymbol", "HarleySymbol", "VespaSymbol"}) {
            // Every vehicle gets the same 25 images: four in body plus two in each of three eggs,
            // the cabin, two wheels, eight optional parts and four deliveries in box.
            Node symbol = Node.symbol(car);
            Node body = Node.container("body");
            body.add(Node.image("color"));
            body.add(Node.image("body2"));
            body.add(Node.image("backOverlay2"));
            body.add(Node.image("roof2"));
            for (int e = 1; e <= 3; e++) {
                Node egg = Node.container("egg" + e);
                egg.add(Node.image("colorLayer"));
                egg.add(Node.image("spots"));
                body.add(egg);
            }
            symbol.add(body);
            Node cabin = Node.container("cabin");
            cabin.add(Node.image("cabin2"));
            symbol.add(cabin);
            symbol.add(Node.image("wheel1"));
            symbol.add(Node.image("wheel2"));
            for (String part : new String[] {"flasher", "policeStripe", "policeLogo", "roof", "wood", "taxiSign", "flowers", "police"}) {
                symbol.add(Node.image(part));
            }
            Node box = Node.container("box");
            for (String d : new String[] {"bread", "milk", "hotDog", "furniture"}) box.add(Node.image(d));
            symbol.add(box);
            actors.add(symbol);
        }
        for (String s : new String[] {"HeadLight", "BeaconLight_Lamp", "BeaconLight_Ray", "Gift", "CarriageSymbol"}) {
            actors.add(Node.symbolImage(s));
        }
        for (String s : new String[] {"Ghost1Symbol", "Ghost2Symbol", "DeathSymbol"}) {
            Node ghost = Node.symbol(s);
            ghost.add(Node.image("body"));
            ghost.add(Node.image("face"));
            actors.add(ghost);
        }
        Node bike = Node.symbol("BikeSymbol");
        bike.add(Node.image("frame"));
        bike.add(Node.image("wheel1"));
        bike.add(Node.image("wheel2"));
        bike.add(Node.image("lamp"));
        bike.add(Node.image("shatun"));
        actors.add(bike);
        // There are 17 vehicles x 25 images, plus 5 symbol images, 3 ghosts x 2 and the bike's 5,
        // giving 441 images, so the texture has 28 rows, 256 x 448.
        tree("landscape/share/actors", actors, 0x4060a0);

        // the sounds of tapping the landscape's objects (doors, cars, people, animals, window
        // figures, ghosts, lamps), as the stage's sound pool reads them (the sound manager's folder
        // "sound", then "yolib/<name>.mp3"): silence
        for (String s : new String[] {"door_open-01", "door_open-02", "door_open-03", "door_close-01", "door_close-02",
                "door_close-03", "honk-1", "honk-2", "honk-bus", "honk-cute-1", "honk-cute-2", "honk-moto", "honk-truck",
                "harley-01", "entertainer-01", "entertainer-02", "entertainer-03", "tire_screech_1", "man-hey-01", "man-hey-02",
                "woman-hey-01", "woman-hey-02", "boy-hey-01", "girl-hey-01", "moroz-ho-ho-ho", "mario_powerup", "dog-05", "dog-06",
                "dog-07", "dog-08", "cat-01", "cat-02", "man_gasp-01", "man_gasp-02", "woman_hmm-01", "woman_hmm-02",
                "man_laugh-01", "woman_laugh-01", "horse_neigh-01", "sheep1", "light_switch_1"}) {
            // silence writes under root, so each file lands at <assets>/sound/yolib/<name>.mp3,
            // and all of them hold the same bytes.
            silence("sound/yolib/" + s + ".mp3");
        }

        // armatures of the town's people and animals (stand-in FbArmature schema, see
        // stubs/dragonBones/objects/fb/FbArmature.java)
        String[] manBones = {"Body", "Head", "ShoulderLeft", "ShoulderRight", "ForearmLeft", "ForearmRight",
                "HandLeft", "HandRight", "HandUmbrella", "Umbrella", "ThighLeft", "ThighRight", "LegLeft", "LegRight"};
        String[] manArmatures = {"Profile", "Front", "Back", "SitFront", "Sit", "Bike"};
        String[] manAnimations = {"walk", "default", "sit", "harley_driver"};
        for (String who : new String[] {"new_man", "woman", "girl", "boy"}) {
            // Each person gets one .bin holding all six armatures, and each armature carries all
            // 14 bones and four animations, of which only walk moves.
            armature("clip/stage/man/" + who, manArmatures, manBones, manAnimations);
        }
        String[] dogBones = {"body", "BodyAll", "L11", "L12", "L13", "L21", "L22", "L23", "L31", "L32", "L33", "L41", "L42", "L43"};
        armature("clip/stage/animals/dog", new String[] {"Profile", "Sit"}, dogBones, new String[] {"walk", "default", "sit"});
        String[] catBones = {"body", "Head", "Tail"};
        armature("clip/stage/animals/cat", new String[] {"Profile", "Sit"}, catBones, new String[] {"walk", "default", "sit"});
        // their pictures: one image symbol per bone name, named as the bones' textures
        Node pictures = new Node(null);
        // A bone name shared between the lists gives one picture only. Cat's "body" is the dog's
        // and cat's "Head" is the man's ("Body" differs from "body" by case), so there are 14 + 14
        // + 1 = 29 images, two rows of cells.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (String[] bones : new String[][] {manBones, dogBones, catBones}) {
            for (String bone : bones) {
                if (seen.add(bone)) pictures.add(Node.symbolImage(bone));
            }
        }
        tree("clip/stage/man/texture", pictures, 0xe0a080);
    }

    /**
     * Armatures whose bones hang from the first one, each showing the picture of its name, with a one second looping "walk" that swings
     * every bone by 10 degrees and still poses for the other animations.
     */
    static void armature(String name, String[] armatures, String[] bones, String[] animations) throws IOException {
        // 4096 is only the builder's starting size; it grows when the armatures need more.
        FlatBufferBuilder b = new FlatBufferBuilder(4096);
        int[] armatureOffsets = new int[armatures.length];
        for (int a = 0; a < armatures.length; a++) {
            int[] boneOffsets = new int[bones.length];
            for (int i = 0; i < bones.length; i++) {
                // FlatBuffers allows nothing else to be built between startTable and endTable, so
                // each bone's strings are created first; the parent's name string is created again
                // for every bone.
                int bn = b.createString(bones[i]);
                // 0 stands for "no parent" for the first bone; an offset that the builder returns
                // for a string is never 0, because the string's bytes precede it.
                int parent = i == 0 ? 0 : b.createString(bones[0]);
                int texture = b.createString(bones[i]);
                b.startTable(6);
                b.addOffset(0, bn, 0);
                if (parent != 0) b.addOffset(1, parent, 0);
                b.addOffset(2, texture, 0);
                // In FlatBuffers an addFloat equal to its default writes nothing, so slot 3 is
                // never stored and slot 4 only for bones after the first (for example -10 for bone
                // 2); readers get 0 for the missing ones.
                b.addFloat(3, 0, 0);
                b.addFloat(4, i == 0 ? 0 : -5 * i, 0);
                boneOffsets[i] = b.endTable();
            }
            int bonesVec = vector(b, boneOffsets);
            int[] animOffsets = new int[animations.length];
            for (int k = 0; k < animations.length; k++) {
                boolean walk = animations[k].equals("walk");
                // The first bone has no track, so trackOffsets is one shorter than bones, and
                // track i - 1 belongs to bone i.
                int[] trackOffsets = new int[bones.length - 1];
                for (int i = 1; i < bones.length; i++) {
                    int bn = b.createString(bones[i]);
                    float y = -5 * i;
                    // Keys of four floats each. For walk there are three keys, at 0, 0.5 and 1,
                    // whose last value swings -10, 10, -10 and whose third value is the bone's own
                    // y of -5 * i. The other animations have a single key with angle 0.
                    float[] frames = walk
                            ? new float[] {0, 0, y, -10, 0.5f, 0, y, 10, 1, 0, y, -10}
                            : new float[] {0, 0, y, 0};
                    b.startVector(4, frames.length, 4);
                    // The builder writes back to front, so the floats are added last to first in
                    // order to read in order.
                    for (int f = frames.length - 1; f >= 0; f--) b.addFloat(frames[f]);
                    int fv = b.endVector();
                    b.startTable(2);
                    b.addOffset(0, bn, 0);
                    b.addOffset(1, fv, 0);
                    trackOffsets[i - 1] = b.endTable();
                }
                int tracksVec = vector(b, trackOffsets);
                int an = b.createString(animations[k]);
                b.startTable(4);
                b.addOffset(0, an, 0);
                // walk lasts 1 and loops. The still poses last 0.5, and their false loop flag
                // equals the default, so it is not stored.
                b.addFloat(1, walk ? 1 : 0.5f, 0);
                b.addBoolean(2, walk, false);
                b.addOffset(3, tracksVec, 0);
                animOffsets[k] = b.endTable();
            }
            int animsVec = vector(b, animOffsets);
            int an = b.createString(armatures[a]);
            b.startTable(3);
            b.addOffset(0, an, 0);
            b.addOffset(1, bonesVec, 0);
            b.addOffset(2, animsVec, 0);
            armatureOffsets[a] = b.endTable();
        }
        // The root table has a single slot, holding the vector of armatures.
        int armaturesVec = vector(b, armatureOffsets);
        b.startTable(1);
        b.addOffset(0, armaturesVec, 0);
        b.finish(b.endTable());
        writeBin(name + ".bin", b.dataBuffer());
    }

    /** A New Year garland: its lamps, each with a glow. */
    static Node garland() {
        Node garland = Node.container("garland");
        // Each of lamp1 to lamp4 is a container with one glow image, so a garland adds four
        // images.
        for (int l = 1; l <= 4; l++) garland.add(Node.container("lamp" + l).add(Node.image("glow")));
        return garland;
    }

    /** An object of the landscape: its body, and the snow on it that shows in winter. */
    static Node object(String name) {
        // Both images go into the named container, because add returns that container.
        return Node.container(name).add(Node.image("body")).add(Node.image("snow"));
    }

    /**
     * A house: body, snow, windows w1..wN in a row (lit and dark glass), and below them for each
     * door its clip (day and night art with the leaf "door") and the room behind it (name_back,
     * name_back_night).
     */
    static Node house(String name, int windows, String... doors) {
        Node house = object(name);
        // Window wN sits at x = 20 * (N - 1), y 0, and holds a light and a dark image; with zero
        // windows the loop adds nothing.
        for (int w = 1; w <= windows; w++) house.add(Node.container("w" + w).add(Node.image("light")).add(Node.image("dark")).at(20 * (w - 1), 0));
        // Doors take x 0, 20, 40 and on at y 24, in order, so each door is at the x of the window
        // with its index, and each door adds three containers at the same spot. For example,
        // town_hall with four windows and two doors has 2 + 8 + 8 = 18 images.
        int x = 0;
        for (String door : doors) {
            Node clip = Node.container(door).at(x, 24);
            clip.add(Node.container("door_day").add(Node.image("door")));
            clip.add(Node.container("door_night").add(Node.image("door")));
            house.add(clip);
            house.add(Node.container(door + "_back").add(Node.image("room")).at(x, 24));
            house.add(Node.container(door + "_back_night").add(Node.image("room")).at(x, 24));
            x += 20;
        }
        return house;
    }

    /**
     * A photo landscape's files, as PhotoTextureLoadTask reads them: a 128 x 96 photo, sky above and
     * land of the colour below; its mask, of the photo's size, opaque where the sky is cut out; and a
     * 64 x 48 thumbnail.
     */
    static void photoLandscape(File dir, int land) throws IOException {
        dir.mkdirs();
        // The photo and thumbnail are RGB because JPEG has no alpha channel; the mask is ARGB so
        // that its lower part can stay transparent.
        BufferedImage photo = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
        BufferedImage mask = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
        BufferedImage thumb = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(new Color(0x8ab4e0));
        // Rows 0 to 55 are sky and rows 56 to 95 are land.
        g.fillRect(0, 0, 128, 56);
        g.setColor(new Color(land));
        g.fillRect(0, 56, 128, 40);
        g.dispose();
        g = mask.createGraphics();
        g.setColor(Color.WHITE);
        // Only the sky rows are painted; a new ARGB image starts fully transparent, so rows 56 to
        // 95 stay clear.
        g.fillRect(0, 0, 128, 56);
        g.dispose();
        g = thumb.createGraphics();
        // The whole photo is drawn scaled to 64 x 48, half its size on each side.
        g.drawImage(photo, 0, 0, 64, 48, null);
        g.dispose();
        ImageIO.write(photo, "jpg", new File(dir, "photo.jpg"));
        ImageIO.write(mask, "png", new File(dir, "mask.png"));
        ImageIO.write(thumb, "jpg", new File(dir, "thumb.jpg"));
    }

    /** A season's sprite tree of a downloaded landscape, zipped as the app data server sends it. */
    static void seasonZip(File zipFile, String name, Node land, int rgb) throws IOException {
        File assetsRoot = root;
        // The tree is written into a new temporary folder so that only the zip reaches the server
        // folder; zip deletes the two files, and the empty temporary folder is left behind.
        root = Files.createTempDirectory("art").toFile();
        tree(name, land, rgb);
        // Entries are named by the bare file name, so the zip holds <name>.png and <name>.bin at
        // its top level.
        zip(zipFile, new File(root, name + ".png"), new File(root, name + ".bin"));
        // Root is set back so that the caller's later writes go to the assets folder again.
        root = assetsRoot;
    }

    static void zip(File zipFile, File... files) throws IOException {
        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File f : files) {
                ZipEntry entry = new ZipEntry(f.getName());
                entry.setTime(315532800000L); // a fixed time, so the same art gives the same zip
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
                // Each file is deleted right after it is copied into the zip.
                f.delete();
            }
        }
    }

    /**
     * The offsets are added last to first, because the builder builds backwards, so offsets[0]
     * reads as element 0; elements are 4-byte offsets, aligned to 4.
     */
    static int vector(FlatBufferBuilder b, int[] offsets) {
        b.startVector(4, offsets.length, 4);
        for (int i = offsets.length - 1; i >= 0; i--) b.addOffset(offsets[i]);
        return b.endVector();
    }

    static List<String> list(String... s) {
        List<String> l = new ArrayList<>();
        for (String x : s) l.add(x);
        return l;
    }

    /** Adds name + "_" + frame index (two digits at least) for each track and its frame count. */
    static List<String> frames(List<String> l, String[] names, int[] counts) {
        for (int t = 0; t < names.length; t++) {
            // Index 9 gives "_09", 10 gives "_10" and 160 gives "_160".
            for (int i = 0; i < counts[t]; i++) l.add(names[t] + "_" + (i < 10 ? "0" + i : "" + i));
        }
        return l;
    }

    /** One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz): a header and empty side info. */
    static void silence(String name) throws IOException {
        // 417 bytes is one frame's length at the rates named above (144 x 128000 / 44100, rounded
        // down). Every byte after the four header bytes stays 0.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc4;
        writeBin(name, ByteBuffer.wrap(frame));
    }

    static void solid(String name, int w, int h, int rgb) throws IOException {
        // new Color(int) is opaque, so the block is fully opaque even in an ARGB image.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        write(name, img);
    }

    static void write(String name, BufferedImage img) throws IOException {
        File f = new File(root, name);
        // The parent folders are created so that names with slashes can be written.
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void writeBin(String name, ByteBuffer buf) throws IOException {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        // After finish, dataBuffer() is positioned at the start of the finished data, so
        // remaining() is its exact length.
        byte[] b = new byte[buf.remaining()];
        buf.get(b);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(b);
        }
    }

    /**
     * The side of one square cell in pixels; atlas and tree both lay 16 cells per row, so their
     * textures are 256 pixels wide.
     */
    static final int CELL = 16;

    /** One CELL x CELL block per region, left to right, in rows of 16. */
    static void atlas(String name, List<String> regions, int rgb) throws IOException {
        int cols = 16;
        // Rows round up, so 17 regions need 2 rows; an empty list still gets one row because
        // BufferedImage takes no zero height.
        int rows = (regions.size() + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cols * CELL, Math.max(1, rows) * CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        int[] entries = new int[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            // Region i sits at column i % 16 and row i / 16, so region 17 is at (16, 16).
            int x = (i % cols) * CELL;
            int y = (i / cols) * CELL;
            g.setColor(new Color(shade(rgb, i)));
            g.fillRect(x, y, CELL, CELL);
            // All five values are stored as decimal strings, made before startTable as FlatBuffers
            // requires.
            int sx = b.createString("" + x);
            int sy = b.createString("" + y);
            int key = b.createString(regions.get(i));
            int sw = b.createString("" + CELL);
            int sh = b.createString("" + CELL);
            // The entry table has seven slots, of which only 0 to 4 are set: x, y, name, width and
            // height; slots 5 and 6 stay absent.
            b.startTable(7);
            b.addOffset(0, sx, 0);
            b.addOffset(1, sy, 0);
            b.addOffset(2, key, 0);
            b.addOffset(3, sw, 0);
            b.addOffset(4, sh, 0);
            entries[i] = b.endTable();
        }
        g.dispose();
        b.startVector(4, entries.length, 4);
        for (int i = entries.length - 1; i >= 0; i--) b.addOffset(entries[i]);
        int vec = b.endVector();
        b.startTable(4);
        // The root table has four slots, and only slot 3, the entry vector, is set.
        b.addOffset(3, vec, 0);
        int rootTable = b.endTable();
        b.finish(rootTable);
        write(name + ".png", img);
        writeBin(name + ".bin", b.dataBuffer());
    }

    /** A node of a sprite tree: a container, an image (one block of the texture) or a symbol. */
    static class Node {
        String name;
        String tag;
        boolean symbol;
        List<Node> children = new ArrayList<>();
        int cell = -1;
        /**
         * The position in the parent, 0, 0 unless at is called; writeNode stores it as strings.
         */
        int x;
        int y;

        Node(String name) {
            this.name = name;
        }

        static Node container(String name) {
            return new Node(name);
        }

        static Node image(String name) {
            Node n = new Node(name);
            n.tag = "image";
            return n;
        }

        static Node symbol(String name) {
            Node n = new Node(name);
            n.symbol = true;
            return n;
        }

        static Node symbolImage(String name) {
            Node n = image(name);
            n.symbol = true;
            return n;
        }

        /**
         * Returns this, so that chained calls keep filling the same parent.
         */
        Node add(Node child) {
            children.add(child);
            return this;
        }

        /** Places the node in its parent. */
        Node at(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }
    }

    static int countImages(Node n) {
        // The test matches writeNode's, which takes a cell exactly for nodes tagged "image", so
        // the texture that tree sizes from this count always holds every cell; a symbolImage
        // counts too.
        int c = "image".equals(n.tag) ? 1 : 0;
        for (Node ch : n.children) c += countImages(ch);
        return c;
    }

    /**
     * The next free cell of the tree being written; tree resets it to 0, and writeNode takes cells
     * from it in the order it reaches images.
     */
    static int nextCell;

    static void tree(String name, Node rootNode, int rgb) throws IOException {
        int cols = 16;
        // At least one cell, so a tree without images still gets a 256 x 16 texture.
        int images = Math.max(1, countImages(rootNode));
        int rows = (images + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cols * CELL, rows * CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        nextCell = 0;
        FlatBufferBuilder b = new FlatBufferBuilder(1024);
        // writeNode returns the root node's offset, which finish then marks as the buffer's root.
        int rootOffset = writeNode(b, rootNode, g, rgb, cols);
        g.dispose();
        b.finish(rootOffset);
        write(name + ".png", img);
        writeBin(name + ".bin", b.dataBuffer());
    }

    static int writeNode(FlatBufferBuilder b, Node n, Graphics2D g, int rgb, int cols) {
        int[] kids = new int[n.children.size()];
        // Children are written before the parent's own fields, so images get cells depth first,
        // children before their parent, in the order they were added.
        for (int i = 0; i < kids.length; i++) kids[i] = writeNode(b, n.children.get(i), g, rgb, cols);
        // 0 means no children: a node without children gets no slot 8 at all, rather than an empty
        // vector.
        int children = 0;
        if (kids.length > 0) {
            b.startVector(4, kids.length, 4);
            for (int i = kids.length - 1; i >= 0; i--) b.addOffset(kids[i]);
            children = b.endVector();
        }
        int rect = 0;
        if ("image".equals(n.tag)) {
            // Cell 19, for example, is drawn at x 48, y 16.
            int cell = nextCell++;
            int x = (cell % cols) * CELL;
            int y = (cell / cols) * CELL;
            g.setColor(new Color(shade(rgb, cell)));
            g.fillRect(x, y, CELL, CELL);
            int mx = b.createString("" + x);
            int my = b.createString("" + y);
            int mw = b.createString("" + CELL);
            int mh = b.createString("" + CELL);
            b.startTable(4);
            b.addOffset(0, mx, 0);
            b.addOffset(1, my, 0);
            b.addOffset(2, mw, 0);
            b.addOffset(3, mh, 0);
            rect = b.endTable();
        }
        // The position strings are always written, "0" included, and like all strings they are
        // made before startTable.
        int posY = b.createString("" + n.y);
        int posX = b.createString("" + n.x);
        int name = n.name == null ? 0 : b.createString(n.name);
        int tag = n.tag == null ? 0 : b.createString(n.tag);
        int symbol = n.symbol ? b.createString("true") : 0;
        // The node table has 11 slots, and the code sets slot 0 (y), 1 (x), 2 (name), 3 (tag), 6
        // (the string "true" for symbols), 8 (children) and 9 (the rectangle); slots 4, 5, 7 and
        // 10 are never written. The root, made with a null name, has no slot 2.
        b.startTable(11);
        b.addOffset(0, posY, 0);
        b.addOffset(1, posX, 0);
        if (name != 0) b.addOffset(2, name, 0);
        if (tag != 0) b.addOffset(3, tag, 0);
        if (symbol != 0) b.addOffset(6, symbol, 0);
        if (children != 0) b.addOffset(8, children, 0);
        if (rect != 0) b.addOffset(9, rect, 0);
        return b.endTable();
    }

    /** The base colour, a little lighter or darker per index so neighbours differ. */
    static int shade(int rgb, int i) {
        // k steps through 0.8, 0.9, 1.0, 1.1 and 1.2 and repeats every five indexes, so cells 0
        // and 5 share a shade; a bright channel clips, for example 240 x 1.2 = 288 becomes 255.
        float k = 0.8f + 0.1f * (i % 5);
        int r = Math.min(255, (int) (((rgb >> 16) & 255) * k));
        int gg = Math.min(255, (int) (((rgb >> 8) & 255) * k));
        int bb = Math.min(255, (int) ((rgb & 255) * k));
        // The alpha bits stay 0, but callers pass the value to new Color(int), which ignores them
        // and gives an opaque colour.
        return (r << 16) | (gg << 8) | bb;
    }
}
