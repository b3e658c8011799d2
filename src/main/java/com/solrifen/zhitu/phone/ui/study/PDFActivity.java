/*
 * Shows a lecture's PDF in a vudroid DocumentView, opening the finished download if present, else
 * a finished cache file, else streaming the document into a resumable cache file on a background
 * thread. The download thread reports success or failure through the handler, which clears the
 * layout on the UI thread and, on success, calls showDocument with the cache path. Page changes
 * arrive in currentPageChanged, which keeps lecture.lastPos as a 1-based page number, uploads or
 * saves progress, and restarts a one-second PageTimer so that a burst of quick page turns yields
 * one study record. Study records carry code "10" on open, "40" for a move to a later page, "30"
 * to an earlier one and "50" on the back key; each is sent when the network is available and saved
 * locally otherwise.
 */
package com.solrifen.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.module.basis.util.log.LogUtil;
import com.solrifen.zhitu.phone.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.vudroid.core.DecodeServiceBase;
import org.vudroid.core.DocumentView;
import org.vudroid.core.events.CurrentPageListener;
import org.vudroid.core.events.DecodingProgressListener;
import org.vudroid.core.models.CurrentPageModel;
import org.vudroid.core.models.DecodingProgressModel;
import org.vudroid.core.models.ZoomModel;
import org.vudroid.pdfdroid.codec.PdfContext;

import unnamed.AppConstants;
import unnamed.PreferenceUtil;

/**
 * The activity is the listener for the page and decode-progress models built in showDocument, and
 * its handler and PageTimer read and write the activity's fields directly.
 */
@SuppressLint({ "HandlerLeak", "ShowToast" })
public class PDFActivity extends StudyBaseActivity implements CurrentPageListener,DecodingProgressListener
{
	private final String TAG = "PDFActivity";
	/** preferences */
	private SharedPreferences preferences;
	/** pdfLayout */
	private RelativeLayout pdfLayout;
	/** 页码 */
	private TextView pageNumberView;
	/** 提醒 */
	private Toast pageNumberToast;
	/** 文档显示控件 */
	private DocumentView documentView;
	/** DecodeService */
	private DecodeServiceBase decodeService;
	// Message类型
	private final int loadPageMessage = 1;
	private final int downloadErrorMessage = 2;
	private final int hideControlsMessage = 3;
	// Holds the thread from the latest startCacheDownload call; it runs one download pass and then
	// ends.
	Thread downloadThread;
	private CurrentPageModel currentPageModel;
	// onDestroy sets this to -1; the download loop checks it after each written chunk and returns
	// without marking the cache complete.
	int downloadStopFlag; // -1下载已停止

	/** 本次学习记录 **/
	private PageTimer pageTimer; // 与后端交互计时器
	private String sessionId = ""; // 会话ID
	// Holds the code of the most recent page move, read later by PageTimer.onFinish when a delayed
	// record is sent.
	private String adType = ""; // 交互类型
	private int timerActive = 0; // 是否有进行中的计时器。0:无;1:有
	private boolean pendingSubmit = false; // 是否有因快速翻页而滞后的提交数据

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A new id per activity creation, so every record from one viewing shares the same session
		// id.
		sessionId = UUID.randomUUID().toString();

