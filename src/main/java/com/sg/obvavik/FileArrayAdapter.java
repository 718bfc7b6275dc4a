/*
 * Binds a list of Option records to row views, each with a thumbnail, a timestamp split out of the
 * option's name, a data column and six checkbox indicators. getView fills a row and tags it with a
 * ViewHolder. Tapping the row's box strip opens showBoxDialog, which edits the flags through a
 * dialog, writes them back into the Option, refreshes the row indicators, persists the record
 * through MainActivity and may start the reminder service. Tapping either image calls
 * onClickActions, which opens the media in an external viewer or hands audio to MainActivity for
 * playback.
 */
package com.sg.obvavik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Option>{

	/**
	 * Static spinner adapters over MainActivity.sCategory and MainActivity.sLife, rebuilt in the
	 * constructor, so every new instance replaces the pair held by the class.
	 */
	static ArrayAdapter<String> adapt;
	static ArrayAdapter<String> adapt2;
	/**
	 * Set to false at the start of getView and back to true only after an option has been bound;
	 * it stays false when the position is out of range or the option is null.
	 */
	boolean event=true;
	MainActivity activity=null;

	View selectedView=null;
	/**
	 * Background of the list_item layout in the first row inflated by this adapter, captured once.
	 */
	Drawable defaultBackground=null;
	View.OnTouchListener hintTouchListener=new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) 
		{
			Toast.makeText(ctx, "Long click on image to edit the field", Toast.LENGTH_SHORT).show();
			return false;
		}
	};

	private Context ctx;
	private int id;
	private List<Option> items;
	/**
	 * The row layout id is kept so that getView can inflate new rows from it.
	 */
	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects,MainActivity act) {
		super(context, textViewResourceId, objects);
		ctx = context; 
		id = textViewResourceId; 
		items = objects;
		adapt = new ArrayAdapter<String>(ctx,R.layout.spinner_item ,MainActivity.sCategory);
		adapt.setDropDownViewResource(android.R.layout.simple_spinner_item);

		adapt2 = new ArrayAdapter<String>(ctx,R.layout.spinner_item,MainActivity.sLife);
		adapt2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		activity=act;
	} 

	@Override
	public Option getItem(int i)
	{
		// Reads from the list given to the constructor by index, so an index outside 0..size-1
		// throws.
		return items.get(i); 
	}

	@SuppressWarnings("deprecation")
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
		// Recycled views are reused when given; a new row is inflated only when convertView is
		// null.
		event=false;
		View v = convertView; 

		if (v == null) 
		{ 
			LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			v = vi.inflate(id, null);
			if(defaultBackground==null)
			{
				LinearLayout ll = (LinearLayout) v.findViewById(R.id.list_item);
				defaultBackground=ll.getBackground();
			}
		} 
		// Positions past the end of the list return the row view without binding any data to it.
		if(position<items.size()) 
		{
			final Option o = items.get(position); 
			if (o != null) 
			{ 
				// A fresh holder is made on every call and tagged on the row and on both icons.
				// showBoxDialog later recovers it from the row tag to know which Option to edit.
				final ViewHolder holder = new ViewHolder();
				holder.index = position;
				holder.icon1 = (ImageView) v.findViewById(R.id.img1);
				holder.icon2 = (ImageView) v.findViewById(R.id.play_image);

				holder.option = o;
				v.setTag(holder);
				holder.icon1.setTag(holder);
				holder.icon2.setTag(holder);

				// Colour priority is highlight (green), then selected (red), then the fixed
				// purple, so a highlighted row shows green even when it is also selected.
				if(o.highlight)
				{
					LinearLayout ll = (LinearLayout) v.findViewById(R.id.list_item);
					ll.setBackgroundColor(Color.GREEN);
				}
				else if(o.selected)
				{
					LinearLayout ll = (LinearLayout) v.findViewById(R.id.list_item);
					ll.setBackgroundColor(Color.RED);
				}
				else
				{
					
					LinearLayout ll = (LinearLayout) v.findViewById(R.id.list_item);
					
					ll.setBackgroundColor(Color.parseColor("#6530a0"));
				}

				LinearLayout ll = (LinearLayout) v.findViewById(R.id.boxes);
				// The box strip carries its row view as a tag, so the click handler can reach the
				// row and its holder through it.
				ll.setTag(v);

				TextView category = (TextView)v.findViewById(R.id.param1);
				category.setText("Ct:"+o.category);

				TextView expiry = (TextView)v.findViewById(R.id.param2);
				expiry.setText("Ex:"+o.expiry);

				CheckBox cb1 = (CheckBox) v.findViewById(R.id.a);
				cb1.setChecked(o.morning);

				CheckBox cb2 = (CheckBox) v.findViewById(R.id.b);
				cb2.setChecked(o.afternoon);
				
				CheckBox cb3 = (CheckBox) v.findViewById(R.id.c);
				cb3.setChecked(o.evening);
				
				CheckBox cb4 = (CheckBox) v.findViewById(R.id.d);
				cb4.setChecked(o.daily);
				
				CheckBox cb5 = (CheckBox) v.findViewById(R.id.e);
				cb5.setChecked(o.marked);
				
				CheckBox cb6 = (CheckBox) v.findViewById(R.id.f);
				cb6.setChecked(o.selected);
				
				ll.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						showBoxDialog(v);
					}
				});

				TextView t1 = (TextView)v.findViewById(R.id.TextView01);
				TextView t2 = (TextView)v.findViewById(R.id.TextView02);

				if(t1 != null) 
				{
					// For a name such as 1111_22_33 44-55-66.jpg, getTime gives 1111/22/33
					// 44:55:66. The first ten characters become the date text. Text from index 11
					// on becomes the time text, which skips the separator at index 10.
					String tiestamp = getTime(o.getName());
					if(tiestamp.length()>10)
					{
						t1.setText(tiestamp.substring(0, 10));
						TextView t11 = (TextView)v.findViewById(R.id.TextView011);
						t11.setText(tiestamp.substring(11));
					}
				}
				// %4s right-aligns the value in four columns, so 7 is shown as three spaces and
				// then 7.
				if(t2 != null) t2.setText(String.format("%4s",o.getData()));
				
				// Video thumbnails are cached as a PNG next to the video, under the video path
				// plus .thumb. The first display builds a MICRO_KIND thumbnail and stores it, and
				// later displays decode the cached file.
				if(o.image!=null && o.image.endsWith(".mp4")) 
				{
					String path=o.image+".thumb";
					boolean loaded=loadBitmap(path,holder.icon1);
					if(!loaded)
					{
						Bitmap bMap = ThumbnailUtils.createVideoThumbnail(o.image, MediaStore.Video.Thumbnails.MICRO_KIND);
						holder.icon1.setImageBitmap(bMap);
						storeBitmap(o.image+".thumb", bMap);
					}
					
					holder.icon2.setImageResource(android.R.drawable.ic_media_play);
				}
				else 
				{
					// Any other media goes through setImage at size 0, and the play overlay is
					// cleared because the view may be recycled.
					setImage(holder.icon1,o,0);
					holder.icon2.setImageBitmap(null);
				}

				holder.icon2.setOnClickListener(getClickListener(o));
				holder.icon1.setOnClickListener(getClickListener(o));

				event=true; /* finished */
			}
		}
		return v; 
	} 

	private static void storeBitmap(String path,Bitmap out)
	{
		// Failures are only logged. The finally block closes the stream whether or not compress
		// succeeded.
		FileOutputStream outStream = null;
		try 
		{
			outStream = new FileOutputStream(path);
			// The PNG format is lossless, so compress ignores the quality value 85.
			out.compress(Bitmap.CompressFormat.PNG, 85, outStream);
			outStream.flush();
		}
		catch(Exception e)
		{
			Log.e("GetView", "Exc="+e);
		}
		finally
		{
			try { if(outStream != null) outStream.close(); } catch(Exception e) {}
		}
	}

	/**
	 * Returns false only when the file does not exist. An existing file is decoded at half width
	 * and half height (inSampleSize 2) and set on the view.
	 */
	private static boolean loadBitmap(String path,ImageView imageView)
	{
		boolean loaded=false;
		File imageFile=new File(path);
		if(imageFile.exists())
		{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inSampleSize=2;
			Bitmap bm = BitmapFactory.decodeFile(path,options);
			imageView.setImageBitmap(bm);
			loaded=true;
		}
		return loaded;			
	}
	
	
	private View.OnClickListener getClickListener(final Option option)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				onClickActions(option,ctx);
			}
		};
	}

	public static void onClickActions(final Option option,final Context context)
	{	  
		// The literal string "null" counts as no image, so such options take the audio branch.
		if(option.image!=null && !option.image.equals("null")) 
		{
			if(option.image.endsWith(".mp4"))
			{
				Intent i=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(option.image));
				i.setDataAndType(Uri.parse(option.image), "video/mp4");
				context.startActivity(i);
			}
			else
			{
				String fileName=option.image;
				File imgFile=new File(fileName+".ori");
				if(imgFile.exists())
					fileName+=".ori";
				Intent i=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(fileName));
				Uri hacked_uri=Uri.parse("file://"+fileName);					
				i.setDataAndType(hacked_uri, "image/*");
				context.startActivity(i);
			}			
		}
		else
		{
			// Audio options are played by name, with any current song stopped first.
			String file=option.getName();

			MainActivity.stopSong();
			MainActivity.playSong(file,null,option.type);
		}
	}

	/**
	 * The size value chooses the output. With 0 the bitmap is decoded at half resolution and used
	 * as is. With 1 a .ori sibling is preferred and the result is scaled to 250x250. With 2 a .ori
	 * sibling is preferred and left unscaled. Any other value uses the plain file, unscaled.
	 * Nothing is set when the file is missing, and every exception is logged, not thrown.
	 */
	public static void setImage(ImageView im,Option option,int size)
	{
		try
		{
			String image=option.image;
			if(image!=null && !image.equals("") && !image.equals("null"))
			{
				File imgFile = new File(image);
				if(imgFile.exists())
				{
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inSampleSize=2;
					if(size==2||size==1)
					{
						File imgFile2 = new File(image+".ori");
						if(imgFile2.exists())
							image+=".ori";
					}

					Bitmap myBitmap = BitmapFactory.decodeFile(image,options);
					Bitmap out=null;
					if(size==0)
					{
						out=myBitmap;
					}
					else if(size==1)
						out=Bitmap.createScaledBitmap(myBitmap, 250, 250, false);
					else
						out=myBitmap;

					im.setImageBitmap(out);
				}
			}
			else
			{
				// With no image path, type 0 shows the audio drawable and every other type shows
				// the error drawable.
				if(option.type==0) /* Audio */
					im.setImageResource(R.drawable.audio);
				else
					im.setImageResource(R.drawable.error);
			}
		}
		catch(Exception e)
		{
			Log.e("EXCEPTION", e.toString());
		}
	}

	/**
	 * Cuts the name at the first dot, turns the first two underscores into slashes and turns every
	 * hyphen into a colon.
	 */
	private String getTime(String filename)
	{
		String name=filename;
		if(filename.contains("."))
			name=filename.substring(0, filename.indexOf("."));
		return name.replaceFirst("_","/").replaceFirst("_","/").replace("-",":");
	}

	private void showBoxDialog(View v)
	{
		/* The clicked box layout is tagged with its list row view */
		final View c=(View)v.getTag();
		// The row view was tagged with its ViewHolder in getView, which ties the dialog to that
		// row's Option.
		final ViewHolder holder=(ViewHolder)c.getTag();
		
		final View property=LayoutInflater.from(ctx).inflate(R.layout.checkboxes, null);
		TextView recordName=(TextView)property.findViewById(R.id.record_name);
		recordName.setText(holder.toString());

		final CheckBox cb0 = (CheckBox)property.findViewById(R.id.a);
		cb0.setChecked(holder.option.morning);
		final CheckBox cb1 = (CheckBox)property.findViewById(R.id.b);
		cb1.setChecked(holder.option.afternoon);		
		final CheckBox cb2 = (CheckBox)property.findViewById(R.id.c);
		cb2.setChecked(holder.option.evening);		
		final CheckBox cb3 = (CheckBox)property.findViewById(R.id.d);
		cb3.setChecked(holder.option.daily);
		final CheckBox cb6 = (CheckBox)property.findViewById(R.id.e);
		cb6.setChecked(holder.option.marked);

		// The dialog holds two sets of checkboxes. The b-prefixed set is the one the user edits.
		// Each listener below copies its state to the matching a..f box in the same dialog, and
		// Apply reads only the b-prefixed set.
		final CheckBox cb0a = (CheckBox)property.findViewById(R.id.ba);
		cb0a.setChecked(holder.option.morning);
		final CheckBox cb1a = (CheckBox)property.findViewById(R.id.bb);
		cb1a.setChecked(holder.option.afternoon);		
		final CheckBox cb2a = (CheckBox)property.findViewById(R.id.bc);
		cb2a.setChecked(holder.option.evening);		
		final CheckBox cb3a = (CheckBox)property.findViewById(R.id.bd);
		cb3a.setChecked(holder.option.daily);
		final CheckBox cb6a = (CheckBox)property.findViewById(R.id.be);
		cb6a.setChecked(holder.option.marked);
		
		cb0a.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				CheckBox cb0b = (CheckBox)property.findViewById(R.id.a);
				cb0b.setChecked(isChecked);
			}
			
		});

		cb1a.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				CheckBox cb0b = (CheckBox)property.findViewById(R.id.b);
				cb0b.setChecked(isChecked);
			}
			
		});

		cb2a.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				CheckBox cb0b = (CheckBox)property.findViewById(R.id.c);
				cb0b.setChecked(isChecked);
			}
			
		});
		
		cb3a.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				CheckBox cb0b = (CheckBox)property.findViewById(R.id.d);
				cb0b.setChecked(isChecked);
			}
			
		});
		
		cb6a.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				CheckBox cb0b = (CheckBox)property.findViewById(R.id.e);
				cb0b.setChecked(isChecked);
			}
			
		});
		
		// Its listener is attached before setChecked, so a change made by the initial value is
		// already passed on to the f box.
		final CheckBox cb7a = (CheckBox)property.findViewById(R.id.bf);
		
		cb7a.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) 
			{
				CheckBox cb0b = (CheckBox)property.findViewById(R.id.f);
				cb0b.setChecked(isChecked);
			}
			
		});
		cb7a.setChecked(holder.option.selected);
		
		// The buttons are looked up in the inflated layout and wired after show. Both listeners
		// close over the dialog so that they can dismiss it.
		final AlertDialog ad=new AlertDialog.Builder(ctx).setView(property).create();
		ad.show();

		final Button cancel=(Button)property.findViewById(R.id.cancel);
		View.OnClickListener btClickListener=new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ad.dismiss();    		
			}
		};  
		cancel.setOnClickListener(btClickListener);     

		final Button apply=(Button)property.findViewById(R.id.apply);
		View.OnClickListener btApplyClickListener=new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				/* Update the object values from the dialog checkboxes */
				holder.option.morning=((CheckBox) property.findViewById(R.id.ba)).isChecked();
				holder.option.afternoon=((CheckBox) property.findViewById(R.id.bb)).isChecked();
				holder.option.evening=((CheckBox) property.findViewById(R.id.bc)).isChecked();
				holder.option.daily=((CheckBox) property.findViewById(R.id.bd)).isChecked();
				holder.option.marked=((CheckBox) property.findViewById(R.id.be)).isChecked();
				holder.option.selected=((CheckBox) property.findViewById(R.id.bf)).isChecked();

				/* Update indicators also */
				CheckBox cb1b = (CheckBox)c.findViewById(R.id.a);
				cb1b.setChecked(holder.option.morning);

				CheckBox cb2b = (CheckBox)c.findViewById(R.id.b);
				cb2b.setChecked(holder.option.afternoon);
				
				CheckBox cb3b = (CheckBox)c.findViewById(R.id.c);
				cb3b.setChecked(holder.option.evening);
				
				CheckBox cb4b = (CheckBox)c.findViewById(R.id.d);
				cb4b.setChecked(holder.option.daily);
				
				CheckBox cb5b = (CheckBox)c.findViewById(R.id.e);
				cb5b.setChecked(holder.option.marked);
				
				CheckBox cb6b = (CheckBox)c.findViewById(R.id.f);
				cb6b.setChecked(holder.option.selected);
				
				// The edit time is stamped before the record is stored through
				// MainActivity.storingOne with the activity's sp.
				holder.option.lastModified=System.currentTimeMillis();
				MainActivity.storingOne(activity.sp, holder.option);

				// The reminder service is started only when a period that is now ticked has its
				// MainActivity check flag set and its alarm flag clear. The other flags never
				// trigger it.
				if((holder.option.morning && MainActivity.check_morning_time && !MainActivity.alarm_morning_time)||
						(holder.option.afternoon && MainActivity.check_noon_time && !MainActivity.alarm_noon_time)||
						(holder.option.evening && MainActivity.check_evening_time && !MainActivity.alarm_evening_time) )
				{
					MainActivity.startReminderService(activity);
				}
				ad.dismiss();    		
			}
		};  
		apply.setOnClickListener(btApplyClickListener);     
	}	
}
