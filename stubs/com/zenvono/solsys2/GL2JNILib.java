// Stand-in for the native scene engine (the JNI library that simulates and renders the scenes),
// which is not rebuilt here. It loads no native library and draws nothing: it only keeps what it is
// handed, so that the result of each job can be seen.
package com.zenvono.solsys2;

public class GL2JNILib {
	static String files_path;
	static int width, height, scene_size, offset, shadows, render_fbo, language_id, chapter_id;
	static float fbo_scale;
	static float[] sensors;
	static int solve_count, rollback_count;

	public static void init(String files_path, int width, int height, int scene_size, int offset, int shadows, int render_fbo, float fbo_scale, int language_id) {
		GL2JNILib.files_path = files_path;
		GL2JNILib.width = width;
		GL2JNILib.height = height;
		GL2JNILib.offset = offset;
		GL2JNILib.language_id = language_id;
		set_options(scene_size, shadows, render_fbo, fbo_scale);
	}

	public static void step() {
	}

	public static void set_language(int language_id) {
		GL2JNILib.language_id = language_id;
	}

	public static void set_chapter_id(int chapter_id) {
		GL2JNILib.chapter_id = chapter_id;
	}

	public static void set_options(int scene_size, int shadows, int render_fbo, float fbo_scale) {
		GL2JNILib.scene_size = scene_size;
		GL2JNILib.shadows = shadows;
		GL2JNILib.render_fbo = render_fbo;
		GL2JNILib.fbo_scale = fbo_scale;
	}

	public static void solve() {
		solve_count++;
	}

	public static void rollback() {
		rollback_count++;
	}

	public static void set_sensors_data(float x, float y, float z) {
		sensors = new float[] {x, y, z};
	}
}
