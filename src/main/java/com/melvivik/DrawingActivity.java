/*
 * An Android screen that loads a stored image named "watermarkedImage" into a DrawableView and
 * lets the user paint over it with a marker, a translucent region colour or an eraser, or switch
 * to panning and zooming. Each PaintSet subclass builds a Paint from its strength, color and size
 * fields and supplies matching lists of button icons and click handlers. updatePanTool binds those
 * lists to the pan_tools row. Every setting dialog writes its value back into the set and pushes a
 * fresh Paint to the canvas. Saving runs on a worker thread behind a progress dialog and reports
 * back on the UI thread.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.melvivik.view.AmbilWarnaDialog;
import com.melvivik.view.DrawableView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DrawingActivity extends Activity {

	DrawableView canvas;
	/**
	 * The set whose paint is on the canvas and whose buttons are shown; choosing pan leaves it
	 * unchanged, so switching back to a drawing mode restores the same tool.
	 */
	PaintSet currentPaint;
	PaintSet region;
	PaintSet pen;
	PaintSet eraser;
	
	/**
	 * Base tool description whose getPaint returns null, so only subclasses are handed to
	 * canvas.SetPaint. The two lists are parallel: index i of each describes the same button, and
	 * toolCount must not exceed their size because updatePanTool reads entries up to toolCount.
	 */
	public class PaintSet {
		public String title;
		public Paint getPaint() {
			return null;
		}
		public ArrayList<Integer> buttonImageResourses = new ArrayList<Integer>();
		public ArrayList<View.OnClickListener> buttonListeners = new ArrayList<View.OnClickListener>();
		public int toolCount;

		/**
		 * A fraction from 0 to 1 that the seek bar dialogs show as 0 to 100.
		 */
		public float strength = 0.75f;
		public int color = 0xff000000;
		public float size = 20f;

	}
	
	public class RegionPan extends PaintSet
	{
		

		/**
		 * Replaces the alpha of color with strength, so the default 0.75 gives alpha (int) 191.25
		 * = 191 while keeping the RGB channels.
		 */
		int getColor() {
			return Color.argb((int) (strength * 255), Color.red(color),
					Color.green(color), Color.blue(color));
		}

		@Override
		public Paint getPaint() {
			// With no style or stroke width set, the paint keeps Paint's default FILL style,
			// unlike the stroked marker and eraser.
			Paint paint = new Paint(Paint.DITHER_FLAG);
			paint.setAntiAlias(true);
			paint.setColor(getColor());
			paint.setDither(true);
			return paint;
		}

		public RegionPan() {
			title = getString(R.string.region);
			toolCount = 2;
			buttonImageResourses.add(R.drawable.strength48);
			buttonImageResourses.add(R.drawable.palette48);
			buttonListeners.add(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Converts between the fraction and a percent: strength 0.75 opens the bar at
					// 75, and pressing OK at 40 stores 0.4.
					ShowSeekBarDialog(R.string.strength, R.drawable.strength, 100, (int)(strength*100), new EditPhotoActivity.OnSeekBarSet() {
						
						@Override
						public void OnSeekBarSet(int value) {
							strength = value / 100f;
							canvas.SetPaint(RegionPan.this.getPaint());
							
							
						}
					});
					
				}
			});
			
			buttonListeners.add(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancelling leaves color unchanged, because onCancel does nothing.
					new AmbilWarnaDialog(DrawingActivity.this, color, new AmbilWarnaDialog.OnAmbilWarnaListener(){
						
						@Override
						public void onOk(AmbilWarnaDialog dialog, int selectedColor) {

							color = selectedColor;
							canvas.SetPaint(RegionPan.this.getPaint());
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
							

						}
						
					}).show();
					
				}
			});
		}
	}

	public class MarkerPan extends PaintSet {

		int getColor() {
			return Color.argb((int) (strength * 255), Color.red(color),
					Color.green(color), Color.blue(color));
		}

		@Override
		public Paint getPaint() {
			Paint paint = new Paint(Paint.DITHER_FLAG);
			paint.setAntiAlias(true);

			paint.setColor(getColor());
			// A size of 0 from the seek bar gives stroke width 0, which Paint draws as a hairline.
			paint.setStrokeWidth(size);

			paint.setStrokeCap(Paint.Cap.ROUND);

			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);

			return paint;
		}

		public MarkerPan() {
			title = getString(R.string.marker);
			toolCount = 3;
			

			buttonImageResourses.add(R.drawable.width48);
			buttonImageResourses.add(R.drawable.strength48);
			buttonImageResourses.add(R.drawable.palette48);

			buttonListeners.add(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The size is used directly as the seek position, so it is limited to the
					// bar's 0 to 100 range.
					ShowSeekBarDialog(R.string.size, R.drawable.width, 100,
							(int) size, new EditPhotoActivity.OnSeekBarSet() {

								@Override
								public void OnSeekBarSet(int value) {
									size = value;
									canvas.SetPaint(MarkerPan.this.getPaint());

								}
							});

				}
			});

			buttonListeners.add(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowSeekBarDialog(R.string.strength, R.drawable.strength,
							100, (int) (strength * 100), new EditPhotoActivity.OnSeekBarSet() {

								@Override
								public void OnSeekBarSet(int value) {
									strength = value / 100f;
									canvas.SetPaint(MarkerPan.this.getPaint());

								}
							});

				}
			});

			buttonListeners.add(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AmbilWarnaDialog(DrawingActivity.this, color,
							new AmbilWarnaDialog.OnAmbilWarnaListener() {

								@Override
								public void onOk(AmbilWarnaDialog dialog,
										int selectedColor) {

									color = selectedColor;
									canvas.SetPaint(MarkerPan.this.getPaint());
								}

								@Override
								public void onCancel(AmbilWarnaDialog dialog) {
									

								}

							}).show();

				}
			});
		}
	};

	public class Eraser extends PaintSet {

		@Override
		public Paint getPaint() {
			Paint paint = new Paint(Paint.DITHER_FLAG);
			paint.setAntiAlias(true);

			// Alpha is the inverse of strength. Under MULTIPLY the result is the source times the
			// destination, and premultiplied white equals the source alpha, so existing pixels are
			// scaled by that alpha. Strength 1 gives alpha 0 and wipes fully, while 0.75 gives
			// alpha 63 and keeps about a quarter.
			paint.setColor(Color.argb((int) ((1 - strength) * 255), 255, 255,
					255));
			paint.setStrokeWidth(size);

			paint.setStrokeCap(Paint.Cap.ROUND);

			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			return paint;
		}

		public Eraser() {
			title = getString(R.string.eraser);
			toolCount = 3;
			

			buttonImageResourses.add(R.drawable.width48);
			buttonImageResourses.add(R.drawable.strength48);
			buttonImageResourses.add(R.drawable.erase_all48);

			buttonListeners.add(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowSeekBarDialog(R.string.size, R.drawable.width, 100,
							(int) size, new EditPhotoActivity.OnSeekBarSet() {

								@Override
								public void OnSeekBarSet(int value) {
									size = value;
									canvas.SetPaint(Eraser.this.getPaint());

								}
							});

				}
			});

			buttonListeners.add(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShowSeekBarDialog(R.string.strength, R.drawable.strength,
							100, (int) (strength * 100), new EditPhotoActivity.OnSeekBarSet() {

								@Override
								public void OnSeekBarSet(int value) {
									strength = value / 100f;
									canvas.SetPaint(Eraser.this.getPaint());

								}
							});

				}
			});

			buttonListeners.add(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(DrawingActivity.this)
							.setTitle(R.string.alert)
							.setMessage(R.string.clear_all)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The whole canvas is cleared only after the user
											// confirms; cancel does nothing.
											canvas.clear();

										}
									})
							.setNegativeButton(android.R.string.cancel, null)
							.show();

				}
			});
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.drawing_view);
		super.onCreate(savedInstanceState);
		canvas = (DrawableView) findViewById(R.id.imageViewer);

		try {
			// A missing file makes openFileInput throw FileNotFoundException, an IOException, so
			// the catch below lets the screen continue without a background image.
			InputStream inputStream = openFileInput("watermarkedImage");
			if (inputStream == null)
				return;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Turning off scaling keeps the decoded bitmap at the file's pixel size instead of
			// resizing it for screen density.
			options.inScaled = false;

			options.inDensity = DisplayMetrics.DENSITY_HIGH;

			canvas.setImageBitmap(BitmapFactory.decodeStream(inputStream,
					new Rect(), options));
			inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		RadioGroup radioGroup_pen = (RadioGroup) findViewById(R.id.radioGroup_pen);
		radioGroup_pen
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The three drawing cases follow the same order: select the set, enable
						// drawing, push its paint, then rebind the tool row so the buttons act on
						// the new set.
						switch (checkedId) {
						case R.id.radioButton_draw:
							currentPaint = pen;
							canvas.SetDrawing(true);
							canvas.SetPaint(currentPaint.getPaint());
							updatePanTool();
							break;
						case R.id.radioButton_region:
							currentPaint = region;
							canvas.SetDrawing(true);
							canvas.SetPaint(currentPaint.getPaint());
							updatePanTool();
							break;

						case R.id.radioButton_eraser:
							currentPaint = eraser;
							canvas.SetDrawing(true);
							canvas.SetPaint(currentPaint.getPaint());
							updatePanTool();

							break;

						case R.id.radioButton_pan:
							// Panning hides the tool row but keeps currentPaint, so the last
							// drawing tool's paint stays on the canvas.
							canvas.SetDrawing(false);
							findViewById(R.id.pan_tools)
									.setVisibility(View.GONE);
							break;

						}
					}
				});

		ImageButton imageButton_save = (ImageButton) findViewById(R.id.imageButton_save);
		imageButton_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowSaveDialog();
			}
		});

		ZoomControls zoomControls = (ZoomControls) findViewById(R.id.ZoomControls);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				canvas.ZoomIn();
				
			}
		});
		
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				canvas.ZoomOut();
				
			}
		});
		
		// The pen starts red, overriding the base class's opaque black, and is current at start,
		// so the first strokes use a red marker.
		pen = new MarkerPan();
		pen.color = 0xffff0000;
		region = new RegionPan();
		eraser = new Eraser();
		currentPaint = pen;

		canvas.SetPaint(currentPaint.getPaint());

	}

	void updatePanTool() {

		ViewGroup tool = (ViewGroup) findViewById(R.id.pan_tools);
		// None of the three sets has a zero toolCount, so the row is hidden only by the pan case
		// in the listener above.
		if (currentPaint.toolCount > 0) {
			((TextView) tool.findViewById(R.id.textView_title))
					.setText(currentPaint.title);
			tool.setVisibility(View.VISIBLE);

			// child 0 is the title; the rest are the tool buttons
			for (int i = 1; i < tool.getChildCount(); i++) {
				// Every child after the title is cast to ImageButton, so the layout must hold only
				// buttons there.
				ImageButton btn = (ImageButton) tool.getChildAt(i);
				// For RegionPan (toolCount 2), children 1 and 2 get its strength and palette icons
				// and handlers. Any later child loses its image and listener and is hidden, so a
				// handler from the previously selected set cannot linger.
				if (i - 1 < currentPaint.toolCount) {
					btn.setImageResource(currentPaint.buttonImageResourses
							.get(i - 1));
					btn.setOnClickListener(currentPaint.buttonListeners
							.get(i - 1));
					btn.setVisibility(View.VISIBLE);

				} else {
					btn.setImageDrawable(null);
					btn.setOnClickListener(null);
					btn.setVisibility(View.GONE);
				}

			}

		} else {
			tool.setVisibility(View.GONE);
		}

	}

	/**
	 * The value reaches onValueSet only when OK is pressed; cancel discards the slider position.
	 */
	void ShowSeekBarDialog(int title, int icon, int max, int defaultValue,
			final EditPhotoActivity.OnSeekBarSet onValueSet) {
		final SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(max);
		seekBar.setPadding(10, 0, 0, 10);
		// SeekBar clamps progress to the range 0 to max, so a stored value above 100 opens at 100.
		seekBar.setProgress(defaultValue);
		new AlertDialog.Builder(this).setTitle(title).setIcon(icon)
				.setView(seekBar)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onValueSet.OnSeekBarSet(seekBar.getProgress());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	void ShowSaveDialog() {
		// The storage alert needs the UI thread, so it is checked before the save starts.
		if (!MICUtils.CheckSDCard(this))
			return;
		// Non-cancelable, so the user cannot keep drawing while canvas.Save runs on the worker
		// thread.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.saving));
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The save runs off the UI thread; its result is copied into a final local so the
				// UI runnable can read it.
				final boolean result = canvas.Save(MICUtils.GetDateTimeName(),
						"Mini Instax Cam", "Mini Instax Cam");
				// Dialogs and toasts have to be created on the UI thread, so the outcome is posted
				// back there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (result) {
							ShowSavedDialog();
						} else {
							Toast.makeText(DrawingActivity.this,
									R.string.failed, Toast.LENGTH_SHORT)
									.show();
						}
						// The progress dialog is dismissed after either outcome.
						dialog.dismiss();

					}
				});

			}
		}).start();
	}

	void ShowSavedDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.saved)
				.setMessage(R.string.go_gallery)
				.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens GalleryTabActivity and finishes this screen, so Back does not
						// return to the drawing; Keep Drawing just closes the dialog.
						Intent intent = new Intent();
						intent.setClassName(DrawingActivity.this,
								GalleryTabActivity.class.getName());
						startActivity(intent);
						finish();
					}
				}).setNegativeButton(R.string.keep_drawing, null).show();
	}
}
