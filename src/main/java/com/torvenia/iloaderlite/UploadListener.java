package com.torvenia.iloaderlite;

/**
 * Reports upload progress: the percentage done (0 to 100), the expected total size in bytes
 * and the bytes transferred so far.
 */
public interface UploadListener {
	public void onProgressChanged(int progress, long size, long transferred);
}
