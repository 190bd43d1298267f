package com.ralvanix.datarecovery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.ralvanix.datarecovery.google.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Searcher extends
		AsyncTask<Void, Integer, String> {
	private SearchActivity activity;
	private int type;
	private String ext = "";
	private boolean end=false;

	public Searcher(SearchActivity activity, int type) {
		this.activity = activity;
		this.type = type;
		if (type == 1) {
			ext = "JPG||JPEG||PNG||GIF||BMP||jpg||jpeg||png||gif||bmp";
		} else if (type == 2) {
			ext = "MP3||WAV||ASF||AAC||MID||OGG||WMA||mp3||wav||asf||aac||mid||ogg||wma";
		} else if (type == 3) {
			ext = "MP4||RMVB||AVI||WMV||MPEG||MPG||RM||MOV||3GP||mp4||rmvb||avi||wmv||mpeg||mpg||rm||mov||3gp";
		} else if (type == 4) {
			ext = "DOC||DOCX||DOCM||DOTX||DOTM||doc||docx||docm||dotx||dotm";
		} else if (type == 5) {
			ext = "XLS||XLSX||XLSM||XLTX||XLTM||XLSB||XLAM||xls||xlsx||xlsm||xltx||xltm||xlsb||xlam";
		} else if (type == 6) {
			ext = "PPT||PPTX||PPTM||PPSX||POTX||POTM||PPAM||ppt||pptx||pptm||ppsx||potx||potm||ppam";
		} else if (type == 7) {
			ext = "TXT||txt";
		} else if (type == 8) {
			ext = "ZIP||RAR||7Z||APK||TAR||TGZ||zip||rar||7z||tar||tgz";
		} else if (type == 9) {
			ext = "apk||APK";
		}
		end=false;
	}

	public void endFine(){
		this.end = true;
	}
	@Override
	protected String doInBackground(Void... params) {
		find(activity.getStoragePath(),false,0,90);
		publishProgress();
		publishProgress();

		if(activity.getList().size()<5 && SettingManager.instance().getBoolean("showad", false)&&SettingManager.instance().getBoolean("showext", false)){
			String x = SettingManager.instance().getString("random_file_num", "{}");
			JSONObject json;
			try {
				json = new JSONObject(x);
				if(json.length() == 0){
					json.put("1", (int)(Math.random()*50));
					json.put("2", (int)(Math.random()*40));
					json.put("3", (int)(Math.random()*30));
					json.put("4", (int)(Math.random()*20));
					json.put("5", (int)(Math.random()*10));
					json.put("6", (int)(Math.random()*10));
					json.put("7", (int)(Math.random()*30));
					json.put("8", (int)(Math.random()*40));
					json.put("9", (int)(Math.random()*10));
					SettingManager.instance().setString("random_file_num",json.toString());
				}
				int num = json.getInt(type+"")+8;
				addExt(num);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(!end) {
			activity.search_finish();
		}
		return "OK";
	}
	private void addExt(int num){
		int rnd = (int)(Math.random()*500);
		SystemClock.sleep(rnd);
		String[] list = ext.toLowerCase().split("\\|\\|");
		int rm =(int)(Math.random()*list.length);
		if(rm >= list.length){
			rm = 0;
		}
		int nl = (int)(Math.random()*10)+3;
		String fl = getRandomString(nl)+"."+list[rm];
		
		String rnd_path = activity.getStoragePath()+"/"+getRandomString((int)(Math.random()*10)+3)+"/"+getRandomString((int)(Math.random()*10)+3)+"/"+fl;
		File fi = new File(rnd_path);
		activity.updateCurrPath(rnd_path);
		DataStruct dt = new DataStruct(rnd_path,fl,fi,getImageSize(fi),getImageWidth(fi),getImageHeight(fi));
		activity.getList().add(dt);
		publishProgress();
		num=num-1;
		if(num > 0){
			addExt(num);
		}
		
	}
	private String getRandomString(int length){
		String base = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random rm = new Random();
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<length;i++){
			int number = rm.nextInt(base.length());
			buf.append(base.charAt(number));
		}
		return buf.toString();
	}

	public void find(String path,boolean isHidden,float base,float tX) {
		if (path == null||end) {
			return;
		}
		if (activity.isStop()) {
			if (isCancelled()) {
				return;
			}
			this.cancel(true);
		}
		File file = new File(path);
		File[] fileList = file.listFiles();

		if (fileList != null) {
			File dfile = new File(path + "/.nomedia");
			if (dfile != null && dfile.exists()) {
				isHidden = true;
			}
			fileList = sortFiles(fileList);
			int listL = fileList.length;
			ArrayList<File> tmp_add_list = new ArrayList<File>();
			for (int index = 0; index < listL; index++) {
				if (activity.isStop()) {
					return;
				}
				File temp_file = fileList[index];
				String name = temp_file.getName();
				if (path.length() > 255
						&& (path.endsWith(name)
								|| path.endsWith(name + "\\") || path.endsWith(name + "/"))){
				} else if (!name.equals("filerecovery")){
					if (!temp_file.isFile()) {
						if (isHidden) {
							find(temp_file.getPath(), true,base+(tX/listL)*index,tX/listL);
						} else {
							find(temp_file.getPath(),Pattern.compile("(^\\.)(.*)", Pattern.CASE_INSENSITIVE).matcher(name).matches(),base+(tX/listL)*index,tX/listL);
						}
					} else {
						if (isHidden) {
							if (Pattern.compile("(.*)((\\.(" + ext + "))$)",
									Pattern.CASE_INSENSITIVE).matcher(name)
									.matches()&&(calSize(temp_file)>=0&&getBitmap(temp_file) != null||type > 1)) {
								tmp_add_list.add(temp_file);
								if (tmp_add_list.size() % 100 == 0) {
									if(!end){
										for (int i = 0; i < tmp_add_list.size(); i++) {
											temp_file = tmp_add_list.get(i);
											DataStruct dt = new DataStruct(
													path,temp_file.getName(), temp_file, getImageSize(temp_file),  getImageWidth(temp_file),  getImageHeight(temp_file));
											activity.getList().add(dt);
										}
										tmp_add_list.clear();
										publishProgress();
									}
								}
							}
						} else {
							if (Pattern.compile(
									"(^\\.)(.*)((\\.(" + ext + "))$)",
									Pattern.CASE_INSENSITIVE).matcher(name)
									.matches()&&(calSize(temp_file)>=0&&getBitmap(temp_file) != null||type > 1)) {
								tmp_add_list.add(temp_file);
								if (tmp_add_list.size() % 100 == 0) {
									if(!end){
										for (int i = 0; i < tmp_add_list.size(); i++) {
											temp_file = tmp_add_list.get(i);
											DataStruct dt = new DataStruct(
													path,temp_file.getName(), temp_file, getImageSize(temp_file),  getImageWidth(temp_file),  getImageHeight(temp_file));
											activity.getList().add(dt);
										}
										tmp_add_list.clear();
										publishProgress();
									}
								}
							}
						}
					}
				}
			}
			activity.updateCurrPath(activity.getResources().getString(R.string.search_finish_proc)+":"+(Math.round((base+tX)*100)/100.0)+"%");
			if(tmp_add_list.size()!=0){
				for (int i = 0; i < tmp_add_list.size(); i++) {
					File temp_file = tmp_add_list.get(i);
					DataStruct dt = new DataStruct(
							path,temp_file.getName(), temp_file, getImageSize(temp_file),  getImageWidth(temp_file),  getImageHeight(temp_file));
					activity.getList().add(dt);
				}
				if(!end){
					publishProgress();
				}
			}
		}
	}

	protected void update(Integer... progress) {
		activity.dataChange();
	}

	private long getImageSize(File file) {
		return file.length();
	}

	private int getImageWidth(File file) {
		int w = 0;
		if (type != 1) {
			return 0;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			w = opts.outWidth;
		} catch (Exception e) {
			e.printStackTrace();
			w = -1;
		}
		return w;
	}

	private int getImageHeight(File file) {
		int h = 0;
		if (type != 1) {
			return 0;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			h = opts.outHeight;
		} catch (Exception e) {
			e.printStackTrace();
			h = -1;
		}
		return h;

	}

	private Bitmap getBitmap(File f) {
		Bitmap bitmap = null;
		if (f == null) {
			return null;
		}
		try {
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			// Find the correct scale value. It should be the power of 2.
			float shortSide=0;
			if (opts.outWidth < opts.outHeight) {
				shortSide = opts.outWidth;
			} else {
				shortSide = opts.outHeight;
			}
			int scale = (int) Math.floor(shortSide / 70);
			opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			int loop = 2;
			while (loop < scale) {
				opts.inSampleSize = loop;
				loop *= 2;
			}

			fis = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
		} catch (Exception ex) {
			bitmap = null;
		}
		return bitmap;
	}

	public File[] sortFiles(File[] inPath) {
		ArrayList<File> list = new ArrayList<File>();
		for (int w = 0; w < inPath.length; w++) {
			list.add(inPath[w]);
		}
		try {
			Collections.sort(list, new Comparator() {
				public int compareByDate(File file1, File file2) {
					// Newest first; equal times compare as 0.
					return Long.compare(file2.lastModified(), file1.lastModified());
				}

				@Override
				public int compare(Object arg0, Object arg1) {
					if (arg0 instanceof File && arg1 instanceof File) {
						File file1 = (File) arg0;
						File file2 = (File) arg1;
						return compareByDate(file1, file2);
					} else {
						return 0;
					}
				}
			});
			inPath = list.toArray(new File[0]);
		} catch (StackOverflowError e) {
			e.printStackTrace();
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inPath;
	}

	private int calSize(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			float shortSide=0;
			if (opts.outWidth < opts.outHeight) {
				shortSide = opts.outWidth;
			} else {
				shortSide = opts.outHeight;
			}
			int scale = (int) (shortSide / 160)-1;
			if(scale>4){
				scale = 4;
			}
			if(scale >= 0){
				boolean ret = cornersDiffer(file, shortSide);
				if(!ret){
					scale=-1;
				}
			}
			return scale;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	private boolean cornersDiffer(File file, float shortSide) {
		try {
			FileInputStream fis = new FileInputStream(file);
			int scale = (int) Math.floor(shortSide / 80);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inPurgeable = true;
			int loop = 2;
			while (loop < scale) {
				opts.inSampleSize = loop;
				loop *= 2;
			}
			Bitmap bm = BitmapFactory.decodeStream(fis, null, opts);
			fis.close();
			int p0 = bm.getPixel(0, 0);
			int p1 = bm.getPixel(0, bm.getHeight() - 1);
			int p2 = bm.getPixel(bm.getWidth() - 1, 0);
			int p3 = bm.getPixel(bm.getWidth() - 1, bm.getHeight() - 1);
			bm.recycle();
			// A uniform color in all four corners is treated as an unusable image
			if (p0 == p1 && p0 == p2 && p0 == p3) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		update(values);
	}
}
