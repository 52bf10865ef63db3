/*
 * Runs a sticky background service that owns one ScheduleTaskManager. It loads the tasks once in
 * onCreate and runs a first check there. Each later start command either checks and triggers due
 * tasks again or, for the update action, changes one named task's interval.
 */
package com.torbedor.iReader.ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ad.schedule.ScheduleTaskManager;

/**
 * 广告后台服务，用于执行定时任务
 *
 */

public class AdService extends Service {

	public ScheduleTaskManager taskManager;
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		taskManager = new ScheduleTaskManager();	
		taskManager.loadTasks(getApplicationContext());
		//第一次检查任务，直接在onCreate时触发
		taskManager.checkAndTrigger(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which Android delivers when it restarts a sticky service, or an intent
		// without an action falls back to a plain check.
		if(intent == null || intent.getAction() == null){
			//没有action，检查并触发任务
			if(taskManager != null){
				taskManager.checkAndTrigger(getApplicationContext());
			}
			return START_STICKY;
		}
		
		String action = intent.getAction();
		if(action != null && action.equals("action_updatetasktime")){
			//更新某个任务时间
			if(taskManager != null){
				String taskname = intent.getStringExtra("name");
				// The interval is 2880 when the extra is missing.
				int min = intent.getIntExtra("interval", 2880);
				taskManager.updateTaskInterval(getApplicationContext(), taskname, min);
			}
		}else if(action != null && action.equals("action_tasktrigger")){
			//检查并触发任务
			if(taskManager != null){
				taskManager.checkAndTrigger(getApplicationContext());
			}
		}
		return START_STICKY;
	}
	
}
