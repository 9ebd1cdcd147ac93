/*
 * Special driving modes; their enum names are what SpecialDrivingUseCase persists.
 */
package driving

enum class SpecialDrivingStatus { None, PersonalConveyance, YardMoves }
