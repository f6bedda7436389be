/*
 * Loads one photo, runs a chosen filter on it in a background thread, frames the filtered result
 * and shows it in a preview where the user can pan, zoom, draw, erase, rotate and save. The state
 * is shared across threads: mPhoto is the unfiltered source and mFiltered is the filter output
 * before framing. mFilter is the current filter and mFilmSet the frame settings. Rotating or
 * picking a filter reruns both Process and ApplyFrame, while a frame colour change or a restore
 * only reruns ApplyFrame on mFiltered. Every pass holds the activity's lock and uses
 * LoadingHandler to show the loading overlay and lock the tools while it runs.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import com.melvivik.adapter.ColorPickerAdapter;
import com.melvivik.adapter.DeviceAdapter;
import com.melvivik.imgprocess.DianaFFilter;
import com.melvivik.imgprocess.FilmFrameConfig;
import com.melvivik.imgprocess.Filter;
import com.melvivik.imgprocess.GothamFilter;
import com.melvivik.imgprocess.IPImage;
import com.melvivik.imgprocess.InstaxMini;
import com.melvivik.imgprocess.LordKelvinFilter;
import com.melvivik.imgprocess.Mini7sFilter;
import com.melvivik.imgprocess.NashVilleFilter;
import com.melvivik.imgprocess.RedPopFilter;
import com.melvivik.imgprocess.RetroPolaroidFilter;
import com.melvivik.imgprocess.RetroPolaroidOldFilter;
import com.melvivik.imgprocess.VintageFilter;
import com.melvivik.imgprocess.XPro2Filter;
import com.melvivik.view.DrawableView;

/**
 * Editing screen for one photo. It loads the image named by the "fileName" extra, runs the chosen
 * filter, frames the result, and lets the user draw on it, rotate it and save it. Settings
 * survive recreation through the instance state, and the bitmaps are handed to the new screen.
 */
public class EditPhotoActivity extends Activity {

	/**
	 * Callback for ShowSeekBarDialog: it receives the bar's progress only when OK is pressed, so
	 * Cancel leaves the pen or eraser unchanged.
	 */
	interface OnSeekBarSet {
		public void OnSeekBarSet(int value);
	}

	/**
	 * Frame settings passed to every ApplyFrame call; they are written to the state bundle and
	 * rebuilt from it on restore.
	 */
	FilmFrameConfig mFilmSet = new FilmFrameConfig();
	/**
	 * mPhoto is the unfiltered source and is replaced by each rotation; mFiltered is the output of
	 * Process, kept so frame changes can reframe it without filtering again. For gallery position
	 * 0 it is the same object as mPhoto.
	 */
	Bitmap mPhoto, mFiltered;
	Filter mFilter;
	/**
	 * mMarkerPen builds the drawing paint and mEraser the clearing paint; both are read again each
	 * time a paint is handed to the preview.
	 */
	PaintSet mMarkerPen, mEraser;
	
	/**
	 * Gallery position of the chosen filter; getFilter turns it back into a filter after
	 * recreation, using the same positions.
	 */
	int mFilterIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full Screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Dithering with an RGBA_8888 window keeps the filtered colours from banding on
		// lower-depth surfaces.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// get Display size
		Display display = getWindowManager().getDefaultDisplay();
		// The screen metrics are stored in the shared static field so they outlive this call.
		MICUtils.Display = new DisplayMetrics();
		display.getMetrics(MICUtils.Display);

		setContentView(R.layout.edit);

		final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
		final ZoomControls zoom = (ZoomControls) findViewById(R.id.ZoomControls);

		if(savedInstanceState!=null)
		{
			// Holds the array from onRetainNonConfigurationInstance, or null when the process was
			// restarted, in which case mPhoto stays null and is loaded again below.
			Bitmap[] kept = (Bitmap[]) getLastNonConfigurationInstance();
			if(kept != null)
			{
				mPhoto = kept[0];
				mFiltered = kept[1];
			}
			// The frame settings and filter index come from the bundle even when no bitmaps were
			// handed over.
			mFilmSet = new FilmFrameConfig(savedInstanceState.getBundle("filmSet"));
			mFilterIndex =	savedInstanceState.getInt("filterIndex");
		}
		
