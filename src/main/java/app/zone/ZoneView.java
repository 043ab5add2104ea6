/*
 * Renders one of three manifest zones, picked by kind: a TextClock, a static multi-line TextView,
 * or a scrolling MarqueeView ticker. attach reads settings from the config map, treating any value
 * of the wrong type as absent and falling back to per-kind defaults. It then builds the view, adds
 * it to the container and sets attached. The base class's attached and released flags gate every
 * step: attach does nothing once either is set, and release sets released first, so repeat calls
 * are no-ops and the zone can't be attached again. healthStatus reads the same flags and view, and
 * onDetach and onResume pause and resume only the ticker's animation.
 */
package app.zone;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;

import app.health.HealthState;
import app.health.RendererHealth;
import app.manifest.ManifestZone;
import app.render.ScreenMetrics;

import com.jaltevia.signage.MainActivity;
import com.jaltevia.signage.OverlayAnimListener;

import java.util.Map;

import java.util.Collections;

import kotlin.text.StringsKt;

public final class ZoneView extends BaseZone {
   // 0 = clock, 1 = text, anything else = ticker
   public final int kind;
   /**
    * The one view attach built, or null before attach and after release. release and healthStatus
    * cast it to the type that kind implies.
    */
   public View view;

   public ZoneView(MainActivity activity, FrameLayout container, ManifestZone config, int kind) {
      super(activity, container, config);
      this.kind = kind;
   }

