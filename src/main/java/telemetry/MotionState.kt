package telemetry

enum class MotionState { Na, Stopped, InMotion }
