package telemetry

enum class EngineState { Na, PowerOn, PowerOff }
