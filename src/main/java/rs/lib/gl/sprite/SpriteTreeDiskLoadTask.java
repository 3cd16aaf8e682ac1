/*
 * Loads a sprite tree from two files that share one path: a .png texture and a .bin atlas
 * description, each read by its own child task added in doInit. After the children finish,
 * doFinish sets the texture filtering and builds the tree from the two results. It skips this if
 * the task was cancelled, never added its children, or has an error.
 */
package rs.lib.gl.sprite;

import java.nio.ByteBuffer;

import rs.lib.task.TaskEvent;
import rs.lib.gl.atlas.fb.AtlasInfo;
import rs.lib.gl.atlas.fb.FbObjectLoadTask;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.SimpleTextureLoadTask;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;

public class SpriteTreeDiskLoadTask extends SpriteTreeTask {
	private TextureNode textureNode;
	private FbObjectLoadTask<AtlasInfo> atlasTask;
	private AtlasInfo atlasInfo;

	private String path;
	private boolean cacheEnabled;

	public SpriteTreeDiskLoadTask(SceneRenderer renderer, String path) {
		this(renderer, path, true);
	}

	public SpriteTreeDiskLoadTask(SceneRenderer renderer, String path, boolean cacheEnabled) {
		super(renderer);

		if (renderer == null) {
			throw new RuntimeException("renderer missing");
		}

		this.path = path;
		this.cacheEnabled = cacheEnabled;

		setName("SpriteTreeDiskLoadTask(), path=" + path);
	}

	@Override
	protected void doInit() {
		// A disposed renderer cancels the task before any child is added, so doFinish returns
		// early on the cancelled flag.
		if (renderer.isDisposed()) {
			cancel();
			return;
		}
		String textureFileName = path + ".png";
		String dobFileName = path + ".bin";
		textureNode = new SimpleTextureLoadTask(renderer, textureFileName, cacheEnabled);
		add(textureNode);
		atlasTask = new FbObjectLoadTask<>(dobFileName, cacheEnabled, (ByteBuffer dataReader) -> AtlasInfo.fromBuffer(dataReader));
		add(atlasTask);

	}

	@Override
	public void doFinish (TaskEvent e) {
		super.doFinish(e);
		if (isCancelled() || atlasTask == null) {
			return;
		}

		if (getError() != null) {
			super.doFinish(e);
			return;
		}

		atlasInfo = atlasTask.getResult();
		// An atlas task that ends without a result is thrown as an exception rather than set as
		// the task error.
		if (atlasInfo == null) {
			throw new RuntimeException("dob tree missing");
		}
		Texture texture = textureNode.getTexture();

		texture.setFiltering(2);
		this.tree = new SpriteTree(texture, atlasInfo);
		textureNode = null;
	}

	@Override
	public SpriteTree getTree () {
		return tree;
	}

	@Override
	public String toString () {
		return super.toString() + ", path=" + path;
	}
}
