/*
 * Hosts an OpenGL ES 2 surface whose renderer hands the scene engine (GL2JNILib) everything it
 * needs. The engine is started only once the surface has a size, then stepped once per frame on
 * GLSurfaceView's rendering thread. The activity's calls arrive through the public setters, which
 * forward to the engine at once. Options and language are also copied into fields so that a later
 * re-init from onSurfaceChanged uses the latest values, not the ones given to the constructor.
 */
package com.zenvono.solsys2;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The scene's OpenGL ES 2 view. Its renderer starts the scene engine (GL2JNILib) when the surface is
// ready and steps it each frame; the activity's calls are handed on to the engine.
public class GL2JNIView extends GLSurfaceView {
	private final String files_path;
	private final int offset;
	/**
	 * Read only by onSurfaceChanged's init; set_options and set_language overwrite these, while
	 * files_path and offset stay as constructed.
	 */
	private int scene_size;
	private int shadows;
	private int render_fbo;
	private float fbo_scale;
	private int language_id;

	public GL2JNIView(Context context, String files_path, int scene_size, int r, int g, int b, int a, int depth, int stencil, int offset, int shadows, int render_fbo, float fbo_scale, int language_id) {
		super(context);
		this.files_path = files_path;
		this.scene_size = scene_size;
		this.offset = offset;
		this.shadows = shadows;
		this.render_fbo = render_fbo;
		this.fbo_scale = fbo_scale;
		this.language_id = language_id;

		// GLSurfaceView requires the client version and the config chooser to be set before
		// setRenderer, which throws if called first.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(r, g, b, a, depth, stencil);
		setRenderer(new SceneRenderer());
	}

	private class SceneRenderer implements Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		// The engine is (re)started with the current options whenever the surface gets its size.
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GL2JNILib.init(files_path, width, height, scene_size, offset, shadows, render_fbo, fbo_scale, language_id);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Render mode is never changed, so this runs continuously, one engine step per frame.
			GL2JNILib.step();
		}
	}

	public void set_language(int language_id) {
		// Stored as well as forwarded, so that a re-init after a resize or rotation keeps the new
		// language.
		this.language_id = language_id;
		GL2JNILib.set_language(language_id);
	}

	public void set_chapter_id(int chapter_id) {
		// Not stored here, because init takes no chapter; the engine alone keeps it.
		GL2JNILib.set_chapter_id(chapter_id);
	}

	public void set_options(int scene_size, int shadows, int render_fbo, float fbo_scale) {
		this.scene_size = scene_size;
		this.shadows = shadows;
		this.render_fbo = render_fbo;
		this.fbo_scale = fbo_scale;
		GL2JNILib.set_options(scene_size, shadows, render_fbo, fbo_scale);
	}

	public void solve() {
		GL2JNILib.solve();
	}

	public void rollback() {
		GL2JNILib.rollback();
	}

	public void set_sensors_data(float x, float y, float z) {
		GL2JNILib.set_sensors_data(x, y, z);
	}
}