   @Override
   public final void attach() {
      int kind = this.kind;
      MainActivity activity = this.activity;
      ViewGroup container = this.container;
      ManifestZone config = this.config;
      switch(kind) {
      case 0:
         // This guard makes attach idempotent and stops a released zone from being rebuilt.
         if(!this.attached && !this.released) {
            Map properties = config.config;
            Object formatValue = properties.get("format");
            // A missing key and a non-String value both fall back to the 24-hour pattern HH:mm.
            String format = formatValue instanceof String ? (String)formatValue : null;
            if(format == null) {
               format = "HH:mm";
            }

            Object timezoneValue = properties.get("timezone");
            String timezone = timezoneValue instanceof String ? (String)timezoneValue : null;
            if(timezone == null) {
               timezone = "";
            }

            Object colorValue = properties.get("color");
            String colorString = colorValue instanceof String ? (String)colorValue : null;
            // Text defaults to -1 (opaque white) and the background to 0 (fully transparent). A
            // blank value, or one that Color.parseColor rejects, silently keeps the default.
            int color = -1;
            if(colorString != null && !StringsKt.isBlank(colorString)) {
               try {
                  color = Color.parseColor(colorString);
               } catch (Exception e) {
               }
            }

            Object bgColorValue = properties.get("bgColor");
            String bgColorString = bgColorValue instanceof String ? (String)bgColorValue : null;
            int bgColor = 0;
            if(bgColorString != null && !StringsKt.isBlank(bgColorString)) {
               try {
                  bgColor = Color.parseColor(bgColorString);
               } catch (Exception e) {
               }
            }

            Object fontSizeValue = properties.get("fontSize");
            Number numb = fontSizeValue instanceof Number ? (Number)fontSizeValue : null;
            // Any Number is accepted for the size, and the default is 48.
            float fontSize = numb != null ? numb.floatValue() : 48.0F;
            Object fontWeightValue = properties.get("fontWeight");
            Number fontWeight = fontWeightValue instanceof Number ? (Number)fontWeightValue : null;
            // the clock is bold unless a lighter weight is given
            boolean bold = fontWeight == null || fontWeight.intValue() >= 600;
            TextClock clock = new TextClock(activity);
            clock.setLayoutParams(this.createLayoutParams());
            // Both formats get the same pattern, so the device's 12/24-hour setting does not
            // change what is shown.
            clock.setFormat24Hour(format);
            clock.setFormat12Hour(format);
            // A missing timezone becomes an empty string. setTimeZone is called only when
            // isBlank is false for the value; otherwise the clock keeps its default zone.
            if(!StringsKt.isBlank(timezone)) {
               clock.setTimeZone(timezone);
            }

            // The size is truncated to an int, scaled, truncated again and floored at 8, then
            // divided by density because setTextSize takes sp. For example, fontSize 48.7 with
            // scale 1.5 gives 48 × 1.5 = 72 px, which on a density-2 screen is 36 sp, or 72 px
            // again at the default font scale.
            float scaledSize = (int)(ScreenMetrics.scale() * (int)fontSize);
            clock.setTextSize((scaledSize < 8.0F ? 8.0F : scaledSize) / clock.getContext().getResources().getDisplayMetrics().density);
            clock.setTextColor(color);
            clock.setBackgroundColor(bgColor);
            // 17 is Gravity.CENTER, which centers the time both ways, and style 1 below is bold.
            clock.setGravity(17);
            clock.setTypeface(bold ? Typeface.create(Typeface.DEFAULT, 1) : Typeface.DEFAULT);
            // Elevation from the zone's z draws a zone with a higher z above sibling zones in the
            // same container.
            clock.setElevation(config.z);
            // Stored so release can remove the clock and healthStatus can see it.
            this.view = clock;
            container.addView(clock);
            // attached is set only after the view is in the container, so a throw earlier in
            // attach leaves it false.
            this.attached = true;
            Log.d("ClockZone", "ClockZone attached: " + config.id + " format='" + format + "' tz='" + timezone + "'");
         }
         return;
      case 1:
         if(!this.attached && !this.released) {
            Map properties = config.config;
            Object contentValue = properties.get("content");
            String content = contentValue instanceof String ? (String)contentValue : null;
            if(content == null) {
               content = "";
            }

            Object fontSizeValue = properties.get("fontSize");
            Number numb = fontSizeValue instanceof Number ? (Number)fontSizeValue : null;
            // Text zones default to size 24 and keep the clock's color and background defaults.
            float fontSize = numb != null ? numb.floatValue() : 24.0F;
            Object colorValue = properties.get("color");
            String colorString = colorValue instanceof String ? (String)colorValue : null;
            int color = -1;
            if(colorString != null && !StringsKt.isBlank(colorString)) {
               try {
                  color = Color.parseColor(colorString);
               } catch (Exception e) {
               }
            }

            Object bgColorValue = properties.get("bgColor");
            String bgColorString = bgColorValue instanceof String ? (String)bgColorValue : null;
            int bgColor = 0;
            if(bgColorString != null && !StringsKt.isBlank(bgColorString)) {
               try {
                  bgColor = Color.parseColor(bgColorString);
               } catch (Exception e) {
               }
            }

            Object fontWeightValue = properties.get("fontWeight");
            Number fontWeight = fontWeightValue instanceof Number ? (Number)fontWeightValue : null;
            // Unlike the clock, text is regular unless a weight of 600 or more is given.
            boolean bold = fontWeight != null && fontWeight.intValue() >= 600;
            Object italicValue = properties.get("italic");
            Boolean italic = italicValue instanceof Boolean ? (Boolean)italicValue : null;
            // Only real Boolean values count here: a string such as "true" is treated as absent
            // and gives false.
            boolean isItalic = italic != null ? italic.booleanValue() : false;
            Object underlineValue = properties.get("underline");
            Boolean underline = underlineValue instanceof Boolean ? (Boolean)underlineValue : null;
            boolean isUnderline = underline != null ? underline.booleanValue() : false;
            Object alignValue = properties.get("align");
            String align = alignValue instanceof String ? (String)alignValue : null;
            if(align == null) {
               align = "left";
            }

            Object valignValue = properties.get("verticalAlign");
            String valign = valignValue instanceof String ? (String)valignValue : null;
            if(valign == null) {
               valign = "middle";
            }

            TextView textView = new TextView(activity);
            textView.setLayoutParams(this.createLayoutParams());
            textView.setText(content);
            float scaledSize = (int)(ScreenMetrics.scale() * (int)fontSize);
            textView.setTextSize((scaledSize < 8.0F ? 8.0F : scaledSize) / textView.getContext().getResources().getDisplayMetrics().density);
            textView.setTextColor(color);
            textView.setBackgroundColor(bgColor);
            textView.setElevation(config.z);
            Typeface typeface;
            // Styles 3, 1 and 2 are bold-italic, bold and italic, picked from the two flags.
            if(bold && isItalic) {
               typeface = Typeface.create(Typeface.DEFAULT, 3);
            } else if(bold) {
               typeface = Typeface.create(Typeface.DEFAULT, 1);
            } else if(isItalic) {
               typeface = Typeface.create(Typeface.DEFAULT, 2);
            } else {
               typeface = Typeface.DEFAULT;
            }

            textView.setTypeface(typeface);
            if(isUnderline) {
               // 8 is Paint.UNDERLINE_TEXT_FLAG, OR'd in so the existing paint flags are kept.
               textView.setPaintFlags(textView.getPaintFlags() | 8);
            }

            int gravity;
            // Matching is exact and case-sensitive. "center" gives 1 (CENTER_HORIZONTAL), "right"
            // gives END, and anything else, including the default "left", gives START.
            if(align.equals("center")) {
               gravity = 1;
            } else if(align.equals("right")) {
               gravity = 8388613;
            } else {
               gravity = 8388611;
            }

            textView.setGravity(gravity);
            int g = textView.getGravity();
            // Only the horizontal part is kept: TextView added TOP to a gravity without a vertical one.
            g &= 8388615;
            // "top" gives 48 (TOP), "bottom" gives 80 (BOTTOM), and anything else, including the
            // default "middle", gives 16 (CENTER_VERTICAL).
            if(valign.equals("top")) {
               gravity = 48;
            } else if(valign.equals("bottom")) {
               gravity = 80;
            } else {
               gravity = 16;
            }

            // For example, align "right" with verticalAlign "bottom" ends up as END | BOTTOM.
            textView.setGravity(gravity | g);
            textView.setPadding(8, 8, 8, 8);
            // Wrapping is turned on with no line limit, so long content spans as many lines as it
            // needs.
            textView.setSingleLine(false);
            textView.setMaxLines(Integer.MAX_VALUE);
            this.view = textView;
            container.addView(textView);
            this.attached = true;
            // Only the first 40 characters of the content are logged.
            Log.d("TextZone", "TextZone attached: " + config.id + " content='" + StringsKt.take(content, 40) + "'");
         }
         return;
      default:
         if(!this.attached && !this.released) {
            Map properties = config.config;
            Object textValue = properties.get("text");
            String text = textValue instanceof String ? (String)textValue : null;
            if(text == null) {
               text = "";
            }

            Object speedValue = properties.get("speed");
            Number speedNumber = speedValue instanceof Number ? (Number)speedValue : null;
            // Ticker speed defaults to 80 and, like the other numbers, accepts any Number.
            float speed = speedNumber != null ? speedNumber.floatValue() : 80.0F;
            Object directionValue = properties.get("direction");
            String direction = directionValue instanceof String ? (String)directionValue : null;
            if(direction == null) {
               direction = "left";
            }

            Object colorValue = properties.get("color");
            String colorString = colorValue instanceof String ? (String)colorValue : null;
            // The ticker has its own default colors for text, background and label background.
            // Each is replaced only by a non-blank value that Color.parseColor accepts.
            int color = Color.parseColor("#4ade80");
            if(colorString != null && !StringsKt.isBlank(colorString)) {
               try {
                  color = Color.parseColor(colorString);
               } catch (Exception e) {
               }
            }

            Object bgColorValue = properties.get("bgColor");
            String bgColorString = bgColorValue instanceof String ? (String)bgColorValue : null;
            int bgColor = Color.parseColor("#0f172a");
            if(bgColorString != null && !StringsKt.isBlank(bgColorString)) {
               try {
                  bgColor = Color.parseColor(bgColorString);
               } catch (Exception e) {
               }
            }

            Object fontSizeValue = properties.get("fontSize");
            Number numb = fontSizeValue instanceof Number ? (Number)fontSizeValue : null;
            float fontSize = numb != null ? numb.floatValue() : 20.0F;
            Object labelValue = properties.get("label");
            String label = labelValue instanceof String ? (String)labelValue : null;
            if(label == null) {
               label = "";
            }

            Object labelBgValue = properties.get("labelBg");
            String labelBgString = labelBgValue instanceof String ? (String)labelBgValue : null;
            int labelBg = Color.parseColor("#dc2626");
            if(labelBgString != null && !StringsKt.isBlank(labelBgString)) {
               try {
                  labelBg = Color.parseColor(labelBgString);
               } catch (Exception e) {
               }
            }

            // speed is given for a 1920px-wide screen
            float pixelsPerSecond = speed * activity.getResources().getDisplayMetrics().widthPixels / 1920.0F;
            // For example, speed 80 on a 1280 px wide screen gives 80 × 1280 / 1920 ≈ 53.3 px per
            // second. Only the exact string "right" sets the direction flag; any other value keeps
            // the default direction.
            MarqueeView marquee = new MarqueeView(activity, text, pixelsPerSecond, direction.equals("right"), color, bgColor, fontSize, label, labelBg, config.z);
            marquee.setLayoutParams(this.createLayoutParams());
            this.view = marquee;
            container.addView(marquee);
            // Cancels any animator already on the marquee before a new one replaces it.
            ValueAnimator previous = marquee.animator;
            if(previous != null) {
               previous.cancel();
            }

            // The animator runs from 0 to the view width plus the text width. Speed is clamped to
            // at least 1 px per second, so a zero or negative speed can't divide by zero. For
            // example, 1000 px at 50 px per second lasts 20000 ms.
            float distance = marquee.getWidth() + marquee.textWidth;
            float markerSpeed = marquee.speed;
            long duration = (long)(distance / (markerSpeed < 1.0F ? 1.0F : markerSpeed) * 1000L);
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, distance);
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            // -1 repeats the animation forever, and each frame value goes to an
            // OverlayAnimListener built for this marquee.
            animator.setRepeatCount(-1);
            animator.addUpdateListener(new OverlayAnimListener(marquee, 1));
            animator.start();
            // Kept on the marquee so release, onDetach and onResume can cancel, pause and resume
            // it.
            marquee.animator = animator;
            this.attached = true;
            Log.d("TickerZone", "TickerZone attached: " + config.id + " text='" + StringsKt.take(text, 40) + "'");
         }
         return;
      }
   }

   /**
    * After release this reports UNKNOWN with reason "released". When attached with a view it
    * reports HEALTHY with reason "ok", the current time and a zoneType detail; otherwise it
    * reports UNKNOWN with "not_attached". The clock's zoneType comes from the config's type, while
    * text and ticker use fixed names.
    */
   @Override
   public final RendererHealth healthStatus() {
      RendererHealth result;
      switch(this.kind) {
      case 0:
         if(this.released) {
            result = new RendererHealth(HealthState.UNKNOWN, "released", 0L, 0L, 0, Collections.emptyMap());
         } else if(this.attached && (TextClock)this.view != null) {
            result = new RendererHealth(HealthState.HEALTHY, "ok", System.currentTimeMillis(), 0L, 0, Collections.singletonMap("zoneType", this.config.type.getValue()));
         } else {
            result = new RendererHealth(HealthState.UNKNOWN, "not_attached", 0L, 0L, 0, Collections.emptyMap());
         }
         break;
      case 1:
         if(this.released) {
            result = new RendererHealth(HealthState.UNKNOWN, "released", 0L, 0L, 0, Collections.emptyMap());
         } else if(this.attached && (TextView)this.view != null) {
            result = new RendererHealth(HealthState.HEALTHY, "ok", System.currentTimeMillis(), 0L, 0, Collections.singletonMap("zoneType", "text"));
         } else {
            result = new RendererHealth(HealthState.UNKNOWN, "not_attached", 0L, 0L, 0, Collections.emptyMap());
         }
         break;
      default:
         if(this.released) {
            result = new RendererHealth(HealthState.UNKNOWN, "released", 0L, 0L, 0, Collections.emptyMap());
         } else if(this.attached && (MarqueeView)this.view != null) {
            result = new RendererHealth(HealthState.HEALTHY, "ok", System.currentTimeMillis(), 0L, 0, Collections.singletonMap("zoneType", "ticker"));
         } else {
            result = new RendererHealth(HealthState.UNKNOWN, "not_attached", 0L, 0L, 0, Collections.emptyMap());
         }
      }

      return result;
   }

   /**
    * Marks the zone released before anything else, so a second call skips all work and attach will
    * not rebuild it. For the ticker, the animator is cancelled and cleared from the marquee before
    * the view leaves the container.
    */
   @Override
   public final void release() {
      switch(this.kind) {
      case 0:
         if(!this.released) {
            this.released = true;
            TextClock clock = (TextClock)this.view;
            if(clock != null) {
               this.container.removeView(clock);
            }

            this.view = null;
            Log.d("ClockZone", "ClockZone released: ".concat(this.config.id));
         }
         break;
      case 1:
         if(!this.released) {
            this.released = true;
            TextView textView = (TextView)this.view;
            if(textView != null) {
               this.container.removeView(textView);
            }

            this.view = null;
            Log.d("TextZone", "TextZone released: ".concat(this.config.id));
         }
         break;
      default:
         if(!this.released) {
            this.released = true;
            MarqueeView marquee = (MarqueeView)this.view;
            if(marquee != null) {
               ValueAnimator animator = marquee.animator;
               if(animator != null) {
                  animator.cancel();
               }

               marquee.animator = null;
            }

            marquee = (MarqueeView)this.view;
            if(marquee != null) {
               this.container.removeView(marquee);
            }

            this.view = null;
            Log.d("TickerZone", "TickerZone released: ".concat(this.config.id));
         }
      }

   }

   /**
    * Pauses the ticker's animator and sets paused, so onResume resumes only an animator that was
    * paused here.
    */
   @Override
   public void onDetach() {
      // Only kind 2 has an animator to pause; its case falls through into an empty default.
      switch(this.kind) {
      case 2:
         MarqueeView marquee = (MarqueeView)this.view;
         if(marquee != null) {
            ValueAnimator animator = marquee.animator;
            if(animator != null) {
               animator.pause();
            }

            marquee.paused = true;
         }
      default:
      }
   }

   /**
    * Resumes only when paused is set, which onDetach does, and then clears it. A second resume, or
    * one with no prior detach, does nothing.
    */
   @Override
   public void onResume() {
      switch(this.kind) {
      case 2:
         MarqueeView marquee = (MarqueeView)this.view;
         if(marquee != null && marquee.paused) {
            ValueAnimator animator = marquee.animator;
            if(animator != null) {
               animator.resume();
            }

            marquee.paused = false;
         }
      default:
      }
   }
}
