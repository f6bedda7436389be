/*
 * Shows a preview of the image file named in the launching intent, lets the user pick a filter
 * from a gallery and rotate in 90-degree steps, then renders the full image with the chosen filter
 * and opens the film selection screen. Filter work runs on background threads and posts results
 * back to the UI thread, while processHandler shows a progress dialog before each job and
 * dismisses it when the job ends. The gallery, rotate buttons and startProcessing share
 * selectedIndex, rotateDegree and originalPreview.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvivik.adapter.DeviceAdapter;
import com.melvivik.imgprocess.DianaFFilter;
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

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilterSelectionActivity extends Activity {
	
	String fileName;
	ImageView preview;
	/**
	 * Unfiltered preview. Each rotate button replaces it with a rotated copy, so filters are
	 * always applied to the current orientation.
	 */
	Bitmap originalPreview;

	int selectedIndex = 0;
	/**
	 * Net rotation for the final image, kept between -270 and 270. Clockwise from 270 wraps to 0,
	 * and counterclockwise from -270 wraps to 0.
	 */
	int rotateDegree = 0;
	
	/**
	 * A message with what 1 opens a non-cancelable progress dialog whose text is msg.obj. Any
	 * other value dismisses the dialog that is currently held, if there is one.
	 */
	Handler processHandler = new Handler() {
		
		ProgressDialog dialog;

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				dialog = new ProgressDialog(FilterSelectionActivity.this);
				dialog.setMessage(((String)msg.obj));
				dialog.setCancelable(false);
				dialog.show();
				break;
			default:
				if(dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
				
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};

	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.filter_selection);
		super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		fileName = getIntent().getStringExtra("fileName");
		if(fileName == null) finish();
		
		// The preview is built from the file once here. Later filtering and rotation work on this
		// bitmap, not on the file.
		originalPreview = new IPImage(fileName).createPreview();
		if(originalPreview == null) finish();
		
		preview = (ImageView) findViewById(R.id.imageView_preview);
		preview.setImageBitmap(originalPreview);
		
		final Gallery gallery = (Gallery) findViewById(R.id.gallery_filters);
		gallery.setSpacing(10);
		gallery.setAdapter(new DeviceAdapter(this));
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				// The dialog is shown before filtering starts because filter() dismisses it when
				// the background job finishes.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = getString(R.string.processing);
				processHandler.sendMessage(msg);
				
				filter(originalPreview, getFilter(pos));
				
				// Positions above 6 are still previewed. The toast only warns the user, and the
				// block itself happens in startProcessing.
				selectedIndex = pos;
				
				// filters above index 6 are only available in the pro version
				if (selectedIndex > 6)
				{
					Toast.makeText(FilterSelectionActivity.this, R.string.filter_pro_version, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		Button next = (Button) findViewById(R.id.button_next);
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				startProcessing();
				
			}
		});

		ImageButton rotate = (ImageButton) findViewById(R.id.ImageButton_RotateClock);
		rotate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				RotateClockwise();
				
			}
		});
		
		ImageButton rotatecounter = (ImageButton) findViewById(R.id.ImageButton_RotateCClock);
		rotatecounter.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				RotateCounterClockwise();
				
			}
		});	
		
	}
	
	void startProcessing() {
		
		// Positions 7 to 10 stop processing here. The dialog's positive button opens the market
		// page, and the negative button only closes the dialog.
		if (selectedIndex > 6)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.version)
					.setMessage(R.string.filter_pro_version)
					.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) 
						{
							Intent i = new Intent();
							i.setAction(Intent.ACTION_VIEW);
							i.setData(Uri.parse("market://details?id=com.melvivik.pro"));
							startActivity(i);
						}
					})
					.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) 
						{

						}
						
					}).show();
		}
		else
		{
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getString(R.string.processing);
			processHandler.sendMessage(msg);
	
			final Filter filter = getFilter(selectedIndex);
			// The full-size bitmap is loaded fresh from the file, so the preview rotations are not
			// in it. rotateDegree is applied after filtering instead.
			final Bitmap image = new IPImage(fileName).GetMini7sFilm();
			
			new Thread(new Runnable() {
				
				Bitmap result;
	
				public void run() {
					result = filter.Process(image);
					
					// A negative angle turns the image the other way. For example, -90 after one
					// counterclockwise tap matches the preview.
					if(rotateDegree != 0)
					{
						Matrix rotateMat = new Matrix();
						rotateMat.preRotate(rotateDegree);
						result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), rotateMat, true);			
					}
					
					final Bitmap finalResult = result;
					// Worked out after rotation. For example, a 600x800 result gives true.
					final boolean vertical = finalResult.getWidth() < finalResult.getHeight(); 
					runOnUiThread(new Runnable() {
	
						public void run() {
							// The unfiltered source is recycled here, on the UI thread, after the
							// filter has finished with it.
							image.recycle();
							
							try {
								// The result goes to the app's private file "filteredImage" as a
								// PNG, and only its orientation travels in the intent.
								FileOutputStream out = openFileOutput("filteredImage", Context.MODE_PRIVATE);
								finalResult.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
								
								Intent intent = new Intent();
								intent.putExtra("vertical", vertical);
								intent.setClass(FilterSelectionActivity.this, FilmSelectionActivity.class);
								startActivity(intent);
								
								finish();
							} catch (FileNotFoundException e) {
								Toast.makeText(FilterSelectionActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							} catch (IOException e) {
								Toast.makeText(FilterSelectionActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
							// Runs on the success path and after either caught exception, so the
							// dialog opened above is always closed.
							processHandler.sendEmptyMessage(0);
						}
						
					});
					
				}
				
			}).start();
	
		}

	}
	
	/**
	 * Applies the filter on a worker thread and shows the result in preview. The caller must
	 * already have sent the what 1 message.
	 */
	void filter(final Bitmap image, final Filter filter) {
		
		// With no filter or no image, the dialog is dismissed straight away so it does not stay
		// open.
		if(filter == null || image == null) {
			processHandler.sendEmptyMessage(0);
		} else {
			new Thread(new Runnable() {
				
				public void run() {
					final Bitmap img = filter.Process(image);
					runOnUiThread(new Runnable() {

						public void run() {
							preview.setImageBitmap(img);
							processHandler.sendEmptyMessage(0);
						}
						
					});
				}
				
			}).start();
		}
		
	}
	
	/**
	 * Decrements rotateDegree by 90, rotates originalPreview by -90, and refilters it with the
	 * current selection. Repeated taps give the sequence 0, -90, -180, -270, 0.
	 */
	public void RotateCounterClockwise()
	{
		rotateDegree -= 90;
		if(rotateDegree < -270)
			rotateDegree = 0;
		
		if(originalPreview != null)
		{
			Matrix rotateMat = new Matrix();
			rotateMat.preRotate(-90);
			originalPreview = Bitmap.createBitmap(originalPreview, 0, 0, originalPreview.getWidth(), originalPreview.getHeight(), rotateMat, true);
			
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getString(R.string.processing);
			processHandler.sendMessage(msg);
			
			filter(originalPreview, getFilter(selectedIndex));			
		}		
	}
	
	/**
	 * Mirror of the counterclockwise case. rotateDegree goes 0, 90, 180, 270, 0, and the preview
	 * turns 90 degrees each tap.
	 */
	public void RotateClockwise()
	{
		rotateDegree += 90;
		if(rotateDegree > 270)
			rotateDegree = 0;
		
		if(originalPreview != null)
		{
			Matrix rotateMat = new Matrix();
			rotateMat.preRotate(90);
			originalPreview = Bitmap.createBitmap(originalPreview, 0, 0, originalPreview.getWidth(), originalPreview.getHeight(), rotateMat, true);
			
			Message msg = new Message();
			msg.what = 1;
			msg.obj = getString(R.string.processing);
			processHandler.sendMessage(msg);
			
			filter(originalPreview, getFilter(selectedIndex));			
		}			
	}
	
	/**
	 * Maps a gallery position to a new filter object each call. Position 0 and any position
	 * outside 1 to 10 get the base InstaxMini, so the result is never null.
	 */
	Filter getFilter(int i) {
		
		InstaxMini filter;
		switch(i) {
		case 1:
			filter = new Mini7sFilter();
			break;
		case 2:
			filter = new DianaFFilter();
			break;
		case 3:
			filter = new RetroPolaroidFilter();
			break;
		case 4:
			filter = new RetroPolaroidOldFilter();
			break;
		case 5:
			filter = new RedPopFilter();
			break;
		case 6:
			filter = new VintageFilter();
			break;
		case 7:
			filter = new LordKelvinFilter();
			break;
		case 8:
			filter = new NashVilleFilter();
			break;
		case 9:
			filter = new XPro2Filter();
			break;
		case 10:
			filter = new GothamFilter();
			break;
		default:
			filter = new InstaxMini();
			break;
		}

		return filter;
		
	}
}
