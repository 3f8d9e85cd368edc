/*
 * Registers a task listener and a build listener on the Gradle instance, and hands both the same
 * temporary file.
 */
package io.buildnote.gradle.plugin

import java.nio.file.Files
import java.nio.file.Path

import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class BuildnoteGradlePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        // A new file is made on every apply call.
        val outputFile = Files.createTempFile("buildnote-gradle-plugin", ".ndjson")

        target.gradle.run {
            addListener(taskExecutionListener(outputFile))
            addListener(buildListener(target, outputFile))
        }
    }
}