		// mPhoto is still null on a fresh start, or when no photo was handed over, so the photo is
		// loaded again from the intent.
		if (mPhoto == null) {
			String fileName = getIntent().getStringExtra("fileName");
			// Without a file name nothing can be edited; the method returns before any listener is
			// wired, and the screen only closes once the user confirms the dialog.
			if (fileName == null) {
				Log.e("EditPhotoActivity", "fileName is null");
				new AlertDialog.Builder(this)	.setMessage(
								R.string.pick_img_failed)
						.setNegativeButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										setResult(RESULT_CANCELED);
										finish();
									}
								}).show();
				return;
			}
			mPhoto = new IPImage(fileName).GetMini7sFilm();

			// A null result means the image could not be read, so the screen closes at once.
			if (mPhoto == null) {
				Toast.makeText(this,
						R.string.pick_img_failed, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}

		zoom.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preview.ZoomIn();
			}
		});
		zoom.setOnZoomOutClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				preview.ZoomOut();
			}
		});
		// Pan hides the tool flipper and turns drawing off; Draw turns drawing on with the current
		// marker pen.
		RadioGroup tool = (RadioGroup) findViewById(R.id.RadioGroup_Tool);
		tool.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.RadioButton_Pan:
					DisableTools();
					preview.SetDrawing(false);
					break;
				case R.id.RadioButton_Draw:
					preview.SetDrawing(true);
					preview.SetPaint(mMarkerPen.MarkerPen());
					break;
				default:
					break;
				}
			}
		});
		// The click listener runs on every tap, even when Draw is already checked, so the paint
		// menu can be reopened without switching modes.
		RadioButton draw = (RadioButton) findViewById(R.id.RadioButton_Draw);
		draw.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ShowPaintTool();

			}
		});
		ImageButton filmBack = (ImageButton) findViewById(R.id.ImageButton_FilmBack);
		filmBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				ShowFilmBackSetDialog();
			}
		});
		ImageButton device = (ImageButton) findViewById(R.id.ImageButton_Filter);
		device.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ShowDeviceSelection();

			}
		});
		ImageButton save = (ImageButton) findViewById(R.id.ImageButton_Save);
		save.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ShowSaveDialog();

			}
		});
		// The pens are created here, after the listeners are set but before any of them can fire;
		// the eraser starts at size 20.
		mMarkerPen = new PaintSet();
		mEraser = new PaintSet();
		mEraser.Size = 20;

		ImageButton rotate = (ImageButton) findViewById(R.id.ImageButton_RotateClock);
		rotate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RotateClockwise();
			}
		});
		ImageButton rotateC = (ImageButton) findViewById(R.id.ImageButton_RotateCClock);
		rotateC.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RotateCounterClockwise();
			}
		});
		InitializeTools();
		// Message 1 hides the loading overlay and enables the main tools before the first pass
		// starts.
		LoadingHandler.sendEmptyMessage(1);

		// A handed-over filtered bitmap only needs reframing. On a fresh start the default filter
		// is set and the selection dialog opens while a first pass already runs in the background.
		if (mFiltered != null) {
			ApplyFilter();
		}
		else {
			mFilter = new InstaxMini();
			ShowDeviceSelection();
			Filter(mPhoto);
		}
	}

	/**
	 * After a save, offers to open the gallery screen, which closes this one; the negative button
	 * keeps the user editing.
	 */
	void ShowSavedDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.go_gallery)
				.setPositiveButton(R.string.go,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClassName(EditPhotoActivity.this,
										GalleryTabActivity.class.getName());
								startActivity(intent);
								finish();
							}
						}).setNegativeButton(R.string.keep_drawing, null)
				.show();
	}

	@Override
	public void onDetachedFromWindow() {
		// An IllegalArgumentException thrown by the superclass while detaching is caught and
		// ignored.
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
		}
	}
	
	/**
	 * The bitmaps are too large for the saved state, so a recreated screen gets them directly.
	 * After the process has gone, the photo is read again from the intent's file.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The order must match kept[0] and kept[1] in onCreate.
		return new Bitmap[] { mPhoto, mFiltered };
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(mFilmSet != null)
			outState.putBundle("filmSet", mFilmSet.GetBundle());
		// The filter index is saved on its own because the bitmaps are not written to the bundle.
		outState.putInt("filterIndex", mFilterIndex);
		super.onSaveInstanceState(outState);
	}
	
	void EnableMainTools(){

		findViewById(R.id.ImageButton_RotateCClock).setEnabled(true);
		findViewById(R.id.ImageButton_RotateClock).setEnabled(true);
		findViewById(R.id.ImageButton_Filter).setEnabled(true);
		findViewById(R.id.ImageButton_FilmBack).setEnabled(true);
		findViewById(R.id.ImageButton_Save).setEnabled(true);
		findViewById(R.id.RadioButton_Draw).setEnabled(true);
		findViewById(R.id.RadioButton_Pan).setEnabled(true);
	}
	
	/**
	 * Besides disabling the buttons, this checks Pan when it was not already checked. That fires
	 * the tool group's listener, so a pass always leaves drawing off and the tool flipper hidden.
	 */
	void DisableMainTools(){

		findViewById(R.id.ImageButton_RotateCClock).setEnabled(false);
		findViewById(R.id.ImageButton_RotateClock).setEnabled(false);
		findViewById(R.id.ImageButton_Filter).setEnabled(false);
		findViewById(R.id.ImageButton_FilmBack).setEnabled(false);
		findViewById(R.id.ImageButton_Save).setEnabled(false);
		findViewById(R.id.RadioButton_Draw).setEnabled(false);
		RadioButton pan = (RadioButton) findViewById(R.id.RadioButton_Pan);
		pan.setEnabled(false);
		pan.setChecked(true);
		RadioButton paint= (RadioButton) findViewById(R.id.RadioButton_Draw);
		paint.setChecked(false);
		DisableTools();
	}
	
	/**
	 * Back waits for a running pass, then frees both bitmaps and closes. Nothing may draw them
	 * after they are recycled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// Locking on the activity makes back wait until any running filter or frame pass has
			// released the lock.
			synchronized (this) {
				if (mPhoto != null) {
					mPhoto.recycle();
				}
				if (mFiltered != null) {
					mFiltered.recycle();
				}
			}
			System.gc();
			finish();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;

	}


	/**
	 * Wires the pen and eraser buttons inside the tool flipper. Each one opens a dialog, and its
	 * result is turned into a new Paint for the preview.
	 */
	void InitializeTools() {
		final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
		final ViewFlipper tools = (ViewFlipper) findViewById(R.id.ViewFlipper_Tool);

		ImageButton color = (ImageButton) tools
				.findViewById(R.id.ImageButton_PenColor);
		color.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ShowPenColorDialog();
			}
		});
		ImageButton penSize = (ImageButton) tools
				.findViewById(R.id.ImageButton_PenSize);
		penSize.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Pen size runs from 0 to 50, and the current float size is truncated to set the
				// bar's start.
				ShowSeekBarDialog(R.string.size, R.drawable.width, 50,
						(int) mMarkerPen.Size, new OnSeekBarSet() {
							public void OnSeekBarSet(int value) {
								mMarkerPen.Size = value;
								preview.SetPaint(mMarkerPen.MarkerPen());
							}
						});
			}
		});
		ImageButton penStrength = (ImageButton) tools
				.findViewById(R.id.ImageButton_PenStrength);
		penStrength.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Strength is shown as a percentage: the default 0.75 starts the bar at 75, and 75
				// on OK becomes 75 / 100f = 0.75 again.
				ShowSeekBarDialog(R.string.strength, R.drawable.strength, 100,
						(int) (mMarkerPen.Strength * 100), new OnSeekBarSet() {
							public void OnSeekBarSet(int value) {
								mMarkerPen.Strength = value / 100.f;
								preview.SetPaint(mMarkerPen.MarkerPen());
							}
						});
			}
		});
		ImageButton eraserSize = (ImageButton) tools
				.findViewById(R.id.ImageButton_EraserSize);
		eraserSize.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The eraser allows up to 100 and hands over the eraser paint, so changing its
				// size also switches the preview to erasing.
				ShowSeekBarDialog(R.string.size, R.drawable.width, 100,
						(int) mEraser.Size, new OnSeekBarSet() {
							public void OnSeekBarSet(int value) {
								mEraser.Size = value;
								preview.SetPaint(mEraser.Eraser());
							}
						});
			}
		});

	}

	/**
	 * Pen settings that produce Paint objects on demand, so the preview always gets a fresh paint
	 * that reflects the current values.
	 */
	class PaintSet {
		public float Strength = 0.75f;
		public int Color = 0xFF000000;
		public PorterDuff.Mode mode;
		public float Size = 20;

		public void PaintSet() {
		}

		/**
		 * Alpha comes from Strength and the RGB channels from Color. For example, black at 0.75
		 * gives alpha (int)(255 × 0.75) = 191, which is 0xBF000000.
		 */
		public int GetColor() {
			return android.graphics.Color.argb((int) (255 * Strength),
					android.graphics.Color.red(Color),
					android.graphics.Color.green(Color),
					android.graphics.Color.blue(Color));
		}

		public Paint MarkerPen() {

			Paint paint = new Paint(Paint.DITHER_FLAG);
			paint.setAntiAlias(true);
			paint.setColor(GetColor());
			paint.setStrokeWidth(this.Size);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			return paint;

		}

		/**
		 * The CLEAR transfer mode wipes the pixels under the stroke whatever the paint colour,
		 * which is why the colour is just transparent.
		 */
		public Paint Eraser() {
			Paint paint = new Paint(Paint.DITHER_FLAG);
			paint.setAntiAlias(true);
			paint.setColor(android.graphics.Color.TRANSPARENT);
			paint.setStrokeWidth(this.Size);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			return paint;
		}
	}

	void DisableTools() {
		findViewById(R.id.ViewFlipper_Tool).setVisibility(View.GONE);
	}

	void ShowPenTool() {
		ViewFlipper tools = (ViewFlipper) findViewById(R.id.ViewFlipper_Tool);
		tools.setVisibility(View.VISIBLE);
		// Child 0 holds the pen controls and child 1 the eraser controls, matching ShowEraserTool.
		tools.setDisplayedChild(0);
	}

	void ShowEraserTool() {
		ViewFlipper tools = (ViewFlipper) findViewById(R.id.ViewFlipper_Tool);
		tools.setVisibility(View.VISIBLE);
		tools.setDisplayedChild(1);
	}

	void ShowPenColorDialog() {
		final ColorPickerAdapter adapter = new ColorPickerAdapter(this);
		new AlertDialog.Builder(this).setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Entry 0 of the colour list maps to black; every other entry's adapter
						// item is read as a packed colour Integer.
						if (which == 0)
							mMarkerPen.Color = Color.BLACK;
						else
							mMarkerPen.Color = (Integer) adapter.getItem(which);
						final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
						preview.SetPaint(mMarkerPen.MarkerPen());
						dialog.dismiss();
					}
				}).setIcon(R.drawable.palette)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Builds a dialog holding a single SeekBar with the given maximum and starting progress, and
	 * hands its value to the callback only on OK.
	 */
	void ShowSeekBarDialog(int titleRes, int icon, int max, int initial,
			final OnSeekBarSet onValueSet) {
		final SeekBar seekBar = new SeekBar(this);
		seekBar.setMax(max);
		seekBar.setProgress(initial);
		new AlertDialog.Builder(this).setTitle(titleRes).setIcon(icon)
				.setView(seekBar)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						onValueSet.OnSeekBarSet(seekBar.getProgress());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	void ShowFilmBackSetDialog() {
		final ColorPickerAdapter adapter = new ColorPickerAdapter(this);
		new AlertDialog.Builder(this).setSingleChoiceItems(adapter, 0,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Transparent
						if (which == 0) {
							mFilmSet.IsColor = false;
							mFilmSet.SetColor(Color.TRANSPARENT);
						} else {
							mFilmSet.IsColor = true;
							mFilmSet.SetColor((Integer) adapter.getItem(which));
						}

						// A frame change only needs reframing, so the stored filtered bitmap is
						// reused.
						FilmBackChange();
						dialog.dismiss();
					}
				}).setIcon(R.drawable.btn_film)
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	void ShowSaveDialog() {
		final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
		// The preview writes its content under a date-time name; a true result leads to the
		// gallery prompt, and false shows a failure toast.
		if (preview.Save(MICUtils.GetDateTimeName(), "Mini Instax Cam",
				"Mini Instax Cam"))
			ShowSavedDialog();
		else
			Toast.makeText(EditPhotoActivity.this, R.string.failed,
					Toast.LENGTH_SHORT).show();

	}

	/**
	 * Paint menu: choosing Paint or Erase shows the matching tool controls and switches the
	 * preview's paint. Erase All clears the drawing, and every choice closes the menu.
	 */
	void ShowPaintTool() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		dialog.setContentView(R.layout.paint_menu);

		final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);

		RadioGroup tools = (RadioGroup) dialog
				.findViewById(R.id.RadioGroup_Paint);
		tools.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.RadioButton_Paint:
					ShowPenTool();

					preview.SetPaint(mMarkerPen.MarkerPen());
					break;
				case R.id.RadioButton_Erase:
					ShowEraserTool();
					preview.SetPaint(mEraser.Eraser());
					break;
				default:
					break;
				}

				dialog.dismiss();
			}
		});
		ImageButton eraseAll = (ImageButton) dialog
				.findViewById(R.id.ImageButton_EraseAll);
		eraseAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				preview.clear();
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	public void RotateClockwise() {

		if (mPhoto != null) {
			Matrix matrix = new Matrix();
			// The rotated copy swaps the sides, so a 480×640 photo becomes 640×480. The old
			// mFiltered no longer matches it, so the whole filter pass runs again.
			matrix.preRotate(90);

			mPhoto = Bitmap.createBitmap(mPhoto, 0, 0, mPhoto.getWidth(),
					mPhoto.getHeight(), matrix, true);
			Filter(mPhoto);

		}
	}

	void Filter(final Bitmap image) {
		new Thread(new Runnable() {
			public void run() {
				// One pass at a time: a filter picked during a pass runs after it and shows last,
				// and back waits for the pass before it frees the bitmaps.
				synchronized (EditPhotoActivity.this) {
					// A pass does nothing without a filter or once back has recycled the source.
					if (mFilter != null && !image.isRecycled()) {
						LoadingHandler.sendEmptyMessage(0);
						// The unframed result is stored so later frame changes can skip Process.
						mFiltered = mFilter.Process(image);
						final Bitmap img = mFilter.ApplyFrame(EditPhotoActivity.this,
								mFiltered, mFilmSet);
						// View changes must run on the main thread. LoadingHandler was created
						// there, so message 1 is also handled on that thread.
						runOnUiThread(new Runnable() {

							public void run() {
								final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
								preview.setImageBitmap(img);
								LoadingHandler.sendEmptyMessage(1);
							}
						});

					}
				}
			}
		}).start();

	}
	
	/**
	 * Used after recreation: it reframes the handed-over filtered bitmap instead of filtering
	 * mPhoto again.
	 */
	void ApplyFilter()
	{
		new Thread(new Runnable() {
			public void run() {
				synchronized (EditPhotoActivity.this) {
					// After recreation mFilter is still null, so it is rebuilt from the saved
					// index.
					if(mFilter ==null)
						mFilter = getFilter(mFilterIndex);
					if (mFiltered.isRecycled())
						return;
					LoadingHandler.sendEmptyMessage(0);
					final Bitmap img = mFilter.ApplyFrame(EditPhotoActivity.this,
							mFiltered, mFilmSet);
					runOnUiThread(new Runnable() {

						public void run() {
							final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
							preview.setImageBitmap(img);
							LoadingHandler.sendEmptyMessage(1);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Message 0 shows the loading overlay and locks the tools; message 1 hides the overlay and
	 * unlocks them. Other values are ignored.
	 */
	Handler LoadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				findViewById(R.id.LinearLayout_Loading).setVisibility(
						View.VISIBLE);
				DisableMainTools();
				break;
			case 1:
				findViewById(R.id.LinearLayout_Loading).setVisibility(
						View.GONE);
				EnableMainTools();
				break;

			}
		}
	};
	
	/**
	 * The indices match the gallery positions in ShowDeviceSelection. 0 and any unknown index fall
	 * to the default filter.
	 */
	Filter getFilter(int index)
	{
		Filter filter;
		switch(index)
		{
			case 1: filter =new Mini7sFilter(); break;
			case 2: filter =new DianaFFilter(); break;
			case 3: filter =new RetroPolaroidFilter(); break;
			case 4: filter =new RetroPolaroidOldFilter(); break;
			case 5: filter =new RedPopFilter(); break;
			case 6: filter =new VintageFilter(); break;
			case 7: filter =new LordKelvinFilter(); break;
			case 8: filter =new NashVilleFilter(); break;
			case 9: filter =new XPro2Filter(); break;
			case 10: filter =new GothamFilter(); break;
			default: filter =new InstaxMini();
		} 
		return filter;
	}
	public void RotateCounterClockwise() {
		if (mPhoto != null) {
			Matrix matrix = new Matrix();
			// Turns the photo a quarter turn the other way, with the same side swap and full
			// refilter as RotateClockwise.
			matrix.preRotate(-90);

			mPhoto = Bitmap.createBitmap(mPhoto, 0, 0, mPhoto.getWidth(),
					mPhoto.getHeight(), matrix, true);
			Filter(mPhoto);

		}
	}

	/**
	 * Shows a gallery of filter choices in a dialog. Picking one stores its position, sets
	 * mFilter, starts a pass and closes the dialog.
	 */
	void ShowDeviceSelection() {
		final View layout = View.inflate(this, R.layout.device_selection, null);
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
		Gallery devices = (Gallery) layout.findViewById(R.id.Gallery);
		devices.setSpacing(30);
		devices.setAdapter(new DeviceAdapter(this));
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The index is stored before the switch so the choice survives recreation even
				// while its pass is still running.
				mFilterIndex = pos;
				switch (pos) {
				case 0:
					mFilter = new InstaxMini();
					// Position 0 has no Process step: mFiltered simply aliases mPhoto and only the
					// frame is applied, under the same lock as other passes.
					new Thread(new Runnable() {
						public void run() {
							synchronized (EditPhotoActivity.this) {
								LoadingHandler.sendEmptyMessage(0);
								if (mPhoto != null && !mPhoto.isRecycled()) {
									mFiltered = mPhoto;
									final Bitmap result = mFilter.ApplyFrame(EditPhotoActivity.this,
											mPhoto, mFilmSet);

									// Posting to the preview runs the update on the main thread,
									// like runOnUiThread in the other passes.
									preview.post(new Runnable() {
										public void run() {
											preview.setImageBitmap(result);
											LoadingHandler.sendEmptyMessage(1);
										}
									});
								}
							}
						}
					}).start();
					break;
				case 1:
					mFilter = new Mini7sFilter();
					Filter(mPhoto);

					break;
				case 2:
					mFilter = new DianaFFilter();
					Filter(mPhoto);
					break;
				case 3:
					mFilter = new RetroPolaroidFilter();
					Filter(mPhoto);
					break;
				case 4:
					mFilter = new RetroPolaroidOldFilter();
					Filter(mPhoto);
					break;
				case 5:
					mFilter = new RedPopFilter();
					Filter(mPhoto);
					break;
				case 6:
					mFilter = new VintageFilter();
					Filter(mPhoto);
					break;
				case 7:
					mFilter = new LordKelvinFilter();
					Filter(mPhoto);
					break;
				case 8:
					mFilter = new NashVilleFilter();
					Filter(mPhoto);
					break;
				case 9:
					mFilter = new XPro2Filter();
					Filter(mPhoto);
					break;
				case 10:
					mFilter = new GothamFilter();
					Filter(mPhoto);
					break;
				}
				dialog.dismiss();
			}
		});
		dialog.setContentView(layout);
		dialog.show();

	}

	/**
	 * Reframes the stored filtered bitmap with the current frame settings on a worker thread,
	 * skipping Process, and shows the result.
	 */
	void FilmBackChange() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (EditPhotoActivity.this) {
					// Back may already have recycled the bitmap, in which case the pass is
					// dropped.
					if (mFiltered.isRecycled())
						return;
					LoadingHandler.sendEmptyMessage(0);
					final Bitmap img = mFilter.ApplyFrame(EditPhotoActivity.this, mFiltered,
							mFilmSet);
					runOnUiThread(new Runnable() {

						public void run() {
							final DrawableView preview = (DrawableView) findViewById(R.id.ImageView_Pre);
							preview.setImageBitmap(img);
							LoadingHandler.sendEmptyMessage(1);
						}
					});
				}
			}
		}).start();
	}

}
