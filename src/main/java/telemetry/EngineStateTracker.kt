package telemetry

/**
 * Derives the engine and motion state from the latest rpm and speed: rpm > 0 is PowerOn, 0 is
 * PowerOff; speed > 0 is InMotion, 0 is Stopped; negative (unknown) readings give Na.
 * Kotlin reads the properties, Java the methods currentState()/motionState().
 */
class EngineStateTracker {
    @Volatile
    var engineState: EngineState = EngineState.Na
        private set

    @Volatile
    var motionState: MotionState = MotionState.Na
        private set

    fun update(rpm: Int, speed: Double) {
        engineState = when {
            rpm > 0 -> EngineState.PowerOn
            rpm == 0 -> EngineState.PowerOff
            else -> EngineState.Na
        }
        motionState = when {
            speed > 0.0 -> MotionState.InMotion
            speed == 0.0 -> MotionState.Stopped
            else -> MotionState.Na
        }
    }

    fun currentState(): EngineState = engineState

    fun motionState(): MotionState = motionState
}
