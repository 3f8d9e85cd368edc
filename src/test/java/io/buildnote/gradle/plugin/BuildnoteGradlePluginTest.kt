/*
 * Drives the applied plugin end to end and checks the NDJSON log it leaves in the project's build
 * directory. ProjectBuilder runs no tasks, so each test fires Gradle's task-execution broadcaster
 * by hand for every task: beforeExecute, then the outcome is set on the task state, then
 * afterExecute. finishBuild then fires buildFinished and parses each written line into a map. The
 * helpers below dig into content.buildStage so that assertions stay short.
 */
package io.buildnote.gradle.plugin

import java.nio.file.Path

import kotlin.io.path.readLines

import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.internal.event.ListenerManager
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuildnoteGradlePluginTest {
    @TempDir
    lateinit var dir: Path

    private val project: Project by lazy {
        ProjectBuilder.builder().withProjectDir(dir.toFile()).build().also {
            it.pluginManager.apply(BuildnoteGradlePlugin::class.java)
        }
    }

    /**
     * The broadcaster forwards each call to the task-execution listeners registered on this
     * build's ListenerManager, standing in for Gradle's executor.
     */
    private val tasks by lazy {
        (project.gradle as GradleInternal).services.get(ListenerManager::class.java)
            .getBroadcaster(TaskExecutionListener::class.java)
    }

    private fun task(name: String) = project.tasks.register(name).get() as TaskInternal

    private fun finishBuild(): List<Map<*, *>> {
        (project.gradle as GradleInternal).buildListenerBroadcaster.buildFinished(BuildResult(project.gradle, null))
        return dir.resolve("build/buildnote-gradle-plugin.ndjson").readLines()
            .map { groovy.json.JsonSlurper().parseText(it) as Map<*, *> }
    }

    private val Map<*, *>.buildStage get() = (this["content"] as Map<*, *>)["buildStage"] as Map<*, *>

    private fun Map<*, *>.long(key: String) = (buildStage[key] as Number).toLong()

    @Test
    fun `writes one build-stage line per executed task into the build directory`() {
        for (name in listOf("a", "b")) {
            val task = task(name)
            tasks.beforeExecute(task)
            task.state.setOutcome(TaskExecutionOutcome.EXECUTED)
            tasks.afterExecute(task, task.state)
        }

        val lines = finishBuild()

        assertEquals(listOf(":a", ":b"), lines.map { it.buildStage["name"] })
        for (line in lines) {
            assertEquals("build-stage", line["type"])
            assertEquals("successful", line["status"])
            assertEquals("command", line.buildStage["category"])
            val duration = ((line["content"] as Map<*, *>)["event"] as Map<*, *>)["duration"] as Number
            // Duration is not stored separately from the stage times: it must equal completedAt
            // minus startedAt, for example 10 for a stage from 0 to 10.
            assertEquals(line.long("completedAt") - line.long("startedAt"), duration.toLong())
        }
    }

    @Test
    fun `keeps each task's own start and writes the status from its state`() {
        val (a, b) = task("a") to task("b")
        tasks.beforeExecute(a)
        // The pause makes the two start times differ even on a coarse clock, so the strict
        // comparison below can tell whether each task kept its own start.
        Thread.sleep(20)
        tasks.beforeExecute(b)
        // An outcome set from an exception must be written as failed, and a SKIPPED outcome as
        // skipped.
        a.state.setOutcome(RuntimeException("boom"))
        tasks.afterExecute(a, a.state)
        b.state.setOutcome(TaskExecutionOutcome.SKIPPED)
        tasks.afterExecute(b, b.state)

        // Destructuring relies on lines being written in afterExecute order, a before b.
        val (lineA, lineB) = finishBuild()

        assertTrue(lineA.long("startedAt") < lineB.long("startedAt"))
        assertEquals("failed", lineA["status"])
        assertEquals("skipped", lineB["status"])
    }
}
