/*
 * A multipart HTTP entity that reports upload progress while it is being written. writeTo wraps
 * the destination in a CountingOutputStream, which counts the bytes passing through. That stream
 * calls the UploadListener once when it is created and then about once per 1% of the length given
 * to the constructor. setUploadListener therefore has to be called before writeTo, because the
 * counting stream calls the listener without checking for null.
 */
package com.torvenia.iloaderlite;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MultipartUploadEntity extends MultipartEntity {
	
	private CountingOutputStream outputStream_;
	private OutputStream lastOutputStream_;
	private long mLength = 0;
	private UploadListener mUploadListener = null;
	
	public MultipartUploadEntity(long length){
		super(HttpMultipartMode.BROWSER_COMPATIBLE);  
		mLength = length;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		// The wrapper is kept while the same stream is passed in, so its counts continue. A
		// different stream gets a new wrapper whose counts start at zero.
		if (lastOutputStream_ == null || lastOutputStream_ != outputStream) {
	      lastOutputStream_ = outputStream;
	      outputStream_ = new CountingOutputStream(outputStream);
	    }
	    super.writeTo(outputStream_);	
	}
	
	public void setUploadListener(UploadListener uploadListener) {
		mUploadListener = uploadListener;
	}
	
	private class CountingOutputStream extends FilterOutputStream {
		private long mBytesTransferred = 0;
		private long mUpdateCount = 0;
		private long mUpdateTrigger = 0;
		
		/**
		 * With a length of 250000 the trigger is round(2500.0) = 2500 bytes. With a length under
		 * 50 it rounds to 0, so every write reports.
		 */
		public CountingOutputStream(final OutputStream out) {
			super(out);
			//Trigger per 1% of the full file size to avoid excessive progress updates
			mUpdateTrigger = Math.round(mLength/100.0);
			setUploadProgress();  			  			    			            
		}
		
	  public void write(byte[] b, int off, int len) throws IOException { 	
	  	out.write(b, off, len);
	  	mBytesTransferred += len;
	  	// mUpdateCount sums the bytes since the last report. Once it reaches the trigger, the next
	  	// write reports progress and resets the count without adding its own length.
	  	if(mUpdateCount < mUpdateTrigger)
	  		mUpdateCount+=len;
	  	else
	  		setUploadProgress();  			  			    			            
	  }

	  public void write(int b) throws IOException {
	  		super.write(b);
	  		mBytesTransferred += 1;  		
	  		if(mUpdateCount < mUpdateTrigger)
	  			mUpdateCount+=1;
	  		else
	  			setUploadProgress();
	  }
	  
      private void setUploadProgress() {
    	  mUploadListener.onProgressChanged(getUploadProgress(), mLength, mBytesTransferred);
    	  mUpdateCount = 0;
      }

      private int getUploadProgress() {        	
          // For 125000 of 250000 bytes this gives round(50.0) = 50. Values above 100 are capped at
          // 100.
          int upload_progress = (int) Math.round((double) mBytesTransferred/mLength*100);    	  
    	  return upload_progress >= 100 ? 100 : upload_progress;
      }

	}

}
