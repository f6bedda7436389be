/*
 * Lets the user draw freehand strokes over a photo, with undo and redo. Touches are mapped through
 * the inherited mInverse matrix into photo coordinates and built into a smoothed Path. On release
 * the path is copied into a DrawingPath held by CommandManager. onDraw applies the inherited mPose
 * matrix, paints the photo and replays every stored stroke plus the one in progress, and Save
 * replays the same strokes onto a full-size copy of the photo.
 */
package com.melvivik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melvivik.MICUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DrawableView extends ImageViewer {
	final String TAG = "DrawableView";
	boolean isDrawing ;
	float mX, mY;
	/**
	 * Measured in screen pixels against mX and mY, the raw position of the last accepted touch: a
	 * move under 4 on both axes adds nothing.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	Path mPath;
	Paint mPaint;
	boolean isDrawable;
	Bitmap mPhoto;
	Rect mPhotoRect;
	boolean mHasDrawing;

	public DrawableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawableView(Context context) {
		this(context, null, 0);
	}

	public DrawableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commandManager = new CommandManager();
		mPath = new Path();
	}

	@Override
	public void setImageBitmap(Bitmap image) {
		mPhoto = image;
		// This does not call super; mPhoto must be set before Save runs.
		mPhotoRect = new Rect(0, 0, mPhoto.getWidth(), mPhoto.getHeight());
	}

	public void SetDrawing(boolean draw) {
		isDrawable = draw;
	}

	/**
	 * Strokes are drawn onto a mutable copy, so mPhoto itself is left unchanged; the result is
	 * whatever MICUtils.SaveImage reports.
	 */
	public boolean Save(String name, String title, String desc) {
		Bitmap result = mPhoto.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.saveLayer(null, new Paint(), Canvas.ALL_SAVE_FLAG);
		commandManager.executeAll(canvas);
		canvas.restore();
		return MICUtils.SaveImage("/MICcamera/Instax", getContext(),
				name, result, title, desc);
	}

	public void SetPaint(Paint paint) {
		mPaint = paint;
	}

	public void clear() {
		commandManager.clear();
		invalidate();
	}

	public void undo() {
		if (commandManager.hasMoreUndo()) {
			commandManager.undo();
			invalidate();
		}
	}

	public void redo() {
		if (commandManager.hasMoreRedo()) {
			commandManager.redo();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the photo arrives.
		if (mPhoto == null)
			return;
		// Must do
		canvas.save(); // Save the current state of canvas
		// setMatrix replaces the view's transform with mPose, so the photo and the strokes are
		// drawn in photo coordinates; the outer save and restore undo it.
		canvas.setMatrix(this.mPose);

		// Draw base photo
		canvas.drawBitmap(mPhoto, mPhotoRect, mPhotoRect, new Paint());

		// Drawing
		canvas.saveLayer(null, new Paint(), Canvas.ALL_SAVE_FLAG);
		commandManager.executeAll(canvas);
		// The live stroke goes into the same layer as the stored ones, so it looks as it will
		// after release.
		if (isDrawing) {
			canvas.drawPath(mPath,mPaint);
		}
		canvas.restore();
		// Must do
		canvas.restore(); // Restore original canvas

	}

	
	/**
	 * Reused buffers: point holds the newest touch and lastPoint the last accepted one, both
	 * mapped into photo coordinates.
	 */
	private float []point = new float[2];
	float []lastPoint = new float[2];
	
	private void touch_start(float x, float y) {
		if (mPaint == null) {
			return;
		}
		mPath.reset();
		mX = x;
		mY = y;
		point[0] = x;
		point[1] = y;
		lastPoint[0] = mX;
		lastPoint[1] = mY;
		mInverse.mapPoints(point);
		mInverse.mapPoints(lastPoint);
		mPath.moveTo(point[0], point[1]);
	}

	private void touch_move(float x, float y) {
		if (mPaint == null) {
			return;
		}
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		

		point[0] = x;
		point[1] = y;
		
		mInverse.mapPoints(point);
		

		// The previous point is the control and the midpoint the end, which rounds corners: last
		// (10,10) and new (20,14) give control (10,10), ending at (15,12). Below tolerance the
		// mapped point is dropped and nothing advances.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(lastPoint[0], lastPoint[1], (point[0] + lastPoint[0]) / 2,
					(point[1] + lastPoint[1]) / 2);

			mX = x;
			mY = y;
			
			lastPoint[0] = point[0];
			lastPoint[1] = point[1];
			
			
		}
	}

	private void touch_up() {
		if (mPaint == null) {
			return;
		}
		// The curve stops at a midpoint, so this extends it to the last accepted point; any later
		// movement under the tolerance is lost.
		mPath.lineTo(lastPoint[0], lastPoint[1]);
		// DrawingPath copies both path and paint, so the reset below and later changes to the
		// current Paint leave the stored stroke as drawn.
		commandManager.addCommand(new DrawingPath(mPath, mPaint));
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isHandled = true;
		if (isDrawable) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// With no paint set, nothing is shown live and the touch helpers return without
				// storing a stroke.
				isDrawing = mPaint != null;
				touch_start(x, y);
				mDownX = event.getX();
				mDownY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				mDownX = event.getX();
				mDownY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				isDrawing = false;
				touch_up();
				invalidate();
				break;
			}
		} else {
	
			// With drawing off, touches go to the parent view; with it on, every event is reported
			// as handled.
			isHandled = super.onTouchEvent(event);
		}
		return isHandled;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// / COMMAND PATTERN FOR UNDO/REDO Functionality - begin
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public interface ICanvasCommand {
		void draw(Canvas canvas);
		void undo();
	}

	public class DrawingPath implements ICanvasCommand {
		public Paint paint;
		public Path path;

		public DrawingPath(Path path, Paint paint) {
			this.path = new Path(path);
			this.paint = new Paint(paint);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public void undo() {

		}
	}

	CommandManager commandManager;

	/**
	 * currentStack holds the strokes drawn oldest first, and redoStack the undone ones, each used
	 * as a stack at its end. Adding a stroke clears redoStack, so redo only works until the next
	 * new stroke.
	 */
	public class CommandManager {
		private List currentStack = Collections
				.synchronizedList(new ArrayList());
		private List redoStack = Collections.synchronizedList(new ArrayList());

		public void addCommand(DrawingPath command) {
			redoStack.clear();
			currentStack.add(command);
		}

		public void undo() {
			int undoIndex = currentStackLength();
			if (undoIndex > 0) {
				DrawingPath undoCommand = (DrawingPath) currentStack
						.get(undoIndex - 1);
				currentStack.remove(undoIndex - 1);
				undoCommand.undo();

				redoStack.add(undoCommand);
			}
		}

		public int currentStackLength() {
			return currentStack.toArray().length;
		}

		public void executeAll(Canvas canvas) {
			if (currentStack != null) {
				// Iterating a synchronized list needs a lock on the list itself, because its own
				// methods lock only single calls.
				synchronized (currentStack) {
					Iterator iterator = currentStack.iterator();

					while (iterator.hasNext()) {
						DrawingPath command = (DrawingPath) iterator.next();
						command.draw(canvas);
					}
				}
			}
		}

		public void clear() {
			redoStack.clear();
			currentStack.clear();
		}

		public boolean hasMoreRedo() {
			return redoStack.toArray().length > 0;
		}

		public boolean hasMoreUndo() {
			return currentStack.toArray().length > 0;
		}

		/**
		 * The most recently undone stroke returns to the end of currentStack, so it is again drawn
		 * last, as before the undo.
		 */
		public void redo() {
			int redoIndex = redoStack.toArray().length;
			if (redoIndex > 0) {
				DrawingPath redoCommand = (DrawingPath) redoStack
						.get(redoIndex - 1);
				redoStack.remove(redoIndex - 1);
				currentStack.add(redoCommand);
			}
		}
	}
}
