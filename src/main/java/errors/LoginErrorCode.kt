package errors

/** Why the server refused a login. */
enum class LoginErrorCode { Error, WrongCredentials, ConcurrentLogon, FeatureAccessDenied }
