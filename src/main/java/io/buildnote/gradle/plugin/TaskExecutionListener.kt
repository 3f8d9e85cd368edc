package io.buildnote.gradle.plugin

import io.buildnote.gradle.plugin.port.BuildStage
import io.buildnote.gradle.plugin.port.BuildStageCategory
import io.buildnote.gradle.plugin.port.DataEventStatus
import io.buildnote.gradle.plugin.port.asCompactJsonString

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.io.path.appendText

import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.tasks.TaskState

internal fun taskExecutionListener(outputFile: Path) = object : TaskExecutionListener {
    val startTimes = ConcurrentHashMap<Task, Long>()

    override fun beforeExecute(task: Task) {
        // Each task keeps its own start, so tasks that overlap don't overwrite each other's.
        startTimes[task] = System.currentTimeMillis()
    }

    // Each task becomes one JSON line appended to the file, its status taken from the task state.
    override fun afterExecute(task: Task, state: TaskState) {
        val endTime = System.currentTimeMillis()
        val startTime = startTimes.remove(task)!!

        val event = BuildStage(
            id = UUID.randomUUID(),
            timestamp = startTime,
            status = when {
                state.failure != null -> DataEventStatus.failed
                state.skipped -> DataEventStatus.skipped
                else -> DataEventStatus.successful
            },
            name = task.path,
            category = BuildStageCategory.command,
            startedAt = startTime,
            completedAt = endTime
        )

        outputFile.appendText(event.asCompactJsonString() + "\n")
    }
}
