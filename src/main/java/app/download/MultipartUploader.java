/*
 * Sends a file as one multipart/form-data POST whose body is a single form part. That part holds
 * either the whole file, when state is 0, or one slice at chunkIndex. prepare() must run before
 * upload() or cancel(), since it records the target and creates the HttpRequest. Its listener, on
 * event 5, deletes the file when deleteAfterUpload is set and state is 0 or equals chunkIndex.
 * Every event is then forwarded to the ProgressListener.
 */
package app.download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import java.io.UnsupportedEncodingException;

import app.util2.StringUtil;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

public class MultipartUploader {

	public static final String BOUNDARY = "---------------------------7dc3342271896";
	
	/**
	 * Closing delimiter wrapped in CRLFs that follows the file bytes; being ASCII, its char length
	 * equals its UTF-8 byte length, which buildBody relies on when sizing the buffer.
	 */
	public static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";
	public static final int CHUNK_SIZE = 1024;
	
	public String url;
	public int state;
	public int fileSize;
	public int chunkIndex;
	public int lastChunkSize;
	public String filePath;
	public String formName;
	public boolean deleteAfterUpload;
	public byte[] buffer;
	public ProgressListener listener;
	public HttpRequest http;
	
	/**
	 * Paths without an extension are sent with ".jpg" appended to the file name.
	 */
	private String getFileName() {
		String fileName = FILE.getName(filePath);
		if (StringUtil.isEmpty(FILE.getExt(filePath))) {
			fileName += ".jpg";
		}
		return fileName;
	}
	
	private void buildBody() {
		buffer = null;
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"" + formName + "\"; filename=\"" + getFileName() + "\"\r\n");
		sb.append("Content-Type: application/octet-stream\r\n");
		sb.append("\r\n");
		byte[] formBytes = null;
		try {
			formBytes = sb.toString().getBytes("utf-8");
		} catch (Exception e1) {
			return;
		}
		// State 0 sends fileSize bytes. A state equal to chunkIndex + 1 marks the final slice and
		// uses lastChunkSize. Otherwise CHUNK_SIZE is used, so at chunkIndex 2 bytes 2048 to 3071
		// are read.
		int chunkSize = CHUNK_SIZE;
		if (state == 0) {
			chunkSize = fileSize;
		} else if (state == chunkIndex + 1) {
			chunkSize = lastChunkSize;
		}
		buffer = new byte[formBytes.length + chunkSize + BOUNDARY_END.length()];
		int offset = 0;
		System.arraycopy(formBytes, 0, buffer, offset, formBytes.length);
		offset += formBytes.length;
		// A failed read leaves buffer null, so upload() returns without posting.
		if (!FILE.readData(filePath, chunkIndex*CHUNK_SIZE, chunkSize, buffer, offset)) {
			buffer = null;
			return;
		}
		offset += chunkSize;
		// Advanced only after a successful read, so the next call reads the following slice. The
		// listener's delete check compares state with this advanced value.
		chunkIndex ++;
		byte[] endBytes = null;
		try {
			endBytes = BOUNDARY_END.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		System.arraycopy(endBytes, 0, buffer, offset, endBytes.length);
	}
	
	public void prepare(final String filePath, final String url, final String formName, boolean deleteAfterUpload) {
		this.url = url;
		this.filePath = filePath;
		this.formName = formName;
		this.deleteAfterUpload = deleteAfterUpload;
		// The size is truncated to int, and state 0 uses it as the byte count to read.
		this.fileSize = (int) FILE.getSize(filePath);
		http = new HttpRequest();
		http.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest req, int event, Object data) {
				switch (event) {
				case 5:
					if (state == 0 || state == chunkIndex) {
						if (MultipartUploader.this.deleteAfterUpload) {
							FILE.delete(MultipartUploader.this.filePath);			
						}
					}
					break;
				default:
					break;
				}
				if (listener != null) {
					listener.onEvent(event, data);
				}
			}
		});
	}
	
	public void upload() {
		String reqUrl = "" + URL.appendURLParam(url);
		buildBody();
		if (buffer == null) 
			return ;
		// The header names the same BOUNDARY that delimits the body parts.
		http.addHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
		http.postBytes(reqUrl, buffer);
	}
	
	public void setListener(final ProgressListener listener) {
		this.listener = listener;
	}
	
	public void cancel() {
		http.cancel();
	}
}
