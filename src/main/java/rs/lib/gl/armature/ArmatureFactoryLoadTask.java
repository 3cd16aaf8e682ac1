/*
 * Composite task that loads a set of flat-buffer armature files, and optionally a sprite-tree
 * atlas, then combines them into an ArmatureFactoryCollection. Callers queue work with setAtlas
 * and addArmatures before the task initialises, and doInit turns that work into child tasks. Once
 * all children succeed, doFinish parses each armature buffer into DragonBonesData, applies its
 * scale and registers it under the task's name. It then publishes the collection in
 * armatureFactoryCollection, which stays null if the task fails.
 */
package rs.lib.gl.armature;

import dragonBones.objects.DragonBonesData;
import dragonBones.objects.fb.DragonBonesDataParser;
import dragonBones.objects.fb.FbArmature;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.gl.atlas.fb.FbObjectLoadTask;
import rs.lib.texture.SceneRenderer;

public class ArmatureFactoryLoadTask extends CompositeTask {

	public ArmatureFactoryCollection armatureFactoryCollection;
	
	private String basePath;
	
	private ArrayList<FbObjectLoadTask<FbArmature>> armatureTaskList;
	private String atlasName;
	private SpriteTreeDiskLoadTask atlasTask;
	private SceneRenderer atlasSource;
	private long startTime;
	
	public ArmatureFactoryLoadTask(String basePath) {
		this.armatureTaskList = new ArrayList<FbObjectLoadTask<FbArmature>>();
		// A trailing slash is appended, so "anim" becomes "anim/"; a null base path becomes empty
		// and names are used as given.
		this.basePath = basePath != null ? basePath + "/" : "";
		// Logs the raw argument, not the slash-suffixed field.
		this.setName("ArmatureFactoryCollectionLoadTask(), basePath=" + basePath);
	}

	@Override
	protected void doStart() {
		super.doStart();
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * The sprite tree that holds the armatures' pictures, basePath + name, loaded on the renderer.
	 */
	public void setAtlas(SceneRenderer atlasSource, String atlasName) {
		this.atlasSource = atlasSource;
		this.atlasName = atlasName;
	}

	public void addArmatures(String[] names, float scale) {
		for (int i = 0, n = names.length; i < n; i++) {
			String basePath = this.basePath;
			String s = names[i];
			String fileName;
			// A name with a folder ignores the base path: "a/b/walk" loads "a/b/walk.bin", while
			// "walk" with base "anim/" loads "anim/walk.bin".
			int pos = s.lastIndexOf("/");
			if (pos != -1) {
				fileName = s.substring(pos+1);
				basePath = s.substring(0, pos+1);
			}
			else {
				fileName = s;
			}
			
			String diskPath = basePath + fileName + ".bin";
			FbObjectLoadTask<FbArmature> task = new FbObjectLoadTask<FbArmature>(diskPath, true, new FbObjectLoadTask.Parser<FbArmature>() {
				@Override
				public FbArmature parse(ByteBuffer buf) {
					return FbArmature.getRootAsFbArmature(buf);
				}
			});
			
			// The file name alone becomes the collection key, so the same file name in two folders
			// gives the same key.
			task.setName(fileName);
			// The scale travels in the task's options so doFinish can read it back per task.
			task.putFloatOption("extra_scale", scale);
			
			armatureTaskList.add(task);
		}
	}
	
	@Override
	protected void doInit() {
		if (atlasSource != null) {
			// The atlas is looked up under this.basePath, never under a folder taken from an
			// armature name.
			atlasTask = new SpriteTreeDiskLoadTask(atlasSource, basePath + atlasName);
			this.add(atlasTask);
		}
		for(int i = 0, n = armatureTaskList.size(); i < n; i++) {
			this.add(armatureTaskList.get(i));
		}
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		// On failure nothing is parsed and armatureFactoryCollection stays null.
		if (this.isSuccess()) {
			SpriteTree st;
			if (atlasTask != null) {
				st = atlasTask.getTree();
				st.getTextureFactory().setFiltering(1);
			}
			else {
				st = null;
			}
			// A null sprite tree is passed on when setAtlas was never called.
			ArmatureFactoryCollection afc = new ArmatureFactoryCollection(st);
			for(int i = 0, n = armatureTaskList.size(); i < n; i++) {
				FbObjectLoadTask<FbArmature> task = armatureTaskList.get(i);
				String taskName = task.getName();
				// getResult is the FbArmature root produced by the parser given in addArmatures.
				DragonBonesData data = DragonBonesDataParser.geti().parseSkeletonData(task.getResult());
				data.scale = task.getOptions().getFloat("extra_scale");
				afc.addArmatureData(taskName, data);
	
				// Each child is removed once parsed, and the list is dropped below, so the
				// collection is built once per task.
				this.remove(task);
			}
			
			this.armatureTaskList = null;
			this.armatureFactoryCollection = afc;
			
			if (AppLog.debugOverlay) {
				// startTime comes from doStart, so this covers the whole run of the children.
				AppLog.logFormatted("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", (System.currentTimeMillis() - startTime));
			}

		}
	}
}
