/*
 * Defines a Gradle flow action, with parameters that declare no properties, whose execute step
 * does no work.
 */
package io.buildnote.gradle.plugin

import org.gradle.api.flow.FlowAction
import org.gradle.api.flow.FlowParameters

abstract class ReportConsumption : FlowAction<ReportConsumption.Params> {
    override fun execute(parameters: Params) {
    }

    interface Params : FlowParameters
}
