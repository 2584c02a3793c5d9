package com.taltalia.eye.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.Player.Source.TVideoFile;
import com.Player.web.websocket.ClientCore;

import java.util.Date;
import java.util.List;

/**
 * The app's wrapper over the device SDK and the cloud device list: each call goes to the SDK and
 * its answer comes back as the message codes the callers wait for (10 added, 11 deleted, 12 node
 * changed, the negative code on failure), or as the list of found files.
 */
public class DeviceSdk {

	/**
	 * Adds a device with its channels to the current list. parentNodeId 0 (top level), nodeType 1
	 * (device) and idType 0 are the only kind of node the app adds. addType is 2 for a device
	 * reached by serial id and 0 for one reached by address and port.
	 */
	public static void addDevice(Context context, ClientCore core, String name, int parentNodeId, int nodeType, int addType,
								 int vendorId, String serial, String address, int port, String user, String pwd,
								 int channels, int idType, int streamAll, Handler handler) {
		core.addDevice(name, addType, vendorId, serial, address, port, user, pwd, channels, streamAll, answer(handler, 10));
	}

	/** Changes a device or channel node; 12 when done. */
	public static void modifyNode(Context context, ClientCore core, String nodeId, String name, int nodeType, int vendorId,
									 String serial, String address, int port, String user, String pwd, int channelNo,
									 int streamAll, Handler handler) {
		core.modifyNode(nodeId, name, nodeType, vendorId, serial, address, port, user, pwd, channelNo, streamAll,
				answer(handler, 12));
	}

	/** Deletes a device node with its channels; 11 when done. */
	public static void deleteNode(String nodeId, int nodeKind, int idType, Handler handler) {
		ClientCore.getInstance().deleteNode(nodeId, answer(handler, 11));
	}

	/**
	 * The video files of the record type (1 normal, 2 alarm, 4 motion detection, 255 all) of the
	 * connection string's channel between the two times, ascending (empty when there are none or
	 * the device cannot be reached).
	 */
	public static List<TVideoFile> queryPlaybackFiles(String connecParams, Date begin, Date end, int channelNo,
													  int fileType, Context context, int playbackStream) {
		return AndroidApplication.getInstance().getPlayerClient()
				.SearchVideoFiles(connecParams, begin.getTime(), end.getTime(), fileType, playbackStream);
	}

	/** The picture records of the connection string's channel between the two times, ascending. */
	public static List<TVideoFile> queryRecords(String connecParams, Date start, Date end, Context context) {
		return AndroidApplication.getInstance().getPlayerClient()
				.SearchPictureFiles(connecParams, start.getTime(), end.getTime());
	}

	/** Turns the server's answer (what 200 on success) into success / -success on the caller's handler. */
	private static Handler answer(final Handler handler, final int success) {
		return new Handler(handler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handler.sendEmptyMessage(msg.what == 200 ? success : -success);
			}
		};
	}
}
