/*
 * Dispatches on an integer kind to one of four behaviours: running a device command on an IO
 * coroutine, routing a manifest item to a renderer, or finding the first match of a character set
 * or a string list in a text from a start index. For routing, it resolves the item's asset URL
 * from the manifest, picks a renderer label, drives the active session's RenderEngine by asset
 * type, and reports the label to the heartbeat helper. The completion callback is either handed to
 * the renderer or called here, so that playback can move to the next item.
 */
package com.jaltevia.signage

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.manifest.AssetType
import app.manifest.DeviceManifest
import app.manifest.ManifestItem
import org.json.JSONObject
import render.OverlayAction
import app.render.RenderEngine
import app.render.ZoneAction
import render.ZoneCallback

class CommandCallback(val kind: Int, val target: Any?) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            // handleCommand runs in the service's scope on the IO dispatcher, so invoke returns
            // Unit without waiting for the command to finish.
            0 -> { val s=target as DeviceCommandService; val a=p1 as String; val p=p2 as JSONObject; s.scope.launch(Dispatchers.IO) { s.handleCommand(p) }; Unit }
            1 -> { val f1=target as PlaybackEngine; val h=p1 as ManifestItem; val c=p2 as DeviceManifest
        val g=c.assets.find { a -> a.assetId == h.assetId }
        // When zones are active the label is always native_zones, whatever the type. Otherwise it
        // follows the type value, and unknown types fall back to webview; for example, type image
        // with zones off gives image_native.
        val renderer=if(f1.zonesActive) "native_zones" else when(h.type.value){"video"->"exoplayer";"image"->"image_native";"template"->"webview";else->"webview"}
        // With no active session nothing is rendered and done is never called; only the heartbeat
        // state below is updated.
        f1.activeSession?.let { session ->
            val v=session.target as RenderEngine
            val done=androidx.activity.c_2(8,f1); val url=g?.uri?:""
            // A missing asset or a blank URI leaves url blank, so done() is called at once and
            // playback moves on instead of stalling on this item.
            if(url.isBlank()){Log.e("RendererRouter","No URL for asset "+h.assetId+" — skipping");done()}else{Log.d("RendererRouter","Routing: "+h.type+" assetId="+h.assetId+" local=false dur="+h.durationSec+"s");when(h.type){
            AssetType.VIDEO->v.playItem(PlaylistItem(0,0,0,0,0,assetId=h.assetId,type=h.type.value,localUri=url,durationSec=h.durationSec,volume=h.volume),ZoneCallback(done,1),androidx.lifecycle.d1_2(9,done))
            // Nothing loads while the layout is attached or has extras. The template ID is then
            // tried in order: the segment in /api/templates/<id>/render in the URL, then a UUID in
            // the assetId, then the 32 hex characters after template_. For example, a URL ending
            // /api/templates/abc/render gives abc.
            AssetType.TEMPLATE->{val n=v.layout;if(n.attached||n.extras.isNotEmpty()){Log.d("RendererRouter","TEMPLATE item: V3 zones active — skipping WebView load")}else{val b=h.assetId;val t=Regex("/api/templates/([^/]+)/render").find(url)?.groupValues?.get(1)?:Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").find(b)?.value?:Regex("template_([a-f0-9]{32})").find(b)?.groupValues?.get(1);if(t!=null){
                // Hide the native renderers and show the template WebView
                val views=v.views;views.imageView().visibility=View.GONE;views.playerView().visibility=View.GONE;views.zoneContainer().visibility=View.GONE;views.fallbackView().visibility=View.GONE
                val webZone=v.webZone;(webZone.zones as WebView?)?.visibility=View.VISIBLE
                // changed is true only when a different template was active. The same ID skips the
                // load, and a null previous ID loads without teardown.
                val changed=v.currentTemplateId!=null&&v.currentTemplateId!=t
                if(!changed&&v.currentTemplateId==t){Log.d("LuminaEngine","playTemplate: "+t+" already active — skipping redundant load")}else{
                    if(changed){Log.i("LuminaEngine","Template changed: "+v.currentTemplateId+" → "+t+" — destroying overlay/video zones")
                        // Overlay and zone-host teardown are posted to their own handlers, while
                        // the video zones are released and cleared right here.
                        val overlay=v.overlay;overlay.handler.post(OverlayAction(overlay,0))
                        for(zone in v.videoZones.values){zone.release()};v.videoZones.clear()
                        if(v.zoneHost.zoneMap.isNotEmpty()){v.zoneHost.handler.post(ZoneAction(v.zoneHost,ZoneAction.CMD_DESTROY))}}
                    v.currentTemplateId=t;webZone.loadTemplate(t,false)}
            }else{Log.w("RendererRouter","Cannot resolve template ID for "+h.assetId);(v.webZone.zones as WebView?)?.loadUrl(url);(v.webZone.zones as WebView?)?.visibility=View.VISIBLE}}}
            // Clearing currentTemplateId keeps a later template from being skipped as already
            // active. done fires after durationSec seconds on the main looper; for example, 15
            // gives 15000 ms.
            AssetType.WEB_URL->{v.currentTemplateId=null;v.webZone.playlistRenderer=null;(v.webZone.zones as WebView?)?.loadUrl(url);(v.webZone.zones as WebView?)?.visibility=View.VISIBLE;Handler(Looper.getMainLooper()).postDelayed({done()},h.durationSec*1000L)}
            // Neither a render call nor done is made for this type.
            AssetType.CUSTOM_LAYOUT->Log.d("RendererRouter","LAYOUT item active: "+h.assetId+" — ZoneRenderEngine rendering")
            else->v.playItem(PlaylistItem(0,0,0,0,0,assetId=h.assetId,type=h.type.value,localUri=url,durationSec=h.durationSec,volume=h.volume),ZoneCallback(done,0),null)}} }
        // Runs even when the URL was blank or no session existed.
        f1.heartbeatHelper.setPlaybackState(h.id, "", renderer); Unit }
            2 -> { val c=target as CharArray; val cs=p1 as CharSequence; val i=p2 as Int
                // The result is the match index and a length of 1, or null when no character
                // matches; case is not ignored.
                val idx=cs.indexOfAny(c,i,false); if(idx<0) null else Pair(idx,1) }
            else -> { val l=target as List<String>; val cs=p1 as CharSequence; val i=p2 as Int
                // The length is the length of whichever string in the list matched at that index.
                cs.findAnyOf(l,i,false)?.let{Pair(it.first,it.second.length)} }
        }
    }
}
