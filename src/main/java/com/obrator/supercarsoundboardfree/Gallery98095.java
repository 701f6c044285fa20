package com.obrator.supercarsoundboardfree;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the gallery's thumbnails in a grid. Each entry opens the photo viewer on click, and a long
 * press offers "set as wallpaper" and "share" when they are enabled. The adapter position is used
 * as the index into both the thumbnail array and the full-size photo array, so the two arrays must
 * stay the same length and order.
 */
public class Gallery98095 extends AndromoActivity {

	/**
	 * This activity displays the index for a photo gallery.
	 * It's a grid view with thumbnails of each of the
	 * photos in a gallery. Clicking on any thumbnail takes the user
	 * to that photo in the photo viewer.
	 */
		
	int categoryId = -1;

	private int pendingIndex = -1;

	/**
	 * Set to 2 before each request. onRequestPermissionsResult only acts on request code 2.
	 */
	int permissionRequestCode;
	/**
	 * Holds the chosen position across the permission request so the result callback can still set
	 * the wallpaper.
	 */
	private int selectedPosition;

	private boolean wallpaperEnabled = !WallpaperSupport.isUnavailable();
	private boolean shareEnabled = true;
	/**
	 * Set to true only just before this activity calls setStream. It is cleared on failure or by
	 * the receiver, so the success toast shows only for wallpaper changes this activity started.
	 * The chooser path never sets it.
	 */
	private boolean wallpaperPending = false;
    // This catches the WALLPAPER_CHANGED event from Android and displays a toast
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	
	public final class PhotoAdapter extends RecyclerView.Adapter {
	    private Context context;
		public PhotoAdapter(final Context context) {
		    this.context = context;
		    this.inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(view);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			// The 'holder' is the view returned by onCreateViewHolder
			ThumbnailHolder entryHolder = (ThumbnailHolder) holder;
			if (entryHolder != null && entryHolder.thumbnail != null) {
                final String assetPath = "Gallery98095/gallery_564155_584538_98095/" + this.photoFiles[position];
                final ThumbnailLoader loader = new ThumbnailLoader(entryHolder.thumbnail, assetPath);
                // Tags the view with the path it is now waiting for. A recycled holder gets a new
                // tag on every bind.
                entryHolder.thumbnail.setTag(assetPath);
                final BitmapDrawable background = imageCache.loadDrawable(assetPath, loader);

                if (background != null) {
                    entryHolder.thumbnail.setImageDrawable(background);
                    // The cache had the drawable right away, so the view is no longer waiting on a
                    // load for this path.
                    entryHolder.thumbnail.setTag(null);
                }
            }
		}
		
		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			// The image we will put the image info
			ImageView thumbnail = null;

			/**
			 * Constructor that sets up the holder
	         */
			public ThumbnailHolder(View view) {
	    		 super(view);
	    		 
	    		 // OnClickListener is this class
				 view.setOnClickListener(this);
				 
	    		 // The long-press menu is only hooked up when at least one item would be added, so
	    		 // an empty menu never opens.
	    		 if ((wallpaperEnabled || shareEnabled)) { 
		    		 // OnCreateContextMenuListener is this class
					 view.setOnCreateContextMenuListener(this);
	    		 }
	    		 
	    		 // Get the thumbnail imageview
	    		 this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
	    		 if (thumbnail != null) {
	    			 // Set the width to the value we calculated in the outer class
	    			 // Use layout params so it's done in a holder-type way
	    			 thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
	    		 }
			}
			
			/**
			 * The user clicked this entry in the list, so show the next activity
			 */
			public final void onClick(View view) {
				// Get our position in the list
				int position = this.getAdapterPosition();
				
			      try {
			          // The class is looked up by name. If it is not found, the click does
			          // nothing.
			          Class photoClass = Class.forName("com.obrator.supercarsoundboardfree.Gallery98095_Content");
			          Intent intent = new Intent(Gallery98095.this, photoClass);
			          
			          // If the viewer is already in the back stack, the activities above it are
			          // closed rather than a second copy being stacked.
			          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			          intent.putExtra("index_position", position);
			          ActivityLauncher.start(Gallery98095.this, intent);
			      } catch (ClassNotFoundException e) {
			      }
			}

			/**
			 * Context menu was requested in this entry
			 * 
			 * Adds the wallpaper and share items that are enabled
			 */			
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			 	// Get our position in the list - passed as the Id
				int index = this.getAdapterPosition();
			 	 
			 	menu.setHeaderTitle(R.string.photo_context_menu_title);
			 	
			 	if (wallpaperEnabled) {
			 		// The item id carries the adapter position and the group id picks the action:
			 		// 1 is wallpaper, 3 is share. getAdapterPosition gives -1 for a detached
			 		// holder, and onContextItemSelected passes such items to the superclass.
			 		menu.add(1, index, 0, R.string.photo_context_menu_wallpaper); 
			 	}

