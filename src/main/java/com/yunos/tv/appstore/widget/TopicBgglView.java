/*
 * Draws up to three stacked layers of full-view bitmaps with OpenGL ES 1.x, rendering only on
 * request. Callers on the UI thread add bitmaps to a layer and set per-layer motion. The GL
 * thread, in onDrawFrame, uploads pending bitmaps as textures and then draws each layer's quads
 * through a viewport shifted by that layer's scroll offset. startMove turns a frame number into a
 * target offset and animates it with a Scroller. Each layer's texture list is locked on itself and
 * shared by both threads, and the GL thread advances the scroller while drawing.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.yunos.tv.as.lib.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TopicBgglView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public static final String TAG = "TopicBgglView";

	/**
	 * Indexed by the LAYER_ constants and drawn in array order, so back is drawn first and title
	 * last, on top.
	 */
	LayerInfo mBgLayerInfo[];

	public static final int LAYER_BG_BACK = 0;
	public static final int LAYER_BG_FORE = 1;
	public static final int LAYER_BG_TITLE = 2;

	/**
	 * One textured quad; it holds its bitmap only until upload, then recycles it.
	 */
	private class Texture {
		Rect rect = new Rect();
		int textureId = -1;
		Bitmap bitmap;
		float xRate;
		float yRate;
		/**
		 * Paired with GVertices as a triangle strip; the bottom vertices take t=1, so the bitmap's
		 * first row lands at the top of the quad.
		 */
		private float[] textures = { 
			0.0f, 1.0f, 
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f, 
		};
		private FloatBuffer texturesBuffer;

		public Texture(Bitmap bit, Rect r, float xRate, float yRate) {
			rect.set(r);
			textureId = -1;
			bitmap = bit;
			this.xRate = xRate;
			this.yRate = yRate;
			texturesBuffer = makeFloatBuffer(textures);
		}

		public void loadTexture(GL10 gl) {
			// Uploads once; afterwards textureId is non-negative and the bitmap is gone.
			if (textureId < 0) {
				// Indices 1 and 3 are the bottom vertices' t and 2 and 6 the right vertices' s, so
				// only the [0,xRate] by [0,yRate] part of the texture is shown; xRate 0.5 shows
				// the left half.
				textures[1] = textures[3] = yRate;
				textures[2] = textures[6] = xRate;
				texturesBuffer = makeFloatBuffer(textures);
				
				int[] ids = new int[1];
				gl.glGenTextures(1, ids, 0);
				int id = ids[0];
				
				// bind texture and upload bitmap.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
				// Needs the GL thread's current context, which is why uploading happens inside
				// onDrawFrame.
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				
				// set texture param.
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

				textureId = id;
				// The bitmap passed to addBackground is recycled here, so the caller must not draw
				// it again.
				bitmap.recycle();
				bitmap = null;
			}
		}

		public void draw(GL10 gl, int scrollX, int scrollerY) {
			// GL's viewport origin is bottom-left, so y is flipped: with rect (0,0,1920,1080) and
			// mHeight 1080, y is 0; the scroll offsets shift the whole quad in pixels.
			gl.glViewport(rect.left + scrollX, mHeight - rect.top - rect.height() + scrollerY, rect.width(), rect.height());
			gl.glPushMatrix();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glPopMatrix();
		}
	}

	/**
	 * Locked on itself because the UI thread adds entries while the GL thread uploads and draws;
	 * add marks the list so the next frame uploads.
	 */
	private class TextureList extends LinkedList<Texture> {
		boolean isInvalidate = false;
		
		@Override
		public boolean add(Texture e) {
			synchronized (this) {
				boolean hr = super.add(e);
				isInvalidate = true;
				return hr;
			}
		}
		
		@Override
		public void clear() {
			synchronized (this) {
				super.clear();
			}
		}
		
		public void loadTexture(GL10 gl) {
			synchronized (this) {
				if (isInvalidate) {
					for (int index=0; index<size(); index++) {
						get(index).loadTexture(gl);
					}
				}
				// Reset even when nothing was pending; entries already uploaded are skipped by
				// their own textureId check.
				isInvalidate = false;
			}
		}
		
		public void draw(GL10 gl, LayerInfo layer) {
			synchronized (this) {
				if (size() > 0) {
					for (int index=0; index<size(); index++) {
						// set model-view matrix.
						gl.glMatrixMode(GL10.GL_MODELVIEW);
						gl.glLoadIdentity();
						GLU.gluLookAt(gl, 0, 0, 2f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
						
						// set matrix data info.
						gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
						gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
						gl.glPushMatrix();
						gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVerticesBuffer);
						gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, get(index).texturesBuffer);
						gl.glEnable(GL10.GL_TEXTURE_2D);
						
						// set scroller.
						if (!layer.mScroller.isFinished()) {
							if (layer.mScroller.computeScrollOffset()) {
								layer.mScrollX = layer.mScroller.getCurrX();
								layer.mScrollY = layer.mScroller.getCurrY();
								requestRender();
							}
						}
						get(index).draw(gl, layer.mScrollX, layer.mScrollY);
						gl.glPopMatrix();
					}
				}
			}
		}
	}

	/**
	 * A quad filling the whole -1..1 orthographic view; the viewport alone sets its on-screen size
	 * and position.
	 */
	private final float[] GVertices = {-1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, };
	
	
	private FloatBuffer mVerticesBuffer;

	int textureId = -1;

	int mWidth = 0;
	/**
	 * Measured height, used to flip y in the viewport.
	 */
	int mHeight = 0;

	class LayerInfo {
		int distance = 100; //scroller distance.
		int curFrame = 0; //current frame.
		int frameCount = 15; //the total count frames.
		private boolean isToRight = false; // true to move from left to right, otherwise false.
		int mScrollX = 0;
		int mScrollY = 0;
		int lastScrollX = 0;
		int lastScrollY = 0;
		Scroller mScroller;
		private TextureList mList;
		
		public LayerInfo() {
			distance = 100; //scroller distance.
			curFrame = 0; //current frame.
			frameCount = 15; //the total count frames.
			mScroller = new Scroller(getContext(), new LinearInterpolator());
			mList = new TextureList();
		}
		
		private void startHorzontalScroll(int dx, int duration) {
			// Aborting does not update mScrollX, so the new scroll starts from the last drawn
			// offset.
			if (!mScroller.isFinished()) mScroller.abortAnimation();
			mScroller.startScroll(mScrollX, mScrollY, dx, 0, duration);
			requestRender();
		}
		
		private void startVerticalScroll(int dx, int duration) {
			if (!mScroller.isFinished()) mScroller.forceFinished(true);
			// The vertical scroll takes its delta from the parameter named dx.
			mScroller.startScroll(mScrollX, mScrollY, 0, dx, duration);
			requestRender();
		}
		
		public void setFrameCount(int count, int distance, boolean isToRight) {
			this.frameCount = count;
			this.distance = distance;
			this.isToRight = isToRight;
		}
		
		private void smoothScrollTo(int fx, int fy) {
			// Measured from mScrollX, where startHorzontalScroll starts, so the scroll ends at fx.
			final int dx = fx - mScrollX;
	        // Duration is |dx|*1000/distance ms clamped to 300..1000, so distance must be nonzero;
	        // with distance 100, dx -50 gives 500 ms and dx -10 gives 300 ms.
	        int duration = Math.max(Math.min(Math.abs(dx * 1000 / distance), 1000), 300);
	        startHorzontalScroll(dx, duration);
		}
		
		public void startMove(int curFrame) {
			this.curFrame = curFrame;
			// The target is an absolute offset, not a step: curFrame 3, distance 100, frameCount
			// 15 gives 20, negated to -20 when not moving right.
			int step = Math.round(1.0f * curFrame * distance / frameCount);
			if (!isToRight)
				step = -step;
			// The GL thread advances the scroller under the same lock while it draws.
			synchronized (mList) {
				smoothScrollTo(step, 0);
			}
		}
		
		public void add(Texture tex) {
			mList.add(tex);
		}
		public void clear() {
			mList.clear();
		}
		public void loadTexture(GL10 gl) {
			mList.loadTexture(gl);
		}
		public void draw(GL10 gl) {
			mList.draw(gl, this);
		}
	
	}
	
	private LayerInfo getLayer(int layerType) {
		// layerType must be 0 to 2, or the array access throws.
		return mBgLayerInfo[layerType];
	}
	
	public void setFrameCount(int count, int distance, boolean isToRight, int layerType) {
		LayerInfo layerInfo = getLayer(layerType);
		layerInfo.setFrameCount(count, distance, isToRight);
	}
	
	public void startMove(int curFrame) {
		// Every layer gets the same frame but uses its own distance and frame count, so layers can
		// move by different amounts.
		for (int i=0; i<mBgLayerInfo.length; i++)
			mBgLayerInfo[i].startMove(curFrame);
	}

	public TopicBgglView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TopicBgglView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// RGBA 8 bits each, a 16-bit depth buffer, no stencil; with when-dirty mode, frames are
		// drawn only after requestRender.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setZOrderMediaOverlay(false);
		setZOrderOnTop(false);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mVerticesBuffer = makeFloatBuffer(GVertices);
		mBgLayerInfo = new LayerInfo[3];
		mBgLayerInfo[LAYER_BG_BACK] = new LayerInfo();
		mBgLayerInfo[LAYER_BG_FORE] = new LayerInfo();
		mBgLayerInfo[LAYER_BG_TITLE] = new LayerInfo();
	}

	public void addBackground(Bitmap bitmap, int layerType, float xRate, float yRate) throws Exception {
		LayerInfo layerInfo = getLayer(layerType);
		// Sized from the current layout, so calling before layout gives a zero-sized quad.
		Rect rect = new Rect(0, 0, getWidth(), getHeight());
		//XXX: here, has not check bimap.
		layerInfo.add(new Texture(bitmap, rect, xRate, yRate));
	}

	private void clear() {
		for (int i=0; i<mBgLayerInfo.length; i++)
			mBgLayerInfo[i].clear();
	}

	public void notifyBackgroundChanged() {
		// The frame this requests uploads any queued bitmaps before drawing.
		requestRender();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
	}
	
	private boolean isSupprotNPOT = false;
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// Source-alpha blending lets upper layers show lower ones through transparent pixels.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		isSupprotNPOT = isNPOTSupported(gl);
		ALog.i(TAG,"onSurfaceCreated isSupprotNPOT = " + isSupprotNPOT);
 
	}
	
	public boolean isSupprotNPOT(){
		return isSupprotNPOT;
	}
	
    public boolean isNPOTSupported(GL10 gl) {
        String version = gl.glGetString(GL10.GL_VERSION);
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        // A plain substring test on the extension string.
        boolean npot = extensions.contains("GL_OES_texture_npot");
        ALog.d(TAG,"onSurfaceCreated version=" + version + " ;extensions=" +
                   extensions + " ;\nnpot=" + npot);
        return npot;
    }

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glClearColor(2.0f / 255.0f, 19.0f / 255.0f, 32.0f / 255.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The eye sits at z=2 looking at the origin, so the quad at z=0 is at distance 2, inside
		// the 1..3 near/far range.
		gl.glOrthof(-1.0f, 1.0f, -1.0f, 1.0f, 1f, 3f);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		for (int i=0; i<mBgLayerInfo.length; i++)
			mBgLayerInfo[i].loadTexture(gl);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		for (int i=0; i<mBgLayerInfo.length; i++)
			mBgLayerInfo[i].draw(gl);
	}

	private static FloatBuffer makeFloatBuffer(float[] arr) {
		// GL pointer calls need a direct buffer in native byte order, 4 bytes per float; the
		// position is reset so GL reads from the start.
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

}
