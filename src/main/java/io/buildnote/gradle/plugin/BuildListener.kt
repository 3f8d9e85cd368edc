package io.buildnote.gradle.plugin

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import org.gradle.BuildAdapter
import org.gradle.BuildResult
import org.gradle.api.Project

internal fun buildListener(target: Project, outputFile: Path) = object : BuildAdapter() {

    // At the end of the build, the log is handed over into the project's build directory,
    // replacing the copy of an earlier build.
    override fun buildFinished(result: BuildResult) {
        val buildDir = target.layout.buildDirectory.get().asFile.toPath()
        // Files.copy needs the target's parent to exist, and the build directory may not exist yet
        // if no task has written to it.
        Files.createDirectories(buildDir)
        Files.copy(outputFile, buildDir.resolve("buildnote-gradle-plugin.ndjson"), StandardCopyOption.REPLACE_EXISTING)
    }
}
