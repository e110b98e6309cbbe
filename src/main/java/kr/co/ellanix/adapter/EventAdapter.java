/*
 * Fills a list of event banners, one image button per EventItem. getView percent-encodes the file
 * name in the image URL, then downloads and decodes the image on a new thread. The result is
 * posted back to the view through a Handler. Clicking a banner opens EventDetailActivity with the
 * event's link.
 */
package kr.co.ellanix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.co.ellanix.EventDetailActivity;
import kr.co.ellanix.R;
import kr.co.ellanix.container.EventItem;

/**
 * Banner list adapter that loads each event image over the network on a thread of its own.
 */
public class EventAdapter extends BaseAdapter {

  private ArrayList<EventItem> item = new ArrayList<EventItem>();
  private LayoutInflater mInflater;
  Context context;

  public EventAdapter(Context context, ArrayList<EventItem> list) {
      this.context = context;
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      item = list;
  }

  public int getCount() {
      return item.size();
  }

  public Object getItem(int position) {
      // Returns the position itself, not the EventItem.
      return position;
  }

  public long getItemId(int position) {
      return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {

      if (convertView == null) {

	        // Inflated only when no recycled view is supplied; a reused view keeps its previous
	        // image until the new one arrives.
	        convertView = mInflater.inflate(R.layout.event_cell, null);
      }

      try {

		    ImageButton imgbtn = (ImageButton) convertView.findViewById(R.id.btn_img_event);
		    final EventItem event = item.get(position);
		    // The tag marks which event this button currently shows, and the download callback
		    // compares against it.
		    imgbtn.setTag(event);
		    String url = item.get(position).getEvtImgUrl();
		    // Server strings arrive with escaped slashes, so "\/" is turned back into "/".
		    final String evt_url = item.get(position).getEvtUrl().replace("\\/", "/");

		    if (url.length() > 0) {

		      try {


			        final String replace_url = url.replace("\\/", "/");
			        // Only the part after the last slash is encoded, leaving the host and folders
			        // as they are.
			        String last = replace_url.substring(
							    replace_url.lastIndexOf("/") + 1,
							    replace_url.length());
			        last = URLEncoder.encode(last, "EUC-KR");
			        // URLEncoder produces form encoding, where a space becomes "+", but a path
			        // needs "%20". For example ".../img/a b.jpg" becomes ".../img/a%20b.jpg".
			        last = last.replace("+", "%20");

			        url = replace_url.substring(0,
							    replace_url.lastIndexOf("/") + 1)
				    + last;

			        URL url_ = new URL(url);
			        // The image is downloaded on its own thread and set on the UI thread, unless the
			        // recycled view has been bound to another event by then. A failed decode falls
			        // back to the default banner, and other errors leave whatever image the view had.
			        final Handler handler = new Handler();
			        new Thread(new Runnable() {
				        public void run() {
				          try {
					          final Bitmap bitmap = BitmapFactory.decodeStream(url_.openStream());
					          handler.post(new Runnable() {
						          public void run() {
							          if (imgbtn.getTag() != event) return;
							          imgbtn.setImageBitmap(bitmap);
							          if(bitmap == null){
							            imgbtn.setImageResource(R.drawable.banner_dft);
							          }
						          }
					          });
				          } catch (Exception e) {
				          }
				        }
			        }).start();

		        imgbtn.setOnClickListener(new View.OnClickListener() {

			        @Override
			          public void onClick(View v) {
				        // An empty link leaves the click doing nothing.
				        if (evt_url.length() > 0) {
								  context.startActivity(new Intent(context,
																	    EventDetailActivity.class)
																	 .putExtra("url", evt_url.replace("\\/", "/")));
				        }
			        }
			      });

			    } catch (MalformedURLException e) {
				    e.printStackTrace();
			    } catch (IOException e) {
				    e.printStackTrace();
			    }

		    } else {
			    // With no image URL, the default banner is shown.
			    imgbtn.setImageResource(R.drawable.banner_dft);
		    }
      } catch (Exception e) {
		    e.printStackTrace();
	    }

      return convertView;
  }

}
