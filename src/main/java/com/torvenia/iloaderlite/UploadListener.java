package com.torvenia.iloaderlite;

/**
 * Reports the index of the current upload and the amount transferred so far out of totalSize.
 */
public interface UploadListener {
	public void onProgressChanged(int currentUpload, long fileTransferred, long totalSize);
}
