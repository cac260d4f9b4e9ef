/*
 * Calls GlobeRenderer's GL callbacks directly, with Robolectric's GLES20 shadow and null GL
 * arguments, and reads its private state through reflection. It checks that a surface loads the
 * shaders and the population data for the chosen year. It also checks that frames spin the globe
 * and step the camera, that a pending reset is consumed in one frame, and that each shader asset
 * declares the names the renderer looks up.
 */
package com.syvozo.lwp.globelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class GlobeRendererTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private GlobeRenderer renderer;

	@Before
	public void settings()
	{
		// These statics outlive a test, so each test starts from the same settings: year 2000,
		// atmosphere on, zoom limit 0, spin scale 20.
		GlobeRenderer.resetPending = false;
		GlobeRenderer.atmosphereEnabled = true;
		GlobeRenderer.populationYearSetting = 2000;
		GlobeRenderer.zoomLimit = 0;
		GlobeRenderer.earthSpinScale = 20;
		renderer = new GlobeRenderer(app);
	}

	private Object field(String name) throws Exception
	{
		Field field = GlobeRenderer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(renderer);
	}

	/**
	 * The asset's first int, read big-endian, is what the test compares with populationCount.
	 */
	private int floatsIn(String asset) throws Exception
	{
		try (DataInputStream in = new DataInputStream(app.getAssets().open(asset)))
		{
			return in.readInt();
		}
	}

	/** Keeps the vertex count of the last line draw. */
	@Implements(GLES20.class)
	public static class DrawnLines extends ShadowGLES20
	{
		/**
		 * Static because shadow methods are static; only GL_LINES draws overwrite it, so other
		 * draws in the frame leave it alone.
		 */
		static int vertices;

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count)
		{
			if (mode == GLES20.GL_LINES)
				vertices = count;
		}
	}

	@Test
	@Config(shadows = DrawnLines.class)
	public void aSurfaceBuildsTheGlobeAndFramesSpinAndZoomIn() throws Exception
	{
		// Null GL10 and EGLConfig: the renderer has to do all its GL work through GLES20.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);

		for (Object handles : (Object[]) field("shaderHandles"))
			assertNotNull(handles);
		assertEquals(floatsIn("2000.dat"), field("populationCount"));
		renderer.onDrawFrame(null);
		// Each three-float city gives a line of two vertices.
		assertEquals(floatsIn("2000.dat") / 3 * 2, DrawnLines.vertices);

		for (int frame = 1; frame < 25; frame++)
			renderer.onDrawFrame(null);
		// The camera backs out in 0.1 steps of float until it is no nearer than 2.2.
		assertEquals(11f, (Float) field("zoomStage"), 0f);
		assertEquals(2.25f, (Float) field("cameraDistance"), 0.06f);
		// 25 frames at 0.4 each, with earthSpinScale 20, give an angle of 10.
		assertEquals(25 * 0.4f, (Float) field("earthAngle"), 0.01f);

		GlobeRenderer.resetPending = true;
		renderer.onDrawFrame(null);
		assertFalse(GlobeRenderer.resetPending);
		// A reset is consumed within the frame that sees it: the flag is cleared and the camera
		// goes back to 74.5.
		assertEquals(74.5f, (Float) field("cameraDistance"), 0f);
	}

	@Test
	public void aLaterSurfaceAppliesTheYearAndAtmosphere() throws Exception
	{
		// The first surface has no population and no atmosphere; the later ones show that every
		// onSurfaceCreated rereads both settings.
		GlobeRenderer.populationYearSetting = 0;
		GlobeRenderer.atmosphereEnabled = false;
		renderer.onSurfaceCreated(null, null);

		GlobeRenderer.populationYearSetting = 1990;
		GlobeRenderer.atmosphereEnabled = true;
		renderer.onSurfaceCreated(null, null);
		assertEquals(1990, field("populationYear"));
		assertEquals(floatsIn("1990.dat"), field("populationCount"));
		assertEquals(true, field("atmosphereOn"));

		GlobeRenderer.populationYearSetting = 1995;
		GlobeRenderer.atmosphereEnabled = false;
		renderer.onSurfaceCreated(null, null);
		assertEquals(1995, field("populationYear"));
		assertEquals(false, field("atmosphereOn"));
	}

	@Test
	public void eachProgramDeclaresTheNamesTheRendererLooksUp() throws Exception
	{
		String[][] programs = {
				{ "earth", "aPosition", "aTexture", "uMVPMatrix", "uSampler" },
				{ "universe", "aPosition", "aTexture", "uMVPMatrix", "uSampler" },
				{ "population", "aPosition", "aColor", "uMVPMatrix" },
				{ "atmosphere", "aPosition", "aNormal", "uNormalMatrix", "uMVPMatrix" } };
		for (String[] program : programs)
		{
			// The vertex and fragment sources are joined, so a name may be declared in either.
			String source = text(program[0] + "-vs.txt") + text(program[0] + "-fs.txt");
			for (int i = 1; i < program.length; i++)
				assertTrue(program[0] + " " + program[i], source.contains(" " + program[i] + ";"));
		}
	}

	private String text(String asset) throws Exception
	{
		// The \A delimiter makes the whole stream one token; an empty asset would make next throw.
		try (InputStream in = app.getAssets().open(asset); Scanner scanner = new Scanner(in).useDelimiter("\\A"))
		{
			return scanner.next();
		}
	}
}
