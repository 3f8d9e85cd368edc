// Stands in for Gradle's launcher and task executor, which can't be had here: it evaluates a
// project's build.gradle with Gradle's own classes, runs the named tasks through Gradle's listener
// broadcast as Gradle's executor would, finishes the build and prints the plugin's log.
package io.buildnote.gradle.plugin

import java.io.File

import kotlin.system.exitProcess

import org.gradle.BuildResult
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.tasks.TaskExecutionException
import org.gradle.internal.event.ListenerManager
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    // The first argument is the project directory; the rest name the tasks to run, in order.
    val dir = File(args[0])
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    // Evaluates the script against the project, so the plugins it applies register their
    // listeners.
    project.apply(mapOf("from" to "build.gradle"))

    val gradle = project.gradle as GradleInternal
    val listener = gradle.services.get(ListenerManager::class.java).getBroadcaster(TaskExecutionListener::class.java)
    var failure: Throwable? = null
    for (name in args.drop(1)) {
        val task = project.tasks.getByName(name) as TaskInternal
        listener.beforeExecute(task)
        try {
            // Runs the actions directly, with no up-to-date checks or inputs and outputs.
            task.actions.forEach { it.execute(task) }
            task.state.setOutcome(TaskExecutionOutcome.EXECUTED)
        } catch (e: Exception) {
            // Wrapped the way Gradle reports a failing task; the state records it so the plugin
            // sees a failed outcome.
            failure = TaskExecutionException(task, e)
            task.state.setOutcome(failure)
        }
        listener.afterExecute(task, task.state)
        // No later task runs after a failure, and that failure is handed to buildFinished.
        if (failure != null) break
    }
    // Finishing the build makes the plugin copy its log into the build directory, which is read
    // next.
    gradle.buildListenerBroadcaster.buildFinished(BuildResult(gradle, failure))

    dir.resolve("build/buildnote-gradle-plugin.ndjson").forEachLine { println(it) }
    // Gradle's services leave threads running that would keep the JVM alive.
    exitProcess(0)
}