			 	if (shareEnabled) {
			 		menu.add(3, index, 0, R.string.photo_context_menu_share); 
			 	}
			}
		}
		
		// Our instance variables
	    private ImageCache imageCache = null;
		private final LayoutInflater inflater;

		int photoIndexArrayId = R.array.Gallery98095_photo_index_files;
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(photoIndexArrayId);

		/**
		 * Overloaded method - returns number of entries in the list
		 */
		public final int getItemCount() {
			return this.photoFiles.length;
		}

	}

	private Uri savePhotoToGallery(int index, boolean pictureIsWallpaper) {
		// Get the photo path for the photo
		String path = getPhotoPath(index);
		File newFile = null;
		String fileName = "";
		String fileExt = "";
		String subdirTitle = "";
		
		if (!path.equals("")) {
			Uri imageUri = Uri.parse(path);

			if (imageUri != null) {
				// Get root folder name for the image file
				fileName = imageUri.getLastPathSegment();
				
				// Separate the filename and extension
				fileExt = fileName.substring(fileName.lastIndexOf("."));

				if (pictureIsWallpaper) {
					subdirTitle = "wallpaper";
					
					if (fileName != null && !"".equals(fileName)) {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = subdirTitle;
					} else {
						fileName = subdirTitle;
						fileExt = ".jpg";
					}
					
				} else {
					subdirTitle = "image";
					
					if (fileName == null || "".equals(fileName)) {
						fileName = subdirTitle;
						fileExt = ".jpg";
					}
				}
				
				File photoDirectory = null;
				
				// FROYO added the public-directory API. Older releases build the same Pictures
				// path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					photoDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "sport cars");
				} else {
					photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "sport cars");
				}
				if (!photoDirectory.exists()) {
					photoDirectory.mkdirs();
				}		

				// Get the external storage path
				String storagePath = photoDirectory.getAbsolutePath();
				
				// Save the photo into the gallery folder
				String saveStoragePath = null;

				if (storagePath != null) {
					saveStoragePath = uniqueFilePath(storagePath, fileName, fileExt);
				}
				
				Uri newFileUri = null;
				
				if (saveStoragePath != null) {
					newFileUri = Uri.parse(saveStoragePath);
					
					if (newFileUri != null) {
						newFile = new File(newFileUri.getPath());
					}
				}

				if (newFile != null) {
					// Copy the image to the new file
					try {
						Resources res = getResources();
						AssetManager assetManager = res.getAssets();
						// openFd needs the asset stored uncompressed in the package. Otherwise it
						// throws an IOException, which is only logged here.
						AssetFileDescriptor assetFd = assetManager.openFd(path);
						copyAssetToFile(assetFd, newFile);
						// Broadcast a notification that a new photo is in the Android system
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newFileUri);
						sendBroadcast(scanIntent);
					} catch (IOException e) {
						// We had an error
						e.printStackTrace();
					}
				}
				
				return newFileUri;
			}
		}
		// Nothing extracted
		return null;
	}

	private String getPhotoPath(int index) {
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery98095_photo_files);
        
		if (photoFiles[index] != "") {
			// Build the path with the path prefix
			return "Gallery98095/gallery_564155_584538_98095/" + photoFiles[index];
		} else {
			// Nothing for this category
			return "";
		}
	}

	/**
	 * Copies in 8 KB chunks and closes both streams. Errors are logged and then rethrown to the
	 * caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		
		try {
			int chunkSize = 8192;
			byte[] buffer = new byte[chunkSize];
			
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(destinationFile));
			
			int len;
			
			// read returns -1 at end of stream. A short read writes only len bytes.
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Clean up resources
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	protected RecyclerView recycler;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;

	private int thumbnailSize = 0;
	private int columnCount = 0;
	private int layoutMode = 1;
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
	
	protected void setContentView() {
		// Tie us to our layout
		setContentView(R.layout.photo_index_main);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery98095_activity_title);
	}
	
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	/**
	 * Before Gingerbread, when no chooser is required, the wallpaper is set straight from the
	 * asset stream. Otherwise the photo is copied into the gallery and offered through an
	 * ATTACH_DATA chooser. If nothing handles that, the user is prompted to enable a setting, or
	 * the stream is set directly.
	 */
	private void setAsWallpaper (int position) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
				!WallpaperSettings.isChooserRequired()) {
				// Get the filename for the photo we should use
				String path = getPhotoPath(position);
				
				if (!path.equals("")) {			
					try {
						// Set before setStream so that the WALLPAPER_CHANGED broadcast that
						// follows shows the success toast.
						wallpaperPending = true;
						InputStream inputStream;
						AssetManager assetManager = getResources().getAssets();
						inputStream = assetManager.open(path);
						try {
							WallpaperManager.getInstance(this).setStream(inputStream);
						} finally {
							inputStream.close();
						}
					    getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// From Gingerbread on, we want to use the ATTACH_DATA intent
				if (wallpaperEnabled) {
					// Get the filename for the photo we should use
					String path = getPhotoPath(position);
					if (!path.equals("")) {
						// To make this available to the Android "attach data" intent,
						// we need to move the photo into the device photo folder (/Pictures)
						// and scan the photo
						Uri newPhotoUri = savePhotoToGallery(position, wallpaperEnabled);
	
						Uri contentUri = null;
						File imageFile = new File(newPhotoUri.getPath());
						String filePath = imageFile.getAbsolutePath();
						// Finds an existing MediaStore row whose DATA column equals the copy's
						// absolute path.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
						
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							// For example, id 42 gives EXTERNAL_CONTENT_URI followed by "/42".
							contentUri = Uri.withAppendedPath(baseUri, "" + id);
						} else {
							// The scan requested in savePhotoToGallery may not have added the row
							// yet, so the row is inserted directly. If the insert returns null, no
							// chooser is shown.
							if (imageFile.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, filePath);
	
								contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null) {
							cursor.close();
						}
	
						if (contentUri != null) {
							Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				            wallpaperIntent.setDataAndType(contentUri, "image/*");
				            wallpaperIntent.putExtra("mimeType", "image/*");
	
				            Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            getActivityTitleForAnalytics();
				            try {
				            	startActivity(chooser);
				            } catch (ActivityNotFoundException e) {
								if (WallpaperSettings.isSettingDisabled()) {
									// Prompt to change the setting
									WallpaperSettings.promptToEnableSetting(this);
								} else {
									// Fall back to setting the wallpaper directly
									try
									{
										if (!path.equals("")) {											
											try {
												wallpaperPending = true;
												InputStream inputStream;
												AssetManager assetManager = getResources().getAssets();
												inputStream = assetManager.open(path);
												try {
													WallpaperManager.getInstance(this).setStream(inputStream);
												} finally {
													inputStream.close();
												}
											    getActivityTitleForAnalytics();
											} catch (IOException e2) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e2) {
									}
								}
				            }
						} else {
							// Nothing to offer: the copy or its MediaStore row failed.
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * This ensures that we have a unique name for the photo we're about to save.
	 * We look for a unique value by adding an incrementing integer.
	 */
	private static String uniqueFilePath(String directory, String baseFileName, String extension) {
		// Start with baseFileName.extension as the complete filename
		String fullFileName = baseFileName + extension;
		
		// Create the file instance in the directory with the plain filename
		File newFile = new File(directory, fullFileName);
		
		// Number the filename from 1 upward, ensuring that the generated name
		// doesn't match *any* existing files
		int extensionNumber = 0;

		// Worked example: if "wallpaper.jpg" exists, the loop tries "wallpaper1.jpg", then
		// "wallpaper2.jpg", and so on until a name is free. There is no upper bound.
		while (newFile.exists()) {
			extensionNumber++;
			fullFileName = baseFileName + extensionNumber + extension;
			newFile = new File(directory, fullFileName);
		}

		// We have a number that created a unique filename, so return the fully qualified file path
		return "file://" + directory + File.separator + fullFileName;
	}	

	/** 
	 * Handle the setup of the Views etc.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
    	// Register for changes to the WALLPAPER_CHANGED event
		// Create a filter that will handle only this event
		IntentFilter wallpaperChangedFilter = new IntentFilter (Intent.ACTION_WALLPAPER_CHANGED);
		// Register it
		this.registerReceiver(wallpaperReceiver, wallpaperChangedFilter);

		// A category id that is already set is kept. Only -1 is looked up.
		if (this.categoryId == -1) {

			this.categoryId = CategoryHelper.getCategoryId(this);
			
		}

		// Set our title on the navigation bar
		setToolbarTitle(R.string.Gallery98095_activity_title);
		
		this.recycler = (RecyclerView) this.findViewById(R.id.recycler);

		if (this.recycler != null) {

			// Calculate layout mode dimensions
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			
			Display display = wm.getDefaultDisplay();

			// Start with a third of the shorter screen side
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
					
			// Calculate the number of columns (rounding up)
			columnCount =   display.getWidth() / thumbnailSize;
			if (columnCount < (double)display.getWidth() / thumbnailSize) {
				columnCount += 1;
			}

			// Now that we have the column count, recalculate the view size
			thumbnailSize = display.getWidth() / columnCount;

			this.recycler.setHasFixedSize(true);

			// If we're in a list mode we'll need the adapters
			switch (this.layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);	
					break;
			
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);	
					break;

				default:
					layoutManager = new LinearLayoutManager(this);	
					break;
			}

			recycler.setLayoutManager(layoutManager);
			// thumbnailSize must be computed before holders are created, because each
			// ThumbnailHolder sizes its image from it.
			this.adapter = new PhotoAdapter(this);

			if (layoutMode == 1) {
				// Spacing is added only in grid mode.
				recycler.addItemDecoration(new GridSpacingDecoration(this));
			}
			recycler.setAdapter(this.adapter);
		}

		// Show the content ad
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	}

	/**
	 * Handle the creation of the options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{   		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clean up resources to prevent memory leaks.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		
		// Unregister the wallpaper receiver
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Called when the user clicks on an item in the options menu
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Read the menu item selected
		switch (item.getItemId())
		{
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The user pressed the physical back button on their phone.
	 */
	public void onBackPressed ()
	{
		super.onBackPressed();
	}

	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Handle all application activity resuming, coming back into focus.
	 */
	protected void onResume()
	{
		super.onResume();
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * Sets the selected photo as wallpaper once the storage permission is granted.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 2:
				// grantResults is empty when the request is interrupted, and that counts as not
				// granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(selectedPosition);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Processing an item from the context menu. We handle all of the details
	 * of the specific item in a separate function.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
	   int menuItemIndex = item.getItemId();
	   // NO_POSITION means the holder had no adapter position.
	   if (menuItemIndex != RecyclerView.NO_POSITION) {
	       int groupId = item.getGroupId();

           switch (groupId) {
   	      	case 1:
   	      	{
				// Wallpaper menu item
   	      		if (wallpaperEnabled) {

					// These are the permissions we want.
					permissionRequestCode = 2;
					selectedPosition = menuItemIndex;

					// Check for whether this permission is set
					String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

					// Check for permission to write to external storage
					int hasPermission = ContextCompat.checkSelfPermission(this, permission);
					if (hasPermission != PackageManager.PERMISSION_GRANTED) {

						// If an explanation should be shown, show it first;
						// otherwise request the permission directly.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

							// Show an explanation to the user; the permission is
							// requested when the positive button is pressed.

							String message = getString(R.string.file_save_permission_request);

							DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
								// Handle which button clicked
								public void onClick(DialogInterface dialog, int button) {
									switch (button) {
										case DialogInterface.BUTTON_POSITIVE:
											// Only the positive button requests the permission.
											// The other button shares this listener and just
											// closes the dialog.
											ActivityCompat.requestPermissions(Gallery98095.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									}
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, clickListener)
									.setNegativeButton(android.R.string.cancel, clickListener);

							// Show the dialog
							builder.create().show();
						} else {
							// No explanation needed, we can request the permission.
							// Request it.
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					} else {
		   	      	    setAsWallpaper(selectedPosition);
					}
   	      		}
   	      		break;
   	      	}
   	      	
   	      	// Group 2 is consumed with no action.
   	      	case 2:
   	      		break;
   	      	
   	      	case 3:
   	      	{
   	      		if (shareEnabled) {

   	   		 		Intent intent = null;

   	   		 		if (shareEnabled) {
  	   		 	 		Intent shareIntent = new Intent(Intent.ACTION_SEND);
   	   				 	shareIntent.setType("image/jpeg");
   	   				 	
 	   				String path = getPhotoPath(menuItemIndex);
	   				if (!path.equals("")) { 	   				
	   					// The share Uri is the provider authority followed by the asset path. The
	   					// type is always image/jpeg, whatever the file's extension.
	   					Uri photoUri = Uri.parse("content://com.obrator.supercarsoundboardfree.provider.FileAssetProvider/" + path);
	   					shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
	   					intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
	   				}
   	   		 		}

	   		 		if (intent != null) {
	   		 			startActivity(intent);
	   		 		}
   	 			}
  	       		break;
   	      	}

            default:
                return super.onContextItemSelected(item);
           }

	       return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		/**
		 * Handle the receiving of the WALLPAPER_CHANGED event, which
		 * is fired after an image is set as wallpaper
		 */
		public final void onReceive (final Context context, final Intent intent) {
			// Changes from other sources arrive here too. They are ignored unless this activity
			// set a wallpaper.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}	
	}

    /**
     * Returns the class names of the possible parent activities.
     */
    public String [] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * This activity is not a detail activity.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether the parent activity can be reached, depending on the navigation style.
     */
    protected boolean isParentReachable()
    {
        // The parent can be reached only under the "material" navigation style.
        return navHelper.isReachable(this, "material");
    }

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
