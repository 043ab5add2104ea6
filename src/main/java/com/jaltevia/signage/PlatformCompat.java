/*
 * Each member is a static one-liner over an Android or java.nio call. The ids, names and
 * importance levels fixed here are the ones the capture and location notification channels are
 * built with.
 */
package com.jaltevia.signage;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.MembershipKey;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

/** Thin static wrappers around platform calls. */
public abstract class PlatformCompat {

    public static NotificationChannel createCaptureChannel() {
        return new NotificationChannel(
            "lumina_capture", "Screen Capture",
            NotificationManager.IMPORTANCE_MIN);
    }

    /**
     * setShowBadge only takes effect if it is applied before the channel is created through
     * NotificationManager.
     */
    public static void disableBadge(NotificationChannel ch) { ch.setShowBadge(false); }

    public static NotificationChannel createLocationChannel() {
        return new NotificationChannel(
            "lumina_location", "Lumina Location",
            NotificationManager.IMPORTANCE_LOW);
    }

    public static void setLocationDescription(NotificationChannel ch) {
        ch.setDescription("Used for screen GPS location reporting");
    }

    public static void setColorMode(Configuration cfg, int mode) {
        cfg.colorMode = mode;
    }

    public static void startServiceForeground(android.app.Service svc, Intent intent) {
        // A service started this way must call startForeground soon after it starts, or the system
        // treats the start as failed.
        svc.startForegroundService(intent);
    }

    public static void startServiceForeground(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void registerReceiverNotExported(MainActivity activity, MaintenanceReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void blockSource(MembershipKey key, InetAddress src) throws IOException {
        key.block(src);
    }

    public static void setPosixPermissions(Path path, EnumSet perms) throws IOException {
        // Throws UnsupportedOperationException on file systems without POSIX permission support.
        Files.setPosixFilePermissions(path, perms);
    }
}
