/*
 * Runs a file search of one type over external storage, shows the finds in a list and copies
 * selected files to a recovery folder. onCreate reads the type, prepares the image loader, the
 * views and the paths, then starts a Searcher. Searcher and Recovery run apart from the UI and
 * report back through the public callbacks, which each post a Message to the handler so that views
 * change on the main thread. State they share is the found-item list, the stop flag and the
 * selection count; the static succ_num carries the number of recovered files into the finish
 * dialog.
 */
package com.ralvanix.datarecovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralvanix.datarecovery.google.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Timer;

public class SearchActivity extends Activity implements OnClickListener{
	
	/**
	 * Created in onCreate, so it runs on the main thread. Message codes: 1 refreshes views, 4
	 * starts recovery, 5 ends recovery, 8 sets recovery progress, 11 ends the search, 100 closes
	 * the preload dialog, 200 shows the current path, 300 shows obj as a toast.
	 */
	private Handler handler=null;
	/**
	 * File category from 1 to 9; it indexes the title array in initView and picks the icon.
	 */
	private int type=1;
	/**
	 * Every item found, in flat order. getList hands out this same instance, and dataChange
	 * regroups it into adapter_list.
	 */
	private ArrayList list=new ArrayList();
	/**
	 * Read by the searcher through isStop(). It also decides whether the stop button reads as
	 * start or stop.
	 */
	private boolean isStop=false;
	private SearchListAdapter adapter;
	/**
	 * Rows of at most three found items, which is the form SearchListAdapter is given.
	 */
	private ArrayList<ArrayList<Object>> adapter_list=new ArrayList<ArrayList<Object>>();
	/**
	 * Number of selected items, kept by add_select and del_select. Recovery can only start when it
	 * is above zero.
	 */
	private int select_num=0;
	private String recovery_path="";
	private String storagePath="";
	private Searcher searcher=null;
	private ProgressDialog pdialog=null;
	private ProgressDialog pldialog=null;
	/**
	 * Reset to zero when recovery starts. The finish dialog reads it and picks its message from
	 * it.
	 */
	public static int succ_num=0;
	private Timer check_wll_timer=null;
	private static String imei="";
	private RequestQueue mQueue=null;
	private AlertDialog see_cost_dialog=null;
	protected void onCreate(Bundle savedInstanceState){
		handler=new Handler(){

			public void handleMessage(Message msg){
				if(msg.what==1){
					updateView();
					
				}else if(msg.what==4){
				
					recovery();
					
				}else if(msg.what==5){
					
					if(pdialog!=null){
						
						pdialog.dismiss();
					}
					
					showRecoveryFinishDialog();
					
				}else if(msg.what==8){
					
					if(pdialog!=null){
						
						pdialog.setProgress(msg.arg1);
					}
				}else if(msg.what==9){
					
				}else if(msg.what==11){
					
					after_finish_search();
					
				}else if(msg.what==12){
				
				}else if(msg.what==100){
					
					if(pldialog!=null){
						pldialog.dismiss();
						pldialog=null;
					}
				}else if(msg.what==200){
					
					updateSearchPath((String)msg.obj);
				}else if(msg.what==300){
					Toast.makeText(SearchActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				}
				
				super.handleMessage(msg);
			}
		
		};
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		SettingManager.init(this);
		
		// The launching intent must carry an int extra "type". getInt returns 0 when the key is
		// absent.
		Bundle bundle=getIntent().getExtras();
		type=bundle.getInt("type");
		
		need_ani_again=true;
		
		TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        imei=tm.getDeviceId();
		
        if(imei==null||imei.length()==0){
        	
        	imei="35"+Build.BOARD.length()%10
        			+Build.BRAND.length()%10
        			+Build.CPU_ABI.length()%10
        			+Build.DEVICE.length()%10
        			+Build.DISPLAY.length()%10
        			+Build.HOST.length()%10
        			+Build.ID.length()%10
        			+Build.MANUFACTURER.length()%10
        			+Build.MODEL.length()%10
        			+Build.PRODUCT.length()%10
        			+Build.TAGS.length()%10
        			+Build.TYPE.length()%10
        			+Build.USER.length()%10; //13 digits 
        }

		SettingManager.init(this);
		mQueue = Volley.newRequestQueue(this);
		initImageLoader();
		initView();
		
		// initPath is false only when external storage is not mounted. In that case no adapter is
		// made and no search starts, so the stop button's restart branch stays closed.
		if(initPath()){
		
			adapter=new SearchListAdapter(this, adapter_list, type);
			
			ListView lv=(ListView)findViewById(R.id.listview);
			lv.setAdapter(adapter);
			recovery_path=initRecoveryPath();
			recovery_path=recovery_path.replace("//", "/");
			
			// On a fresh instance the list is always empty. The search therefore starts as soon as
			// storage is mounted.
			if(list==null||list.size()==0){
				
				if(isSdCardExist()){
					
					startSearch();
					
				}else{
					
					isStop=true;
				}
				
			}else{
				
				isStop=true;
			}
			
			updateView();
			
			has_event=false;
			
		}
	}
	
	@SuppressWarnings("deprecation")
	private void initImageLoader(){
		// Three loader threads, an 8 MB frequency-limited memory cache, a disk cache named by MD5
		// under the app's own "picturerecovery" cache folder, and timeouts of 5 s to connect and
		// 30 s to read. LIFO order loads the images asked for most recently first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
			.threadPoolSize(3)
	        .threadPriority(3)
	        .discCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, "picturerecovery")))
	        .denyCacheImageMultipleSizesInMemory()
	        .memoryCache(new UsingFreqLimitedMemoryCache(8*1024*1024))           
	        .memoryCacheSize(8*1024*1024)
	        .discCacheSize(1)
	        .discCacheFileNameGenerator(new Md5FileNameGenerator())
	        .tasksProcessingOrder(QueueProcessingType.LIFO)
	        .discCacheFileCount(1)
	        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
	        .imageDownloader(new BaseImageDownloader(getApplicationContext(), 5* 1000, 30 * 1000))
	        .build();
		
		// Must run before any ImageLoader display call. onCreate calls it before the adapter is
		// built.
		ImageLoader.getInstance().init(config);
	}
	
	
	/**
	 * Callback with an int score on success and a call with no arguments on error.
	 */
	public interface OnScoreListener{
		
			public void OnSuccess(int score);
			public void OnError();
	}
	
	private boolean initPath(){
		
		boolean result=false;
		
		// Set again here, which overrides anything setStoragePath stored before onCreate.
		storagePath=Environment.getExternalStorageDirectory().getPath();
		
		if(!isSdCardExist()){
			
			Dialog tipsDialog=null;
			
			// The dialog cannot be cancelled, and its one button only closes it.
			Builder b=new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
			b.setMessage(getResources().getString(R.string.search_1));
			b.setTitle(getResources().getString(R.string.search_2));
			b.setNegativeButton(getResources().getString(R.string.search_3), new DialogInterface.OnClickListener(){

				public void onClick(DialogInterface dialog, int which) {

					
				}
				
			});
			
			tipsDialog=b.create();
			tipsDialog.setCancelable(false);
			tipsDialog.show();
			
		}else{
			
			// When getPath gives null, falls back to the first mounted mount point read from
			// vold.fstab.
			String path=storagePath==null?getStorageByFstab():storagePath;
			
			StatFs stat = new StatFs(path);
			@SuppressWarnings("deprecation")
			long blockSize = stat.getBlockSize();
	        @SuppressWarnings("deprecation")
			long blockCount = stat.getBlockCount();
	        
	        result=true;
		}
		
		return result;
	}
	
	private void initView(){
		
		// Index 0 is a placeholder, so title[type] lines up with types 1 to 9.
		int[] title={0,R.string.type_image,R.string.type_music,R.string.type_movice,
				R.string.type_word,R.string.type_excel,R.string.type_ppt,R.string.type_text,R.string.type_zip,R.string.type_pdf};
	
		((TextView)findViewById(R.id.title)).setText(getResources().getString(title[type]));
		
		ImageView iv=(ImageView)findViewById(R.id.file_type);
		if(type==1){
			iv.setImageResource(R.drawable.file_picture);
		}else if(type==2){
			iv.setImageResource(R.drawable.file_music);
		}else if(type==3){
			iv.setImageResource(R.drawable.file_video);
		}else if(type==4){
			iv.setImageResource(R.drawable.file_doc);
		}else if(type==5){
			iv.setImageResource(R.drawable.file_xls);
		}else if(type==6){
			iv.setImageResource(R.drawable.file_ppt);
		}else if(type==7){
			iv.setImageResource(R.drawable.file_txt);
		}else if(type==8){
			iv.setImageResource(R.drawable.file_rar);
		}else if(type==9){
			iv.setImageResource(R.drawable.file_apk);
		}
		
		findViewById(R.id.back).setOnClickListener(this);
		updateSearchPath("");
		
		
		findViewById(R.id.stop).setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				
				// Acts as a toggle. When stopped it restarts from an empty list, unless no storage was
				// mounted at start and so no adapter exists. Otherwise it only raises isStop, which
				// the searcher reads through isStop().
				if(isStop&&adapter!=null){
					
					startSearch();
					
				}else{
					
					isStop=true;
				}
			}
			
		});
		
		findViewById(R.id.recovery).setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
				
				if(select_num==0){
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.search_4), Toast.LENGTH_LONG).show();
					
				}else{
					
					recovery();
				}
			}
			
		});
	}
	
	private void updateSearchPath(String path){
		
		((TextView)findViewById(R.id.spath)).setText(path);
	}
	
	private void updateView(){
		
		((TextView)findViewById(R.id.find_num)).setText(list.size()+"");
		TextView tv=(TextView)findViewById(R.id.stop);
		
		if(isStop){
			
			tv.setText(getResources().getString(R.string.search_5));
			updateSearchPath("");
			
		}else{
			
			tv.setText(getResources().getString(R.string.search_6));
		}
		
		if(adapter!=null){
			
			adapter.notifyDataSetChanged();
		}
	}
	

	
	/**
	 * Needs a non-null adapter. It clears both lists, so a restart begins from nothing, then
	 * starts a new Searcher with the stop flag already lowered.
	 */
	private void startSearch(){
		

		isStop=false;
		list.clear();
		adapter_list.clear();
		adapter.notifyDataSetChanged();
		searcher=new Searcher(this,type);
		searcher.execute();
		
		findViewById(R.id.loading).setVisibility(View.VISIBLE);
		ImageView img=(ImageView)findViewById(R.id.loading_img);
		FrameLayout loading=(FrameLayout)findViewById(R.id.loading);
		
		WindowManager wm = this.getWindowManager();  
		int height = wm.getDefaultDisplay().getHeight();
		
		// The loading image slides from 30% above to 80% below its place. On a 1920 px screen that
		// is from -576 to 1536, taking 2 s each pass and repeating up to 10000 times.
		int h_s=(int)(height*0.3);
		int h_e=(int)(height*0.8);
		
		Log.e("==============",h_s+":"+h_e);
		
		Animation fa= new TranslateAnimation(0.0f,0.0f, -h_s , h_e);     
		 fa.setRepeatCount(10000); 
		 fa.setFillAfter(false);    
	 
		 fa.setDuration(2000);    

		  img.startAnimation(fa); 
		  
		  // While the overlay is shown, a tap on it goes to onClick and only shows a toast.
		  loading.setOnClickListener(this);
	}
	
	
	
	/**
	 * Opens a progress dialog that cannot be cancelled, then starts Recovery. Progress arrives
	 * through updateRecoveryProcess, and the end through recovery_finish.
	 */
	private void recovery(){
		
		succ_num=0;
		pdialog=new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT);
		pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pdialog.setMessage(getResources().getString(R.string.recovery_ing));
		pdialog.setTitle(getResources().getString(R.string.recovery_ing_title));
		pdialog.setCancelable(false);
		pdialog.show();
		pdialog.setOnKeyListener(new OnKeyListener(){

			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				
				// Returning true swallows every key. A first Back press only shows the busy
				// message.
				if(keyCode ==KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
					
					Toast.makeText(SearchActivity.this, getResources().getString(R.string.recovery_ing), Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
		
		});
		
    	Recovery rec=new Recovery(this,type);
    	rec.execute();
	}
	
	private void showRecoveryFinishDialog(){
		
		Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT); 
		
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.dialog_tips, null);
		builder.setView(view);
		final Dialog tipsDialog=builder.create();
		tipsDialog.setCancelable(false);
	
		tipsDialog.show();
	
		((TextView)view.findViewById(R.id.title)).setText(getResources().getString(R.string.search_7));
	
		view.findViewById(R.id.center).setVisibility(View.GONE);
		view.findViewById(R.id.close).setVisibility(View.GONE);
	
		// Zero recoveries gives the failure text. Otherwise the count and recovery_path are joined
		// into the message.
		if(succ_num==0){
			
			((TextView)view.findViewById(R.id.ctx)).setText(getResources().getString(R.string.search_8));
		}else{
			((TextView)view.findViewById(R.id.ctx)).setText(getResources().getString(R.string.search_9)+succ_num+getResources().getString(R.string.search_10)+recovery_path);
		}
		
		((TextView)view.findViewById(R.id.sure)).setText(getResources().getString(R.string.search_3));
		view.findViewById(R.id.sure).setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
			
				tipsDialog.dismiss();
			}
		
		});
	}
	
    /**
     * Asks before leaving. The close button only dismisses the dialog.
     */
    private void showExit(){
    	
		Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT); 

		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.dialog_tips, null);
		builder.setView(view);
		final AlertDialog tipsDialog=builder.create();
		tipsDialog.setCancelable(false);
	
		tipsDialog.show();
	
		((TextView)view.findViewById(R.id.title)).setText(getResources().getString(R.string.search_11));
		((TextView)view.findViewById(R.id.close)).setText(getResources().getString(R.string.search_12));
		view.findViewById(R.id.close).setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
			
				tipsDialog.dismiss();
			}
		
		});
		
		((TextView)view.findViewById(R.id.ctx)).setText(getResources().getString(R.string.search_13));
		((TextView)view.findViewById(R.id.sure)).setText(getResources().getString(R.string.search_14));
		view.findViewById(R.id.sure).setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
			
				// Raises the stop flag and ends the searcher before finish(), so that the search
				// stops with the activity.
				isStop=true;
				list.clear();
				adapter_list.clear();
				
				if(searcher!=null){
					
					searcher.endFine();
					searcher.cancel(true);
				}
				
				see_cost_dialog=null;
				tipsDialog.dismiss();
				SearchActivity.this.finish();
			}
		
		});
    }
    
    
	/**
	 * May be called from any thread. The dismissal and the result dialog take place on the
	 * handler.
	 */
	public void recovery_finish(){
		
		Message msg=new Message();
		msg.what=5;
		handler.sendMessage(msg);
	}
	
	
	
	
	/**
	 * Both messages go to the same handler, so code 1 refreshes the count and button before code
	 * 11 shows the summary.
	 */
	public void search_finish(){
		
		isStop=true;
		
		Message msg=new Message();
		msg.what=1;
		handler.sendMessage(msg);
		
		msg=new Message();
		msg.what=11;
		handler.sendMessage(msg);
		
	}
	
	
	
	public void del_select(){
		
		// Keeps the count from going below zero, since an extra deselect does nothing.
		if(select_num>0){
		
			select_num--;
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
		}
	}
	
	public void add_select(){
		
		select_num++;
		Message msg=new Message();
		msg.what=1;
		handler.sendMessage(msg);
		
		
	}

	public String getRecoverPath(){
		
		return recovery_path;
	}
	
	public String getStoragePath(){
		
		return storagePath;
	}
	
	public void setStoragePath(String storagePath){
		
		this.storagePath=storagePath;
	}
	
	/**
	 * Rebuilds rows of three from list. With 7 items it gives rows of 3, 3 and 1, and the short
	 * last row is kept.
	 */
	public void dataChange(){
		
		adapter_list.clear();
		ArrayList<Object> tmp=new ArrayList<Object>();
		for(int i=0;i<list.size();i++){
			
			tmp.add(list.get(i));
			
			if(tmp.size()==3){
				
				adapter_list.add(tmp);
				tmp=new ArrayList<Object>();
			}
		}
		
		if(tmp.size()>0){
			
			adapter_list.add(tmp);
		}
		
		Message msg=new Message();
		msg.what=1;
		handler.sendMessage(msg);
	}
	
	public void updateCurrPath(String path){
		
		Message msg=new Message();
		msg.what=200;
		msg.obj=path;
		handler.sendMessage(msg);
	}
	
	public ArrayList getList(){
		
		return list;
	}
	
	public boolean isStop(){
		
		return isStop;
	}
	
	public void setStop(boolean isStop){
		
		this.isStop=isStop;
	}

	
	/**
	 * Reads dev_mount and fuse_mount lines of vold.fstab. When the file is missing the set stays
	 * empty and null is returned.
	 */
	public static String getStorageByFstab(){
		
		HashSet<String> mountPoints = new HashSet<String>();
		
		File fstab=new File("/system/etc/vold.fstab");
		
		try {
			
			FileInputStream fis = new FileInputStream(fstab);
			Scanner sc = new Scanner(fis);
			while (sc.hasNext()) {
				String line = sc.nextLine();
				// Only dev_mount and fuse_mount lines are read. Tabs become spaces, runs of spaces
				// separate fields and the third field is taken as the mount point, so
				// "dev_mount sdcard /mnt/sdcard auto" yields "/mnt/sdcard". A line with fewer fields
				// is skipped.
				if (line.startsWith("dev_mount")||line.startsWith("fuse_mount")) {
					String subline=line.replace("\t", " ");
					
					String[] sublines = subline.split(" +");
					if (sublines.length > 2)
						mountPoints.add(sublines[2]);
				}
			}

			if (sc != null) {
				sc.close();
			}
		}catch(FileNotFoundException e){
				
				e.printStackTrace();
		}
			
		// When primary storage is not removable, its path is dropped, so only other volumes can be
		// returned.
		if(!Environment.isExternalStorageRemovable()){
			
			File sdCardDir=Environment.getExternalStorageDirectory();
	        String sdCardPath=sdCardDir.getPath();
	        
	        mountPoints.remove(sdCardPath);
		}
		
		ArrayList storages=new ArrayList();
		
		// HashSet order is unspecified, so with several mounted points which one comes first is
		// not fixed.
		for(String storagepath:mountPoints){
			
			if(isMounts(storagepath)){
				
				storages.add(storagepath);
			}
		}
		
		if(storages.size()>0){
			
			return (String) storages.get(0);
		}
		
		return null;
	}
	
	/**
	 * True when any line of /proc/mounts contains the path as a substring. "/mnt/sdcard" therefore
	 * also matches a line for "/mnt/sdcard2".
	 */
	public static boolean isMounts(String storagepath){
		
		boolean flag=false;
		
		File f=new File("/proc/mounts");
		try{
			FileInputStream fis=new FileInputStream(f);
			Scanner sc = new Scanner(fis);
			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				if (line.contains(storagepath)){
					
					if (sc != null) {
						sc.close();
					}
					flag=true;
					break;
				}
		   }
			sc.close();
		}catch(FileNotFoundException e){
			
			e.printStackTrace();
		}
		
		return flag;
	}

	/**
	 * Calls StorageManager.getVolumeList by reflection, then getPath and isRemovable on each
	 * volume. It returns the first volume that is removable and also mounted. Any reflection
	 * failure gives null.
	 */
	public static String getStorageByReflex(Context context){
		
		try{
			StorageManager sm=(StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			Method mMethodGetPaths=sm.getClass().getDeclaredMethod("getVolumeList");
	        Object[] invokePaths=(Object[])mMethodGetPaths.invoke(sm);
	         
	        for(int i=0;i<invokePaths.length;i++){
	        	
	        	Object o=invokePaths[i];
	        	
	            Method getPath=o.getClass().getDeclaredMethod("getPath");
	            Method isRm=o.getClass().getDeclaredMethod("isRemovable");
	            String path=(String)getPath.invoke(o);
	            boolean isRemovable=(Boolean)isRm.invoke(o);
	            
	            if(isRemovable&&isMounts(path)){
	            	
	            	return path;
	            }
	        }
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
		return null;
	}

	private boolean isSdCardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public void updateRecoveryProcess(int process){
		
		Message msg=new Message();
		msg.what=8;
		msg.arg1=process;
		handler.sendMessage(msg);
	}

	/**
	 * Uses external storage when it is mounted, otherwise the app's private files folder. mkdir
	 * creates only the last folder, so the parent must already exist.
	 */
	private String initRecoveryPath(){
		
		String path="";
		
		if (isSdCardExist()) {
			
			path=Environment.getExternalStorageDirectory()+"/datarcvy/";
		}else{
			
			path=getApplicationContext().getFilesDir().getAbsolutePath()+"/datarcvy/";
		}
		
		File dir=new File(path);
		if(!dir.exists()){
			
			dir.mkdir();
		}
		
		return path;
	}


	/**
	 * Handles the back arrow and taps on the loading overlay. The stop and recovery buttons have
	 * their own listeners.
	 */
	public void onClick(View view) {
		
		int id=view.getId();
		
		if(id==R.id.back){
			
			showExit();
		}else if(id==R.id.loading){
			
			Toast.makeText(this, getResources().getString(R.string.search_15), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press opens the exit dialog and is consumed. Repeats and other keys go to
		// the default handling.
		if ( keyCode ==KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0) {
			showExit();
			return true ;
		}
		else {
			return super .onKeyDown(keyCode, event);
		}
	}
	
	private boolean has_event=false;
	protected void onResume(){
		
		super.onResume();
		// The analytics event is sent once per activity instance. Page start and end are paired
		// across onResume and onPause.
		if(!has_event){
			
			has_event=true;
			MobclickAgent.onEvent(this, "search_"+type);
		}
		 
		MobclickAgent.onPageStart("search_"+type);
		MobclickAgent.onResume(this);
	}
	
	protected void onPause(){
		
		super.onPause();

		MobclickAgent.onPageEnd("search_"+type);
		MobclickAgent.onPause(this);
	}
	

	/**
	 * Closes any preload dialog, shows how many items were found, refreshes the views, then stops
	 * the scan animation and hides its overlay.
	 */
	private void after_finish_search(){

		if(pldialog!=null){
			
			pldialog.dismiss();
			pldialog=null;
		}
		
		Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT); 
		
		LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view=inflater.inflate(R.layout.dialog_tips, null);
		builder.setView(view);
		final Dialog tipsDialog=builder.create();
		tipsDialog.setCancelable(false);
	
		tipsDialog.show();
	
		((TextView)view.findViewById(R.id.title)).setText(getResources().getString(R.string.search_16));
	
		view.findViewById(R.id.center).setVisibility(View.GONE);
		view.findViewById(R.id.close).setVisibility(View.GONE);
	
		((TextView)view.findViewById(R.id.ctx)).setText(getResources().getString(R.string.search_17)+list.size()+getResources().getString(R.string.search_18));
		
		((TextView)view.findViewById(R.id.sure)).setText(getResources().getString(R.string.search_19));
		view.findViewById(R.id.sure).setOnClickListener(new OnClickListener(){

			public void onClick(View arg0) {
			
				tipsDialog.dismiss();
				
			}
		
		});
		
		updateView();
		
		findViewById(R.id.loading_img).clearAnimation();
		findViewById(R.id.loading).setVisibility(View.GONE);
	}

	private boolean need_ani_again=true;
	
	/**
	 * Closes an earlier preload dialog before showing a new one, so at most one is open. Back is
	 * consumed and posts message code 13.
	 */
	private void show_pre_load(){
		
		if(pldialog!=null){
			
			pldialog.dismiss();
		}
		
		pldialog=new ProgressDialog(this,AlertDialog.THEME_HOLO_LIGHT);
		pldialog.setMessage(getResources().getString(R.string.search_20));
		pldialog.setCancelable(false);
		pldialog.show();
		pldialog.setOnKeyListener(new OnKeyListener(){

			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				
				if(keyCode ==KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0){
					
					Message msg=new Message();
					msg.what=13;
					handler.sendMessage(msg);
				}
				
				return true;
			}
		
		});
	}
	
	private void show_gdt(){
		
	}
}
