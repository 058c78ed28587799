package com.lanvalio.ixound;

import android.annotation.SuppressLint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Handle logging into a file.
 * Messages are queued by the caller and written to the file by a background thread.
 */
@SuppressLint("SimpleDateFormat")
public class Log {
	/**
	 * Time is captured when the message is queued, not when it is written.
	 */
	private static class LogMessage {
		final long mTimeMillis;
		final String mTag;
		final String mData;

		LogMessage(long time, String tag, String data) {
			mTimeMillis = time;
			mTag = tag;
			mData = data;
		}
	}

	class Producer {
		private final BlockingQueue<LogMessage> queue;
		Producer(BlockingQueue<LogMessage> q) {
			queue = q;
		}

		/**
		 * put blocks while all 10 slots are full. If interrupted, the message is dropped.
		 */
		public void produce(LogMessage msg) {
			try {
				queue.put(msg);
			} catch (InterruptedException ex) {
			}
		}
	}

	class Consumer implements Runnable {
		private final BlockingQueue<LogMessage> queue;
		File mFile;
		BufferedWriter mWriter;
		SimpleDateFormat mFormatter;
		private Date mDate;

		Consumer(BlockingQueue<LogMessage> q) {
			queue = q;
			mFile = new File(IxoundApplication.getInstance().getCacheDir(), "log.txt");
			mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			mDate = new Date();
		}

		public void run() {
			while (true) {
				try {
					boolean open = true;

					mWriter = new BufferedWriter(new FileWriter(mFile, true));

					while (true) {
						LogMessage msg = queue.take();
						consume(msg);

						// Reopen the file if it is empty, rotate it when it exceeds 8 MB
						if (open) {
							// length() is also 0 when the file no longer exists. A log removed while
							// open is reopened and the current message written again.
							if (mFile.length() == 0) {
								mWriter.close();
								mFile = null;
								mWriter = null;
								open = false;
							} else if (mFile.length() > 8 * 1024 * 1024) {
								mWriter.close();
								mFile.renameTo(new File(IxoundApplication.getInstance().getCacheDir(), "logOld.txt"));
								mFile.delete();
								mFile = null;
								mWriter = null;
								open = false;
								// Already written, to the file now rotated
								msg = null;
							}
						}

						if (!open) {
							mFile = new File(IxoundApplication.getInstance().getCacheDir(), "log.txt");
							mWriter = new BufferedWriter(new FileWriter(mFile, true));
							open = true;
							if (msg != null)
								consume(msg);
						}
					}
				} catch (InterruptedException ex) {
					return;
				} catch (IOException ex) {
					// The file cannot be opened: the next message is dropped and the file opened
					// again, so the thread goes on emptying the queue and no logging call waits on
					// it for good.
					try {
						queue.take();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		/**
		 * One Date and SimpleDateFormat are reused, which relies on a single consumer thread. Each
		 * line is flushed, and a failed write drops the message.
		 */
		void consume(LogMessage msg) {
			mDate.setTime(msg.mTimeMillis);
			String data = mFormatter.format(mDate) + " - " + msg.mTag + " - " + msg.mData;

			try {
				mWriter.write(data);
				mWriter.newLine();
				mWriter.flush();
			} catch (IOException ex) {
				android.util.Log.d("Log", "write file IO exception");
			}
		}
	}

	private final static int MSQ_QUEUE_LEN = 10;

	private static volatile Log defaultInstance;

	private Consumer mLogConsumer;
	private Producer mLogProducer;

	/**
	 * Get the Singleton instance of this class. If the instance does not exist,
	 * it is created.
	 * @return The one and only instance of this class
	 */

	public static Log getDefault() {
		// Implement the singleton pattern, creating the single instance of
		// this class in a thread safe manner.

		if (defaultInstance == null) {
			synchronized(Log.class) {
				if (defaultInstance == null)
					defaultInstance = new Log();
			}
		}

		return defaultInstance;
	}

	/**
	 * Every construction starts its own consumer thread appending to log.txt.
	 */
	public Log() {
		BlockingQueue<LogMessage> q = new ArrayBlockingQueue<LogMessage>(MSQ_QUEUE_LEN);

		mLogProducer = new Producer(q);
		mLogConsumer = new Consumer(q);
		new Thread(mLogConsumer).start();
	}

	public static void d(String tag, String msg) {
		if (NVXConfig.FILE_LOGGING)
			Log.getDefault().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), tag, msg));
	}

	public static void i(String tag, String msg) {
	}

	public static void e(String tag, String msg) {
		if (NVXConfig.FILE_LOGGING)
			Log.getDefault().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), tag, msg));
	}

	/**
	 * Only tag and message are queued; ex is not written.
	 */
	public static void e(String tag, String msg, IOException ex) {
		if (NVXConfig.FILE_LOGGING)
			Log.getDefault().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), tag, msg));
	}

	public static void e(String tag, String msg, Exception ex) {
		if (NVXConfig.FILE_LOGGING)
			Log.getDefault().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), tag, msg));
	}

	public static void v(String tag, String msg) {
		if (NVXConfig.FILE_LOGGING)
			Log.getDefault().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), tag, msg));
	}

	public static void w(String tag, String msg) {
		if (NVXConfig.FILE_LOGGING)
			Log.getDefault().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), tag, msg));
	}
}
