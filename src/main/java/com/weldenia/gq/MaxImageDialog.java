/*
 * Shows the image at a URL in a borderless dialog sized to the given width and height. The bitmap
 * arrives later through an asynchronous loader callback. A tap on the layout or the image posts
 * message 0 to a handler, which dismisses the dialog. Cancelling drops any queued message.
 */
package com.weldenia.gq;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weldenia.util.http.AsyncImageLoader;

@SuppressLint("HandlerLeak")
public class MaxImageDialog extends Dialog {
	private String url;
	private int width;
	private int height;
	private ImageView imageView;
	private DialogInterface.OnCancelListener cancelListener = 
            new DialogInterface.OnCancelListener() {  
        @Override  
        public void onCancel(DialogInterface dialog) {  
            // Drops any queued dismiss message, so one left over from a tap does nothing once
            // cancelling has closed the dialog.
            sendImageHandler.removeMessages(0);
        }  
    };
	
	public MaxImageDialog(Context context, int theme,String url,int width,int height) {
		super(context, theme);
		// Must run before init calls setContentView, because Android rejects window features
		// requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(true);
		this.url = url;
		this.width = width;
		this.height = height;
		init(context);
		this.setOnCancelListener(cancelListener);
	}

	private void init(Context context) {
		LinearLayout dialogLayout = (LinearLayout) View.inflate(context, R.layout.max_image_dialog, null);
		// Sizes the content to the width and height passed to the constructor, in pixels.
		LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(this.width, this.height); 
		this.setContentView(dialogLayout, layoutParams);  
		imageView = (ImageView) dialogLayout.findViewById(R.id.imageView);
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		asyncImageLoader.loadDrawable(url,
		new AsyncImageLoader.ImageCallback() {
		        @Override
//通过接口回掉，下载完图片之后，执行这个方法
		public void imageLoaded(Bitmap mBitmap, String imageUrl) {
		            // Runs once the download finishes; until then the ImageView shows whatever the
		            // layout gives it.
		            imageView.setImageBitmap(mBitmap);
		                           
		        }
		});
		dialogLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendImageHandler.sendEmptyMessage(0);
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendImageHandler.sendEmptyMessage(0);
			}
		});
	}
	/**
	 * Field initializers run before the constructor body, so this handler exists before init
	 * attaches the click listeners.
	 */
	Handler sendImageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Two quick taps can queue two messages; this check stops the second one from
				// dismissing an already closed dialog.
				if(MaxImageDialog.this.isShowing()){
					MaxImageDialog.this.dismiss();
				}
				break;
			default:
				if(MaxImageDialog.this.isShowing()){
					MaxImageDialog.this.dismiss();
				}
				break;
			}
		}
	};
}
