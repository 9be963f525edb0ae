/*
 * Forwards each task event that Aria reports through AptNormalTaskListener to the matching
 * package-private notify method of a DownloadService. setListener has to run before any event
 * arrives, because obj starts null and every forward dereferences it. onTaskFail drops its
 * exception, so the service sees only the task.
 */
package com.pellavo.mobile.service;

import com.arialyy.aria.core.task.DownloadTask;
import com.arialyy.aria.core.scheduler.AptNormalTaskListener;

public final class DownloadService$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
  private DownloadService obj;

  @Override
  public void onTaskPre(DownloadTask task) {
    obj.notifyTaskPre(task);
  }

  @Override
  public void onTaskResume(DownloadTask task) {
    obj.notifyTaskResume(task);
  }

  @Override
  public void onTaskStop(DownloadTask task) {
    obj.notifyTaskStop(task);
  }

  @Override
  public void onTaskFail(DownloadTask task, Exception e) {
    obj.notifyTaskFail(task);
  }

  @Override
  public void onTaskCancel(DownloadTask task) {
    obj.notifyTaskCancel(task);
  }

  @Override
  public void onTaskStart(DownloadTask task) {
    obj.notifyTaskStart(task);
  }

  @Override
  public void onPre(DownloadTask task) {
    obj.notifyPre(task);
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    obj.notifyTaskComplete(task);
  }

  @Override
  public void onTaskRunning(DownloadTask task) {
    obj.notifyTaskRunning(task);
  }

  @Override
  public void setListener(Object listener) {
    // Throws ClassCastException for any listener that is not a DownloadService.
    obj = (DownloadService) listener;
  }
}
