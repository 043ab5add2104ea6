/*
 * Rebuilds an RSS zone's body from a list of items and replaces whatever the body held before.
 * Each item becomes a horizontal row with either a circle-cropped thumbnail loaded through Coil or
 * a thin accent bar, then a title of up to two lines, followed by a one-pixel divider. Colors and
 * the image switch are fixed when the task is built. A run does nothing once the zone is released
 * or has no body view.
 */
package app.zone;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltevia.signage.MainActivity;

import java.util.ArrayList;

import coil.Coil;
import coil.request.ImageRequest;
import coil.transform.CircleCropTransformation;

public final class RssRenderTask implements Runnable {
   public final RssZone zone;
   /**
    * Raw list whose elements are cast to RssItem during run, so an element of any other type
    * throws a ClassCastException there.
    */
   public final ArrayList items;
   public final int textColor;
   public final int dividerColor;
   public final int accentColor;
   public final boolean withImages;

   public RssRenderTask(RssZone zone, ArrayList items, int textColor, int dividerColor, int accentColor, boolean withImages) {
      this.zone = zone;
      this.items = items;
      this.textColor = textColor;
      this.dividerColor = dividerColor;
      this.accentColor = accentColor;
      this.withImages = withImages;
   }

   @Override
   public final void run() {
      RssZone zone = this.zone;
      // Without this check, a task queued before release would add views to a zone that has been
      // torn down.
      if(!zone.released) {
         MainActivity activity = zone.activity;
         ViewGroup container = zone.getBody();
         // With no body view the run ends without rendering or logging.
         if(container != null) {
            // Clearing first makes each run replace the list instead of appending to it, so an
            // empty list leaves the body blank.
            container.removeAllViews();
            ArrayList items = this.items;
            int size = items.size();

            for(int index = 0; index < size; index++) {
               RssItem item = (RssItem)items.get(index);
               LinearLayout row = new LinearLayout(activity);
               // Orientation 0 is horizontal, and the row fills the width (-1) and wraps its
               // height (-2). Padding and margins are raw pixels.
               row.setOrientation(0);
               row.setPadding(0, 4, 0, 4);
               LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
               rowParams.bottomMargin = 6;
               row.setLayoutParams(rowParams);
               // thumbnail when images are enabled, otherwise an accent bar
               if(this.withImages && item.imageUrl != null) {
                  // Fixed 72 by 56 px slot whose lightened divider-color background shows until
                  // the image arrives.
                  ImageView img = new ImageView(activity);
                  LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(72, 56);
                  imgParams.rightMargin = 8;
                  img.setLayoutParams(imgParams);
                  img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                  img.setBackgroundColor(RssZone.lighten(this.dividerColor));
                  row.addView(img);
                  String imageUrl = item.imageUrl;
                  // The request is enqueued asynchronously and puts the image into img itself when
                  // done, fading it in over 200 ms.
                  Coil.imageLoader(img.getContext()).enqueue(new ImageRequest.Builder(img.getContext())
                        .data(imageUrl).target(img).crossfade(200)
                        .transformations(new CircleCropTransformation()).build());
               } else {
                  View indicator = new View(activity);
                  indicator.setBackgroundColor(this.accentColor);
                  // The bar is 4 px wide and as tall as the row (-1), inset 4 px at the top and
                  // bottom.
                  LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(4, -1);
                  indicatorParams.rightMargin = 8;
                  indicatorParams.topMargin = 4;
                  indicatorParams.bottomMargin = 4;
                  indicator.setLayoutParams(indicatorParams);
                  row.addView(indicator);
               }

               TextView titleView = new TextView(activity);
               titleView.setText(item.title);
               titleView.setTextSize(12.0F);
               titleView.setTextColor(this.textColor);
               titleView.setMaxLines(2);
               titleView.setEllipsize(TextUtils.TruncateAt.END);
               // Zero width with weight 1 lets the title take whatever width the thumbnail or bar
               // leaves.
               titleView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
               row.addView(titleView);
               container.addView(row);
               // A divider follows every row, including the last one.
               View div = new View(activity);
               div.setBackgroundColor(RssZone.lighten(this.dividerColor));
               LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(-1, 1);
               divParams.bottomMargin = 2;
               div.setLayoutParams(divParams);
               container.addView(div);
            }

            Log.d("RssZone", "RssZone rendered " + items.size() + " items (images=" + this.withImages + "): " + zone.config.id);
         }
      }

   }
}
