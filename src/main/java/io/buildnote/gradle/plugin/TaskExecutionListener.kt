package io.buildnote.gradle.plugin

import io.buildnote.gradle.plugin.port.BuildStage
import io.buildnote.gradle.plugin.port.BuildStageCategory
import io.buildnote.gradle.plugin.port.DataEventStatus
import io.buildnote.gradle.plugin.port.asCompactJsonString

import java.nio.file.Path
import java.util.UUID

import kotlin.io.path.appendText

import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.tasks.TaskState

internal fun taskExecutionListener(outputFile: Path) = object : TaskExecutionListener {
    var startTime = 0L

    override fun beforeExecute(task: Task) {
        // A single startTime is shared by all tasks, so if tasks overlap, a later beforeExecute
        // overwrites an earlier start.
        startTime = System.currentTimeMillis()
    }

    // Each task becomes one JSON line appended to the file. The line is always marked successful,
    // whatever the task state says.
    override fun afterExecute(task: Task, state: TaskState) {
        val endTime = System.currentTimeMillis()

        // TODO : gather information from state
        val event = BuildStage(
            id = UUID.randomUUID(),
            timestamp = startTime,
            status = DataEventStatus.successful,
            name = task.path,
            category = BuildStageCategory.command,
            startedAt = startTime,
            completedAt = endTime
        )

        outputFile.appendText(event.asCompactJsonString() + "\n")
    }
}
