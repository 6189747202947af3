/*
 * Shows a full-screen image ad in a dialog. start() runs ThreadAd, whose background step posts
 * screen metrics and an MD5-hashed device id to the server's ADController, reads a JSON array
 * reply, and downloads the ad image into the app cache unless a file with the same versioned name
 * is already there. onPostExecute then decodes that cached file into a dialog with a close button,
 * and tapping the image opens ADRedirectController through an ACTION_VIEW intent. ThreadAd's
 * fields carry user_id, adversting_name and saved_file_name from the background step to the UI
 * step, and the static dialog lets end() dismiss the latest dialog shown.
 */
package com.pelvotec.Presto.SDK;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ad {	
	Context mContext;
	// the ad server's address, for ADController and ADRedirectController
	public static String serverAddress = "http://192.168.0.6:8888";
	// the dialog currently shown, so that end() can dismiss it
	static Dialog dialog;
	
	public Ad(Context _context)
	{
		mContext = _context;
	}
	public void start()
	{
		// Each call starts a new task, and AsyncTask requires execute() on the main thread; the 0
		// is ignored because the constructor always resets count to 0.
		new ThreadAd(mContext, 0).execute();
	}

	public void end()
	{
		// dialog stays null until some task's onPostExecute has shown one, so end() before that
		// does nothing.
		if (dialog != null)
			dialog.dismiss();
	}
	
	/*
	 * Thread
	 */	
	private class ThreadAd extends AsyncTask<Integer, String, String>
	{
		private Context mContext;
		private Dialog dialog;
		/**
		 * Attempts made so far; doInBackground stops once it reaches 1.
		 */
		private int count;
		private String cachePath;
		private String user_id;
		private String adversting_name;
		/**
		 * For example, user_id "7", ad_url ending "/banner.png" and img_version "3" give
		 * "7_banner_3.png".
		 */
		private String saved_file_name; // it consists of user_id, original file name, img_version
		
		public ThreadAd(Context _context, int _count)
		{
			count = 0;
			cachePath = "";
			user_id = null;
			adversting_name = null;
			saved_file_name = null;
			
			mContext = _context;	
		}
		
		protected void onPreExecute() {
			// Get the path of the cache directory.
			cachePath = mContext.getCacheDir().getPath();	
			super.onPreExecute();
		}
		
		// on a background; gives the cached image's file name, or null when there is no ad to show
		protected String doInBackground(Integer... params) {			
			// max 1 times connect
			while(count < 1){
				try{
					// True is also returned when the reply had no ad_url; saved_file_name then
					// stays null and no dialog appears.
					if(ConnectToServer() == true){					
						return saved_file_name;
					}
					
					Thread.sleep(5000);
				}catch(Exception e){					
				}finally {
					count++;
				}
			}	
			
			return null;
		}
		
		// main thread
		protected void onPostExecute(String result) {
			// A null result means the attempt failed or there was no image to show.
			if (result == null)
				return;
			// Set the layout for the dialog
			RelativeLayout relativeLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			relativeLayout.setLayoutParams(lp);

			// close button setup
			Button closeButton = new Button(mContext);
			closeButton.setId(1);
			closeButton.setText("X");
			closeButton.setTextSize(20.0f);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
			closeButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			
			// Button setup
			Button descButton = new Button(mContext);
			descButton.setId(2);
			descButton.setText("중간 버튼 입니다");			
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
					, RelativeLayout.LayoutParams.WRAP_CONTENT);			
			// Places descButton under the close button by the id set above; the ids only need to
			// be distinct within this layout.
			lp1.addRule(RelativeLayout.BELOW, closeButton.getId());			
			descButton.setLayoutParams(lp1);
			
			// ImageView setup
			ImageView imageView = new ImageView(mContext);			
			// decodeFile returns null for a missing or undecodable file, and the ImageView then
			// shows nothing.
			Bitmap bm = BitmapFactory.decodeFile(cachePath + "/" + saved_file_name);
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);			
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("Presto", "ImageView Clicked");
					// Builds the same hashed id as ConnectToServer, so the click carries the
					// identifier sent with the ad request.
					String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
					String aid = android_id + "_" + Build.FINGERPRINT;
					
					String uuid = Utils.getMD5Hash(aid);
					String package_name = mContext.getPackageName();
					String os = "0";
					String country = Locale.getDefault().getCountry();
					
					// Only user_id and adversting_name, which come from the server reply, are
					// URI-encoded; the other values are inserted as they are.
					String endPoint = "?user_id="+Uri.encode(user_id)+"&"+"adversting_name="+Uri.encode(adversting_name)+"&"+"uuid="+uuid+"&"+"package_name="+package_name+"&"+"os="+os+"&"+"country="+country;
					String sendData = serverAddress+"/ADRedirectController"+endPoint;
					
					Intent nIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(sendData));
					mContext.startActivity(nIntent);
				}
			});
			
			
			// order matters: imageView first, then closeButton on top of it
			relativeLayout.addView(imageView);		
			relativeLayout.addView(closeButton);		
			
			// dialog setup
			dialog = new Dialog(mContext);
			// The task's own dialog field shadows the outer one, so the instance is published here
			// for end().
			Ad.dialog = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(relativeLayout);
			dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			dialog.show();
			
			// The listener captures the task's dialog field, so it always dismisses the dialog
			// this task created.
			closeButton.setOnClickListener(new Button.OnClickListener(){					
				public void onClick(View v){
					dialog.dismiss();
				}
			});
		}
		
		private boolean ConnectToServer(){
			try {
				//===== 1. Send device info =====//
				//========= device info ===========
				DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
				// screen resolution
				int width = metrics.widthPixels;
				int height = metrics.heightPixels;
				int densityDpi = metrics.densityDpi;			
				String orientation = "PORTRAIT";
				// Any orientation other than landscape, including undefined, is reported as
				// PORTRAIT.
				if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					orientation = "LANDSCAPE";
				}
				
				String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				String aid = android_id + "_" + Build.FINGERPRINT;			
				String uuid = Utils.getMD5Hash(aid);
				String package_name = mContext.getPackageName();
				String os = "0";
				String country = Locale.getDefault().getCountry();
				
				// Sent as a form-style body, for example
				// "width=1080&height=1920&densityDpi=480&orientation=PORTRAIT&uuid=...".
				String sendData = "width="+width+"&"+"height="+height+"&"+"densityDpi="+densityDpi+"&"
									+"orientation="+orientation+"&"+"uuid="+uuid+"&"+"package_name="+package_name+"&"+"os="+os+"&"+"country="+country;
				Log.i("Presto", "sendData = " + sendData);
				String strJson = ReceiveAdInfo(sendData);				
				Log.i("Presto", "ReceiveAdInfo = " + strJson);	
				// The reply is expected to be an array of objects, each holding the four string
				// keys read below; getString throws JSONException when one is missing.
				JSONArray mJsonArray = new JSONArray(strJson);
				
				String ad_url = "";
				String img_version = "";
				// Each row overwrites the previous values, so only the last row is used; an empty
				// array leaves ad_url empty and skips the download.
				for(int i=0; i<mJsonArray.length(); i++){
					JSONObject row = mJsonArray.getJSONObject(i);
					user_id = row.getString("user_id"); 
					adversting_name = row.getString("adversting_name");
					ad_url = row.getString("ad_url");
					img_version = row.getString("img_version");					
				}
				
				//===== 2. receive file ======//
				/*
				 * find file and if not, downloads
				 * and set file path.
				 */
				if(ad_url != null && !ad_url.isEmpty()) {
					// make download file name
					String ori_filename = ad_url.substring(ad_url.lastIndexOf("/")+1);
					// For "banner.png", dot is 6, ext becomes ".png" and the base name "banner";
					// with no dot, ext is empty.
					int dot = ori_filename.lastIndexOf(".");
					if (dot < 0)
						dot = ori_filename.length(); // no extension
					String ext = ori_filename.substring(dot);
					Log.i("Presto","file extension = "+ext);
					Log.i("Presto","file name = "+ori_filename);
					
					saved_file_name = user_id+"_"+ori_filename.substring(0, dot)+"_"+img_version+ext; 
					
					File file = new File(cachePath);
					// Matching the exact versioned name means a new img_version misses the cache
					// and forces a fresh download.
					if(searchAllFile(file) == false){
						// An empty message leaves the URL unchanged.
						if(DownloadFile(ad_url, "") == false) {
							Log.i("Presto", "DownloadFile = false");
							return false;
						}
					}
				}				
				return true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		private boolean DownloadFile(String fileURL, String message)
				throws MalformedURLException, FileNotFoundException, IOException {
			final int BUFFER_SIZE = 8192;
			URL url = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			File target = null;
			try {
				url = new URL(fileURL + message);
				conn = (HttpURLConnection) url.openConnection();
				
				conn.setRequestMethod("POST");
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setDoOutput(true);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Connection", "close");

				// 문서의 크기를 구함
				long filesize = conn.getContentLength();
				
				Log.i("Presto", "DownLoad filesize = "	+ filesize);
				// A length of -1, as with chunked replies, counts as a failed download.
				if (filesize < 0)
					return false;
	
				File cachedir = mContext.getCacheDir();				
				Log.i("Presto", "cachedir = " + cachedir);
				target = new File(cachedir, saved_file_name);
				// Rejects a saved_file_name that would resolve outside the cache directory, for
				// example one containing "../".
				if (!target.getCanonicalPath().startsWith(cachedir.getCanonicalPath() + File.separator))
					return false;
				fos = new FileOutputStream(target); // 지정된 이름으로 저장.
				
				is = conn.getInputStream();
				byte[] buffer = new byte[BUFFER_SIZE];

				int readn = 0;
				while (true) {
					readn = is.read(buffer);
					if (readn == -1) {
						break;
					}
					fos.write(buffer, 0, readn);
					fos.flush();
				}
				Log.i("Presto", "DownLoad Success_" + message);
			} catch (Exception e) {
				// A non-null fos means the target file was already created.
				if (fos != null)
					target.delete(); // a partial file must not pass for the cached image
				return false;
			} finally {
				if (conn != null)
					conn.disconnect();
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			}
			return true;
		}
		
		/*
		 * HttpURLConnection 을 이용해서 네트워크로 전송 후
		 * JSON 형태로 수신함
		 */
		private String ReceiveAdInfo(String message)
				throws MalformedURLException, FileNotFoundException, IOException {
			final int BUFFER_SIZE = 8192;
			URL url = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				url = new URL(serverAddress+"/ADController");
				conn = (HttpURLConnection) url.openConnection();

				conn.setRequestMethod("POST");
				conn.setConnectTimeout(2000);
				conn.setReadTimeout(2000);
				conn.setDoOutput(true);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestProperty("Connection", "close");
								
				//Send request
				OutputStream os = conn.getOutputStream();			
				// The request body is encoded as euc-kr.
				os.write(message.getBytes("euc-kr"));
				os.flush();
				os.close();			

				// 문서의 크기를 구함
				long filesize = conn.getContentLength();
				// The existing comment covers the unknown case; a known length sizes the buffer
				// exactly.
				if (filesize < 0)
					filesize = BUFFER_SIZE; // unknown (chunked or compressed): the buffer grows as read
				
				ByteArrayBuffer baf = new ByteArrayBuffer((int)filesize);
				is = conn.getInputStream();
				byte[] buf = new byte[BUFFER_SIZE];
				int read = 0;
				while ((read = is.read(buf)) != -1) {
					baf.append(buf, 0, read);
				}
				// The bytes are decoded with the platform default charset, not the euc-kr used for
				// the request.
				return new String(baf.toByteArray()); //JSON이나 TEXT형태 처리
			} catch (Exception e) {
				// Any failure yields null, which ConnectToServer then hands to the JSONArray
				// constructor.
				return null;
			} finally {
				if (conn != null)
					conn.disconnect();
				if (is != null)
					is.close();
			}
		}

		/**
		 * Copies inFileName to outFileName byte for byte in 1 KB chunks, printing and swallowing
		 * errors; it is not called anywhere in this class.
		 */
		private void CopyFile(String inFileName, String outFileName) {
		    File inputFile = new File(inFileName);   
		    File outputFile = new File(outFileName);
		    
		    int byteread = 0; 
		    InputStream in = null;
		    OutputStream out = null;
		    
		    try {
		        in = new FileInputStream(inputFile);
		        out = new FileOutputStream(outputFile);
		        
		        byte[ ] buf = new byte[1024];
		        // read returns -1 at end of stream, so the > 0 test stops there.
		        while ((byteread = in.read(buf)) > 0) {
		            out.write(buf, 0, byteread);
		        }
		        
		    } catch (Exception e) {
		    	e.printStackTrace();
		    } finally {
		    	try{
		    		if(in != null)in.close();
		    		// in is closed before out, and an IOException from the first close skips
		    		// closing out.
		    		if(out != null)out.close();
		    	}catch(IOException e){
		    		e.printStackTrace();
		        }
		    }
		}
	   
		/**
		 * Returns whether folder directly contains a file named saved_file_name; subfolders are
		 * not searched.
		 */
		public boolean searchAllFile(File folder) {
			File[] filesInFolder = folder.listFiles();
			// listFiles returns null when folder is not a directory or cannot be read, and this is
			// treated as not cached.
			if(filesInFolder == null) return false;
			
			for (File file : filesInFolder) {
				String filename;
				filename = file.getName();	
				if( filename.equals(saved_file_name) ) {
					Log.i("Presto", "File exists. " + file.getName());
					return true;
				}
			}
			
			return false;
		}		
	}
}
