/*
 * Checks the compact one-line JSON of a build stage. A minimal stage must match the expected
 * string exactly, field order included. When a message and url are given, they must follow the
 * category.
 */
package io.buildnote.gradle.plugin.port

import java.util.UUID

import org.http4k.core.Uri
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuildStageTest {
    /**
     * Fixed id and times keep the output deterministic; completedAt 10 minus startedAt 0 gives the
     * event duration of 10 expected below.
     */
    private fun stage(message: String? = null, url: Uri? = null) = BuildStage(
        id = UUID(0, 0),
        timestamp = 0,
        status = DataEventStatus.successful,
        name = "stage-1",
        category = BuildStageCategory.command,
        startedAt = 0,
        completedAt = 10,
        message = message,
        url = url
    ).asCompactJsonString()

    @Test
    fun `writes a build stage as one compact line, with message and url only when given`() {
        assertEquals(
            """{"type":"build-stage","id":"00000000-0000-0000-0000-000000000000","timestamp":0,"status":"successful",""" +
                """"content":{"event":{"duration":10},"buildStage":{"startedAt":0,"completedAt":10,"name":"stage-1","category":"command"}}}""",
            stage()
        )
        assertTrue(
            stage("done", Uri.of("https://example.com/ci/1")).contains(
                """"category":"command","message":"done","url":"https://example.com/ci/1"}"""
            )
        )
    }
}
