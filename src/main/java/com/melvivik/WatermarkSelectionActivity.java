/*
 * Lets the user pick a watermark image, either from a remote grid that is fetched in pages or from
 * a gallery of favorites stored through a content provider. Tapping an item in either list opens a
 * three-choice dialog: try the image, add or remove it as a favorite, or open ViewPMImageActivity
 * with the item's pasteId. Trying an image writes it as a PNG to the private file
 * "downloadedWatermark", sets RESULT_OK and finishes the activity. Network work runs on background
 * threads and is bracketed by calls on the shared LoadingHandler. Grid paging depends on the
 * activity's `more` flag, which WatermarksModel sets after each page and onScroll reads.
 */
package com.melvivik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.prirara.adapter.MRequestAdapter;
import com.prirara.adapter.MRequestInterface;
import com.prirara.adapter.MRequestItem;
import com.prirara.adapter.MRequestModel;
import com.prirara.network.MRequest;
import com.galbetia.network.PMManager;
import com.melvivik.provider.WatermarkFavorite;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own scroll listener so that reaching the end of the grid can request the next page.
 */
public class WatermarkSelectionActivity extends Activity implements
        AbsListView.OnScrollListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.watermark_selection);
        super.onCreate(savedInstanceState);
        // Setting inDensity and inTargetDensity to the same value gives a scale factor of one, so
        // stored favorite bytes decode at their stored pixel size when passed to saveImage(byte[],
        // String).
        option = new BitmapFactory.Options();
        option.inDensity = DisplayMetrics.DENSITY_HIGH;
        option.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
        favoriteView = (Gallery) findViewById(R.id.gallery_favor);
        favoriteView.setSpacing(10);
        // The projection order fixes the column indexes used in the favorite click handler: 1 is
        // paste_id, 3 is source_url and 4 is source. The rows are sorted by add_time in ascending
        // order, so the oldest favorites come first.
        Cursor fCursor = managedQuery(WatermarkFavorite.Watermark.CONTENT_URI,
                new String[] { "_id", "paste_id",
                        "picture", "source_url",
                        "source" }, null, null,
                "add_time");
        // Only the picture column, which holds the thumbnail bytes, is bound to the item's image
        // view.
        favoriteAdapter = new SimpleCursorAdapter(this,
                R.layout.new_gallery_item, fCursor,
                new String[] { "picture" }, new int[] { R.id.imageView });
        // The picture column holds encoded image bytes rather than text, so this binder decodes
        // them itself. Returning true tells the adapter that binding is already done.
        SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                ImageView image = (ImageView) view;
                byte[] byteArr = cursor.getBlob(columnIndex);
                image.setImageBitmap(BitmapFactory.decodeByteArray(byteArr, 0,
                        byteArr.length));
                return true;
            }
        };
        favoriteAdapter.setViewBinder(viewBinder);
        favoriteView.setAdapter(favoriteAdapter);

        gridView = (GridView) findViewById(R.id.gridview_watermarks);

        // The four columns match the division by 4 used to compute itemWidth below.
        gridView.setNumColumns(4);
        loader = new ImageLoader(this);
        adapter = new WatermarkAdapter(this, loader);
        adapter.setParent(gridView);
        gridView.setAdapter(adapter);
        // The first request passes false, so the model clears its list before it adds the first
        // page.
        adapter.load(false);
        gridView.setOnScrollListener(this);
        WindowManager w = getWindowManager();
        DisplayMetrics metric = new DisplayMetrics();
        w.getDefaultDisplay().getMetrics(metric);
        // Subtracts 25 scaled units from the screen width and splits the rest among four columns.
        // For example, a width of 1080 px with a scaledDensity of 3 gives (1080 - 75) / 4 = 251 px
        // for each square cell.
        itemWidth = (int) ((metric.widthPixels - 25 * metric.scaledDensity) / 4);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
                    long arg3) {
                // The grid's items are the Watermark objects that WatermarksModel builds from each
                // JSON page.
                final Watermark item = (Watermark) adapter
                        .getItemAtPosition(pos);
                new AlertDialog.Builder(WatermarkSelectionActivity.this)
                        .setTitle(R.string.options)
                        .setItems(
                                new String[] {
                                        getString(R.string.try_this),
                                        getString(R.string.add_favorite),
                                        getString(R.string.view_details) },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The value of `which` follows the order of the three
                                        // labels: 0 tries the image, 1 adds it as a favorite and 2
                                        // shows details.
                                        switch (which) {
                                        case 0:
                                            // Trying an image from the grid downloads the full
                                            // source URL rather than the thumbnail picture URL.
                                            saveImage(item.getSource());
                                            break;
                                        case 1:
                                            addFavorite(item);
                                            break;
                                        case 2: {
                                            Intent intent = new Intent();
                                            intent.putExtra("pasteId",
                                                    item.getPasteID());
                                            intent.setClass(
                                                    WatermarkSelectionActivity.this,
                                                    ViewPMImageActivity.class);
                                            startActivity(intent);
                                            break;
                                        }
                                        default:
                                            break;
                                        }
                                    }
                                }).show();
            }
        });
        favoriteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
                    long arg3) {
                // The dialog reads the favorite's columns from the adapter's shared cursor. If the
                // cursor cannot move to the tapped position, no dialog opens.
                final Cursor c = favoriteAdapter.getCursor();
                if (c.moveToPosition(pos)) {
                    new AlertDialog.Builder(WatermarkSelectionActivity.this)
                            .setTitle(R.string.options)
                            .setItems(
                                    new String[] {
                                            getString(R.string.try_this),
                                            getString(R.string.remove_list),
                                            getString(R.string.view_details) },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            switch (which) {
                                            case 0:
                                                // column 4 is the stored source picture, column 3 its URL
                                                saveImage(c.getBlob(4),
                                                        c.getString(3));
                                                break;
                                            case 1:
                                                // Column 1 is paste_id, which removeFavorite appends
                                                // to the provider URI.
                                                removeFavorite(c.getString(1));
                                                break;
                                            case 2: {
                                                Intent intent = new Intent();
                                                intent.putExtra("pasteId",
                                                        c.getString(1));
                                                intent.setClass(
                                                        WatermarkSelectionActivity.this,
                                                        ViewPMImageActivity.class);
                                                startActivity(intent);
                                                break;
                                            }
                                            default:
                                                break;
                                            }
                                        }
                                    }).show();
                }
            }
        });
    }

    /**
     * Builds the row URI by appending the paste id as a path segment. The provider decides which
     * rows that matches, and a delete count of zero is reported with a failure toast.
     */
    void removeFavorite(String pasteID) {
        Uri uri = Uri.withAppendedPath(
                WatermarkFavorite.Watermark.CONTENT_URI, pasteID);
        int row = getContentResolver().delete(uri, null, null);
        if (row == 0) {
            Toast.makeText(WatermarkSelectionActivity.this, R.string.failed,
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(WatermarkSelectionActivity.this, R.string.delete,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Grid adapter whose model pages the remote watermarks.
     */
    WatermarkAdapter adapter;
    /**
     * Favorites adapter over the managed cursor opened in onCreate.
     */
    SimpleCursorAdapter favoriteAdapter;
    GridView gridView;
    Gallery favoriteView;
    /**
     * Image loader shared with the grid adapter and released in onStop.
     */
    ImageLoader loader;

    /**
     * Checks for a duplicate paste_id before saving. A new favorite can then be saved in one of
     * two ways: "yes" stores both the thumbnail bytes and the full source bytes, and "no" stores
     * only the thumbnail and the source URL. A favorite saved without source bytes makes
     * saveImage(byte[], String) fall back to downloading the source URL.
     */
    void addFavorite(final Watermark item) {
        Cursor c = getContentResolver().query(
                WatermarkFavorite.Watermark.CONTENT_URI, null, "paste_id=?",
                new String[] { item.getPasteID() },
                "add_time");
        // Any existing row with this paste_id counts as already added. The cursor is closed before
        // the dialog is shown because only the count is needed.
        boolean added = c.getCount() != 0;
        c.close();
        if (added) {
            Toast.makeText(WatermarkSelectionActivity.this,
                    R.string.already_added, Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(WatermarkSelectionActivity.this)
                    .setTitle(R.string.add_favorite)
                    .setMessage(R.string.save_source)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The progress indicator starts on the UI thread before the
                                    // download thread starts, and the matching LoadFinished runs
                                    // once at the end of run() on every path.
                                    handler.StartLoadInDeterminate(
                                            getString(R.string.saving), 0);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The picture URL is the thumbnail shown in the grid,
                                            // and it is fetched first. A failure here skips the
                                            // source download.
                                            byte[] bytes = getImageBytes(item
                                                    .getPicture());
                                            if (bytes == null) {
                                                handler.ShowToast(getString(R.string.cannot_picture));
                                            } else {
                                                byte[] sourceBytes = getImageBytes(item
                                                        .getSource());
                                                if (sourceBytes == null) {
                                                    handler.ShowToast(getString(R.string.cannot_source));
                                                } else {
                                                    ContentValues values = new ContentValues();
                                                    values.put("paste_id",
                                                            item.getPasteID());
                                                    values.put("source_url",
                                                            item.getSource());
                                                    values.put("source",
                                                            sourceBytes);
                                                    // The add_time value sets this row's place in the
                                                    // favorites gallery, which is sorted by that column.
                                                    values.put("add_time",
                                                            System.currentTimeMillis());
                                                    values.put("picture",
                                                            bytes);
                                                    Uri result = getContentResolver().insert(
                                                            WatermarkFavorite.Watermark.CONTENT_URI,
                                                            values);
                                                    // A null URI from insert means the provider added no
                                                    // row.
                                                    if (result != null)
                                                        handler.ShowToast(getString(R.string.added));
                                                    else
                                                        handler.ShowToast(getString(R.string.failed));
                                                }
                                            }
                                            handler.LoadFinished();
                                        }
                                    }).start();
                                }
                            })
                    .setNegativeButton(R.string.no_save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    handler.StartLoadInDeterminate(
                                            getString(R.string.saving), 0);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            byte[] bytes = getImageBytes(item
                                                    .getPicture());
                                            // In this branch the progress ends as soon as the
                                            // thumbnail download returns, before the insert and
                                            // its toast.
                                            handler.LoadFinished();
                                            if (bytes == null) {
                                                handler.ShowToast(getString(R.string.cannot_picture));
                                            } else {
                                                ContentValues values = new ContentValues();
                                                values.put("paste_id",
                                                        item.getPasteID());
                                                values.put("source_url",
                                                        item.getSource());
                                                values.put("add_time",
                                                        System.currentTimeMillis());
                                                values.put("picture",
                                                        bytes);
                                                Uri result = getContentResolver().insert(
                                                        WatermarkFavorite.Watermark.CONTENT_URI,
                                                        values);
                                                if (result != null)
                                                    handler.ShowToast(getString(R.string.added));
                                                else
                                                    handler.ShowToast(getString(R.string.failed));
                                            }
                                        }
                                    }).start();
                                }
                            }).show();
        }
    }

    /**
     * Downloads the URL, decodes it to a Bitmap and re-encodes it as PNG, so every stored blob is
     * PNG whatever the remote format was. It blocks on network I/O and is called only from the
     * background threads in addFavorite. It returns null on a malformed URL or an I/O error. It
     * also returns null when the data cannot be decoded, because decodeStream then returns null
     * and the compress call throws the NullPointerException caught below.
     */
    byte[] getImageBytes(String url) {
        InputStream is;
        try {
            is = (InputStream) new URL(url).getContent();
            Bitmap source = BitmapFactory.decodeStream(is);
            is.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            source.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            baos.close();
            return bytes;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decode options set up in onCreate and used only when decoding stored favorite bytes.
     */
    BitmapFactory.Options option;

    /**
     * When the favorite has stored source bytes, they are decoded and written on the UI thread
     * with no download. Null bytes, as with favorites saved through the "no" choice, switch to the
     * URL download path. If decoding or writing fails, the stack trace is printed and the activity
     * stays open with no toast.
     */
    void saveImage(byte[] bytes, String url) {
        if (bytes == null)
            saveImage(url);
        else {
            try {
                Bitmap source = BitmapFactory.decodeByteArray(bytes, 0,
                        bytes.length, option);
                // MODE_PRIVATE replaces any earlier contents of this file, so the caller of this
                // activity finds only the most recently chosen watermark there.
                FileOutputStream fos = openFileOutput("downloadedWatermark", MODE_PRIVATE);
                source.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // The result is set only after the file is closed, so RESULT_OK means the PNG is
                // fully written.
                setResult(RESULT_OK);
                finish();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads on a background thread and writes the same private file as the byte-array
     * overload. On success it sets RESULT_OK and calls finish before LoadFinished. An I/O error or
     * undecodable data shows a failure toast, while a malformed URL only ends the progress.
     */
    void saveImage(final String url) {
        handler.StartLoadInDeterminate(getString(R.string.downloading_image), 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is;
                try {
                    is = (InputStream) new URL(url).getContent();
                    Bitmap source = BitmapFactory.decodeStream(is);
                    is.close();
                    FileOutputStream fos = openFileOutput(
                            "downloadedWatermark", MODE_PRIVATE);
                    source.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                    setResult(RESULT_OK);
                    finish();
                    handler.LoadFinished();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    handler.LoadFinished();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.LoadFinished();
                    handler.ShowToast(getString(R.string.failed));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    handler.LoadFinished();
                    handler.ShowToast(getString(R.string.failed));
                }
            }
        }).start();
    }

    @Override
    protected void onStop() {
        // Releases the loader that was created in onCreate.
        loader.release();
        super.onStop();
    }

    /**
     * Requests the next page when the last item is visible. For example, with firstVisibleItem 24,
     * visibleItemCount 6 and totalItemCount 30, the test 30 == 24 + 6 holds and load(true) runs.
     * An empty grid also passes (0 == 0 + 0), so the isLoading check is what stops a second
     * request while the first page is still in flight. Once `more` turns false, no further pages
     * are requested.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (!adapter.isLoading() && more) {
            if (totalItemCount == firstVisibleItem + visibleItemCount) {
                adapter.load(true);
            }
        }
    }

    /**
     * Paging uses only onScroll, so scroll state changes are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Holds one remote paste built from a JSON entry. The userIcon field receives the "id" of the
     * entry's "from" object, not an icon URL.
     */
    private class Watermark extends MRequestItem {
        private String pasteID;
        private String source;
        private String picture;
        private String userIcon;
        private String desc;
        private String userName;
        private String time;

        public Watermark(String pasteID, String source, String picture,
                String userIcon, String desc, String userName, String time) {
            this.pasteID = pasteID;
            this.source = source;
            this.picture = picture;
            this.userIcon = userIcon;
            this.desc = desc;
            this.userName = userName;
            this.time = time;
        }

        public String getPasteID() {
            return pasteID;
        }

        public String getSource() {
            return source;
        }

        public String getPicture() {
            return picture;
        }

        public String getUserIcon() {
            return userIcon;
        }

        public String getDesc() {
            return desc;
        }

        public String getUserName() {
            return userName;
        }

        public String getTime() {
            return time;
        }
    }

    /**
     * Builds square grid cells sized by itemWidth and fills them from the model, loading
     * thumbnails through the shared loader.
     */
    private class WatermarkAdapter extends MRequestAdapter {
        public ImageLoader mLoader;

        public WatermarkAdapter(Context context, ImageLoader loader) {
            super(context);
            mModel = new WatermarksModel(mContext);
            mLoader = loader;
        }

        @Override
        public View createView(String id) {
            // The grid reuses the favorites gallery's item layout, and its image view is resized
            // below.
            View view = View.inflate(mContext, R.layout.new_gallery_item, null);
            view.setTag(0);
            View icon = view.findViewById(R.id.imageView);
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            // Width and height are both set to itemWidth, so every cell is a square that is a
            // quarter of the usable width.
            params.width = itemWidth;
            params.height = itemWidth;
            icon.setLayoutParams(params);
            return view;
        }

        @Override
        public void setupView(final int position, View view) {
            // The position indexes the model's item list, which didLoadModel fills in page order.
            Watermark item = (Watermark) mModel.getItems().get(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // The image view bound now may be recycled for another position before the download
            // ends. The callback therefore finds the view by position instead of using imageView.
            Drawable image = mLoader.loadDrawable(item.getPicture(),
                    new com.prirara.utilities.AsyncPhotoLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                String ID) {
                            // Converts the adapter position into a child index among the visible
                            // rows. For example, position 37 with first visible position 32 gives
                            // child 5. If the item has scrolled out of view, getChildAt returns
                            // null and the image is dropped.
                            View itemView = parent.getChildAt(position
                                    - parent.getFirstVisiblePosition());
                            if (itemView != null) {
                                ImageView picView = (ImageView) itemView
                                        .findViewById(R.id.imageView);
                                if (imageDrawable != null && picView != null)
                                    picView.setImageDrawable(imageDrawable);
                            }
                        }

                    });
            // A null return from loadDrawable shows a gray placeholder until the callback supplies
            // the image.
            if (image == null)
                imageView.setImageResource(R.color.gray);
            else
                imageView.setImageDrawable(image);
        }
    }

    /**
     * Pages the remote list by offset, asking for up to limit items each time.
     */
    private class WatermarksModel extends MRequestModel {
        /**
         * Number of items received so far, sent as the offset of the next request.
         */
        int offset = 0;

        public WatermarksModel(Context context) {
            super(context);
            mItems = new ArrayList<>();
        }

        final int limit = 30;

        /**
         * Every request uses the same fixed parameters and differs only in offset. The `more` flag
         * is passed to the base class before the request is posted.
         */
        @Override
        public void load(MRequestInterface listener, boolean more) {
            super.load(listener, more);
            MRequest request = new MRequest(mContext);
            request.url = PMManager.API_GRAPH + PMManager.CONTROLLER_CANVAS;
            request.params.put("type", "location");
            request.params.put("id", "687");
            request.params.put("filter", "photo");
            request.params.put("limit", String.valueOf(limit));
            request.params.put("offset", String.valueOf(offset));
            request.post(this);
        }

        /**
         * A first load (isLoadingMore false) replaces the list, and a later load appends to it. A
         * missing key throws JSONException and reports the page as failed, but entries parsed
         * before that key stay in mItems and offset does not advance.
         */
        @Override
        public void didLoadModel(MRequest request, String result) {
            try {
                if (!isLoadingMore)
                    mItems.clear();
                JSONObject root = new JSONObject(result);
                JSONArray pastes = root.getJSONArray("data");
                for (int i = 0; i < pastes.length(); i++) {
                    JSONObject paste = pastes.getJSONObject(i);
                    JSONObject user = paste.getJSONObject("from");
                    mItems.add(new Watermark(paste.getString("id"), paste
                            .getString("source"), paste.getString("picture"),
                            user.getString("id"), paste
                                    .getString("description"), user
                                    .getString("nickName"), paste
                                    .getString("created_time")));
                }
                // The model's own hasMore is cleared, and paging is controlled instead by the
                // activity's `more` flag read in onScroll.
                this.hasMore = false;
                // A full page means more may follow. For example, 30 items sets more to true and
                // moves offset from 0 to 30, while a page of 12 sets more to false and ends
                // paging.
                WatermarkSelectionActivity.this.more = pastes.length() == limit;
                offset += pastes.length();
                super.didLoadModel(request, result);
            } catch (JSONException e) {
                super.didFailedLoadModel(request, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by every background task here to show progress and toasts.
     */
    LoadingHandler handler = new LoadingHandler(this);
    /**
     * Cell size in pixels, computed in onCreate and read by createView.
     */
    int itemWidth;
    /**
     * Starts true so the first scroll to the end can request a page. After that it is set by
     * didLoadModel.
     */
    boolean more = true;
}
