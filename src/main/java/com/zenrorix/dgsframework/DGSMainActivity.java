/*
 * Keeps a local copy of a web app in sync with a server manifest and then loads its index.html
 * into the Cordova view. On start, checkVersionAndRun reads the locally saved manifest, downloads
 * the server manifest into a temp folder, and compares the two "ver" values. If they differ, or a
 * listed file is missing locally, DownloadResource fetches every listed file with a progress
 * dialog and then starts the page. The activity's fields are shared between the UI thread and the
 * AsyncTask background threads that run the download callbacks. Any failure goes through
 * errorHtml, which falls back to an existing local copy or shows a closing alert.
 */
package com.zenrorix.dgsframework;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGSMainActivity extends CordovaActivity 
{
	public static final String SERVER_JSON	 = "http://203.0.113.10/mobile/e_CRM.json";
	/**
	 * Milliseconds used for both the connect timeout and the read timeout of every download.
	 */
	public static int TIMEOUT_VALUE=5000; 
	
	
	/**
	 * Version string from the local manifest; it stays empty when no local manifest could be read,
	 * so any non-empty server version differs from it.
	 */
	String mHtml_VER = "";	
	/**
	 * Base URL that resource names from the manifest are appended to; it is overwritten by the
	 * server manifest's "root" before a full download.
	 */
	String mServerRoot = "";	
	
    /**
     * Private app folder plus "/www"; every downloaded file and the local manifest live under it.
     */
    String mLocalRootPath;
    View v;    
        
    /**
     * Count of resource downloads still outstanding; each success decrements it, and reaching zero
     * ends the batch.
     */
    int mDownloadCnt = 0;
    /**
     * Makes errorHtml act only on its first call, so several failing downloads produce a single
     * fallback or alert.
     */
    boolean mErrorFlag = false;
    
    // progress dialog
    ProgressDialog mProgress = null;
    /**
     * Progress position and maximum; the maximum must be set before showProgressDlg reads it.
     */
    int mProgressCur = 0;
    int mProgressMax = 0;
    /**
     * Created by showProgressDlg on the UI thread; it is null when no dialog is showing, which is
     * why every sender checks it.
     */
    Handler handlerProgress = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Cordova's init creates appView, which startHtml later needs; it is skipped if the view
        // already exists.
        if(appView == null)
        	init();
        
        keepRunning = preferences.getBoolean("KeepRunning", true);
        
        // getDir creates the "database" folder if needed, so the derived root path has an existing
        // parent.
        mLocalRootPath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        mLocalRootPath += "/www";
    
        // Starts the asynchronous check; the page is loaded later by a download callback or by
        // errorHtml, not here.
        checkVersionAndRun();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    // ****************************************************
    // START
    // ****************************************************
    public void startHtml()
    {
        // Loads the locally stored copy of the app, so this works only after index.html exists
        // under the root path.
        String url = "file://" + mLocalRootPath + "/index.html";
        appView.loadUrlIntoView(url, true);
    }

    // ****************************************************
    // ERROR
    // ****************************************************
    public void errorMsg()
    {
		// Builds a non-cancelable alert whose only button finishes the activity, so the user
		// cannot dismiss it and keep an empty view.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("오류")
				.setMessage("네트워크 오류로 인해 앱을 종료 합니다.")
				.setCancelable(false)
				.setPositiveButton("확인",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								DGSMainActivity.this.finish();
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();
    }
    
    
    public void errorHtml()
    {
    	if(!mErrorFlag)
    	{
    		mErrorFlag = true;
    		// Message 0 tells the progress handler to dismiss the dialog, so a failed download
    		// does not leave it on screen.
    		if(handlerProgress != null)
    			handlerProgress.sendEmptyMessage(0);
    		
	        // An existing index.html from an earlier successful sync is used as an offline
	        // fallback.
	        String startHtml = mLocalRootPath + "/index.html";
	        File file = new File(startHtml);
	        if (file.exists())
	        {
	            //run WWW application
	            startHtml();
	        }
	        else
	        {
				// errorHtml can be reached from a background download thread, so the dialog is
				// built on the UI thread.
				this.runOnUiThread(new Runnable() {
					public void run() {
						errorMsg();
					}
				});
	        }
    	}
    }
    
    
    
    
    // ****************************************************
    // CHECK VERSION
    // ****************************************************
    public String getLocalJSONFileName()
    {
    	// The server manifest is copied here only after a full download completes, so its version
    	// marks the files actually present.
    	return mLocalRootPath + "/Index.json";
    }
    
    public void checkVersionAndRun()
    {

	    String sInfoJSON= getLocalJSONFileName(); 
	
	    // Reset first so that a missing or unreadable local manifest forces the versions to
	    // differ.
	    mHtml_VER = "";
	    File file = new File(sInfoJSON);
	    if (file.exists())
	    {
	    	try {
		    	JSONObject json = getJSONObject(sInfoJSON);
				mHtml_VER = json.getString("ver");
				mServerRoot = json.getString("root");
		        
		    } 
		    catch (Exception e) {
		    	// getJSONObject returns null on failure, so the resulting exception lands here and
		    	// also leaves the version empty.
		    	mHtml_VER = "";
		    }
	    }
	    
	    // The server manifest goes into a "temp" subfolder so it does not overwrite the local
	    // manifest before the resources arrive.
	    String localPath_tmp = mLocalRootPath;
	    localPath_tmp += "/temp";
	    
	    // json download server
	    String serverJSON = getIntent().hasExtra("ServerJSON") ? getIntent().getStringExtra("ServerJSON") : SERVER_JSON;
	    
	    
	    String serverJSON_root = serverJSON.substring(0, serverJSON.lastIndexOf("/"));
	    DownloadFileFromURL downloadThread = new DownloadFileFromURL(
	    		new DownloadCallback() {
	    			// Runs on the download's background thread with the local path of the
	    			// downloaded server manifest.
	    			public void callback(final String fileName) {
	    				//start downloading files...
	    		    	try {
							JSONObject json = getJSONObject(fileName);
							String new_ver = json.getString("ver");
							// For example, local "1.0" and server "1.1" trigger a full download,
							// while equal versions only check that the files exist.
							if(!mHtml_VER.equals(new_ver) )
							{
						        //download resources
								// after downloading copy new json
						        mServerRoot = json.getString("root");
						        
						        (new DownloadResource(
					        		new DownloadCallback() {
					        			// Called after the last resource succeeds, so the local
					        			// manifest is updated only when every file has downloaded.
					        			public void callback(String fileName) {
					        				//callback-> run
					        				copyFile(fileName, getLocalJSONFileName());
					        			}
					        		}
					        		, fileName)
					        	).download(json);
							}
							else
							{
								try
								{
									// Equal versions can still mean an incomplete folder; one
									// missing file triggers a download of the whole list without
									// replacing the manifest.
									boolean checkOK = true;
								    JSONArray files = json.getJSONArray("files");
							        for(int i = 0 ; i < files.length() ; i++)
							        {
							        	// check that every file exists locally
							        	String sFileName = files.getString(i);
							        	
										File file = new File(mLocalRootPath + "/" + sFileName);
										if (!file.exists())
										{
											checkOK = false;
											break;
										}	        	
							        }
							        if(checkOK)
							        	startHtml();
							        else
							        	(new DownloadResource()).download(json);
								}
								catch(JSONException e)
								{
									Log.e("ERROR2", e.getMessage());
									errorHtml();
								}
						        catch (Exception e)
						        {
						            Log.e("ERROR2", e.getMessage());
						            errorHtml();
						        }
							}
			        	}
						catch (JSONException e) {
			            	Log.e("ERROR2", e.getMessage());
			            	errorHtml();
			        	}
				        catch (Exception e)
				        {
				            Log.e("ERROR2", e.getMessage());
				            errorHtml();
				        }
	    			}
	    		}
	        	, new DownloadCallback() {
	    			// Receives the exception message when the manifest download fails.
	    			public void callback(String errorMsg) {
	    	        	Log.e("ERROR2", errorMsg);
	    	        	errorHtml();
	    			}
	    		});
	    
	    // Argument order matters: doInBackground reads the URL, the local base folder and the
	    // server root as f_url[0], [1] and [2].
	    downloadThread.execute(serverJSON, localPath_tmp, serverJSON_root);	    
    }
    

    // ****************************************************
    // DOWNLOAD FROM SERVER
    // ****************************************************
    //download file FROM URL
    public interface DownloadCallback {
		public void callback(String fileName);
	}
    
    /**
     * Downloads one URL into a file under a base folder and reports the result by calling one of
     * its two callbacks from the background thread.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
    	private DownloadCallback successCallback;
		private DownloadCallback errorCallback;
    	DownloadFileFromURL(DownloadCallback _successCallback, DownloadCallback _errorCallback)
    	{
    		successCallback = _successCallback;
    		errorCallback = _errorCallback;
    	}
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        
        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            try {
            	String serverUrl = f_url[0];
            	String localPath = f_url[1];
            	String serverRoot = f_url[2];
            	File baseFolder = new File(localPath);
            	
            	
            	
            	// get path & file name
            	int rootIndex = serverRoot.length();
            	// Removes the root and its trailing slash, e.g. root "R" and URL "R/css/a.css"
            	// give "css/a.css", which then splits into subPath "css" and fileName "a.css".
            	String subUrl = serverUrl.substring(rootIndex + 1, serverUrl.length());
            	int fileIndex = subUrl.lastIndexOf("/");
            	String fileName, subPath;
            	if(fileIndex > 0)
            	{//File name & path
            		fileName = subUrl.substring(fileIndex + 1);
            		subPath = subUrl.substring(0, fileIndex);
            		localPath += "/" + subPath;
            	}
            	else
            	{//File name only
            		fileName = subUrl;
            	}
            	
            	// local path
            	File folder = new File(localPath);
            	
            	// local file
            	File localFile = new File(folder, fileName);
            	// Canonical paths resolve ".." segments, so a manifest entry such as "../x" that
            	// would land outside the base folder is rejected before anything is written.
            	if(!isInsideFolder(baseFolder, localFile))
            		throw new IOException("Invalid file path: " + subUrl);
            	
            	if(folder.exists() == false)
            		folder.mkdirs();

                
            	
                // Create a URL for the desired page
                URL url = new URL(serverUrl);

                URLConnection connection = url.openConnection();
                
                // Without these limits a stalled server could keep the task, and therefore the
                // batch count, waiting indefinitely.
                connection.setConnectTimeout(TIMEOUT_VALUE); 
                connection.setReadTimeout(TIMEOUT_VALUE); 
                
                connection.connect();

                // download the file
                try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(localFile)) {

                byte data[] = new byte[1024];

                int count;
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                }
                
                // Reached only after the streams are closed, so the callback sees a complete file
                // at this path.
                successCallback.callback(localPath + "/" + fileName);
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                // Any failure, including the path check, reaches the error callback instead of the
                // success one.
                errorCallback.callback(e.getMessage());
            }

            // The result is unused; callbacks carry the outcome, and onPostExecute does nothing.
            return null;
        }

        private boolean isInsideFolder(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The separator is appended so that a sibling such as "wwwX" does not pass as being
            // inside "www".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        }

        protected void onProgressUpdate(String... progress) {
       }

        @Override
        protected void onPostExecute(String file_url) {
        }

    }

    
    // ****************************************************
    // JSON / FILE UTILITIES
    // ****************************************************
    //GET JSON
	static JSONObject getJSONObject(String fileName)
	{
		// Null is returned on any read or parse error, so callers must expect null.
		JSONObject jResult;
        try {
            byte data[] = new byte[1024];

            try (InputStream input = new FileInputStream(fileName)) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int count;
            while ((count = input.read(data)) != -1) {
                buffer.write(data, 0, count);
            }
            
        	// Bytes are decoded with the platform default charset after the whole file has been
        	// buffered.
        	jResult = new JSONObject(new String(buffer.toByteArray()));
            }
		}
		catch(JSONException e) {
	    	Log.e("ERROR2", e.getMessage());
	    	jResult = null;
		} catch (Exception e)
        {
            Log.e("ERROR2", e.getMessage());
            jResult = null;
        }

		
		return jResult;
	}
	
	//COPY FILE
	public static void copyFile(String src, String dest)
	{
		// Errors are only printed, so a failed copy leaves the old manifest and the caller is not
		// told.
		try (FileInputStream fin = new FileInputStream(src);
		    FileOutputStream fout = new FileOutputStream(dest)) {
		 
		    FileChannel inc = fin.getChannel();
		    FileChannel outc = fout.getChannel();
		 
		    // Copies the whole source from offset 0 over any existing destination content.
		    inc.transferTo(0, inc.size(), outc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Downloads every file listed in a manifest and, once all have succeeded, runs the optional
     * callback and starts the page.
     */
    class DownloadResource
    {
    	private DownloadCallback successCallback = null;
    	private String result_fileName;
    	DownloadResource() {}
    	/**
    	 * fileName is the downloaded manifest path handed back to the callback; the no-argument
    	 * form has no callback and only starts the page.
    	 */
    	DownloadResource(DownloadCallback _successCallback, String fileName)
    	{
    		successCallback = _successCallback;
    		result_fileName = fileName;
    	}
    	
    	public void download(JSONObject json)
    	{
    		try {
			    JSONArray files = json.getJSONArray("files");
			    // With an empty list the counter starts at zero and no task is launched, so
			    // neither the callback nor startHtml runs from here.
			    mDownloadCnt = files.length();
			    
		        mProgressMax = files.length();
			    
			    // Blocks until the dialog and handlerProgress exist on the UI thread, so the first
			    // completions can already report progress.
			    showProgressDlgRun();
			    
		        for(int i = 0 ; i < files.length() ; i++)
		        {
		        	//save files
		        	String sFileName = files.getString(i);
		        	// Entries are relative to mServerRoot, and the same root is passed below so
		        	// the local subfolders mirror the server paths.
		        	String serverFile = mServerRoot + "/" + sFileName;
		        	
		        	DownloadFileFromURL downloadThread = new DownloadFileFromURL(
		        		new DownloadCallback() {
		        			public void callback(String fileName) {
		        				// With AsyncTask's default serial executor these tasks run one at
		        				// a time, so the counter is updated by one callback at a time.
		        				mDownloadCnt--;
		        				
		        				mProgressCur++;
		        				if(handlerProgress != null)
		        					handlerProgress.sendEmptyMessage(1);
		        				
		        				// Zero means every file has succeeded; a failed file never
		        				// decrements, so the batch does not finish after an error.
		        				if(mDownloadCnt == 0)
		        				{//End
		        					if(handlerProgress != null)
		        					{
	        							// The 500 ms delay lets the final progress value show
	        							// before message 0 dismisses the dialog.
	        							handlerProgress.postDelayed(
        									new Runnable() {
	        									public void run() {
			        								handlerProgress.sendEmptyMessage(0);        										
        									}}, 500);
		        					}
		        					
		        					//callback-> run
		        					if(successCallback != null)
				        				successCallback.callback(result_fileName);
				        			// Runs after the manifest copy, so the saved version matches
				        			// the files before the page opens.
				        			startHtml();
		        				}
		        				
		        			}
		        		}
		        		, new DownloadCallback()
		        		{
		        			// The first failure dismisses the dialog and falls back; later
		        			// failures are ignored through mErrorFlag.
		        			public void callback(String errorMsg)
		        			{
		        				 Log.e("ERROR2", errorMsg);
		        				 errorHtml();
		        			}
		        		});
		        	
		        	// The base folder is the app root, so isInsideFolder keeps each file inside
		        	// it.
		        	downloadThread.execute(serverFile, mLocalRootPath, mServerRoot);
		        }    				
		    } 
			catch (JSONException e) {
	        	Log.e("ERROR2", e.getMessage());
	        	errorHtml();
	    	}
	        catch (Exception e)
	        {
	            Log.e("ERROR2", e.getMessage());
	        	errorHtml();
	        }    		
    	}
    	
    }


    
    
    // ****************************************************
    // Progress dialog
    // ****************************************************
    public void showProgressDlg()
    {
    	// Resets the position because each batch counts from zero up to mProgressMax.
    	mProgressCur = 0;
    	
    	// not cancelable
		mProgress = new ProgressDialog(this);
		mProgress.setCancelable(false);
		mProgress.setMessage("리소스 다운로드...");
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setProgress(0);
		mProgress.setMax(mProgressMax);
		mProgress.show();
		// Created on the UI thread, so progress messages sent from background threads are handled
		// on the UI thread.
		handlerProgress = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mProgress != null) {
					// Message 1 updates the bar; any other value dismisses it and clears both
					// references, after which senders skip their null checks.
					if (msg.what == 1) {
						// Here you change the progressbar
						mProgress.setProgress(mProgressCur);
					} else {
						mProgress.dismiss();
						mProgress = null;
						handlerProgress = null;
					}
				}
			}
		};
    	
    }
    
    /**
     * Runs showProgressDlg on the UI thread and waits for it; if already on the UI thread,
     * runOnUiThread runs it at once and get returns immediately.
     */
    public void showProgressDlgRun() throws Exception
    {
        // the downloads report to handlerProgress: wait until the dialog has made it
        FutureTask<Void> show = new FutureTask<Void>(new Runnable()
        {
            public void run()
            {
            	showProgressDlg();
        	}
        }, null);
        this.runOnUiThread(show);
        // get also rethrows any exception from showProgressDlg, which DownloadResource.download
        // catches and sends to errorHtml.
        show.get();
    }    
    
}
