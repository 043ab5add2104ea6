/*
 * Sits in a Netty pipeline so MQTT bytes travel as binary websocket frames; control and text
 * frames are handled or released here and never reach later handlers.
 */
package websocket;

import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

// Unwraps binary websocket frames into raw buffers on read and wraps buffers into binary frames on write.
public final class WebSocketFrameHandler extends ChannelDuplexHandler {

	/**
	 * Holds no per-channel state, so one instance may serve several pipelines.
	 */
	@Override
	public boolean isSharable() {
		return true;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		if (msg instanceof WebSocketFrame) {
			WebSocketFrame frame = (WebSocketFrame) msg;

			if (msg instanceof BinaryWebSocketFrame || msg instanceof ContinuationWebSocketFrame) {
				// The content buffer goes downstream without the frame being released, so whoever
				// consumes it owns the release; continuation frames pass the same way, one buffer
				// per fragment.
				ctx.fireChannelRead(frame.content());
			} else if (msg instanceof TextWebSocketFrame) {
				frame.release();
				MqttDisconnectUtil.close(ctx.channel(), "Must not receive text websocket frames");
			} else if (msg instanceof CloseWebSocketFrame) {
				frame.release();
				ctx.close();
			} else if (msg instanceof PingWebSocketFrame) {
				// The ping's buffer becomes the pong's payload, so the ping is not released here;
				// pong and other frames fall to the final branch and are dropped.
				ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content()));
			} else {
				frame.release();
			}
		} else {
			ctx.fireChannelRead(msg);
		}
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
		if (msg instanceof ByteBuf) {
			// The caller's promise travels with the wrapped frame, so it completes with the real
			// write.
			ctx.write(new BinaryWebSocketFrame((ByteBuf) msg), promise);
		} else {
			ctx.write(msg, promise);
		}
	}
}
