package app.cards.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;

import app.task.CommentBaseTask;
import app.api.AppUtils;
import app.api.UriBitmapLoader;

import com.synera.cards.coral.R;
import com.synera.imagepickercropper.PickActivity;

import java.io.File;

public abstract class BaseChatFragment extends BaseCardFragment {
	
	/* 
	 * User Chat Input Field 
	 * - Text comment 
	 * - Sending image 
	 */
	protected UriBitmapLoader pickedImage = null;
	/**
	 * Filesystem path of an image taken from the picker result, a pasted file path or saved state;
	 * submitPost only uses it when pickedImage is null.
	 */
	protected String tempImagePath = null;

  public EditText commentText;
  public ImageButton sendButton;
  public ImageButton addImageButton;
  public Uri imageUri;
  /**
   * Thumbnail edge in pixels for pasted images, 38 dp scaled by density; at density 2.0 this is
   * 76.
   */
  private int imageSize;
  private ProgressDialog progressDialog;
  /**
   * Passed unchanged to sendComment; stays null unless setPostTask was called first.
   */
  private CommentBaseTask postTask;
  
  /**
   * A post is sent when an image is set or the text is non-empty. pickedImage takes precedence
   * over tempImagePath. The send button stays disabled until enableSend is called.
   */
  protected void submitPost() {
      String comment = null;
      boolean postable = false;
      Bundle bundle = new Bundle();
      comment = commentText.getText().toString();

      bundle.putString("card_id", cardId);
      bundle.putString("msg", comment);
      // Picks the image source in order: pickedImage, then tempImagePath, and only with neither
      // does the text decide. For example, empty text with tempImagePath "/sdcard/a.jpg" still
      // posts, with msg "".
      if (pickedImage == null) {
          if (tempImagePath == null) {
              postable = comment != null && comment.length() >= 1;
              bundle.putString("image", null);
          } else {
              bundle.putString("image", tempImagePath);
              postable = true;
          }
      } else {
          bundle.putString("image", pickedImage.getImagePath());
          postable = true;
      }
      if (postable) {
          // show() throws BadTokenException when the window is no longer valid, for example while
          // the activity is finishing; in either catch case the post still goes ahead below.
          try {
              progressDialog = new ProgressDialog(getContext());
              progressDialog.setMessage(getString(R.string.posting_progress));
              progressDialog.setIndeterminate(true);
              progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
              progressDialog.setCancelable(false);
              progressDialog.show();
          } catch (WindowManager.BadTokenException e1) {
              e1.printStackTrace();
          } catch (Exception e) {
              // Any other failure drops the dialog reference, so dismissProgressDialog has nothing
              // to act on.
              progressDialog = null;
          }

          // Disabled before the hand-off so repeated taps cannot queue a second post of the same
          // input.
          sendButton.setEnabled(false);
          this.sendComment(bundle, postTask);
      }
  }
  
  public void dismissProgressDialog() {
      // The reference is cleared after dismissing, so a second call does nothing.
      if (progressDialog != null) {
          if (progressDialog.isShowing()) {
              progressDialog.dismiss();
          }
          progressDialog = null;
      }
  }
  
  public void enableSend() {
      sendButton.setEnabled(true);
  }
  
