/*
 * Keeps one shared raw TCP connection to a host and port and forwards what arrives to
 * LemonDataExchange. start() spawns a worker thread that connects, sends a JSON HELO message, then
 * reads chunks and posts each one to a static Handler. That handler calls onIncomingData, and
 * after the read loop ends it calls onSocketDidDisconnect. setHost and setPort must be called
 * before start(). SendDataToNetwork and cancel use the socket and streams the worker assigns, so
 * they only work once it has connected.
 */
package com.lanvalio.ixound.network;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvalio.ixound.Log;
import com.lanvalio.ixound.lemon.LemonDataExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class NetworkTask {

	private final String TAG = NetworkTask.class.getName();
	public String host;
	public int port;
	Socket nsocket;
	/**
	 * Set in start() before the thread launches and cleared in the worker's finally block.
	 */
	public volatile boolean running;
	InputStream nis;
	OutputStream nos;

	/**
	 * Each chunk is decoded on its own with the platform default charset and passed on with 0 as
	 * the second argument.
	 */
	private void onIncomingData(byte[] data) {
		if(data!=null) {
			LemonDataExchange.getDefault().onIncomingData(new String(data), 0);
		}
	}

	private void onSocketDidDisconnect() {
		LemonDataExchange.getDefault().onSocketDidDisconnect();
	}

	private volatile static NetworkTask defaultInstance;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that first initializes this class, and messages are handled there.
	 */
	private static final InternalHandler sHandler = new InternalHandler();
	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_POST_PROGRESS = 0x2;
	final Runnable mPostExecute = new Runnable() {
		@Override
		public void run() {
			running = false;
		}
	};
	/**
	 * Carries the task and a copied data chunk through a Message; the data is null for the
	 * disconnect message.
	 */
	private static class NetworkTaskResult {
		final NetworkTask mTask;
		final byte[] mData;

		NetworkTaskResult(NetworkTask task, byte[] data) {
			mTask = task;
			mData = data;
		}
	}

	public static NetworkTask getDefault() {
		if(defaultInstance == null) {
			synchronized(NetworkTask.class) {
				if(defaultInstance == null) {
					defaultInstance = new NetworkTask();
				}
			}
		}
		return defaultInstance;
	}


	/**
	 * Setting running before thread.start() makes a second call ignored even before the worker
	 * begins.
	 */
	public void start() {
		if(running==false) {
			Thread thread = new Thread(new NetworkRunnable());
			running = true;
			thread.start();
		}
	}
	
	
	/**
	 * Writes the command bytes in the default charset. Any exception, including one from a socket
	 * the worker has not yet created, is logged and swallowed.
	 */
	public void SendDataToNetwork(String cmd) {
		try {         
			if(nsocket.isConnected()) {
				Log.i("AsyncTask", "SendDataToNetwork: Writing received message to socket "+this);
				nos.write(cmd.getBytes());
			}
			else {
				Log.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");
			}
		} catch (Exception e) {
			Log.i("AsyncTask", "SendDataToNetwork: Message send failed. Caught an exception");
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Closing the socket makes the worker's blocking read throw, which ends its loop; its finally
	 * block then posts the disconnect message.
	 */
	public void cancel() {
		try{
			nis.close();
			nos.close();
			nsocket.close();

		}catch(IOException ioe) {
			ioe.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class InternalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			NetworkTaskResult result = (NetworkTaskResult) msg.obj;
			// MESSAGE_POST_RESULT signals the end of the connection; MESSAGE_POST_PROGRESS carries
			// one received chunk.
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				result.mTask.onSocketDidDisconnect();
				break;
			case MESSAGE_POST_PROGRESS:
				result.mTask.onIncomingData(result.mData);
				break;
			}
		}
	}

	
	public class NetworkRunnable implements Runnable {

		@Override
		public void run() {
			try     {
				Log.i(TAG, "doInBackground: Creating socket "+this);
				SocketAddress sockaddr = new InetSocketAddress(host, port);
				nsocket = new Socket();
				// Waits at most 10000 ms; a failure throws and goes straight to the finally block.
				nsocket.connect(sockaddr, 10000); //10 second connection timeout
				if (nsocket.isConnected()) {
					nis = nsocket.getInputStream();
					nos = nsocket.getOutputStream();
					Log.i(TAG, "doInBackground: Socket created, streams assigned");
					final Type mapType = new TypeToken<Map<String,String>>(){}.getType();
					Map<String,String> map = new HashMap<String,String>();
					// Handshake sent right after connecting, as a JSON object with "cmd" and
					// "info" string fields.
					map.put("cmd","HELO");
					map.put("info", "vendor lemon iphone app v1.0");
					Gson gson = new Gson();
					String jsonMessage = gson.toJson(map, mapType);
					nos.write(jsonMessage.getBytes());
					Log.i(TAG, "doInBackground: Waiting for inital data...");
					byte[] buffer = new byte[4096];
					// Blocks until up to 4096 bytes arrive; -1 means the peer closed the stream.
					int read = nis.read(buffer, 0, 4096); //This is blocking
					while(read != -1){
						// The buffer is reused, so only the bytes read are copied into a new
						// array; a read of 120 gives a 120-byte array.
						byte[] tempdata = new byte[read];
						System.arraycopy(buffer, 0, tempdata, 0, read);
						// The target is the shared defaultInstance, not the enclosing instance.
						sHandler.obtainMessage(MESSAGE_POST_PROGRESS, new NetworkTaskResult(defaultInstance, tempdata)).sendToTarget();
						Log.i(TAG, "doInBackground: Got some data "+this);
						read = nis.read(buffer, 0, 4096);
					}  
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				Log.i("AsyncTask", "doInBackground: IOException");
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("AsyncTask", "doInBackground: Exception");
			}
			finally{
				// Cleared first, so start() can launch a new connection while cleanup is still
				// running.
				running = false;
				try {
					nis.close();
					nos.close();
					nsocket.close();
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Always posted, even when the connect failed, so LemonDataExchange is told of
				// every ended attempt.
				sHandler.obtainMessage(MESSAGE_POST_RESULT, new NetworkTaskResult(defaultInstance, null)).sendToTarget();
				Log.i("AsyncTask", "doInBackground: Finished");
			}
		}
	}
}
