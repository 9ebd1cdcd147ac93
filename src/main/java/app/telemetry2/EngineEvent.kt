/*
 * Names the kinds of engine event.
 */
package app.telemetry2

enum class EngineEvent { EngineOn, EngineOff, Intermediate, Alert }
