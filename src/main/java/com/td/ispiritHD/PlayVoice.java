/*
 * Downloads a voice-message attachment from the server, saves it to external storage and plays it
 * back. getvoicefile posts the session and attachment fields to the server's down.php, writes the
 * response body into a per-app voice folder and returns the local path. play then hands that path
 * to a MediaPlayer. The one shared MediaPlayer field is replaced on each play and only paused by
 * stop.
 */
package com.td.ispiritHD;

import android.media.MediaPlayer;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PlayVoice {

	private MediaPlayer mp;
	
	public static String FirstFolder="TongDa";
	public static String SecondFolder="MessageVoice";
	
	/**
	 * Computed once when the class loads, e.g. <external storage>/TongDa/, and VOICE_PATH adds
	 * MessageVoice/ beneath it.
	 */
	private final static String ROOT_PATH = Environment.getExternalStorageDirectory() + File.separator+FirstFolder+ File.separator;
	private final static String VOICE_PATH = ROOT_PATH +SecondFolder + File.separator;

	/** Plays a file that getvoicefile returned, in place of the one before. */
	public void play(String path) throws IOException
	{
		// Only one player exists at a time; the old one is released before it is replaced so its
		// resources are freed.
		if (mp != null) mp.release();
		mp = new MediaPlayer();
		mp.setDataSource(path);
		// prepare is synchronous, so play blocks until the file is ready.
		mp.prepare();
		mp.start();
	}
	public void stop()
	{
		// The player is paused, not released; it is freed on the next play call.
		if (mp != null) mp.pause();
	
	}
	public String getvoicefile(String attachment_id,String attachment_name,String Psession,String url) throws Exception
	{
		InputStream istream = null;
		 // The url parameter is the server base; the download endpoint is appended to it.
		 String downloadURI = url+"/ispirit/im/down.php";
			HttpPost request = new HttpPost(downloadURI);
			List <NameValuePair> params = new ArrayList <NameValuePair>();
	         params.add(new BasicNameValuePair("P", Psession));
	         params.add(new BasicNameValuePair("ATTACHMENT_ID", attachment_id));
	         params.add(new BasicNameValuePair("ATTACHMENT_NAME", attachment_name));
	         
				
			 try {


					// Encoding the form as UTF-8 keeps non-ASCII attachment names intact.
					HttpEntity formEntity = new UrlEncodedFormEntity(params, "UTF-8");
					request.setEntity(formEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(request);
				    
					// Any status other than 200 throws, so istream is non-null past this block.
					if(httpResponse.getStatusLine().getStatusCode()==200)
					{
					HttpEntity httpEntity=httpResponse.getEntity();
					istream=httpEntity.getContent();
					}
					else throw new IOException("Download failed: " + httpResponse.getStatusLine());

				} catch (Exception e) {e.printStackTrace();
					throw e;
				}
				
			 File tongdaroot = new File(ROOT_PATH);
			 // mkdir makes only one level, so the root folder is created before the voice folder
			 // inside it.
			 if(!tongdaroot.exists()) 
			  {//若是目录不存在,则创建目录
			   tongdaroot.mkdir();
			  } 
			 
			 File audioRecPath = new File(VOICE_PATH);
			 if(!audioRecPath.exists()) 
			  {//若是目录不存在,则创建目录
				 audioRecPath.mkdir();
			  } 
			 File file= new File(audioRecPath.getPath()+"/"+attachment_name);
			 String voiceDir = audioRecPath.getCanonicalPath() + File.separator;
			 // Comparing canonical paths rejects names such as "../x" that resolve outside the
			 // voice folder. The trailing separator stops a sibling such as MessageVoiceX from
			 // passing the prefix test.
			 if (!file.getCanonicalPath().startsWith(voiceDir)) {
				 throw new IOException("Invalid attachment name: " + attachment_name);
			 }
			 try {
				 // If the file already exists, the FileOutputStream below overwrites it.
				 file.createNewFile();   
				 // The whole body is buffered in memory before anything is written.
				 byte[] bytes=ReadInputStream(istream);
				FileOutputStream fileOutputStream=new FileOutputStream(file);
				 try {
				 fileOutputStream.write(bytes);
				 } finally {
				 fileOutputStream.close();
				 }
				 // ReadInputStream has already closed this stream.
				 istream.close();
			 } catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
             
    		return file.getPath();
			
	}
	
	/**
	 * 从输入流中读取数据
	 */
	public static byte[] ReadInputStream(InputStream inputStream) throws Exception {
		// Copies the stream in 1024-byte chunks until read returns -1; for example, 2500 bytes
		// arrive as 1024, 1024 and 452. The input stream is closed before the bytes are returned.
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			outstream.write(buffer, 0, len);
		}
		inputStream.close();
		return outstream.toByteArray();
	}
	
}
