package com.ralvanix.datarecovery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvanix.datarecovery.google.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<ArrayList<Object>> data;
	private static LayoutInflater inflater = null;
	private DisplayImageOptions options;
	private int type = 1;

	public SearchListAdapter(Activity a, ArrayList<ArrayList<Object>> data,
			int type) {
		this.activity = a;
		this.data = data; 
		this.type = type;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(false).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = inflater.inflate(R.layout.item_search, null);
		final ArrayList<Object> item = data.get(position);
		int i;
		for (i=0;i<item.size();i++) {
			final DataStruct ds = (DataStruct)item.get(i);
			View v;
			if(i==0){
				v = vi.findViewById(R.id.image1);
			}else if(i==1){
				v = vi.findViewById(R.id.image2);
			}else{
				v = vi.findViewById(R.id.image3);
			}
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ds.select){
						ds.select = false;
						((SearchActivity)activity).del_select();
					}else{
						ds.select = true;
						((SearchActivity)activity).add_select();
					}
				}
			});
			if(ds.select){
				((View)v.getParent()).findViewById(R.id.select).setVisibility(View.VISIBLE);
			}else{
				((View)v.getParent()).findViewById(R.id.select).setVisibility(View.GONE);
			}
			if (type == 1) {
				((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			if (type == 1) {
				ImageLoader.getInstance().displayImage(
						"file://" + ds.file.getAbsolutePath(),
						(ImageView)v, options);
			} else if (type == 2) {
				((ImageView) v).setImageResource(R.drawable.file_music);
			} else if (type == 3) {
				((ImageView) v).setImageResource(R.drawable.file_video);
			} else if (type == 4) {
				((ImageView) v).setImageResource(R.drawable.file_doc);
			} else if (type == 5) {
				((ImageView) v).setImageResource(R.drawable.file_xls);
			} else if (type == 6) {
				((ImageView) v).setImageResource(R.drawable.file_ppt);
			} else if (type == 7) {
				((ImageView) v).setImageResource(R.drawable.file_txt);
			} else if (type == 8) {
				((ImageView) v).setImageResource(R.drawable.file_rar);
			} else if (type == 9) {
				((ImageView) v).setImageResource(R.drawable.file_apk);
			}
			TextView t = (TextView)((View)v.getParent()).findViewById(R.id.desc);
			String[] a = ds.file.getPath().split("\\.");
			String p = ds.file.getPath();
			if(p.length() > 12){
				p = p.substring(p.length()-12);
			}
			if(a.length > 0){
				t.setText("..."+p);
			}else{
				t.setText("");
			}
			((View)v.getParent()).setVisibility(View.VISIBLE);
		}
		for (;i<3;i++) {
			View v;
			if(i==0){
				v = vi.findViewById(R.id.image1);
			}else if(i==1){
				v = vi.findViewById(R.id.image2);
			}else{
				v = vi.findViewById(R.id.image3);
			}
			((View)v.getParent()).setVisibility(View.INVISIBLE);
		}
		return vi;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	private String getFileSize(long size) {
		return size < 1024 * 100 ? Math.round(size / 1024 * 100) / 100.0 + "K"
				: size < 1024 * 1024 * 100 ? Math.round((size / 1024 / 1024)
						* 100) / 100.0 + "M" : Math
						.round((size / 1024 / 1024 / 1024) * 100) / 100.0
						+ "G";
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
}
