/*
 * Copies the entries the user selected in SearchActivity's list into a folder for one file type
 * under the recovery path, on an AsyncTask worker thread. doInBackground runs recovery and then
 * calls recovery_finish on the activity. Each selected entry goes to recoverImage when type is 1
 * and to recoveryFile otherwise. Both pick an unused destination name, copy the bytes through
 * transferAll and return success, which adds to SearchActivity.succ_num while a percentage goes to
 * the activity. Images are also inserted into the MediaStore.
 */
package com.ralvanix.datarecovery;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import com.ralvanix.datarecovery.google.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Recovery extends AsyncTask{
	private SearchActivity activity;
	private int type = 1;
	/**
	 * Indexed by type, so type must lie in 1..9 to choose the folder name's string resource.
	 */
	public static int[] typeNames = {
			0, // index 0 unused
			R.string.type_image,
			R.string.type_music,
			R.string.type_movice,
			R.string.type_word,
			R.string.type_excel,
			R.string.type_ppt,
			R.string.type_text,
			R.string.type_zip,
			R.string.type_pdf
			};
	public Recovery(SearchActivity act,int t){
		activity = act;
		type = t;
	}
	@Override
	protected Object doInBackground(Object... params) {
		recovery();
		activity.recovery_finish();
		return null;
	}
	private void recovery(){
		ArrayList<DataStruct> list = activity.getList();
		String recovery = activity.getRecoverPath()+"/"+activity.getResources().getString(typeNames[type])+"/";
		File d = new File(recovery);
		if(d != null && d.exists() == false)
			d.mkdirs();

		// all is a float so that current/all divides as a fraction. For example, with 3 entries
		// selected the second reports floor(2/3*100) = 66. With none selected the second loop
		// never calls updateRecoveryProcess, so all is never a divisor.
		float all = 0;
		SearchActivity.succ_num = 0;
		for(int i=0;i<list.size();i++){
			if(list.get(i).select == true){
				all++;
			}
		}
		float current=0;
		for(int i=0;i<list.size();i++){
			DataStruct data = list.get(i);
			if(data.select == false)
				continue;
			boolean succ;
			if(type == 1)
				succ = recoverImage(data.path,data.name,recovery);
			else
				succ = recoveryFile(data.path,data.name,recovery);
			if(succ){
				SearchActivity.succ_num++;
			}else{
				// After a failed entry the thread sleeps for 100 to 2099 ms, because the cast
				// truncates a value in [100, 2100).
				int sl = (int) (Math.random()*2000 + 100);
				SystemClock.sleep(sl);
			}

			current++;
			activity.updateRecoveryProcess((int) Math.floor(current/all*100));
		}

	}
	/**
	 * One transfer may move fewer bytes than asked for, so it goes on until all are copied or
	 * nothing more moves. True when every byte was copied.
	 */
	private static boolean transferAll(FileChannel in, FileChannel out) throws IOException {
		long size = in.size(), done = 0, n;
		while(done < size && (n = in.transferTo(done, size - done, out)) > 0)
			done += n;
		return done == size;
	}
	private boolean recoveryFile(String path,String filename,String recovery_path){
		// ext is the lowercased text after the last dot and name is the text before it, so
		// "Report.DOCX" is written as "Report.docx".
		int index = filename.lastIndexOf(".");
		String ext = filename.substring(index + 1).toLowerCase();
		String name = filename.substring(0,index);
		File file = new File(path+"/"+filename);
		boolean succ = true;
		if(file.exists() == false){
			succ = false;
		}else{
			File dest_file = new File(recovery_path+"/"+name+"."+ext);
			if(dest_file.exists() == true){
				String nname = name;

				File f = dest_file;
				int i=1;
				// Numbers are appended to the base name until one is free: "a.txt", then "a1.txt",
				// then "a2.txt".
				while(f.exists() == true){
					nname = name+i;
					f = new File(recovery_path+"/"+nname+"."+ext);
					i++;
				}

				dest_file = f;
				name = nname+"."+ext;
			}


			try (
				// 打开指定文件对应的输入流
				FileInputStream fis = new FileInputStream(file);
				// 打开指定文件对应的输出流
				FileOutputStream fos = new FileOutputStream(dest_file))
			{
				FileChannel channelIn = fis.getChannel();
				FileChannel channelOut = fos.getChannel();
				// A short copy makes succ false. The streams themselves are closed by
				// try-with-resources.
				boolean copied = transferAll(channelIn, channelOut);

				channelIn.close();
				channelOut.close();

				succ = copied;
			}
			catch (Exception e)
			{
				// Any exception, including one from opening either stream, counts as a failed
				// entry.
				e.printStackTrace();
				succ = false;
			}
		}
		return succ;
	}
	private boolean recoverImage(String path,String filename,String recovery_path){
		int index = filename.lastIndexOf(".");
		String ext = filename.substring(index + 1).toLowerCase();
		String name;
		// A name that starts with a dot and ends in an image extension loses that dot, so
		// ".photo.jpg" is saved as "photo.jpg".
		Pattern pattern = Pattern.compile("(^\\.)((.*)((\\.(jpg||jpeg||png||gif||bmp))$))",Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(filename);
		if(m.matches()){
			name = filename.substring(1);
		}else{
			name = filename;
		}
		File file = new File(path+"/"+filename);
		boolean succ = true;
		if(file.exists() == false){
			succ = false;
		}else{
			File dest_file = new File(recovery_path+"/"+name);
			String nname = name;
			if(dest_file.exists() == true){
				// l is the name without its extension, so the counter goes before the extension:
				// "photo.jpg" becomes "photo1.jpg". nname keeps the chosen name for the MediaStore
				// row.
				String l = name.substring(0,name.lastIndexOf("."));


				File f = dest_file;
				int i=1;
				while(f.exists() == true){
					nname = l+i+name.substring(l.length());
					f = new File(recovery_path+"/"+nname);
					i++;
				}

				dest_file = f;
			}


			try (
				// 打开指定文件对应的输入流
				FileInputStream fis = new FileInputStream(file);
				// 打开指定文件对应的输出流
				FileOutputStream fos = new FileOutputStream(dest_file))
			{
				FileChannel channelIn = fis.getChannel();
				FileChannel channelOut = fos.getChannel();
				boolean copied = transferAll(channelIn, channelOut);

				channelIn.close();
				channelOut.close();

				ContentValues values = new ContentValues();
				ContentResolver cr = activity.getContentResolver();
				// The MIME type is built from the extension, with "jpg" mapped to "image/jpeg".
				// Any other extension is used as it is, for example "image/png".
				if(ext.equals("jpg"))
					ext = "jpeg";
				values.put(Media.MIME_TYPE, "image/"+ext);
				values.put(Media.TITLE, nname);
				values.put(Media.DATA, recovery_path+"/"+nname);
				// The MediaStore row's DATA column points at the path of the copied file.
				cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
				succ = copied;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				succ = false;
			}
		}
		return succ;
	}
}