		initPage();
		appManager.addActivity(this);
	}

	private void initPage()
	{
		initCommonViews();
		findViewById(R.id.last_btn).setClickable(false);
		findViewById(R.id.next_btn).setClickable(false);

		pdfLayout = (RelativeLayout) findViewById(R.id.pdf_layout);
		// When lecture.status is 3 nothing is loaded and both page buttons stay unclickable.
		if (lecture.status != 3)
		{
			// 打开文档源
			loadDocumentSource();
		}
	}

	private void loadDocumentSource()
	{
		// The full download is used only when its status is 3 and the file is still on disk; only
		// this path makes the buttons clickable here.
		if (lecture.downStatus == 3 && new File(lecture.filePath).exists())
		{
			findViewById(R.id.last_btn).setClickable(true);
			findViewById(R.id.next_btn).setClickable(true);
			showDocument(lecture.filePath);
		}
		else
		{
			// The spinner stays until the handler's removeAllViews runs after the download
			// finishes or fails.
			ProgressBar progressBar = new ProgressBar(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			pdfLayout.addView(progressBar, layoutParams);

			if (lecture.cacheDownStatus == 3 && new File(lecture.cacheFilePath).exists())
			{
				showDocument(lecture.cacheFilePath);
			}
			else
			{
				startCacheDownload();
			}
		}
	}

	private void showDocument(String filePath)
	{
		// The decoder is created once and reused, since showDocument can run a second time from
		// the handler after a download.
		if (decodeService == null)
		{
			decodeService = new DecodeServiceBase(new PdfContext());
		}

		findViewById(R.id.last_btn).setOnClickListener(pageButtonListener);
		findViewById(R.id.next_btn).setOnClickListener(pageButtonListener);

		// Each call builds fresh models and a new DocumentView; this activity listens to the page
		// and progress models.
		ZoomModel zoomModel = new ZoomModel();
		DecodingProgressModel progressModel = new DecodingProgressModel();
		progressModel.addEventListener(this);
		currentPageModel = new CurrentPageModel();
		currentPageModel.addEventListener(this);
		documentView = new DocumentView(this, zoomModel, progressModel, currentPageModel);
		zoomModel.addEventListener(documentView);
		documentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		pdfLayout.addView(documentView);

		documentView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A tap toggles the control bar, and showing it schedules an automatic hide two
				// seconds later.
				if (controlBar.getVisibility() == View.VISIBLE)
				{
					controlBar.setVisibility(View.INVISIBLE);
				}
				else
				{
					controlBar.setVisibility(View.VISIBLE);
					handler.sendEmptyMessageDelayed(hideControlsMessage, 2000);
				}
			}
		});

		pageNumberView = new TextView(this);
		pageNumberView.setBackgroundColor(0x446B656B);
		pageNumberView.setTextSize(18);
		pageNumberView.setTextColor(0xFF999999);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.setMargins(0, 0, 5, 5);
		pdfLayout.addView(pageNumberView, params);

		try
		{
			decodeService.setContentResolver(getContentResolver());
			decodeService.setContainerView(documentView);
			documentView.setDecodeService(decodeService);
			decodeService.open(filePath);

			int documentPageCount = decodeService.getPageCount();
			int pageIndex = 0;
			// lastPos is 1-based; with 10 pages, lastPos 5 opens index 4, while lastPos 0 or 11
			// falls back to index 0.
			if(lecture.lastPos - 1 >= 0 && lecture.lastPos - 1 < documentPageCount) {
				pageIndex = lecture.lastPos - 1;
			}
			LogUtil.d(TAG, "pdf 最大页码   ：" + documentPageCount + ", 当前页码  ：" + pageIndex);
			decodeService.getEffectivePagesWidth();
			documentView.goToPage(pageIndex);
			documentView.showDocument();
			// The control bar is hidden three seconds after the document opens.
			handler.sendEmptyMessageDelayed(hideControlsMessage, 3000);

			// 上报学习记录
			if (appManager.isNetworkAvailable(getApplicationContext()))
			{
				sendStudyRecord(lecture.lectureId, lecture.courseSesstionId, sessionId, lecture.itemType + "", lecture.lastPos + "", "10");
				LogUtil.d(TAG, "--------------------------------------------->起手请求oye");
			}
			else
			{
				// Offline, both the progress and a study record with code "10" are stored locally.
				saveLocalProgress(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);

				studyRecord.setSi(lecture.courseSesstionId);
				studyRecord.setVs(sessionId);
				studyRecord.setItemId(lecture.lectureId);
				studyRecord.setIt(lecture.itemType + "");
				studyRecord.setSp(lecture.lastPos + "");
				studyRecord.setAd("10");
				saveStudyRecord(studyRecord);
			}

			// A document of zero or one page counts as finished on open, once, by setting page 1
			// and isOver 2 unless isOver is already 2.
			if (documentPageCount <= 1 && lecture.isOver != 2)
			{
				lecture.lastPos = 1;
				lecture.isOver = 2;

				if (appManager.isNetworkAvailable(getApplicationContext()))
				{
					uploadProgress(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
				}
				else
				{
					saveLocalProgress(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
				}
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
			// Any exception while opening or reporting shows the error dialog, whose button
			// finishes the activity.
			showOpenErrorDialog();
		}
	}

	// last_btn turns to the previous page and next_btn to the next, within the document.
	private final View.OnClickListener pageButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// With lastPos 3 (index 2 shown), next goes to index 3 and last to index 1; the bounds
			// check ignores presses past the first or last page.
			int pageIndex = v.getId() == R.id.next_btn ? lecture.lastPos : lecture.lastPos - 2;
			if (pageIndex >= 0 && pageIndex < decodeService.getPageCount())
			{
				documentView.goToPage(pageIndex);
			}
		}
	};

	private void showOpenErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancelling the dialog dismisses it without finishing the activity, since no cancel
		// listener is set.
		builder.setTitle("对不起").setMessage("文档数据损坏,打开失败!").setPositiveButton("知道了", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		}).setCancelable(true).show();
	}

	public void currentPageChanged(int pageIndex)
	{
		int pageCount = decodeService.getPageCount();
		// Index 0 of a 12-page document gives "1/12".
		String pageText = (pageIndex + 1) + "/" + pageCount;
		if (pageNumberToast != null)
		{
			pageNumberToast.setText(pageText);
		}
		else
		{
			pageNumberToast = Toast.makeText(this, pageText, 300);
		}
		pageNumberToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		pageNumberView.setText(pageText);

		// 快速操作判识
		if (lecture.lastPos < (pageIndex + 1))
		{
			// With lastPos 3, moving to index 4 (page 5) gives "40", to index 1 gives "30", and
			// staying on page 3 gives "10".
			adType = "40";
		}
		else if (lecture.lastPos > (pageIndex + 1))
		{
			adType = "30";
		}
		else
		{
			adType = "10";
		}

		// 上报学习记录
		if (lecture.lastPos != (pageIndex + 1))
		{
			// lastPos is updated before the timer starts so a delayed submit reports the newest
			// page.
			lecture.lastPos = pageIndex + 1;

			// 计时
			if (timerActive == 0)
			{
				// 之前没有计时
				if (pageTimer != null)
				{
					// A leftover timer here has already finished; calling onFinish resets
					// timerActive, and it submits nothing unless pendingSubmit is still set.
					pageTimer.onFinish();
					pageTimer.cancel();
					pageTimer = null;
				}
				// A single page turn after a quiet second starts the timer with pendingSubmit
				// false, so its expiry sends no record.
				pageTimer = new PageTimer(1000, 10);
				timerActive = 1;
				pendingSubmit = false;
				pageTimer.start();
			}
			else
			{
				// Turns at 0, 400 and 800 ms: the first starts a timer, the next two each restart
				// it with pendingSubmit true, and at 1800 ms one record for the third page is
				// sent.
				if (pageTimer != null)
				{
					pageTimer.cancel();
					pageTimer = null;
					timerActive = 0;
				}
				pageTimer = new PageTimer(1000, 10);
				timerActive = 1;
				pendingSubmit = true;
				pageTimer.start();
			}
		}

		// 提交数据
		if (appManager.isNetworkAvailable(getApplicationContext()))
		{
			// Progress is submitted on every callback, including one that reports the page already
			// recorded.
			uploadProgress(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
		}
		else
		{
			saveLocalProgress(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
		}
	}

	public void decodingProgressChanged(final int currentlyDecoding)
	{
		// runOnUiThread makes the window call on the main thread whichever thread reports the
		// progress.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A count of 0 is sent as the window progress end value, so the indicator
				// finishes once decoding is idle.
				getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS, currentlyDecoding == 0 ? Window.PROGRESS_END : currentlyDecoding);
			}
		});
	}

	private void startCacheDownload()
	{
		downloadThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Status 0 prepares the cache path and an empty file, stores status 1, then falls
				// into the status-1 branch in the same run; a status of 1 left by an interrupted
				// run resumes directly, and any other status does nothing.
				if (lecture.cacheDownStatus == 0)
				{
					lecture.cacheDownStatus = 1;
					String rootPath = AppConstants.ROOT_PATH + "files/";
					// For itemType 2 and lectureId "abc" the path is ROOT_PATH +
					// "files/2/abc.cache".
					lecture.cacheFilePath = rootPath + lecture.itemType + "/" + lecture.lectureId + ".cache";
					File file = new File(lecture.cacheFilePath);
					File fileDirectory = file.getParentFile();
					if (!fileDirectory.exists())
					{
						fileDirectory.mkdirs();
					}
					if (!file.exists())
					{
						try
						{
							file.createNewFile();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					lectureDao.updateCacheStatus(PreferenceUtil.getUserId(preferences), lecture.lectureId, lecture.cacheDownStatus, lecture.cacheFilePath);
				}

				if (lecture.cacheDownStatus == 1)
				{
					// Once the placeholders are replaced, later passes leave the stored url
					// unchanged because they are gone.
					lecture.url = lecture.url.replace("{t}", "f").replace("{p}", "0");

					HttpURLConnection con = null;
					InputStream inStream = null;
					BufferedInputStream bufStream = null;
					RandomAccessFile raf = null;
					try
					{
						con = (HttpURLConnection) new URL(lecture.url).openConnection();
						con.setConnectTimeout(5000);
						con.setRequestMethod("GET");

						int start = lecture.cacheStart;
						// "rwd" writes each chunk's content to storage synchronously. The request
						// asks for the bytes from cacheStart on, and seeking there continues after
						// the bytes already kept.
						con.setRequestProperty("Range", "bytes=" + start + "-");
						raf = new RandomAccessFile(lecture.cacheFilePath, "rwd");
						raf.seek(start);

						inStream = con.getInputStream();

						byte[] buf = new byte[4096];
						bufStream = new BufferedInputStream(inStream, buf.length);
						int hasRead = 0;
						while (hasRead != -1)
						{
							hasRead = bufStream.read(buf, 0, 4096);
							if (hasRead == -1)
							{
								break;
							}

							raf.write(buf, 0, hasRead);
							// Each chunk advances the offset and is stored at once; cacheStart
							// 8192 plus a 4096-byte read gives 12288, which a later run requests
							// and seeks to.
							start += hasRead;

							lecture.cacheStart = start;
							lectureDao.updateCacheStart(PreferenceUtil.getUserId(preferences), lecture.lectureId, lecture.cacheStart);

							// The stop check comes after the chunk is written and recorded, so a
							// stop leaves status 1 with an offset matching the file.
							if (downloadStopFlag == -1)
							{
								return;
							}
						}

						// Completion is stored before the message, so a later open finds status 3
						// and uses the cache file directly.
						lecture.cacheDownStatus = 3;
						lectureDao.updateCacheStatus(PreferenceUtil.getUserId(preferences), lecture.lectureId, lecture.cacheDownStatus, lecture.cacheFilePath);
						handler.sendEmptyMessage(loadPageMessage);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// Any failure, including an HTTP error status that makes getInputStream
						// throw, posts the error message; the stored offset is kept.
						handler.sendEmptyMessage(downloadErrorMessage);
					}
					finally
					{
						try
						{
							// Each resource is closed only if it was opened; an exception while
							// closing is only printed.
							if (inStream != null)
							{
								inStream.close();
							}
							if (bufStream != null)
							{
								bufStream.close();
							}
							if (raf != null)
							{
								raf.close();
							}
							if (con != null)
							{
								con.disconnect();
							}
						}
						catch (Exception e2)
						{
							e2.printStackTrace();
						}
					}
				}
			}
		});
		downloadThread.start();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releasing the decoder and nulling it frees its resources; the stop flag then ends the
		// download after its current chunk.
		if (this.decodeService != null)
		{
			this.decodeService.recycle();
			this.decodeService = null;
		}

		downloadStopFlag = -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sends or saves a record with code "50" and finishes; other keys go to the default
		// handling.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			LogUtil.d(TAG, "用户点击了返回键");
			if (appManager.isNetworkAvailable(this))
			{
				sendStudyRecord(lecture.lectureId, lecture.courseSesstionId, sessionId, lecture.itemType + "", lecture.lastPos + "", "50");
			}
			else
			{
				studyRecord.setSi(lecture.courseSesstionId);
				studyRecord.setVs(sessionId);
				studyRecord.setItemId(lecture.lectureId);
				studyRecord.setIt(lecture.itemType + "");
				studyRecord.setSp(lecture.lastPos + "");
				studyRecord.setAd("50");
				saveStudyRecord(studyRecord);
			}
			LogUtil.d(TAG, "--------------------------------------------->结束请求oye");
			finish();
			flag = true;
		}
		else
		{
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == loadPageMessage)
			{
				// removeAllViews drops the spinner and any earlier views before showDocument adds
				// the document and page label.
				pdfLayout.removeAllViews();
				showDocument(lecture.cacheFilePath);
			}
			else if (msg.what == downloadErrorMessage)
			{
				// A failed download removes the spinner and tells the user. The saved offset
				// lets the next open resume.
				pdfLayout.removeAllViews();
				Toast.makeText(PDFActivity.this, "文档下载失败,请检查网络", Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == hideControlsMessage)
			{
				// Only hides the bar if it is still visible, so a hide scheduled earlier does
				// nothing after a tap already hid it.
				if (controlBar.getVisibility() == View.VISIBLE)
				{
					controlBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// The statistics service is told about each resume and pause so it can time the visit.
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	// Runs for one second with 10 ms ticks; only the finish matters, and it reads and clears the
	// activity's timer and submit flags.
	class PageTimer extends CountDownTimer
	{
		public PageTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish()
		{
			// onFinish is also called directly from currentPageChanged, so it must tolerate
			// running with no pending data.
			timerActive = 0;

			if (pendingSubmit)
			{
				pendingSubmit = false;
				if (appManager.isNetworkAvailable(getApplicationContext()))
				{
					sendStudyRecord(lecture.lectureId, lecture.courseSesstionId, sessionId, lecture.itemType + "", lecture.lastPos + "", adType);
					LogUtil.d(TAG, "--------------------------------------------->快速请求oye");
				}
				else
				{
					// Offline, the delayed submit stores both the progress and a study record
					// carrying the last move's code.
					saveLocalProgress(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);

					studyRecord.setSi(lecture.courseSesstionId);
					studyRecord.setVs(sessionId);
					studyRecord.setItemId(lecture.lectureId);
					studyRecord.setIt(lecture.itemType + "");
					studyRecord.setSp(lecture.lastPos + "");
					studyRecord.setAd(adType);
					saveStudyRecord(studyRecord);
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished)
		{

		}
	}
}
