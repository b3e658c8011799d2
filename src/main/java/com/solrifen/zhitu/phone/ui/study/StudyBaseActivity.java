/*
 * Sets up the shared state of a study screen in onCreate: the Lecture taken from the Intent and
 * overlaid with this user's stored cache state, an AppManager, a LectureDao and an empty
 * StudyRecord. Subclasses call initCommonViews once their layout is set. They then either send
 * study records and progress to the server on background threads, or write them to the LectureDao.
 * Which of these two paths runs is decided by the subclass, since nothing here chooses between
 * them.
 */
package com.solrifen.zhitu.phone.ui.study;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.solrifen.zhitu.phone.R;

import unnamed.AppManager;
import unnamed.Lecture;
import unnamed.LectureDao;
import unnamed.PreferenceHelper;
import unnamed.PreferenceUtil;
import unnamed.ProgressRequest;
import unnamed.StudyRecord;
import unnamed.StudyRecordRequest;

/**
 * Base of the study screens: the lecture from the Intent, the control bar, and the progress and
 * study records, sent to the server or kept locally.
 */
public class StudyBaseActivity extends Activity
{
	/** The Intent extra that carries the Lecture */
	public static final String EXTRA_LECTURE = "lecture";

	protected Lecture lecture;
	protected AppManager appManager;
	protected View controlBar;
	/** 离线时保存的学习记录 */
	protected StudyRecord studyRecord;
	protected LectureDao lectureDao;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so this has to come
		// before a subclass calls setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Must run before any request is sent, because the request classes read the server address
		// through PreferenceHelper's static preferences.
		PreferenceHelper.init(this);
		appManager = new AppManager();
		studyRecord = new StudyRecord();
		lectureDao = new LectureDao(this);
		lecture = (Lecture) getIntent().getSerializableExtra(EXTRA_LECTURE);
		// The cache row is keyed by user as well as lecture, so each user sees only their own
		// cache state; with no stored row the Intent's values stay.
		lectureDao.readCache(PreferenceUtil.getUserId(PreferenceManager.getDefaultSharedPreferences(this)), lecture);
	}

	protected void initCommonViews()
	{
		controlBar = findViewById(R.id.control_bar);
	}

	protected void sendStudyRecord(String lectureId, String courseSessionId, String sessionId, String itemType, String sp, String ad)
	{
		final StudyRecord record = new StudyRecord();
		record.setSi(courseSessionId);
		record.setVs(sessionId);
		record.setItemId(lectureId);
		record.setIt(itemType);
		record.setSp(sp);
		record.setAd(ad);
		// Network I/O must stay off the main thread; the request's return value is not used.
		new Thread(() -> new StudyRecordRequest().send(record)).start();
	}

	protected void uploadProgress(String courseId, String lectureId, int lastPos, int maxPos, int isOver)
	{
		new Thread(() -> new ProgressRequest().upload(courseId, lectureId, lastPos, maxPos, isOver)).start();
	}

	protected void saveLocalProgress(String lectureId, int lastPos, int maxPos, int isOver)
	{
		lectureDao.saveProgress(lectureId, lastPos, maxPos, isOver);
	}

	protected void saveStudyRecord(StudyRecord record)
	{
		lectureDao.saveStudyRecord(record);
	}
}
