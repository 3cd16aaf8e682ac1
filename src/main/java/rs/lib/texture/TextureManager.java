/*
 * Tracks the textures registered with one renderer and moves their pixels to the GPU on the render
 * thread. Registration only queues a texture as a pending upload. bindTexture creates the GL name
 * on first bind, uploads the pixels or allocates an empty render target, applies the wrap and
 * filter settings, and may release CPU pixels depending on the memory policy. Sub-image uploads
 * run as queued runnables, and GL name deletes wait for flushPendingDeletes. invalidateTextures
 * forgets every GL name, marks all textures pending, rebuilds their load tasks and dispatches
 * onReload.
 */
package rs.lib.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Vector;

import rs.lib.AppLog;
import rs.lib.bitmap.BitmapManager;
import rs.lib.core.BuildFlags;
import rs.lib.defer.Controller;
import rs.lib.task.CompositeTask;
import rs.lib.event.EventDispatcher;

public class TextureManager {

	private SceneRenderer renderer;

	/**
	 * GL texture names waiting to be deleted by flushPendingDeletes.
	 */
	private Vector<Integer> pendingDeletes = new Vector<Integer>();
	private ArrayList<Texture> textures = new ArrayList<Texture>();
	/**
	 * Textures with no GL name yet; bindTexture removes a texture once it has one.
	 */
	private ArrayList<Texture> pendingUploads = new ArrayList<Texture>();
	
	private boolean errorReported = false;
	private CompositeTask reloadTask = null;
	private static int logCounter = 0;
	/**
	 * A single framebuffer shared by every render target; -1 means none exists.
	 */
	private int framebuffer = -1;
	
	public final EventDispatcher onReload = new EventDispatcher();
	
	/**
	 * A rough running total, added to on each first bind and subtracted from on unregister.
	 */
	public double usedMemoryMb = 0;

	public TextureManager(SceneRenderer renderer) {
		this.renderer = renderer;
	}
	
	/**
	 * The framebuffer delete is a GL call, so the renderer's GL context must be current here.
	 */
	public void dispose() {
		AppLog.log("TextureManager.dispose(), name=" + renderer.name);
		if (framebuffer != -1) {
			GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
			framebuffer = -1;
		}
		
		pendingDeletes.clear();
		pendingDeletes = null;
		textures.clear();
		textures = null;
		pendingUploads.clear();
		pendingUploads = null;
		renderer = null;
		reloadTask = null;
	}
	
	public CompositeTask getReloadTask () {
		return reloadTask;
	}
	
	/**
	 * Registration is checked at once on the calling thread, but the bitmap is read only when the
	 * runnable runs, so it must not be recycled before then. If the bind fails, the upload is
	 * dropped.
	 */
	public void uploadSubImage (final Texture texture, final int x, final int y, final Bitmap bitmap) {
	    // see if texture is missing in myTextures
	    if (textures.contains(texture) == false) {
	        throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());
	    }

