/*
 * Renders an animated globe with OpenGL ES 2.0: a textured unit sphere for the earth, a large
 * textured sphere around the camera as a backdrop, optional coloured line spikes for population
 * data, and an optional blended atmosphere shell. onSurfaceCreated builds the shared sphere mesh,
 * the shader programs and the textures. onDrawFrame then advances the spin angles and a zoom-in
 * animation, builds the view from public static settings, and draws each layer. The earth,
 * backdrop and atmosphere share the sphere buffers, and all layers share the model, view and mvp
 * scratch matrices, so the draw methods must run in the order onDrawFrame calls them. Some public
 * static settings are read on every frame and others only when a surface is created.
 */
package com.syvozo.lwp.globelite;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the GLSurfaceView.Renderer callbacks, and every GL call here is made from one of them
 * or a helper they call. The context passed to the constructor is used only to reach assets and
 * resources.
 */
public class GlobeRenderer

    implements GLSurfaceView.Renderer {

    /**
     * Source of the asset manager for shader text and population files, and of the resources for
     * texture bitmaps.
     */
    private Context context;

 // Buffers
  private FloatBuffer      sphereVertices;
  private FloatBuffer      sphereNormals;
  private FloatBuffer      sphereTexCoords;
  /**
   * Line geometry built by buildPopulationMesh: two xyz endpoints per data record, with one rgb
   * colour per endpoint in populationColors.
   */
  private FloatBuffer      populationVertices;
  private FloatBuffer      populationColors;
  /**
   * Raw latitude, longitude and magnitude triples from loadPopulationData, read only with absolute
   * gets.
   */
  private FloatBuffer      populationData;
  /**
   * Triangle index list for the sphere, shared by the earth, backdrop and atmosphere; indexCount
   * holds how many entries it has.
   */
  private ShortBuffer      sphereIndices;
  
  // Matricies
  private float[]          mvpMatrix;
  /**
   * Scratch matrices rewritten during each frame: onDrawFrame sets model and view, and the draw
   * methods change them and fill mvpMatrix as projection * view * model.
   */
  private float[]          modelMatrix;
  private float[]          viewMatrix;
  private float[]          projectionMatrix;
  /**
   * 3x3 matrix sent to the atmosphere shader; initState sets it to identity and nothing else
   * changes it.
   */
  private float[]          normalMatrix;
  
  // State
  public static boolean    resetPending          = false;
  /**
   * Read on every frame by drawEarth and drawAtmosphere to draw lines or points in place of filled
   * triangles.
   */
  public static boolean    wireframe             = false;
  /**
   * Compared with atmosphereOn only in initState and onSurfaceCreated, so a change takes effect
   * when a surface is next created.
   */
  public static boolean    atmosphereEnabled     = true;
  public static boolean    moveEnabled           = false;
  /**
   * Read on every frame; when false, drawEarth binds texture 0 in place of the earth image.
   */
  public static boolean    useEarthTexture       = true;
  /**
   * Yaw, pitch and turnFraction are read on every frame and applied to the view matrix;
   * turnFraction is a fraction of a full turn, so 0.25 rotates 90 degrees.
   */
  public static float      yawDegrees            = 0.0f;
  public static float      pitchDegrees          = 0.0f;
  public static float      turnFraction          = 0.0f;
  /**
   * Both spin scales are read only by resetAnimation, so a new value takes effect at the next
   * reset.
   */
  public static float      universeSpinScale     = 20.0f;
  public static float      earthSpinScale        = 20.0f;
  /**
   * Raises the final camera distance: the zoom settles at about 2.2 + zoomLimit / 10, so a value
   * of 3 gives about 2.5.
   */
  public static float      zoomLimit             = 0.0f;

  private long             lastUpdateTime        = 0;
  /**
   * Degrees added to the spin angles on each frame, set by resetAnimation.
   */
  private float            universeSpinSpeed;
  private float            earthSpinSpeed;
  /**
   * Zoom animation stage: climbs in 0.5 steps from 0 to 10 while the camera closes in, stays at 10
   * while it backs out slightly, and is 11 once settled.
   */
  private float            zoomStage;
  /**
   * Eye distance from the origin along +Z, 74.5 after a reset.
   */
  private float            cameraDistance;
  private float            universeAngle;
  private float            earthAngle;
  /**
   * Number of floats in the population data; the drawn vertex count is two thirds of it.
   */
  private int              populationCount;
  /**
   * Entries in sphereIndices, set by buildSphere.
   */
  private int              indexCount;
  
  // Shaders
  private ShaderHandles [] shaderHandles         = new ShaderHandles [4];
  /**
   * Program handles from createProgram, 0 if creation or linking failed.
   */
  private int              earthProgram;
  private int              populationProgram;
  private int              atmosphereProgram;
  private int              universeProgram;
  
  // Textures
  private int              earthTexture;
  private int              universeTexture;

   /**
    * Requested settings; onSurfaceCreated copies them into the private fields below, and the draw
    * code reads only those private copies.
    */
   public static int        textureUnitSetting    = 0;
   public static int        populationYearSetting = 0;
   /**
    * True until the first onSurfaceCreated has built meshes, programs and textures; later calls
    * only apply changed settings.
    */
   private boolean          firstSurface          = true;
   /**
    * Texture unit that drawEarth activates and points its sampler at.
    */
   private int              textureUnit           = 0;
   /**
    * Population year in use; 0 turns the population layer off for both loading and drawing.
    */
   private int              populationYear        = 0;
   private boolean          atmosphereOn          = false;
    
  
   public GlobeRenderer (Context context)
      {
      this.context = context;
      }
    
    
   /**
    * Draws one frame: advances both spin angles, steps the zoom, builds the model and view
    * matrices, draws the layers, then sleeps out the rest of a 33 ms budget. The angles grow by
    * the spin speeds before updateCamera runs, so they keep growing past 360 during the zoom and
    * are wrapped only once it has settled.
    */
   @Override
   public void onDrawFrame (GL10 gl)
      {
      long startUpdateTime = System.currentTimeMillis ();
      
      GLES20.glClear (
      
         GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      
      earthAngle     += earthSpinSpeed;
      universeAngle  += universeSpinSpeed;
      
      updateCamera ();

      // Here the model matrix holds only the earth's spin about Y. drawPopulation uses it as is,
      // drawEarth rotates it a further 91 degrees, and drawUniverse then replaces it.
      Matrix.setIdentityM (
      
         modelMatrix, 
         0);
      
      Matrix.rotateM (
      
         modelMatrix, 
         0, 
         earthAngle, 
         0.0f, 
         1.0f, 
         0.0f);
      
      // Eye on +Z at cameraDistance, looking at the origin with +Y up.
      Matrix.setLookAtM (
      
         viewMatrix, 
         0, 
         
         0.0f, 
         0.0f,             // Eye XYZ
         cameraDistance, 
         
         0.0f, 
         0.0f, 
         0.0f,             // Center XYZ

         0.0f, 
         1.0f, 
         0.0f);            // Up XYZ

      // rotateM multiplies on the right, so the view is lookAt * turn * yaw * pitch: a vertex is
      // pitched about X first, then yawed and turned about Y. With turnFraction 0.25 and
      // yawDegrees 30 the world turns 120 degrees about Y.
      Matrix.rotateM (
      
         viewMatrix, 
         0, 
         turnFraction * 360.0f, 
         0.0f, 
         1.0f, 
         0.0f);
      
      Matrix.rotateM (
      
         viewMatrix, 
         0, 
         yawDegrees, 
         0.0f, 
         1.0f, 
         0.0f);
      
      Matrix.rotateM (
      
         viewMatrix, 
         0, 
         pitchDegrees, 
         1.0f, 
         0.0f, 
         0.0f);
      
      // The population spikes go first, so the earth drawn after them is depth-tested against them
      // with GL_LEQUAL.
      if (populationYear != 0)
         {
         drawPopulation ();
         }
      
      drawEarth ();      
      drawUniverse ();
      
      // The atmosphere goes last because it overwrites viewMatrix and modelMatrix and draws
      // without depth writes; the next frame rebuilds both matrices.
      if (atmosphereOn)
         {
         drawAtmosphere ();
         }
      
       long endUpdateTime = System.currentTimeMillis ();

         // Covers this frame's drawing only: a 10 ms frame sleeps 23 ms, and a frame of 33 ms or
         // more does not sleep.
         long frameDuration = endUpdateTime - startUpdateTime;
         
         // Cap the frame rate at about 30 fps.
         if (frameDuration < 33L)
            {
            try
               {
               // An interrupted sleep just ends the wait early.
               Thread.sleep (33L - frameDuration);
               }

            catch (InterruptedException e) {}
            }
      }

    
    /**
     * A left/right of ±aspect and a bottom/top of ±1 at a near plane of 1 give a 90 degree
     * vertical field of view at any aspect; a 1080x1920 surface has aspect 0.5625. The far plane
     * of 2000 contains the radius-75 backdrop. Height must be nonzero for the aspect division.
     */
    @Override
    public void onSurfaceChanged (GL10 gl, int width, int height)
       {
       // Set the OpenGL viewport to the same size as the surface.
       GLES20.glViewport (0, 0, width, height);
       
       // Set the viewport bounds
       final float aspect = (float) width / (float) height;
       
       Matrix.frustumM (
       
          projectionMatrix, 
          0, 
          -aspect, 
          aspect, 
          -1.0f, 
          1.0f, 
          1.0f, 
          2000.0f);
       }

    
    /**
     * On the first call, sets up state and builds everything in the order initState, universe,
     * earth, then the optional population and atmosphere, then resets the animation. initState
     * must come first because it copies the settings that decide which optional parts load. Later
     * calls reuse the handles and buffers from the first call and only apply settings that have
     * changed.
     */
    @Override
    public void onSurfaceCreated (GL10 gl, EGLConfig config)
        {
        // Set up GL
        setupGl ();

        if (firstSurface)
           {
           // Set up initial state
           initState ();
           
           // Set up programs, load textures, etc.;
           loadUniverse ();
           
           loadEarth ();
           
           if (populationYear != 0)
              { 
              loadPopulation (); 
              }
              
           if (atmosphereOn)
              { 
              loadAtmosphere (); 
              }
           
           // Starts the zoom from 74.5 with spin speeds taken from the current scales.
           resetAnimation ();
           
           firstSurface = false;
           }
        
        else
           {
           // A changed unit takes effect on the next drawEarth, which activates and samples that
           // unit.
           if (textureUnit != textureUnitSetting)
              {
              textureUnit = textureUnitSetting;              
              }              
           
           if (populationYear != populationYearSetting)
              {
              // The population program exists only if a year was active before, so switching on
              // from 0 builds the program as well as the data; switching between years reuses the
              // program.
              if (populationYear == 0)
                 {
                 populationYear = populationYearSetting;
                 loadPopulation ();
                 }
              
              else    // New population year selected...
                 {
                 // If the new setting is 0, the data are rebuilt as zeros, but onDrawFrame skips
                 // the layer.
                 populationYear = populationYearSetting;
                 
                 loadPopulationData (); 
                 buildPopulationMesh ();
                 }
              }
           
           // Turning the atmosphere on creates its program each time; turning it off only clears
           // the flag and leaves the program in place.
           if (atmosphereEnabled != atmosphereOn)
              {
              if (!atmosphereOn)
                 {
                 loadAtmosphere ();
                 }

              atmosphereOn = atmosphereEnabled; // (if on, display; if off, ignore)
              }
           }
        } 
    
    /**
     * Steps the zoom once per frame, or restarts it when resetPending is set. From 74.5, stages
     * 0.5 to 4.5 subtract 0.5, 1.0 and so on up to 4.5, which is 22.5 in all and reaches 52.
     * Stages 5.0 to 9.5 subtract 5 each, reaching 2 after ten frames, and the frame that reaches
     * stage 10 leaves the distance alone. Stage 10 then backs the camera out by 0.1 per frame
     * until it is at least 2.2 + zoomLimit / 10, and then marks stage 11.
     */
    private void updateCamera ()
       {    
       if (!resetPending)
          {
       
          if (zoomStage < 10)
             {
             zoomStage += 0.5;
             
             if (zoomStage < 5)
                {
                cameraDistance -= zoomStage;
                }
             
             else if (zoomStage < 10)
                {
                cameraDistance -= 5;
                }
             }
          
          else if (zoomStage < 11)
             {
             if (cameraDistance < (2.2 + (zoomLimit / 10.0f)))
                {
                cameraDistance += 0.1f;
                }
             
             else 
                {
                zoomStage = 11.0f;
                }
             } 
          
          // Wrapping waits for the settled stage. It sets an angle to 0 instead of subtracting
          // 360, so an angle of 360.3 becomes 0 and the 0.3 is dropped.
          if (zoomStage == 11.0f)
             {
             // Wrap the angles:
             if (universeAngle >= 360.0f)
                {
                universeAngle = 0.0f;
                }
                  
             if (earthAngle >= 360.0f)
                {
                earthAngle = 0.0f;
                }
             } 
          }
       
       else
          {
          // resetAnimation also clears resetPending, so one request restarts the zoom once; no
          // zoom step runs on that frame.
          resetAnimation ();
          }
       }
    
    /**
     * Allocates the matrices and copies the requested texture unit, population year and atmosphere
     * flag into the fields the loaders and the draw code use.
     */
    private void initState ()
       {
       mvpMatrix         = new float [16];
       modelMatrix       = new float [16];
       viewMatrix        = new float [16];
       projectionMatrix  = new float [16];
       normalMatrix      = new float [9];
       
       // Identity matrix:
       normalMatrix [0]  = 1;       normalMatrix [1] = 0;   normalMatrix [2] = 0; 
       normalMatrix [3]  = 0;       normalMatrix [4] = 1;   normalMatrix [5] = 0;
       normalMatrix [6]  = 0;       normalMatrix [7] = 0;   normalMatrix [8] = 1;
       
       // Until an asset header is read, this count sizes the zero buffer of a year without data.
       populationCount     = 29850;   // Default number of floats in the population data:   
       
       textureUnit         = textureUnitSetting;
       populationYear      = populationYearSetting;
       atmosphereOn        = atmosphereEnabled;
       }
    
    /**
     * With the default scales of 20, the universe turns by -0.1 degrees per frame and the earth by
     * 0.4, so at 30 frames per second the earth turns once every 30 seconds.
     */
    private void resetAnimation ()
       {
       universeAngle     = 0.0f;
       earthAngle        = 0.0f;
       universeSpinSpeed = -universeSpinScale / 200.0f;
       earthSpinSpeed    = earthSpinScale / 50.0f;
       cameraDistance    = 74.5f;
       zoomStage         = 0.0f;
       
       resetPending      = false;
       }
    
    /**
     * Draws the sphere mesh scaled to radius 75 as the backdrop, on texture unit 0 with slot 3's
     * handles. The camera starts at distance 74.5 and ends near 2.2, so it always sits inside this
     * sphere and sees its inner faces.
     */
    private void drawUniverse ()
       {
       GLES20.glUseProgram (universeProgram);
    
       GLES20.glActiveTexture (GLES20.GL_TEXTURE0);
       GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, universeTexture);
    
       GLES20.glUniform1i (shaderHandles [3].samplerHandle, 0);
    
       Matrix.setIdentityM (
       
          modelMatrix, 
          0);
       
       // Tumbles the backdrop about the (1, 1, 1) diagonal by universeAngle; because scaleM
       // follows rotateM, the mesh is scaled before it is rotated.
       Matrix.rotateM (
       
          modelMatrix, 
          0, 
          universeAngle, 
          1.0f, 
          1.0f, 
          1.0f);
       
       Matrix.scaleM (
       
          modelMatrix, 
          0, 
          75, 
          75, 
          75);
       
       // Builds mvp = projection * view * model in two steps in mvpMatrix, the same way as in the
       // other draw methods.
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          viewMatrix, 
          0, 
          modelMatrix, 
          0);
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          projectionMatrix, 
          0, 
          mvpMatrix, 
          0);
    
       GLES20.glUniformMatrix4fv (
          
          shaderHandles [3].mvpHandle, 
          1, 
          false, 
          mvpMatrix, 
          0);
       
       GLES20.glEnableVertexAttribArray (shaderHandles [3].positionHandle);
       GLES20.glEnableVertexAttribArray (shaderHandles [3].texCoordHandle);
    
       GLES20.glVertexAttribPointer (
       
          shaderHandles [3].positionHandle,
          3, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          sphereVertices);
       
       GLES20.glVertexAttribPointer (
       
          shaderHandles [3].texCoordHandle, 
          2, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          sphereTexCoords);
    
       GLES20.glDrawElements (
       
          GLES20.GL_TRIANGLES, 
          indexCount, 
          GLES20.GL_UNSIGNED_SHORT, 
          sphereIndices);
       
       GLES20.glDisableVertexAttribArray (shaderHandles [3].positionHandle);
       GLES20.glDisableVertexAttribArray (shaderHandles [3].texCoordHandle);
       }
    
    /**
     * Draws the unit sphere with the earth texture. The sampler uniform must name the same unit
     * that glActiveTexture selects, so both take textureUnit.
     */
    private void drawEarth ()
       {
       GLES20.glUseProgram (earthProgram);
    
       GLES20.glActiveTexture (GLES20.GL_TEXTURE0 + textureUnit);
    
       GLES20.glBindTexture (
       
          GLES20.GL_TEXTURE_2D, 
          useEarthTexture 
             ? earthTexture 
             : 0);
    
       GLES20.glUniform1i (shaderHandles [0].samplerHandle, textureUnit);
    
       // Rotates the textured mesh 91 degrees further about Y than the population spikes, which
       // were drawn with the spin alone; this change to modelMatrix lasts until drawUniverse
       // resets it.
       Matrix.rotateM (
       
          modelMatrix, 
          0,
          90 + 1, 
          0.0f, 
          1.0f, 
          0.0f);                      // Y axis.
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          viewMatrix, 
          0, 
          modelMatrix, 
          0);
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          projectionMatrix, 
          0, 
          mvpMatrix, 
          0);
       
       GLES20.glUniformMatrix4fv (
       
          shaderHandles [0].mvpHandle, 
          1, 
          false, 
          mvpMatrix, 
          0);
    
       GLES20.glEnableVertexAttribArray (shaderHandles [0].positionHandle);
       GLES20.glEnableVertexAttribArray (shaderHandles [0].texCoordHandle);
    
       GLES20.glVertexAttribPointer (
       
          shaderHandles [0].positionHandle, 
          3, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          sphereVertices);

       GLES20.glVertexAttribPointer (
       
          shaderHandles [0].texCoordHandle, 
          2, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          sphereTexCoords);
    
       // GL_LINES takes the triangle index list two entries at a time, so each line joins
       // consecutive indices and does not outline whole triangles.
       if (wireframe)
          {
          GLES20.glDrawElements (
          
             GLES20.GL_LINES, 
             indexCount, 
             GLES20.GL_UNSIGNED_SHORT, 
             sphereIndices);
          }
       
       else 
          {
          GLES20.glDrawElements (
          
             GLES20.GL_TRIANGLES, 
             indexCount, 
             GLES20.GL_UNSIGNED_SHORT, 
             sphereIndices);
          }

       GLES20.glDisableVertexAttribArray (shaderHandles [0].positionHandle);
       GLES20.glDisableVertexAttribArray (shaderHandles [0].texCoordHandle);
       }
    
    /**
     * Draws each record as one line from its base point to its raised tip, coloured per endpoint,
     * with the model matrix holding only the earth spin. The vertex count is two thirds of the
     * float count: 29850 floats give 19900 vertices and 9950 lines.
     */
    private void drawPopulation ()
       {
       GLES20.glUseProgram (populationProgram);
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          viewMatrix, 
          0, 
          modelMatrix, 
          0);
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          projectionMatrix, 
          0, 
          mvpMatrix, 
          0);
       
       GLES20.glUniformMatrix4fv (
       
          shaderHandles [1].mvpHandle, 
          1, 
          false, 
          mvpMatrix, 
          0);
    
       GLES20.glEnableVertexAttribArray (shaderHandles [1].positionHandle);
       GLES20.glEnableVertexAttribArray (shaderHandles [1].colorHandle);
    
       GLES20.glVertexAttribPointer (
       
          shaderHandles [1].positionHandle, 
          3, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          populationVertices);
       
       GLES20.glVertexAttribPointer (
       
          shaderHandles [1].colorHandle, 
          3, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          populationColors);              
    
       GLES20.glDrawArrays (
       
          GLES20.GL_LINES, 
          0, 
          populationCount * 2 / 3);
    
       GLES20.glDisableVertexAttribArray (shaderHandles [1].positionHandle);
       GLES20.glDisableVertexAttribArray (shaderHandles [1].colorHandle);
       }
    
    /**
     * Draws the unit sphere with normals and the fixed identity normal matrix, blended over the
     * frame. Its view has no turn, yaw or pitch and its model has no spin, so the shell stays
     * fixed relative to the camera, moved 0.55 toward it along +Z. Depth testing stays on, so
     * parts behind the earth are hidden, but the shell leaves the depth buffer unchanged.
     */
    private void drawAtmosphere ()
       {
       // Disable z-buffer writes.
       
       GLES20.glDepthMask (false); 
       
       GLES20.glUseProgram (atmosphereProgram);
    
       Matrix.setLookAtM (
       
          viewMatrix, 
          0, 
          
          0.0f, 
          0.0f, 
          cameraDistance, 
         
          0.0f, 
          0.0f, 
          0.0f, 

          0.0f, 
          1.0f, 
          0.0f);

       // Offset toward the camera:
       
       Matrix.setIdentityM (
    
          modelMatrix, 
          0);

       Matrix.translateM (
    
          modelMatrix, 
          0, 
          0.0f, 
          0.0f, 
          0.55f);
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          viewMatrix, 
          0, 
          modelMatrix, 
          0);
       
       Matrix.multiplyMM (
       
          mvpMatrix, 
          0, 
          projectionMatrix, 
          0, 
          mvpMatrix, 
          0);
    
       GLES20.glUniformMatrix4fv (
       
          shaderHandles [2].mvpHandle, 
          1, 
          false, 
          mvpMatrix, 
          0);
       
       GLES20.glUniformMatrix3fv (
       
          shaderHandles [2].normalMatrixHandle, 
          1, 
          false, 
          normalMatrix, 
          0);
       
       GLES20.glEnableVertexAttribArray (shaderHandles [2].positionHandle);
       GLES20.glEnableVertexAttribArray (shaderHandles [2].normalHandle);
    
       GLES20.glVertexAttribPointer (
       
          shaderHandles [2].positionHandle, 
          3, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          sphereVertices);
       
       GLES20.glVertexAttribPointer (
       
          shaderHandles [2].normalHandle, 
          3, 
          GLES20.GL_FLOAT, 
          false, 
          0, 
          sphereNormals);
       
       // In wireframe mode the atmosphere shows only its vertices, as points.
       if (wireframe)
          {
          GLES20.glDrawElements (
          
             GLES20.GL_POINTS, 
             indexCount, 
             GLES20.GL_UNSIGNED_SHORT, 
             sphereIndices);
          }
       
       else 
          {
          GLES20.glDrawElements (
          
             GLES20.GL_TRIANGLES, 
             indexCount, 
             GLES20.GL_UNSIGNED_SHORT, 
             sphereIndices);
          }

       GLES20.glDisableVertexAttribArray (shaderHandles [2].positionHandle);
       GLES20.glDisableVertexAttribArray (shaderHandles [2].normalHandle);
    
       // Re-enable z-buffer writes.
       GLES20.glDepthMask (true); 
       }
    
    /**
     * Clears to transparent black and enables standard source-alpha blending and depth testing
     * with GL_LEQUAL, so a fragment at equal depth still passes.
     */
    private void setupGl ()
       {
       GLES20.glClearColor (0f, 0f, 0f, 0f);
       GLES20.glClearDepthf (1.0f);
    
       // Enable transparency.
       GLES20.glBlendFunc (
       
          GLES20.GL_SRC_ALPHA, 
          GLES20.GL_ONE_MINUS_SRC_ALPHA);
       
       GLES20.glEnable (GLES20.GL_BLEND);
    
       // Enable Z-Buffer.
       GLES20.glEnable (GLES20.GL_DEPTH_TEST);
       GLES20.glDepthFunc (GLES20.GL_LEQUAL);
       }
    
    /**
     * Linking the program fills shaderHandles slot 3, which drawUniverse reads.
     */
    private void loadUniverse ()
       {
       // Build program:
       universeProgram = createProgram ("universe");
    
       // Load texture:
       universeTexture = loadTexture (R.drawable.un);
       }
    
    /**
     * buildSphere(128, 1) gives 64 latitude bands by 128 longitude steps: 65 * 129 = 8385 vertices
     * and 64 * 128 * 6 = 49152 indices, drawn by the earth, backdrop and atmosphere alike.
     */
    private void loadEarth ()
       {
       // Build sphere:
       buildSphere (128, 1f);
    
       // Build program:
       earthProgram = createProgram ("earth");
    
       // Load texture:
       loadEarthTexture ();
       }
    
    private void loadEarthTexture ()
       {
       earthTexture = loadTexture (R.drawable.earth0);
       }
    
    /**
     * Builds the program first, then the data, then the lines; buildPopulationMesh needs the data
     * loaded because it reads populationData and the populationCount set while loading.
     */
    private void loadPopulation ()
       {
       // Build program.
       populationProgram = createProgram ("population");
    
       // Load population data.
       loadPopulationData ();
    
       // Build population mesh.
       buildPopulationMesh ();
       }
    
    /**
     * Only a program is needed, because the atmosphere reuses the sphere positions and normals
     * from loadEarth.
     */
    private void loadAtmosphere ()
       {
       // Build program.
       atmosphereProgram = createProgram ("atmosphere");
       }
    
   
   /**
    * Fills the shared sphere buffers for a latitude-longitude sphere of the given radius, stores
    * the index count in the field and returns it. Latitude runs from 0 at the +Y pole to π and
    * longitude from 0 to 2π, both in steps of 2π/res, so res must be even for the last row to
    * reach the -Y pole. Indices are 16-bit, so (res/2 + 1) * (res + 1) must stay within 65536, and
    * radius must be nonzero for the normals.
    */
   private int buildSphere (int res, float radius)
      {
      int latIdx = 0;
      int longIdx = 0;

      int currentIdx = 0;
      int maxLatIdx = res / 2;
      int maxLongIdx = res;

      // One extra row and column: the last longitude column has the same positions as the first
      // but u = 1 in place of 0, and both pole rows are included.
      int vertexCount = (maxLatIdx + 1) * (maxLongIdx + 1);
      int indexCount = (maxLatIdx * maxLongIdx) * 6;

      float step = (2f * (float) Math.PI) / res;

      // Create buffers...
      sphereVertices = ByteBuffer.allocateDirect (
      
         vertexCount 
            * 3 
            * 4)
            
       .order (ByteOrder.nativeOrder ())
       .asFloatBuffer ();
      
      sphereNormals = ByteBuffer.allocateDirect (
      
         vertexCount 
            * 3 
            * 4)
         
       .order (ByteOrder.nativeOrder ())
       .asFloatBuffer ();
      
      sphereTexCoords = ByteBuffer.allocateDirect (
      
         vertexCount 
            * 2 
            * 4)
         
       .order (ByteOrder.nativeOrder ())
       .asFloatBuffer ();
      
      sphereIndices = ByteBuffer.allocateDirect (
      
         indexCount 
            * 2)
         
       .order (ByteOrder.nativeOrder ())
       .asShortBuffer ();

      // Calculate vertices...
      for (latIdx = 0; latIdx < maxLatIdx + 1; latIdx++)
         {
         for (longIdx = 0; longIdx < maxLongIdx + 1; longIdx++)
            {
            // Offset of this vertex's x in a three-float layout; the texcoord step below
            // recomputes the same vertex number for a two-float layout.
            currentIdx = (latIdx * (maxLongIdx + 1)) + longIdx;
            currentIdx *= 3;

            sphereVertices.put (
            
               currentIdx + 0, 
               (float) (radius * Math.sin (latIdx * step) * Math.sin (longIdx * step)));

            // y = cos(latitude) puts latIdx 0 at the +Y pole; for res 128 the vertex at latIdx 32,
            // longIdx 32 lies at (1, 0, 0) on the equator.
            sphereVertices.put (
            
               currentIdx + 1, 
               (float) (radius * Math.cos (latIdx * step)));

            sphereVertices.put (
            
               currentIdx + 2, 
               (float) (radius * Math.sin (latIdx * step) * Math.cos (longIdx * step)));

            // Normals:
            sphereNormals.put (currentIdx + 0, sphereVertices.get (currentIdx + 0) / radius);
            // Each normal is the position just written divided by radius, a unit vector pointing
            // away from the center.
            sphereNormals.put (currentIdx + 1, sphereVertices.get (currentIdx + 1) / radius);
            sphereNormals.put (currentIdx + 2, sphereVertices.get (currentIdx + 2) / radius);

            // Texcoords:
            currentIdx = (latIdx * (maxLongIdx + 1)) + longIdx;
            currentIdx *= 2;

            sphereTexCoords.put (
            
               currentIdx + 0, 
               (float) longIdx 
                  / maxLongIdx);

            // v runs from 1 at the +Y pole to 0 at the -Y pole, and loadTexture flips each bitmap
            // vertically so that the image's top row lands at v = 1.
            sphereTexCoords.put (
            
               currentIdx + 1, 
               1f - (float) latIdx / maxLatIdx);
            }
         }

      // Build indices...
      currentIdx = 0;

      // Each quad between two latitude rows yields two triangles; for latIdx 0, longIdx 0 with res
      // 128 the indices are 0, 129, 130 and 0, 130, 1.
      for (latIdx = 0; latIdx < maxLatIdx; latIdx++)
         {
         for (longIdx = 0; longIdx < maxLongIdx; longIdx++)
            {
            sphereIndices.put (
            
               currentIdx++, 
               (short) (latIdx * (maxLongIdx + 1) + longIdx));

            sphereIndices.put (
            
               currentIdx++, 
               (short) ((latIdx + 1) * (maxLongIdx + 1) + longIdx));

            sphereIndices.put (
            
               currentIdx++, 
               (short) ((latIdx + 1) * (maxLongIdx + 1) + (longIdx + 1)));

            sphereIndices.put (
            
               currentIdx++, 
               (short) (latIdx * (maxLongIdx + 1) + longIdx));

            sphereIndices.put (
            
               currentIdx++,
               (short) ((latIdx + 1) * (maxLongIdx + 1) + (longIdx + 1)));

            sphereIndices.put (
            
               currentIdx++, 
               (short) (latIdx * (maxLongIdx + 1) + (longIdx + 1)));
            }
         }

      // Set for later rendering:
      this.indexCount = indexCount;
      
      // loadEarth ignores this value; the draw calls read the field.
      return indexCount;
      }

    
    private void loadPopulationData ()
       {
       // The three years wrap the asset's floats, so the header sizes the buffer. Any other year
       // gets a new direct buffer, all zeros. The later reads use absolute indices.
       switch (populationYear)
          {
          case 1990: 
             populationData = FloatBuffer.wrap (readFloatAsset ("1990.dat"));
             break;
          case 1995: 
             populationData = FloatBuffer.wrap (readFloatAsset ("1995.dat"));
             break;
          case 2000: 
             populationData = FloatBuffer.wrap (readFloatAsset ("2000.dat"));
             break;
          default:
             // Before any header has been read this uses the default of 29850 floats; once a year
             // has been loaded it uses that file's count.
             populationData = ByteBuffer.allocateDirect (
             
                populationCount
                   * 4)
                  
                   .order (ByteOrder.nativeOrder ())
                   .asFloatBuffer ();
             break;
          }       
       }

    /**
     * Reads a big-endian int count followed by that many big-endian floats, as DataInputStream
     * defines them, and stores the count in populationCount before reading the floats. If the
     * asset cannot be opened or the count cannot be read, the exception is printed and null is
     * returned. If the floats run out early, the array keeps zeros after the last value read, and
     * populationCount still holds the header's count.
     */
    private float [] readFloatAsset (String name)
       {
       InputStream inputStream = null;
       DataInputStream    dataInputStream = null;
       float [] values = null;
       
       AssetManager assetManager = context.getAssets ();    
       
       try
          {
          inputStream = assetManager.open (name);
          dataInputStream = new DataInputStream (inputStream);
          populationCount = dataInputStream.readInt ();
          values = new float [populationCount];
          
          for (int idx = 0; idx < populationCount; idx++)
             {
             values [idx] = dataInputStream.readFloat ();
             }
          }
       
       catch (Exception e) 
          { 
          e.printStackTrace ();
          }
       
       finally
          {
          // Each stream is closed in its own try, so a failure closing the wrapper still lets the
          // underlying stream close.
          try
             {
             if (dataInputStream != null)
                {
                dataInputStream.close (); 
                }
             }
             
          catch (Exception e) 
             { 
             }
          
          try
             {
             if (inputStream != null)
                {
                inputStream.close (); 
                }
             }
             
          catch (Exception e) 
             { 
             }
          }
       
       return values;
       }
    
    /**
     * Turns each latitude, longitude and magnitude record into a line from a point just above the
     * unit sphere, at radius 1.01, out to that point times 1 + 1.4 * magnitude, with both
     * endpoints in one colour chosen by that factor. populationCount must be a multiple of three,
     * and populationData must hold at least that many floats.
     */
    private void buildPopulationMesh ()
       {
       PopulationPoint point = null;
       double R = 1.01;
       float [] data = new float [populationCount];      
       float latitude = 0;
       float longitude = 0;
       int inputIdx = 0;
       int outputIdx = 0;
       float [] colour = new float [3];

       populationVertices = ByteBuffer.allocateDirect (      
       
          populationCount 
          * 2 
          * 4)
             
             .order (ByteOrder.nativeOrder ())
             .asFloatBuffer ();

       populationColors = ByteBuffer.allocateDirect (
       
          populationCount 
          * 2 
          * 4)
          
             .order (ByteOrder.nativeOrder ())
             .asFloatBuffer ();
       
       // Each input record is three floats (latitude, longitude, magnitude) and becomes one line
       // of two endpoints, six floats, so outputIdx advances twice as fast as inputIdx. With the
       // default 29850 floats that is 9950 records, 19900 endpoints and 59700 floats in each
       // output buffer.
       for (inputIdx = 0; inputIdx < populationCount; inputIdx += 3, outputIdx += 6)
          {
          data [inputIdx] = populationData.get (inputIdx);
          data [inputIdx + 1] = populationData.get (inputIdx + 1);
          data [inputIdx + 2] = populationData.get (inputIdx + 2);
          
          // Degrees to radians:
          latitude = (90.0f - data [inputIdx]) * 0.017453292f;
          // Latitude becomes a polar angle from +Y (90 - lat), and longitude is taken as 180 -
          // lon; a record at latitude 0, longitude 0 gets polar angle π/2 and azimuth π, which
          // puts it at (-1.01, 0, 0).
          longitude = (180.0f - data [inputIdx + 1]) * 0.017453292f;

          point = new PopulationPoint ();
       
          point.x = (float) (R * Math.sin (latitude) * Math.cos (longitude));
          point.y = (float) (R * Math.cos (latitude));
          point.z = (float) (R * Math.sin (latitude) * Math.sin (longitude));

          // Magnitude 0 gives a factor of 1.0 and a zero-length line; magnitude 0.25 gives 1.35,
          // so the tip lies about 1.36 from the center.
          point.radius = 1.0f + (data [inputIdx + 2] * 1.4f);

          // Set colour based on (scaled) magnitude:
          if (point.radius < 1.1)
             {
             // Bands by factor: below 1.1 blue, below 1.2 yellow, below 1.3 green, below 1.4 cyan,
             // below 1.5 magenta, otherwise red. In magnitudes, blue ends near 0.071 and red
             // starts near 0.357.
             colour [0] = 0.0f;
             colour [1] = 0.0f;
             colour [2] = 1.0f;
             }
          
          else if (point.radius < 1.2)
             {
             colour [0] = 1.0f;
             colour [1] = 1.0f;
             colour [2] = 0.0f;
             }
          
          else if (point.radius < 1.3)
             {
             colour [0] = 0.0f;
             colour [1] = 1.0f;
             colour [2] = 0.0f;
             }
          
          else if (point.radius < 1.4)
             {
             colour [0] = 0.0f;
             colour [1] = 1.0f;
             colour [2] = 1.0f;
             }
          
          else if (point.radius < 1.5)
             {
             
             colour [0] = 1.0f;
             colour [1] = 0.0f;
             colour [2] = 1.0f;
             }
          
          else
             {
             colour [0] = 1.0f;
             colour [1] = 0.0f;
             colour [2] = 0.0f;
             }

          // The base endpoint goes first and the raised tip second, six floats per record starting
          // at outputIdx.
          populationVertices.put (outputIdx, point.x);
          populationVertices.put (outputIdx + 1, point.y);
          populationVertices.put (outputIdx + 2, point.z);
          populationVertices.put (outputIdx + 3, point.x * point.radius);
          populationVertices.put (outputIdx + 4, point.y * point.radius);
          populationVertices.put (outputIdx + 5, point.z * point.radius);
    
          populationColors.put (outputIdx, colour [0]);
          populationColors.put (outputIdx + 1, colour [1]);
          populationColors.put (outputIdx + 2, colour [2]);
          populationColors.put (outputIdx + 3, colour [0]);
          populationColors.put (outputIdx + 4, colour [1]);
          populationColors.put (outputIdx + 5, colour [2]);
          }

       // clear resets only position and limit and does not erase the floats; the absolute gets
       // above never used the position.
       populationData.clear ();
       }
    
    /**
     * Holds one record's base position and scale factor; buildPopulationMesh makes a new instance
     * for each record.
     */
    private class PopulationPoint
       {
       float x;
       float y;
       float z;
       float radius;
       }
    
    /**
     * Locations for one program; only the fields that this program's branch in createProgram sets
     * are used, and the rest stay 0. glGetAttribLocation and glGetUniformLocation return -1 for a
     * name the linked program lacks.
     */
    private class ShaderHandles
       {
       int positionHandle;
       int texCoordHandle;
       int normalHandle;
       int colorHandle;
       int mvpHandle;
       int normalMatrixHandle;
       int samplerHandle;      
       }
    
    /**
     * Loads '<name>-vs.txt' and '<name>-fs.txt' through readAssetText, compiles and links them,
     * and returns the program, or 0 if glCreateProgram or linking fails; a program that fails to
     * link is deleted. On success the locations for the four known names go into their fixed
     * shaderHandles slot, and any other name gets a program with no handles recorded.
     */
    private int createProgram (String name)
       {
       int [] linkStatus = new int [1];
       
       String programAssetVS = name + "-vs";
       String programAssetFS = name + "-fs";
    
       String vshader = readAssetText (programAssetVS);
       String fshader = readAssetText (programAssetFS);
    
       int vs = compileShader (GLES20.GL_VERTEX_SHADER, vshader); 

       int fs = compileShader (GLES20.GL_FRAGMENT_SHADER, fshader);
    
       int programHandle = GLES20.glCreateProgram ();
    
       if (programHandle != 0)
          {
          GLES20.glAttachShader (programHandle, vs);
          GLES20.glAttachShader (programHandle, fs);
          
          GLES20.glLinkProgram (programHandle);    // Must be AFTER shader attach!
          
          GLES20.glGetProgramiv (
          
             programHandle, 
             GLES20.GL_LINK_STATUS, 
             linkStatus, 
             0);
        
          if (linkStatus [0] == 0)
             {
             GLES20.glDeleteProgram (programHandle);
             
             programHandle = 0;
             }
          
          else
             {          
             if (name == "earth")
                {
                shaderHandles [0] = new ShaderHandles ();
                
                shaderHandles [0].positionHandle = GLES20.glGetAttribLocation (programHandle, "aPosition");
                shaderHandles [0].texCoordHandle = GLES20.glGetAttribLocation (programHandle, "aTexture");
                shaderHandles [0].mvpHandle = GLES20.glGetUniformLocation (programHandle, "uMVPMatrix");
                shaderHandles [0].samplerHandle = GLES20.glGetUniformLocation (programHandle, "uSampler");
                }
             
             else if (name == "population")
                {
                shaderHandles [1] = new ShaderHandles ();
                
                shaderHandles[1].positionHandle = GLES20.glGetAttribLocation (programHandle, "aPosition");
                shaderHandles[1].colorHandle = GLES20.glGetAttribLocation (programHandle, "aColor");
                shaderHandles[1].mvpHandle = GLES20.glGetUniformLocation (programHandle, "uMVPMatrix");
                }
             
             else if (name == "atmosphere")
                {
                shaderHandles[2] = new ShaderHandles ();
                
                shaderHandles[2].positionHandle = GLES20.glGetAttribLocation (programHandle, "aPosition");
                shaderHandles[2].normalHandle = GLES20.glGetAttribLocation (programHandle, "aNormal");
                shaderHandles[2].normalMatrixHandle = GLES20.glGetUniformLocation (programHandle, "uNormalMatrix");
                shaderHandles[2].mvpHandle = GLES20.glGetUniformLocation (programHandle, "uMVPMatrix");
                }
             
             else if (name == "universe")
                {
                shaderHandles[3] = new ShaderHandles ();
                
                shaderHandles[3].positionHandle = GLES20.glGetAttribLocation (programHandle, "aPosition");
                shaderHandles[3].texCoordHandle = GLES20.glGetAttribLocation (programHandle, "aTexture");
                shaderHandles[3].mvpHandle = GLES20.glGetUniformLocation (programHandle, "uMVPMatrix");
                shaderHandles[3].samplerHandle = GLES20.glGetUniformLocation (programHandle, "uSampler");
                }
             }
          }
       
       return programHandle;
       }
    
    /**
     * Returns the compiled shader, or 0 when creation or compilation fails; a shader that fails to
     * compile is deleted first.
     */
    private int compileShader (final int shaderType, final String shaderSource)
       {
       int [] compileStatus = new int [1];
       
       int shader = GLES20.glCreateShader (shaderType);
    
       if (shader != 0)
          {
          GLES20.glShaderSource (shader, shaderSource);          
          GLES20.glCompileShader (shader);
    
          GLES20.glGetShaderiv (
          
             shader, 
             GLES20.GL_COMPILE_STATUS, 
             compileStatus, 
             0);

          if (compileStatus [0] == 0)
             {
             GLES20.glDeleteShader (shader);
             
             shader = 0;
             }
          }
       
       return shader;
       }
    
    /**
     * Sizes the buffer from available(), fills it with a single read, and decodes it with the
     * platform default charset. On any exception it prints the trace and returns the initial
     * source value.
     */
    private String readAssetText (String name)
       {
       // Expects names to not have file extensions and uses '.txt'.
       String filename = name + ".txt";
       String source = "";
       InputStream inputStream = null;

       try
          {
          AssetManager assetManager = context.getAssets ();    
          
          inputStream = assetManager.open (filename);

          int size = inputStream.available ();
          byte[] buffer = new byte[size];

          inputStream.read (buffer);

          source = new String (buffer);

          inputStream.close ();
          }
       
       catch (Exception e) 
          { 
          e.printStackTrace ();
          }

       return source;
       }
    
    /**
     * Decodes a bitmap resource, flips it vertically, uploads it to a new 2D texture with mipmaps
     * and returns the texture name; the new texture is left bound on whichever unit is active.
     */
    private int loadTexture (int resId)
       {
       // Load...
       android.graphics.Matrix m = new android.graphics.Matrix ();
           
       // Scaling Y by -1 flips the image rows. texImage2D puts the first row at t = 0, so after
       // the flip the image's top row sits at t = 1, matching the sphere's v = 1 at the +Y pole.
       m.postScale (1.0f, -1.0f);
    
       InputStream inputStream = context.getResources ().openRawResource (resId);
       
       Bitmap bitmap = BitmapFactory.decodeStream (inputStream);
       Bitmap reversed = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth (), bitmap.getHeight (), m, false);
       bitmap.recycle ();

       try
          {
          inputStream.close ();
          }

       catch (IOException e)
          {
          }
    
       // Bind...
       final int [] textureHandles = new int [1];
       
       GLES20.glGenTextures (1, textureHandles, 0);
    
       GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, textureHandles [0]);
    
       // Load into OpenGL...
       GLUtils.texImage2D (GLES20.GL_TEXTURE_2D, 0, reversed, 0);
    
       // Dispose...
       reversed.recycle ();
    
       // Texture filtering settings:
       GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
       // The minification filter samples mipmaps, so the mipmap chain generated below is needed
       // for the texture to be complete.
       GLES20.glTexParameterf (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
    
       // Create mip maps:
       GLES20.glGenerateMipmap (GLES20.GL_TEXTURE_2D);
       
       return textureHandles [0];
       }
    }
