package status

/** Outcome of the Wireless Link adapter's configuration check, shown through HandlerCallback. */
enum class ConfigFlag { ConfigOkFlag, RestoringConfigFlag, ConfigNotChangedFlag, ConfigSavedFlag, ConfigSavingFailFlag }
