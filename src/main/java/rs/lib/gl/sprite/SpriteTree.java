/*
 * Builds display objects and texture regions from an atlas description tree whose rectangles all
 * address one shared texture. At construction, each node whose symbol field parses as true is
 * indexed by name, recursively. buildDisplayObject and buildTextures look up those symbols, and
 * getRoot builds the whole tree once from the root and caches it. buildNodeDisplayObject
 * dispatches on the tag: "image" nodes become TextureSprite2, "movieClip" nodes become
 * AnimatedSprite with one frame per region, and other nodes become containers of their non-symbol
 * children. dispose drops the index and disposes the texture, after which name lookups log and
 * return null.
 */
package rs.lib.gl.sprite;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.AppLog;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.gl.atlas.fb.AtlasInfo;
import rs.lib.gl.atlas.fb.AtlasMeta;
import rs.lib.texture.AnimatedSprite;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TextureSprite2;
import rs.lib.util.ObjectUtils;

public class SpriteTree {
	
	private AtlasInfo rootNode;
	private DisplayObjectContainer root;
	private HashMap<String, AtlasInfo> nodesByName;
	private boolean disposed;
	/**
	 * Every region is cut from this texture; the tree disposes it in dispose.
	 */
	private Texture textureFactory;
	
	public float scale = 1;

	
	public SpriteTree(Texture textureFactory, AtlasInfo rootNode) {
		this.rootNode = rootNode;
		this.textureFactory = textureFactory;
		
		// read in all nodes named with "symbol" attribute
		//
		nodesByName = new HashMap<String, AtlasInfo>();
		// Only descendants are indexed; the root node itself is never registered.
		for(int i = 0; i < rootNode.getChildCount(); i++) {
			registerNode(rootNode.getChild(i));
		}
	}
	
	public void dispose() {
		disposed = true;
		
		if (nodesByName != null) {
			nodesByName.clear();
			nodesByName = null;
		}
		
		root = null;
		
		textureFactory.dispose();
		textureFactory = null;
	}
	
	private void registerNode(AtlasInfo n) {
		// Children register before their parent, so when names repeat the parent's put runs last
		// and replaces a descendant's entry.
		for(int i = 0; i < n.getChildCount(); i++) 
			registerNode(n.getChild(i));
		// A symbol field that parses as "true" marks a symbol node; its name field is the lookup
		// name.
		if (Boolean.parseBoolean(n.getSymbol()) == true)
			nodesByName.put(n.getName(), n);
	}
	
	public DisplayObject buildDisplayObject(String name) {
		DisplayObject dob = null; 
		// nodesByName is null only after dispose.
		if (nodesByName == null) {
			AppLog.logSevere("mySymbolNameToNode is null");
		}
		else {
			AtlasInfo node = nodesByName.get(name);
			if (node == null) {
				AppLog.logSevere("SpriteTree.buildDobForKey(), node not found, key="+name);
			}
			else
				dob = buildNodeDisplayObject(node);
		}
		return dob;
	}
	
	public TextureRegion[] buildTextures(String name) {
        if (nodesByName == null) {
            AppLog.logSevere("buildTexturesForKey(), mySymbolNameToNode is null");
            return null;
        }
 
        AtlasInfo node = nodesByName.get(name);
        
        TextureRegion[] result = null;
        if (node == null) {
        	AppLog.logSevere("SpriteTree.buildTexturesForKey(), node not found, key="+name);
        }
        else {
	        ArrayList<TextureRegion> l = buildTexturesForNode(node);
	        // A node without regions yields a one-element array built from its rect.
	        result = l.toArray(new TextureRegion[l.size()]);
        }
		return result;
	}

	public DisplayObjectContainer getRoot() {
		if (root == null)
			root = (DisplayObjectContainer)buildNodeDisplayObject(rootNode);
		return root;
	}
	
	private TextureRegion buildTextureFromRect(AtlasMeta r) {
		float x = ObjectUtils.parseFloat(r.getX());
		float y = ObjectUtils.parseFloat(r.getY());
		float width = ObjectUtils.parseFloat(r.getWidth());
		float height = ObjectUtils.parseFloat(r.getHeight());
		
		return new TextureRegion(textureFactory, new Rectangle(x, y, width, height));
	}
	
	private TextureSprite2 buildImage(AtlasInfo node) {
		TextureSprite2 image = null;
		if (node == null) {
			AppLog.logSevere("SpriteTree.buildImage(), node missing");
		}
		else {
			if (node.getRect() == null) {
				AppLog.logSevere("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped");
			}
			else {
				TextureRegion texture = buildTextureFromRect(node.getRect());
				image = new TextureSprite2(texture);
				// The name stays null when the node has none.
				image.name = null;
				if (node.getName() != null)
					image.name = node.getName();
				
				image.setX(ObjectUtils.parseFloat(node.getX()));
				image.setY(ObjectUtils.parseFloat(node.getY()));
				if (node.getPivotX() != null) {
					float px = ObjectUtils.parseFloat(node.getPivotX());
					// A pivot that parses to NaN is ignored, keeping the sprite's default pivot.
					if (!Float.isNaN(px))
						image.setPivotX(px);
				}
				if (node.getPivotY() != null) {
					float py = ObjectUtils.parseFloat(node.getPivotY());
					if (!Float.isNaN(py))
						image.setPivotY(py);
				}
			}
		}
		return image;
	}
	