	    renderer.queuedRunnables.add((new Runnable () { public void run () {
			if (bindTexture(texture, texture.getFiltering()) == false) {
				return;
			}
		    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
		    
		    
		    // Debug builds only; only the first GL error is sent to the crash reporter by this
		    // manager.
		    if (BuildFlags.debugMode) {		    			    	
		    	AppLog.checkGlError("glTexSubImage2D"
		    		+ ", x=" + x 
		    		+ ", y=" + y
		    		+ ", bitmap.width=" + bitmap.getWidth()
		    		+ ", bitmap.height=" + bitmap.getHeight()
		    	    + ", baseTexture.width=" + texture.getWidth() 
		    	    + ", baseTexture.height=" + texture.getHeight()
		    	);
		    	
		    	int error = GLES20.glGetError();
		    	if (error != GLES20.GL_NO_ERROR) { 
		    		if (errorReported == false) {
		    			Crashlytics.logException(new IllegalStateException("glTexSubImage2D, GLES20 error=" + error));
		    			errorReported = true;
		    		}
		    	}

		    }
	 }} ));		
	}
	
	protected Texture createTexture () {
		return new Texture(this);
	}
	
	protected Texture createTextureFromPath (String path, boolean repeatMode) {
		return new Texture(this, path, repeatMode);
	}
	
	protected Texture createTextureFromResource (Context androidContext, int resourceId, int filtering) {
		return new Texture(this, androidContext, resourceId, filtering);
	}
	
	/**
	 * Returns false only when a non-render-target texture has no pixel buffer; that texture then
	 * stays pending for a later bind.
	 */
	protected boolean bindTexture (Texture texture, int filtering) {
	    if (renderer.getRenderContext().isAlive() == false) {
	        AppLog.assertFailed("TextureManager.bindTexture() is not expected to be called in main thread="
	        	+ Thread.currentThread());
	    }
		
		// A GL name of -1 means the texture has no GPU storage yet.
		if (texture.getGlTextureName() == -1) {
			// Create OpenGL ES texture handle
			final int[] textureName = new int[1];
			
			int width = texture.getWidth();
			int height = texture.getHeight();
			
			// A render target gets the shared framebuffer and empty RGBA storage of its size, with
			// no pixel data.
			if (texture instanceof RenderTargetTexture) {
				RenderTargetTexture renderTarget = (RenderTargetTexture)texture;
				
				renderTarget.framebuffer = getFramebuffer();

				// generate the texture
				GLES20.glGenTextures(1, textureName, 0);
				renderTarget.setGlTextureName(textureName[0]);
				
		        //Bind to the texture in OpenGL
		        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTarget.getGlTextureName());

		        //Create Empty Texture
		        GLES20.glTexImage2D(
		        		GLES20.GL_TEXTURE_2D, 
		        		0, 
		        		GLES20.GL_RGBA, 
		        		renderTarget.getWidth(), 
		        		renderTarget.getHeight(), 
		        		0, 
		        		GLES20.GL_RGBA, 
		        		GLES20.GL_UNSIGNED_BYTE, 
		        		null
		        );
		        
		        
			} else {
		        // return false if pixel buffer is missing in texture
				if (texture.getPixelBuffer() == null) {
					return false;
				}

				if (AppLog.frameLogging) {
					AppLog.log(
							"bindBaseTexture(), path=" + texture.getPath() + ", texture.repeatMode="
									+ texture.getRepeatMode() + ", filtering=" + filtering + ", name=" + renderer.name);
				}

				textureName[0] = 0;
				// generate the texture
				GLES20.glGenTextures(1, textureName, 0);
				texture.setGlTextureName(textureName[0]);

				// bind the texture
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getGlTextureName());

				if (BuildFlags.debugMode) {
					AppLog.checkGlError(
							"glBindTexture()" + ", texture width=" + texture.getWidth() + ", height=" + texture.getHeight());
				}

				// An extraHeight of -1 means the storage is exactly the pixel buffer's size.
				if (texture.getExtraHeight() == -1) {
					int internalFormat = texture.getPixelFormat();
					GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, internalFormat, GLES20.GL_UNSIGNED_BYTE, texture.getPixelBuffer().getBuffer());
				} else {
					// Allocates width by extraHeight and fills only the top originalHeight rows;
					// originalHeight 600 with extraHeight 1024 leaves 424 empty rows. An
					// extraHeight smaller than originalHeight is reported and raised so that the
					// fill fits.
					int extraHeight = texture.getExtraHeight();
					int originalHeight = texture.getOriginalHeight();
					AppLog.log("TextureManager.bindTexture(), height=" + height + ", originalHeight=" + originalHeight + ", extraHeight=" + extraHeight);					

					if (originalHeight != texture.getPixelBuffer().getHeight()) {
						AppLog.logSevere("height != originalHeight");
					}
					
					if (extraHeight < originalHeight) {
						Crashlytics.setInt("height", height);
						Crashlytics.setInt("extraHeight", originalHeight);
						Crashlytics.logException(new IllegalStateException("extraHeight < height"));
						extraHeight = originalHeight;
					}
					
					int internalFormat = texture.getPixelFormat();
					GLES20.glTexImage2D( // create with full empty texture size
							GLES20.GL_TEXTURE_2D, 
							0, 
							internalFormat, 
							width, 
							extraHeight, 
							0, 
					        internalFormat, 
					        GLES20.GL_UNSIGNED_BYTE, 
					        null
					);
					
					GLES20.glTexSubImage2D( // partially fill the empty texture
							GLES20.GL_TEXTURE_2D,
							0,
							0, 
							0, 
							width, 
							originalHeight, 
							GLES20.GL_RGBA, 
							GLES20.GL_UNSIGNED_BYTE, 
							texture.getPixelBuffer().getBuffer()
					);
				}

				if (BuildFlags.debugMode) {
					AppLog.checkGlError(
							"glTexImage2D()" + ", texture width=" + texture.getWidth() 
							+ ", height=" + texture.getHeight());
				}

				// New storage has no mipmaps, so filtering mode 2 generates them on the bind
				// below.
				texture.setMyMipMapGenerated(false);

				applyRepeatMode(texture);
				applyFiltering(texture, filtering);

				if (AppLog.frameLogging) {
				}

				// Policy 0 frees CPU pixels only while the renderer is not drawing, and policy 2
				// always frees them; other policies keep them.
				switch (texture.getMemoryPolicy()) {
				case 0:

					if (renderer.shouldDraw == false) {
						texture.releasePixelBuffer();
					}
					break;
				case 2:
					texture.releasePixelBuffer();
					break;
				default:
					break;
				}
			}
			
			int index = pendingUploads.indexOf(texture);
			if (index != -1) {
				pendingUploads.remove(index);
			}
			
			// Assumes 4 bytes per pixel, so 1024 by 1024 adds 4.
			usedMemoryMb += width * height * 4 / 1024 / 1024;
	    } 
		
    	// Binds again and reapplies the parameters on each call, because the filtering can differ
    	// between calls.
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getGlTextureName());
        
        if (BuildFlags.debugMode) {
        }
        
		applyRepeatMode(texture);
		applyFiltering(texture, filtering);
		return true;
	}
	
	/**
	 * Skipped with a logged exception when the renderer is disposed; registering the same texture
	 * twice throws.
	 */
	public void registerTexture2 (Texture texture) {
		
		
		if (renderer.isDisposed()) {
			Crashlytics.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
			return;
		}
		
		// The render context is flushed before the lists change.
		renderer.getRenderContext().flush();
		
		// register texture data to be bind in GPU later
		if (AppLog.frameLogging) {
			String path = texture.getPath();
			String name = path == null? texture.getName(): path;
			AppLog.log("registerTexture(), name=" + name + ", renderer.name=" + renderer.name);
		}
		
		if (textures.contains(texture) == true) {
			throw new RuntimeException("Texture is already registered");
		}
		
		textures.add(texture);
		pendingUploads.add(texture);
	}
	
	/**
	 * Does nothing without a renderer or a render context. A texture that was bound has its GL
	 * name queued for deletion rather than deleted here.
	 */
	protected void unregisterTexture (Texture texture) {
		if (renderer == null) return;
		
		Controller controller = renderer.getRenderContext();
		if (controller == null) return;
		
		controller.flush();
		
	    int textureName = texture.getGlTextureName();
	    
	    if (textureName != -1) { // if texture was binded
			pendingDeletes.add(textureName);
			
			// Integer math with 1000, so 2048 by 2048 gives 16.
			double mb = texture.getWidth() * texture.getHeight() * 4 / 1000 / 1000;
			
			this.usedMemoryMb -= mb;
			
			if (AppLog.frameLogging) {
				String path = texture.getPath();
				String name = path == null? texture.getName(): path;					
				AppLog.log("Unregister texture, " 
					+ texture.getWidth() + "x" + texture.getHeight() 
					+ ", mb=" + mb
					+ ", name=" + name
					+ ", renderer.name=" + renderer.name
				);
			}
	    } else {
	    	if (AppLog.frameLogging) {
	    		AppLog.log(
	    			"Unregister texture, texture was not bind, path=" + texture.getPath() 
	    			+ ", skipped, name=" + renderer.name
	    		);
	    	}
	    }
		
		textures.remove(texture);

		int ui = pendingUploads.indexOf(texture);
		if (ui != -1) {
			pendingUploads.remove(texture);
		}
	}
	
	public boolean isRegistered (Texture texture) {
		return textures.contains(texture);
	}
	
	/**
	 * In debug memory logging, bitmap stats are logged on every 200th call.
	 */
	protected void flushPendingDeletes () {
		
		if (BuildFlags.debugMode && AppLog.memoryLogging) {
			if (BitmapManager.getInstance() != null) {
				if (logCounter % 200 == 0) {
					AppLog.log("BitmapManager...\n" + BitmapManager.getInstance().describe());
				}
				logCounter++;
			}
		}
		
		if (pendingDeletes.isEmpty() == false) {
			int n = pendingDeletes.size();
			for (int i = 0; i < n; i++) {
				GLES20.glDeleteTextures(1, new int[]{pendingDeletes.get(i)}, 0);
			}
			
			pendingDeletes.clear();
		}
	}
	
	/**
	 * Names are set to -1 without being deleted, so each texture is created again on its next
	 * bind. Queued deletes are dropped, and only textures with a load task builder add a task.
	 * onReload is dispatched before the task starts.
	 */
	protected void invalidateTextures () {
		
		if (AppLog.frameLogging) {
			AppLog.log("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + textures.size() + ", name=" + renderer.name);
		}
		
		this.usedMemoryMb = 0;
		
		reloadTask = new CompositeTask();
		reloadTask.setName("TextureManager.ReloadTask");
		
		pendingUploads.clear();
		
		int n = textures.size();
		for (int i = 0; i < n; i++) {
			Texture texture = textures.get(i);
			
			texture.setGlTextureName(-1);
			pendingUploads.add(texture);
			
			TextureNode.Builder tb = texture.getLoadTaskBuilder();
			if (tb != null) {
				TextureNode tn = tb.create();
				reloadTask.add(tn, true);
			}
		}
		
		pendingDeletes.clear();
		
		if (framebuffer != -1) {
			GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
			framebuffer = -1;
		}
		onReload.dispatch(null);
		reloadTask.start();
	}
	

	
	/**
	 * Mode 0 uses nearest, 1 linear, and 2 trilinear with mipmaps generated once until the flag is
	 * cleared; any other value leaves the parameters as they are.
	 */
	private void applyFiltering (Texture texture, int filtering) {
		switch (filtering) {
		case 0:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			break;
		case 1:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			break;
		case 2:					
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			if (texture.getMyMipMapGenerated() == false) {
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				texture.setMyMipMapGenerated(true);
			}
			break;
		default:
			break;
		}
	}

	private void applyRepeatMode (Texture texture) {
		// Set wrapping mode
		boolean repeatMode = texture.getRepeatMode();
		if (repeatMode == true) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		} else {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	/**
	 * Created lazily; dispose and invalidateTextures reset it to -1.
	 */
	public int getFramebuffer() {
		if (framebuffer == -1) {
			int[] out = new int[1];
			GLES20.glGenFramebuffers(1, out, 0);
			framebuffer = out[0];
		}
		
		return framebuffer;
	}

	/**
	 * Returns the live list itself, so changes made through it affect registration checks.
	 */
	public ArrayList<Texture> getTextures() {
		return textures;
	}
	
	public ArrayList<Texture> getPendingUploads() {
		return pendingUploads;
	}

	public SceneRenderer getRenderer() {
		return renderer;
	}
}
