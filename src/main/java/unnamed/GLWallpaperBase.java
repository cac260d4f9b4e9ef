/*
 * Gives each wallpaper engine its own GLSurfaceView, which borrows the engine's SurfaceHolder, so
 * the renderer a subclass installs draws onto the wallpaper surface. The view exists only after
 * onCreate, so a subclass must call setRenderer and then setRenderMode after that point.
 * Visibility changes pause and resume the GL thread, and onDestroy ends it.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw with a GLSurfaceView renderer. The view draws on the
 * engine's own surface holder with a GL ES 2.0 context, pauses while the wallpaper is hidden and
 * ends its GL thread when the engine is destroyed.
 */
public abstract class GLWallpaperBase extends WallpaperService
{
    public class RenderEngine extends WallpaperService.Engine
    {
        private WallpaperGLSurfaceView glSurfaceView;

        public RenderEngine()
        {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);

            glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperBase.this);
            // GLSurfaceView accepts the client version only before setRenderer starts its thread,
            // so it is set here as soon as the view exists.
            glSurfaceView.setEGLContextClientVersion(2);
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);

            if (visible)
                glSurfaceView.onResume();
            else
                glSurfaceView.onPause();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            glSurfaceView.onDestroy();
        }

        protected void setRenderer(GLSurfaceView.Renderer renderer)
        {
            // GLSurfaceView starts its GL thread here and throws if a renderer is set a second
            // time.
            glSurfaceView.setRenderer(renderer);
        }

        protected void setRenderMode(int renderMode)
        {
            // Needs setRenderer first, because GLSurfaceView hands the mode to the GL thread that
            // setRenderer creates.
            glSurfaceView.setRenderMode(renderMode);
        }

        /**
         * A GLSurfaceView that is never put in a window: it takes its surface from the engine.
         */
        private class WallpaperGLSurfaceView extends GLSurfaceView
        {
            WallpaperGLSurfaceView(Context context)
            {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder()
            {
                // GLSurfaceView adds itself as a callback to whatever getHolder returns, so its
                // surface events come from the engine's surface.
                return getSurfaceHolder();
            }

            void onDestroy()
            {
                // Detaching is what ends GLSurfaceView's GL thread.
                super.onDetachedFromWindow();
            }
        }
    }
}