	private DisplayObject buildNodeDisplayObject(AtlasInfo node) {
		// Untagged nodes and unknown tags fall through and become containers.
		if (node.getTag() != null) {
			String tag = node.getTag();
			if ("image".equals(tag)) {
				return buildImage(node);
			}
			if ("movieClip".equals(tag)) {
				return buildMovieClip(node);
			}
		}

		DisplayObject dob = null;
		DisplayObjectContainer dobc = new DisplayObjectContainer();
		dobc.name = null;
		if (node.getName() != null) 
			dobc.name = node.getName();
		
		// Y is read only when X is present; both are set together.
		if (node.getX() != null) {
			dobc.setX(ObjectUtils.parseFloat(node.getX()));
			dobc.setY(ObjectUtils.parseFloat(node.getY()));
		}
		if (node.getPivotX() != null) {
			float px = ObjectUtils.parseFloat(node.getPivotX());
			if (!Float.isNaN(px))
				dobc.setPivotX(px);
		}
		if (node.getPivotY() != null) {
			float py = ObjectUtils.parseFloat(node.getPivotY());
			if (!Float.isNaN(py))
				dobc.setPivotY(py);
		}
		if (node.getRotation() != null) {
			float r = ObjectUtils.parseFloat(node.getRotation());
			// The rotation value is passed on as parsed, with no unit conversion here.
			if (!Float.isNaN(r))
				dobc.setRotation(r);
		}
		if (node.getChildCount() > 0) {
			for(int i = 0; i < node.getChildCount(); i++) {
				AtlasInfo ch = node.getChild(i);
				// Children with any symbol value, including symbol nodes, are skipped here and
				// only reachable by name.
				if (ch.getSymbol() == null) { 
					dob = buildNodeDisplayObject(ch);
					if (dob != null) {
						dobc.addChild(dob);
					}
				}
			}
		}
		// A container is returned even when it has no children.
		return dobc;
	}
	
	private AnimatedSprite buildMovieClip(AtlasInfo node) {
		AnimatedSprite image = null;
		if (node == null) {
			AppLog.logSevere("SpriteTree.buildMovieClip(), node missing");
		}
		else {
			ArrayList<TextureRegion> l = buildTexturesForNode(node);
			// Frames appear in region order.
			image = new AnimatedSprite(l.toArray(new TextureRegion[l.size()]));
			
			image.name = node.getName();
			image.setX(ObjectUtils.parseFloat(node.getX()));
			image.setY(ObjectUtils.parseFloat(node.getY()));
			if (node.getPivotX() != null) {
				float px = ObjectUtils.parseFloat(node.getPivotX());
				if (!Float.isNaN(px))
					image.setPivotX(px);
			}
			if (node.getPivotY() != null) {
				float py = ObjectUtils.parseFloat(node.getPivotY());
				if (!Float.isNaN(py))
					image.setPivotY(py);
			}
		}
		return image;
	}
	
	private ArrayList<TextureRegion> buildTexturesForNode(AtlasInfo node) {
		ArrayList<TextureRegion> l = null;
		// Returns null only for a null node; otherwise the list has at least one region.
		if (node == null) {
			AppLog.logSevere("SpriteTree.buildTexturesForNode(), node missing");
		}
		else {
			l = new ArrayList<TextureRegion>();
			int i = 0;
			int n = node.getRegionCount();
			// Without explicit regions the single rect region gives one frame; that path assumes
			// the rect is present.
			if (n != 0) {
				for(; i < n; i++) {
					AtlasMeta r = node.getRegion(i);

					float x = ObjectUtils.parseFloat(r.getX());
					float y = ObjectUtils.parseFloat(r.getY());
					float width = ObjectUtils.parseFloat(r.getWidth());
					float height = ObjectUtils.parseFloat(r.getHeight());

					l.add(new TextureRegion(textureFactory, new Rectangle(x, y, width, height)));
				}
			}
			else {
				AtlasMeta r = node.getRect();
				float x = ObjectUtils.parseFloat(r.getX());
				float y = ObjectUtils.parseFloat(r.getY());
				float width = ObjectUtils.parseFloat(r.getWidth());
				float height = ObjectUtils.parseFloat(r.getHeight());
				l.add(new TextureRegion(textureFactory, new Rectangle(x, y, width, height)));		
			}
		}
		return l;
	}

	public Texture getTextureFactory() {
		return textureFactory;
	}

}