  public void clearInput() {
	   // FIXME Close keyboard
	 	commentText.setText("");

	  commentText.setText("");
      // Puts the camera icon back in place of the thumbnail and forgets both image sources, so the
      // next submitPost depends on text alone; the image files themselves are not deleted here.
      addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_holo_light, null));
      pickedImage=null;
      tempImagePath=null;
  }
  
  public void resetInput() {
	  commentText.setText("");
      addImageButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_holo_light, null));
      pickedImage=null;
      tempImagePath=null;
      InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
  }
  
  
  protected void setPostTask(CommentBaseTask postTask) {
      this.postTask = postTask;
  }
  
  protected void pickImage() {
      InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      Intent intent = new Intent(context, PickActivity.class);
      // This request code must equal the one onActivityResult tests, or the picked image is
      // ignored.
      startActivityForResult(intent, 1762);
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
      Log.d("mymy cardhome fragment activityresult", requestCode+";"+resultCode);
      if (requestCode == 1762) {

          // On success, the returned URI's path becomes the image. On cancel, the image is cleared
          // and sending stays enabled only if there is text. Either way a restored image goes.
          pickedImage = null;
          if (resultCode == Activity.RESULT_OK) {
              imageUri = data.getData();

              // With a null URI the previous tempImagePath is kept, and the button is still
              // enabled below.
              if(imageUri != null ){
	              File imgFile = new  File(imageUri.getPath());
	              Glide.with(this).load(imgFile).into(addImageButton);
	              // The URI's path component is used directly as a filesystem path, the same form
	              // submitPost sends as the image.
	              tempImagePath = imageUri.getPath();
              }
              sendButton.setEnabled(true);
          }else{
          	// On cancel the button follows the text alone, because the attachment is being
          	// cleared.
          	sendButton.setEnabled(commentText.getText().toString().length() > 0);
              tempImagePath = null;
              addImageButton.setImageResource(R.drawable.ic_camera_holo_light);
              imageUri = null;
          }
      }
  }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("mymy cardhome oncreateview", "oncreateview");
    	View v;
        v = super.onCreateView(inflater, container, savedInstanceState);

        // Computed before the text watcher is added, because the watcher scales pasted images to
        // this size.
        imageSize =  (int)(density * 38.0f);

    	//load the view to components
    	commentText = v.findViewById(R.id.msg_comment_text);
    	sendButton = v.findViewById(R.id.msg_send_button);
    	addImageButton = v.findViewById(R.id.msg_add_image);
    	// Set send button state
    	sendButton.setEnabled(commentText.getText().toString().length() > 0);

        // Add listener to comment's EditText
    	commentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            	/** detect pasting image file  **/

                String text = commentText.getText().toString();
                // && binds tighter than ||, so sending is enabled when the text is non-empty or
                // tempImagePath is set; pickedImage is not considered.
                sendButton.setEnabled(commentText.getText() != null && text.length() > 0 || tempImagePath !=null);
                if(text.startsWith("file")){
                	String tmpPath = text.replace("file:///", "/");
                 File tmpFile = new File(tmpPath);
                 if(tmpFile.exists()){
                     tempImagePath = tmpPath;

					 addImageButton.setImageBitmap(UriBitmapLoader.decodeScaled(tempImagePath, imageSize));
                     if(pickedImage != null){
                         // A pasted image replaces a picked one, so the picked file is deleted
                         // before the reference is dropped.
                         AppUtils.deleteFile(pickedImage.getFile());
                     }
                     pickedImage = null;
                     // Clearing the field runs afterTextChanged again with empty text;
                     // tempImagePath is already set, so the button stays enabled and the "file"
                     // branch is skipped.
                     commentText.setText("");
                 }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });
		
		   /** get saved instance **/
        if (savedInstanceState != null) {
            // This key is written by onSaveInstanceState from pickedImage.toString(); the loader
            // is rebuilt from that string and its bitmap is shown at once.
            String temp = savedInstanceState.getString("currentImageUri");
            Log.d("mymy save cardhome uri:", String.valueOf(temp));
            if (temp != null) {
                UriBitmapLoader upload = new UriBitmapLoader(context, temp);
                addImageButton.setImageBitmap(upload.getBitmap());
                pickedImage = upload;
            }

            // This key must match the one used in onSaveInstanceState character for character, or
            // the path is lost on recreation.
            temp = savedInstanceState.getString("currrentTempImage");
            tempImagePath = temp;
			 if (tempImagePath != null) {
				 Glide.with(this).load(new File(tempImagePath)).into(addImageButton);
			 }
        }else{
            Log.d("mymy save cardhome save", "null");
		}

        Handler handler = new Handler();

        return v;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        String imageString;
        Log.d("mymy cardhome onsave", "yo");
        if (pickedImage != null) {
            imageString = pickedImage.toString();
            savedInstanceState.putString("currentImageUri", imageString);
            Log.d("mymy cardhome onsave1", imageString);
        } else {
            Log.d("mymy cardhome onsave1", "null");
            savedInstanceState.putString("currentImageUri", null);
        }
        // With no tempImagePath the key is not written at all, so the restore in onCreateView
        // reads null.
        if (tempImagePath != null) {
            Log.d("mymy cardhome onsave2", tempImagePath);
            savedInstanceState.putString("currrentTempImage", tempImagePath);
        }else{
            Log.d("mymy cardhome onsave2", "null");
        }
        super.onSaveInstanceState(savedInstanceState);
    }

}
