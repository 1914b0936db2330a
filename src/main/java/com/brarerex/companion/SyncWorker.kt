package com.brarerex.companion

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// The hourly background run scheduled by MainActivity; a failed run leaves the schedule in place.
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  override suspend fun doWork(): Result =
    try {
      Bridge.sync(applicationContext, backgroundRun = true)
      Result.success()
    } catch (e: Exception) {
      Result.failure()
    }
}
