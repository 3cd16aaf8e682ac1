package rs.lib.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rs.lib.Engine;
import rs.lib.bitmap.BitmapManager;
import rs.lib.core.display.font.FontStyle;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackStack;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.texture.text.TextField;
import rs.lib.display.Stage;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.ColorRect;
import rs.lib.task.Task2;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.SimpleTextureLoadTask;
import rs.lib.texture.StageRenderer;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite;
import rs.lib.texture.TextureSprite2;
import rs.lib.timer.RsTimer;

/**
 * The engine's frame loop on the GL view: the GL thread makes the stage, each frame draws it
 * through the sprite batcher and runs the GL thread's queue, so timers and calls from other
 * threads run there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameLoopTest {
	private GlView view;
	private SceneRenderer renderer;

	@Before
	public void setUp() throws Exception {
		Engine.init(RuntimeEnvironment.getApplication());
		view = new GlView(RuntimeEnvironment.getApplication());
		renderer = new GlSceneRenderer(view, "test");
		view.setRenderer(renderer);
		view.layout(0, 0, 320, 240);
		long end = System.currentTimeMillis() + 5000;
		while (view.getGlThread().getFrameCount() < 2 && System.currentTimeMillis() < end) Thread.sleep(5);
		assertNull(view.getGlThread().getError());
		assertTrue("no frames drawn", view.getGlThread().getFrameCount() >= 2);
	}

	@After
	public void tearDown() {
		view.exitGlThread();
	}

	/**
	 * Runs the runnable on the GL thread and waits for it.
	 */
	private void onGlThread(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Throwable> error = new AtomicReference<>();
		renderer.getRenderContext().post(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				error.set(e);
			}
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		if (error.get() != null) throw new AssertionError(error.get());
	}

	private void waitFrames(int n) throws Exception {
		long target = view.getGlThread().getFrameCount() + n;
		long end = System.currentTimeMillis() + 5000;
		while (view.getGlThread().getFrameCount() < target && System.currentTimeMillis() < end) Thread.sleep(5);
		assertNull(view.getGlThread().getError());
	}

	@Test
	public void stageIsDrawnAndTimersRunEachFrame() throws Exception {
		Stage stage = renderer.stage;
		assertNotNull(stage);
		assertEquals(320, stage.getWidth(), 0);
		assertSame(renderer.getRenderContext(), Engine.getInstance().glQueue);

		CountDownLatch fired = new CountDownLatch(2);
		AtomicReference<Thread> timerThread = new AtomicReference<>();
		onGlThread(() -> {
			ColorRect rect = new ColorRect();
			rect.setSize(100, 50);
			stage.addChild(rect);
			// a timer of the GL thread fires only if the frame loop runs its queue
			RsTimer timer = new RsTimer(20, 2);
			timer.getTickSignal().add(e -> {
				timerThread.set(Thread.currentThread());
				fired.countDown();
			});
			timer.start();
		});
		assertTrue("GL timer did not fire", fired.await(3, TimeUnit.SECONDS));
		assertSame(view.getGlThread(), timerThread.get());
		waitFrames(2);
		assertEquals(1, renderer.getSpriteCount());
		assertEquals(1, renderer.getBatchCount());
	}

	@Test
	public void spritesAreBatchedByTexture() throws Exception {
		Stage stage = renderer.stage;
		onGlThread(() -> {
			Texture a = new Texture(renderer.getTextureManager(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			Texture b = new Texture(renderer.getTextureManager(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			// a, a, b, a: three draw calls for four quads
			stage.addChild(new TextureSprite2(new TextureRegion(a, null)));
			stage.addChild(new TextureSprite2(new TextureRegion(a, null)));
			stage.addChild(new TextureSprite2(new TextureRegion(b, null)));
			stage.addChild(new TextureSprite2(new TextureRegion(a, null)));
			// hidden and transparent things are not drawn
			TextureSprite2 hidden = new TextureSprite2(new TextureRegion(b, null));
			hidden.setVisible(false);
			stage.addChild(hidden);
			ColorRect clear = new ColorRect();
			clear.setSize(10, 10);
			clear.setAlpha(0);
			stage.addChild(clear);
		});
		waitFrames(3);
		assertEquals(4, renderer.getSpriteCount());
		assertEquals(3, renderer.getBatchCount());
	}

	@Test
	public void textIsDrawnFromGlyphsPlacedInTheAtlas() throws Exception {
		TextField text = showText("Hi all");
		// one sprite a visible letter, all on the atlas texture: one draw call
		assertEquals(5, text.getSprites().size());
		assertEquals(5, renderer.getSpriteCount());
		assertEquals(1, renderer.getBatchCount());
		assertTrue(text.getTextWidth() > 0);
	}

	/**
	 * A character outside the basic plane (an emoji) gets its glyph too, and each letter hangs
	 * from the top of its line: a capital starts below the line's top, not above it. Real font
	 * metrics need the native graphics.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textWithAnEmojiIsDrawnInsideItsLine() throws Exception {
		TextField text = showText("Hi \uD83D\uDE00");
		TextureSprite2 capital = text.getSprites().get(0);
		assertTrue("H starts above its line, y=" + capital.getY(), capital.getY() > 0);
		assertTrue(capital.getY() + capital.getHeight() <= text.getFontStyle().getLineHeight());
	}

	/**
	 * A clip that lies outside its parent's clip leaves nothing to draw, so its children's clips
	 * come out empty too, not their own rectangles alone.
	 */
	@Test
	public void clipOutsideTheParentClipHidesTheGrandchildren() throws Exception {
		onGlThread(() -> {
			DisplayObjectContainer outer = new DisplayObjectContainer();
			outer.setClipRect(new Rectangle(0, 0, 100, 100));
			DisplayObjectContainer box = new DisplayObjectContainer();
			box.setClipRect(new Rectangle(200, 0, 50, 50));
			DisplayObjectContainer inner = new DisplayObjectContainer();
			inner.setClipRect(new Rectangle(200, 0, 10, 10));
			box.addChild(inner);
			outer.addChild(box);
			renderer.stage.addChild(outer);
			Rectangle clip = inner.getWorldClipRect();
			assertTrue("inner clip " + clip, clip.getWidth() <= 0 || clip.getHeight() <= 0);
		});
	}

	/**
	 * A sprite drawn through the renderer's scratch matrix (as a reflection draws its source) is
	 * moved by it on its first draw, as on every later one.
	 */
	@Test
	public void scratchMatrixMovesASpriteOnItsFirstDraw() throws Exception {
		float[][] drawn = new float[2][];
		onGlThread(() -> {
			int[] draws = {0};
			TextureSprite sprite = new TextureSprite() {
				@Override
				protected void doInit() {
				}

				@Override
				protected void doRender(float[] transform) {
					drawn[draws[0]++] = transform.clone();
				}
			};
			renderer.scratchMatrix = new float[] {1, 0, 160, 0, 1, 0, 0, 0, 1};
			renderer.drawObject(sprite);
			renderer.drawObject(sprite);
			renderer.scratchMatrix = null;
		});
		assertArrayEquals(drawn[1], drawn[0], 0);
	}

	/**
	 * The sprite batcher moves its quads by the renderer's scratch matrix too, as the wallpaper's
	 * water reflection draws the landscape through it.
	 */
	@Test
	public void scratchMatrixMovesABatchedQuad() throws Exception {
		float[] x = new float[1];
		onGlThread(() -> {
			ColorRect rect = new ColorRect();
			renderer.scratchMatrix = new float[] {1, 0, 160, 0, 1, 0, 0, 0, 1};
			renderer.drawObject(rect);
			renderer.scratchMatrix = null;
			try {
				Field batcher = SceneRenderer.class.getDeclaredField("stageRenderer");
				batcher.setAccessible(true);
				Field vertices = StageRenderer.class.getDeclaredField("myVertices");
				vertices.setAccessible(true);
				x[0] = ((float[]) vertices.get(batcher.get(renderer)))[0];
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(160, x[0], 0);
	}

	/**
	 * A texture that finds its bitmap already cached holds its own reference to it, so disposing
	 * that texture leaves the bitmap to the texture that loaded it.
	 */
	@Test
	public void disposingATextureFromTheCacheKeepsTheBitmapOfAnother() throws Exception {
		if (BitmapManager.getInstance() == null) BitmapManager.init(RuntimeEnvironment.getApplication());
		File file = File.createTempFile("star", ".png");
		file.deleteOnExit();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("star.png")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String path = file.getPath();
		SimpleTextureLoadTask[] tasks = new SimpleTextureLoadTask[2];
		onGlThread(() -> {
			tasks[0] = new SimpleTextureLoadTask(renderer, path, false);
			tasks[1] = new SimpleTextureLoadTask(renderer, path, false);
			tasks[0].start();
		});
		waitFinished(tasks[0]);
		onGlThread(() -> {
			tasks[1].start();
			tasks[1].getTexture().dispose();
		});
		assertNotNull(tasks[0].getTexture().getPixelBuffer());
		assertSame(tasks[0].getTexture().getPixelBuffer(), BitmapManager.getInstance().getBitmap(path, false));
	}

	/** An atlas whose image is not a png (its extension set) is built from that image. */
	@Test
	public void atlasIsBuiltFromAnImageOfAnotherExtension() throws Exception {
		if (BitmapManager.getInstance() == null) BitmapManager.init(RuntimeEnvironment.getApplication());
		File dir = Files.createTempDirectory("atlas").toFile();
		for (String[] copy : new String[][] {{"cow.png", "cow.jpg"}, {"cow.bin", "cow.bin"}}) {
			try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(copy[0])) {
				Files.copy(in, new File(dir, copy[1]).toPath());
			}
		}
		TextureAtlasLoadTask[] task = new TextureAtlasLoadTask[1];
		onGlThread(() -> {
			task[0] = new TextureAtlasLoadTask(renderer, new File(dir, "cow").getPath(), false);
			task[0].extension = "jpg";
			task[0].start();
		});
		waitFinished(task[0]);
		assertNull(task[0].getError());
		assertNotNull(task[0].getAtlas());
	}

	/** Waits for the task, letting the main thread run the bitmap loads' answers. */
	private void waitFinished(Task2 task) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		assertNull(view.getGlThread().getError());
		assertTrue("not finished", task.isFinished());
	}

	@Test
	public void trackStackTakesNewTracksAfterRemoveAll() throws Exception {
		onGlThread(() -> {
			Texture texture = new Texture(renderer.getTextureManager(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
			AnimatedSprite walk = new AnimatedSprite(new TextureRegion[] {new TextureRegion(texture, null)});
			walk.name = "walk";
			AnimatedSprite graze = new AnimatedSprite(new TextureRegion[] {new TextureRegion(texture, null)});
			graze.name = "graze";
			TrackStack stack = new TrackStack(new AnimatedSprite[] {walk});
			stack.selectTrackByName("walk");
			stack.removeAll();
			assertNull(stack.getSelectedTrack());
			stack.addTrack(new MovieClipPlayer(graze));
			assertSame(graze, stack.selectTrackByName("graze").getMovieClip());
			assertSame(graze, stack.getChildAt(0));
		});
	}

	/** Shows the text on the stage, its glyphs placed in a fresh atlas, and lets three frames draw. */
	private TextField showText(String value) throws Exception {
		Stage stage = renderer.stage;
		TextField[] text = new TextField[1];
		onGlThread(() -> {
			Texture atlasTexture = new Texture(renderer.getTextureManager(), Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
			HashMap<String, Rectangle> frames = new HashMap<>();
			frames.put("reserved", new Rectangle(0, 128, 256, 128));
			stage.getFontManager().initialize(new SpriteAtlas(atlasTexture, frames));
			text[0] = new TextField(new FontStyle("sans-serif", 16));
			text[0].setText(value);
			stage.addChild(text[0]);
		});
		waitFrames(3);
		return text[0];
	}
}
